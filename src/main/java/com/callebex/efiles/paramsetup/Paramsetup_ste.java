/*
 * The client-side editor model for the Np_efiles_param table. It starts by retrieving rows and
 * then appends any parameter from Efilesparam.paramnames that the table lacks, prefilling the
 * default root folder. An extra toolbar button sends the 选择根目录 command, which on_actionPerformed
 * routes to a directory chooser; the chooser writes the chosen absolute path into the
 * root-directory row. Editing that value by hand shows a reminder about existing files.
 */
package com.callebex.efiles.paramsetup;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

public class Paramsetup_ste extends CSteModelAp {

	public Paramsetup_ste(CFrame frame) throws HeadlessException {
		super(frame, "参数设置");
	}

	@Override
	public String getTablename() {
		return "Np_efiles_param";
	}

	@Override
	public String getSaveCommandString() {
		return "com.callebex.efiles.paramsetup.Paramsetup_ste.保存参数";
	}

	@Override
	public void onstartRun() {
		doRetrieve("");
	}

	
	/**
	 * 数据库模型数据加载后，附加的动作
	 */
	@Override
	protected void on_retrieved() {
		super.on_retrieved();
		for (int i = 0; i < Efilesparam.paramnames.length; i++) {
			String param=Efilesparam.paramnames[i];
			if (dbmodel.searchColumnvalue("paramname", param) < 0) {
				// 不存在，添加
				int rownum=dbmodel.getRowCount();
				dbmodel.appendRow();
				dbmodel.setItemValue(rownum, "paramname", param);
				if(param.equals(Efilesparam.PARAMNAME_ROOTDIR)){
					dbmodel.setItemValue(rownum,"paramvalue", Efilesparam.DEFAULT_ROOTDIR);
				}
			}
		}
		// Refreshes the view so any appended rows appear.
		tableChanged();
	}

	@Override
	protected int on_actionPerformed(String command){
		if("选择根目录".equals(command)){
			chooseRootdir();
			return 0;
		}else{
			return super.on_actionPerformed(command);
		}
	}
	/**
	 * The chooser is created on first use and then reused, so it reopens in the folder last
	 * browsed.
	 */
	JFileChooser fileChooser=null;
	void chooseRootdir(){
		if(fileChooser==null){
			fileChooser=new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		int result=fileChooser.showOpenDialog(this.getParentFrame());
		// Cancelling or closing the chooser leaves the model unchanged.
		if(result!=JFileChooser.APPROVE_OPTION){
			return;
		}
		File rootdir=fileChooser.getSelectedFile();
		int row=dbmodel.searchColumnvalue("paramname", Efilesparam.PARAMNAME_ROOTDIR);
		// searchColumnvalue returns a negative value when no root-directory row exists, and then
		// nothing is written. Normally on_retrieved has already appended that row.
		if(row>=0){
			dbmodel.setItemValue(row, "paramvalue", rootdir.getAbsolutePath());
			tableChanged(row);
		}
	}
	
	@Override
	protected void on_itemvaluechange(int row,String colname,String value){
		// The column name is compared without regard to case. The reminder is shown before the
		// change is passed on to the superclass.
		if(colname.equalsIgnoreCase("paramvalue")
				&&dbmodel.getItemValue(row,"paramname").equals(Efilesparam.PARAMNAME_ROOTDIR)){
			//根目录变化了
			CMessageDialog.infoMessage(this.getParentFrame(), "提示", "修改根目录后需要根据需要判断是否将原来的文件复制到新目录");
		}
		super.on_itemvaluechange(row, colname, value);
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("选择根目录", "选择根目录");
		return tb;
	}
}
