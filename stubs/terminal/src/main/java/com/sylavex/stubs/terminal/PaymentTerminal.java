/*
 * Stand-in for the payment terminal that AllPosClient drives over TCP (not the real terminal's
 * software): it listens on 127.0.0.1 (port 8888, the port AllPosClient adds to the terminal IP),
 * reads and writes NSP blocks with the project's NspProtocol and [NAME]value fields with its
 * NepMessage, and computes each answer from the request and its own state: the cashiers it knows
 * and the token it issued at login (a cashier it does not know is checked by the back-office
 * through the POS's web-service relay: SrvRequest/CallWS, then SrvResponse), the session's
 * currencies, a card presented after a delay, prompts sent as EftRequest (card display, amount
 * confirmation, authorisation number on a forced call), a refusal above a ceiling, offline
 * approval up to a floor limit with the offline count kept, a menu of the card's applications
 * when it has several, a void only of a recorded debit (once, for its amount), a journal for the
 * last transaction and the reports (hardware, summary, reconciliation closing the session),
 * parameters (CEILING=, FLOOR_LIMIT= lines) fetched at login through the POS's download relay
 * (WebRequest/HttpGet), abort of the running transaction, a busy answer to a request that comes
 * while one runs, terminal information, the text the POS had displayed.
 * A Bluetooth or USB link reaches it through serve(InputStream, OutputStream) (see TerminalLinks).
 * Start by hand: java ... com.sylavex.stubs.terminal.PaymentTerminal [port]
 */
package com.sylavex.stubs.terminal;

import com.sylavex.HexCodec;
import com.sylavex.NepMessage;
import com.sylavex.NepWebClient;
import com.sylavex.NspProtocol;
import com.sylavex.TerminalAppContext;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PaymentTerminal {

	public static final int PORT = 8888;
	/** What the terminal sends in a PosResponse to say the operation succeeded, was refused, failed. */
	private static final String SUCCESS = "1", REFUSED = "2", ERROR = "3";
	/** Message types that take a card. */
	private static final List<String> CARD_TYPES = Arrays.asList("Debit", "Refund", "Reversal",
			"InitialReservation", "OneTimeReservation", "Advice_Debit", "ClosingPayment");
	/** Currencies of a cashier the terminal knows: alpha code, numeric code, fraction digits. */
	private static final String[][] CURRENCIES = { { "EUR", "978", "2" }, { "CHF", "756", "2" } };

	/** Amounts above this (minor units) are refused. */
	public volatile long ceiling = 100000;
	/** Debits up to this (minor units) are approved offline and counted. */
	public volatile long floorLimit = 2000;
	/** How long the card takes to be presented; an abort within this time ends the transaction. */
	public volatile int cardDelayMs = 200;
	public volatile String cardNumber = "4970101122334455", cardExpiry = "2812";
	/** The card's payment applications; with more than one the cashier picks one on a menu. */
	public volatile String[] applications = { "CB" };
	/** Where the terminal's parameters are fetched at a login with updates activated; null: none. */
	public volatile String parametersUrl;
	/** Serial number and model; a login the back-office checks sends them as device id and model. */
	public volatile String serialNumber = "SN-STUB-0001", model = "STUB-TCP";
	/** The store the terminal stands in, sent with a login checked by the back-office. */
	public volatile String store;
	/** The last text the POS had displayed (EftDisplay). */
	public volatile String display;

	private final Map<String, String> cashiers = new HashMap<String, String>();
	private final List<NepMessage> journal = new ArrayList<NepMessage>();
	/** MERCHANT_TRS_ID of the debits voided. */
	private final Set<String> voided = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private volatile boolean stopped;
	private volatile SocketLink link;
	private String token;
	private String merchant;
	/** Currencies of the logged-in session, as {alpha, numeric, fraction}. */
	private final List<String[]> currencies = new ArrayList<String[]>();
	private int offlineCount;
	/** Sessions closed by a reconciliation, and where the journal's open session starts. */
	private int session, reconciled;
	private int authSequence;

	public PaymentTerminal(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	/** A terminal reached only through {@link #serve(InputStream, OutputStream)}. */
	public PaymentTerminal() {
		server = null;
	}

	public static void main(String[] args) throws IOException {
		PaymentTerminal terminal = new PaymentTerminal(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		terminal.addCashier("cashier", "1234");
		terminal.start();
		System.out.println("Stand-in terminal on 127.0.0.1:" + terminal.server.getLocalPort());
	}

	public void addCashier(String user, String password) {
		cashiers.put(user, password);
	}

	private synchronized int getOfflineCount() {
		return offlineCount;
	}

	/** Serves one POS connection at a time, until stop(). */
	public PaymentTerminal start() {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try (Socket socket = server.accept()) {
						link = new SocketLink(socket);
						serve(link, new NspProtocol(link));
					} catch (IOException e) {
						// closed by stop(), or the POS went away
					}
				}
			}
		}, "stub-terminal");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	/** Serves one POS over a byte stream pair until it closes or stop(). */
	public void serve(InputStream in, OutputStream out) {
		link = new SocketLink(in, out);
		serve(link, new NspProtocol(link));
	}

	public void stop() {
		stopped = true;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// already closed
		}
		SocketLink current = link;
		if (current != null) {
			current.close();
		}
	}

	private void serve(SocketLink link, NspProtocol nsp) {
		while (!stopped && !link.closed) {
			NepMessage request = read(link, nsp, 500);
			if (request == null) {
				continue;
			}
			if (!"PosRequest".equals(request.getField("MESSAGE_NAME"))) {
				// a PosAbort with nothing running, or a late answer: nothing to do
				continue;
			}
			String type = request.getField("MESSAGE_TYPE");
			NepMessage status = message("PosStatus", type, request);
			status.setField("GLOBAL_STATUS", SUCCESS);
			if (send(nsp, status) <= 0) {
				continue;
			}
			NepMessage response = message("PosResponse", type, request);
			if ("Login".equals(type)) {
				login(link, nsp, request, response);
			} else if ("Status".equals(type)) {
				terminalInformation(request, response);
			} else if ("Logout".equals(type)) {
				setStatus(response, SUCCESS);
				response.setField("OFFLINE_TRS_COUNT", Integer.toString(getOfflineCount()));
			} else if ("EftDisplay".equals(type)) {
				display = request.getField("TEXT");
				setStatus(response, request.getField("TEXT") != null || request.getField("IMAGE") != null ? SUCCESS : ERROR);
			} else if (CARD_TYPES.contains(type)) {
				transaction(link, nsp, request, response);
			} else if ("LastTransaction".equals(type) || "ReprintLastTrs".equals(type) || "Report".equals(type)) {
				fromJournal(type, request.getField("SUB_MESSAGE_TYPE"), response);
			} else {
				setStatus(response, ERROR, ExtendedResult.SYS_BAD_REQUEST);
			}
			if (send(nsp, response) > 0) {
				// the POS confirms the response with a PosStatus
				read(link, nsp, 3500);
			}
		}
	}

	private void login(SocketLink link, NspProtocol nsp, NepMessage request, NepMessage response) {
		String user = request.getField("USER");
		String password = request.getField("PASSWORD");
		String url = request.getField("WEB_SERVICE_URL");
		String issued;
		List<String[]> granted = new ArrayList<String[]>();
		String label = null;
		int level = 1;
		if (user != null && cashiers.containsKey(user)) {
			if (!cashiers.get(user).equals(password)) {
				setStatus(response, REFUSED, ExtendedResult.INCORRECT_PASSWORD);
				return;
			}
			issued = String.format(Locale.ROOT, "%016x", random.nextLong());
			granted.addAll(Arrays.asList(CURRENCIES));
		} else if (user != null && url != null && url.startsWith("http")) {
			TerminalAppContext context = relayLogin(link, nsp, request, response);
			if (context == null) {
				return;
			}
			issued = context.userToken;
			label = context.merchantName;
			level = context.accessLevel;
			for (String currency : context.currencyList.split(";")) {
				String[] parts = currency.split(":");
				if (parts.length == 3) {
					granted.add(new String[] { parts[0], parts[2], parts[1] });
				}
			}
		} else {
			setStatus(response, REFUSED, ExtendedResult.UNKNOWN_ACCOUNT);
			return;
		}
		if (parametersUrl != null && "1".equals(request.getField("UPDATE_ACTIVATED"))) {
			fetchParameters(link, nsp, request);
		}
		synchronized (this) {
			token = issued;
			merchant = request.getField("MERCHANT_CODE");
			currencies.clear();
			currencies.addAll(granted);
		}
		setStatus(response, SUCCESS);
		response.setField("TOKEN", token);
		for (String[] currency : granted) {
			response.setField("CURRENCY_CODE", currency[1]);
			response.setField("CURRENCY_FRACTION", currency[2]);
			response.setField("CURRENCY_ALPHA", currency[0]);
		}
		response.setField("OFFLINE_TRS_COUNT", Integer.toString(getOfflineCount()));
		response.setField("TERMINAL_SN", serialNumber);
		// the label travels as UTF-8 bytes, one byte a char, as NepMessage reads it
		response.setField("MERCHANT_LABEL", new String((label != null ? label : merchant != null ? merchant : user)
				.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		response.setField("ACCESS_LEVEL", Integer.toString(level));
	}

	/**
	 * Has the back-office check a cashier the terminal does not know: an XPDE login sent through the
	 * POS's relay. Returns the context the answer was applied to, or null with the refusal or error
	 * set in response.
	 */
	private TerminalAppContext relayLogin(SocketLink link, NspProtocol nsp, NepMessage request, NepMessage response) {
		TerminalAppContext context = new TerminalAppContext(null, serialNumber, null, null, null, null);
		context.merchantIdentifier = request.getField("MERCHANT_CODE");
		context.storeIdentifier = store;
		StringWriter xml = new StringWriter();
		try {
			new Persister(new EnumText()).write(XpdeRequestBuilder.createLoginRequest(context, request.getField("USER"),
					request.getField("PASSWORD"), "fr", null, serialNumber, model), xml);
		} catch (Exception e) {
			setStatus(response, ERROR, ExtendedResult.SYS_ERROR);
			return null;
		}
		NepMessage call = new NepMessage();
		call.setField("MESSAGE_NAME", "SrvRequest");
		call.setField("MESSAGE_TYPE", "CallWS");
		call.setField("WEB_SERVICE_URL", request.getField("WEB_SERVICE_URL"));
		call.setField("TIMEOUT", "10000");
		call.setField("DATA", xml.toString());
		call.setField("SRV_MESSAGE_TYPE", "Login");
		NepMessage answer = send(nsp, call) > 0 ? await(link, nsp, "SrvResponse", "CallWS", 15000) : null;
		XPDEResponse reply = answer != null && SUCCESS.equals(answer.getField("GLOBAL_STATUS"))
				? NepWebClient.deSerialize(answer.getField("DATA")) : null;
		if (reply == null) {
			setStatus(response, ERROR, ExtendedResult.Sys_NepsaConnectionError);
			return null;
		}
		String result = XpdeRequestBuilder.getResultCode(reply);
		if (!"Success".equals(result)) {
			setStatus(response, "Refused".equals(result) ? REFUSED : ERROR);
			List<Integer> codes = XpdeRequestBuilder.getExtendedResultCodes(reply);
			for (int code : codes != null ? codes : new ArrayList<Integer>()) {
				response.setField("EXTENDED_RESULT", Integer.toString(code));
			}
			return null;
		}
		context.applyResponse(reply);
		return context;
	}

	/** Enum values written as the project's XPDE classes name them (the back-office reads them so too). */
	public static final class EnumText implements Matcher {
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Transform match(Class type) {
			return type.isEnum() ? new MyEnumTransform(type) : null;
		}
	}

	private void terminalInformation(NepMessage request, NepMessage response) {
		if (!"TerminalInfo".equals(request.getField("SUB_MESSAGE_TYPE"))) {
			setStatus(response, ERROR, ExtendedResult.SYS_BAD_REQUEST);
			return;
		}
		response.setField("SUB_MESSAGE_TYPE", "TerminalInfo");
		response.setField("TERMINAL_SUPPLIER", "Stub");
		response.setField("TERMINAL_MODEL", model);
		response.setField("TERMINAL_SN", serialNumber);
		response.setField("CLIENT_VERSION", "1.0");
		response.setField("TERMINAL_FW", "FW-1.0");
		setStatus(response, SUCCESS);
		response.setField("OFFLINE_TRS_COUNT", Integer.toString(getOfflineCount()));
	}

	/** Card, confirmation and (on a forced call) referral prompts, then the decision on the amount. */
	private void transaction(SocketLink link, NspProtocol nsp, NepMessage request, NepMessage response) {
		String type = request.getField("MESSAGE_TYPE");
		long amount;
		try {
			amount = Long.parseLong(request.getField("AMOUNT"));
		} catch (RuntimeException e) {
			setStatus(response, ERROR, ExtendedResult.SYS_MANDATORY_PARAMETER_MISSING);
			return;
		}
		String alpha = request.getField("CURRENCY_ALPHA");
		String fraction = request.getField("CURRENCY_FRACTION");
		String merchantTrsId = request.getField("MERCHANT_TRS_ID");
		if (merchantTrsId != null) {
			response.setField("MERCHANT_TRS_ID", merchantTrsId);
		}
		synchronized (this) {
			if (token == null || !token.equals(request.getField("TOKEN"))) {
				setStatus(response, ERROR, ExtendedResult.AUTHENTICATION_ERROR);
				return;
			}
		}
		if (!supported(alpha, request.getField("CURRENCY_CODE"), fraction)) {
			setStatus(response, REFUSED, ExtendedResult.CurrencyNotManaged);
			return;
		}
		String reference = request.getField("REF_MERCHANT_TRS_ID");
		if ("Reversal".equals(type)) {
			NepMessage original = recordedDebit(reference);
			if (original == null || !Long.toString(amount).equals(original.getField("POS_FINAL_AMOUNT"))) {
				setStatus(response, REFUSED, ExtendedResult.TrsToReverseNotFound);
				return;
			}
			synchronized (this) {
				if (voided.contains(reference)) {
					setStatus(response, REFUSED, ExtendedResult.TrsAlreadyVoided);
					return;
				}
			}
		}
		String shown = formatAmount(amount, Integer.parseInt(fraction)) + " " + alpha;

		NepMessage prompt = message("EftRequest", "PosDisplay", request);
		prompt.setField("TEXT", "PRESENTEZ CARTE");
		prompt.setField("CODE", Integer.toString(MessageCode.CARD_ENTRY_PROMPTED.getCode()));
		if (ask(link, nsp, prompt, 10000) == null) {
			setStatus(response, REFUSED, ExtendedResult.MerchantAbort);
			return;
		}
		// the card comes after cardDelayMs, unless the POS aborts first
		long presented = System.currentTimeMillis() + cardDelayMs;
		for (long left; (left = presented - System.currentTimeMillis()) > 0 && !link.closed; ) {
			NepMessage incoming = read(link, nsp, (int) left);
			if (incoming != null && !refuseWhileBusy(nsp, incoming) && "PosAbort".equals(incoming.getField("MESSAGE_NAME"))) {
				setStatus(response, REFUSED, ExtendedResult.MerchantAbort);
				return;
			}
		}

		String application = applications[0];
		if (applications.length > 1) {
			prompt = message("EftRequest", "PosMenu", request);
			prompt.setField("TEXT", "CHOIX APPLICATION");
			prompt.setField("TIMEOUT", "30000");
			for (String label : applications) {
				prompt.setField("INPUT_TEXT", label);
				prompt.setField("AUTH_NEEDED", "0");
			}
			NepMessage chosen = ask(link, nsp, prompt, 35000);
			application = chosen != null && SUCCESS.equals(chosen.getField("GLOBAL_STATUS")) ? chosen.getField("INPUT_TEXT") : null;
			if (!Arrays.asList(applications).contains(application)) {
				setStatus(response, REFUSED, ExtendedResult.UserAbort);
				return;
			}
		}

		prompt = message("EftRequest", "PosQuestion", request);
		prompt.setField("TEXT", type.toUpperCase(Locale.ROOT) + " " + shown + "\nVALIDER ?");
		prompt.setField("TIMEOUT", "30000");
		prompt.setField("INPUT_TEXT", "OUI");
		prompt.setField("AUTH_NEEDED", "0");
		prompt.setField("INPUT_TEXT", "NON");
		prompt.setField("AUTH_NEEDED", "0");
		NepMessage answer = ask(link, nsp, prompt, 35000);
		if (answer == null || !SUCCESS.equals(answer.getField("GLOBAL_STATUS")) || !"OUI".equals(answer.getField("INPUT_TEXT"))) {
			setStatus(response, REFUSED, ExtendedResult.UserAbort);
			return;
		}

		String authorization = null;
		if ("true".equals(request.getField("IS_FORCED_CALL"))) {
			prompt = message("EftRequest", "PosEntry", request);
			prompt.setField("TEXT", "NUM AUTO ?");
			prompt.setField("TIMEOUT", "30000");
			prompt.setField("AUTH_NEEDED", "0");
			prompt.setField("MIN_LENGTH", "6");
			prompt.setField("MAX_LENGTH", "6");
			answer = ask(link, nsp, prompt, 35000);
			authorization = answer != null && SUCCESS.equals(answer.getField("GLOBAL_STATUS")) ? answer.getField("INPUT_TEXT") : null;
			if (authorization == null || authorization.length() != 6) {
				setStatus(response, REFUSED, ExtendedResult.UserAbort);
				return;
			}
		}

		if (amount <= 0) {
			setStatus(response, REFUSED, ExtendedResult.AMOUNT_TOO_LOW);
		} else if (amount > ceiling) {
			setStatus(response, REFUSED, ExtendedResult.AMOUNT_TOO_HIGH);
			response.setField("AUTH_RESPONSE_CODE", "61");
		} else {
			boolean offline = "Debit".equals(type) && authorization == null && amount <= floorLimit;
			synchronized (this) {
				if (offline) {
					offlineCount++;
					setStatus(response, SUCCESS, ExtendedResult.AcceptedOffline, ExtendedResult.OfflineTrs);
				} else {
					setStatus(response, SUCCESS, ExtendedResult.AcceptedOnline);
					if (authorization == null) {
						authorization = String.format(Locale.ROOT, "%06d", ++authSequence);
					}
				}
				response.setField("OFFLINE_TRS_COUNT", Integer.toString(offlineCount));
				if ("Reversal".equals(type)) {
					voided.add(reference);
				}
			}
			if (authorization != null) {
				response.setField("AUTHORIZATION_NUMBER", authorization);
			}
			response.setField("AUTH_RESPONSE_CODE", "00");
			response.setField("POS_FINAL_AMOUNT", Long.toString(amount));
		}
		String masked = cardNumber.substring(0, 6) + "******" + cardNumber.substring(cardNumber.length() - 4);
		response.setField("MASKED_ACCOUNT_IDENTIFIER", masked);
		response.setField("EXPIRATION_DATE", cardExpiry);
		response.setField("SCHEME", application);
		response.setField("ENTRY_MODE", "5");
		boolean accepted = SUCCESS.equals(response.getField("GLOBAL_STATUS"));
		response.setField("HOLDER_TICKET", (merchant != null ? merchant + "\n" : "") + type.toUpperCase(Locale.ROOT) + "\n"
				+ masked + "\n" + shown + "\n" + (accepted ? "ACCEPTE" : "REFUSE") + "\n");
		synchronized (this) {
			journal.add(response);
		}
	}

	/**
	 * The last transaction as it was answered, or a report: the hardware report from the terminal's
	 * state, the summary over the journal, the reconciliation over the session it then closes.
	 */
	private synchronized void fromJournal(String type, String report, NepMessage response) {
		if ("Report".equals(type) && "HardwareReport".equals(report)) {
			setStatus(response, SUCCESS);
			response.setField("MERCHANT_TICKET", "RAPPORT MATERIEL\nTERMINAL " + serialNumber + "\nMODELE " + model
					+ "\nHORS LIGNE " + offlineCount + "\n");
		} else if ("Report".equals(type)) {
			boolean reconciliation = "ReconciliationReport".equals(report);
			long total = 0;
			int count = 0, refunds = 0;
			for (NepMessage entry : journal.subList(reconciliation ? reconciled : 0, journal.size())) {
				if (!SUCCESS.equals(entry.getField("GLOBAL_STATUS"))) {
					continue;
				}
				if ("Debit".equals(entry.getField("MESSAGE_TYPE")) && !voided.contains(entry.getField("MERCHANT_TRS_ID"))) {
					total += Long.parseLong(entry.getField("POS_FINAL_AMOUNT"));
					count++;
				} else if ("Refund".equals(entry.getField("MESSAGE_TYPE"))) {
					total -= Long.parseLong(entry.getField("POS_FINAL_AMOUNT"));
					refunds++;
				}
			}
			setStatus(response, SUCCESS);
			response.setField("MERCHANT_TICKET", (reconciliation ? "TELECOLLECTE " + ++session : "RAPPORT") + "\nDEBITS " + count
					+ "\nREMBOURSEMENTS " + refunds + "\nTOTAL " + formatAmount(total, 2) + "\n");
			if (reconciliation) {
				reconciled = journal.size();
			}
		} else if (journal.isEmpty()) {
			setStatus(response, REFUSED, ExtendedResult.Reference_NotFound);
		} else {
			NepMessage last = journal.get(journal.size() - 1);
			for (String field : new String[] { "GLOBAL_STATUS", "AUTHORIZATION_NUMBER", "POS_FINAL_AMOUNT", "MASKED_ACCOUNT_IDENTIFIER", "HOLDER_TICKET" }) {
				if (last.getField(field) != null) {
					response.setField(field, last.getField(field));
				}
			}
		}
	}

	/** The last accepted debit recorded under the given MERCHANT_TRS_ID, or null. */
	private synchronized NepMessage recordedDebit(String merchantTrsId) {
		for (int i = journal.size() - 1; i >= 0 && merchantTrsId != null; i--) {
			NepMessage entry = journal.get(i);
			if ("Debit".equals(entry.getField("MESSAGE_TYPE")) && SUCCESS.equals(entry.getField("GLOBAL_STATUS"))
					&& merchantTrsId.equals(entry.getField("MERCHANT_TRS_ID"))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Has the POS download the terminal's parameters (WebRequest/HttpGet), then applies the CEILING=
	 * and FLOOR_LIMIT= lines; a failed download leaves the parameters as they were.
	 */
	private void fetchParameters(SocketLink link, NspProtocol nsp, NepMessage request) {
		NepMessage get = message("WebRequest", "HttpGet", request);
		get.setField("URL", parametersUrl);
		get.setField("TIMEOUT", "5000");
		byte[] content = send(nsp, get) > 0 && link.hasData(15000) ? readDownload(link) : null;
		NepMessage answer = await(link, nsp, "WebResponse", "HttpGet", 10000);
		if (content == null || answer == null || !SUCCESS.equals(answer.getField("GLOBAL_STATUS"))) {
			return;
		}
		for (String line : new String(content, StandardCharsets.ISO_8859_1).split("\r?\n")) {
			String[] pair = line.split("=", 2);
			if (pair.length == 2 && "CEILING".equals(pair[0].trim())) {
				ceiling = Long.parseLong(pair[1].trim());
			} else if (pair.length == 2 && "FLOOR_LIMIT".equals(pair[0].trim())) {
				floorLimit = Long.parseLong(pair[1].trim());
			}
		}
	}

	/**
	 * The content of a download: NSP blocks whose block byte is 0xFF, which NspProtocol sends but
	 * does not take. Each block is acknowledged; on anything else the terminal NAKs, so the POS
	 * sends its message again, and returns null.
	 */
	private static byte[] readDownload(SocketLink link) {
		byte[] header = new byte[10];
		if (!readFully(link, header, 0) || header[0] != 2 || header[1] != (byte) 0xFF) {
			link.purgeInput();
			link.send(new byte[] { 0x15 }, 1);
			return null;
		}
		int length = ((header[2] & 0xFF) << 24) | ((header[3] & 0xFF) << 16) | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
		int blockSize = ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
		byte[] data = new byte[length];
		for (int k = 0, done = 0; done < length; k++) {
			int head = k == 0 ? 10 : 3;
			int n = Math.min(blockSize, length - done);
			byte[] frame = k == 0 ? Arrays.copyOf(header, head + n + 3) : new byte[head + n + 3];
			if (!readFully(link, frame, k == 0 ? 10 : 0) || frame[0] != 2 || (((frame[head - 2] & 0xFF) << 8) | (frame[head - 1] & 0xFF)) != k
					|| !HexCodec.verifyCrc(frame, frame.length - 2, ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF))) {
				return null;
			}
			System.arraycopy(frame, head, data, done, n);
			done += n;
			link.send(new byte[] { 0x06 }, 1);
		}
		return data;
	}

	/** Fills buffer from offset with what the link brings within 3.5 s a read. */
	private static boolean readFully(SocketLink link, byte[] buffer, int offset) {
		while (offset < buffer.length) {
			int n = link.receive(buffer, offset, buffer.length - offset, 3500, false);
			if (n <= 0) {
				return false;
			}
			offset += n;
		}
		return true;
	}

	/** Sends a prompt and waits for the POS's EftResponse to it; null on timeout or PosAbort. */
	private NepMessage ask(SocketLink link, NspProtocol nsp, NepMessage prompt, int timeoutMs) {
		return send(nsp, prompt) > 0 ? await(link, nsp, "EftResponse", prompt.getField("MESSAGE_TYPE"), timeoutMs) : null;
	}

	/** Waits for the POS's message named name of type type; null on timeout or PosAbort. */
	private NepMessage await(SocketLink link, NspProtocol nsp, String name, String type, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		for (long left; (left = end - System.currentTimeMillis()) > 0 && !link.closed; ) {
			NepMessage answer = read(link, nsp, (int) left);
			if (answer == null || refuseWhileBusy(nsp, answer)) {
				continue;
			}
			if ("PosAbort".equals(answer.getField("MESSAGE_NAME"))) {
				return null;
			}
			if (name.equals(answer.getField("MESSAGE_NAME")) && type.equals(answer.getField("MESSAGE_TYPE"))) {
				return answer;
			}
		}
		return null;
	}

	/** A request that comes while a transaction runs is not taken: its PosStatus says so. */
	private static boolean refuseWhileBusy(NspProtocol nsp, NepMessage incoming) {
		if (!"PosRequest".equals(incoming.getField("MESSAGE_NAME"))) {
			return false;
		}
		NepMessage status = message("PosStatus", incoming.getField("MESSAGE_TYPE"), incoming);
		status.setField("GLOBAL_STATUS", REFUSED);
		send(nsp, status);
		return true;
	}

	private synchronized boolean supported(String alpha, String code, String fraction) {
		for (String[] currency : currencies) {
			if (currency[0].equals(alpha) && currency[1].equals(code) && currency[2].equals(fraction)) {
				return true;
			}
		}
		return false;
	}

	private static String formatAmount(long amount, int fraction) {
		return fraction == 0 ? Long.toString(amount) : new java.math.BigDecimal(amount).movePointLeft(fraction).toPlainString().replace('.', ',');
	}

	/** A message named name of type type, carrying the request's MESSAGE_ID. */
	private static NepMessage message(String name, String type, NepMessage request) {
		NepMessage message = new NepMessage();
		message.setField("MESSAGE_NAME", name);
		message.setField("MESSAGE_TYPE", type != null ? type : "");
		String id = request.getField("MESSAGE_ID");
		if (id != null) {
			message.setField("MESSAGE_ID", id);
		}
		return message;
	}

	private static void setStatus(NepMessage response, String status, ExtendedResult... results) {
		response.setField("GLOBAL_STATUS", status);
		for (ExtendedResult result : results) {
			response.setField("EXTENDED_RESULT", Integer.toString(result.getCode()));
		}
	}

	private static int send(NspProtocol nsp, NepMessage message) {
		return nsp.send(message.data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The next message, or null when none came within waitMs. The link is watched before NSP reads,
	 * because an NSP read that times out answers with a NAK.
	 */
	private NepMessage read(SocketLink link, NspProtocol nsp, int waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		while (!link.hasData(50)) {
			if (stopped || link.closed || System.currentTimeMillis() >= end) {
				return null;
			}
		}
		byte[] data = nsp.receive(3500);
		if (data == null) {
			return null;
		}
		NepMessage message = new NepMessage();
		message.data = new String(data, StandardCharsets.ISO_8859_1);
		return message;
	}
}
