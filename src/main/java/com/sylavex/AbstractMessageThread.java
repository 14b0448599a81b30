package com.sylavex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Abstraction handling message sending and acknowledgments
 *
 */
public abstract class AbstractMessageThread extends Thread {

	protected String label;
	
	//UUID used for the Bluetooth RFCOMM connection (serial port profile)
	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	ReadThread readThread;
	WriteThread writeThread;
	Logger logger;
	/**
	 * Filled by handleMessage with acknowledged data frames and drained by receiveMessage.
	 */
	private List<ApduCommand> inMessages = Collections.synchronizedList(new ArrayList<ApduCommand>());
	/**
	 * Holds the one-byte frames that sendMessage waits for, guarded by ackLock.
	 */
	private List<ApduCommand> ackMessages = Collections.synchronizedList(new ArrayList<ApduCommand>());
	private Object ackLock = new Object();
	private final Object sendLock = new Object();

	boolean activeMode;

	private short ackRetries = 0;
	/**
	 * Up to 3 waits of 3000 ms, so sendMessage can block about 9 s for an acknowledgement.
	 */
	private static long ackTimeoutMillis = 3000, maxAckRetries = 3;

	private int ackMode = AckMode.ACK;
	
	/**
	 * Cycles 0, 1, 2 in toggle mode.
	 */
	private volatile int toggleCounter = 0;

	protected volatile boolean sendPending = false;
	
	//indicates if the terminal has been connected to successfully
	public volatile boolean connected = false;
	//indicates if the card reader is turned off
	public volatile boolean readerOff = false;
	//status text of the connection (e.g. current attempt)
	public String statusText = null;


	public AbstractMessageThread(Logger logger,  boolean isActive) {
		super();
		this.logger = logger;
		this.activeMode = isActive;
	}

	/**
	 * Constructs the ACK to send after receiving data
	 * @param incomingMsg
	 * @return the acknowledgement frame depending on the ack mode, null if none must be sent
	 */
	private ApduCommand buildAcknowledgement(ApduCommand incomingMsg) {
		ApduCommand ackMsg;
		if (incomingMsg.isChecksumValid()) {
			// ackMode - 1 must fall in 0..4, the size of stateMap. An entry holding 5 or 0 reaches
			// the default case and acknowledges with FRAME_6.
			switch (AckStateMap.stateMap[ackMode - 1]) {
			case 1:
			    ackMsg = ApduCommand.FRAME_21;
				break;
			case 2:
			    ackMsg = new ApduCommand(false, new int[] { 2 });
				break;
			case 3:
				// no acknowledgement is sent
				ackMsg = null;
				break;
			case 4:
				// toggle mode: FRAME_6 only every third frame
				if (toggleCounter == 2) {
					toggleCounter = 0;
				    ackMsg = ApduCommand.FRAME_6;
				} else {
					toggleCounter++;
				    ackMsg = ApduCommand.FRAME_21;
				}
				break;
			default:
			    ackMsg = ApduCommand.FRAME_6;
				break;
			}
		} else {
			// Invalid checksum
		    ackMsg = ApduCommand.FRAME_21;
		}
		return ackMsg;
	}

	/**
	 * @param mode one of the AckMode values
	 */
	private void setAckMode(int mode) {
		ackMode = mode;
	}
	

	/**
	 * Send message to the reader via port sender
	 * @param outMsg message to send
	 * @return Acknowledgment, null if no acknowledgment was received or expected
	 */
	public final Byte sendMessage(ApduCommand outMsg) {
		synchronized (sendLock) {
			// Senders are serialised on sendLock. The connection wait holds this, the monitor of
			// the notify in run(); wait() releases it until a connection is made.
			ackRetries = 0;
			ackMessages.clear();

			synchronized (this) {
				if (writeThread == null) {
					// No connection
					sendPending = true;
					try {
						this.wait();
					} catch (InterruptedException e) {
						throw sneakyThrow(e);
					}
				}
			}

			write(outMsg);

			// One-byte frames are acknowledgements themselves and get no wait.
			if (outMsg.length() > 1) {
				ApduCommand ackMsg;
				synchronized (ackLock) {
					// The frame is resent after rounds 1 and 2 when nothing or a frame other than
					// FRAME_6 arrived, so it goes out at most 3 times. In round 3 any frame that has
					// arrived is returned.
					while (ackRetries < maxAckRetries) {
						ackRetries++;
						if (ackMessages.isEmpty()) {
							try {
								ackLock.wait(ackTimeoutMillis);
							} catch (InterruptedException e) {
								throw sneakyThrow(e);
							}
						}
						if (ackMessages.isEmpty()) {
							if (ackMessages.isEmpty() && ackRetries < maxAckRetries) {
								write(outMsg);
							}
						} else {
							ackMsg = ackMessages.get(0);
							if (!ApduCommand.FRAME_6.equals(ackMsg) && ackRetries < maxAckRetries) {
								ackMessages.remove(0);
								write(outMsg);
							} else {
								break;
							}
						}
					}
					if (!ackMessages.isEmpty()) {
						ackMsg = ackMessages.remove(0);
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> Acquitment Message received : " + ackMsg.data[0]);
						Byte acquitment = Byte.valueOf(ackMsg.data[0]);
						// For ack byte 21 a close frame is sent. Whatever arrives within one more
						// timeout is discarded before returning.
						if (acquitment.byteValue() == 21) {
							// Send Close acquitment
							write(FrameBuilder.buildCloseFrame());
							try {
								ackLock.wait(ackTimeoutMillis);
								ackMessages.clear();
							} catch (InterruptedException e) {
								throw sneakyThrow(e);
							}

						}
						return acquitment;
					}

					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("[TYClient] >> No Acquitment received after 3 retries.");
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Writes a frame for sendMessage, which declares no IOException: a failed write escapes
	 * unchecked.
	 */
	private void write(ApduCommand outMsg) {
		try {
			writeThread.writeMessage(outMsg);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Receive a message from the reader
	 * @param timeout Time to wait for a message (0: no wait, -1: wait until a message arrives)
	 * @return a message received by the PostMate (inMessages is filled by handleMessage)
	 */
	public final synchronized ApduCommand receiveMessage(long timeout) {

		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> receivePostMateMessage()... (inMessage size = " + this.inMessages.size() + ")");

		// 0 means no wait and -1 waits without limit. The wait is not repeated: if the list is
		// still empty on waking, null is returned.
		if (this.inMessages.isEmpty() && timeout != 0) {
			// Wait for an incoming message
			try {
				if (timeout == -1) {
					this.wait();
				} else {
					this.wait(timeout);
				}
			} catch (InterruptedException e) {
				throw sneakyThrow(e);
			}
		}
		if (this.inMessages.isEmpty()) {
			// No message was received, return null result
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info(String.format(Locale.getDefault(), ">>> No message read in the elapsed time of %d ms", timeout));
			return null;
		}
		ApduCommand msg = this.inMessages.remove(0);
		if (msg == null) {
			close();
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("Detected null message");
		}

		return msg;
	}

	protected final void handleMessage(ApduCommand inMsg) throws IOException {

		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Complete Message Received : "+TerminalFrameParser.toReadableString(inMsg.data, inMsg.length()));
			logger.info("Complete Message Received : "+HexCodec.encode(inMsg.data));
		}

		// Don't manage ACK frames here but treat all other messages
		if (inMsg.length() > 1) {
			ApduCommand ackMsg = buildAcknowledgement(inMsg);
			if (ackMsg != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> Sending Acquitment : "+TerminalFrameParser.toReadableString(ackMsg.data, ackMsg.length()));
				writeThread.writeMessage(ackMsg);
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("[TYClient] >> Discarding Acquitment");
			}
			// Identity comparison works because buildAcknowledgement returns the shared FRAME_6
			// constant. Frames acknowledged any other way are never queued.
			if (inMsg.isChecksumValid() && ackMsg == ApduCommand.FRAME_6) {
				// Notify waiting threads that a new message is available
				synchronized (this) {
					inMessages.add(inMsg);
					this.notify();
				}
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
				    logger.info("Discarding incorrect Message");
				}
			}
		} else {
			synchronized (ackLock) {
				ackMessages.add(inMsg);
				ackLock.notify();
			}
		}
	}

	public abstract void close();

	@Override
	public abstract void run();

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so the checked exception escapes
		// without a throws clause. The return type lets callers write "throw".
		throw (T) thrown;
	}
}
