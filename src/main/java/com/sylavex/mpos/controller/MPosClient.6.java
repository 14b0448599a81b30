package com.sylavex.mpos.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BluetoothClientThread;
import com.sylavex.BluetoothConnector;
import com.sylavex.BufferingLogger;
import com.sylavex.FrameBuilder;
import com.sylavex.NepClientExtended;
import com.sylavex.TerminalAppContext;
import com.sylavex.TerminalFrameParser;
import com.sylavex.UsbClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient
		extends NepClientExtended
{

	private static final Logger logger = BufferingLogger.instance;
	private static final boolean debugEnabled = false;

	private UsbDevice usbDevice;
	private BluetoothDevice bluetoothDevice;
	private boolean bluetoothDisabled = false;

	private AbstractMessageThread cardReader;
	private static final boolean traceEnabled = false;
	private static final boolean debug = false;

	private String clientId;
	private String currentTransactionId;
	private String merchantId;
	private String terminalId;
	/**
	 * Filled from the status reply's data field; getNormalizedVersion reads it as the reader
	 * version string.
	 */
	private String cardType;

	/**
	 * Holds the chosen reader name and outlives a single connect call.
	 */
	private String pendingMessage = null;
	private boolean onlineMode = false;
	private boolean displayPending = false;
	private boolean cardExpired;


	private boolean connect(ConnectedTerminal connectedTerminal, boolean isAutoConnection) {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Init Bluetooth connection...");
		}
		try {

			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth...", MessageCode.POSMATE_CONNECTION);
			uiCallback.postUIRequest(uiRequest);

			BluetoothAdapter bluetoothAdapter = null;
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception e) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				}
				e.printStackTrace();
				// The second attempt runs after preparing a Looper on this thread. Looper.prepare
				// throws if the thread already has one; that escapes to the outer catch and
				// connect returns false.
				Looper.prepare();
				try {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				} catch (Exception ex) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
					}
					ex.printStackTrace();
				}
			}



			if (bluetoothAdapter == null) {
				//The device doesn't support Bluetooth
				return false;
			}

			if (!bluetoothAdapter.isEnabled()) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Bluetooth not activated...");
					bluetoothDisabled = true;
				}
				return false;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Bluetooth activated.");
				}

			}


			//From here bluetooth device is activated.

			bluetoothDevice = null;

			final List<String> cardReaders = BluetoothConnector.listCardReaders(logger, bluetoothAdapter);

			if (connectedTerminal != null) {
				if ((connectedTerminal != null) &&
						(connectedTerminal.getConnectivity() == Connectivity.BT)) {
					if (connectedTerminal.getLabel() != null) {
						// A BT terminal label preselects the reader by name and skips the
						// selection menu below.
						pendingMessage = connectedTerminal.getLabel();
					}
				}
			}

			// Branch order matters. With several bonded readers and no stored name, the reader is
			// picked or asked for. With none bonded, pairing is offered even if a name is stored.
			// Otherwise (one reader, or several with a name already set) the stored name is looked
			// up, and that name is null when there is one reader and no terminal label.
			if ((cardReaders.size() > 1) && (pendingMessage == null)) {
				if (isAutoConnection) {
					// Automatic connection never asks the user; it takes the first bonded reader
					// listed.
					pendingMessage = cardReaders.get(0);
				} else {
					String[] cardReadersArray = new String[cardReaders.size()];
					int i = 0;
					for (String element : cardReaders) cardReadersArray[i++] = element;
					uiRequest = new UIRequest(ActionType.MENU, "Choix du lecteur de carte :", 120000L, false, cardReadersArray, MessageCode.MULTIPLE_CARD_READERS);
					pendingMessage = uiCallback.postUIRequest(uiRequest);
				}

				if (pendingMessage != null && !pendingMessage.isEmpty()) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected " + pendingMessage);
					}
					bluetoothDevice = BluetoothConnector.findBondedDevice(logger, pendingMessage);
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User did not select a bounded card reader.");
					}
				}
			} else if (cardReaders.size() <= 0) {
				if (this.onlineMode && (!isAutoConnection)) {
					String[] choiceArray = new String[2];
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						choiceArray[0] = "NON"; //The Android SDK must be at least KitKat (API 19)
						choiceArray[1] = "OUI";
						uiRequest = new UIRequest(ActionType.QUESTION, "Lancer une procédure d'association Bluetooth ?", 120000L, false, choiceArray, MessageCode.BT_DISCOVERY);
						String choice = uiCallback.postUIRequest(uiRequest);
						if (choice != null && !choice.isEmpty()) {
							if (choice.equalsIgnoreCase(choiceArray[1])) { //OUI
								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("User selected the Bluetooth discovery");
								}
								// Pairing sets bluetoothDevice, which the bond check below picks
								// up in the same call.
								pairBluetoothDevice(false);
							} else {
								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("User did not select the Bluetooth discovery.");
								}
							}
						} else {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.info("User did not select the Bluetooth discovery.");
							}
						}
					}
				}
			} else if (cardReaders.size() == 1 || pendingMessage != null) {
				bluetoothDevice = BluetoothConnector.findBondedDevice(logger, pendingMessage);
			}

			if ((bluetoothDevice != null) &&
					(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
				uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth...", MessageCode.POSMATE_CONNECTION);
				uiCallback.postUIRequest(uiRequest);
				startBluetoothThread();
				String prevStatusText = "";
				// There is no time limit. The loop ends only when the reader thread sets connected
				// or readerOff, polling every 500 ms.
				while (true) {
					if (cardReader.connected) {
						break;
					} else if (cardReader.readerOff) {
						break;
					}
					try {
						Thread.sleep(500L);
					} catch (InterruptedException localInterruptedException3) {
						localInterruptedException3.printStackTrace();
					}
					// The UI is told only when the thread's status text changes (ignoring case),
					// so it isn't re-posted every 500 ms.
					if (!prevStatusText.equalsIgnoreCase(cardReader.statusText)) {
						prevStatusText = cardReader.statusText;
						uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth... " + prevStatusText, MessageCode.POSMATE_CONNECTION);
						uiCallback.postUIRequest(uiRequest);
					}
				}

				if (cardReader.connected) {
					readReaderInfo(false);
					// The init frame is sent only to 2.x/4.x readers whose version matches none of
					// the listed prefixes.
					if (shouldDeactivateAutoConnect()) {
						sendInitCommand();
					}
					return true;
				}
			}
			if (isAutoConnection) {
				return false;
			}

			String[] choiceArray = new String[3];
			choiceArray[0] = "Essayer de nouveau";
			choiceArray[1] = "Sortir";
			choiceArray[2] = "Associer un nouveau lecteur";
			String[] choiceArray2 = new String[2];
			choiceArray2[0] = "Essayer de nouveau";
			choiceArray2[1] = "Sortir";
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (this.onlineMode)) {
				uiRequest = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray, MessageCode.BT_ERROR_DIALOG);
			} else {
				uiRequest = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray2, MessageCode.BT_ERROR_DIALOG);
			}
			String choice;
			if (((choice = uiCallback.postUIRequest(uiRequest)) != null) && (!choice.isEmpty())) {
				// Answers are matched against choiceArray even when choiceArray2 was shown. The
				// first two labels are identical in both arrays, so retry and exit still match.
				if (choice.equalsIgnoreCase(choiceArray[2])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the Bluetooth discovery of a new device");
					}
					pairBluetoothDevice(false);

					if ((bluetoothDevice != null) &&
							(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
						uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur...", MessageCode.POSMATE_CONNECTION);
						uiCallback.postUIRequest(uiRequest);
						startBluetoothThread();
						String prevStatusText = "";
						while (true) {
							if (cardReader.connected) {
								break;
							} else if (cardReader.readerOff) {
								break;
							}
							try {
								Thread.sleep(500L);
							} catch (InterruptedException localInterruptedException4) {
								localInterruptedException4.printStackTrace();
							}
							if (!prevStatusText.equalsIgnoreCase(cardReader.statusText)) {
								prevStatusText = cardReader.statusText;
								uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth - " + prevStatusText, MessageCode.POSMATE_CONNECTION);
								uiCallback.postUIRequest(uiRequest);
							}
						}

						if (cardReader.connected) {
							readReaderInfo(false);
							if (shouldDeactivateAutoConnect()) {
								sendInitCommand();
							}
							return true;
						}
					}
				} else if (choice.equalsIgnoreCase(choiceArray[0])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the retry");
					}
					// The retry drops connectedTerminal, but pendingMessage is kept, so the
					// previously chosen reader name is reused.
					return connectTerminal(null, isAutoConnection);
				} else {
					// Clearing the name lets the next connect ask again for a reader instead of
					// reusing the last choice.
					pendingMessage = null;
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User chose to abort!");
					}
				}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("No answer from the user!");
			}
			return false;
		} catch (Exception localException2) {
			localException2.printStackTrace();
		}
		return false;
	}


	private void pairBluetoothDevice(boolean qrCode) {
		if (qrCode) {
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Association Bluetooth en cours...\nScanner le QR code du terminal.", MessageCode.BT_PAIRING_QR_CODE_MODE);
			uiCallback.postUIRequest(uiRequest);
			String key = null;
			String[] bArray = new String[1];
			bArray[0] = "VALIDER";
			uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "Saisi de la MAC adress du lecteur :", 60000L, false, bArray, MessageCode.BT_DISCOVERY_QR_CODE_ENTRY);
			String keyEntry;
			if ((keyEntry = uiCallback.postUIRequest(uiRequest)) != null) {
				key = keyEntry;
				if (!keyEntry.isEmpty()) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("MAC address key entry: " + keyEntry);
					}
					// An entry of the form "VALIDER;<address>" carries the address after the separator
					String[] split = keyEntry.split(";");
					if ((split.length > 1) &&
							(split[0].equalsIgnoreCase(bArray[0]))) {
						// Without the "VALIDER;" prefix the whole entry is used as the address.
						key = split[1];
					}
				} else if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("MAC address key entry: is null or empty");
					}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("MAC address key entry: is null or empty");
				}
			if ((key != null) && (!key.isEmpty())) {
				BluetoothConnector bluetoothConnector = new BluetoothConnector();
				bluetoothDevice = bluetoothConnector.discoverDevice(logger, context, key);
			}

		} else {
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
					"Association Bluetooth en cours...\n" +
							"Appuyez 3 secondes sur Valider du lecteur.", MessageCode.BT_PAIRING);
			uiCallback.postUIRequest(uiRequest);
			BluetoothConnector bluetoothConnector = new BluetoothConnector();
			// A null key asks for discovery without a given address.
			bluetoothDevice = bluetoothConnector.discoverDevice(logger, context, null);
		}

		try {
			// Waits 3 s after discovery before reading the bond state of the device found.
			Thread.sleep(3000L);
		} catch (InterruptedException localInterruptedException1) {
			localInterruptedException1.printStackTrace();
		}

		if ((bluetoothDevice == null) ||
				(bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
			String[] choiceArray = new String[2];
			choiceArray[0] = "Essayer de nouveau";
			choiceArray[1] = "Sortir";
			final UIRequest uiRequest = new UIRequest(ActionType.MENU, "L'association Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray, MessageCode.BT_PAIRING_ERROR_DIALOG);
			String choice;
			if (((choice = uiCallback.postUIRequest(uiRequest)) != null) && (!choice.isEmpty())) {
				if (choice.equalsIgnoreCase(choiceArray[0])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the retry.");
					}
					// Each retry nests a further call, and the failure menu comes back until the
					// device bonds or the user leaves.
					pairBluetoothDevice(qrCode);
				} else if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("User selected to Abort!");
				}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("No user choice!");
			}
		}
	}
















	private void readReaderInfo(boolean isMagicMessageNeeded) {
		try {
			if (isMagicMessageNeeded) {
				try {
					// The close frame goes first. Its reply is read and discarded after an
					// acknowledge; any failure is only logged.
					Byte ack = cardReader.sendMessage(FrameBuilder.buildCloseFrame());
					if ((ack != null) && (ack.byteValue() == 6)) {
						cardReader.receiveMessage(1000L);
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Stand-By acke received.");
						}
					}
				} catch (Exception localException) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Can't send magic message!");
					}
				}
			}
			// The reply byte 6 is what every exchange in this class treats as the acknowledge.
			Byte ack = cardReader.sendMessage(FrameBuilder.buildStatusRequest(1));
			if ((ack != null) && (ack.byteValue() == 6)) {
				ApduCommand frame1;
				// With no status reply within 10 s, the reader is sent to stand-by and the fields
				// keep their earlier values.
				if ((frame1 = cardReader.receiveMessage(10000L)) == null) {
					sendStandBy();
					return;
				}
				String messageCode;
				// Only message code 15 is accepted as the status reply.
				if (!(messageCode = TerminalFrameParser.getMessageCode(frame1)).equalsIgnoreCase(Integer.toString(15))) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Unexpected message received from the card reader");
					}
					return;
				}
				// If a parser call throws, the fields assigned before it keep their new values and
				// the rest keep their old ones.
				try {
					terminalId = TerminalFrameParser.getTerminalNumber(frame1);
					cardType = TerminalFrameParser.getDataField(frame1);
					clientId = TerminalFrameParser.getSerialNumber(frame1);
					merchantId = TerminalFrameParser.getFourCharField(frame1);
					currentTransactionId = TerminalFrameParser.getLabelField(frame1);
				} catch (Exception localException2) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Unable to extract an information from GetInformation");
					}
				}

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Serial Number : " + terminalId);
					logger.info("Version : " + cardType);
					logger.info("Config KSN : " + clientId);
					logger.info("Pre-serial number : " + merchantId);
					logger.info("FW version : " + currentTransactionId);
					return;
				}
			} else {
				if (logger == null || !logger.isLoggable(Level.ALL)) return;logger.severe("No acknowledge received from the card reader");
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Never returns null; returns "" when no version is known. Example: "T4.0.44" becomes
	 * "4.0.44", and only one leading "t" is removed.
	 */
	private String getNormalizedVersion() {
		String version = cardType;
		if (version == null) {
			return "";
		}
		String ver = version.toLowerCase(Locale.getDefault());
		if (ver.startsWith("t")) {
			ver = ver.substring(1);
		}
		return ver;
	}

	private boolean shouldDeactivateAutoConnect() {
		String common = getNormalizedVersion();
		if ((common == null) || (common.isEmpty())) {
			return false;
		}
		// Matching is by prefix, so "2.30.44b" is caught by "2.30.44", and "4.0.8" also catches
		// "4.0.80". Only 2.x and 4.x versions that match no prefix return true.
		if ((common.startsWith("2.")) || (common.startsWith("4."))) {
			if (common.startsWith("2.30.36")) {
				return false;
			}
			if (common.startsWith("2.30.37")) {
				return false;
			}
			if (common.startsWith("2.30.38")) {
				return false;
			}
			if (common.startsWith("2.30.39")) {
				return false;
			}
			if (common.startsWith("2.30.41")) {
				return false;
			}
			if (common.startsWith("2.30.43")) {
				return false;
			}
			if (common.startsWith("2.30.44")) {
				return false;
			}
			if (common.startsWith("2.30.45")) {
				return false;
			}
			if (common.startsWith("2.30.46")) {
				return false;
			}
			if (common.startsWith("2.30.47")) {
				return false;
			}
			if (common.startsWith("2.30.48")) {
				return false;
			}
			if (common.startsWith("2.30.49")) {
				return false;
			}
			if (common.startsWith("2.30.4a")) {
				return false;
			}
			if (common.startsWith("2.30.4b")) {
				return false;
			}
			if (common.startsWith("2.30.4c")) {
				return false;
			}
			if (common.startsWith("2.30.4d")) {
				return false;
			}
			if (common.startsWith("2.30.4f")) {
				return false;
			}
			if (common.startsWith("2.30.50")) {
				return false;
			}
			if (common.startsWith("2.30.53")) {
				return false;
			}
			if (common.startsWith("4.0.8")) {
				return false;
			}
			if (common.startsWith("4.0.10")) {
				return false;
			}
			if (common.startsWith("4.0.11")) {
				return false;
			}
			if (common.startsWith("4.0.13")) {
				return false;
			}
			if (common.startsWith("4.0.15")) {
				return false;
			}
			if (common.startsWith("4.0.21")) {
				return false;
			}
			if (common.startsWith("4.0.22")) {
				return false;
			}
			if (common.startsWith("4.0.24")) {
				return false;
			}
			if (common.startsWith("4.0.25")) {
				return false;
			}
			if (common.startsWith("4.0.26")) {
				return false;
			}
			if (common.startsWith("4.0.27")) {
				return false;
			}
			if (common.startsWith("4.0.34")) {
				return false;
			}
			if (common.startsWith("4.0.35")) {
				return false;
			}
			if (common.startsWith("4.0.36")) {
				return false;
			}
			if (common.startsWith("4.0.39")) {
				return false;
			}
			if (common.startsWith("4.0.40")) {
				return false;
			}
			if (common.startsWith("4.0.41")) {
				return false;
			}
			if (common.startsWith("4.0.42")) {
				return false;
			}
			if (common.startsWith("4.0.43")) {
				return false;
			}
			if (common.startsWith("4.0.44")) {
				return false;
			}
			if (common.startsWith("4.0.45")) {
				return false;
			}
			if (common.startsWith("4.0.46")) {
				return false;
			}
			if (common.startsWith("4.0.47")) {
				return false;
			}
			if (common.startsWith("4.0.48")) {
				return false;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Deactivate auto-connect for Android devices");
			}
			return true;
		}
		return false;
	}

	private void sendInitCommand() {
		try {
			// Frame sent to deactivate the reader's auto-connect
			StringBuilder sb = new StringBuilder();
			sb.append('\002');
			// StringBuilder.append(int) adds the decimal text, so this puts the two characters '1'
			// and '6' into the frame, not one byte of value 16. The full frame is 0x02 '1' '6' '1'
			// '0' 0x03 0x0C.
			sb.append(16);
			sb.append('1');

			sb.append("0");

			sb.append('\003');
			sb.append((char) Integer.parseInt("0c", 16));
			byte[] frame = sb.toString().getBytes();
			Byte ack = cardReader.sendMessage(new ApduCommand(true, frame));
			if ((ack != null) && (ack.byteValue() == 6)) {
				ApduCommand frame1;
				// The reply, if any, is read within 10 s and then discarded.
				if ((frame1 = cardReader.receiveMessage(10000L)) == null) {
					return;
				}
				return;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("No acknowledge received from the card reader");
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private boolean isVersionCompatible()
	{
		String common = getNormalizedVersion();
		if ((common == null) || (common.isEmpty())) {
			return false;
		}
		if (common.startsWith("2.")) {
			// Unlike shouldDeactivateAutoConnect, this list matches whole strings. "2.30.48" is
			// therefore not listed here while "2.30.48o" is, and the two lists are not the same.
			if ((common.contentEquals("2.30.36")) || (common.contentEquals("2.30.37"))
					|| (common.contentEquals("2.30.38")) || (common.contentEquals("2.30.39"))
					|| (common.contentEquals("2.30.41")) || (common.contentEquals("2.30.43"))
					|| (common.contentEquals("2.30.44")) || (common.contentEquals("2.30.44b"))
					|| (common.contentEquals("2.30.44c")) || (common.contentEquals("2.30.45"))
					|| (common.contentEquals("2.30.46")) || (common.contentEquals("2.30.47"))
					|| (common.contentEquals("2.30.48o")) || (common.contentEquals("2.30.49"))
					|| (common.contentEquals("2.30.4a")) || (common.contentEquals("2.30.4b"))
					|| (common.contentEquals("2.30.4c")) || (common.contentEquals("2.30.4d"))
					|| (common.contentEquals("2.30.4f")) || (common.contentEquals("2.30.50"))
					|| (common.contentEquals("2.30.53")) || (common.contentEquals("2.30.53a"))
					|| (common.contentEquals("2.30.53b"))) {
				return false;
			}
			return true;
		}
		if (!common.startsWith("4.")) {
			return false;
		}
		if ((common.contentEquals("4.0.8")) || (common.contentEquals("4.0.10"))
				|| (common.contentEquals("4.0.11")) || (common.contentEquals("4.0.13"))
				|| (common.contentEquals("4.0.15")) || (common.contentEquals("4.0.21"))
				|| (common.contentEquals("4.0.22")) || (common.contentEquals("4.0.24"))
				|| (common.contentEquals("4.0.25")) || (common.contentEquals("4.0.26"))
				|| (common.contentEquals("4.0.27")) || (common.contentEquals("4.0.34a"))
				|| (common.contentEquals("4.0.34f")) || (common.contentEquals("4.0.34g"))
				|| (common.contentEquals("4.0.35")) || (common.contentEquals("4.0.36"))
				|| (common.contentEquals("4.0.39")) || (common.contentEquals("4.0.40"))
				|| (common.contentEquals("4.0.40a")) || (common.contentEquals("4.0.40a1"))
				|| (common.contentEquals("4.0.40b")) || (common.contentEquals("4.0.41"))
				|| (common.contentEquals("4.0.41a")) || (common.contentEquals("4.0.41b"))
				|| (common.contentEquals("4.0.42")) || (common.contentEquals("4.0.43")))
		{
			return false;
		}
		return true;
	}

	private void startBluetoothThread()
	{
		// The previous reader thread is closed first so two threads never hold the reader.
		if (cardReader != null) {
			cardReader.close();
		}
		// bluetoothDevice must be non-null here; callers check its bond state first.
		cardReader = new BluetoothClientThread(bluetoothDevice.getName(), bluetoothDevice, logger, true);

		cardReader.start();
	}

	private void startUsbThread(UsbManager usbManager) {
		if (cardReader != null) {
			cardReader.close();
		}
		// usbDevice must be set before this call.
		cardReader = new UsbClient("Lecteur-10000052", usbDevice, usbManager, logger, true);

		cardReader.start();
	}


	private boolean initLevel2(TerminalAppContext terminalAppContext, TransactionRequest transactionRequest) {
		try {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Merchant country code : " + terminalAppContext.emvTagIndex);
			}

			// The user name, when non-empty, is sent instead of the merchant name.
			String merchantName = (terminalAppContext.userName != null) && (!terminalAppContext.userName.isEmpty()) ?
					terminalAppContext.userName : terminalAppContext.merchantName;
			Byte ack = cardReader.sendMessage(FrameBuilder.buildLoginRequest(terminalAppContext, terminalAppContext.terminalSerialNumber, merchantName, transactionRequest.getCurrency().getNumericalCode(), transactionRequest.getCurrency().getFraction(), nepwebClient.listener.sourceVersion, terminalAppContext.contactlessEnabled, terminalAppContext.emvTagIndex));
			if ((ack == null) || (ack.byteValue() != 6)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Level2initialization acknowledge not received");
				}
				return false;
			}
			ApduCommand frame;
			if ((frame = cardReader.receiveMessage(5000L)) == null) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Level2initialization response not received");
				}
				return false;
			}
			String msgCodeStr = TerminalFrameParser.getMessageCode(frame);

			// A non-numeric code throws, and the catch below turns that into false.
			int msgCode = Integer.parseInt(msgCodeStr);
			// Code 12 is the login reply. One other message is tolerated and discarded, then one
			// more reply is awaited for 5 s.
			if (msgCode == 12) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Level2initialization response received.");
				}
				return true;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("An unexpected message has been received: " + msgCode + ". This message is discarded.");
			}
			frame = cardReader.receiveMessage(5000L);
			// If this second wait returns nothing, the resulting exception also ends in false.
			msgCodeStr = TerminalFrameParser.getMessageCode(frame);
			msgCode = Integer.parseInt(msgCodeStr);
			if (msgCode != 12) {
				return false;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Level2initialization response received.");
			}
			return true;
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
			return false;
		}
	}

}
