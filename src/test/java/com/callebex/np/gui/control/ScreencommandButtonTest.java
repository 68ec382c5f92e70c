/*
 * Builds a single-table screen and a master/detail screen, each subclassed to record the command
 * its on_actionPerformed receives. It finds their own command buttons by text in the root panel
 * and clicks them. got is reset before each click and must equal the button's text afterwards.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.server.Testlogin;
import com.callebex.npclient.dbcpmonitor.DbcptranMde;
import com.callebex.npclient.netmoni.Netmoniste;

/**
 * A screen's own commands get toolbar buttons, and a click reaches the screen's
 * on_actionPerformed (single-table screen and master/detail screen).
 */
@Timeout(120)
class ScreencommandButtonTest {
	/**
	 * The last command received, shared by both tests.
	 */
	static String got;

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	/**
	 * Depth-first search by button text through nested containers, returning null if none matches.
	 */
	static AbstractButton find(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = find((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void steCommandButton() {
		Netmoniste ste = new Netmoniste(null, "网络监控") {
			protected int on_actionPerformed(String command) {
				got = command;
				return 0;
			}
		};
		got = null;
		AbstractButton b = find(ste.getRootpanel(), "清除全部");
		assertNotNull(b);
		// doClick runs the listeners before it returns, so got is already set.
		b.doClick();
		assertEquals("清除全部", got);
		// The screen's second command also gets a button.
		assertNotNull(find(ste.getRootpanel(), "清除选中"));
	}

	@Test
	void mdeCommandButton() {
		DbcptranMde mde = new DbcptranMde(null, "事务") {
			protected int on_actionPerformed(String command) {
				got = command;
				return 0;
			}
		};
		got = null;
		// On a master/detail screen, the buttons sit in the master model's root panel.
		AbstractButton b = find(mde.getMasterModel().getRootpanel(), "复制sql");
		assertNotNull(b);
		b.doClick();
		assertEquals("复制sql", got);
	}
}
