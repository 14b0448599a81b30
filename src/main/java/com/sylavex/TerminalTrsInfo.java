/*
 * Holds four integers for a client: a day count, a code, a transaction count and a transaction
 * limit, read and written through plain getters and setters. The public constructor leaves all
 * four at zero, and the private timestamp constructor derives the day count from the date part of
 * a string and fixes the code. A large block of private static strings records message names,
 * field keys and values as text, and no instance state depends on them.
 */
package com.sylavex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *	Classe permettant de stocker des informations propres au client
 */
public class TerminalTrsInfo  
{
	/**
	 * MESSAGE_NAME key followed by the names it can take, one per message kind: POS, EFT, server
	 * and web requests and responses, abort, status, ping and EFT display.
	 */
	private static String messageNameKey = "MESSAGE_NAME";
	private static String posRequestName = "PosRequest";
	private static String posResponseName = "PosResponse";
	private static String eftRequestName = "EftRequest";
	private static String eftResponseName = "EftResponse";
	private static String posAbortName = "PosAbort";
	private static String posStatusName = "PosStatus";
	private static String srvRequestName = "SrvRequest";
	private static String srvResponseName = "SrvResponse";
	private static String webRequestName = "WebRequest";
	private static String webResponseName = "WebResponse";
	private static String posPingName = "PosPing";
	private static String eftDisplayName = "EftDisplay";
	/**
	 * MESSAGE_TYPE key followed by operation names; these strings are not built from PosOperation,
	 * so renaming a constant in one does not change the other.
	 */
	private static String messageTypeKey = "MESSAGE_TYPE";
	private static String loginName = "Login";
	private static String logoutName = "Logout";
	private static String reprintLastTrsName = "ReprintLastTrs";
	private static String reconciliationName = "Reconciliation";
	private static String remoteParameterizationName = "RemoteParameterization";
	private static String debitName = "Debit";
	private static String refundName = "Refund";
	private static String reversalName = "Reversal";
	private static String abortName = "Abort";
	private static String posDisplayName = "PosDisplay";
	private static String posQuestionName = "PosQuestion";
	private static String posEntryName = "PosEntry";
	private static String posMenuName = "PosMenu";
	private static String posPrintName = "PosPrint";
	private static String lastTransactionName = "LastTransaction";
	private static String initialReservationName = "InitialReservation";
	private static String oneTimeReservationName = "OneTimeReservation";
	private static String adviceDebitName = "Advice_Debit";
	private static String closingPaymentName = "ClosingPayment";
	private static String httpGetName = "HttpGet";

	/**
	 * Server-side keys for message type, sub-type and transaction status, kept apart from the
	 * POS-side MESSAGE_TYPE key.
	 */
	private static String srvMessageTypeKey = "SRV_MESSAGE_TYPE";
	private static String srvSubMessageTypeKey = "SRV_SUB_MESSAGE_TYPE";
	private static String srvTrsStatusKey = "SRV_TRS_STATUS";

	/**
	 * Identification and connection keys for the message, merchant, user, access level, web
	 * service, store, POS, cashier and terminal type.
	 */
	private static String messageIdKey = "MESSAGE_ID";
	private static String merchantLabelKey = "MERCHANT_LABEL";
	private static String userKey = "USER";
	private static String passwordKey = "PASSWORD";
	private static String accessLevelKey = "ACCESS_LEVEL";
	private static String cliKey = "CLI";
	private static String webServiceUrlKey = "WEB_SERVICE_URL";
	private static String merchantCodeKey = "MERCHANT_CODE";
	private static String storeIdKey = "STORE_ID";
	private static String posNumberKey = "POS_NUMBER";
	private static String cashierIdKey = "CASHIER_ID";
	private static String terminalTypeKey = "TERMINAL_TYPE";

	/**
	 * Result keys: global status, extended result list and token.
	 */
	private static String globalStatusKey = "GLOBAL_STATUS";
	private static String extendedResultKey = "EXTENDED_RESULT";
	private static String tokenKey = "TOKEN";

	private static String currencyCodeKey = "CURRENCY_CODE";
	private static String currencyFractionKey = "CURRENCY_FRACTION";
	private static String currencyAlphaKey = "CURRENCY_ALPHA";

	/**
	 * Amount, forced-call flag, merchant transaction reference and reservation keys.
	 */
	private static String amountKey = "AMOUNT";
	private static String isForcedCallKey = "IS_FORCED_CALL";
	private static String merchantTrsIdKey = "MERCHANT_TRS_ID";
	private static String refMerchantTrsIdKey = "REF_MERCHANT_TRS_ID";
	private static String reservationIdKey = "RESERVATION_ID";

	/**
	 * Means-of-payment and advice identifier keys, followed by the four payment-means text values
	 * Carte, Cheque, Scan and Code.
	 */
	private static String meanOfPaymentKey = "MEAN_OF_PAYMENT";				
	private static String trsAdviceIdentifierKey = "TRS_ADVICE_IDENTIFIER";
	private static String carteValue = "Carte";
	private static String chequeValue = "Cheque";
	private static String scanValue = "Scan";
	private static String codeValue = "Code";

	/**
	 * Display theme key and one key per ticket kind; holder and merchant tickets have separate
	 * keys.
	 */
	private static String appThemeKey = "APP_THEME";
	private static String handwrittenTicketKey = "HANDWRITTEN_TICKET";
	private static String smsTicketKey = "SMS_TICKET";
	private static String holderTicketKey = "HOLDER_TICKET";
	private static String merchantTicketKey = "MERCHANT_TICKET";

	private static String chqTrackKey = "CHQ_TRACK";
	private static String chqRlmcKey = "CHQ_RLMC";
	private static String walletDataKey = "WALLET_DATA";

	/**
	 * Transaction detail keys for a result: timestamp, application, scheme, AID, entry mode, test
	 * flag, signature, authorization data and the final, donation and tips amounts.
	 */
	private static String localTimestampKey = "LOCAL_TIMESTAMP";
	private static String applicationNameKey = "APPLICATION_NAME";
	private static String schemeKey = "SCHEME";
	private static String aidKey = "AID";
	private static String entryModeKey = "ENTRY_MODE";
	private static String testIndicatorKey = "TEST_INDICATOR";
	private static String signatureRequiredKey = "SIGNATURE_REQUIRED";
	private static String authorizationNumberKey = "AUTHORIZATION_NUMBER";
	private static String authResponseCodeKey = "AUTH_RESPONSE_CODE";
	private static String posFinalAmountKey = "POS_FINAL_AMOUNT";
	private static String donationAmountKey = "DONATION_AMOUNT";		
	private static String tipsAmountKey = "TIPS_AMOUNT";

	/**
	 * Interaction keys for displayed text, message code, timeout, user input with its minimum and
	 * maximum length, and whether authentication is needed.
	 */
	private static String textKey = "TEXT";
	private static String messageCodeKey = "MESSAGE_CODE";
	private static String timeoutKey = "TIMEOUT";
	private static String inputTextKey = "INPUT_TEXT";
	private static String authNeededKey = "AUTH_NEEDED";
	private static String minLengthKey = "MIN_LENGTH";
	private static String maxLengthKey = "MAX_LENGTH";

	/**
	 * Card and ticket detail keys such as the masked account identifier, expiration date, ticket
	 * type, card token, image and code.
	 */
	private static String offlineTrsCountKey = "OFFLINE_TRS_COUNT";
	private static String maskedAccountIdentifierKey = "MASKED_ACCOUNT_IDENTIFIER";
	private static String expirationDateKey = "EXPIRATION_DATE";	
	private static String ticketTypeKey = "TICKET_TYPE";
	private static String cardTokenKey = "CARD_TOKEN";
	private static String imageKey = "IMAGE";
	private static String codeKey = "CODE";

	private static String isCardRemovalBeforeResponseKey = "IS_CARD_REMOVAL_BEFORE_RESPONSE";

	private static String enrolmentKey = "ENROLMENT";
	private static String mopIdKey = "MOPID";
	private static String urlKey = "URL";

	/**
	 * Name of the web-service call message, alongside the URL key above.
	 */
	private static String callWsName = "CallWS";

	private static String dataKey = "DATA";
	private static String dataZlaKey = "DATA_ZLA";

	/**
	 * Report message name, then the keys for initial reservation, closing payment and
	 * complementary payment.
	 */
	private static String reportName = "Report";
	private static String initialReservationKey = "INITIAL_RESERVATION";
	private static String closingPaymentKey = "CLOSING_PAYMENT";
	private static String complementaryPaymentKey = "COMPLEMENTARY_PAYMENT";

	/**
	 * SUB_MESSAGE_TYPE key with its three outcome values Refused, Success and Error.
	 */
	private static String subMessageTypeKey = "SUB_MESSAGE_TYPE";
	private static String refusedValue = "Refused";
	private static String successValue = "Success";
	private static String errorValue = "Error";

	private static String vadValue = "VAD";	

	private static String hardwareReportName = "HardwareReport";

	/**
	 * Names of the report kinds, each held as its own text value.
	 */
	private static String reconciliationReportName = "ReconciliationReport";
	private static String remoteParameterizationReportName = "RemoteParameterizationReport";
	private static String referenceParameterReportName = "ReferenceParameterReport";
	private static String functionalParameterReportName = "FunctionnalParameterReport";
	private static String summaryReportName = "SummaryReport";
	private static String terminalSummaryReportName = "TerminalSummaryReport";

	/**
	 * Status and terminal-information names, then keys that describe the terminal supplier, model,
	 * serial number, firmware, client version and POS capabilities.
	 */
	private static String statusName = "Status";
	private static String terminalInfoName = "TerminalInfo";
	private static String terminalSupplierKey = "TERMINAL_SUPPLIER";
	private static String terminalModelKey = "TERMINAL_MODEL";
	private static String terminalSnKey = "TERMINAL_SN";
	private static String clientVersionKey = "CLIENT_VERSION";
	private static String terminalFwKey = "TERMINAL_FW";
	private static String lunchVoucherEligibleAmountKey = "LUNCH_VOUCHER_ELIGIBLE_AMOUNT";
	private static String posCapabilitiesKey = "POS_CAPABILITIES";
	private static String merchantPrivateDataKey = "MERCHANT_PRIVATE_DATA";
	private static String lastDueDateKey = "LAST_DUE_DATE";

	private static String serviceLabelKey = "SERVICE_LABEL";
	private static String userLanguageKey = "USER_LANGUAGE";
	private static String updateActivatedKey = "UPDATE_ACTIVATED";
	private static String proxyVKey = "PROXY_V";
	private static String noAckKey = "NO_ACK";

	/**
	 * Digits 0 to 4 held as strings, not ints, for use as text values.
	 */
	private static String zeroText = "0";
	private static String oneText = "1";
	private static String twoText = "2";
	private static String threeText = "3";
	private static String fourText = "4";

	private static String trsTypeAllowedKey = "TRS_TYPE_ALLOWED";

	/**
	 * The timestamp constructor guarantees days is at least 1, while code, count and limit hold
	 * whatever was passed in; the setters accept any value without checks.
	 */
	private int days;
	private int code;
	private int count;
	private int limit;

	/**
	 * Constructeur par défaut
	 */
	public TerminalTrsInfo()
	{
	}
	
	/**
	 * Constructeur
	 */
	private TerminalTrsInfo(int days, int code, int count, int limit)
	{
		this.days = days;
		this.code = code;
		this.count = count;
		this.limit = limit;
	}

	/**
	 * Constructeur
	 * @param expirationTimestamp horodatage au format String ("yyyy-MM-dd ...")
	 * @param count compteur transaction
	 * @param limit limite des transactions
	 */
	private TerminalTrsInfo(String expirationTimestamp, int count, int limit)
	{
		this.count = count;
		this.limit = limit;

		// today also serves as the fallback: if parsing fails, future stays equal to today and the
		// difference below is 0 days.
		Date today = new Date();  
		Date future = today;

		// Keeps only the text before the first space; with no space, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException, and a null timestamp throws
		// NullPointerException.
		String tmp = expirationTimestamp.substring(0, expirationTimestamp.indexOf(" "));  

		try 
		{          
			// SimpleDateFormat is lenient by default and parse(String) reads only from the start,
			// so characters after a matching date prefix are ignored.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());  
			// The parsed date is midnight local time, while today also carries the current time of
			// day.
			future = formatter.parse(tmp);  	        
		} 
		catch (ParseException e) 
		{
			// A parse failure is only printed; construction continues with future equal to today.
			e.printStackTrace();
		}  

		// nombre de jours entre la date lue et aujourd'hui
		days = (int)((today.getTime()-future.getTime())/(24*60*60*1000));

		// Integer division truncates, so 36 hours after the read date's midnight gives 1 and 23
		// hours gives 0; a later date gives a negative count; both 0 and negative become 1.
		if(days<=0)
			days=1;

		// code is always EntryModeCodes.CONTACTLESS here, whatever the timestamp.
		code = EntryModeCodes.CONTACTLESS; 
	}
	
	/**
	 * These accessors read and write the fields directly, with no validation or range checks.
	 */
	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * count and limit are independent; nothing here keeps count at or below limit.
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Accepts any int, including zero or negative limits.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
