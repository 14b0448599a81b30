/*
 * Collects what one payment transaction learns as it passes through the open, terminal risk
 * management, authorization and completion exchanges, plus the duplicate and print replies. Each
 * response setter stores its XPDEResponse in its own field and in lastResponse, copies the global
 * status and extended result codes, and reads only the first TransactionData. It splits that
 * entry's app and EMV tag strings with TlvData and switches on each element's tag to fill public
 * fields. The parsers share globalStatus, resultCode, riskFlags, aidTags and tvr, so the response
 * handed in last decides them, and the risk-flag and TVR logic can read values an earlier response
 * left behind. reset() clears the per-exchange results before a new attempt, and most getters and
 * setters pass fields through unchanged.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.ADF;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.CardData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPaymentComplementaryData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RetrievalReferenceData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Contains all the data related to a payment transaction
 */
public final class PaymentTransaction //NOPMD
{
	private static int STATE_UNSET = -1;
	private static int STATE_IDLE = 0;
	private static int STATE_ACTIVE = 1;
	/**
	 * Outcome values written to resultCode by the response parsers. They assign RESULT_OK (0),
	 * RESULT_REFUSED (1), or -1 for no outcome yet. An ERROR status is also mapped to
	 * RESULT_REFUSED, so callers cannot tell refusal from error through resultCode alone.
	 */
	private static int RESULT_OK = 0;
	private static int RESULT_REFUSED = 1;
	private static int RESULT_ERROR = 2;
	private static int RESULT_INCIDENT = 3;

	public TerminalAppContext listener;
	public String sessionId;
	public String referenceId;
	public ADF selectedAdf;
	public final int defaultLanguage = LanguageSet.FRENCH;
	public int languageCode = LanguageSet.FRENCH;
	public boolean cancelled = false;
	public String operatorId;
	public int retryCount = -1;
	public boolean repeated;
	public int sequenceNumber = 0;
	public String reservationReference;
	public EntryModeEnumeration entryMode;
	public int state = StatusCode.INITIAL;
	public int pinTries;
	public int paymentType;
	/**
	 * Bit set decoded from the hex text of the risk-flag app tag. Each response carrying that tag
	 * replaces the set as a whole rather than merging into it. setTerminalRiskManagementResponse
	 * and setAuthorizationResponse test it after parsing, so a reply without the tag is judged on
	 * the flags of an earlier reply. reset() puts back an empty set.
	 */
	public ByteBitSet riskFlags = new ByteBitSet();
	/**
	 * Stays null until a response carries its app tag. setTerminalRiskManagementResponse sets it
	 * back to null before parsing, so after that exchange it reflects only the risk management
	 * reply. reset() does not touch it.
	 */
	public ByteBitSet aidTags = null;
	/**
	 * Five bytes, all zero at start and after reset(). The TVR tag of a risk management or
	 * authorization reply replaces the array with that element's bytes.
	 * setTerminalRiskManagementResponse then ORs risk bits into indices 0, 1 and 3 of whichever
	 * array is current.
	 */
	public byte[] tvr = new byte[5];
	public int status;
	/**
	 * Assigned first by every response setter, even for a null argument, so it names the most
	 * recent exchange. extractTransactionLocalTime reads from it, which ties that result to the
	 * setter that ran last. reset() sets it to null.
	 */
	public XPDEResponse lastResponse;
	public XPDEResponse openTransactionResponse;
	public XPDEResponse terminalRiskManagementResponse;
	public XPDERequest openRequest;
	public XPDEResponse authorizationResponse;
	public XPDERequest terminalRiskManagementRequest;
	public XPDEResponse completionResponse;
	private XPDEResponse cachedResponse;
	private List<TlvElement> aidTlvList;
	private List<TlvElement> emvTlvList;
	private List<TlvElement> appTlvList;
	private List<TlvElement> pinTlvList;
	private List<TlvElement> extraTlvList;
	// Global status
	public String globalStatus;
	/**
	 * Integer codes parsed from the global status's extended result strings. addExtendedResult
	 * skips a code already present, but setExtendedResultCodesFromStrings replaces the list and
	 * keeps duplicates, so duplicate and print replies can leave repeats. The field is null after
	 * reset(); getExtendedResultCodes creates an empty list on demand.
	 */
	public List<Integer> extendedResultCodes;
	private boolean forceOnline = false;
	private boolean exchangeRequested = false;
	private boolean cardPresent = false;
	private boolean pinRequired = false;
	private boolean cvmDone;
	private ArrayList<String> dataObjects;
	private ArrayList<String> emvTagNames;
	private ArrayList<String> appTagNames;
	private ArrayList<String> extraTagNames;
	private ArrayList<String> unknownTags;
	public int matchIndex = -1;
	/**
	 * Stays at -1 until a response decides an outcome; see the RESULT_ constants for the values
	 * the parsers write. reset() does not bring it back to -1.
	 */
	public int resultCode = -1;
	public String receiptHeader = "";
	public String receiptFooter = "";
	public String cardholderName = "";
	public String merchantLabel = "";
	public String customerName = null;
	public String applicationTag = null;
	public String receiptLanguage = null;
	public String applicationVersion = null;
	public String completionReference;
	public String transactionDetailsTlv;
	public String authorizationTlv;
	public String issuerTlv;
	public String cardholderTlv;
	public String merchantName;
	public String terminalType;
	public String sessionToken;
	public String responseCode;
	public String issuerCode;
	public String aid;
	public String label;
	public String preferredName;
	public String priorityIndicator;
	public String languagePreference;
	public String issuerCodeTableIndex;
	/**
	 * Hex TLV text copied from the first ADF of the open response's first mean of payment.
	 * setOpenTransactionResponse parses it later for random selection, TAC, DOL and version
	 * values. It is only replaced when a later open response also carries an ADF; otherwise the
	 * old text stays and is parsed again.
	 */
	private String aidAppTagExtensionList;
	/**
	 * Also copied from the first ADF. Its parsing recognises one tag and stores nothing from it.
	 */
	private String aidEmvTagExtensionList;
	public String applicationVersionNumber;
	public String applicationCategory;
	public String cardHolderVerification = null;
	public String pinData = null;
	public TlvElement pinTlv = null;
	private String transactionIdentifier;
	public String transactionDate;
	public String terminalSerial;
	public long amount;
	public String amountAlpha;
	public String currencyAlpha;
	/**
	 * The constructor fills it from its currencyNumericCode argument. setOpenTransactionResponse
	 * overwrites it with the response's currencyFraction whenever the amount block is present.
	 */
	public int currencyFraction;
	public String applicationName;
	/**
	 * Set by an app tag and an EMV tag of the open response, and by the same EMV tag in the risk
	 * management reply, so whichever is parsed last wins. In this class it is read only by the
	 * floor-limit log lines.
	 */
	public long transactionLimit;
	private long cumulatedAmount;
	/**
	 * -1 means no authorization reply has carried the authorized-amount tag. reset() leaves it
	 * alone, so a value from an earlier authorization survives. remainingAmount on the next line
	 * follows the same rule.
	 */
	public long authorizedAmount = -1L;
	public long remainingAmount = -1L;
	public long pendingAmount;
	public String terminalIdentifier;
	private String terminalRiskManagementData;
	public String merchantIdentifier;
	public String acquirerIdentifier;
	public byte[] tacDefault;
	public byte[] tacDenial;
	public byte[] tacOnline;
	public int randomSelectionMode;
	public String targetPercentage;
	public String maxTargetPercentage;
	public String thresholdValue;
	private String applicationVersionData;
	public String tdol;
	public String ddol;
	private boolean reversal;
	/**
	 * Every occurrence of the reject-reason app tag in an open response is appended as hex text.
	 * Nothing in this class clears the list, so repeated open exchanges accumulate entries.
	 */
	private List<String> rejectReasons = new ArrayList<>();
	private int providerId;
	public boolean contactless = false;
	public boolean contactlessSupported = false;
	public boolean approvalPending = false;
	public boolean onlinePinRequired = false;
	public boolean allowForce = false;
	public boolean transactionCompleted = false;
	public boolean cancelRequested = false;
	public String authorizationCode;
	public String authorizationResponseCode;
	public String issuerAuthData;
	/**
	 * Stays at -1 until setAuthorizationResponse picks a branch from riskFlags. It becomes 2 after
	 * a referral, refused or forbidden flag, 1 after a partial or plain approval, and -1 after an
	 * incident. authorizationStatus, on the next line, is 2 in all of those cases except the
	 * incident, where it is 0.
	 */
	public int authorizationOutcome = -1;
	public int authorizationStatus = -1;
	public String authorizationReference;
	public String authorizationCenter;
	public String authorizationMessage;
	/**
	 * Running concatenation of every issuer script and script result hex string, in the order the
	 * authorization replies deliver them. issuerScript and issuerScriptResult keep only the latest
	 * of each. Neither reset() nor any setter shown empties it.
	 */
	private String issuerScripts = "";
	public String offlineApproval = "";
	public String issuerScript = "";
	public String issuerScriptResult = "";
	private boolean repeatedCancelTransaction;
	private String resellerId;
	public byte[] issuerApplicationData;
	public ByteBitSet issuerScriptTags;
	public TlvElement cardTlv = null;
	public TlvElement terminalTlv = null;
	public String additionalData = "";
	public boolean offlineAllowed = false;
	public String terminalIdText = "";
	public String cryptogram = "";
	public String entryStatus = "";
	public TransactionOptions options = null;
	public byte[] cvmResults;
	public byte[] iccCertificate;
	public byte[] iccPublicKey;
	public byte[] iccRemainder;
	public byte[] issuerCertificate;
	public byte[] issuerRemainder;
	public byte[] signedStaticData;
	public byte[] signedDynamicData;
	public byte[] dynamicAuthData;
	public byte[] aipBytes;
	public byte[] pinBlockBytes;
	private byte[] emvTagBytes;
	public byte[] iccDataBytes;
	public byte[] terminalDataBytes;
	public byte[] cardDataBytes;
	/**
	 * setCompletionResponse assigns it the same array object as cardDataBytes rather than a copy,
	 * so a change made through either reference shows in both.
	 */
	private byte[] cardDataCopy;
	public boolean voidRequested = false;
	/**
	 * Set by the constructor. retrieveCardInfo copies the mean of payment identifier into
	 * paymentIdentifier only when this is true.
	 */
	public boolean useMerchantTransactionId = false;
	public String paymentIdentifier = null;
	public String externalReference = null;
	public String maskedAccountIdentifier = null;
	public String expirationDate = null;
	public String customerIdentifier = null;
	/**
	 * The constructor sets it for payment type codes 6 and 7, which otherwise share paymentType
	 * with codes 1 and 3. Within this class it is the only field that tells those pairs apart.
	 */
	public boolean refundTransaction = false;
	/** Keyed card entry: PAN (name), expiry date (value) and reservation reference (extra). */
	public PrefStore resultHolder;
	/** Scanned or keyed wallet reference; sent as the QR-code mean of payment. */
	public String acquirerReference;
	/** CVV entry settings (TLV hex) of a keyed payment; null when no CVV is asked for. */
	public String reservationId;
	/** Tips part of the amount. */
	public long maxAmount;
	/** Set once the reader has terminated the transaction. */
	public boolean terminated = false;
	/** Completion result sent when no response has set resultCode: 0 gives "01", else "02". */
	public int defaultCustomerChoice;
	/** Contactless EMV tags (hex TLV) added to the requests' EMV tags. */
	public String extraEmvTags;
	public String applicationData;
	public byte[] cardDataRemainder;
	// Fields of the reader's code-42 reply (FrameBuilder.buildUserProfileFrame).
	public String headerCode = "";
	public String headerValue = "";
	public String labelValue = "";
	public String compositeStart = "";
	public String compositeEnd = "";
	public String referenceValue = "";
	public byte[] firstHexBlock;
	public byte[] secondHexBlock;
	public byte[] thirdHexBlock;
	public String primaryOption = "";
	public String secondaryOption = "";
	public String tertiaryOption = "";
	public String extraOption = "";
	public String layoutFlags = "";
	public String trailingValue = "";
	/** Response TLV (hex) that a repeated authorization starts from when authorizationTlv is null. */
	public String responseTlv;
	/** Sent as tag 72 in a repeated authorization. */
	public String responseData;

	/**
	 * Ajoute un code d'adjudication aux codes d'adjudication en cours.
	 *
	 * @param _extendedResultCode
	 *            le code d'adjudication
	 */
	public final void addExtendedResult(int _extendedResultCode)
	{
		// Created on first use because the field starts as null and reset() nulls it again.
		// Containment goes through Integer.equals, so a code such as 42 arriving twice is stored
		// once.
		if (extendedResultCodes == null)
		{
			extendedResultCodes = new ArrayList<>();
		}

		// S'assure que le code n'est pas déjà présent dans la collection.
		if (!extendedResultCodes.contains(_extendedResultCode))
		{
			extendedResultCodes.add(_extendedResultCode);
		}
	}

	public final String getReservationReference()
	{
		return reservationReference;
	}

	public final void setReservationReference(String reservationReference)
	{
		this.reservationReference = reservationReference;
	}

	private void resetEntryState()
	{
		entryMode = null;
		resultCode = -1;
		entryStatus = "";
	}

	/**
	 * @return false when the completion response names an application that does not start with "CB"
	 */
	public final boolean isCbTransaction()
	{
		ResponseBody responseBody;
		// Returns true when there is no completion response, body, first transaction data, context
		// or non-empty application identifier, so only a present identifier that does not start
		// with "CB" fails. For example, "CB_1_0" gives true and "XY_1_0" gives false.
		if ((completionResponse != null) && ((responseBody = completionResponse.responseBody) != null))
		{
			List<TransactionData> transactionDataList = responseBody.transactionDataList;
			TransactionData transactionData;
			if ((transactionDataList != null) && !transactionDataList.isEmpty()
        && ((transactionData = transactionDataList.get(0)) != null))
			{
				Context context = transactionData.context;
				if (context != null)
				{
					String applicationIdentifier = context.applicationIdentifier;
					if ((applicationIdentifier != null) && !applicationIdentifier.isEmpty()
            && !applicationIdentifier.startsWith("CB"))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public final int getDefaultLanguage()
	{
		return defaultLanguage;
	}

	public final String getApplicationTag()
	{
		return applicationTag;
	}

	public final String getApplicationVersion()
	{
		return applicationVersion;
	}

	public final String getCompletionReference()
	{
		return completionReference;
	}

	private void setCompletionReference(String s)
	{
		completionReference = s;
	}

	public final void setOpenRequest(XPDERequest openRequest)
	{
		this.openRequest = openRequest;
	}

	private XPDERequest getOpenRequest()
	{
		return openRequest;
	}

	public final void setTerminalRiskManagementRequest(XPDERequest terminalRiskManagementRequest)
	{
		this.terminalRiskManagementRequest = terminalRiskManagementRequest;
	}

	private XPDERequest getTerminalRiskManagementRequest()
	{
		return terminalRiskManagementRequest;
	}

	public final TerminalAppContext getListener()
	{
		return listener;
	}

	public final void setListener(TerminalAppContext listener)
	{
		this.listener = listener;
	}

	public final int getState()
	{
		return state;
	}

	public final void setState(int state)
	{
		this.state = state;
	}

	public final boolean isCancelRequested()
	{
		return cancelRequested;
	}

	public final void markCancelRequested(boolean value)
	{
		cancelRequested = true;
	}

	public PaymentTransaction()
	{
		int defaultValue = StatusCode.INITIAL;
	}

	public PaymentTransaction(int paymentTypeSpec, long transactionAmount, int currencyNumericCode,
      String currencyAlphaSpec, int _randomSelectionMode, String sessionIdSpec, String referenceIdSpec,
      boolean useMerchantTransactionIdSpec, String receiptLanguageSpec, String customerIdentifierSpec)
	{
		int defaultValue = StatusCode.INITIAL;
		// Codes 6 and 7 are marked as refunds here and then fall into the same switch cases as 1
		// and 3. A spec of 7, for example, yields refundTransaction true with paymentType
		// FOR_MODE_3.
		if ((paymentTypeSpec == 6) || (paymentTypeSpec == 7))
		{
			refundTransaction = true;
		}

		// Any code outside 1 to 8, such as 0 or 9, selects PaymentTypes.DEFAULT and leaves
		// refundTransaction false.
		switch (paymentTypeSpec)
		{
			case 1:
			case 6:
				paymentType = PaymentTypes.FOR_MODE_1;
				break;
			case 2:
				paymentType = PaymentTypes.FOR_MODE_2;
				break;
			case 3:
			case 7:
				paymentType = PaymentTypes.FOR_MODE_3;
				break;
			case 4:
				paymentType = PaymentTypes.FOR_MODE_4;
				break;
			case 5:
				paymentType = PaymentTypes.FOR_MODE_5;
				break;
			case 8:
				paymentType = PaymentTypes.FOR_MODE_8;
				break;
			default:
				paymentType = PaymentTypes.DEFAULT;
				break;
		}

		// These values are only starting points. setOpenTransactionResponse overwrites amount,
		// currency data and random selection mode with what the open response carries, and
		// setCompletionResponse clears referenceId.
		amount = transactionAmount;
		currencyAlpha = currencyAlphaSpec;
		currencyFraction = currencyNumericCode;
		randomSelectionMode = _randomSelectionMode;
		sessionId = sessionIdSpec;
		referenceId = referenceIdSpec;
		useMerchantTransactionId = useMerchantTransactionIdSpec;
		receiptLanguage = receiptLanguageSpec;
		customerIdentifier = customerIdentifierSpec;
		status = StatusCodes.INITIAL;
	}

	public final void reset()
	{
		// Clears the results of the exchanges so that a new attempt starts fresh. resultCode,
		// aidTags, the authorization fields, amounts, issuer scripts and card data are not touched
		// and keep their values across the call.
		riskFlags = new ByteBitSet();
		tvr = new byte[5];
		status = 0;
		terminalRiskManagementResponse = null;
		authorizationResponse = null;
		completionResponse = null;
		openTransactionResponse = null;
		aidTlvList = null;
		globalStatus = null;
		extendedResultCodes = null;
		lastResponse = null;
		referenceId = null;
	}

	public final boolean isVoidRequested()
	{
		return voidRequested;
	}

	public final void markVoidRequested(boolean value)
	{
		voidRequested = true;
	}

	public final byte[] getCvmResults()
	{
		return cvmResults;
	}

	public final byte[] getIccCertificate()
	{
		return iccCertificate;
	}

	public final byte[] getIccPublicKey()
	{
		return iccPublicKey;
	}

	public final byte[] getIccRemainder()
	{
		return iccRemainder;
	}

	public final byte[] getIssuerCertificate()
	{
		return issuerCertificate;
	}

	public final byte[] getIssuerRemainder()
	{
		return issuerRemainder;
	}

	public final byte[] getSignedStaticData()
	{
		return signedStaticData;
	}

	public final byte[] getSignedDynamicData()
	{
		return signedDynamicData;
	}

	public final byte[] getDynamicAuthData()
	{
		return dynamicAuthData;
	}

	public final byte[] getAipBytes()
	{
		return aipBytes;
	}

	public final void setCvmResults(byte[] s)
	{
		cvmResults = s;
	}

	public final void setIccCertificate(byte[] s)
	{
		iccCertificate = s;
	}

	public final void setIccPublicKey(byte[] s)
	{
		iccPublicKey = s;
	}

	public final void setIccRemainder(byte[] s)
	{
		iccRemainder = s;
	}

	public final void setIssuerCertificate(byte[] s)
	{
		issuerCertificate = s;
	}

	public final void setIssuerRemainder(byte[] s)
	{
		issuerRemainder = s;
	}

	public final void setSignedStaticData(byte[] s)
	{
		signedStaticData = s;
	}

	public final void setSignedDynamicData(byte[] s)
	{
		signedDynamicData = s;
	}

	public final void setDynamicAuthData(byte[] s)
	{
		dynamicAuthData = s;
	}

	public final void setAipBytes(byte[] s)
	{
		aipBytes = s;
	}

	public final byte[] getEmvTagBytes()
	{
		return emvTagBytes;
	}

	public final void clearIccDataBytes(byte[] s)
	{
		iccDataBytes = null;
	}

	public final void clearTerminalDataBytes(byte[] s)
	{
		terminalDataBytes = null;
	}

	public final byte[] getIccDataBytes()
	{
		return iccDataBytes;
	}

	public final byte[] getTerminalDataBytes()
	{
		return terminalDataBytes;
	}

	public final byte[] getCardDataBytes()
	{
		return cardDataBytes;
	}

	public final byte[] getCardDataCopy()
	{
		return cardDataCopy;
	}

	public final byte[] getPinBlockBytes()
	{
		return pinBlockBytes;
	}

	public final void setPinBlockBytes(byte[] s)
	{
		pinBlockBytes = s;
	}

	public final byte[] getIssuerApplicationData()
	{
		return issuerApplicationData;
	}

	public final ByteBitSet getIssuerScriptTags()
	{
		return issuerScriptTags;
	}

	public final boolean isTransactionCompleted()
	{
		return transactionCompleted;
	}

	public final int getStatus()
	{
		return status;
	}

	public final void setStatus(int newStatus)
	{
		status = newStatus;
	}

	public final boolean isForceOnline()
	{
		return forceOnline;
	}

	public final void setForceOnline(boolean s)
	{
		forceOnline = s;
	}

	public final boolean isPinRequired()
	{
		return pinRequired;
	}

	public final void setPinRequired(boolean s)
	{
		pinRequired = s;
	}

	public final ArrayList<String> getDataObjects()
	{
		return dataObjects;
	}

	public final void setDataObjects(ArrayList<String> s)
	{
		dataObjects = s;
	}

	public final ArrayList<String> getExtraTagNames()
	{
		return extraTagNames;
	}

	public final void setExtraTagNames(ArrayList<String> s)
	{
		extraTagNames = s;
	}

	public final boolean isExchangeRequested()
	{
		return exchangeRequested;
	}

	public final void setExchangeRequested(boolean value)
	{
		exchangeRequested = value;
	}

	public final boolean isCardPresent()
	{
		return cardPresent;
	}

	public final void setCardPresent(boolean s)
	{
		cardPresent = s;
	}

	public final boolean isCvmDone()
	{
		return cvmDone;
	}

	public final void markCvmDone(boolean value)
	{
		cvmDone = true;
	}

	public final ArrayList<String> getEmvTagNames()
	{
		return emvTagNames;
	}

	public final void setEmvTagNames(ArrayList<String> s)
	{
		emvTagNames = s;
	}

	public final ArrayList<String> getAppTagNames()
	{
		return appTagNames;
	}

	public final void setAppTagNames(ArrayList<String> s)
	{
		appTagNames = s;
	}

	public final ArrayList<String> getUnknownTags()
	{
		return unknownTags;
	}

	public final void setUnknownTags(ArrayList<String> s)
	{
		unknownTags = s;
	}

	public final ByteBitSet getRiskFlags()
	{
		// Recreates an empty set if a caller assigned null to the public field, so this getter
		// never returns null.
		if (riskFlags == null)
		{
			riskFlags = new ByteBitSet();
		}
		return riskFlags;
	}

	public final ByteBitSet getAidTags()
	{
		return aidTags;
	}

	public final byte[] getTvr()
	{
		// Returns the live array, not a copy, so writing into it changes the transaction's TVR. A
		// later reply carrying a TVR tag swaps in a new array, and earlier references stop
		// following it.
		return tvr;
	}

	public final void setTvr(byte[] s)
	{
		tvr = s;
	}

	/**
	 * @return the matchIndex
	 */
	public final int getMatchIndex()
	{
		return matchIndex;
	}

	/**
	 * @param i
	 *              the matchIndex to set
	 */
	public final void setMatchIndex(int i)
	{
		matchIndex = i;
	}

	/**
	 * @return the resultCode
	 */
	public final int getResultCode()
	{
		return resultCode;
	}

	/**
	 * @param i
	 *              the resultCode to set
	 */
	public final void setResultCode(int i)
	{
		resultCode = i;
	}

	public final XPDEResponse getOpenTransactionResponse()
	{
		return openTransactionResponse;
	}

	/**
	 * @param _openTransactionResponse
	 *            the openTransactionResponse to set
	 */
	public final void setOpenTransactionResponse(XPDEResponse _openTransactionResponse)
	{
		// Both fields are assigned before the null check, so a null argument still erases the
		// previous open response and lastResponse. globalStatus and resultCode keep their old
		// values in that case.
		lastResponse = _openTransactionResponse;
		openTransactionResponse = _openTransactionResponse;
		if (openTransactionResponse == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.severe("setOpenTransactionResponse(): openTransactionResponse == null");
			}
			return;
		}

		ResponseBody responseBody = openTransactionResponse.responseBody;
		if (responseBody == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setOpenTransactionResponse(): responseBody == null");
			}
			return;
		}

		Status globalStatus = responseBody.globalStatus;
		if (globalStatus == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setOpenTransactionResponse(): globalStatus == null");
			}
			return;
		}
		// A REFUSED or ERROR result forces RESULT_REFUSED, but a SUCCESS result leaves resultCode
		// untouched here. The session-status app tag parsed below may replace globalStatus again.
		this.globalStatus = globalStatus.result;
		if ((this.globalStatus != null)
      && ((this.globalStatus.contentEquals(ResultEnumeration.REFUSED.value)) || (this.globalStatus
            .contentEquals(ResultEnumeration.ERROR.value))))
		{
			resultCode = RESULT_REFUSED;
		}

		// Runs before the try block, so a code that is not a decimal integer makes Integer.valueOf
		// throw NumberFormatException out of the method, and nothing after it is parsed. Codes
		// added before the failure stay in the list.
		for (String extendedResult : globalStatus.extendedResultList)
		{
			addExtendedResult(Integer.valueOf(extendedResult));
		}

		List<TransactionData> transactionDataList = responseBody.transactionDataList;
		if ((transactionDataList == null) || transactionDataList.isEmpty())
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance
            .severe("setOpenTransactionResponse(): transactionDataList == null || transactionDataList.isEmpty()");
			}
			return;
		}

		// Only the first TransactionData is used; every parser in this class ignores any further
		// entries.
		TransactionData transactionData = transactionDataList.get(0);
		if (transactionData == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setOpenTransactionResponse(): transactionData == null");
			}
			return;
		}

		// Customer
		Customer customer = transactionData.customer;
		// A null anywhere along customer, first mean of payment, complementary data, card data and
		// first ADF skips this step. The extension strings are assigned only when the ADF exists,
		// so otherwise those from an earlier open response are kept and parsed again below.
		if (customer != null)
		{
			List<MeanOfPayment> meanOfPaymentList = customer.meanOfPaymentList;
			if ((meanOfPaymentList != null) && !meanOfPaymentList.isEmpty())
			{
				MeanOfPayment meanOfPayment = meanOfPaymentList.get(0);
				if (meanOfPayment != null)
				{
					MeanOfPaymentComplementaryData complementaryData = meanOfPayment.complementaryData;
					if (complementaryData != null)
					{
						CardData cardData = complementaryData.cardData;
						if (cardData != null)
						{
							List<ADF> adfList = cardData.adfList;
							if ((adfList != null) && !adfList.isEmpty())
							{
								ADF adf = adfList.get(0);
								if (adf != null)
								{
									aidAppTagExtensionList = adf.appTagsExtension;
									aidEmvTagExtensionList = adf.emvTagsExtension;
								}
							}
						}
					}
				}
			}
		}

		// System Transaction Identifier
		TransactionIdentifierData transactionIdentifierData = transactionData.transactionIdentifierData;
		// transactionIdentifier changes only when the payment transaction identifier is present;
		// otherwise the previous value remains.
		if (transactionIdentifierData != null)
		{
			SystemTransactionIdentifier paymentTransactionIdentifier = transactionIdentifierData.paymentTransactionIdentifier;
			if (paymentTransactionIdentifier != null)
			{
				transactionIdentifier = paymentTransactionIdentifier.transactionIdentifier;
			}
		}

		// Amount
		AmountData transactionAmount = transactionData.transactionAmount;
		// A present amount block overwrites the constructor's amount and currency. Its amount and
		// currencyFraction must be non-null, because the unboxing runs before the try and a null
		// would throw out of the method.
		if (transactionAmount != null)
		{
			amount = transactionAmount.amount.longValue();
			amountAlpha = transactionAmount.amountAlpha;
			currencyAlpha = transactionAmount.currencyAlpha;
			currencyFraction = transactionAmount.currencyFraction.intValue();
		}

		// The first exception anywhere in this tag parsing is logged and ends the rest of it. A
		// bad app tag, for example, leaves the EMV and extension lists unread, while fields set
		// before the failure keep their new values.
		try
		{
			// Application tags
			String appTags = transactionData.appTags;
			if ((appTags != null) && !appTags.isEmpty())
			{
				TlvData appTagList = new TlvData(appTags);
				for (TlvElement element : appTagList)
				{
					// Cases that only break accept a known tag without storing it, which keeps the
					// tag out of the default branch's log. The same integer tag can fill different
					// fields in different replies: 16769856 gives sessionToken here, responseCode
					// in the risk management reply and issuerCode in the authorization reply.
					switch (element.tag)
					{
						case -538738378:
							aidTags = new ByteBitSet(HexCodec.encode(element.value));
							break;
						case -538738359:
						case -538738358:
						case 14672487:
						case 14672488:
						case 14672489:
						case 14672659:
						case 14672660:
						case 14672661:
							break;
						case -2064111:
							merchantName = HexCodec.encode(element.value);
							break;
						case -2064006:
							entryStatus = HexCodec.encode(element.value);
							break;
						case 14672129:
							contactlessSupported = TlvData.decodeBoolean(element.value);
							break;
						case 14672409:
						{
							// Parsed after the global status, so it overrides it. A value of 1
							// sets SUCCESS without touching resultCode, 2 sets REFUSED, and any
							// other value, 0 included, sets ERROR. Both REFUSED and ERROR also set
							// RESULT_REFUSED.
							int sessionStatus = TlvData.decodeInt(element.value);
							if (sessionStatus == 1)
							{
								this.globalStatus = ResultEnumeration.SUCCESS.value;
							}
							else if (sessionStatus == 2)
							{
								this.globalStatus = ResultEnumeration.REFUSED.value;
								resultCode = RESULT_REFUSED;
							}
							else
							{
								this.globalStatus = ResultEnumeration.ERROR.value;
								resultCode = RESULT_REFUSED;
							}
							break;
						}
						case 14672456:
							TlvData.decodeInt(element.value);
							break;
						case 14672485:
							transactionLimit = TlvData.decodeLong(element.value);
							break;
						case 14672486:
							TlvData.decodeLong(element.value);
							break;
						case 14672642:
						{
							String statusExtraction = HexCodec.encode(element.value);
							riskFlags = new ByteBitSet(statusExtraction);
							break;
						}
						case 14672657:
							// Each occurrence is appended, so a response that carries the tag
							// twice adds two entries.
							rejectReasons.add(HexCodec.encode(element.value));
							break;
						case 14672716:
							// new String(byte[]) decodes with the platform default charset, as do
							// the other new String(element.value) conversions in this class.
							applicationName = new String(element.value);
							break;
						case 14672756:
							emvTagBytes = element.value;
							break;
						case 16769856:
							sessionToken = HexCodec.encode(element.value);
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.SEVERE))
							{
								BufferingLogger.instance.severe("setOpenTransactionResponse(): APP tag not handled :"
                      + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}

			// EMV tags
			String emvTags = transactionData.emvTags;
			if ((emvTags != null) && !emvTags.isEmpty())
			{
				TlvData emvTagList = new TlvData(emvTags);
				// Date and time come from separate EMV tags and may arrive in either order, so
				// they are held here and joined only after the loop.
				String dateMonthYear = null;
				String timeHoursMinutes = null;
				for (TlvElement element : emvTagList)
				{
					switch (element.tag)
					{
						case 137:
						case 138:
						case 145:
						case 156:
						case 24362:
						case 24374:
						case 40725:
						case 40730:
						case 40761:
						case 40769:
						case 40782:
							break;
						case 154:
							dateMonthYear = HexCodec.encode(element.value);
							break;
						case 40705:
							acquirerIdentifier = new String(element.value);
							break;
						case 40706:
							terminalSerial = HexCodec.encode(element.value);
							break;
						case 40726:
							merchantIdentifier = new String(element.value);
							break;
						case 40731:
							transactionLimit = TlvData.decodeLong(element.value);
							break;
						case 40732:
							terminalIdentifier = new String(element.value);
							break;
						case 40733:
							terminalRiskManagementData = new String(element.value);
							break;
						case 40737:
							timeHoursMinutes = HexCodec.encode(element.value);
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.SEVERE))
							{
								BufferingLogger.instance.severe("setOpenTransactionResponse(): EMV tag not handled :"
                      + Integer.toHexString(element.tag));
							}
							break;
					}
				}

				// transactionDate is replaced only when both pieces arrived in this list, as the
				// date hex followed by the time hex. A list with just one of them keeps the
				// previous transactionDate.
				if ((dateMonthYear != null) && (timeHoursMinutes != null))
				{
					transactionDate = dateMonthYear + timeHoursMinutes;
				}
			}

			// AID APP extension tags
			if ((aidAppTagExtensionList != null) && !aidAppTagExtensionList.isEmpty())
			{
				// These values override those from the constructor and from earlier open responses
				// only for the tags actually present. For example, randomSelectionMode keeps the
				// constructor's argument unless this list carries its tag.
				TlvData aidAppTagExtensionListData = new TlvData(aidAppTagExtensionList);
				for (TlvElement element : aidAppTagExtensionListData)
				{
					switch (element.tag)
					{
						case 14672223:
							TlvData.decodeBoolean(element.value);
							break;
						case 14672425:
							randomSelectionMode = TlvData.decodeInt(element.value);
							break;
						case 14672426:
							thresholdValue = HexCodec.encode(element.value);
							break;
						case 14672427:
							targetPercentage = HexCodec.encode(element.value);
							break;
						case 14672428:
							maxTargetPercentage = HexCodec.encode(element.value);
							break;
						case 14672675:
							tacDenial = element.value;
							break;
						case 14672676:
							tacOnline = element.value;
							break;
						case 14672677:
							tacDefault = element.value;
							break;
						case 14672678:
							ddol = HexCodec.encode(element.value);
							break;
						case 14672680:
							tdol = HexCodec.encode(element.value);
							break;
						case 14672685:
							// For example, value bytes 01 00 02 give "010002" and a version number
							// of "0002". A one-byte value gives only two characters, fails the
							// length test and leaves applicationVersionNumber as it was.
							applicationVersionData = HexCodec.encode(element.value);
							// The application version number is the last 4 characters
							if ((applicationVersionData != null) && (applicationVersionData.length() >= 4))
							{
								applicationVersionNumber = applicationVersionData.substring(applicationVersionData.length() - 4);
							}
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.ALL))
							{
								BufferingLogger.instance.severe("setOpenTransactionResponse(): APP tag extension not handled :"
                      + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}

			// AID EMV extension tags
			if ((aidEmvTagExtensionList != null) && !aidEmvTagExtensionList.isEmpty())
			{
				TlvData aidEmvTagExtensionListData = new TlvData(aidEmvTagExtensionList);
				for (TlvElement element : aidEmvTagExtensionListData)
				{
					// Nothing from this list is stored: one tag is accepted silently and every
					// other tag is logged.
					switch (element.tag)
					{
						case 40787:
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.ALL))
							{
								BufferingLogger.instance.severe("setOpenTransactionResponse(): EMV tag extension not handled :"
                      + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setOpenTransactionResponse(): Exception " + e);
			}
			e.printStackTrace();
		}
	}

	public final XPDEResponse getTerminalRiskManagementResponse()
	{
		return terminalRiskManagementResponse;
	}

	public final void setTerminalRiskManagementResponse(XPDEResponse _terminalRiskManagementResponse)
	{
		// As with the open response, a null argument clears both fields and returns before
		// aidTags, globalStatus or the TVR mapping are touched.
		lastResponse = _terminalRiskManagementResponse;
		terminalRiskManagementResponse = _terminalRiskManagementResponse;
		if (terminalRiskManagementResponse == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance
            .severe("setTerminalRiskManagementResponse(): terminalRiskManagementResponse == null");
			}
			return;
		}
		// Cleared only once a non-null reply arrives, so afterwards aidTags reflects this reply
		// alone. A reply without the aid-tags app tag leaves it null, even if parsing stops early.
		aidTags = null;
		ResponseBody responseBody = terminalRiskManagementResponse.responseBody;
		if (responseBody == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setTerminalRiskManagementResponse(): responseBody == null");
			}
			return;
		}

		Status globalStatus = responseBody.globalStatus;
		if (globalStatus == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setTerminalRiskManagementResponse(): globalStatus == null");
			}
			return;
		}
		this.globalStatus = globalStatus.result;
		if ((this.globalStatus != null)
      && ((this.globalStatus.contentEquals(ResultEnumeration.REFUSED.value)) || (this.globalStatus
            .contentEquals(ResultEnumeration.ERROR.value))))
		{
			resultCode = RESULT_REFUSED;
		}

		// As in setOpenTransactionResponse, a non-numeric code throws out of the method from here.
		// That skips the tag parsing and the whole TVR mapping below.
		for (String extendedResult : globalStatus.extendedResultList)
		{
			addExtendedResult(Integer.valueOf(extendedResult));
		}

		List<TransactionData> transactionDataList = responseBody.transactionDataList;
		TransactionData transactionData;
		if ((transactionDataList == null) || transactionDataList.isEmpty())
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance
            .severe("setTerminalRiskManagementResponse(): transactionDataList == null || transactionDataList.isEmpty()");
			}
			return;
		}

		transactionData = transactionDataList.get(0);
		if (transactionData == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setTerminalRiskManagementResponse(): transactionData == null");
			}
			return;
		}

		try
		{
			// Application tags
			String appTags = transactionData.appTags;
			if ((appTags != null) && !appTags.isEmpty())
			{
				TlvData appTagList = new TlvData(appTags);
				for (TlvElement element : appTagList)
				{
					switch (element.tag)
					{
						case -538869498:
							// offlineAllowed changes only when the tag is present; a reply without
							// it keeps the previous value.
							offlineAllowed = TlvData.decodeBoolean(element.value);
							break;
						case -538738378:
							aidTags = new ByteBitSet(HexCodec.encode(element.value));
							break;
						case -2064006:
							entryStatus = HexCodec.encode(element.value);
							break;
						case 14672160:
							allowForce = TlvData.decodeBoolean(element.value);
							break;
						case 14672161:
							// The stored flag is the inverse of the tag: true gives
							// transactionCompleted false, and false gives true. Without the tag
							// the field keeps its previous value.
							transactionCompleted = !TlvData.decodeBoolean(element.value);
							break;
						case 14672162:
							TlvData.decodeBoolean(element.value);
							break;
						case 14672205:
							onlinePinRequired = TlvData.decodeBoolean(element.value);
							break;
						case 14672406:
							cumulatedAmount = TlvData.decodeLong(element.value);
							break;
						case 14672409:
						{
							// Unlike the open response, a status of 1 here also sets RESULT_OK.
							// This reply can therefore turn an earlier refusal back into success.
							int sessionStatus = TlvData.decodeInt(element.value);
							if (sessionStatus == 1)
							{
								this.globalStatus = ResultEnumeration.SUCCESS.value;
								resultCode = RESULT_OK;
							}
							else if (sessionStatus == 2)
							{
								this.globalStatus = ResultEnumeration.REFUSED.value;
								resultCode = RESULT_REFUSED;
							}
							else
							{
								this.globalStatus = ResultEnumeration.ERROR.value;
								resultCode = RESULT_REFUSED;
							}
							break;
						}
						case 14672642:
						{
							String statusExtraction = HexCodec.encode(element.value);
							riskFlags = new ByteBitSet(statusExtraction);
							break;
						}
						case 14672697:
							issuerApplicationData = element.value;
							break;
						case 14672698:
						{
							String scriptTags = HexCodec.encode(element.value);
							issuerScriptTags = new ByteBitSet(scriptTags);
							break;
						}
						case 14672713:
							HexCodec.encode(element.value);
							break;
						case 14672756:
							// The same tag fills emvTagBytes in the open response,
							// terminalDataBytes in the authorization reply and cardDataBytes in
							// the completion reply. Each reply keeps its bytes in a separate
							// field.
							iccDataBytes = element.value;
							break;
						case 16769856:
							responseCode = HexCodec.encode(element.value);
							break;
						case 16769870:
							terminalType = HexCodec.encode(element.value);
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.SEVERE))
							{
								BufferingLogger.instance
                  .severe("setTerminalRiskManagementResponse(): APP tag not handled :" + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}

			// EMV tags
			String emvTags = transactionData.emvTags;
			if ((emvTags != null) && !emvTags.isEmpty())
			{
				TlvData emvTagList = new TlvData(emvTags);
				for (TlvElement element : emvTagList)
				{
					// Each EMV element gets its own try, so a failing decode is logged and the
					// loop moves on to the next element instead of ending the EMV pass.
					try
					{
						switch (element.tag)
						{
							case 149:
								// The reply's TVR replaces the array before the mapping below ORs
								// in risk bits. Those bits are therefore added to the reply's
								// values, not to the earlier array.
								tvr = element.value;
								break;
							case 40731:
								transactionLimit = TlvData.decodeLong(element.value);
								break;
							default:
								if (BufferingLogger.instance.isLoggable(Level.SEVERE))
								{
									BufferingLogger.instance
                    .severe("setTerminalRiskManagementResponse(): EMV tag not handled :" + Integer.toHexString(element.tag));
								}
								break;
						}
					}
					catch (Exception e)
					{
						if (BufferingLogger.instance.isLoggable(Level.SEVERE))
						{
							BufferingLogger.instance.severe("setTerminalRiskManagementResponse() 1 : Exception " + e);
						}
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setTerminalRiskManagementResponse(): Exception " + e);
			}
			e.printStackTrace();
		}

		// Map the risk flags onto the TVR bits
		if (riskFlags.isFlagSet(TransactionDecision.FOREIGN_CURRENCY))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): FOREIGN_CURRENCY 1657");
			}
			// The mapping runs whenever the reply has a non-null first transaction data, even if
			// tag parsing threw, and it only ever sets bits. It sets 0x80 in byte 3 for foreign
			// currency, floor limit, unknown or watched BIN and watched card, and 0x10 in byte 0
			// for a refused or forbidden BIN or card. It sets 0x40 and 0x20 in byte 1 for expired
			// and not-yet-valid cards. For example, FOREIGN_CURRENCY and CARD_EXPIRED on a zero
			// TVR give 00 40 00 80 00.
			tvr[3] |= 0x80;
		}

		// The amount and cumulated-amount floor-limit flags set the same bit, so the else only
		// changes which log line is written. The cumulated check is not reached when the amount
		// flag is set.
		if (riskFlags.isFlagSet(TransactionDecision.AMOUNT_ABOVE_FLOOR_LIMIT))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): Amount (" + amount
            + ") > floor limit (" + transactionLimit + ") 1510");
			}
			tvr[3] |= 0x80;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): Cumul (" + cumulatedAmount
            + ") > floor limit (" + transactionLimit + ") 1651");
			}
			tvr[3] |= 0x80;
		}

		// The first match wins in this chain. With both BIN_WATCHED and BIN_REFUSED set, only the
		// watched branch runs, so byte 3 gets 0x80 and byte 0 gets no BIN bit. The card refused
		// and forbidden flags below are tested independently and can still set 0x10.
		if (riskFlags.isFlagSet(TransactionDecision.BIN_UNKNOWN))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): BIN_UNKNOWN 1653");
			}
			tvr[3] |= 0x80;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.BIN_WATCHED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): BIN_WATCHED 1652");
			}
			tvr[3] |= 0x80;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.BIN_REFUSED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): BIN_REFUSED 1663");
			}
			tvr[0] |= 0x10;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.BIN_FORBIDDEN))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): BIN_FORBIDDEN 1512");
			}
			tvr[0] |= 0x10;
		}
		else
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setTerminalRiskManagementResponse(): BIN accepted");
			}
		}

		if (riskFlags.isFlagSet(TransactionDecision.CARD_WATCHED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): CARD_WATCHED 1654");
			}
			tvr[3] |= 0x80;
		}

		if (riskFlags.isFlagSet(TransactionDecision.CARD_REFUSED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): CARD_REFUSED 1659");
			}
			tvr[0] |= 0x10;
		}

		if (riskFlags.isFlagSet(TransactionDecision.CARD_FORBIDDEN))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): CARD_FORBIDDEN 1513");
			}
			tvr[0] |= 0x10;
		}

		if (riskFlags.isFlagSet(TransactionDecision.CARD_EXPIRED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): CARD_EXPIRED");
			}
			tvr[1] |= 0x40;
		}

		if (riskFlags.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.warning("setTerminalRiskManagementResponse(): CARD_NOT_YET_VALID");
			}
			tvr[1] |= 0x20;
		}
	}

	/**
	 * @return the authorizationResponse
	 */
	public final XPDEResponse getAuthorizationResponse()
	{
		return authorizationResponse;
	}

	/**
	 * @param _authorizationResponse
	 *            the authorizationResponse to set
	 */
	public final void setAuthorizationResponse(XPDEResponse _authorizationResponse)
	{
		lastResponse = _authorizationResponse;
		authorizationResponse = _authorizationResponse;
		// Unlike the other response setters, this one records a missing response, body or global
		// status as REFUSED with RESULT_REFUSED before returning. A lost authorization reply
		// therefore reads as a refusal.
		if (authorizationResponse == null)
		{
			BufferingLogger.instance.severe("setAuthorizationResponse(): authorizationResponse == null");
			globalStatus = ResultEnumeration.REFUSED.value;
			resultCode = RESULT_REFUSED;
			return;
		}

		ResponseBody responseBody = authorizationResponse.responseBody;
		if (responseBody == null)
		{
			BufferingLogger.instance.severe("setAuthorizationResponse(): responseBody == null");
			globalStatus = ResultEnumeration.REFUSED.value;
			resultCode = RESULT_REFUSED;
			return;
		}

		Status globalStatus = responseBody.globalStatus;
		if (globalStatus == null)
		{
			BufferingLogger.instance.severe("setAuthorizationResponse(): globalStatus == null");
			this.globalStatus = ResultEnumeration.REFUSED.value;
			resultCode = RESULT_REFUSED;
			return;
		}
		this.globalStatus = globalStatus.result;
		if ((this.globalStatus != null)
      && ((this.globalStatus.contentEquals(ResultEnumeration.REFUSED.value)) || (this.globalStatus
            .contentEquals(ResultEnumeration.ERROR.value))))
		{
			resultCode = RESULT_REFUSED;
		}

		// A non-numeric code throws out of the method from here. That happens before the tag
		// parsing, the outcome branches and retrieveCardInfo.
		for (String extendedResult : globalStatus.extendedResultList)
		{
			addExtendedResult(Integer.valueOf(extendedResult));
		}

		List<TransactionData> transactionDataList = responseBody.transactionDataList;
		TransactionData transactionData;
		if ((transactionDataList == null) || transactionDataList.isEmpty())
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance
            .severe("setAuthorizationResponse(): transactionDataList == null || transactionDataList.isEmpty()");
			}
			return;
		}

		transactionData = transactionDataList.get(0);
		if (transactionData == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setAuthorizationResponse(): transactionData == null");
			}
			return;
		}

		try
		{
			// EMV tags
			String emvTags = transactionData.emvTags;
			// Here EMV tags are parsed before app tags, the reverse of the other setters. The TVR
			// tag replaces the array, and no risk-flag mapping follows in this method.
			if ((emvTags != null) && !emvTags.isEmpty())
			{
				TlvData emvTagList = new TlvData(emvTags);
				for (TlvElement element : emvTagList)
				{
					switch (element.tag)
					{
						case 137:
							authorizationCode = new String(element.value);
							break;
						case 138:
							authorizationResponseCode = new String(element.value);
							break;
						case 145:
							issuerAuthData = HexCodec.encode(element.value);
							break;
						case 149:
							tvr = element.value;
							break;
						case 40706:
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.SEVERE))
							{
								BufferingLogger.instance.severe("setAuthorizationResponse(): EMV tag not handled :" + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}

			// Application tags
			String appTags = transactionData.appTags;
			if ((appTags != null) && !appTags.isEmpty())
			{
				TlvData appTagList = new TlvData(appTags);
				for (TlvElement element : appTagList)
				{
					switch (element.tag)
					{
						// Both amounts decode as long and stay at their previous values, -1 at
						// first, when their tags are missing.
						case -538803909:
							authorizedAmount = TlvData.decodeLong(element.value);
							break;
						case -538803908:
							remainingAmount = TlvData.decodeLong(element.value);
							break;
						case -538803893:
						case 14672162:
						case 14672657:
						case 14672661:
						case 14672713:
							break;
						case -538738378:
							aidTags = new ByteBitSet(HexCodec.encode(element.value));
							break;
						case 14672160:
							allowForce = TlvData.decodeBoolean(element.value);
							break;
						case 14672205:
							onlinePinRequired = TlvData.decodeBoolean(element.value);
							break;
						case 14672409:
						{
							// Status 0 sets resultCode to -1 and leaves globalStatus as copied
							// from the global status. Status 1 sets SUCCESS and RESULT_OK, and 2
							// sets REFUSED. Any other value sets ERROR, and both REFUSED and ERROR
							// set RESULT_REFUSED.
							int sessionStatus = TlvData.decodeInt(element.value);
							if (sessionStatus == 0)
							{
								resultCode = -1;
							}
							else if (sessionStatus == 1)
							{
								this.globalStatus = ResultEnumeration.SUCCESS.value;
								resultCode = RESULT_OK;
							}
							else if (sessionStatus == 2)
							{
								this.globalStatus = ResultEnumeration.REFUSED.value;
								resultCode = RESULT_REFUSED;
							}
							else
							{
								this.globalStatus = ResultEnumeration.ERROR.value;
								resultCode = RESULT_REFUSED;
							}
							break;
						}
						case 14672642:
						{
							String statusExtraction = HexCodec.encode(element.value);
							riskFlags = new ByteBitSet(statusExtraction);
							break;
						}
						case 14672646:
							authorizationReference = new String(element.value);
							break;
						case 14672647:
							authorizationCenter = new String(element.value);
							break;
						case 14672648:
							authorizationMessage = new String(element.value);
							break;
						case 14672697:
							issuerApplicationData = element.value;
							break;
						case 14672698:
						{
							String scriptTags = HexCodec.encode(element.value);
							issuerScriptTags = new ByteBitSet(scriptTags);
							break;
						}
						// For example, a reply carrying script "AA" and then result "BB" leaves
						// issuerScript "AA" and issuerScriptResult "BB", and appends "AABB" to
						// issuerScripts. A second reply appends again rather than replacing.
						case 14672710:
							issuerScript = HexCodec.encode(element.value);
							issuerScripts = issuerScripts + issuerScript;
							break;
						case 14672711:
							issuerScriptResult = HexCodec.encode(element.value);
							issuerScripts = issuerScripts + issuerScriptResult;
							break;
						case 14672756:
							terminalDataBytes = element.value;
							break;
						case 16769856:
							issuerCode = HexCodec.encode(element.value);
							break;
						default:
							if (BufferingLogger.instance.isLoggable(Level.SEVERE))
							{
								BufferingLogger.instance.severe("setAuthorizationResponse(): APP tag not handled :"
                      + Integer.toHexString(element.tag));
							}
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setAuthorizationResponse(): Exception " + e);
			}
			e.printStackTrace();
		}

		if (!allowForce)
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): Allow force false");
			}
		}
		else if (allowForce)
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): Allow force true");
			}
		}

		// The flags are tested in this order and only the first set one counts. Referral, refused
		// and forbidden give status 2 and outcome 2; incident gives status 0 and outcome -1;
		// partial or no flag gives status 2 and outcome 1. With PARTIAL_AUTHORIZATION and
		// AUTHORIZATION_REFUSED both set, the refusal wins. The flags may come from an earlier
		// reply if this one lacked the risk-flag tag.
		if (riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): AUTHORIZATION_REFERRAL");
			}
			authorizationStatus = 2;
			authorizationOutcome = 2;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): AUTHORIZATION_REFUSED");
			}
			authorizationStatus = 2;
			authorizationOutcome = 2;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
			}
			authorizationStatus = 2;
			authorizationOutcome = 2;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): AUTHORIZATION_INCIDENT");
			}
			authorizationStatus = 0;
			authorizationOutcome = -1;
		}
		else if (riskFlags.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION))
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): PARTIAL_AUTHORIZATION");
			}
			authorizationStatus = 2;
			authorizationOutcome = 1;
		}
		else
		{
			if (BufferingLogger.instance.isLoggable(Level.ALL))
			{
				BufferingLogger.instance.info("setAuthorizationResponse(): Authorization OK");
			}
			authorizationStatus = 2;
			authorizationOutcome = 1;
		}
		// Reached only when the reply had a first transaction data, so card details from earlier
		// replies remain when it had none.
		retrieveCardInfo(transactionData);
	}

	/**
	 * @return the completionResponse
	 */
	public final XPDEResponse getCompletionResponse()
	{
		return completionResponse;
	}

	/**
	 * @param _completionResponse
	 *            the completionResponse to set
	 */
	public final void setCompletionResponse(XPDEResponse _completionResponse)
	{
		lastResponse = _completionResponse;
		// These defaults are set before any check, so every early return below leaves ERROR with
		// RESULT_REFUSED. Only the session-status tag can set RESULT_OK: a SUCCESS global status
		// without that tag still leaves resultCode at RESULT_REFUSED.
		globalStatus = ResultEnumeration.ERROR.value;
		resultCode = RESULT_REFUSED;
		completionResponse = _completionResponse;
		if (completionResponse == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setCompletionResponse(): completionResponse == null");
			}
			return;
		}

		ResponseBody responseBody = completionResponse.responseBody;
		if (responseBody == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setCompletionResponse(): responseBody == null");
			}
			return;
		}

		Status globalStatus = responseBody.globalStatus;
		if (globalStatus == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setCompletionResponse(): globalStatus == null");
			}
			return;
		}
		this.globalStatus = globalStatus.result;
		for (String extendedResult : globalStatus.extendedResultList)
		{
			addExtendedResult(Integer.valueOf(extendedResult));
		}

		List<TransactionData> transactionDataList = responseBody.transactionDataList;
		TransactionData transactionData;
		if ((transactionDataList == null) || transactionDataList.isEmpty())
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance
            .severe("setCompletionResponse(): transactionDataList == null || transactionDataList.isEmpty()");
			}
			return;
		}
		transactionData = transactionDataList.get(0);
		if (transactionData == null)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setCompletionResponse(): transactionData == null");
			}
			return;
		}

		// Context
		Context context = transactionData.context;
		if (context != null)
		{
			String applicationIdentifier = context.applicationIdentifier;
			// indexOf greater than 0 requires an underscore after the first character, and the
			// second-to-last piece becomes applicationVersion. For example, "CB_2_1" gives "2" and
			// "AB_CD" gives "AB". "AB_" splits into one piece because split drops trailing empty
			// strings, so applicationVersion is left unchanged.
			if ((applicationIdentifier != null) && (applicationIdentifier.indexOf('_') > 0))
			{
				String[] splitValues = applicationIdentifier.split("_");
				if (splitValues.length > 1)
				{
					applicationVersion = splitValues[splitValues.length - 2];
				}
			}
		}

		try
		{
			// Application tags
			String appTags = transactionData.appTags;
			if ((appTags != null) && !appTags.isEmpty())
			{
				TlvData appTagList = new TlvData(appTags);
				for (TlvElement element : appTagList)
				{
					// Each element gets its own try, so a failing element is logged and the
					// remaining elements are still parsed. The outer catch below only logs.
					try
					{
						switch (element.tag)
						{
							case -538803909:
								break;
							case -538738387:
								applicationTag = new String(element.value);
								break;
							case -538738382:
								// The tag value is first taken as text and passed through
								// HexCodec.decode. By contrast, fields such as
								// receiptLanguage keep the toHex form. Both String conversions use
								// the platform default charset.
								cardholderName = new String(HexCodec.decode(new String(element.value)));
								break;
							case -538738381:
								receiptLanguage = HexCodec.encode(element.value);
								break;
							case -538738380:
								customerName = HexCodec.encode(element.value);
								break;
							case -538738378:
								aidTags = new ByteBitSet(HexCodec.encode(element.value));
								break;
							case -2064003:
								// Stored as hex text of the raw bytes, whereas the header, label
								// and footer tags below are first read as text and hex-decoded
								// into readable strings.
								completionReference = HexCodec.encode(element.value);
								break;
							case 14672131:
								contactless = TlvData.decodeBoolean(element.value);
								break;
							case 14672409:
							{
								int sessionStatus = TlvData.decodeInt(element.value);
								if (sessionStatus == 1)
								{
									this.globalStatus = ResultEnumeration.SUCCESS.value;
									resultCode = RESULT_OK;
								}
								else if (sessionStatus == 2)
								{
									this.globalStatus = ResultEnumeration.REFUSED.value;
									resultCode = RESULT_REFUSED;
								}
								else
								{
									this.globalStatus = ResultEnumeration.ERROR.value;
									resultCode = RESULT_REFUSED;
								}
								break;
							}
							case 14672642:
							{
								String statusExtraction = HexCodec.encode(element.value);
								riskFlags = new ByteBitSet(statusExtraction);
								break;
							}
							case 14672663:
								receiptHeader = new String(HexCodec.decode(new String(element.value)));
								break;
							case 14672664:
								merchantLabel = new String(HexCodec.decode(new String(element.value)));
								break;
							case 14672716:
								applicationName = new String(element.value);
								break;
							case 14672755:
								receiptFooter = new String(HexCodec.decode(new String(element.value)));
								break;
							case 14672756:
								// Both fields receive the same array object, not a copy.
								cardDataBytes = element.value;
								cardDataCopy = element.value;
								break;
							default:
								if (BufferingLogger.instance.isLoggable(Level.SEVERE))
								{
									BufferingLogger.instance.severe("setCompletionResponse(): APP tag not handled :"
                        + Integer.toHexString(element.tag));
								}
								break;
						}
					}
					catch (Exception e)
					{
						if (BufferingLogger.instance.isLoggable(Level.SEVERE))
						{
							BufferingLogger.instance.severe("setCompletionResponse() 1: Exception " + e);
						}
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setCompletionResponse(): Exception " + e);
			}
		}

		// Card details are read even when tag parsing failed. referenceId is then cleared and set
		// again only from the reference transaction's merchant identifier, so a reply without it
		// leaves referenceId null.
		retrieveCardInfo(transactionData);
		referenceId = null;
		TransactionIdentifierData transactionIdentifierData = transactionData.referenceTransactionIdentifierData;
		if (transactionIdentifierData != null)
		{
			SystemTransactionIdentifier merchantTransactionIdentifier = transactionIdentifierData.merchantTransactionIdentifier;
			if (merchantTransactionIdentifier != null)
			{
				referenceId = merchantTransactionIdentifier.transactionIdentifier;
			}
		}

		RetrievalReferenceData retrievalReferenceData = transactionData.retrievalReferenceData;
		if (retrievalReferenceData != null)
		{
			String reservationReferenceValue = retrievalReferenceData.reservationReference;
			if (reservationReferenceValue != null)
			{
				// reservationReference is replaced only by a non-null value, so an earlier one
				// survives a reply that lacks it.
				reservationReference = reservationReferenceValue;
			}
		}
	}

	private void retrieveCardInfo(TransactionData transactionData)
	{
		try
		{
			if (transactionData == null)
			{
				return;
			}
			Customer customer = transactionData.customer;
			if (customer == null)
			{
				return;
			}
			List<MeanOfPayment> meanOfPaymentList = customer.meanOfPaymentList;
			if ((meanOfPaymentList != null) && !meanOfPaymentList.isEmpty())
			{
				MeanOfPayment meanOfPayment = meanOfPaymentList.get(0);
				// Only the first mean of payment is read. A null entry throws NullPointerException
				// here, which the catch logs, leaving the card fields as they were.
				if (useMerchantTransactionId)
				{
					paymentIdentifier = meanOfPayment.identifier;
				}
				maskedAccountIdentifier = meanOfPayment.maskedAccountIdentifier;
				expirationDate = meanOfPayment.expirationDate;
				if (expirationDate != null)
				{
					// Keeps the text before the first 'T'; for example, "YYYY-MM-DDThh:mm" becomes
					// "YYYY-MM-DD". Without a 'T', indexOf gives -1 and substring throws. The
					// catch logs this, and expirationDate keeps the full string assigned just
					// above.
					expirationDate = expirationDate.substring(0, expirationDate.indexOf('T'));
				}
			}
		}
		catch (Exception e)
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("retrieveCardInfo() " + e);
			}
		}
	}

	/**
	 * @return the extendedResultCodes
	 */
	public final List<Integer> getExtendedResultCodes()
	{
		// Creates the list lazily, so callers get an empty list rather than null, even after
		// reset().
		if (extendedResultCodes == null)
		{
			extendedResultCodes = new ArrayList<>();
		}
		return extendedResultCodes;
	}

	public final void setExtendedResultCodesFromStrings(List<String> extendedResultCodes)
	{
		// Replaces the list instead of merging into it, keeping order and duplicates. A
		// non-numeric string throws NumberFormatException and leaves the new list half filled. A
		// null argument throws after the field has already been set to an empty list.
		this.extendedResultCodes = new ArrayList<>();
		for (String code : extendedResultCodes)
		{
			this.extendedResultCodes.add(Integer.valueOf(code));
		}
	}

	/**
	 * @param _extendedResultCodes
	 *            the extendedResultCodes to set
	 */
	public final void setExtendedResultCodes(List<Integer> _extendedResultCodes)
	{
		extendedResultCodes = _extendedResultCodes;
	}

	/**
	 * @return the aid
	 */
	public final String getAid()
	{
		return aid;
	}

	/**
	 * @param aid
	 *              the aid to set
	 */
	private void setAid(String aid)
	{
		this.aid = aid;
	}

	/**
	 * @return the aidTlvList
	 */
	private List<TlvElement> getAidTlvList()
	{
		return aidTlvList;
	}

	/**
	 * @return the label
	 */
	public final String getLabel()
	{
		return label;
	}

	/**
	 * @return the preferredName
	 */
	public final String getPreferredName()
	{
		return preferredName;
	}

	/**
	 * @return the priorityIndicator
	 */
	public final String getPriorityIndicator()
	{
		return priorityIndicator;
	}

	/**
	 * @return the languagePreference
	 */
	public final String getLanguagePreference()
	{
		return languagePreference;
	}

	/**
	 * @return the issuerCodeTableIndex
	 */
	public final String getIssuerCodeTableIndex()
	{
		return issuerCodeTableIndex;
	}

	/**
	 * Set the aidTlvList and extract data
	 * 
	 * @param _aidTlvList
	 *          the aidTlvList to set
	 */
	public final void setOpenTransactionTlvList(List<TlvElement> _aidTlvList)
	{
		this.aidTlvList = _aidTlvList;
		// Iterates the field just assigned, so a null argument throws NullPointerException with
		// aidTlvList already set to null.
		for (TlvElement element : aidTlvList)
		{
			switch (element.tag)
			{
				case 80:
					// Zero-length elements are skipped in every case, so an empty tag never wipes
					// out a value that a previous list supplied.
					if (element.length > 0)
					{
						label = new String(element.value);
					}
				break;
				case 135:
					if (element.length > 0)
					{
						priorityIndicator = HexCodec.encode(element.value);
					}
				break;
				case 24365:
					if (element.length > 0)
					{
						languagePreference = new String(element.value);
					}
				break;
				case 40710:
					if (element.length > 0)
					{
						aid = HexCodec.encode(element.value);
					}
				break;
				case 40714:
					if (element.length > 0)
					{
						HexCodec.encode(element.value);
					}
				break;
				case 40721:
					if (element.length > 0)
					{
						issuerCodeTableIndex = HexCodec.encode(element.value);
					}
				break;
				case 40722:
					if (element.length > 0)
					{
						preferredName = new String(element.value);
					}
				break;
				default:
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
					{
						BufferingLogger.instance.severe(
              "setOpenTransactionTlvList(): APP tag not handled :" + Integer.toHexString(element.tag));
					}
					break;
			}
		}
	}

	/**
	 * @param transactionDetailsTlvList
	 *            the transactionDetailsTlvList to set
	 */
	public final void setTransactionDetailsTlv(List<TlvElement> transactionDetailsTlvList)
	{
		// Elements are added in list order and only the TlvData's string form is kept, not the
		// list itself. A null list throws before the field changes.
		TlvData transactionDetailsTlvData = new TlvData();
		for (TlvElement transactionDetailsTlvElement : transactionDetailsTlvList)
		{
			transactionDetailsTlvData.addElement(transactionDetailsTlvElement);
		}
		transactionDetailsTlv = transactionDetailsTlvData.toString();
	}

	/**
	 * @param authorizationTlvList
	 *            the authorizationTlvList to set
	 */
	public final void setAuthorizationTlv(List<TlvElement> authorizationTlvList)
	{
		TlvData authorizationTlvData = new TlvData();
		for (TlvElement authorizationTlvElement : authorizationTlvList)
		{
			authorizationTlvData.addElement(authorizationTlvElement);
		}
		authorizationTlv = authorizationTlvData.toString();
		// Besides storing the string, this loop takes aid from the same tag that
		// setOpenTransactionTlvList reads, replacing it only for a non-empty element. setIssuerTlv
		// below does the same.
		for (TlvElement element : authorizationTlvList)
		{
			switch (element.tag)
			{
				case 40710:
					if (element.length > 0)
					{
						aid = HexCodec.encode(element.value);
					}
				break;
				default:
				break;
			}
		}
	}

	/**
	 * @param issuerTlvList
	 *            the issuerTlvList to set
	 */
	public final void setIssuerTlv(List<TlvElement> issuerTlvList)
	{
		TlvData issuerTlvData = new TlvData();
		for (TlvElement issuerTlvElement : issuerTlvList)
		{
			issuerTlvData.addElement(issuerTlvElement);
		}
		issuerTlv = issuerTlvData.toString();
		for (TlvElement element : issuerTlvList)
		{
			switch (element.tag)
			{
				case 40710:
					if (element.length > 0)
					{
						aid = HexCodec.encode(element.value);
					}
				break;
				default:
				break;
			}
		}
	}

	/**
	 * @param cardholderTlvList
	 *            the cardholderTlvList to set
	 */
	public final void setCardholderTlv(List<TlvElement> cardholderTlvList)
	{
		// Only the string form is stored; unlike the authorization and issuer lists, no field is
		// extracted from these elements.
		TlvData cardholderTlvData = new TlvData();
		for (TlvElement cardholderTlvElement : cardholderTlvList)
		{
			cardholderTlvData.addElement(cardholderTlvElement);
		}
		cardholderTlv = cardholderTlvData.toString();
	}

	public final String getGlobalStatus()
	{
		return globalStatus;
	}

	/**
	 * @param globalStatus
	 *            the globalStatus to set
	 */
	public final void setGlobalStatus(String globalStatus)
	{
		this.globalStatus = globalStatus;
	}

	private String getAidAppTagExtensionList()
	{
		return aidAppTagExtensionList;
	}

	private String getAidEmvTagExtensionList()
	{
		return aidEmvTagExtensionList;
	}

	private String getTransactionIdentifier()
	{
		return transactionIdentifier;
	}

	public final String getTransactionDate()
	{
		return transactionDate;
	}

	public final String extractTransactionLocalTime()
	{
		try
		{
			// Walks lastResponse down to the first transaction data's payment transaction
			// identifier. Any null link or empty list throws and is turned into null, so the
			// result depends on which response setter ran last and is null after reset().
			XPDEResponse xpdeResponse = lastResponse;
			ResponseBody responseBody = xpdeResponse.responseBody;
			TransactionData transactionData = responseBody.transactionDataList.get(0);
			TransactionIdentifierData transactionIdentifierData = transactionData.transactionIdentifierData;
			SystemTransactionIdentifier paymentTransactionIdentifier = transactionIdentifierData.paymentTransactionIdentifier;
			return paymentTransactionIdentifier.transactionLocalTime;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final String getApplicationVersionNumber()
	{
		// Comes from the last four hex characters of an open-response extension tag.
		// getApplicationVersion, by contrast, comes from the completion reply's application
		// identifier.
		return applicationVersionNumber;
	}

	public final long getAmount()
	{
		return amount;
	}

	public final String getAmountAlpha()
	{
		return amountAlpha;
	}

	public final String getCurrencyAlpha()
	{
		return currencyAlpha;
	}

	public final int getRandomSelectionMode()
	{
		return randomSelectionMode;
	}

	public final int getCurrencyFraction()
	{
		return currencyFraction;
	}

	public final String getTerminalSerial()
	{
		return terminalSerial;
	}

	public final String getTerminalIdentifier()
	{
		return terminalIdentifier;
	}

	private String getTerminalRiskManagementData()
	{
		return terminalRiskManagementData;
	}

	public final String getMerchantIdentifierValue()
	{
		return merchantIdentifier;
	}

	public final String getAcquirerIdentifier()
	{
		return acquirerIdentifier;
	}

	public final byte[] getTacDefault()
	{
		return tacDefault;
	}

	public final byte[] getTacDenial()
	{
		return tacDenial;
	}

	public final byte[] getTacOnline()
	{
		return tacOnline;
	}

	public final String getTargetPercentage()
	{
		return targetPercentage;
	}

	public final String getMaxTargetPercentage()
	{
		return maxTargetPercentage;
	}

	public final String getThresholdValue()
	{
		return thresholdValue;
	}

	public final long getTransactionLimit()
	{
		return transactionLimit;
	}

	public final String getTdol()
	{
		return tdol;
	}

	public final String getDdol()
	{
		return ddol;
	}

	public final TlvElement getTerminalTlv()
	{
		return terminalTlv;
	}

	public final void setTerminalTlv(TlvElement terminalTlv)
	{
		this.terminalTlv = terminalTlv;
	}

	public final TlvElement getCardTlv()
	{
		return cardTlv;
	}

	public final void setCardTlv(TlvElement cardTlv)
	{
		this.cardTlv = cardTlv;
	}

	public final String getTransactionDetailsTlvString()
	{
		return transactionDetailsTlv;
	}

	public final String getAuthorizationTlvString()
	{
		return authorizationTlv;
	}

	public final void setAuthorizationTlvString(String s)
	{
		authorizationTlv = s;
	}

	public final String getIssuerTlvString()
	{
		return issuerTlv;
	}

	public final String getCardholderTlvString()
	{
		return cardholderTlv;
	}

	public final void setTransactionDetailsTlvString(String s)
	{
		transactionDetailsTlv = s;
	}

	public final String getMerchantName()
	{
		return merchantName;
	}

	public final String getTerminalType()
	{
		return terminalType;
	}

	public final String getSessionToken()
	{
		return sessionToken;
	}

	public final String getResponseCode()
	{
		return responseCode;
	}

	public final String getIssuerCode()
	{
		return issuerCode;
	}

	public final String getReceiptHeader()
	{
		return receiptHeader;
	}

	public final String getMerchantLabel()
	{
		return merchantLabel;
	}

	public final String getReceiptFooter()
	{
		return receiptFooter;
	}

	public final String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public final void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}

	public final String getAuthorizationResponseCode()
	{
		return authorizationResponseCode;
	}

	public final void setAuthorizationResponseCode(String authorizationResponseCode)
	{
		this.authorizationResponseCode = authorizationResponseCode;
	}

	public final String getIssuerAuthData()
	{
		return issuerAuthData;
	}

	public final String getAuthorizationReference()
	{
		return authorizationReference;
	}

	public final String getIssuerScripts()
	{
		return issuerScripts;
	}

	public final String getIssuerScript()
	{
		return issuerScript;
	}

	public final String getIssuerScriptResult()
	{
		return issuerScriptResult;
	}

	public final String getOfflineApproval()
	{
		return offlineApproval;
	}

	public final void setOfflineApproval(String ps_offlineApproval)
	{
		offlineApproval = ps_offlineApproval;
	}

	private void setIssuerAuthData(String issuerAuthData)
	{
		this.issuerAuthData = issuerAuthData;
	}

	public final int getAuthorizationOutcome()
	{
		return authorizationOutcome;
	}

	public final void markAuthorizationOutcome(int outcome)
	{
		authorizationOutcome = 2;
	}

	public final int getAuthorizationStatus()
	{
		return authorizationStatus;
	}

	public final void markAuthorizationStatus(int authorizationStatusValue)
	{
		authorizationStatus = 2;
	}

	public final String getAuthorizationCenter()
	{
		return authorizationCenter;
	}

	public final String getAuthorizationMessage()
	{
		return authorizationMessage;
	}

	public final boolean isContactless()
	{
		return contactless;
	}

	public final boolean isContactlessSupported()
	{
		return contactlessSupported;
	}

	public final boolean isApprovalPending()
	{
		return approvalPending;
	}

	public final boolean isAllowForce()
	{
		return allowForce;
	}

	public final boolean isOnlinePinRequired()
	{
		return onlinePinRequired;
	}

	public final void clearOnlinePinRequired(boolean value)
	{
		onlinePinRequired = false;
	}

	public final void markApprovalPending(boolean value)
	{
		approvalPending = true;
	}

	private String describeAidData()
	{
		StringBuilder tlvData = new StringBuilder();

		tlvData.append("AID data: \n");
		tlvData.append("aid: " + aid + "\n");
		tlvData.append("label: " + label + "\n");
		tlvData.append("preferredName: " + preferredName + "\n");
		tlvData.append("priorityIndicator: " + priorityIndicator + "\n");
		tlvData.append("languagePreference: " + languagePreference + "\n");
		tlvData.append("issuerCodeTableIndex: " + issuerCodeTableIndex + "\n");
		tlvData.append("aidAppTagExtensionList: " + aidAppTagExtensionList + "\n");
		tlvData.append("aidEmvTagExtensionList: " + aidEmvTagExtensionList + "\n");
		tlvData.append("applicationVersionNumber: " + applicationVersionNumber + "\n");
		tlvData.append("globalStatus: " + globalStatus + "\n");

		tlvData.append("Transaction data: \n");
		tlvData.append("Transaction identifier: " + transactionIdentifier + "\n");
		tlvData.append("Transaction local time: " + extractTransactionLocalTime() + "\n");
		tlvData.append("Authorized amount: " + authorizedAmount + "\n");

		tlvData.append("Amount data: \n");
		tlvData.append("Amount: " + amount + "\n");
		tlvData.append("Amount alpha: " + amountAlpha + "\n");
		tlvData.append("Currency alpha: " + currencyAlpha + "\n");
		tlvData.append("Currency fraction: " + currencyFraction + "\n");

		tlvData.append("Terminal data: \n");
		tlvData.append("Terminal identifier: " + terminalIdentifier + "\n");
		tlvData.append("terminalRiskManagementData: " + terminalRiskManagementData + "\n");

		tlvData.append("Other data: \n");
		tlvData.append("Merchant identifier: " + merchantIdentifier + "\n");
		tlvData.append("Acquirer identifier: " + acquirerIdentifier + "\n");
		tlvData.append("TAC default: " + HexCodec.encode(tacDefault) + "\n");
		tlvData.append("TAC Denial: " + HexCodec.encode(tacDenial) + "\n");
		tlvData.append("TAC Online: " + HexCodec.encode(tacOnline) + "\n");
		tlvData.append("Target percentage used in random selection: " + targetPercentage + "\n");
		tlvData.append("Max target percentage used in random selection: " + maxTargetPercentage + "\n");
		tlvData.append("Threshold value used in random selection: " + thresholdValue + "\n");
		tlvData.append("TDOL: " + tdol + "\n");
		tlvData.append("DDOL: " + ddol + "\n");

		return tlvData.toString();
	}

	private int checkAuthMandatory()
	{
		if (BufferingLogger.instance.isLoggable(Level.ALL))
		{
			BufferingLogger.instance.severe("isAuthMandatory(): bad tvr");
		}
		return -1;
	}

	/**
	 * @return the pinTlv
	 */
	public final TlvElement getPinTlv()
	{
		return pinTlv;
	}

	/**
	 * @param _pinTlv
	 *            the pinTlv to set
	 */
	public final void setPinTlv(TlvElement _pinTlv)
	{
		pinTlv = _pinTlv;
	}

	public final void buildOnlinePin(String ksn, String pinBlock)
	{
		if (BufferingLogger.instance.isLoggable(Level.ALL))
		{
			BufferingLogger.instance.info("PIN Online: " + ksn + " ; ****");
		}
		TlvData pinInfo = new TlvData();

		// The PIN block is added before the KSN, both through addHex. Only the KSN appears in the
		// log line above.
		pinInfo.addHex(14672737, pinBlock);
		pinInfo.addHex(14672738, ksn);

		// The inner TLV's string form is decoded back into bytes and wrapped as the value of an
		// outer element. That element's length is the full byte count, inner tags and lengths
		// included. The result replaces any earlier pinTlv.
		TlvElement pinInfoTlv = new TlvElement();
		pinInfoTlv.tag = -2064126;
		pinInfoTlv.value = HexCodec.decode(pinInfo.toString());
		pinInfoTlv.length = pinInfoTlv.value.length;

		pinTlv = pinInfoTlv;
	}

	/**
	 * @param ps_pinBlock
	 *            the pinData to set
	 */
	public final void setPinData(String ps_pinBlock)
	{
		pinData = ps_pinBlock;
	}

	/**
	 * @return the pinData
	 */
	public final String getPinData()
	{
		return pinData;
	}

	/**
	 * Store the duplicate response
	 * 
	 * @param _response
	 *            the response to store
	 */
	public final void setDuplicateResponse(XPDEResponse _response)
	{
		// There is no null check, so a null argument throws NullPointerException after
		// lastResponse has already been set to null. Unlike the main setters, this one never
		// touches resultCode and replaces extendedResultCodes instead of adding to them.
		lastResponse = _response;
		XPDEResponse xpdeResponse = _response;
		ResponseBody responseBody = xpdeResponse.responseBody;
		if (responseBody != null)
		{
			if (responseBody.globalStatus != null)
			{
				globalStatus = responseBody.globalStatus.result;
				setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}
			if (responseBody.transactionDataList != null)
			{
				// get(0) runs outside the try, so an empty list throws IndexOutOfBoundsException
				// out of the method. A null first entry just ends it.
				TransactionData transactionData = responseBody.transactionDataList.get(0);
				if (transactionData == null)
				{
					return;
				}
				try
				{
					// Application tags
					String appTags = transactionData.appTags;
					if ((appTags != null) && !appTags.isEmpty())
					{
						TlvData appTagList = new TlvData(appTags);
						for (TlvElement element : appTagList)
						{
							try
							{
								switch (element.tag)
								{
									case -538738378:
										aidTags = new ByteBitSet(HexCodec.encode(element.value));
										break;
									case 14672409:
									{
										// Maps 1, 2 and any other status to SUCCESS, REFUSED and
										// ERROR in globalStatus only; resultCode is left as it
										// was.
										int sessionStatus = TlvData.decodeInt(element.value);
										if (sessionStatus == 1)
										{
											globalStatus = ResultEnumeration.SUCCESS.value;
										}
										else if (sessionStatus == 2)
										{
											globalStatus = ResultEnumeration.REFUSED.value;
										}
										else
										{
											globalStatus = ResultEnumeration.ERROR.value;
										}
										break;
									}
									case 14672642:
									{
										String statusExtraction = HexCodec.encode(element.value);
										riskFlags = new ByteBitSet(statusExtraction);
										break;
									}
									case 14672663:
										receiptHeader = new String(HexCodec.decode(new String(element.value)));
										break;
									case 14672664:
										merchantLabel = new String(HexCodec.decode(new String(element.value)));
										break;
									case 14672716:
										applicationName = new String(element.value);
										break;
									case 14672755:
										receiptFooter = new String(HexCodec.decode(new String(element.value)));
										break;
									default:
										if (BufferingLogger.instance.isLoggable(Level.ALL))
										{
											BufferingLogger.instance.info("setDuplicateResponse(): ignore APP tag:"
                        + Integer.toHexString(element.tag));
										}
										break;
								}
							}
							catch (Exception e)
							{
								if (BufferingLogger.instance.isLoggable(Level.SEVERE))
								{
									BufferingLogger.instance.severe("setDuplicateResponse() 1 : Exception " + e);
								}
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
					{
						BufferingLogger.instance.severe("setDuplicateResponse(): Exception " + e);
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Store the PrintOutput response
	 * 
	 * @param _response
	 *            the response to store
	 */
	public final void setPrintOutputResponse(XPDEResponse _response)
	{
		lastResponse = _response;
		XPDEResponse xpdeResponse = _response;
		ResponseBody responseBody = xpdeResponse.responseBody;
		if (responseBody != null)
		{
			if (responseBody.globalStatus != null)
			{
				globalStatus = responseBody.globalStatus.result;
				setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}
			PrintOutput responseBodyPrint = responseBody.printOutput;
			if (responseBodyPrint != null)
			{
				// The decoded ticket replaces receiptHeader as text in the platform default
				// charset, leaving receiptFooter and merchantLabel alone. As in
				// setDuplicateResponse, a null argument throws after lastResponse is cleared.
				// setReceiptPrintResponse below behaves the same.
				receiptHeader = new String(responseBodyPrint.decodeTicket());
			}
		}
	}

	/**
	 * Store the PrintOutput response
	 * 
	 * @param _response
	 *            the response to store
	 */
	public final void setReceiptPrintResponse(XPDEResponse _response)
	{
		lastResponse = _response;
		XPDEResponse xpdeResponse = _response;
		ResponseBody responseBody = xpdeResponse.responseBody;
		if (responseBody != null)
		{
			if (responseBody.globalStatus != null)
			{
				globalStatus = responseBody.globalStatus.result;
				setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}
			PrintOutput responseBodyPrint = responseBody.printOutput;
			if (responseBodyPrint != null)
			{
				receiptHeader = new String(responseBodyPrint.decodeTicket());
			}
		}
	}

	/**
	 * Store the last transaction PrintOutput response
	 * 
	 * @param _response
	 *            the response to store
	 */
	public final void setPrintAndDuplicateResponse(XPDEResponse _response)
	{
		lastResponse = _response;
		XPDEResponse xpdeResponse = _response;
		ResponseBody responseBody = xpdeResponse.responseBody;
		if (responseBody != null)
		{
			if (responseBody.globalStatus != null)
			{
				globalStatus = responseBody.globalStatus.result;
				setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}
			PrintOutput responseBodyPrint = responseBody.printOutput;
			if (responseBodyPrint != null)
			{
				receiptHeader = new String(responseBodyPrint.decodeTicket());
			}
		}
		// After the print output, the app tags are read as in setDuplicateResponse. A
		// receipt-header tag in the same reply therefore overrides the ticket text stored just
		// above.
		if (responseBody != null)
		{
			if (responseBody.transactionDataList != null)
			{
				// As in setDuplicateResponse, an empty list throws IndexOutOfBoundsException here,
				// outside the try.
				TransactionData transactionData = responseBody.transactionDataList.get(0);
				if (transactionData == null)
				{
					return;
				}
				try
				{
					// Application tags
					String appTags = transactionData.appTags;
					if ((appTags != null) && !appTags.isEmpty())
					{
						TlvData appTagList = new TlvData(appTags);
						for (TlvElement element : appTagList)
						{
							try
							{
								switch (element.tag)
								{
									case -538738378:
										aidTags = new ByteBitSet(HexCodec.encode(element.value));
										break;
									case 14672409:
									{
										int sessionStatus = TlvData.decodeInt(element.value);
										if (sessionStatus == 1)
										{
											globalStatus = ResultEnumeration.SUCCESS.value;
										}
										else if (sessionStatus == 2)
										{
											globalStatus = ResultEnumeration.REFUSED.value;
										}
										else
										{
											globalStatus = ResultEnumeration.ERROR.value;
										}
										break;
									}
									case 14672642:
									{
										String statusExtraction = HexCodec.encode(element.value);
										riskFlags = new ByteBitSet(statusExtraction);
										break;
									}
									case 14672663:
										receiptHeader = new String(HexCodec.decode(new String(element.value)));
										break;
									case 14672664:
										merchantLabel = new String(HexCodec.decode(new String(element.value)));
										break;
									case 14672716:
										applicationName = new String(element.value);
										break;
									case 14672755:
										receiptFooter = new String(HexCodec.decode(new String(element.value)));
										break;
									default:
										if (BufferingLogger.instance.isLoggable(Level.ALL))
										{
											BufferingLogger.instance.info("setDuplicateResponse(): ignore APP tag:"
                        + Integer.toHexString(element.tag));
										}
										break;
								}
							}
							catch (Exception e)
							{
								if (BufferingLogger.instance.isLoggable(Level.SEVERE))
								{
									BufferingLogger.instance.severe("setDuplicateResponse() 1 : Exception " + e);
								}
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
					{
						BufferingLogger.instance.severe("setDuplicateResponse(): Exception " + e);
					}
					e.printStackTrace();
				}
			}
		}
	}

	public final String getAdditionalData()
	{
		return additionalData;
	}

	public final void setAdditionalData(String additionalData)
	{
		this.additionalData = additionalData;
	}

	public final boolean isOfflineAllowed()
	{
		return offlineAllowed;
	}

	public final String getTerminalIdText()
	{
		return terminalIdText;
	}

	public final void setTerminalIdText(String terminalIdTextValue)
	{
		terminalIdText = terminalIdTextValue;
	}

	/**
	 * @param languageIndexSpec
	 *            the languageIndexSpec to set
	 */
	private void setLanguageCode(int languageIndexSpec)
	{
		this.languageCode = languageIndexSpec;
	}

	/**
	 * @param languageCode
	 *            the language code to set
	 */
	private void setSelectedLanguageCode(String languageCode)
	{
		if ((languageCode == null) || languageCode.isEmpty())
		{
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
			{
				BufferingLogger.instance.severe("setSelectedLanguageCode(): empty parameter");
			}
			return;
		}

		switch (languageCode.toLowerCase(Locale.getDefault()))
		{
			case "fr":
				break;
			case "en":
				this.languageCode = LanguageSet.ENGLISH;
				return;
			case "de":
				this.languageCode = LanguageSet.GERMAN;
				return;
			case "es":
				this.languageCode = LanguageSet.SPANISH;
				return;
			case "it":
				this.languageCode = LanguageSet.ITALIAN;
				return;
			default:
				if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				{
					BufferingLogger.instance
            .severe("setSelectedLanguageCode(): unknown language -> let's use French :" + languageCode);
				}
				break;
		}
		this.languageCode = LanguageSet.FRENCH;
	}

	/**
	 * @return the languageCode
	 */
	public final int getLanguageCode()
	{
		return languageCode;
	}

	public final int getPaymentType()
	{
		return paymentType;
	}

	/**
	 * @return the cardholderName
	 */
	public final String getCardholderName()
	{
		return cardholderName;
	}

	/**
	 * @return the customerName
	 */
	public final String getCustomerName()
	{
		return customerName;
	}

	/**
	 * @param cardholderName
	 *            the cardholderName to set
	 */
	private void setCardholderName(String cardholderName)
	{
		this.cardholderName = cardholderName;
	}

	/**
	 * @param customerName
	 *            the customerName to set
	 */
	private void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	/**
	 * @return the useMerchantTransactionId
	 */
	public final boolean isUseMerchantTransactionId()
	{
		return useMerchantTransactionId;
	}

	public final String getReceiptLanguage()
	{
		return receiptLanguage;
	}

	public final String getCustomerIdentifier()
	{
		return customerIdentifier;
	}

	private void setUseMerchantTransactionId(boolean _useMerchantTransactionId)
	{
		this.useMerchantTransactionId = _useMerchantTransactionId;
	}

	private String getCardHolderVerification()
	{
		return cardHolderVerification;
	}

	/**
	 * @param _cardHolderVerification
	 *            the cardHolderVerification to set
	 */
	public final void setCardHolderVerification(String _cardHolderVerification)
	{
		this.cardHolderVerification = _cardHolderVerification;
	}

	/**
	 * @return the sessionId
	 */
	public final String getSessionId()
	{
		return sessionId;
	}

	/**
	 * @param _sessionId
	 *            the sessionId to set
	 */
	private void setSessionId(String _sessionId)
	{
		this.sessionId = _sessionId;
	}

	/**
	 * @return the referenceId
	 */
	public final String getReferenceId()
	{
		// Starts from the constructor's argument. reset() sets it to null, and
		// setCompletionResponse replaces it with the reference transaction's merchant identifier,
		// or with null if that is missing.
		return referenceId;
	}

	/**
	 * @return the maskedAccountIdentifier
	 */
	public final String getMaskedAccountIdentifier()
	{
		return maskedAccountIdentifier;
	}

	/**
	 * @param _maskedAccountIdentifier
	 *            the maskedAccountIdentifier to set
	 */
	private void setMaskedAccountIdentifier(String _maskedAccountIdentifier)
	{
		this.maskedAccountIdentifier = _maskedAccountIdentifier;
	}

	/**
	 * @return the expirationDate
	 */
	public final String getExpirationDate()
	{
		// Holds the part before 'T' once retrieveCardInfo has trimmed it; otherwise it holds the
		// last untrimmed value that method assigned.
		return expirationDate;
	}

	/**
	 * @param _expirationDate
	 *            the expirationDate to set
	 */
	private void setExpirationDate(String _expirationDate)
	{
		this.expirationDate = _expirationDate;
	}

	/**
	 * @return the operatorId
	 */
	private String getOperatorId()
	{
		return operatorId;
	}

	/**
	 * @param _operatorId
	 *            the operatorId to set
	 */
	public final void setOperatorId(String _operatorId)
	{
		this.operatorId = _operatorId;
	}

	/**
	 * @return the retryCount
	 */
	private int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * @param _retryCount
	 *            the retryCount to set
	 */
	public final void setRetryCount(int _retryCount)
	{
		this.retryCount = _retryCount;
	}

	public final String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * @return the paymentIdentifier
	 */
	public final String getPaymentIdentifier()
	{
		// Stays null unless retrieveCardInfo ran with useMerchantTransactionId true, in which case
		// it holds the first mean of payment's identifier.
		return paymentIdentifier;
	}

	/**
	 * @param paymentIdentifier
	 *            the paymentIdentifier to set
	 */
	private void setPaymentIdentifier(String paymentIdentifier)
	{
		this.paymentIdentifier = paymentIdentifier;
	}

	/**
	 * @return the refundTransaction
	 */
	public final boolean isRefundTransaction()
	{
		return refundTransaction;
	}

	/**
	 * @return the sequenceNumber
	 */
	public final int getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber
	 *            the sequenceNumber to set
	 */
	public final void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public final String getExternalReference()
	{
		return externalReference;
	}

	public final void setExternalReference(String externalReferenceValue)
	{
		externalReference = externalReferenceValue;
	}
}
