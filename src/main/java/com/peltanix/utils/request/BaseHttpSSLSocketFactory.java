/*
 * Provides SSL sockets built from a fresh SSLContext whose server certificate checks go through
 * BaseHttpX509TrustManager. Each createSocket overload builds a new context with createSslContext
 * and hands the same arguments to that context's own socket factory. It returns null when no
 * context could be obtained.
 */
package com.peltanix.utils.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class BaseHttpSSLSocketFactory extends SSLSocketFactory {

    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    /**
     * Passing null key managers means no client certificate is offered, and the null random source
     * leaves the default in use. Exceptions from getInstance or init are printed, not thrown.
     */
    private SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{BaseHttpX509TrustManager.instance}, null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLContext sslContext = createSslContext();
        return sslContext != null ? sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort) : null;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLContext sslContext = createSslContext();
        return sslContext != null ? sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort) : null;
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLContext sslContext = createSslContext();
        return sslContext != null ? sslContext.getSocketFactory().createSocket(address, port) : null;
    }

    public Socket createSocket(String host, int port) throws IOException {
        SSLContext sslContext = createSslContext();
        return sslContext != null ? sslContext.getSocketFactory().createSocket(host, port) : null;
    }

    /**
     * Layers TLS over an already connected socket, and autoClose decides whether closing the SSL
     * socket also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLContext sslContext = createSslContext();
        return sslContext != null ? sslContext.getSocketFactory().createSocket(socket, host, port, autoClose) : null;
    }
}
