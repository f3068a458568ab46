/*
 * Calls the API clients directly against StandInServer: it logs in, saves the token pair through
 * MyUtil, reads the user, refreshes the token, and lists cities before and after stopping the
 * server. The saved token and the one passed as an argument both matter here: getUpdateToken takes
 * no argument, while getUserSingleInfo is handed a token explicitly.
 */
package com.bratetra.sellerix.webService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratetra.sellerix.bean.AreasBean;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.util.MyUtil;
import com.draratix.AppRun;
import com.huiyinfeng.util.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The client against the server stand-in: login and its token, a refreshed token, a server that is gone. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	@Test
	public void refreshedTokenRetiresTheOldOneAndAStoppedServerGivesNull() throws Exception {
		// freshStart returns the server it started so that the test can stop it at the end.
		StandInServer server = AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		LoginInfo login = UserApiService.getInstance().userLogin("13800138000", "123456");
		assertEquals("0", login.getError_code());
		// The pair is saved as LoginAct leaves it, before any call that needs a logged-in client.
		MyUtil.saveAccessTokenAndSignature(login.getAccess_token(), login.getAccess_token_secret());
		User user = UserApiService.getInstance().getUserSingleInfo(login.getAccess_token());
		assertEquals("0", user.getError_code());

		LoginInfo fresh = ApiService.getInstance().getUpdateToken();
		assertTrue(fresh.isResult());
		// Straight after the refresh the old token is refused with 20003; the new one answers 0
		// once it has been saved as well.
		assertEquals("20003", UserApiService.getInstance().getUserSingleInfo(login.getAccess_token()).getError_code());
		MyUtil.saveAccessTokenAndSignature(fresh.getAccess_token(), fresh.getAccess_token_secret());
		assertEquals("0", UserApiService.getInstance().getUserSingleInfo(fresh.getAccess_token()).getError_code());

		AreasBean cities = ApiService.getInstance().getCityList();
		assertEquals(8, cities.getCities().size());
		// Once the server is stopped, getCityList returns null instead of throwing.
		server.stop();
		assertNull(ApiService.getInstance().getCityList());
	}
}
