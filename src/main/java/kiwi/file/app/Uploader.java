/*
 * Uploads one chunk of a local file per WorkManager run. Each run's input data names a content
 * uri, a chunk index and size, a target URL and a file key. The worker reads that byte range,
 * encrypts it with a Keychain built from "skey", PUTs it with OkHttp and records the chunk index
 * in Firebase Realtime Database. Static fields hold the open stream, notification builder, pending
 * intents, HTTP client and Keychain across successive worker instances, so chunks of one upload
 * share one ongoing notification. The constructor prepares this shared state, createWork hands off
 * to workOnFile, and error or onSuccess replace the progress notification with a final one.
 */
package kiwi.file.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.WorkerParameters;

import com.github.davidmoten.rx2.Bytes;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kiwi.file.app.sec.Keychain;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Uploader extends RxWorker {
    private static final String TAG = "Uploader";
    /**
     * The progress (1), done (2) and retry (3) notifications use distinct ids, so cancelling the
     * progress notice leaves the done or failure notice in place.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final int NOTIFICATION_RETRY_ID = 3;
    static final int NOTIFICATION_DONE_ID = 2;
    /**
     * A single client is shared by every worker instance; the constructor creates it lazily.
     */
    private static OkHttpClient client;
    /**
     * Holds the uri of the file behind fis; workOnFile compares it with the next chunk's uri to
     * decide whether to reopen.
     */
    private static String uristr;
    /**
     * A null value means no file is open. It is cleared after the last chunk of a file and in
     * error, which forces the next run to reopen.
     */
    private static FileInputStream fis = null;
    Context context;
    private static PendingIntent shareIntent;
    private static PendingIntent contentIntent;
    private static DatabaseReference mDatabase;
    static Keychain keychain;
    /**
     * Holds the key the current keychain and links were built from; the constructor rebuilds them
     * only when a run brings a different key.
     */
    static String skey;
    /**
     * This channel belongs to the worker instance, unlike fis, so it starts null in every new
     * worker and the reopen test in workOnFile then holds.
     */
    private FileChannel ch;
    /**
     * This builder is shared by all chunk runs of an upload; onSuccess sets it to null so the next
     * upload builds a fresh one with new actions.
     */
    private static NotificationCompat.Builder notification;
    private static NotificationHelper mNotificationHelper;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * WorkManager asks for this to run the work in the foreground. It resolves at once under
     * NOTIFICATION_ID, the same id createForegroundInfoProgress later updates, so it is one notice
     * throughout. It builds a placeholder builder only if none exists yet.
     */
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        final Context context = getApplicationContext();

        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>() {
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                if (mNotificationHelper == null)
                    mNotificationHelper = new NotificationHelper(context);
                if (notification == null) {
                    notification = mNotificationHelper.getNotification(context.getString(R.string.uploading), "업로드가 준비중입니다. ", 0);
                    notification.setContentTitle("잠시만 기다려주세요.");
                }


                return completer.set(new ForegroundInfo(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            }
        });
    }

    /**
     * Work is subscribed on the IO scheduler because the chain does a blocking file read, a
     * blocking HTTP execute and Tasks.await.
     */
    @NonNull
    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }


    public Uploader(  @NonNull Context context,  @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d(TAG, "start------------------------");
        if(mFirebaseAnalytics==null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;

        if (client == null)
            client = new OkHttpClient();

        Data data = workerParams.getInputData();

        String _skey = data.getString("skey");
        // The first run sees skey null and builds everything. Later runs with the same key reuse
        // the keychain and both PendingIntents.
        if (skey == null || !skey.equals(_skey)) {
            skey = _skey;
            try {
                // If construction fails, keychain keeps its previous value, which is null on the
                // first run.
                keychain = new Keychain(skey, null);
            } catch (NoSuchAlgorithmException ignored) {
            }
            String url = "https://webfolder.example/" + data.getString("roomid") + "#" + skey;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");

            // Request codes 0 and 1 keep the view and share PendingIntents from replacing each
            // other, and FLAG_UPDATE_CURRENT refreshes their extras when the key changes.
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent _shareIntent = new Intent(Intent.ACTION_SEND);
            _shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            _shareIntent.setType("text/plain");
            Intent switchIntent = Intent.createChooser(_shareIntent, "링크전달");
            switchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            shareIntent = PendingIntent.getActivity(context, 1, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }
        // Each worker has its own id, so this cancel intent stops only the run that is current
        // now.
        PendingIntent intentCancel = WorkManager.getInstance(context).createCancelPendingIntent(getId());
        if (mNotificationHelper == null)
            mNotificationHelper = new NotificationHelper(context);
        if (notification == null) {
            notification = mNotificationHelper.getNotification(context.getString(R.string.uploading), "웹폴더로 업로드됩니다.", 0);
            notification.setContentIntent(contentIntent);
            notification.addAction(android.R.drawable.ic_delete, context.getString(R.string.btn_cancel_not), intentCancel);
            notification.addAction(android.R.drawable.ic_menu_share, "웹폴더 링크공유", shareIntent);
            notification.setOngoing(true); // can't be cancelled using swipe
        } else {
            // Index 0 is the cancel action, because it is added first when the builder is created.
            notification.setContentIntent(contentIntent);
            // the cancel action must point at this worker's id
            notification.mActions.set(0, new NotificationCompat.Action(android.R.drawable.ic_delete, context.getString(R.string.btn_cancel_not), intentCancel));

        }

        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }


    }


    /**
     * Updates the shared ongoing notification, keeping the title from the previous chunk when
     * fname is null. total must be nonzero, or the long division throws ArithmeticException.
     */
    private void createForegroundInfoProgress(String fname, long progress, long total, String roomid) {

        Log.d(TAG, "start-------noti-----------------");
        if (fname != null) {
            notification.setContentTitle("업로드중:" + fname);
            notification.setSmallIcon(android.R.drawable.stat_sys_upload);
        }

        // The value is in hundredths of a percent. For example, progress 2,500,000 of total
        // 10,000,000 gives 2500, so the bar shows 25 and the text shows 25.0.
        int per = (int) (progress * 10000 / total);

        notification.setProgress(100, per / 100, false);
        notification.setContentText(String.format(context.getString(R.string.in_progress), (per / 100f)));
        mNotificationHelper.notify(NOTIFICATION_ID, notification);
    }


    @NonNull
    @Override
    public Single<Result> createWork() {
        Data data = getInputData();
        return workOnFile(data);
    }

    /**
     * Clears fis so the next run reopens the file. It then posts a failure notification that opens
     * the folder link and returns the error, which fails this chunk's work.
     */
    private Single<Result> error(Throwable e, String roomid, String skey) {
        fis = null;
        String url = "https://webfolder.example/" + roomid + "#" + skey;
        mNotificationHelper.cancelNotification(NOTIFICATION_ID);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder _notification = mNotificationHelper.getNotification(context.getString(R.string.error_upload_failed), context.getString(R.string.message_upload_failed), contentIntent)
                .setSmallIcon(android.R.drawable.stat_notify_error);
        mNotificationHelper.cancelNotification(Uploader.NOTIFICATION_ID);
        mNotificationHelper.notify(NOTIFICATION_RETRY_ID, _notification);


        return Single.error(e);

    }


    /**
     * Shows the completion notification, whose tap opens LauncherActivity with the folder URL
     * carrying "?open". It resets the shared builder and logs an "upload_done" analytics event.
     */
    public void onSuccess(Context context, String skey, String roomid) {
        String url = "https://webfolder.example/" + roomid + "?open#" + skey;

        Intent intent = new Intent(context, LauncherActivity.class);

        intent.putExtra("url", url);
        intent.setAction(Intent.ACTION_VIEW);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = mNotificationHelper.getNotification(context.getString(R.string.message_upload_success), context.getString(R.string.file_upload_successful), contentIntent)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done);
        mNotificationHelper.cancelNotification(Uploader.NOTIFICATION_ID);
        mNotificationHelper.notify(NOTIFICATION_DONE_ID, notification);


        notification = null;

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("upload_done", bundle);

    }

    /**
     * Defaults of 0 or false apply to missing keys. A chunksize of 0 yields an empty buffer, which
     * is still encrypted and sent.
     */
    private Single<Result> workOnFile(Data data) {
        long total = data.getLong("total", 0L);
        long progress = data.getLong("progress", 0L);

        String roomid = data.getString("roomid");
        int chunk = data.getInt("chunk", 0);

        int chunksize = data.getInt("chunksize", 0);
        long filesize = data.getLong("filesize", 0L);
        boolean last = data.getBoolean("last", false);
        boolean end = data.getBoolean("end", false);
        String url = data.getString("url");
        String fkey = data.getString("fkey");

        String fname = data.getString("filename");

        createForegroundInfoProgress(fname, progress, total, roomid);
        String uri = data.getString("uri");
        byte[] buffer = null;


        try {
            ParcelFileDescriptor parcelFileDescriptor = null;

            // reopen the file only when it is not already open for the same uri
            if (fis == null || ch == null || !ch.isOpen() || uristr == null || !uristr.equals(uri)) {
                uristr = uri;
                try {
                    if (fis != null)
                        fis.close();
                } catch (Exception ignored) {

                }

                Uri _uri = Uri.parse(uristr);
                parcelFileDescriptor = context.getContentResolver().
                        openFileDescriptor(_uri, "r");
                fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                ch = fis.getChannel();

            }
            // The product is taken in long so that large offsets do not overflow int. For example,
            // chunk 3000 times 1,048,576 gives 3,145,728,000.
            long seek = chunk * (long) chunksize;
            // Only the last chunk is shorter. With filesize 2,500,000, chunksize 1,000,000 and
            // chunk 2, seek is 2,000,000 and the buffer holds 500,000 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate((int) (Math.min(filesize, chunksize + seek) - seek));
            // This positional read leaves the channel position unchanged, so chunks can be read in
            // any order from the same channel.
            ch.read(byteBuffer, seek);

            buffer = byteBuffer.array();

            // last marks the final chunk of this file. parcelFileDescriptor is non-null only if
            // this run opened it.
            if (last) {
                try {
                    if (parcelFileDescriptor != null)
                        parcelFileDescriptor.close();
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return error(e, roomid, skey);
                } catch (Exception e) {
                    e.printStackTrace();
                    return error(e, roomid, skey);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

            return error(e, roomid, skey);
        } catch (Exception e) {
            e.printStackTrace();
            return error(e, roomid, skey);
        } finally {
            // whatever happened above, a chunk that was read still gets uploaded
            if (buffer == null) {
                // buffer is still null only when the read never completed, so the run ends through
                // error.
                return error(new Exception(), roomid, skey);
            } else {

                // The single buffer is encrypted as a stream, and Bytes.collect joins the emitted
                // arrays into one request body.
                return Bytes.collect(keychain.encryptStream(Flowable.just(buffer))).flatMap(body -> {
                            RequestBody requestBody = RequestBodyUtil.create(MediaType.parse("application/octet-stream"), new ByteArrayInputStream(body));

                            Request.Builder request = new Request.Builder().url(url).put(requestBody);

                            // Any response outside 2xx yields Result.retry, so WorkManager reruns
                            // this chunk with the same input data.
                            Response response = client.newCall(request.build()).execute();
                            response.close();
                            if (!response.isSuccessful()) {
                                //fail
                                return Single.just(Result.retry());
                            }
                            // A success emits the chunk index as an Integer, which the next step
                            // tells apart from a Result with instanceof.
                            return Single.just(chunk);
                        }

                ).flatMap(index -> {
                    if (index instanceof Result) {
                        return Single.just((Result) index);
                    }
                    // push() adds a child under a generated key, so each finished chunk index is
                    // added to the list rather than replacing an earlier one.
                    mDatabase.child("rooms").child(roomid)
                            .child("up").child(fkey).push().setValue(index);
                    Log.d(TAG, "last: " + fname + last + "|" + end);
                    if (last) {

                        // The call blocks until the file's "complete" flag is written, so success
                        // is only reported after that write.
                        Tasks.await(mDatabase
                                .child("rooms").child(roomid).child("files").child(fkey).child("complete").setValue(true));

                        // end marks the last chunk of the whole batch; only then does the
                        // completion notification replace progress.
                        if (end) {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception ignored) {
                                }
                            }
                            onSuccess(context, skey, roomid);
                            return Single.just(Result.success());
                        }
                    }
                    return Single.just(Result.success());

                });

            }

        }

    }

    /**
     * Runs when the work is stopped, for example through the notification's cancel action, and
     * removes the progress notice. It then blocks on a query for enqueued and running work.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        mNotificationHelper.cancelNotification(Uploader.NOTIFICATION_ID);

        ListenableFuture<List<WorkInfo>> workInfos = WorkManager.getInstance(getApplicationContext()).getWorkInfos(WorkQuery.Builder
                .fromStates(Arrays.asList(WorkInfo.State.ENQUEUED,
                        WorkInfo.State.RUNNING)).build());
        try {
            List<WorkInfo> workInfoList = workInfos.get();

        } catch (ExecutionException e) {

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
