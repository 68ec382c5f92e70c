/*
 * Modal editor for one Callopwrap link, whose fields are title, the pivot row column that shows
 * the link, the called operation id and a where template. Choosing an operation loads its columns,
 * qualified by table name, into the left table. Choosing the link column fills the right table
 * with placeholder sources: row columns up to the link column, report query parameters and system
 * parameters. Clicking a row in either table inserts text at the caret of the condition area. The
 * left table inserts plain column names, while the right table inserts type-wrapped ${...}
 * placeholders that CalloplinkAction later expands. onOk validates the inputs and writes them back
 * into the same Callopwrap.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CComboBoxModel;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.runop.Oplauncher;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.Relateophov;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbi.client.design.ReportcanvasFrame;
import com.callebex.npbi.client.design.param.BIReportparamdefine;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Callopwrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;

/**
 * 	设置功能调用链的对话框
 */
public class CalloplinksetupDlg extends CDialogOkcancel
{
	Pivottablemodel pivotModel;//数故透视表模型
	Callopwrap callop; //可以编辑的最初调用功能链
	private CComboBox linkColumnCombo; //链接列选择控件
	private CNumberTextField callopIdField; //被调用的功能号
	private DBTableModel calledColumnsModel; //被调用功能的列模型
	private CEditableTable calledColumnsTable; //被调用功能的列表
	private DBTableModel srcColumnsModel; //报表的列模型
	private CEditableTable srcColumnsTable; //报表列表
	/**
	 * Holds the columns of the called operation: the master model for ste/mde frames, or a model
	 * built from report parameters for report canvases.
	 */
	DBTableModel calledOpModel;
	DBTableModel detailOpModel;
	/**
	 * Table name used to qualify master columns; it stays null for report canvases, so their
	 * parameter names are left unqualified.
	 */
	String masterTableName;
	String detailTableName;
	private CPlainTextField titleField;
	private JTextArea  wheresArea;
	/**
	 * Report query parameters; each one is offered in the right table as 查询条件.paramname.
	 */
	Vector<RptparamWrap> rptParams;
	/**
	 * Kept as a field so the left and right search panes can be swapped in after loading without
	 * rebuilding the dialog.
	 */
	private JSplitPane splitPane;
	/**
	 * 	构造函数
	 * @param pivotemodel 数故透视表的模型
	 */
	public CalloplinksetupDlg(Pivottablemodel pivotemodel,Callopwrap callopwrap,Vector<RptparamWrap> rptparams)
	{
		super((Frame)null, "设置功能调用链接", true);
		
		this.pivotModel=pivotemodel;
		this.callop=callopwrap;
		this.rptParams=rptparams;
		
		// Layout must come first because fillFromCallop writes into titleField, callopIdField,
		// wheresArea and the split pane that layout creates.
		this.layoutDialog();

		this.fillFromCallop();
		
		this.localCenter();
	}
	/**
	 * 	布局对话框
	 */
	void layoutDialog()
	{
		Container cnt=this.getContentPane();
		cnt.setLayout(new BorderLayout());
		
		cnt.add(this.createContentPanel(),BorderLayout.CENTER);
		cnt.add(this.createOkcancelPane(),BorderLayout.SOUTH);
		
	}
	/**
	 * 	创建设置界面的内容页
	 */
	private Component createContentPanel()
	{
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());
		
		panel.add(createLinkPanel(),BorderLayout.NORTH);
		
		splitPane=createSplitPane();
		panel.add(splitPane,BorderLayout.CENTER);
		
		return panel;
	}
	/**
	 * 	创建用于设置链接的面板
	 */
	private Component createLinkPanel()
	{
		JPanel panel=new JPanel();
		panel.setLayout(new CFormlayout(2,2));
		
		panel.add(new JLabel("链接标题"));
		Dimension uwdimension=new Dimension(150,27);
		titleField=new CPlainTextField();
		titleField.setPreferredSize(uwdimension);
		panel.add(titleField);
		//链接列编辑框
		panel.add(new JLabel("链接列"));
		Vector<DBColumnDisplayInfo> colinfos=new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo colinfo=null;

		colinfos.add(new DBColumnDisplayInfo("colname","varchar"));
		colinfos.add(new DBColumnDisplayInfo("title","varchar"));
		DBTableModel colModel=new DBTableModel(colinfos);
		// The combo lists only pivot row-area columns, with colname as the stored value and title
		// as the shown text, so the link can only sit on a row column.
		for(int i=0;i<this.pivotModel.arearows.size();i++)
		{
			PivotcolumnWrap pcol=this.pivotModel.arearows.get(i);
			int row=colModel.getRowCount();
			colModel.appendRow();
			colModel.setItemValue(row, "colname", pcol.columnname);
			colModel.setItemValue(row, "title", pcol.title);
		}
		
		CComboBoxModel  lcombomodel=new CComboBoxModel(colModel, "colname", "title");
		linkColumnCombo=new CComboBox(lcombomodel);
		linkColumnCombo.setPreferredSize(uwdimension);
		linkColumnCombo.addItemListener(new ColumnSelectListener());
		
		panel.add(linkColumnCombo,new CFormlineBreak());
		
		//被调用功能
		panel.add(new JButton(new AbstractAction("调用功能"){
			public void actionPerformed(ActionEvent e) {
				chooseCalledOp();
			}} ));
		// The id field is read-only and changes only through chooseCalledOp or fillFromCallop.
		callopIdField=new CNumberTextField(0);
		callopIdField.setEditable(false);
		callopIdField.setPreferredSize(uwdimension);
		panel.add(callopIdField,new CFormlineBreak());

		//创建where条件输入框
		panel.add(new JLabel("查询条件"));
		this.wheresArea=new JTextArea();
		this.wheresArea.setWrapStyleWord(true);
		JScrollPane scroller=new JScrollPane(wheresArea);
		scroller.setPreferredSize(new Dimension(600,300));
		panel.add(scroller,new CFormlineBreak());
		
		return panel;
	}
	/**
	 * 	创建一个分割面板
	 */
	JSplitPane createSplitPane()
	{
		JSplitPane splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(this.createCalledColumnsPane());
		splitPane.setRightComponent(this.createSrcColumnsPane());
		splitPane.setPreferredSize(new Dimension(800,400));
		// The divider starts at 500 of the 800-pixel width, which gives the called-column list the
		// wider side.
		splitPane.setDividerLocation(500);
		return splitPane;
	}
	/**
	 * 	创建被调用功能的列模型
	 */
	private Component createCalledColumnsPane()
	{
		//创建被调用功能列编辑模型
		Vector<DBColumnDisplayInfo> colinfos=new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo colinfo=null;
		colinfo=new DBColumnDisplayInfo("colname","varchar","被调用功能列名");
		colinfo.setReadonly(true);
		colinfo.setTablecolumnwidth(200);
		colinfos.add(colinfo);

		colinfo=new DBColumnDisplayInfo("title","varchar","被调用功能列中文名");
		colinfo.setTablecolumnwidth(200);
		colinfo.setReadonly(true);
		colinfos.add(colinfo);

		calledColumnsModel=new DBTableModel(colinfos);
		Sumdbmodel sdb=new Sumdbmodel(calledColumnsModel);
		this.calledColumnsTable=new CEditableTable(sdb);
		this.calledColumnsTable.setReadonly(true);
		this.calledColumnsTable.addMouseListener(new CalledColumnMouseListener());
		return createCalledSearchPane();
	}
	
	private SearchablecolumnPane createCalledSearchPane()
	{
		HashMap<String,String> leftkeys=new HashMap<String,String>();
		leftkeys.put("colname", "colname");
		HashMap<String,String> leftcols=new HashMap<String,String>();
		leftcols.put("title","title");
		// Searching is keyed on colname and filters by title.
		SearchablecolumnPane rpanel=new SearchablecolumnPane("tableopcond",
						this.calledColumnsTable,this.calledColumnsModel, leftkeys,leftcols,null);
		return rpanel;
	}
	/**
	 * 	选择被调用的功能
	 */
	void chooseCalledOp()
	{
		Relateophov relate=new Relateophov();
		// A null result means the chooser was cancelled, and the current id and columns are kept.
		DBTableModel res=relate.showDialog(this, "选择相关功能", "", "", "");
		if(res==null)
			return;
		
		// Only the first returned row is used, and the id goes straight into callop because
		// loadCalledOpColumns reads it from there.
		callop.callopid=res.getItemValue(0, "opid");
		callopIdField.setText(callop.callopid);
		//加载被选中的功能明细列
		loadCalledOpColumns();
	}
	
	/**
	 * 	加载被选中的功能的明细列
	 */
	private void loadCalledOpColumns()
	{
		// An empty id means no operation has been chosen yet, so the left table stays as it is.
		if(callop.callopid.length()==0) return;
		
		try{
			COpframe copframe=null;
			if(Clientframe.getClientframe()!=null)
				copframe=Clientframe.getClientframe().runOp(callop.callopid,true);
			else
				copframe=Oplauncher.loadOp(callop.callopid);
			
			// These are reset on every load so that a detail table from an earlier mde choice
			// cannot qualify columns of a new choice.
			masterTableName=null;
			detailTableName=null;
			detailOpModel=null;
			if(copframe instanceof Steframe)
			{
				Steframe stef=(Steframe)copframe;
				calledOpModel=stef.getCreatedStemodel().getDBtableModel();
				masterTableName=stef.getCreatedStemodel().getTablename();
			}
			else if(copframe instanceof MdeFrame)
			{
				MdeFrame mdef=(MdeFrame)copframe;
				calledOpModel=mdef.getCreatedMdemodel().getMasterModel().getDBtableModel();
				this.masterTableName=mdef.getCreatedMdemodel().getMasterModel().getTablename();
				detailOpModel=mdef.getCreatedMdemodel().getDetailModel().getDBtableModel();
				this.detailTableName=mdef.getCreatedMdemodel().getDetailModel().getTablename();
			}
			else if(((Object)copframe) instanceof ReportcanvasFrame){
				ReportcanvasFrame rptframe=(ReportcanvasFrame)(Object)copframe;

				Enumeration enu=rptframe.getDsdefine().params.elements();
				Vector<DBColumnDisplayInfo> colinfos=new Vector<DBColumnDisplayInfo>();
				
				while(enu.hasMoreElements())
				{
					BIReportparamdefine paramdefine=(BIReportparamdefine)enu.nextElement();
					DBColumnDisplayInfo colinfo=new DBColumnDisplayInfo(
							paramdefine.paramname,paramdefine.paramtype,paramdefine.title);
					colinfos.add(colinfo);
				}
				calledOpModel=new DBTableModel(colinfos);
			}
			else
			{
				JOptionPane.showMessageDialog(this, "被调用功能ID"+callop.callopid+"不是能处理的ste和mde类型");
				return;
			}
		}catch(Exception ex)
		{
			JOptionPane.showMessageDialog(this, "下载被调用功能ID"+callop.callopid+"失败:"+ex.getMessage());
			return;
		}
		
		// The table is rebuilt only after a successful load; on any failure the earlier rows
		// remain.
		this.calledColumnsModel.clearAll();
		for(DBColumnDisplayInfo dcolinfo:calledOpModel.getDisplaycolumninfos())
		{
			// Columns typed 行号 are skipped, so only data columns can be inserted.
			if(dcolinfo.getColtype().equals("行号"))
				continue;
			
			int row=calledColumnsModel.getRowCount();
			calledColumnsModel.appendRow();
			String colname=dcolinfo.getColname();
			// Names are qualified so that conditions are unambiguous when master and detail share
			// column names; for example, table orders and column id give orders.id.
			if(this.masterTableName!=null)
				colname=this.masterTableName+"."+colname;
			
			calledColumnsModel.setItemValue(row, "colname",colname);
			calledColumnsModel.setItemValue(row, "title", dcolinfo.getTitle());
			calledColumnsModel.setItemValue(row, "op","=");
		}
		if(this.detailTableName!=null)
		{
			for(DBColumnDisplayInfo dcolinfo:detailOpModel.getDisplaycolumninfos())
			{
				if(dcolinfo.getColtype().equals("行号"))
					continue;
				
				int row=calledColumnsModel.getRowCount();
				calledColumnsModel.appendRow();
				String colname=dcolinfo.getColname();
				if(this.detailTableName!=null)
					colname=this.detailTableName+"."+colname;
				
				calledColumnsModel.setItemValue(row, "colname",colname);
				calledColumnsModel.setItemValue(row, "title", dcolinfo.getTitle());
				calledColumnsModel.setItemValue(row, "op","=");
			}
		}
		// The change event makes the table repaint the rebuilt rows, and the search pane is then
		// recreated around the refreshed model.
		calledColumnsTable.tableChanged(new TableModelEvent(calledColumnsModel));
		
		SearchablecolumnPane leftpane=this.createCalledSearchPane();
		// The divider position is saved before the component swap and restored afterwards, so the
		// user's split is kept.
		int divlocation=this.splitPane.getDividerLocation();
		this.splitPane.setLeftComponent(leftpane);
		this.splitPane.setDividerLocation(divlocation);
	}
	/**
	 * 	从已经存在的功能链中初始化显示
	 */
	void fillFromCallop()
	{
		this.titleField.setText(this.callop.title);
		this.callopIdField.setText(callop.callopid);
		loadCalledOpColumns();
		
		// The link column is set only when one was saved earlier; a new link leaves the combo at
		// its default.
		if(callop.linkcolname!=null&&callop.linkcolname.length()>0)
			this.linkColumnCombo.setValue(callop.linkcolname);
		this.wheresArea.setText(callop.wheres);
	}
	/**
	 * 	返回时的校验
	 */
	protected void onOk()
	{
		// The checks run in a fixed order, and callop fields are assigned as they pass, so a
		// failing later check leaves an earlier value, such as title, already written into callop.
		if(wheresArea.getText().trim().length()==0)
		{
			CMessageDialog.errorMessage(this, "警告", "必须输入调用功能的查询条件。");
			return;
		}
		this.callop.title=this.titleField.getText().trim();
		if(callop.title.length()==0)
		{
			CMessageDialog.errorMessage(this, "警告", "必须输入链接标题");
			return;
		}
		// The operation id itself is not validated here; it is copied exactly as the read-only
		// field shows it.
		this.callop.callopid=this.callopIdField.getText();
		this.callop.linkcolname=this.linkColumnCombo.getValue();
		if(this.callop.linkcolname==null||this.callop.linkcolname.length()==0)
		{
			CMessageDialog.errorMessage(this, "警告", "必须选择显示链接的列");
			return;
		}
		
		// Any pending cell edit is ended before the dialog closes.
		this.calledColumnsTable.stopEdit();//结束编辑
		
		callop.wheres=wheresArea.getText().trim();

		super.onOk();
		
	}
	/**
	 * 	从透视表列中选择关联的列名后,刷新右边的列表
	 */
	class ColumnSelectListener implements ItemListener
	{
		@SuppressWarnings("unchecked")
		public void itemStateChanged(ItemEvent e) {
			
			// The right table lists placeholder sources that fit the link column and is rebuilt on
			// every combo change.
			String colname=linkColumnCombo.getValue();
			
			srcColumnsModel.clearAll();
			
			for(PivotcolumnWrap pwrap:pivotModel.arearows)
			{
				int row=srcColumnsModel.getRowCount();
				srcColumnsModel.appendRow();
				srcColumnsModel.setItemValue(row, "srccolname",pwrap.columnname);
				srcColumnsModel.setItemValue(row, "title", pwrap.title);
				srcColumnsModel.setItemValue(row, "coltype",pwrap.coltype);
				
				// The break comes after the row is added, so for rows region, city, store with
				// city selected, the list holds region and city but not store.
				if(pwrap.columnname.equals(colname))
					break;
			}
			//为了方便起见，把查询条件参数也加入进去
			for(RptparamWrap param:rptParams)
			{
				int row=srcColumnsModel.getRowCount();
				srcColumnsModel.appendRow();
				srcColumnsModel.setItemValue(row, "srccolname", "查询条件."+param.paramname);
				srcColumnsModel.setItemValue(row, "title","查询条件."+param.paramname);
				srcColumnsModel.setItemValue(row, "coltype",param.paramtype);
			}
			//为了方便起见，把系统参数也加入进去
			String[] sysparams=RptsystemParam.systemparams;
			for(String param:sysparams)
			{
				// These names match the ${系统参数.name} pattern that CalloplinkAction replaces, and
				// the type is always varchar so that clicks insert them quoted.
				String pname="系统参数."+param;
				int row=srcColumnsModel.getRowCount();
				srcColumnsModel.appendRow();
				srcColumnsModel.setItemValue(row, "srccolname", pname);
				srcColumnsModel.setItemValue(row, "title",pname);
				srcColumnsModel.setItemValue(row, "coltype","varchar");
			}
			srcColumnsTable.tableChanged(new TableModelEvent(srcColumnsModel));
			
			// The pane is rebuilt around the refreshed model and swapped in with the divider
			// position kept.
			SearchablecolumnPane rightpane=CalloplinksetupDlg.this.createSrcSearchPane();
			int divlocation=CalloplinksetupDlg.this.splitPane.getDividerLocation();
			CalloplinksetupDlg.this.splitPane.setRightComponent(rightpane);
			CalloplinksetupDlg.this.splitPane.setDividerLocation(divlocation);
		}
	}
	
	class CalledColumnMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// A click that does not fall on a valid row, for example with nothing selected, is
			// ignored.
			int row=calledColumnsTable.getRow();
			if(row<0||row>=calledColumnsModel.getRowCount())
				return;
			
			String colstr=calledColumnsModel.getItemValue(row,"colname");
			
			// The value inserted is the qualified name from loadCalledOpColumns, such as
			// orders.id; it replaces any selected text or goes in at the caret.
			wheresArea.replaceSelection(colstr);
			wheresArea.requestFocus();
		}
	}
	
	class SrcColumnMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			int row=srcColumnsTable.getRow();
			if(row<0||row>=srcColumnsModel.getRowCount())
				return;
			
			String colname=srcColumnsModel.getItemValue(row,"srccolname");
			String coltype=srcColumnsModel.getItemValue(row, "coltype");
			// Placeholders are wrapped by type so that the condition stays valid SQL after
			// expansion; other types are inserted bare.
			String colstr="${"+colname+"}";
			if(coltype.equals("varchar"))
			{
				colstr="'"+colstr+"'";
			}else if(coltype.equals("date"))
			{
				// Date values are expected as yyyy-mm-dd text; a column bizdate becomes
				// to_date('${bizdate} 00:00:00','yyyy-mm-dd hh24:mi:ss').
				colstr="to_date('"+colstr+" 00:00:00','yyyy-mm-dd hh24:mi:ss')";				
			}
			wheresArea.replaceSelection(colstr);
			wheresArea.requestFocus();
		}
	}
	
	private SearchablecolumnPane createSrcSearchPane()
	{
		HashMap<String,String> leftkeys=new HashMap<String,String>();
		leftkeys.put("srccolname", "srccolname");
		HashMap<String,String> leftcols=new HashMap<String,String>();
		leftcols.put("srccolname","srccolname");
		leftcols.put("title","title");
		// Searching is keyed on srccolname and filters by both name and title.
		SearchablecolumnPane leftpane=new SearchablecolumnPane("tablerpt",
						CalloplinksetupDlg.this.srcColumnsTable,
						CalloplinksetupDlg.this.srcColumnsModel, 
						leftkeys,leftcols,null);
		return leftpane;
	}
	
	private Component createSrcColumnsPane()
	{
		Vector<DBColumnDisplayInfo> colinfos=new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo ncolinfo=null;
		ncolinfo=new DBColumnDisplayInfo("srccolname","varchar","报表列名");
		ncolinfo.setTablecolumnwidth(200);
		colinfos.add(ncolinfo);

		ncolinfo=new DBColumnDisplayInfo("title","varchar","报表列中文");
		colinfos.add(ncolinfo);
		
		ncolinfo=new DBColumnDisplayInfo("coltype","varchar","列类型");
		colinfos.add(ncolinfo);
		
		// The model stays empty until a link column is chosen in the combo.
		srcColumnsModel=new DBTableModel(colinfos);
		Sumdbmodel sdb=new Sumdbmodel(srcColumnsModel);

		this.srcColumnsTable=new CEditableTable(sdb);
		
		srcColumnsTable.setReadonly(true);
		srcColumnsTable.addMouseListener(new SrcColumnMouseListener());
		
		return createSrcSearchPane();
	}
	
}
