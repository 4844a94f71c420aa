/*
 * Uploads files that the user picks to a web folder whose address arrives as a deep link, which is
 * either resolved through Firebase Dynamic Links or taken raw from the intent data or a "dataurl"
 * extra. The address is pushed into a replay subject so that it can reach the upload step whether
 * it resolves before or after the file picker returns. Once a URL is known, the activity checks
 * WorkManager for unfinished work, asks for storage read permission, and collects the chosen
 * files. It then registers each file with a cloud function, which returns chunk details, and
 * queues one worker request per chunk. All requests share one unique work chain named by the room
 * key, and a share sheet and a delayed finish follow.
 */
package kiwi.file.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.github.davidmoten.rx2.Bytes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kiwi.file.app.sec.Keychain;
import kiwi.file.app.utils.FileInformation;

/**
 * Drives the whole upload from one screen and keeps the shared state: the URL subject, the
 * WorkManager handle, the network constraint and the open dialog.
 */
public class UpActivity extends AppCompatActivity {
    /**
     * Declared but not used as a request code anywhere in this class; only REQUEST_GALLERY_PHOTO
     * is sent to the picker or passed to onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 101;
    static final int REQUEST_GALLERY_PHOTO = 102;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseFunctions mFunctions;
    private NotificationManager notificationManager;
    private AlertDialog alertDialog;
    private Constraints constraints;
    private WorkManager mWorkManager;
    /**
     * Carries at most one URL, because each emitter first checks hasComplete. Being a
     * ReplaySubject, it hands that URL to a subscriber that arrives later, in onActivityResult.
     */
    private ReplaySubject<String> urlsub;
    /**
     * Holds the last resolved link; nothing in this class reads it back.
     */
    private String link;
    /**
     * Shared by every LocalFile to draw the characters of its random fkey.
     */
    static SecureRandom rnd = new SecureRandom();

    /**
     * The 62-character alphabet, digits followed by upper- and lower-case letters, that fkey
     * characters are drawn from.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";





    /**
     * Dismisses and drops the "cancel existing work?" dialog, so that a stopped activity does not
     * keep a shown window attached.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(alertDialog !=null){
            alertDialog.dismiss();
            alertDialog =null;
        }
    }

    /**
     * Shows a long toast; used from callbacks that need no context argument.
     */
    private void toast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }




    /**
     * Sets up services and the URL subject, then starts URL resolution. Every path ends in noti(),
     * which leads to the picker, or in finish().
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_up);



        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mWorkManager = WorkManager.getInstance(getApplicationContext());

        // The subject must exist before either listener below can emit into it.
        urlsub = ReplaySubject.create();

        Intent intent = getIntent();
        Uri deepLink = intent.getData();
        // Every chunk request carries this constraint, so no chunk starts while the device has no
        // network connection.
        constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Also serves as the direct path for links that need no Dynamic Links lookup. It prefers
        // the "dataurl" extra over the intent data and finishes when neither is present.
        final OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Uri deepLink = intent.getData();
                String dataurl = intent.getStringExtra("dataurl");
                if (deepLink == null && dataurl == null) {
                    finish();
                } else {
                    if (dataurl == null) {
                        dataurl = deepLink.toString();
                    }
                    Log.d("ddd", dataurl);

                    toast("전용업로더 사용해 전송합니다.");
                    // The guard keeps the subject at one value even if both listeners fire.
                    if (!urlsub.hasComplete()) {
                        urlsub.onNext(dataurl);
                        urlsub.onComplete();
                    }
                    link = dataurl;
                    noti(intent);

                }

            }
        };

        // Links that start with "filekiwiup" skip the Dynamic Links lookup and go straight to the
        // failure path, which reads them as they are.
        if (deepLink != null &&  !deepLink.toString().startsWith("filekiwiup")) {
            if (intent == null) {
                finish();
                return;
            }
            // Resolves a dynamic link asynchronously. The listeners are bound to this activity, so
            // they are not called after it is destroyed.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // Get deep link from result (may be null if no link is found)
                            if (pendingDynamicLinkData != null) {

                                // A non-null result is assumed to carry a link; a null result
                                // means no dynamic link was found, and the activity finishes.
                                Uri deepLink = pendingDynamicLinkData.getLink();
                                toast("전용업로더 사용해 전송합니다.");
                                link = deepLink.toString();

                                if (!urlsub.hasComplete()) {
                                    urlsub.onNext(link);
                                    urlsub.onComplete();
                                }

                                Log.d("ddd", link);

                                noti(intent);


                            } else
                                finish();


                        }
                    })
                    .addOnFailureListener(this, failureListener);
        } else {
            // A plain Exception only triggers the fallback handling; its contents are never read.
            failureListener.onFailure(new Exception());
        }


    }

    /**
     * Before starting a new upload, asks whether any enqueued or running work exists. If so, the
     * user chooses between cancelling it all and leaving. On API levels below M the check is
     * skipped.
     */
    private void noti(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Queries WorkManager for every work item, from any earlier upload, whose state is
            // ENQUEUED or RUNNING.
            final ListenableFuture<List<WorkInfo>> workInfos = mWorkManager
                    .getWorkInfos(WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
                            .build());

            boolean isworking = false;
            try {
                List<WorkInfo> infos = workInfos.get();
                // get() blocks until the query finishes. On an exception, isworking stays false
                // and the flow goes on as if nothing were queued.
                isworking = infos.size() > 0;
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(isworking) {


                AlertDialog.Builder builder = new AlertDialog.Builder(UpActivity.this);
                builder.setTitle("기존 작업을 취소하고 진행할까요? ");
                builder.setMessage("진행상황은 알림창(화면 최상단 상태표시줄)에서 확인하실 수 있습니다.").setCancelable(
                        false).setPositiveButton("예",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Cancels every work item of this app, not only the chunks of one
                                // room, before the new selection starts.
                                mWorkManager.cancelAllWork();
                                toast("기존 작업은 종료되었습니다.");
                                requestStoragePermission(intent);
                                dialog.dismiss();

                            }
                        });
                builder.setNegativeButton("아니요",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                                toast("진행작업을 끝내신후 다시 시도해주세요.");
                                // Declining closes the activity without touching the queued work.
                                finish();
                            }
                        });


                alertDialog = builder.create();
                alertDialog.show();
            }else {
                // No pending work, so the flow goes straight on to permission and file selection.
                requestStoragePermission(intent);
            }
        }else{
            requestStoragePermission(intent);

        }
    }

    /**
     * Requests storage read permission through Dexter, then either handles the
     * file passed in the intent or opens the document picker.
     */
    private void requestStoragePermission(Intent intent) {

        // The flow goes on once the permission check completes; the report is not inspected, so a
        // denied permission still reaches the picker or the direct-file path.
        Dexter.withActivity(this).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // When the launching intent already names the file ("fromfile"), the picker is
                // skipped and that intent is fed to onActivityResult as if the picker had returned
                // it.
                if (intent.getBooleanExtra("fromfile", false)) {
                    UpActivity.this.onActivityResult(REQUEST_GALLERY_PHOTO, RESULT_OK, intent);


                } else {
                    // The inner intent shadows the parameter. Multi-select results come back in
                    // ClipData, which onActivityResult handles.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, REQUEST_GALLERY_PHOTO);


                }


            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues the request without showing any rationale of its own.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
            }
        }).onSameThread().check();
    }

    /**
     * One selected file. path holds the content URI string, not a filesystem path. fkey is a fresh
     * random 8-character id. result is filled by addMessage and then read by sendFile.
     */
    public class LocalFile {
        String filename;
        long filesize;
        String path;
        /**
         * Drawn from 62 symbols per character, giving 62^8 possible values; sent to the server as
         * "idf" and to each chunk worker.
         */
        String fkey;
        public void setFilekey(String filekey) {
            this.filekey = filekey;
        }
        public String filekey;
        /**
         * Stays null until the registration call succeeds; sendFile reads "chunknum", "head",
         * "path" and "chunksize" from it.
         */
        Map<String, Object> result;

        public LocalFile(String filename, long filesize, String path) {
            this.filename = filename;
            this.filesize = filesize;
            this.path = path;

            StringBuilder fkeyBuilder = new StringBuilder(8);

            for (int i = 0; i < 8; i++) {
                fkeyBuilder.append(AB.charAt(rnd.nextInt(AB.length())));
            }
            fkey = fkeyBuilder.toString();

        }


    }

    /**
     * Checks one URI and, if usable, appends a LocalFile to files and returns its size; otherwise
     * it shows a toast and returns 0. The caller sums the return values into the total upload
     * size.
     */
    private long checkUri(Uri uri, List<LocalFile> files) {
        try {
            // Keeps read access to the URI beyond this activity, since the chunk workers open it
            // later from the stored "uri" string.
            this.getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String fileName = FileInformation.getName(this, uri);


            String path = FileInformation.getPath(this, uri);
            File file = new File(path);


            // Rejects files whose display name is empty or whose resolved path does not exist on
            // disk.
            if (fileName == null || fileName.equals("") || !file.exists()) {
                Toast.makeText(this, "정보를 읽을 수 없는 파일이 포함되어 있습니다. [다운로드]항목에서 선택하셨다면, 내부저장소->Downloads 경로로 선택해 보세요.", Toast.LENGTH_SHORT).show();
                return 0;
            }
            long fileSize = FileInformation.getSize(this, uri);
            // Both the provider-reported size and the on-disk length must be nonzero; for example,
            // a file the provider reports as 0 bytes is skipped with a toast.
            if (fileSize <= 0 || file.length() == 0) {
                Toast.makeText(this, fileName + " 파일은 크기가 0 이라 제외합니다.", Toast.LENGTH_SHORT).show();
                return 0;
            }
            if (path==null){
                Toast.makeText(this, fileName + " 파일은 제외되었습니다.", Toast.LENGTH_SHORT).show();
                return 0;
            }


            Log.d("dd", "call" + path);
            // Stores uri.toString() rather than the resolved path, so the workers read through the
            // content resolver.
            files.add(new LocalFile(fileName, fileSize, uri.toString()));
            return fileSize;


        } catch (Exception e) {

            // Any exception in the steps above, including the permission grant, drops this one
            // file and leaves the others in the selection untouched.
            Toast.makeText(this, "파일을 읽지 못했습니다. [다운로드]항목에서 선택하셨다면, 내부저장소->Downloads 경로로 선택해 보세요.", Toast.LENGTH_LONG).show();
            return 0;
        }
    }

    /**
     * Registers one file with the "getfilelist8" callable and emits the same LocalFile once its
     * result map is attached. It fails with the callable's error, or with "nofilename" if the
     * encryption setup throws synchronously. mFunctions must already be set, which startFile does
     * before subscribing.
     */
    private Single<LocalFile> addMessage(LocalFile file, String roomid, String uid, String filekey, String best) {
        HashMap<String, Object> data = new HashMap<>();
        // The payload identifies the file by its random fkey, its size, the room and the app
        // version; "cn" passes through the optional fifth path segment.
        data.put("idf", file.fkey);
        data.put("filesize", file.filesize);
        data.put("id", roomid);
        data.put("ver", BuildConfig.VERSION_CODE);
        data.put("filename", file.filename);
        data.put("android", true);
        data.put("cn", best);
        String url = file.filename;
        // The MIME type is derived from the plain file name before it is replaced. For example,
        // "report.pdf" gives "pdf" and then "application/pdf", while an unknown or empty extension
        // falls back to "application/octet-stream".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = extension != null && MimeTypeMap.getSingleton().hasExtension(extension) ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) :
                "application/octet-stream";
        data.put("mimetype", mimeType);


        // the file name is encrypted with the room key before it is registered
        return Single.create(emitter -> {
            try {
                // Encrypts the raw name bytes as a stream, joins the encrypted chunks into one
                // array, and only then sends the request, so the server receives a Base64 string
                // instead of the plain name.
                Bytes.collect(
                        new Keychain(filekey, null).encryptStream(Flowable.just(file.filename.getBytes())))
                        .subscribe(bytesEnc -> {
                            data.put("filename", Keychain.arrayToB64(bytesEnc));

                            mFunctions
                                    .getHttpsCallable("getfilelist8")
                                    .call(data)
                                    .addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                                        @Override
                                        public void onSuccess(HttpsCallableResult httpsCallableResult) {

                                            // The callable's data is cast to a map without a
                                            // check; sendFile relies on the keys it reads from it.
                                            file.result = (Map<String, Object>) httpsCallableResult.getData();

                                            emitter.onSuccess(file);
                                        }
                                    })


                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            e.printStackTrace();
                                            emitter.onError(e);

                                        }
                                    });


                        });
            } catch (Exception ee) {
                ee.printStackTrace();
                // Replaces the underlying error with a fixed "nofilename" message.
                emitter.onError(new Exception("nofilename"));
            }

        });


    }

    /**
     * Handles the picker result, or the launching intent passed on directly. It refuses to start
     * while power saving is on, builds the file list, then waits for the URL subject to start the
     * upload.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The power-save check comes before the result code is examined, so even a cancelled pick
        // shows this dialog and finishes only when it is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode()) {
            AlertDialog alertDialog = new AlertDialog.Builder(UpActivity.this).create();
            alertDialog.setMessage("베터리 절약모드를 사용중일때는 업로드가 불안정합니다. 절약모드를 off로 변경후 다시 시도해주세요.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            alertDialog.show();
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY_PHOTO) {
                // Clears records of finished work and the retry and done notifications from an
                // earlier upload before a new one starts.
                mWorkManager.pruneWork();
                notificationManager.cancel(UpChunk.NOTIFICATION_RETRY_ID);
                notificationManager.cancel(UpChunk.NOTIFICATION_DONE_ID);
                final ArrayList<LocalFile> list = new ArrayList<>();
                if (data == null) {
                    Toast.makeText(this, "파일을 선택해주세요", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                long totalsize = 0;
                // Multiple picks come back as ClipData, and a single pick as getData(). Each URI
                // is checked on its own, and rejected ones add 0 to totalsize.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount(); //evaluate the count before the for loop --- othewise, the count is evaluated every loop.
                    for (int i = 0; i < count; i++) {
                        Uri imageUri = data.getClipData().getItemAt(i).getUri();
                        totalsize = totalsize + checkUri(imageUri, list);
                    }


                } else {
                    Uri imageUri = data.getData();
                    totalsize = totalsize + checkUri(imageUri, list);
                }
                // Finishes when every selected file was rejected by checkUri.
                if (list.size() == 0) {
                    Toast.makeText(this, "전송할 수 있는 파일이 없습니다.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }


                // A copy for use inside the anonymous observer below.
                long finalTotalsize = totalsize;

                // Waits up to 20 seconds between subscribing and the URL's arrival. If the
                // replayed URL already exists it arrives at once; otherwise a late or missing URL
                // ends in onError with a toast and a crash report.
                urlsub
                        .timeout(20, TimeUnit.SECONDS)
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(String s) {
                                startFile(list, s, finalTotalsize);
                            }

                            @Override
                            public void onError(Throwable e) {
                                toast("전송이 중단되었습니다. 다시시도해주세요.");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            @Override
                            public void onComplete() {


                            }
                        });


                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("upload_start", bundle);


            }

        } else {
            finish();
        }
    }

    /**
     * Parses the room data from the URL, resets the stored transfer state, registers every file on
     * an IO thread, and enqueues the chunk work for each registered file. When all files are done,
     * it stores the chunk total, shares the room link and closes after five seconds.
     */
    private void startFile(ArrayList<LocalFile> list, String url, long finalTotalsize) {
        String[] parts = url.split("/");

        String uid = parts[3];
        String roomid = parts[4];
        String filekey = parts[5];
        String best = parts.length > 6 ? parts[6] : null;
        // The current time in milliseconds tags this transfer in preferences as "pid".
        long pid = new Date().getTime();


        // Must be assigned before the flatMapSingle below calls addMessage, which uses it.
        mFunctions = FirebaseFunctions.getInstance("asia-northeast3");

        SharedPreferences pref = this.getSharedPreferences(this.getString(R.string.transferPref), Context.MODE_PRIVATE);
        // clear() wipes any state left by an earlier transfer. "total" starts at 0 and is set to
        // the chunk count in onComplete.
        pref
                .edit()
                .clear()
                .putString("skey", filekey)
                .putString("roomid", roomid)
                .putLong("pid", pid)
                .putString("best", best)
                .putInt("progress", 0)
                .putInt("total", 0)

                .apply();


        // flatMapSingle runs the registrations concurrently and emits files in the order their
        // calls finish, not in list order.
        Observable.fromIterable(list)

                .flatMapSingle(file -> addMessage(file, roomid, uid, filekey, best))
                .subscribeOn(Schedulers.io())

                .subscribe(new Observer<LocalFile>() {


                    // sent adds up the chunks queued across all files, total counts the files
                    // received so far, and progress holds the bytes of the files queued before the
                    // current one.
                    int sent = 0;
                    int total = 0;
                    long progress = 0;

                    public void onSubscribe(Disposable d) {
                    }

                    public void onNext(LocalFile file) {

                        Log.d("dd", "sendfile" + sent);
                        total = total + 1;

                        // The end flag is true for whichever file arrives last, once the count
                        // reaches list.size(). A file without "chunknum" adds 0 to sent.
                        sent = sent + sendFile(file, roomid, filekey, pid, total == list.size(), finalTotalsize, progress);

                        // Advanced only after sendFile, so each file's progress values start from
                        // the sizes of the files before it.
                        progress += file.filesize;
                    }

                    public void onError(Throwable e) {
                        Log.d("dd", e.toString());
                        // Errors may arrive off the main thread, so the dialog is built on the UI
                        // thread and skipped if the activity is already finishing.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpActivity.this);
                                builder.setTitle("파일전송 시작 실패");
                                builder.setMessage("[다운로드]항목에서 선택하셨다면, 내부저장소->Downloads 경로로 선택해 보세요." +
                                        "\n만약 이곳에 없으면 (기록만 남아 있고,) 실제로는 없는 파일입니다." +
                                        "\n내부저장소 항목이 보이지 않으면 파일 선택 화면에서 ☰ 버튼이나 ⁝ 버튼을 눌러보세요.");

                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                if (UpActivity.this.isFinishing()) return;
                                builder.show();
                            }
                        });


                    }

                    // Saves the number of queued chunks as "total" for the progress display, shows
                    // the guidance toasts, and unless uid is "s" offers the room link and key
                    // through a share chooser.
                    public void onComplete() {
                        SharedPreferences pref = UpActivity.this.getSharedPreferences(UpActivity.this.getString(R.string.transferPref), Context.MODE_PRIVATE);
                        pref
                                .edit()
                                .putInt("total", sent)
                                .apply();

                        toast("베터리를 충분히 유지해주세요. 베터리절약모드를 사용중일때는 업로드가 중지될 수 있습니다.");
                        toast("웹폴더로 업로드가 시작되었습니다. 진행상황은 알림창을 확인해 주세요");

                        toast("업로드 중이라도 상대방은 다운로드를 시작할 수 있습니다.지금 받는 분께 전달하세요.");


                        if (!"s".equals(uid)) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://transfer.example/" + roomid + "#" + filekey);
                            Intent shareIntent = Intent.createChooser(sendIntent, "웹폴더 전달");
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(shareIntent);


                        }
                        Log.d("dd", "sendok");

                        // Keeps the activity open for five more seconds before it finishes.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 5000);


                    }
                });
    }

    /**
     * Turns one registered file into chunknum worker requests, appended to the unique work chain
     * named by the room key, and returns chunknum, or 0 when the result lacks "chunknum".
     */
    private int sendFile(LocalFile file, String roomid, String filekey, long pid, boolean end, long finalTotalsize, long progress) {
        Map<String, Object> result = file.result;

        // A missing chunk count means the file is not queued; the caller still counts it toward
        // total.
        if (result.get("chunknum") == null) {

            toast("전송준비중에 문제가 발생했습니다. 다시 시도해주세요.");
            return 0;
        }


        int chunknum = (int) result.get("chunknum");
        int[] order = new int[chunknum];
        String head = (String) result.get("head");

        String path = (String) result.get("path");

        int chunksize = (int) result.get("chunksize");


        // upload order: first chunk, last chunk, then the rest in sequence
        order[0] = 0;
        // Ordering example with chunknum = 5: the array becomes [0, 4, 1, 2, 3]. With chunknum = 1
        // only index 0 is written, and the loop below does not run.
        if (chunknum >= 2) {
            order[1] = chunknum - 1;

        }
        // Fills positions 2 onward with chunks 1 to chunknum-2; for chunknum 2 or less it does
        // nothing.
        for (int i = 0; i < chunknum - 2; i++) {
            order[i + 2] = i + 1;
        }
        for (int i = 0; i < chunknum; i++) {


            int j = order[i];


            // Chunk names are one-based and zero-padded to five digits; chunk index 4 becomes
            // "/00005".
            String chunkName = "/" + String.format("%05d", j + 1);

            String url = head + path + chunkName;


            boolean last;
            // last follows queue position, not chunk index, so in the example above chunk 3
            // (position 4) is the last one.
            if (i == chunknum - 1) {
                last = true;
            } else {
                last = false;
            }

            Log.d("chucnk", j + "");

            Data.Builder builder = new Data.Builder();

            // Progress uses the queue position. For example, with chunksize 1000, filesize 4500
            // and an earlier progress of 2000, position 0 reports 3000, and the final position
            // reports 2000 + 4500 = 6500.
            builder
                    .putString("filekey", file.filekey)
                    .putString("fkey", file.fkey)
                    .putString("filename", file.filename)
                    .putLong("filesize", file.filesize)
                    .putInt("chunk", j)
                    .putString("url", url)
                    .putInt("chunksize", chunksize)
                    .putString("uri", file.path)
                    .putString("roomid", roomid)
                    .putBoolean("end", end)
                    .putBoolean("last", last)
                    .putString("skey", filekey)
                    .putLong("total", finalTotalsize)

                    .putLong("progress", progress + (last ? file.filesize : (long) (i + 1) * chunksize));

            // Each chunk is expedited where quota allows, waits for a network connection, and on
            // retry backs off linearly from 10 seconds.
            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(UpChunk.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .setInputData(builder.build())
                            .setConstraints(constraints)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)

                            .build();
            // APPEND with the room key as the name queues every chunk of every file after the work
            // already in that chain, so the chunks run one after another in the enqueued order.
            mWorkManager
                    .enqueueUniqueWork(filekey, ExistingWorkPolicy.APPEND, workRequest);

            Log.d("dd", file.filename + " " + j);
        }
        return chunknum;
    }


    /**
     * Looks up the MediaStore DATA column for a content URI and returns the first row's value,
     * closing the cursor on every path.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The result of moveToFirst is ignored, so an empty cursor makes getString fail rather
            // than return null.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}
