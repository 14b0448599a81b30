package com.sylavex.mpos.controller;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BufferingLogger;
import com.sylavex.ByteBitSet;
import com.sylavex.FrameBuilder;
import com.sylavex.HexCodec;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.PaymentTypes;
import com.sylavex.TerminalFrameParser;
import com.sylavex.TlvData;
import com.sylavex.TlvElement;
import com.sylavex.TransactionDecision;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {

	/** Get revision **/
	private static String revisionSuffix = "-REV20443";
	/*
	 * **************************************************************************
	 * ************************************************************************
	 * Constantes
	 * *************************************************************************
	 * *************************************************************************
	 */

	private static final Logger logger = BufferingLogger.instance;
	private static final boolean traceEnabled = false;
	private static final boolean debug = false;

	/*
	 * **************************************************************************
	 * ************************************************************************
	 * Données membres
	 * *************************************************************************
	 * *************************************************************************
	 */

	private AbstractMessageThread cardReader;

	private BluetoothDevice bluetoothDevice;
	private UsbDevice usbDevice;

	/** Sylavex **/
	private String terminalId;
	private String merchantId;
	private String cardType;
	private String clientId;
	private boolean initialized = false;
	private boolean cardExpired;
	private boolean cardNotYetValid;


	private String pendingMessage = null;

	private boolean paused;

	private boolean differedDebitBlocked;
	private LoadBalancingAlgorithm loadBalancing;


	/** Risk Management **/
	private static byte[] defaultTacDenial = null;
	private static byte[] lastTsi = null;

	private boolean featureEnabled = false;


	/*
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------------------------------
	 * Méthodes de décisons
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------------------------------
	 */

	private static ArrayList<TlvElement> parseSupplementary2(ApduCommand apduCommand, ArrayList<String> listOfTags, PaymentTransaction paymentTransaction) {
		if (apduCommand == null || listOfTags == null) {
			return null;
		}

		String localTs = null;	
		String bit63 = null;
		String cardData = null;
		int cvmlistTransctCount = -1;
		int offset = 4;
		final ArrayList<TlvElement> tlvList = new ArrayList<TlvElement>();
		final int stopPos = apduCommand.data.length - 38;
		int currentTag;
		/* tags */
		final int TAG_89 = 0x89; /* Code d'autorisation émetteur */
		final int TAG_95 = 0x95;	// TVR

		int datalength;
		for (final String tagString : listOfTags) {
			if (offset <= stopPos) {
				final TlvElement tlv = new TlvElement();
				if (tagString.length() == 2 || tagString.length() == 6) {
					currentTag = Integer.parseInt(tagString, 16);
				} else if (tagString.length() == 4) {
					if (tagString.charAt(2) == '0' && tagString.charAt(3) == '0') {
						currentTag = Integer.parseInt(tagString.substring(0, 2), 16);
					} else {
						currentTag = Integer.parseInt(tagString, 16);
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Problem in parseSupplementary: 2");
					}
					break;
				}
				tlv.tag = currentTag;

				// values are separated by the FS character (0x1C)
				datalength = 0;
				while (offset + datalength < stopPos && apduCommand.data[offset + datalength] != 28) {
					datalength++;
				}

				switch (currentTag) {
				case 0x8A:
				case 0x50:
				case 0x5F2D:
				case 0x9F12:
				case 0x9F4E:
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					break;
				case TAG_89:
					if (datalength == 0) {
						if (paymentTransaction.cryptogram != null && !paymentTransaction.cryptogram.isEmpty()) {
							tlv.value = paymentTransaction.cryptogram.getBytes();
							tlv.length = tlv.value.length;
						}

					} else if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Problem in parseSupplementary: 89");
					}
					break;
				case TAG_95: // TVR
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no TVR");
						}
					} else {
						if (datalength != 10) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for TVR");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					if (tlv.length == 5) {	
						paymentTransaction.tvr = tlv.value;
					}
					break;
				case 0x9B: // TSI
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no TSI");
						}
					} else {
						if (datalength != 4) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for TSI");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					lastTsi = tlv.value;
					break;
				case 0xD6: {
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					// two parts separated by the US character (0x1F)
					final String text = new String(tlv.value);
					final int separator = text.indexOf(0x1F);
					if (separator > 0) {
						final String firstPart = text.substring(0, separator);
						final String secondPart = text.substring(separator + 1);
						final TlvData partsTlv = new TlvData();
						partsTlv.addHex(14672737, secondPart);
						partsTlv.addHex(14672738, firstPart);
						final TlvElement el = new TlvElement();
						el.tag = -2064071;
						el.value = HexCodec.decode(partsTlv.toString());
						el.length = el.value.length;
						paymentTransaction.supplementaryTlv = el;
					}
					break;
				}
				case 0xD7: {
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					// two parts separated by the US character (0x1F)
					final String text = new String(tlv.value);
					final int separator = text.indexOf(0x1F);
					if (separator > 0) {
						localTs = text.substring(0, separator);
						bit63 = text.substring(separator + 1);
					} else {
						localTs = text;
					}
					break;
				}
				case 0xD8:
					if (datalength > 0) {
						tlv.length = datalength;
						tlv.value = new byte[tlv.length];
						System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
						try {
							cvmlistTransctCount = Integer.parseInt(new String(tlv.value));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 0xD9:
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					cardData = new String(tlv.value);
					break;
				case 0x5F28:
				case 0x5F2A:
				case 0x5F30:
				case 0x9F1A:
				case 0x9F3B:
				case 0x9F3C:
				case 0x9F41:
				case 0x9F42:
				case 0x9FAA:
					if (datalength % 2 == 1) {
						final byte[] data = new byte[datalength + 1];
						data[0] = 0x30;
						System.arraycopy(apduCommand.data, offset, data, 1, datalength);
						tlv.value = HexCodec.decode(data);
						tlv.length = tlv.value.length;
					} else {
						tlv.length = datalength / 2;
						tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					}
					break;
				case 0x9F0E: // IAC denial
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no IAC DENIAL");
						}
					} else {
						if (datalength != 10) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for IAC DENIAL");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					defaultTacDenial = tlv.value;
					break;
				default:
					if (datalength % 2 == 1) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Problem in parseSupplementary: " + String.format("%X", tlv.tag));
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					break;
				}

				if (tlv.length == 0) {
					tlv.value = null;
				}

				for (int i = 0; i < tlv.length; i++) {
					tlv.value[i] = (byte) tlv.value[i];
				}

				if (currentTag != 0xD6 && currentTag != 0xD7 && currentTag != 0xD8 && currentTag != 0xD9) {
					tlvList.add(tlv);
				}
				offset += datalength + 1;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Problem in parseSupplementary: 1");
				}
			}
		}

		if (localTs != null && cvmlistTransctCount > 0) {
			if (bit63 == null) {
				// take the 20 bytes that end two bytes before the end of the frame
				final byte[] tail = new byte[20];
				System.arraycopy(apduCommand.data, apduCommand.data.length - 22, tail, 0, 20);
				bit63 = new String(tail);
			}
			final TlvData bit63Tlv = new TlvData();
			bit63Tlv.addHex(14672737, bit63);
			bit63Tlv.addHex(14672738, localTs);
			bit63Tlv.addLong(14672483, cvmlistTransctCount);
			final TlvElement el = new TlvElement();
			el.tag = 16769892;
			el.value = HexCodec.decode(bit63Tlv.toString());
			el.length = el.value.length;
			paymentTransaction.terminalTlv = el;
		}
		paymentTransaction.cardData = cardData;
		return tlvList;
	}



	/*
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------ STAND BY
	 * ------------------------------------------------
	 * ------------------------------------------------------------------------
	 */
	private void sendStandBy() {
		try {
			Byte response = cardReader.sendMessage(FrameBuilder.buildCloseFrame());
			if (response != null && response == 6) {
				final ApduCommand standByAPDU = cardReader.receiveMessage(5000L);
				if (standByAPDU == null) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Stand-By response not received");
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("Stand-By response received.");
					}
				}
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Stand-By acknowledge not received");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * ---------------------------------------- FILE DOWNLOAD
	 * ----------------------------------------
	 * ------------------------------------------------------------------------
	 */

	/**
	 * Download file to the card reader
	 *
	 * @param fileName
	 *            - The name of the file to be downloaded.
	 * @param fileType
	 *            - The size of the file announced to the card reader.
	 */
	private void downloadFile(String fileName, int fileType, int packetNumber /* not used */, XPDERequest request, int downloadData) {

		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Downloading file " + fileName + "...");
		}
		long fileSize = fileType;
		try {
			Byte response = cardReader.sendMessage(new ApduCommand(true, (new StringBuilder().append('\u0002')
					.append(62).append(1).append(fileName).append('\u001c')
					.append(fileSize).append('\u001c').append('\u0003')
					.append('\f').toString()).getBytes()));
			if (response != null && response == 6) {
				ApduCommand commandAPDU = null;
				while (commandAPDU == null) {
					commandAPDU = cardReader.receiveMessage(30000L);
					final String rx = TerminalFrameParser.getMessageCode(commandAPDU);
					if (Integer.parseInt(rx) == 62) {
						sendFileData((int) fileSize, commandAPDU, downloadData);
					} else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("An unexpected message has been received "
									+ Integer.parseInt(rx) + ". The message is discarded.");
						}

						commandAPDU = cardReader.receiveMessage(30000L);
						final String reRx = TerminalFrameParser.getMessageCode(commandAPDU);
						if (Integer.parseInt(reRx) == 62) {
							sendFileData((int) fileSize, commandAPDU, downloadData);
						} else {
							throw new Exception("Unexpected card reader message received...");
						}
					}
				}
			} else {
				throw new Exception("File Download response not received");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendFileData(int filesize, ApduCommand commandAPDU, int dataType) {

		byte downloadedData[] = null;
		byte macAddress[] = null;

		int result = TerminalFrameParser.getCodeDigit(commandAPDU);
		try {
			switch (result) {
			case 0: {
				if (clientId == null) {
					clientId = "";
				}
				if (clientId != null) {
					if (dataType == 1) {	// AID file
						if (nepwebClient.listener.emvIccAidData == null){
							throw new Exception("AID file is empty.");
						}
						downloadedData = nepwebClient.listener.emvIccAidData;
						if (nepwebClient.listener.emvIccAidString != null){
							macAddress = nepwebClient.listener.emvIccAidString.getBytes();
						}

					} else if (dataType == 2) {	// Terminal Key file
						if(nepwebClient.listener.emvIccKeyData == null){
							throw new Exception("Key file is empty");
						}
						downloadedData = nepwebClient.listener.emvIccKeyData;
						if (nepwebClient.listener.emvIccKeyString != null) {
							macAddress = nepwebClient.listener.emvIccKeyString.getBytes();
						}

					} else if (dataType == 4) {	// Contactless file
						if(nepwebClient.listener.emvCtlData == null){
							throw new Exception("Contactless file is empty");
						}
						downloadedData = nepwebClient.listener.emvCtlData;
						if (nepwebClient.listener.emvCtlString != null){
							macAddress = nepwebClient.listener.emvCtlString.getBytes();
						}

					} else if (dataType == 3) {	// Boot file
						if(nepwebClient.listener.sectionData == null){
							throw new Exception("Boot file is empty");
						}
						downloadedData = nepwebClient.listener.sectionData;
						if (nepwebClient.listener.storeName != null) {
							macAddress = nepwebClient.listener.storeName.getBytes();
						}

					} else if (dataType == 5) {	// Terminal Config file
						if(nepwebClient.listener.terminalConfigData == null){
							throw new Exception("Terminal config file is empty");
						}
						downloadedData = nepwebClient.listener.terminalConfigData;
						if (nepwebClient.listener.terminalConfigString != null){
							macAddress = nepwebClient.listener.terminalConfigString.getBytes();
						}
					}else if (dataType == 6) {	// Firmware file
						if(nepwebClient.listener.extraData == null){
							throw new Exception("Firmware file is empty");
						}
						downloadedData = nepwebClient.listener.extraData;
						if (nepwebClient.listener.extraLabel != null){
							macAddress = nepwebClient.listener.extraLabel.getBytes();
						}
					}
				}

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("File size sent: "+filesize);
					logger.info("Real file size: "+downloadedData.length);
					logger.info("File MAC: "+macAddress);
				}
				int p = 0;
				byte temp[];
				boolean packetReceived = false;
				boolean lastPacket = false;
				while (p < downloadedData.length) {
					if (downloadedData.length - p <= 1024) {
						temp = new byte[downloadedData.length - p];
						packetReceived = true;
					} else {
						temp = new byte[1024];
					}
					System.arraycopy(downloadedData, p, temp, 0, temp.length);
					p = p + temp.length;

					Byte response = cardReader.sendMessage(
							FrameBuilder.buildChecksummedFrame(temp, filesize, !lastPacket, packetReceived, macAddress));
					lastPacket = true;
					if (response != null) {
						if (response == 6) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.info("Downloading file: ACK received");
							}
						} else if (response == 21) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("Downloading file: NAK received");
							}
						}

						if (packetReceived) {
							commandAPDU = cardReader.receiveMessage(30000L);
							switch (TerminalFrameParser.getCodeDigit(commandAPDU)) {
							case 2:
								if (logger != null
										&& logger.isLoggable(Level.ALL)) {
									logger.info("Downloading file:" +
											" file received OK");
								}
								break;
							case 3:
								throw new Exception("Unable to save file (during communication)");
							case 4:
								throw new Exception("Unable to rename / move file");
							case 5:
								throw new Exception("No data received / timeout");
							case 6:
								throw new Exception("Bad CRC on file");
							default:
								throw new Exception("Unknown result in File Download block response");
							}
						}
					} else {
						throw new Exception("Problem during the file download, ACK on message block not received.");
					}
				}
				break;
			}
			case 1:
				throw new Exception("Not enough drive space");
			default:
				throw new Exception("Unknown result in File Download response: "+ result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * --------------------------------------- RESET CARD READER
	 * ---------------------------------------
	 * ------------------------------------------------------------------------
	 */
	private void restartCardReader() {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Restarting the card reader...");
		}
		try {
			final Byte response = cardReader.sendMessage(new ApduCommand(true, 0x02, 0x31, 0x34, 0x31, 0x03, 0));
			if (response != null && response == 6) {
				final ApduCommand standByAPDU = cardReader.receiveMessage(5000L);
				if (standByAPDU == null) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Restart response not received");
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("Restart response received.");
					}
				}
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Restart acknowledge not received");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
		}
	}



	private void analyzeOpenTransactionResponse2(PaymentTransaction transaction, UICallback callback) {
		if (transaction != null) {
			boolean clientApproval; 
			final ByteBitSet flags = transaction.getRiskFlags();
			if (flags != null && flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_ALLOWED)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "TRANSACTION_NOT_ALLOWED");
				}

				UIRequest request;
				request = new UIRequest(ActionType.QUESTION, "TYPE TRANS REFUS", 30000L, false, new String[] { "VALIDER" }, MessageCode.TRANSACTION_TYPE_DECLINED);
				callback.postUIRequest(request);

			} else if (flags != null && flags.isFlagSet(TransactionDecision.UNKNOWN_CURRENCY)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "UNKNOWN_CURRENCY 1658");
				}
				UIRequest request;
				request = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", 30000L, false, new String[] { "VALIDER" }, MessageCode.CURRENCY_DECLINED);		
				callback.postUIRequest(request);
			} else if (transaction.paymentType == PaymentTypes.DIFFERED_DEBIT && transaction.contactlessSupported && !differedDebitBlocked) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "DIFFERED DEBIT");
				}
				UIRequest confirm = new UIRequest(ActionType.QUESTION, "DEBIT DIFFERE ?", 60000L, false, new String[] { "ANNULER", "VALIDER"  }, MessageCode.DIFERRED_DEBIT);
				String response = callback.postUIRequest(confirm);
				if (response != null && response.equalsIgnoreCase("VALIDER")) {
					clientApproval = true;
					transaction.approvalPending = clientApproval;
				}
			}
		}
	}
}
