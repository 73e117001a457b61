package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.location.Location;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loads the areas of a manager: a GET of the manager's query path with the device location and
 * the namespace.
 */
public class AreaLoader {
    protected final Context context;
    protected final AreaManager manager;
    private final ResponseListener listener;

    public AreaLoader(Context context, AreaManager manager, ResponseListener listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
    }

    public void sendRequest() {
        send(new VolleyRequester(this.context));
    }

    /**
     * Sends the area query; lat and lng are added only when a location is known.
     */
    final void send(VolleyRequester requester) {
        // Every query path in BeaconManager starts with "/", so baseUrl is expected to have no
        // trailing slash. The path also ends with "?", so the query parameters below follow it
        // directly.
        VolleyRequester.UrlBuilder url = new VolleyRequester.UrlBuilder(this.manager.sdk.baseUrl + this.manager.getQueryPath());
        Location location = this.manager.getLastKnownLocation();
        // Without a location the request goes out with no coordinates, and the server picks the
        // area.
        if (location != null) {
            url.addQueryParam("lat", String.valueOf(location.getLatitude()));
            url.addQueryParam("lng", String.valueOf(location.getLongitude()));
        }
        RequestSpec spec = new RequestSpec(url.toString(), this.listener);
        // The namespace travels on the RequestSpec instead of in the URL, so it never shows up in
        // the query string.
        spec.namespace = this.manager.namespace;
        requester.sendRequest(spec);
    }

    /**
     * Socket factory that enables TLS 1.1 and 1.2 on every socket it creates.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        public TlsSocketFactory() {
            try {
                // init(null, null, null) makes JSSE use its default key managers, trust managers
                // and SecureRandom.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                this.delegate = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // A constructor can't declare the checked exception, so it is wrapped unchecked
                // and building the factory fails outright.
                throw new RuntimeException(e);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket. When autoClose is true, closing the TLS
            // socket also closes the underlying one.
            return enableTls(this.delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Plain sockets are returned unchanged. setEnabledProtocols replaces the whole list, so
         * only TLSv1.1 and TLSv1.2 stay enabled. If the platform lacks either one, the call throws
         * IllegalArgumentException.
         */
        private static Socket enableTls(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }
}
