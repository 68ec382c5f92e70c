/*
 * Lookup dialog over dropdown definitions. The master list comes from sys_ddl (keyword, memo,
 * sysid). For a chosen master row, the detail list shows the sys_ddl_dtl rows with the same sysid,
 * ordered by ddlid. The overridden methods supply CMdeHov with column layouts, table and
 * link-column names, query conditions and SQL. getDecodestring then turns the detail rows into a
 * decode expression that maps each ddlid to its name.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CMdeHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 对字段做下拉项检索处理的帮助对话框
 * sys_ddl
 * sys_ddl_dtl
*/
public class SysddlHov extends CMdeHov{

	public SysddlHov() {
		super();
	}
	@Override
	protected DBTableModel createDetailTablemodel() {
		Vector vheader=new Vector();
		DBColumnDisplayInfo columninfo;
		// All detail columns are read-only; ddlid and the name column supply the pairs used by
		// getDecodestring.
		columninfo=new DBColumnDisplayInfo("ddlid","number","下拉选项值");
		columninfo.setReadonly(true);
        vheader.add(columninfo);

		columninfo=new DBColumnDisplayInfo("DDLNAME","varchar","下拉选项名");
		columninfo.setReadonly(true);
        vheader.add(columninfo);
        
        columninfo=new DBColumnDisplayInfo("sysid","number","ID");
        columninfo.setReadonly(true);
        vheader.add(columninfo);

        return  new DBTableModel(vheader);
	}

	@Override
	protected String getDetailcolname() {
		// Master and detail tables are linked through sysid on both sides.
		return "sysid";
	}

	@Override
	protected String getDetailtablename() {
		return "sys_ddl_dtl";
	}

	@Override
	protected String getMastercolname() {
		return "sysid";
	}

	@Override
	protected TableModel createTablemodel() {
		Vector vheader=new Vector();
		DBColumnDisplayInfo columninfo;
		columninfo=new DBColumnDisplayInfo("keyword","varchar","关键词");
		columninfo.setReadonly(true);
        vheader.add(columninfo);

		columninfo=new DBColumnDisplayInfo("memo","varchar","说明");
		columninfo.setReadonly(true);
        vheader.add(columninfo);
        
        columninfo=new DBColumnDisplayInfo("sysid","number","ID");
        columninfo.setReadonly(true);
        vheader.add(columninfo);

        return  new DBTableModel(vheader);
	}

	@Override
	public String getDefaultsql() {
		return "select * from sys_ddl";
	}

	@Override
	public Querycond getQuerycond() {
		Querycond querycond=new Querycond();
		DBColumnDisplayInfo displayinfo_wheresite=new DBColumnDisplayInfo("keyword","varchar","关键词");
		// Keyword input is upper-cased; memo is taken as typed.
		displayinfo_wheresite.setUppercase(true);
		querycond.add(new Querycondline(querycond,displayinfo_wheresite));
		DBColumnDisplayInfo displayinfo_ownerid=new DBColumnDisplayInfo("memo","varchar","备注");
		querycond.add(new Querycondline(querycond,displayinfo_ownerid));
		return querycond;
	}

	@Override
	public String[] getColumns() {
		return new String[]{"ddlid","ddlname"};
	}

	@Override
	public String getDesc() {
		return "返回表ddlid,ddlname";
	}
	protected int getSplitDirection(){
	   return 0;
	}
	/**
	 * @param masterv
	 * @return  select * from SYS_DDL_DTL where sysid=1 order by ddlid asc
	 */
	protected String buildDetailSelectsql(String masterv) {
		// The master value is concatenated as-is, so it must already be a valid numeric SQL
		// literal.
		return "select * from sys_ddl_dtl where sysid="+masterv+ " order by ddlid asc";
	}
	/**
	 * 这个函数生成一个decode类型字符串
	 * @return
	 */
	public String getDecodestring(String fieldname){
	// Returns null unless dlgtable has a current row within its model and dtltable has at least
	// one selected row. When both hold, every row of the detail model, selected or not, becomes an
	// id,'name' pair. Example: rows (1,A) and (2,B) with field typeid give
	// decode(typeid,1,'A',2,'B',0) typeid, so unmatched values map to 0 and the result keeps the
	// field name as its alias.
	StringBuffer sb=new StringBuffer();
	int rownum=  dlgtable.getRow();
	if(rownum<0) return null;
	if(rownum > dlgtable.getModel().getRowCount()-1) return null;
	// 如果细表没有选中项，那么返回null
	int []selectrows=dtltable.getSelectedRows();
	if(selectrows==null || selectrows.length==0) return null;
	// 从细表中取出记录，创建一个sql函数
	DBTableModel dbmodel=(DBTableModel)dtltable.getModel();
    for(int i=0;i<dbmodel.getRowCount();i++){
    	String ddlid=dbmodel.getItemValue(i, "ddlid");
    	String ddlname=dbmodel.getItemValue(i, "ddlname");
    	if(sb.length()>0) sb.append(",");
    	sb.append(ddlid).append(",").append("'").append(ddlname).append("'");
    }
    return "decode("+fieldname+","+sb.toString()+",0) "+fieldname;

	}
	public static void main(String[] argv) {
		// Sets debug database connection parameters, opens the lookup, then prints the decode
		// string for typeid, or null if nothing was chosen.
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.245";
	    DefaultNPParam.debugdbusrname="test_user";
	    DefaultNPParam.debugdbpasswd="<password>";
	    DefaultNPParam.prodcontext="npserver";
		SysddlHov hov=new SysddlHov();
		hov.showDialog((Frame)null, "选择ddl");
		String s=hov.getDecodestring("typeid");
		System.out.println(s);
	}
}
