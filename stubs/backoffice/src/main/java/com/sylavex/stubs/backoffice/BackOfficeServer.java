/*
 * Stand-in for the back-office web service (the "nepweb" SOAP server) that NepWebClient calls.
 * It is not the real server: a small replacement on 127.0.0.1 that reads the XPDE requests with
 * the project's own model classes and computes each answer from its data file
 * (backoffice.txt) and its own state (passwords, tokens, recorded transactions, outbox).
 * Start by hand: java ... com.sylavex.stubs.backoffice.BackOfficeServer [port] [data file]
 */
package com.sylavex.stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterValue;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataResponse;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.stubs.terminal.PaymentTerminal;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

public final class BackOfficeServer {

	private static final String NAMESPACE = "http://www.sylavex.com/nepweb/schemas";
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	static final class Merchant {
		String id, brand, label;
		int currency;
		long minAmount, maxAmount, typeMask;
		boolean contactless, chip;
		final Map<String, String> stores = new LinkedHashMap<>();
		final List<String[]> schemes = new ArrayList<>();
		final Map<String, String> properties = new LinkedHashMap<>();
	}

	static final class Account {
		String merchant, login, password, email;
		int accessLevel;
		boolean locked;
	}

	static final class Terminal {
		String id, model, merchant;
		boolean active;
		int posNumber;
	}

	final Map<String, Merchant> merchants = new LinkedHashMap<>();
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Terminal> terminals = new HashMap<>();
	final List<String[]> currencies = new ArrayList<>();
	private final List<String[]> tables = new ArrayList<>();
	private String forbiddenProducts = "";
	/** Recorded transactions, one field map each (the View_Transaction columns plus merchant and session). */
	final List<Map<String, String>> transactions = new ArrayList<>();
	private final Map<String, Account> tokens = new HashMap<>();
	/** Device id of the terminal each token's login came from. */
	final Map<String, String> tokenTerminals = new HashMap<>();
	private final List<String> outbox = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final Persister persister = new Persister(new PaymentTerminal.EnumText());
	private HttpServer server;
	private final Payments payments = new Payments(this);

	public BackOfficeServer(InputStream data) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		for (String line; (line = reader.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "merchant":
				Merchant m = new Merchant();
				m.id = f[1];
				m.brand = f[2];
				m.label = f[3];
				m.currency = Integer.parseInt(f[4]);
				m.minAmount = Long.parseLong(f[5]);
				m.maxAmount = Long.parseLong(f[6]);
				m.typeMask = Long.parseLong(f[7]);
				m.contactless = "1".equals(f[8]);
				m.chip = "1".equals(f[9]);
				merchants.put(m.id, m);
				break;
			case "store":
				merchants.get(f[1]).stores.put(f[2], f[3]);
				break;
			case "user":
				Account a = new Account();
				a.merchant = f[1];
				a.login = f[2];
				a.password = f[3];
				a.accessLevel = Integer.parseInt(f[4]);
				a.email = f[5];
				a.locked = "1".equals(f[6]);
				accounts.add(a);
				break;
			case "terminal":
				Terminal t = new Terminal();
				t.id = f[1];
				t.model = f[2];
				t.merchant = f[3];
				t.active = "1".equals(f[4]);
				t.posNumber = Integer.parseInt(f[5]);
				terminals.put(t.id, t);
				break;
			case "currency":
				currencies.add(new String[] { f[1], f[2], f[3] });
				break;
			case "scheme":
				merchants.get(f[1]).schemes.add(new String[] { f[2], f[3] });
				break;
			case "property":
				merchants.get(f[1]).properties.put(f[2], f[3]);
				break;
			case "table":
				tables.add(new String[] { f[1], f[2], f[3], f[4] });
				break;
			case "forbidden":
				forbiddenProducts = f[1];
				break;
			case "transaction":
				long time = now - Long.parseLong(f[10]) * 60000L;
				record(f[1], f[2], f[3], Long.parseLong(f[4]), f[5], f[6], f[7], f[8], f[9], time, f[11]);
				break;
			default:
				throw new IOException("Unknown record: " + line);
			}
		}
	}

	/** Loads the data file shipped with the stand-in. */
	public static BackOfficeServer withDefaultData() throws IOException {
		try (InputStream in = BackOfficeServer.class.getResourceAsStream("backoffice.txt")) {
			return new BackOfficeServer(in);
		}
	}

	/** Listens on 127.0.0.1 (port 0 picks a free one) and returns the URL to give the client. */
	public synchronized String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The payment messages' state: a test or example tells it a QR code was paid. */
	public Payments payments() {
		return payments;
	}

	/** Mails and SMS the server has sent, oldest first, as "channel;to;text". */
	public synchronized List<String> outbox() {
		return new ArrayList<>(outbox);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		BackOfficeServer backOffice;
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				backOffice = new BackOfficeServer(in);
			}
		} else {
			backOffice = withDefaultData();
		}
		System.out.println("Back-office stand-in at " + backOffice.start(port));
	}

	// ---- SOAP ----

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = 200;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(in);
			NodeList parameter = document.getElementsByTagNameNS("*", "xmlRequest");
			if (parameter.getLength() == 0) {
				throw new IOException("no xmlRequest parameter (the stand-in does not take xmlZLARequest)");
			}
			XPDERequest request = persister.read(XPDERequest.class, parameter.item(0).getTextContent(), false);
			StringWriter xml = new StringWriter();
			XPDEResponse response;
			synchronized (this) {
				response = dispatch(request);
			}
			persister.write(response, xml);
			reply = envelope("<XmlRequestResponse xmlns=\"" + NAMESPACE + "\"><xmlResponse>"
					+ escape(xml.toString()) + "</xmlResponse></XmlRequestResponse>");
		} catch (Exception e) {
			status = 500;
			reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ escape(String.valueOf(e)) + "</faultstring></soap:Fault>");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	// ---- XPDE ----

	private XPDEResponse dispatch(XPDERequest request) throws Exception {
		MessageHeader in = request.messageHeader;
		TransactionData data = request.requestBody.transactionDataList == null
				|| request.requestBody.transactionDataList.isEmpty() ? new TransactionData()
						: request.requestBody.transactionDataList.get(0);
		XPDEResponse response = new XPDEResponse();
		response.messageHeader = new MessageHeader();
		response.messageHeader.protocolVersion = in.protocolVersion;
		response.messageHeader.protocolMode = in.protocolMode;
		response.messageHeader.messageType = in.messageType;
		response.messageHeader.subMessageType = in.subMessageType;
		response.messageHeader.serviceSequenceNumber = in.serviceSequenceNumber;
		response.messageHeader.merchantIdentifier = in.merchantIdentifier;
		response.responseBody = new ResponseBody();
		String sub = in.subMessageType == null ? "" : in.subMessageType;
		switch (in.messageType) {
		case "Login":
			if (sub.equals("Reset")) {
				resetPassword(data, response);
			} else if (sub.equals("Change")) {
				changePassword(data, response);
			} else {
				login(in, data, response);
			}
			break;
		case "GetData":
			getData(request.requestBody.getDataRequest, data, response);
			break;
		case "Reprint":
			reprint(data, response);
			break;
		case "ReprintLastTrs":
			reprintLast(in, data, response);
			break;
		case "Report":
			report(sub, data, response);
			break;
		case "ClosingPayment":
			closeReservation(in, data, response);
			break;
		default:
			if (!payments.handle(in, data, response)) {
				status(response, "Error");
			}
		}
		return response;
	}

	static void status(XPDEResponse response, String result, int... codes) {
		Status status = new Status();
		status.result = result;
		for (int code : codes) {
			status.extendedResultList.add(Integer.toString(code));
		}
		response.responseBody.globalStatus = status;
	}

	private static TransactionData reply(XPDEResponse response) {
		TransactionData data = new TransactionData();
		response.responseBody.transactionDataList.add(data);
		return data;
	}

	private Account account(String merchant, String login) {
		for (Account a : accounts) {
			if (a.login.equals(login) && (merchant == null || a.merchant.equals(merchant))) {
				return a;
			}
		}
		return null;
	}

	Account byToken(TransactionData data) {
		return data.user == null || data.user.token == null ? null : tokens.get(data.user.token);
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private void login(MessageHeader in, TransactionData data, XPDEResponse response) {
		Context context = data.context == null ? new Context() : data.context;
		String merchantId = !empty(in.merchantIdentifier) && !"KERNEL".equals(in.merchantIdentifier)
				? in.merchantIdentifier : context.merchantIdentifier;
		if (empty(merchantId) && data.user != null) {
			Account a = account(null, data.user.uid);
			merchantId = a == null ? null : a.merchant;
		}
		Merchant merchant = empty(merchantId) ? null : merchants.get(merchantId);
		if (merchant == null) {
			status(response, "Refused", 7);
			return;
		}
		response.messageHeader.merchantIdentifier = merchant.id;
		Account account = data.user == null ? null : account(merchant.id, data.user.uid);
		if (account == null) {
			status(response, "Refused", 64);
			return;
		}
		if (account.locked) {
			status(response, "Refused", 61);
			return;
		}
		if (!empty(data.user.passwd)) {
			if (!data.user.passwd.equals(account.password)) {
				status(response, "Refused", 60);
				return;
			}
		} else if (empty(data.user.token) || tokens.get(data.user.token) != account) {
			status(response, "Refused", 66);
			return;
		}
		Map<Integer, byte[]> tags = Tlv.parse(data.appTags);
		Terminal terminal = null;
		if (tags.containsKey(0xFFE358)) {
			Map<Integer, byte[]> device = Tlv.parse(tags.get(0xFFE358));
			String deviceId = Tlv.text(device.get(0xDFE360));
			terminal = terminals.get(deviceId);
			if (terminal == null || !terminal.merchant.equals(merchant.id)) {
				status(response, "Refused", 70);
				return;
			}
			if (!terminal.model.equals(Tlv.text(device.get(0xDFE359)))) {
				status(response, "Refused", 71);
				return;
			}
			if (!terminal.active) {
				status(response, "Refused", 72);
				return;
			}
		}
		TransactionData out = reply(response);
		out.context = new Context();
		out.context.merchantIdentifier = merchant.id;
		out.context.posNumber = terminal != null ? BigDecimal.valueOf(terminal.posNumber) : context.posNumber;
		String store = context.storeIdentifier;
		if (empty(store) && merchant.stores.size() == 1) {
			store = merchant.stores.keySet().iterator().next();
		}
		Tlv appTags = new Tlv();
		if (empty(store)) {
			// Several stores and none chosen: the client logs in again once per store listed.
			out.context.storeIdentifier = "";
			for (Map.Entry<String, String> s : merchant.stores.entrySet()) {
				appTags.add(0xFFE377, new Tlv().ascii(0xDFE378, s.getKey()).ascii(0xDFE379, s.getValue()));
			}
			out.appTags = appTags.hex();
			status(response, "Refused", merchant.stores.isEmpty() ? 81 : 80);
			return;
		}
		if (!merchant.stores.containsKey(store)) {
			out.context.storeIdentifier = store;
			status(response, "Refused", 80);
			return;
		}
		out.context.storeIdentifier = store;
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, account);
		if (terminal != null) {
			tokenTerminals.put(token, terminal.id);
		}
		out.user = new User();
		out.user.uid = account.login;
		out.user.token = token;
		out.transactionIdentifierData = new TransactionIdentifierData();
		out.transactionIdentifierData.paymentTransactionIdentifier = new SystemTransactionIdentifier();
		out.transactionIdentifierData.paymentTransactionIdentifier.transactionLocalTime = format(System.currentTimeMillis());

		appTags.bool(0xDFE18103, merchant.contactless).bool(0xDFE18105, merchant.chip)
				.bcd(0xDFE28150, merchant.typeMask).bcd(0xDFE28156, merchant.maxAmount)
				.bcd(0xDFE28157, merchant.minAmount).bcd(0xDFE2815D, merchant.currency)
				.ascii(0xDFE3810F, merchant.stores.get(store));
		Tlv flags = new Tlv();
		for (Map.Entry<String, String> p : merchant.properties.entrySet()) {
			flags.add(0xFFE08126, new Tlv().ascii(0xDFE38127, p.getKey()).ascii(0xDFE38128, p.getValue()));
		}
		appTags.add(0xFFE0812B, flags);
		for (String[] scheme : merchant.schemes) {
			Tlv s = new Tlv().ascii(0xDFE38143, scheme[0]);
			if (!scheme[1].isEmpty()) {
				s.ascii(0xDFE38142, scheme[1]);
			}
			appTags.add(0xFFE08141, s);
		}
		for (Map.Entry<String, String> s : merchant.stores.entrySet()) {
			appTags.add(0xFFE377, new Tlv().ascii(0xDFE378, s.getKey()).ascii(0xDFE379, s.getValue()));
		}
		out.appTags = appTags.hex();
		out.parameterFileList = parameterFiles(data);

		List<Map<String, String>> rows = new ArrayList<>();
		rows.add(row("1", "U", "2", "AccessLevel", "3", Integer.toString(account.accessLevel)));
		for (Map.Entry<String, String> s : merchant.stores.entrySet()) {
			rows.add(row("1", "S", "2", s.getKey(), "3", s.getValue()));
		}
		rows.add(row("1", "M", "2", merchant.id, "3", merchant.label));
		response.responseBody.getDataResponse = rows(rows);
		status(response, "Success");
	}

	/** The tables whose checksum differs from the header the terminal holds, or all when it holds none. */
	private List<ParameterFile> parameterFiles(TransactionData data) {
		Map<String, String> held = new HashMap<>();
		if (data.parameterFileList != null) {
			for (ParameterFile p : data.parameterFileList) {
				if (p.headerParameterFile != null) {
					held.put(p.headerParameterFile.tableName, p.headerParameterFile.checksum);
				}
			}
		}
		List<ParameterFile> files = new ArrayList<>();
		for (String[] t : tables) {
			addFile(files, held, t[0], new Tlv().hexValue(0xDFE375, t[3]).ascii(0xDFE376, t[2])
					.bcd(0xDFE27A, Long.parseLong(t[1])).hex());
		}
		StringBuilder all = new StringBuilder();
		List<String> entries = new ArrayList<>();
		for (String[] c : currencies) {
			String entry = new Tlv().ascii(0xDFE34B, c[0]).bcd(0xDFE24A, Long.parseLong(c[1]))
					.bcd(0xDFE229, Long.parseLong(c[2])).hex();
			entries.add(entry);
			all.append(entry);
		}
		ParameterFile currency = addFile(files, held, "Currency", all.toString());
		if (currency != null) {
			currency.appTagsList = entries;
		}
		addFile(files, held, "ForbiddenProducts", forbiddenProducts);
		return files;
	}

	private static ParameterFile addFile(List<ParameterFile> files, Map<String, String> held, String name, String content) {
		CRC32 crc = new CRC32();
		crc.update(content.getBytes(StandardCharsets.UTF_8));
		String checksum = String.format("%08X", crc.getValue());
		if (checksum.equals(held.get(name))) {
			return null;
		}
		ParameterFile file = new ParameterFile();
		file.headerParameterFile = new HeaderParameterFile();
		file.headerParameterFile.tableName = name;
		file.headerParameterFile.checksum = checksum;
		file.headerParameterFile.creationTimestamp = format(System.currentTimeMillis());
		file.appTagsList.add(content);
		files.add(file);
		return file;
	}

	private void resetPassword(TransactionData data, XPDEResponse response) {
		Account account = data.user == null ? null : account(null, data.user.uid);
		if (account == null) {
			status(response, "Refused", 64);
			return;
		}
		account.password = Long.toString(100000 + random.nextInt(900000));
		outbox.add("mail;" + account.email + ";Mot de passe temporaire: " + account.password);
		status(response, "Success");
	}

	private void changePassword(TransactionData data, XPDEResponse response) {
		Account account = data.user == null ? null : account(null, data.user.uid);
		TransactionData out = reply(response);
		out.user = new User();
		out.user.propertyList = new ArrayList<>();
		String newPassword = null;
		if (data.user != null && data.user.propertyList != null) {
			for (Property p : data.user.propertyList) {
				if ("password".equals(p.key)) {
					newPassword = p.value;
				}
			}
		}
		Property info = new Property();
		info.key = "info";
		out.user.propertyList.add(info);
		if (account == null || !account.password.equals(data.user.passwd) || empty(newPassword)) {
			info.value = "Mot de passe non modifié";
			status(response, "Refused", account == null ? 64 : 60);
			return;
		}
		account.password = newPassword;
		out.user.uid = account.login;
		info.value = "Mot de passe modifié";
		status(response, "Success");
	}

	// ---- views ----

	private void getData(GetDataRequest request, TransactionData data, XPDEResponse response) {
		List<Map<String, String>> all = new ArrayList<>();
		if ("View_Merchant".equalsIgnoreCase(request.viewName)) {
			for (Merchant m : merchants.values()) {
				Map<String, String> r = row("merchantIdentifier", m.id, "brandLabel", m.brand, "merchantLabel", m.label);
				r.put("idMerchant", m.id);
				all.add(r);
			}
		} else {
			Account account = byToken(data);
			if (account == null) {
				status(response, "Refused", 66);
				return;
			}
			if ("View_Transaction".equalsIgnoreCase(request.viewName)) {
				for (Map<String, String> t : transactions) {
					if (t.get("merchant").equals(account.merchant)) {
						all.add(t);
					}
				}
			} else if ("View_Session".equalsIgnoreCase(request.viewName)) {
				all = sessions(account.merchant);
				if (data.context != null && !empty(data.context.applicationIdentifier)) {
					all.removeIf(s -> !data.context.applicationIdentifier.equals(s.get("applicationIdentifier")));
				}
			} else {
				status(response, "Error");
				return;
			}
		}
		List<Map<String, String>> selected = new ArrayList<>(all);
		if (request.filterData != null) {
			for (FilterValue filter : request.filterData.filterValueList) {
				for (RowField field : filter.fieldList) {
					String condition = filter.condition.toString().trim();
					if (field.val == null && !condition.endsWith("Order")) {
						status(response, "Error");
						return;
					}
					if (condition.equals("equals")) {
						selected.removeIf(r -> !field.val.equals(r.get(field.id)));
					} else if (condition.equals("greaterOrEqual")) {
						selected.removeIf(r -> r.get(field.id) == null
								|| Long.parseLong(r.get(field.id)) < Long.parseLong(field.val));
					} else if (condition.equals("descOrder") || condition.equals("ascOrder")) {
						Comparator<Map<String, String>> order = Comparator.comparing(r -> Long.parseLong(r.get(field.id)));
						selected.sort(condition.equals("descOrder") ? order.reversed() : order);
					}
				}
			}
		}
		int start = request.startRecordNumber == null ? 0 : Math.min(request.startRecordNumber, selected.size());
		int end = request.maxRecords == null ? selected.size() : Math.min(selected.size(), start + request.maxRecords);
		response.responseBody.getDataResponse = rows(selected.subList(start, end));
		status(response, "Success");
	}

	private List<Map<String, String>> sessions(String merchant) {
		Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
		for (Map<String, String> t : transactions) {
			if (!t.get("merchant").equals(merchant)) {
				continue;
			}
			String key = t.get("session") + "-" + t.get("terminal");
			Map<String, String> s = sessions.get(key);
			if (s == null) {
				s = row("sessionNumber", t.get("session"), "applicationIdentifier", t.get("terminal"),
						"sessionAppliLocalTime", t.get("transactionAppliLocalTime"),
						"sessionSystemGMTTimeMS", t.get("transactionSystemGMTTimeMS"), "status", "OPEN");
				for (String type : new String[] { "Debit", "ReversalDebit", "Refund", "CLOSING_PAYMENT" }) {
					s.put("nb" + type, "0");
					s.put("totalAmount" + type, "0");
				}
				sessions.put(key, s);
			}
			if (!"ACCEPTED".equals(t.get("transactionStatus"))) {
				continue;
			}
			String type = t.get("transactionType");
			String column = type.equals("DEBIT") ? "Debit" : type.equals("REVERSAL_DEBIT") ? "ReversalDebit"
					: type.equals("REFUND") ? "Refund" : type.equals("CLOSING_PAYMENT") ? "CLOSING_PAYMENT" : null;
			if (column != null) {
				s.put("nb" + column, Integer.toString(Integer.parseInt(s.get("nb" + column)) + 1));
				s.put("totalAmount" + column, Long.toString(Long.parseLong(s.get("totalAmount" + column))
						+ Long.parseLong(t.get("transactionAmount"))));
			}
		}
		Map<String, String> latest = new HashMap<>();
		for (Map<String, String> s : sessions.values()) {
			String terminal = s.get("applicationIdentifier");
			if (!latest.containsKey(terminal) || Long.parseLong(s.get("sessionNumber")) > Long.parseLong(latest.get(terminal))) {
				latest.put(terminal, s.get("sessionNumber"));
			}
		}
		for (Map<String, String> s : sessions.values()) {
			if (!s.get("sessionNumber").equals(latest.get(s.get("applicationIdentifier")))) {
				s.put("status", "CLOSED");
			}
		}
		return new ArrayList<>(sessions.values());
	}

	private static Map<String, String> row(String... idsAndValues) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			r.put(idsAndValues[i], idsAndValues[i + 1]);
		}
		return r;
	}

	private static GetDataResponse rows(List<Map<String, String>> rows) {
		GetDataResponse view = new GetDataResponse();
		setPrivate(view, "header", new GetDataHeader());
		view.body = new GetDataBody();
		for (Map<String, String> r : rows) {
			Row row = new Row();
			for (Map.Entry<String, String> e : r.entrySet()) {
				RowField field = new RowField();
				field.id = e.getKey();
				field.val = e.getValue();
				row.fieldList.add(field);
			}
			view.body.rowList.add(row);
		}
		return view;
	}

	/** GetDataResponse.header and PrintOutput.ticket have no setter in the model. */
	private static void setPrivate(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- transactions, tickets and reports ----

	void record(String merchant, String id, String type, long amount, String currency, String status,
			String login, String scheme, String terminal, long time, String session) {
		int fraction = 2;
		for (String[] c : currencies) {
			if (c[0].equals(currency)) {
				fraction = Integer.parseInt(c[1]);
			}
		}
		transactions.add(row("merchant", merchant, "merchantTransactionIdentifier", id, "transactionType", type,
				"transactionAmountFormated", BigDecimal.valueOf(amount, fraction).toPlainString() + " " + currency,
				"transactionStatus", status, "transactionAppliLocalTime", format(time), "login", login,
				"scheme", scheme, "terminal", terminal, "realisationMode", "ONLINE", "transactionUploadStatus", "UPLOADED",
				"transactionAmount", Long.toString(amount), "transactionCurrencyAlpha", currency,
				"transactionSystemGMTTimeMS", Long.toString(time), "session", session));
	}

	private void reprint(TransactionData data, XPDEResponse response) {
		Account account = byToken(data);
		if (account == null) {
			status(response, "Refused", 66);
			return;
		}
		TransactionIdentifierData ids = data.transactionIdentifierData;
		String id = ids == null || ids.merchantTransactionIdentifier == null ? null
				: ids.merchantTransactionIdentifier.transactionIdentifier;
		String time = ids == null || ids.paymentTransactionIdentifier == null ? null
				: ids.paymentTransactionIdentifier.transactionLocalTime;
		for (Map<String, String> t : transactions) {
			if (t.get("merchant").equals(account.merchant) && t.get("merchantTransactionIdentifier").equals(id)
					&& (empty(time) || t.get("transactionAppliLocalTime").equals(time))) {
				tickets(t, data, reply(response));
				status(response, "Success");
				return;
			}
		}
		status(response, "Refused");
	}

	/** The last transaction of the user, or without a user of the terminal at the POS number given. */
	/** Settles a recorded, still open reservation for at most its amount; the closing is recorded. */
	private void closeReservation(MessageHeader in, TransactionData data, XPDEResponse response) {
		Account account = byToken(data);
		String merchant = account != null ? account.merchant : in.merchantIdentifier;
		String reference = data.retrievalReferenceData == null ? null : data.retrievalReferenceData.reservationReference;
		long amount = data.transactionAmount == null || data.transactionAmount.amount == null ? -1
				: data.transactionAmount.amount.longValue();
		TransactionData out = reply(response);
		long next = 0;
		Map<String, String> reservation = null;
		for (Map<String, String> t : transactions) {
			next = Math.max(next, Long.parseLong(t.get("merchantTransactionIdentifier").replaceAll("\\D", "0")) + 1);
			if (t.get("merchant").equals(merchant) && "INITIAL_RESERVATION".equals(t.get("transactionType"))
					&& t.get("merchantTransactionIdentifier").equals(reference) && !t.containsKey("closed")) {
				reservation = t;
			}
		}
		if (reservation == null || amount < 0 || amount > Long.parseLong(reservation.get("transactionAmount"))) {
			out.appTags = new Tlv().bcd(0xDFE219, 2).hex();
			status(response, "Refused");
			return;
		}
		reservation.put("closed", "1");
		record(merchant, Long.toString(next), "CLOSING_PAYMENT", amount, reservation.get("transactionCurrencyAlpha"),
				"ACCEPTED", reservation.get("login"), reservation.get("scheme"), reservation.get("terminal"),
				System.currentTimeMillis(), reservation.get("session"));
		Map<String, String> closing = transactions.get(transactions.size() - 1);
		tickets(closing, data, out);
		Tlv tags = Tlv.fromHex(out.appTags);
		out.appTags = tags.bcd(0xDFE219, 1).ascii(0xDFE34C, closing.get("transactionAmountFormated")).hex();
		PrintOutput output = new PrintOutput();
		setPrivate(output, "ticket", Base64.getEncoder().encodeToString(
				("CLOTURE " + reference + "\n").getBytes(StandardCharsets.ISO_8859_1)));
		response.responseBody.printOutput = output;
		status(response, "Success");
	}

	private void reprintLast(MessageHeader in, TransactionData data, XPDEResponse response) {
		Account account = byToken(data);
		String merchant = account != null ? account.merchant : in.merchantIdentifier;
		String terminal = null;
		for (Terminal t : terminals.values()) {
			if (account == null && data.context != null && data.context.posNumber != null
					&& t.merchant.equals(merchant) && t.posNumber == data.context.posNumber.intValue()) {
				terminal = t.id;
			}
		}
		Map<String, String> last = null;
		for (Map<String, String> t : transactions) {
			if (t.get("merchant").equals(merchant)
					&& (account != null ? t.get("login").equals(account.login) : t.get("terminal").equals(terminal))
					&& (last == null || Long.parseLong(t.get("transactionSystemGMTTimeMS"))
							> Long.parseLong(last.get("transactionSystemGMTTimeMS")))) {
				last = t;
			}
		}
		if (last == null) {
			reply(response).appTags = new Tlv().bcd(0xDFE219, 2).hex();
			status(response, "Refused");
			return;
		}
		TransactionData out = reply(response);
		tickets(last, data, out);
		Tlv tags = Tlv.fromHex(out.appTags);
		tags.bcd(0xDFE219, "ACCEPTED".equals(last.get("transactionStatus")) ? 1 : 2)
				.ascii(0xDFE34C, last.get("transactionAmountFormated"));
		out.appTags = tags.hex();
		status(response, "Success");
	}

	/** Customer, merchant and handwritten tickets, each as the hex text of the ticket; a contact given gets a copy. */
	void tickets(Map<String, String> t, TransactionData request, TransactionData out) {
		Merchant merchant = merchants.get(t.get("merchant"));
		int width = 24;
		Map<Integer, byte[]> format = Tlv.parse(Tlv.parse(request.appTags).get(0xFFE36D));
		if (format.containsKey(0xDFE270)) {
			width = Integer.parseInt(Tlv.hexOf(format.get(0xDFE270)));
		}
		String body = line(merchant.label, width) + line(t.get("transactionAppliLocalTime"), width)
				+ line("TERMINAL " + t.get("terminal"), width) + line(t.get("transactionType"), width)
				+ line("MONTANT " + t.get("transactionAmountFormated"), width)
				+ line(t.get("transactionStatus"), width);
		String customer = line("TICKET CLIENT", width) + body;
		Tlv tags = new Tlv().ascii(0xDFE317, Tlv.hexOf(customer.getBytes(StandardCharsets.ISO_8859_1)))
				.ascii(0xDFE318, Tlv.hexOf((line("TICKET COMMERCANT", width) + body).getBytes(StandardCharsets.ISO_8859_1)))
				.ascii(0xDFE373, Tlv.hexOf((line("TICKET MANUSCRIT", width) + body).getBytes(StandardCharsets.ISO_8859_1)));
		out.appTags = tags.hex();
		notify(request, customer);
	}

	/** Sends the text to the customer's e-mail or phone when the request names one. */
	private void notify(TransactionData request, String text) {
		if (request.customer != null && request.customer.personDetails != null) {
			if (!empty(request.customer.personDetails.email)) {
				outbox.add("mail;" + request.customer.personDetails.email + ";" + text);
			} else if (!empty(request.customer.personDetails.primaryPhone)) {
				outbox.add("sms;" + request.customer.personDetails.primaryPhone + ";" + text);
			}
		}
	}

	private static String line(String text, int width) {
		return (text.length() > width ? text.substring(0, width) : text) + "\n";
	}

	private void report(String sub, TransactionData data, XPDEResponse response) {
		Account account = byToken(data);
		if (account == null) {
			status(response, "Refused", 66);
			return;
		}
		String terminal = data.context == null ? null : data.context.applicationIdentifier;
		StringBuilder ticket = new StringBuilder(sub.toUpperCase(Locale.ROOT)).append('\n');
		if (sub.equals("HardwareReport")) {
			for (Terminal t : terminals.values()) {
				if (t.merchant.equals(account.merchant)) {
					ticket.append(t.id).append(' ').append(t.model).append(t.active ? " ACTIF" : " INACTIF").append('\n');
				}
			}
		} else {
			for (Map<String, String> s : sessions(account.merchant)) {
				if ((empty(data.sessionNumber) || data.sessionNumber.equals(s.get("sessionNumber")))
						&& (empty(terminal) || terminal.equals(s.get("applicationIdentifier")))) {
					ticket.append("SESSION ").append(s.get("sessionNumber")).append(' ').append(s.get("applicationIdentifier"))
							.append("\nDEBIT ").append(s.get("nbDebit")).append(' ').append(s.get("totalAmountDebit"))
							.append("\nANNULATION ").append(s.get("nbReversalDebit")).append(' ').append(s.get("totalAmountReversalDebit"))
							.append("\nREMBOURSEMENT ").append(s.get("nbRefund")).append(' ').append(s.get("totalAmountRefund"))
							.append("\nCLOTURE ").append(s.get("nbCLOSING_PAYMENT")).append(' ').append(s.get("totalAmountCLOSING_PAYMENT"))
							.append('\n');
				}
			}
		}
		notify(data, ticket.toString());
		PrintOutput output = new PrintOutput();
		setPrivate(output, "ticket", Base64.getEncoder().encodeToString(ticket.toString().getBytes(StandardCharsets.ISO_8859_1)));
		response.responseBody.printOutput = output;
		status(response, "Success");
	}

	static String format(long time) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.ROOT).format(new Date(time));
	}

	/** BER-TLV as the client reads it: numbers as BCD digits, texts in ISO-8859-1, booleans 00/01. */
	static final class Tlv {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		static Tlv fromHex(String hex) {
			Tlv tlv = new Tlv();
			byte[] bytes = bytes(hex);
			tlv.out.write(bytes, 0, bytes.length);
			return tlv;
		}

		Tlv value(int tag, byte[] value) {
			byte[] t = bytes(Integer.toHexString(tag));
			out.write(t, 0, t.length);
			int n = value.length;
			if (n >= 256) {
				out.write(0x82);
				out.write(n >> 8);
			} else if (n >= 128) {
				out.write(0x81);
			}
			out.write(n & 0xFF);
			out.write(value, 0, n);
			return this;
		}

		Tlv ascii(int tag, String text) {
			return value(tag, text.getBytes(StandardCharsets.ISO_8859_1));
		}

		Tlv hexValue(int tag, String hex) {
			return value(tag, bytes(hex));
		}

		Tlv bcd(int tag, long number) {
			String digits = Long.toString(number);
			return value(tag, bytes(digits.length() % 2 == 1 ? "0" + digits : digits));
		}

		Tlv bool(int tag, boolean flag) {
			return value(tag, new byte[] { (byte) (flag ? 1 : 0) });
		}

		Tlv add(int tag, Tlv inner) {
			return value(tag, inner.out.toByteArray());
		}

		String hex() {
			return hexOf(out.toByteArray());
		}

		static String hexOf(byte[] data) {
			StringBuilder s = new StringBuilder();
			for (byte b : data) {
				s.append(String.format("%02X", b & 0xFF));
			}
			return s.toString();
		}

		static byte[] bytes(String hex) {
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return b;
		}

		static String text(byte[] value) {
			return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
		}

		static Map<Integer, byte[]> parse(String hex) {
			return parse(hex == null ? null : bytes(hex));
		}

		/** First level of a TLV buffer; the first occurrence of a tag wins. */
		static Map<Integer, byte[]> parse(byte[] data) {
			Map<Integer, byte[]> tags = new HashMap<>();
			int i = 0;
			while (data != null && i < data.length) {
				int tag = data[i] & 0xFF;
				if ((data[i++] & 0x1F) == 0x1F) {
					do {
						tag = (tag << 8) | (data[i] & 0xFF);
					} while ((data[i++] & 0x80) != 0);
				}
				int length = data[i++] & 0xFF;
				if (length > 0x80) {
					int count = length & 0x7F;
					length = 0;
					while (count-- > 0) {
						length = (length << 8) | (data[i++] & 0xFF);
					}
				}
				byte[] value = new byte[length];
				System.arraycopy(data, i, value, 0, length);
				i += length;
				tags.putIfAbsent(tag, value);
			}
			return tags;
		}
	}
}
