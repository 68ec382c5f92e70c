/*
 * Edits the one password-policy row, the one with seqid 1. After the inherited control setup,
 * initControl fetches that row remotely. If no row comes back, the model is reset to a single row
 * of defaults, with every check at 0 and checkmode at 1. Otherwise the model is bound to the
 * fetched data. tableChanged then runs in both cases, and a failure shows an error message
 * instead.
 */
package com.callebex.npclient.system;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Passwordpolicy_ste extends CSteModelAp {
	public Passwordpolicy_ste(CFrame _frame) throws HeadlessException {
		super(_frame, "密码策略");
	}

	public String getTablename() {
		return "np_password_policy";
	}

	public String getSaveCommandString() {
		return "npclient.保存密码策略";
	}

	protected void initControl() {
		super.initControl();
		String sql = "select * from np_password_policy where seqid=1";
		try {
			DBTableModel dm = new RemotesqlHelper().doSelect(sql, 0, 1);
			if (dm.getRowCount() == 0) {
				// The model is emptied first, so the default row is the only row and sits at index
				// 0, which the setItemValue calls below address.
				dbmodel.clearAll();
				dbmodel.appendRow();
				dbmodel.setItemValue(0, "seqid", "1");
				dbmodel.setItemValue(0, "minlength", "0");
				dbmodel.setItemValue(0, "ckdigit", "0");
				dbmodel.setItemValue(0, "ckletter", "0");
				dbmodel.setItemValue(0, "ckupperlower", "0");
				dbmodel.setItemValue(0, "cksymbol", "0");
				dbmodel.setItemValue(0, "checkmode", "1");
			} else {
				// Clearing before binding leaves the model holding just the fetched data.
				dbmodel.clearAll();
				dbmodel.bindMemds(dm);
			}
			tableChanged();
		} catch (Exception ex) {
			errorMessage("error", ex.getMessage());
		}
	}
}
