package com.sylavex.mpos.controller;

import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.AmountFormatter;
import com.sylavex.BitMask;
import com.sylavex.BufferingLogger;
import com.sylavex.ByteBitSet;
import com.sylavex.FrameBuilder;
import com.sylavex.HexCodec;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.TerminalAppContext;
import com.sylavex.TerminalCapability;
import com.sylavex.TerminalConstants;
import com.sylavex.TerminalFrameParser;
import com.sylavex.TlvData;
import com.sylavex.TlvElement;
import com.sylavex.TransactionDecision;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {
	private static String version = "2.0.7-a";
	private static String revisionSuffix = "-REV20443";
	private AbstractMessageThread cardReader;
	private static final Logger logger = BufferingLogger.instance;
	private static final boolean debug = false;
	private String terminalId;
	private String merchantId;
	private String cardType;
	private String currentTransactionId;
	private String clientId;
	private boolean differedDebitBlocked;
	private static byte[] emvCache = null;
	private boolean awaitingUsbPermission = false;
	private boolean displayPending = false;

	private int isForcable2(PaymentTransaction paymentTransaction) {
		if (!paymentTransaction.allowForce) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.warning("isForcable(): forcing forbidden due to server force flag");
			}
			return 0;
		}

		if (paymentTransaction.voidRequested) {
			return 1;
		}

		byte[] tvr;
		byte[] issuerApplicationData;
		boolean isAuthMandatory = true;
		if ((tvr = paymentTransaction.tvr) != null && tvr.length == 5 && (issuerApplicationData = paymentTransaction.issuerApplicationData) != null && issuerApplicationData.length == 5) {
			ByteBitSet rfTmpFlags;
			if ((rfTmpFlags = paymentTransaction.getRiskFlags()) == null) {
				isAuthMandatory = true;
			} else {
				ByteBitSet scriptFlags;
				if ((scriptFlags = paymentTransaction.issuerScriptTags) != null) {
					final int NIBBLES = 5;
					isAuthMandatory = false;

					for(int i = 0; i < NIBBLES; ++i) {
						if ((tvr[i] & issuerApplicationData[i]) != 0) {
							isAuthMandatory = true;
							break;
						}
					}

					if (!isAuthMandatory) {
						Iterator iterator = rfTmpFlags.iterator();

						while(iterator.hasNext()) {
							TransactionDecision flag = (TransactionDecision)iterator.next();
							if (scriptFlags.isFlagSet(flag)) {
								isAuthMandatory = true;
								break;
							}
						}
					}
				}
			}
		}

		if (isAuthMandatory) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.warning("isForcable(): forcing forbidden due to RPO");
			}

			return 0;
		} else if (isAuthMandatory) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("isForcable(): isAuthMandatory failed!!!");
			}

			return -1;
		} else {
			if (paymentTransaction.pinData == null) {
				// TSI byte 1: offline data authentication (0x80) and cardholder verification (0x40) performed
				if (emvCache != null && emvCache.length == 2) {
					if ((emvCache[0] & 128) != 128) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("isForcable(): forcing forbidden because offline data authentification was not performed");
						}

						return 0;
					}

					if ((emvCache[0] & 64) != 64) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("isForcable(): forcing forbidden because cardholder verification was not performed");
						}

						return 0;
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.warning("isForcable(): forcing forbidden because no TSI");
					}

					return 0;
				}
			}

			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("isForcable(): transaction can be forced");
			}

			return 1;
		}
	}

	@Override
	public synchronized String startUIRequest(UIRequest uiRequest) {
		return "";
	}

	private int manageForcing() {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Enter manageForcing");
		}

		this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED));
		HexCodec.sleep(2000);
		String[] buttons = new String[]{"OUI", "NON"};
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000L, true, buttons, MessageCode.FORCED_TRANSACTION_QUESTION);
		String choice;
		if ((choice = this.uiCallback.postUIRequest(uiRequest)) != null && choice.equalsIgnoreCase("OUI")) {
			return 1;
		} else {
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			HexCodec.sleep(2000);
			return 0;
		}
	}

	private int manageChipForcingRefusedBeforeAutor2(PaymentTransaction paymentTransaction) {
		if (isForcable2(paymentTransaction) > 0) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("manageChipForcingRefusedBeforeAutor() forcing before authorization allowed");
			}

			int forcingCode;
			if ((forcingCode = manageForcing()) == 1) {
				paymentTransaction.getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("manageChipForcingRefusedBeforeAutor() transaction offline forced before Y1");
				}

				return 1;
			}
		}

		return 0;
	}

	private int manageChipForcingAfterAutor2(PaymentTransaction paymentTransaction) {
		if (isForcable2(paymentTransaction) > 0) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("manageChipForcingAfterAutor() forcing after authorization allowed");
			}

			int forcingCode;
			if ((forcingCode = manageForcing()) == 1) {
				paymentTransaction.getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("manageChipForcingAfterAutor() transaction online forced after");
				}

				return 1;
			}
		}

		return 0;
	}

	private void setDuplicateResponse2(TerminalAppContext context, PaymentTransaction paymentTransaction) {
		paymentTransaction.setDuplicateResponse3(this.callWebMethod2(XpdeRequestBuilder.createReprintLastRequest(context, paymentTransaction)));
	}

	private void applyResponse(TerminalAppContext context, PaymentTransaction currentTransaction) {
		XPDEResponse response = this.callWebMethod2(XpdeRequestBuilder.createHardwareReportRequest(context));
		currentTransaction.lastResponse = response;
		ResponseBody responseBody;
		if ((responseBody = response.responseBody) != null) {
			if (responseBody.globalStatus != null) {
				currentTransaction.globalStatus = responseBody.globalStatus.result;
				currentTransaction.setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}

			PrintOutput printOutput;
			if ((printOutput = responseBody.printOutput) != null) {
				currentTransaction.receiptHeader = new String(printOutput.decodeTicket());
			}

		}
	}

	private void discardPendingMessages(boolean recurse) {
		try {
			int timeout;
			if (recurse) {
				this.cardReader.sendMessage(new ApduCommand(true, ("\u0002" + "0013" + "\u0003" + "\f").getBytes())).byteValue();
				timeout = 500;
			} else {
				timeout = 2000;
			}

			try {
				ApduCommand knownMessage;
				if ((knownMessage = this.cardReader.setAckMode(timeout)) != null) {
					String mType;
					if ((mType = TerminalFrameParser.getMessageCode(knownMessage)).equalsIgnoreCase("48")) {
						this.cardReader.sendMessage(FrameBuilder.buildAckFrame(0));
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Discard terminate transaction");
						}
					} else if (mType.equalsIgnoreCase("49")) {
						String tmpStatus = TerminalFrameParser.getStatusChar(knownMessage);
						int status = Integer.parseInt(tmpStatus);
						this.cardReader.sendMessage(FrameBuilder.buildQueryFrame(status));
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Discard status report");
						}
					}

					this.discardPendingMessages(false);
				}
			} catch (Exception e) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Card reader was not busy!");
				}

				return;
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("Can't send magic message!");
			}
		}

	}

	private void checkStandBy(boolean checkEveryTime) {
		Byte card;
		try {
			if ((card = this.cardReader.sendMessage(FrameBuilder.buildCloseFrame())) != null && card == 0x06) {
				cardReader.receiveMessage(1000L);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Stand-By acke received.");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("Can't send magic message!");
			}
		}
	}

	private String getReaderName() {
		return "Lecteur-" + terminalId;
	}

	private synchronized boolean isBusy() {
		return this.awaitingUsbPermission;
	}

	private int dealPartialAuthorization2(PaymentTransaction paymentTransaction) {
		if (paymentTransaction.authorizedAmount <= 0) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("dealPartialAuthorization(): missing authorizedAmount !!");
			}
			return -1;
		}

		if (paymentTransaction.remainingAmount <= 0) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("dealPartialAuthorization(): missing remainingAmount !!");
			}
			return -1;
		}

		if (BufferingLogger.instance.isLoggable(Level.INFO)) {
			BufferingLogger.instance.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");
		}

		Currency currency = new Currency(paymentTransaction.currencyAlpha, paymentTransaction.currencyFraction, paymentTransaction.randomSelectionMode);
		String[] buttons = new String[]{"OUI", "NON"};

		String question = "" +
				"Choix commerçant" + '\n'
				+ "MONTANT DU PAIEMENT" + '\n'
				+ AmountFormatter.format(paymentTransaction.authorizedAmount, currency) + "\n\n"
				+ "MONTANT DU COMPLEMENT" + '\n'
				+ AmountFormatter.format(paymentTransaction.remainingAmount, currency) + "\n\n"
				+ "VALIDER ?";
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, question, 30000L, false, buttons, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);

		String choice;
		if ((choice = this.uiCallback.postUIRequest(uiRequest)) == null || choice.isEmpty()) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
				BufferingLogger.instance.warning("dealPartialAuthorization() Timeout by cashier");
			}

			if (this.differedDebitBlocked) {
				paymentTransaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
			} else {
				paymentTransaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		} else if (!choice.contentEquals(buttons[0])) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
				BufferingLogger.instance.warning("dealPartialAuthorization() Amount not confirmed by cashier");
			}

			if (this.differedDebitBlocked) {
				paymentTransaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
			} else {
				paymentTransaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		} else {
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("dealPartialAuthorization() Amount confirmed  by cashier");
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_ACCEPTED);
			return 1;
		}
	}

	private static void addClientCapabilitiesToRequest2(XPDERequest request) {
		if (request != null) {
			try {
				RequestBody requestBody;
				if ((requestBody = request.requestBody) != null) {
					List transactionDataList;
					if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
						TransactionData transacData;
						if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
							String appTags;
							if ((appTags = transacData.appTags) == null) {
								appTags = "";
							} else {
								// capabilities tag already present
								TlvData tlv;
								if ((tlv = new TlvData(appTags)).findElement(-538803873) != null) {
									return;
								}
							}

							TlvData compound = new TlvData();
							BitMask cap;
							(cap = new BitMask()).setBit(TerminalCapability.MENU_CAPABLE.code);
							cap.setBit(TerminalCapability.KEY_ENTRY_CAPABLE.code);
							cap.setBit(TerminalCapability.DISPLAY_TEXT_CAPABLE.code);
							compound.addHex(-538803873, cap.bytes);
							appTags = appTags + compound.toString();
							transacData.appTags = appTags;
							return;
						}
					}
				}

				return;
			} catch (Exception e) {
				BufferingLogger.instance.severe("addClientCapabilitiesToRequest() " + e);
			}
		}

	}

	private XPDEResponse callWebMethod2(XPDERequest request) {
		while (true) {
			addCapabilities:
			if (request != null) {
				try {
					RequestBody requestBody;
					if ((requestBody = request.requestBody) != null) {
						List transactionDataList;
						if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
							TransactionData transacData;
							if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
								String appTags;
								if ((appTags = transacData.appTags) == null) {
									appTags = "";
								} else {
									TlvData tlv;
									if ((tlv = new TlvData(appTags)).findElement(-538803873) != null) {
										break addCapabilities;
									}
								}

								TlvData compound;
								compound = new TlvData();
								BitMask cap;
								(cap = new BitMask()).setBit(TerminalCapability.MENU_CAPABLE.code);
								cap.setBit(TerminalCapability.KEY_ENTRY_CAPABLE.code);
								cap.setBit(TerminalCapability.DISPLAY_TEXT_CAPABLE.code);
								compound.addHex(-538803873, cap.bytes);
								appTags = appTags + compound.toString();
								transacData.appTags = appTags;
							}
						}
					}
				} catch (Exception e) {
					BufferingLogger.instance.severe("addClientCapabilitiesToRequest() " + e);
				}
			}

			XPDEResponse response;
			if ((response = this.nepwebClient.sendRequest(request, TerminalConstants.defaultTimeoutMs)) == null) {
				return null;
			}

			ResponseBody responseBody;
			if ((responseBody = response.responseBody) == null) {
				return response;
			}

			Status status;
			if ((status = responseBody.globalStatus) == null) {
				return response;
			}

			String result;
			if ((result = status.result) == null || !result.contentEquals(ResultEnumeration.INTERMEDIATE.value)) {
				return response;
			}

			if (!status.extendedResultList.contains(Integer.toString(100))) {
				return response;
			}

			TransactionData transacData;
			if ((transacData = responseBody.transactionDataList.get(0)) == null) {
				return response;
			}

			String appTags;
			TlvData tlv;
			if ((appTags = transacData.appTags) == null || appTags.isEmpty()) {
				return response;
			}

			// interaction request sent by the server
			TlvElement interactionData;
			if ((interactionData = (tlv = new TlvData(appTags)).findElement(-2064032)) == null) {
				return response;
			}

			long amount = 0L;
			String type = null;
			long timeout = 0L;
			String message = null;
			ArrayList choices = new ArrayList<>();

			for (TlvElement elt : new TlvData(interactionData.value)) {
				switch (elt.tag) {
				case -538869402:
				case -538803864:
				case -538803863:
					break;
				case -538803871:
						amount = TlvData.parseLongText(elt.value);
					break;
				case -538803869:
						timeout = TlvData.parseLongText(elt.value);
					break;
				case -538738334:
						type = new String(elt.value);
					break;
				case -538738332:
						message = new String(elt.value);
					break;
				case -538738331:
						choices.add(new String(elt.value));
					break;
				default:
						BufferingLogger.instance.severe("callWebMethod() not handled" + Integer.toHexString(elt.tag));
				}
			}

			if (type == null) {
				BufferingLogger.instance.severe("callWebMethod() mandatory TLV.INTERACTION_TYPE missing");
				return response;
			}

			String answer;
			int resultId = 0;
			switch (type) {
			case "DISPLAY_TEXT":
				this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, message, timeout, MessageCode.UNKNOWN));
				resultId = 1;
				addInteractionResponseToRequest2(request, amount, resultId, (String) null);
				break;
			case "KEY_ENTRY":
				String[] choicesArray = (String[]) choices.toArray(new String[0]);
				if ((answer = this.uiCallback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY, message, timeout, false, choicesArray, MessageCode.UNKNOWN))) != null && !answer.isEmpty()) {
					resultId = 1;
				}

				addInteractionResponseToRequest2(request, amount, resultId, answer);
				break;
			case "MENU":
				String[] choicesArray2 = (String[]) choices.toArray(new String[0]);
				if ((answer = this.uiCallback.postUIRequest(new UIRequest(ActionType.MENU, message, timeout, false, choicesArray2, MessageCode.UNKNOWN))) != null && !answer.isEmpty()) {
					resultId = 1;
				}

				addInteractionResponseToRequest2(request, amount, resultId, answer);
				break;
			default:
				return response;
			}
		}
	}

	private static void addInteractionResponseToRequest2(XPDERequest request, long timeoutMs, long resultId, String choiceString) {
		if (request != null) {
			try {
				RequestBody requestBody;
				if ((requestBody = request.requestBody) != null) {
					List transactionDataList;
					if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
						TransactionData transacData;
						if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
							String appTags;
							if ((appTags = transacData.appTags) == null) {
								appTags = "";
							}

							TlvData tlv = new TlvData(appTags);
							TlvData root = new TlvData();
							Iterator iterator = tlv.iterator();

							while(true) {
								while(true) {
									if (!iterator.hasNext()) {
										TlvData interactionCompound = new TlvData();
										interactionCompound.addLong(-538803871, timeoutMs);
										interactionCompound.addLong(-538803865, resultId);
										if (choiceString != null) {
											interactionCompound.addAscii(-538738331, choiceString);
										}

										root.addContainer(-2064032, interactionCompound);
										appTags = root.toString();
										transacData.appTags = appTags;
										return;
									}

									TlvElement elt = (TlvElement)iterator.next();
									switch (elt.tag) {
										case -2064032:
											// drop the interaction this response answers
											TlvData interaction;
											TlvElement interactionAmount;
											if ((interactionAmount = (interaction = new TlvData(elt.value)).findElement(-538803871)) == null || TlvData.parseIntText(interactionAmount.value) != timeoutMs) {
												root.addElement(elt);
											}
											break;
										default:
											root.addElement(elt);
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				BufferingLogger.instance.severe("addInteractionResponseToRequest() " + e);
			}
		}

	}
}
