/*
 * Payment messages of the stand-in back office (BackOfficeServer); not the real server.
 * Debit, Refund, Reversal, Debit_Differed and InitialReservation, each through OpenTransaction,
 * OpenTransactionAndTRM, TerminalRiskManagement, Authorization and Completion. Each decision is
 * computed from the request and the data file: currency known, amount within the merchant's
 * limits, keyed card number (length, Luhn) and expiry, the day's accepted debits of a card within
 * the merchant's ceiling, the referenced transaction of a reversal. Completion records the
 * transaction with its tickets in the server's list, so views, reprint and reports see it.
 * A generated QR code stays pending until paid() is called with its text.
 * A merchant property PAYMENT_KEY_ENTRY (its value is the prompt) makes the open step ask the
 * terminal for a key entry first (Intermediate + extended result 100).
 * Merchant properties also drive the authorization: REFERRAL_<card-number prefix> (value: the
 * authorization centre to call) answers a referral for those cards, BALANCE_<card number> (funds in
 * minor units, less the card's debits of the day) approves only what is left when it is below the
 * amount (partial authorization) and refuses when nothing is left, and FORCING (the highest amount
 * that may be forced) lets the terminal force a keyed debit up to that amount.
 */
package com.sylavex.stubs.backoffice;

import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RetrievalReferenceData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class Payments {

	/** Risk flags of tag DFE302 as {byte number, bit number}, both counted from 1. */
	static final int[] LUHN_KEY_INVALID = { 1, 1 }, CARD_EXPIRED = { 1, 3 }, PAN_LENGTH_INVALID = { 1, 4 },
			AMOUNT_TOO_HIGH = { 2, 7 }, AMOUNT_TOO_LOW = { 2, 8 }, TRANSACTION_NOT_FOUND = { 5, 5 },
			UNKNOWN_CURRENCY = { 5, 8 }, AUTHORIZATION_REFUSED = { 6, 2 }, ALREADY_VOIDED = { 7, 6 },
			FORCED_AFTER_CALL = { 5, 3 }, FORCED_BEFORE_CALL = { 5, 4 }, REFERRAL_DONE = { 7, 5 },
			AUTHORIZATION_REFERRAL = { 6, 3 }, AUTHORIZATION_FORBIDDEN = { 6, 1 }, PARTIAL_AUTHORIZATION = { 11, 8 },
			PARTIAL_AUTHORIZATION_ACCEPTED = { 11, 5 };

	private static final Map<String, String> TYPES = new HashMap<>();
	static {
		TYPES.put("Debit", "DEBIT");
		TYPES.put("Refund", "REFUND");
		TYPES.put("Reversal", "REVERSAL_DEBIT");
		TYPES.put("Debit_Differed", "DEBIT_DIFFERED");
		TYPES.put("InitialReservation", "INITIAL_RESERVATION");
	}

	/** A payment between its open step and its completion. */
	static final class Payment {
		String id, time, merchant, login, terminal, pan, scheme, qr, original;
		byte[] risk;
		long amount, authorized;
		String currency;
		boolean approved, paid, forcable;
	}

	private final BackOfficeServer server;
	private final Map<String, Payment> open = new HashMap<>();
	private long next = 1;

	Payments(BackOfficeServer server) {
		this.server = server;
	}

	/** The customer paid the QR code showing this text: its next authorization poll is approved. */
	public synchronized void paid(String qr) {
		for (Payment p : open.values()) {
			if (qr.equals(p.qr)) {
				p.paid = true;
			}
		}
	}

	/** Answers a payment message; false when the message type is not a payment. */
	boolean handle(MessageHeader in, TransactionData data, XPDEResponse response) {
		String type = TYPES.get(in.messageType);
		if (type == null) {
			return false;
		}
		String sub = in.subMessageType == null ? "" : in.subMessageType;
		BackOfficeServer.Account account = server.byToken(data);
		if (account == null) {
			BackOfficeServer.status(response, "Refused", 66);
			return true;
		}
		synchronized (this) {
			if (sub.startsWith("OpenTransaction")) {
				open(type, account, data, response);
			} else {
				Payment p = payment(data);
				if (p == null) {
					refuse(data, response, flags(TRANSACTION_NOT_FOUND));
				} else if (sub.equals("TerminalRiskManagement") && !empty(p.risk)) {
					refuse(data, response, p.risk);
				} else if (sub.equals("TerminalRiskManagement")) {
					answer(data, response, p, true, p.risk);
				} else if (sub.equals("Authorization")) {
					authorize(p, data, response);
				} else if (sub.equals("Completion")) {
					complete(type, p, data, response);
				} else {
					BackOfficeServer.status(response, "Error");
				}
			}
		}
		return true;
	}

	private Payment payment(TransactionData data) {
		TransactionIdentifierData ids = data.transactionIdentifierData;
		return ids == null || ids.paymentTransactionIdentifier == null ? null
				: open.get(ids.paymentTransactionIdentifier.transactionIdentifier);
	}

	private void open(String type, BackOfficeServer.Account account, TransactionData data, XPDEResponse response) {
		BackOfficeServer.Merchant merchant = server.merchants.get(account.merchant);
		Map<Integer, byte[]> tags = BackOfficeServer.Tlv.parse(data.appTags);
		String prompt = merchant.properties.get("PAYMENT_KEY_ENTRY");
		if (prompt != null) {
			Map<Integer, byte[]> interaction = BackOfficeServer.Tlv.parse(tags.get(0xFFE08160));
			if (interaction.isEmpty()) {
				data.appTags = new BackOfficeServer.Tlv().add(0xFFE08160, new BackOfficeServer.Tlv().bcd(0xDFE28161, 1)
						.bcd(0xDFE28163, 60000).ascii(0xDFE38162, "KEY_ENTRY").ascii(0xDFE38164, prompt)).hex();
				response.responseBody.transactionDataList.add(data);
				BackOfficeServer.status(response, "Intermediate", 100);
				return;
			}
			if (interaction.get(0xDFE38165) == null) {
				refuse(data, response, flags());
				return;
			}
		}
		Payment p = new Payment();
		p.id = "P" + next++;
		p.time = BackOfficeServer.format(System.currentTimeMillis());
		p.merchant = merchant.id;
		p.login = account.login;
		p.amount = data.transactionAmount == null || data.transactionAmount.amount == null ? -1
				: data.transactionAmount.amount.longValue();
		p.currency = data.transactionAmount == null ? null : data.transactionAmount.currencyAlpha;
		Map<Integer, byte[]> device = BackOfficeServer.Tlv.parse(tags.get(0xFFE358));
		// without a device container, the terminal that the token's login came from
		p.terminal = device.containsKey(0xDFE359) ? BackOfficeServer.Tlv.text(device.get(0xDFE359))
				: server.tokenTerminals.getOrDefault(data.user.token, "");
		byte[] risk = p.risk = flags();
		boolean known = false;
		for (String[] c : server.currencies) {
			known |= c[0].equals(p.currency);
		}
		if (!known) {
			set(risk, UNKNOWN_CURRENCY);
		}
		if (p.amount < merchant.minAmount) {
			set(risk, AMOUNT_TOO_LOW);
		} else if (p.amount > merchant.maxAmount) {
			set(risk, AMOUNT_TOO_HIGH);
		}
		MeanOfPayment mop = data.customer == null || data.customer.meanOfPaymentList == null
				|| data.customer.meanOfPaymentList.isEmpty() ? null
				: data.customer.meanOfPaymentList.get(0);
		if (mop != null && "Card".equals(mop.type) && mop.accountIdentifier != null) {
			p.pan = mop.accountIdentifier;
			p.scheme = "CB";
			checkCard(p.pan, mop.expirationDate, risk);
			String forcing = merchant.properties.get("FORCING");
			p.forcable = forcing != null && p.amount <= Long.parseLong(forcing);
			mop.maskedAccountIdentifier = p.pan.replaceAll("\\d(?=\\d{4})", "#");
			mop.accountIdentifier = null;
			mop.expirationDate = null;
		} else if (mop != null && "QRCode".equals(mop.type)) {
			p.scheme = "QRCODE";
			if (mop.accountIdentifier == null) {
				p.qr = "SYLAVEX-QR-" + p.merchant + "-" + p.id;
			} else {
				p.pan = mop.accountIdentifier;
				if (!p.pan.matches("[0-9A-Za-z]{16,32}")) {
					set(risk, PAN_LENGTH_INVALID);
				}
			}
		}
		String reservation = BackOfficeServer.Tlv.text(tags.get(0xDFE38138));
		if (reservation != null) {
			// A debit on a reservation (no-show) is made with the card recorded for that reservation.
			Map<String, String> booked = recorded(p.merchant, reservation);
			if (booked == null || !"INITIAL_RESERVATION".equals(booked.get("transactionType")) || booked.containsKey("closed")) {
				set(risk, TRANSACTION_NOT_FOUND);
			} else {
				p.pan = booked.get("pan");
			}
		}
		if (type.equals("REVERSAL_DEBIT")) {
			TransactionIdentifierData ref = data.referenceTransactionIdentifierData;
			p.original = ref == null || ref.merchantTransactionIdentifier == null ? null
					: ref.merchantTransactionIdentifier.transactionIdentifier;
			Map<String, String> original = recorded(p.merchant, p.original);
			if (original == null || !"ACCEPTED".equals(original.get("transactionStatus"))
					|| !original.get("transactionType").startsWith("DEBIT")) {
				set(risk, TRANSACTION_NOT_FOUND);
			} else if (original.containsKey("voided")) {
				set(risk, ALREADY_VOIDED);
			} else if (p.amount > Long.parseLong(original.get("transactionAmount"))) {
				set(risk, AMOUNT_TOO_HIGH);
			}
		}
		if (data.transactionIdentifierData == null) {
			data.transactionIdentifierData = new TransactionIdentifierData();
		}
		data.transactionIdentifierData.paymentTransactionIdentifier = new SystemTransactionIdentifier();
		data.transactionIdentifierData.paymentTransactionIdentifier.transactionIdentifier = p.id;
		data.transactionIdentifierData.paymentTransactionIdentifier.transactionLocalTime = p.time;
		open.put(p.id, p);
		if (!empty(risk)) {
			refuse(data, response, risk);
			return;
		}
		// Debits and reservations go online for their authorization; refunds and reversals do not.
		boolean online = type.equals("DEBIT") || type.equals("INITIAL_RESERVATION");
		p.approved = !online;
		answer(data, response, p, online, risk);
	}

	/** PAN of 13 to 19 digits with a valid Luhn key, expiry MMAA not in the past. */
	static void checkCard(String pan, String expiry, byte[] risk) {
		if (!pan.matches("\\d{13,19}")) {
			set(risk, PAN_LENGTH_INVALID);
			return;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int digit = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
		}
		if (sum % 10 != 0) {
			set(risk, LUHN_KEY_INVALID);
		}
		Calendar now = Calendar.getInstance();
		int current = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
		if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")
				|| Integer.parseInt(expiry.substring(2) + expiry.substring(0, 2)) < current) {
			set(risk, CARD_EXPIRED);
		}
	}

	private void authorize(Payment p, TransactionData data, XPDEResponse response) {
		if (p.qr != null && !p.paid) {
			data.appTags = new BackOfficeServer.Tlv().hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(flags()))
					.bcd(0xDFE219, 0).bool(0xDFE14D, true).hex();
			response.responseBody.transactionDataList.add(data);
			BackOfficeServer.status(response, "Success");
			return;
		}
		byte[] asked = BackOfficeServer.Tlv.parse(data.appTags).get(0xDFE302);
		if (p.forcable && asked != null && isSet(asked, FORCED_BEFORE_CALL)) {
			// forced by the merchant before the call: accepted as forced, without the issuer
			answer(data, response, p, false, asked);
			return;
		}
		long day = System.currentTimeMillis() - 86400000L;
		long total = p.amount;
		for (Map<String, String> t : server.transactions) {
			if (p.pan != null && p.pan.equals(t.get("pan")) && "ACCEPTED".equals(t.get("transactionStatus"))
					&& t.get("transactionType").startsWith("DEBIT") && !t.containsKey("voided")
					&& Long.parseLong(t.get("transactionSystemGMTTimeMS")) > day) {
				total += Long.parseLong(t.get("transactionAmount"));
			}
		}
		BackOfficeServer.Merchant merchant = server.merchants.get(p.merchant);
		String balance = p.pan == null ? null : merchant.properties.get("BALANCE_" + p.pan);
		long available = balance == null ? p.amount : Long.parseLong(balance) - (total - p.amount);
		if (total > merchant.maxAmount || available <= 0) {
			refuse(data, response, flags(AUTHORIZATION_REFUSED));
			return;
		}
		for (Map.Entry<String, String> e : merchant.properties.entrySet()) {
			if (p.pan != null && e.getKey().startsWith("REFERRAL_") && p.pan.startsWith(e.getKey().substring(9))) {
				data.appTags = new BackOfficeServer.Tlv().hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(flags(AUTHORIZATION_REFERRAL)))
						.bcd(0xDFE219, 2).ascii(0xDFE307, e.getValue()).hex();
				response.responseBody.transactionDataList.add(data);
				BackOfficeServer.status(response, "Refused");
				return;
			}
		}
		data.emvTags = new BackOfficeServer.Tlv().ascii(0x89, String.format("%06d", (p.id.hashCode() & 0xFFFFF) % 1000000))
				.ascii(0x8A, "00").hex();
		if (available < p.amount) {
			// Partial: approved once the completion says the merchant accepted the amount left.
			p.authorized = available;
			data.appTags = new BackOfficeServer.Tlv().hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(flags(PARTIAL_AUTHORIZATION)))
					.bcd(0xDFE219, 1).hexValue(0xDFE2813B, String.format("%08X", available))
					.hexValue(0xDFE2813C, String.format("%08X", p.amount - available)).hex();
			response.responseBody.transactionDataList.add(data);
			BackOfficeServer.status(response, "Success");
			return;
		}
		p.approved = true;
		answer(data, response, p, false, flags());
	}

	private void complete(String type, Payment p, TransactionData data, XPDEResponse response) {
		Map<Integer, byte[]> tags = BackOfficeServer.Tlv.parse(data.appTags);
		byte[] risk = tags.containsKey(0xDFE302) ? tags.get(0xDFE302) : flags();
		boolean forced = isSet(risk, FORCED_BEFORE_CALL) || isSet(risk, FORCED_AFTER_CALL) || isSet(risk, REFERRAL_DONE);
		boolean partial = p.authorized > 0 && isSet(risk, PARTIAL_AUTHORIZATION_ACCEPTED);
		boolean accepted = "01".equals(BackOfficeServer.Tlv.hexOf(tags.getOrDefault(0xDFE219, new byte[0])))
				&& (p.approved || forced || partial);
		open.remove(p.id);
		TransactionIdentifierData ids = data.transactionIdentifierData;
		String id = ids.merchantTransactionIdentifier == null ? null : ids.merchantTransactionIdentifier.transactionIdentifier;
		if (BackOfficeServer.empty(id)) {
			long number = 0;
			for (Map<String, String> t : server.transactions) {
				number = Math.max(number, Long.parseLong(t.get("merchantTransactionIdentifier").replaceAll("\\D", "0")) + 1);
			}
			id = Long.toString(number);
		}
		long session = 1;
		for (Map<String, String> t : server.transactions) {
			if (t.get("terminal").equals(p.terminal)) {
				session = Math.max(session, Long.parseLong(t.get("session")));
			}
		}
		server.record(p.merchant, id, type, partial ? p.authorized : p.amount, p.currency, accepted ? "ACCEPTED" : "REFUSED", p.login,
				p.scheme == null ? "CB" : p.scheme, p.terminal, System.currentTimeMillis(), Long.toString(session));
		Map<String, String> t = server.transactions.get(server.transactions.size() - 1);
		if (p.pan != null) {
			t.put("pan", p.pan);
		}
		if (accepted && p.original != null) {
			recorded(p.merchant, p.original).put("voided", id);
		}
		TransactionData out = new TransactionData();
		out.context = data.context;
		out.customer = data.customer;
		out.transactionAmount = data.transactionAmount;
		out.transactionIdentifierData = ids;
		if (type.equals("INITIAL_RESERVATION")) {
			out.retrievalReferenceData = new RetrievalReferenceData();
			out.retrievalReferenceData.reservationReference = id;
		}
		server.tickets(t, data, out);
		out.appTags = BackOfficeServer.Tlv.fromHex(out.appTags).hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(risk))
				.bcd(0xDFE219, accepted ? 1 : 2).hex();
		response.responseBody.transactionDataList.add(out);
		BackOfficeServer.status(response, accepted ? "Success" : "Refused");
	}

	private Map<String, String> recorded(String merchant, String id) {
		for (Map<String, String> t : server.transactions) {
			if (t.get("merchant").equals(merchant) && t.get("merchantTransactionIdentifier").equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** Echoes the transaction data with the decision, the risk flags and whether to go online. */
	private static void answer(TransactionData data, XPDEResponse response, Payment p, boolean online, byte[] risk) {
		BackOfficeServer.Tlv tags = new BackOfficeServer.Tlv().hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(risk))
				.bcd(0xDFE219, 1).bool(0xDFE14D, online);
		if (p.forcable && online) {
			// Forcing allowed before and after the call; no TVR bit and only a forbidden card make the call mandatory.
			tags.bool(0xDFE120, true).bool(0xDFE121, false).hexValue(0xDFE339, "0000000000")
					.hexValue(0xDFE33A, BackOfficeServer.Tlv.hexOf(flags(AUTHORIZATION_FORBIDDEN)));
		}
		if (p.qr != null && online) {
			tags.add(0xFFE0817A, new BackOfficeServer.Tlv().ascii(0xDFE38164, "Scannez pour payer").ascii(0xDFE3817B, p.qr));
		}
		data.appTags = tags.hex();
		response.responseBody.transactionDataList.add(data);
		BackOfficeServer.status(response, "Success");
	}

	private static void refuse(TransactionData data, XPDEResponse response, byte[] risk) {
		data.appTags = new BackOfficeServer.Tlv().hexValue(0xDFE302, BackOfficeServer.Tlv.hexOf(risk)).bcd(0xDFE219, 2)
				.bool(0xDFE14D, false).hex();
		response.responseBody.transactionDataList.add(data);
		BackOfficeServer.status(response, "Refused");
	}

	static byte[] flags(int[]... set) {
		byte[] risk = new byte[20];
		for (int[] flag : set) {
			set(risk, flag);
		}
		return risk;
	}

	private static void set(byte[] risk, int[] flag) {
		risk[flag[0] - 1] |= 1 << (flag[1] - 1);
	}

	private static boolean isSet(byte[] risk, int[] flag) {
		return risk.length >= flag[0] && (risk[flag[0] - 1] & (1 << (flag[1] - 1))) != 0;
	}

	private static boolean empty(byte[] risk) {
		for (byte b : risk) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
