/*
 * Tests MainActivity's home screen against the database. It covers the user's details, the history
 * list sorted by newest update, the switch that collapses rows the user does not own, tapping and
 * removing rows, making a web folder of each kind, and the help, open-web and logout buttons. Each
 * test signs in u1 on an emptied database, builds the activity through start(), and tears it down
 * in stop(). Rows are read back from the RecyclerView's children, ordered by their on-screen top.
 */
package kiwi.file.app;

import static kiwi.file.app.Support.db;
import static kiwi.file.app.Support.idle;
import static kiwi.file.app.Support.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kiwi.file.app.sec.Keychain;

/**
 * An 800dp-tall screen gives the RecyclerView room to lay out every row these tests add, so rows()
 * sees them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signIn("u1", "me@example.com");
        db("").removeValue();
    }

    @After
    public void stop() {
        // controller stays null when a test fails before start(), so only a built activity is
        // taken through pause, stop and destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // setup() runs create, start and resume, and the idle that follows lets posted work, such
        // as database data arriving, reach the list.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * skey is "key-" plus the title, so a test can predict the opened url: title a gives key-a.
     */
    private static Map<String, Object> entry(String title, long update, boolean owner) {
        Map<String, Object> e = new HashMap<>();
        e.put("skey", "key-" + title);
        e.put("title", title);
        e.put("update", update);
        e.put("owner", owner);
        return e;
    }

    /** The rows on screen from the top, as their title views. */
    private List<TextView> rows() {
        RecyclerView list = activity.findViewById(R.id.messagesList);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) children.add(list.getChildAt(i));
        // Child order need not match screen order, so children are sorted by their top edge to
        // read rows from the top.
        children.sort(Comparator.comparingInt(View::getTop));
        List<TextView> titles = new ArrayList<>();
        for (View child : children) titles.add(child.findViewById(R.id.mtrl_list_item_text));
        return titles;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (TextView row : rows()) titles.add(row.getText().toString());
        return titles;
    }

    @Test
    public void homeShowsUserAndHistoryNewestFirst() {
        start();
        assertEquals("me@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        assertEquals("v2.5", ((TextView) activity.findViewById(R.id.textView7)).getText().toString());
        // With no history, the header text and the switch stay hidden; the entries added below
        // must make both visible.
        assertEquals(View.GONE, activity.findViewById(R.id.history_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switch1).getVisibility());

        db("users/u1/history/A").setValue(entry("a", 100, true));
        db("users/u1/history/B").setValue(entry("b", 300, false));
        db("users/u1/history/C").setValue(entry("c", 200, true));
        idle();
        // Updates 300, 200 and 100 give b, c, a: the list sorts by update, newest first, whatever
        // the order of the writes.
        assertEquals(List.of("b", "c", "a"), titles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch1).getVisibility());
    }

    @Test
    public void mineOnlySwitchCollapsesOthersRows() {
        db("users/u1/history/A").setValue(entry("a", 100, true));
        db("users/u1/history/B").setValue(entry("b", 200, false));
        start();
        Switch mine = activity.findViewById(R.id.switch1);
        mine.performClick();
        idle();
        // a collapsed row is bound with no title
        List<String> shown = new ArrayList<>();
        // A collapsed row has zero height, so it is recorded as an empty string; sorting makes the
        // check independent of where that row sits.
        for (TextView row : rows()) shown.add(((View) row.getParent()).getHeight() > 0 ? row.getText().toString() : "");
        shown.sort(null);
        // Entry b has owner false, so only a stays visible and the other row is the collapsed one.
        assertEquals(List.of("", "a"), shown);

        // the collapsed row's holder, recycled for the shown room "a" (position 0), shows it
        RecyclerView list = activity.findViewById(R.id.messagesList);
        RecyclerView.ViewHolder collapsed = list.findViewHolderForAdapterPosition(1);
        // Binding the collapsed holder to owned entry a must give its row a height again, or a
        // holder reused after collapsing would stay hidden.
        list.getAdapter().bindViewHolder(collapsed, 0);
        // An exact width of 480 px and an unspecified height make the row report the height it
        // wants, apart from the list's own layout.
        collapsed.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(collapsed.itemView.findViewById(R.id.rootview).getMeasuredHeight() > 0);

        mine.performClick();
        idle();
        for (TextView row : rows()) assertTrue(((View) row.getParent()).getHeight() > 0);
        // With the switch off again, both rows show in update order: b (200) above a (100).
        assertEquals(List.of("b", "a"), titles());
    }

    @Test
    public void tappingARowOpensTheFolderAndMovesItToTheTop() {
        db("users/u1/history/A").setValue(entry("a", 100, true));
        db("users/u1/history/B").setValue(entry("b", 200, true));
        start();
        long before = System.currentTimeMillis();
        // Row 1 is a (update 100) below b (200). Tapping it opens its folder and stamps a new
        // update time, which moves it to the top.
        rows().get(1).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The url is the web folder base, then room id A, then # and the entry's skey key-a.
        assertEquals("https://webfolder.example/A#key-a", web.getDataString());
        assertEquals("com.android.chrome", web.getPackage());
        idle();
        // before is taken ahead of the click, so the stamped update must be at least that.
        assertTrue((Long) read("users/u1/history/A/update") >= before);
        assertEquals(List.of("a", "b"), titles());
    }

    @Test
    public void removeButtonDeletesOnlyTheHistoryEntry() {
        // A room owned by u1 exists so the test can show that removal leaves the room itself in
        // place.
        db("rooms/A/uid").setValue("u1");
        db("users/u1/history/A").setValue(entry("a", 100, true));
        db("users/u1/history/B").setValue(entry("b", 200, true));
        start();
        ((View) rows().get(1).getParent()).findViewById(R.id.imageButton).performClick();
        idle();
        assertNull(read("users/u1/history/A"));
        assertEquals("u1", read("rooms/A/uid"));
        assertEquals(List.of("b"), titles());
    }

    @Test
    public void makeRoomWritesTheFolderOfEachKindAndOpensIt() throws Exception {
        start();
        Spinner spinner = activity.findViewById(R.id.spinner2);
        Button make = activity.findViewById(R.id.button2);
        String label = make.getText().toString();
        // Spinner positions 0, 1 and 2 stand for kinds rw, r and w; the letters of each kind set
        // the room's read and write flags.
        String[] kinds = {"rw", "r", "w"};
        for (int position = 0; position < 3; position++) {
            // The database is emptied each round, so the history holds only the folder just made.
            db("").removeValue();
            spinner.setSelection(position);
            idle();
            long before = System.currentTimeMillis();
            make.performClick();
            idle();

            Map<String, Object> history = (Map<String, Object>) read("users/u1/history");
            assertEquals(1, history.size());
            String id = history.keySet().iterator().next();
            Map<String, Object> entry = (Map<String, Object>) history.get(id);
            String skey = (String) entry.get("skey");
            Calendar now = Calendar.getInstance();
            // The expected title is the month (Calendar.MONTH counts from zero, hence the +1), a
            // slash, the day of the month, then -WebFolder.
            String title = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DATE) + "-WebFolder";
            assertEquals(title, entry.get("title"));
            assertEquals(true, entry.get("owner"));
            assertTrue((Long) entry.get("update") >= before);

            Map<String, Object> room = (Map<String, Object>) read("rooms/" + id);
            assertEquals("u1", room.get("uid"));
            Map<String, Object> info = (Map<String, Object>) room.get("info");
            assertEquals(2L, info.get("ver"));
            assertEquals("android", info.get("ua"));
            assertEquals("androidapp", info.get("ref"));
            assertEquals(title, info.get("title"));
            assertEquals(kinds[position].contains("r"), info.get("read"));
            assertEquals(kinds[position].contains("w"), info.get("write"));
            assertTrue((Long) info.get("time") >= before);
            // ske holds the skey string's bytes, encrypted in RFC 8188 form under the key that the
            // skey decodes to; decrypting it must give those bytes back.
            byte[] ske = Keychain.b64ToArray((String) info.get("ske"));
            assertArrayEquals(skey.getBytes(), Support.decrypt(Keychain.b64ToArray(skey), ske));

            String folder = "https://webfolder.example/" + id + "#" + skey;
            // Only the read-only kind, position 1, opens the login page with the encoded folder
            // url as its url parameter; rw and w open the folder directly.
            String expected = position == 1 ? "https://webfolder.example/login.html?url=" + Uri.encode(folder) : folder;
            assertEquals(expected, shadowOf(activity).getNextStartedActivity().getDataString());
            assertEquals(List.of(title), titles());
            // After each round the make button must be enabled again with its first label, so the
            // next round can press it.
            assertTrue(make.isEnabled());
            assertEquals(label, make.getText().toString());
        }
    }

    @Test
    public void helpOpenWebAndLogout() {
        start();
        View root = activity.findViewById(android.R.id.content);
        // The buttons are found by their shown text, searched through the whole content view.
        Support.<Button>findByText(root, "도움말").performClick();
        assertEquals("https://about.webfolder.example/24", shadowOf(activity).getNextStartedActivity().getDataString());
        Support.<Button>findByText(root, "웹에서 열기").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://webfolder.example/", web.getDataString());
        assertEquals("com.android.chrome", web.getPackage());
        Support.<Button>findByText(root, "로그아웃").performClick();
        // Logout must clear the current user and finish the activity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }
}
