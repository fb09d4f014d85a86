/*
 * Wraps another SSLSocketFactory so that every socket made by the overridden createSocket methods
 * allows only TLSv1.2 and TLSv1.3. Cipher suite queries go straight to the delegate, and each
 * socket factory method calls the matching delegate method, then limits the protocols on the new
 * socket before returning it.
 */
package com.lorderel.app.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Passed to setEnabledProtocols on every created socket. The platform rejects protocol names
     * its sockets do not support with an IllegalArgumentException.
     */
    private final String[] TLS_VERSIONS = new String[] { "TLSv1.2", "TLSv1.3"};

    /**
     * The wrapped factory that does the actual socket creation; it is given once through the
     * constructor.
     */
    SSLSocketFactory sslSocketFactory;

    public MySSLSocketFactory(SSLSocketFactory delegate){
        this.sslSocketFactory = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public SSLSocket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The cast assumes the delegate returns an SSLSocket. Protocols are set before the
        // handshake starts, so the limit applies to it.
        SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
        result.setEnabledProtocols(TLS_VERSIONS);

        return result;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(host, port);
        result.setEnabledProtocols(TLS_VERSIONS);
        return result;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(host, port, localAddress, localPort);
        result.setEnabledProtocols(TLS_VERSIONS);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(address, port);
        result.setEnabledProtocols(TLS_VERSIONS);
        return result;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort);
        result.setEnabledProtocols(TLS_VERSIONS);
        return result;
    }

}
