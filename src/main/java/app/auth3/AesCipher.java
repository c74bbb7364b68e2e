/*
 * Derives a fixed AES key and IV from a SHA-256 digest of an embedded passphrase, then encrypts
 * strings to Base64 text and decrypts such text back, using AES in CBC mode with PKCS5 padding.
 * The constructor must run first because both encrypt and decrypt read the iv and key fields it
 * sets. Text encrypted by one instance decrypts only with an instance that holds the same key and
 * iv.
 */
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
                // Adding 0x100 before formatting forces three hex digits, and substring(1) drops
                // the leading 1, so every byte yields exactly two lowercase digits: 0x0a becomes
                // "10a", then "0a". The 32-byte digest thus becomes 64 characters.
                String hex = Integer.toString((0xff & byteData[i]) + 0x100, 16).substring(1);
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hexString = new StringBuffer();
        }

        // AesCipher 생성자에서 만들어진 iv 와 key 만 사용가능 외부에서 만든값은 동작 안함
        this.iv = hexString.toString().substring(0,16);

        // len is clamped to 16 so arraycopy never overruns keyBytes, which gives a 128-bit key.
        // With 64 hex characters, only the first 16 are used, and they are the same characters
        // that iv holds.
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
        // The 16-character iv string supplies the 16-byte IV that CBC requires. A new Cipher is
        // built on every call, so no cipher state is kept between calls.
        cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(this.iv.getBytes()));
        byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));

        // Base64 인코딩
        if (encrypted != null && encrypted.length != 0) {
            encrypted = Base64.encodeBase64(encrypted);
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
        // Input is Base64-decoded before doFinal. An empty string skips decoding and reaches
        // doFinal as zero bytes.
        if (bytes != null && bytes.length != 0) {
            bytes = Base64.decodeBase64(bytes);
        }

        byte[] decrypted = cipher.doFinal(bytes);

        return new String(decrypted, "UTF-8");
    }
}
