/*
 * Defines a server-side sort rule for two rule types, one for the master or single table and one
 * for the detail table. setupUI picks the DBTableModel matching the rule type from the caller,
 * opens a SortsetupDialog with the current expr, and keeps the edited expr on OK. processOrder
 * hands back expr only when it splits on ":" into an even number of parts.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.SortsetupDialog;

/**
 * <p>
 * Title:服务端排序规则
 * <p>
 */

public class ServerOrderRule extends Rulebase {

    static String ruleTypes[] = { "服务端排序", "细单服务端排序" };

    public static String[] getRuleypes() {
        return ruleTypes;
    }

    /**
     * Exact, case-sensitive match against ruleTypes. Null returns false.
     */
    public static boolean canProcessruletype(String ruletype) {
        for (int i = 0; ruleTypes != null && i < ruleTypes.length; i++) {
            if (ruleTypes[i].equals(ruletype))
                return true;
        }
        return false;

    }

    /**
     * For example, "name:asc" splits into 2 parts and is returned unchanged, while "name" splits
     * into 1 part and yields null. Null or empty expr also yields null.
     */
    public String processOrder(Object caller) throws Exception {
        if (expr == null || expr.length() == 0)
            return null;

        String[] ss = expr.split(":");
        if (ss.length < 0 || ss.length % 2 != 0)
            return null;
        return expr;
    }

    // 弹出一个界面。让用户设置expr
    public boolean setupUI(Object caller) throws Exception {
        DBTableModel dbmodel = null;
        // Only "服务端排序" sorts the master or single table. Any other rule type uses the detail
        // model.
        if (getRuletype().equals("服务端排序")) {
            if(caller instanceof CSteModel){
				dbmodel = ((CSteModel) caller).getDBtableModel();
			}
			else if (caller instanceof CMdeModel) {
				CMdeModel mdemodel = (CMdeModel)caller;
				dbmodel = mdemodel.getMasterModel().getDBtableModel();
			} else {
				throw new Exception("caller " + caller
						+ " 一定是CSteModel或CMdeModel");
			}
        } else {
            if (caller instanceof CMdeModel) {
                CMdeModel mdemodel = (CMdeModel) caller;
                dbmodel = mdemodel.getDetailModel().getDBtableModel();
            } else if (caller instanceof CDetailModel) {
                dbmodel = ((CDetailModel) caller).getDBtableModel();
            } else {
                throw new Exception("caller " + caller + " 必须是CMdeModel");
            }
        }
        SortsetupDialog sortdlg = new SortsetupDialog(null, dbmodel, expr);
        sortdlg.pack();
        sortdlg.setVisible(true);
        // On cancel, expr keeps its old value.
        if (sortdlg.getOk() == false)
            return false;
        expr = sortdlg.getExpr();
        return true;
    }
}
