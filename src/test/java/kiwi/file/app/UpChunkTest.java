/*
 * Runs the UpChunk upload worker under Robolectric against a local MockWebServer. One test drives
 * a whole share through UpActivity and the test WorkManager, then checks each encrypted PUT, the
 * records read back through Support.read and the notifications. The other tests build a single
 * worker directly to check retry on a server error and the failure notification for an unreadable
 * file. setUp clears the worker's mutable statics and points the upload base URL at the server
 * before every test.
 */
package kiwi.file.app;

import static kiwi.file.app.Support.await;
import static kiwi.file.app.Support.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kiwi.file.app.sec.Keychain;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UpChunkTest {
    /**
     * One MiB per chunk, so the 2.5 MiB file in the first test splits into three chunks and the
     * last one is half full.
     */
    private static final int CHUNK = 1048576;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * A random 16-byte value in base64url, used both as the share key and as the unique work name
     * that the first test polls.
     */
    private final String skey = Keychain.arrayToB64(Keychain.getRandomNonce(16));

    @Before
    public void setUp() throws Exception {
        TestFiles.setUp(folder.getRoot());
        // the worker keeps its stream, keychain and notifications in statics, made for one application
        for (Field f : UpChunk.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                // Private fields need this before reflection can write them; final ones are
                // skipped because they cannot be reset this way.
                f.setAccessible(true);
                f.set(null, null);
            }
        server.start();
        // The upload URLs are built from this base, which is why the PUT paths checked below begin
        // with /up.
        System.setProperty("kiwi.upload.head", server.url("/up").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void chunksAreEncryptedSentAndRecorded() throws Exception {
        // CHUNK * 5 / 2 = 2621440 bytes, and seed 1 keeps the content the same on every run.
        byte[] content = new byte[CHUNK * 5 / 2];
        new Random(1).nextBytes(content);
        Uri file = TestFiles.write("big.bin", content);
        Intent up = UpActivityTest.share(Intent.ACTION_SEND, ClipData.newRawUri("files", file))
                .setClass(context, UpActivity.class)
                .putExtra("fromfile", true)
                .putExtra("dataurl", "filekiwiup://up/u1/R1/" + skey);
        // One empty 200 response for each of the three chunk PUTs.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
        // setup() takes the activity through create, start and resume, and the upload work is
        // enqueued on that path.
        Robolectric.buildActivity(UpActivity.class, up).setup();

        WorkManager manager = WorkManager.getInstance(context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        Set<WorkInfo.State> finished = new HashSet<>(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED));
        // The test driver holds back constrained work until it is released, so each pass releases
        // whatever is ENQUEUED and ends only when three works have all finished.
        await(() -> {
            try {
                List<WorkInfo> infos = manager.getWorkInfosForUniqueWork(skey).get();
                // done starts false until all three works exist, so a partly enqueued batch cannot
                // end the wait early.
                boolean done = infos.size() == 3;
                for (WorkInfo info : infos) {
                    if (info.getState() == WorkInfo.State.ENQUEUED) driver.setAllConstraintsMet(info.getId());
                    done &= finished.contains(info.getState());
                }
                return done;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        for (WorkInfo info : manager.getWorkInfosForUniqueWork(skey).get()) assertEquals(WorkInfo.State.SUCCEEDED, info.getState());

        // Only one file is shared, so the first key under the room's files is its key.
        String fkey = ((Map<String, Object>) read("rooms/R1/files")).keySet().iterator().next();
        // The server is expected to get the first chunk, then the last, then the middle one;
        // takeRequest returns requests in arrival order.
        int[] order = {0, 2, 1};
        for (int chunk : order) {
            RecordedRequest put = server.takeRequest();
            assertEquals("PUT", put.getMethod());
            // Chunk numbers in the path are one-based and five digits wide, so chunk 2 goes to
            // /up/R1/<fkey>/00003.
            assertEquals(String.format("/up/R1/%s/%05d", fkey, chunk + 1), put.getPath());
            // Math.min clamps the last slice: chunk 2 covers bytes 2097152 to 2621440.
            byte[] slice = Arrays.copyOfRange(content, chunk * CHUNK, Math.min(content.length, (chunk + 1) * CHUNK));
            assertArrayEquals(slice, Support.decrypt(Keychain.b64ToArray(skey), put.getBody().readByteArray()));
        }
        Map<String, Object> sent = (Map<String, Object>) read("rooms/R1/up/" + fkey);
        // Only the set of recorded values is compared, so the keys they are stored under do not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L, 2L)), new HashSet<>(sent.values()));
        assertEquals(true, read("rooms/R1/files/" + fkey + "/complete"));

        Notification done = notifications().getNotification(UpChunk.NOTIFICATION_DONE_ID);
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(context, LauncherActivity.class), open.getComponent());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The finished notification opens the folder with ?open before the fragment that carries
        // the key.
        assertEquals("https://webfolder.example/R1?open#" + skey, open.getStringExtra("url"));
        // The progress notification is expected to be gone once the batch is finished.
        assertNull(notifications().getNotification(UpChunk.NOTIFICATION_ID));
    }

    private ListenableWorker worker(Uri uri) {
        return worker(uri, skey, "R2");
    }

    /**
     * Input for one final chunk of a 5-byte file (chunk 0, last and end set, progress equal to
     * total), sent to the mock server under room roomid and file key F1.
     */
    private ListenableWorker worker(Uri uri, String skey, String roomid) {
        Data input = new Data.Builder()
                .putString("skey", skey).putString("roomid", roomid).putString("fkey", "F1")
                .putString("filename", "a.txt").putString("uri", uri.toString())
                .putString("url", server.url("/up/R2/F1/00001").toString())
                .putInt("chunk", 0).putInt("chunksize", CHUNK).putLong("filesize", 5)
                .putBoolean("last", true).putBoolean("end", true)
                .putLong("total", 5).putLong("progress", 5).build();
        // Builds the worker without scheduling, so startWork runs it once and returns its result
        // future.
        return TestListenableWorkerBuilder.from(context, UpChunk.class).setInputData(input).build();
    }

    @Test
    public void failedPutRetriesAndRecordsNothing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        ListenableWorker worker = worker(TestFiles.write("a.txt", "hello".getBytes()));
        // A 500 response should give retry() after exactly one request, with nothing written under
        // the room and no finished notification.
        assertEquals(ListenableWorker.Result.retry(), worker.startWork().get());
        assertEquals(1, server.getRequestCount());
        assertNull(read("rooms/R2"));
        assertNull(notifications().getNotification(UpChunk.NOTIFICATION_DONE_ID));
    }

    @Test
    public void unreadableUriPostsTheFailureNotification() throws Exception {
        // This file was never written, so opening the URI fails.
        ListenableWorker worker = worker(TestFiles.uri("missing.bin"));
        try {
            worker.startWork().get();
            // Reached only if the work future completes normally; the expected path throws
            // ExecutionException.
            fail();
        } catch (ExecutionException expected) {
        }
        // The read fails before any request is sent.
        assertEquals(0, server.getRequestCount());
        Notification failed = notifications().getNotification(UpChunk.NOTIFICATION_RETRY_ID);
        assertEquals(context.getString(R.string.error_upload_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications().getNotification(UpChunk.NOTIFICATION_ID));

        // the next batch's progress notification links its own folder, as a data sync
        String other = Keychain.arrayToB64(Keychain.getRandomNonce(16));
        // b.txt is never read here; only the foreground info is asked for, using a different key
        // and room R3.
        ForegroundInfo next = worker(TestFiles.uri("b.txt"), other, "R3").getForegroundInfoAsync().get();
        // Unlike the finished notification, the progress link has no ?open and uses the new
        // batch's room and key.
        assertEquals("https://webfolder.example/R3#" + other, shadowOf(next.getNotification().contentIntent).getSavedIntent().getDataString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, next.getForegroundServiceType());
    }
}
