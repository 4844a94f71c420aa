/*
 * Holds one process-wide Messenger used to send Message objects to a remote peer. The handler
 * installs or clears that Messenger, and both send overloads return false while none is set or
 * when delivery throws RemoteException.
 */
package kiwi.file.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class AppToAppManager {

    private static AppToAppManager instance;
    private Messenger mService = null;

    AppToAppManager() {
    }

    /**
     * Lazily creates the single shared instance; the Context argument is not used.
     */
    public static AppToAppManager with(Context ctx) {
        if (instance == null)
            instance = new AppToAppManager();

        return instance;
    }

    public boolean send(int what, Bundle bundle) {
        if(mService != null) {
            // The two int arguments are fixed at 0, so only what and the optional Bundle carry
            // data.
            Message msg = Message.obtain(null, what, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    public boolean send(int what) {
        if(mService != null) {
            Message msg = Message.obtain(null, what, 0, 0);
            try {
                mService.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setMessenger(Messenger m) {
        mService = m;
    }
}
