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

import codec.Base64StreamDecoder;
import codec.Base64StreamEncoder;
import codec.StreamExhaustedException;

import app.http.h0;
import app.http.i;
import e.i0.c_2;
import app.http.s;
import app.http.w;

import h.o;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Timer;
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

    public static final int bytesToInt(byte[] bytes) {
        return bytes[0] << 24 & 0xFF000000 | bytes[1] << 16 & 16711680 | bytes[2] << 8 & 65280 | bytes[3] & 255;
    }

    public static String decrypt(String cipherText) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (cipherText != null && cipherText.length() != 0) {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(2, AuthHelper.createDesKey());
            Base64StreamDecoder decoder = new Base64StreamDecoder();
            byte[] encoded = new byte[cipherText.length()];
            cipherText.getBytes(0, cipherText.length(), encoded, 0);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(encoded);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PushbackInputStream in = new PushbackInputStream(byteIn);
            try {
                // Decode lines of 72 characters, 4 characters per atom, until the input is exhausted.
                while (true) {
                    int offset = 0;
                    while (true) {
                        int next = offset + 4;
                        if (next >= 72) {
                            if (next == 72) {
                                decoder.decodeAtom(in, out, 4);
                            } else {
                                decoder.decodeAtom(in, out, 72 - offset);
                            }
                            break;
                        }
                        decoder.decodeAtom(in, out, 4);
                        offset = next;
                    }
                }
            } catch (StreamExhaustedException e) {
                byte[] decrypted = cipher.doFinal(out.toByteArray());
                return new String(decrypted, "UTF8");
            }
        }

        return "";
    }

    public static String encrypt(String plainText) {
            try {
                if (plainText.length() == 0) {
                    return "";
                } else {
                    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                    cipher.init(1, createDesKey());
                    byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF8"));
                    Base64StreamEncoder encoder = new Base64StreamEncoder();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = new ByteArrayInputStream(encrypted);

                    try {
                        // Each output line encodes up to 57 input bytes.
                        byte[] buffer = new byte[57];
                        encoder.printStream = new PrintStream(out);

                        while (true) {
                            int lineLength;
                            for (lineLength = 0; lineLength < 57; ++lineLength) {
                                int read = in.read();
                                if (read == -1) {
                                    break;
                                }

                                buffer[lineLength] = (byte) read;
                            }

                            if (lineLength == 0) {
                                break;
                            }

                            for (int offset = 0; offset < lineLength; offset += 3) {
                                encoder.encodeAtom(out, buffer, offset, offset + 3 <= lineLength ? 3 : lineLength - offset);
                            }

                            if (lineLength < 57) {
                                break;
                            }

                            encoder.printStream.println();
                        }

                        return out.toString("8859_1");
                    } catch (Exception e) {
                        throw new Error("CharacterEncoder.encode internal error");
                    }
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
    }

    public static ApiService getAuthApi() {

        if (ApiClient.retrofit == null || !ApiClient.retrofit.c_3.j.equals("https://auth.service.example")) {

            try {
                if (Build.VERSION.SDK_INT < 22) {
                    i.a_2 spec = new i.a_2(i.b);
                    spec.c(h0.TLS_1_2);
                    i cs = new i(spec);
                    ArrayList<i> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(i.c);
                    specs.add(i.d);

                    SSLContext sc = SSLContext.getInstance("");
                    sc.init(null, null, null);

                    X509TrustManager trustManager = defaultTrustManager();

                    // Create an OkHttpClient that uses the custom TrustManager and TLS v1.2
                    w.b_2 builder = new w.b_2();
                    builder.c = c_2.p(specs);
                    builder.a(new TlsSocketFactory(sc.getSocketFactory()), trustManager);
                    w client = new w(builder);

                    o.b_2 retro = new o.b_2();
                    retro.b("https://auth.service.example");
                    retro.b = client;
                    retro.a(h.r.a.a_2.c());
                    ApiClient.retrofit = retro.c();
                } else {
                    o.b_2 retro = new o.b_2();
                    retro.b("https://auth.service.example");
                    retro.a(h.r.a.a_2.c());
                    ApiClient.retrofit = retro.c();
                }
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(KeyManagementException e) {
                e.printStackTrace();
            }
        }

        return ApiClient.retrofit.b(ApiService.class);
    }

    public static ApiService getAuthApiWithTimeout(int timeout, TimeUnit unit) {
        if (ApiClient.retrofit == null || !ApiClient.retrofit.c_3.j.equals("https://auth.service.example")) {
            try {
                if (Build.VERSION.SDK_INT < 22) {
                    i.a_2 spec = new i.a_2(i.b);
                    spec.c(h0.TLS_1_2);
                    i cs = new i(spec);
                    ArrayList<i> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(i.c);
                    specs.add(i.d);

                    SSLContext sc = SSLContext.getInstance("");
                    sc.init(null, null, null);

                    X509TrustManager trustManager = defaultTrustManager();

                    // Create an OkHttpClient that uses the custom TrustManager and TLS v1.2
                    w.b_2 builder = new w.b_2();
                    builder.c = c_2.p(specs);

                    // Apply the given timeout
                    builder.v = c_2.d("timeout", (long) timeout, unit);
                    builder.u = c_2.d("timeout", (long) timeout, unit);

                    builder.a(new TlsSocketFactory(sc.getSocketFactory()), trustManager);
                    w client = new w(builder);

                    o.b_2 retro = new o.b_2();
                    retro.b("https://auth.service.example");
                    retro.b = client;
                    retro.a(h.r.a.a_2.c());
                    ApiClient.retrofit = retro.c();
                } else {
                    o.b_2 retro = new o.b_2();
                    retro.b("https://auth.service.example");
                    retro.a(h.r.a.a_2.c());
                    ApiClient.retrofit = retro.c();
                }
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch(KeyManagementException e) {
                e.printStackTrace();
            }
        }

        return ApiClient.retrofit.b(ApiService.class);
    }

    public static Key createDesKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        DESKeySpec keySpec = new DESKeySpec("".getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(keySpec);
    }

    public static Timer scheduleTimer(int seconds, String message, Handler tickHandler) {
        MessageTimerTask timerTask = new MessageTimerTask(message, tickHandler);

        // Run task.
        Timer timer = new Timer();
        timer.schedule(timerTask, seconds * 1000);
        return timer;
    }

    public static final short bytesToShort(byte[] bytes, int offset) {
        return ((short)((bytes[offset + 1] & 255) << 8 | bytes[offset] & 255));
    }

    public static final byte[] intToBytes(int value) {
        return new byte[0];
    }

    public static final byte[] intToShortBytes(int value) {
        return new byte[]{((byte)(255 & value >> 0)), ((byte)(255 & value >> 8))};
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");

        // A missing network info is treated as not connected.
        boolean wifi = false;
        try {
            wifi = cm.getNetworkInfo(1).isConnectedOrConnecting();
        } catch (NullPointerException e) {
        }

        boolean mobile = false;
        try {
            mobile = cm.getNetworkInfo(0).isConnectedOrConnecting();
        } catch (NullPointerException e) {
        }

        return mobile || wifi;
    }

    public static boolean requiresBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static String getFullUrl(s url) {
        String encodedPath = url.f();
        String encodedQuery = url.h();
        return encodedQuery != null ? encodedPath + '?' + encodedQuery : encodedPath;
    }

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
        throw (T) thrown;
    }
}
