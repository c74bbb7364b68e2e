package app.auth3;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.BaseNCodec;

public class AesCipher {

    public String iv;
    public Key key;

    public AesCipher(Context context) throws UnsupportedEncodingException {
        StringBuffer hexString = null;

        try {

            String key = "YOUR_SECRET_KEY";
            // 암호화를 위한 키값

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key.getBytes());

            byte byteData[] = digest.digest();
            hexString = new StringBuffer();


            for (int i = 0; i < byteData.length; i++) {
                String hex = Integer.toString((0xff & byteData[i]) + 0x100, 16).substring(1);
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hexString = new StringBuffer();
        }

        // AesCipher 생성자에서 만들어진 iv 와 key 만 사용가능 외부에서 만든값은 동작 안함
        this.iv = hexString.toString().substring(0,16);

        byte[] keyBytes = new byte[16];
        byte[] b = hexString.toString().getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length)
            len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        this.key = new SecretKeySpec(keyBytes, "AES");

    }

    /**
     * 암호화.
     */
    public String encrypt(String str) throws UnsupportedEncodingException
            , NoSuchAlgorithmException
            , NoSuchPaddingException
            , InvalidAlgorithmParameterException
            , InvalidKeyException
            , BadPaddingException
            , IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(this.iv.getBytes()));
        byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));

        // Base64 인코딩
        if (encrypted != null && encrypted.length != 0) {
            Base64 base64 = new Base64(0, Base64.CHUNK_SEPARATOR, false);
            // 인코딩 결과 길이 계산
            long encodedLength = (long) ((encrypted.length + 3 - 1) / 3) * 4;
            int lineLength = base64.lineLength;
            if (lineLength > 0) {
                long lineLen = lineLength;
                encodedLength += (lineLen + encodedLength - 1L) / lineLen * base64.chunkSeparatorLength;
            }
            if (encodedLength > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Input array too big, the output array would be bigger ("
                        + encodedLength + ") than the specified maximum size of 2147483647");
            }
            if (encrypted.length != 0) {
                BaseNCodec.Context codecContext = new BaseNCodec.Context();
                base64.encode(encrypted, 0, encrypted.length, codecContext);
                // -1 : 입력 끝
                base64.encode(encrypted, 0, -1, codecContext);
                int size = codecContext.pos - codecContext.readPos;
                encrypted = new byte[size];
                base64.readResults(encrypted, 0, size, codecContext);
            }
        }
        return new String(encrypted);
    }


    /**
     * 복호화.
     */
    public String decrypt(String str) throws UnsupportedEncodingException
            , InvalidAlgorithmParameterException
            , InvalidKeyException
            , NoSuchAlgorithmException
            , BadPaddingException
            , IllegalBlockSizeException
            , NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(this.iv.getBytes("UTF-8")));

        // Base64 디코딩
        byte[] bytes = str.getBytes();
        Base64 base64 = new Base64(0, Base64.CHUNK_SEPARATOR, false);
        if (bytes != null && bytes.length != 0) {
            BaseNCodec.Context codecContext = new BaseNCodec.Context();
            base64.decode(bytes, 0, bytes.length, codecContext);
            // -1 : 입력 끝
            base64.decode(bytes, 0, -1, codecContext);
            int size = codecContext.pos;
            bytes = new byte[size];
            base64.readResults(bytes, 0, size, codecContext);
        }

        byte[] decrypted = cipher.doFinal(bytes);

        return new String(decrypted, "UTF-8");
    }
}
