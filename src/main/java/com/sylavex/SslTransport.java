/*
 * Makes ksoap2's HTTPS transport open its connections through a supplied SSLSocketFactory.
 */
package com.sylavex;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.transport.HttpsServiceConnectionSEIgnoringConnectionClose;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;

public final class SslTransport extends HttpsTransportSE {
	private SSLSocketFactory sslSocketFactory;

	public SslTransport(String host, int port, String file, int timeout,
			SSLSocketFactory sslSocketFactory) {
		super(host, port, file, timeout);
		this.sslSocketFactory = sslSocketFactory;
	}

    /**
     * Each call builds a fresh connection from the host, port, file and timeout held by
     * HttpsTransportSE, asks for keep-alive and installs the stored factory, so every request uses
     * the same TLS settings.
     */
    public final ServiceConnection getServiceConnection() throws IOException {
        HttpsServiceConnectionSEIgnoringConnectionClose httpConnection =
            new HttpsServiceConnectionSEIgnoringConnectionClose(host, port, file, timeout);

        httpConnection.setRequestProperty("Connection", "keep-alive");
        httpConnection.setSSLSocketFactory(sslSocketFactory);

    return httpConnection;
	}
}
