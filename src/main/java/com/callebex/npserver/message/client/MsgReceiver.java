/*
 * Polls the server on a background thread for messages addressed to the current user, and shows a
 * notice through the ToolTip singleton when unseen ones arrive. run waits 30 seconds, then loops
 * forever, calling checkNewMessages and sleeping pollInterval. The static shownMsgIds set keeps
 * the ids that have already triggered a notice, so each message is announced at most once per
 * process.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.log4j.Category;

public class MsgReceiver extends Thread {

	private long pollInterval = 30*1000;
	Category logger = Category.getInstance(MsgReceiver.class);
	Icon icon = null;
	public MsgReceiver() {
		icon = new ImageIcon(MsgReceiver.class.getResource("email_open_image.png"));
	}
	@Override
	public void run() {
		try {
			// Interruptions are swallowed, so neither sleep ends the loop.
			Thread.sleep(30000);
		} catch (InterruptedException e) {}
		while (true) {
			checkNewMessages();
			try {
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {}
		}
	}
	
	private static Set<String> shownMsgIds = new HashSet<String>();//存放已经提示过的msgid
	
	private void checkNewMessages() {
		ClientRequest request = new ClientRequest("npmessage.消息管理");
		ParamCommand command = new ParamCommand();
		command.addParam("cmd", "查询是否有新到消息");
		command.addParam("userid", UserManager.getCurrentUser().getUserid());
		request.addCommand(command);
		try {
			ServerResponse r = SendHelper.sendRequest(request);
			
			StringCommand statusCommand = (StringCommand)r.commandAt(0);
			// The first command of the reply carries a status string; on "+OK" the second command
			// holds the message rows.
			if (statusCommand.getString().startsWith("+OK")) {
				DataCommand dcr = (DataCommand)r.commandAt(1);
				DBTableModel dbmodel = dcr.getDbmodel();
				int rowCount = dbmodel.getRowCount();
				if (rowCount==0)
					return;
				boolean hasNew = false;
				for (int i=0; i<rowCount; i++) {
					String msgid = dbmodel.getItemValue(i, "msgid");
					// Scanning stops at the first id already shown, so only rows ahead of it are
					// recorded. For example, with ids A, B, C where B was already shown, only A is
					// added and C stays unrecorded.
					if (shownMsgIds.contains(msgid))
						break;
					else {
						shownMsgIds.add(msgid);
						hasNew = true;
					}
				}
				if (hasNew)
					ToolTip.getInstance().showToolTip(icon, "您有新到消息，查看请点击");
			}else {
				String errmsg = statusCommand.getString();
				// Only a status containing "连接被中断" produces any feedback; other failing statuses
				// are ignored.
				if (errmsg.indexOf("连接被中断")>=0) {
					ToolTip.getInstance().showToolTip(icon, "mac冲突，连接中断。");
					if (Clientframe.getClientframe()!=null)
						Clientframe.getClientframe().setInfoMessage(errmsg);	
					JOptionPane.showMessageDialog(Clientframe.getClientframe(),errmsg, "连接中断", JOptionPane.ERROR_MESSAGE, null);
				}
			}	
			
						
		} catch (Exception e) {
			// Request or cast failures are logged, and the next poll tries again.
			logger.error("error", e);		
		}
	}
}
