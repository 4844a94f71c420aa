/*
 * Shared helpers for these Robolectric tests: advancing the main looper, reaching and reading the
 * database, finding views by their text, and decrypting RFC 8188 aes128gcm payloads so a test can
 * check what the app encrypted. Tests call idle after an action, and await where work runs off the
 * main thread.
 */
package kiwi.file.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.crypto.tink.subtle.Hkdf;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Test helpers: the main looper, the in-memory database, views and RFC 8188 decryption. */
public final class Support {

    static void idle() {
        // idleFor moves the looper clock 100 ms and runs the tasks due by then, so short posted
        // delays run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 20 ms sleep each allow about 10 seconds; the sleep gives
        // background threads time between looper runs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is tested once more, so a success on the last round is not reported as a
        // timeout.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value at path, as a listener is told of it. */
    static Object read(String path) {
        // The listener is added, the looper is idled so the current value is delivered, and the
        // listener is then removed so later writes cannot change the result. An absent path gives
        // null.
        Object[] value = new Object[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        db(path).addValueEventListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        db(path).removeEventListener(listener);
        return value[0];
    }

    static <T extends View> T findByText(View view, String text) {
        // Searches depth first: the view itself, then each child in order. The first match wins,
        // and null means no match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** RFC 8188 aes128gcm: reads the header, then decrypts and unpads each record. */
    public static byte[] decrypt(byte[] ikm, byte[] message) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(message);
        // The header is a 16-byte salt, a 4-byte record size and a 1-byte key-id length, followed
        // by the key id.
        byte[] salt = new byte[16];
        in.get(salt);
        int rs = in.getInt();
        // get(20) reads the id length at absolute index 16+4 without moving the position, which
        // then skips that byte and the id.
        in.position(in.position() + 1 + (in.get(20) & 0xff));
        // HKDF-SHA256 over the salt and the input key gives the 16-byte content key and the
        // 12-byte base nonce, each with its own info string.
        byte[] key = Hkdf.computeHkdf("HmacSha256", ikm, salt, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.UTF_8), 16);
        byte[] nonce = Hkdf.computeHkdf("HmacSha256", ikm, salt, "Content-Encoding: nonce\0".getBytes(StandardCharsets.UTF_8), 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int seq = 0; in.hasRemaining(); seq++) {
            // Each record is rs bytes of ciphertext including the 16-byte tag, and only the last
            // record may be shorter.
            byte[] record = new byte[Math.min(rs, in.remaining())];
            in.get(record);
            byte[] iv = nonce.clone();
            // The sequence number is XORed into the nonce's last four bytes; for example, record 2
            // flips the bit of value 2 in byte 11.
            ByteBuffer.wrap(iv).putInt(8, ByteBuffer.wrap(nonce).getInt(8) ^ seq);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(record);
            // Padding is zero bytes after a delimiter byte, so scanning back from the end finds
            // the delimiter.
            int end = plain.length - 1;
            while (plain[end] == 0) end--;
            // Delimiter 2 marks the last record and 1 marks every other, so a record with more
            // data after it must carry 1 and be full size.
            int delimiter = in.hasRemaining() ? 1 : 2;
            if (plain[end] != delimiter) throw new AssertionError("record " + seq + " has delimiter " + plain[end]);
            if (delimiter == 1 && record.length != rs) throw new AssertionError("record " + seq + " is short");
            // Only the bytes before the delimiter go to the output.
            out.write(plain, 0, end);
        }
        return out.toByteArray();
    }
}
