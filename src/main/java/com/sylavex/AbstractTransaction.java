/*
 * Base for one payment transaction on a terminal, where subclasses supply the flow steps and card
 * lines and this class supplies the shared pieces. The constructor resets the shared
 * PaymentTransaction for a new run, registers itself in the DeviceSession and may ask for a STAN.
 * Dialog helpers (forcing, referral, reversal or credit confirmation, amount confirmation, partial
 * authorization) post UIRequests through the callback and record the outcome in the transaction's
 * result code and risk flags. callWebMethod sends an XPDERequest after adding terminal tags. While
 * the server answers with an interaction request, it performs that interaction and resends the
 * same request with the answer appended.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Subclass instances share callback, transaction, deviceInfo and webClient with every helper here,
 * so each helper reads and changes the same transaction object.
 */
public abstract class AbstractTransaction {

	/**
	 * Set once by the constructor, which also makes this object the session's currentTransaction.
	 */
	private DeviceSession deviceSession;

	protected UICallback callback;
	protected PaymentTransaction transaction;
	protected DeviceInfo deviceInfo;
	protected NepWebClient webClient;
	private boolean flagged;
	/**
	 * Set to 1 by the full constructor and reset to 0 by clearState.
	 */
	private int state;

	/** Default AbstractTransaction constructor */
	public AbstractTransaction() {
	}

	/**
	 * Produces zlib data at level 9, the highest Deflater level. finish() is called before the
	 * loop, so deflate keeps emitting output in 1 KB chunks until finished() is true. Returns null
	 * if closing the stream fails.
	 */
	public static byte[] compress(byte[] data) {
		Deflater deflater=new Deflater();
		deflater.setLevel(9);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream stream=new ByteArrayOutputStream(data.length);
		byte[] buffer=new byte[1024];
		while(!deflater.finished()) {
			stream.write(buffer,0,deflater.deflate(buffer));
		}
		deflater.end();
		try {
			stream.close();
		} catch(Exception e) {
			BufferingLogger.instance.severe("compress() "+e.getMessage());
			return null;
		}
		return stream.toByteArray();
	}

	/**
	 * Decodes the inflated bytes with the platform default charset.
	 */
	private static String deCompressAsString(byte[] data) {
		return new String(deCompressAsArray(data));
	}

	/**
	 * Inflates zlib data in 1 KB chunks. Malformed data gives null after the inflater is released.
	 */
	public static byte[] deCompressAsArray(byte[] data) {
		Inflater inflater=new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream stream=new ByteArrayOutputStream(data.length);
		byte[] buffer=new byte[1024];
		while(!inflater.finished()) {
			try {
				int count=inflater.inflate(buffer);
				// inflate returns 0 when it needs more input or a dictionary, for example on
				// truncated data. Without this break the loop would spin forever; with it, the
				// bytes inflated so far are returned.
				if(count==0) break;
				stream.write(buffer,0,count);
			} catch(DataFormatException e) {
				BufferingLogger.instance.severe("deCompressAsArray() "+e.getMessage());
				inflater.end();
				return null;
			}
		}
		inflater.end();
		try {
			stream.close();
		} catch(Exception e) {
			BufferingLogger.instance.severe("deCompressAsArray() "+e.getMessage());
			return null;
		}
		return stream.toByteArray();
	}

	/**
	 * Prepares the given transaction for a new run and needs a non-null transaction and webClient.
	 * Only the two STAN_ENTRY payment types go on to the key entry prompt at the end.
	 */
	public AbstractTransaction(UICallback callback, PaymentTransaction transaction, DeviceInfo deviceInfo, NepWebClient webClient, DeviceSession deviceSession) {
		state=1;
		this.callback=callback;
		this.transaction=transaction;
		this.deviceInfo=deviceInfo;
		this.webClient=webClient;
		this.deviceSession=deviceSession;
		// A cancelled transaction is marked FORCED_ONLINE_MERCHANT before any state changes.
		if(transaction.cancelled) {
			transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_ONLINE_MERCHANT);
		}
		// Without cb55Flag the state is always forced to statusTwo. With it, statusFour first becomes
		// statusFive so that the resultCode reset below applies to it too.
		if(!webClient.listener.cb55Flag) {
			transaction.state=StatusCode.statusTwo;
		} else if(transaction.state==StatusCode.statusFour) {
			transaction.state=StatusCode.statusFive;
		}
		// Reached by statusFive from the start, or by statusFour converted just above. The result
		// code -1 marks the transaction as undecided.
		if(transaction.state==StatusCode.statusFive) {
			transaction.resultCode=-1;
		}
		// Clears extended result codes left by an earlier run on the same transaction, so new
		// codes such as 108 from callWebMethod are not mixed with old ones.
		if(transaction.getExtendedResultCodes()!=null) {
			transaction.getExtendedResultCodes().clear();
		}
		if(this.deviceSession!=null) {
			this.deviceSession.currentTransaction=this;
		}
		// Every other payment type ends construction here.
		if(transaction.paymentType!=PaymentTypes.STAN_ENTRY && transaction.paymentType!=PaymentTypes.STAN_ENTRY_SECOND) {
			return;
		}
		// STAN key entry
		if(webClient.listener.offlineApprovalEnabled) {
			// Key entry with a 30 s timeout. The answer is expected as "BUTTON;value".
			String s=callback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY,"STAN ?",30000L,false,UiHelper.validCancelButtons,MessageCode.STAN_KEY_ENTRY));
			if(s!=null && !s.isEmpty()) {
				if(BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("STAN key entry: "+s);
				String strval[]=s.split(";");
				// For example, "VALIDER;004512" stores "004512" as offlineApproval. Any other
				// button, or a missing value after the separator, leaves it unchanged.
				if(strval.length>1 && strval[0].equalsIgnoreCase("VALIDER")) {
					transaction.offlineApproval=strval[1];
				}
				return;
			}
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("STAN key entry: is null or empty");
		}
	}

	/** The flow steps each subclass implements; its startFlow runs them in order. */
	public abstract int initTransaction();
	public abstract int authorize();
	public abstract int complete();
	public abstract void abort();

	/**
	 * Returns 1 when online authorization is required and 0 otherwise; it never returns a negative
	 * value. Missing or malformed inputs count as required. The card TVR and the device mask are
	 * ORed byte by byte over 5 bytes. A null or short array contributes zero bits.
	 */
	private int isAuthMandatory() {
		byte[] tvr       = transaction.tvr;
		byte[] deviceTvr = deviceInfo.getDeviceMask();
		byte[] mask=new byte[5];

		for(int i=0;i<5;i++) {
			if(tvr!=null && tvr.length>i) {
				mask[i]|=tvr[i];
			}
			if(deviceTvr!=null && deviceTvr.length>i) {
				mask[i]|=deviceTvr[i];
			}
		}

		/* Get RPO */
		byte[] tvrRPO=transaction.issuerApplicationData;
		// issuerApplicationData must be exactly 5 bytes so it can be compared octet by octet with
		// the mask below.
		if(tvrRPO==null || tvrRPO.length!=5) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("isAuthMandatory(): bad tvrRPO");
			return 1;
		}

		ByteBitSet extendedTVR=transaction.getRiskFlags();
		if(extendedTVR==null) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("isAuthMandatory(): bad extendedTVR");
			return 1;
		}

		ByteBitSet extendedTVRRPO;
		extendedTVRRPO=transaction.issuerScriptTags;

		if(extendedTVRRPO==null) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("isAuthMandatory(): bad extendedTVRRPO");
			return 1;
		}

		/* Check TVR */
		for(int i=0;i<5;i++) {
			// Any shared bit is enough. For example, mask[2]=0x04 and tvrRPO[2]=0x0C give 0x04,
			// which is non-zero, so the result is 1.
			boolean equal=(mask[i]&tvrRPO[i])!=0;
			if(equal) {
				if(BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("isAuthMandatory(): RPO found: TVR EQUAL tvrRPO at octet:"+i);
				return 1;
			}
		}

		/* Check extendedTVR */
		for(TransactionDecision b: extendedTVR) {
			if(extendedTVRRPO.isFlagSet(b)) {
				if(BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("isAuthMandatory(): RPO found:"+b);
				return 1;
			}
		}
		if(BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("isAuthMandatory(): RPO not found");

		return 0;
	}

	/* 
	 * Determine if a transaction associated to this card can be forced
	 * @return 1 if transaction can be forced, 0 no it cannot, -1 if error occured
	 * @see #manageForcing()
	 */
	protected int isForcable() {
		// A server that forbids forcing wins before any risk check is made.
		if(!transaction.allowForce) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.warning("isForcable(): forcing forbidden due to server force flag");
			return 0;
		}

		int mandatory=isAuthMandatory();

		if(mandatory==1) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.warning("isForcable(): forcing forbidden due to RPO");
			return 0;
		}
		if(mandatory<0) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("isForcable(): isAuthMandatory failed!!!");
			return -1;
		}
		if(BufferingLogger.instance.isLoggable(Level.SEVERE))
			BufferingLogger.instance.info("isForcable(): transaction can be forced");
		return 1;
	}

	/**
	 * Shows the decline for 2 s and then asks yes or no with a 120 s timeout. Returns 1 only for
	 * "OUI". A timeout (null) or "NON" shows ABANDON and then PATIENTEZ, and returns 0.
	 */
	protected int manageForcing() {
		String s;
		if(BufferingLogger.instance.isLoggable(Level.SEVERE))
			BufferingLogger.instance.info("Enter manageForcing");

		callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED));
		HexCodec.sleep(2000);

		/* Demande forcage ? */
		String menu[]=new String[]{"OUI","NON"};
		UIRequest request=new UIRequest(ActionType.QUESTION,"FORCAGE ?",120000L,true,menu,MessageCode.FORCED_TRANSACTION_QUESTION);
		s=callback.postUIRequest(request);
		if(s==null || !s.equalsIgnoreCase("OUI")) {
			callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			HexCodec.sleep(2000);
			UiHelper.showMessageWithDelay(callback, "PATIENTEZ", TerminalMessage.PLEASE_WAIT, transaction.languageCode, 0);
			return 0;
		}
		return 1; /* Forcage ok*/
	}

	/** 
	 * Offers an authorization call or, when the card is forcable,
	 * forcing the transaction without authorization.
	 * @return 1 if transaction is forced, 0 for an authorization call or if forcing is not allowed, -1 otherwise
	 * @see #isForcable()
	 * @see #manageForcing()
	 */
	protected int manageManualAuth() {

		// Without a completed transaction no menu is shown, and 0 is returned as if an
		// authorization call were chosen.
		if(!transaction.transactionCompleted) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.info("manageManualAuth(): forcing before authorization not allowed");
			return 0;
		}
		String[] menuStr=new String[]{"APPEL AUTO ?","FORCAGE ?"};
		String[] menuStr2=new String[]{"APPEL AUTO ?"};
		String s;
		UIRequest request;

		/* Demande appel auto ? : si option forçage possible on la propose */
		if (isForcable()>0)
			request=new UIRequest(ActionType.MENU,"Choix Accepteur",30000L,false,menuStr,MessageCode.MENU_FORCED_TRANSACTION);
		else
			request=new UIRequest(ActionType.MENU,"Choix Accepteur",30000L,false,menuStr2,MessageCode.MENU_FORCED_TRANSACTION);
		s=callback.postUIRequest(request);
		// A timeout re-shows the same menu through recursion, so the prompt repeats until an
		// answer arrives. isForcable is evaluated again on each pass.
		if(s==null) return manageManualAuth();

		if(s.equalsIgnoreCase("APPEL AUTO ?")) {
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("manageManualAuth(): autorization call accepted");
			return 0;
		}
		if(s.equalsIgnoreCase("FORCAGE ?")) {
			String menu[]=new String[]{"OUI","NON"};
			s=callback.postUIRequest(new UIRequest(ActionType.QUESTION,"FORCAGE ?",120000L,true,menu,MessageCode.FORCED_TRANSACTION_QUESTION));
			if(s!=null && s.equalsIgnoreCase("OUI")) {
				if(BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("manageManualAuth(): forcing before authorization OK");
				return 1; /* Forcage ok*/
			}
			// Declining or timing out the confirmation goes back to the menu instead of
			// abandoning.
			return manageManualAuth();
		}
		// Reached only for a label that matches neither menu entry.
		return -1; /* Default: transaction will be considered as abandoned */
	}

	/* Asks for a phone referral and the authorization number.
	 * returns 1 if the authorization number was entered,
	 * 0 if not, and -1 if error occured
	 */
	protected int dealReferral() {
		// Without risk flags there is nothing to decide, so -1 is returned.
		ByteBitSet extendedTVR=transaction.getRiskFlags();
		if(extendedTVR==null) {
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("dealReferral()...");
			return -1;
		}

		String msg;
		// AUTHORIZATION_REFERRAL takes priority over AUTHORIZATION_INCIDENT. With neither flag
		// set, no prompt is shown and 0 is returned.
		if(extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL))
			msg="APPEL PHONIE ?";
		else {
			if(extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT))
				msg="Phonie\n(autorisation) ?";
			else
				return 0;
		}
		String menu[]=new String[]{"OUI","NON"};
		// Timeout of 600000 ms, which is 10 minutes.
		String s=callback.postUIRequest(new UIRequest(ActionType.QUESTION,msg,600000L,true,menu,MessageCode.REFERRAL_QUESTION));
		// Both timeout and "NON" mark REFERRAL_REFUSED after showing ABANDON, so later steps can
		// see that the referral was declined.
		if(s==null || s.contentEquals(menu[1])) {
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("dealReferral() The answer is timeout or no");
			callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			HexCodec.sleep(2000);
			UiHelper.showMessageWithDelay(callback, "PATIENTEZ", TerminalMessage.PLEASE_WAIT, transaction.languageCode, 0);
			extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
			return 0;

		} else {
			// 4 to 6 digits codes are accepted
			String authNumero="";
			if(transaction.authorizationCenter!=null) {
				authNumero=authNumero+transaction.authorizationCenter+'\n';
			}
			String line1=getCardLine1();
			if(line1!=null) {
				authNumero=authNumero+line1+'\n';
			}
			String line2=getCardLine2();
			if(line2!=null) {
				authNumero=authNumero+line2+'\n';
			}
			String prompt=authNumero+"NUM AUTO ?";
			// Loops only when the entered number has a bad length. Empty input, timeout or any
			// button other than VALIDER leave with REFERRAL_REFUSED.
			while(true) {
				String authCodeBuffer=callback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY,
						prompt,
						600000L,false,UiHelper.validCancelButtons,MessageCode.REFERRAL_NUMBER
				));

				if(authCodeBuffer==null || authCodeBuffer.isEmpty()) {
					if(BufferingLogger.instance.isLoggable(Level.INFO))
						BufferingLogger.instance.info("dealReferral() The answer is timeout or nothing");
					extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
					return 0;
				} 

				String codeAuthArray[]=authCodeBuffer.split(";");
				if(!codeAuthArray[0].contentEquals("VALIDER")) {
					if(BufferingLogger.instance.isLoggable(Level.INFO))
						BufferingLogger.instance.info("dealReferral() The keys entry was aborted");
					extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
					return 0;
				}
				String s2=codeAuthArray.length>1?codeAuthArray[1]:"";
				// For example, "VALIDER;12" shows "Numéro invalide" for 2 s and prompts again,
				// while "VALIDER;1234" is accepted.
				if(s2.length()>6 || s2.length()<4) {
					callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "Numéro invalide"));
					HexCodec.sleep(2000);
					continue;
				}
				while(s2.length()<6) s2+=' ';

				// Padding with spaces to 6 characters turns "1234" into "1234" followed by two
				// spaces. REFERRAL_DONE is set only once a valid number is held.
				extendedTVR.setFlag(TransactionDecision.REFERRAL_DONE);				

				// The padded code is stored in the transaction's cryptogram field.
				transaction.cryptogram=s2;
				new StringBuilder("8906").append(HexCodec.encode(s2.getBytes()));
				UiHelper.showMessageWithDelay(callback, "PATIENTEZ", TerminalMessage.PLEASE_WAIT,transaction.languageCode,0);
				return 1;
			}
		}
	}

	private static int defaultAnswer() {
		return 1;
	}

	/**
	 * Always sets state to 0 and returns 0, whatever st is.
	 */
	public int clearState(int st) {state=0;return state;}

	/**
	 * First line is the amount formatted in the transaction currency; second line is the PIN
	 * request in the transaction language.
	 */
	public String getPinPrompt() {
		String s="";
		
		s+=AmountFormatter.format(transaction.amount,new Currency(transaction.currencyAlpha,transaction.currencyFraction,transaction.randomSelectionMode));
		s+="\n"+TerminalMessage.ENTER_PIN.translate(transaction.languageCode);
		return s;
	}
	public String getIncorrectPinMessage() { return TerminalMessage.INCORRECT_PIN.translate(transaction.languageCode); }
	public String getPinOkMessage()        { return TerminalMessage.PIN_OK.translate(transaction.languageCode);           }
	public String getCardNotAcceptedMessage()           { return TerminalMessage.CARD_NOT_ACCEPTED.translate(transaction.languageCode);           }

	public void onStart() {};

	/**
	 * The case is picked from PaymentTypeSwitchMap.map at paymentType-1, so paymentType must be at
	 * least 1 and within the map. Returns 1 to continue, 0 to cancel, or 16 for the extra "..."
	 * choice.
	 */
	protected int reversalRefundConfirmation() { 
		String menu[]=new String[]{"OUI","NON"};
		String mess;
		switch (PaymentTypeSwitchMap.map[transaction.paymentType-1]) {
		case 4: {
			mess="Choix client"+'\n'+"CREDIT ?"+'\n';
			mess+=transaction.amountAlpha+" "+transaction.currencyAlpha;
			/*new line*/mess+='\n'; 
			// The extra "..." choice is offered only once, because the state leaves statusThree as
			// soon as it is added. Choosing it returns 16.
			if (transaction.state==StatusCode.statusThree)  {
				transaction.state=StatusCode.statusTwo;
				menu=appendElement(menu, new String[]{"..."});
			}
			// CLI_AVT is read in seconds with a default of "60", which is multiplied to 60000 ms.
			// A non-numeric value throws NumberFormatException.
			String timeOut=deviceInfo.getCfgValue("CLI_AVT","60");

			String s=callback.postUIRequest(new UIRequest(ActionType.QUESTION,mess,Integer.parseInt(timeOut)*1000,true,menu,MessageCode.CREDIT_QUESTION));
			if ("...".equals(s))
				return  16;
			// Only the first label ("OUI") continues. Timeout or "NON" cancel with result code 1
			// and MERCHANT_ABORT, and no online PIN is then required.
			if(s!=null && s.contentEquals(menu[0])) {
				return 1;/* Poursuite */
			}
			transaction.resultCode		= 1;
			transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
			transaction.onlinePinRequired= false;
			return 0; /* Annulation */
		}
		case 5:
			// Any answer from reversalConfirmation other than 1 cancels the reversal.
			if (reversalConfirmation() != 1) {
				transaction.resultCode=1;
				// When the card was pulled, CARD_REMOVED stays the recorded cause and
				// MERCHANT_ABORT is not added.
				if (!transaction.getRiskFlags().isFlagSet(TransactionDecision.CARD_REMOVED))
					transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
				transaction.onlinePinRequired= false;
				return 0; /* Annulation */
			}
			return 1; /* Poursuite */
		default:
			if(BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("reversalRefundConfirmation() should not be here");
			transaction.resultCode		= 1;
			return 0;
		} 
	}

	/**
	 * Asks the merchant to confirm a reversal, showing the masked card line and the amount.
	 * Returns 1 only for "OUI". A timeout, empty answer or "NON" give 0.
	 */
	private int reversalConfirmation() {
		String mess="Choix commerçant"+'\n';
		mess+="ANNULATION ?";
		/*new line*/mess+='\n'; 
		try {
			final String trackline= getCardLine1();
			// Only lines longer than 4 characters are shown. All but the last 4 characters become
			// '#', so a 16-character line keeps its last 4 characters behind 12 '#'.
			if (trackline!=null && trackline.length()>4) {
				String card = trackline.substring(trackline.length()-4);
				while(card.length()<trackline.length())
					card="#"+card;

				mess+=card;
			}
			mess+='\n';
			mess+=transaction.amountAlpha+" "+transaction.currencyAlpha;

			mess+='\n'; 

		} catch (Exception e) {
			if(BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("reversalConfirmation() "+e);
		}

		String menu[]=new String[]{"OUI","NON"};

		// Fixed 30 s timeout, unlike the configurable CLI_AVT used by the credit question.
		String s=callback.postUIRequest(new UIRequest(ActionType.QUESTION,mess,30000L,true,menu,MessageCode.REVERSAL_QUESTION));
		if(s==null || s.isEmpty()) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("reversalConfirmation() Timeout");
			return 0;
		}
		if(!s.contentEquals(menu[0])) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("reversalConfirmation() Reversal not confirmed");
			return 0;
		}
		if(BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("reversalConfirmation() Reversal confirmed");
		return 1;

	}

	/** Card lines shown in the referral and reversal prompts (PAN and expiry date, or empty). */
	public abstract String getCardLine1();
	public abstract String getCardLine2();

	/**
	 * Walks a hex string and collects only tag strings, reading no lengths or values. Walking
	 * stops at the first malformed tag or at a trailing single character.
	 */
	private static List<String> splitTlv(String s) {
		int beginIndex=0;
		List<String> al=new ArrayList<String>();
		while(beginIndex<s.length()) {
			// length in characters of the tag at beginIndex: 0 at the end, -1 if malformed
			int tagLen;
			if(s.length()<beginIndex+2) {
				tagLen=0;
			} else {
				byte[] tagByte=new byte[1];
				int offset=beginIndex;
				if(HexCodec.decode(tagByte,0,s,offset,1)!=1) {
					tagLen=-1;
				} else if((tagByte[0]&0x1f)!=0x1f) {
					tagLen=2;
				} else {
					tagLen=-1;
					// subsequent tag bytes follow while the high bit is set, three at most
					for(int n=2;n<=4;n++) {
						offset+=2;
						if(s.length()<offset+2 || HexCodec.decode(tagByte,0,s,offset,1)!=1) {
							break;
						}
						if((tagByte[0]&0x80)!=0x80) {
							tagLen=2*n;
							break;
						}
					}
				}
			}
			if(tagLen<=0) {
				break;
			}
			al.add(s.substring(beginIndex,beginIndex+tagLen));
			beginIndex+=tagLen;
			// skip a 00 separator after a one-byte tag
			if (tagLen==2 && s.length()>=beginIndex+2 && s.charAt(beginIndex)=='0' && s.charAt(beginIndex+1)=='0') beginIndex+=2;

		}		

		return al;
	}

	/**
	 * Each tag string from splitTlv is parsed as hex. An 8-character tag above 7FFFFFFF throws
	 * NumberFormatException.
	 */
	protected String buildTlvString(String appTags) {
		TlvData tlvData=new TlvData();
		List<String> al = splitTlv(appTags);
		for(String key:al) {
			Integer.parseInt(key,16);
		}
		return tlvData.toString();
	}

	/**
	 * Same steps as the instance overload, without using deviceInfo.
	 */
	private static String buildTlvString(DeviceInfo deviceInfo,String appTags) {
		TlvData tlvData=new TlvData();
		List<String> al = splitTlv(appTags);
		for(String key:al) {
			Integer.parseInt(key,16);
		}
		return tlvData.toString();
	}

	private static void noop() {
		//No operation performed
	}

	public PaymentTransaction getTransaction() { return transaction; }

	/**
	 * Yes and no labels in the transaction language. Any unlisted language gets the French pair.
	 * Callers compare answers with element 0, so the yes label must stay first.
	 */
	private String[] getYesNoLabels() {

		return transaction.languageCode==LanguageSet.FRENCH?new String[]{"OUI", "NON"}:
			transaction.languageCode==LanguageSet.ENGLISH?new String[]{"YES", "NO"}:
				transaction.languageCode==LanguageSet.GERMAN?new String[]{"JA", "NEIN"}:
					transaction.languageCode==LanguageSet.ITALIAN?new String[]{"SI", "NO"}:
						transaction.languageCode==LanguageSet.SPANISH?new String[]{"SI", "NO"}:
							transaction.languageCode==LanguageSet.DUTCH?new String[]{"JA", "NEEN"}:
								new String[]{"OUI", "NON"};


	}

	/** Ask the user to confirm the displayed payment amount */
	protected int confirmAmount() {
		// Without cb55Flag the amount counts as confirmed and no prompt is shown.
		if(!webClient.listener.cb55Flag) {
			return 1;
		}
		String s=""+transaction.amountAlpha+" "+transaction.currencyAlpha;
		/*new line*/s+='\n';
		s+=TerminalMessage.CONFIRM.translate(transaction.languageCode);

		String menu[]=getYesNoLabels();

		String timeOut=deviceInfo.getCfgValue("CLI_AVT","60");
		UIRequest request=new UIRequest(ActionType.QUESTION, s, Integer.parseInt(timeOut)*1000, false, menu, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);
		// "..." is offered only once because the state leaves statusThree. Choosing it returns 16.
		if (transaction.state==StatusCode.statusThree)  {
			transaction.state=StatusCode.statusTwo;
			String[] extendedMenu=appendElement(menu, new String[]{"..."});
			request=new UIRequest(ActionType.QUESTION, s, Integer.parseInt(timeOut)*1000, false, extendedMenu, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);
		}
		String s2=callback.postUIRequest(request);

		// A timeout or empty answer counts as confirmation, not refusal.
		if(s2==null || s2.isEmpty()) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("dealAmountValidation() Timeout");
			return 1;
		}

		if (s2.contentEquals("..."))
			return  16;


		// Compares with the localized yes label. For example, English expects "YES", so "OUI"
		// would give 0 there.
		if(!s2.contentEquals(menu[0])) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("dealAmountValidation() Amount not confirmed");
			return 0;
		}
		if(BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("dealAmountValidation() Amount confirmed");
		return 1;
	}

	/**
	 * Returns a copy of base with the first element of element appended
	 */
	private static <T> T[] appendElement(T[] base, T[] element) {
		int length = base.length;
		T[] array = (T[]) Array.newInstance(base.getClass().getComponentType(), length + 1);
		System.arraycopy(base, 0, array, 0, length);
		System.arraycopy(element, 0, array, length, 1);
		return array;
	}


	/**
	 * Shows the authorized amount and the remainder to the cashier and asks for validation. Both
	 * amounts must be positive, otherwise -1 is returned without a prompt.
	 */
	protected int dealPartialAuthorization() {
		long f = transaction.authorizedAmount ;
		long r = transaction.remainingAmount;
		if (f<=0) { if(BufferingLogger.instance.isLoggable(Level.SEVERE))

			BufferingLogger.instance.severe("dealPartialAuthorization(): missing authorizedAmount !!");
		return -1;}
		if (r<=0) { if(BufferingLogger.instance.isLoggable(Level.SEVERE))

			BufferingLogger.instance.severe("dealPartialAuthorization(): missing remainingAmount !!");
		return -1;}

		if(BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");

		Currency c1=new Currency(transaction.currencyAlpha,transaction.currencyFraction,transaction.randomSelectionMode);
		String menu[]=new String[]{"OUI","NON"};
		String s="Choix commerçant"+'\n'+
				"MONTANT DU PAIEMENT"+'\n'+
				AmountFormatter.format(transaction.authorizedAmount,c1)+ "\n"+"\n"+
				"MONTANT DU COMPLEMENT"+'\n'+
				AmountFormatter.format(transaction.remainingAmount,c1)+"\n"+"\n"+
				"VALIDER ?";

		String timeOut=deviceInfo.getCfgValue("CLI_AVT","60");
		String s2=callback.postUIRequest(new UIRequest(ActionType.QUESTION, s, Integer.parseInt(timeOut)*1000, false, menu, MessageCode.AMOUNT_CONFIRMATION_PROMPTED));
		// A timeout is treated exactly like "NON": extended result 30,
		// PARTIAL_AUTHORIZATION_REFUSED, and "REFUS PORTEUR" shown for 1 s.
		if (s2==null || s2.isEmpty()) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("dealPartialAuthorization() Timeout by cashier");

			transaction.addExtendedResult(30);	
			transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		} 
		if(!s2.contentEquals(menu[0])) {
			if(BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("dealPartialAuthorization() Amount not confirmed by cashier");
			transaction.addExtendedResult(30);
			transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		}
		if(BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("dealPartialAuthorization() Amount confirmed  by cashier");
		// Only an explicit "OUI" sets PARTIAL_AUTHORIZATION_ACCEPTED and returns 1.
		transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_ACCEPTED);
		return 1;
	}

	/**
	 * Marks the transaction failed with CARD_REMOVED, which reversalRefundConfirmation checks, and
	 * shows the removal message for 1 s.
	 */
	void onCardRemoved() {
		transaction.resultCode=1;
		transaction.getRiskFlags().setFlag(TransactionDecision.CARD_REMOVED);
		UiHelper.showMessageWithDelay(callback, "CARTE ARRACHEE", TerminalMessage.CARD_REMOVED,transaction.languageCode,MessageCode.CARD_REMOVED.ordinal());
		HexCodec.sleep(1000);		
	}

	/**
	 * Add the informations in the request about the client capabilities.
	 * Try to catch the Exceptions to be sure the request will be sent.
	 */
	private static void addClientCapabilitiesToRequest(XPDERequest request) {
		if(request==null) {
			return;
		}
		TransactionData theTransaction;
		RequestBody requestBody;
		String blob;
		
		TlvData tlv;
		try {
			/* Verify if the default parameters exists and if the capabilities tag doesn't exists. Then add it. */
			if((requestBody=request.requestBody)==null || requestBody.transactionDataList==null || requestBody.transactionDataList.isEmpty() ||
					(theTransaction=(TransactionData)requestBody.transactionDataList.get(0))==null)
			{
				return;
			}
			if(theTransaction.appTags==null) {
				blob="";
			} else {
				blob=theTransaction.appTags;
				tlv=new TlvData(blob);
				// Skipping when the tag is already there keeps it single, because callWebMethod
				// resends the same request object on every interaction round.
				if(tlv.findElement(-538803873)!=null) {
					return;
				}
			}
			/* Add the capabilities tag */
			tlv=new TlvData();
			// The three capability bits match the three interaction types callWebMethod can
			// perform: menu, key entry and text display.
			BitMask capabilities=new BitMask().setBit(TerminalCapability.MENU_CAPABLE.code);
			capabilities.setBit(TerminalCapability.KEY_ENTRY_CAPABLE.code);
			capabilities.setBit(TerminalCapability.DISPLAY_TEXT_CAPABLE.code);
			tlv.addLong(-538803873,capabilities.bits);
			theTransaction.appTags = blob + tlv.toString();
		} catch(Exception e) {
			BufferingLogger.instance.severe("addClientCapabilitiesToRequest() "+e);
		}
	}

	/**
	 * Appends a container holding the device serial number and terminal id to the first
	 * TransactionData, once per request.
	 */
	private void addTerminalSerialNumberToRequest(XPDERequest request) {
		if(request==null) {
			return;
		}
		TransactionData theTransaction;
		RequestBody requestBody;
		String blob;
		
		TlvData tlv;
		try {
			/* Verify if the default parameters exists and if the serial number tag doesn't exists. Then add it. */
			if((requestBody=request.requestBody)==null || requestBody.transactionDataList==null || requestBody.transactionDataList.isEmpty() ||
					(theTransaction=(TransactionData)requestBody.transactionDataList.get(0))==null)
			{
				return;
			}
			if(theTransaction.appTags==null) {
				blob="";
			} else {
				blob=theTransaction.appTags;
				tlv=new TlvData(blob);
				if(tlv.findElement(16769880)!=null) {
					return;
				}
			}
			/* Add the serial number container tag */
			tlv=new TlvData();
			TlvData tlv2=new TlvData();
			// The serial number is added only when non-empty. The terminal id is also checked for
			// emptiness, and a null id throws into the catch, which skips the whole tag.
			if(deviceInfo.getSerialNumber()!=null && !deviceInfo.getSerialNumber().isEmpty()) {
				tlv2.addAscii(14672736, deviceInfo.getSerialNumber());
			}
			if(!deviceInfo.getTerminalId().isEmpty()) {
				tlv2.addAscii(14672729, deviceInfo.getTerminalId());
			}
			tlv.addHex(16769880, tlv2.toString());
			theTransaction.appTags = blob + tlv.toString();
		} catch(Exception e) {
			BufferingLogger.instance.severe("addTerminalSerialNumberToRequest() "+e);
		}
	}

	/**
	 * Sends the request; while the server asks for an interaction
	 * (menu, key entry or text display), performs it and sends the request again with the answer.
	 */
	protected XPDEResponse callWebMethod(XPDERequest request) {
		
		try {
			addClientCapabilitiesToRequest(request);
			addTerminalSerialNumberToRequest(request);

			XPDEResponse response=webClient.sendRequest(request, TerminalConstants.DefaultTimeoutInMS);
			if(response==null) {
				return null;
			}
			ResponseBody responseBody;
			Status status;
			if((responseBody=response.responseBody)==null|| (status=responseBody.globalStatus)==null ) {
				return response;
			}
			/* Status result = ResultEnumeration.INTERMEDIATE */
			if(status.result==null || !status.result.contentEquals(ResultEnumeration.INTERMEDIATE.value) || !status.extendedResultList.contains(Integer.toString(100)) ) {
				return response;
			}
			TransactionData theTransaction;
			String blob;
			TlvElement interactionContainer;
			// Only the first TransactionData of the response is read. A missing or empty list
			// throws and ends in the catch below.
			if((theTransaction=responseBody.transactionDataList.get(0))==null || (blob=theTransaction.appTags)==null || blob.isEmpty() ||
					(interactionContainer=new TlvData(blob).findElement(-2064032))==null) {
				return response;
			}
			// A stop request returns the pending intermediate response without interacting.
			if(deviceInfo.isStopRequested()) {
				return response;
			}

			String interaction=null, question=null; long idx=0; long timeout=0;
			List<String> answers=new ArrayList<>();
				
			Iterator iterator=new TlvData(interactionContainer.value).iterator();
			while(iterator.hasNext()) {
				TlvElement tlvElement=(TlvElement)iterator.next();
				switch(tlvElement.tag){
					// These three tags are accepted and ignored. Any other unknown tag is only
					// logged.
					case -538869402:
					case -538803864:
					case -538803863:
						break;
					case -538803871: // interaction index
						idx = TlvData.parseLongText(tlvElement.value);
						break;
					case -538803869: // timeout
						timeout=TlvData.parseLongText(tlvElement.value);
						break;
					case -538738334: // interaction type
						interaction=new String(tlvElement.value);
						break;
					case -538738332: // interaction text
						question=new String(tlvElement.value);
						break;
					case -538738331: // interaction choice
						answers.add(new String(tlvElement.value));
						break;
					default:
						BufferingLogger.instance.severe("callWebMethod() not handled"+Integer.toHexString(tlvElement.tag));
						break;
				}              
			}
			if(interaction==null) {
				BufferingLogger.instance.severe("callWebMethod() mandatory TLV.INTERACTION_TYPE missing");
				return response;
			}
			// An interaction type other than the three handled falls through and the intermediate
			// response is returned.
			switch(interaction) {
				case "KEY_ENTRY": {
					String menu[]=answers.toArray(new String[0]);
					String backAns=callback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY,question,timeout,false,menu,MessageCode.UNKNOWN));
					
					// The value passed as timeout is 1 when an answer was given and 0 when it is
					// null or empty. The answer text is attached only when non-null.
					addInteractionResponseToRequest(request, idx,backAns==null||backAns.isEmpty()?0:1,backAns);
					return callWebMethod(request);
				}
				case "MENU": {
					String menu[]=answers.toArray(new String[0]);
					String backAns=callback.postUIRequest(new UIRequest(ActionType.MENU,question,timeout,false,menu,MessageCode.UNKNOWN));
					addInteractionResponseToRequest(request, idx,backAns==null||backAns.isEmpty()?0:1,backAns);
					return callWebMethod(request);
				}
				case "DISPLAY_TEXT": {
					callback.postUIRequest(new UIRequest(ActionType.MESSAGE, question, 0L, MessageCode.UNKNOWN));
					// display the text for the given timeout unless a stop is requested
					long t1=System.currentTimeMillis();
					// Polls every 10 ms until the server timeout, in milliseconds, has elapsed,
					// leaving early on a stop request.
					while(!HexCodec.hasElapsed(t1, timeout) && !deviceInfo.isStopRequested()) {
						HexCodec.sleep(10);
					}
					if(deviceInfo.isStopRequested()) {
						return response;
					}
					// A displayed text is always reported with value 1 and no answer text.
					addInteractionResponseToRequest(request, idx,1L,null);
					return callWebMethod(request);
				}
			}
			return response;
		}
		catch(Exception e) {
			// Any failure adds extended result 108 to the transaction before being rethrown, so
			// callers see both the exception and the code.
			BufferingLogger.instance.severe("callWebMethod() "+e);
			transaction.getExtendedResultCodes().add(108);							
			throw e;
		}

	}
	
	/**
	 * Rebuilds the appTags of the first TransactionData and replaces them whole. Failures are only
	 * logged.
	 */
	private static void addInteractionResponseToRequest(XPDERequest request, long idx, long timeout, String response) {
		TransactionData theTransaction;
		RequestBody requestBody;
		String blob;
		
		TlvData tlvOld;
		TlvData tlv;
		if(request==null) {
			return;
		}
		try {
			if((requestBody=request.requestBody)==null || requestBody.transactionDataList==null || requestBody.transactionDataList.isEmpty() ||
					(theTransaction=(TransactionData)requestBody.transactionDataList.get(0))==null)
			{
				return;
			}
			if(theTransaction.appTags==null) {
				blob="";
			} else {
				blob=theTransaction.appTags;
			}
			tlvOld=new TlvData(blob);
			tlv=new TlvData();
			// copy every element except a previous answer with the same interaction index
			for(Iterator it=tlvOld.iterator();it.hasNext();) {
				TlvElement tlvElement=(TlvElement)it.next();

				switch(tlvElement.tag) {
					case -2064032:
						TlvData subData=new TlvData(tlvElement.value);
						TlvElement element=subData.findElement(-538803871);
						// The index is parsed as an int and compared with idx. A container without
						// an index element is always kept.
						if(element==null || TlvData.parseIntText(element.value)!=idx) {
							tlv.addElement(tlvElement);
						}
						break;
					default:
						tlv.addElement(tlvElement);
						break;
				}
			}
			TlvData l2 =new TlvData();
			l2.addLong(-538803871,idx);
			l2.addLong(-538803865,timeout);
			if(response != null)
				l2.addAscii(-538738331,response);

			// The new answer container holds the index, the given value and the optional answer,
			// and goes after all copied elements.
			tlv.addContainer(-2064032, l2);
			theTransaction.appTags = tlv.toString();
		}
		catch(Exception e) {
			BufferingLogger.instance.severe("addInteractionResponseToRequest() "+e);
		}
	}
}
