package kiwi.file.app.sec;

import com.google.crypto.tink.subtle.Hkdf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ECETransformer implements Keychain.Transformer {

    private final static int AES_KEY_BIT = 128;
    private static final String ENCRYPT_ALGO = "AES/GCM/NoPadding";
    private static final int IV_LENGTH_BYTE = 12;
    private static final int TAG_LENGTH = 16;
    private static final int TAG_LENGTH_BIT = 128;
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    final int NONCE_LENGTH = 12;
    private byte[] nonceBase;

    boolean firstchunk;
    byte[] salt;
    byte[] ikm;
    byte[] key;

    int rs;
    int seq;

    private ByteBuffer prevChunk;

    public ECETransformer(byte[] ikm, int rs, byte[] salt) {
        this.rs =rs;
        this.seq =0;
        this.firstchunk =true;
        this.ikm = ikm;
        this.salt = salt;
    }

    @Override
    public void transform(byte[] data, WrappedController<byte[]> controller) throws Exception {
        if(!firstchunk)
        {
            transformPrevChunk(false, controller);
        }
        firstchunk = false;

        prevChunk = ByteBuffer.wrap(data);

    }
    private void transformPrevChunk(boolean isLast, WrappedController<byte[]> controller) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        // new seq flush a cipher

        controller.onNext(encryptRecord(prevChunk, seq, isLast));
        controller.requestNext();
        seq++;
    }

    private byte[] encryptRecord(ByteBuffer prevChunk, int seq, boolean last) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] nonce = generateNonce(seq);

        // java's default impl of AES/GCM combines the ciphertext and tag
        Cipher c = Cipher.getInstance(ENCRYPT_ALGO);


        SecretKeySpec secretKey = new SecretKeySpec(key, 0, key.length, "AES");
        c.init(Cipher.ENCRYPT_MODE,  secretKey, new GCMParameterSpec(TAG_LENGTH_BIT, nonce));

        return c.doFinal(pad(prevChunk, last));
    }

    private byte[] pad(ByteBuffer prevChunk, boolean isLastPadding) {

        byte[] data = prevChunk.array();
         int dataLength = data.length;
         if(dataLength+ TAG_LENGTH >= rs)
         {
             throw new Error("data too large for record size");
         }
         int paddingConst = 1;
         int paddingLength = rs-dataLength- TAG_LENGTH-1;
         if(isLastPadding){
             // the last record is not padded up to the record size
             paddingConst = 2;
             paddingLength = 0;
         }
        ByteBuffer paddedBuffer = ByteBuffer.allocate(paddingLength+dataLength+1);
        paddedBuffer.put(data).put((byte)paddingConst);
        return paddedBuffer.array();
    }

    private byte[] generateNonce(int seq) {
        ByteBuffer nonce = ByteBuffer.wrap(Arrays.copyOf(nonceBase, IV_LENGTH_BYTE));
        int m = nonce.getInt(nonceBase.length - 4) ^ seq;
        m = m >>>0 ;
        nonce.putInt(nonceBase.length-4, m);
        return nonce.array();
    }

    @Override
    public void flush(WrappedController<byte[]> controller) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(prevChunk!=null) {
            transformPrevChunk(true, controller);
        }
    }

    @Override
    public void start(WrappedController<byte[]> controller) throws GeneralSecurityException {
        key = generateKey();
        nonceBase = generateNonceBase();
        controller.onNext(createHeader());
        controller.requestNext();

    }

    private byte[] createHeader() {
        int headerLength = salt.length+5;
        ByteBuffer header = ByteBuffer.allocate(headerLength);
        header.put(salt)
                .putInt(rs)
                .put((byte)0);
        return header.array();
    }

    byte[] generateNonceBase() throws GeneralSecurityException {
        byte[] info = "Content-Encoding: nonce\u0000".getBytes(StandardCharsets.UTF_8);
        byte[] res =  Hkdf.computeHkdf("HmacSha256", ikm, salt, info, TAG_LENGTH);
        return Arrays.copyOfRange(res, 0, NONCE_LENGTH);


    }

    byte[] generateKey() throws GeneralSecurityException {
        byte[] info = "Content-Encoding: aes128gcm\u0000".getBytes(StandardCharsets.UTF_8);
        return Hkdf.computeHkdf("HmacSha256", ikm, salt, info, TAG_LENGTH);
    }


}
