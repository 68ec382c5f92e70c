/*
 * Rule that sends the selected records of the caller's table to the server and writes the per-row
 * results back into that table. Its configuration is a SendrowInfo kept both as an object and as
 * JSON text in expr: setupUI edits the object through a dialog and re-serializes it, and setExpr
 * parses new text back into it. processAddbutton adds a toolbar button whose action name is "a_"
 * plus the title, and can bind a hotkey to that name; processAction matches the name and calls
 * process. process checks authorization where the model supports it, copies the selected rows,
 * sends them with the JSON and binds the results back.
 */
package com.callebex.np.rule.define;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.SteActionListener;
import com.callebex.np.util.HotkeyUtils;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * 发送选中记录到服务器
 *
 * SendrowInfo 的 json字符串放到 Rulebase.expr字段里存储。
 */
public class SendrowRule extends Rulebase {

	Category logger = Category.getInstance(SendrowRule.class);

	/**
	 * Holds default settings until setExpr parses a non-empty expression.
	 */
	SendrowInfo info = new SendrowInfo();

	/**
	 * Rule type names this class handles; canProcessruletype matches them exactly and
	 * case-sensitively.
	 */
	protected static String[] treatableruletypes = null;
	static{
		treatableruletypes = new String[]{"发送选中记录到服务器"};
	}

	public static String[] getRuleypes(){
		return treatableruletypes;
	}

	/**
	 * 该规则是否可以处理 ruletype
	 * @param ruletype String
	 * @return boolean
	 */
	public static boolean canProcessruletype(String ruletype){
		// The null guard makes the check return false when no types are set; a null ruletype also
		// gives false.
		for(int i=0;treatableruletypes != null && i<treatableruletypes.length;i++){
			if(treatableruletypes[i].equals(ruletype)){
				return true;
			}
		}
		return false;
	}


	/**
	 * 启动规则引擎，执行规则式
	 * @param caller Object - 调用者，用于获取调用时的环境
	 * @throws Exception
	 * @return int
	 */
	@Override
	public int process(Object caller) throws Exception{
		// An empty expression means nothing is configured, so nothing is sent.
		if(expr == null || expr.length() == 0){
			return 0; //没有表达式执行
		}
		CTable table = null;
		// An empty name disables every authorization check below.
		String invoke_apname = this.info.getApname().trim();
		// The CMasterModel branch is tested first, so a caller matching it never reaches the
		// CSteModel or CMdeModel branches.
		if(caller instanceof CMasterModel){
			CMdeModel mdemodel = ((CMasterModel)caller).getMdemodel();
			// Both the master and the detail model commit edits and hide their forms before any
			// rows are read.
			mdemodel.getMasterModel().commitEdit();
			mdemodel.getMasterModel().doHideform();

			mdemodel.getDetailModel().commitEdit();
			mdemodel.getDetailModel().doHideform();


			//判断授权
			if(invoke_apname.length() > 0){
				// Authorization is checked only for a CMdeModelAp; other models pass without a
				// check.
				if(mdemodel instanceof CMdeModelAp){
					CMdeModelAp mde = (CMdeModelAp) mdemodel;
					String apvalue = mde.getApvalue(invoke_apname);
					// Denial shows an error dialog and returns 0 without sending anything.
					if(!isAffirmative(apvalue)){
						CMessageDialog.errorMessage((Frame) null,"错误","你没有"+info.getBtntitle()+"授权");
						return 0;
					}
				}
			}

			table = ((CMasterModel)caller).getTable();
		}else if(caller instanceof CSteModel){
			CSteModel stemodel = (CSteModel) caller;

			stemodel.commitEdit();
			stemodel.doHideform();

			//判断授权
			if(invoke_apname.length() > 0 && (stemodel instanceof CSteModelAp)){
				String apvalue = ((CSteModelAp)stemodel).getApvalue(invoke_apname);
				if(!isAffirmative(apvalue)){
					CMessageDialog.errorMessage((Frame) null,"错误","你没有"+info.getBtntitle()+"授权");
					return 0;
				}
			}
			table = ((CSteModel)caller).getTable();
		}else if(caller instanceof CMdeModel){
			//判断授权
			if(invoke_apname.length() > 0 && (caller instanceof CMdeModelAp)){
				String apvalue = ((CMdeModelAp)caller).getApvalue(invoke_apname);
				if(!isAffirmative(apvalue)){
					CMessageDialog.errorMessage((Frame) null,"错误","你没有"+info.getBtntitle()+"授权");
					return 0;
				}
			}
			// A plain CMdeModel caller gets no commit or hide step; its master table is used.
			table = ((CMdeModel)caller).getMasterModel().getTable();
		}else{
			throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
		}
		// A missing table ends the rule silently.
		if (table == null) {
			return 0;
		}

		int[] selected = table.getSelectedRows();
		// An empty selection shows a warning and returns 0 rather than throwing.
		if (selected == null || selected.length == 0) {
			CMessageDialog.warnMessage((Frame) null, "提示", "选中一条或多条记录再执行\"" +
												 info.getBtntitle() + "\"");
			return 0;
		}

		DBTableModel selectaredb = null;
		Object selections = null;
		TableModel table_model = table.getModel();
		// Rows are read from and written back to the inner model when the table shows a
		// Sumdbmodel.
		if (table_model instanceof Sumdbmodel) {
			selections = table_model;
			selectaredb = ((Sumdbmodel) selections).getDbmodel();
		}
		else {
			selectaredb = (DBTableModel) table_model;
			selections = selectaredb;
		}

		// Rows are copied as in the helper's copySelectedRows: selected rows {2, 5} become copied
		// rows 0 and 1 with mapping {0→2, 1→5}.
		DBTableModel dbs = selectaredb.copyStruct();
		//挑出选中的记录,生成索引mapping
		HashMap<Integer,Integer> rowmapping = new HashMap<Integer,Integer>();
		for (int i = 0; i < selected.length; i++) {
			int rowcount_new = dbs.getRowCount();
			dbs.appendRecord(selectaredb.getRecordThunk(selected[i]));
			rowmapping.put(rowcount_new, selected[i]);
		}
		//发送后台
		//发送一个命令
		ClientRequest request = new ClientRequest(this.info.getServercommand());
		//发送一个命令执行的描述
		ParamCommand param = new ParamCommand();
		request.addCommand(param);
	    // The parameter block carries "nothing" first, then "gstring" holding the stored JSON text
	    // as is.
	    param.addParam("nothing", "");
		//使用gstring参数，存放的Rulebase的表达式内容（就是json字符串）
		param.addParam("gstring", this.expr);

		//添加本次将要保存的数据
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(dbs);
		request.addCommand(dcmd);

		try {
			logger.info("开始发送数据....");
			ServerResponse resp = SendHelper.sendRequest(request);
			logger.info("发送完成....");

			// A reply not starting with "+OK" goes to the catch block below and its text is shown
			// as the error.
			if (!resp.getCommand().startsWith("+OK")) {
				throw new Exception(resp.getCommand());
			}
			ParamCommand pcmd = (ParamCommand) resp.commandAt(1);

			// Results are read from command 2; command 1 is a parameter block.
			DataCommand dcmd1 = (DataCommand) resp.commandAt(2);
			DBTableModel resultdb = dcmd1.getDbmodel();

			//回填结果数据
			for (int rowno = 0; rowno < resultdb.getRowCount(); rowno++) {
				int saveresult = resultdb.getRecordThunk(rowno).getSaveresult();
				String savemessage = resultdb.getRecordThunk(rowno).
									 getSavemessage();
				// A result row without a mapping gives null here, and the NullPointerException
				// from unboxing it is caught below.
				int realrowno = rowmapping.get(rowno).intValue();
				// Keeps the local row status across bindDbmodel, then attaches the server's save
				// result and message.
				int oldstatus = selectaredb.getRecordThunk(realrowno).getDbstatus();
				selectaredb.bindDbmodel(realrowno, resultdb, rowno);
				selectaredb.getRecordThunk(realrowno).setDbstatus(oldstatus);
				selectaredb.getRecordThunk(realrowno).setSaveresult(saveresult, savemessage);
			}

			//强制刷表
			table.repaint();
			return 0;
		}
		catch (Exception ex) {
			this.logger.error("Error",ex);
			CMessageDialog.errorMessage((Frame) null, "错误", ex.getMessage());
			return 0;
		}

	}

	/**
	 * 规则引擎配置,修改规则内容
	 * @param caller Object - 调用者，用于获取调用时的环境
	 * @throws Exception
	 * @return boolean - 返回true 有修改，返回false 没有修改
	 */
	@Override
	public boolean setupUI(Object caller) throws Exception{
		// After OK, expr is rebuilt from this.info, so the dialog's changes to that object become
		// the stored JSON; on cancel expr stays as it was.
		SendrowSetupDlg dlg = new SendrowSetupDlg(null,this.info);

		dlg.pack();
		dlg.setVisible(true);

		if (!dlg.isOk()) {
			return false;
		}
		this.expr =  new Gson().toJson(this.info);
		return true;
	}

	/**
	 * 设置表达式
	 * @param expr
	 */
	@Override
	public void setExpr(String expr){
		// Parses only text that differs from the current expr and is non-empty; empty text keeps
		// the old info, but super stores it, after which process does nothing.
		if(!this.expr.equals(expr)){
			if(expr.length() > 0){
				this.info = new Gson().fromJson(expr, SendrowInfo.class);
			}
		}
		super.setExpr(expr);
	}

	/**
	 * 根据规则的定义，来定制模型，比如加按扭等动作
	 * @param caller Object - 调用者，用于获取调用时的环境
	 * @throws Exception
	 */
	@Override
	public void processAddbutton(Object caller) throws Exception {
		CStetoolbar toolbar = null;
		JFrame parentframe = null;
		CModelBase mainste = null;

		// For a CMasterModel the model handed to the hotkey action comes from the parent frame
		// cast to MdeFrame; the other branches pass the caller itself.
		if(caller instanceof CMasterModel){
			toolbar = findToolbar(((CSteModel)caller).getRootpanel());
			parentframe = ((CSteModel)caller).getParentFrame();
			mainste = ((MdeFrame)parentframe).getCreatedMdemodel();
		}else if(caller instanceof CSteModel){
			toolbar = findToolbar(((CSteModel)caller).getRootpanel());
			parentframe = ((CSteModel)caller).getParentFrame();
			mainste = (CSteModel) caller;
		}else if(caller instanceof CMdeModel){
			toolbar = findToolbar(((CMdeModel)caller).getMasterModel().getRootpanel());
			parentframe = ((CMdeModel)caller).getParentFrame();
			mainste = (CMdeModel) caller;
		}else{
			throw new Exception("caller "+caller+" 一定是CSteModel或CMdeModel");
		}
		// Without a toolbar neither the button nor the hotkey is added.
		if(toolbar == null){
			return;
		}

		//增加按扭
		String n_title = info.btntitle;
		// processAction rebuilds this name from the current title, so a title of "Send" gives
		// "a_Send" in both places.
		String n_name = "a_" + n_title;
		addButton(toolbar, n_title,"", n_name);

		//增加快捷键
		String key = info.hotkey;
		// The masks are combined with OR, so both flags give ALT_MASK | CTRL_MASK.
		int modfier_byte = 0;
		if (info.hotkeyalt) {
			modfier_byte |= java.awt.event.KeyEvent.ALT_MASK;
		}
		if (info.hotkeycontrol) {
			modfier_byte |= java.awt.event.KeyEvent.CTRL_MASK;
		}

		// A hotkey is bound only when its text is non-empty and HotkeyUtils gives a positive key
		// code; the stroke fires on key press and, while the window has focus, runs a
		// SteActionListener under the button's action name.
		if(key.length() > 0){
			int keycode = HotkeyUtils.getKeycode(key);
			if (keycode > 0) {
				KeyStroke keystroke = KeyStroke.getKeyStroke(keycode,
						modfier_byte, false);

				JComponent jcom = (JComponent) parentframe.getContentPane();
				jcom.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						keystroke, n_name);
				jcom.getActionMap().put(
						n_name, new SteActionListener(n_name, mainste));
			}
		}
	}

	/**
	 * 处理按扭点击事件
	 * @param call Object - 调用者，用于获取调用时的环境
	 * @param e ActionEvent
	 * @return int -1:没有处理好,0:处理好了
	 */
	@Override
	public int processAction(Object call, ActionEvent e) {
		// Returns -1 for any action command other than this rule's button name.
		if(this.info == null){
			return -1;
		}
		String n_name = "a_" + this.info.btntitle;
		if (!(n_name.equals(e.getActionCommand()))) {
			return -1;
		}
		try {
			// Exceptions escaping process, such as a wrong caller type, are logged, shown in a
			// dialog and reported as -1.
			process(call);
		} catch (Exception ex) {
			Category logger = Category.getInstance(SendrowInfo.class);
			logger.error("Error",ex);
			CMessageDialog.errorMessage((Frame) null, "错误", ex.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * Case-insensitive: "TRUE", "Yes" and "1" pass, while null, empty, "0" and "y" fail.
	 */
	static boolean isAffirmative(String result) {
		if (result == null || result.length() == 0)
			return false;
		else if (result.equalsIgnoreCase("1") ||
				 result.equalsIgnoreCase("true") ||
				 result.equalsIgnoreCase("yes"))
			return true;
		return false;
	}

}
