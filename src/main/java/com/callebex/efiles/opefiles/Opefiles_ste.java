/*
 * Master list of functions for the e-file settings, read from np_efiles_op_v and saved through the
 * same command string as Opefiles_mde. Its toolbar adds the three commands that
 * Opefiles_mde.on_actionPerformed handles.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

/**
 *
 *功能档案基础设置
 */
public class  Opefiles_ste extends CMasterModel{
	public Opefiles_ste(CFrame frame,String title,CMdeModel mdemodel)throws HeadlessException{
		super(frame,title,mdemodel);
	}
    public String getTablename() {
        return "np_efiles_op_v";
    }
   
	public String getSaveCommandString() {
		return "com.callebex.efiles.opefiles.Opefiles_ste.保存功能电子档案设置";
	}
	protected boolean isColumneditable(int row,String colname){
		if(colname.equals("tablename")||colname.equals("pkcolname")){
			// When useefiles is "1" the table and key columns are locked, because the server save
			// fills them from the function's frame model.
			if("1".equals(dbmodel.getItemValue(row, "useefiles"))){
				return false;
			}
		
		}
		return super.isColumneditable(row,colname);
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("增加功能", "增加功能");
		tb.addCommandbutton("重算文件数", "重算文件数");
		tb.addCommandbutton("图片大小限制", "图片大小限制");
		return tb;
	}
}
