/*
 * Example app: starts the stand-ins (stubs/), creates the client named by -Dclient
 * (mpos, standalone or allpos; standalone by default), logs in, pays -Damount (minor units),
 * asks for the terminal information and the transaction list, and prints every callback.
 * It runs under Robolectric, the Android host: see the README for the command.
 */
package com.sylavex.examples;

import android.content.Context;
import android.provider.Settings;

import com.sylavex.NepClientExtended;
import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.RequestFilter;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.mpos.controller.MPosClient;
import com.sylavex.standalone.controller.StandAloneClient;
import com.sylavex.stubs.backoffice.BackOfficeServer;
import com.sylavex.stubs.reader.ReaderLinks;
import com.sylavex.stubs.reader.StandInReader;
import com.sylavex.stubs.terminal.PaymentTerminal;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentExample implements UIExtendedCallback {

	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	@Test
	public void run() throws Exception {
		String choice = System.getProperty("client", "standalone");
		long amount = Long.parseLong(System.getProperty("amount", "1250"));
		Context context = RuntimeEnvironment.getApplication();
		Logger logger = Logger.getLogger("example");
		logger.setLevel(Level.parse(System.getProperty("log", "OFF")));
		// the standalone and mpos clients hand their log to the app's logger only with buffering on
		boolean bufferLog = logger.getLevel() != Level.OFF;

		// the stand-in's data, and the card reader registered for merchant M002 (one store)
		BackOfficeServer backOffice = new BackOfficeServer(new SequenceInputStream(BackOfficeServer.class.getResourceAsStream("backoffice.txt"),
				new ByteArrayInputStream("\nterminal|100010000052|SPm2|M002|1|4\n".getBytes(StandardCharsets.UTF_8))));
		String[] urls = { backOffice.start(0) };
		System.out.println("back office at " + urls[0]);
		PaymentTerminal terminal = null;
		NepClientExtended client;
		LoginRequest login;
		if ("allpos".equals(choice)) {
			// a terminal registered in the back office's data, on 127.0.0.1:8888
			terminal = new PaymentTerminal(PaymentTerminal.PORT);
			terminal.serialNumber = "DEV0001";
			terminal.model = "SPm20";
			terminal.store = "S01";
			terminal.start();
			System.out.println("payment terminal at 127.0.0.1:" + PaymentTerminal.PORT);
			client = new AllPosClient(this, logger, context, false);
			login = new LoginRequest("alice", "alice-pw", null, urls, LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "Example");
		} else if ("standalone".equals(choice)) {
			// this device's id, as the back office's data registers it
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "AND0001");
			client = new StandAloneClient(this, logger, bufferLog, context);
			client.start();
			login = new LoginRequest("alice", "alice-pw", null, urls, LoadBalancingAlgorithm.FIRST_ALIVE, (String) null, null);
		} else if ("mpos".equals(choice)) {
			// a bonded Bluetooth card reader holding a chip card; at its first login the reader takes the
			// server's parameter files and restarts, and the library waits 60 s before reconnecting
			ReaderLinks.attachBluetooth(new StandInReader("10000052", "t2.30.60").card(StandInReader.Card.chip("4970100000000154", "4912").pin("1234")),
					"SPm20-10000052");
			client = new MPosClient(this, logger, bufferLog, context, true, false);
			client.start();
			login = new LoginRequest("carol", "carol-pw", null, urls, LoadBalancingAlgorithm.FIRST_ALIVE,
					new ConnectedTerminal(Connectivity.BT, ClientType.MPOS, "SPm20-10000052"), "Example");
			login.setSilentMode(true);
		} else {
			System.out.println("unknown client " + choice + ": use mpos, standalone or allpos");
			backOffice.stop();
			return;
		}
		login.setMerchantId("mpos".equals(choice) ? "M002" : "M001");

		try {
			client.login(login);
			LoginResponse loginResponse = (LoginResponse) next();
			client.startTransaction(new TransactionRequest(TransactionType.DEBIT, amount, new Currency("EUR", 2, 978), false,
					"EX-" + System.currentTimeMillis()));
			next();
			client.getTerminalInformation();
			next();
			client.getTransactionList(new GetDataRequest(login.getUsername(), loginResponse.getToken(), urls,
					LoadBalancingAlgorithm.FIRST_ALIVE, ViewName.Transaction_View, null, new RequestFilter(1, TimePeriod.DAY, 1, 10)));
			next();
		} finally {
			client.interrupt();
			ReaderLinks.detach();
			if (terminal != null) {
				terminal.stop();
			}
			backOffice.stop();
		}
	}

	/** Waits for the next callback. */
	private Object next() throws InterruptedException {
		Object result = results.poll(120, TimeUnit.SECONDS);
		if (result == null) {
			throw new IllegalStateException("no callback within 120 s");
		}
		return result;
	}

	private void print(String callback, Object result) {
		System.out.println("<< " + callback + "\n" + result);
		results.add(result);
	}

	/** Answers as a user would: the first choice of a menu or question, a test card on the keypad. */
	public String postUIRequest(UIRequest request) {
		String message = String.valueOf(request.getMessage());
		String[] labels = request.getLabelList();
		String answer = null;
		// the request's own first label: "VALIDER" for the library's dialogs, "Valider" for a terminal's
		String first = labels != null && labels.length > 0 ? labels[0] : "VALIDER";
		if (request.getActionType() == ActionType.MENU || request.getActionType() == ActionType.QUESTION) {
			answer = first;
			for (int i = 0; labels != null && i < labels.length; i++) {
				if (labels[i].startsWith("Saisie manuelle")) {
					answer = labels[i];
					break;
				}
			}
		} else if (request.getActionType() == ActionType.KEYS_ENTRY) {
			answer = first + ";" + (message.startsWith("Date") ? "1249" : message.startsWith("Numero de carte") ? "4970100000000154" : "654321");
		}
		System.out.println(">> " + request.getActionType() + " " + message + (labels != null ? " " + Arrays.toString(labels) : "")
				+ (answer != null ? "  -> " + answer : ""));
		return answer;
	}

	public void loginEnded(LoginResponse response) {
		print("loginEnded", response);
	}

	public void transactionEnded(TransactionResponse response) {
		print("transactionEnded", response);
	}

	public void getTerminalInformationEnded(TerminalInformation information) {
		print("getTerminalInformationEnded", information);
	}

	public void fetchLocalTransactionListEnded(int transactionCount) {
		print("fetchLocalTransactionListEnded", transactionCount);
	}

	public void getTransactionListEnded(GetDataResponse response) {
		StringBuilder list = new StringBuilder(response.toString());
		if (response.getTransactionList() != null) {
			for (Transaction t : response.getTransactionList()) {
				list.append(t.getIdentifier()).append(' ').append(t.getDateTime()).append(' ').append(t.getType()).append(' ')
						.append(t.getAmountInCents()).append(' ').append(t.getStatus()).append('\n');
			}
		}
		print("getTransactionListEnded", list);
	}

	public void getTransactionEnded(GetDataResponse response) {
		print("getTransactionEnded", response);
	}

	public void getReconciliationListEnded(GetDataResponse response) {
		print("getReconciliationListEnded", response);
	}

	public void getReconciliationEnded(GetDataResponse response) {
		print("getReconciliationEnded", response);
	}

	public void sendNotificationEnded(SylavexResponse response) {
		print("sendNotificationEnded", response);
	}
}
