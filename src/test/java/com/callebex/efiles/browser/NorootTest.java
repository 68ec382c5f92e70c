package com.callebex.efiles.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.server.Testlogin;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Op 1006 for a user without rights on the archive root: the one message, and the frame is built without an error after it. */
class NorootTest {
	static Vector<String> messages = new Vector<String>();

	@Test
	void noRootRightsGiveOneMessage() throws Exception {
		Testlogin.login();
		Userruninfo admin = ClientUserManager.getCurrentUser();
		ClientUserManager.setCurrentUser(EfilesauthTest.user("77", "75"));
		try {
			new BrowserFrame() {
				public void errorMessage(String title, String msg) {
					messages.add(msg);
				}
			}.dispose();
		} finally {
			ClientUserManager.setCurrentUser(admin);
		}
		assertEquals(1, messages.size(), messages.toString());
		assertTrue(messages.get(0).contains("没有根目录访问授权"));
	}
}
