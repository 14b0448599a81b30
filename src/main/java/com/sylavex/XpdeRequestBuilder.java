/*
 * Assembles the XPDE request objects a terminal sends: login, init and password requests, the
 * phases of a payment (open, risk management, authorization, completion, closing), NFC requests,
 * reprints, reports and data views. Every builder fills a MessageHeader and takes the next
 * serviceSequenceNumber from the shared counter TerminalConstants.ProtocolVersion, and most put
 * one TransactionData whose appTags field holds TLV text built with TlvData. The static
 * messageTypeIndex links the phases: the opening, payment and NFC builders set it and completion
 * recomputes it, while authorization and risk management only read it, so a setter must run first
 * for the same transaction. Later phases reuse the transaction data list of an earlier response
 * and rewrite its first entry. addExtraAmounts ends every payment-phase builder and must follow
 * all changes to appTags, because it re-parses the finished string.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.ADF;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.CardData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterCriteriaEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterValue;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPaymentComplementaryData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageTypeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PersonDetails;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RetrievalReferenceData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.zip.CRC32;

/**
 * Builds the XPDE requests sent by the terminal.
 */
public final class XpdeRequestBuilder
{
	/**
	 * Current message index as read by toMessageTypeName, shared by all builders. It persists
	 * between calls, so createAuthorizationRequest and createRiskManagementRequest use whatever
	 * the last setter left, including the 4 forced when approvalPending is set.
	 */
	private static int messageTypeIndex = 0;
	/**
	 * Receipt format written into the receipt-parameter container by the completion, reprint and
	 * report builders; being public and static, a change applies to every later request.
	 */
	public static DisplayFormat printFormat = DisplayFormat.TEXT;
	/**
	 * When true, the completion and reprint-last builders also set the merchant receipt bit in the
	 * receipt mask; the reprint and report builders ignore it.
	 */
	public static boolean merchantCopy = false;

	/**
	 * View names matched case-insensitively in createViewRequest to choose the filter field names
	 * and time columns for transaction or session views.
	 */
	private static final String viewTransactionName = "View_Transaction";
	private static final String viewSessionName = "View_Session";

	/**
	 * Builds the opening request of a payment from the transaction itself. The message type comes
	 * from paymentType minus one, so paymentType 2 gives index 1 and DEBIT, while paymentType 1
	 * gives index 0 and an empty type. The index is kept in messageTypeIndex for later phases.
	 * appTags are built first, the payment means and parameter-file headers depend on how the card
	 * was presented, and the merchant identifiers and extra amount are added last.
	 */
	public static XPDERequest createTransactionRequest(TerminalAppContext appContext, PaymentTransaction paymentTransaction)
	{
		// Set current payment transaction
		int index = paymentTransaction.paymentType - 1;
		long amount = paymentTransaction.amount;
		int currencyFraction = paymentTransaction.currencyFraction;
		String currencyAlpha = paymentTransaction.currencyAlpha;

		// Set current message index
		messageTypeIndex = index;

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = toMessageTypeName(messageTypeIndex);

		// QR-code payments (acquirerReference), keyed payments (resultHolder) and card payments
		// carrying pinData ask to open the transaction together with terminal risk management;
		// only a card payment without pinData asks for OpenTransaction alone.
		if((paymentTransaction.acquirerReference != null) || (paymentTransaction.resultHolder != null))
			messageHeader.subMessageType = "OpenTransactionAndTRM";
		else
		{
			if(paymentTransaction.pinData == null)
				messageHeader.subMessageType = "OpenTransaction";
			else
				messageHeader.subMessageType = "OpenTransactionAndTRM";
		}

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		// Post-increment: the header gets the current counter value and the shared counter moves
		// on, so with the counter at 41 this request carries "41" and the next request built
		// anywhere in this class carries "42".
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		requestBody.transactionDataList = new ArrayList<>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		// Card TLV, then terminal TLV, then the CVM results and issuer remainder byte arrays are
		// appended in this order; each byte array is wrapped in its own element using the same tag
		// value, and only when non-empty.
		if(paymentTransaction.cardTlv != null)
			appTags.addElement(paymentTransaction.cardTlv);

		if(paymentTransaction.terminalTlv != null)
			appTags.addElement(paymentTransaction.terminalTlv);

		if((paymentTransaction.cvmResults != null) && (paymentTransaction.cvmResults.length > 0))
			appTags.addElement(new TlvElement(14672756, paymentTransaction.cvmResults.length,
					paymentTransaction.cvmResults));

		if((paymentTransaction.issuerRemainder != null) && (paymentTransaction.issuerRemainder.length > 0))
			appTags.addElement(new TlvElement(14672756, paymentTransaction.issuerRemainder.length,
					paymentTransaction.issuerRemainder));

		// The risk flags are written on every call, as hex text taken from
		// getRiskFlags().toString().
		appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

		// A terminated transaction always gets the boolean set to true. Otherwise it is written
		// only when cb55Flag is on and the type is not a reversal, true once an open-transaction
		// response exists and false before; without cb55Flag a live transaction carries no such
		// tag.
		if(paymentTransaction.terminated)
			appTags.addBoolean(-538869435, true);
		else if(appContext.cb55Flag
				&& !toMessageTypeName(messageTypeIndex).contentEquals(TerminalConstants.REVERSAL))
		{
			if(paymentTransaction.openTransactionResponse != null)
				appTags.addBoolean(-538869435, true);
			else
				appTags.addBoolean(-538869435, false);
		}

		// Long.parseLong is not guarded here, so a non-numeric offlineApproval throws
		// NumberFormatException out of this method and no request is returned.
		if((paymentTransaction.offlineApproval != null) && (!paymentTransaction.offlineApproval.isEmpty()))
			appTags.addLong(-538803964, Long.parseLong(paymentTransaction.offlineApproval));

		if((paymentTransaction.receiptLanguage != null) && (!paymentTransaction.receiptLanguage.isEmpty()))
			appTags.addAscii(-538738381, paymentTransaction.receiptLanguage);

		// Dashes are stripped before the identifier is sent, so "12-34-56" goes out as "123456".
		if((paymentTransaction.customerIdentifier != null) && (!paymentTransaction.customerIdentifier.isEmpty()))
			appTags.addAscii(-538738360, paymentTransaction.customerIdentifier.replaceAll("-", ""));

		// Refunds carry one extra container holding a single ASCII marker element.
		if(paymentTransaction.refundTransaction)
		{
			TlvData nxcbData = new TlvData();
			nxcbData.addAscii(-538738365, "NxCB");
			appTags.addContainer(-2064063, nxcbData);
		}

		// The sequence number is sent only when one of the three context flags is on and the
		// number is non-zero; zero counts as unset.
		if(appContext.nxsFlag || appContext.nxsExtraFlag
				|| appContext.plbsFlag)
		{
			if(paymentTransaction.sequenceNumber != 0)
				appTags.addLong(-538738340, paymentTransaction.sequenceNumber);
		}

		// For a keyed payment, resultHolder.extra is sent as ASCII when it is non-empty.
		if((paymentTransaction.resultHolder != null) && (paymentTransaction.resultHolder.extra != null)
				&& (!paymentTransaction.resultHolder.extra.isEmpty()))
			appTags.addAscii(-538738376, paymentTransaction.resultHolder.extra);

		// Set transaction context
		transactionData.appTags = appTags.toString();

		// The store identifier starts empty so the field is always filled; applicationLabel
		// replaces it when the terminal has one.
		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = appContext.posNumber;
		transactionData.context = context;

		if(appContext.applicationLabel != null)
			context.storeIdentifier = appContext.applicationLabel;

		// Set requested amount and customer
		// Set customer
		Customer customer = new Customer();
		transactionData.customer = customer;

		// Set mean of payment
		customer.meanOfPaymentList = new ArrayList<>();
		MeanOfPayment meanOfPayment = new MeanOfPayment();
		customer.meanOfPaymentList.add(meanOfPayment);

		// Three payment-means shapes: a QR code identified by acquirerReference, a keyed card
		// whose number and expiry come from resultHolder.name and resultHolder.value, and a card
		// read by the terminal. acquirerReference wins when both it and resultHolder are set.
		if(paymentTransaction.acquirerReference != null)
		{
			meanOfPayment.type = "QRCode";
			meanOfPayment.accountIdentifier = paymentTransaction.acquirerReference;
			meanOfPayment.entryMode = paymentTransaction.entryMode.toString();
		}
		else
		{
			meanOfPayment.type = "Card";

			if(paymentTransaction.resultHolder != null)
			{
				meanOfPayment.expirationDate = paymentTransaction.resultHolder.value;
				meanOfPayment.accountIdentifier = paymentTransaction.resultHolder.name;
				meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED.toString();
			}
			else
			{
				// Set mean of payment complementary data
				MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
				meanOfPayment.complementaryData = complementaryData;

				// Set card data
				CardData cardData = new CardData();
				complementaryData.setCardData(cardData);

				// A read card without pinData is reported as chip (ICC) with one ADF describing
				// the selected application; with pinData it is reported as magnetic stripe and no
				// ADF list is created, though complementaryData and an empty CardData are still
				// attached.
				if(paymentTransaction.pinData == null)
				{
					// Set ADF list
					cardData.adfList = new ArrayList<>();
					ADF adf = new ADF();
					cardData.adfList.add(adf);
					adf.aid = paymentTransaction.aid;

					adf.label = paymentTransaction.label;
					adf.preferredName = paymentTransaction.preferredName;
					adf.priorityIndicator = paymentTransaction.priorityIndicator;
					adf.languagePreference = paymentTransaction.languagePreference;
					adf.issuerCodeTableIndex = paymentTransaction.issuerCodeTableIndex;

					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_ICC.toString();
				}
				else
					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_MAGSTRIPE.toString();
			}
		}

		// Set transaction amount
		AmountData amountData = new AmountData();
		// Amounts go out as the raw integer beside its fraction count, not divided: amount 1250
		// with currencyFraction 2 is sent as 1250 and 2, both BigDecimals with scale 0.
		amountData.amount = BigDecimal.valueOf(amount);
		amountData.currencyFraction = BigDecimal.valueOf(currencyFraction);
		amountData.currencyAlpha = currencyAlpha;
		transactionData.transactionAmount = amountData;

		// Add user
		if((appContext.userName != null) && (!appContext.userName.isEmpty()))
		{
			// The user block is added only for a non-empty userName; the token is copied even when
			// it is null.
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Parameter-file headers are sent only for a terminal without applicationLabel and only
		// for a read card. The AID and key table headers are always listed, without timestamp or
		// checksum when the local file is missing, while the contactless and currency headers
		// appear only when their files exist; with only the currency file loaded the list holds
		// AID, key and currency headers.
		if((appContext.applicationLabel == null) && (paymentTransaction.acquirerReference == null)
				&& (paymentTransaction.resultHolder == null))
		{
			transactionData.parameterFileList = new ArrayList<>();
			ParameterFile parameterFile = new ParameterFile();
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_AID_PosMate";

			if(appContext.emvIccAidParameterFile != null)
			{
				headerParameterFile.creationTimestamp = appContext.emvIccAidParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvIccAidParameterFile.checksum;
			}

			parameterFile.headerParameterFile = headerParameterFile;
			transactionData.parameterFileList.add(parameterFile);
			parameterFile = new ParameterFile();
			headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_Key_PosMate";

			if(appContext.emvIccKeyParameterFile != null)
			{
				headerParameterFile.creationTimestamp = appContext.emvIccKeyParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvIccKeyParameterFile.checksum;
			}

			parameterFile.headerParameterFile = headerParameterFile;
			transactionData.parameterFileList.add(parameterFile);

			if(appContext.emvCtlParameterFile != null)
			{
				parameterFile = new ParameterFile();
				headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "CTCL_SPm2x_Parameters";
				headerParameterFile.creationTimestamp = appContext.emvCtlParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvCtlParameterFile.checksum;

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);
			}

			if(appContext.currencyParameterFile != null)
			{
				parameterFile = new ParameterFile();
				headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "Currency";
				headerParameterFile.creationTimestamp = appContext.currencyParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.currencyParameterFile.checksum;

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);
			}
		}

		// Retrieval reference data is attached only when the transaction holds a reservation
		// reference.
		if(paymentTransaction.reservationReference != null)
		{
			// Set retrieval reference data
			RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
			transactionData.retrievalReferenceData = retrievalReferenceData;
			retrievalReferenceData.reservationReference = paymentTransaction.reservationReference;
		}

		// Session and reference identifiers go in through the shared helper, which fills the
		// identifier blocks only for non-empty values.
		addMerchantTransactionId(paymentTransaction, transactionData);

		// Must stay after every change to appTags: addExtraAmounts parses the finished string and
		// writes it back with the extra-amount element.
		addExtraAmounts(paymentTransaction, transactionData);

		// Return XPDE request
		return(xpdeRequest);
	}

	/**
	 * Builds the same opening request as createTransactionRequest, but the caller supplies the
	 * message index, amount, fraction and currency instead of reading them from the transaction.
	 * The index is used as given, without the minus-one step, so messageIndex 1 gives DEBIT. The
	 * nested conditions below reach the same outcomes as the combined ones in
	 * createTransactionRequest.
	 */
	private static XPDERequest buildPaymentRequest(int messageIndex, long amount, int currencyFraction,
	                                               String currencyAlpha, TerminalAppContext appContext, PaymentTransaction paymentTransaction)
	{
		// Set current message index
		messageTypeIndex = messageIndex;

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = toMessageTypeName(messageTypeIndex);

		if((paymentTransaction.acquirerReference != null) || (paymentTransaction.resultHolder != null))
			messageHeader.subMessageType = "OpenTransactionAndTRM";
		else
		{
			if(paymentTransaction.pinData == null)
				messageHeader.subMessageType = "OpenTransaction";
			else
				messageHeader.subMessageType = "OpenTransactionAndTRM";
		}

		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		requestBody.transactionDataList = new ArrayList<TransactionData>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		if(paymentTransaction.cardTlv != null)
			appTags.addElement(paymentTransaction.cardTlv);

		if(paymentTransaction.terminalTlv != null)
			appTags.addElement(paymentTransaction.terminalTlv);

		if(paymentTransaction.cvmResults != null && paymentTransaction.cvmResults.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.cvmResults.length,
					paymentTransaction.cvmResults));

		if(paymentTransaction.issuerRemainder != null && paymentTransaction.issuerRemainder.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.issuerRemainder.length,
					paymentTransaction.issuerRemainder));

		appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

		if(paymentTransaction.terminated)
			appTags.addBoolean(-538869435, true);
		else
		{
			// Same rule as the opening request: the boolean is written only with cb55Flag on and a
			// non-reversal type, its value telling whether an open-transaction response exists.
			if(appContext.cb55Flag
					&& !toMessageTypeName(messageTypeIndex).contentEquals(TerminalConstants.REVERSAL))
			{
				if(paymentTransaction.openTransactionResponse != null)
					appTags.addBoolean(-538869435, true);
				else
					appTags.addBoolean(-538869435, false);
			}
		}

		if(paymentTransaction.offlineApproval != null && !paymentTransaction.offlineApproval.isEmpty())
			appTags.addLong(-538803964, Long.parseLong(paymentTransaction.offlineApproval));

		if(paymentTransaction.receiptLanguage != null && !paymentTransaction.receiptLanguage.isEmpty())
			appTags.addAscii(-538738381, paymentTransaction.receiptLanguage);

		if(paymentTransaction.customerIdentifier != null && !paymentTransaction.customerIdentifier.isEmpty())
			appTags.addAscii(-538738360, paymentTransaction.customerIdentifier.replaceAll("-", ""));

		if(paymentTransaction.refundTransaction)
		{
			TlvData nxcbData = new TlvData();
			nxcbData.addAscii(-538738365, "NxCB");
			appTags.addContainer(-2064063, nxcbData);
		}

		if(appContext.nxsFlag || appContext.nxsExtraFlag || appContext.plbsFlag)
		{
			if(paymentTransaction.sequenceNumber != 0)
				appTags.addLong(-538738340, paymentTransaction.sequenceNumber);
		}

		if(paymentTransaction.resultHolder != null && paymentTransaction.resultHolder.extra != null
				&& !paymentTransaction.resultHolder.extra.isEmpty())
			appTags.addAscii(-538738376, paymentTransaction.resultHolder.extra);

		// Set transaction context
		transactionData.appTags = appTags.toString();

		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = appContext.posNumber;
		transactionData.context = context;

		if(appContext.applicationLabel != null)
			context.storeIdentifier = appContext.applicationLabel;

		// Set requested amount and customer
		// Set customer
		Customer customer = new Customer();
		transactionData.customer = customer;

		// Set mean of payment
		customer.meanOfPaymentList = new ArrayList<MeanOfPayment>();
		MeanOfPayment meanOfPayment = new MeanOfPayment();
		customer.meanOfPaymentList.add(meanOfPayment);

		if(paymentTransaction.acquirerReference != null)
		{
			meanOfPayment.type = "QRCode";
			meanOfPayment.accountIdentifier = paymentTransaction.acquirerReference;
			meanOfPayment.entryMode = paymentTransaction.entryMode.toString();
		}
		else
		{
			meanOfPayment.type = "Card";

			if(paymentTransaction.resultHolder != null)
			{
				meanOfPayment.expirationDate = paymentTransaction.resultHolder.value;
				meanOfPayment.accountIdentifier = paymentTransaction.resultHolder.name;
				meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED.toString();
			}
			else
			{
				// Set mean of payment complementary data
				MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
				meanOfPayment.complementaryData = complementaryData;

				// Set card data
				CardData cardData = new CardData();
				complementaryData.setCardData(cardData);

				if(paymentTransaction.pinData == null)
				{
					// Set ADF list
					cardData.adfList = new ArrayList<ADF>();
					ADF adf = new ADF();
					cardData.adfList.add(adf);
					adf.aid = paymentTransaction.aid;

					adf.label = paymentTransaction.label;
					adf.preferredName = paymentTransaction.preferredName;
					adf.priorityIndicator = paymentTransaction.priorityIndicator;
					adf.languagePreference = paymentTransaction.languagePreference;
					adf.issuerCodeTableIndex = paymentTransaction.issuerCodeTableIndex;

					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_ICC.toString();
				}
				else
					meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_MAGSTRIPE.toString();
			}
		}

		// Set transaction amount
		AmountData amountData = new AmountData();
		amountData.amount = BigDecimal.valueOf(amount);
		amountData.currencyFraction = BigDecimal.valueOf(currencyFraction);
		amountData.currencyAlpha = currencyAlpha;
		transactionData.transactionAmount = amountData;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Nested form of the same rule: headers are listed only without applicationLabel and only
		// for a card read by the terminal.
		if(appContext.applicationLabel == null)
		{
			if((paymentTransaction.acquirerReference == null) && (paymentTransaction.resultHolder == null))
			{
				transactionData.parameterFileList = new ArrayList<ParameterFile>();
				ParameterFile parameterFile = new ParameterFile();
				HeaderParameterFile headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "EMV_ICC_AID_PosMate";

				if(appContext.emvIccAidParameterFile != null)
				{
					headerParameterFile.creationTimestamp = appContext.emvIccAidParameterFile.creationTimestamp;
					headerParameterFile.checksum = appContext.emvIccAidParameterFile.checksum;
				}

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);
				parameterFile = new ParameterFile();
				headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "EMV_ICC_Key_PosMate";

				if(appContext.emvIccKeyParameterFile != null)
				{
					headerParameterFile.creationTimestamp = appContext.emvIccKeyParameterFile.creationTimestamp;
					headerParameterFile.checksum = appContext.emvIccKeyParameterFile.checksum;
				}

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);

				if(appContext.emvCtlParameterFile != null)
				{
					parameterFile = new ParameterFile();
					headerParameterFile = new HeaderParameterFile();
					headerParameterFile.tableName = "CTCL_SPm2x_Parameters";
					headerParameterFile.creationTimestamp = appContext.emvCtlParameterFile.creationTimestamp;
					headerParameterFile.checksum = appContext.emvCtlParameterFile.checksum;

					parameterFile.headerParameterFile = headerParameterFile;
					transactionData.parameterFileList.add(parameterFile);
				}

				if(appContext.currencyParameterFile != null)
				{
					parameterFile = new ParameterFile();
					headerParameterFile = new HeaderParameterFile();
					headerParameterFile.tableName = "Currency";
					headerParameterFile.creationTimestamp = appContext.currencyParameterFile.creationTimestamp;
					headerParameterFile.checksum = appContext.currencyParameterFile.checksum;

					parameterFile.headerParameterFile = headerParameterFile;
					transactionData.parameterFileList.add(parameterFile);
				}
			}
		}

		if(paymentTransaction.reservationReference != null)
		{
			// Set retrieval reference data
			RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
			transactionData.retrievalReferenceData = retrievalReferenceData;
			retrievalReferenceData.reservationReference = paymentTransaction.reservationReference;
		}

		addMerchantTransactionId(paymentTransaction, transactionData);
		addExtraAmounts(paymentTransaction, transactionData);

		// Return XPDE request
		return(xpdeRequest);
	}

	/**
	 * Builds the ClosingPayment request for a reservation; its fixed type leaves messageTypeIndex
	 * untouched. Retrieval reference data is attached on every call, even with a null
	 * reservationReference, and the context names merchant and store from appContext. Only the
	 * sequence number goes into appTags, here without the context-flag check the opening builders
	 * apply, and no parameter files or merchant transaction identifiers are sent.
	 */
	public static XPDERequest createClosingPaymentRequest(TerminalAppContext appContext,
	                                                      PaymentTransaction paymentTransaction)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "ClosingPayment";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		requestBody.transactionDataList = new ArrayList<TransactionData>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set retrieval reference data
		RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
		transactionData.retrievalReferenceData = retrievalReferenceData;
		retrievalReferenceData.reservationReference = paymentTransaction.reservationReference;

		// Set transaction tags
		TlvData appTags = new TlvData();

		if(paymentTransaction.sequenceNumber != 0)
			appTags.addLong(-538738340, paymentTransaction.sequenceNumber);

		transactionData.appTags = appTags.toString();

		// Set transaction context
		Context context = new Context();
		// Unlike the opening builders, the store comes from appContext.storeIdentifier rather than
		// applicationLabel, and the merchant identifier is repeated in the context.
		context.merchantIdentifier = appContext.merchantIdentifier;
		context.storeIdentifier = appContext.storeIdentifier;
		context.posNumber = appContext.posNumber;
		transactionData.context = context;

		// Set transaction amount
		AmountData amountData = new AmountData();
		amountData.amount = BigDecimal.valueOf(paymentTransaction.amount);
		amountData.currencyFraction = BigDecimal.valueOf(paymentTransaction.currencyFraction);
		amountData.currencyAlpha = paymentTransaction.currencyAlpha;
		transactionData.transactionAmount = amountData;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Runs after appTags is set so the extra amount is merged into the final tag string.
		addExtraAmounts(paymentTransaction, transactionData);

		// Return XPDE request
		return(xpdeRequest);
	}

	/**
	 * Maps a message index to its type name: 1 and 6 give DEBIT, 2 REFUND, 3 and 7 REVERSAL, 4
	 * DEBIT_DIFFERED and 5 INITIAL_RESERVATION. Any other index, including 0 and negative values,
	 * yields the empty string.
	 */
	public static String toMessageTypeName(int index)
	{
		switch(index)
		{
			case 1:
			case 6:
				return(MessageTypeEnumeration.DEBIT.toString());

			case 2:
				return(MessageTypeEnumeration.REFUND.toString());

			case 3:
			case 7:
				return(MessageTypeEnumeration.REVERSAL.toString());

			case 4:
				return(MessageTypeEnumeration.DEBIT_DIFFERED.toString());

			case 5:
				return(MessageTypeEnumeration.INITIAL_RESERVATION.toString());

			default:
				break;
		}

		return("");
	}

	/**
	 * Builds a ProcessNFC request for a contactless read, using the caller's message index and
	 * amount. When approvalPending is set the index becomes 4, giving DEBIT_DIFFERED, and that
	 * value stays in messageTypeIndex for the phases that follow. No terminated or cb55Flag
	 * boolean, refund container or sequence number is written, and the payment means always comes
	 * from addContactlessPayment.
	 */
	public static XPDERequest createNfcRequest(int messageIndex, long amount, int currencyFraction, String currencyAlpha,
	                                           TerminalAppContext appContext, PaymentTransaction paymentTransaction)
	{
		// Set current message index
		messageTypeIndex = messageIndex;

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();

		if(paymentTransaction.approvalPending)
			messageTypeIndex = 4;

		messageHeader.messageType = toMessageTypeName(messageTypeIndex);
		messageHeader.subMessageType = "ProcessNFC";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set emv request data
		requestBody.transactionDataList = new ArrayList<>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		if(paymentTransaction.cardTlv != null)
			appTags.addElement(paymentTransaction.cardTlv);

		if(paymentTransaction.terminalTlv != null)
			appTags.addElement(paymentTransaction.terminalTlv);

		// Up to five byte blocks are appended, each only when non-empty and each under the same
		// tag value, in this fixed order: ICC public key, signed dynamic data, ICC remainder,
		// dynamic authentication data, PIN block.
		if(paymentTransaction.iccPublicKey != null && paymentTransaction.iccPublicKey.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.iccPublicKey.length,
					paymentTransaction.iccPublicKey));

		if(paymentTransaction.signedDynamicData != null && paymentTransaction.signedDynamicData.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.signedDynamicData.length,
					paymentTransaction.signedDynamicData));

		if(paymentTransaction.iccRemainder != null && paymentTransaction.iccRemainder.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.iccRemainder.length,
					paymentTransaction.iccRemainder));

		if(paymentTransaction.dynamicAuthData != null && paymentTransaction.dynamicAuthData.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.dynamicAuthData.length,
					paymentTransaction.dynamicAuthData));

		if(paymentTransaction.pinBlockBytes != null && paymentTransaction.pinBlockBytes.length > 0)
			appTags.addElement(new TlvElement(14672756, paymentTransaction.pinBlockBytes.length,
					paymentTransaction.pinBlockBytes));

		appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

		if(paymentTransaction.offlineApproval != null && !paymentTransaction.offlineApproval.isEmpty())
			appTags.addLong(-538803964, Long.parseLong(paymentTransaction.offlineApproval));

		if(paymentTransaction.receiptLanguage != null && !paymentTransaction.receiptLanguage.isEmpty())
			appTags.addAscii(-538738381, paymentTransaction.receiptLanguage);

		transactionData.appTags = appTags.toString();

		// EMV tags come from the authorization TLV when it is non-empty, else from the
		// transaction-details TLV; when both are empty, emvTags keeps the value the new
		// TransactionData starts with.
		if(paymentTransaction.authorizationTlv != null && !paymentTransaction.authorizationTlv.isEmpty())
			transactionData.emvTags = paymentTransaction.authorizationTlv;
		else if(paymentTransaction.transactionDetailsTlv != null && !paymentTransaction.transactionDetailsTlv.isEmpty())
			transactionData.emvTags = paymentTransaction.transactionDetailsTlv;

		// Set transaction context
		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = appContext.posNumber;
		transactionData.context = context;

		if(appContext.applicationLabel != null)
			context.storeIdentifier = appContext.applicationLabel;

		// Sets the customer to a card read contactlessly that carries only the AID.
		addContactlessPayment(paymentTransaction, transactionData);

		// Set requested amount and customer
		// Set transaction amount
		AmountData amountData = new AmountData();
		amountData.amount = BigDecimal.valueOf(amount);
		amountData.currencyFraction = BigDecimal.valueOf(currencyFraction);
		amountData.currencyAlpha = currencyAlpha;
		transactionData.transactionAmount = amountData;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Here the header list depends on applicationLabel alone, since an NFC read has no QR or
		// keyed variant.
		if(appContext.applicationLabel == null)
		{
			transactionData.parameterFileList = new ArrayList<ParameterFile>();
			ParameterFile parameterFile = new ParameterFile();
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_AID_PosMate";

			if(appContext.emvIccAidParameterFile != null)
			{
				headerParameterFile.creationTimestamp = appContext.emvIccAidParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvIccAidParameterFile.checksum;
			}

			parameterFile.headerParameterFile = headerParameterFile;
			transactionData.parameterFileList.add(parameterFile);
			parameterFile = new ParameterFile();
			headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_Key_PosMate";

			if(appContext.emvIccKeyParameterFile != null)
			{
				headerParameterFile.creationTimestamp = appContext.emvIccKeyParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvIccKeyParameterFile.checksum;
			}

			parameterFile.headerParameterFile = headerParameterFile;
			transactionData.parameterFileList.add(parameterFile);

			if(appContext.emvCtlParameterFile != null)
			{
				parameterFile = new ParameterFile();
				headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "CTCL_SPm2x_Parameters";
				headerParameterFile.creationTimestamp = appContext.emvCtlParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.emvCtlParameterFile.checksum;

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);
			}

			if(appContext.currencyParameterFile != null)
			{
				parameterFile = new ParameterFile();
				headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "Currency";
				headerParameterFile.creationTimestamp = appContext.currencyParameterFile.creationTimestamp;
				headerParameterFile.checksum = appContext.currencyParameterFile.checksum;

				parameterFile.headerParameterFile = headerParameterFile;
				transactionData.parameterFileList.add(parameterFile);
			}
		}

		addMerchantTransactionId(paymentTransaction, transactionData);
		addExtraAmounts(paymentTransaction, transactionData);

		// Return XPDE request
		return(xpdeRequest);
	}

	/**
	 * Builds the Completion request by reusing the transaction data list of the latest response
	 * and rewriting its first entry. The list is the response's own object, not a copy, so the new
	 * appTags, emvTags and identifiers also change the stored response. An empty list gets a fresh
	 * entry built from appContext and the transaction. Returns null without consuming a sequence
	 * number when either argument is null.
	 */
	public static XPDERequest createCompletionRequest(TerminalAppContext appContext,
													  PaymentTransaction paymentTransaction,
													  String reservation)
	{
		if(appContext == null || paymentTransaction == null)
			return(null);

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();

		// Update message type
		messageTypeIndex = paymentTransaction.paymentType - 1;

		// The index is recomputed from paymentType here, unlike in authorization and risk
		// management; approvalPending then forces index 4, DEBIT_DIFFERED.
		if(paymentTransaction.approvalPending)
			messageTypeIndex = 4;

		messageHeader.messageType = toMessageTypeName(messageTypeIndex);
		messageHeader.subMessageType = "Completion";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set request body transaction data list
		if(paymentTransaction.authorizationResponse != null)
		{
			// Only the first non-null response is consulted, authorization before risk management
			// before open transaction; an authorization response without a body or list does not
			// fall back to the older responses.
			if(paymentTransaction.authorizationResponse.responseBody != null && paymentTransaction.authorizationResponse.responseBody.transactionDataList != null)
				requestBody.transactionDataList = paymentTransaction.authorizationResponse.responseBody.transactionDataList;
		}
		else if(paymentTransaction.terminalRiskManagementResponse != null)
		{
			if(paymentTransaction.terminalRiskManagementResponse.responseBody != null && paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList != null)
				requestBody.transactionDataList = paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList;
		}
		else if(paymentTransaction.openTransactionResponse != null)
		{
			if(paymentTransaction.openTransactionResponse.responseBody != null && paymentTransaction.openTransactionResponse.responseBody.transactionDataList != null)
				requestBody.transactionDataList = paymentTransaction.openTransactionResponse.responseBody.transactionDataList;
		}

		if(requestBody.transactionDataList != null)
		{
			// Set transaction data
			if(requestBody.transactionDataList.isEmpty())
			{
				// A fresh entry gets context, amount, user and, when extra EMV tags exist, the
				// contactless payment means; from here on the entry at index 0 is patched whether
				// it is fresh or reused.
				TransactionData transactionData = new TransactionData();

				// Set transaction context
				Context context = new Context();
				context.storeIdentifier = "";
				context.posNumber = appContext.posNumber;

				if(appContext.applicationLabel != null)
					context.storeIdentifier = appContext.applicationLabel;

				transactionData.context = context;
				requestBody.transactionDataList.add(transactionData);

				// Set transaction amount
				AmountData amountData = new AmountData();
				amountData.amount = BigDecimal.valueOf(paymentTransaction.amount);
				amountData.currencyFraction = BigDecimal.valueOf(paymentTransaction.currencyFraction);
				amountData.currencyAlpha = paymentTransaction.currencyAlpha;
				transactionData.transactionAmount = amountData;

				// Add user
				if(appContext.userName != null && !appContext.userName.isEmpty())
				{
					User user = new User();
					user.uid = appContext.userName;
					user.token = appContext.userToken;
					transactionData.user = user;
				}

				// Add contactless payment
				if(paymentTransaction.extraEmvTags != null && !paymentTransaction.extraEmvTags.isEmpty())
					addContactlessPayment(paymentTransaction, transactionData);
			}

			// Update transaction request and emv message data
			TransactionData transactionData = requestBody.transactionDataList.get(0);

			// For a type matching TerminalConstants.INITIAL_RESERVATION, the reservation argument
			// becomes the retrieval reference only when the transaction has no
			// reservationReference of its own.
			if(toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.INITIAL_RESERVATION))
			{
				if(paymentTransaction.reservationReference == null && reservation != null)
				{
					RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
					transactionData.retrievalReferenceData = retrievalReferenceData;
					retrievalReferenceData.reservationReference = reservation;
				}
			}

			// Set transaction tags
			TlvData appTags = new TlvData();
			// appTags is rebuilt from scratch, so whatever tags the reused entry carried are
			// discarded; risk flags come first.
			appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

			// -1 means no result yet, so the default applies. A result of 0 (OK) is sent as "01"
			// and any other value as "02".
			if(paymentTransaction.resultCode != -1)
			{
				if(paymentTransaction.resultCode == 0)
					appTags.addHex(14672409, "01");
				else
					appTags.addHex(14672409, "02");
			}
			else
			{
				// With no result yet, the customer's default choice decides the same two values: 0
				// gives "01", anything else "02".
				if(paymentTransaction.defaultCustomerChoice == 0)
					appTags.addHex(14672409, "01");
				else
					appTags.addHex(14672409, "02");
			}

			// Set receipt parameters
			TlvData receiptParameters = new TlvData();
			// Receipt-parameter container: format, line ending, a fixed numeric value, a bit mask
			// of receipt types and a false flag, nested as one element of appTags.
			receiptParameters.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
			receiptParameters.addAscii(14672751, LineEnding.LF.toString());
			receiptParameters.addLong(14672496, 24L);

			// The mask always selects customer, handwritten customer and SMS receipts; the
			// merchant copy bit is added only when merchantCopy is set, and the whole mask is
			// written as one long.
			BitMask receiptMask = new BitMask().setBit(ReceiptType.CUSTOMER.code);
			receiptMask.setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
			receiptMask.setBit(ReceiptType.SMS_TICKET.code);

			if(XpdeRequestBuilder.merchantCopy)
				receiptMask.setBit(ReceiptType.MERCHANT.code);

			receiptParameters.addLong(14672497, receiptMask.bits);
			receiptParameters.addBoolean(14672242, false);
			appTags.addContainer(16769901, receiptParameters);

			if(paymentTransaction.cardTlv != null)
				appTags.addElement(paymentTransaction.cardTlv);

			if(paymentTransaction.terminalTlv != null)
				appTags.addElement(paymentTransaction.terminalTlv);

			if(paymentTransaction.applicationData != null && !paymentTransaction.applicationData.isEmpty())
				appTags.addHex(14672658, paymentTransaction.applicationData);

			// Byte blocks follow one of two paths: the ICC remainder with optional dynamic
			// authentication data, or, only when no remainder exists, the card data bytes with
			// their optional remainder. The PIN block below is added on either path.
			if((paymentTransaction.iccRemainder != null) && (paymentTransaction.iccRemainder.length > 0))
			{
				appTags.addElement(new TlvElement(14672756, paymentTransaction.iccRemainder.length,
						paymentTransaction.iccRemainder));

				if((paymentTransaction.dynamicAuthData != null) && (paymentTransaction.dynamicAuthData.length > 0))
					appTags.addElement(new TlvElement(14672756, paymentTransaction.dynamicAuthData.length,
							paymentTransaction.dynamicAuthData));
			}
			else if((paymentTransaction.cardDataBytes != null) && (paymentTransaction.cardDataBytes.length > 0))
			{
				appTags.addElement(new TlvElement(14672756, paymentTransaction.cardDataBytes.length,
						paymentTransaction.cardDataBytes));

				if((paymentTransaction.cardDataRemainder != null) && (paymentTransaction.cardDataRemainder.length > 0))
					appTags.addElement(new TlvElement(14672756, paymentTransaction.cardDataRemainder.length,
							paymentTransaction.cardDataRemainder));
			}

			if((paymentTransaction.pinBlockBytes != null) && (paymentTransaction.pinBlockBytes.length > 0))
				appTags.addElement(new TlvElement(14672756, paymentTransaction.pinBlockBytes.length,
						paymentTransaction.pinBlockBytes));

			if(appContext.offlineApprovalEnabled && paymentTransaction.offlineAllowed)
			{
				if(paymentTransaction.issuerCode == null || paymentTransaction.issuerCode.isEmpty())
					appTags.addHex(-538738425, paymentTransaction.receiptLanguage);
			}

			// A cancelled transaction adds a true boolean; otherwise the tag is left out.
			if(paymentTransaction.cancelled)
				appTags.addBoolean(-538869449, true);

			if(paymentTransaction.receiptLanguage != null && !paymentTransaction.receiptLanguage.isEmpty())
				appTags.addAscii(-538738381, paymentTransaction.receiptLanguage);

			if(paymentTransaction.customerIdentifier != null && !paymentTransaction.customerIdentifier.isEmpty())
				appTags.addAscii(-538738360, paymentTransaction.customerIdentifier.replaceAll("-", ""));

			// As in the opening request, the sequence number needs one of the three context flags
			// and a non-zero value.
			if(appContext.nxsFlag || appContext.nxsExtraFlag || appContext.plbsFlag)
			{
				if(paymentTransaction.sequenceNumber != 0)
					appTags.addLong(-538738340, paymentTransaction.sequenceNumber);
			}

			transactionData.appTags = appTags.toString();

			// These strings are appended as they are after the encoded tags, so they must already
			// be in the same encoded form. The order is fixed: sessionToken, responseCode,
			// then issuer code. addExtraAmounts re-parses the whole string, so text that does not
			// parse makes it log and skip the extra amount.
			if(paymentTransaction.sessionToken != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.sessionToken;

			if(paymentTransaction.responseCode != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.responseCode;

			if(paymentTransaction.issuerCode != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.issuerCode;

			// Without pinData the transaction-details TLV is sent as is; with pinData the EMV tags
			// are merged from the stored responses by buildEmvTagString.
			if(paymentTransaction.pinData == null)
				transactionData.emvTags = paymentTransaction.transactionDetailsTlv;
			else
				transactionData.emvTags = buildEmvTagString(paymentTransaction);

			// Extra EMV tags are appended after the chosen tags, or used alone when no tags were
			// chosen.
			if(paymentTransaction.extraEmvTags != null && !paymentTransaction.extraEmvTags.isEmpty())
			{
				if(transactionData.emvTags != null && !transactionData.emvTags.isEmpty())
					transactionData.emvTags = transactionData.emvTags + paymentTransaction.extraEmvTags;
				else
					transactionData.emvTags = paymentTransaction.extraEmvTags;
			}

			addMerchantTransactionId(paymentTransaction, transactionData);

			// Add extra amounts
			addExtraAmounts(paymentTransaction, transactionData);

			// Parameter-file headers carried in the reused response entry are emptied so the
			// completion does not send them back.
			if(transactionData.parameterFileList != null)
				transactionData.parameterFileList.clear();
		}

		// Return XPDE request
		return(xpdeRequest);
	}

	/**
	 * Builds the Authorization request on the reused transaction data of the latest response, as
	 * completion does. It does not recompute messageTypeIndex from paymentType: the type comes
	 * from the index the previous builder left, or 4 (DEBIT_DIFFERED) when approvalPending is set,
	 * so an opening or NFC builder must run first. Returns null for a null argument before any
	 * sequence number is consumed.
	 */
	public static XPDERequest createAuthorizationRequest(TerminalAppContext appContext,
	                                                     PaymentTransaction paymentTransaction)
	{
		if(appContext == null || paymentTransaction == null)
			return(null);

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();

		// Update message type
		if(paymentTransaction.approvalPending)
			messageTypeIndex = 4;

		messageHeader.messageType = toMessageTypeName(messageTypeIndex);
		messageHeader.subMessageType = "Authorization";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set request body transaction data list
		if(paymentTransaction != null)
		{
			// Same source order and no-fallback rule as completion; the first non-null response
			// decides even when its body has no list.
			if(paymentTransaction.authorizationResponse != null)
			{
				if(paymentTransaction.authorizationResponse.responseBody != null && paymentTransaction.authorizationResponse.responseBody.transactionDataList != null)
					requestBody.transactionDataList = paymentTransaction.authorizationResponse.responseBody.transactionDataList;
			}
			else if(paymentTransaction.terminalRiskManagementResponse != null)
			{
				if(paymentTransaction.terminalRiskManagementResponse.responseBody != null && paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList != null)
					requestBody.transactionDataList = paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList;
			}
			else if(paymentTransaction.openTransactionResponse != null)
			{
				if(paymentTransaction.openTransactionResponse.responseBody != null && paymentTransaction.openTransactionResponse.responseBody.transactionDataList != null)
					requestBody.transactionDataList = paymentTransaction.openTransactionResponse.responseBody.transactionDataList;
			}
		}

		// An empty reused list gets a bare TransactionData, without the context, amount or user
		// completion adds.
		if(requestBody.transactionDataList != null)
		{
			// Set transaction data
			if(requestBody.transactionDataList.isEmpty())
				requestBody.transactionDataList.add(new TransactionData());

			// Update transaction request and emv message data
			TransactionData transactionData = requestBody.transactionDataList.get(0);

			// For a type matching TerminalConstants.INITIAL_RESERVATION, the sessionId is used as
			// reservation reference when the transaction has none.
			if(toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.INITIAL_RESERVATION))
			{
				if((paymentTransaction.reservationReference == null) && (paymentTransaction.sessionId != null))
				{
					RetrievalReferenceData retrievalReferenceData = new RetrievalReferenceData();
					transactionData.retrievalReferenceData = retrievalReferenceData;
					retrievalReferenceData.reservationReference = paymentTransaction.sessionId;
				}
			}

			// Set transaction tags
			TlvData appTags = new TlvData();
			// appTags is rebuilt from risk flags and the card, terminal and PIN TLVs; the reused
			// entry's earlier tags are discarded.
			appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

			if(paymentTransaction.cardTlv != null)
				appTags.addElement(paymentTransaction.cardTlv);

			if(paymentTransaction.terminalTlv != null)
				appTags.addElement(paymentTransaction.terminalTlv);

			if(paymentTransaction.pinTlv != null)
				appTags.addElement(paymentTransaction.pinTlv);

			// The ICC public key and signed dynamic data are sent only as a pair; if either is
			// missing or empty, neither is added.
			if(paymentTransaction.iccPublicKey != null && paymentTransaction.iccPublicKey.length > 0
					&& paymentTransaction.signedDynamicData != null && paymentTransaction.signedDynamicData.length > 0)
			{
				// Concatenate icc public key and signed dynamic data fields
				appTags.addElement(new TlvElement(14672756, paymentTransaction.iccPublicKey.length,
						paymentTransaction.iccPublicKey));
				appTags.addElement(new TlvElement(14672756, paymentTransaction.signedDynamicData.length,
						paymentTransaction.signedDynamicData));
			}

			if(paymentTransaction.pinBlockBytes != null && paymentTransaction.pinBlockBytes.length > 0)
				appTags.addElement(new TlvElement(14672756, paymentTransaction.pinBlockBytes.length,
						paymentTransaction.pinBlockBytes));

			if(appContext.offlineApprovalEnabled && paymentTransaction.offlineAllowed)
				appTags.addHex(-538738425, paymentTransaction.receiptLanguage);

			if(paymentTransaction.customerIdentifier != null && !paymentTransaction.customerIdentifier.isEmpty())
				appTags.addAscii(-538738360, paymentTransaction.customerIdentifier.replaceAll("-", ""));

			transactionData.appTags = appTags.toString();

			// As in completion, the appended terminalType and issuerCode text must already be
			// encoded TLV; otherwise addExtraAmounts logs the parse failure and leaves appTags
			// without the extra amount.
			if(paymentTransaction.terminalType != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.terminalType;

			if(paymentTransaction.issuerCode != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.issuerCode;

			if(paymentTransaction.pinData == null)
				transactionData.emvTags = paymentTransaction.authorizationTlv;
			else
				transactionData.emvTags = buildEmvTagString(paymentTransaction);

			// A null emvTags counts as empty here, so extra tags are sent alone instead of after
			// the text "null".
			if(paymentTransaction.extraEmvTags != null && !paymentTransaction.extraEmvTags.isEmpty())
				transactionData.emvTags = (transactionData.emvTags != null ? transactionData.emvTags : "") + paymentTransaction.extraEmvTags;

			// Add extra amounts
			addExtraAmounts(paymentTransaction, transactionData);
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds the TerminalRiskManagement request on the transaction data of the open-transaction
	 * response only. Like authorization it uses the messageTypeIndex left by an earlier builder,
	 * with 4 forced when approvalPending is set. Returns null for a null argument before any
	 * sequence number is consumed.
	 */
	public static XPDERequest createRiskManagementRequest(TerminalAppContext appContext,
	                                                      PaymentTransaction paymentTransaction)
	{
		if(appContext == null || paymentTransaction == null)
			return(null);

		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();

		// Update message type
		if(paymentTransaction.approvalPending)
			messageTypeIndex = 4;

		messageHeader.messageType = toMessageTypeName(messageTypeIndex);
		messageHeader.subMessageType = "TerminalRiskManagement";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set request body transaction data list
		if(paymentTransaction.openTransactionResponse != null)
		{
			if(paymentTransaction.openTransactionResponse.responseBody != null && paymentTransaction.openTransactionResponse.responseBody.transactionDataList != null)
				requestBody.transactionDataList = paymentTransaction.openTransactionResponse.responseBody.transactionDataList;
		}

		// An empty reused list gets a bare TransactionData; a missing open-transaction response
		// leaves the body without rewritten data.
		if(requestBody.transactionDataList != null)
		{
			// Set transaction data
			if(requestBody.transactionDataList.isEmpty())
				requestBody.transactionDataList.add(new TransactionData());

			TransactionData transactionData = requestBody.transactionDataList.get(0);

			// Set transaction tags
			TlvData appTags = new TlvData();
			appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());

			if(paymentTransaction.cardTlv != null)
				appTags.addElement(paymentTransaction.cardTlv);

			if(paymentTransaction.terminalTlv != null)
				appTags.addElement(paymentTransaction.terminalTlv);

			// The ICC certificate is preferred; only when it is missing and the type matches the
			// refund or reversal constant is the ICC remainder sent instead. The signed static
			// data below follows the same pattern, with dynamic authentication data as fallback.
			if((paymentTransaction.iccCertificate != null) && (paymentTransaction.iccCertificate.length > 0))
				appTags.addElement(new TlvElement(14672756, paymentTransaction.iccCertificate.length,
						paymentTransaction.iccCertificate));
			else if(toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.REFUND)
					|| toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.REVERSAL))
			{
				if((paymentTransaction.iccRemainder != null) && (paymentTransaction.iccRemainder.length > 0))
					appTags.addElement(new TlvElement(14672756, paymentTransaction.iccRemainder.length,
							paymentTransaction.iccRemainder));
			}

			if(paymentTransaction.signedStaticData != null && paymentTransaction.signedStaticData.length > 0)
				appTags.addElement(new TlvElement(14672756, paymentTransaction.signedStaticData.length,
						paymentTransaction.signedStaticData));
			else if(toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.REFUND)
					|| toMessageTypeName(messageTypeIndex).equalsIgnoreCase(TerminalConstants.REVERSAL))
			{
				if(paymentTransaction.dynamicAuthData != null && paymentTransaction.dynamicAuthData.length > 0)
					appTags.addElement(new TlvElement(14672756, paymentTransaction.dynamicAuthData.length,
							paymentTransaction.dynamicAuthData));
			}

			// Here the offline approval number also needs offlineApprovalEnabled; a non-numeric
			// value still throws NumberFormatException out of the method.
			if(appContext.offlineApprovalEnabled && paymentTransaction.offlineApproval != null
					&& !paymentTransaction.offlineApproval.isEmpty())
				appTags.addLong(-538803964, Long.parseLong(paymentTransaction.offlineApproval));

			if((paymentTransaction.customerIdentifier != null) && !paymentTransaction.customerIdentifier.isEmpty())
				appTags.addAscii(-538738360, paymentTransaction.customerIdentifier.replaceAll("-", ""));

			transactionData.appTags = appTags.toString();

			// merchantName is appended as raw text after the encoded tags, under the same encoding
			// rule as the other appended strings.
			if(paymentTransaction.merchantName != null)
				transactionData.appTags = transactionData.appTags + paymentTransaction.merchantName;

			if(paymentTransaction.pinData == null)
				transactionData.emvTags = paymentTransaction.transactionDetailsTlv;
			else
				transactionData.emvTags = buildEmvTagString(paymentTransaction);

			// Add extra amounts
			addExtraAmounts(paymentTransaction, transactionData);
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Replaces any customer on the transaction data with one card payment means, entry mode EMV
	 * contactless, whose card data holds a single ADF with only the AID; the label and other ADF
	 * fields stay unset.
	 */
	private static void addContactlessPayment(PaymentTransaction paymentTransaction,
	                                          TransactionData transactionData)
	{
		// Set customer
		Customer customer = new Customer();
		transactionData.customer = customer;

		// Set mean of payment
		customer.meanOfPaymentList = new ArrayList<>();
		MeanOfPayment meanOfPayment = new MeanOfPayment();
		meanOfPayment.type = "Card";
		customer.meanOfPaymentList.add(meanOfPayment);

		// Set mean of payment complementary data
		MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
		meanOfPayment.complementaryData = complementaryData;

		// Set card data
		CardData cardData = new CardData();

		// Set ADF list
		cardData.adfList = new ArrayList<>();
		ADF adf = new ADF();
		cardData.adfList.add(adf);
		adf.aid = paymentTransaction.aid;

		complementaryData.setCardData(cardData);
		meanOfPayment.entryMode = "ENTRY_MODE_EMV_CONTACTLESS";
	}

	/**
	 * Merges EMV tags into one TLV string, first seen wins: the cryptogram when REFERRAL_DONE is
	 * set, then the authorization response's tags, then the open-transaction response's tags, each
	 * added only if its tag is not present yet. A tag found in both responses therefore keeps the
	 * authorization value. A parse error stops that response's merge after printing the trace but
	 * keeps the tags gathered so far.
	 */
	private static String buildEmvTagString(PaymentTransaction paymentTransaction)
	{
		// Check parameter
		if(paymentTransaction == null)
			return("");

		// Create a new tlv string builder
		TlvData targetTlv = new TlvData();

		// The cryptogram goes in first, as ASCII under tag 137, so a response tag with the same
		// number cannot replace it.
		if(paymentTransaction.getRiskFlags().isFlagSet(TransactionDecision.REFERRAL_DONE))
			targetTlv.addAscii(137, paymentTransaction.cryptogram);

		// Parse authorization response
		if(paymentTransaction.authorizationResponse != null)
		{
			ResponseBody body = paymentTransaction.authorizationResponse.responseBody;

			if(body != null && body.transactionDataList != null)
			{
				// Only the first entry of the response's list is read; an empty list throws
				// IndexOutOfBoundsException here, outside the try.
				String emvTags = body.transactionDataList.get(0).emvTags;

				if(emvTags != null)
				{
					try
					{
						for(TlvElement tlvElement : new TlvData(emvTags))
						{
							if(targetTlv.findElement(tlvElement.tag) == null)
								targetTlv.addElement(tlvElement);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

		// Parse open response
		if(paymentTransaction.openTransactionResponse != null)
		{
			ResponseBody body = paymentTransaction.openTransactionResponse.responseBody;

			if(body != null && body.transactionDataList != null)
			{
				String emvTags = body.transactionDataList.get(0).emvTags;

				if(emvTags != null)
				{
					try
					{
						for(TlvElement tlvElement : new TlvData(emvTags))
						{
							if(targetTlv.findElement(tlvElement.tag) == null)
								targetTlv.addElement(tlvElement);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}

		// Get new tlv representation
		return targetTlv.toString();
	}

	/**
	 * Builds a ReprintLastTrs request with the receipt-parameter container, the terminal context
	 * and user, and, when a transaction is given, the offline approval number and an optional
	 * notification address. paymentTransaction may be null, leaving only receipt, context and
	 * user; appContext is read at once for the merchant identifier and must be non-null.
	 */
	public static XPDERequest createReprintLastTransactionRequest(TerminalAppContext appContext,
	                                                              PaymentTransaction paymentTransaction)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "ReprintLastTrs";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		TlvData receiptParameters = new TlvData();
		receiptParameters.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
		receiptParameters.addAscii(14672751, LineEnding.LF.toString());
		receiptParameters.addLong(14672496, 24L);

		// The mask always selects customer, handwritten customer and SMS receipts, plus the
		// merchant copy when merchantCopy is set.
		BitMask receiptMask = new BitMask().setBit(ReceiptType.CUSTOMER.code);
		receiptMask.setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
		receiptMask.setBit(ReceiptType.SMS_TICKET.code);

		if(XpdeRequestBuilder.merchantCopy)
			receiptMask.setBit(ReceiptType.MERCHANT.code);

		receiptParameters.addLong(14672497, receiptMask.bits);
		receiptParameters.addBoolean(14672242, false);
		appTags.addContainer(16769901, receiptParameters);

		// The offline approval number is read only when offline approval is enabled and a
		// transaction is given; a non-numeric value throws NumberFormatException.
		if(appContext.offlineApprovalEnabled && paymentTransaction != null)
		{
			if(paymentTransaction.offlineApproval != null && !paymentTransaction.offlineApproval.isEmpty())
				appTags.addLong(-538803964, Long.parseLong(paymentTransaction.offlineApproval));
		}

		transactionData.appTags = appTags.toString();

		// Set transaction context
		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = appContext.posNumber;

		if(appContext.applicationLabel != null)
			context.storeIdentifier = appContext.applicationLabel;

		transactionData.context = context;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// A "transaction;0" notification names its addressee in operatorId and the medium in
		// retryCount (1 e-mail, else phone), as createReprintRequest takes them.
		if(paymentTransaction != null && paymentTransaction.operatorId != null)
		{
			Customer customer = new Customer();
			customer.personDetails = new PersonDetails();

			if(paymentTransaction.retryCount == 1)
				customer.personDetails.email = paymentTransaction.operatorId;
			else
				customer.personDetails.primaryPhone = paymentTransaction.operatorId;

			transactionData.customer = customer;
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a Reprint request for one past transaction named by transactionReference in the form
	 * identifier_localTime: "A12_1700" yields merchant identifier "A12" and local time "1700"
	 * beside an empty payment identifier. Without an underscore both stay null, parts beyond the
	 * second are ignored, and a null reference throws NullPointerException from split. destination
	 * is an e-mail when printType is 1 and a phone number otherwise; appContext may be null.
	 */
	public static XPDERequest createReprintRequest(String transactionReference, String cashierId,
	                                               String cashierToken, String destination, int printType,
	                                               TerminalAppContext appContext)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Split reference into transaction identifier and local time
		String[] referenceParts = transactionReference.split("_");
		String transactionIdentifier = null;
		String transactionLocalTime = null;

		if(referenceParts.length > 1)
		{
			transactionIdentifier = referenceParts[0];
			transactionLocalTime = referenceParts[1];
		}

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Reprint";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = "KERNEL";

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		TlvData receiptParameters = new TlvData();
		receiptParameters.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
		receiptParameters.addAscii(14672751, LineEnding.LF.toString());
		receiptParameters.addLong(14672496, 24L);

		// Reprints select only the customer and handwritten customer receipts; merchantCopy and
		// SMS are not considered here.
		BitMask receiptMask = new BitMask().setBit(ReceiptType.CUSTOMER.code).setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
		receiptParameters.addLong(14672497, receiptMask.bits);
		receiptParameters.addBoolean(14672242, false);
		appTags.addContainer(16769901, receiptParameters);

		transactionData.appTags = appTags.toString();

		// Set transaction identifiers
		TransactionIdentifierData transactionIdentifierData = new TransactionIdentifierData();

		SystemTransactionIdentifier merchantIdentifier = new SystemTransactionIdentifier();
		merchantIdentifier.transactionIdentifier = transactionIdentifier;
		transactionIdentifierData.merchantTransactionIdentifier = merchantIdentifier;

		SystemTransactionIdentifier paymentIdentifier = new SystemTransactionIdentifier();
		paymentIdentifier.transactionLocalTime = transactionLocalTime;
		paymentIdentifier.transactionIdentifier = "";
		transactionIdentifierData.paymentTransactionIdentifier = paymentIdentifier;

		transactionData.transactionIdentifierData = transactionIdentifierData;

		// Add user
		User user = new User();
		user.uid = cashierId;
		user.token = cashierToken;
		transactionData.user = user;

		// Add customer
		if(destination != null)
		{
			Customer customer = new Customer();
			PersonDetails customerPersonDetails = new PersonDetails();

			if(printType == 1)
				customerPersonDetails.email = destination;
			else
				customerPersonDetails.primaryPhone = destination;

			customer.personDetails = customerPersonDetails;
			transactionData.customer = customer;
		}

		// Add context
		Context context = new Context();
		context.storeIdentifier = "";

		if(appContext != null)
		{
			context.posNumber = appContext.posNumber;

			if(appContext.applicationLabel != null)
				context.storeIdentifier = appContext.applicationLabel;
		}

		transactionData.context = context;
		return(xpdeRequest);
	}

	/**
	 * Builds a HardwareReport request holding only the terminal context and, for a non-empty
	 * userName, the user; no tags are sent.
	 */
	public static XPDERequest createHardwareReportRequest(TerminalAppContext appContext)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = "HardwareReport";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction context
		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = appContext.posNumber;
		transactionData.context = context;

		if(appContext.applicationLabel != null)
			context.storeIdentifier = appContext.applicationLabel;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a Report request whose sub-type is passed through unchecked, with a receipt container
	 * like the reprints except for the numeric value 40 instead of 24, and a context naming
	 * merchant, store and POS number.
	 */
	public static XPDERequest createReportRequest(TerminalAppContext appContext, String subType)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = subType;
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = appContext.merchantIdentifier;

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction tags
		TlvData appTags = new TlvData();

		TlvData container = new TlvData();
		container.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
		container.addAscii(14672751, LineEnding.LF.toString());
		container.addLong(14672496, 40L);

		BitMask bitMask = new BitMask().setBit(ReceiptType.CUSTOMER.code).setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
		container.addLong(14672497, bitMask.bits);
		container.addBoolean(14672242, false);

		appTags.addContainer(16769901, container);
		transactionData.appTags = appTags.toString();

		// Set transaction context
		Context context = new Context();
		transactionData.context = context;

		context.merchantIdentifier = appContext.merchantIdentifier;
		context.storeIdentifier = appContext.storeIdentifier;
		context.posNumber = appContext.posNumber;

		// Add user
		if(appContext.userName != null && !appContext.userName.isEmpty())
		{
			User user = new User();
			user.uid = appContext.userName;
			user.token = appContext.userToken;
			transactionData.user = user;
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a ReconciliationReport request. terminalId must have the form session-application:
	 * "815-7" yields session number "815" and application identifier "7", a value without a dash
	 * throws ArrayIndexOutOfBoundsException, and null leaves both unset. email holds an e-mail
	 * address when printType is 1 and otherwise a phone number; appContext may be null.
	 */
	public static XPDERequest createReconciliationReportRequest(String terminalId, String cashierId,
	                                                            String cashierToken, String email, int printType,
	                                                            TerminalAppContext appContext)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Report";
		messageHeader.subMessageType = "ReconciliationReport";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);
		messageHeader.merchantIdentifier = "KERNEL";
		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set session number
		Context context = new Context();
		String sessionNumber = null;

		if(terminalId != null)
		{
			String[] terminalParts = terminalId.split("-");
			sessionNumber = terminalParts[0];
			context.applicationIdentifier = terminalParts[1];
		}

		transactionData.sessionNumber = sessionNumber;

		// Add user
		User user = new User();
		user.uid = cashierId;
		user.token = cashierToken;
		transactionData.user = user;

		// Add customer
		if(email != null)
		{
			Customer customer = new Customer();
			PersonDetails customerPersonDetails = new PersonDetails();

			if(printType == 1)
				customerPersonDetails.email = email;
			else
				customerPersonDetails.primaryPhone = email;

			customer.personDetails = customerPersonDetails;
			transactionData.customer = customer;
		}

		// Add context
		context.storeIdentifier = "";

		if(appContext != null)
		{
			context.posNumber = appContext.posNumber;

			if(appContext.applicationLabel != null)
				context.storeIdentifier = appContext.applicationLabel;
		}

		transactionData.context = context;
		return(xpdeRequest);
	}

	/**
	 * Builds a GetData request on View_Merchant with a single EQUALS filter on idMerchant; no
	 * transaction data, user or context is attached.
	 */
	public static XPDERequest createMerchantViewRequest(String merchantIdentifier)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "GetData";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set merchant view
		GetDataRequest getDataRequest = new GetDataRequest();
		requestBody.getDataRequest = getDataRequest;
		getDataRequest.viewName = "View_Merchant";

		// Filter on merchant identifier
		FilterValue filterValue = new FilterValue();
		filterValue.condition = FilterCriteriaEnumeration.EQUALS;

		RowField row = new RowField();
		row.id = "idMerchant";
		row.val = merchantIdentifier;
		filterValue.fieldList.add(row);

		FilterData filterData = new FilterData();
		getDataRequest.filterData = filterData;
		filterData.filterValueList.add(filterValue);

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a GetData request on a transaction or session view. With a filter it asks for the
	 * single record matching it; without one it pages through records newer than a cut-off, newest
	 * first. pageSize picks the unit of the look-back (1 hours, 2 days, 3 months) and option how
	 * many units, while currentPage and recordsPerPageParam drive paging. A null viewName throws
	 * NullPointerException.
	 */
	public static XPDERequest createViewRequest(String cashierId, String cashierToken, String viewName, int option,
	                                            int pageSize, int currentPage, int recordsPerPageParam, String filter)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "GetData";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		xpdeRequest.messageHeader = messageHeader;

		// Set message view
		GetDataRequest getDataRequest = new GetDataRequest();
		getDataRequest.viewName = viewName;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		requestBody.getDataRequest = getDataRequest;

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Filter on session number
		String sessionNumber = null;
		String dateTimeMillis = null;

		// Session filter "815-7": 815 becomes the session number to match and 7 the application
		// identifier in a new context; a session filter without a dash throws
		// ArrayIndexOutOfBoundsException.
		if(viewName.equalsIgnoreCase(viewSessionName))
		{
			if(filter != null)
			{
				String[] filterParts = filter.split("-");
				sessionNumber = filterParts[0];
				Context context = new Context();
				context.applicationIdentifier = filterParts[1];
				transactionData.context = context;
			}
		}
		else if(viewName.equalsIgnoreCase(viewTransactionName))
		{
			// Transaction filter "A12_1700": A12 is matched against merchantTransactionIdentifier
			// and 1700 against transactionAppliLocalTime; without an underscore both stay null,
			// the first row is sent with a null value and the second filter is skipped.
			if(filter != null)
			{
				String[] filterParts = filter.split("_");

				if(filterParts.length > 1)
				{
					sessionNumber = filterParts[0];
					dateTimeMillis = filterParts[1];
				}
			}
		}

		// Filter request
		FilterData filterData = new FilterData();

		if(filter != null)
		{
			// Set pagination
			getDataRequest.startRecordNumber = 0;
			getDataRequest.maxRecords = 1;

			// Add filter session number
			FilterValue filterValue = new FilterValue();
			filterValue.condition = FilterCriteriaEnumeration.EQUALS;

			// For a view name matching neither constant the row keeps no id, in both the filtered
			// and the paged branch.
			RowField row = new RowField();

			if(viewName.equalsIgnoreCase(viewTransactionName))
			{
				row.id = "merchantTransactionIdentifier";
				row.val = sessionNumber;
			}
			else if(viewName.equalsIgnoreCase(viewSessionName))
			{
				row.id = "sessionNumber";
				row.val = sessionNumber;
			}

			filterValue.fieldList.add(row);
			filterData.filterValueList.add(filterValue);

			if(viewName.equalsIgnoreCase(viewTransactionName))
			{
				try
				{
					if(dateTimeMillis != null)
					{
						// Add filter session date time millis
						filterValue = new FilterValue();
						filterValue.condition = FilterCriteriaEnumeration.EQUALS;

						row = new RowField();
						row.id = "transactionAppliLocalTime";
						row.val = dateTimeMillis;
						filterValue.fieldList.add(row);
						filterData.filterValueList.add(filterValue);
					}
				}
				catch(Exception ex)
				{
				}
			}
		}
		else
		{
			// Set pagination
			getDataRequest.startRecordNumber = (currentPage - 1) * recordsPerPageParam;
			// Pages are one-based: currentPage 3 with 20 records per page starts at (3 - 1) * 20 =
			// 40 and asks for 20 records.
			getDataRequest.maxRecords = recordsPerPageParam;

			// Add filter greater dates in millis
			FilterValue filterValue = new FilterValue();
			filterValue.condition = FilterCriteriaEnumeration.GREATER_OR_EQUAL;

			RowField row = new RowField();

			if(viewName.equalsIgnoreCase(viewTransactionName))
				row.id = "transactionSystemGMTTimeMS";
			else if(viewName.equalsIgnoreCase(viewSessionName))
				row.id = "sessionSystemGMTTimeMS";

			// Get current date
			Calendar calendar = Calendar.getInstance();
			// The cut-off is now minus option units, so pageSize 2 with option 7 keeps the last
			// seven days; a pageSize outside 1 to 3 leaves the cut-off at the current time.
			calendar.setTime(new Date());

			// Go back by option hours (1), days (2) or months (3)
			if(pageSize == 1)
				calendar.add(Calendar.HOUR_OF_DAY, -option);
			else if(pageSize == 2)
				calendar.add(Calendar.DAY_OF_YEAR, -option);
			else if(pageSize == 3)
				calendar.add(Calendar.MONTH, -option);

			// The cut-off is sent as epoch milliseconds in text, compared GREATER_OR_EQUAL with
			// the time column; the second filter asks for descending order on the same column.
			row.val = Long.toString(calendar.getTimeInMillis());
			filterValue.fieldList.add(row);
			filterData.filterValueList.add(filterValue);

			// Sort by descending dates
			filterValue = new FilterValue();
			filterValue.condition = FilterCriteriaEnumeration.DESC_ORDER;

			row = new RowField();

			if(viewName.equalsIgnoreCase(viewTransactionName))
				row.id = "transactionSystemGMTTimeMS";
			else if(viewName.equalsIgnoreCase(viewSessionName))
				row.id = "sessionSystemGMTTimeMS";

			filterValue.fieldList.add(row);
			filterData.filterValueList.add(filterValue);
		}

		getDataRequest.filterData = filterData;

		// Set user
		User userField = new User();
		userField.uid = cashierId;
		userField.token = cashierToken;
		transactionData.user = userField;

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a Login/Reset request: the identifier as user id when non-empty, the app version and
	 * terminal type in a nested TLV only when both are non-empty, and a false boolean tag on every
	 * call.
	 */
	public static XPDERequest createPasswordResetRequest(String identifier, String appVersion, String terminalType)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.subMessageType = "Reset";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		requestBody.transactionDataList = new ArrayList<>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set user field
		if(identifier != null && !identifier.isEmpty())
		{
			User userField = new User();
			userField.uid = identifier;
			transactionData.user = userField;
		}

		// Set request tags container
		TlvData appTags = new TlvData();

		if((appVersion != null) && (!appVersion.isEmpty()) && (terminalType != null) && (!terminalType.isEmpty()))
		{
			// Pass version and terminal type inside tlv container
			TlvData tlvData = new TlvData();
			// The nested TLV is encoded first and its text added to the outer tags with addHex, so
			// it travels as one element.
			tlvData.addAscii(14672736, appVersion);
			tlvData.addAscii(14672729, terminalType);

			// Add tlv container as sub tlv object in request tlv container
			appTags.addHex(16769880, tlvData.toString());
		}

		appTags.addBoolean(-538869478, false);

		transactionData.appTags = appTags.toString();

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds a Login/Change request. The user block, with the current password, the language and
	 * the new password as a "password" property, is sent only for a non-empty cashierId; otherwise
	 * the new password is not sent at all. The version TLV and false boolean follow the reset
	 * request.
	 */
	public static XPDERequest createPasswordChangeRequest(String cashierId, String cashierPassword,
	                                                      String language, String appVersion,
	                                                      String terminalType, String newPassword)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.subMessageType = "Change";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		// Set request message header
		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set transaction data
		requestBody.transactionDataList = new ArrayList<>();
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set user field
		if((cashierId != null) && (!cashierId.isEmpty()))
		{
			User userField = new User();
			userField.uid = cashierId;
			userField.passwd = cashierPassword;
			setUserLanguage(userField, language);

			// New password
			Property property = new Property();
			property.key = "password";
			property.value = newPassword;
			userField.propertyList.add(property);

			transactionData.user = userField;
		}

		// Set request tags container
		TlvData appTags = new TlvData();

		if((appVersion != null) && (!appVersion.isEmpty()) && (terminalType != null)
				&& (!terminalType.isEmpty()))
		{
			// Pass version and terminal type inside tlv container
			TlvData tlvData = new TlvData();
			tlvData.addAscii(14672736, appVersion);
			tlvData.addAscii(14672729, terminalType);

			// Create sub tlv string
			appTags.addHex(16769880, tlvData.toString());
		}

		// Add tags
		appTags.addBoolean(-538869478, false);

		// Set request app tags
		transactionData.appTags = appTags.toString();

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds the initial Login request that announces the terminal: application version, terminal
	 * type, five version entries with checksums and four fixed numeric values, all nested in one
	 * request container, plus the headers of the parameter tables the terminal holds. A non-null
	 * merchantIdentifier replaces the default header identifier.
	 */
	public static XPDERequest createInitRequest(String appVersion, String terminalVersion, String versionPrefix,
	                                            String deviceFactoryId, String cashierId, String cashierPassword,
	                                            String language, String cashierToken, String merchantIdentifier,
	                                            HeaderParameterFile terminalEmvAidParameterFile,
	                                            HeaderParameterFile terminalEmvKeyParameterFile,
	                                            HeaderParameterFile terminalEmvCtlParameterFile,
	                                            HeaderParameterFile terminalCurrencyParameterFile,
	                                            HeaderParameterFile terminalParameterFile,
	                                            String applicationVersion, String applicationSuffix,
	                                            String terminalSalted, boolean withTerminalConfig)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		messageHeader.merchantIdentifier = "KERNEL";
		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		// Set request message header
		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Init merchant
		if(merchantIdentifier != null)
			messageHeader.merchantIdentifier = merchantIdentifier;

		// Set request business data transaction data list
		requestBody.transactionDataList = new ArrayList<>();

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set request app data
		TlvData appTags = new TlvData();

		// Set application version
		String terminalTag;

		// terminalTag is reused three times: first the application version with its optional
		// prefix, then the terminal type name, then the terminal-version checksum placed in the
		// version entries.
		if(versionPrefix != null)
			terminalTag = versionPrefix + appVersion;
		else
			terminalTag = appVersion;

		appTags.addAscii(14672736, terminalTag);

		// Add terminal version type
		if(terminalVersion != null && terminalVersion.length() > 2)
		{
			// Only a non-null version longer than two characters sends a terminal type. Matching
			// is by prefix, with or without a leading "t", "t1.0.1" is the one exact match, and an
			// unmatched version sends an empty type string.
			terminalTag = "";

			if(terminalVersion.startsWith("t3.") || terminalVersion.startsWith("3."))
				terminalTag = "PosMate";
			else if(terminalVersion.contentEquals("t1.0.1"))
				terminalTag = "PosMate";
			else if(terminalVersion.startsWith("t4.") || terminalVersion.startsWith("4."))
				terminalTag = "SPm20";
			else if(terminalVersion.startsWith("t2.") || terminalVersion.startsWith("2."))
				terminalTag = "SPm2";
			else if(terminalVersion.startsWith("t30.") || terminalVersion.startsWith("30."))
				terminalTag = "SPm3";
			else if(terminalVersion.startsWith("t02.") || terminalVersion.startsWith("02."))
				terminalTag = "SPm3";

			appTags.addAscii(14672729, terminalTag);
		}

		// Terminal version checksum
		CRC32 crc32 = new CRC32();
		// String.valueOf turns a null version into the text "null", so a missing version still
		// yields a checksum, of that text.
		String terminalVersionText = String.valueOf(terminalVersion);
		crc32.update(terminalVersionText.getBytes(), 0, terminalVersionText.length());
		long crc32Value = crc32.getValue();
		String hexString = Long.toHexString(crc32Value);

		// The checksum is the last four hex digits of the CRC-32 after left-padding: a value of
		// 0x2f becomes "002f" and 0x3b9aca07 becomes "ca07".
		while(hexString.length() < 4)
			hexString = "0" + hexString;

		terminalTag = hexString.substring(hexString.length() - 4);

		// Device checksum, taken from the terminal version checksum value
		String terminalIdCheck = null;

		if(deviceFactoryId != null)
		{
			new CRC32();
			crc32.update(deviceFactoryId.getBytes(), 0, deviceFactoryId.length());
			crc32.getValue();
			hexString = Long.toHexString(crc32Value);

			while(hexString.length() < 4)
				hexString = "0" + hexString;

			terminalIdCheck = hexString.substring(hexString.length() - 4);
		}

		// Application version checksum
		crc32 = new CRC32();
		// A null version or suffix is concatenated as "null", so "2.1" with a null suffix is
		// checksummed as "2.1null".
		crc32.update((applicationVersion + applicationSuffix).getBytes(), 0,
				(applicationVersion + applicationSuffix).length());
		crc32Value = crc32.getValue();
		hexString = Long.toHexString(crc32Value);

		while(hexString.length() < 4)
			hexString = "0" + hexString;

		String applicationCheck = hexString.substring(hexString.length() - 4);

		// Checksum of the application checksum
		crc32 = new CRC32();
		// kernelCheck is the CRC-32 of the four-character applicationCheck text, cut to four hex
		// digits the same way.
		crc32.update(applicationCheck.getBytes(), 0, applicationCheck.length());
		crc32Value = crc32.getValue();
		hexString = Long.toHexString(crc32Value);

		while(hexString.length() < 4)
			hexString = "0" + hexString;

		String kernelCheck = hexString.substring(hexString.length() - 4);

		// Version entries
		appTags.addContainer(16769874, buildVersionEntry("PosMate", deviceFactoryId, terminalIdCheck, terminalSalted));
		// The salted value is passed to this entry and the one above only; each of the five
		// entries is a container from buildVersionEntry.
		appTags.addContainer(16769875, buildVersionEntry("PosMate", terminalVersion, terminalTag, terminalSalted));
		appTags.addContainer(16769876, buildVersionEntry("PosMate", terminalVersion, terminalTag, null));
		appTags.addContainer(16769878, buildVersionEntry("ACMEPAY", applicationVersion, applicationCheck, null));
		appTags.addContainer(16769879, buildVersionEntry("ACMEPAY", "1.1.2", kernelCheck, null));
		appTags.addLong(14672474, 64000L);
		appTags.addLong(14672475, 62000L);
		appTags.addLong(14672476, 8000L);
		appTags.addLong(14672477, 6000L);

		// Wrap app data inside request tlv container
		TlvData requestTags = new TlvData();
		// All app data travels hex-encoded inside one outer element, with the salted value beside
		// it when non-empty.
		requestTags.addHex(16769880, appTags.toString());

		if(terminalSalted != null && !terminalSalted.isEmpty())
			requestTags.addHex(14672737, terminalSalted);

		transactionData.appTags = requestTags.toString();

		// Set transaction context
		Context context = new Context();
		context.storeIdentifier = "";
		context.posNumber = null;
		transactionData.context = context;

		// Set cashier
		if(cashierId != null && !cashierId.isEmpty())
		{
			User userParameter = new User();
			userParameter.uid = cashierId;
			userParameter.passwd = cashierPassword;
			userParameter.token = cashierToken;
			setUserLanguage(userParameter, language);

			transactionData.user = userParameter;
		}

		// Set parameter files
		transactionData.parameterFileList = new ArrayList<>();

		// Each table header is either the caller's object or a new header with null timestamp and
		// checksum when the caller has none. The four tables are always listed in this order;
		// TerminalConfig is added fifth only when withTerminalConfig is set.
		ParameterFile parameterFile = new ParameterFile();

		if(terminalEmvAidParameterFile != null)
		{
			// The caller's header object is renamed and put in the list as is, not copied, so the
			// caller sees the new tableName.
			terminalEmvAidParameterFile.tableName = "EMV_ICC_AID_PosMate";
			parameterFile.headerParameterFile = terminalEmvAidParameterFile;
		}
		else
		{
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_AID_PosMate";
			headerParameterFile.creationTimestamp = null;
			headerParameterFile.checksum = null;
			parameterFile.headerParameterFile = headerParameterFile;
		}

		transactionData.parameterFileList.add(parameterFile);

		parameterFile = new ParameterFile();

		if(terminalEmvKeyParameterFile != null)
		{
			terminalEmvKeyParameterFile.tableName = "EMV_ICC_Key_PosMate";
			parameterFile.headerParameterFile = terminalEmvKeyParameterFile;
		}
		else
		{
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "EMV_ICC_Key_PosMate";
			headerParameterFile.creationTimestamp = null;
			headerParameterFile.checksum = null;
			parameterFile.headerParameterFile = headerParameterFile;
		}

		transactionData.parameterFileList.add(parameterFile);

		parameterFile = new ParameterFile();

		if(terminalEmvCtlParameterFile != null)
		{
			terminalEmvCtlParameterFile.tableName = "CTCL_SPm2x_Parameters";
			parameterFile.headerParameterFile = terminalEmvCtlParameterFile;
		}
		else
		{
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "CTCL_SPm2x_Parameters";
			headerParameterFile.creationTimestamp = null;
			headerParameterFile.checksum = null;
			parameterFile.headerParameterFile = headerParameterFile;
		}

		transactionData.parameterFileList.add(parameterFile);

		parameterFile = new ParameterFile();

		if(terminalCurrencyParameterFile != null)
		{
			terminalCurrencyParameterFile.tableName = "Currency";
			parameterFile.headerParameterFile = terminalCurrencyParameterFile;
		}
		else
		{
			HeaderParameterFile headerParameterFile = new HeaderParameterFile();
			headerParameterFile.tableName = "Currency";
			headerParameterFile.creationTimestamp = null;
			headerParameterFile.checksum = null;
			parameterFile.headerParameterFile = headerParameterFile;
		}

		transactionData.parameterFileList.add(parameterFile);

		if(withTerminalConfig)
		{
			parameterFile = new ParameterFile();

			if(terminalParameterFile != null)
			{
				terminalParameterFile.tableName = "TerminalConfig";
				parameterFile.headerParameterFile = terminalParameterFile;
			}
			else
			{
				HeaderParameterFile headerParameterFile = new HeaderParameterFile();
				headerParameterFile.tableName = "TerminalConfig";
				headerParameterFile.creationTimestamp = null;
				headerParameterFile.checksum = null;
				parameterFile.headerParameterFile = headerParameterFile;
			}

			transactionData.parameterFileList.add(parameterFile);
		}

		// Return
		return(xpdeRequest);
	}

	/**
	 * Builds one version-entry container: key, identifier and version as ASCII, plus the salted
	 * value as hex only when non-empty. A null identifier, such as a missing deviceFactoryId, is
	 * still passed to addAscii.
	 */
	private static TlvData buildVersionEntry(String key, String terminalApplicationID, String version,
	                                         String terminalSalted)
	{
		TlvData data = new TlvData();
		data.addAscii(14672719, key);
		data.addAscii(14672720, terminalApplicationID);
		data.addAscii(14672721, version);

		if(terminalSalted != null && !terminalSalted.isEmpty())
			data.addHex(14672737, terminalSalted);

		return data;
	}

	/**
	 * Builds a Login request for a cashier on a configured terminal. The header names the
	 * terminal's merchant, or the default identifier when none is set, and the context carries
	 * merchant, store and POS number. Unlike reset and change, the version TLV is added on every
	 * call, even with null or empty values; appContext must be non-null.
	 */
	public static XPDERequest createLoginRequest(TerminalAppContext appContext, String cashierId, String cashierPassword,
	                                             String language, String cashierToken, String appVersion,
	                                             String terminalType)
	{
		// Init XPDE request
		XPDERequest xpdeRequest = new XPDERequest();

		// Set message header
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = "Login";
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";

		if((appContext.merchantIdentifier != null) && !appContext.merchantIdentifier.isEmpty())
			messageHeader.merchantIdentifier = appContext.merchantIdentifier;
		else
			messageHeader.merchantIdentifier = "KERNEL";

		messageHeader.serviceSequenceNumber = Integer.toString(TerminalConstants.ProtocolVersion++);

		// Set request message header
		xpdeRequest.messageHeader = messageHeader;

		// Set request body
		RequestBody requestBody = new RequestBody();
		xpdeRequest.requestBody = requestBody;

		// Set request business data transaction data list
		requestBody.transactionDataList = new ArrayList<>();

		// Set transaction data
		TransactionData transactionData = new TransactionData();
		requestBody.transactionDataList.add(transactionData);

		// Set transaction context
		Context transactionContext = new Context();
		transactionContext.merchantIdentifier = appContext.merchantIdentifier;
		transactionContext.storeIdentifier = appContext.storeIdentifier;
		transactionContext.posNumber = appContext.posNumber;
		transactionData.context = transactionContext;

		// Set cashier
		if(cashierId != null && !cashierId.isEmpty())
		{
			User userParameter = new User();
			userParameter.uid = cashierId;
			userParameter.passwd = cashierPassword;
			userParameter.token = cashierToken;
			setUserLanguage(userParameter, language);

			transactionData.user = userParameter;
		}

		// Set request tags container
		TlvData appTags = new TlvData();
		TlvData versionTlvData;

		// Set application version and terminal type
		versionTlvData = new TlvData();
		versionTlvData.addAscii(14672736, appVersion);
		versionTlvData.addAscii(14672729, terminalType);
		appTags.addHex(16769880, versionTlvData.toString());

		appTags.addBoolean(-538869478, false);

		transactionData.appTags = appTags.toString();

		// Return
		return(xpdeRequest);
	}

	/**
	 * Returns the global status result of a response, or ResultEnumeration.ERROR's value when the
	 * response, body, status or result is missing, so a null response reads as an error.
	 */
	public static String getResultCode(XPDEResponse response)
	{
		String resultCode = ResultEnumeration.ERROR.value;

		if((response != null) && (response.responseBody != null)
				&& (response.responseBody.globalStatus != null)
				&& (response.responseBody.globalStatus.result != null))
			resultCode = response.responseBody.globalStatus.result;

		return(resultCode);
	}

	/**
	 * Converts the extended result strings to integers, returning null rather than an empty list
	 * when the main result is missing or the list is empty. The list is read only when the main
	 * result is non-null, and a non-numeric entry throws NumberFormatException.
	 */
	public static List<Integer> getExtendedResultCodes(XPDEResponse response)
	{
		List<String> extendedResultList = null;

		if((response != null) && (response.responseBody != null)
				&& (response.responseBody.globalStatus != null)
				&& (response.responseBody.globalStatus.result != null))
			extendedResultList = response.responseBody.globalStatus.extendedResultList;

		List<Integer> resultList = null;

		if((extendedResultList != null) && (extendedResultList.size() > 0))
		{
			resultList = new ArrayList<>(extendedResultList.size());

			for(String result : extendedResultList)
				resultList.add(Integer.valueOf(result));
		}

		return(resultList);
	}

	/**
	 * Sets the user's language, creating personDetails only when missing so other details survive.
	 * Returns 1 when a language was set and 0 for null or empty input, which leaves the user
	 * untouched; the callers here ignore the value.
	 */
	private static int setUserLanguage(User user, String language)
	{
		if((language == null) || language.isEmpty())
			return(0);

		// Add language segment
		if(user.personDetails == null)
			user.personDetails = new PersonDetails();

		user.personDetails.language = language;
		return(1);
	}

	/**
	 * Puts sessionId in as merchant transaction identifier and referenceId as reference
	 * transaction identifier, creating the holding objects only when missing, so blocks already in
	 * reused response data are updated in place. Empty values are skipped; any exception, such as
	 * from a null transaction, is logged as severe and swallowed.
	 */
	public static void addMerchantTransactionId(PaymentTransaction transaction,
	                                             TransactionData transactionData)
	{
		try
		{
			if(transaction.sessionId != null && !transaction.sessionId.isEmpty())
			{
				// Add merchant transaction identifier
				if(transactionData.transactionIdentifierData == null)
					transactionData.transactionIdentifierData = new TransactionIdentifierData();

				if(transactionData.transactionIdentifierData.merchantTransactionIdentifier == null)
					transactionData.transactionIdentifierData.merchantTransactionIdentifier = new SystemTransactionIdentifier();

				transactionData.transactionIdentifierData.merchantTransactionIdentifier.transactionIdentifier = transaction.sessionId;
			}

			if(transaction.referenceId != null && !transaction.referenceId.isEmpty())
			{
				// Add reference transaction identifier
				if(transactionData.referenceTransactionIdentifierData == null)
					transactionData.referenceTransactionIdentifierData = new TransactionIdentifierData();

				if(transactionData.referenceTransactionIdentifierData.merchantTransactionIdentifier == null)
					transactionData.referenceTransactionIdentifierData.merchantTransactionIdentifier = new SystemTransactionIdentifier();

				transactionData.referenceTransactionIdentifierData.merchantTransactionIdentifier.transactionIdentifier = transaction.referenceId;
			}
		}
		catch(Exception ex)
		{
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("addMerchantTransactionId() " + ex);
		}
	}

	/**
	 * Replaces or adds the element carrying maxAmount in appTags. It parses the string into
	 * TlvData, walks the top-level elements by hand, cuts the first element with the target tag
	 * out of the buffer, appends a new one with addLong and writes the string back. Nothing
	 * changes when maxAmount is zero or negative. Parse errors, including reads past the buffer
	 * end, are logged and leave appTags as it was.
	 */
	private static void addExtraAmounts(PaymentTransaction transaction,
	                                     TransactionData transactionData)
	{
		try
		{
			if(transaction.maxAmount > 0L)
			{
				// Parse app tags and drop any previous extra amount element
				TlvData tags = new TlvData(transactionData.appTags);
				int offset = 0;
				int length = tags.buffer.length;

				while(offset < length)
				{
					// start keeps the element's first tag byte so the whole element, tag and
					// length bytes included, can be cut out.
					int start = offset;
					int tag = tags.buffer.data[offset] & 0xff;
					offset++;

					// Multi-byte tag
					if((tag & 0x1f) == 31)
					{
						// A first byte whose low five bits are all set starts a multi-byte tag,
						// and each following byte with its top bit set announces another, so 0x9F
						// 0x02 stops after two bytes. At most four bytes are read and a fourth
						// with the top bit set throws; a four-byte tag with a high first byte
						// comes out negative as an int, matching the negative target constant.
						tag = (tag << 8) + (tags.buffer.data[offset] & 0xff);
						offset++;

						if((tag & 0x80) == 128)
						{
							tag = (tag << 8) + (tags.buffer.data[offset] & 0xff);
							offset++;

							if((tag & 0x80) == 128)
							{
								tag = (tag << 8) + (tags.buffer.data[offset] & 0xff);
								offset++;

								if((tag & 0x80) == 128)
									throw new NoSuchElementException("Bad format");
							}
						}
					}

					// Element length, in long form above 127
					int elementLength = tags.buffer.data[offset++] & 0xff;

					// Lengths above 127 use the long form: the low seven bits count the length
					// bytes that follow, read big-endian, so 0x82 0x01 0x2C gives two bytes and a
					// length of 0x012C = 300.
					if(elementLength > 127)
					{
						int lengthBytes = elementLength & 0x7f;
						elementLength = 0;

						for(int i = 0; i < lengthBytes; i++)
							elementLength |= (tags.buffer.data[offset++] & 0xff) << 8 * (lengthBytes - (i + 1));
					}

					// Other elements are skipped by their length. On the target, the buffer is
					// rebuilt from the bytes before start and those after the value, and the walk
					// stops, so only the first match is removed.
					if(tag != -538803626)
					{
						offset += elementLength;
						continue;
					}

					// Rebuild buffer without the existing element
					ByteBuilder previous = tags.buffer;
					tags.buffer = new ByteBuilder();
					tags.buffer.append(previous.data, 0, start);
					tags.buffer.append(previous.data, offset + elementLength, previous.length - (offset + elementLength));
					break;
				}

				// The new element is appended at the end of the buffer, after any raw text
				// appended to appTags earlier.
				tags.addLong(-538803626, transaction.maxAmount);

				// Update transaction data app tags
				transactionData.appTags = tags.toString();
			}
		}
		catch(Exception ex)
		{
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("addExtraAmounts() " + ex);
		}
	}
}
