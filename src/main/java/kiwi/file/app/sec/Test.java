/*
 * Manual demo that prints base64 encodings, round-trips a random secret and prints each encrypted
 * output record of a one-byte input as hex. Output is printed only as the Flowable is consumed by
 * subscribe.
 */
package kiwi.file.app.sec;

import io.reactivex.Flowable;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class Test {

    public static void main(String[] args) {
        ByteBuffer allocate = ByteBuffer.allocate(5);
        allocate.putInt(1<<16);
        System.out.println(0);

        System.out.println(Keychain.arrayToB64("1234 adfjlasdfjl alaf fdsl".getBytes()));

        byte[] s = "0".getBytes();
        System.out.println(Keychain.arrayToB64(s));


        try {
            Keychain k = new Keychain();
            Keychain.b64ToArray(Keychain.arrayToB64(k.rawSecret));
            k = new Keychain("C4ZDBPefnJKwOKOF3l_3xg", null );
            Object ciphertext = "333".getBytes();
            Object signature = "111".getBytes();
            k.encryptStream(Flowable.fromArray(s)).subscribe(bytes -> System.out.println(bytesToHex(bytes)));
        } catch (NoSuchAlgorithmException e) {     e.printStackTrace(); }
    }


    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example, 0x3A gives "3A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
