/*
 * Drives the card-reader link without hardware. Link plays the reader's end: it feeds byte chunks
 * to a ReadThread and collects what a WriteThread sends back. One test checks that a frame split
 * across reads is joined, acknowledged and queued, while a frame with a bad LRC is refused; the
 * other checks the resend limit.
 */
package com.sylavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** The card-reader link: frames put back together from the reads, ACK or NAK, and what is queued. */
public class ReaderLinkTest {

	/** The reader's side of the link: each read() hands over the next chunk the reader sent. */
	private static final class Link extends AbstractMessageThread implements ByteStream {
		final BlockingQueue<byte[]> fromReader = new LinkedBlockingQueue<byte[]>();
		final ByteArrayOutputStream toReader = new ByteArrayOutputStream();

		Link() {
			super(null, true);
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			try {
				byte[] chunk = fromReader.take();
				System.arraycopy(chunk, 0, buffer, 0, chunk.length);
				return chunk.length;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void write(byte[] buffer) {
			toReader.write(buffer, 0, buffer.length);
		}

		@Override
		public void close() {
		}

		/**
		 * Left empty so no message loop runs; the test calls handleMessage itself for each frame
		 * the ReadThread assembles.
		 */
		@Override
		public void run() {
		}
	}

	@Test(timeout = 5000)
	public void splitFrameIsJoinedAckedAndQueuedWhileBadLrcIsNakedAndDropped() throws Exception {
		Link link = new Link();
		link.writeThread = new WriteThread(link, null);
		ReadThread readThread = new ReadThread(link, null);
		readThread.start();

		byte[] info = new ApduCommand(true, 2, '1', '5', '1', 3, 0).data;
		// The frame is six bytes, its LRC being '1'^'5'^'1'^0x03 = 0x36, and it is cut after its
		// third byte; the leading 0x55 sits before the STX and is not kept, as the equality below
		// shows.
		link.fromReader.add(new byte[] { 0x55, info[0], info[1], info[2] });
		// The second frame's last byte, 0x7F, is not its LRC, which would be '9'^0x03 = 0x3A, so
		// that frame must be refused.
		link.fromReader.add(new byte[] { info[3], info[4], info[5], 2, '9', 3, 0x7F });

		ApduCommand first = readThread.takeMessage();
		assertArrayEquals(info, first.data);
		link.handleMessage(first);
		link.handleMessage(readThread.takeMessage());
		readThread.interrupt();

		// 6 and 21 are ASCII ACK and NAK, one per frame in arrival order.
		assertArrayEquals(new byte[] { 6, 21 }, link.toReader.toByteArray());
		assertEquals(first, link.receiveMessage(0));
		assertNull(link.receiveMessage(0));
	}

	@Test(timeout = 20000)
	public void frameTheReaderNeverAcknowledgesIsSentThreeTimesThenGivenUp() throws Exception {
		Link link = new Link();
		link.writeThread = new WriteThread(link, null);
		byte[] status = new ApduCommand(true, 2, '1', '5', '1', 3, 0).data;

		assertNull(link.sendMessage(new ApduCommand(status)));
		ByteArrayOutputStream thrice = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			thrice.write(status);
		}
		assertArrayEquals(thrice.toByteArray(), link.toReader.toByteArray());
	}
}
