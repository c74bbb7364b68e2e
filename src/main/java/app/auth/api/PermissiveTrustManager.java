/*
 * Verifies server certificate chains by delegating them to the platform's default X509 trust
 * manager, while client chains go unchecked and no accepted issuers are advertised.
 */
package app.auth.api;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PermissiveTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // 클라이언트 인증서를 검사하지 않음
        // Do not check client certificates
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Verify server certificates against the platform's default trust store
        try {
            // A new factory is built on every check; the default algorithm selects the platform's
            // standard trust manager type.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted CAs.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                    // Only the first X509TrustManager is consulted; a rejected chain throws from
                    // the delegate and reaches the caller unchanged.
                    return;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Setup failures are wrapped so they surface through the one exception type the
            // interface allows.
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager, so the chain is rejected
        // rather than accepted.
        throw new CertificateException("No default X509TrustManager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // 신뢰할 수 있는 발급자를 반환하지 않음
        // Do not return trusted issuers
        return new X509Certificate[0];
    }
}
