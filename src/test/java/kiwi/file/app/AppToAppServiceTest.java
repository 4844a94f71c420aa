/*
 * Binds AppToAppService as an outside app would, sends it Messenger messages, and checks the
 * replies gathered on the main looper along with what was written to the database. A signed-in
 * request of kind r must come back as what 1, with a share url and a data url for the same room
 * and key, a read-only room and a history entry. What -1 must stop replies until a later message
 * carries a replyTo again. A signed-out request must be refused with what 4, a toast and no rooms.
 */
package kiwi.file.app;

import static kiwi.file.app.Support.idle;
import static kiwi.file.app.Support.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppToAppServiceTest {
    private final List<Message> replies = new ArrayList<>();
    // the other app's own Messenger, that the service replies to
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the reply, because the looper recycles msg after
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() {
        // Empties the database from its root, so rooms written by an earlier test cannot show up
        // in read("rooms").
        Support.db("").removeValue();
    }

    /** Binds the service as another app would and sends it one message. */
    private Messenger bindAndSend(int what, String type) throws RemoteException {
        // Each call creates a fresh service and wraps the binder from onBind in a Messenger, so
        // messages reach the handler that onBind builds.
        Messenger service = new Messenger(Robolectric.buildService(AppToAppService.class).create().get().onBind(new Intent()));
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("type", type);
        msg.setData(data);
        msg.replyTo = client;
        service.send(msg);
        // send only queues the message; idle runs it and the replies it posts.
        idle();
        return service;
    }

    @Test
    public void signedInRequestGetsANewFolder() throws RemoteException {
        FirebaseAuth.getInstance().signIn("u1", "me@example.com");
        Messenger service = bindAndSend(1, "r");
        assertEquals(1, replies.size());
        assertEquals(1, replies.get(0).what);
        String url = replies.get(0).getData().getString("url");
        // The url is the share base followed by roomid#skey, so splitting the rest on # gives the
        // room id and the key.
        String[] parts = url.substring("https://fileshare.example/".length()).split("#");
        String roomid = parts[0], skey = parts[1];
        assertEquals("filekiwiup://up/s/" + roomid + "/" + skey, replies.get(0).getData().getString("dataurl"));
        assertEquals(true, read("rooms/" + roomid + "/info/read"));
        assertEquals(false, read("rooms/" + roomid + "/info/write"));
        assertEquals(skey, read("users/u1/history/" + roomid + "/skey"));

        Message forget = Message.obtain(null, -1);
        service.send(forget);
        idle();
        // Once the service has been sent -1, the shared AppToAppManager is expected to report
        // false for send(1).
        assertFalse(AppToAppManager.with(RuntimeEnvironment.getApplication()).send(1));

        // a client that connects again is answered again
        Message again = Message.obtain(null, 1);
        // Setting replyTo again is what lets the same service answer a second time.
        again.replyTo = client;
        service.send(again);
        idle();
        assertEquals(2, replies.size());
        assertEquals(1, replies.get(1).what);
    }

    @Test
    public void signedOutRequestIsRefused() throws RemoteException {
        FirebaseAuth.getInstance().signOut();
        bindAndSend(1, "rw");
        assertEquals(1, replies.size());
        // What 4 is the refusal code, and no room may be written for a signed-out sender.
        assertEquals(4, replies.get(0).what);
        assertEquals("\ud30c\uc77c\ud0a4\uc704\uc571\uc744 \uc2e4\ud589\ud558\uc5ec \ub85c\uadf8\uc778\uc744 \uba3c\uc800\ud574\uc8fc\uc138\uc694.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, read("rooms"));
    }
}
