/*
 * Checks StandAloneClient's login, password reset and password change against BackOfficeServer.
 * Each test reads the LoginResponse and checks its status and result codes. Dialogs the client
 * showed are checked in prompts, and mail the server sent is checked in the outbox. Special marker
 * passwords select a reset or a change instead of a plain login.
 */
package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StandAloneClient's login and password flows against the stand-in back office. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneLoginTest extends StandAloneApp {

	/**
	 * Looks for a dialog whose message equals the text exactly. Indexing is safe because prompts
	 * is a CopyOnWriteArrayList the callback thread appends to.
	 */
	private boolean prompted(String text) {
		for (int i = 0; i < prompts.size(); i++) {
			if (text.equals(prompts.get(i).getMessage())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loginWithMerchantIdLogsInToEveryStore() throws Exception {
		LoginResponse response = login();

		assertNotNull(response.getToken());
		// The permanent token equals the login name here.
		assertEquals("alice", response.getPermanentToken());
		// Access level, merchant label, TIP property and currencies all come from the server's
		// default data for merchant M001.
		assertEquals(2, response.getAccessLevel());
		assertEquals("Boutique Démo", response.getMerchantLabel());
		assertEquals("1", response.getPropertyMap().get("TIP"));
		assertEquals(978, response.getCurrencyList().get(0).getNumericalCode());
		assertEquals(2, response.getCurrencyList().size());
	}

	@Test
	public void passwordResetMailsATemporaryPassword() throws Exception {
		// Without a merchant id, the server finds the account by login alone. It sets a random
		// temporary password from 100000 to 999999 and queues a mail to the account's address.
		client.login(loginRequest("alice", "__R3S3T_P@SSW0RD__", null));

		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
		List<String> outbox = backOffice.outbox();
		assertEquals(1, outbox.size());
		// Only the address is checked, because the temporary password is random.
		assertTrue(outbox.get(0).startsWith("mail;alice@example.invalid;"));
	}

	@Test
	public void passwordChangeChecksTheOldPasswordAndKeepsTheNewOne() throws Exception {
		// A wrong old password gives REFUSED here, while a wrong password on a plain login gives
		// ERROR.
		client.login(loginRequest("alice", "wrong", "__CH@NG3_P@SSW0RD__n3w-pw"));
		assertEquals(GlobalStatus.REFUSED, next(LoginResponse.class).getGlobalStatus());

		client.login(loginRequest("alice", "alice-pw", "__CH@NG3_P@SSW0RD__n3w-pw"));
		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
		// "Mot de passe modifié" is the info text the server returns on success, shown to the user
		// as a dialog.
		assertTrue(prompted("Mot de passe modifié"));

		// A full login with the new password shows the server kept it.
		LoginRequest request = loginRequest("alice", "n3w-pw", null);
		request.setMerchantId("M001");
		client.login(request);
		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
	}

	@Test
	public void wrongPasswordIsRefusedWithItsCodeAndDialog() throws Exception {
		LoginRequest request = loginRequest("alice", "wrong", null);
		request.setMerchantId("M001");
		client.login(request);

		LoginResponse response = next(LoginResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		// The server refuses a password mismatch with code 60, and the client passes that code on.
		assertEquals(Arrays.asList(60), response.getExtendedResultList());
		assertTrue(prompted("IDENTIFIANT / MOT DE PASSE INVALIDE"));
	}

	@Test
	public void unknownMerchantEndsTheLoginWithoutLoggingIn() throws Exception {
		LoginRequest request = loginRequest("alice", "alice-pw", null);
		// M999 is not a merchant in the data, so the server refuses before checking the account.
		// No token is issued.
		request.setMerchantId("M999");
		client.login(request);

		LoginResponse response = next(LoginResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(null, response.getToken());
		assertTrue(prompted("Identifiant invalide"));
	}

	@Test
	public void loginWithoutReadableServerAnswerGivesCode108() throws Exception {
		String dead;
		// Port 0 picks a free port, and the socket closes at the end of the try. The URL then most
		// likely has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			dead = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
		client.login(new LoginRequest("alice", "alice-pw", null, new String[] { dead },
				LoadBalancingAlgorithm.FIRST_ALIVE, (String) null, null));

		LoginResponse response = next(LoginResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(108), response.getExtendedResultList());
	}

	@Test
	public void passwordResetWithoutServerUrlGivesCode7() throws Exception {
		// An empty server list with the reset marker gives code 7. The empty outbox shows no mail
		// was sent.
		client.login(new LoginRequest("alice", "__R3S3T_P@SSW0RD__", null, new String[0],
				LoadBalancingAlgorithm.FIRST_ALIVE, (String) null, null));

		LoginResponse response = next(LoginResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(7), response.getExtendedResultList());
		assertTrue(backOffice.outbox().isEmpty());
	}
}
