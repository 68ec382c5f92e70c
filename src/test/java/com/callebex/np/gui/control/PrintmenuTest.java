/*
 * Opens the op 1013 frame once and captures its print menu as "text=action;" items before any test
 * changes it. groupsAndHotkeys rebuilds the menu, so menuOfTheOpsPlans compares the captured
 * string and passes in either order. The class also checks hotkey parsing, grouped menu items and
 * the key bindings on the root panel.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.anyprint.PrintplanTest;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npclient.benchmark.Tsadocdtl_frame;
import com.callebex.npx.ste.PrintapHelper;
import com.callebex.npx.ste.Printplanhotkey;

/**
 * The print menu of a screen: the plans of its op, and the Ap hotkeys and groups of CMasterModelA
 * ("GROUPPRINT_A‖B" under the group's name, the hotkey of its first plan).
 */
@Timeout(120)
class PrintmenuTest {
	/**
	 * Static so that the static setup can fill it and every test can share it.
	 */
	static CMasterModel master;
	static String opmenu;

	@BeforeAll
	static void open() throws Exception {
		PrintplanTest.login();
		Tsadocdtl_frame frame = new Tsadocdtl_frame();
		frame.setOpid("1013");
		frame.pack();
		master = frame.getCreatedMdemodel().getMasterModel();
		// Captured now because groupsAndHotkeys replaces the menu items.
		opmenu = menu();
	}

	@AfterAll
	static void resetApvalues() throws Exception {
		// the screen loaded the Ap values, which a client loads once; let the next test class load its own
		java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		ap.set(null, null);
	}

	static String menu() {
		// Assumes the toolbar is the root panel's first component.
		CStetoolbar tb = (CStetoolbar) master.getRootpanel().getComponent(0);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tb.printmenu.getComponentCount(); i++) {
			JMenuItem mi = (JMenuItem) tb.printmenu.getComponent(i);
			sb.append(mi.getText()).append("=").append(mi.getActionCommand()).append(";");
		}
		return sb.toString();
	}

	@Test
	void menuOfTheOpsPlans() {
		assertEquals("销售总单    (SHIFT预览/Control设置)=DOCPRINT_销售总单;销售细单    (SHIFT预览/Control设置)=DOCPRINT_销售细单;", opmenu);
	}

	@Test
	void groupsAndHotkeys() {
		// Entries are split on ‖ and each one is name:modifier:key. B has no key, so only A and C
		// give hotkeys, and the second is C with f5.
		Vector<Printplanhotkey> keys = PrintapHelper.getPrinthotkeys("A:alt:p‖B‖C:ctrl:f5", new Vector<Printplanhotkey>());
		assertEquals(2, keys.size());
		assertEquals("f5", keys.get(1).getKey());
		// Plans go into the named group 单据 as one item, with the action GROUPPRINT_A‖B and the
		// hotkey of A. C, under 无分组, shows under its own name with its own key.
		master.buildDocPrintmenu("A,B,C", "A:alt:p‖C:ctrl:f5", "单据:A‖B", "无分组:C");
		assertEquals("单据 ALT+P (SHIFT预览/Control设置)=GROUPPRINT_A‖B;C CTRL+F5 (SHIFT预览/Control设置)=GROUPPRINT_C;", menu());
		JPanel p = master.getRootpanel();
		// The key bindings point at the single plan's DOCPRINT action, not at the group's action.
		assertEquals("DOCPRINT_A", p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.get(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK)));
		assertEquals("DOCPRINT_C", p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.get(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.CTRL_DOWN_MASK)));
	}
}
