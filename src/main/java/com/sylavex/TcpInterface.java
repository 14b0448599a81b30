/*
 * Carries bytes over a TCP socket to an address written as host:port. open closes any earlier
 * socket, parses the address, connects with a timeout and sets a 100 ms read timeout. When the
 * socket is null, send and receive first call reconnect, which reopens the address kept from the
 * last open. A read or write error closes the socket, so the next send or receive reconnects.
 * hasData polls available() every 10 ms until bytes arrive or the delay runs out.
 */
package com.sylavex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class TcpInterface implements NetworkInterface {
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private static final int CONNECT_TIMEOUT = 3499; 

	/**
	 * Set by open before any check, so reconnect retries the same address even after a failed
	 * parse or connect.
	 */
	private String address = null;
	private String host = null;
	private int port = 0;
	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private PushbackInputStream pushbackStream = null;


	/**
	 * On failure it sleeps one second before returning the non-positive result of open.
	 */
	private int reconnect() {
		int x = open(address);
		if (x  <= 0)
			HexCodec.sleep(1000);
		return x;
	}

	@Override
	public int open(String eftAddress) {
		BufferingLogger.instance.info("IPV4Network::open() eftAddress "+eftAddress);	
		address=eftAddress;
		// Closing first drops any earlier socket and streams, so open can be called again on a
		// live interface.
		close();

		String[] ipAndPort = eftAddress.split(":");
		if (ipAndPort==null || ipAndPort.length != 2) {
			BufferingLogger.instance.severe("IPV4Network::open() bad eftAddress "+eftAddress);
			return -1;
		}

		host = ipAndPort[0];
		try {
			port = Integer.parseInt(ipAndPort[1]);
		} catch (Exception e) {
			BufferingLogger.instance.severe("IPV4Network::open() "+e);
			return -1;
		}

		try {
			// A failed name lookup or connect clears host, port and socket.
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
			socket = new Socket();
			socket.connect(address, CONNECT_TIMEOUT);
		}catch (Exception e) {
			BufferingLogger.instance.severe("IPV4Network::open() "+e);
			host = null;
			socket = null;
			port = 0;
			return -1;
		}

		try {
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		} catch (IOException e) {
			BufferingLogger.instance.severe("IPV4Network::open():"+e);
			return -1;
		}

		try {
			// Only a default; receive replaces it with the caller's delay on each call.
			socket.setSoTimeout(100);
		} catch (SocketException e) {
			BufferingLogger.instance.severe("IPV4Network::open():"+e);
			return -1;
		}

		return 1;
	}

	
	@Override
	public void reset() {
		
	}
	
	
	@Override
	public boolean hasData(int delaiMs) {
		// available() throws on a null stream, so a closed interface gets one reconnect attempt
		// here but still returns false for this call.
		long now = System.currentTimeMillis();
		int available = 0;
		try {
			available = inputStream.available();
			while (available <= 0 && !HexCodec.hasElapsed(now, delaiMs)) {
				HexCodec.sleep(10);
				available = inputStream.available();
			}
		} catch (Exception e) {
			BufferingLogger.instance.severe("wait() available error..."+e);
			if (inputStream == null)
				reconnect();
			return false;
		}
		if (available <= 0) {
			return false;
		}
		return true;
	} 

	@Override
	public int close() {
		// The socket is nulled on both paths, which is what send and receive test to decide on a
		// reconnect.
		outputStream = null;
		inputStream = null;
		pushbackStream = null;
		if(socket != null) {
			try {
				socket.close();
				BufferingLogger.instance.severe("close() Client Socket closed...");
				socket = null;
			} catch (IOException e) { 
				BufferingLogger.instance.severe("close() Socket close error :"+e); 
				socket  = null;
				return -1;
			}
		} 
		return 1;
	}

	@Override
	public int receive(byte[] recv_buffer, int offset, int len, int delaiMs, boolean rec) {
		if (socket == null) {
			BufferingLogger.instance.severe("recv() socket closed");
			reconnect();
			if (socket == null) {
				return -1;
			}
		}
		long now = System.currentTimeMillis();
		try {
			// A read then blocks at most delaiMs and ends in SocketTimeoutException, which is
			// reported as 0.
			socket.setSoTimeout(delaiMs);
		 } catch (SocketException e) {
			 BufferingLogger.instance.severe("recv() Timeout Initialisation error :"+e);
			 close();
			 return -1;
		 }

		int lenReceived;
		// read gives 0 only when len is 0, so the loop repeats until the delay elapses; -1 at end
		// of stream closes the socket and is returned.
		do {
			try {
				lenReceived = inputStream.read(recv_buffer, offset, len);				
			} catch (SocketTimeoutException e) {
				BufferingLogger.instance.severe("recv() Read timeout"+e);
				return 0;
			} catch (Exception e) {
				BufferingLogger.instance.severe("recv() Read error..."+e);
				close();
				return -1;
			}
		} while (lenReceived == 0 && !HexCodec.hasElapsed(now,delaiMs));

		if (lenReceived > 0) {
			if(BufferingLogger.instance.isLoggable(Level.FINE)){
				BufferingLogger.instance.fine(HexCodec.dump(0, recv_buffer, offset, lenReceived));
			}else if(BufferingLogger.instance.isLoggable(Level.INFO)){
				BufferingLogger.instance.info("recv() bytes received :"+lenReceived);
			}
		}  else if (lenReceived == 0) {
			BufferingLogger.instance.info("recv() nothing...");
		} else {
			BufferingLogger.instance.severe("recv() error :"+lenReceived);
			close();
		}
		return lenReceived;
	}

	// checks that the input stream is still usable
	@Override
	public int purgeInput() {

		// Fails with -1 on a null or closed stream, which send returns before writing anything.
		try {
			inputStream.available();
		} catch (Exception e) {
			BufferingLogger.instance.severe("trash() "+e);
			return -1;
		}
		
		return 0;
	}

	@Override
	public int send(byte[] sendBuf, int lenToSend) {
		if (socket == null) {
			BufferingLogger.instance.severe("send() socket closed");
			reconnect();
			if (socket == null) {
				return -1;
			}
		}

		if(purgeInput()<0){
			return -1;
		}

		Exception lastException = null;

		try {
			// Always writes from index 0; the count returned equals lenToSend, since write either
			// writes every byte or throws.
			outputStream.write(sendBuf,0,lenToSend);
			outputStream.flush();
		} catch (IOException e) {
			BufferingLogger.instance.severe("send() Write error..."+e);
			lastException = e; // Prepare for close and return -1;
		}

		// A failed write closes the socket, so the next send or receive starts with a reconnect.
		if (lastException != null) {
			close();
			return -1;
		}

		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine(HexCodec.dump(1, sendBuf, 0, lenToSend));
		}else if(BufferingLogger.instance.isLoggable(Level.INFO)){
			BufferingLogger.instance.info("send() bytes sent :"+lenToSend);
		}
		return lenToSend;
	}

}
