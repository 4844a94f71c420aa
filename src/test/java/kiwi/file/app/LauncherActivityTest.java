/*
 * Covers LauncherActivity's entry routes. A signed-in user goes straight to MainActivity. A
 * signed-out user gets a dialog: its positive button starts the sign-in flow for a result, and its
 * negative button opens the web login page in a fixed browser package. An intent carrying a url
 * extra opens that url in the browser and finishes. Each test starts signed out through the
 * @Before method.
 */
package kiwi.file.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private static AlertDialog dialog() {
        // The latest dialog is taken from the shadow, so this helper is only meaningful once the
        // activity has shown its dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper after the click runs any work the handler posted before the test
        // inspects started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedOutSignInOkOpensMain() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        // The sign-in intent is kept so the result below can be delivered against it.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.firebase.ui.auth.SIGN_IN", signIn.intent.getAction());

        // the sign-in side signs the user in and answers OK
        FirebaseAuth.getInstance().signIn("u1", "a@b.example");
        // The user is signed in before RESULT_OK is delivered, so the activity handles a
        // successful result with a current user present.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), main.getComponent());
        // Both routes to MainActivity must start it with this exact flag value; signedInOpensMain
        // checks the same number.
        assertEquals(335577088, main.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInNotOkToastsTheError() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data must show the error toast and leave the activity
        // running, unlike the success route.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\ub85c\uadf8\uc778\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedOutWithoutAccountOpensLoginPage() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://fileshare.example/login.html", web.getDataString());
        // The browser intent names a fixed package, so the test checks the package as well as the
        // url.
        assertEquals("com.android.chrome", web.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInOpensMain() {
        FirebaseAuth.getInstance().signIn("u1", "a@b.example");
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), main.getComponent());
        assertEquals(335577088, main.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadDoneLinkOpensBrowserAndFinishesAfterReview() {
        Intent done = new Intent(Intent.ACTION_VIEW).putExtra("url", "https://webfolder.example/R1?open#k");
        // Building with an ACTION_VIEW intent that carries a url extra sends the activity down its
        // link route instead of the sign-in check.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, done).setup().get();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://webfolder.example/R1?open#k", web.getDataString());
        assertEquals("com.android.chrome", web.getPackage());
        // The looper is idled before checking isFinishing, which gives any posted finish time to
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
