/*
 * Builds the XPDERequest messages for three steps of a payment transaction: opening it,
 * authorizing it and completing it. Each builder starts with a header from buildHeader, which
 * takes the next value of a static counter, so each request built gets a new sequence number. The
 * open request is assembled from the transaction and its listener. The authorization and
 * completion requests reuse the transaction data list of the first stored response found in a
 * fixed order of preference, and rewrite its application tags. All three put the transaction's
 * risk flags into the application tags.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class RequestBuilder {
    private static MessageHeader buildHeader(PaymentTransaction transaction, String subMessageType) {
        MessageHeader ret = new MessageHeader();
        // paymentType minus one is passed, so a paymentType of 1 selects index 0.
        ret.messageType = XpdeRequestBuilder.toMessageTypeName(transaction.paymentType - 1);
        ret.subMessageType = subMessageType;
        ret.protocolVersion = "1";
        ret.protocolMode = "Production";
        // Post-increment uses the current value and then advances the shared static counter, so
        // two successive headers get consecutive numbers, for example 5 and then 6.
        ret.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
        ret.merchantIdentifier = transaction.listener.merchantIdentifier;
        return ret;
    }

    public static XPDERequest buildOpenRequest(PaymentTransaction transaction) {
        BufferingLogger.instance.info("buildOpenAndTRMRequest() start");

        XPDERequest request = new XPDERequest();
        MessageHeader header = buildHeader(transaction, "OpenTransactionAndTRM");
        request.messageHeader = header;

        RequestBody requestBody = new RequestBody();
        request.requestBody = requestBody;
        ArrayList<TransactionData> transactionDataList = new ArrayList<>();
        requestBody.transactionDataList = transactionDataList;

        TransactionData transactionData = new TransactionData();
        transactionDataList.add(transactionData);

        TlvData tlvContainer = new TlvData();
        // The risk flags go into a single hex TLV entry, which is all that appTags holds in the
        // open request.
        tlvContainer.addHex(14672642, transaction.getRiskFlags().toString());
        transactionData.appTags = tlvContainer.toString();


        Context context = new Context();
        context.merchantIdentifier = transaction.listener.merchantIdentifier;
        context.storeIdentifier = transaction.listener.storeIdentifier;
        context.posNumber = transaction.listener.posNumber;
        transactionData.context = context;


        Customer customer = new Customer();
        transactionData.customer = customer;

        ArrayList<MeanOfPayment> meanOfPaymentList = new ArrayList<>();
        customer.meanOfPaymentList = meanOfPaymentList;

        // Exactly one means of payment is added, a scanned QR code; the get(0) calls below refer
        // to it.
        meanOfPaymentList.add(new MeanOfPayment());
        meanOfPaymentList.get(0).type = "QRCode";
        meanOfPaymentList.get(0).entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED.toString();

        AmountData amountData = new AmountData();
        amountData.amount = BigDecimal.valueOf(transaction.amount);
        amountData.currencyFraction = BigDecimal.valueOf(transaction.currencyFraction);
        amountData.currencyAlpha = transaction.currencyAlpha;
        transactionData.transactionAmount = amountData;


        // User details are attached only for a non-empty user name; the token is copied without
        // any check.
        if (transaction.listener.userName != null && !transaction.listener.userName.isEmpty()) {
            User user = new User();
            user.uid = transaction.listener.userName;
            user.token = transaction.listener.userToken;
            transactionData.user = user;
        }

        // The merchant transaction id goes through the same helper that the completion request
        // uses.
        XpdeRequestBuilder.addMerchantTransactionId(transaction, transactionData);

        return request;
    }

    public static XPDERequest buildAuthorizationRequest(TerminalAppContext appContext, PaymentTransaction transaction) {
        // If either argument is null, the result is null and nothing is changed; appContext is not
        // read anywhere else here.
        if (appContext != null && transaction != null) {
            XPDERequest request = new XPDERequest();
            // The request is stored on the transaction before any check below, so it stays there
            // even when this method later returns null.
            transaction.openRequest = request;

            MessageHeader header = buildHeader(transaction, "Authorization");
            request.messageHeader = header;

            RequestBody requestBody = new RequestBody();
            request.requestBody = requestBody;

            TransactionData transactionData = null;
            // Only the most recent response that exists is used as the source of the transaction data
            if (transaction.terminalRiskManagementResponse != null) {
                ResponseBody responseBody = transaction.terminalRiskManagementResponse.responseBody;
                if (responseBody != null && responseBody.transactionDataList != null) {
                    // The list is shared by reference, not copied, so clearing parameter files and
                    // replacing appTags below also changes the stored response's data.
                    requestBody.transactionDataList = responseBody.transactionDataList;
                }
            } else if (transaction.openTransactionResponse != null) {
                ResponseBody responseBody = transaction.openTransactionResponse.responseBody;
                if (responseBody != null && responseBody.transactionDataList != null) {
                    requestBody.transactionDataList = responseBody.transactionDataList;
                }
            }

            if (requestBody.transactionDataList != null && !requestBody.transactionDataList.isEmpty()) {
                transactionData = requestBody.transactionDataList.get(0);
            }

            // Null is returned when there is no transaction data, no customer, or an absent or
            // empty means of payment list.
            if (transactionData == null) {
                return null;
            } else {
                Customer customer = transactionData.customer;
                if (customer == null) {
                    return null;
                } else if (customer.meanOfPaymentList != null && !customer.meanOfPaymentList.isEmpty()) {
                    if (transactionData.parameterFileList != null) {
                        // The parameter files carried over from the response are removed, so the
                        // request holds an empty list.
                        transactionData.parameterFileList.clear();
                    }

                    TlvData appTags = new TlvData();
                    appTags.addHex(14672642, transaction.getRiskFlags().toString());
                    // Any tags the response carried are replaced by the risk flags alone, not
                    // merged with them.
                    transactionData.appTags = appTags.toString();
                    if (transaction.terminalType != null) {
                        // terminalType is appended as raw text after the encoded TLV string, with
                        // no tag of its own added here.
                        transactionData.appTags = transactionData.appTags + transaction.terminalType;
                    }
                    return request;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public static XPDERequest buildCompletionRequest(TerminalAppContext appContext, PaymentTransaction transaction) {
        if (appContext != null && transaction != null) {
            XPDERequest request = new XPDERequest();
            // The request is stored in terminalRiskManagementRequest before any validation, so it
            // remains even when null is returned.
            transaction.terminalRiskManagementRequest = request;

            MessageHeader header = buildHeader(transaction, "Completion");
            request.messageHeader = header;

            RequestBody requestBody = new RequestBody();
            request.requestBody = requestBody;
            TransactionData transactionData = null;
            // Only the most recent response that exists is used as the source of the transaction data
            if (transaction.authorizationResponse != null) {
                ResponseBody responseBody = transaction.authorizationResponse.responseBody;
                if (responseBody != null && responseBody.transactionDataList != null) {
                    requestBody.transactionDataList = responseBody.transactionDataList;
                }
            } else if (transaction.terminalRiskManagementResponse != null) {
                ResponseBody responseBody = transaction.terminalRiskManagementResponse.responseBody;
                if (responseBody != null && responseBody.transactionDataList != null) {
                    requestBody.transactionDataList = responseBody.transactionDataList;
                }
            } else if (transaction.openTransactionResponse != null) {
                ResponseBody responseBody = transaction.openTransactionResponse.responseBody;
                if (responseBody != null && responseBody.transactionDataList != null) {
                    requestBody.transactionDataList = responseBody.transactionDataList;
                }
            }

            if (requestBody.transactionDataList != null && !requestBody.transactionDataList.isEmpty()) {
                transactionData = requestBody.transactionDataList.get(0);
            }

            if (transactionData == null) {
                return null;
            } else {
                Customer customer = transactionData.customer;
                if (customer == null) {
                    return null;
                } else if (customer.meanOfPaymentList != null && !customer.meanOfPaymentList.isEmpty()) {
                    if (transactionData.parameterFileList != null) {
                        transactionData.parameterFileList.clear();
                    }

                    TlvData appTags = new TlvData();
                    appTags.addHex(14672642, transaction.getRiskFlags().toString());
                    // A resultCode of 0 gives "01"; any other value, including a negative one,
                    // gives "02".
                    if (transaction.resultCode == 0) {
                        appTags.addHex(14672409, "01");
                    } else {
                        appTags.addHex(14672409, "02");
                    }
                    // Receipt printing options, nested as a container in the application tags
                    TlvData printOptions = new TlvData();
                    printOptions.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
                    printOptions.addAscii(14672751, LineEnding.LF.toString());
                    printOptions.addLong(14672496, 24L);
                    // Each ReceiptType code is used as a 1-based bit position, so codes outside
                    // 1..63 make setBit throw IndexOutOfBoundsException. For example, codes 1, 2
                    // and 4 would give 0b1011, which is 11.
                    long receiptTypes = (new BitMask()).setBit(ReceiptType.CUSTOMER.code).setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code).setBit(ReceiptType.MERCHANT.code).getBits();
                    printOptions.addLong(14672497, receiptTypes);
                    printOptions.addBoolean(14672242, false);
                    appTags.addContainer(16769901, printOptions);
                    // The language entry is left out for a null or empty language.
                    if (transaction.receiptLanguage != null && !transaction.receiptLanguage.isEmpty()) {
                        appTags.addAscii(-538738381, transaction.receiptLanguage);

                    }
                    transactionData.appTags = appTags.toString();
                    // sessionToken, responseCode and issuerCode are appended as raw strings in
                    // that fixed order after the encoded tags; each is skipped only when null.
                    if (transaction.sessionToken != null) {
                        transactionData.appTags = transactionData.appTags + transaction.sessionToken;
                    }

                    if (transaction.responseCode != null) {
                        transactionData.appTags = transactionData.appTags + transaction.responseCode;
                    }

                    if (transaction.issuerCode != null) {
                        transactionData.appTags = transactionData.appTags + transaction.issuerCode;
                    }

                    // Clears the EMV tags inherited from the reused response data, so the
                    // completion request carries none.
                    transactionData.emvTags = null;
                    XpdeRequestBuilder.addMerchantTransactionId(transaction, transactionData);
                    return request;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }
}
