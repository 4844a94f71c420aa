/*
 * A content provider under the authority kiwi.test.files that serves files from the folder chosen
 * in setUp. query answers with one row of name, size and path for a file that exists, and an empty
 * cursor otherwise. openFile opens the file read-only. setUp must run before write or uri are
 * used, because dir starts null. insert, delete and update change nothing.
 */
package kiwi.file.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The sharing app's side in tests: content://kiwi.test.files/<name> serves files of a folder. */
public class TestFiles extends ContentProvider {
    /**
     * The folder is static so the provider instance Robolectric creates sees the folder the test
     * chose; each setUp replaces it.
     */
    static File dir;

    /** A signed-in user, an empty database, a test WorkManager, storage permission and this provider. */
    static void setUp(File folder) {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signIn("u1", "me@example.com");
        Support.db("").removeValue();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Granting storage read permission lets code that checks it before reading shared files go
        // ahead.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dir = folder;
        Robolectric.setupContentProvider(TestFiles.class, "kiwi.test.files");
    }

    static Uri uri(String name) {
        return Uri.parse("content://kiwi.test.files/" + name);
    }

    static Uri write(String name, byte[] content) throws IOException {
        // Writing a name that already exists overwrites the file. The returned uri names the file
        // by its last path segment.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content);
        }
        return uri(name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Only the last path segment is used, so a path ending in a/b.txt maps to b.txt in dir.
        File file = new File(dir, uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA});
        // A missing file, such as gone.txt in UpActivityTest, gets a cursor with the columns but
        // no rows.
        if (file.exists()) cursor.addRow(new Object[]{file.getName(), file.length(), file.getPath()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for, and a missing file makes
        // ParcelFileDescriptor.open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
