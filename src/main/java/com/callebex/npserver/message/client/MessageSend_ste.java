/*
 * Lists the messages the current user has sent, read from np_message_send_v and filtered on
 * fromuserid. The constructor gives the touserid and togroupid columns a Hovdefine each, and the
 * toolbar is the inherited one with its "界面" button hidden.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Component;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.JButton;

public class MessageSend_ste extends CSteModelAp {

    public MessageSend_ste(CFrame frame) throws HeadlessException {
        super(frame, "已发送信息");
        // The raw cast through Vector lets the loop treat the inherited collection as typed column
        // infos. Columns other than touserid and togroupid are left as they are, and if either
        // column is absent it simply gets no Hovdefine.
        for (DBColumnDisplayInfo info : (Vector<DBColumnDisplayInfo>) (Vector) getDBColumnDisplayInfos()) {
            if (info.getColname().equalsIgnoreCase("touserid")) {
                Hovdefine hovdefine = new Hovdefine("com.callebex.npserver.message.client.Employee_hov", "touserid");
                // Pairs the Employee_hov column employeeid with this model's touserid column.
                hovdefine.putColpair("employeeid","touserid");
                hovdefine.setUsecontext("查询");
                info.setHovdefine(hovdefine);          
            } else if (info.getColname().equalsIgnoreCase("togroupid")) {
                Hovdefine hovdefine = new Hovdefine("com.callebex.npserver.message.client.Group_hov", "togroupid");
                hovdefine.putColpair("groupid","togroupid");
                hovdefine.setUsecontext("查询");
                info.setHovdefine(hovdefine);
            }
        }
    }

    @Override
    protected CStetoolbar createToolbar() {
		CStetoolbar	ret = super.createToolbar();

		// Only the first button labelled "界面" is hidden; the loop stops there, and components that
		// are not buttons are skipped.
		Component[] comps = ret.getComponents();
		for (Component comp: comps) {
			if (comp instanceof JButton) {
				JButton button = (JButton)comp;
				if ("界面".equals(button.getText())) {
					button.setVisible(false);
					break;
				}
			}
		}

		return ret;
    }

    @Override
    protected String getOtherWheres() {
        // The user id is appended unquoted, so user 42 gives fromuserid=42.
        return "fromuserid=" + UserManager.getCurrentUser().getUserid();
    }

    @Override
    public String getTablename() {
        return "np_message_send_v";
    }

    @Override
    public String getSaveCommandString() {
        return "npmessage.已发送消息";
    }

}
