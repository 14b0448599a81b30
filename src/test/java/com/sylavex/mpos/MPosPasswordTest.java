/*
 * Runs three logins in a row: a reset that makes the back office mail a temporary password, a
 * change from that password to a new one, and a login with the new one.
 */
package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password reset and change, each after connecting the reader. */
@RunWith(RobolectricTestRunner.class)
public class MPosPasswordTest extends MPosApp {

	@Test(timeout = 60000)
	public void passwordResetAndChangeGoThroughTheReaderLogin() throws Exception {
		client.login(request("dave", "__R3S3T_P@SSW0RD__", null));
		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
		String sent = backOffice.outbox().get(0);
		// The temporary password is the last space-separated word of the first outbox entry.
		String temporary = sent.substring(sent.lastIndexOf(' ') + 1);

		// The third argument carries the change marker followed by the new password, n3w-pw, which
		// the next login uses.
		client.login(request("dave", temporary, "__CH@NG3_P@SSW0RD__n3w-pw"));
		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
		client.login(request("dave", "n3w-pw", null));
		assertEquals(GlobalStatus.SUCCESS, next(LoginResponse.class).getGlobalStatus());
	}
}
