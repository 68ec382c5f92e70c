/*
 * Lets the user choose, for each class type, which class levels a pivot table shows. One tab is
 * built per report column with a relate type. Each ClassTypePanel queries the active class types,
 * works out how many dot-separated levels each one has and shows a checkbox per level. The
 * constructor ticks the levels already saved in the model's classDisplayMap, and onOk commits
 * pending edits. getResult writes the ticked levels back into classDisplayMap, replacing its
 * earlier contents.
 */
package com.callebex.npserver.rptcenter.pivottable.classset;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * 设置分类列各级是否显示的对话框。
 */
public class PivottableSetClasscolDialog extends CDialogOkcancel{

	private Pivottablemodel pivotModel;

	private JTabbedPane tabbedPane;

	/**
	 * Panels keyed by report column name, which is the same key used in classDisplayMap.
	 */
	private HashMap<String, ClassTypePanel> classPanels = new HashMap<String, ClassTypePanel>();

	
	public PivottableSetClasscolDialog(Frame parent,String title,Pivottablemodel model) {
		super(parent, title, true);
		this.pivotModel=model;
		initTabs();
		// Has to run after initTabs, because it fills the grids the panels created.
		applyDisplayMap();
		localCenter();
	}

	private void initTabs() {
		Container content = getContentPane();
		tabbedPane = new JTabbedPane();
		boolean hasClass = false;
		
		for(int i=0; i<pivotModel.rptdatamodel.columns.size(); i++) {
			DBColumnInfo c = pivotModel.rptdatamodel.columns.get(i);
			// Any non-blank relate type produces a tab; unlike the report executor, this check
			// does not require the type to contain 分类.
			if(c.getClassrelatetype()==null || c.getClassrelatetype().trim().length()<=0) continue;
			
			hasClass = true;
			ClassTypePanel panel = new ClassTypePanel(c.getClassrelatetype());
			tabbedPane.add(c.getClassrelatetype(), panel);
			classPanels.put(c.getColumnname(), panel);
		}
		// With no classified column, a hint tab is shown and classPanels stays empty, so getResult
		// leaves classDisplayMap empty.
		if(!hasClass) {
			JLabel label = new JLabel("没有设置分类，请到报表结果列定义中去设置分类关联类型!");
			tabbedPane.addTab("提示", label);
		}
		content.add(tabbedPane, BorderLayout.CENTER);
		
		JPanel bottom = this.createOkcancelPane();
		content.add(bottom, BorderLayout.SOUTH);
		
		this.getContentPane().setPreferredSize(new Dimension(800, 500));
	}
	
	
	private void applyDisplayMap() {
		// classDisplayMap maps a column name to a map whose keys are "classtypeid,classtypename"
		// and whose values list the levels to show, e.g. "5,Area" -> "1,3".
		for(Iterator<Map.Entry<String, HashMap<String, String>>> it = pivotModel.classDisplayMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, HashMap<String, String>> e = it.next();
			String classcolumnname = e.getKey();
			HashMap<String, String> m = e.getValue();
			if(m==null)	continue;
			
			ClassTypePanel classtypepanel = classPanels.get(classcolumnname);
			// Skips columns that have no tab and panels whose class types failed to load.
			if(classtypepanel==null || classtypepanel.classtypeModel==null) continue;
			for(Iterator<Map.Entry<String, String>> it1 = m.entrySet().iterator(); it1.hasNext();) {
				Map.Entry<String, String> e1 = it1.next();
				String cpdid = e1.getKey();
				// Only the id part of the key is used to find the grid row, so an entry still
				// matches after the class type is renamed.
				String classtypeid = cpdid.split(",")[0];//分类类型ID
				String levels = e1.getValue();		//需要显示的级别
				if(levels==null || levels.trim().length()<=0) continue;
				
				int rowindex = classtypepanel.classtypeModel.searchColumnvalue("classtypeid", classtypeid);
				if(rowindex<0) continue;
				
				String[] arraylevels = levels.split(",");
				for(int j=0; j<arraylevels.length; j++) {
					// Each level must be an integer. "1,3" ticks 1_level and 3_level in that row;
					// a value that is not a number throws out of the constructor.
					int i = Integer.parseInt(arraylevels[j]);
					classtypepanel.classtypeModel.setItemValue(rowindex, (i)+"_level", "1");
				}
				
			}
			
		}
	}
	
	@Override
	protected void onOk() {
		for(Iterator<Map.Entry<String, ClassTypePanel>> it = classPanels.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, ClassTypePanel> e = it.next();
			ClassTypePanel classTypePanel = e.getValue();
			// Ends any cell edit in progress, so an uncommitted checkbox change reaches the grid
			// before the dialog closes.
			if(classTypePanel.editTable!=null) classTypePanel.editTable.stopEdit();
		}
		
		super.onOk();
	}

	
	public void getResult() {
		// Copied before clearing, so columns whose panel could not load keep their earlier
		// setting.
		HashMap<String, HashMap<String, String>> oldDisplayMap = new HashMap<String, HashMap<String, String>>(pivotModel.classDisplayMap);
		pivotModel.classDisplayMap.clear();
		
		for(Iterator<Map.Entry<String, ClassTypePanel>> it = classPanels.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, ClassTypePanel> e = it.next();
			String classcolumnname = e.getKey();
			ClassTypePanel classtypepanel = e.getValue();
			if(classtypepanel.classtypeModel==null) {
				if(oldDisplayMap.containsKey(classcolumnname)) pivotModel.classDisplayMap.put(classcolumnname, oldDisplayMap.get(classcolumnname));
				continue;
			}
			
			HashMap<String, String> classdlevelmap = new HashMap<String, String>();
			// Every class type row gets an entry, even with no level ticked; in that case its
			// value is empty.
			for(int i=0; i<classtypepanel.classtypeModel.getRowCount(); i++) {
				StringBuffer levels = new StringBuffer();
				String classtypeid = classtypepanel.classtypeModel.getItemValue(i, "classtypeid");
				String classtypename = classtypepanel.classtypeModel.getItemValue(i, "classtypename");
				for(int j=0; j<classtypepanel.maxLevel; j++) {
					String v = classtypepanel.classtypeModel.getItemValue(i, (j+1)+"_level");
					if("1".equals(v)) {
						levels.append(""+(j+1)+",");
					}
				}
				String levelstr = levels.toString();
				// Drops the trailing comma: ticks at levels 1 and 3 first give "1,3," and then
				// "1,3".
				if(levelstr.length()>0)	levelstr=levelstr.substring(0, levelstr.length()-1);
				
				//保存字段:分类类型id，分类类型名称
				classdlevelmap.put(classtypeid+","+classtypename, levelstr);
			}
			pivotModel.classDisplayMap.put(classcolumnname, classdlevelmap);
		}
	}
	

	/**
	 * 一个分类类型网格
	 * 
	 */
	class ClassTypePanel extends JPanel {
		
		private String classrelatetype;
		
		/**
		 * Set by setClassTables; these table names stay null for an unrecognised relate type.
		 */
		private String classtypeTable;		//分类类型表
		
		private String classTable;			//分类表
		
		private String classDtlTable;		//分类明细表
		
		private DBTableModel classtypeModel;	//显示的分类类型网格的数据
		
		private CEditableTable editTable;
		
		/**
		 * Largest level count among this panel's class types; it sets how many level columns the
		 * grid has.
		 */
		private int maxLevel = 0;

		public ClassTypePanel(String classrelatetype) {
			this.setClassTables(classrelatetype);
			this.loadClassTypes();
		}
		
		private void setClassTables(String classrelatetype) {
			this.classrelatetype = classrelatetype;
			
			if("货品分类".equals(classrelatetype)) {
				classtypeTable = "pub_goods_classtype";
				classTable = "pub_goods_class";
				classDtlTable = "pub_goods_class_dtl";
				
			}else if("供应商分类".equals(classrelatetype)) {
				classtypeTable = "pub_supply_classtype";
				classTable = "pub_supply_class";
				classDtlTable = "pub_supply_class_dtl";
				
			}else if("客户分类".equals(classrelatetype)) {
				classtypeTable = "pub_custom_classtype";
				classTable = "pub_custom_class";
				classDtlTable = "pub_custom_class_dtl";
				
			}else if("门店分类".equals(classrelatetype)) {
				classtypeTable = "gpcs_placepoint_classtype";
				classTable = "gpcs_placepoint_class";
				classDtlTable = "gpcs_placepoint_class_dtl";
			}
		}
		
		
		private void loadClassTypes(){
			try {
				
				// Lists only class types with usestatus 1, up to 1000 of them.
				String sql = "select classtypeid,classtype from "+classtypeTable+" where usestatus = 1";
				DBTableModel dm = new RemotesqlHelper().doSelect(sql, 0, 1000);
				HashMap<String, String> classtypeLevelMap = new HashMap<String, String>();
				for(int i=0; i<dm.getRowCount(); i++) {
					String classtypeid = dm.getItemValue(i, "classtypeid");
					// The longest classno of a type stands for its depth: a longest code such as
					// 01.02.03 splits on dots into 3 levels.
					sql = "select max(length(t.classno)) classnolength from "+classTable+" t where t.classtypeid = "+classtypeid;
					DBTableModel lendm = new RemotesqlHelper().doSelect(sql, 0, 1);
					// A type with no class rows, or with no length returned, is recorded as 0
					// levels and gets no editable level column.
					if(lendm.getRowCount()>0){
						String classnolength = lendm.getItemValue(0, "classnolength");
						if(classnolength!=null && classnolength.trim().length()>0) {
							String classnosql = "select classno from "+classTable+" t where t.classtypeid = "+classtypeid+" and length(t.classno) = "+classnolength;
							String classno = new RemotesqlHelper().doSelect(classnosql, 0, 1).getItemValue(0, "classno");
							String[] record = classno.split("\\.");
							
							if(this.maxLevel < record.length)
								this.maxLevel = record.length;
							
							classtypeLevelMap.put(classtypeid, new String(Integer.toString(record.length)));
						}else
							classtypeLevelMap.put(classtypeid, "0");
					}else
						classtypeLevelMap.put(classtypeid, "0");
				}
				
				Vector<DBColumnDisplayInfo> displaycolumns = new Vector<DBColumnDisplayInfo>();		//网格显示的列
				DBColumnDisplayInfo column = null;
				
				column = new DBColumnDisplayInfo("classtypeid","number","分类类型ID");
				column.setReadonly(true);
				displaycolumns.add(column);
				
				column = new DBColumnDisplayInfo("classtypename","varchar","分类类型");
				column.setReadonly(true);
				displaycolumns.add(column);
				
				// All rows share the level columns 1_level up to maxLevel, so a type with fewer
				// levels has columns it cannot edit.
				for(int i=0; i<this.maxLevel; i++) {
					column = new DBColumnDisplayInfo((i+1)+"_level","number","" + (i+1) + "级是否显示");
					column.setEditcomptype("checkbox");
					displaycolumns.add(column);
				}
				
				classtypeModel = new DBTableModel(displaycolumns);
				
				for(int i=0; i<dm.getRowCount(); i++) {
					String classtypeid = dm.getItemValue(i, "classtypeid");
					String classtypename = dm.getItemValue(i, "classtype");
					String classnolength = classtypeLevelMap.get(classtypeid);
					
					classtypeModel.appendRow();
					classtypeModel.setItemValue(i, "classtypeid", classtypeid);
					classtypeModel.setItemValue(i, "classtypename", classtypename);
					
					int classlength = Integer.parseInt(classnolength);//分类级数
					
					// Only the type's own levels are set to empty, which leaves them unticked;
					// deeper columns stay unset.
					for(int j=0; j<classlength; j++) {
						classtypeModel.setItemValue(i, (j+1)+"_level", "");
					}
				}
				
				editTable = new CEditableTable(new Sumdbmodel(classtypeModel)){

					// Limits editing in each row to that type's own level columns; for example, 2
					// levels give "1_level,2_level".
					@Override
					protected String getEditablecolumns(int row) {
						String classtypeid = ClassTypePanel.this.classtypeModel.getItemValue(row, "classtypeid");
						int classlength = Integer.parseInt(classtypeLevelMap.get(classtypeid));
						
						String colstr = "";
						for(int j=0; j<classlength; j++) {
							colstr += (j+1)+"_level"+",";
						}
						if(colstr.length()>0)	colstr = colstr.substring(0, colstr.length()-1);
						return colstr;
					}
				};
				
				this.setLayout(new BorderLayout());
				this.add(new JScrollPane(editTable));
				this.editTable.autoSize();
				
				
			} catch (Exception e) {
				// A failed load leaves classtypeModel or editTable null; applyDisplayMap, onOk and
				// getResult each check for that.
				e.printStackTrace();
			}
		}
		
	}
	
	
}
