/*
 * Answers requests that arrive on a Messenger-backed Handler from another app. The first message
 * carrying replyTo becomes the return channel and is shared through AppToAppManager, so every
 * reply goes through that singleton. A request with what 1 asks for a new shared folder for the
 * signed-in user; MainActivity.createFolder produces a room id and key, which are returned as two
 * links. A message with what -1 drops the return channel, and failures are answered with code 4
 * plus a toast.
 */
package kiwi.file.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.security.NoSuchAlgorithmException;

public class AppToApphandler extends Handler {
    String skey;
    String roomid;
    static final int RESPONSE_ERROR = 4;
    static final int ACLIENT_REQUEST_ADD = 1;
    static final int ACLIENT_RESPONSE_ADD = 1;
    private Handler handler;
    Messenger messenger;
    Context mContext;
    private final DatabaseReference mDatabase;
    /**
     * Read once at construction, so a sign-in that happens later is not seen by this handler.
     */
    private final FirebaseUser user;

    AppToApphandler(Context context) {
        super();
        messenger = null;
        mContext = context;
        // Toasts are posted through this Handler, which is bound to the looper of the thread that
        // constructs this object.
        handler = new Handler();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    private void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the first replyTo is kept; later ones are ignored until a what -1 message resets
        // it.
        if(messenger == null) {
            if(msg.replyTo != null) {
                messenger = msg.replyTo;
                AppToAppManager.with(mContext).setMessenger(messenger);
            }
        }
        // The "type" extra defaults to "rw" when the sender omits it and is passed straight to
        // createFolder.
        String type = msg.getData().getString("type", "rw");
        switch (msg.what) {
            case ACLIENT_REQUEST_ADD:
                if (user == null || user.getUid() == null) {
                    AppToAppManager.with(mContext).send(RESPONSE_ERROR);
                    toast("\ud30c\uc77c\ud0a4\uc704\uc571\uc744 \uc2e4\ud589\ud558\uc5ec \ub85c\uadf8\uc778\uc744 \uba3c\uc800\ud574\uc8fc\uc138\uc694.");
                    return;
                }
                try {
                    MainActivity.createFolder(user.getUid(),type,mDatabase)
                            .subscribe(
                                    param -> {
                                        // Kept in fields and overwritten by each successful
                                        // request.
                                        this.skey = (String) param.get("skey");
                                        this.roomid = (String) param.get("roomid");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url","https://fileshare.example/" + this.roomid + "#" + this.skey);
                                        bundle.putString("dataurl","filekiwiup://up/s/" + this.roomid + "/" + this.skey);

                                        AppToAppManager.with(mContext).send(ACLIENT_RESPONSE_ADD, bundle);
                                    },
                                    error -> {
                                        AppToAppManager.with(mContext).send(RESPONSE_ERROR);
                                        // An error whose message is "cancel" still sends code 4
                                        // but shows no toast.
                                        if(!"cancel".equals(error.getMessage()))
                                            toast("\uc2e4\ud589\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
                                    }
                            );
                } catch (NoSuchAlgorithmException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    toast("\uc6f9\ud3f4\ub354 \uc0dd\uc131\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
                }
                break;

            case -1:
                messenger = null;
                AppToAppManager.with(mContext).setMessenger(null);
                break;
            default:
                super.handleMessage(msg);
        }
    }
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
