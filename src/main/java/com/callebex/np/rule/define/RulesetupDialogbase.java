/*
 * Provides a base dialog for rule setup screens: a south panel holds OK and Cancel buttons above a
 * read-only, line-wrapping help area, and subclasses add their own content. Button clicks and the
 * Enter and Escape keys both dispatch on the command strings "ok" and "cancel" to onOk or
 * onCancel. Those methods set the shared ok flag and dispose the dialog, so callers read getOk
 * after it closes.
 */
package com.callebex.np.rule.define;

import com.callebex.np.gui.control.CButton;
import com.callebex.np.gui.control.CDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * 
 * 一个创建规则时弹出窗口的基类，用于派生各种界面
 *
 */
public class RulesetupDialogbase extends CDialog{
	
	RulesetupDialogbase(Frame frame,String title){
		super(frame,title,true);
		initLayout();
		setHotkey();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	private void initLayout(){		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());		
		c.add(createbottomPanel(), BorderLayout.SOUTH);		
	}
	
	/**
	 * helpArea is assigned only here, so a subclass that overrides this method must also create
	 * it, or setHelp will fail.
	 */
	protected JPanel createbottomPanel(){
		JPanel ret=new JPanel();
		ret.setLayout(new BorderLayout());
		JPanel bp=new JPanel();
		ret.add(bp,BorderLayout.CENTER);
		
		CButton okBtn=new CButton("确定");
		bp.add(okBtn);
		okBtn.setActionCommand("ok");
		okBtn.addActionListener(this);			
		
		CButton closeBtn=new CButton("取消");
		bp.add(closeBtn);
		closeBtn.setActionCommand("cancel");
		closeBtn.addActionListener(this);
		
		
		helpArea=new JTextArea(4,40);
		helpArea.setEditable(false);
		helpArea.setLineWrap(true);
		ret.add(new JScrollPane(helpArea),BorderLayout.SOUTH);
		return ret;
	}
	
	protected void setHelp(String helptext){
		helpArea.setText(helptext);
	}
	
	protected void setHotkey(){
		JComponent c=(JComponent)getContentPane();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter and Escape fire while any child has focus.
		// The cast relies on the content pane being a JComponent, as the default JDialog content
		// pane is.
		InputMap inputMap = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);	
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false), "ok");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,false),"cancel");
		c.getActionMap().put("ok",new HotkeyAction("ok"));
		c.getActionMap().put("cancel",new HotkeyAction("cancel"));
	}	
	
	protected boolean ok=false;
	private JTextArea helpArea;
	
	/**
	 * Stays false when the window is closed by its title-bar button, because that path disposes
	 * the dialog without calling onOk.
	 */
	public boolean getOk(){
		return ok;
	}
	
	public void actionPerformed(ActionEvent ae){	
		if(ae.getActionCommand().equals("ok")){
			onOk();
		}else if(ae.getActionCommand().equals("cancel")){
			onCancel();
		}
	}
	
	class HotkeyAction extends AbstractAction {		
		HotkeyAction(String actname){
			super(actname);
			// Setting the action command to the name makes the key event carry "ok" or "cancel",
			// so it uses the same string dispatch as the buttons.
			putValue(ACTION_COMMAND_KEY, actname);
		}
		public void actionPerformed(ActionEvent ae) {
			if(ae.getActionCommand().equals("ok")){
				onOk();
			}else if(ae.getActionCommand().equals("cancel")){
				onCancel();
			}
		}
	}
	
	protected void onOk(){
		ok = true;
		dispose();
	}
	
	protected void onCancel(){
		ok = false;
		dispose();
	}
}
