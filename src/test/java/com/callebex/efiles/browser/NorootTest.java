/*
 * Opens the browser as user 77 of role 75, who has no grant on the root folder. The overridden
 * errorMessage collects what the frame reports. The test expects exactly one message, about the
 * missing root grant, and no search panel in the north of the frame. The admin user is put back
 * afterwards whatever happens.
 */
package com.callebex.efiles.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.server.Testlogin;

import java.awt.BorderLayout;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Op 1006 for a user without rights on the archive root: the one message, the frame is built without an error after it, and no search panel is offered. */
class NorootTest {
	/**
	 * Filled by the overridden errorMessage while the frame is built.
	 */
	static Vector<String> messages = new Vector<String>();

	@Test
	void noRootRightsGiveOneMessage() throws Exception {
		Testlogin.login();
		Userruninfo admin = ClientUserManager.getCurrentUser();
		ClientUserManager.setCurrentUser(EfilesauthTest.user("77", "75"));
		try {
			BrowserFrame f = new BrowserFrame() {
				public void errorMessage(String title, String msg) {
					messages.add(msg);
				}
			};
			f.dispose();
			assertNull(((BorderLayout) f.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH), "search panel without a root");
		} finally {
			// Restores the logged-in admin so later tests run with their usual user.
			ClientUserManager.setCurrentUser(admin);
		}
		assertEquals(1, messages.size(), messages.toString());
		assertTrue(messages.get(0).contains("没有根目录访问授权"));
	}
}
