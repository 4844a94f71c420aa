/*
 * Covers the upload route. Files shared into MainActivity create a read-only room and hand off to
 * UpActivity. UpActivity registers each file in the room with its name encrypted, queues
 * WorkManager work under the room key, stores progress in shared preferences, and offers the share
 * link through a chooser. Other tests cover shared text being refused, files skipped for being
 * empty or unreadable, an upload link that first cancels queued work, and an upload link nested in
 * a web url parameter. TestFiles serves the shared files from a temporary folder.
 */
package kiwi.file.app;

import static kiwi.file.app.Support.await;
import static kiwi.file.app.Support.idle;
import static kiwi.file.app.Support.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kiwi.file.app.sec.Keychain;

@RunWith(RobolectricTestRunner.class)
public class UpActivityTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so every test starts with
     * no files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestFiles.setUp(folder.getRoot());
    }

    static Intent share(String action, ClipData clip) {
        Intent share = new Intent(action).setType("*/*");
        share.setClipData(clip);
        return share;
    }

    private static ClipData files(Uri... uris) {
        // At least one uri is required: the first one creates the clip and the rest are added as
        // items.
        ClipData clip = ClipData.newRawUri("files", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        return clip;
    }

    private List<WorkInfo> work(String name) throws Exception {
        // Upload work is looked up as unique work named after the room key, so the skey finds
        // every request of one upload.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void sharedFilesMakeAReadOnlyFolderAndStartTheirUpload() throws Exception {
        Uri one = TestFiles.write("one.txt", "first file".getBytes());
        // The second file is 2,500,000 bytes; together with the small file, the upload is expected
        // to queue 4 work requests.
        Uri two = TestFiles.write("two.bin", new byte[2_500_000]);
        Activity main = Robolectric.buildActivity(MainActivity.class, share(Intent.ACTION_SEND_MULTIPLE, files(one, two))).setup().get();
        idle();
        Intent up = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(new ComponentName(context, UpActivity.class), up.getComponent());
        assertTrue(up.getBooleanExtra("fromfile", false));
        // dataurl splits on / into the scheme, an empty part, up, u1, the room id and the key,
        // hence indexes 4 and 5.
        String[] parts = up.getStringExtra("dataurl").split("/");
        // The first 19 characters are the fixed prefix up to the user id u1 and its slash.
        assertEquals("filekiwiup://up/u1/", up.getStringExtra("dataurl").substring(0, 19));
        String roomid = parts[4], skey = parts[5];
        assertEquals(true, read("rooms/" + roomid + "/info/read"));
        assertEquals(false, read("rooms/" + roomid + "/info/write"));

        Activity activity = Robolectric.buildActivity(UpActivity.class, up).setup().get();
        // The chooser starts after work on other threads, so the test polls with await rather than
        // relying on one idle.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text pairs the same room id and skey as the data url, joined by #.
        assertEquals("https://transfer.example/" + roomid + "#" + skey, link.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(4, work(skey).size());
        Map<String, Map<String, Object>> registered = (Map<String, Map<String, Object>>) read("rooms/" + roomid + "/files");
        assertEquals(2, registered.size());
        Map<String, Long> sizes = new HashMap<>();
        // File names are stored encrypted under the skey; each decrypted name maps to its recorded
        // size, for example one.txt to 10 bytes for "first file".
        for (Map<String, Object> file : registered.values())
            sizes.put(new String(Support.decrypt(Keychain.b64ToArray(skey), Keychain.b64ToArray((String) file.get("filename")))), (Long) file.get("filesize"));
        assertEquals(Map.of("one.txt", 10L, "two.bin", 2_500_000L), sizes);
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.transferPref), Context.MODE_PRIVATE);
        assertEquals(skey, pref.getString("skey", null));
        assertEquals(roomid, pref.getString("roomid", null));
        // total matches the 4 queued work requests.
        assertEquals(4, pref.getInt("total", 0));

        assertFalse(activity.isFinishing());
        // The activity is still open before, and finished after, five seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedTextIsRefused() {
        Intent text = share(Intent.ACTION_SEND, ClipData.newPlainText("text", "hello"));
        Activity main = Robolectric.buildActivity(MainActivity.class, text).setup().get();
        idle();
        // Text must be refused with a toast, and MainActivity finishes without writing any room.
        assertEquals("파일만 전송가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(null, read("rooms"));
    }

    @Test
    public void emptyFileIsSkippedAndNothingLeftFinishes() throws Exception {
        // The intent goes straight to UpActivity with a data url for room R1. empty.txt exists
        // with 0 bytes and gone.txt was never written, so the provider has no row for it.
        Intent up = share(Intent.ACTION_SEND, files(TestFiles.write("empty.txt", new byte[0]), TestFiles.uri("gone.txt")))
                .setClass(context, UpActivity.class)
                .putExtra("fromfile", true)
                .putExtra("dataurl", "filekiwiup://up/u1/R1/C4ZDBPefnJKwOKOF3l_3xg");
        Activity activity = Robolectric.buildActivity(UpActivity.class, up).setup().get();
        idle();
        // Each unusable file gets its own toast. Once no file is left, the last toast says so and
        // the activity finishes.
        assertTrue(ShadowToast.showedToast("empty.txt 파일은 크기가 0 이라 제외합니다."));
        assertTrue(ShadowToast.showedToast("파일을 읽지 못했습니다. [다운로드]항목에서 선택하셨다면, 내부저장소->Downloads 경로로 선택해 보세요."));
        assertEquals("전송할 수 있는 파일이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Starts UpActivity on a link, answers the document picker with the file, and waits for the chooser. */
    private Activity pickAndUpload(Uri link, Uri file, boolean cancelQueued) throws Exception {
        Activity activity = Robolectric.buildActivity(UpActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        idle();
        // When work is already queued, UpActivity first shows a dialog, and its positive button is
        // pressed to go on.
        if (cancelQueued) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The next plain started intent is taken off the list, so the peek below waits for a newly
        // started one, the chooser.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void uploadLinkWithQueuedWorkCancelsItThenPicksFiles() throws Exception {
        // A request delayed by one hour stays enqueued, which gives UpActivity existing work to
        // find.
        OneTimeWorkRequest queued = new OneTimeWorkRequest.Builder(UpChunk.class).setInitialDelay(1, TimeUnit.HOURS).build();
        WorkManager.getInstance(context).enqueue(queued).getResult().get();
        Uri file = TestFiles.write("photo.jpg", "jpeg".getBytes());
        pickAndUpload(Uri.parse("filekiwiup://up/u1/R2/C4ZDBPefnJKwOKOF3l_3xg"), file, true);
        WorkInfo old = WorkManager.getInstance(context).getWorkInfoById(queued.getId()).get();
        // The cancelled request may already have been pruned, so null is accepted as well as
        // CANCELLED.
        assertTrue(old == null || old.getState() == WorkInfo.State.CANCELLED);
        assertTrue(ShadowToast.showedToast("기존 작업은 종료되었습니다."));
        // Only the new upload's single request is under the key's unique name.
        assertEquals(1, work("C4ZDBPefnJKwOKOF3l_3xg").size());
        assertEquals(1, ((Map<?, ?>) read("rooms/R2/files")).size());
    }

    @Test
    public void dynamicLinkUploadsToItsFolder() throws Exception {
        Uri file = TestFiles.write("doc.pdf", "pdf".getBytes());
        // The upload link is encoded inside the link parameter of a web url, and the file must
        // still reach room R3.
        Uri link = Uri.parse("https://fileshare.example/d?link=" + Uri.encode("filekiwiup://up/u1/R3/Hevbeoafb3Egfiq3o87bei"));
        pickAndUpload(link, file, false);
        assertEquals(1, work("Hevbeoafb3Egfiq3o87bei").size());
        assertEquals(1, ((Map<?, ?>) read("rooms/R3/files")).size());
    }
}
