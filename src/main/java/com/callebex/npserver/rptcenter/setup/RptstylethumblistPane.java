/*
 * Shows a list of report styles as a grid of RptstylethumbPane tiles, three per row, each sized to
 * a third of the enclosing scroll pane's visible width and height. The styles and thumbPanes
 * vectors are kept index-aligned: updateRptstyle appends tiles for new styles, and the new,
 * delete, save-as and move methods change both in step. A click on a tile or its edit action
 * becomes an "edit" ActionEvent whose source is the style, passed to every registered listener.
 * setOrgdm hands the data set and run parameters to each tile's pivot model, then redraws.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CProgressIF;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.PivottableCreator;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RptstylethumblistPane extends JPanel {
	
	/**
	 * Number of tiles per row in ListLayout.
	 */
	private int columns=3;
	/**
	 * Number of rows that fit in the visible height; each tile is one rows-th of it.
	 */
	private int rows=3;
	/**
	 * updateRptstyle keeps the caller's vector itself, so later adds, removals and moves change
	 * that vector.
	 */
	private Vector<RptstyleWrap> styles=new Vector<RptstyleWrap>();
	private Vector<RptstylethumbPane> thumbPanes=new Vector<RptstylethumbPane>();
	private Vector<ActionListener> listeners=new Vector<ActionListener>();
	DBTableModel model;
	/**
	 * Kept so tiles created later by newStyle and saveasStyle get the same parameters as the
	 * existing ones.
	 */
	HashMap<String, String> runParams=new HashMap<String, String>();
	CProgressIF progif=null;
	
	private boolean designMode=false;
	public RptstylethumblistPane(boolean designmodel) {
		super();
		this.setLayout(new ListLayout());		
		this.designMode=designmodel;
	}
	/**
	 * Only indices at or past the current tile count get new tiles, e.g. 3 tiles and 5 styles
	 * creates tiles for indices 3 and 4; existing tiles are only name-checked against the style at
	 * the same index, and a mismatch is printed to stderr.
	 */
	public void updateRptstyle(DatabridgerptdatamodelWrap rptdatamodel,Vector<RptstyleWrap> rptstyles) {
		this.styles=rptstyles;
		for(int i=0;i<rptstyles.size();i++) {
			RptstyleWrap rptstyle=rptstyles.get(i);
			if(i>=this.thumbPanes.size()) {
				RptstylethumbPane t=new RptstylethumbPane(rptdatamodel,rptstyle,this.designMode);
				// A tile whose style lacks queryflag is still tracked in thumbPanes and given a
				// grid cell, but is not added as a child, so its cell stays empty.
				if(rptstyle.queryflag)
					this.add(t);
				t.setEditaction(new Editaction(rptstyle));
				if(this.designMode) {
					t.setUpaction(new Upaction(rptstyle));
					t.setDownaction(new Downaction(rptstyle));
				}
				t.setBorder(BorderFactory.createEtchedBorder());				
				this.thumbPanes.add(t);
				// A click anywhere on the tile fires the same edit event as the edit button.
				t.addMouseListener(new StyleClickListener(rptstyle));
			}else {
				RptstylethumbPane t=this.thumbPanes.get(i);
				if(!t.style.stylename.equals(rptstyle.stylename))	
					System.err.println("顺序不一致");
			}
		}		
		RptstylethumblistPane.this.redraw();
	}
	class StyleClickListener extends MouseAdapter {
		RptstyleWrap style;
		public StyleClickListener(RptstyleWrap style){
			this.style=style;
		}
		public void mouseClicked(MouseEvent e) {
			ActionEvent event=new ActionEvent(this.style,0,"edit");
			RptstylethumblistPane.this.fireAction(event);
		}
	}
	/**
	 * 自定义打开动作
	 *
	 */
	protected class Editaction extends AbstractAction {
		RptstyleWrap style;
		public Editaction(RptstyleWrap rptstyle) {
			super("打开");
			this.style=rptstyle;
		}
		public void actionPerformed(ActionEvent e) {
			ActionEvent event=new ActionEvent(this.style,0,"edit");
			RptstylethumblistPane.this.fireAction(event);
		}
	}
	/**
	 * 自定义上移
	 *
	 */
	protected class Upaction extends AbstractAction {
		RptstyleWrap style;
		public Upaction(RptstyleWrap rptstyle) {
			super("<<");
			this.style=rptstyle;
		}
		public void actionPerformed(ActionEvent e) {			
			RptstylethumblistPane.this.upStyle(this.style);
		}
	}
	/**
	 * 自定义下移
	 *
	 */
	protected class Downaction extends AbstractAction {
		RptstyleWrap style;
		public Downaction(RptstyleWrap rptstyle) {
			super(">>");
			this.style=rptstyle;
		}
		public void actionPerformed(ActionEvent e) {
			RptstylethumblistPane.this.downStyle(this.style);
		}
	}
	
	public void redraw() {
		this.validate();
		Iterator t1=this.thumbPanes.iterator();
		while(t1.hasNext()) {
			RptstylethumbPane rpt=(RptstylethumbPane)t1.next();
			rpt.validate();
			rpt.repaint();
		}
		this.repaint();
	}
	
	class ListLayout implements LayoutManager{
		public void addLayoutComponent(String name, Component comp) {}
		public void removeLayoutComponent(Component comp) {}

		public Dimension preferredLayoutSize(Container parent) {
			// Expects this pane to be the view of a JViewport inside a JScrollPane; any other
			// parent chain fails the cast.
			JScrollPane scrollPane=(JScrollPane)parent.getParent().getParent();
			int w=scrollPane.getSize().width;
			int h=scrollPane.getSize().height;
			// Before the scroll pane has been sized, a fixed size is returned.
			if(w==0) return new Dimension(1024,800); 
			int column_w=w/RptstylethumblistPane.this.columns;
			int column_h=h/RptstylethumblistPane.this.rows;
			// Rows are rounded up, e.g. a 900x600 scroll pane and 7 tiles give cells of 300x200, 3
			// rows and a preferred size of 900x600, so only the height grows and scrolls.
			int n=RptstylethumblistPane.this.thumbPanes.size()/RptstylethumblistPane.this.columns;
			if(RptstylethumblistPane.this.thumbPanes.size()%RptstylethumblistPane.this.columns!=0)n++;
			return new Dimension(RptstylethumblistPane.this.columns*column_w,column_h*n); 
		}
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(300,300); 
		}
		public void layoutContainer(Container parent) {
			JScrollPane scrollPane=(JScrollPane)parent.getParent().getParent();
			int w=scrollPane.getSize().width;
			int h=scrollPane.getSize().height;
			// Cell size comes from the scroll pane, not from this pane's own size.
			int column_w=w/RptstylethumblistPane.this.columns;
			int column_h=h/RptstylethumblistPane.this.rows;
			int column=0;
			int row=0;
			int x=0,y=0;
			Iterator t=RptstylethumblistPane.this.thumbPanes.iterator();
			// Tiles fill rows left to right and wrap after every third. Positions come from the
			// thumbPanes order, not the child order, so reordering the vectors and invalidating
			// this pane is enough to move tiles.
			while(t.hasNext()) {
				RptstylethumbPane p=(RptstylethumbPane)t.next();
				p.setBounds(x,y,column_w,column_h);
				column++;
				if(column%RptstylethumblistPane.this.columns==0){
					row++;
					column=0;
					y+=column_h;
					x=0;
				}else {
					x+=column_w;
				}
			}			
		}		
	}

	/**
	 * 增加事件侦听器
	 * @param al
	 */
	public void addActionlistener(ActionListener al) {
		this.listeners.add(al);
	}
	/**
	 * 移去事件侦听器
	 * @param al
	 */
	public void removeActionlistener(ActionListener al) {
		this.listeners.remove(al);
	}
	/**
	 * 通知事件发生
	 * @param event
	 */
	private void fireAction(ActionEvent event) {
		Iterator t=this.listeners.iterator();
		while(t.hasNext()) {
			ActionListener al=(ActionListener)t.next();
			al.actionPerformed(event);
		}
	}
	
	public void setOrgdm(DBTableModel orgdm) {
		// Reuses the stored run parameters.
		setOrgdm(this.runParams,orgdm);
	}	
	/**
	 * 数据源，以及可能的运行过程中用户输入参数一并传入
	 * @param runparams 报表运行参数，含查询参数等
	 * @param orgdm 原始数据集
	 */
	public void setOrgdm(HashMap<String, String> runparams,DBTableModel orgdm) {
		this.model=orgdm;
		this.runParams=runparams;	
		Iterator t1=this.thumbPanes.iterator();
		while(t1.hasNext()) {
			RptstylethumbPane rpt=(RptstylethumbPane)t1.next();
			// Each tile has its own try, so a style whose model fails is printed and the rest are
			// still filled.
			try {
				if(this.progif!=null)
					this.progif.appendMessage("开始生成样式"+rpt.style.stylename);				
				// A null progif only skips the progress message.
				rpt.getPivotcreator().getPivotmodel().setOrgdm(runparams,orgdm);
				
			}catch(Exception e) {
				e.printStackTrace();
			}	
		}
		this.redraw();
	}
	
	/**
	 * Returns the first tile with the name, or null when none matches.
	 */
	public RptstylethumbPane getStylethumbpane(String stylename) {
		Iterator t=this.thumbPanes.iterator();
		while(t.hasNext()) {
			RptstylethumbPane rpt=(RptstylethumbPane)t.next();
			if(rpt.style.stylename.equals(stylename)) {
				return rpt;
			}
		}
		return null;		
	}
	public int getStylethumbpaneindex(String stylename) {
		for(int i=0;i<this.thumbPanes.size();i++) {
			RptstylethumbPane rpt=this.thumbPanes.get(i);
			if(rpt.style.stylename.equals(stylename)) 
				return i;			
		}
		return -1;
	}
	public boolean isStyleexists(String stylename) {
		Iterator t=this.styles.iterator();
		while(t.hasNext()) {
			RptstyleWrap wrap=(RptstyleWrap)t.next();
			if(wrap.stylename.equals(stylename)) return true;		
		}
		return false;
	}
	/**
	 * An existing name returns early, so names stay unique and the lookup below finds the new
	 * tile.
	 */
	public void newStyle(DatabridgerptdatamodelWrap rptdatamodel,String stylename) {
		Iterator t=this.styles.iterator();
		while(t.hasNext()){
			RptstyleWrap wrap=(RptstyleWrap)t.next();
			if(wrap.stylename.equals(stylename)) {				
				return;
			}
		}
		RptstyleWrap wrap=new RptstyleWrap(stylename);
		this.styles.add(wrap);
		// updateRptstyle creates the tile for the appended style, and the next line gives it the
		// current data.
		this.updateRptstyle(rptdatamodel,this.styles);
		this.getStylethumbpane(stylename).getPivotcreator().getPivotmodel().setOrgdm(this.runParams,this.model);
		RptstylethumblistPane.this.redraw();
	}
	
	public void renameStyle(String stylename,String newstylename) {
		Iterator t=this.thumbPanes.iterator();
		while(t.hasNext()){
			RptstylethumbPane rpt=(RptstylethumbPane)t.next();
			// Only the first matching tile is renamed; because its style is shared with styles,
			// isStyleexists then sees the new name.
			if(rpt.style.stylename.equals(stylename)) {
				rpt.setNewstylename(newstylename);
				return;
			}
		}
	}
	public void delStyle(DatabridgerptdatamodelWrap rptdatamodel,String stylename) {
		for(int i=0;i<this.thumbPanes.size();i++){
			RptstylethumbPane rpt=this.thumbPanes.get(i);
			if(rpt.style.stylename.equals(stylename)) {
				this.remove(rpt);				
				this.thumbPanes.remove(i);
				// The same index is removed from styles, relying on the two vectors being aligned;
				// the updateRptstyle call that follows creates no tiles, since the counts match
				// again.
				this.styles.remove(i);
				this.updateRptstyle(rptdatamodel,this.styles);
				break;
			}
		}
	}
	public PivottableCreator saveasStyle(DatabridgerptdatamodelWrap rptdatamodel,String stylename,String newstylename) {
		PivottableCreator creator=null;
		Iterator t=this.thumbPanes.iterator();
		while(t.hasNext()){
			RptstylethumbPane rpt=(RptstylethumbPane)t.next();
			if(rpt.style.stylename.equals(stylename)) {
				// The copy is appended at the end with the new name and gets the current data and
				// parameters.
				RptstyleWrap wrap=new RptstyleWrap();
				wrap.copyFrom(rpt.style);
				wrap.stylename=newstylename;
				this.styles.add(wrap);
				this.updateRptstyle(rptdatamodel,this.styles);
				this.getStylethumbpane(newstylename).getPivotcreator().getPivotmodel().setOrgdm(this.runParams,this.model);
				break;
			}
		}
		return creator;
	}

	public CProgressIF getProgif() {
		return progif;
	}
	public void setProgif(CProgressIF progif) {
		this.progif = progif;
		if(this.thumbPanes!=null) {
			Iterator t1=this.thumbPanes.iterator();
			while(t1.hasNext()) {
				RptstylethumbPane rpt=(RptstylethumbPane)t1.next();
				rpt.setProgif(progif);
			}
		}
	}
	/**
	 * Frees each tile's creator, then drops the vector and all children; setProgif checks for the
	 * null vector.
	 */
	public void freeMemory() {
		if(this.thumbPanes!=null) {
			Iterator t1=this.thumbPanes.iterator();
			while(t1.hasNext()) {
				RptstylethumbPane rpt=(RptstylethumbPane)t1.next();
				rpt.freeMemory();
			}
			this.thumbPanes.clear();			
			this.thumbPanes=null;
		}
		this.removeAll();
	}
	public Vector<RptstylethumbPane> getThumbpanes() {
		return this.thumbPanes;
	}
	/**
	 * The style is found by identity, not by name; e.g. [A,B,C] with C gives index 2 and becomes
	 * [A,C,B], while index 0 leaves the order as it is.
	 */
	public void upStyle(RptstyleWrap rptstyle) {
		int index=0;
		Iterator t=this.styles.iterator();
		while(t.hasNext()){
			RptstyleWrap wrap=(RptstyleWrap)t.next();
			if(rptstyle==wrap) {				
				break;
			}
			index++;
		}
		if(index>0) {
			RptstylethumbPane rpt=this.thumbPanes.get(index);
			this.thumbPanes.remove(index);
			this.styles.remove(index);
			this.thumbPanes.insertElementAt(rpt,index-1);
			this.styles.insertElementAt(rptstyle,index-1);
			// Child order is not changed; the redraw below reruns ListLayout, which places tiles
			// by thumbPanes order.
			this.invalidate();
		}
		RptstylethumblistPane.this.redraw();
	}
	public void downStyle(RptstyleWrap rptstyle) {
		int index=0;
		Iterator t=this.styles.iterator();
		while(t.hasNext()){
			RptstyleWrap wrap=(RptstyleWrap)t.next();
			if(rptstyle==wrap) {				
				break;
			}
			index++;
		}
		// The last style, or one not found (index equal to size), is not moved.
		if(index< this.styles.size()-1) {
			RptstylethumbPane rpt=this.thumbPanes.get(index);
			this.thumbPanes.remove(index);
			this.styles.remove(index);
			this.thumbPanes.insertElementAt(rpt,index+1);
			this.styles.insertElementAt(rptstyle,index+1);
			this.invalidate();
		}
		RptstylethumblistPane.this.redraw();
	}
}
