/*
 * Checks server certificate chains by delegating to the platform's default X509 trust manager.
 * That manager is loaded when the instance is built, from a TrustManagerFactory initialised with
 * the default key store. The shared instance field is what BaseHttpSSLSocketFactory gives to each
 * SSLContext.
 */
package com.peltanix.utils.request;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BaseHttpX509TrustManager implements X509TrustManager {
    static final BaseHttpX509TrustManager instance = new BaseHttpX509TrustManager();

    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Takes the first X509TrustManager the factory offers, and null results if there is
            // none or the factory throws.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With no platform manager loaded, every server chain is rejected.
        if (platformTrustManager == null) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, not null, when no platform manager was loaded.
        return platformTrustManager != null ? platformTrustManager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
