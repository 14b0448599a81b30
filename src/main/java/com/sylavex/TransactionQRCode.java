/*
 * Runs a QR-code payment against a server in three web calls. The first is an
 * open-and-risk-management request whose reply carries the QR display data. The second is an
 * authorization step that polls while the transaction stays pending. The last is a completion
 * request that carries receipt settings. startFlow sets the order, and each step reads and writes
 * the shared PaymentTransaction: its resultCode, globalStatus, risk flags and stored replies pass
 * state from one step to the next. Authorization and completion reuse the transaction data list
 * from the latest stored reply instead of building new data, and startFlow sets globalStatus to
 * ERROR and resultCode to 1 on every negative step result.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The callback, transaction, deviceInfo and webClient fields used throughout are not declared
 * here, so they come from AbstractTransaction.
 */
public final class TransactionQRCode extends AbstractTransaction{

	public TransactionQRCode(final UICallback callback,final PaymentTransaction paymentTransaction,final DeviceInfo info,final NepWebClient session,final DeviceSession transactionListener){
		super(callback,paymentTransaction,info,session,null);
		BufferingLogger.instance.info(" TransactionQRCode()");
	}

	
	@Override
	public final String getCardLine1() {
		return "";
	}

	@Override
	public final String getCardLine2() {
		return "";
	}

	@Override
	public final void abort() {
		
	}


	/**
	 * Returns 1 when every step it runs succeeds, or else the first negative step result. A
	 * refusal from the open step returns 0, which skips authorize because only positive results
	 * enter it. Completion is still sent in that case, and since resultCode is already 1,
	 * completion marks the transaction as not accepted.
	 */
	public final int startFlow(){
		if(initTransaction()!=1) {
			transaction.globalStatus = ResultEnumeration.ERROR.value;
			transaction.resultCode = 1;
			return -1;
		}
		int ret = 1;

		UiHelper.showMessageWithDelay(callback,"PATIENTEZ",TerminalMessage.PLEASE_WAIT,transaction.languageCode,0);

		if ((ret = openTransactionAndTRM()) < 0) {
			transaction.globalStatus = ResultEnumeration.ERROR.value;
			transaction.resultCode = 1;
			return ret;
		}

		if (ret > 0) {
			ret = authorize();
			if (ret < 0) {
				if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
					BufferingLogger.instance.severe(" startFlow() AUTHORIZATION FAILED or ABORTED");
				}
				transaction.globalStatus = ResultEnumeration.ERROR.value;
				transaction.resultCode = 1;
				return ret;
			}
		}

		if ((ret = complete()) < 0) {
			transaction.globalStatus = ResultEnumeration.ERROR.value;
			transaction.resultCode = 1;
			return ret;
		}

		return 1;
	}

	
	/**
	 * Always returns 1, so startFlow goes straight to the wait message and the open request.
	 */
	@Override
	public final int initTransaction(){
		BufferingLogger.instance.info("TransactionQRCode initTransaction()");
		return 1;
	}





	/**
	 * Builds the OpenTransactionAndTRM request from the transaction and the merchant context,
	 * sends it and stores the reply. analyseOpenTransactionResponse then decides: the method
	 * returns 1 to continue, 0 on a refusal, or a negative value when no reply arrives, the
	 * analysis fails or an exception is thrown.
	 */
	private int openTransactionAndTRM(){
		try {
			BufferingLogger.instance.info("TransactionQRCode openTransactionAndTRM()");

			PaymentTransaction ctx = transaction;
			BufferingLogger.instance.info("buildOpenAndTRMRequest() start"); 
			XPDERequest request = new XPDERequest();
			MessageHeader header = TerminalAppContext.buildHeader(ctx, "OpenTransactionAndTRM");
			request.messageHeader = header;
			RequestBody requestBody = request.requestBody = new RequestBody();
			List<TransactionData> transactionDataList = ((requestBody.transactionDataList = new ArrayList<>()));
			TransactionData transactionData = new TransactionData();
			transactionDataList.add(transactionData);
		
			TlvData tlvAppRequest = new TlvData();
			// The current risk flags go out as a single hex TLV entry, and appTags holds the
			// string form of that TLV list.
			tlvAppRequest.addHex(14672642, ctx.getRiskFlags().toString());
			transactionData.appTags = tlvAppRequest.toString();

			Context context = transactionData.context = new Context();
			context.merchantIdentifier = ctx.listener.merchantIdentifier;
			context.storeIdentifier = ctx.listener.storeIdentifier;
			context.posNumber = ctx.listener.posNumber;

			Customer customer = transactionData.customer = new Customer();
			List<MeanOfPayment> mops = customer.meanOfPaymentList = new ArrayList<>();
			// The request carries one mean of payment, typed QRCode with scanned entry mode.
			// Authorization and completion do not build their request when the returned data has
			// no mean of payment.
			MeanOfPayment mop = new MeanOfPayment();
			mops.add(mop);
			mop.type = "QRCode";
			mop.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED.toString();

			AmountData transactionAmount = transactionData.transactionAmount = new AmountData();
			transactionAmount.amount = BigDecimal.valueOf(ctx.amount);
			transactionAmount.currencyFraction = BigDecimal.valueOf(ctx.currencyFraction);
			transactionAmount.currencyAlpha = ctx.currencyAlpha;

			// User credentials are added only when the user name is non-empty. With a name
			// present, the token is copied as is, even if null.
			if(ctx.listener.userName != null && !ctx.listener.userName.isEmpty()){
				User user = transactionData.user = new User();
				user.uid = ctx.listener.userName;
				user.token = ctx.listener.userToken;
			}
			
			XpdeRequestBuilder.addMerchantTransactionId(ctx,transactionData);
			XPDEResponse responseOpenAndTRM = callWebMethod(request);
			// A missing reply records extended result 112 and returns -1; this flow has no offline
			// fallback.
			if (responseOpenAndTRM == null){
				BufferingLogger.instance.severe("openTransactionAndTRM() offline is not allowed");
				transaction.getExtendedResultCodes().add(112);
				return -1;
			}

			// One call covers both open and risk management, so both setters get the same reply.
			// authorize and complete look for the risk-management reply before the open reply.
			transaction.setOpenTransactionResponse(responseOpenAndTRM);
			transaction.setTerminalRiskManagementResponse(responseOpenAndTRM);
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("openTransactionAndTRM()  Server transaction global status: "+ transaction.globalStatus);

			// On any result other than 1, onlinePinRequired is cleared, which keeps authorize's
			// polling loop from running, and resultCode 1 marks the transaction as not accepted.
			int ret = analyseOpenTransactionResponse();
			if(ret != 1){
				BufferingLogger.instance.info("TransactionQRCode openTransactionAndTRM() refused");
				transaction.onlinePinRequired = false;
				transaction.resultCode = 1;	
				return ret;
			}
					
			if(transaction.paymentType == PaymentTypes.PROCESSING_MODE)
				return handleProcessingMode();
			else {
				BufferingLogger.instance.info("TransactionQRCode openTransactionAndTRM() OK");
				return 1;
			}
		} catch (Exception e) {
			BufferingLogger.instance.severe("openTransactionAndTRM() "+e);	
		}

		// Reached only after an exception. It applies the same cleanup as a refusal but returns
		// -1, so startFlow stops.
		transaction.onlinePinRequired = false;
		transaction.resultCode = 1;	
		return -1;
	}



	/** The processing-mode payment goes on to authorization like the others. */
	private int handleProcessingMode() {
		return 1;
	}

	/**
	 * Turns the stored open reply into a decision. Risk flags are tested in a fixed order and the
	 * first refusal flag returns 0. Then globalStatus must be SUCCESS and entryStatus non-empty.
	 * Finally a UI message with the QR header, image and text is posted. Returns 1 only after that
	 * message is posted, and -1 when the risk flags are missing or the QR data fails to decode.
	 */
	private int analyseOpenTransactionResponse(){
		if (transaction == null){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() ...");
			UiHelper.showMessageWithCode(callback, TerminalMessage.PROCESSING_ERROR.translate(transaction.defaultLanguage), 2000, MessageCode.UNKNOWN);
			return -1;
		}

		final ByteBitSet bits = transaction.getRiskFlags();
		if(bits == null){

			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
			UiHelper.showMessageWithCode(callback, TerminalMessage.PROCESSING_ERROR.translate(transaction.defaultLanguage), 2000, MessageCode.UNKNOWN);
			return -1;
		}
		// Refusal flags are tested before globalStatus, so any of them returns 0 even when the
		// server status is SUCCESS. Some of these paths also post a UI question or record an
		// extended result code.
		if(bits.isFlagSet(TransactionDecision.TRANSACTION_NOT_ALLOWED)){	
			BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");

			callback.postUIRequest(new UIRequest(ActionType.QUESTION,TerminalMessage.CASHIER_TRS_TYPE_DENIED.translate(transaction.defaultLanguage),1000,false,UiHelper.validateButtons(transaction.defaultLanguage),MessageCode.TRANSACTION_TYPE_DECLINED));
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.AMOUNT_TOO_HIGH))
		{	
			BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.AMOUNT_TOO_LOW)){	
			BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.UNKNOWN_CURRENCY)){
			BufferingLogger.instance.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
			UIRequest ui = (new UIRequest(ActionType.QUESTION,TerminalMessage.CURRENCY_DENIED.translate(transaction.defaultLanguage),30000,false,UiHelper.validateButtons(transaction.defaultLanguage),MessageCode.CURRENCY_DECLINED));		
			callback.postUIRequest(ui);
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.TRANSACTION_NOT_FOUND)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
			transaction.addExtendedResult(27);
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.ALREADY_VOIDED)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
			transaction.addExtendedResult(28);
			return 0;
		}
		
		// A test card only posts a question and does not return, so the checks below still decide
		// the outcome.
		if(bits.isFlagSet(TransactionDecision.TEST_CARD)){
			BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): Test card");
			callback.postUIRequest(new UIRequest(ActionType.QUESTION, TranslatedStatus.TEST.translate(transaction.defaultLanguage), 30000, false,UiHelper.validateButtons(transaction.defaultLanguage),MessageCode.TEST_CARD));
		}

		if(bits.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || bits.isFlagSet(TransactionDecision.CARD_FORBIDDEN)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
			UiHelper.askQuestion(callback,TranslatedStatus.FORBIDDEN.translate(transaction.defaultLanguage),transaction.defaultLanguage, 30000,MessageCode.FORBIDDEN_CARD);
			return 0;
		}

		if(bits.isFlagSet(TransactionDecision.BIN_REFUSED) || bits.isFlagSet(TransactionDecision.CARD_REFUSED)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
			UiHelper.askQuestion(callback,TranslatedStatus.DENIED.translate(transaction.defaultLanguage),transaction.defaultLanguage, 30000,MessageCode.REFUSED_CARD);
			return 0;
		}		
		if(bits.isFlagSet(TransactionDecision.DUPLICATE_TRS)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
			UiHelper.askQuestion(callback,TranslatedStatus.ALREADY_USED.translate(transaction.defaultLanguage),transaction.defaultLanguage, 30000,MessageCode.DUPLICATE_TRANSACTION);
			return 0;
		}
		// A null status counts as a server refusal; contentEquals compares by characters.
		if (transaction.globalStatus == null || !transaction.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
			return 0;
		}					
		if (transaction.entryStatus == null || transaction.entryStatus.isEmpty()){
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() No QR Code");
			return 0;
		} 
		// entryStatus holds a TLV list carrying the QR display data. The header is decoded as
		// UTF-8. Image bytes are passed on as base64. The text is decoded with the platform
		// default charset. Unknown tags are ignored.
		try {
			TlvData root = new TlvData(transaction.entryStatus);
			String qrHeader = null;
			String qrText = null;
			byte[] qrImage = null;
			// If a tag repeats, the last occurrence wins, because each match overwrites its
			// variable.
			for(TlvElement e : root)
				switch(e.tag){
					case -538738332:
						qrHeader = new String(e.value,"UTF-8");
						break;
					case -538738308:
						qrImage = e.value;
						break;
					case -538738309:
						qrText = new String(e.value);
						break;
				}
			
			// A header alone is not enough: an image or a text must be present. The header itself
			// may be null, and the message is then posted with a null title.
			if (qrImage == null && qrText == null){
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() No image and QR Code");
				return 0;
			}
			
			UIRequest ui = new UIRequest(ActionType.MESSAGE,qrHeader,MessageCode.CODE_DISPLAY_REQUIRED);

			// Image bytes are sent base64-encoded, and the text becomes a label list with one
			// entry.
			if(qrImage != null)
				ui.setImageBase64(HexCodec.toBase64(qrImage));
			
			if(qrText != null)
				ui.setLabelList(new String[] { qrText});

			callback.postUIRequest(ui);
			BufferingLogger.instance.info("analyseOpenTransactionAndTRMResponse() OK");
			return 1;
		}catch(Exception ex) {
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() "+ex);
		}
		// Reached only after a decoding exception; the caller then also clears onlinePinRequired.
		transaction.resultCode = 1;	
		return -1;
	}

	/**
	 * Polls the server with Authorization requests. The loop runs while onlinePinRequired is set,
	 * no stop is requested, resultCode is -1 and less than 120000 ms have passed since start.
	 * Returns 1 whenever the loop ends, even after a refusal, because the outcome is carried in
	 * resultCode. Returns -1 only when a call gets no reply or an exception is thrown.
	 */
	@Override
	public final int authorize(){
		try {
			BufferingLogger.instance.info("authorization()");

			final long start = System.currentTimeMillis();
			boolean first = true;
			// A resultCode of 0 left by the open step becomes -1 (pending), so the loop condition
			// can hold. Any other value apart from -1 skips the loop.
			if(transaction.resultCode == 0){
				BufferingLogger.instance.info("authorization() accepted to unknown");
				transaction.resultCode = -1;
			}

			while(transaction.onlinePinRequired && !deviceInfo.isStopRequested() && transaction.resultCode == -1 && !HexCodec.hasElapsed(start,120000)){

				// The first pass sends at once. Later passes wait 1000 ms and check the stop
				// request again, so polls come about once per second plus call time until the
				// two-minute limit.
				if(!first){
					HexCodec.sleep(1000);
					if(deviceInfo.isStopRequested())
						break;
				}
				first = false;
				BufferingLogger.instance.info("authorization() needed");
				XPDERequest request = null;
				
				final TerminalAppContext ctx = webClient.listener;
				final PaymentTransaction ctrx = transaction;
				// The body reuses the transaction data list from the risk-management reply, or
				// from the open reply when there is none, so the changes below also alter that
				// stored reply's data. A risk-management reply without data is not replaced by the
				// open reply's list.
				if(ctx != null && ctrx != null){
					ctrx.openRequest = request = new XPDERequest();
					MessageHeader header = TerminalAppContext.buildHeader(ctrx, "Authorization");
					request.messageHeader = header;
					RequestBody requestBody = request.requestBody = new RequestBody();								
					if (ctrx.terminalRiskManagementResponse != null) {
						if (ctrx.terminalRiskManagementResponse.responseBody != null &&
								ctrx.terminalRiskManagementResponse.responseBody.transactionDataList != null)
							requestBody.transactionDataList = ctrx.terminalRiskManagementResponse.responseBody.transactionDataList;
					}
					else if (ctrx.openTransactionResponse != null &&
							ctrx.openTransactionResponse.responseBody != null &&
							ctrx.openTransactionResponse.responseBody.transactionDataList != null)
						requestBody.transactionDataList = ctrx.openTransactionResponse.responseBody.transactionDataList;

					List<TransactionData> transactionDataList = requestBody.transactionDataList;
					TransactionData transactionData = null;
					if(transactionDataList != null && !transactionDataList.isEmpty())
						transactionData = transactionDataList.get(0);

					// Without transaction data, a customer or a mean of payment, request is set
					// back to null.
					if (transactionData == null){
						request = null;
					} else if (transactionData.customer == null){
						request = null;
					} else if (transactionData.customer.meanOfPaymentList == null || transactionData.customer.meanOfPaymentList.isEmpty()){
						request = null;
					} else {
						// Parameter files from the reply are dropped. appTags is rebuilt with the
						// current risk flags, and the terminal type text is appended raw with no
						// separator.
						if (transactionData.parameterFileList != null)
							transactionData.parameterFileList.clear();
						TlvData tlvCompletionRequest = new TlvData();
						tlvCompletionRequest.addHex(14672642,ctrx.getRiskFlags().toString());
						transactionData.appTags = tlvCompletionRequest.toString();
						if(ctrx.terminalType!=null)
							transactionData.appTags += ctrx.terminalType;

					}
				}

				XPDEResponse response = callWebMethod(request);
				if(response == null){
					BufferingLogger.instance.severe("authorization() failed and offline is not allowed");
					transaction.getExtendedResultCodes().add(112);
					transaction.resultCode = 1;
					return -1;
				}


				// Status is preset to ERROR and resultCode to 1, and the loop repeats only while
				// resultCode is -1, so another poll happens only if setAuthorizationResponse sets
				// resultCode back to -1; otherwise this pass is the last.
				transaction.globalStatus = ResultEnumeration.ERROR.value;
				transaction.resultCode = 1;
				transaction.setAuthorizationResponse(response);

				// A refusal forces resultCode to 1 even if the stored reply set it to -1, so no
				// further poll follows.
				switch(analyseAuthorizationResponse()){
				case 1:
					BufferingLogger.instance.info("authorization() ok");
					break;
				default:
					BufferingLogger.instance.info("authorization() refused");
					transaction.resultCode = 1;
				}
			}

			BufferingLogger.instance.info("authorization() step finished");
			return 1;
		} catch (Exception e) {
			BufferingLogger.instance.severe("authorization() "+e);	
		}
		transaction.resultCode = 1;
		return -1;
	}
	
	/**
	 * Decides an authorization reply. The optional messages are shown first. The method returns 0
	 * on the first refusal, forbidden, incident, partial or referral flag, and 1 only when none is
	 * set and globalStatus equals SUCCESS. Because authorize presets globalStatus to ERROR, 1 is
	 * possible only if setAuthorizationResponse replaces that value.
	 */
	private int analyseAuthorizationResponse() {
		if (transaction == null){
			BufferingLogger.instance.severe("analyseAuthorizationResponse(): no context");
			return -1;
		}

		final ByteBitSet bits = transaction.getRiskFlags();
		if(bits == null){

			BufferingLogger.instance.severe("analyseAuthorizationResponse(): no extendedTVR");
			UiHelper.showMessageWithCode(callback, TerminalMessage.PROCESSING_ERROR.translate(transaction.defaultLanguage), 2000, MessageCode.UNKNOWN);
			return -1;
		}
		/*
		 * Display acceptor optional message
		 */
		if(transaction.issuerScript != null && !transaction.issuerScript.isEmpty()){
			BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: "+ transaction.issuerScript);
			UiHelper.showMessageWithCode(callback,transaction.issuerScript, 1000,MessageCode.ACQUIRER_CUSTOM_MESSAGE);
		}

		/*
		 * Display card holder optional message
		 */		
		if(transaction.issuerScriptResult != null && !transaction.issuerScriptResult.isEmpty()){
			BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: "+ transaction.issuerScriptResult);			
			UiHelper.displayMessage(callback, transaction.issuerScriptResult, 1000,MessageCode.ACQUIRER_CUSTOM_MESSAGE);
		}
		
		if(bits.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED)){	
			BufferingLogger.instance.warning("analyseAuthorizationResponse(): AUTHORIZATION_REFUSED");
			UiHelper.askQuestion(callback,TranslatedStatus.DENIED.translate(transaction.defaultLanguage),transaction.defaultLanguage, 30000,MessageCode.REFUSED_CARD);
			int status = DefaultValues.REFUSED;
			return 0;
		}

		if(bits.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)){
			BufferingLogger.instance.warning("analyseAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
			UiHelper.askQuestion(callback,TranslatedStatus.FORBIDDEN.translate(transaction.defaultLanguage), transaction.defaultLanguage, 30000,MessageCode.FORBIDDEN_CARD);
			int status = DefaultValues.FORBIDDEN;
			return 0;
		}

		// The incident message has no buttons, and the calling thread is blocked for 2000 ms after
		// posting it before 0 is returned.
		if(bits.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)){	
			BufferingLogger.instance.warning("analyseAuthorizationResponse(): AUTHORIZATION_INCIDENT");
			callback.postUIRequest(new UIRequest(ActionType.MESSAGE, TerminalMessage.CASHIER_AUTHOR_FAILED.translate(transaction.defaultLanguage), 0, false, null, MessageCode.AUTOR_ERROR));
			HexCodec.sleep(2000); 
			int status = DefaultValues.INCIDENT;
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION)){
			BufferingLogger.instance.severe("analyseAuthorizationResponse(): PARTIAL_AUTHORIZATION not handled ");
			int status = DefaultValues.PARTIAL_AUTHORIZATION;
			return 0;
		}
		if(bits.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)){
			BufferingLogger.instance.warning("analyseAuthorizationResponse(): AUTHORIZATION_REFERRAL");
			int status = DefaultValues.REFERRAL;
			return 0;
		}
		// A null status falls to the refusal branch and returns 0.
		if(transaction.globalStatus != null && transaction.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)){	
			BufferingLogger.instance.info("analyseAuthorizationResponse(): OK");
			return 1;
		}else{
			BufferingLogger.instance.severe("analyseAuthorizationResponse(): Server refused");
			return 0;
		}		
	}

	/**
	 * Sends the Completion request, built from the newest stored reply's transaction data:
	 * authorization first, then risk management, then open. Returns 1 once a reply is stored.
	 * Returns -1 when no request could be built, no reply arrives or an exception is thrown, and
	 * each of those cases sets resultCode to 1.
	 */
	@Override
	public final int complete(){
		try {
			BufferingLogger.instance.info("completion()");			
			UiHelper.showMessageWithDelay(callback,"PATIENTEZ",TerminalMessage.PLEASE_WAIT,transaction.languageCode,0);
			XPDERequest request;	
			final TerminalAppContext ctx = webClient.listener;
			final PaymentTransaction ctrx = transaction;
			if(ctx == null || ctrx == null){
				request = null;
			} else {
				ctrx.terminalRiskManagementRequest = request = new XPDERequest();
				MessageHeader header = TerminalAppContext.buildHeader(ctrx, "Completion");
				request.messageHeader = header;
				RequestBody requestBody = request.requestBody = new RequestBody();



				// Each else branch runs only when the earlier reply is null. A present
				// authorization reply without data therefore blocks the fallback to the older
				// replies.
				if (ctrx.authorizationResponse != null) {
					if (ctrx.authorizationResponse.responseBody != null &&
							ctrx.authorizationResponse.responseBody.transactionDataList != null)
						requestBody.transactionDataList = ctrx.authorizationResponse.responseBody.transactionDataList;
				}
				else if (ctrx.terminalRiskManagementResponse != null) {
					if (ctrx.terminalRiskManagementResponse.responseBody != null &&
							ctrx.terminalRiskManagementResponse.responseBody.transactionDataList != null)
						requestBody.transactionDataList = ctrx.terminalRiskManagementResponse.responseBody.transactionDataList;
				}

				else if (ctrx.openTransactionResponse != null &&
						ctrx.openTransactionResponse.responseBody != null &&
						ctrx.openTransactionResponse.responseBody.transactionDataList != null)
					requestBody.transactionDataList = ctrx.openTransactionResponse.responseBody.transactionDataList;

				List<TransactionData> transactionDataList = requestBody.transactionDataList;
				TransactionData transactionData = null;
				if(transactionDataList != null && !transactionDataList.isEmpty())
					transactionData = transactionDataList.get(0);

				if (transactionData == null){
					request = null;
				} else if (transactionData.customer == null){
					request = null;
				} else if (transactionData.customer.meanOfPaymentList == null || transactionData.customer.meanOfPaymentList.isEmpty()){
					request = null;
				} else{
					if (transactionData.parameterFileList != null)
						transactionData.parameterFileList.clear();
					TlvData tlvCompletionRequest = new TlvData();					
					String risk_flags = ctrx.getRiskFlags().toString();
					tlvCompletionRequest.addHex(14672642, risk_flags);


					// The outcome goes to the server as a one-byte value: 01 when resultCode is 0
					// and 02 for any other value. That includes -1, left when polling ended by
					// timeout or a stop request.
					if(ctrx.resultCode == 0)
						tlvCompletionRequest.addHex(14672409,"01");
					else
						tlvCompletionRequest.addHex(14672409,"02");

					// Receipt settings travel as a nested TLV container holding the print format,
					// an LF line ending, a numeric 24, a mask that selects the customer,
					// handwritten customer and merchant receipts, and a false flag.
					final TlvData printData = new TlvData();
					printData.addAscii(14672750,XpdeRequestBuilder.printFormat.toString());
					printData.addAscii(14672751,LineEnding.LF.toString());
					printData.addLong(14672496,(long)24);

					BitMask recMask = (new BitMask()).setBit(ReceiptType.CUSTOMER.code);
					recMask.setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
					recMask.setBit(ReceiptType.MERCHANT.code);
					printData.addLong(14672497,recMask.bits);


					printData.addBoolean(14672242,false);	
					tlvCompletionRequest.addContainer(16769901, printData);
					// The receipt language is added only when it is non-empty.
					if(ctrx.receiptLanguage != null && !ctrx.receiptLanguage.isEmpty())
						tlvCompletionRequest.addAscii(-538738381,ctrx.receiptLanguage);
					transactionData.appTags = tlvCompletionRequest.toString();



					// The session token, response code and issuer code are appended raw after the
					// TLV text, with no separator, each only when it is non-null.
					if(ctrx.sessionToken!=null)
						transactionData.appTags += ctrx.sessionToken;
					if(ctrx.responseCode!=null)
						transactionData.appTags += ctrx.responseCode;
					if(ctrx.issuerCode!=null)
						transactionData.appTags += ctrx.issuerCode;

					// Clearing emvTags means none carried in the reused data are sent back.
					transactionData.emvTags = null;

					XpdeRequestBuilder.addMerchantTransactionId(ctrx,transactionData);
				}
			}

			// request is null when the context or the transaction is missing, or when the reused
			// data lacks a customer or a mean of payment.
			if(request == null){
				BufferingLogger.instance.severe("completion() wsCompletionRequest == NULL");
				transaction.resultCode = 1;
				return -1;
			}

			XPDEResponse response = callWebMethod(request);

			if(response == null){
				BufferingLogger.instance.severe("completion() wsCompletionResponse == NULL");
				transaction.resultCode = 1;
				return -1;
			}

			transaction.setCompletionResponse(response);
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("Server transaction global status: "+ transaction.globalStatus);				
			return 1;
		} catch (Exception e) {
			BufferingLogger.instance.severe("completion() "+e);	
		}
		transaction.resultCode = 1;
		return -1;
	}

	
}
