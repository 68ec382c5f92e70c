/*
 * Holds the layout of a pivot table: lists of row dimensions, column dimensions and data columns,
 * styling, drill links, color rules, the source data model and run parameters. Mutators reorder
 * columns or move them between the lists, then synchronously notify each registered listener with
 * a PivottableEvent named after the change. copyFrom adopts a saved definition and rebuilds each
 * data column's color rules; getColorvalue then evaluates those rules per cell by substituting
 * ${name} placeholders with the row's values and running ExprCalcer. freeMemory sets listeners to
 * null, so no event-firing mutator may be called after it.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/** 多维模型数据 */
public class Pivottablemodel {
	/** 多维表的行维度,列维度,数值列 */
	public Vector<PivotcolumnWrap> arearows = new Vector<PivotcolumnWrap>();
	public Vector<PivotcolumnWrap> areacols = new Vector<PivotcolumnWrap>();
	public Vector<PivotcolumnWrap> datacols = new Vector<PivotcolumnWrap>();
	public Vector<PivotcolumnWrap> tempgroupcols = new Vector<PivotcolumnWrap>();
	/** 数值列颜色变化 */
	public Vector<ColorExpr> colorexprs = new Vector<ColorExpr>();

	/** 多维表的附加属性: 表头行高/表行高/小计行高/网格宽 */
	public int tableheadheight=27; //表头行高
	public int tablerowheight=25; //表行高
	public int tablegroupsumrowheight=35; //小计行高
	public int gridwidth=1; //网格宽
	public int linenowidth=65; //序号位置的宽
	public Font tablerowfont = new Font("宋体",Font.PLAIN,12); //单元格字体
	public Font tableheadfont = new Font("宋体",Font.BOLD,13); //表头字体
	public Font tablesumfont = new Font("宋体",Font.BOLD,13); //汇总字体
	public Color textcolor = Color.black; //文本颜色
	public Color gridcolor = Color.gray; //网格色
	
	
	/**
	 * Called in registration order by firePropchanged.
	 */
	private Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	/**
	 * Source data, set together with runparams in setOrgdm and released by freeMemory.
	 */
	private DBTableModel orgdm;
	
	/** 钻取动作链接 */
	public Vector<Callopwrap> calloplinks = new Vector<Callopwrap>();
	/** 钻取报表链接 */
	public Vector<CallrptWrap> callrptlinks = new Vector<CallrptWrap>();
	
	HashMap<String, String> runparams = null; // 运行时参数
	public DatabridgerptdatamodelWrap rptdatamodel;
	public HashMap<String, HashMap<String, String>> classDisplayMap=new HashMap<String, HashMap<String,String>>();

	public Pivottablemodel(DatabridgerptdatamodelWrap rptdatamodel) {
		this.rptdatamodel = rptdatamodel;
	}

	/** 数值列的总宽 */
	public int getDatacolwidth(){
		int out = 0;
		for (int i = 0; i < datacols.size(); i++) {
			out += datacols.get(i).colwidth;
		}
		return out;
	}
	

	
	/**
	 * Matches by columnname, not by identity, so a different wrapper with the same name is found.
	 * Returns -1 when the name is absent.
	 */
	public int getArearowindex(PivotcolumnWrap coldef){
		for (int i = 0; i < arearows.size(); i++) {
			if (arearows.get(i).columnname.equals(coldef.columnname))
				return i;
		}
		return -1;
	}
	public int getAreacolindex(PivotcolumnWrap coldef){
		for (int i = 0; i < areacols.size(); i++) {
			if (areacols.get(i).columnname.equals(coldef.columnname))
				return i;
		}
		return -1;
	}
	/**
	 * Builds a new list, then clears and refills arearows, so the same Vector object is kept;
	 * lists shared through copyFrom see the change. Example: [A,B,C] with swap(0,2) gives [C,B,A].
	 * A bad index throws before anything changes.
	 */
	public void swapArearow(int i1,int i2){
		if (i1==i2)return;
		PivotcolumnWrap c1 = arearows.get(i1);
		PivotcolumnWrap c2 = arearows.get(i2);
		Vector<PivotcolumnWrap> newArearows = new Vector<PivotcolumnWrap>();
		for (int i = 0; i < arearows.size(); i++) {
			if (i==i1)
				newArearows.add(c2);
			else if (i==i2)
				newArearows.add(c1);
			else
				newArearows.add(arearows.get(i));
		}
		arearows.clear();
		arearows.addAll(newArearows);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_swaparearows));
	}
	/** 
	 * 把pos位置的行维度移到anchorpos位置之前.
	 */
	public void insertArearow(int pos,int anchorpos){
		if (pos==anchorpos) return;
		PivotcolumnWrap itemcolumn = arearows.remove(pos);
		// After the removal, elements past pos shift down by one, so the anchor now sits at
		// anchorpos-1. Example: [A,B,C,D] with pos 0 and anchor 2 gives [B,A,C,D]. With pos 3 and
		// anchor 1 it gives [A,D,B,C].
		if (pos<anchorpos)
			arearows.insertElementAt(itemcolumn, anchorpos-1);
		else
			arearows.insertElementAt(itemcolumn, anchorpos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_insertArearow));
	}
	/**
	 * Same move-before-anchor logic as insertArearow(int,int), applied to the column dimensions.
	 */
	public void insertAreacol(int pos,int anchorpos){
		if (pos==anchorpos) return;
		PivotcolumnWrap itemcolumn = areacols.remove(pos);
		if (pos<anchorpos)
			areacols.insertElementAt(itemcolumn, anchorpos-1);
		else
			areacols.insertElementAt(itemcolumn, anchorpos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_insertAreacol));
	}
	public int getArearowindex(String columnname){
		for (int i = 0; i < arearows.size(); i++) {
			if (arearows.get(i).columnname.equals(columnname))
				return i;
		}
		return -1;
	}
	public int getAreacolindex(String columnname){
		for (int i = 0; i < areacols.size(); i++) {
			if (areacols.get(i).columnname.equals(columnname))
				return i;
		}
		return -1;
	}
	public int getDatacolindex(String columnname){
		for (int i = 0; i < datacols.size(); i++) {
			if (datacols.get(i).columnname.equals(columnname))
				return i;
		}
		return -1;
	}
	
	/**
	 * Places coldef itself among the row dimensions and removes any entry with the same name from
	 * the column dimensions and data columns, so the name ends up only here. Example: rows
	 * [A,B,C], inserting B at 3: oldpos 1 is below 3, so pos becomes 2 and the result is [A,C,B].
	 */
	public void insertArearow(PivotcolumnWrap coldef,int pos){
		int oldpos = getArearowindex(coldef);
		if (oldpos >= 0){
			arearows.remove(oldpos);
			if (oldpos<pos)
				pos--;
		}
		arearows.insertElementAt(coldef, pos);
		oldpos = getAreacolindex(coldef);
		if (oldpos >= 0)
			areacols.remove(oldpos);
		oldpos = getDatacolindex(coldef.columnname);
		if (oldpos >= 0)
			datacols.remove(oldpos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_insertArearow));
	}
	/**
	 * Mirrors insertArearow(PivotcolumnWrap,int): coldef ends up only among the column dimensions.
	 */
	public void insertAreacol(PivotcolumnWrap coldef,int pos){
		int oldpos = getAreacolindex(coldef);
		if (oldpos >= 0){
			areacols.remove(oldpos);
			if (oldpos<pos)
				pos--;
		}
		areacols.insertElementAt(coldef, pos);
		oldpos = getArearowindex(coldef);
		if (oldpos >= 0)
			arearows.remove(oldpos);
		oldpos = getDatacolindex(coldef.columnname);
		if (oldpos >= 0)
			datacols.remove(oldpos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_insertAreacol));
	}
	/**
	 * Mirrors insertArearow(PivotcolumnWrap,int): coldef ends up only among the data columns. Its
	 * colorexprs are not rebuilt here.
	 */
	public void insertDatacol(PivotcolumnWrap coldef,int pos){
		int oldpos = getDatacolindex(coldef.columnname);
		if (oldpos >= 0){
			datacols.remove(oldpos);
			if (oldpos<pos)
				pos--;
		}
		datacols.insertElementAt(coldef, pos);
		oldpos = getArearowindex(coldef);
		if (oldpos >= 0)
			arearows.remove(oldpos);
		oldpos = getAreacolindex(coldef.columnname);
		if (oldpos >= 0)
			areacols.remove(oldpos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_insertDatacol));
	}

	public void addProplistener(PropertyChangeListener changelistener){
		listeners.add(changelistener);
	}
	public void removeProplistener(PropertyChangeListener changelistener){
		listeners.remove(changelistener);
	}
	/**
	 * Runs on the caller's thread. An exception from one listener propagates and skips the
	 * listeners after it.
	 */
	public void firePropchanged(PivottableEvent evt){
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).propertyChange(evt);
		}
	}

	/**
	 * pos must be a valid index; Vector.remove throws otherwise.
	 */
	public void removeArearow(int pos) {
		arearows.remove(pos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_removeArearow));
	}
	public void removeAreacol(int pos) {
		areacols.remove(pos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_removeAreacol));
	}
	public void removeDatacol(int pos) {
		datacols.remove(pos);
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_removeDatacol));
	}
	/**
	 * The lists, fonts, links, color rules and display map are taken by reference, so later edits
	 * through this model also change pivotdm_def's lists. linenowidth and tempgroupcols are not
	 * copied, and no event is fired. onColorexprchanged must run last because each column's color
	 * rules are derived from colorexprs and datacols.
	 */
	public void copyFrom(PivottablemodelWrap pivotdm_def){
		
		arearows = pivotdm_def.arearows;
		areacols = pivotdm_def.areacols;
		datacols = pivotdm_def.datacols;
		this.tableheadheight = pivotdm_def.tableheadheight;
		this.tablerowheight = pivotdm_def.tablerowheight;
		this.tablegroupsumrowheight = pivotdm_def.tablegroupsumrowheight;
		this.gridwidth = pivotdm_def.gridwidth;
		
		this.tablerowfont = pivotdm_def.tablerowfont;//表明细行的字体
		this.tableheadfont = pivotdm_def.tableheadfont;//表头的字体
		this.tablesumfont = pivotdm_def.tablesumfont;//汇总的字体
		this.textcolor = pivotdm_def.textcolor;
		this.gridcolor = pivotdm_def.gridcolor;
		this.calloplinks = pivotdm_def.calloplinks;
		this.callrptlinks = pivotdm_def.callrptlinks;
		this.colorexprs = pivotdm_def.colorexprs;
		this.classDisplayMap = pivotdm_def.classDisplayMap;
		onColorexprchanged();
	}

	public DBTableModel getOrgdm() {
		return orgdm;
	}

	public void setOrgdm(HashMap<String, String> runparams,DBTableModel orgdm) {
		this.orgdm = orgdm;
		this.runparams = runparams;
		firePropchanged(PivottableEvent.createEvent(PivottableEvent.event_setorgdm));
	}

	/**
	 * Releases the source data first, then empties and drops the listener list.
	 */
	public void freeMemory() {
		if (orgdm !=null){
			orgdm.freeMemory();
			orgdm.clearAll();
			orgdm = null;
		}
		if (listeners!=null){
			listeners.clear();
			listeners = null;
		}
	}

	/**
	 * Case-insensitive match on linkcolname. Returns a new Vector, which is empty when nothing
	 * matches.
	 */
	public Vector<Callopwrap> getCalloplinks(String colname) {
		Vector<Callopwrap> out = new Vector<Callopwrap>();
		for (Callopwrap callop : calloplinks) {
			if (callop.linkcolname.equalsIgnoreCase(colname))
				out.add(callop);
		}
		return out;
	}

	public Vector<CallrptWrap> getCallrptlinks(String colname) {
		Vector<CallrptWrap> out = new Vector<CallrptWrap>();
		for (CallrptWrap callop : callrptlinks) {
			if (callop.linkcolname.equalsIgnoreCase(colname))
				out.add(callop);
		}
		return out;
	}

	public HashMap<String, String> getRunparams() {
		return runparams;
	}

	public void setRunparams(HashMap<String, String> runparams) {
		this.runparams = runparams;
	}


	/**
	 * Resets every data column's rule list, then attaches each ColorExpr to the first data column
	 * with an exactly equal name. A rule naming no current data column stays in colorexprs but is
	 * attached nowhere. Rules keep their order, so earlier ones win in getColorvalue. Call again
	 * after changing colorexprs or datacols.
	 */
	public void onColorexprchanged() {
		for (int i = 0; i < datacols.size(); i++) {
			datacols.get(i).colorexprs = new Vector<ColorExpr>();
		}
		for (ColorExpr colorexpr : colorexprs) {
			String datacolname = colorexpr.colname;
			
			for (int i = 0; i < datacols.size(); i++) {
				PivotcolumnWrap targetDatacol = datacols.get(i);
				if (targetDatacol.columnname.equals(datacolname)){
					targetDatacol.colorexprs.add(colorexpr);
					break;
				}
			}
		}
	}


	 
	
	/**
	 * Returns the color of the first attached rule whose expression evaluates to "1". Otherwise it
	 * falls back to textcolor.
	 */
	public Color getColorvalue(int datacolidx, Areadatavalues rowcolvalues) {
		PivotcolumnWrap datacol = datacols.get(datacolidx);
		for (ColorExpr colorexpr : datacol.colorexprs) {
			int pass = checkExpr(colorexpr.expr,rowcolvalues);
			if (pass==1){
				return new Color( colorexpr.color);
			}
		}
		return this.textcolor;
	}
	/**
	 * Returns 1 only when the calculator yields exactly "1". Any other result, or an exception
	 * (which is logged), gives 0. The error messages from replaceVariables are passed to calc like
	 * any formula.
	 */
	private int checkExpr(String expr, Areadatavalues rowcolvalues) {
		String deCallformula  = replaceVariables(expr,rowcolvalues);
		
		ExprCalcer calcer = new com.callebex.np.rule.define.ExprCalcer(null);
		try {
			String calcvalue = calcer.calc(0, deCallformula);
			if ("1".equals(calcvalue))
				return 1;
			return 0;
		} catch (Exception e) {
			Category.getInstance(Pivottablemodel.class).error("Error",e);
		}
		return 0;
	}
	
	/** 把公式中  ${NAME}系列的变量名替换成对应行列变量的值.  */
	private String replaceVariables(String deCallformula,
			Areadatavalues rowcolvalues) {
		if (deCallformula.trim().length()==0)
			return "1";//空表达式永远成立
		// Example: datacols [qty, amt] with row values ["5","250"] turns "${amt}>100" into
		// "250>100". The lookup is case-sensitive and uses the data column index into
		// rowcolvalues, so the row must follow datacols order.
		StringBuffer out = new StringBuffer();
		
		int lastOldPos = 0;
		int findTextPos = 0;
		while (true) {
			findTextPos = deCallformula.indexOf("${",lastOldPos);
			if (findTextPos<0){
				out.append(deCallformula.substring(lastOldPos));
				break;
			}
			out.append(deCallformula.substring(lastOldPos,findTextPos));
			// The closing brace is searched from the "${" position, so the text between them is
			// taken as the column name.
			int endPos = deCallformula.indexOf("}", findTextPos);
			if (endPos<0){
				return "错误表达式找不到}:"+deCallformula;
			}
			
			String colname = deCallformula.substring(findTextPos+2, endPos);
			int findIndex = -1;
			for (int i = 0; i < datacols.size(); i++) {
				if (datacols.get(i).columnname.equals(colname)){
					findIndex = i;
					break;
				}
			}
			if (findIndex>=0){
				String colvalue = rowcolvalues.get(findIndex);
				out.append(colvalue);
			}
			else{
				return "错误表达式找不到变量:"+colname+":"+deCallformula;
			}
			// Scanning resumes after the closing brace.
			lastOldPos = endPos+1;
		}
		
		
		return out.toString();
	}
}
