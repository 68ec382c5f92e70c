/*
 * Master list of the user groups in np_message_group that belong to the current user; new rows are
 * stamped with that user's id.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class UserGroup_master extends CMasterModel {
    private String userWhere;

    public UserGroup_master(CFrame frame, CMdeModel mdemodel) throws HeadlessException {
        super(frame, "人员组", mdemodel);
        // Built once in the constructor, so the filter keeps the user logged in at that time, for
        // example " userid = 42".
        userWhere = " userid = " + UserManager.getCurrentUser().getUserid();
    }

    protected String getOtherWheres() {
        return userWhere;
    }

    public String getTablename() {
        return "np_message_group";
    }

    public String getSaveCommandString() {
        return null;  //  不需要保存
    }

    @Override
    protected int on_new(int row) {
        dbmodel.setItemValue(row, "userid", UserManager.getCurrentUser().getUserid());
        return super.on_new(row);
    }

}
