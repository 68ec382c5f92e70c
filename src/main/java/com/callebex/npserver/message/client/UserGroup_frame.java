/*
 * A window titled "人员组管理" whose getMdeModel supplies a UserGroup_mde master-detail model; main
 * packs and shows it so the screen can run alone.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

import java.awt.HeadlessException;

public class UserGroup_frame extends MdeFrame {
	private static final long serialVersionUID = 1L;

	public UserGroup_frame() throws HeadlessException {
        super("人员组管理");
    }

    protected CMdeModel getMdeModel() {
        return new UserGroup_mde(this,"人员组管理");
    }

    public static void main(String[] argv) {
        UserGroup_frame group_frame = new UserGroup_frame();
        group_frame.pack();
        group_frame.setVisible(true);
    }
}
