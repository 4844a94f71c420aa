/*
 * Holds a raw secret and a record size, and builds encrypted byte streams by chaining transformers
 * over RxJava Flowables. encryptStream first regroups the input with a Slicer and then feeds each
 * record to an ECETransformer seeded with the secret and a fresh random salt. transformStream
 * adapts any Transformer into a Flowable. It calls start when subscribed, transform for each
 * upstream item and flush on completion. Through WrappedController callbacks, the transformer both
 * emits downstream and pulls upstream items one request at a time.
 */
package kiwi.file.app.sec;

import com.google.crypto.tink.subtle.Base64;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subscribers.ResourceSubscriber;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Keychain {

    /**
     * The secret is either decoded from the caller's URL-safe base64 or 16 random bytes; it is
     * handed to ECETransformer as key material.
     */
    public byte[] rawSecret;

    String _nonce;
    /**
     * Default record size of 65536 bytes; the int-taking constructors overwrite it after
     * delegating.
     */
    int ECE_RECORD_SIZE = 4096*16; //64k

    public static byte[] getRandomNonce(int numBytes) {
        // A new SecureRandom is created on every call.
        byte[] nonce = new byte[numBytes];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    public Keychain(String secret, String nonce) throws NoSuchAlgorithmException {
        // A null nonce falls back to a fixed built-in string, so nonce() never returns null after
        // construction.
        if(nonce==null) {
            _nonce = "Hevbeoafb3Egfiq3o87bei==";
        }
        else{
            _nonce = nonce;
        }

        if (secret != null) {
            rawSecret = b64ToArray(secret);
        } else {
            rawSecret = getRandomNonce(16);
        }
    }

    public Keychain(int ece_size) throws NoSuchAlgorithmException {
        this(null, null);
        ECE_RECORD_SIZE = ece_size;
    }

    public Keychain() throws NoSuchAlgorithmException {
        this(null, null);
    }

    /**
     * The second argument is ignored; only the secret and record size are kept.
     */
    public Keychain(String secret, Object deprecated_salt, int ece_size) throws NoSuchAlgorithmException {
        this(secret, null);
        ECE_RECORD_SIZE = ece_size;
    }


    public String nonce() {
        return _nonce;
    }

    public void nonce(String b_64_nonce) {
        // Null is ignored, so a nonce cannot be cleared once set.
        if (b_64_nonce != null && !b_64_nonce.equals(_nonce)) {
            _nonce = b_64_nonce;
        }
    }

    public static byte[] b64ToArray(String b_64) {
        // Restores the padding that arrayToB64 strips: a 22-char input gives (22+3)%4=1,
        // substring(1) is "==", making 24 chars; a 24-char input gives 27%4=3 and appends nothing.
        b_64 = b_64 + "===".substring((b_64.length() + 3) % 4);
        return Base64.decode(b_64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING | Base64.NO_CLOSE);
    }

    public static String arrayToB64(byte[] array) {
        // The replacements turn any standard-alphabet characters into URL-safe ones and drop '='
        // and newlines, so the output round-trips through b64ToArray.
        return Base64.encodeToString(array, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING | Base64.NO_CLOSE)
                .replace('+', '-')
                .replace('/', '_')
                .replace("=", "")
                .replace("\n", "");
    }


    public Flowable<byte[]> encryptStream(Flowable<byte[]> bytes) {


        // A fresh 16-byte salt per stream means two encryptions of the same data with the same
        // secret differ.
        byte[] salt = getRandomNonce(16);
        bytes = transformStream(bytes, new Slicer(ECE_RECORD_SIZE));
        bytes = transformStream(bytes, new ECETransformer(rawSecret, ECE_RECORD_SIZE, salt   ));
        return bytes;
    }

    public Flowable<byte[]> testencryptStream(Flowable<byte[]> bytes) {

        byte[] nonce = getRandomNonce(16);
        bytes = transformStream(bytes, new Slicer(ECE_RECORD_SIZE));

        return bytes;
    }

    public Flowable<byte[]> transformStream(Flowable<byte[]> bytes, Transformer transformer) {

        // BUFFER queues emitted records if downstream consumes slower than the transformer
        // produces.
        return Flowable.create(emitter -> {

            ResourceSubscriber<byte[]> subscriber = new ResourceSubscriber<byte[]>() {
                // Overriding onStart replaces ResourceSubscriber's default unbounded request, so
                // upstream only delivers items when the transformer calls requestNext.
                @Override
                protected void onStart() {
                    System.out.println("Start");
                    try {
                        transformer.start(new WrappedController<byte[]>() {
                            @Override
                            void onNext(byte[] bytes) {
                                emitter.onNext(bytes);
                            }

                            @Override
                            void requestNext() {
                                request(1);
                            }
                        });
                    } catch (GeneralSecurityException e) {
                        dispose();
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                }

                @Override
                public void onComplete() {

                    try {
                        // The flush controller's requestNext completes the output instead of
                        // requesting more, so a transformer's flush must call requestNext for the
                        // stream to end.
                        transformer.flush(new WrappedController<byte[]>() {
                            @Override
                            void onNext(byte[] bytes) {
                                emitter.onNext(bytes);
                            }

                            @Override
                            void requestNext() {
                                emitter.onComplete();
                            }
                        }

                        );

                    } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                        dispose();
                        e.printStackTrace();
                        emitter.onError(e);
                    }

                }

                @Override
                public void onError(Throwable t) {
                    // Upstream errors are forwarded unchanged before the subscription is released.
                    emitter.onError(t);
                    dispose();
                }

                @Override
                public void onNext(byte[] s) {
                    // A fresh controller per item lets used record whether this particular
                    // transform emitted anything.
                    WrappedController<byte[]> s1 = new WrappedController<byte[]>() {
                        @Override
                        void requestNext() {
                            request(1);
                        }

                        @Override
                        void onNext(byte[] bytes) {
                            // Each emitted item also requests one more upstream item.
                            used = true;
                            emitter.onNext(bytes);

                            this.requestNext();
                        }
                    };
                    try {

                        transformer.transform(s, s1);
                        // If transform emitted nothing, for example because bytes were only
                        // buffered, one item is still requested so upstream keeps flowing.
                        if (!s1.used)
                            s1.requestNext();

                    } catch (Exception e) {
                        // Any transform failure disposes the upstream subscription and terminates
                        // the output with the error.
                        dispose();
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                }
            };
            // Cancelling the output also cancels the upstream subscription.
            emitter.setDisposable(subscriber);
            bytes.subscribe(subscriber);
        }, BackpressureStrategy.BUFFER);
    }

    public interface Transformer {
        void transform(byte[] data, WrappedController<byte[]> controller) throws Exception;

        void flush(WrappedController<byte[]> controller) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException;

        void start(WrappedController<byte[]> controller) throws GeneralSecurityException;
    }
}
