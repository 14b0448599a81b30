package com.sylavex.mpos.controller;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.BufferingLogger;
import com.sylavex.HexCodec;
import com.sylavex.TransactionDecision;
import com.sylavex.AbstractMessageThread;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.ApduCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {

	private static final boolean debug = false;
	private static final Logger logger = BufferingLogger.instance;
	private static String version = "2.0.7-a";

	// The card reader entry point
	private AbstractMessageThread cardReader;
	private UsbDevice usbDevice;

	// The card reader is not connected initially
	private boolean cardReaderConnected = false;

	// Merchant credentials
	private boolean initialized = false;

	// End of the transaction
	private boolean busy;
	private boolean cardRemoved;
	private boolean cardInserted;

	private boolean busy2;

	// Card validity checking
	private boolean cardExpired;
	private boolean cardNotYetValid;

	private boolean bluetoothDisabled = false;

	private String pendingMessage = null;

	// Server connection issues
	private boolean paused;

	private boolean differedDebitBlocked;

	// AID management
	private boolean aidUnknown;

	private boolean allowBluetooth = false;

	private String cardType;

	private boolean displayPending = false;

	// Default validation label
	private final String[] validateLabels = { "VALIDER" };

	/**
	 * Runs one transaction request from start to a single transactionEnded call on every path
	 * except CLOSURE, which is handed to dispatchRequest. Duplicate, hardware report and last
	 * transaction only talk to the server or the local file. Every other type sends a start frame
	 * to the card reader and loops on terminal messages.
	 */
	private void processTransactionRequest3(TransactionRequest request) {

		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Processing transaction request...");
		}

		// merchantCopy is static, so it is written on every request to stop the previous request's
		// choice carrying over. A null Boolean counts as false.
		if (request.printAcceptedMerchantTicket != null && request.printAcceptedMerchantTicket ||
				request.printRefusedMerchantTicket != null && request.printRefusedMerchantTicket) {
			XpdeRequestBuilder.merchantCopy = true;
		}
		else {
			XpdeRequestBuilder.merchantCopy = false;
		}

		boolean isIOFailed = false;
		PaymentTransaction transactionContext = null;

		// No ongoing end of a transaction
		busy = false;
		cardRemoved = false;

		differedDebitBlocked = false;

		// The AID of the card is known
		aidUnknown = false;

		cardInserted = false;

		busy2 = false;
		cardExpired = false;
		cardNotYetValid = false;

		// Not paused initially
		paused = false;

		// cc0145 marks the update-required stop and cr0190 the missing reader connection. With no
		// transaction context, they choose the error codes sent at the end.
		boolean cc0145 = false;
		boolean cr0190 = false;

		// We make sure that we have a proper card reader connection
		if (!cardReaderConnected) {
			cardReaderConnected = connect(null, allowBluetooth);
		} else if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("The card reader connection should already be opened...");
		}

		if (cardReaderConnected && cardType != null && !cardType.isEmpty()) {

			// A reader reporting one of these versions cannot transact. The request ends through
			// the null-context branch with SYS_UPDATE_NEEDED.
			if (cardType.contentEquals("t3.2.42") || cardType.contentEquals("t3.2.45") || cardType.contentEquals("t3.2.45b")
					|| cardType.contentEquals("t3.2.46") || cardType.contentEquals("t3.2.47") || cardType.contentEquals("t3.2.48")
					|| cardType.contentEquals("t3.3.46") || cardType.contentEquals("t3.3.47") || cardType.contentEquals("t3.3.48")
					|| cardType.contentEquals("t3.3.48b") || cardType.contentEquals("t3.3.48d") || cardType.contentEquals("t3.3.48e")
					|| cardType.contentEquals("3.2.48b") || cardType.contentEquals("3.3.48b") || cardType.contentEquals("3.3.48d")
					|| cardType.contentEquals("3.3.48e") || cardType.contentEquals("3.4.49")
			) {
				UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "Vous devez procéder à la mise à jour du terminal pour effectuer une transaction.", 30000L, false, validateLabels, MessageCode.TERMINAL_UPDATE_REQUIRED);
				uiController.postUIRequest(uiRequest);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("The card reader fapi version must be updated!");
				}
				isIOFailed = true;
				cc0145 = true;
			}

		} else {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("The card reader connection has not been established!");
			}
			isIOFailed = true;
			cr0190 = true;
		}

		boolean regionalDesk;
		// The prompt result replaces isIOFailed rather than adding to it. A true return stops both
		// the server-only paths and the card path.
		if (nepwebClient.listener.storeMap.size() > 1) {
			regionalDesk = askReservationReference2();
			isIOFailed = regionalDesk;
		}

		// Perform duplicate
		if (initialized && nepwebClient != null && !isIOFailed) {

			if (request.getType() == TransactionType.DUPLICATE) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Duplicate request...");
				}

				// Display message
				UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Demande de duplicata...", MessageCode.REPRINT_CALL);
				uiController.postUIRequest(uiRequest);

				PaymentTransaction transactionContext1 = new PaymentTransaction();

				// We need to ask for a STAN
				if (nepwebClient.listener.chipEnabled) {
					// The reply is expected as "label;value". The value is kept only when the
					// first token is VALIDER, in any case: "VALIDER;123456" gives offlineApproval
					// "123456". A cancelled or empty entry still sends the reprint request,
					// without it.
					String[] options = new String[2];
					options[0] = "ANNULER";
					options[1] = "VALIDER";
					UIRequest request0 = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, options, MessageCode.STAN_KEY_ENTRY);
					String keyRead = uiController.postUIRequest(request0);
					if (keyRead != null && !keyRead.isEmpty()) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("STAN key entry: " + keyRead);
						}
						String[] tokens = keyRead.split(";");
						if (tokens.length > 1 && tokens[0].equalsIgnoreCase(options[1])) {
							String stan = tokens[1];
							transactionContext1.offlineApproval = stan;
						}
					}
					else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("STAN key entry: is null or empty");
						}
					}
				}

				try {
					transactionContext1.setDuplicateResponse3(callWebMethod2(XpdeRequestBuilder.createReprintLastRequest(nepwebClient.listener, transactionContext1)));
				} catch (Exception e) {
					e.printStackTrace();
					isIOFailed = true;
				}

				if (!isIOFailed) {
					TransactionResponse transactionResponse = buildTransactionResponse(transactionContext1);
					uiController.transactionEnded(transactionResponse);
				} else {
					uiController.transactionEnded(errorResponseForCode(4));
				}

				return;
			}

			// Perform hardware report
			else if (request.getType() == TransactionType.HARDWARE_REPORT) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Hardware report request...");
				}

				// Display message
				UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Demande de rapport matériel...", MessageCode.HARDWARE_REPORT_CALL);
				uiController.postUIRequest(uiRequest);

				PaymentTransaction transactionContext1 = new PaymentTransaction();

				try {
					transactionContext1.setPrintOutputResponse(callWebMethod2(XpdeRequestBuilder.createHardwareReportRequest(nepwebClient.listener)));
				} catch (Exception e) {
					e.printStackTrace();
					isIOFailed = true;
				}

				if (!isIOFailed) {
					TransactionResponse transactionResponse = buildTransactionResponse(transactionContext1);
					uiController.transactionEnded(transactionResponse);
				} else {
					uiController.transactionEnded(errorResponseForCode(4));
				}

				return;
			}

			// Last transaction
			else if (request.getType() == TransactionType.LAST_TRANSACTION) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Last transaction...");
				}

				try {
					// This file is written only after a successful card transaction and deleted
					// when a new one starts. A missing file therefore means no finished
					// transaction since the last start, and is reported as SYS_UNKNOWN.
					FileInputStream fis = new FileInputStream(new File(context.getFilesDir(), "lastTransactionWithTicket.dat"));
					ObjectInputStream is = new ObjectInputStream(fis);
					TransactionResponse transactionResponse = (TransactionResponse) is.readObject();
					if (transactionResponse == null) {
						List<Integer> codes = new ArrayList<>();
						codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
						uiController.transactionEnded(errorResponse(codes));
						return;
					}
					else {
						// Check
						if (request.getMerchantTransactionId() != null && !request.getMerchantTransactionId().equals(transactionResponse.getMerchantTransactionId())) {
							List<Integer> codes = new ArrayList<>();
							codes.add(ExtendedResult.SYS_REFUSED.getCode());
							uiController.transactionEnded(errorResponse(codes));
							return;
						}

						if (request.getPrivateData() != null && !request.getPrivateData().equals(transactionResponse.getPrivateData())) {
							List<Integer> codes = new ArrayList<>();
							codes.add(ExtendedResult.SYS_REFUSED.getCode());
							uiController.transactionEnded(errorResponse(codes));
							return;
						}
					}
					uiController.transactionEnded(transactionResponse);
				} catch (FileNotFoundException e) {
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
					uiController.transactionEnded(errorResponse(codes));
				} catch (Exception e) {
					logger.info("Exception while retrieving Last transaction...");
					e.printStackTrace();
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
					uiController.transactionEnded(errorResponse(codes));
				}

				return;
			}

			// Perform closure
			else if (request.getType() == TransactionType.CLOSURE) {
				// Closure returns here, so none of the card-reader steps or result reporting below
				// run for it.
				dispatchRequest(request);
				return;
			}
		}

		// The merchant credentials are valid and the card reader connection is opened
		if (cardReaderConnected && initialized && nepwebClient != null && !isIOFailed &&
				request.getType() != TransactionType.HARDWARE_REPORT && request.getType() != TransactionType.DUPLICATE && request.getType() != TransactionType.LAST_TRANSACTION) {

			// We initiate a level 2 link
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Lancement encaissement...", MessageCode.LEVEL_2_INITIALIZATION);
			// Reached only when initialized, connected, the server client exists and no earlier
			// step failed. Any other case falls through to the null-context error branch.
			uiController.postUIRequest(uiRequest);

			try {

				// Delete last transaction from device
				if (context != null) {
					// The old ticket goes before the new transaction starts, so LAST_TRANSACTION
					// cannot return it if this one fails. File.delete also returns false when the
					// file is absent, so the log line is expected after a run that saved nothing.
					File file = new File(context.getFilesDir(), "lastTransactionWithTicket.dat");
					boolean deleted = file.delete();
					if (!deleted) {
						logger.severe("processTransactionRequest() last transaction from device was not deleted correctly");
					}
				}

				// Discarding pending messages
				discardPendingMessages(true);

				// A failed level 2 initialization logs off and ends with code 105 before any frame
				// reaches the reader.
				boolean initLevel2Done = initializeLevel2(nepwebClient.listener, request);
				if (!initLevel2Done) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("processTransactionRequest() level2 initialization failed ");
					}
					logoff();
					uiController.transactionEnded(errorResponseForCode(105));
					return;
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("processTransactionRequest() level2 initialization successfull ");
					}
				}

				// We send a format message to the card reader

				int nepType = 0;

				// Type codes used in the start frame and the transaction context: DEBIT 1, CREDIT
				// 2, VOID 3, CAPTURE 5, DEBIT3xCB 6, VOID3xCB 7. Any other type stays 0.
				if (request.getType() == TransactionType.DEBIT) {
					nepType = 1;
				}

				if (request.getType() == TransactionType.CREDIT) {
					nepType = 2;
				}

				if (request.getType() == TransactionType.VOID) {
					nepType = 3;
				}

				if (request.getType() == TransactionType.CAPTURE) {
					nepType = 5;
				}

				if (request.getType() == TransactionType.DEBIT3xCB) {
					nepType = 6;
				}

				if (request.getType() == TransactionType.VOID3xCB) {
					nepType = 7;
				}

				// Checks the merchant transaction ID against the POS transaction ID mode:
				// "0" no check, "1" / "2" size limits when an ID is given, "3" generated ID

				boolean ok = true;

				String posTrsIdMode = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMode");
				if (posTrsIdMode != null && !posTrsIdMode.isEmpty()) {
					try {
						String minValue = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMinSize");
						String maxValue = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMaxSize");

						switch (posTrsIdMode) {
							case "0":
								// ok
								break;
							case "1":
							case "2":
								// Mode 1 accepts a missing ID and mode 2 rejects it. The size
								// flags are parsed only when an ID is given. A missing or
								// non-numeric size throws, which the catch below turns into a
								// rejection. With sizes 4 and 12, "ABC" is rejected.
								if (request.getMerchantTransactionId() == null || request.getMerchantTransactionId().isEmpty()) {
									if (posTrsIdMode.contentEquals("1")) {
										ok = true;
									} else {
										ok = false;
									}
								} else {
									int minSize = Integer.parseInt(minValue);
									int maxSize = Integer.parseInt(maxValue);
									if (request.getMerchantTransactionId().length() < minSize || request.getMerchantTransactionId().length() > maxSize) {
										ok = false;
									}
								}
								break;
							case "3":
								// Mode 3 overwrites any ID the caller supplied.
								String instance = HexCodec.generate(maxValue, "n");
								request.setMerchantTransactionId(instance);
								break;
							default:
								BufferingLogger.instance.severe("Unexpected POS transaction ID mode: " + posTrsIdMode);
								ok = false;
								break;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						BufferingLogger.instance.severe("Failed to check POS transaction ID!");
						ok = false;
					}
				}

				if (!ok) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Wrong merchant transaction ID!");
					}
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.InvalidMerchantTransactionID.getCode());
					uiController.transactionEnded(errorResponse(codes));
					return;
				}

				// Tips
				if (request.getTipsAmount() != null) {

					// Incompatible with negative amounts
					ok = true;
					// Zero tips are allowed on any type. A negative amount, or non-zero tips on
					// anything but DEBIT, ends with code 7.
					if (request.getTipsAmount() < 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Wrong tips amount!");
						}
						ok = false;
					}

					// Incompatible with other transaction types
					if (request.getTipsAmount() != 0 && request.getType() != TransactionType.DEBIT) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Wrong transaction type with tips!");
						}
						ok = false;
					}

					// Error
					if (!ok) {
						List<Integer> codes = new ArrayList<>(1);
						codes.add(7);
						uiController.transactionEnded(errorResponse(codes));
						return;
					}

					// Add to the total amount
					long amountWithTips = request.getAmount() + request.getTipsAmount();
					request.setAmount(amountWithTips);
				}

				try {

					long amount = request.getAmount();

					int nepTypeLocal = nepType;

					boolean timestamp = false;

					String posIdentifier = nepwebClient.listener.posIdentifier;

					// The timestamped frame needs a reader version starting 2. or 4. (with or
					// without a leading t), outside the listed prefixes, and a non-empty tag list.
					// Only debit, credit and void keep it.
					if ((
									(posIdentifier.startsWith("t2.") || posIdentifier.startsWith("2.")) ||
											(posIdentifier.startsWith("t4.") || posIdentifier.startsWith("4."))
							) && (
							!posIdentifier.startsWith("t2.30.43") && !posIdentifier.startsWith("2.30.43") && !posIdentifier.startsWith("t2.30.44") && !posIdentifier.startsWith("2.30.44") &&
									!posIdentifier.startsWith("t4.0.27") && !posIdentifier.startsWith("4.0.27") && !posIdentifier.startsWith("t4.0.34") && !posIdentifier.startsWith("4.0.34")
					) &&
							(nepwebClient.listener.transactionTags != null) &&
							(!nepwebClient.listener.transactionTags.isEmpty())) {
						timestamp = true;
					}

					if (nepType != 1 && nepType != 2 && nepType != 3) {
						timestamp = false;
					}

					// Frame layout: STX, "41", '1', a mode digit, "09", an optional dated block,
					// ETX, FF. 41 is an int, so it is appended as the two characters "41". With
					// the chip enabled and no dated block, the text between STX and ETX is
					// "411209".
					StringBuilder sb = new StringBuilder();
					sb.append((char) 2); // STX
					sb.append(41);
					sb.append('1');

					if (nepwebClient.listener.chipEnabled) {
						if (timestamp) {
							sb.append("9");
						}
						else {
							sb.append("2");
						}
					}
					else {
						if (timestamp) {
							sb.append("9");
						}
						else {
							sb.append("3");
						}
					}

					sb.append("09");

					boolean cop = false;

					posIdentifier = nepwebClient.listener.posIdentifier;

					// Prefix matching also excludes longer versions: "2.30.3" rules out 2.30.30 to
					// 2.30.39. This condition ignores the transaction type, so a capture can reach
					// the dated block through it alone.
					if (nepwebClient.listener.cb55Flag &&
							(posIdentifier.startsWith("t2.") || posIdentifier.startsWith("2.")) &&
							(
									!posIdentifier.startsWith("t2.30.3") && !posIdentifier.startsWith("2.30.3") &&
											!posIdentifier.startsWith("t2.30.4") && !posIdentifier.startsWith("2.30.4") &&
											!posIdentifier.startsWith("t2.30.50") && !posIdentifier.startsWith("2.30.50") &&
											!posIdentifier.startsWith("t2.30.53") && !posIdentifier.startsWith("2.30.53") &&
											!posIdentifier.startsWith("t2.30.54") && !posIdentifier.startsWith("2.30.54") &&
											!posIdentifier.startsWith("t2.30.55") && !posIdentifier.startsWith("2.30.55") &&
											!posIdentifier.startsWith("t2.30.56") && !posIdentifier.startsWith("2.30.56") &&
											!posIdentifier.startsWith("t2.30.57") && !posIdentifier.startsWith("2.30.57") &&
											!posIdentifier.startsWith("t2.30.59") && !posIdentifier.startsWith("2.30.59")
							)) {
						cop = true;
					}

					if (timestamp || cop) {
						long currentTime = System.currentTimeMillis();
						// The device clock is shifted by the server time gap and written as 12
						// digits, yyMMddHHmmss.
						Date date = new Date(currentTime + nepwebClient.listener.timeGap);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
						sb.append(simpleDateFormat.format(date));
						sb.append((char)28); //FS

						if (nepTypeLocal == 1) {
							sb.append("00"); // Debit
						}
						else if (nepTypeLocal == 2) {
							sb.append("20"); // Credit
						}
						else if (nepTypeLocal == 3) {
							sb.append("22"); // Void
						} else {
							// Types other than credit and void are coded as a debit. Among those,
							// only a capture or 3xCB type with cop set gets here.
							sb.append("00"); // Debit
						}

						sb.append((char) 28); // FS

						// The amount goes out as plain decimal digits with no separator, for
						// example 1150.
						sb.append(amount);
						sb.append((char)28); // FS
						sb.append("0");
						if (cop) {
							// The reader expects two empty fields before the trailing "2" in this
							// variant.
							sb.append((char) 28);
							sb.append((char) 28);
							sb.append("2");
						}
					}

					sb.append((char) 3); // ETX
					sb.append((char) 12); // FF

					// Every character in the frame is ASCII, so each becomes one byte under the
					// default charset.
					byte[] buffer = sb.toString().getBytes();

					// Sending the start transaction frame
					Byte ack = cardReader.sendMessage(new ApduCommand(true, buffer));

					// 6 is the acknowledgement byte. A missing acknowledgement or an exception
					// here is only logged, and the transaction still enters the message loop.
					if (ack != null && ack.byteValue() == 6) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("StartProcess message sent.");
						}
					} else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("StartProcess message not acknowledged by the card reader");
						}
					}

				} catch (Exception e) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe(e.getMessage());
					}
					e.printStackTrace();
				}

				boolean transactionContextSet = false;

				// Initializing transaction context
				transactionContext = new PaymentTransaction(nepType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), request.getCurrency().getNumericalCode(),
						request.getMerchantTransactionId(), request.getRefMerchantTransactionId(), request.isEnrolCard(), request.getPrivateData(), request.getLastDueDate());

				// Tips
				if (request.getTipsAmount() != null) {
					// maxAmount carries the tips part of the total.
					transactionContext.maxAmount = request.getTipsAmount();
				}

				String reservationReference = request.getReservationId();

				if (reservationReference != null && !reservationReference.isEmpty()) {
					transactionContext.reservationReference = reservationReference;
				}
				else if (reservationReference == null && request.getMerchantTransactionId() != null && request.getMerchantTransactionId().length() == 12 && request.getType() == TransactionType.CAPTURE) {
					logger.warning("processTransactionRequest() Transaction ID used as reservation ID (set reservation ID instead)");
					transactionContext.reservationReference = request.getMerchantTransactionId();
				}

				if (request.isForceCall()) {
					transactionContext.getRiskFlags().add(TransactionDecision.FORCED_ONLINE_MERCHANT);
				}

				// Starting the transaction
				while (!transactionContextSet) {
					transactionContextSet = handleTerminalMessage(request, transactionContext, uiController);
				}

			} catch (Exception e) {

				isIOFailed = true;

				if (transactionContext != null) {
					transactionContext.globalStatus = ResultEnumeration.ERROR.value;
				}

				if (e.getMessage() != null && logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe(e.getMessage());
				}

				try {

					// paused means the server link dropped while the reader is still reachable.
					// Pending frames are drained if the card is still engaged, then the reader is
					// sent to stand-by. Otherwise the reader link is assumed lost and the session
					// is closed.
					if (paused) {

						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Server connection lost, trying to send StandBy to the card reader...");
						}

						if (busy) {
							processIncomingFrames();
						}

						sendStandBy();

					} else {

						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Card reader connection lost, closing connection...");
						}

						logoff();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}

		String globalStatus;

		// We report the transaction result
		if (transactionContext != null) {

			// We get the transaction status
			if (transactionContext.matchIndex != 0) {
				globalStatus = ResultEnumeration.ERROR.value;
			} else if (transactionContext.globalStatus != null && transactionContext.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				try {
					if (transactionContext.completionResponse.responseBody.globalStatus.result == null || !transactionContext.completionResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value)) {
						logger.severe("processTransactionRequest() This refused transaction would have been set accepted by the POS !!!");
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					logger.severe("processTransactionRequest() SUCCESS without completion response !!!" + exception);
				}
				globalStatus = transactionContext.globalStatus;
			} else {
				globalStatus = ResultEnumeration.ERROR.value;
			}

			// We check if there are additional extended result codes
			List<Integer> transactionResultCodes = transactionContext.getExtendedResultCodes();

			// We loop through the extended codes
			if (transactionResultCodes != null && !transactionResultCodes.isEmpty()) {
				for (Integer transactionResultCode : transactionResultCodes) {

					// MAC errors prompt the user. Accepted codes are dropped for voids. The other
					// listed codes clear initialized, which logs off further down.
					if (transactionResultCode.equals(ExtendedResult.SYS_UPDATE_NEEDED.getCode()) ||
							transactionResultCode.equals(ExtendedResult.INCORRECT_PASSWORD.getCode()) ||
							transactionResultCode.equals(ExtendedResult.LOCKED_ACCOUNT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.SESSION_TIMEOUT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AUTHENTICATION_ERROR.getCode()) ||
							transactionResultCode.equals(ExtendedResult.UNKNOWN_ACCOUNT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.NO_ACCESS.getCode()) ||
							transactionResultCode.equals(ExtendedResult.EXPIRED_PASSWORD.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AcceptedOffline.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AcceptedOnline.getCode()) ||
							transactionResultCode.equals(ExtendedResult.MAC_ERROR.getCode())) {

						// We consider the merchant credentials as obsolete and we set initialized to false
						if (transactionResultCode.equals(ExtendedResult.MAC_ERROR.getCode())) {
							uiController.postUIRequest(new UIRequest(ActionType.QUESTION, "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.", 30000L, false, validateLabels, MessageCode.MAC_ERROR));
						} else if (transactionResultCode.equals(ExtendedResult.AcceptedOffline.getCode()) ||
								transactionResultCode.equals(ExtendedResult.AcceptedOnline.getCode())) {

							// In case of void, we remove the accepted offline or the accepted online messages
							if (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) {

								// remove takes an Integer here, so it drops the first equal code
								// rather than an index. The loop keeps iterating the earlier list
								// while the context gets the copy.
								List<Integer> updatedTransactionResultCodes = new ArrayList<>(transactionContext.getExtendedResultCodes());

								// Remove
								updatedTransactionResultCodes.remove(transactionResultCode);

								// Update context
								transactionContext.extendedResultCodes = updatedTransactionResultCodes;

								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("Remove AcceptedOffline or AcceptedOnline from the extended result list.");
								}
							}
						} else {
							initialized = false;
						}
					}
				}
			} else if (transactionContext.getExtendedResultCodes() == null) {
				// A null list is replaced with an empty one before the add calls below.
				transactionContext.setExtendedResultCodesFromStrings(new ArrayList<>());
			}

			// NEPSA_TIMEOUT_ON_COMPLETION
			if (cardInserted) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add NEPSA_TIMEOUT_ON_COMPLETION extended result in the list.");
				// Each of these flags adds both its legacy code and its Sys code.
				transactionContext.getExtendedResultCodes().add(ExtendedResult.NEPSA_TIMEOUT_ON_COMPLETION.getCode());
				transactionContext.getExtendedResultCodes().add(ExtendedResult.Sys_NepsaTimeoutCompletion.getCode());
			}

			if (paused) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add NEPSA_CONNECTION_ERROR extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.NEPSA_CONNECTION_ERROR.getCode());
				transactionContext.getExtendedResultCodes().add(ExtendedResult.Sys_NepsaConnectionError.getCode());
			}

			// In case of card reader connection error
			if (!cardReaderConnected && !transactionContext.getExtendedResultCodes().contains(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode())) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add POSMATE_CONNECTION_ERROR extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			// UserAbort
			if (busy2) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add USER_ABORT extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.UserAbort.getCode());
			}

			// EndOfValidityError
			if (cardExpired) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add endOfValidityError extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.EndOfValidityError.getCode());
			}

			// EffectiveDateNotReached
			if (cardNotYetValid) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add effectiveDateNotReached extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.EffectiveDateNotReached.getCode());
			}

			// NoSupportedApplication
			if (aidUnknown) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add noSupportedApplication extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.AidUnknown.getCode());
			}

			// Display result code
			if (globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				// A contactless acceptance shows the signature message and holds it for an extra
				// second.
				if (transactionContext.contactless) {
					UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT ACCEPTE\nSIGNATURE", MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE);
					uiController.postUIRequest(uiRequest);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT ACCEPTE", MessageCode.PAYMENT_ACCEPTED);
					uiController.postUIRequest(uiRequest);
				}
			} else {

				UIRequest uiRequest;

				switch (request.getType()) {
					case CREDIT:
						uiRequest = new UIRequest(ActionType.MESSAGE, "CREDIT REFUSE", MessageCode.CREDIT_DECLINED);
						break;
					case VOID:
					case VOID3xCB:
						uiRequest = new UIRequest(ActionType.MESSAGE, "ANNUL REFUSEE", MessageCode.REVERSAL_DECLINED);
						break;
					default:
						uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED);
						break;
				}

				uiController.postUIRequest(uiRequest);
			}

			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Final global transaction status: " + globalStatus);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// End of transaction
			if (transactionContext == null || transactionContext.pinData == null) {
				if (busy && cardReaderConnected) {

					if (!cardRemoved) {
						UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "RETIREZ CARTE", MessageCode.REMOVE_CARD_PROMPTED);
						uiController.postUIRequest(uiRequest);
					}

					if (cardReaderConnected) {
						processIncomingFrames();
					}
				}
			}

			// Perform smart card closing
			// The card is disengaged at the end of the transaction

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				if (cardReaderConnected) {
					sendStandBy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared by the credential-related codes above, so the next request starts a fresh
			// session.
			if (!initialized) {
				logoff();
			}

			// Tips
			if (request.getTipsAmount() != null) {
				// Restores the caller's amount: 1150 minus 150 tips gives 1000 again.
				long originalAmount = request.getAmount() - request.getTipsAmount();
				request.setAmount(originalAmount);
			}

			// We build a unique transactions response and we send the transaction response
			if (!isIOFailed) {

				TransactionResponse transactionResponse = buildTransactionResponse(transactionContext);
				transactionResponse.setGlobalStatus(globalStatus);
				// We save the transaction response in the private directory
				try {
					// This is the file read back by LAST_TRANSACTION. It is saved before the
					// caller is notified.
					FileOutputStream fos = context.openFileOutput("lastTransactionWithTicket.dat", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(transactionResponse);
				} catch (Exception e) {
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.log(Level.SEVERE, "Error while saving last transactionResponse to local device...");
					e.printStackTrace();
				}
				uiController.transactionEnded(transactionResponse);
			} else {
				// On failure the caller gets only the extended codes, not a built response.
				uiController.transactionEnded(errorResponse(transactionContext.getExtendedResultCodes()));
			}

		} else {

			// Reached when no card transaction was started: update required, no reader, a failed
			// reservation prompt, or no session. The code list can be empty when only the
			// reservation prompt failed.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("TransactionContext is null, preparing to call transactionEnded with an error...");

			// In case of error, we disengage the card manually
			if (cardReaderConnected) {
				try {
					sendStandBy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// In case of error, we disconnect from the server
			logoff();

			List<Integer> codes = new ArrayList<>(1);
			if (cc0145) {
				codes.add(ExtendedResult.SYS_UPDATE_NEEDED.getCode());
			}
			if (cr0190) {
				codes.add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			// In case of card reader connection error
			if (!cardReaderConnected && !codes.contains(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode())) {
				codes.add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			if (!initialized) {
				codes.add(ExtendedResult.SESSION_TIMEOUT.getCode());
			}

			uiController.transactionEnded(errorResponse(codes));
		}
	}
}
