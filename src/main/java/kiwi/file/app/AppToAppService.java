package kiwi.file.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Hands other apps a Messenger whose messages AppToApphandler answers.
 */
public class AppToAppService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new AppToApphandler(this)).getBinder();
    }
}
