package com.sylavex.mpos.controller;

import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BufferingLogger;
import com.sylavex.HexCodec;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.SwitchMapHolder;
import com.sylavex.TerminalAppContext;
import com.sylavex.TransactionDecision;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {

   private static final boolean debugEnabled = false;

   private static final Logger logger = BufferingLogger.instance;
   private AbstractMessageThread cardReader;
   private String cardType;

    private boolean busy;
    private boolean differedDebitBlocked;
    private boolean busy2;
    private boolean displayPending = false;
    private final String[] validateLabels = {"VALIDER"};

 private UIRequest buildStatusRequest(String message,
                                          PaymentTransaction transaction) {
        String displayMessage = "";
        MessageCode messageCode = MessageCode.UNKNOWN;
        UIRequest request = null;
        String log = "";
        byte[] msgBytes = HexCodec.decode(message);
        switch (msgBytes[0] & 0xFF) {
            case 0xA0:
                log = "Card Entry Prompted";
                displayMessage = "INSEREZ CARTE";
                messageCode = MessageCode.CARD_ENTRY_PROMPTED;
                if (busy) {
                    busy = false;
                }
                break;

            case 0xA1:
                log = "Smartcard Inserted";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                busy = true;
                if (differedDebitBlocked) {
                    transaction.reset();
                }
                differedDebitBlocked = false;
                break;

            case 0xA2:
                log = "Smartcard Remove Prompted";
                displayMessage = "RETIREZ CARTE";
                messageCode = MessageCode.REMOVE_CARD_PROMPTED;
                break;

            case 0xA3:
                log = "Smartcard Removed";
                displayMessage = "CARTE ARRACHEE";
                messageCode = MessageCode.CARD_REMOVED;
                busy = false;
                transaction.getRiskFlags().setDecision(TransactionDecision.CARD_REMOVED);
                break;

            case 0xA4:
                log = "Card Entry Bypassed";
                break;

            case 0xA5:
                log = "Card Entry Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            case 0xA6:
                log = "Card Entry Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            case 0xA7:
                log = "Card Swiped";
                if (differedDebitBlocked) {
                    transaction.reset();
                }
                differedDebitBlocked = false;
                break;

            case 0xA8:
                log = "Card Swipe Error";
                break;

            case 0xA9:
                log = "Contactless Card Tipped";
                displayMessage = "PATIENTEZ";
                differedDebitBlocked = true;

                break;

            case 0xAA:
                log = "Contactless Card Tipped Error";
                break;

            case 0xAB:
                log = " Contactless onDeviceCVM (Follow mobile Instructions)";
                break;

            case 0xAC:
                log = "Contactless Mastercard Declines (auto fallback to ICC)";
                break;

            case 0xB0:
                log = "Application Selection Started";
                break;

            case 0xB1:
                log = "Application Selection Completed";
                break;

            case 0xB2:
                log = "Application Selection Modified";
                transaction.terminated = true;
                break;

            case 0xC0:
                log = "Pin Entry Started";
                if (nepwebClient.listener.cb55Flag) {
                    displayMessage = transaction.amountAlpha + " "
                            + transaction.currencyAlpha + "\nVALIDATION CLIENT";
                } else {
                    displayMessage = "SAISIE CODE\nEN COURS";
                }
                messageCode = MessageCode.PIN_ENTRY_PROMPTED;
                break;

            case 0xC1:
                log = "Pin Entry Completed";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                break;

            case 0xC2:
                log = "Pin Entry Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setDecision(
                        TransactionDecision.PIN_ABORTED);
                break;

            case 0xC3:
                log = "Pin Entry Bypassed";
                break;

            case 0xC4:
                log = "Pin Entry Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setDecision(TransactionDecision
                        .PIN_ABORTED);
                break;

            case 0xC5:
                log = "Last Pin Entry";
                break;

            case 0xD0:
                log = "Amount Confirmation Started";
                if (nepwebClient.listener.cb55Flag) {
                    displayMessage =
                            transaction.amountAlpha + " "
                                    + transaction.currencyAlpha
                                    + "\nVALIDATION CLIENT";
                } else {
                    displayMessage = "SAISIE CONFIRMATION\nEN COURS";
                }
                messageCode = MessageCode.AMOUNT_CONFIRMATION_PROMPTED;
                break;

            case 0xD1:
                log = "Amount Confirmation Completed";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                break;

            case 0xD2:
                log = "Amount Confirmation Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setDecision(TransactionDecision.USER_ABORT);
                break;

            case 0xD3:
                log = "Amount Confirmation Bypassed";
                break;

            case 0xD4:
                log = "Amount Confirmation Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            default:
                log = "received with a non managed code: " + message;
                break;
        }

        if (logger != null && logger.isLoggable(Level.ALL)) {
            logger.info("Status report: " + log);
        }

        if (displayMessage != null && !displayMessage.isEmpty()) {
            request = new UIRequest(ActionType.MESSAGE, displayMessage, messageCode);
        }

        return request;
    }



    private void sendStartProcess(int transactionType, long transactionNumber) {
        try {
            AbstractMessageThread thread = cardReader;

            TerminalAppContext listener = nepwebClient.listener;

            long finalTransactionNumber = transactionNumber;
            int finalTransactionType = transactionType;

            boolean useCb55 = (listener.posIdentifier.startsWith("t2.") ||
                    listener.posIdentifier.startsWith("2.") ||
                    listener.posIdentifier.startsWith("t4.") ||
                    listener.posIdentifier.startsWith("4."))
                    && !(listener.posIdentifier.startsWith("t2.30.43") ||
                    listener.posIdentifier.startsWith("2.30.43") ||
                    listener.posIdentifier.startsWith("t2.30.44") ||
                    listener.posIdentifier.startsWith("2.30.44") ||
                    listener.posIdentifier.startsWith("t4.0.27") ||
                    listener.posIdentifier.startsWith("4.0.27") ||
                    listener.posIdentifier.startsWith("t4.0.34") ||
                    listener.posIdentifier.startsWith("4.0.34"))
                    && ((listener.transactionTags != null) && !listener.transactionTags.isEmpty());

            // Call action 9 in StartProcess is limited to transaction types 1, 2 and 3
            boolean isDebit = (
                    finalTransactionType == 1
                            || finalTransactionType == 2
                            || finalTransactionType == 3);
            if (!isDebit) {
                useCb55 = false;
            }


            StringBuilder command = new StringBuilder();
            command.append('\u0002');
            command.append("41");
            command.append('1');
            command.append(listener.chipEnabled ? (useCb55 ? '9' : '2') : (useCb55 ? '9' : '3'));
            command.append("09");



            boolean interac = listener.cb55Flag &&
                    ((listener.posIdentifier.startsWith("t2.")
                            || listener.posIdentifier.startsWith("2."))
                            && !(
                            (listener.posIdentifier.startsWith("t2.30.3")
                                    || listener.posIdentifier.startsWith("2.30.3"))
                                    || (listener.posIdentifier.startsWith("t2.30.4")
                                    || listener.posIdentifier.startsWith("2.30.4"))
                                    || (listener.posIdentifier.startsWith("t2.30.50")
                                    || listener.posIdentifier.startsWith("2.30.50"))
                                    || (listener.posIdentifier.startsWith("t2.30.53")
                                    || listener.posIdentifier.startsWith("2.30.53"))
                                    || (listener.posIdentifier.startsWith("t2.30.54")
                                    || listener.posIdentifier.startsWith("2.30.54"))
                                    || (listener.posIdentifier.startsWith("t2.30.55")
                                    || listener.posIdentifier.startsWith("2.30.55"))
                                    || (listener.posIdentifier.startsWith("t2.30.56")
                                    || listener.posIdentifier.startsWith("2.30.56"))
                                    || (listener.posIdentifier.startsWith("t2.30.57")
                                    || listener.posIdentifier.startsWith("2.30.57"))
                                    || (listener.posIdentifier.startsWith("t2.30.59")
                                    || listener.posIdentifier.startsWith("2.30.59")))
                    );



            if (useCb55 || interac) {
                long millis = System.currentTimeMillis() + listener.timeGap;
                Date date = new Date(millis);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                command.append(simpleDateFormat.format(date));
                command.append('\u001c');
                // Transaction type
                if (finalTransactionType == 1) {
                    command.append("00");
                } else if (finalTransactionType == 2) {
                    command.append("20");
                } else if (finalTransactionType == 3) {
                    command.append("22");
                } else {
                    command.append("00");
                }
                command.append('\u001c');
                command.append(finalTransactionNumber);
                command.append('\u001c');
                command.append("0");

                if (interac) {
                    command.append('\u001c');
                    command.append('\u001c');
                    command.append("2");
                }
            }

            command.append('\u0003');
            command.append("\f");

            Byte statusByte = thread.sendMessage(new ApduCommand(true, command.toString().getBytes()));
            if (statusByte != null && statusByte == 0x06) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("StartProcess message sent.");
                }
            } else if (logger != null && logger.isLoggable(Level.ALL)) {
                logger.severe("StartProcess message not acknowledged by the card reader");
            }
        } catch (Exception e) {
            if (logger != null && logger.isLoggable(Level.ALL)) {
                logger.severe(e.getMessage());
            }
            e.printStackTrace();
        }
    }


    private ArrayList<String> buildTagList(PaymentTransaction transaction,
                                           TransactionType transactionType) {
        ArrayList<String> tagList = new ArrayList<>();

        switch (SwitchMapHolder.statusSwitchMap[transaction.status - 1]) {
            case 1:
                tagList.add("9F06");
                tagList.add("5000");
                tagList.add("9F12");
                tagList.add("8700");
                tagList.add("5F2D");
                tagList.add("9F11");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("9F0A");
                }
                break;
            case 2:
                tagList.add("8200");
                tagList.add("8C00");
                tagList.add("8D00");
                tagList.add("8E00");
                tagList.add("9500");
                tagList.add("9A00");
                tagList.add("9B00");
                tagList.add("9C00");
                tagList.add("5F24");
                tagList.add("5F25");
                tagList.add("5F2A");
                tagList.add("5F30");
                tagList.add("5F34");
                tagList.add("9F02");
                tagList.add("9F06");
                tagList.add("9F07");
                tagList.add("9F08");
                tagList.add("9F0E");
                tagList.add("9F0F");
                tagList.add("9F17");
                tagList.add("9F21");
                tagList.add("9F33");
                if (transactionType != TransactionType.VOID && transactionType != TransactionType.VOID3xCB) {
                    tagList.add("9F34");
                }
                tagList.add("9F39");
                tagList.add("9F41");
                tagList.add("D700");
                tagList.add("D800");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("5F28");
                    tagList.add("9F0A");
                    tagList.add("5000");
                    tagList.add("9F12");
                } else if (transactionType == TransactionType.DEBIT3xCB) {
                    tagList.add("5F28");
                }
                break;
            case 3:
                tagList.add("8200");
                tagList.add("8E00");
                tagList.add("9500");
                tagList.add("9A00");
                tagList.add("9B00");
                tagList.add("9C00");
                tagList.add("5F24");
                tagList.add("5F25");
                tagList.add("5F2A");
                tagList.add("5F34");
                tagList.add("9F02");
                tagList.add("9F06");
                tagList.add("9F07");
                tagList.add("9F08");
                tagList.add("9F09");
                tagList.add("9F0D");
                tagList.add("9F0E");
                tagList.add("9F0F");
                tagList.add("9F10");
                tagList.add("9F17");
                tagList.add("9F21");
                tagList.add("9F26");
                tagList.add("9F27");
                tagList.add("9F33");
                tagList.add("9F34");
                tagList.add("9F35");
                tagList.add("9F36");
                tagList.add("9F37");
                tagList.add("9F39");
                tagList.add("9F41");
                tagList.add("D700");
                tagList.add("D800");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("5F28");
                    tagList.add("9F0A");
                } else if (transactionType == TransactionType.DEBIT3xCB) {
                    tagList.add("5F28");
                }
                break;
            case 4:
                if (transactionType == TransactionType.VOID || transactionType == TransactionType.VOID3xCB) {
                    if (differedDebitBlocked) {
                        tagList.add("9F06");
                    }
                    tagList.add("9A00");
                    tagList.add("9F21");
                    tagList.add("D700");
                    tagList.add("D800");
                    if (nepwebClient.listener.cb55Flag) {
                        tagList.add("9F0A");
                        if (nepwebClient.listener.isAuthOnTerminalSupported(cardType)
                                && !busy2
                                && transaction.matchIndex == 0) {
                            tagList.add("DB00");
                        } else {
                            tagList.add("0000");
                        }
                    }
                } else {
                    tagList.add("5000");
                    tagList.add("7100");
                    tagList.add("7200");
                    tagList.add("8200");
                    tagList.add("8900");
                    tagList.add("8A00");
                    tagList.add("8E00");
                    tagList.add("9100");
                    tagList.add("9500");
                    tagList.add("9A00");
                    tagList.add("9B00");
                    tagList.add("9C00");
                    tagList.add("5F24");
                    tagList.add("5F25");
                    tagList.add("5F2A");
                    tagList.add("5F30");
                    tagList.add("5F34");
                    tagList.add("9F02");
                    tagList.add("9F03");
                    tagList.add("9F06");
                    tagList.add("9F07");
                    tagList.add("9F08");
                    tagList.add("9F09");
                    tagList.add("9F0D");
                    tagList.add("9F0E");
                    tagList.add("9F0F");
                    tagList.add("9F10");
                    tagList.add("9F12");
                    tagList.add("9F17");
                    tagList.add("9F1A");
                    tagList.add("9F21");
                    tagList.add("9F26");
                    tagList.add("9F27");
                    tagList.add("9F33");
                    tagList.add("9F34");
                    tagList.add("9F35");
                    tagList.add("9F36");
                    tagList.add("9F37");
                    tagList.add("9F39");
                    tagList.add("9F41");
                    tagList.add("9F4E");
                    tagList.add("D700");
                    tagList.add("D800");

                    if (!cardType.contentEquals("t3.2.42")
                            && !cardType.contentEquals("t3.2.45")
                            && !cardType.contentEquals("3.2.42")
                            && !cardType.contentEquals("3.2.45")) {
                        tagList.add("D900");
                    }

                    if (nepwebClient.listener.cb55Flag) {
                        tagList.add("5F28");
                        tagList.add("9F0A");
                        if (transactionType == TransactionType.CREDIT
                                && nepwebClient.listener.isAuthOnTerminalSupported(cardType)
                                && !busy2
                                && transaction.matchIndex == 0) {
                            tagList.add("DB00");
                        } else {
                            tagList.add("0000");
                        }
                    } else if (transactionType == TransactionType.DEBIT3xCB) {
                        tagList.add("5F28");
                    }
                }
                break;
            default:
                break;
        }

        return tagList;
    }

    private static int readTlvLength(String hexString, int offset) {

        if (hexString == null) {
            return -1;
        }

        if (hexString.length() < offset + 2) {
            return 0;
        }
        byte[] buffer = new byte[1];
        if (HexCodec.decode(buffer, 0, hexString, offset, 1) != 1) {
            return -1;
        }

        // Single byte tag
        if ((buffer[0] & 0x1F) != 0x1F) {
            return 2;
        }

        if (hexString.length() < offset + 4) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 2, 1) != 1) {
            return -1;
        }

        // Two byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 4;
        }

        if (hexString.length() < offset + 6) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 4, 1) != 1) {
            return -1;
        }

        // Three byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 6;
        }

        if (hexString.length() < offset + 8) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 6, 1) != 1) {
            return -1;
        }

        // Four byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 8;
        }

        return -1;
    }

    private ArrayList<String> parseTransactionTags(TerminalAppContext listener) {

        ArrayList<String> result = new ArrayList<>();
        String str = listener.transactionTags;

        int offset = 0;
        while (offset < str.length()) {
            int tagLength = readTlvLength(str, offset);
            if (tagLength <= 0) {
                return result;
            }

            result.add(str.substring(offset, offset + tagLength));
            offset += tagLength;

            if ((tagLength != 2)
                    || (str.length() < offset + 2)
                    || (str.charAt(offset) != '0')
                    || (str.charAt(offset + 1) != '0')) {
                continue;
            }

            // Tag 00 is only a padding byte : Ignore it
            offset += 2;
        }

        return result;
    }
}
