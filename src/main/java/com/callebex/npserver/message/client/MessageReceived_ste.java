/*
 * Table model for the current user's received messages, read from np_message_received_v. Every
 * retrieve, including the one in initControl, is limited to touserid equal to that user. Opening a
 * message by double-click, or closing the detail form the user saw, marks it read on the server
 * and in the local model. The second toolbar always offers the sent-messages window. It adds send,
 * admin and group-management buttons only when the role's parameter values enable them, and each
 * button opens its own 800x600 frame.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

public class MessageReceived_ste extends CSteModelAp {

	/**
	 * Built once at construction from the user logged in at that moment. The same string seeds the
	 * first retrieve and is returned by getOtherWheres.
	 */
	private String toUserWhere = " touserid = " + UserManager.getCurrentUser().getUserid() ;
	boolean retrieveEnabled = true ;
	public MessageReceived_ste(CFrame frame) throws HeadlessException {
		super(frame,"消息管理");
		// 设置fromuserid 的hov
		Vector cols = getDBColumnDisplayInfos() ;
		for (Iterator iter = cols.iterator(); iter.hasNext();) {
			DBColumnDisplayInfo colinfo = (DBColumnDisplayInfo) iter
					.next();
			if(colinfo.getColname().equalsIgnoreCase("fromuserid")){
				Hovdefine hov = new Hovdefine("com.callebex.npserver.message.client.Employee_hov","fromuserid");
				hov.putColpair("employeeid","fromuserid");
				hov.setUsecontext("查询");
				colinfo.setHovdefine(hov);
				// Only fromuserid gets a lookup, so the loop stops at its first match.
				break;
			}
		}
		
	}

	protected void initControl() {
		super.initControl();
		doRetrieve(toUserWhere);
	}

	protected String getOtherWheres() {
		return toUserWhere;
	}
	protected JPanel createSecondtoolbar() {
		// Role parameters are downloaded before any getApvalue call below reads them.
		downloadAp(ClientUserManager.getCurrentUser().getRoleid()) ;
		JPanel toolBar = new JPanel();
		CToolbar toolBar2 = new CToolbar();
		toolBar.setLayout(new BorderLayout());
		// The CToolbar must stay component 0 of the panel, because addToolbarButton fetches it
		// with getComponent(0).
		toolBar.add(toolBar2);
		
		toolBar = addToolbarButton(toolBar,"已发送消息", "查看已发送消息", "已发送消息", KeyEvent.VK_V, this);
		
		if(isTrueValue(getApvalue("发送消息"))){
			toolBar = addToolbarButton(toolBar,"发送消息", "发送消息", "发送消息", KeyEvent.VK_S, this);
		}
		if(isTrueValue(getApvalue("管理所有消息"))){
			toolBar = addToolbarButton(toolBar,"管理消息", "管理所有消息", "管理消息", KeyEvent.VK_A, this);
		}
		if(isTrueValue(getApvalue("人员组管理"))){
			toolBar = addToolbarButton(toolBar,"人员组管理", "管理人员组", "人员组管理", KeyEvent.VK_G, this);
		}
		return toolBar ;
	}

	protected int on_actionPerformed(String command) {
		if(command.equals("已发送消息")){
			MessageSend_frame f = new MessageSend_frame();
			f.pack();
			// pack runs first, and the explicit 800x600 size then replaces the packed size.
			f.setPreferredSize(new Dimension(800,600));
			f.setSize(800,600);
			f.localCenter();
			f.setVisible(true);
			return 0;
		}else if(command.equals("发送消息")){
			SendMsg_frame f = new SendMsg_frame();
			f.pack();
			f.setPreferredSize(new Dimension(800,600));
			f.setSize(800,600);
			f.localCenter();
			f.setVisible(true);
			return 0;
		}else if(command.equals("管理消息")){
			AdminMsg_frame f = new AdminMsg_frame();
			f.pack();
			f.setPreferredSize(new Dimension(800,600));
			f.setSize(800,600);
			f.localCenter();
			f.setVisible(true);
			return 0;
		}else if(command.equals("人员组管理")){
			UserGroup_frame f = new UserGroup_frame();
			f.pack();
			f.setPreferredSize(new Dimension(800,600));
			f.setSize(800,600);
			f.localCenter();
			f.setVisible(true);
			return 0;
		}
		else
			return super.on_actionPerformed(command);
	}


	public void on_doubleclick(int row, int col) {
		setRead(row);
		super.on_doubleclick(row, col);
	}
	
	public void on_click(int row, int col) {
		super.on_click(row, col);
	}
	
	protected void setRead(int r){
		try {
			// Status 3 is the value this method writes, so a row already at 3 sends nothing.
			// Otherwise the seqid goes to the server, and the row is updated and redrawn locally
			// without a new retrieve.
			if(!dbmodel.getItemValue(r,"usestatus").equals("3")){
				ClientRequest c = new ClientRequest("npmessage.消息管理");
				ParamCommand p = new ParamCommand();
				p.addParam("cmd","设置为已读");
				p.addParam("seqid",dbmodel.getItemValue(r,"seqid"));
				c.addCommand(p);
				SendHelper.sendRequest(c);
				dbmodel.setItemValue(r,"usestatus","3");
				dbmodel.setdbStatus(r,0);
				tableChanged(r);
			}
		} catch (Exception e) {
			// Any failure is only printed. If the request throws, the local row keeps its old
			// status because setItemValue is never reached.
			e.printStackTrace();	
		}
	}
	
	protected void doHideformImpl() {
		// the window also hides the form once when it is built, before anyone saw it
		boolean shown = formscrollpane != null && formscrollpane.isShowing();
		// shown is read before the base call, because once the form is hidden isShowing would
		// report false.
		super.doHideformImpl();
		// Closing the detail form the user saw also marks the current row as read.
		if (shown)
			setRead(getRow());
	}
	
	private boolean isTrueValue(String apvalue) {
		if(apvalue == null || apvalue.length()==0){
			return false ;
		}else{
			// Only the exact strings "true" and "1" enable a button; "TRUE", "yes", an empty
			// string or null leave it off.
			if(apvalue.equals("true") || apvalue.equals("1")){
				return true ;
			}else{
				return false ;
			}
		}
	}
	public Vector<Apinfo> getParamapinfos(){
		
		Vector result = new Vector() ;
		// These three names, each with an empty value, are the ones createSecondtoolbar checks.
		result.add(new Apinfo("发送消息",""));
		result.add(new Apinfo("管理所有消息",""));
		result.add(new Apinfo("人员组管理",""));
		
		return result ;
	}
	public String getTablename() {
		return "np_message_received_v";
	}

	public String getSaveCommandString() {
		return "com.callebex.npserver.message.client.MessageReceived_ste.消息管理";
	}
	
	private JPanel addToolbarButton(JPanel toolbar, String name,String detail, 
			String actionCommand, int reMnemonic,ActionListener listener) {
		CToolbar btebar = (CToolbar) toolbar.getComponent(0);

		TButton item = null;
		item = new TButton(" " + name + " ");
		item.setToolTipText(detail);
		item.setActionCommand(actionCommand);
		item.addActionListener(listener);
		item.setMnemonic(reMnemonic);
		item.setFocusable(false) ;

		// Every button except the first gets a 10-pixel separator before it, and each name is
		// padded with one space on each side.
		if (btebar.getComponentCount() > 0)
			btebar.addSeparator(new Dimension(10, 0));
		btebar.add(item);
		btebar.setBackground(btebar.getComponent(0).getBackground());
		// Adding btebar again keeps it in the same panel, since Swing removes a component from its
		// old parent when it is added. With no constraint, the panel's BorderLayout places it in
		// the centre.
		toolbar.add(btebar);
		return toolbar;
	}
}
