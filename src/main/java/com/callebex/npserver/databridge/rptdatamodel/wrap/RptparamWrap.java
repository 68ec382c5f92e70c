/*
 * Describes one report query parameter: its name, type, lookup settings, input options and flags,
 * serialized inside the report model's params list.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

import com.callebex.np.image.IconFactory;

import java.util.HashMap;

import javax.swing.JLabel;

/**
 * 报表查询条件的项目。
 */
public class RptparamWrap {
	public static final String rptparamprefix = "查询条件";
	public String paramname = "";
	public String paramtype = "";
	public String hovname = "";// Hov字段名
	public String hovclassname = "";// Hov参照的分类名
	public String hovcolname = "";// Hov参照的分类字段映射
	public String hovotherwheres = "";
	public String initvalue = "";
	public String inputmethod = "";
	public String selectsql = "";
	public boolean readonly = false;
	public boolean mustflag = false;
	public String editcomptype = "textfield";
	public String sysddl = "";
	public String sqlddl = "";
	public String ddl = "";
	public boolean withtime = false;
	
	/**
	 * Parses hovcolname as colon-separated pairs, each split at its first comma: "a,x:b,y" gives
	 * {a=x, b=y}. Pairs without a comma are skipped, so an empty string yields an empty map; a
	 * repeated key keeps its last value.
	 */
	public HashMap<String,String> getColumnmap(){
		HashMap<String,String> map = new HashMap<String,String>();
		String[] pairs = hovcolname.split(":");
		for(int i=0; pairs!=null&&i<pairs.length;i++){
			String pair = pairs[i];
			int p = pair.indexOf(",");
			if(p>=0){
				String clsfield = pair.substring(0,p);
				String tablefield = pair.substring(p+1);
				map.put(clsfield, tablefield);
			}
			else{
				int debug = 3;
			}
		}
		return map;
	}
	/* 
	 * 需要参照选择的参数返回带图标的标签，否则返回null。
	 */
	public JLabel createHovlabel(){
		// Four checks run in order: lookup class set, date type, inputmethod containing 分类 past
		// index 0, then combobox editor. Each returns the same opaque calendar-icon label.
		if(hovclassname!=null&&hovclassname.length()>0){
			JLabel hovlbl = new JLabel(IconFactory.iccalendar16);
			hovlbl.setOpaque(true);
			return hovlbl;		
		}
		if(paramtype.equals("date")){
			JLabel hovlbl = new JLabel(IconFactory.iccalendar16);
			hovlbl.setOpaque(true);
			return hovlbl;		
		}
		if(inputmethod.indexOf("分类")>0){
			JLabel hovlbl = new JLabel(IconFactory.iccalendar16);
			hovlbl.setOpaque(true);
			return hovlbl;		
		}
		if(editcomptype.equals("combobox")){
			JLabel hovlbl = new JLabel(IconFactory.iccalendar16);
			hovlbl.setOpaque(true);
			return hovlbl;		
		}
		return null;
	}
}
