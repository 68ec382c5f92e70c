/*
 * Covers three dialogs of the query flow. In the sub-query dialog, a refused delete followed by OK
 * still gives a plain OK. In the condition design dialog, cancel must leave the condition's lines
 * unchanged. The query dialog applies the saved query named in the 缺省 file when it is initialised.
 * The line and find helpers look up condition lines by column and components by type and text. The
 * last two tests log in, and their finally blocks clear shared state: saved files, dialogs and the
 * cached Ap values.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.QuerycondInfo;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.npclient.util.Npservice_ste;

/** A named query (layout, values) saved as the default comes back when the query dialog opens. */
class SavedqueryTest {

	/**
	 * Returns the first line for the column, or null when the condition has none.
	 */
	static Querycondline line(Querycond qc, String colname) {
		for (Querycondline ql : qc)
			if (ql.getColname().equals(colname))
				return ql;
		return null;
	}

	/**
	 * Depth-first search of nested containers for the first component of the type. When text is
	 * not null, it is compared through AbstractButton, so non-button types must pass null.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText())))
				return type.cast(x);
			if (x instanceof Container) {
				T t = find((Container) x, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	void refusedDeleteLeavesALaterOkAPlainConfirm() throws Exception {
		Subqueryinfo sub = new Subqueryinfo("", Subqueryinfo.TYPE_SELFDEF, "m");
		// Swallows the warning shown when the delete is refused, so no modal box stops the test.
		InputsubqueryDlg dlg = new InputsubqueryDlg(null, "自定义查询", sub, new Querycond(), "901", "0", null) {
			public void warnMessage(String title, String msg) {
			}
		};
		try {
			// Delete is clicked on a sub-query that has not been saved; the name and SQL are
			// filled in afterwards.
			find(dlg.getContentPane(), AbstractButton.class, "删除子查询").doClick();
			find(dlg.getContentPane(), JTextField.class, null).setText("只查ping");
			find(dlg.getContentPane(), JTextArea.class, null).setText("command='ping'");
			dlg.onOk();
			assertTrue(dlg.isOk());
			// The refused delete leaves no delete flag behind for the OK.
			assertFalse(dlg.isDeleteflag());
		} finally {
			dlg.dispose();
		}
	}

	@Test
	void cancelledDesignLeavesTheConditionUnchanged() throws Exception {
		Testlogin.login();
		Npservice_ste ste = new Npservice_ste(null);
		Querycond qc = ste.getCreatedquerycond();
		CQuerycondDesignDlg dlg = new CQuerycondDesignDlg(null, "查询条件设计", ste, null, qc, new Npservice_ste(null).getCreatedquerycond());
		try {
			// Takes the first row whose show box can be changed.
			int i = 0;
			while (!dlg.rows.get(i).showBox.isEnabled())
				i++;
			Querycondline ql = qc.get(i);
			boolean show = ql.isShow();
			dlg.rows.get(i).showBox.setSelected(!show);
			dlg.moveColumn(qc.get(i).getColname(), qc.get(0).getColname());
			dlg.onCancel();
			assertEquals(show, ql.isShow());
		} finally {
			dlg.dispose();
			// Clears Aphelper's cached Ap values, since this screen loaded them.
			java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
			ap.setAccessible(true);
			ap.set(null, null);
		}
	}

	@Test
	void defaultSavedQueryIsAppliedAndChosenAgain() throws Exception {
		Testlogin.login();
		Userruninfo user = new Userruninfo();
		// A user id used only by this test.
		user.setUserid("savedquerytest");
		ClientUserManager.setCurrentUser(user);

		Npservice_ste ste = new Npservice_ste(null);
		CQueryDialog dlg = new CQueryDialog(null, "查询条件", ste);
		dlg.setModelbase(ste);
		dlg.setOpid("901");
		// The directory where op 901's saved queries are kept.
		File dir = dlg.querydir();
		Querycond qc = ste.getCreatedquerycond();
		line(qc, "command").setValue("ping");
		line(qc, "command").getCbUse().setSelected(true);
		line(qc, "prodname").setShow(false);
		// Saves "查ping" with command set to ping and in use, and prodname hidden.
		new QuerycondInfo(qc, "查ping").writeGson(new File(dir, "查ping.properties"));
		// The 缺省 file holds the name of the default saved query, in UTF-8.
		Files.write(new File(dir, "缺省").toPath(), "查ping".getBytes("UTF-8"));
		try {
			// A condition from a new screen, so any values seen come from the saved query.
			Querycond fresh = new Npservice_ste(null).getCreatedquerycond();
			dlg.initControl(fresh);
			Querycondline cmd = line(dlg.getQuerycond(), "command");
			assertEquals("ping", cmd.getValue());
			assertTrue(cmd.getCbUse().isSelected());
			assertFalse(line(dlg.getQuerycond(), "prodname").isShow());
			// The applied value also reaches the where text.
			assertTrue(dlg.getQuerycond().getWheres().contains("ping"), dlg.getQuerycond().getWheres());
			// A name with no saved file is refused with false.
			assertFalse(dlg.applySavedquery("没有"));
		} finally {
			// Removes the saved files and the directory so that no default is left for later runs.
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			dlg.dispose();
			// the screens here loaded the Ap values once for the run; the next test class loads its own
			java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
			ap.setAccessible(true);
			ap.set(null, null);
		}
	}
}
