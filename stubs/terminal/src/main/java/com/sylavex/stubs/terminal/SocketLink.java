/*
 * Stand-in for the payment terminal's end of the link (not the real terminal's software): the
 * project's NetworkInterface over a socket the stand-in terminal accepted, or over the byte streams
 * of a Bluetooth or USB link, so that the project's own NspProtocol frames the terminal's side of
 * the exchange too.
 */
package com.sylavex.stubs.terminal;

import com.sylavex.NetworkInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketLink implements NetworkInterface {

	private final Socket socket;
	private final PushbackInputStream in;
	private final OutputStream out;
	/** Set once the peer has closed the link or a read or write failed. */
	volatile boolean closed;

	public SocketLink(Socket socket) throws IOException {
		this.socket = socket;
		this.in = new PushbackInputStream(socket.getInputStream(), 1);
		this.out = socket.getOutputStream();
	}

	/** A link over a byte stream pair whose available() throws once the link is closed. */
	public SocketLink(InputStream in, OutputStream out) {
		this.socket = null;
		this.in = new PushbackInputStream(in, 1);
		this.out = out;
	}

	/** Waits up to delaiMs for bytes on a stream link; true when some came. */
	private boolean await(int delaiMs) throws IOException {
		long end = System.currentTimeMillis() + delaiMs;
		while (in.available() == 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		return in.available() > 0;
	}

	@Override
	public int open(String address) {
		return closed ? -1 : 1;
	}

	@Override
	public int send(byte[] sendBuf, int nbByteToSend) {
		try {
			out.write(sendBuf, 0, nbByteToSend);
			out.flush();
			return nbByteToSend;
		} catch (IOException e) {
			closed = true;
			return -1;
		}
	}

	/** Waits up to delaiMs for one byte, which is pushed back for the next receive. */
	@Override
	public boolean hasData(int delaiMs) {
		if (closed) {
			return false;
		}
		try {
			if (in.available() > 0) {
				return true;
			}
			if (socket == null) {
				return await(delaiMs);
			}
			socket.setSoTimeout(Math.max(1, delaiMs));
			int b = in.read();
			if (b < 0) {
				closed = true;
				return false;
			}
			in.unread(b);
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			closed = true;
			return false;
		}
	}

	/** Bytes read (fewer than len when fewer came), 0 after delaiMs without any, -1 once closed. */
	@Override
	public int receive(byte[] recv_buffer, int offset, int len, int delaiMs, boolean max) {
		if (closed) {
			return -1;
		}
		try {
			if (socket == null && !await(delaiMs)) {
				return 0;
			}
			if (socket != null) {
				socket.setSoTimeout(Math.max(1, delaiMs));
			}
			int n = in.read(recv_buffer, offset, len);
			if (n < 0) {
				closed = true;
			}
			return n;
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (IOException e) {
			closed = true;
			return -1;
		}
	}

	@Override
	public int close() {
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			} else {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			return -1;
		}
		return 1;
	}

	/** Drops what has already arrived, so a block sent again after a NAK is read from its start. */
	@Override
	public int purgeInput() {
		try {
			while (in.available() > 0) {
				in.skip(in.available());
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public void reset() {
	}
}
