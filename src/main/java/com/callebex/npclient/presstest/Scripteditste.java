/*
 * Provides the table editor for one recorded script. openScript, from its button or F8, picks a
 * .script file, and openDir loads it through ScriptRecorder into dirInfo and adds the global
 * variables. openDir then fills one row per request with its seqid, command, param1 and head, tail
 * and disabled flags stored as "1" or "". Toolbar actions toggle flags on the selected rows and
 * open dialogs that edit the response and request variables kept in dirInfo. doSave, from its
 * button or F9, rebuilds a Reqdirinfo from the rows plus dirInfo's variable maps and overwrites
 * the .script file. Every action except opening needs an earlier openDir to set dirInfo and
 * scriptFile.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.SteControlFactory;
import com.callebex.npclient.system.Clientframe;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Category;

public class Scripteditste extends CSteModel {
	Category logger = Category.getInstance(Scripteditste.class);

	public Scripteditste() {
	}

	public Scripteditste(CFrame frame, String title) throws HeadlessException {
		super(frame, title);
	}

	/**
	 * Created on first use and then reused, so the dialog keeps the folder last browsed.
	 */
	JFileChooser fileChooser = null;

	protected void loadDBColumnInfos() {
		super.loadDBColumnInfos();
	}

	public String getTablename() {
		return "";
	}

	public String getSaveCommandString() {
		return "";
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar toolbar = SteControlFactory.createStetoolbar(this);
		// Removes the default toolbar buttons so that only the script actions below remain.
		while (toolbar.getComponentCount() > 0) {
			toolbar.remove(0);
		}

		JButton btn = new JButton(new AbstractAction("打开脚本") {
			public void actionPerformed(ActionEvent e) {
				openScript();
			}
		});
		btn.setToolTipText("打开脚本 F8");
		toolbar.add(btn);
		
		btn = new JButton(new AbstractAction("保存") {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});
		btn.setToolTipText("保存 F9");
		toolbar.add(btn);

		
		toolbar.add(Box.createHorizontalStrut(30));

		btn = new JButton(new AbstractAction("提取结果变量") {
			public void actionPerformed(ActionEvent e) {
				showRespVars();
			}
		});
		toolbar.add(btn);

		btn = new JButton(new AbstractAction("设置请求变量") {
			public void actionPerformed(ActionEvent e) {
				showReqVars();
			}
		});
		toolbar.add(btn);

		toolbar.add(Box.createHorizontalStrut(30));

		btn = new JButton(new AbstractAction("设为登录") {
			public void actionPerformed(ActionEvent e) {
				setSelectedFlag(0);
			}
		});
		toolbar.add(btn);

		btn = new JButton(new AbstractAction("设为登出") {
			public void actionPerformed(ActionEvent e) {
				setSelectedFlag(1);
			}
		});
		toolbar.add(btn);

		btn = new JButton(new AbstractAction("屏蔽命令") {
			public void actionPerformed(ActionEvent e) {
				setSelectedFlag(2);
			}
		});
		toolbar.add(btn);


		btn = new JButton(new AbstractAction("定义全局变量") {
			public void actionPerformed(ActionEvent e) {
				defglobalData();
			}
		});
		toolbar.add(btn);

		return toolbar;

	}

	/**
	 * Global variables are reapplied only when the dialog closes with OK, so dirInfo lists the
	 * current names.
	 */
	protected void defglobalData() {
		GlobaldataDlg dlg = new GlobaldataDlg(Clientframe.getClientframe());
		dlg.pack();
		dlg.setVisible(true);
		if (dlg.isOk()){
			applyGlobalVars();
		}
	}

	void openScript() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser(new File("压力测试脚本"));
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			fileChooser.setFileFilter(new ScriptFileFilter());

		}
		int OK = JFileChooser.APPROVE_OPTION;
		int fok = fileChooser.showDialog(this.getParentFrame(), "打开");
		// A cancelled dialog leaves the currently loaded script untouched.
		if (fok != OK)
			return;
		scriptFile = fileChooser.getSelectedFile();
		openDir(scriptFile);

	}

	/**
	 * The .script file being edited; its parent directory holds the .req and .resp files, and
	 * doSave writes back to it.
	 */
	private File scriptFile;
	/**
	 * The loaded script; its response variable map and per-request variable tables are what doSave
	 * persists.
	 */
	private Reqdirinfo dirInfo;

	class ScriptFileFilter extends FileFilter {
		public boolean accept(File f) {
			// Directories are accepted so the user can navigate to a script folder.
			if (f.isDirectory())
				return true;
			if (f.getName().endsWith(".script"))
				return true;
			return false;
		}

		public String getDescription() {
			return "压力测试脚本 (*.script)";
		}
	}

	public void openDir(File file) {
		this.scriptFile = file;
		dirInfo = ScriptRecorder.getInstance().openDir(file);
		// Global variables are added before the rows are built, so the variable dialogs already
		// see them.
		applyGlobalVars();

		Vector<Reqinfo> reqs = dirInfo.reqinfos;

		dbmodel.clearAll();
		for (Reqinfo r : reqs) {
			int row = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row, "seqid", r.seq+"");
			dbmodel.setItemValue(row, "command", r.command);
			dbmodel.setItemValue(row, "param1", r.param1);
			dbmodel.setItemValue(row, "head", r.headflag ? "1":"" );
			dbmodel.setItemValue(row, "tail", r.tailflag ? "1":"" );
			dbmodel.setItemValue(row, "disabled", r.disabled ? "1":"" );
			dbmodel.setdbStatus(row, 0);
		}
		tableChanged();

		if (dbmodel.getRowCount() > 0) {
			// Selects the first row so the variable actions have a current row right after
			// loading.
			table.changeSelection(0, 0, false, false);
		}

	}

	/**
	 * Drops the global entries added earlier and re-adds one RespvarSetting per name from
	 * GlobaldataMgr, with column and command index -1 and the global type marker.
	 */
	private void applyGlobalVars() {
		try{
			//dirInfo里面放入所有的全局变量
			dirInfo.clearGlobalRespvar();
			for (String vname:GlobaldataMgr.getInstance().getVarnames()){
				RespvarSetting rs = new RespvarSetting();
				rs.varname = vname;
				rs.col = -1;
				rs.respcommandindex = -1;
				rs.respcommandtype = "全局";
				dirInfo.addRespvar(rs);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 selects head, 1 selects tail and 2 selects disabled; any other value falls back to head.
	 * Each selected row toggles: "1" becomes "0", and "" or "0" becomes "1".
	 */
	void setSelectedFlag(int ii) {
		int[] se = table.getSelectedRows();
		String  colname = "head";
		if (ii==0) colname = "head";
		else if (ii==1) colname = "tail";
		else if (ii==2) colname = "disabled";
		
		for (int i = 0; i < se.length; i++) {
			int row = se[i];
			String v1 = dbmodel.getItemValue(row,colname);
			String v2 = "";
			// doSave counts only "1" as set, so "0" and "" both mean off.
			if (v1.equals("1")) {
				v2 = "0";
			} else {
				v2 = "1";
			}
			dbmodel.setItemValue(row, colname, v2);
		}
		tableChanged();
	}

	/**
	 * Returns 0 on success and -1 when writing fails. stopEdit first commits any cell still being
	 * edited so that the value is saved.
	 */
	public int doSave() {
		try {
			setWaitCursor();
			table.stopEdit();
			Reqdirinfo h = new Reqdirinfo();
			// Variable settings are copied into the new map, while the per-request table map is
			// shared with dirInfo.
			h.getRespvarmap().putAll(dirInfo.getRespvarmap());
			h.reqindexreqvarmap = dirInfo.reqindexreqvarmap;
			for (int i = 0; i < dbmodel.getRowCount(); i++) {
				Reqinfo r = new Reqinfo();
				h.reqinfos.add(r);
				r.seq = dbmodel.getItemValue(i, "seqid");
				r.command = dbmodel.getItemValue(i, "command");
				r.headflag = "1".equals(dbmodel.getItemValue(i, "head"));
				r.tailflag = "1".equals(dbmodel.getItemValue(i, "tail"));
				r.disabled = "1".equals(dbmodel.getItemValue(i, "disabled"));
				r.param1 = dbmodel.getItemValue(i, "param1");
				// Request objects are not written; openDir decodes them again from the .req files.
				r.req = null;
			}
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(scriptFile));
				pw.println(h.toGson());
				pw.close();
			} catch (Exception e) {
				logger.error("error", e);
				CMessageDialog.errorMessage(this.getParentFrame(),"error",e.getMessage());
				return -1;
			}
		} finally{
			// Restores the cursor on both the success and the failure path.
			setDefaultCursor();
		}
		return 0;
	}

	private Color disabledColor = new Color(150, 150, 150);

	/**
	 * Any row whose disabled value is "1" is drawn gray.
	 */
	protected Color getCellColor(int row, int col) {
		if (row >= 0 && row < dbmodel.getRowCount()) {
			String disabled = dbmodel.getItemValue(row, "disabled");
			if ("1".equals(disabled))
				return disabledColor;
		}
		return super.getCellColor(row, col);
	}

	/**
	 * Uses WHEN_IN_FOCUSED_WINDOW so that F9 saves and F8 opens whichever child component has
	 * focus.
	 */
	public void installHotkey(JComponent jcp) {
		String cmd;
		KeyStroke cmdkeystroke;

		cmd = "save";
		jcp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		cmdkeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
		jcp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(cmdkeystroke, cmd);
		jcp.getActionMap().put(cmd, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});
		
		cmd = "open";
		cmdkeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false);
		jcp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(cmdkeystroke, cmd);
		jcp.getActionMap().put(cmd, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openScript();
			}
		});

	}

	/**
	 * The row's seqid is the file stem, so row 000005 reads 000005.resp and 000005.req from the
	 * script directory. The response is read as version3, and any failure repeats the whole load
	 * with the version2 tag.
	 */
	void showRespVars() {
		int r = getRow();
		if (r < 0)
			return;

		String key = dbmodel.getItemValue(r, "seqid");
		
		File dir = this.scriptFile.getParentFile();
		File f = new File(dir,key+".resp");
		if (!f.exists()){
			errorMessage("错误", "找不到文件"+f.getAbsolutePath());
			return;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			InflaterInputStream zin = new InflaterInputStream(in);
			ServerResponse resp = new ServerResponse();
			resp.setReqversion("version3");
			resp.readData(zin);
			zin.close();
			in.close();

			f = new File(dir,key+".req");
			if (!f.exists()){
				errorMessage("错误", "找不到文件"+f.getAbsolutePath());
				return;
			}
			in = new FileInputStream(f);
			zin = new InflaterInputStream(in);
			ClientRequest req = new ClientRequest();
			req.readData(zin);
			zin.close();
			in.close();
			
			// Receives dirInfo's own response variable map, which doSave later copies into the
			// saved file.
			RespvarDlg dlg = new RespvarDlg(this.getParentFrame(),
					"结果中提取变量",key,dirInfo.getRespvarmap(),req,resp);
			dlg.pack();
			dlg.setVisible(true);
			
		}catch (Exception e) {
			logger.error("error", e);

			// 按旧版本格式重试
			try {
				FileInputStream in = new FileInputStream(f);
				InflaterInputStream zin = new InflaterInputStream(in);
				ServerResponse resp = new ServerResponse();
				resp.setReqversion("version2");
				resp.readData(zin);
				zin.close();
				in.close();

				f = new File(dir,key+".req");
				if (!f.exists()){
					errorMessage("错误", "找不到文件"+f.getAbsolutePath());
					return;
				}
				in = new FileInputStream(f);
				zin = new InflaterInputStream(in);
				ClientRequest req = new ClientRequest();
				req.readData(zin);
				zin.close();
				in.close();
				
				RespvarDlg dlg = new RespvarDlg(this.getParentFrame(),
						"结果中提取变量",key,dirInfo.getRespvarmap(),req,resp);
				dlg.pack();
				dlg.setVisible(true);
				
			}catch (Exception e2) {
				logger.error("error", e2);
			}
		}

	}

	/**
	 * Finds the Reqinfo whose seq matches the row to pass its decoded request to the dialog.
	 */
	void showReqVars() {
		int r = getRow();
		if (r < 0)
			return;
		String key = dbmodel.getItemValue(r, "seqid");
		Reqinfo reqinfo = null;
		for (Reqinfo r1:dirInfo.reqinfos){
			if (r1.seq.equals(key)){
				reqinfo = r1;
				break;
			}
		}
		Reqvartable dd = dirInfo.reqindexreqvarmap.get(key);
		// Creates the table for this request on first use and stores it in dirInfo, so doSave
		// writes the dialog's edits.
		if (dd==null){
			dd = new Reqvartable();
			dirInfo.reqindexreqvarmap.put(key, dd);
		}
		
		ReqsetparamDlg dlg = new ReqsetparamDlg(this.getParentFrame(),		
				"设置请求变量",key,dirInfo.getRespvarmap(),dd.reqvars,reqinfo.req);
		dlg.pack();
		dlg.setVisible(true);
	}

}
