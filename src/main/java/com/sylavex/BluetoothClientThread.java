/*
 * Keeps one Bluetooth RFCOMM link to a card reader open and feeds its frames to
 * AbstractMessageThread. run loops until interrupted: it opens a socket, starts a fresh ReadThread
 * and WriteThread given this object, wakes a sender parked for lack of a connection, then passes
 * each frame from readThread to handleMessage. A closed stream or write failure calls close, which
 * nulls socket, streams and workers, and the loop reconnects. Repeated connect failures trigger
 * one adapter power cycle, then the loop gives up and sets readerOff.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connect to a bluetooth card reader in "active" mode (The client connects to the server) or "passive" mode (the client is seen as a server by the reader)
 * Message sending and receiving is set by the abstract class AbstractMessageThread
 * 
 * 
 **/
public final class BluetoothClientThread extends AbstractMessageThread implements ByteStream {

	/**
	 * Non-null means a link is open; run only creates a socket when this is null, and close resets
	 * it so the next pass reconnects.
	 */
	private BluetoothSocket socket;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private BluetoothServerSocket serverSocket;
	private BluetoothDevice device;
	private static volatile boolean adapterRestarting = false; //if the adapter needs to be turned off and on, we avoid duplicating the restart with this Boolean

	private static String LOG_PREFIX = "[BT THREAD] ";

	/**
	 * @param label : Identifies thread (ex: Terminal1), not stored
	 * @param device : Bluetooth device of the card reader
	 * @param logger : logger used for traces, may be null
	 * @param isActive : not used, the thread always runs in active mode (Client)
	 */
	public BluetoothClientThread(String label, BluetoothDevice device, Logger logger, boolean isActive) {
		super(logger, true);
		this.device = device;
	}

	/**
	 * Synchronized on this, the monitor that sendMessage and receiveMessage wait on. Releases
	 * streams, worker threads, socket and server socket in that order, nulling each; an
	 * IOException is logged and the later steps still run. With writeThread null, a later
	 * sendMessage sets sendPending and waits until run reconnects.
	 */
	@Override
	public final synchronized void close() {
		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + LOG_PREFIX + "Closing Connections...");

		try {
			if (inputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Closing InputStream...");
				inputStream.close();
				inputStream = null;
			}

		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + LOG_PREFIX + "Unable to close InputStream "
						+ e.getMessage());
		}

		try {
			if (outputStream != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Closing OutputStream...");
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}

		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + LOG_PREFIX + "Unable to close OutputStream "
						+ e.getMessage());
		}

		if (readThread != null && readThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + LOG_PREFIX + "Closing read thread...");
			// The worker is interrupted, not joined; the field is cleared at once.
			readThread.interrupt();
			readThread = null;
		}
		if (writeThread != null && writeThread.isAlive()) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + LOG_PREFIX + "Closing write thread...");
			writeThread.interrupt();
			writeThread = null;
		}

		try {
			if (socket != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Closing socket...");
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + LOG_PREFIX + "Unable to close socket "
						+ e.getMessage());
		}

		try {
			if (serverSocket != null) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Closing server socket...");
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
		}
	}

	/**
	 * Looks up createRfcommSocket(int) by reflection and calls it with 1 instead of using the
	 * UUID; IllegalAccessException or InvocationTargetException is logged and null returned.
	 */
	private synchronized BluetoothSocket createReflectiveSocket(BluetoothDevice device) {
		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> Using Reflection method to create socket...");
		BluetoothSocket result = null;
		Method method = null;
		try {
			method = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		}
		try {
			result = (BluetoothSocket) method.invoke(device, new Object[] { 1 });
		} catch (IllegalAccessException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates an RFCOMM socket for the service record of uuid, the inherited serial-port UUID;
	 * connecting is left to run.
	 */
	private synchronized BluetoothSocket createServiceSocket(UUID uuid) throws IOException {
		BluetoothSocket result;
		return result = device.createRfcommSocketToServiceRecord(uuid);
	}

	@Override
	public final void run() {
		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + LOG_PREFIX
					+ "**************** RUN START ***********************");

		// attempts counts tries since the last reset; adapterResets records whether the one reset
		// has happened.
		int attempts = 0, adapterResets = 0;

		connected = false;
		readerOff = false;

		try {
			while (!isInterrupted()) {

				// Another instance is power-cycling the adapter, so this thread closes and ends
				// instead of connecting meanwhile.
				if (adapterRestarting) {
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("[TYClient] >> restarting BT adapter");
					break;
				}

				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Creating socket on UUID = " + uuid);
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("[TYClient] >> " + LOG_PREFIX + "Device name = " + device.getName());
				try {
					if (socket == null) {

						// Active (client) mode
						if (activeMode) {

							// Trace: passes 1 to 3 fail; pass 4 sees attempts 4, restarts the
							// adapter, resets attempts to 0 and still tries; passes 5 and 6 fail;
							// pass 7 sees attempts 3, sets readerOff and interrupts, and its
							// connect is the last try, so seven tries in all.
							attempts++;
							statusText = "Essai " + Integer.toString(attempts);

							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + LOG_PREFIX
										+ "Try standard connection method...");

							//After 3 failed attempts to connect, restart the Bluetooth adapter once.
							if (attempts > 3 && adapterResets == 0) {
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> "
											+ LOG_PREFIX
											+ "Failed to open the Bluetooth connection after 3 retries --> restart the Bluetooth adapter!");

								attempts = 0;
								adapterResets = 1;

								// Blocks this thread for about 10 s; the connection attempt
								// follows on this same pass unless the thread was interrupted.
								restartBluetoothAdapter();
								if (isInterrupted()) {
									break;
								}
							}

							//If 2 failed attempts occur after the adapter has restarted, the reader is probably turned off; stop trying.
							else if (attempts > 2 && adapterResets != 0){
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> "
											+ LOG_PREFIX
											+ "The card reader is paired but it is probably off. Stop trying to connect.");

								// interrupt only sets this thread's flag, so the connect below
								// still runs. If it fails, the sleep after close throws
								// InterruptedException; if it succeeds, the inner loop is skipped
								// and the link is closed when the outer loop ends.
								readerOff = true;
								interrupt();
							}

							socket = createServiceSocket(uuid);
							if (null != socket) {
								// Blocks until connected or throws IOException, handled below by
								// close and a one-second pause.
								socket.connect();
								if (logger != null && logger.isLoggable(Level.ALL))
									logger.info("[TYClient] >> " + LOG_PREFIX
											+ "Connection established in active mode");
								connected = true;
							} else {
								throw new IOException("Error during socket initialization.");
							}

						}
						// Passive (server) mode
						else {
							// Registers a service record under uuid and blocks in accept until the
							// reader connects here.
							serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
									"PostMate Simulator", uuid);
							socket = serverSocket.accept();
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + LOG_PREFIX
										+ "Connection established in passive mode");
						}
					}

					if (socket != null) {
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + LOG_PREFIX
									+ "Socket is not null, create communication threads");
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + LOG_PREFIX + "Getting streams...");
						// Set before the workers start, because read and write below go straight
						// to these streams.
						outputStream = socket.getOutputStream();
						inputStream = socket.getInputStream();

						if (readThread != null) {
							readThread.interrupt();
						}
						if (writeThread != null) {
							writeThread.interrupt();
						}
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + LOG_PREFIX + "Creating threads...");
						readThread = new ReadThread(this, logger);
						writeThread = new WriteThread(this, logger);

						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + LOG_PREFIX + "Starting threads...");
						readThread.start();
						writeThread.start();

						// Send any pending message
						if (sendPending) {
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + LOG_PREFIX
										+ "sendMessageWaiting => send message...");
							// writeThread is already assigned, so the woken sender can write;
							// notify wakes one thread waiting on this monitor, where sendMessage
							// parks when writeThread was null.
							sendPending = false;
							synchronized (this) {
								this.notify();
							}
						}
					}
				} catch (IOException e) {
					// Closing nulls the socket, so after the one-second pause the next pass builds
					// a new one.
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("[TYClient] >> " + LOG_PREFIX + "Can't open socket connection : "
								+ e.getMessage());
					this.close();
					Thread.sleep(1000);
					continue;
				}

				// Message received
				while (!isInterrupted()) {
					try {
						// Incoming message, take it
						ApduCommand message = readThread.takeMessage();
						// A null frame is taken as end of stream: close, pause one second, and
						// return to the outer loop to reconnect.
						if (message == null) {
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("[TYClient] >> " + LOG_PREFIX
										+ "Null message, stream has been closed.");
							this.close();
							Thread.sleep(1000);
							break;
						} else {
							// Frames longer than one byte are acknowledged and queued for
							// receiveMessage; single-byte frames go to a waiting sendMessage.
							handleMessage(message);
						}
					} catch (IOException e) {
						// Raised for example by a failed acknowledgement write; the outer loop
						// then reconnects at once, with no pause.
						if (logger != null && logger.isLoggable(Level.ALL))
							logger.info("[TYClient] >> " + e.getMessage());
						e.printStackTrace();
						this.close();
						break;
					}
				}
			}
			this.close();
		} catch (InterruptedException e) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> InterruptedException - Thread interrupted");
			this.close();
		} catch (Exception e) {
			// Any other exception, unchecked ones included, ends run instead of retrying.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> Exception - " + e.getMessage());
			e.printStackTrace();
			this.close();
		}
		if (logger != null && logger.isLoggable(Level.ALL))
			logger.info("[TYClient] >> " + LOG_PREFIX
					+ "**************** RUN END ***********************");
	}

	/**
	 * Powers the default adapter off and on, blocking about ten seconds, with adapterRestarting
	 * set so other instances stop. If no adapter is found nothing happens, though run has already
	 * reset attempts.
	 */
	private void restartBluetoothAdapter(){

		BluetoothAdapter btAdapter = null;

		try {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception ex) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
			}
			ex.printStackTrace();

			Looper.prepare();
			try {
				btAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception ex2) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				}
				ex2.printStackTrace();
			}
		}

		if(btAdapter != null){
			adapterRestarting = true;
			statusText = "Redémarrage BT";

			/*turn off then on the Bluetooth adapter, waiting 5 seconds after each step*/
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> TURNING OFF Bluetooth adapter....");
			btAdapter.disable();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restoring the flag makes the next sleep throw at once, so enable still runs
				// without the wait, and run then sees isInterrupted.
				Thread.currentThread().interrupt();
			}
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("[TYClient] >> TURNING ON Bluetooth adapter....");
			btAdapter.enable();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

			// Cleared before returning, so this instance's own loop does not break on it.
			adapterRestarting = false;
		}
	}


	/**
	 * Delegates to the socket input stream set in run and nulled by close.
	 */
	@Override
	public final int read(byte[] buffer) throws IOException {
		return inputStream.read(buffer);
	}

	@Override
	public final void write(byte[] buffer) throws IOException {
		outputStream.write(buffer);
	}

}
