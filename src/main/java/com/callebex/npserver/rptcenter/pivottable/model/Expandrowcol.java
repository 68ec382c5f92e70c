/*
 * Builds, lays out, draws and exports one node of a pivot table's row tree or column tree. Each
 * node holds grouping children created on demand, the data values gathered for it, a layout box
 * and an expanded flag. Records enter through addRow on the row root, which goes down one row-area
 * level per call and hands each record to the column root's fillValues, so every data cell lands
 * on a row leaf, keyed by a column leaf's path string. The passes calcRectheightsum,
 * calcHorizontalsum, calcInterrowsum and calcInterrowsummaxmin then fill the sum, average, maximum
 * and minimum maps from the bottom up. Those maps, and the boxes set by calcColrects, feed the
 * Graphics2D drawing, hit-testing and Excel export methods, which mostly recurse through
 * expandrowcols with level -1 marking the root.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npclient.sort.PinyinComparator;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.ExpandColumncell;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.PivottableCreator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingConstants;

import org.apache.log4j.Category;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import sun.swing.SwingUtilities2;

/**
 * 透视表的行/列分组节点
 *
 */
public class Expandrowcol implements Serializable {
	/**
	 * writeObject does not write this field and readObject does not read it; it is used only to
	 * log export failures in writeCell, writeValues and exportCells.
	 */
	Category logger=Category.getInstance(Expandrowcol.class);
	/**
	 * Position this node had in its parent's expandrowcols when it was created: addRow and
	 * fillValues set it to the child count at that moment, so the third distinct value gets 2.
	 */
	private int rowcolindex=0;
	public String title;
	/**
	 * Text of the Rowcolpath built down to this node. It is the key under which row and column
	 * nodes find each other's values in valuesbycol and the intersum maps, and swapRowexpand,
	 * getRowy and getColx match it by prefix.
	 */
	public String rowcolpathstring="";
	
	/** 用于处理用户点击打开和关闭 */
	private boolean viewexpand=true;
	/**
	 * Layout box: row nodes use recty and rectheight, column nodes use rectx and rectwidth; the
	 * calc methods fill them and every draw and hit-test method reads them.
	 */
	public int rectx=0;
	public int recty=0;
	public int rectwidth=0;
	public int rectheight=0;
	
	/** 孩子节点的查询 */
	private HashMap<String,Integer>  rowcolmap=new HashMap<String,Integer>();
	/**
	 * Children in creation order. rowcolmap stores positions in this vector, so the vector must
	 * not be reordered while records are still being added.
	 */
	public Vector<Expandrowcol> expandrowcols=new Vector<Expandrowcol>();
	
	/**
	 * Read only by getDatarowindex, which returns it at leaves.
	 */
	public int datarowcol;//对应的明细数据,从0开始记录数字，主要用于行
	
	/**
	 * Consecutive number that setLineno gives to leaves; inner nodes hold -1.
	 */
	private int lineno=0;//序号
	
	/** 这个map对每个孩子有对应的value,比如二分类,总计 */
	private HashMap<String,Areadatavalues>  valuesbycol=new HashMap<String,Areadatavalues>();
	/**
	 * Average, maximum and minimum companions of valuesbycol, keyed the same way;
	 * calcRectheightsum fills them on row nodes and calcHorizontalsum on column nodes.
	 */
	private HashMap<String,Areadatavalues>  avgvalues=new HashMap<String,Areadatavalues>();
	private HashMap<String,Areadatavalues>  maxvalues=new HashMap<String,Areadatavalues>();
	private HashMap<String,Areadatavalues>  minvalues=new HashMap<String,Areadatavalues>();
	/** 这个map对每个孩子汇总,比如2分类中的3季度汇总 */
	private HashMap<String,Intersumvalues5>  intersumvalues=new HashMap<String,Intersumvalues5>();
	/** 下面在第一次进行除运算后保留结果*/
	private HashMap<String,Areadatavalues>  intersumavgs=new HashMap<String,Areadatavalues>();
	/**
	 * Keyed like intersumvalues; calcInterrowsum fills these maps and sets them to null on row
	 * leaves once their parent has used them.
	 */
	private HashMap<String,Areadatavalues>  intersummaxs=new HashMap<String,Areadatavalues>();
	private HashMap<String,Areadatavalues>  intersummins=new HashMap<String,Areadatavalues>();
	/** 缓存的格式化 */
	private static HashMap<String,DecimalFormat>  formatcache=new HashMap<String,DecimalFormat>();
	
	public Expandrowcol(int rowcolindex){
		this.rowcolindex=rowcolindex;
	}
	public int getRowcolindex() {
		return rowcolindex;
	}
	public String toString(){
		return title;
	}
	/**
	 * 节点层都展开了,是获取该分组层下的所有行数 
	 */
	public int getRowcount(){
		// A leaf counts as one row whatever viewexpand says, so children with 2 and 3 leaves give
		// 5.
		if (expandrowcols==null || expandrowcols.size()==0) return 1;
		int ret=0;
		for (Expandrowcol ch:expandrowcols){
			ret+=ch.getRowcount();
		}
		return ret;
	}
	/**
	 * 节点层都展开了,根据分组层下的第rowindex行,并且返回对应的明细数据的行,在根据这个明细数据的行去获取分组的值 
	 * @param rowindex
	 * @return
	 */
	public int getDatarowindex(int rowindex){
		// Descends by subtracting the row counts of earlier siblings: with children of 2 and 3
		// rows, rowindex 3 goes to the second child as its row 1. An index at or past the total
		// falls through to -1.
		if (expandrowcols==null || expandrowcols.size()==0) return datarowcol;
		int sum=0;
		for (Expandrowcol ch:expandrowcols){
			if (sum+ch.getRowcount()>rowindex){
				return ch.getDatarowindex(rowindex-sum);
			}
			sum+=ch.getRowcount();
		}
		return -1;
	}
	/** 调试用 */
	public void dumpExpandcols(int targetlevel){
		if (targetlevel==0){
			System.out.print(title+"\t");
		}else{
			for (Expandrowcol ch:expandrowcols){
				ch.dumpExpandcols(targetlevel-1);
			}
		}
	}
	/**
	 * pnames is appended to at every level, so the caller must pass an empty vector; the leaf
	 * prints the whole chain of titles from the node where the call started.
	 */
	public void dumpRow(int rowindex,Vector<String> pnames){
		pnames.add(title);
		if (expandrowcols==null || expandrowcols.size()==0) {
			for (String pn:pnames)
				System.out.print(pn+"\t");
		}else{
			int sum=0;
			for (Expandrowcol ch:expandrowcols){
				if (sum+ch.getRowcount()>rowindex){
					ch.dumpRow(rowindex-sum,pnames);
					break;
				}
				sum+=ch.getRowcount();
			}
		}
	}
	/** 获取值,小于等于targetlevel的向上找到父亲,如果没有返回null */
	public String getRowtitle(int rowindex,int targetlevel){
		// Level 0 is the node where the call starts, so from the root a targetlevel of 1 gives the
		// first row-area value; an index past the last row gives null.
		if (targetlevel==0){
			return title;
		}else{
			int sum=0;
			for (Expandrowcol ch:expandrowcols){
				if (sum+ch.getRowcount()>rowindex){
					return ch.getRowtitle(rowindex-sum,targetlevel-1);
				}
				sum+=ch.getRowcount();
			}
			return null;
		}
	}
	/**
	 * 计算每个行占据的高度,这里主要填充高度
	 */
	public void createRowrect(Vector<PivotcolumnWrap> arearows) {
		calcRowrects(0, arearows);
	}
	private void calcRowrects(int level, Vector<PivotcolumnWrap> arearows) {
		// Children are sized first because an inner node's height is their sum, plus the next
		// level's summary rows, plus this level's percent rows. For inner nodes both
		// arearows.get(level) and get(level+1) must exist.
		PivotcolumnWrap dc=arearows.get(level);
		if (expandrowcols.size()==0){
			this.rectheight=dc.rowheight;
		}else{
			for (Expandrowcol ch:this.expandrowcols){
				ch.calcRowrects(level+1, arearows);
			}
			this.rectheight=0;
			for (Expandrowcol ch:this.expandrowcols){
				this.rectheight+=ch.rectheight;
			}
			PivotcolumnWrap dcnext=arearows.get(level+1);
			// Adds getSumrowcount rows of the next level, each tablegroupsumrowheight tall: two
			// leaves of 20 with two summary rows of 18 give 76 before any percent rows.
			this.rectheight+=dcnext.getSumrowcount()*dcnext.tablegroupsumrowheight;
			
			this.rectheight+=dc.getPercentrowcount()*dc.tablegroupsumrowheight;
		}
	}
	
	/**
	 * 获取全部的分类的名称
	 * @param result
	 */
	public void getLevelDatarowcolpaths(Vector<String> result) {
		// Collects leaves only, depth first and in child order, so the result lines up with the
		// rows drawn when everything is expanded.
		if (expandrowcols.size()==0){
			result.add(rowcolpathstring);
		}else{
			for (Expandrowcol ch:expandrowcols){
				ch.getLevelDatarowcolpaths(result);
			}
		}
	}
	
	public boolean isViewexpand() {
		return viewexpand;
	}
	/**
	 * 从此孩子开始向下找,层号为level的孩子,填入值
	 * @param level
	 */
	public void addRow(DBTableModel orgdm,int rowno,int level,Pivottablemodel pivotmodel,Expandrowcol rootcol,Rowcolpath rowcolpath){
		// 先按行区和列区的过滤条件过滤
		for (int i=0;i<pivotmodel.arearows.size();i++){
			// Each row-area and column-area filter sees the raw human-readable value before any
			// grouping; a record rejected by any filter adds nothing to either tree.
			PivotcolumnWrap dc=pivotmodel.arearows.get(i);
			String value=orgdm.getItemvalueHuman(rowno, dc.columnname);
			if (!dc.filter(value)){
				return;
			}
		}
		for (int i=0;i<pivotmodel.areacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.areacols.get(i);
			String value=orgdm.getItemvalueHuman(rowno, dc.columnname);
			if (!dc.filter(value)){
				return;
			}
		}
		
		// With no row-area columns the record goes straight into the column tree, and its values
		// are stored on this node, which then acts as the only row.
		if (pivotmodel.arearows.size()==0){
			rootcol.fillValues(orgdm, rowno, 0, pivotmodel,this,new Rowcolpath());
			return;
		}
		PivotcolumnWrap dc=pivotmodel.arearows.get(level);
		String value=orgdm.getItemvalueHuman(rowno, dc.columnname);
		if (!dc.filter(value)) return;
		DBColumnInfo coli=pivotmodel.rptdatamodel.getColumn(dc.columnname);
		// Formatting the key with the column's display format lets raw values that format alike,
		// such as 1.5 and 1.50 under a two-decimal format, share one child.
		value=formatValue(coli,value);
		Integer rowcolno=rowcolmap.get(value);
		Expandrowcol child=null;
		// A new value gets the next index. That index is appended to rowcolpath before the child
		// is created, so the child's path string ends with its own index; a value seen before only
		// appends its stored index.
		if (rowcolno==null) {
			rowcolno=new Integer(this.expandrowcols.size());
			rowcolpath.add(rowcolno);
			this.rowcolmap.put(value, rowcolno);	// 缓存对应的分组的值
			child=new Expandrowcol(rowcolno);
			child.title=value;
			child.rowcolpathstring=rowcolpath.toString();
			this.expandrowcols.add(child);			
		}else{
			if (rowcolno==3){
				int i=6;
			}
			child=this.expandrowcols.get(rowcolno);
			if (child==null){
				int i=5;
			}
			rowcolpath.add(rowcolno);
		}
		// Inner levels recurse with the same rowcolpath. At the last row level the record goes to
		// the column root with a fresh path, so column paths are built apart from row paths.
		if (level<pivotmodel.arearows.size()-1)
			child.addRow(orgdm, rowno, level+1,pivotmodel,rootcol,rowcolpath);
		else{
			Rowcolpath rcp2=new Rowcolpath();
			rootcol.fillValues(orgdm, rowno, 0, pivotmodel, child,rcp2);
			if (rcp2.toString().equals("4")){
				int xxx=3;
			}
		}
	}
	/** 这里并不比较分组条件,比较麻烦 */
	void fillValues(DBTableModel orgdm,int rowno,int level,Pivottablemodel pivotmodel,Expandrowcol parent,Rowcolpath rowcolpath){
		// Runs on the column tree: this is a column node, parent is the row leaf (or row root)
		// that stores the results, and level is the column-area depth. A null parent ends the call
		// with nothing stored.
		if (parent==null) {
			int xxx=4;
			return;
		}
		
		// With no column-area columns, each data value is formatted and added into the parent's
		// entry under the column root's own path, so every record collapses into one cell per row.
		if (pivotmodel.areacols.size()==0){
			Areadatavalues dvs=newValues(pivotmodel);
			for (int i=0;i<pivotmodel.datacols.size();i++){
				PivotcolumnWrap dc=pivotmodel.datacols.get(i);
				String value=orgdm.getItemvalueHuman(rowno, dc.columnname);
				DBColumnInfo coli=pivotmodel.rptdatamodel.getColumn(dc.columnname);
				value=formatValue(coli,value);
				dvs.set(i,value);
			}

			Areadatavalues  values=parent.valuesbycol.get(this.rowcolpathstring);
			if (values==null) {
				values=newValues(pivotmodel);
				parent.valuesbycol.put(this.rowcolpathstring, values);
			}
			this.addValues(pivotmodel,dvs,values);
			
			return;
		}
		// Same find-or-create step as in addRow, but without the filter, so the column tree gains
		// a child the first time a value appears at this level.
		PivotcolumnWrap dc=pivotmodel.areacols.get(level);
		String value=orgdm.getItemvalueHuman(rowno, dc.columnname);
		DBColumnInfo coli=pivotmodel.rptdatamodel.getColumn(dc.columnname);
		value=formatValue(coli,value);
		Integer rowcolno=rowcolmap.get(value);
		Expandrowcol child=null;
		if (rowcolno==null) {
			rowcolno=new Integer(this.expandrowcols.size());
			rowcolpath.add(rowcolno);
			child=new Expandrowcol(rowcolno);
			child.rowcolpathstring=rowcolpath.toString();
			child.title=value;
			this.expandrowcols.add(child);
			rowcolmap.put(value,rowcolno);
		}else{
			child=this.expandrowcols.get(rowcolno);
			rowcolpath.add(rowcolno);
		}
		
		// Only the deepest column node receives data. Each raw data value is passed to
		// Areadatavalues.add on the row node's entry under this column leaf's path, together with
		// the formatter for the column's display format.
		if (level<pivotmodel.areacols.size()-1)
			child.fillValues(orgdm, rowno, level+1,pivotmodel,parent,rowcolpath);
		else{
				if (parent==null || child==null){
					int xxx=3;
				}
			Areadatavalues values=parent.getValuesbycol(child.rowcolpathstring);
			if (values==null) {
				values=newValues(pivotmodel);
				parent.setValuesbycol(child.rowcolpathstring,values);
			}
			for (int i=0;i<pivotmodel.datacols.size();i++){
				PivotcolumnWrap dc2=pivotmodel.datacols.get(i);
				String value2=orgdm.getItemvalueHuman(rowno, dc2.columnname);
				values.add(i, value2,getDecimalFormat(pivotmodel.rptdatamodel.getColumn(dc2.columnname).getDisplayformat()));
			}
		}			
	}
	/**
	 * 计算占据的长度,记住是横向排版
	 * 先从下面最深的孩子开始计算!!!!
	 * proccalcsum:是否处理横向合计
	 * starty:孩子开始的坐标
	 */
	public void calcRectheightsum(Pivottablemodel pivotmodel,Expandrowcol rootcol,int level,boolean proccalcsum,int starty) {
		// recty is set first, so children are placed from the top down from starty while their
		// heights come back from the bottom up.
		this.recty=starty;
		PivotcolumnWrap dc=null;
		if (level>=0){
			dc=pivotmodel.arearows.get(level);
		}
		
		if (this.expandrowcols.size()==0){
			// A root without children keeps its size. Any other leaf gets one table row, plus one
			// more row for each percent row of its level.
			if (dc==null) return;
			this.rectwidth=dc.colwidth;
			this.rectheight=pivotmodel.tablerowheight;
			
			//加上事件百分比,只占用一行!!!
			this.rectheight+=dc.getPercentrowcount()*pivotmodel.tablerowheight;
			return;
		}
		
		// Children are placed one after another: each starts where the previous one's rectheight
		// ended, so a child's height must be final before the next child is placed.
		if (isViewexpand()){
			int tmpy=starty;
			for ( Expandrowcol ch:this.expandrowcols){
				ch.calcRectheightsum(pivotmodel,rootcol,level+1,proccalcsum, tmpy);
				tmpy+=ch.rectheight;
			}
			
			calcRowHeights(pivotmodel, level);
			
			// Row subtotals are computed only here: per column path, the sum across children plus
			// the maximum, minimum and average. The level test limits this to nodes above the last
			// row-area level.
			if (proccalcsum  && level<pivotmodel.arearows.size()-1 ){//注意这里!!!
				//如果孩子只有一个,那就不用计算中间数据了(会影响速度)
				if (this.expandrowcols.size()==1){
					// With one child, the sum, average, maximum and minimum over the children all
					// equal that child's values. So all four maps are aliased to the child's
					// valuesbycol instead of being computed, and later writes to either side are
					// seen by both.
					Expandrowcol oneCh=this.expandrowcols.get(0);
					this.valuesbycol=oneCh.valuesbycol;
					this.avgvalues=oneCh.valuesbycol;
					this.maxvalues=oneCh.valuesbycol;
					this.minvalues=oneCh.valuesbycol;
				}else{
					//第一个循环,计算每列的合计,最大,最小
					for ( Expandrowcol ch:this.expandrowcols){//某个孩子
						// accumulateValues adds every child's value into valuesbycol for each
						// column path, and keeps running maxima and minima in maxvalues and
						// minvalues.
						Collection<String> keys=ch.valuesbycol.keySet();
						for (String k:keys){//某个列的路径,
							Areadatavalues values=ch.getValuesbycol(k);
							if (values==null) {
								continue;
							}
							this.accumulateValues(k,values,pivotmodel);
						}						
					}
					//第二个循环计算平均(主要给除数double)
					double onegetnum=this.expandrowcols.size();
					// The divisor is the number of children, not of records, and it is the same
					// for every column path, even when some child has no entry for that path: sums
					// of 10 and 20 over two children average 15. Each path's average is computed
					// once, the first time its key is seen.
					for ( Expandrowcol ch:this.expandrowcols){//某个孩子
						Collection<String> keys=ch.valuesbycol.keySet();
						for (String k:keys){//某个列的路径,
						Areadatavalues parentvalues=	this.valuesbycol.get(k);
						Areadatavalues myvalues=this.avgvalues.get(k);
							if (myvalues==null){
								 myvalues=newValues(pivotmodel);
								 this.avgvalues.put(k,  myvalues);
								 averageInto(pivotmodel,parentvalues,onegetnum, myvalues);
							}
						}
					}
				}
			}

		}else{
			// A collapsed group takes a single group-summary row, because only its sum line is
			// drawn.
			this.rectheight= pivotmodel.tablegroupsumrowheight;
		}
		// Only the root has no level column. It runs the column layout last, passing its own total
		// height, so calcColrects runs only after all row heights are known.
		if (dc!=null){
			//加上事件百分比,只占用一行!!!
			this.rectheight+=dc.getPercentrowcount()*dc.tablegroupsumrowheight;
		}else{
			//如果自己是顶级，自己先计算好宽度
			rootcol.calcColrects(pivotmodel,this.rectheight,-1,0);
		}
	}
	/**
	 * 自上而下,先从上面的祖先开始 ,计算坐标
	 * @param pivotmodel
	 * @param headerheight
	 * @param level
	 * @param x
	 */
	void calcColrects(Pivottablemodel pivotmodel,int headerheight,int level, int x) {
		// With no column area the root is the only column node: its width is getDatacolwidth and
		// rectx is not changed.
		if (pivotmodel.areacols.size()==0){
			this.rectwidth=pivotmodel.getDatacolwidth();
			return;
		}
		
		this.rectx=x;

		PivotcolumnWrap dc=null;
		if (level>=0){
			 dc=pivotmodel.areacols.get(level);
		}

		// A column leaf is one data block wide, doubled when its level has percent columns. It
		// reads dc, which exists only from level 0 down.
		if (this.expandrowcols.size()==0){
			this.rectwidth=pivotmodel.getDatacolwidth();
			//加上事件百分比,只占用一列!!!
			if (dc.getPercentrowcount()>0){
				this.rectwidth+=this.rectwidth;
			}
			this.rectheight=pivotmodel.tablerowheight;
			return;
		}
		
		// Children get consecutive x positions starting at x. The group's width is then their
		// widths plus the next level's summary blocks (sumColWidth), plus this level's percent
		// blocks.
		if (isViewexpand()){
			int tmpx=x;
			for ( Expandrowcol ch:this.expandrowcols){
				ch.calcColrects(pivotmodel, headerheight, level+1, tmpx);
				tmpx+=ch.rectwidth;
			}
			this.rectwidth= sumColWidth(pivotmodel, level);
			
			
			if (dc!=null){
				//加上事件百分比,只占用一列!!!
				this.rectwidth+=dc.getPercentrowcount()*pivotmodel.getDatacolwidth();
			}else{
				// Only the column root, which has no dc, stores headerheight: the row root's
				// height passed in from calcRectheightsum.
				this.rectheight=headerheight;
			}
		}else{
			// A collapsed group shows only its sum block, so it is one data block wide.
			this.rectwidth=pivotmodel.getDatacolwidth();
			this.rectheight=headerheight;
		}
	}


	/**
	 * 按行画按钮和数据,包括横向合计！！！
	 */
	public void drawRowcell(Graphics2D g,
			int rectx, int recty, 
			Pivottablemodel pivotmodel,Expandrowcol rootcol,int level,
			int viewrowy1,int viewrowy2,int viewcolx1, int viewcolx2) {
		
		// Only the root draws the outer frame, using the column root's width and its own height.
		if (level==-1){
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(rectx, recty, rootcol.rectwidth, this.rectheight);
		}
		// At a row leaf the column tree draws this row's cells; the line at the row's top edge is
		// then drawn over them.
		if (this.expandrowcols.size()==0){
			rootcol.drawColCells(this, g, rectx, recty, pivotmodel,-1,viewrowy1,viewrowy2,viewcolx1,viewcolx2);
			// 下面横线
			g.setColor(pivotmodel.gridcolor);
			g.drawLine(rectx, recty, rectx+rootcol.rectwidth-1, recty);
			return;
		}
		
		if (this.isViewexpand()){
			// Children are ordered by recty: those ending above viewrowy1 are skipped, and the
			// loop returns at the first one starting below viewrowy2, so this group's summary rows
			// are not drawn either.
			for (Expandrowcol ch:this.expandrowcols){
				// 偏移量过了
				if (ch.recty+ch.rectheight<viewrowy1){
					continue;
				}
				if (ch.recty>viewrowy2){
					return;
				}
				ch.drawRowcell(g, rectx, ch.recty, pivotmodel, rootcol,level+1,
						viewrowy1, viewrowy2, viewcolx1, viewcolx2);
			}
			
			// The summary rows start right under the last child's box.
			Expandrowcol last=this.expandrowcols.lastElement();
			recty= last.recty+last.rectheight;		
			
			// 下面横线
			g.drawLine(rectx, recty, rectx+rootcol.rectwidth-1, recty);
			
			//画横向合计
			PivotcolumnWrap dcnext=pivotmodel.arearows.get(level+1);//<--注意这里
	
			int tmpx=rectx;
			int tmpy=recty;
			
			// Each aggregate enabled on the next row level gets one tablegroupsumrowheight row, in
			// the fixed order sum, avg, max, min, the same order that calcRowrects and
			// getRowpathatPoint use.
			if (dcnext.calcsum){
				rootcol.drawAggregate(g,tmpx,tmpy,this,pivotmodel,-1,"sum");
				tmpy+=pivotmodel.tablegroupsumrowheight;
				g.setColor(pivotmodel.gridcolor);
				g.drawLine(rectx,tmpy,rectx+rootcol.rectwidth-1,tmpy);
			}
			if (dcnext.calcavg){
				rootcol.drawAggregate(g,tmpx,tmpy,this,pivotmodel,-1,"avg");
				tmpy+=pivotmodel.tablegroupsumrowheight;
				g.setColor(pivotmodel.gridcolor);
				g.drawLine(rectx,tmpy,rectx+rootcol.rectwidth-1,tmpy);
			}
			if (dcnext.calcmax){
				rootcol.drawAggregate(g,tmpx,tmpy,this,pivotmodel,-1,"max");
				tmpy+=pivotmodel.tablegroupsumrowheight;
				g.setColor(pivotmodel.gridcolor);
				g.drawLine(rectx,tmpy,rectx+rootcol.rectwidth-1,tmpy);
			}
			if (dcnext.calcmin){
				rootcol.drawAggregate(g,tmpx,tmpy,this,pivotmodel,-1,"min");
				tmpy+=pivotmodel.tablegroupsumrowheight;
				g.setColor(pivotmodel.gridcolor);
				g.drawLine(rectx,tmpy,rectx+rootcol.rectwidth-1,tmpy);
			}
			
		}else{
			// A collapsed group draws its sum row from the leaf-column values. drawInterRow then
			// fills the same row's column-subtotal blocks from the intersum maps, with only the
			// sum flag set.
			int tmpy=recty;
			int tmpx=rectx;

			//横向的所有汇总的信息			
		rootcol.drawAggregate(g,tmpx,tmpy,this,pivotmodel,-1,"sum");
		tmpy+=pivotmodel.tablegroupsumrowheight;
		g.setColor(pivotmodel.gridcolor);
		g.drawLine(rectx,tmpy,rectx+rootcol.rectwidth-1,tmpy);
		
		// 下面的合计汇总
		rootcol.drawInterRow(g, rectx, recty, pivotmodel,this,
					true,
					false,
					false,
					false, -1, viewcolx1, viewcolx2);	
		}
		
	}
	/**
	 * 在rootcol中画我的合计,由level控制层级到了
	 */
	private void drawAggregate(Graphics2D g, 
			int rectx, int recty, Expandrowcol rootcol,Pivottablemodel pivotmodel,int level,
			String calctype) {
		// Runs on the column tree, with rootcol being a row node: each column leaf draws the row
		// node's chosen aggregate stored under that leaf's path. A collapsed column group draws
		// nothing here.
		if (this.isViewexpand()){
			if (this.expandrowcols.size()==0){
				Areadatavalues values=null;
				if (calctype.equals("sum"))
					values=rootcol.valuesbycol.get(this.rowcolpathstring);
				else if (calctype.equals("avg"))
					values=rootcol.avgvalues.get(this.rowcolpathstring);
				else if (calctype.equals("max"))
					values=rootcol.maxvalues.get(this.rowcolpathstring);
				else if (calctype.equals("min")){
					values=rootcol.minvalues.get(this.rowcolpathstring);
				}
				drawValues(g,rectx,recty, pivotmodel,values);
			}else{
				// x moves right by each child's width whether or not anything was drawn, so later
				// leaves stay in their own columns.
				for (Expandrowcol ch:this.expandrowcols){
					ch.drawAggregate(g, rectx, recty,rootcol,pivotmodel, level+1,calctype);
					rectx+=ch.rectwidth;
				}
			}
		}
	}
	/**
	 * 按列画数据,包括纵向合计!!!
	 */
	private void drawColCells(Expandrowcol colvalues, Graphics2D g, 
			int rectx, int recty, Pivottablemodel pivotmodel,int level,
			int viewrowy1,int viewrowy2,int viewcolx1, int viewcolx2) {
		// Runs on the column tree for one row leaf (colvalues): a column leaf reads that row's
		// cell stored under the leaf's path and draws one value per data column; a missing cell
		// draws nothing.
		if (this.expandrowcols.size()==0){
			int tmpx=rectx;
			Areadatavalues mycolvalues=colvalues.valuesbycol.get(this.rowcolpathstring);
			if (mycolvalues==null) return;
			
			for (int i=0;i<pivotmodel.datacols.size();i++){
				PivotcolumnWrap dc=pivotmodel.datacols.get(i);
				String value="";
				if (mycolvalues!=null){
					value=mycolvalues.getFormatvalues(i);
					
					Color valuecolor=pivotmodel.getColorvalue(i,mycolvalues);
					
					g.setColor(valuecolor);
					drawAlignedText(g,  value, tmpx, recty,dc.colwidth, pivotmodel.tablerowheight, 
							pivotmodel.tablerowfont,pivotmodel.rptdatamodel.getColumn(dc.columnname).getHalign());
				}
				tmpx+=dc.colwidth;
			}
			if (mycolvalues!=null){
				mycolvalues.formated();
			}
		}else{
			// Children are ordered by rectx. The same skip-and-stop clipping used for rows applies
			// here across the width, and stopping early also skips this group's subtotal blocks.
			if (this.isViewexpand()){
				for (Expandrowcol ch:this.expandrowcols){
					// 偏移量过了
					if (ch.rectx+ch.rectwidth<viewcolx1){
						continue;
					}
					if (ch.rectx>viewcolx2){
						return;
					}
					ch.drawColCells(colvalues, g, ch.rectx, recty, pivotmodel,level+1
							,viewrowy1,viewrowy2,viewcolx1,viewcolx2);
				}
				
				Expandrowcol last=this.expandrowcols.lastElement();
				// 下面横向的汇总
				rectx= last.rectx+last.rectwidth;		
				// Column groups store their per-row subtotals under the row leaf's path, the
				// reverse of the row-to-column keying used at leaves; calcHorizontalsum fills
				// them.
				String rowcolpathvalue=colvalues.rowcolpathstring;
				
				//画横向合计
				PivotcolumnWrap dcnext=pivotmodel.areacols.get(level+1);//<--注意这里
				
				
				if (dcnext.calcsum){
					drawValues(g, rectx, recty,pivotmodel,this.valuesbycol.get(
							rowcolpathvalue));
					rectx+=pivotmodel.getDatacolwidth();
					g.setColor(pivotmodel.gridcolor);
					
					g.drawLine(rectx, recty,rectx, recty+colvalues.rectheight);
				}
				if (dcnext.calcavg){
					drawValues(g, rectx, recty,pivotmodel,this.avgvalues.get(
							rowcolpathvalue));
					rectx+=pivotmodel.getDatacolwidth();
					g.setColor(pivotmodel.gridcolor);
					g.drawLine(rectx, recty,rectx, recty+colvalues.rectheight);
				}
				if (dcnext.calcmax){
					drawValues(g, rectx, recty,pivotmodel,this.maxvalues.get(
							rowcolpathvalue));
					rectx+=pivotmodel.getDatacolwidth();
					g.setColor(pivotmodel.gridcolor);
					g.drawLine(rectx, recty,rectx, recty+colvalues.rectheight);
				}
				if (dcnext.calcmin){
					drawValues(g, rectx, recty,pivotmodel,this.minvalues.get(
							rowcolpathvalue));
					rectx+=pivotmodel.getDatacolwidth();
					
					g.setColor(pivotmodel.gridcolor);
					
					g.drawLine(rectx, recty,rectx, recty+colvalues.rectheight);
				}
				
				
			}else{
				// A collapsed group shows only its sum block, followed by its right border.
				String rowcolpathvalue=colvalues.rowcolpathstring;
				//如果是折叠,只画自己的合计
				drawValues(g, rectx, recty,pivotmodel,this.valuesbycol.get(
							rowcolpathvalue));
				rectx+=pivotmodel.getDatacolwidth();
				g.setColor(pivotmodel.gridcolor);
				g.drawLine(rectx, recty,rectx, recty+colvalues.rectheight);
			}
		}
	}
	/**
	 * 画values,按数据列依次输出文本
	 * 
	 */
	private void drawValues(Graphics2D g, int rectx, int recty,
			Pivottablemodel pivotmodel,
			Areadatavalues values){
		// A null value set draws nothing and does not move x; callers move x themselves.
		if (values==null) return;
		g.setColor(pivotmodel.textcolor);
		int tmpx=rectx;
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String value="";
			if (values!=null){
				value=values.getFormatvalues(i);
				// A data column with a profit-rate expression shows the rate computed from this
				// same value set instead of its own value.
				if (dc.profitrate!=null && dc.profitrate.getExpr()!=null){
					value=profitRate(pivotmodel,values,dc);
				}
				Color valuecolor=pivotmodel.getColorvalue(i,values);
				
				g.setColor(valuecolor);
				drawAlignedText(g,  value, tmpx, recty,dc.colwidth, pivotmodel.tablegroupsumrowheight, 
						pivotmodel.tablesumfont,
						pivotmodel.rptdatamodel.getColumn(dc.columnname).getHalign());
				tmpx+=dc.colwidth;
			}
		}
		if (values!=null){
			values.formated();
		}
	}
	/**
	 * 对齐文本
	 * @param g
	 * @param text
	 * @param rectx
	 * @param recty
	 * @param colwidth
	 * @param rowheight
	 * @param font
	 * @param halign
	 */
	void drawAlignedText(Graphics g,String text,int rectx,int recty,int colwidth,
			int rowheight,Font font,String halign){
		// Horizontal codes: "3" is right, "2" is centre, anything else is left with a 4-pixel
		// indent. For a 100-pixel column and 40-pixel text, right gives x=58 and centre gives 29;
		// text too wide for the column starts at x=1.
		int margin=1;
		FontMetrics fm=SwingUtilities2.getFontMetrics(null, font);
		int textwidth=SwingUtilities2.stringWidth(null,fm, text);
		
		int x=margin*4;// 向左对齐
		if ("3".equals(halign)){
			x=colwidth-margin*2-textwidth;
			if (x<0) x=margin;
		}else
		if ("2".equals(halign)){
			x=(colwidth-margin*2-textwidth)>>1;//居中计算
			if (x<0) x=margin;
		}
		// Drawing through a child Graphics clipped to the cell keeps overlong text inside the
		// cell; the copy is disposed after use.
		Graphics g2=g.create(rectx, recty, colwidth, rowheight);
		
		g2.setFont(font);
		// Centres the font's height in the row: the baseline is at (rowheight - font height)/2 +
		// ascent.
		g2.drawString(text,x,(rowheight-fm.getHeight())/2+fm.getAscent()); 
		g2.dispose();
	}
	Areadatavalues newValues(Pivottablemodel pivotmodel){
		// One slot per data column, in datacols order; every per-column loop in this class relies
		// on that index matching.
		Areadatavalues values=new Areadatavalues(pivotmodel.datacols.size());
		return values;
	}
	
	
	/**
	 * 根据鼠标点击,或者数据
	 * @param viewy 是视图上的
	 * @param groupy 是调用上次的坐标
	 */
	public RowcolclickInfo getRowpathatPoint(Pivottablemodel pivotmodel,int groupy
			,int viewy,int level){
		// A collapsed node answers for one tablerowheight band below groupy and reports its own
		// path, with the offset inside that band.
		if (!isViewexpand()){
			if (viewy>=groupy && viewy<groupy+pivotmodel.tablerowheight){
				RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring,viewy-groupy);
				return rowpath;
			}else{
				return null;
			}
		}
		if (this.expandrowcols.size()==0){
			if (viewy>=groupy && viewy<groupy+pivotmodel.tablerowheight){
				RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring,viewy-groupy);
				return rowpath;
			}else{
				return null;
			}
		}else{
			// groupy moves down by each missed child's height, so it always holds the top of the
			// child being tested. On a hit, each ancestor prepends its offset and, except the
			// root, its title, giving root-to-leaf order.
			for (Expandrowcol ch:this.expandrowcols){
				RowcolclickInfo ret=ch.getRowpathatPoint(pivotmodel,groupy, viewy, level+1);
				if (ret==null){
					//viewy不变,groupy变化
					groupy+=ch.rectheight;
				}else{
					ret.yoffsets.insertElementAt(viewy-groupy, 0);
					if (level>=0) ret.values.insertElementAt(title, 0);
					return ret;
				}
			}
			// Below the children come the next level's summary rows, in the order sum, avg, max,
			// min; a hit returns this node's path with ":sum", ":avg" and so on appended.
			PivotcolumnWrap dcnext=pivotmodel.arearows.get(level+1);//<--注意这里
			
			if (dcnext.calcsum){
				if (viewy>=groupy && viewy<groupy+pivotmodel.tablegroupsumrowheight){
					RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring+":"+
							"sum",viewy-groupy);
					return rowpath;
				}else{
					groupy+=pivotmodel.tablegroupsumrowheight;
				}
			}
			if (dcnext.calcavg){
				if (viewy>=groupy && viewy<groupy+pivotmodel.tablegroupsumrowheight){
					RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring+":"+
							"avg",viewy-groupy);
					return rowpath;
				}else{
					groupy+=pivotmodel.tablegroupsumrowheight;
				}
			}
			if (dcnext.calcmax){
				if (viewy>=groupy && viewy<groupy+pivotmodel.tablegroupsumrowheight){
					RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring+":"+
							"max",viewy-groupy);
					return rowpath;
				}else{
					groupy+=pivotmodel.tablegroupsumrowheight;
				}
			}
			if (dcnext.calcmin){
				if (viewy>=groupy && viewy<groupy+pivotmodel.tablegroupsumrowheight){
					RowcolclickInfo rowpath=new RowcolclickInfo(this,this.rowcolpathstring+":"+
							"min",viewy-groupy);
					return rowpath;
				}else{
					groupy+=pivotmodel.tablegroupsumrowheight;
				}
			}
			return null;
		}
	}
	
	/**
	 * 在指定坐标(viewx,viewy),指定矩形(rectx,recty),计算在点击点的对应数据列
	 * 可以使用包含函数来判断
	 */
	private  String findColumnAt(Pivottablemodel pivotmodel,int rectx, int recty,
			int viewx, int viewy) {
		// Every candidate rectangle starts at rectx, with that column's width and tableheadheight;
		// the first one that contains the point wins.
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			Rectangle rect=new Rectangle(rectx, recty,dc.colwidth,pivotmodel.tableheadheight);
			if (rect.contains(viewx, viewy)){
				return dc.columnname;
			}
		}
		return null;
	}
	public int compareRowpath(String mycmp,String other){
		// Compares paths segment by segment as decimals. When one path runs out while all shared
		// segments match, the result is 0: "1" against "1:5" and "1:5" against "1" both give 0,
		// while "1:2" against "1:3" gives comparaDecimal's result for 2 and 3.
		String mypath[]=mycmp.split(":");
		// A null or empty other path is replaced by a fixed numeric string before splitting.
		if (other==null || other.length()==0) other="999999999";
		String oth[]=other.split(":");
		for (int i=0;i<mypath.length;i++){
			if (i>oth.length-1) return 0;
			int intint=DecimalHelper.comparaDecimal(mypath[i],oth[i]);
			if (intint==0){
				if (i==mypath.length-1 && i<oth.length-1) return 0;
				continue;
			}
			return intint;
		}
		return 0;
	}
	/**
	 * 交换行 rowpath 要进行交换的行
	 */
	public boolean swapRowexpand(Pivottablemodel pivotmodel,String rowpath,int level) {
		// The root (level -1) has no path of its own and only searches; every other node drops any
		// branch whose path is not a prefix of rowpath.
		if (level!=-1){
			if (!rowpath.startsWith(this.rowcolpathstring)) return false;
			if (rowpath.equals(this.rowcolpathstring)) {
				// Expanding recomputes the height from the children's current heights; collapsing
				// shrinks the node to one group-summary row.
				this.viewexpand=!this.viewexpand;
				if (this.viewexpand){
					calcRowHeights(pivotmodel, level);
				}else{
					this.rectheight=pivotmodel.tablegroupsumrowheight;
				}
				return true;
			}
		}
		// Each ancestor recomputes its height on the way back, so the change reaches the root;
		// recty values are left as they were.
		for (Expandrowcol ch:this.expandrowcols){
			if (ch.swapRowexpand(pivotmodel,rowpath, level+1)){
				calcRowHeights(pivotmodel, level);
				return true;
			}
		}
		return false;
	}
	/**
	 * 画横向的表头，这个是出现在行
	 */
	public void drawArearow(Graphics2D g,ExpandColumncell cellrenderer
			,int begx,int begy,Pivottablemodel pivotmodel,int level,int viewy1,int viewy2) {
		// Draws the row-header cells: an expanded node draws its title in its level's column over
		// its full height, then its children to the right, then the summary labels below. Title
		// cells are underlined when getCalloplinks returns entries for that column.
		PivotcolumnWrap dc=null;
		int gridwidth=pivotmodel.gridwidth;//const
		boolean showunderline=false;
		if (level>=0){
			dc=pivotmodel.arearows.get(level);
			if (pivotmodel.getCalloplinks(dc.columnname).size()>0) showunderline=true;
		}
		// A collapsed node draws one cell spanning its own column and all deeper row-level
		// columns, one group-summary row high, with the collapsed marker.
		if (!isViewexpand()){
			int colwidth=0;
			for (int i=level;i<pivotmodel.arearows.size();i++){
				PivotcolumnWrap dcz=pivotmodel.arearows.get(i);
				colwidth+=dcz.colwidth;
			}
			int rowheight= pivotmodel.tablegroupsumrowheight;

			// The renderer is sized off-screen and painted into a clipped Graphics at the real
			// position, inset by gridwidth so the grid border drawn afterwards stays visible.
			cellrenderer.setBounds(-1000,-1000,colwidth-gridwidth,rowheight-gridwidth);
			cellrenderer.setTitle(this.title);
			cellrenderer.setHorizontalAlignment(SwingConstants.LEFT);
			cellrenderer.setVerticalAlignment(SwingConstants.CENTER);
			cellrenderer.setShowexpaned(true);
			cellrenderer.setExpanded(false);
			cellrenderer.setShowunderline(showunderline);
			Graphics g2=g.create(begx+gridwidth,begy+gridwidth,colwidth-gridwidth,rowheight-gridwidth);
			try{
				cellrenderer.paint(g2);
			}finally{
				g2.dispose();
			}
			//x,y向左伸缩一个,宽/高向右伸缩一个 
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(begx, begy,colwidth, pivotmodel.tablegroupsumrowheight);
			return;
		}
		int tmpx=begx;
		int tmpy=begy;
		if (level>=0){
			if (level>=pivotmodel.arearows.size()) return;
			int colwidth=dc.colwidth;
			int rowheight=this.rectheight;
			cellrenderer.setBounds(-1000,-1000,colwidth,rowheight);
			cellrenderer.setTitle(this.title);
			// A blank alignment counts as left ("1"); "3" is right and "2" is centre.
			String rowheadhalign=pivotmodel.rptdatamodel.getColumn(dc.columnname).getHalign();
			if (rowheadhalign==null || rowheadhalign.trim().length()==0){
				rowheadhalign="1";
			}
			if (rowheadhalign.equals("3")){
				cellrenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			}else if (rowheadhalign.equals("2")){
				cellrenderer.setHorizontalAlignment(SwingConstants.CENTER);
			}else{//左对齐
				cellrenderer.setHorizontalAlignment(SwingConstants.LEFT);
			}
			cellrenderer.setVerticalAlignment(SwingConstants.CENTER);
			cellrenderer.setShowexpaned(this.expandrowcols.size()>0);
			cellrenderer.setExpanded(true);
			cellrenderer.setShowunderline(showunderline);
			Graphics g2=g.create(begx+gridwidth,begy+gridwidth,dc.width()-gridwidth,rowheight-gridwidth);
			try{
				cellrenderer.paint(g2);
			}finally{
				g2.dispose();
			}
//画边框
g.setColor(pivotmodel.gridcolor);
g.drawRect(begx,begy,dc.colwidth,this.rectheight);
			tmpx+=dc.colwidth;
		}
		if (this.expandrowcols.size()==0) return;
		
		// Same skip-and-stop clipping as in drawRowcell; children draw at their own recty, one
		// column to the right.
		for (Expandrowcol ch:this.expandrowcols){
			// 偏移量过了
			if (ch.recty+ch.rectheight<viewy1){
				continue;
			}
			if (ch.recty>viewy2){
				return;
			}
			ch.drawArearow(g, cellrenderer, tmpx, ch.recty, pivotmodel, level+1,viewy1,viewy2);
		}
		Expandrowcol last=this.expandrowcols.lastElement();
		// 下面
		tmpy= last.recty+last.rectheight;
	
		// Summary labels exist only when there is a level below this one. Each label cell spans
		// all deeper level columns and starts one column right of this node's title, with one row
		// per enabled aggregate in the order sum, avg, max, min.
		if (level+1<=pivotmodel.arearows.size()-1){
			PivotcolumnWrap dcsum=pivotmodel.arearows.get(level+1);
			int colwidth=0;
			for (int i=level+1;i<pivotmodel.arearows.size();i++){
				PivotcolumnWrap dcz=pivotmodel.arearows.get(i);
				colwidth+=dcz.colwidth;
			}
			// 合计行从下一层的列开始
			if (level>=0) tmpx=begx+dc.colwidth;
			Font f=pivotmodel.tablesumfont;
			if (dcsum.calcsum){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g,"合计", tmpx, tmpy, dcsum.colwidth, pivotmodel.tablegroupsumrowheight, f, "1");
				
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy,colwidth, pivotmodel.tablegroupsumrowheight);
				
				tmpy+=pivotmodel.tablegroupsumrowheight;
			}
			if (dcsum.calcavg){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g,"平均", tmpx, tmpy, dcsum.colwidth, pivotmodel.tablegroupsumrowheight, f, "1");
				
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy,colwidth, pivotmodel.tablegroupsumrowheight);

				tmpy+=pivotmodel.tablegroupsumrowheight;
			}
			if (dcsum.calcmax){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g,"最大", tmpx, tmpy, dcsum.colwidth, pivotmodel.tablegroupsumrowheight, f, "1");
				
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy,colwidth, pivotmodel.tablegroupsumrowheight);

				tmpy+=pivotmodel.tablegroupsumrowheight;
			}
			if (dcsum.calcmin){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g,"最小", tmpx, tmpy, dcsum.colwidth, pivotmodel.tablegroupsumrowheight, f, "1");
				
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy,colwidth, pivotmodel.tablegroupsumrowheight);
				
				tmpy+=pivotmodel.tablegroupsumrowheight;
			}
		}
	}
	/** 计算自己的高度 */
	private void calcRowHeights(Pivottablemodel pivotmodel,int level){
		// Height is the children's heights plus the next level's summary rows: children of 20, 20
		// and 40 with two summary rows of 18 give 116. It needs arearows.get(level+1), so only
		// inner nodes may call it, and percent rows are not added here.
		this.rectheight=0;
		for ( Expandrowcol ch:this.expandrowcols){
			this.rectheight+=ch.rectheight;
		}
		PivotcolumnWrap dcnext=pivotmodel.arearows.get(level+1);
		// 上面已经计算过添加了,只要计算我指向下面的
		this.rectheight+=dcnext.getSumrowcount() *dcnext.tablegroupsumrowheight;
	}
	
	/**
	 * 画表头
	 * @param begx
	 * @param begy
	 * @param pivotmodel
	 * @param level
	 */

	public void drawAreacol(Graphics2D g, ExpandColumncell cellrendertop
			, int begx, int begy, Pivottablemodel pivotmodel,int level){
		// 如果合计在表体,表头只要用表格的
		if (pivotmodel.areacols.size()==0){
			// With no column area, only the data-column titles are drawn.
			drawColTitles(g,begx,begy,pivotmodel);
			return;
		}
		int gridwidth=pivotmodel.gridwidth;//const

		// A collapsed group header spans all remaining header rows, (areacols.size() - level) ×
		// tableheadheight, and one data block of width, with the data titles beneath it; with
		// three column levels a collapsed level-0 node spans three header rows.
		if (!isViewexpand()){
			int rowheight=(pivotmodel.areacols.size()-level)*pivotmodel.tableheadheight;
			int colwidth=pivotmodel.getDatacolwidth();

			cellrendertop.setBounds(-1000,-1000,colwidth-gridwidth,rowheight-gridwidth);
			cellrendertop.setTitle(title);
			cellrendertop.setHorizontalAlignment(SwingConstants.LEFT);
			cellrendertop.setVerticalAlignment(SwingConstants.TOP);
			cellrendertop.setShowexpaned(true);
			cellrendertop.setExpanded(false);
			Graphics g2=g.create(begx+gridwidth,begy+gridwidth,colwidth-gridwidth,rowheight-gridwidth);
			try{
				cellrendertop.paint(g2);
			}finally{
				g2.dispose();
			}
			//x,y向左伸缩一个,宽/高向右伸缩一个 
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(begx, begy,colwidth, rowheight);
			drawColTitles(g,begx,begy+rowheight,pivotmodel);
			return;
		}
		
		int tmpx=begx;
		int tmpy=begy;

		// An expanded non-root node draws its title across its full rectwidth; a leaf also puts
		// the data titles in the row below.
		if (level>=0){
			if (level>=pivotmodel.areacols.size()) return;
			int colwidth=this.rectwidth;
			int rowheight=pivotmodel.tableheadheight;
			cellrendertop.setBounds(-1000,-1000,colwidth,rowheight);
			cellrendertop.setTitle(title);
			cellrendertop.setHorizontalAlignment(SwingConstants.CENTER);
			cellrendertop.setVerticalAlignment(SwingConstants.CENTER);
			cellrendertop.setShowexpaned(this.expandrowcols.size()>0);
			cellrendertop.setExpanded(true);
			Graphics g2=g.create(begx+gridwidth,begy+gridwidth,colwidth-gridwidth,rowheight-gridwidth);
			try{
				cellrendertop.paint(g2);
			}finally{
				g2.dispose();
			}
//画边框
g.setColor(pivotmodel.gridcolor);
g.drawRect(begx,begy,colwidth,rowheight);
			if (this.expandrowcols.size()==0){
				drawColTitles(g,begx,begy+pivotmodel.tableheadheight,pivotmodel);
			}
			tmpy+=pivotmodel.tableheadheight;
		}
		if (this.expandrowcols.size()==0) return;
		
		for (Expandrowcol ch:this.expandrowcols){
			ch.drawAreacol(g,cellrendertop, tmpx,tmpy,pivotmodel,level+1);
			tmpx+=ch.rectwidth;
		}
		
		// 下面
		
		if (level+1<=pivotmodel.areacols.size()-1){
			PivotcolumnWrap dcsum=pivotmodel.areacols.get(level+1);
			int colwidth=pivotmodel.getDatacolwidth();
			int rowheight=0;
			for (int i=level+1;i<pivotmodel.areacols.size();i++){
				rowheight+=pivotmodel.tableheadheight;
			}

			Font f=pivotmodel.tablesumfont;
			if (dcsum.calcsum){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g, dcsum.title+"合计", tmpx, tmpy,colwidth, rowheight, f,"2");
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy, colwidth, rowheight);
				drawColTitles(g,tmpx,tmpy+rowheight,pivotmodel);
				tmpx+=pivotmodel.getDatacolwidth();
			}
			if (dcsum.calcavg){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g, dcsum.title+"平均", tmpx, tmpy, colwidth, rowheight, f,"2");
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy, colwidth, rowheight);
				drawColTitles(g,tmpx,tmpy+rowheight,pivotmodel);
				tmpx+=pivotmodel.getDatacolwidth();
			}
			if (dcsum.calcmax){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g, dcsum.title+"最大", tmpx, tmpy, colwidth, rowheight, f,"2");
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy, colwidth, rowheight);
				drawColTitles(g,tmpx,tmpy+rowheight,pivotmodel);
				tmpx+=pivotmodel.getDatacolwidth();
			}
			if (dcsum.calcmin){
				g.setColor(pivotmodel.textcolor);
				drawAlignedText(g, dcsum.title+"最小", tmpx, tmpy, colwidth, rowheight, f,"2");
				g.setColor(pivotmodel.gridcolor);
				g.drawRect(tmpx,tmpy, colwidth, rowheight);
				drawColTitles(g,tmpx,tmpy+rowheight,pivotmodel);
				tmpx+=pivotmodel.getDatacolwidth();
			}
		}
	}
	/**
	 * 画数据列的标题
	 * @param g
	 * @param begx
	 * @param begy
	 * @param pivotmodel
	 */
	private void drawColTitles(Graphics2D g, int begx, int begy, Pivottablemodel pivotmodel) {
		// Each title is centred in a cell of width() minus gridwidth, while x moves right by
		// colwidth.
		int tmpx=begx;
		int gridwidth=pivotmodel.gridwidth;//const
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			g.setColor(pivotmodel.textcolor);
			drawAlignedText(g,dc.title, tmpx+gridwidth, begy+gridwidth, dc.width()-gridwidth
					, pivotmodel.tableheadheight-gridwidth
					, pivotmodel.tableheadfont
					, "2");
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(tmpx,begy, dc.width(), pivotmodel.tableheadheight);
			tmpx+=dc.colwidth;
		}
	}
	/** 获取点击的横坐标 */
	public String getColpathatPoint(Pivottablemodel pivotmodel, int begx, int begy, 
			int viewx, int viewy, int level) {

		// A hit on this node's own header row returns its path before any child is tried.
		if (level>=0){
			Rectangle myrect=null;
			myrect=new Rectangle(begx, begy, rectwidth, pivotmodel.tableheadheight);
			if (myrect.contains(viewx,viewy)){
				return this.rowcolpathstring;
			}
		}
		// A leaf tests the data-title row below its header and returns path:column.
		if (expandrowcols.size()==0){
			//已经获取了数据列,下面继续寻找
			String col=findColumnAt(pivotmodel, begx, begy+pivotmodel.tableheadheight, viewx, viewy);
			if (col!=null) return this.rowcolpathstring+":"+col;			
			return null;
		}
		// A collapsed group can be clicked only on its own header, which was already tested above.
		if (!isViewexpand()) return null;
		
		int tmpx=begx;
		int tmpy=begy;
		if (level>=0){
			tmpy+=pivotmodel.tableheadheight;
		}
		
		for (Expandrowcol ch:this.expandrowcols){
			String ret=ch.getColpathatPoint(pivotmodel, tmpx, tmpy, viewx, viewy, level+1);
			if (ret==null){
				tmpx+=ch.rectwidth;
			}else{
				return ret;								
			}
		}

		// Summary blocks: the header part gives path:sum (or avg, max, min), and the data-title
		// row under it gives path:sum:column.
		PivotcolumnWrap dcsum=pivotmodel.areacols.get(level+1);
		int colwidth=pivotmodel.getDatacolwidth();
		int rowheight=(pivotmodel.areacols.size()-level-1)*pivotmodel.tableheadheight;
			Rectangle myrect=null;
			if (dcsum.calcsum){
				myrect=new Rectangle(tmpx, tmpy, colwidth, rowheight);
				if (myrect.contains(viewx,viewy)){
					return this.rowcolpathstring+":"+"sum";
				}
				String col=findColumnAt(pivotmodel, tmpx, tmpy+rowheight, viewx, viewy);
				if (col!=null) return this.rowcolpathstring+":"+"sum"+":"+col;			
				tmpx+=pivotmodel.getDatacolwidth();				
			}
			if (dcsum.calcavg){
				myrect=new Rectangle(tmpx, tmpy, colwidth, rowheight);
				if (myrect.contains(viewx,viewy)){
					return this.rowcolpathstring+":"+"avg";
				}
				String col=findColumnAt(pivotmodel, tmpx, tmpy+rowheight, viewx, viewy);
				if (col!=null) return this.rowcolpathstring+":"+"avg"+":"+col;			
				tmpx+=pivotmodel.getDatacolwidth();				
			}
			if (dcsum.calcmax){
				myrect=new Rectangle(tmpx, tmpy, colwidth, rowheight);
				if (myrect.contains(viewx,viewy)){
					return this.rowcolpathstring+":"+"max";
				}
				String col=findColumnAt(pivotmodel, tmpx, tmpy+rowheight, viewx, viewy);
				if (col!=null) return this.rowcolpathstring+":"+"max"+":"+col;			
				tmpx+=pivotmodel.getDatacolwidth();				
			}
			if (dcsum.calcmin){
				myrect=new Rectangle(tmpx, tmpy, colwidth, rowheight);
				if (myrect.contains(viewx,viewy)){
					return this.rowcolpathstring+":"+"min";
				}
				String col=findColumnAt(pivotmodel, tmpx, tmpy+rowheight, viewx, viewy);
				if (col!=null) return this.rowcolpathstring+":"+"min"+":"+col;			
				tmpx+=pivotmodel.getDatacolwidth();				
			}
		return null;
	}
	/**
	 * 扩展列
	 */
	public boolean swapColexpand(Pivottablemodel pivotmodel,String rowpath, int level) {
		// Works like swapRowexpand, except that a collapsed ancestor met on the way to the target
		// is expanded instead and the search stops there.
		if (level!=-1){
			if (!rowpath.startsWith(this.rowcolpathstring)) return false;
			if (rowpath.equals(this.rowcolpathstring)) {
				this.viewexpand=!this.viewexpand;
				if (this.viewexpand){
					// 自己单个,不用计算
					if (this.expandrowcols.size()==0){
						this.rectwidth=pivotmodel.getDatacolwidth();
						return true;
					}
					this.rectwidth=sumColWidth(pivotmodel, level);
				}else{
					this.rectwidth= pivotmodel.getDatacolwidth();
				}
				return true;
			}
			if (!this.isViewexpand()){
				this.viewexpand=true;
				// 自己单个,不用计算
				if (this.expandrowcols.size()==0){
					this.rectwidth=pivotmodel.getDatacolwidth();
					return true;
				}
				this.rectwidth=sumColWidth(pivotmodel, level);
				return true;
			}
		}
		// Every ancestor re-sums its width on the way back; rectx positions are not recomputed
		// here.
		for (Expandrowcol ch:this.expandrowcols){
			if (ch.swapColexpand(pivotmodel,rowpath, level+1)){
				this.rectwidth=sumColWidth(pivotmodel, level);
				return true;
			}
		}
		return false;
	}
	/** 根据合计的层号计算宽度 */
	private int sumColWidth(Pivottablemodel pivotmodel,int level){
		// Width is the children's widths plus one data block per summary column of the next level:
		// children of 120 and 120, two summary columns and a 60-pixel block give 360. This level's
		// percent blocks are not included.
		int tmpwidth=0;
		for ( Expandrowcol ch:this.expandrowcols){
			int w=ch.rectwidth;
			tmpwidth+=w;
		}
		PivotcolumnWrap dcnext=pivotmodel.areacols.get(level+1);
		tmpwidth=tmpwidth+dcnext.getSumrowcount()*pivotmodel.getDatacolwidth();
		return tmpwidth;
	}
	public void setValuesbycol(String rowcolpathstring, Areadatavalues values) {
		this.valuesbycol.put(rowcolpathstring, values);
	}
	public Areadatavalues getValuesbycol(String colpath){
		return this.valuesbycol.get(colpath);
	}
	
	/**
	 * 把newvalues中的值相加到values中
	 */
	private void accumulateValues(String mycolpath,Areadatavalues newvalues,Pivottablemodel pivotmodel){
		// Adds newvalues into this node's sum for mycolpath and updates the running maximum and
		// minimum with the same value, creating any missing map entry first.
		Areadatavalues	values=this.valuesbycol.get(mycolpath);
		if (values==null) {
			values=newValues(pivotmodel);
			this.valuesbycol.put(mycolpath, values);
		}
		
		Areadatavalues  max=this.maxvalues.get(mycolpath);
		if (max==null) {
			max=newValues(pivotmodel);
			this.maxvalues.put(mycolpath, max);
		}
		
		Areadatavalues  min=this.minvalues.get(mycolpath);
		if (min==null) {
			min=newValues(pivotmodel);
			this.minvalues.put(mycolpath, min);
		}
		
		
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();
			DecimalFormat numberformatter=getDecimalFormat(numberformat);
			
			double oldvalue=values.getDouble(i,numberformatter);
			String newvalue2=newvalues.get(i);
			// Empty child values are skipped, so they change neither the sum nor the maximum or
			// minimum.
			if (newvalue2==null || newvalue2.length()==0) continue;
			
			double newvalue=this.parseNumber(newvalue2, numberformatter);
			oldvalue+=newvalue;
			// With a display format the sum is stored in that format; without one it is written
			// with six decimals and passed through trimZero, so 10 + 2.5 is first formatted as
			// 12.500000.
			if (numberformat!=null && numberformat.length()>0){
				values.set(i, numberformatter.format(oldvalue));
			}else{
			// 保留六位小数
				values.set(i,DecimalHelper.trimZero(sixDecimalFormat.format(oldvalue)));
			}
			// 开始计算max
			String left=max.get(i);
			// The first non-empty value seeds the maximum; after that only a strictly larger value
			// replaces it. The minimum below works the same way with smaller values.
			if (left==null || left.length()==0){
				max.set(i, numberformatter.format(newvalue));
			}else{
				double numright=this.parseNumber(left, numberformatter);
				if (newvalue>numright){
					max.set(i, numberformatter.format(newvalue));
				}
			}
			
			left=min.get(i);
			if (left==null || left.length()==0){
				min.set(i, numberformatter.format(newvalue));
			}else{
				double numright=this.parseNumber(left, numberformatter);
				if (newvalue<numright){
					min.set(i,numberformatter.format(newvalue));
				}
			}
			
		}
	}
	
	/**
	 * 根据层号,把valuesbycol中的值复制到intersumvalues（注意孩子会的）中
	 * @param pivotmodel
	 * @param level
	 */
	public void calcInterrowsum(Pivottablemodel pivotmodel, int level,Expandrowcol rootcol) {
		// At a row leaf, the column tree adds each column group's horizontal subtotal for this row
		// into this leaf's intersum entry under that group's path. This relies on
		// calcHorizontalsum having already filled the column groups' valuesbycol.
		if (this.expandrowcols.size()==0){//这个是管列合计,处理第3级别的列的聚合
			rootcol.calcInterAvgs(pivotmodel,this,-1);
			return;
		}		
		// Children are handled first, so their intersum maps are complete before they are
		// combined.
		for (Expandrowcol ch:this.expandrowcols){
			ch.calcInterrowsum(pivotmodel, level+1,rootcol);
		}
		
		// When level is below arearows.size()-2 and there is only one child, the child's four
		// intersum maps are taken over by reference instead of being summed.
		if (level<pivotmodel.arearows.size()-2 && this.expandrowcols.size()==1){
			Expandrowcol their=this.expandrowcols.get(0);
			this.intersumvalues=their.intersumvalues;
			this.intersumavgs=their.intersumavgs;
			this.intersummaxs=their.intersummaxs;
			this.intersummins=their.intersummins;
		}else{
			//第一个循环,计算合计,最大,最小
			for ( Expandrowcol ch:this.expandrowcols){//某个孩子,ta找到了某一列的合计
				Vector<String> keys=new Vector();
				for(String st:ch.intersumvalues.keySet()){
					keys.add(st);
				}
				// For each column group the child has, the child's sum is added into this node's
				// sum and compared against this node's maximum and minimum; so these extremes
				// compare the children's sums, not single records.
				for (String k:keys){//ta对应的某列,我们把ta的对应的合计找到,然后加到我的上面
					Intersumvalues5 values=this.getIntersum(pivotmodel,k);
					// 处理最大,最小
					Areadatavalues max=this.intersummaxs.get(k);
					if (max==null){
						max=newValues(pivotmodel);
						this.intersummaxs.put(k,  max);
					}
					Areadatavalues min=this.intersummins.get(k);
					if (min==null){
						min=newValues(pivotmodel);
						this.intersummins.put(k,  min);
					}
					
					Intersumvalues5 childvalues=ch.intersumvalues.get(k);
					if (childvalues==null) continue;
					
					// 加到自己中
					addValues(pivotmodel,childvalues.valuesByAgg[0], values.valuesByAgg[0] );
					// 处理最大,最小
					for (int i=0;i<pivotmodel.datacols.size();i++){
						// Unlike accumulateValues, the child's string is stored unchanged as the
						// new maximum or minimum, without reformatting.
						PivotcolumnWrap dc=pivotmodel.datacols.get(i);
						String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();
						
						DecimalFormat numberformatter=getDecimalFormat(numberformat);
						
						String newvalue2=childvalues.valuesByAgg[0].get(i);
						if (newvalue2==null || newvalue2.length()==0) continue;

						String left=max.get(i);
						if (left==null || left.length()==0){
							max.set(i,  newvalue2);
						}else{
							double numright=this.parseNumber(left, numberformatter);
							double newvalue=this.parseNumber(newvalue2, numberformatter);
							if (newvalue>numright){
								max.set(i, newvalue2);
							}
						}
						
						left=min.get(i);
						if (left==null || left.length()==0){
							min.set(i, newvalue2);
						}else{
							double numright=this.parseNumber(left, numberformatter);
							double newvalue=this.parseNumber(newvalue2, numberformatter);
							if (newvalue<numright){
								min.set(i,newvalue2);
							}
						}
					}
					
				}
			}
			//第二个循环计算平均(主要给除数double)
			double onegetnum=this.expandrowcols.size();
			// Averages divide this node's summed value by the number of children, once per column
			// key.
			for ( Expandrowcol ch:this.expandrowcols){//某个孩子
				Vector<String> keys=new Vector();
				for(String st:ch.intersumvalues.keySet()){
					keys.add(st);
				}
				for (String k:keys){//ta对应的某列,需要出去count
					Areadatavalues average=this.intersumavgs.get(k);
					if (average==null){
						average=newValues(pivotmodel);
						this.intersumavgs.put( k,  average);
						// 变成平均值,去掉times
						averageInto(pivotmodel,this.getIntersum(pivotmodel,k).valuesByAgg[0], onegetnum,average);
					}					
				}
			}
		}
		//清空变量
		for ( Expandrowcol ch:this.expandrowcols){
			// Row leaves drop their intersum maps once their parent has used them, so later passes
			// must not read intersum maps on row leaves.
			if (ch.expandrowcols.size()==0){
				ch.intersumvalues.clear();
				ch.intersumvalues=null;
				ch.intersumavgs=null;
				ch.intersummaxs=null;
				ch.intersummins=null;
			}
		}
	}
	
	/**
	 * 根据层号,把intersum复制到intersumvalues（注意孩子会的）中,主要是求最大最小的
	 * @param pivotmodel
	 * @param level
	 */
	public void calcInterrowsummaxmin(Pivottablemodel pivotmodel, int level,Expandrowcol rootcol) {
		// Runs bottom-up over inner row nodes; for each one, the column tree fills the
		// across-column aggregates of that row group's intersum entries.
		if (this.expandrowcols.size()==0) return;
		for (Expandrowcol ch:this.expandrowcols){
			ch.calcInterrowsummaxmin(pivotmodel, level+1, rootcol);
		}
		rootcol.calcIntersums(pivotmodel,this,level);
	}
	/**
	 * 对不是叶子的节点,合并层次从intersumvalues 将值合并到他的intersumvalues
	 */
	void calcIntersums(Pivottablemodel pivotmodel,Expandrowcol parent,int level){
		// On the column tree, for row node parent, each inner column group sets valuesByAgg slot 1
		// (average) to slot 0 divided by its child count, and slots 2 and 3 to the maximum and
		// minimum over its child columns. Child columns of 30 and 50 under a group summing 80 give
		// 40, 50 and 30.
		if (this.expandrowcols.size()==0) return;
		for (Expandrowcol ch:expandrowcols){
			ch.calcIntersums(pivotmodel, parent,level+1);
		}
		// No entry means the row group has no data under this column group, so nothing is
		// computed.
		Intersumvalues5 parentvalues=parent.intersumvalues.get(rowcolpathstring);
		if (parentvalues==null) return;
		
		// 在重新根据孩子计算父亲的平均
		Double selfnum=this.expandrowcols.size() +0.0;
		averageInto(pivotmodel,parentvalues.valuesByAgg[0], selfnum,parentvalues.valuesByAgg[1] );
		//计算最大最小
		for ( Expandrowcol ch:this.expandrowcols){//某个孩子
			// A leaf column's value for this row group comes from the parent's valuesbycol; an
			// inner column's comes from the sum slot of the parent's intersum entry.
			Areadatavalues childvalues=null;
			if (ch.expandrowcols.size()==0){
				childvalues=parent.valuesbycol.get(ch.rowcolpathstring);
				if (childvalues==null) continue;
			}else{
				Intersumvalues5 localchildvalues=  parent.intersumvalues.get(ch.rowcolpathstring);
				if (localchildvalues==null) continue;
					childvalues=localchildvalues.valuesByAgg[0];
			}
			
			this.mergeMax(pivotmodel,childvalues,parentvalues.valuesByAgg[2]);
			this.mergeMin(pivotmodel,childvalues,parentvalues.valuesByAgg[3]);
		
		}	
	}

	private Intersumvalues5 getIntersum(Pivottablemodel pivotmodel,String k) {
		// Created lazily: the first lookup of a key adds an empty Intersumvalues5.
		Intersumvalues5 val= this.intersumvalues.get(k);
		if (val==null){
			val= new Intersumvalues5(pivotmodel);
			this.intersumvalues.put(k, val);
		}
		return val;
	}
	
	private void calcInterAvgs(Pivottablemodel pivotmodel,Expandrowcol parent,int level) {
		// Column leaves add nothing. Each inner column group adds its horizontal subtotal for row
		// node parent into the sum slot of parent's intersum entry, under the group's own path.
		if (this.expandrowcols.size()==0) return;
		for (Expandrowcol ch:this.expandrowcols){
			ch.calcInterAvgs(pivotmodel, parent,level+1);
		}
		
			Areadatavalues big=this.valuesbycol.get(parent.rowcolpathstring);
			if (big!=null){
				addValues(pivotmodel, big, parent.getIntersum(pivotmodel,this.rowcolpathstring).valuesByAgg[0] );
			}
	}
	/**
	 * 结果值 = 合计值 / onegetnum
	 * @param pivotmodel
	 * @param values
	 * @param onegetnum
	 * @param newvalues
	 */
	private void averageInto(Pivottablemodel pivotmodel,Areadatavalues values, double onegetnum,Areadatavalues newvalues) {
		// A zero divisor or a null source leaves newvalues unchanged, and null slots are skipped;
		// a sum of 30 over 2 gives 15, formatted with the column's display format.
		if (onegetnum==0) return;
		if (values==null) return;
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();
			DecimalFormat numberformatter=getDecimalFormat(numberformat);			
			String newvalue2full=values.get(i);
			if (newvalue2full==null) continue;
			// 算出平均值
			newvalues.set(i, numberformatter.format(this.parseNumber(newvalue2full,numberformatter)/onegetnum));
		}
	}
	/**
	 * 实际画报表的纵向合计
	 * @param g
	 * @param begx
	 * @param begy
	 * @param pivotmodel
	 * @param parent
	 * @param viewcolx2 
	 * @param viewcolx1 
	 * @param viewrowy2 
	 * @param viewrowy1 
	 */
	public void drawInterrowsum(Graphics2D g, int begx, int begy,
			Pivottablemodel pivotmodel,int level, Expandrowcol parent
			,int viewrowy1,int viewrowy2,int viewcolx1,int viewcolx2) {
		// Row leaves have no summary rows of their own; their parent draws those.
		if (this.expandrowcols.size()==0) {
			//已经在父亲处校验了,这里不再需要
				return;
		}
		
		//打开了,要画下面
		if (!isViewexpand()) return;
		
		int tmpy=begy;
		for (Expandrowcol ch:this.expandrowcols){
			// 偏移量过了
			if (ch.recty+ch.rectheight<viewrowy1){
				continue;
			}
			if (ch.recty>viewrowy2){
				return;
			}
			ch.drawInterrowsum(g, begx, ch.recty, pivotmodel,level+1, parent
					,viewrowy1,viewrowy2,viewcolx1,viewcolx2);
		}

		// After the visible children, the column root draws this group's summary rows across all
		// column blocks, right under the last child, if any aggregate is enabled on the next row
		// level.
		Expandrowcol last=this.expandrowcols.lastElement();
		// 下面进入合计行
		tmpy= last.recty+last.rectheight;
	
		//紧跟最后一个孩子
		PivotcolumnWrap dcnext=pivotmodel.arearows.get(level+1);//<--注意这里!!!!下面的汇总
		if (dcnext.getSumrowcount()>0)
			parent.drawInterRow(g, begx, tmpy, pivotmodel,this,
				dcnext.calcsum,
				dcnext.calcavg,
				dcnext.calcmax,
				dcnext.calcmin, -1, viewcolx1,viewcolx2);
	}
	/**
	 * 画下面的一行数据
	 */
	void drawInterRow(Graphics2D g, int begx, int begy,Pivottablemodel pivotmodel,
			Expandrowcol parent,
			boolean calcsum,
			boolean calcavg,
			boolean calcmax,
			boolean calcmin,
			int level
			,int viewcolx1,int viewcolx2)
	{
		// Runs on the column tree for row group parent; column leaves draw nothing here, only
		// column groups do.
		if (this.expandrowcols.size()==0) return;
		
		// 已经被折叠,画我自己对应孩子Expandrowcol的key对应的valuesbycol的内容,这个是水平合计
		if (!isViewexpand()){
			// A collapsed column group has a single sum block, so a wrapper with only calcsum set
			// limits each row to that block. Any enabled sum, avg, max and min rows are stacked
			// downwards, one row each.
			PivotcolumnWrap dcmy=new PivotcolumnWrap();
			dcmy.calcsum=true;
			
			//画合计------->下面的合计
			if (calcsum){
				drawIntersumRow(g,begx,begy,pivotmodel,parent,parent.intersumvalues,dcmy);
				begy+=pivotmodel.tablegroupsumrowheight;
			}
			if (calcavg){
				Areadatavalues per=parent.intersumavgs.get(this.rowcolpathstring);
				this.drawSumRow(g, begx, begy,pivotmodel,parent,dcmy, per);
				begy+=pivotmodel.tablegroupsumrowheight;
			}
			if (calcmax){
				Areadatavalues per=parent.intersummaxs.get(this.rowcolpathstring);
				this.drawSumRow(g, begx, begy,pivotmodel,parent,dcmy, per);
				begy+=pivotmodel.tablegroupsumrowheight;
			}			
			if (calcmin){
				Areadatavalues per=parent.intersummins.get(this.rowcolpathstring);
				this.drawSumRow(g, begx, begy,pivotmodel,parent,dcmy, per);
				begy+=pivotmodel.tablegroupsumrowheight;
			}		
			return;
		}

			// Same horizontal clipping as in drawColCells; the recursion keeps the same y, so
			// every column group draws in the same rows.
			for (Expandrowcol ch:this.expandrowcols){
				// 偏移量过了
				if (ch.rectx+ch.rectwidth<viewcolx1){
					continue;
				}
				if (ch.rectx>viewcolx2){
					return;
				}
				ch.drawInterRow(g, ch.rectx, begy, pivotmodel,parent,calcsum,calcavg,calcmax,calcmin, level+1
						,viewcolx1,viewcolx2);
			}
			
			Expandrowcol last=this.expandrowcols.lastElement();
			// 下面横向的汇总
			int tmpx= last.rectx+last.rectwidth;	
			
			// To the right of the last child come the group's subtotal blocks for each enabled
			// aggregate row. The sum row shows all four across-column aggregates from
			// intersumvalues, while the average, maximum and minimum rows fill only the sum block.
			PivotcolumnWrap dc=pivotmodel.areacols.get(level+1);
			if (calcsum){
				drawIntersumRow(g,tmpx,begy,pivotmodel,parent,parent.intersumvalues,dc);
				begy+=pivotmodel.tablegroupsumrowheight;
			}
			if (calcavg){
				this.drawSumRow(g, tmpx, begy,pivotmodel,parent,dc, parent.intersumavgs.get(this.rowcolpathstring));
				begy+=pivotmodel.tablegroupsumrowheight;
			}
			if (calcmax){
				this.drawSumRow(g, tmpx, begy,pivotmodel,parent,dc, parent.intersummaxs.get(this.rowcolpathstring));
				begy+=pivotmodel.tablegroupsumrowheight;
			}			
			if (calcmin){
				this.drawSumRow(g, tmpx, begy,pivotmodel,parent,dc, parent.intersummins.get(this.rowcolpathstring));
				begy+=pivotmodel.tablegroupsumrowheight;
			}		
	}
	private void drawSumRow(Graphics2D g, int tmpx, int begy, Pivottablemodel pivotmodel,Expandrowcol parent,
			PivotcolumnWrap parentdc, Areadatavalues child) {
		// Only the sum block shows child; the other blocks pass null, which drawValues ignores,
		// and x still moves right so the blocks stay aligned.
		if (parentdc.calcsum){
			//画各种最大,最小,平均
			drawValues(g, tmpx, begy, pivotmodel,child);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcavg){
			drawValues(g, tmpx, begy, pivotmodel,null);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcmax){
			drawValues(g, tmpx, begy, pivotmodel,null);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcmin){
			drawValues(g, tmpx, begy, pivotmodel,null);
			tmpx+=pivotmodel.getDatacolwidth();
		}		
	}
	/**
	 * 属于line-row或者col-row交点的汇总数据
	 * 如果没有数据就清空数据
	 */
	private void drawIntersumRow(Graphics2D g, int tmpx, int begy, Pivottablemodel pivotmodel,Expandrowcol parent
			,HashMap<String,Intersumvalues5>  iv,//ta,比如table的所有汇总
			PivotcolumnWrap parentdc) {
		// Blocks map to valuesByAgg slots 0 to 3 (sum, average, maximum, minimum) of this column
		// group for row group parent; a missing entry leaves the blocks blank.
		if (parentdc.calcsum){
			Areadatavalues child=null;
			if (iv.get(this.rowcolpathstring)!=null) child= iv.get(this.rowcolpathstring).valuesByAgg[0];
			drawValues(g, tmpx, begy, pivotmodel,child);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcavg){
			Areadatavalues child=null;
			if (iv.get(this.rowcolpathstring)!=null) child= iv.get(this.rowcolpathstring).valuesByAgg[1];
			drawValues(g, tmpx, begy, pivotmodel,child);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcmax){
			Areadatavalues child=null;
			if (iv.get(this.rowcolpathstring)!=null) child= iv.get(this.rowcolpathstring).valuesByAgg[2];
			drawValues(g, tmpx, begy, pivotmodel,child);
			tmpx+=pivotmodel.getDatacolwidth();
		}
		if (parentdc.calcmin){
			Areadatavalues child=null;
			if (iv.get(this.rowcolpathstring)!=null) child= iv.get(this.rowcolpathstring).valuesByAgg[3];
			drawValues(g, tmpx, begy, pivotmodel,child);
			tmpx+=pivotmodel.getDatacolwidth();
		}		
	}
	/**
	 * 结果在right中,时间花在循环上
	 * 算法:根据pivotmodel的datacols循环
	 * @param pivotmodel
	 * @param left
	 * @param right
	 */
	private void addValues(Pivottablemodel pivotmodel, Areadatavalues left,
			Areadatavalues right) {

		// Adds left into right per data column and stores right back in the column's display
		// format; empty left values are skipped, so right 7 plus left 5 is stored as 12.
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();
			DecimalFormat numberformatter=getDecimalFormat(numberformat);

			double oldvalue=right.getDouble(i,numberformatter);
			String newvalue2=left.get(i);
			if (newvalue2==null || newvalue2.length()==0) continue;
			double newvalue=this.parseNumber(newvalue2, numberformatter);
			oldvalue+=newvalue;
			right.set(i, numberformatter.format(oldvalue));
		}
	}
	/**
	 * Fallback format used by accumulateValues when a column has no display format.
	 */
	static final DecimalFormat sixDecimalFormat=new DecimalFormat("0.000000");
	/**
	 * 比较大小,取较大的值写入right
	 * @param pivotmodel
	 * @param left
	 * @param right
	 */
	private void mergeMax(Pivottablemodel pivotmodel, Areadatavalues left,
			Areadatavalues right) {
		// Keeps the larger of left and right in right, per data column, and an empty right takes
		// left's value; mergeMin below does the same with the smaller value.
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();

			DecimalFormat numberformatter=getDecimalFormat(numberformat);
			String left1=right.get(i);
			String newvalue2=left.get(i);
			if (newvalue2==null || newvalue2.length()==0) continue;

			double newvalue=this.parseNumber(newvalue2, numberformatter);
			if (left1==null || left1.length()==0){
				right.set(i, numberformatter.format(newvalue));
			}else{
				double numright=this.parseNumber(left1, numberformatter);
				if (newvalue>numright){
					right.set(i, numberformatter.format(newvalue));
				}
			}
		}
	}
	private void mergeMin(Pivottablemodel pivotmodel, Areadatavalues left,
			Areadatavalues right) {

		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			String numberformat=pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat();
			DecimalFormat numberformatter=getDecimalFormat(numberformat);

			String left1=right.get(i);
			String newvalue2=left.get(i);
			if (newvalue2==null || newvalue2.length()==0) continue;

			double newvalue=this.parseNumber(newvalue2, numberformatter);

			if (left1==null || left1.length()==0){
				right.set(i, numberformatter.format(newvalue));
			}else{
				double numright=this.parseNumber(left1, numberformatter);
				if (newvalue<numright){
					right.set(i, numberformatter.format(newvalue));
				}
			}
		}
	}
	/**
	 * 查找某个rowpath对应的y坐标
	 */
	public int getRowy(Pivottablemodel pivottablemodel, String rowcolpath,
			int level, int groupy) {
		// Returns the top y of the node whose path equals rowcolpath, adding up the heights of
		// earlier siblings: with root children of 40 and 60, the second starts at groupy + 40.
		// Returns -1 when the path is not found.
		if (level!=-1){
			if (!rowcolpath.startsWith(this.rowcolpathstring)) return -1;
			if (rowcolpath.equals(this.rowcolpathstring)) {
				return groupy;
			}
		}
		for (Expandrowcol ch:this.expandrowcols){
			int y=ch.getRowy(pivottablemodel,rowcolpath, level+1,groupy);
			if (y>=0) return y;
			groupy+=ch.rectheight;
		}
		return -1;
	}
	
	public int getColx(Pivottablemodel pivottablemodel, String colpath,
			int level, int groupx) {
		// Same search across the width, adding the siblings' rectwidth instead.
		if (level!=-1){
			if (!colpath.startsWith(this.rowcolpathstring)) return -1;
			if (colpath.equals(this.rowcolpathstring)) {
				return groupx;
			}
		}
		for (Expandrowcol ch:this.expandrowcols){
			int x=ch.getColx(pivottablemodel,colpath, level+1,groupx);
			if (x>=0) return x;
			groupx+=ch.rectwidth;
		}
		return -1;
	}
	public Vector<String> getRowdistinctvalues(int targetlevel){
		// Titles at targetlevel, counted from the root's children as level 0, with duplicates
		// removed through the map keys and returned in natural String order.
		HashMap<String,String> result=new HashMap<String,String>();
		this.collectRowValues(targetlevel, result, -1);
		Vector<String> ret=new Vector<String>();
		for (String key:result.keySet()){
			ret.add(key);
		}
		Collections.sort(ret);
		return ret;
	}
	private void collectRowValues(int targetlevel,HashMap<String,String> result,int level){
		if (level==targetlevel){
			result.put(title, title);
			return;
		}
		for (Expandrowcol ch:this.expandrowcols){
			ch.collectRowValues(targetlevel, result,level+1);
		}
	}
	public PivotcolumnWrap catchColumnmodifycol(
			Pivottablemodel pivotmodel, int begx, int begy, int viewx,
			int viewy, int level) {
		// A point within 3 pixels of a data column's right border in a column leaf selects that
		// column: with begx 100 and widths 80 and 60 the borders are at 180 and 240, so x 178
		// picks the first. viewy is not compared.
		if (expandrowcols.size()==0){
			int tmpx=begx;
			for (int j=0;j<pivotmodel.datacols.size();j++){
				PivotcolumnWrap dc=pivotmodel.datacols.get(j);
				Rectangle col =	new Rectangle(begx,begy,dc.colwidth,pivotmodel.tableheadheight );
				tmpx+=dc.colwidth;
				int leftlimit=tmpx-3;
				int rightlimit=tmpx+3;
				if (viewx>=leftlimit && viewx<=rightlimit)
					return dc;
			}
			return null;
		}
		
		// Collapsed groups offer no borders; children are searched left to right, each at its own
		// width, below the header row.
		if (!isViewexpand()) return null;
		
		int tmpx=begx;
		int tmpy=begy;
		if (level>=0){
			tmpy+=pivotmodel.tableheadheight;
		}
		
		for (Expandrowcol ch:this.expandrowcols){
			PivotcolumnWrap ret=ch.catchColumnmodifycol(pivotmodel, tmpx, tmpy, viewx, viewy, level+1);
			if (ret==null){
				tmpx+=ch.rectwidth;
			}else{
				return ret;								
			}
		}

		return null;
	}
	private DecimalFormat getDecimalFormat(String format){
		// Formats are cached statically by pattern and shared by every node. Each uses HALF_UP
		// rounding, so 1.25 with one decimal becomes 1.3.
		DecimalFormat ret=formatcache.get(format);
		if (ret==null){
			ret=new DecimalFormat(format);
			ret.setRoundingMode(RoundingMode.HALF_UP);
			formatcache.put(format,ret);
		}
		return ret;
	}

	/*
	 * 以第二級別合計,比如column的depth="3"的行合計intersumvalues,取決於第三级别
	 * 以第一级别合計,比如column的depth="2"的列合計,取決於第二级别
	 */
	public void calcHorizontalsum(Pivottablemodel pivotmodel,int level,Expandrowcol rootcol) {
		// Each column leaf takes each row leaf's cell into its own valuesbycol, under the row
		// leaf's path, so groups can aggregate across columns per row.
		if (this.expandrowcols.size()==0){//这个是管列合计,处理第3级别的列的聚合
			rootcol.shareValues(pivotmodel,this,-1);
			return;
		}
		for (Expandrowcol ch:this.expandrowcols){
			ch.calcHorizontalsum(pivotmodel, level+1,rootcol);
		}
		// Each inner column group sums its children per row path and tracks the maximum and
		// minimum, then averages by its child count; colpaths gathers every row path seen, so each
		// one gets an average entry.
		if (level<pivotmodel.areacols.size()-1 ){
			// 把所有孩子的idx都存储起来!!!
			HashMap<String,String> colpaths=new HashMap<String,String>();
			//第一个循环,计算合计,最大,最小
			for ( Expandrowcol ch:this.expandrowcols){//某个孩子,ta找到了某一列的合计
				Collection<String> keys=ch.valuesbycol.keySet();
				for (String k:keys){//某个列的路径,
					if (colpaths.get(k)==null) colpaths.put(k, k);
					Areadatavalues values=ch.getValuesbycol(k);
					if (values==null) continue;
					this.accumulateValues(k,values,pivotmodel);
				}						
			}
			//第二个循环计算平均(主要给除数double)
			double onegetnum=this.expandrowcols.size();
			// An average entry is created even when there is no sum for the path; it then stays
			// empty.
			for (String one:colpaths.keySet()){
				Areadatavalues myvalues=this.avgvalues.get(one);
				if (myvalues==null){
					 myvalues=newValues(pivotmodel);
					 this.avgvalues.put(one,  myvalues);
					 Areadatavalues parentvalues=	this.valuesbycol.get(one);
					 if (parentvalues==null) {
						 continue;
					 }
					 averageInto(pivotmodel,parentvalues,onegetnum, myvalues);
				}
			}
			// Parents of column leaves clear the leaves' maps after use; the cell objects
			// themselves stay on the row leaves.
			if (level==pivotmodel.areacols.size()-1-1){
				for ( Expandrowcol ch:this.expandrowcols){//某个孩子,ta找到了某一列的合计
					ch.valuesbycol.clear();
				}				
			}
		}
	}
	/**
	 * 把自己叶子上的值共享给on,两边用同一个对象
	 * 要么全长,要么全短
	 * @param on
	 */
	void shareValues(Pivottablemodel pivottablemodel,Expandrowcol on, int level) {
		// Copies only when a row leaf meets a column leaf: the cell stored on this row leaf under
		// on's path is put into on under this leaf's path, as the same object, so later changes
		// show on both sides. A missing cell is stored as null.
		if (this.expandrowcols.size()==0 && on.expandrowcols.size()==0){
			Areadatavalues values=this.valuesbycol.get(on.rowcolpathstring);
			on.valuesbycol.put(this.rowcolpathstring, values);
			return;
		}
		for (Expandrowcol ch:this.expandrowcols){
			ch.shareValues(pivottablemodel, on, level+1);
		}
	}
	public void reformat(Pivottablemodel pivotmodel,int level){
		// Every value map is reformatted with each column's current display format. A leaf returns
		// before the intersum maps, which calcInterrowsum may have set to null on row leaves.
		this.resetMap(pivotmodel, this.valuesbycol);
		this.resetMap(pivotmodel, this.avgvalues);
		this.resetMap(pivotmodel, this.maxvalues);
		this.resetMap(pivotmodel, this.minvalues);

		if (this.expandrowcols.size()==0) return;
		
		for (Expandrowcol ch:this.expandrowcols){
			ch.reformat(pivotmodel, level+1);
		}
		
		this.resetMap(pivotmodel, this.intersumavgs);
		this.resetMap(pivotmodel, this.intersummaxs);
		this.resetMap(pivotmodel, this.intersummins);
		Collection<Intersumvalues5> is=this.intersumvalues.values();
		for (Intersumvalues5 iv:is){
			this.resetIntersum(pivotmodel, iv);
		}
	}
	/** 数据已经汇总完了,查询可以结束了,释放map */
	public void freeRowcolmap(Pivottablemodel pivotmodel,int level) {
		// The lookup maps are needed only while records are being added, so this must come after
		// the last addRow call.
		this.rowcolmap.clear();
		this.rowcolmap=null;
		if (this.expandrowcols.size()==0) return;
		
		for (Expandrowcol ch:this.expandrowcols){
			ch.freeRowcolmap(pivotmodel, level+1);
		}
	}
	
	private void resetIntersum(Pivottablemodel pivotmodel,Intersumvalues5 its){
		if (its==null) return;
		for (Areadatavalues value:its.valuesByAgg){
			this.resetFormat(pivotmodel, value);
		}
	}
	private void resetMap(Pivottablemodel pivotmodel,HashMap<String,Areadatavalues> src){
		if (src==null) return;
		for (Areadatavalues value:src.values()){
			if (value==null) continue;		
			this.resetFormat(pivotmodel, value);
		}
	}
	private void resetFormat(Pivottablemodel pivotmodel,Areadatavalues value){
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc=pivotmodel.datacols.get(i);
			value.resetFormat(i, this.getDecimalFormat(pivotmodel.rptdatamodel.getColumn(dc.columnname).getDisplayformat()));
		}		
	}
	
	public void setLineno(Pivottablemodel pivotmodel, Linenoobject linenoobj, int level) {
		// Leaves take consecutive numbers from linenoobj.lineno in depth-first order, so starting
		// at 1, three leaves get 1, 2 and 3; inner nodes are set to -1.
		if (expandrowcols.size()==0){
			this.setLineno(linenoobj.lineno++);
			return;
		}
		for (Expandrowcol ch:expandrowcols){
			ch.setLineno(pivotmodel,linenoobj, level+1);
		}
		this.setLineno(-1);
	}

	public void drawLineno(Graphics2D g, Pivottablemodel pivotmodel,
			int begx,int begy,int level,int viewrowy1,int viewrowy2) {
		// A collapsed group shows the number of its first leaf, right-aligned, in a group-summary
		// row.
		if (!isViewexpand()){
			int no=firstLineno();
			g.setColor(pivotmodel.textcolor);
			drawAlignedText(g,no+"", begx, begy, pivotmodel.linenowidth, pivotmodel.tablegroupsumrowheight, 
					pivotmodel.tablerowfont,"3");
			// 与模板的边框对齐
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(begx, begy, pivotmodel.linenowidth, pivotmodel.tablegroupsumrowheight);
			return;
		}		
		//注意这个可能是-1
		if (expandrowcols.size()==0 ){
			// An expanded leaf shows its own number; children are clipped to the visible rows the
			// same way as in the row drawing.
			g.setColor(pivotmodel.textcolor);
			drawAlignedText(g,this.getLineno()+"", begx, begy, pivotmodel.linenowidth, pivotmodel.tablerowheight, 
					pivotmodel.tablerowfont,"3");
			// 与模板的边框对齐
			g.setColor(pivotmodel.gridcolor);
			g.drawRect(begx, begy, pivotmodel.linenowidth, pivotmodel.tablerowheight);
			return;
		}else{
			for (Expandrowcol ch:this.expandrowcols){
				// 偏移量的返回
				if (ch.recty+ch.rectheight<viewrowy1){
					continue;
				}
				if (ch.recty>viewrowy2){
					return;
				}
				ch.drawLineno(g,pivotmodel, begx, ch.recty, level+1,viewrowy1,viewrowy2);
			}
		}		
	}
	private int firstLineno(){
		// Follows first children down to the leftmost leaf.
		if (expandrowcols.size()==0) return  this.getLineno();
		return expandrowcols.get(0).firstLineno();
	}
	public int getLineno() {
		return lineno;
	}
	public void setLineno(int lineno) {
		this.lineno = lineno;
	}
	public void drawVerticalline(Graphics2D g, int groupx, int groupy,
			Pivottablemodel pivotmodel,int level,Expandrowcol rootcol,int viewcolx1,int viewcolx2) {
				
		// On the column tree, a collapsed group or a leaf draws a vertical line at the left of
		// each data column, over rootcol's full height.
		if (!isViewexpand()){
			//注意排除第一列后的左线
			g.setColor(pivotmodel.gridcolor);
			int tmpx=this.rectx;
			for (int j=0;j<pivotmodel.datacols.size();j++){
				PivotcolumnWrap dc2=pivotmodel.datacols.get(j);
				g.drawLine(tmpx,groupy,tmpx, groupy+rootcol.rectheight-1);
				tmpx+=dc2.colwidth;
			}
			return;
		}
		
		//注意这个可能是-1
		if (this.expandrowcols.size()==0){
			//注意排除第一列后的左线
			g.setColor(pivotmodel.gridcolor);
			int tmpx=this.rectx;
			for (int j=0;j<pivotmodel.datacols.size();j++){
				PivotcolumnWrap dc2=pivotmodel.datacols.get(j);
				g.drawLine(tmpx,groupy,tmpx, groupy+rootcol.rectheight-1);
				tmpx+=dc2.colwidth;
			}
			return;
		}else{
			for (Expandrowcol ch:this.expandrowcols){
				// 计算偏移量
				if (ch.rectx+ch.rectwidth<viewcolx1){
					continue;
				}
				if (ch.rectx>viewcolx2){
					return;
				}
				ch.drawVerticalline(g, groupx, groupy, pivotmodel,level+1,rootcol,viewcolx1,viewcolx2);
			}
		}
		// An expanded group adds a line after its last child, and one set of data-column lines for
		// each of the next level's summary blocks.
		Expandrowcol last=this.expandrowcols.lastElement();
		int tmpx= last.rectx+last.rectwidth;		
		g.setColor(pivotmodel.gridcolor);
		g.drawLine(tmpx,groupy,tmpx, groupy+rootcol.rectheight-1);
		
		//画横向合计
		PivotcolumnWrap dcnext=pivotmodel.areacols.get(level+1);
		for (int i=0;i<dcnext.getSumrowcount();i++){
			g.setColor(pivotmodel.gridcolor);
			int tx=tmpx;
			for (int j=0;j<pivotmodel.datacols.size();j++){
				PivotcolumnWrap dc2=pivotmodel.datacols.get(j);
				g.drawLine(tx,groupy,tx, groupy+rootcol.rectheight-1);
				tx+=dc2.colwidth;
			}
			tmpx+=pivotmodel.getDatacolwidth();
		}
	}

	public void expandAllrow(Pivottablemodel pivotmodel, boolean expand,int level) {
		// Leaves never change state. Only the root's direct children get the new flag, and deeper
		// nodes keep theirs; the root re-sums its height after each child, so the final value
		// covers all of them.
		if ( this.expandrowcols.size()==0) return;
		// 是顶级
		if (level==-1){
			for ( Expandrowcol ch:this.expandrowcols){
				ch.expandAllrow(pivotmodel,expand, level+1);
				// 到达自己,自己没有兄弟,子代的回朔到自己结束
				this.calcRowHeights(pivotmodel, level);
			}
			return;
		}

		this.viewexpand=expand;				

		if (this.viewexpand){
			this.calcRowHeights(pivotmodel, level);
		}else{
			this.rectheight= pivotmodel.tablegroupsumrowheight;
		}
	}

	public void expandAllcol(Pivottablemodel pivotmodel, boolean expand,int level) {
		// Column version of expandAllrow: it recomputes widths instead of heights.
		if ( this.expandrowcols.size()==0) return;
		// 是顶级
		if (level==-1){
			for ( Expandrowcol ch:this.expandrowcols){
				ch.expandAllcol(pivotmodel,expand, level+1);
				// 到达自己,自己没有兄弟,子代的回朔到自己结束
				this.rectwidth=sumColWidth(pivotmodel, level);
			}
			return;
		}

		this.viewexpand=expand;				

		if (this.viewexpand){
			// 自己单个,不用计算
			if (this.expandrowcols.size()==0){
				this.rectwidth=pivotmodel.getDatacolwidth();
				return;
				
			}			
			this.rectwidth= sumColWidth(pivotmodel, level);
		}else{
			this.rectwidth= pivotmodel.getDatacolwidth();
		}
	}
	int memorySize(Object obj){
    	// Estimates a size as the length of the Java-serialized form; after a serialization error,
    	// the bytes written so far are counted.
    	ByteArrayOutputStream byteArrayOutputStream=new  ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
		try {
		objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);   
	    objectOutputStream.writeObject(obj); 
	        objectOutputStream.flush();   
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        final byte[] bytes = byteArrayOutputStream.toByteArray(); 
        
        return bytes.length;

	}
	private void printMapSize(String p, HashMap<String, Areadatavalues> map){
		if (map==null){
			System.out.println(p+"==> null 0");
			return ;
		}
		Collection<String> keys=map.keySet();
		for (String k:keys){
			int ret=this.memorySize(map.get(k));
			System.out.println(p+"==>"+k+","+ret);			
		}
	}
	public void printMemorysize(Pivottablemodel pivotmodel,int level) {
		//这个是row=-1,都相等
		if (this.rowcolpathstring.equals("-1")){
			printMapSize("colvalues",this.valuesbycol);
			printMapSize("colavgvalues",this.avgvalues);
			printMapSize("colmaxvalues",this.maxvalues);
			printMapSize("colminvalues",this.minvalues);
		}
		// Prints the path, the total, and the serialized size of each of the eight maps,
		// tab-separated, then recurses into the children.
		int sum1=this.memorySize(this.valuesbycol);
		int sum2=this.memorySize(this.avgvalues);
		int sum3=this.memorySize(this.maxvalues);
		int sum4=this.memorySize(this.minvalues);
		int sum5=this.memorySize(this.intersumvalues);
		int sum6=this.memorySize(this.intersumavgs);
		int sum7=this.memorySize(this.intersummaxs);
		int sum8=this.memorySize(this.intersummins);
		
		int sum=sum1+sum2+sum3+sum4+sum5+sum6+sum7+sum8;
		
		System.out.print(this.rowcolpathstring+"\t");
		System.out.print(sum+"\t");
		System.out.print(sum1+"\t");
		System.out.print(sum2+"\t");
		System.out.print(sum3+"\t");
		System.out.print(sum4+"\t");
		System.out.print(sum5+"\t");
		System.out.print(sum6+"\t");
		System.out.print(sum7+"\t");
		System.out.print(sum8+"\t");
		System.out.println();
		if (this.expandrowcols.size()==0) return ;
		for (Expandrowcol ch:expandrowcols){
			ch.printMemorysize(pivotmodel, level+1);
		}
		
	}
    public static void main(String[] args) {
    	// Prints the serialized size of a Memclass instance.
    	Expandrowcol colv=new Expandrowcol(-1);
    	
    	int ii=colv.memorySize(new Memclass());
    	System.out.println(ii);
	}
double parseNumber(String test,DecimalFormat  nf){
	double right;
	// Any parse failure, including null input, gives 0; DecimalFormat.parse also accepts a leading
	// number, so "12abc" gives 12.
	try {
		right = nf.parse(test).doubleValue();
	} catch (Exception e) {
		return 0;
	}
	return right;
}
private void writeObject(ObjectOutputStream out) throws IOException {
	// Fields are written in a fixed order that readObject must read back exactly; logger is not
	// written.
	out.writeInt(rowcolindex);
	out.writeObject(title);
	out.writeObject(rowcolpathstring);
	out.writeBoolean(viewexpand);
	
	out.writeInt(rectx);
	out.writeInt(recty);
	out.writeInt(rectwidth);
	out.writeInt(rectheight);
	
	out.writeObject(rowcolmap);
	out.writeObject(expandrowcols);
	
	out.writeInt(datarowcol);
	
	out.writeInt(lineno);
	
	/** 这个map对每个孩子有对应的value,比如二分类,总计 */
	out.writeObject(valuesbycol);
	out.writeObject(avgvalues);
	out.writeObject(maxvalues);
	out.writeObject(minvalues);
	/** 这个map对每个孩子汇总,比如2分类中的3季度汇总 */
	out.writeObject(intersumvalues);
	/** 下面在第一次进行除运算后保留结果*/
	out.writeObject(intersumavgs);
	out.writeObject(intersummaxs);
	out.writeObject(intersummins);
}
 
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	// Reads fields in the same order writeObject wrote them. Field initializers do not run during
	// deserialization, so fields not read here, such as logger, keep their default value.
	this.rowcolindex=in.readInt();
	this.title=(String)in.readObject();
	this.rowcolpathstring=(String)in.readObject();
	this.viewexpand=in.readBoolean();
	
	this.rectx=in.readInt();
	this.recty=in.readInt();
	this.rectwidth=in.readInt();
	this.rectheight=in.readInt();
	
	this.rowcolmap=(HashMap<String,Integer> ) in.readObject();
	this.expandrowcols=(Vector<Expandrowcol> )in.readObject();
	
	this.datarowcol=in.readInt();
	
	this.lineno=in.readInt();//注意这个可能是-1

	/** 这个map对每个孩子有对应的value,比如二分类,总计 */
	this.valuesbycol=(HashMap<String,Areadatavalues> ) in.readObject();
	this.avgvalues=(HashMap<String,Areadatavalues> ) in.readObject();
	this.maxvalues=(HashMap<String,Areadatavalues> ) in.readObject();
	this.minvalues=(HashMap<String,Areadatavalues> ) in.readObject();

	this.intersumvalues=(HashMap<String,Intersumvalues5>)in.readObject();
	this.intersumavgs=  (HashMap<String,Areadatavalues> )in.readObject();
	this.intersummaxs=  (HashMap<String,Areadatavalues> )in.readObject();
	this.intersummins=(HashMap<String,Areadatavalues> ) in.readObject();

	
}
	public void exportAreacoltitle(Pivottablemodel pivotmodel, XSSFWorkbook wk,
			XSSFSheet sheet, XSSFCellStyle headCellStyle,RowcolInfo excelrc,int level,boolean needli) {
	
		// Writes column header cells, using excelrc as a moving cursor: header row r holds column
		// level r, and data titles go in the row after the last level. With three levels, a
		// level-2 leaf writes its title in row 2 and its data titles in row 3.
		if (viewexpand){
				
			if (level>=0){
				this.writeCell(wk, sheet, headCellStyle, excelrc.row, excelrc.col,title,"varchar","",false,needli);
				excelrc.row=excelrc.row +1;
				
			}
			if (this.expandrowcols.size()==0){
				this.writeColTitles(pivotmodel, wk, sheet, headCellStyle, excelrc.row,excelrc.col,needli);
				excelrc.col=excelrc.col +pivotmodel.datacols.size();
				return;
			}
			// Each child starts at header row level+1; the cursor's row is restored afterwards,
			// while its column keeps moving right.
			int oldcol=excelrc.row;
			for (Expandrowcol ch:this.expandrowcols){
				excelrc.row=  level+1;
				ch.exportAreacoltitle(pivotmodel, wk, sheet, headCellStyle,excelrc,level+1,needli);
			}
			excelrc.row=  oldcol;
			
			if (this.expandrowcols.size()>0){
			//			下面的合计
				int tmpy=pivotmodel.areacols.size()-level-1;
				// Summary headers go in row level+1 and their data titles in row level+1+tmpy, the
				// row after the last level, which is row 3 for a level-0 group with three levels.
				PivotcolumnWrap dcsum=pivotmodel.areacols.get(level+1);
				String[] titles_a={
						"合计","平均","最大","最小"};
				for (int i=0;i<titles_a.length;i++){
					if ((i==0 && dcsum.calcsum) ||
					(i==1 && dcsum.calcavg) ||
					(i==2 && dcsum.calcmax) ||
					(i==3 && dcsum.calcmin))
					{
						this.writeCell(wk, sheet, headCellStyle, level+1, excelrc.col, dcsum.title+titles_a[i],"varchar","",false,needli);					
						this.writeColTitles(pivotmodel, wk, sheet, headCellStyle, level+1+tmpy,excelrc.col, needli);
						excelrc.col=excelrc.col +pivotmodel.datacols.size();
					}
				}
			}
			
		}else{
			// A collapsed group writes its title plus the sum label in its own row, and one set of
			// data titles in the final header row.
			int tmpy=pivotmodel.areacols.size()-level-1;
			PivotcolumnWrap dcsum=pivotmodel.areacols.get(level+1);
			String[] titles_a={
					"合计"};
			for (int i=0;i<titles_a.length;i++){				
				
				this.writeCell(wk, sheet, headCellStyle, level, excelrc.col, this.title+titles_a[i],"varchar","",false,needli);					
				this.writeColTitles(pivotmodel, wk, sheet, headCellStyle, level+1+tmpy,excelrc.col, needli);
				excelrc.col=excelrc.col +pivotmodel.datacols.size();
			}

		}
	}
	/**
	 * Static, so it is shared across nodes and exports: the last sheet row writeCell touched while
	 * needli was false.
	 */
	public static int oldexcelrow=0;
	private void writeCell(XSSFWorkbook wk,
			XSSFSheet sheet,XSSFCellStyle headCellStyle, int row,int col, String title,
			String coltype,String displayformat,boolean anchor,boolean needli) {
		if (!needli){
			// When an anchored cell moves to a new row past column 0, the cells left of it are
			// copied from the previous row, or from the nearest row above that has a cell there,
			// so each row repeats its group titles. Writing row 5 at column 2 copies columns 0 and
			// 1 from row 4.
			if (anchor && oldexcelrow<row && col >0){
				//先追加一行!!!
				XSSFRow rowtmp=sheet.getRow(row);
				if (rowtmp==null) rowtmp=sheet.createRow(row);
				XSSFCell tmpcell=null;
				for (int i=0;i<col;i++){
					XSSFCell oldcell=sheet.getRow(oldexcelrow).getCell(i);
					int oldrowidx=oldexcelrow ;
					while (oldcell==null && oldrowidx>0){
						oldcell=sheet.getRow(oldrowidx-1).getCell(i);
						oldrowidx--;
					}
					if (oldcell!=null){
						tmpcell=rowtmp.getCell(i);
						if (tmpcell==null) tmpcell=rowtmp.createCell(i);
						tmpcell.setCellType(oldcell.getCellType());
						if (oldcell.getCellType()==Cell.CELL_TYPE_NUMERIC)tmpcell.setCellValue(oldcell.getNumericCellValue());
						else tmpcell.setCellValue(oldcell.getStringCellValue());
						tmpcell.setCellStyle(oldcell.getCellStyle());
					}
				}
			}
			oldexcelrow=row;			
		}
		
		XSSFRow tmprow=sheet.getRow(row);
		if (tmprow==null) tmprow=sheet.createRow(row);
		XSSFCell cell=tmprow.getCell(col);
		if (cell==null) cell=tmprow.createCell(col);
		// Number columns are parsed into numeric cells with a style for the display format
		// (General when blank); empty text and all other types become string cells with
		// headCellStyle.
		if (coltype.equals("number")){
			DecimalFormat numberformatter=getDecimalFormat(displayformat);
			if (displayformat==null || displayformat.trim().length()==0){
				displayformat="General";
			}
			XSSFCellStyle cellstyle = getCellStyle(wk,displayformat);
			if (title==null) title="";
			if (title.length()>0){
				try {
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					cell.setCellValue(this.parseNumber(title,numberformatter));
					cell.setCellStyle(cellstyle);
				} catch (Exception e) {
					logger.error("Error",e);
					cell.setCellType(Cell.CELL_TYPE_STRING);
					cell.setCellValue(new XSSFRichTextString("????"+title));
					cell.setCellStyle(headCellStyle);
				}
			}else{
				cell.setCellType(Cell.CELL_TYPE_STRING);
				cell.setCellValue(new XSSFRichTextString(title));
				cell.setCellStyle(headCellStyle);
			}
		}else{
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(new XSSFRichTextString(title));
			cell.setCellStyle(headCellStyle);
		}
	}

	private void writeColTitles(Pivottablemodel pivotmodel, XSSFWorkbook wk,
			XSSFSheet sheet,XSSFCellStyle headCellStyle, int row, int col,boolean needli) {
		for (int j=0;j<pivotmodel.datacols.size();j++){
			PivotcolumnWrap dc2=pivotmodel.datacols.get(j);
			this.writeCell(wk, sheet,headCellStyle, row, col+j, dc2.title,"varchar","",false,needli);
		}
	}
	public void exportExcelrow(Pivottablemodel pivotmodel,XSSFWorkbook wk,XSSFSheet sheet,RowcolInfo excelrc
			,int level,XSSFCellStyle defaultCellStyle,XSSFCellStyle defaultWrapCellStyle
			,Expandrowcol rootcol
			,boolean needli) {

		//注意这个可能是-1
		if (!isViewexpand()){
			//自动填充最上面的数据列
			PivotcolumnWrap dcdefine=pivotmodel.arearows.get(level);
			// A collapsed row group writes its title with the wrapping style; a leaf then writes
			// its data row, while any other group writes one row holding the column tree's sum
			// blocks.
			String coltype=pivotmodel.rptdatamodel.getColumn(dcdefine.columnname).getColtype();
			String displayformat=pivotmodel.rptdatamodel.getColumn(dcdefine.columnname).getDisplayformat();
			this.writeCell(wk, sheet, defaultWrapCellStyle, excelrc.row, excelrc.col,this.title, coltype, displayformat,true,needli);
				
			if (this.expandrowcols.size()==0){
				int tmpexcelrowleft= excelrc.col;
				excelrc.col=excelrc.col +1;
				//填充一行
				rootcol.exportCells("cell",pivotmodel,wk,sheet,excelrc
						,-1	,defaultCellStyle,defaultWrapCellStyle
						,this);
				excelrc.col= tmpexcelrowleft;
				excelrc.row=  excelrc.row +1;
				return;//这个是底层
			}
			String[] titles_a={
"合计"};
			String[] calctype_a=
			{ "sum"
						};
			// The sum row is written from column arearows.size(), to the right of all row-header
			// columns; at the root it goes one row up.
			RowcolInfo excelrc2=excelrc.clone();
			if (level==-1){
				excelrc2.row=excelrc2.row -1;
			}
			excelrc2.col= pivotmodel.arearows.size();//<--列号放到最后,这样就不能和纵向合计的颜色了
			rootcol.exportCells(calctype_a[0],pivotmodel, wk, sheet, excelrc2,-1,defaultWrapCellStyle,defaultWrapCellStyle,this);

			excelrc.row=  excelrc.row +1;
		}else{
			// For expanded nodes, the type and format come from their level's column; the root
			// writes no title.
			String coltype="varchar";
			String displayformat="";
			if (level>=0){
				PivotcolumnWrap dcdefine=pivotmodel.arearows.get(level);
				coltype =pivotmodel.rptdatamodel.getColumn(dcdefine.columnname).getColtype();
				displayformat=pivotmodel.rptdatamodel.getColumn(dcdefine.columnname).getDisplayformat();

				this.writeCell(wk, sheet, defaultCellStyle, excelrc.row, excelrc.col,this.title,coltype,displayformat,true,needli);
				
			}
			// A leaf writes its data cells starting one column to the right of its title, restores
			// the column and moves the cursor to the next row.
			if (this.expandrowcols.size()==0){
				int tmpexcelrowleft= excelrc.col;
				excelrc.col=excelrc.col +1;
				//填充一行
				rootcol.exportCells("cell",pivotmodel,wk,sheet,excelrc
						,-1	,defaultCellStyle,defaultWrapCellStyle
						,this);
				excelrc.col= tmpexcelrowleft;
				excelrc.row=  excelrc.row +1;
				return;//这个是底层
			}
			
			// Children of non-root nodes start one column to the right of this title. With two row
			// levels the titles fill columns 0 and 1 and the data starts at column 2, which equals
			// arearows.size().
			int tmpexcelrowleft= excelrc.col;
			for (Expandrowcol child:this.expandrowcols){
				// level这里代表当前层级,比如level=1第二个维度
				if ( level>=0)  excelrc.col=tmpexcelrowleft+1;
				child.exportExcelrow(pivotmodel, wk, sheet, excelrc,level+1
					, defaultCellStyle,defaultWrapCellStyle,rootcol,needli);
			}
			excelrc.col=tmpexcelrowleft;
if (this.expandrowcols.size()>0){

			if (level==-1) {
				int xxx=3;
			}
			// After the children comes one row per aggregate enabled on the next level. The label
			// goes in column 0 for the root, or one column right of this title otherwise, and the
			// values start at column arearows.size().
			int oldrow=excelrc.row;
			PivotcolumnWrap dcdefine=pivotmodel.arearows.get(level+1);
			String[] titles_a={"合计","平均","最大","最小"};
			String[] calctype_a={"sum","avg","max","min"};
			for (int i=0;i<titles_a.length;i++){				
				
				if ((i==0 && dcdefine.calcsum) ||
				(i==1 && dcdefine.calcavg) ||
				(i==2 && dcdefine.calcmax) ||
				(i==3 && dcdefine.calcmin))
				{
					if (level==-1){
						this.writeCell(wk, sheet, defaultWrapCellStyle, excelrc.row, 0, dcdefine.title+titles_a[i],"varchar","",false,needli);					
					}else{
						this.writeCell(wk, sheet, defaultWrapCellStyle, excelrc.row, excelrc.col+1, dcdefine.title+titles_a[i],"varchar","",false,needli);					
					}
					RowcolInfo excelrc2=excelrc.clone();
					excelrc2.col= pivotmodel.arearows.size();//<--列号放到最后,这样就不能和纵向合计的颜色了
					// 先计算横坐标
					rootcol.exportCells(calctype_a[i],pivotmodel, wk, sheet, excelrc2,-1,defaultWrapCellStyle,defaultWrapCellStyle,this);
					
					excelrc.row=  excelrc.row +1;
				}
			}
			
}
		}
	}
	private void exportCells(String calctype, Pivottablemodel pivotmodel,
			XSSFWorkbook wk, XSSFSheet sheet, RowcolInfo excelrc,
			int level, XSSFCellStyle defaultCellStyle,XSSFCellStyle defaultWrapCellStyle,Expandrowcol  parent) {		
		//注意这个可能是-1
		if (excelrc.col>=15){
			int xxx=3;
			
		}
		// Runs on the column tree for row node parent. A collapsed column group writes one block:
		// the intersection's sum slot when calctype is "sum", otherwise its horizontal subtotal
		// for the row.
		if (!isViewexpand()){
			if (calctype.equals("sum")){
				Intersumvalues5 its=parent.intersumvalues.get(this.rowcolpathstring);//这个汇总！！！
				if (its!=null){

					String[] titles_a={
							"合计"};
					for (int i=0;i<titles_a.length;i++){	
							Areadatavalues values=its.valuesByAgg[i];
							this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
							excelrc.col+= pivotmodel.datacols.size();							
					}
				}else{
					excelrc.col+= pivotmodel.datacols.size();
				}
			}else{
				Areadatavalues values=this.valuesbycol.get(parent.rowcolpathstring);
				this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
				excelrc.col+= pivotmodel.datacols.size();								
			}
			return;//这个是底层
		}
		
		
		// A column leaf writes the row node's map chosen by calctype, keyed by the leaf's path;
		// "cell" and "sum" both read valuesbycol. An unknown type is logged and writes nothing,
		// while the column still moves right.
		if (this.expandrowcols.size()==0){
			Areadatavalues values=null;
			if (calctype.equals("cell")) 
				values=parent.valuesbycol.get(this.rowcolpathstring);
			else if (calctype.equals("sum")) 
				values=parent.valuesbycol.get(this.rowcolpathstring);
			else if (calctype.equals("avg")) 
				values=parent.avgvalues.get(this.rowcolpathstring);
			else if (calctype.equals("max")) 
				values=parent.maxvalues.get(this.rowcolpathstring);
			else if (calctype.equals("min")) 
				values=parent.minvalues.get(this.rowcolpathstring);
			else {
				logger.error("内部错误,不明exporttype="+calctype);
			}
			this.writeValues(wk,sheet,defaultCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
			excelrc.col+= pivotmodel.datacols.size();			
			return;//这个是底层
		}

		//这个仅仅计算了下面的,右面还没算
		int tmpexcelrowleft= excelrc.col;
		//从左向右
		for (Expandrowcol child:this.expandrowcols){
			// level这里代表当前层级,比如level=1第二个维度
			child.exportCells(calctype,pivotmodel, wk, sheet, excelrc,level+1,defaultCellStyle,defaultWrapCellStyle,parent);
		}

		// Group subtotal blocks: data rows use the group's own maps keyed by the row path; the sum
		// row uses all four across-column slots of the intersection; avg, max and min rows fill
		// only the sum block, from the across-row maps.
		if (this.expandrowcols.size()>0){
				PivotcolumnWrap dcdefine=pivotmodel.areacols.get(level+1);
				String[] titles_a={"合计","平均","最大","最小"};
				if (calctype.equals("cell")){
					for (int i=0;i<titles_a.length;i++){				
						if ((i==0 && dcdefine.calcsum) ||
						(i==1 && dcdefine.calcavg) ||
						(i==2 && dcdefine.calcmax) ||
						(i==3 && dcdefine.calcmin))
						{
							Areadatavalues values=null;
							if (i==0 ) values=this.valuesbycol.get(parent.rowcolpathstring);
							else if (i==1 ) values=this.avgvalues.get(parent.rowcolpathstring);
							else if (i==2 ) values=this.maxvalues.get(parent.rowcolpathstring);
							else if (i==3 ) values=this.minvalues.get(parent.rowcolpathstring);
							this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
							excelrc.col+= pivotmodel.datacols.size();
						}
					}
				}else if (calctype.equals("sum")){
					Intersumvalues5 its=parent.intersumvalues.get(this.rowcolpathstring);//这个汇总！！！
					if (its!=null){
						for (int i=0;i<titles_a.length;i++){	
							if ((i==0 && dcdefine.calcsum) ||
									(i==1 && dcdefine.calcavg) ||
									(i==2 && dcdefine.calcmax) ||
									(i==3 && dcdefine.calcmin))
							{
								Areadatavalues values=its.valuesByAgg[i];
								this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
								excelrc.col+= pivotmodel.datacols.size();							
							}
						}
					}
				}else if (calctype.equals("avg")){

					if (dcdefine.calcsum)
					{
						Areadatavalues values=parent.intersumavgs.get(this.rowcolpathstring);
						this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
						excelrc.col+= pivotmodel.datacols.size();
					}
				}else if (calctype.equals("max")){
					if (dcdefine.calcsum)
					{			
						Areadatavalues values=parent.intersummaxs.get(this.rowcolpathstring);
						this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
						excelrc.col+= pivotmodel.datacols.size();
					}
				}else if (calctype.equals("min")){
					if (dcdefine.calcsum)
					{						
						Areadatavalues values=parent.intersummins.get(this.rowcolpathstring);
						this.writeValues(wk,sheet,defaultWrapCellStyle,excelrc.row,excelrc.col,pivotmodel,values);
						excelrc.col+= pivotmodel.datacols.size();
					}
				}			
		}
	}

	private void writeValues(XSSFWorkbook wk, XSSFSheet sheet,XSSFCellStyle cellstyle_old, int row, int col,
			Pivottablemodel pivotmodel,Areadatavalues matchValues) {
		// A null value set writes nothing; the caller still moves the column.
		if (matchValues==null) return;
		
		XSSFRow tmprow=sheet.getRow(row);
		if (tmprow==null) tmprow=sheet.createRow(row);
		
		for (int i=0;i<pivotmodel.datacols.size();i++){
			PivotcolumnWrap dc2=pivotmodel.datacols.get(i);
			String displayformatter=pivotmodel.rptdatamodel.getColumn(dc2.columnname).getDisplayformat();
			DecimalFormat numberformatter=getDecimalFormat(displayformatter);
			if (displayformatter==null || displayformatter.trim().length()==0){
				displayformatter="General";
			}
			// 克隆出单元格
			XSSFCellStyle cellstyle = (XSSFCellStyle)getCellStyle(wk,displayformatter).clone();
			
			// The cached style is cloned before its font is changed, so the shared cached style
			// stays unmodified.
			cellstyle.setFont(cellstyle_old.getFont());
			
			String v=matchValues.get(i);
			XSSFCell cell=tmprow.getCell(col);
			if (cell==null) cell=tmprow.createCell(col);

			if (v==null) v="";
			// Non-empty text becomes a number through parseNumber, or 0 when it cannot be parsed;
			// empty text becomes an empty string cell with the passed style.
			if (v.length()>0){
				try {
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					cell.setCellValue(this.parseNumber(v,numberformatter));
					cell.setCellStyle(cellstyle);
				} catch (Exception e1) {
					logger.error("Error",e1);
					cell.setCellType(Cell.CELL_TYPE_STRING);
					cell.setCellValue(new XSSFRichTextString("????"+v));
					cell.setCellStyle(cellstyle_old);
				}
			}else{
				cell.setCellType(Cell.CELL_TYPE_STRING);
				cell.setCellValue(new XSSFRichTextString(v));
				cell.setCellStyle(cellstyle_old);
			}
			col++;
		}
	}
	private XSSFCellStyle getCellStyle(XSSFWorkbook wk,String displayformatter){
		// Styles are cached per format string in PivottableCreator.cellstylemap; a missing one is
		// created in wk with that data format.
		XSSFCellStyle cellstyle = PivottableCreator.cellstylemap.get(displayformatter);
		if (cellstyle == null) {
			cellstyle = wk
					.createCellStyle();
			PivottableCreator.cellstylemap.put(displayformatter, cellstyle);
			cellstyle.setDataFormat(wk.createDataFormat().getFormat(
					displayformatter));
		}
		return cellstyle;
	}

	private void sortChildren(final String coltype,final String sortmethod){
	    // Collections.sort is stable, so equal titles keep their order, as do all titles when the
	    // direction is neither asc nor desc. rowcolmap stores positions into expandrowcols, so
	    // sorting belongs after all records have been added.
	    Collections.sort(this.expandrowcols,new RowcolComparator(coltype,sortmethod));
	}
	 /** 
	     * 根据后台配置的列数据类型，
	     * 对比较的列数据转换成相应的对象，
	     * 就可以区分出字符数字等
	     * 
	     */ 
	class  RowcolComparator implements Comparator{
		String sorttype;	
		String ascdesc;
		PinyinComparator pc=new PinyinComparator();
		public RowcolComparator(String sorttype,String ascdesc){
			this.sorttype=sorttype;
			this.ascdesc=ascdesc;
		}
		
		public int compareRowcols(Expandrowcol left,Expandrowcol right){
	    	int retint=0;
	    	// Titles of "number" columns are compared as decimals, all others with
	    	// PinyinComparator; desc negates the result.
	    	if ("number".equals(this.sorttype)){
				retint=DecimalHelper.comparaDecimal(left.title,right.title );
				
		    	if ("desc".equalsIgnoreCase(this.ascdesc)) retint=-retint;
		    	else if ("asc".equalsIgnoreCase(this.ascdesc)) {}
		    	else {
		    		return 0;
		    	}
				return retint;  			
	    	}else{
	    		retint= pc.compare(left.title, right.title);
				
		    	if ("desc".equalsIgnoreCase(this.ascdesc)) retint=-retint;
		    	else if ("asc".equalsIgnoreCase(this.ascdesc)) {}
		    	else {
		    		return 0;
		    	}
		    	return retint;
	    	}
		         
		 }

		@Override
		public int compare(Object o1, Object o2) {
			Expandrowcol left=(Expandrowcol)o1;
			Expandrowcol right=(Expandrowcol)o2;
			return compareRowcols(left,right);
		}
	}

	public void sort(Vector<String> coltypes, Vector<String> sortmethods, int level) {
		// Entry 0 of each list applies to this node's children, and the rest go one level down, so
		// [asc, desc] sorts the children ascending and the grandchildren descending. coltypes
		// needs at least as many entries as sortmethods.
		if (sortmethods.size()==0) return;

		this.sortChildren(coltypes.get(0), sortmethods.get(0));
		//继续找下面的孩子
		Vector<String> newcoltypes=new Vector();
		newcoltypes.addAll(coltypes);
		newcoltypes.remove(0);
		Vector<String> newsortmethods=new Vector();
		newsortmethods.addAll(sortmethods);
		newsortmethods.remove(0);
		for (Expandrowcol ch:this.expandrowcols){
			ch.sort(newcoltypes,newsortmethods,level+1);
		}
	}
	
	static String[] summaryTypes=new String[5];
	static {
		summaryTypes[0]="sum";
		summaryTypes[1]="avg";
		summaryTypes[2]="max";
		summaryTypes[3]="min";
		summaryTypes[4]="ct";
	}

	static HashMap<Integer,MathContext> mathContexts=new HashMap<Integer,MathContext>();

	private String formatValue(DBColumnInfo coli, String v) {
		// Normalises a grouping value to its display format; with no column info or no format, the
		// value is returned unchanged.
		if (coli==null) return v;
		
		String displayformat=coli.getDisplayformat();
		if (displayformat==null || displayformat.trim().length()==0) return v;
		
		// Numbers are parsed and rendered again with HALF_UP rounding, so 1234.5 under "#,##0.00"
		// becomes 1,234.50; text that cannot be parsed is kept.
		if (coli.getColtype().equals("number")){
			DecimalFormat numberformatter=new DecimalFormat(displayformat);
			numberformatter.setRoundingMode(RoundingMode.HALF_UP);
			try {
				double d=numberformatter.parse(v).doubleValue();
				v=numberformatter.format(d);
			} catch (Exception e) {
			}
		}else if (coli.getColtype().equals("date")){
			// Dates are parsed as date-only text (10 characters) or date-time text (19
			// characters); any other length, or a parse failure, keeps the value unchanged.
			Date d=null;
			try {
				if (v.length()==10){
					d=(new SimpleDateFormat("yyyy-MM-dd").parse(v));
				}else if (v.length()==19){
					d=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v));						
				}
			
				if (d!=null){
					SimpleDateFormat dateformatter=new SimpleDateFormat(displayformat);
					
					v=dateformatter.format(d);						
				}					
			} catch (ParseException e) {
			}
		}
		return v;
	}
	private int indexOfColumn(String colname, Vector<PivotcolumnWrap> datacols) {
		// Returns the first data column with that name, or -1.
		for (int i=0;i<datacols.size();i++){
			PivotcolumnWrap coli=datacols.get(i);
			if (coli.columnname.equals(colname)){
				return i;
			}
		}
		return -1;
	}

	private String profitRate(Pivottablemodel pivotmodel,
			Areadatavalues nom,
			PivotcolumnWrap pw) {
		String ret="0";
		String sales="0";
		// Sums the shown sales values at scale 10, stopping at the first name that is not among
		// the data columns; costs are summed the same way.
		for (String colname:pw.profitrate.salescolnames){
			int idx=this.indexOfColumn(colname,pivotmodel.datacols);
			if (idx<0) break;
			sales=DecimalHelper.add(sales, nom.getFormatvalues(idx), 10);
		}
		
		
		String costs="0";
		for (String colname:pw.profitrate.costcolnames){
			int idx=this.indexOfColumn(colname,pivotmodel.datacols);
			if (idx<0) break;
			costs=DecimalHelper.add(costs, nom.getFormatvalues(idx), 10);
		}
		
		// The rate is (sales - costs) / sales × 100 at two decimals, followed by %: sales of 200
		// and costs of 150 give 25 at two decimals. Zero sales returns "0".
		String profit=DecimalHelper.sub(sales, costs, 10);
		
		if (DecimalHelper.comparaDecimal(sales, "0")!=0){
			String rate=	DecimalHelper.multi(DecimalHelper.divide(profit, sales, 10), "100", 2);
			ret=rate+"%";
		}
		return ret;
	}
}
