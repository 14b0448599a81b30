package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.provider.Settings;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.RecordingApp;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.standalone.controller.StandAloneClient;
import com.sylavex.stubs.backoffice.BackOfficeServer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app side of the StandAloneClient tests: the stand-in back office on loopback, a client built
 * and started as an app does it, and a callback that answers dialogs from a script and records
 * every result.
 */
public abstract class StandAloneApp extends RecordingApp {

	/** Device id of the terminal the stand-in's data registers for the Android model. */
	static final String DEVICE = "AND0001";

	protected BackOfficeServer backOffice;
	protected String url;
	protected StandAloneClient client;
	final List<UIRequest> prompts = new CopyOnWriteArrayList<UIRequest>();
	/** Answers given to KEYS_ENTRY and MENU dialogs, in order; other dialogs get "VALIDER". */
	final Deque<String> answers = new ArrayDeque<String>();
	/** The user presses abort while the store menu is shown. */
	volatile boolean abortOnMenu;

	@Before
	public void startApp() throws Exception {
		backOffice = BackOfficeServer.withDefaultData();
		url = backOffice.start(0);
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		client = new StandAloneClient(this, Logger.getLogger("app"), false, context);
		client.start();
	}

	@After
	public void stopApp() {
		client.interrupt();
		backOffice.stop();
	}

	LoginRequest loginRequest(String user, String password, String token) {
		return new LoginRequest(user, password, token, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE, (String) null, null);
	}

	/** Logs alice in under merchant M001, picking the store menu's "Gare" for the next transaction. */
	LoginResponse login() throws InterruptedException {
		LoginRequest request = loginRequest("alice", "alice-pw", null);
		request.setMerchantId("M001");
		client.login(request);
		LoginResponse response = next(LoginResponse.class);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		answers.add("Gare");
		return response;
	}

	<T> T next(Class<T> type) throws InterruptedException {
		Object result = results.poll(20, TimeUnit.SECONDS);
		assertNotNull("no callback within 20 s", result);
		return type.cast(result);
	}

	public String postUIRequest(UIRequest request) {
		prompts.add(request);
		if (abortOnMenu && request.getActionType() == ActionType.MENU) {
			client.abort();
		}
		if (request.getActionType() == ActionType.KEYS_ENTRY || request.getActionType() == ActionType.MENU) {
			return answers.poll();
		}
		return "VALIDER";
	}
}
