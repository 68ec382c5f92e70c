/*
 * Table model for the message administration view, backed by np_message_admin_v, with saves sent
 * under npmessage.管理消息. The constructor attaches lookup dialogs to the recipient, group and sender
 * id columns. The 删除 command posts the selected rows' msgid values to the server and drops those
 * rows from the local model only on a +OK reply. createToolbar hides the 界面 button that comes with
 * the base toolbar.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Component;
import java.awt.HeadlessException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class AdminMsg_ste extends CSteModelAp {
	public AdminMsg_ste(CFrame frame) throws HeadlessException {
		super(frame,"管理消息");
		Vector cols = getDBColumnDisplayInfos() ;
		for (Iterator iter = cols.iterator(); iter.hasNext();) {
			DBColumnDisplayInfo colinfo = (DBColumnDisplayInfo) iter
					.next();
			// Column names match case-insensitively. Each lookup maps its own column onto the
			// table column, so an employeeid picked in Employee_hov fills touserid here, and
			// fromuserid below.
			if(colinfo.getColname().equalsIgnoreCase("touserid")){
				Hovdefine hov = new Hovdefine("com.callebex.npserver.message.client.Employee_hov","touserid");
				hov.putColpair("employeeid","touserid");
				hov.setUsecontext("查询");
				colinfo.setHovdefine(hov);
			}else if(colinfo.getColname().equalsIgnoreCase("togroupid")){
				Hovdefine hov = new Hovdefine("com.callebex.npserver.message.client.Group_hov","togroupid");
				hov.putColpair("groupid","togroupid");
				hov.setUsecontext("查询");
				colinfo.setHovdefine(hov);
			}else if(colinfo.getColname().equalsIgnoreCase("fromuserid")){
				Hovdefine hov = new Hovdefine("com.callebex.npserver.message.client.Employee_hov","fromuserid");
				hov.putColpair("employeeid","fromuserid");
				hov.setUsecontext("查询");
				colinfo.setHovdefine(hov);
			}
			
		}

	}
	protected int on_actionPerformed(String command) {
		if (command.equals("删除")) {
			int [] rows = table.getSelectedRows();
			// An empty selection sends nothing, yet the command still counts as handled and is not
			// passed to the base class.
			if(rows.length>0){
				deleteMessages(rows);
			}
			return 0 ;
		}
		return super.on_actionPerformed(command);
	}

	private void deleteMessages(int[] rows){
		ClientRequest c = new ClientRequest("npmessage.消息管理");
		ParamCommand p = new ParamCommand();
		c.addCommand(p);
		p.addParam("cmd","删除消息");
		StringBuffer idsb = new StringBuffer();
		// Each id gets a leading comma, and the first comma is cut after the loop. So rows 0 and 2
		// holding msgid 12 and 15 give "12,15". The caller always passes at least one row.
		for (int i = 0; i < rows.length; i++) {
			idsb.append(",").append(dbmodel.getItemValue(rows[i],"msgid"));
		}
		idsb.delete(0,1);
		p.addParam("msgids",idsb.toString());
		try {
			StringCommand ss = (StringCommand) SendHelper.sendRequest(c).commandAt(0);
			if(ss.getString().startsWith("+OK")){
				infoMessage("提示","删除成功");
				// Removing from the last index back keeps the lower indexes in rows valid when
				// rows is in increasing order; for example, row 5 goes before row 2.
				for (int i = rows.length-1; i > -1 ; i--) {
					dbmodel.removeRow(rows[i]);	
				}
				tableChanged();
			}else{
				errorMessage("错误",ss.getString());
			}
		} catch (Exception e) {
			errorMessage("错误",e.getMessage());
		}
	}
	public String getTablename() {
		return "np_message_admin_v" ;
	}

	public String getSaveCommandString() {
		return "npmessage.管理消息" ;
	}
	protected CStetoolbar createToolbar() {
		CStetoolbar c = super.createToolbar();
		Component[] cmps  = c.getComponents();
		AbstractButton cmp = null ;
		// Only the first JButton labelled 界面 is hidden; the loop stops there and leaves every
		// other component as the base toolbar built it.
		for (Component component : cmps) {
			if(component instanceof JButton){
				cmp = (AbstractButton) component ;
				if("界面".equals(cmp.getText())){
					cmp.setVisible(false);
					break ;
				}
				
			}
		}
		return c ;
	}
}
