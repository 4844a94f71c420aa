/*
 * Tests Keychain's encryption and encoding. The checks cover the printed output of the sec Test
 * program, round trips of encryptStream output through Support.decrypt with the header and length
 * worked out, errors thrown at each step of a custom Transformer, early cancellation, and unpadded
 * base64url.
 */
package kiwi.file.app.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.davidmoten.rx2.Bytes;
import com.google.crypto.tink.subtle.Hex;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Flowable;
import kiwi.file.app.Support;

public class KeychainTest {

    /**
     * Seeded by the length, so a given n always gives the same bytes.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void mainPrintsBase64AndOneEncryptedRecord() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            kiwi.file.app.sec.Test.main(new String[0]);
        } finally {
            // stdout is restored even when main throws.
            System.setOut(out);
        }
        List<String> lines = new ArrayList<>(Arrays.asList(printed.toString("UTF-8").split("\\R")));
        lines.removeIf("Start"::equals);
        assertEquals(Arrays.asList("0", "MTIzNCBhZGZqbGFzZGZqbCBhbGFmIGZkc2w", "MA"), lines.subList(0, 3));
        String header = lines.get(lines.size() - 2), record = lines.get(lines.size() - 1);
        // 42 hex characters are 21 header bytes, and bytes 16 to 20 must read 00 01 00 00 00: a
        // record size of 65536 followed by a zero byte.
        assertEquals(42, header.length());
        assertEquals("0001000000", header.substring(32));
        // 18 bytes: one byte of plaintext plus the 17 bytes of overhead per record that roundTrip
        // also counts.
        assertEquals(36, record.length());
        byte[] message = Hex.decode((header + record).toLowerCase());
        assertArrayEquals("0".getBytes(), Support.decrypt(Keychain.b64ToArray("C4ZDBPefnJKwOKOF3l_3xg"), message));
    }

    /** Encrypts the pieces with record size 64 and checks the header and that it decrypts back. */
    private static void roundTrip(byte[]... pieces) throws Exception {
        // With record size 64, each record holds 64 - 17 = 47 plaintext bytes.
        Keychain keychain = new Keychain(64);
        byte[] message = Bytes.collect(keychain.encryptStream(Flowable.fromArray(pieces))).blockingGet();
        assertEquals(64, ByteBuffer.wrap(message).getInt(16));
        assertEquals(0, message[20]);
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (byte[] piece : pieces) input.write(piece);
        // Ceiling of size / 47, with at least one record: 200 bytes gives (200 + 46) / 47 = 5
        // records and 94 gives exactly 2, while empty input would still make one.
        int records = Math.max(1, (input.size() + 46) / 47);
        // For 94 bytes: 21 + 94 + 17 * 2 = 149.
        assertEquals(21 + input.size() + 17 * records, message.length);
        assertArrayEquals(input.toByteArray(), Support.decrypt(keychain.rawSecret, message));
    }

    @Test
    public void streamDecryptsRecordByRecord() throws Exception {
        roundTrip(bytes(200));
        roundTrip(bytes(94));
    }

    @Test
    public void slicerKeepsOrderAcrossUnevenPieces() throws Exception {
        // These pieces total 146 bytes, which makes four records whose boundaries fall inside
        // pieces.
        roundTrip(bytes(5), bytes(60), bytes(1), bytes(33), bytes(47));
    }

    @Test
    public void aTransformerFailureAtStartTransformOrFlushErrorsTheStream() throws Exception {
        // step picks the callback that throws: 0 for start, 1 for transform, 2 for flush.
        for (int step = 0; step < 3; step++) {
            int failing = step;
            InvalidKeyException failure = new InvalidKeyException("step " + step);
            Keychain.Transformer transformer = new Keychain.Transformer() {
                @Override
                public void start(WrappedController<byte[]> controller) throws GeneralSecurityException {
                    if (failing == 0) throw failure;
                    controller.requestNext();
                }

                @Override
                public void transform(byte[] data, WrappedController<byte[]> controller) throws Exception {
                    if (failing == 1) throw failure;
                    controller.onNext(data);
                }

                @Override
                public void flush(WrappedController<byte[]> controller) throws InvalidKeyException {
                    if (failing == 2) throw failure;
                    controller.requestNext();
                }
            };
            // assertError(failure) requires that same exception instance to reach the subscriber.
            new Keychain().transformStream(Flowable.just(bytes(10)), transformer).test().assertError(failure);
        }
    }

    @Test
    public void cancellingTheOutputStopsReadingTheInput() throws Exception {
        AtomicInteger read = new AtomicInteger();
        // Each 47-byte piece fills exactly one 64-byte record, and read counts how many pieces
        // were pulled.
        Flowable<byte[]> input = Flowable.range(0, 100).map(i -> bytes(47)).doOnNext(b -> read.incrementAndGet());
        new Keychain(64).encryptStream(input).take(3).test().assertValueCount(3).assertComplete();
        // Fewer than 100 pulls shows that cancelling after three outputs stopped the upstream.
        assertTrue(read.get() < 100);
    }

    @Test
    public void base64UrlRoundTripsWhateverPaddingItDropped() {
        // 14, 15 and 16 bytes leave one, zero and two padding characters in padded base64.
        for (int n = 14; n <= 16; n++) {
            byte[] b = new byte[n];
            // 0xfb repeated encodes to the standard characters 62 and 63 (+ and /), so the check
            // proves the URL-safe alphabet is used.
            Arrays.fill(b, (byte) 0xfb);
            String b64 = Keychain.arrayToB64(b);
            assertFalse(b64.contains("=") || b64.contains("+") || b64.contains("/"));
            assertArrayEquals(b, Keychain.b64ToArray(b64));
        }
    }
}
