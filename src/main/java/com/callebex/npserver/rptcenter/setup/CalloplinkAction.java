/*
 * Swing menu action that opens another operation and runs a query in it, using values from the
 * clicked row. actionPerformed loads the called operation and picks a model by frame type. It then
 * turns the stored where template into a condition. Each ${column} placeholder gets the
 * quote-doubled value from colValues, and each ${系统参数.name} placeholder gets the current user's
 * value. The result goes to doQuery on the single-table model or on the master model of a
 * master/detail frame.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.runop.Oplauncher;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbi.client.design.ReportcanvasFrame;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.rptcenter.pivottable.model.Callopwrap;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 *	用于包装功能调用链的信息
 */
public class CalloplinkAction extends AbstractAction
{
	String menuText;	//显示的菜单文本内容
	Callopwrap callop;	//调用功能的包装
	HashMap<String,String> colValues; //返回的链接列编号Map,按列名和值存放
	/**
	 * 	构造函数
	 */
	public CalloplinkAction(String menuitem,
			Callopwrap callopwrap,HashMap<String,String> colvaluemap)
	{
		super(menuitem);
		menuText=menuitem;
		callop=callopwrap;
		colValues=colvaluemap;
	}

	/**
	 * A query runs only when the frame is of a known type; every other outcome shows a dialog and
	 * returns before the template is touched.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Steframe stef=null;
		MdeFrame mdef=null;
		CSteModel steModel=null;
		CMdeModel mdeModel=null;

		COpframe copframe=null;

		try{
			if(Clientframe.getClientframe()!=null)
				copframe=Clientframe.getClientframe().runOp(this.callop.callopid,false);
			else
				copframe=Oplauncher.loadOp(this.callop.callopid);

			if(copframe instanceof Steframe)
			{
				stef=(Steframe)copframe;
				steModel=stef.getCreatedStemodel();
				steModel.getDBtableModel();
			}
			else if(copframe instanceof MdeFrame)
			{
				mdef=(MdeFrame)copframe;
				mdeModel=mdef.getCreatedMdemodel();
				mdeModel.getMasterModel().getDBtableModel();
			}
			else if(copframe instanceof MultisteFrame)
			{
				MultisteFrame mstef=(MultisteFrame)copframe;
				steModel=mstef.getCreatedStemodel();
				steModel.getDBtableModel();
			}else if(copframe instanceof MMdeFrame)
			{
				MMdeFrame mmdef=(MMdeFrame)copframe;
				steModel=mmdef.getCreatedStemodel();
				steModel.getDBtableModel();
			}else if(((Object)copframe) instanceof ReportcanvasFrame){
				((ReportcanvasFrame)(Object)copframe).doQuery("");
				// Report canvases are queried with an empty condition and skip template expansion
				// entirely.
				return;
			}
			else
			{
				JOptionPane.showMessageDialog(null, "被调用功能ID"+callop.callopid+"不是能处理的ste和mde类型");
				return;
			}
		}catch(Exception ex)
		{
			// Any exception while loading or fetching a model is shown to the user and aborts the
			// action.
			JOptionPane.showMessageDialog(null, "下载被调用功能ID"+callop.callopid+"失败:"+ex.getMessage());
			return;
		}

		//格式化查询条件
		int linkcolno=0;

		StringBuffer sb=new StringBuffer();
		sb.append(callop.wheres);
		String expanedWheres=sb.toString();

		for(String colname:colValues.keySet())
		{		
			// Values are quote-doubled because the setup dialog wraps text placeholders in single
			// quotes; for example, O'Neil becomes O''Neil inside '${name}'.
			String colvalues=quoteLiteral(colValues.get(colname));
			expanedWheres=fillPlaceholders(expanedWheres,colname,colvalues);
		}
		
		//扩充查询条件中的系统参数
		expanedWheres=fillSystemParams(expanedWheres);
		//执行功能查询
		if(steModel!=null)
			steModel.doQuery(expanedWheres);
		else if(mdeModel!=null)
			mdeModel.getMasterModel().doQuery(expanedWheres);
	}
	/**
	 * 	将列取值中的单引号转义为SQL字符串常量中的形式
	 */
	private static String quoteLiteral(String value)
	{
		// A null value passes through as null, which StringBuffer.append writes as the text null.
		if(value==null)
			return null;
		return value.replace("'", "''");
	}
	/**
	 * 	在指定的字符串中填入占位符号的列取值
	 */
	private static String fillPlaceholders(String wherestring,String colname,String colvalue)
	{
		StringBuffer sb=new StringBuffer();
		// Matching is case-insensitive because both the placeholder and the searched text are
		// lowercased; with colname ID and value 7, a=${id} or b=${Id} becomes a=7 or b=7.
		String placeholder="${"+colname.toLowerCase()+"}";
		//在查询条件字符串中定位占位符号的开始位置
		int sp=0;
		int pp=-1;
		while(true)
		{
			pp=wherestring.toLowerCase().indexOf(placeholder, sp);
			if(pp<0)
				break;
			int ep=wherestring.indexOf("}", pp);
			if(ep<0)
				//花括号未结束,退出
				break;
			sb.append(wherestring.subSequence(0, pp));
			sb.append(colvalue);
			// Finished output moves to sb and only the tail after the closing brace is searched
			// again, so a value containing the placeholder text is not expanded a second time.
			wherestring=wherestring.substring(ep+1);
			sp=0;
		}
		sb.append(wherestring);
		return sb.toString();
	}
	/**
	 * 	把系统参数值填入
	 */
	String fillSystemParams(String wherestring)
	{
		// Values come from the logged-in user, and only the names listed in
		// RptsystemParam.systemparams are replaced.
		RptsystemParam sysparam=new RptsystemParam(ClientUserManager.getCurrentUser());
		String[] params=RptsystemParam.systemparams;
		for(String paramname:params)
		{
			wherestring=replaceSystemParam(wherestring,paramname,sysparam);
		}
		return wherestring;
	}
	/**
	 * 	将指定的系统参数值填入到wherestring的内容中
	 * @param sysparam	系统参数
	 * @return	替换后的内容
	 */
	private String replaceSystemParam(String wherestring,
			String paramname,RptsystemParam sysparam)
	{
		StringBuffer sb=new StringBuffer();

		while(true)
		{
			String pstr="${系统参数."+paramname+"}";
			// Unlike column placeholders this match is case-sensitive, and getValue is called once
			// per occurrence; text with no occurrence comes back unchanged.
			int pp=wherestring.indexOf(pstr);
			if(pp<0)
			{
				if(wherestring.length()>0)
					sb.append(wherestring);
				break;
			}

			String rs=sysparam.getValue(paramname);
			sb.append(wherestring.substring(0,pp));
			sb.append(rs);
			wherestring=wherestring.substring(pp+pstr.length());
		}
		return sb.toString();
	}
}
