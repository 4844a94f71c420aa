/*
 * Uploads one chunk of a content-URI file per WorkManager run. Each run reads the byte range its
 * input data selects, encrypts it with the shared Keychain, and PUTs it to the given URL. It then
 * records the chunk index under the room in the Firebase database. Static fields (notification
 * builder, helper, key, keychain, pending intents, client, stream and URI string) outlive a single
 * worker, so consecutive chunk workers update one progress notification. The constructor prepares
 * the state that workOnFile uses. A chunk flagged last marks the file complete, and one also
 * flagged end swaps the progress notification for a success one.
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
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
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
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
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

/**
 * Runs createWork on Schedulers.io() as an RxWorker; the Single it returns decides whether
 * WorkManager records success, retry or failure.
 */
public class UpChunk extends RxWorker {
    /**
     * Progress, success and failure notices use separate ids, so cancelling the progress notice
     * leaves the outcome notice visible.
     */
    public static final int NOTIFICATION_ID = 1;
    static final int NOTIFICATION_DONE_ID = 2;
    public static final int NOTIFICATION_RETRY_ID = 3;
    Context context;

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Context context = getApplicationContext();
        // Resolves at once with a placeholder notice under NOTIFICATION_ID, so later progress
        // posts with the same id replace it; it reuses the shared builder if a previous worker
        // already built one.
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>() {
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                if(mNotificationHelper ==null) {
                    mNotificationHelper =new NotificationHelper(context);
                }
                if(notification == null) {
                    notification =mNotificationHelper.getNotification(context.getString(R.string.uploading),
                            "업로드가 준비중입니다. ",0);
                    notification.setContentTitle("잠시만 기다려주세요.");
                }
                return completer.set(new ForegroundInfo(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            }
        });
    }

    @NonNull
    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }

    private static NotificationHelper mNotificationHelper;
    /**
     * Shared by all chunk workers until onSuccess sets it to null, which makes the next
     * constructor build a fresh builder with its actions.
     */
    private static NotificationCompat.Builder notification;
    private static final String TAG = "Uploader";
    private static DatabaseReference mDatabase;
    private static PendingIntent contentIntent;
    private static PendingIntent shareIntent;
    /**
     * Per-instance, so a new worker starts with a null channel and the reuse test in workOnFile
     * reopens the source.
     */
    private FileChannel ch;
    private static FileInputStream fis;
    private static OkHttpClient client;
    private static String uristr;

    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Key of the previous worker; when the next worker brings the same key, the keychain and
     * pending intents are kept.
     */
    static String skey;
    static Keychain keychain;
    public UpChunk(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        Log.d(TAG, "start------------------------");
        if(mFirebaseAnalytics ==null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        this.context = context;
        Data data=getInputData();

        if(client==null) {
            client = new OkHttpClient();
        }

        String skey1 = data.getString("skey");
        // An equal key means the same upload session; a different or first key rebuilds the
        // keychain and both pending intents below.
        if(skey!=null&&skey.equals(skey1)) {

        } else {
            skey=skey1;
            // If construction throws, the exception is swallowed and keychain keeps its earlier
            // value, which is null on the first run.
            try {
                keychain = new Keychain(skey, null);
            } catch (NoSuchAlgorithmException e) {
            }
            // The key sits in the URL fragment, which browsers do not send to the server in the
            // HTTP request.
            String url = "https://webfolder.example/" + data.getString("roomid") + "#" + skey;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            // Request code 0 here and 1 for the share intent keep the two PendingIntents distinct,
            // since FLAG_UPDATE_CURRENT would otherwise overwrite matching ones.
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");

            Intent intent2 = Intent.createChooser(sendIntent, "링크전달");
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent = PendingIntent.getActivity(
                    context, 1 /* Request code */, intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }
        // Bound to this worker's id, so it has to be rebuilt for every worker, even when the
        // builder is reused.
        PendingIntent cancelWorkPendingIntent = WorkManager.getInstance(context).
                createCancelPendingIntent(getId());
        if(mNotificationHelper ==null) {
            mNotificationHelper =new NotificationHelper(context);
        }
        // First worker of a batch adds the cancel action at index 0 and the share action at index
        // 1; the else branch relies on that order.
        if(notification == null) {
            notification =mNotificationHelper.getNotification(context.getString(R.string.uploading),
                    "웹폴더로 업로드됩니다.",0);
            notification.setContentIntent(contentIntent);
            notification.addAction(android.R.drawable.ic_delete, context.getString(R.string.btn_cancel_not), cancelWorkPendingIntent);
            notification.addAction(android.R.drawable.ic_menu_share, "웹폴더 링크공유", shareIntent);
            notification.setOngoing(true);
            notification.setSilent(false);
        } else {
            // Later workers update quietly so each chunk does not alert again.
            notification.setSilent(true);
            notification.setContentIntent(contentIntent);
            // The cancel action must target this worker's id
            notification.mActions.set(0, new NotificationCompat.Action(android.R.drawable.ic_delete, context.getString(R.string.btn_cancel_not), cancelWorkPendingIntent));
        }
        if(mDatabase==null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }
    }

    /**
     * Progress is computed in hundredths of a percent: 2,500,000 of 10,000,000 bytes gives 2500,
     * so the bar shows 25 of 100 and the text gets 25.00.
     */
    private void createForegroundInfoProgress(String currentFilepath,long total,long uploaded,String groupId) {
        Log.d(TAG, "start-------noti-----------------");
        if(currentFilepath!=null){
            notification.setContentTitle("업로드중:" + currentFilepath)
                    .setSmallIcon(android.R.drawable.stat_sys_upload);
        }

        int currentProgress=(int)(uploaded*10000/total);
        notification.setProgress(100,currentProgress/100,false)
                .setContentText(String.format(context.getString(R.string.in_progress),(float)currentProgress/100));
        // Posting under NOTIFICATION_ID replaces the foreground notice instead of adding another.
        mNotificationHelper.notify(NOTIFICATION_ID, notification);

    }


    @NonNull
    @Override
    public Single<Result> createWork() {
        return workOnFile(getInputData());
    }


    /**
     * Clears the shared stream reference, swaps the progress notice for a failure notice that
     * opens the room link, and returns an erroring Single, which RxWorker turns into a failed
     * result.
     */
    private Single<Result> error(Throwable e, String room, String skey) {
        fis=null;
        String url = "https://webfolder.example/" + room + "#" + skey;
        mNotificationHelper.cancelNotification(NOTIFICATION_ID);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = mNotificationHelper.getNotification(context.getString(R.string.error_upload_failed),
                context.getString(R.string.message_upload_failed), pendingIntent)
                .setSmallIcon(android.R.drawable.stat_notify_error);
        mNotificationHelper.cancelNotification(NOTIFICATION_ID);
        mNotificationHelper.notify(NOTIFICATION_RETRY_ID, notification);

        return Single.error(e);
    }

    /**
     * Posts the success notice, whose tap opens LauncherActivity with the room link marked by the
     * open query, then logs an analytics event.
     */
    public void onSuccess(Context ctx, String skey, String room) {
        String url = "https://webfolder.example/" + room + "?open" + "#" + skey;
        Intent successIntent = new Intent(ctx, LauncherActivity.class);
        successIntent.putExtra("url", url);
        successIntent.setAction(Intent.ACTION_VIEW);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, successIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = mNotificationHelper.getNotification(ctx.getString(R.string.message_upload_success),
                ctx.getString(R.string.file_upload_successful), pendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done);
        mNotificationHelper.cancelNotification(NOTIFICATION_ID);
        mNotificationHelper.notify(NOTIFICATION_DONE_ID, notification);
        // Forces the next upload batch to build a new builder with fresh actions in the
        // constructor.
        notification=null;
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("upload_done",bundle);
    }

    /**
     * Input carries the chunk position (chunk, chunksize, filesize), progress numbers, target URL,
     * room and file keys, and the last and end flags.
     */
    private Single<Result> workOnFile(Data data) {
        long total = data.getLong("total", 0);
        long progress = data.getLong("progress", 0);
        String roomid = data.getString("roomid");
        int chunk = data.getInt("chunk", 0);
        int chunksize = data.getInt("chunksize", 0);
        long filesize = data.getLong("filesize", 0);
        boolean last = data.getBoolean("last", false);
        boolean end = data.getBoolean("end", false);
        String url = data.getString("url");
        String fKey = data.getString("fkey");
        String fileName = data.getString("filename");
        createForegroundInfoProgress(fileName,total,progress,roomid);
        byte[] bytes = null;
        String uri = data.getString("uri");
        try {
            ParcelFileDescriptor pfd = null;
        // Reuse the open channel while the same source is being uploaded
        if(UpChunk.fis==null||ch==null||!ch.isOpen()||uristr==null||!uristr.equals(uri)) {
            this.uristr = uri;
            try {
                if (UpChunk.fis != null) UpChunk.fis.close();
            } catch (Exception e) {
            }
            Uri uri1 = Uri.parse(uristr);
            pfd = context.getContentResolver().openFileDescriptor(uri1, "r");
            UpChunk.fis = new FileInputStream(pfd.getFileDescriptor());
            this.ch = UpChunk.fis.getChannel();
        }
            // Example: chunk 3 with chunksize 1,048,576 and filesize 3,500,000 gives offset
            // 3,145,728 and length min(3,500,000, 4,194,304) minus 3,145,728, which is 354,272.
            long offset = (long) chunk * chunksize;
            int val = (int) (Math.min(filesize, offset + chunksize) - offset);
            ByteBuffer buf = ByteBuffer.allocate(val);
            // A positional read at the absolute offset, so the result does not depend on where
            // earlier reads left the channel.
            this.ch.read(buf, offset);
            bytes = buf.array();
            // After the file's final chunk, the descriptor and stream are closed and the static
            // reference cleared, so the next file opens anew.
            if (last) {
                if (pfd != null) pfd.close();
                UpChunk.fis.close();
                fis = null;
            }
        } catch (IOException ioe) {
            // The failure is reported, but a chunk that was already read is still sent
            ioe.printStackTrace();
            error(ioe, roomid, skey);
        } catch(Exception e) {
            e.printStackTrace();
            error(e, roomid, skey);
        }
            // Null bytes means the read failed before a buffer was produced, and the else branch
            // ends the work as failed.
            if (bytes != null) {
                // The chunk is encrypted as a one-element stream, collected back into one array
                // and sent as the PUT body.
                return Bytes.collect(UpChunk.keychain.encryptStream(Flowable.just(bytes)))
                        .flatMap(new Function<byte[], SingleSource<Object>>() {
                            @Override
                            public SingleSource<Object> apply(byte[] bytes) throws Exception {
                                RequestBody requestBody = RequestBodyUtil.create(MediaType.parse("application/octet-stream"), new ByteArrayInputStream(bytes));

                                Request request = new Request.Builder().url(url).put(requestBody).build();

                                Response response = client.newCall(request).execute();
                                response.close();
                                // A non-success status passes Result.retry down the chain as an
                                // Object, so WorkManager reschedules this same chunk.
                                if (!response.isSuccessful())
                                    return Single.<Object>just(Result.retry());
                                else
                                    return Single.<Object>just(chunk);
                            }


                        }).flatMap(new Function<Object, SingleSource<Result>>() {
                            @Override
                            public SingleSource<Result> apply(Object index) throws Exception {
                                // Tells the retry marker apart from the chunk index that a
                                // successful PUT passes on.
                                if (index instanceof Result) return Single.just((Result) index);
                                // Adds the chunk index as a new pushed child under the file's up
                                // entry; this write is not awaited.
                                mDatabase.child("rooms").child(roomid).child("up").child(fKey).push().setValue(index);
                                Log.d(TAG, "last: " + fileName + last+"|"+end);
                                if(last) {
                                    // Blocks the io thread until the complete flag is stored; if
                                    // it fails, the exception reaches onErrorReturn and the chunk
                                    // is retried.
                                    Tasks.await(mDatabase.child("rooms").child(roomid).child("files").child(fKey).child("complete").setValue(true));
                                    if(end) {
                                        if (fis != null)
                                            try {
                                                fis.close();
                                            } catch (Exception e) {
                                            }
                                        onSuccess(UpChunk.this.context, skey, roomid);
                                        return Single.just(Result.success());
                                    }
                                }
                                return Single.just(Result.success());
                            }



                        }).onErrorReturn(new Function<Throwable, Result>() {
                            // Any error from encryption, the HTTP call or the database ends this
                            // run as a retry, not a failure.
                            @Override
                            public Result apply(Throwable throwable) throws Exception {
                                return Result.retry();
                            }
                        });
            } else {
                // No bytes were read, so a failure notice is shown and the work fails.
                return error(new Exception(),roomid,skey);
            }
    }

    /**
     * When the work is stopped or cancelled, the progress notice is removed, then the enqueued and
     * running work is looked up with a blocking get.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        mNotificationHelper.cancelNotification(NOTIFICATION_ID);
        WorkManager instance = WorkManager.getInstance(getApplicationContext());
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).build());
        try {
            List<WorkInfo> workInfoList = statuses.get();
        } catch (ExecutionException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }



}
