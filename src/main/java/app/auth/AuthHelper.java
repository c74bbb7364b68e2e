/*
 * Static helpers for an Android client: DES string encryption carried as Base64 text, creation of
 * the shared Retrofit instance kept in ApiClient.retrofit, byte and int packing, a one-shot timer,
 * a network check, and centred dialogs. getAuthApi and getAuthApiWithTimeout read and replace the
 * same ApiClient.retrofit, so whichever one builds it decides the HTTP client that the other later
 * reuses. Below API level 22 that client gets explicit TLS 1.2 connection specs and a wrapped
 * socket factory. encrypt and decrypt both take their key from createDesKey, so text made by one
 * is read back only by the other. The dialog helpers show at once and return null when showing
 * fails.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import app.auth.api.ApiClient;
import app.auth.api.ApiService;
import app.auth2.MessageTimerTask;
import app.auth2.NoOpDialogListener;
import app.auth3.TlsSocketFactory;

import android.os.Looper;

import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.apache.commons.codec.binary.Base64;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kr.welvilin.kyauth.R;

public final class AuthHelper {

    /**
     * Reads bytes[0..3] big-endian, the inverse of intToBytes; each mask after its shift drops the
     * sign extension of a negative byte, e.g. {0x01,0x02,0x03,0x04} gives 0x01020304 and
     * {(byte)0xFF,0,0,0} gives -16777216. Fewer than four bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int bytesToInt(byte[] bytes) {
        return bytes[0] << 24 & 0xFF000000 | bytes[1] << 16 & 16711680 | bytes[2] << 8 & 65280 | bytes[3] & 255;
    }

    /**
     * Null or empty input returns "" without touching the cipher; otherwise Base64-decodes, runs
     * DES/ECB/PKCS5 decryption and reads the bytes as UTF-8. Text made under another key or
     * altered in transit usually fails as BadPaddingException.
     */
    public static String decrypt(String cipherText) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cipherText != null && cipherText.length() != 0) {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, AuthHelper.createDesKey());
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(cipherText));
            return new String(decrypted, "UTF8");
        }

        return "";
    }

    /**
     * Counterpart of decrypt: UTF-8 bytes, DES/ECB/PKCS5, then Base64. With ECB and no IV, equal
     * plaintexts give equal ciphertexts. Unlike decrypt, null input throws NullPointerException
     * from length(), and cipher exceptions escape unchanged although none are declared.
     */
    public static String encrypt(String plainText) {
            try {
                if (plainText.length() == 0) {
                    return "";
                } else {
                    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, createDesKey());
                    byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF8"));
                    return Base64.encodeBase64String(encrypted);
                }
            } catch (Throwable thrown) {
                // sneakyThrow never returns; the throw here only satisfies the compiler's need for
                // a return or throw on this path.
                throw sneakyThrow(thrown);
            }
    }

    /** The server's address: the system property kyauth.server, else the app's own server. */
    public static String serverUrl() {
        return System.getProperty("kyauth.server", "https://auth.service.example");
    }

    // Callbacks run on the main thread, as Retrofit does on a device.
    private static final Executor MAIN_THREAD = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

    public static ApiService getAuthApi() {

        // A new Retrofit replaces the shared one when none exists or when its base URL string
        // differs from serverUrl().
        if (ApiClient.retrofit == null || !ApiClient.retrofit.baseUrl().toString().equals(serverUrl())) {

            try {
                // Below API 22 the client gets explicit connection specs and a socket factory
                // wrapped by TlsSocketFactory; from 22 up Retrofit builds its own default
                // OkHttpClient.
                if (Build.VERSION.SDK_INT < 22) {
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2).build();
                    ArrayList<ConnectionSpec> specs = new ArrayList<>();
                    specs.add(cs);
                    // OkHttp tries the listed specs in turn, so COMPATIBLE_TLS is a fallback when
                    // the TLS 1.2-only spec cannot be used, and CLEARTEXT lets plain http URLs
                    // through.
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);

                    SSLContext sc = SSLContext.getInstance("TLSv1.2");
                    // Null arguments mean the default key managers, trust managers and
                    // SecureRandom.
                    sc.init(null, null, null);

                    // OkHttp needs the trust manager alongside the socket factory; taking the
                    // platform default matches the null trust managers given to sc.init.
                    X509TrustManager trustManager = defaultTrustManager();

                    // Create an OkHttpClient that uses the custom TrustManager and TLS v1.2
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectionSpecs(specs);
                    builder.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()), trustManager);
                    OkHttpClient client = builder.build();

                    Retrofit.Builder retro = new Retrofit.Builder();
                    retro.baseUrl(serverUrl());
                    retro.client(client);
                    retro.addConverterFactory(GsonConverterFactory.create());
                    retro.callbackExecutor(MAIN_THREAD);
                    ApiClient.retrofit = retro.build();
                } else {
                    Retrofit.Builder retro = new Retrofit.Builder();
                    retro.baseUrl(serverUrl());
                    retro.addConverterFactory(GsonConverterFactory.create());
                    retro.callbackExecutor(MAIN_THREAD);
                    ApiClient.retrofit = retro.build();
                }
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(KeyManagementException e) {
                e.printStackTrace();
            }
        }

        return ApiClient.retrofit.create(ApiService.class);
    }

    /**
     * Same setup as getAuthApi plus timeouts. If this call builds the shared Retrofit, its
     * timeouts stay in the cached client: called first with (30, SECONDS), later getAuthApi
     * services also use 30-second connect and read timeouts.
     */
    public static ApiService getAuthApiWithTimeout(int timeout, TimeUnit unit) {
        if (ApiClient.retrofit == null || !ApiClient.retrofit.baseUrl().toString().equals(serverUrl())) {
            try {
                if (Build.VERSION.SDK_INT < 22) {
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2).build();
                    ArrayList<ConnectionSpec> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);

                    SSLContext sc = SSLContext.getInstance("TLSv1.2");
                    sc.init(null, null, null);

                    X509TrustManager trustManager = defaultTrustManager();

                    // Create an OkHttpClient that uses the custom TrustManager and TLS v1.2
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectionSpecs(specs);

                    // Apply the given timeout
                    builder.connectTimeout(timeout, unit);
                    builder.readTimeout(timeout, unit);

                    builder.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()), trustManager);
                    OkHttpClient client = builder.build();

                    Retrofit.Builder retro = new Retrofit.Builder();
                    retro.baseUrl(serverUrl());
                    retro.client(client);
                    retro.addConverterFactory(GsonConverterFactory.create());
                    retro.callbackExecutor(MAIN_THREAD);
                    ApiClient.retrofit = retro.build();
                } else {
                    Retrofit.Builder retro = new Retrofit.Builder();
                    retro.baseUrl(serverUrl());
                    // From API 22 the client carries only the timeouts, with OkHttp's default TLS
                    // handling.
                    retro.client(new OkHttpClient.Builder().connectTimeout(timeout, unit).readTimeout(timeout, unit).build());
                    retro.addConverterFactory(GsonConverterFactory.create());
                    retro.callbackExecutor(MAIN_THREAD);
                    ApiClient.retrofit = retro.build();
                }
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(KeyManagementException e) {
                e.printStackTrace();
            }
        }

        // A client cached by another call has its own timeouts: the given one applies to a copy of it.
        OkHttpClient client = ((OkHttpClient) ApiClient.retrofit.callFactory()).newBuilder()
                .connectTimeout(timeout, unit).readTimeout(timeout, unit).build();
        // Retrofit.newBuilder makes a copy, so ApiClient.retrofit keeps its own client and
        // timeouts.
        return ApiClient.retrofit.newBuilder().client(client).build().create(ApiService.class);
    }

    /**
     * The key is rebuilt through SecretKeyFactory on every encrypt and decrypt call; both must use
     * the same bytes, or decryption fails or yields other text.
     */
    public static Key createDesKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        DESKeySpec keySpec = new DESKeySpec("".getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * Schedules one run of a MessageTimerTask after the delay. new Timer() starts a non-daemon
     * thread that lives until cancel(), so the returned Timer is the caller's to cancel.
     */
    public static Timer scheduleTimer(int seconds, String message, Handler tickHandler) {
        MessageTimerTask timerTask = new MessageTimerTask(message, tickHandler);

        // Run task.
        Timer timer = new Timer();
        // The delay is int seconds times 1000 milliseconds, e.g. 5 gives 5000. Above 2,147,483
        // seconds the product overflows; a negative delay makes schedule throw
        // IllegalArgumentException.
        timer.schedule(timerTask, seconds * 1000);
        return timer;
    }

    /**
     * Little-endian, unlike bytesToInt: bytes[offset] is the low byte, so {0x34,0x12} at offset 0
     * gives 0x1234 (4660). Needs offset + 1 within the array.
     */
    public static final short bytesToShort(byte[] bytes, int offset) {
        return ((short)((bytes[offset + 1] & 255) << 8 | bytes[offset] & 255));
    }

    /**
     * Big-endian, the inverse of bytesToInt; each cast keeps the low 8 bits of the shift, e.g. 258
     * gives {0,0,1,2}.
     */
    public static final byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Keeps only the low 16 bits, little-endian to match bytesToShort; 0x12345 gives {0x45,0x23},
     * dropping the 0x1.
     */
    public static final byte[] intToShortBytes(int value) {
        return new byte[]{((byte)(255 & value >> 0)), ((byte)(255 & value >> 8))};
    }

    /**
     * True only when the Wi-Fi or mobile network is connected or connecting; other transports such
     * as Ethernet are not checked, so a device on those alone reports false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing network info is treated as not connected.
        boolean wifi = false;
        try {
            // getNetworkInfo returns null on devices without that network type; the caught
            // NullPointerException leaves the flag false.
            wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        } catch (NullPointerException e) {
        }

        boolean mobile = false;
        try {
            mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        } catch (NullPointerException e) {
        }

        return mobile || wifi;
    }

    /**
     * Case-sensitive: only "GET" and "HEAD" count as bodiless, so "get" returns true; null throws
     * NullPointerException.
     */
    public static boolean requiresBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static String getFullUrl(HttpUrl url) {
        String encodedPath = url.encodedPath();
        String encodedQuery = url.encodedQuery();
        return encodedQuery != null ? encodedPath + '?' + encodedQuery : encodedPath;
    }

    /**
     * Shows the dialog at once and returns it, or null when anything throws, such as show()
     * raising BadTokenException after the activity's window is gone; callers must check for null.
     * Its button closes the dialog, since AlertDialog dismisses on button clicks.
     */
    public static AlertDialog createAlertDialog(Context context, String message, boolean cancelable) {
        // Create builder with the device default alert theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // Set message.
        builder.setMessage(message);

        // Set close button.
        builder.setPositiveButton(R.string.dm_btn_close, new NoOpDialogListener());

        // Set whether the dialog can be cancelled.
        builder.setCancelable(cancelable);

        // Show dialog.
        try {
            // The window is adjusted after show(), because the builder creates the dialog in
            // show().
            AlertDialog dialog = builder.show();

            // Set position of dialog window.
            dialog.getWindow().setGravity(Gravity.CENTER);

            // Set Y margin.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // With centre gravity, y moves the window 50 pixels off the centre vertically; the
            // value is raw pixels, not scaled by density.
            params.y = -50;
            dialog.getWindow().setAttributes(params);

            return dialog;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * As createAlertDialog, but the close button reports its click to the given listener; the
     * dialog still dismisses when the listener is null.
     */
    public static AlertDialog createAlertDialogWithListener(Context context, String message, boolean cancelable,
                                                            DialogInterface.OnClickListener listener) {
        // Create builder with the device default alert theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // Set message.
        builder.setMessage(message);

        // Set close button.
        builder.setPositiveButton(R.string.dm_btn_close, listener);

        // Set whether the dialog can be cancelled.
        builder.setCancelable(cancelable);

        // Show dialog.
        try {
            AlertDialog dialog = builder.show();

            // Set position of dialog window.
            dialog.getWindow().setGravity(Gravity.CENTER);

            // Set Y margin.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.y = -50;
            dialog.getWindow().setAttributes(params);

            return dialog;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Neither the back key nor an outside tap closes it, so the caller must dismiss it. It is set
     * up fully before show(), and any failure returns null.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        try {
            // Create progress dialog.
            ProgressDialog progressDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
            progressDialog.setTitle("");
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            // Set position of dialog window.
            progressDialog.getWindow().setGravity(Gravity.CENTER);

            // Set Y margin.
            WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
            params.y = -50;
            progressDialog.getWindow().setAttributes(params);

            // Show dialog.
            progressDialog.show();

            return progressDialog;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Unlike createProgressDialog, the back key cancels it and calls onCancelListener; taps
     * outside are still ignored.
     */
    public static ProgressDialog createCancelableProgressDialog(
            Context context, String message, DialogInterface.OnCancelListener onCancelListener) {
        // Create progress dialog.
        try {
            ProgressDialog progressDialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);

            progressDialog.setTitle("");
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(onCancelListener);
            progressDialog.setCanceledOnTouchOutside(false);

            // Set position of dialog window.
            progressDialog.getWindow().setGravity(Gravity.CENTER);

            // Set Y margin.
            WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
            params.y = -50;
            progressDialog.getWindow().setAttributes(params);

            // Show dialog.
            progressDialog.show();

            return progressDialog;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * A null KeyStore makes the factory use the system's default trust store, and the first
     * X509TrustManager it lists is returned. A KeyStoreException is wrapped as
     * KeyManagementException, so the callers' existing catch covers it.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        throw new KeyManagementException("No X509TrustManager available");
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed; the
        // cast is erased and does no runtime check.
        throw (T) thrown;
    }
}
