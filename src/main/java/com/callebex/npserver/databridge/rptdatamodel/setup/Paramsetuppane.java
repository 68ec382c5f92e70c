/*
 * Provides a Swing panel for editing the query parameters of a report data model as table rows,
 * each describing a parameter's name, type, input method, editor control, drop-down sources and
 * HOV lookup settings. bind copies the wrapper's params list into the table model, and onconfirm
 * validates the rows and writes them back into that same list, so the two must be called in that
 * order on one wrapper. Toolbar buttons, double-clicks and cell edits open modal helper dialogs
 * whose results are written into the selected row and followed by a tableChanged refresh. moveUp
 * and moveDown reorder rows by going through onconfirm, the list and bind again.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTextField;
import com.callebex.np.gui.control.CUpperTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.design.SelecthovHov;
import com.callebex.npclient.download.DownloadManager;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class Paramsetuppane extends JPanel
{
    /**
     * Built at field initialisation, so it already exists when the constructor wraps it in a
     * Sumdbmodel; all row data edited in this panel lives here.
     */
    private DBTableModel paramModel=createTableModel();    
    private EditableParamTable paramView;
    /**
     * Set by bind and used by onconfirm, the move methods and the SQL editors; it must be bound
     * before any of those run.
     */
    DatabridgerptdatamodelWrap    rptdatamodel;
    //////////////////////////////////////////////////////////////////
	public Paramsetuppane()
	{
		// The view is built on the Sumdbmodel wrapper while all reads and writes in this class go
		// to paramModel directly.
		Sumdbmodel sum=new Sumdbmodel(paramModel);		
		paramView=new EditableParamTable(sum);
		Tableutils.removeTablehotkey(paramView);		
		// Column 0 holds the line-number column added first in createTableModel, so it gets the
		// line-number renderer.
		TableColumn col=paramView.getColumnModel().getColumn(0);
		col.setCellRenderer(new CTableLinenoRender(sum) );
		paramView.addMouseListener(new TableDoubleClickListener());
		
		this.setLayout(new BorderLayout());
		this.add(createToolbar(),BorderLayout.NORTH);
		this.add(new JScrollPane(paramView),BorderLayout.CENTER);
	}
	DBTableModel createTableModel()
	{
        Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
        cols.add(new CLinenoDisplayinfo());
        DBColumnDisplayInfo col;
        // Column names given here are the keys used by every getItemValue/setItemValue call in
        // this class; renaming one means renaming it everywhere.
        col = new DBColumnDisplayInfo("paramname", "varchar", "中文条件名");
        col.setTablecolumnwidth(150);
        cols.add(col);
        col = new DBColumnDisplayInfo("paramtype", "varchar", "条件类型");
        col.setEditcomptype("combobox");
        col.addComboxBoxItem("number", "数字");
        col.addComboxBoxItem("varchar", "字符串");
        col.addComboxBoxItem("date", "日期");
        cols.add(col);  
        // Checkbox columns store "1" or "0"; bind encodes booleans that way and onconfirm decodes
        // them with "1".equals.
        col = new DBColumnDisplayInfo("withtime", "number", "日期带时间");
        col.setEditcomptype("checkbox");
        cols.add(col);          
        //inputmethod
        col = new DBColumnDisplayInfo("inputmethod", "varchar", "输入方法");
        col.setEditcomptype("combobox");
        col.addComboxBoxItem("手工输入","手工输入");
        col.addComboxBoxItem("系统参数","系统参数");
        // The stored key is "sql" while the label differs; onconfirm, getEditablecolumns and
        // editSelectSql compare against the key.
        col.addComboxBoxItem("sql","sql返回生成");
        
        col.addComboxBoxItem("货品分类","货品分类");
        col.addComboxBoxItem("供应商分类","供应商分类");
        col.addComboxBoxItem("客户分类","客户分类");
        col.addComboxBoxItem("门店分类","门店分类");
        
        col.setTablecolumnwidth(120);
        cols.add(col);
        
        // Filled by chooseSysValue when the input method is the system-parameter one; editable
        // only in that case.
        col = new DBColumnDisplayInfo("initvalue", "varchar", "系统参数");
        cols.add(col);        
        
        // editSysddl, editSqlddl and editDdl each refuse to run unless this cell holds exactly
        // "combobox".
        col = new DBColumnDisplayInfo("editcomptype", "varchar", "控件");
        col.setEditcomptype("combobox");
        col.addComboxBoxItem("textfield", "textfield");
        col.addComboxBoxItem("checkbox", "checkbox");
        col.addComboxBoxItem("combobox", "combobox");
        col.setTablecolumnwidth(120);
        cols.add(col);
        // The three drop-down columns are mutually exclusive: each edit method clears all three
        // before writing its own, so at most one holds a value after an edit.
        col = new DBColumnDisplayInfo("sysddl", "varchar", "系统下拉选项");
        col.setTablecolumnwidth(100);
        cols.add(col); 
        col = new DBColumnDisplayInfo("sqlddl", "varchar", "SQL下拉选项");
        col.setTablecolumnwidth(100);
        cols.add(col);  
        col = new DBColumnDisplayInfo("ddl", "varchar", "一般下拉选项");
        col.setTablecolumnwidth(100);
        cols.add(col); 
        
        //只读标记
        col = new DBColumnDisplayInfo("readonly", "varchar", "只读");
        col.setEditcomptype("checkbox");
        cols.add(col);
        
        //参数是否必填
        col = new DBColumnDisplayInfo("mustflag", "varchar", "必填");
        col.setEditcomptype("checkbox");
        cols.add(col);  

        //hov
        col=new DBColumnDisplayInfo("hovname","varchar","HOV名");
        col.setTablecolumnwidth(150);
        cols.add(col);

        col=new DBColumnDisplayInfo("hovclassname","varchar","HOV类名");
        col.setTablecolumnwidth(200);
        cols.add(col);

        // Read-only in the grid; it is filled only by HovColumnDialog.onOk, in the form
        // "hovcol,param:hovcol,param".
        col=new DBColumnDisplayInfo("hovcolname","varchar","HOV返回列名");
        col.setTablecolumnwidth(100);
        col.setReadonly(true);
        cols.add(col);   
        
        // Read-only in the grid; edited through editHovWhere, reached by toolbar or by
        // double-clicking the cell.
        col=new DBColumnDisplayInfo("hovotherwheres","varchar","HOV查询where条件");
        col.setTablecolumnwidth(200);
        col.setReadonly(true);
        cols.add(col);   
        
        // Read-only in the grid; edited through editSelectSql, which also switches the input
        // method to match.
        col=new DBColumnDisplayInfo("selectsql","varchar","select语句");
        col.setTablecolumnwidth(400);
        col.setReadonly(true);
        cols.add(col);  
         

        return new DBTableModel(cols);
	}
	JPanel createToolbar()
    {
        // Buttons are laid out left to right in creation order; each action only forwards to a
        // method of this panel.
        JPanel box=new JPanel();
        box.setLayout(new FlowLayout(FlowLayout.LEADING) );        

        AbstractAction act=null;
        JButton btn;
        act=new AbstractAction("新增条件")
        {
            public void actionPerformed(ActionEvent e)
            {
                onNewcol();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);      

        act=new AbstractAction("条件上移")
        {
            public void actionPerformed(ActionEvent e)
            {
                moveUp();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);          
        
        act=new AbstractAction("条件下移")
        {
            public void actionPerformed(ActionEvent e)
            {
                moveDown();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);              
        
        //set sysddl
        act=new AbstractAction("设置系统下拉选项")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSysddl();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);  

        //set sqlddl
        act=new AbstractAction("设置sql下拉选项")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSqlddl();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);  
        
        //set ddl
        act=new AbstractAction("设置一般下拉选项")
        {
            public void actionPerformed(ActionEvent e)
            {
                editDdl();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);  
        
        //set selectsql
        act=new AbstractAction("设置select语句")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectSql();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);  
        
        //set hov
        act=new AbstractAction("设置HOV")
        {
            public void actionPerformed(ActionEvent e)
            {
                chooseHov();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);           

        //清空hov
        act=new AbstractAction("清空HOV")
        {
            public void actionPerformed(ActionEvent e)
            {
                clearHov();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);    
        
        //set hov where
        act=new AbstractAction("设置HOV查询where条件")
        {
            public void actionPerformed(ActionEvent e)
            {
                editHovWhere();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);            
        
        // Spacer that sets the delete button apart from the editing buttons.
        box.add(Box.createHorizontalStrut(40));
        
        act=new AbstractAction("删除条件")
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteSelected();
            }            
        };  
        btn=new JButton(act);
        box.add(btn);        
        return box;
    }
        
    //////////////////////////////////////////////////////////////////////// 
    /*
     * 将报表数据模型的参数装入表格
     */
	public void bind(DatabridgerptdatamodelWrap w)
	{
        // Keeps the wrapper so onconfirm later writes into the same params list it read from.
        rptdatamodel=w;
        // Rows are rebuilt from scratch, so row index i matches w.params index i for every row
        // this loop appends.
        paramModel.clearAll();   
        for(int i=0;i<w.params.size();i++)
        {
            RptparamWrap co=w.params.get(i);
            
            paramModel.appendRow();
            paramModel.setItemValue(i, "paramname", co.paramname);
            paramModel.setItemValue(i, "paramtype", co.paramtype);
            paramModel.setItemValue(i, "initvalue", co.initvalue);
            paramModel.setItemValue(i, "inputmethod", co.inputmethod);
            paramModel.setItemValue(i, "selectsql", co.selectsql);
            
            paramModel.setItemValue(i, "hovname", co.hovname);
            paramModel.setItemValue(i, "hovclassname", co.hovclassname);
            paramModel.setItemValue(i, "hovcolname", co.hovcolname);
            paramModel.setItemValue(i, "hovotherwheres", co.hovotherwheres);
            
            // Booleans become "1"/"0" to match the checkbox columns; onconfirm reverses this.
            paramModel.setItemValue(i, "readonly", (co.readonly?"1":"0"));
            paramModel.setItemValue(i, "mustflag", (co.mustflag?"1":"0"));

            paramModel.setItemValue(i, "editcomptype", co.editcomptype);
            paramModel.setItemValue(i, "sysddl", co.sysddl);
            paramModel.setItemValue(i, "sqlddl", co.sqlddl);
            paramModel.setItemValue(i, "ddl", co.ddl);
            
            paramModel.setItemValue(i, "withtime", (co.withtime?"1":"0"));
            // Status 0 is also what onSaved sets, so freshly bound rows start in the same state as
            // just-saved ones.
            paramModel.setdbStatus(i,0);
        }
        paramView.tableChanged(new TableModelEvent(paramModel));
	}
	
	/**
	 * Table subclass that limits which cells can be edited per row and reacts to input-method
	 * changes.
	 */
	class EditableParamTable extends CEditableTable
	{
		public EditableParamTable(TableModel model)
		{
			super(model);
            // The cast requires the passed model to be a DBTableModel; the edit components fetched
            // below are shared per column, so the listeners fire for any row being edited in that
            // column.
            DBTableModel m=(DBTableModel)model;
            m.getDBColumnDisplayInfo("initvalue").getEditComponent().addMouseListener(new SysvalueClickListener());     
            m.getDBColumnDisplayInfo("hovname").getEditComponent().addMouseListener(new HovClickListener());
            m.getDBColumnDisplayInfo("hovclassname").getEditComponent().addMouseListener(new HovClickListener());
		}
		protected void onitemchanged(int row,String colname)
		{
			// When the input method changes, HOV settings are wiped for the system-parameter and
			// sql methods, and the system-parameter method also opens the value picker at once.
			if (colname.equalsIgnoreCase("inputmethod") )
            {
                String inputmethod=paramModel.getItemValue(row, "inputmethod");
                if (inputmethod.equals("系统参数") )
                {
                    chooseSysValue();  
                    clearHovFields(row);
                }
                else if(inputmethod.equalsIgnoreCase("sql") )
                {
                    clearHovFields(row);
                }
            }
			// Called last so the base class sees the row after the HOV fields were cleared.
			super.onitemchanged(row,colname);
		}
        /**
         * Same as clearHov but without the bounds check or a repaint; the caller's row comes from
         * the change event.
         */
        void clearHovFields(int row)
        {
            paramModel.setItemValue(row, "hovname", "");
            paramModel.setItemValue(row, "hovclassname", "");
            paramModel.setItemValue(row, "hovcolname", "");
            paramModel.setItemValue(row, "hovotherwheres", "");            
        }
        class HovClickListener extends MouseAdapter
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only double-clicks open the HOV chooser; single clicks keep normal editing, and
                // nothing happens with no selected row.
                if(e.getClickCount()>1 )
                {
                    if (paramView.getRow()<0)
                    {
                        return ;
                    }
                    chooseHov();
                }
            }             
        }
        //双击，选择系统参数
        class SysvalueClickListener extends MouseAdapter
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Double-clicking the initvalue editor reopens the system-value picker for the
                // selected row.
                if(e.getClickCount()>1 )
                {
                    if (paramView.getRow()<0)
                    {
                        return ;
                    }
                    chooseSysValue();
                }
            }             
        }
        /**
         * Returns a comma-separated list of column names editable for this row, built from four
         * always-editable columns plus a set chosen by the row's input method; for "sql" only
         * selectsql is added, so no HOV or control columns can be edited.
         */
        protected String getEditablecolumns(int row)
        {
            StringBuffer sb=new StringBuffer();
            sb.append("paramname,paramtype,inputmethod,withtime");
            String inputmethod=paramModel.getItemValue(row, "inputmethod");
            if (inputmethod.equals("手工输入") )
            {
                sb.append(",readonly,hovname,hovclassname,hovcolname,hovotherwheres,mustflag,editcomptype");
            }
            else if (inputmethod.equals("系统参数") )
            {
                sb.append(",initvalue,readonly,hovname,hovclassname,hovcolname,hovotherwheres,mustflag");
            }
            else if (inputmethod.equals("sql"))
            {
                sb.append(",selectsql");
            }
            return sb.toString();
        }
	}
//////////////////////////////////////////////////////////// 	
	public int onconfirm()
	{
		// Keys are lower-cased names, so "Qty" and "qty" count as duplicates.
		HashMap<String,String> h=new HashMap<String,String>();
        // Commits any open cell editor so its text is in the model before it is read.
        paramView.stopEdit();
        // The list is cleared before validation, so on a -1 return it holds only the rows accepted
        // before the failing one.
        rptdatamodel.params.clear();

        for (int i=0;i<paramModel.getRowCount();i++)
        {
            RptparamWrap w=new RptparamWrap();
            String paramname=paramModel.getItemValue(i,"paramname").trim();            
            // Rows with a blank name are skipped, not reported, which makes params shorter than
            // the table; the move methods detect this by comparing sizes.
            if (paramname.length()==0 )
            {
                continue;
            }
            if (h.get(paramname.toLowerCase())!=null)
            {
                CMessageDialog.errorMessage((Frame)null,"错误","参数名不能重名:"+paramname);
                return -1;
            }
            h.put(paramname.toLowerCase(), paramname.toLowerCase());
            w.paramname=paramname;
            w.paramtype=paramModel.getItemValue(i,"paramtype").trim();
            // An empty type falls back to "varchar".
            if (w.paramtype.length()==0)
            {
                w.paramtype="varchar";
            }
            w.initvalue=paramModel.getItemValue(i,"initvalue").trim();
            
            w.inputmethod=paramModel.getItemValue(i,"inputmethod").trim();
            w.selectsql=paramModel.getItemValue(i,"selectsql").trim();
            // A parameter whose input method is "sql" must carry a select statement, otherwise
            // saving stops with -1.
            if (w.inputmethod.equals("sql")  && w.selectsql.length()==0 )
            {
                CMessageDialog.errorMessage((Frame)null,"错误","sql返回生成参数必须输入sql:"+paramname);
                return -1;
            }
            w.hovname=paramModel.getItemValue(i,"hovname").trim();
            w.hovclassname=paramModel.getItemValue(i,"hovclassname").trim();
            w.hovotherwheres=paramModel.getItemValue(i,"hovotherwheres").trim();
            w.hovcolname=paramModel.getItemValue(i,"hovcolname").trim();
            
            w.readonly="1".equals(paramModel.getItemValue(i,"readonly"));
            w.mustflag="1".equals(paramModel.getItemValue(i,"mustflag"));
            
            w.editcomptype=paramModel.getItemValue(i,"editcomptype");
            w.sysddl=paramModel.getItemValue(i,"sysddl");
            w.sqlddl=paramModel.getItemValue(i,"sqlddl");
            w.ddl=paramModel.getItemValue(i,"ddl");
           
            // Returns 0 after all rows are accepted; callers treat any negative value as failure.
            w.withtime=paramModel.getItemValue(i,"withtime").equals("1");
            
            rptdatamodel.params.add(w);
        }
 		return 0;
	}
	//选择HOV,再打开hov列对话框
	void chooseHov()
	{
	    // getRow gives the selected row; with none, nothing happens.
	    int row=paramView.getRow();
	    if (row<0)
	    {
	        return ;
	    }
	    paramView.stopEdit();
        String hovname=paramModel.getItemValue(row, "hovname");
        SelecthovHov dlg=new SelecthovHov();
        DBTableModel m=
        dlg.showDialog((Frame)null, "选择HOV", "hovname",hovname,"");
        if (m==null)
        {
            return ;
        }
        String retname=m.getItemValue(0, "hovname");
        paramModel.setItemValue(row, "hovname", retname);
        String classname=m.getItemValue(0, "classname");
        // Generic HOVs get the chosen name appended, e.g. class "hovgeneral" with name "cust"
        // becomes "hovgeneral_cust", which the "hovgeneral_" test below then routes to
        // downloadZxhov("cust"); other class names are used as-is and loaded by downloadProdhov.
        if (classname.startsWith("hovgeneral") )
        {
            classname+="_"+retname;
        }
        paramModel.setItemValue(row, "hovclassname", classname);   
        // The name and class are stored and shown before the column-mapping step, so they stay set
        // even if loading the HOV fails below.
        paramView.tableChanged(new TableModelEvent(paramModel));
        
        //choose hov return colnames,
        //类名 classname=hovclassname
                 
        String hovcolname=paramModel.getItemValue(row, "hovcolname");  
        try
        {
            CHovBase hov=null;
            if (classname.startsWith("hovgeneral_") )
            {
                hov=DownloadManager.getInst().downloadZxhov(retname); 
            }
            else
            {
                hov=DownloadManager.getInst().downloadProdhov(classname);   
            }              
            // The dialog lists the loaded HOV's columns and pre-fills them from the row's current
            // mapping; on OK it writes the new mapping into hovcolname itself.
            HovColumnDialog hovdlg=new HovColumnDialog(hov.getColumns(),hovcolname);
            hovdlg.pack();
            hovdlg.setVisible(true);
        }
        catch(Exception e)
        {
            // Any failure while loading the HOV or building the dialog is shown as an error
            // message instead of propagating.
            CMessageDialog.errorMessage((Frame)null, "错误",e.getMessage());	
            return ;
        }
        

	}
    //清空hov
    void clearHov()
    {
        // Unlike clearHovFields, this checks the row is in range and repaints the table
        // afterwards.
        int row=paramView.getRow();
        if (row<0||row>paramModel.getRowCount()-1)
        {
            return ;
        }

        paramModel.setItemValue(row, "hovname", "");
        paramModel.setItemValue(row, "hovclassname", "");
        paramModel.setItemValue(row, "hovcolname", "");  
        paramModel.setItemValue(row, "hovotherwheres", "");  
        paramView.tableChanged(new TableModelEvent(paramModel));
    }
    /*
     * HOV列-参数名对照对话框。提交按对照转成hovcolname
     */
    class HovColumnDialog extends CDialogOkcancel
    {
        String[] hovColumns;
        String hovMapping;
        private CEditableTable hovView;
        private DBTableModel hovModel;
        public HovColumnDialog(String[] hovcolumns,String hovmapping)
        {
            super((Frame)null,"设置HOV返回列",true);
            hovColumns=hovcolumns;
            hovMapping=hovmapping;
            buildUi();
            fillRows();
            localCenter();
        }
        /**
         * One row is appended per HOV column, then the stored mapping is split on ":" into
         * "column,param" pairs; e.g. "code,p1:name,p2" sets p1 on the row for code and p2 on name.
         * Pairs without a comma or naming a column the HOV no longer has are ignored.
         */
        void fillRows()
        {
            for (String c:hovColumns)
            {
                int row=hovModel.getRowCount();
                hovModel.appendRow();
                hovModel.setItemValue(row, "hovcolname", c);           
            }
            String hc[]=hovMapping.split(":");
            if (hc!=null)
            {
                for (int i=0;i<hc.length;i++)
                {
                    String s=hc[i];
                    int p=s.indexOf(",");
                    if (p>=0)
                    {
                        String colname=s.substring(0,p);
                        String param=s.substring(p+1);
                        int row=hovModel.searchColumnvalue("hovcolname", colname);
                        if (row>=0)
                        {
                            hovModel.setItemValue(row, "paramname", param);
                        }
                    }
                }
            }
            
            paramView.tableChanged(new TableModelEvent(hovModel));
        }
        void buildUi()
        {
            Container ct=getContentPane();
            ct.setLayout(new BorderLayout() );

            Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
            DBColumnDisplayInfo col;
            
            col=new DBColumnDisplayInfo("hovcolname","varchar","hov列名");
            col.setTablecolumnwidth(200);
            cols.add(col);
            
            // The drop-down offers the current parameter names taken from paramModel when the
            // dialog is built.
            col=new DBColumnDisplayInfo("paramname","varchar","中文参数名");
            col.setTablecolumnwidth(200);
            col.setEditcomptype("combobox");
            for (int i=0;i<paramModel.getRowCount();i++)
            {
                String name=paramModel.getItemValue(i, "paramname");
                col.addComboxBoxItem(name,name);
            }
            cols.add(col);  
            
            hovModel = new DBTableModel(cols);
            // Only hovModel is read back in onOk; the Sumdbmodel wrapper is what the table
            // displays.
            hovView=new CEditableTable(new Sumdbmodel(hovModel));
            ct.add(new JScrollPane(hovView),BorderLayout.CENTER );
            ct.add(createOkcancelPane(),BorderLayout.SOUTH);            
        }
        //取消时什么也不用做。确认时切取值，重新设置hov列名
        protected void onOk()
        {
        	// Commits the cell being edited so the last choice is included.
        	hovView.stopEdit();
        	StringBuffer retValue=new StringBuffer();
        	for (int i=0;i<hovModel.getRowCount();i++)
        	{
        	    String paramname=hovModel.getItemValue(i, "paramname");
        	    // Rows with no parameter chosen are left out; the rest are joined as "col,param"
        	    // with ":" between pairs, e.g. "code,p1:name,p2", the same format fillRows parses.
        	    if (paramname.length()>0)
        	    {
        	        String hovcolumnname=hovModel.getItemValue(i, "hovcolname");
        	        if (retValue.length()>0)
        	        {
        	            retValue.append(":");
        	        }
        	        retValue.append(hovcolumnname).append(",").append(paramname);
        	    }
        	}
			// Writes back to whichever row is selected in the parameter table when OK is pressed,
			// which is the row chooseHov opened the dialog for since the dialog is modal.
			int row=paramView.getRow();
        	paramModel.setItemValue(row, "hovcolname", retValue.toString());
			paramView.tableChanged(new TableModelEvent(paramModel,row));
            super.onOk();
        }
    }
    /////////////////////////////////////////////////////
    protected void moveDown()
    {
		int row=paramView.getRow();
		// The last row cannot move down; with no selection row is negative and nothing happens.
		if (row<0 || row>=paramModel.getRowCount()-1)
		{
			return ;
		}
		// onconfirm copies the table into params; if validation fails or blank-named rows were
		// dropped, list indices no longer match table rows, so the move is abandoned.
		if (onconfirm()<0 || this.rptdatamodel.params.size()!=paramModel.getRowCount())
		{
			return ;
		}
		// Remove then insert at row+1 swaps the row with its neighbour; e.g. row 1 of 3 ends at
		// index 2 and the old row 2 moves to 1.
		RptparamWrap w=this.rptdatamodel.params.remove(row);
		this.rptdatamodel.params.insertElementAt(w, row+1);
		// Rebinding rebuilds the table from the reordered list, and the selection follows the
		// moved row.
		bind(rptdatamodel);
		paramView.changeSelection(row+1, 0, false, false);
    }
    
    protected void moveUp()
    {
		int row=paramView.getRow();
		// The first row cannot move up; no selection gives row -1, also rejected here.
		if (row<=0 )
		{
			return ;
		}
		// Same guard as moveDown: the list must be a row-for-row copy of the table before indices
		// are used.
		if (onconfirm()<0 || this.rptdatamodel.params.size()!=paramModel.getRowCount())
		{
			return ;
		}
		RptparamWrap w=this.rptdatamodel.params.remove(row);
		this.rptdatamodel.params.insertElementAt(w, row-1);
		bind(rptdatamodel);
		paramView.changeSelection(row-1, 0, false, false);
    }
    /**
     * Marks every row with status 0 after an external save, the same state bind leaves rows in.
     */
    public void onSaved()
    {
        for (int i=0;i<paramModel.getRowCount();i++)
        {
            paramModel.setdbStatus(i,0);
        }
        paramView.tableChanged(new TableModelEvent(paramModel));

    }
    ///////////////////////////////////////////////////////////////////////////
    //双击事件处理
    class TableDoubleClickListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // Only double-clicks on a real cell are handled; clicks outside the rows or columns
            // return early.
            if (e.getClickCount()<=1 )
            {
                return;
            }
            int row=paramView.rowAtPoint(e.getPoint());
            int col=paramView.columnAtPoint(e.getPoint());
            if (row<0 || row>paramModel.getRowCount()-1)
            {
                return;
            }
            if (col<0)
            {
                return;
            }
            // Converts the view column to the model column so the check still works if the user
            // reordered columns.
            int realcol=paramView.convertColumnIndexToModel(col);
            DBColumnDisplayInfo dbcol=paramModel.getDisplaycolumninfos().get(realcol);
            // selectsql and hovotherwheres are read-only in the grid, so a double-click is how
            // they are edited from the table.
            if (dbcol.getColname().equalsIgnoreCase("selectsql"))
            {
                editSelectSql();
            }
            else if (dbcol.getColname().equalsIgnoreCase("hovotherwheres"))
            {
                editHovWhere();
            }
        }
    }
    /////////////////////////////////////////////////////////////////////
    //编辑select sql
    void editSelectSql()
    {
        // Commits any pending cell edit before reading the row.
        paramView.stopEdit();
        int row=paramView.getRow();
        if (row<0 || row>paramModel.getRowCount()-1 )
        {
            return;
        }
        String selectsql=paramModel.getItemValue(row, "selectsql");
        ParamselectsqlDlg dlg=new ParamselectsqlDlg(rptdatamodel,selectsql);
        dlg.pack();
        dlg.setVisible(true);
        // Cancelling leaves the row untouched.
        if (!dlg.isOk() )
        {
            return ;
        }
        String s=dlg.getExpr();
        paramModel.setItemValue(row, "selectsql", s);
        // A non-empty statement forces the input method to "sql"; clearing it reverts the row to
        // manual input, keeping input method and statement consistent.
        if (s.length()>0)
        {
            paramModel.setItemValue(row, "inputmethod", "sql");
        }
        else
        {
            paramModel.setItemValue(row, "inputmethod", "手工输入");
        }
        paramView.tableChanged(new TableModelEvent(paramModel,row));
    }
    //编辑hov where
    void editHovWhere()
    {
        paramView.stopEdit();
        int row=paramView.getRow();
        if (row<0 || row>paramModel.getRowCount()-1 )
        {
            return;
        }
        String col="hovotherwheres";
        String selectsql=paramModel.getItemValue(row, col);
        // Reuses the select-statement dialog to edit the HOV where text; only this cell changes,
        // the input method is left as is.
        ParamselectsqlDlg dlg=new ParamselectsqlDlg(rptdatamodel,selectsql);
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk() )
        {
            return ;
        }
        String s=dlg.getExpr();
        paramModel.setItemValue(row, col, s);
        s=paramModel.getItemValue(row, col);
        paramView.tableChanged(new TableModelEvent(paramModel,row));
    }    
    //选择系统参数值
    private void chooseSysValue()
    {
        // Uses whatever row is selected; the picker's result replaces initvalue only when the user
        // confirms.
        int row=paramView.getRow();
        RptSystemvalueHov dlg=new RptSystemvalueHov(null,"选择系统参数");
        dlg.pack();
        dlg.setVisible(true);
        if(dlg.isOk())
        {
        	String s=dlg.getResult();
        	paramModel.setItemValue(row, "initvalue", s);
        	paramView.tableChanged(new TableModelEvent(paramModel,row));
        }
    }
    //删除所有选中的params
    void deleteSelected()
    {
        // Confirmation is asked only when at least one row is selected.
        paramView.stopEdit();
        if (paramView.getRow()<0)
        {
            return ;
        }
        if (!YesnoDialog.yesno("警告", "确定删除选中的参数？"))
        {
            return ;
        }
        
        // All selected rows are first marked deleted and then removed together by clearDeleted, so
        // the selected indices stay valid while marking.
        int rows[]=paramView.getSelectedRows();
        for (int i=0;i<rows.length;i++)
        {
            int row=rows[i];
            paramModel.getRecordThunk(row).setDbdeleted(1);        
        }
        paramModel.clearDeleted();
        paramView.tableChanged(new TableModelEvent(paramModel));
    }    
    
    //////////////////////////////////////////////////////////////////////////
    private void onNewcol()
    {
        // The new row's index is the old count, so it is the last row after appendRow.
        int row=paramModel.getRowCount();
        paramModel.appendRow();
        // New rows default to a number type with manual input, which unlocks the manual-input set
        // of editable columns.
        paramModel.setItemValue(row, "paramtype", "number");       
        paramModel.setItemValue(row, "inputmethod", "手工输入");
        
        paramView.tableChanged(new TableModelEvent(paramModel));
        paramView.changeSelection(row, 0, false, false);
		// Editing is started later on the event thread so the table has processed the change and
		// selection first; column 1 is the parameter name, next to the line-number column.
		SwingUtilities.invokeLater( new Runnable()
		{
		    public void run()
		    {
		    	paramView.requestFocus();
    			paramView.editCellAt(row, 1);
		    }
		});        
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //set sysddl
    private void editSysddl()
    {
        paramView.stopEdit();
        int row=paramView.getRow();
        if (row<0 || row>paramModel.getRowCount()-1 )
        {
            return;
        }
        // System drop-down values apply only when the row's control is a combobox; otherwise the
        // button does nothing.
        if (!paramModel.getItemValue(row, "editcomptype").equals("combobox"))
        {
            return ;
        }
        String value=paramModel.getItemValue(row, "sysddl");
        
        SysddlDialog dlg=new SysddlDialog(value);
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk())
        {
            return ;
        }
        // Clears all three drop-down columns before writing sysddl, so only the system source
        // remains set.
        paramModel.setItemValue(row, "sysddl", "");
        paramModel.setItemValue(row, "sqlddl", "");
        paramModel.setItemValue(row, "ddl", "");
        paramModel.setItemValue(row, "sysddl", dlg.getValue());
        paramView.tableChanged(new TableModelEvent(paramModel,row));

    }
    //set sqlddl
    private void editSqlddl()
    {
        paramView.stopEdit();
        int row=paramView.getRow();
        if (row<0 || row>paramModel.getRowCount()-1 )
        {
            return;
        }
        // SQL drop-down settings are likewise restricted to combobox controls.
        if (!paramModel.getItemValue(row, "editcomptype").equals("combobox"))
        {
            return ;
        }
        String value=paramModel.getItemValue(row, "sqlddl");
        
        SqlddlDialog dlg=new SqlddlDialog(value);
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk())
        {
            return ;
        }
        // Clears the other drop-down sources so only sqlddl holds a value.
        paramModel.setItemValue(row, "sysddl", "");
        paramModel.setItemValue(row, "sqlddl", "");
        paramModel.setItemValue(row, "ddl", "");
        paramModel.setItemValue(row, "sqlddl", dlg.getValue());
        paramView.tableChanged(new TableModelEvent(paramModel,row));
    }    
    //set ddl
    private void editDdl()
    {
        paramView.stopEdit();
        int row=paramView.getRow();
        if (row<0 || row>paramModel.getRowCount()-1 )
        {
            return;
        }
        // Plain drop-down lists are also restricted to combobox controls.
        if (!paramModel.getItemValue(row, "editcomptype").equals("combobox"))
        {
            return ;
        }
        String value=paramModel.getItemValue(row, "ddl");
        
        DdlDialog dlg=new DdlDialog(value);
        dlg.pack();
        dlg.setVisible(true);
        if (!dlg.isOk())
        {
            return ;
        }
        // Clears the other drop-down sources so only ddl holds a value.
        paramModel.setItemValue(row, "sysddl", "");
        paramModel.setItemValue(row, "sqlddl", "");
        paramModel.setItemValue(row, "ddl", "");
        paramModel.setItemValue(row, "ddl", dlg.getValue());
        paramView.tableChanged(new TableModelEvent(paramModel,row));
    }
  
    //////////////////////////////////////////////////////////////////////////
    //系统下拉列表关键词选择dialog
    class SysddlDialog extends CDialogOkcancel
    {
        String initialText=null;
        CUpperTextField keywordField;
        /**
         * The controls are built before fillText runs, since fillText writes into keywordField.
         */
        SysddlDialog(String initial)
        {
            super((Frame)null,"设置系统下拉选择值",true);
            initialText=initial;
            buildLayout();
            fillText();
            localCenter();
        } 
        protected void buildLayout()
        {
        	Container ct=this.getContentPane();
       		ct.add(buildKeywordPanel(),BorderLayout.CENTER);
            ct.add(createOkcancelPane(),BorderLayout.SOUTH);
        }
        
        Box buildKeywordPanel()
        {
        	Box bt1=new Box(BoxLayout.Y_AXIS);
        	bt1.add(new JLabel("关键词"));
			 keywordField=new CUpperTextField();
        	    keywordField.setColumns(60);
        	    bt1.add(keywordField);
        	    return bt1;
        }
		protected void fillText()
        {
            // A null starting value is shown as an empty field.
            if (initialText==null)
            {
                initialText="";
            }
            keywordField.setText(initialText);
        }
        public String getValue()
        {
            StringBuffer sb=new StringBuffer();
            sb.append(keywordField.getText());
            return sb.toString();
        }
    }
    /**
     * Dialog for a SQL-backed drop-down, stored as "statement:idcolumn:valuecolumn".
     */
    class SqlddlDialog extends CDialogOkcancel
    {
        String initialText=null;
        JTextArea sqlArea;
        CTextField idField;
        CTextField valueField;
        SqlddlDialog(String initial)
        {
            super((Frame)null,"设置SQL下拉选择值",true);
            initialText=initial;
            buildLayout();
            fillFields();
            localCenter();
        } 
        
        protected void buildLayout()
        {
            Container ct=this.getContentPane();

        	ct.add(buildPanel(),BorderLayout.CENTER);
            ct.add(createOkcancelPane(),BorderLayout.SOUTH);
        }
        
        Box buildPanel()
        {
        	Box bt1=new Box(BoxLayout.Y_AXIS);
        	  
        	  // An empty horizontal box sits above the SQL label.
        	  Box box=new Box(BoxLayout.X_AXIS);
        	  bt1.add(box);
        	  bt1.add(new JLabel("SQL"));
        	  
        	  sqlArea=new JTextArea();
        	  sqlArea.setWrapStyleWord(true);
        	  sqlArea.setLineWrap(true);
        	  JScrollPane scroll=new JScrollPane(sqlArea);
        	  scroll.setPreferredSize(new Dimension(400,100));
        	  bt1.add(scroll);
        	  Box bt2;
        	  bt2=new Box(BoxLayout.X_AXIS);
        	  bt1.add(bt2);
        	  bt2.add(new JLabel("ID列名"));
        	  idField=new CTextField(10);
        	  bt2.add(idField);
        	  bt2=new Box(BoxLayout.X_AXIS);
        	  bt1.add(bt2);
        	  bt2.add(new JLabel("值列名"));
        	  valueField=new CTextField(10);
        	  bt2.add(valueField);
        	return bt1;
        	}
        protected void fillFields()
        {
            if (initialText==null)
            {
                initialText="";
            }
            // Fewer than three ":"-separated parts, including an empty or null value, is treated
            // as unset and fills in a template statement with ddlid and ddlname as the id and
            // value columns.
            String vs[]=initialText.split(":");
            if (vs.length<3)
            {
                sqlArea.setText("select ddlid,ddlname from sys_ddl_dtl where sysid in(select sysid " +
                		" from sys_ddl where keyword='关键词')order by ddlid");
                idField.setText("ddlid");
                valueField.setText("ddlname");
            }
            else
            {
                sqlArea.setText(vs[0]);
                idField.setText(vs[1]);
                valueField.setText(vs[2]);
            }
        }
        /**
         * Joins the three fields with ":" in the same order fillFields splits them.
         */
        public String getValue()
        {
            StringBuffer sb=new StringBuffer();
            sb.append(sqlArea.getText());
            sb.append(":").append(idField.getText());
            sb.append(":").append(valueField.getText());
            return sb.toString();
        }
    }
    
    /**
     * Dialog editing a plain drop-down as id/value rows, stored as "id:value:id:value".
     */
    class DdlDialog extends CDialogOkcancel
    {
        String initialText=null;
        CEditableTable valueView;
        DBTableModel valueModel;
        
        DdlDialog(String initial)
        {
            super((Frame)null,"设置一般下拉选择值",true);
            initialText=initial;
            buildLayout();
            fillRows();
            localCenter();
        } 
        
        protected void buildLayout()
        {
            Container ct=this.getContentPane();

            JScrollPane tbl=buildTable();
        	ct.add(tbl,BorderLayout.CENTER);
            ct.add(createOkcancelPane(),BorderLayout.SOUTH);
        	  // The grid is pre-filled with 100 empty rows to type into; fillRows writes into
        	  // these rows rather than appending.
        	  for (int i=0;i<100;i++)
        	  {
        	      valueModel.appendRow();
        	  }
        }
        
        private JScrollPane buildTable()
        {
            Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
            DBColumnDisplayInfo col;            
            col=new DBColumnDisplayInfo("id","varchar","下拉ID");
            cols.add(col);                
            col=new DBColumnDisplayInfo("value","varchar","下拉值");
            cols.add(col);            
            valueModel = new DBTableModel(cols);
            
            valueView = new CEditableTable(valueModel);
            //屏蔽回车键和ESC键
            InputMap map = valueView.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
             map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "");
             return new JScrollPane(valueView);
        }
		protected void fillRows()
        {
            if (initialText==null)
            {
                initialText="";
            }
            // Parts are read in pairs: the loop header and the i++ in the body each advance one
            // place, so "a:1:b:2" gives rows (a,1) and (b,2); a trailing id with no value is
            // dropped by the break.
            String vs[]=initialText.split(":");
            int row=0;
            for (int i=0;i<vs.length;i++)
            {
                String id=vs[i++];
                if (i>vs.length-1)
                {
                    break;
                }
                String value=vs[i];
                valueModel.setItemValue(row, "id",id);
                valueModel.setItemValue(row, "value", value);
                row++;
            }
        }
        public String getValue()
        {
            StringBuffer sb=new StringBuffer();
            // Reading stops at the first row with an empty id, so rows after a gap are not saved;
            // each kept row adds "id:value" with ":" between rows.
            for(int i=0;i<valueModel.getRowCount();i++)
            {
                String id=valueModel.getItemValue(i, "id");
                if (id==null || id.length()==0)
                {
                    break;
                }
                String value=valueModel.getItemValue(i, "value");
                if (i>0)
                {
                    sb.append(":");
                }
                sb.append(id);
                sb.append(":").append(value);
            }
            return sb.toString();
        }
    }
}
