/*
 * Holds a report data model definition and converts it to and from JSON with Gson. That definition
 * covers columns, query parameters with their screen positions, select statements, and save, sort
 * and filter settings. save writes the JSON as a single line, and create(File) reads back only
 * that first line. paramsplaceonDesignform lays the parameters and a query button onto a design
 * pane and stores any default positions it invents in paramposmap and querybtnpos, so a later save
 * keeps them. getMaxparamy reads those same positions.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

import com.google.gson.Gson;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.Hovdefine;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.classset.ClassModel;
import com.callebex.npserver.rptcenter.setup.DragableDesignPane;
import com.callebex.npserver.rptcenter.setup.Posinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;

/**
 * 报表数据模型定义对应的Java结构对象，通过gson与JSON字符串互相转换。
 * <p>
 * 1.params为查询条件。<br>
 * 2.selects为查询语句。<br> 
 * 3.querybtnpos为参数界面的查询按钮位置。<br>
 * 4.filerwrap为报表内存数据处理。<br>
 * 5.sortwrap：排序定义<br>
 * 6.savewrap：数据回写处理。<br>
 * 
 */
public class DatabridgerptdatamodelWrap {
	public String datamodelname = "";
	public Vector<DBColumnInfo> columns = new Vector<DBColumnInfo>();
	/**
	 * Transient, so Gson neither writes nor reads this field or classmodels; they must be filled
	 * again after create.
	 */
	transient public Vector<DBColumnInfo> classcolumns = new Vector<DBColumnInfo>();
	transient public HashMap<String, ClassModel> classmodels = new HashMap<String, ClassModel>();
	public Vector<RptparamWrap> params = new Vector<RptparamWrap>();
	public HashMap<String, Posinfo> paramposmap = new HashMap<String, Posinfo>();	//参数名到界面位置的映射。
	public Posinfo querybtnpos = null;	//查询按钮在界面上的位置。
	public Vector<RptselectWrap> selects = new Vector<RptselectWrap>();
	public boolean needsave = false;
	public RptsaveWrap savewrap = new RptsaveWrap();
	public RptsortWrap sortwrap = new RptsortWrap();
	public RptfilerWrap filerwrap = new RptfilerWrap();
	/**
	 * 导出JSON格式的字符串。
	 */
	public String toGson() {
		// A default Gson emits no line breaks, which the one-line file format relies on.
		return new Gson().toJson(this);
	}
	/**
	 * 从JSON字符串解析报表模型。
	 */
	public static DatabridgerptdatamodelWrap create(String json) {
		return new Gson().fromJson(json, DatabridgerptdatamodelWrap.class);
	}
	/**
	 * 保存到File文本文件。
	 */
	public void save(File file) throws Exception {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file));
			out.println(toGson());
			out.flush();
		} finally {
			if (out != null)
				out.close();
		}
	}
	/**
	 * 从文件创建报表。
	 */
	public static DatabridgerptdatamodelWrap create(File file)
			throws Exception {
		BufferedReader in = null;
		String str = null;
		try {
			in = new BufferedReader(new FileReader(file));
			// Only the first line is read; an empty file or blank first line yields null.
			str = in.readLine();
			if (str != null && str.length() > 0)
				return DatabridgerptdatamodelWrap.create(str);
			return null;
		} finally {
			if (in != null)
				in.close();
		}
	}
	public RptparamWrap getParam(String paramname) {
		for (RptparamWrap param : params) {
			if (param.paramname.equals(paramname))
				return param;
		}
		return null;
	}
	public DBColumnInfo getColumn(String colname) {
		// Stored columns are searched before classcolumns, so a name present in both resolves to
		// the stored one; null if neither has it.
		for (DBColumnInfo col : columns) {
			if (col.getColumnname().equals(colname)) {
				return col;
			}
		}
		for (DBColumnInfo col : classcolumns) {
			if (col.getColumnname().equals(colname)) {
				return col;
			}
		}
		return null;
	}
	/**
	 * 将参数布置到DragableDesignPane上。
	 */
	public void paramsplaceonDesignform(
			DragableDesignPane setuppane) {
		setuppane.clear();
		int x = 5, y = 5;
		for (RptparamWrap param : params) {
			String pname = param.paramname;
			Posinfo posinfo = paramposmap.get(pname);
			if (posinfo == null) {
				// A parameter without a saved position gets a 150x30 slot at the running x,y, and
				// that slot is stored back.
				posinfo = new Posinfo(x, y, 150, 30);
				paramposmap.put(pname, posinfo);
			}
			// The next default y is the bottom of this parameter's rect, saved or new: a slot at
			// y=5 with height 30 puts the next at y=35; x stays 5.
			y = posinfo.rect.y + posinfo.rect.height;
			DBColumnDisplayInfo dispinfo = createColumnDisplayInfo(param);
			setuppane.addParam(param, posinfo, dispinfo);
		}
		JButton btnquery = new JButton("查询");
		if(querybtnpos==null){
			// The default button slot sits under the last parameter, or at 5,5 when there are
			// none.
			querybtnpos = new Posinfo(x,y,75,30);
		}
		setuppane.addQuerybutton(btnquery, querybtnpos);
		setuppane.doLayout();
		setuppane.repaint();
	}
	DBColumnDisplayInfo createColumnDisplayInfo(final RptparamWrap param) {
    	DBColumnDisplayInfo disp = new DBColumnDisplayInfo(param.paramname,param.paramtype,param.paramname);
    	if(disp.getColtype().equals("date")){
    		if(param.withtime){
        		disp.setWithtime(true);
    		}
    	}
    	// A non-empty hovclassname builds a Hovdefine and copies each class-field to table-field
    	// pair from getColumnmap into it.
    	if(param.hovclassname.length()>0){
        	Hovdefine hovdefine = new Hovdefine(param.hovclassname, param.paramname);
        	HashMap<String, String> colmap = param.getColumnmap();
    		for (String clsfield : colmap.keySet()) {
    			hovdefine.putColpair(clsfield, colmap.get(clsfield));
    		}
    		disp.setHovdefine(hovdefine);
    	}
    	// Required parameters get a not-null row check.
    	if(param.mustflag){
    		disp.getRowcheck().setChecktype(DBColumnDisplayInfo.ROWCHECK_NOTNULL);
    	}
    	return disp;
	}
	public int getMaxparamy() {
		int max = 0;
		for (Posinfo posinfo : paramposmap.values()) {
			// Subtracting 1 gives the last occupied pixel: y=5 and height 30 give 34. The result
			// is 0 when no positions are stored.
			int rv = posinfo.rect.y+posinfo.rect.height-1;
			if(rv>max)
				max = rv;
		}
		return max;
	}
}
