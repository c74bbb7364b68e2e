/*
 * Declares JNI methods whose bodies live in the native "kyauth-jni" library. The static block
 * loads that library on first use of the class, so a missing library fails there with
 * UnsatisfiedLinkError before any method runs.
 */
package kr.welvilin.kyauth;

public class AuthLib {
    static {
        System.loadLibrary("kyauth-jni");
    }

    public native int AES_Encryption(byte[] plainData, byte[] encryptedData, byte[] userKey, int pDataLen, int userKeyLen);
    public native int AES_Decryption(byte[] encryptedData, byte[] decryptedData, byte[] userKey, int pDataLen, int userKeyLen);
    public native String getAppVersion();
    public native String getMD5Check(String signKey, String key, String inputValue);
    public native String getDataBack();
    public native byte[] getByteArrayKey();
    public native byte[] getByteArrayKeyNew();
    public native String getFirmKey();
    public native String checkAppValidity(String signKey);
}
