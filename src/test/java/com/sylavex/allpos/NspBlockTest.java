/*
 * Each test opens a loopback server socket and wraps its accepted end in an NspProtocol over a
 * SocketLink. The other end is driven either by a second NspProtocol over TcpInterface or by raw
 * bytes written to a plain socket. The receiving side runs on the single-thread executor while the
 * test thread sends, and its Future is awaited for at most 10 s.
 */
package com.sylavex.allpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sylavex.HexCodec;
import com.sylavex.NspProtocol;
import com.sylavex.TcpInterface;
import com.sylavex.stubs.terminal.SocketLink;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NSP blocks between the POS and the terminal: split, numbered, CRC-checked, ACKed or NAKed. */
public class NspBlockTest {

	private ServerSocket server;
	private final ExecutorService receiver = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, with a backlog of 1, bound to loopback only. A client that
		// connects before accept() waits in that backlog.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception {
		// shutdownNow interrupts a receive that is still running when a test fails.
		receiver.shutdownNow();
		server.close();
	}

	@Test(timeout = 20000)
	public void messageLongerThanABlockIsSplitAndReassembled() throws Exception {
		TcpInterface tcp = new TcpInterface();
		// open returns 1 once connected.
		assertEquals(1, tcp.open("127.0.0.1:" + server.getLocalPort()));
		final NspProtocol receiving = new NspProtocol(new SocketLink(server.accept()));
		byte[] data = new byte[5000];
		// Seed 7 gives the same 5000 bytes on every run, enough for the message to span more than
		// one block.
		new Random(7).nextBytes(data);

		// The receive is submitted before send, so the blocks sent find a reader that acknowledges
		// them.
		Future<byte[]> received = receiver.submit(() -> receiving.receive(3500));
		assertEquals(1, new NspProtocol(tcp).send(data));
		assertArrayEquals(data, received.get(10, TimeUnit.SECONDS));
		tcp.close();
	}

	@Test(timeout = 20000)
	public void blockWithABadCrcIsNakedAndItsResendAccepted() throws Exception {
		byte[] payload = "[MESSAGE_NAME]PosRequest[MESSAGE_TYPE]Logout".getBytes(StandardCharsets.ISO_8859_1);
		// The frame is 10 header bytes, the payload, one trailing byte and two CRC bytes. For this
		// 44-byte payload that is 10 + 44 + 3 = 57 bytes, and the length fits in the single header
		// byte at index 5.
		byte[] frame = new byte[10 + payload.length + 3];
		byte[] header = { 0x02, 0x04, 0, 0, 0, (byte) payload.length, 0x08, 0x00, 0, 0 };
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(payload, 0, frame, header.length, payload.length);
		frame[frame.length - 3] = 0x03;
		// The CRC covers every byte except its own two and is stored high byte first.
		int crc = HexCodec.crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) (crc >> 8);
		// Flipping the low bit of the CRC's low byte makes the first copy fail its check.
		frame[frame.length - 1] = (byte) (crc ^ 0x01);
		Socket posSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		final NspProtocol terminal = new NspProtocol(new SocketLink(server.accept()));
		OutputStream out = posSide.getOutputStream();
		InputStream in = posSide.getInputStream();

		out.write(frame);
		// The bad frame is already buffered in the socket when the receive starts.
		Future<byte[]> received = receiver.submit(() -> terminal.receive(3500));
		// 0x15 is NAK, and the receive goes on waiting for the resend.
		assertEquals(0x15, in.read());
		// Restoring the true low byte makes the resent frame valid. It is answered with 0x06
		// (ACK), and the receive returns only its payload.
		frame[frame.length - 1] = (byte) crc;
		out.write(frame);
		assertEquals(0x06, in.read());
		assertArrayEquals(payload, received.get(10, TimeUnit.SECONDS));
		posSide.close();
	}
}
