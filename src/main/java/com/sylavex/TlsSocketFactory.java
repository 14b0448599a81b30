/*
 * Creates TLS sockets that enable only TLSv1.1 and TLSv1.2, handing the actual creation to an
 * SSLContext's factory. In production the context trusts servers through a PinnedTrustManager,
 * which reads expectedCommonName back from this factory; otherwise it uses the platform's default
 * trust.
 */
package com.sylavex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;
	/**
	 * PinnedTrustManager reads this during each server check, so it must be set before any
	 * handshake; the constructor assigns it first.
	 */
	String expectedCommonName;

	public TlsSocketFactory(boolean isProduction, String expectedCN) throws Exception {
		expectedCommonName = expectedCN;
		SSLContext context = SSLContext.getInstance("TLS");
		if (!isProduction) {
			// Null arguments make the context use default key managers, default trust managers and
			// default randomness.
			context.init(null, null, null);
		} else {
			context.init(null, new TrustManager[] { new PinnedTrustManager(this) }, null);
		}
		// Every createSocket below goes through this delegate and then through enableTls.
		delegate = context.getSocketFactory();
	}

	@Override
	public final String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public final Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}

	@Override
	public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public final Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	private static Socket enableTls(Socket socket) 
	{
		// Null or non-SSL sockets come back unchanged. SSL sockets get their protocol list
		// replaced, so any other version is switched off before the handshake.
		if (socket != null && (socket instanceof SSLSocket))
		{
			((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
		}
		return socket;
	}
}
