/*
 * Builds a select statement from tables and columns the user sets up in two tabs, and shows it in
 * an editable text area on the right. The datasource combo, the table-relation pane and the
 * return-column pane all share one Logictablewrap: the relation pane works on its dbtables, and
 * the column pane is re-bound each time its tab is selected. The generate button runs genSql,
 * which assembles the from, join, select, condition and group-by parts from that shared table and
 * the column pane's two models. It then hands the trimmed text to the registered SqlhelpcbIF, if
 * one is set.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Category;

/**
 * 
 * select sql帮助生成程序
 * 生成sql后通过setSqlhelpcb设置的回调函数通知调用者
 *
 */
public class SelectsqlhelperFrm extends COpframe{
    Category logger=Category.getInstance(SelectsqlhelperFrm.class); 
	private CComboBox datasourceCombo;
	private JSplitPane splitPane;
	private JTabbedPane tabbedPane;
	/**
	 * Loaded once in createTopPanel; its datasources list supplies the combo items in order and
	 * turns the chosen name back into a Datasourcewrap.
	 */
	private GlobaldatasourcesWrap globalDatasources;
	private Logictablesqlsetuppane logicTableSetupPane;
	
	// 创建一个逻辑表
	Logictablewrap logicTable=null;
	private RptcolumnsqlPane columnSqlPane;
	private JTextArea sqlTextArea;	// 用来保存文本的区域
	
	// 生成sql后的回调
	SqlhelpcbIF callback=null;
	
	public SelectsqlhelperFrm() {
		super("select sql语句辅助输入");
		// logicTable must exist before initLayout, since both tab panes are constructed around
		// this same instance.
		logicTable=new Logictablewrap();
		initLayout();
	}
	void initLayout(){
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // The top panel must be built first: it creates datasourceCombo, whose selected item
        // createLogicTablePanel reads when the split pane builds the tabs.
        contentPane.add(createTopPanel(),BorderLayout.NORTH);
        contentPane.add(createSplitPane(),BorderLayout.CENTER);

	}
	JPanel createTopPanel(){
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.add(new JLabel("数据源"));
		globalDatasources=GlobaldatasourcesWrap.query();
		// One combo entry per datasource, using its dsname; with no datasources the array and the
		// combo are empty.
		String []datasourcearray=new String[globalDatasources.datasources.size()];
		for(int i=0;i< globalDatasources.datasources.size();i++)
			datasourcearray[i]= globalDatasources.datasources.get(i).dsname;
		datasourceCombo=new CComboBox(datasourcearray);
		panel.add(datasourceCombo);
		datasourceCombo.addItemListener(new DatasourceChangeListener());
		panel.add(new JButton(new AbstractAction("清空") {
			public void actionPerformed(ActionEvent e) {
				clearAll();
				// After clearing, switch back to the first tab, where tables are defined.
				tabbedPane.setSelectedIndex(0); 
			}

		}));

		return panel;
	}
	JSplitPane createSplitPane(){	
		splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		tabbedPane=createTabbedPane();
		splitPane.setLeftComponent(tabbedPane);
		splitPane.setRightComponent(createSqlPanel());
		// Places the divider 1000 pixels from the left, so the tabs take that width and the SQL
		// area gets the rest.
		splitPane.setDividerLocation(1000);
		return splitPane;
	}
	/**
	 * 下面的用于输入sql的panel
	 */
	private Component createSqlPanel() {
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel buttonpanel=new JPanel();
		panel.add(buttonpanel,BorderLayout.NORTH);
		buttonpanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		Action action=null;
		buttonpanel.add(new JButton(new AbstractAction("生成sql") {
			public void actionPerformed(ActionEvent e) {
				genSql();
			      // genSql has no return value, so on its error paths the text area keeps its
			      // previous contents and the callback still receives them, trimmed.
			      if(callback!=null) 
			    	  callback.onGened(sqlTextArea.getText().trim()); 
			}

		}));
		buttonpanel.add(new JButton(new AbstractAction("复制到剪贴板") {
			public void actionPerformed(ActionEvent e) {
				copyTosysboard();
			}

		}));
		sqlTextArea=new JTextArea();
		sqlTextArea.setWrapStyleWord(true);
		panel.add(new JScrollPane(sqlTextArea),BorderLayout.CENTER);
		return panel;
	}
	
	private Component createColumnPanel() {
		// Receives the same logicTable instance as the relation pane.
		columnSqlPane=new RptcolumnsqlPane(logicTable);
		return columnSqlPane;
	}
	JTabbedPane createTabbedPane(){
		tabbedPane=new JTabbedPane();
        tabbedPane.add("定义表关联",createLogicTablePanel());
        tabbedPane.add("定义返回列",createColumnPanel());
		
        tabbedPane.addChangeListener(new TabChangeListener()); 
        return tabbedPane;
	}

	private Component createLogicTablePanel() {
    	// 这里要取出一个数据源
    	Datasourcewrap datasource= globalDatasources.getDatasource((String)datasourceCombo.getSelectedItem());
		// Each call makes a new pane bound to the currently selected datasource and the shared
		// logicTable, and overwrites the logicTableSetupPane field.
		logicTableSetupPane=new Logictablesqlsetuppane(datasource,logicTable);
		return logicTableSetupPane;
	}
	/**
	 * Rebuilds the relation pane for the newly selected datasource and swaps it into tab 0;
	 * logicTable itself is not cleared here, so tables already defined stay in it.
	 */
	class DatasourceChangeListener implements ItemListener{

		public void itemStateChanged(ItemEvent e) {
			createLogicTablePanel();
			tabbedPane.setComponentAt(0, logicTableSetupPane);
		}
		
	}
	/**
	 * Fills the text area with a select statement built from logicTable and the column pane's two
	 * models. It shows an error and leaves the text unchanged when no table is defined, or when a
	 * table after the first has no foreign-key columns. Tables are comma-joined in the from clause
	 * in list order, and each foreign-key pair becomes a srccol=targetcol join condition, joined
	 * by and.
	 */
	protected void genSql() {
		if(logicTable.dbtables.size()==0){
			CMessageDialog.errorMessage(this, "错误","请先定义表");
			return;
		}
		StringBuffer sb_selectcauses=new StringBuffer();
		StringBuffer sb_fromcauses=new StringBuffer();
		StringBuffer sb_wherecauses=new StringBuffer();
		StringBuffer sb_groupby=new StringBuffer();
		
		DBTableModel dbmodel=columnSqlPane.getDbmodel();
		for(int i=0;i<logicTable.dbtables.size();i++){
			Dbtablewrap dbtable= logicTable.dbtables.get(i);
			if(sb_fromcauses.length() >0)
				sb_fromcauses.append(",");
			sb_fromcauses.append(dbtable.tablename);
			// The first table is the root; each later one needs at least one foreign-key column
			// linking it to its parent, otherwise generation stops with no SQL produced.
			if(i>0 && dbtable.foreigncols.size()==0) {
				CMessageDialog.errorMessage(this, "错误","请先表和上级表的外键关系:"+dbtable.tablename);
				return;
			}
			for(Columnassignwrap e:dbtable.foreigncols){
				if(sb_wherecauses.length()>0)
					sb_wherecauses.append("\nand ");
				String srccolname=e.srccolname;
				// 判断这个字段名中是否有${}，如果有，那么对它进行截取
				int p=srccolname.indexOf("${");
				// Example: a source column "${A.id}" becomes "A.id", the text between "${" and the
				// last "}", giving "A.id=B.aid" for target "B.aid".
				if(p>=0)
					srccolname=srccolname.substring(p+2,srccolname.lastIndexOf("}")) ;
				sb_wherecauses.append(srccolname).append("=").append(e.targetcolname);
			}
		}
		// 取出columnSqlPane中的dbmodel，构建sql
		boolean has_group_function_column=false;
		if(dbmodel.getRowCount()==0)  // 如果columnname是0行，那么默认一个*
			sb_selectcauses.append("*");
		else
			for(int i=0;i<dbmodel.getRowCount();i++){
				// Each row is one returned column; sumflag "1" wraps it in sum() and marks the
				// query as aggregated.
				String colname=dbmodel.getItemValue(i,"colname");
				boolean sumchecked=dbmodel.getItemValue(i, "sumflag").equals("1")?true:false;
				String aliasname=dbmodel.getItemValue(i, "aliasname").trim();
				if(sumchecked) has_group_function_column=true;
				if(sb_selectcauses.length()>0)
					sb_selectcauses.append(",\n");
				if(sumchecked)
					sb_selectcauses.append("sum(").append(colname).append(")");
				else 	sb_selectcauses.append(colname);
				// 有时候是group功能，但是未取别名，这里取出一个别名
				if(sumchecked && aliasname.length()==0){
					// Example: a summed "t.amount" with no alias becomes "sum(t.amount) amount",
					// taking the text after the last dot as its alias.
					String fieldname_noowner=colname;
					int p=fieldname_noowner.lastIndexOf(".");
					if(p>=0) fieldname_noowner=fieldname_noowner.substring(p+1);
					sb_selectcauses.append(" ").append(fieldname_noowner);
				}
				
				// A given alias follows the column, so a summed column with an alias gets only
				// that alias.
				if(aliasname.length()>0)
					sb_selectcauses.append(" ").append(aliasname);
				
				// 这里要构建group by字段名
				if(!sumchecked){
					// Each non-summed column goes into group by, in select order; the clause is
					// only emitted when some column is summed.
					if(sb_groupby.length()>0) sb_groupby.append(",\n");
					sb_groupby.append(colname);
				}
			}
		// 这里要组合where条件语句
		StringBuffer sb_condcauses=new StringBuffer();
		DBTableModel condmodel=columnSqlPane.getWheresDbmodel();
		// Each condition row becomes column, operator and value, with the value formatted by the
		// column type looked up in logicTable. For example, varchar t.name with = and x gives
		// t.name = 'x'; a date value v gives to_date('v','yyyy-mm-dd'); any other type appends v
		// unquoted.
		for(int i=0;i<condmodel.getRowCount();i++){
			String fieldname=condmodel.getItemValue(i,"colname");
			String opvalue=condmodel.getItemValue(i,"opvalue");
			String value=condmodel.getItemValue(i,"value");
			// 这里要做一个特殊处理，根据字段名，从逻辑表中检索出字段类型
			String fieldtype= logicTable.getColumntype(fieldname);
			if(sb_condcauses.length()>0) 
				sb_condcauses.append("\nand ");
			sb_condcauses.append(fieldname).append(" ").append(opvalue).append(" ");
			// 根据字段类型做appen
			if(fieldtype.equals("varchar"))
				sb_condcauses.append("'").append(value).append("'");
			else if(fieldtype.equals("date"))
				sb_condcauses.append("to_date('").append(value).append("','yyyy-mm-dd')");
			else sb_condcauses.append(value);
		}		
		StringBuffer sql=new StringBuffer();
		sql.append("select\n");
		sql.append(sb_selectcauses.toString());
		sql.append("\nfrom ").append(sb_fromcauses);
		boolean has_where=false;
		// Join conditions open the where clause; user conditions are then appended with and, or
		// open the clause themselves when there are no joins.
		if(sb_wherecauses.length()>0) {
			sql.append("\nwhere ").append(sb_wherecauses.toString());
			has_where=true;
		}
		// 下面要判断一下，where条件列表中是否有候创建条件,我们直接将sb_condcauses合并到之前的where语句中
		if(sb_condcauses.length()>0){
			if(has_where)
				sql.append("\nand ").append(sb_condcauses.toString());
			else sql.append("\nwhere ").append(sb_condcauses.toString());			
		}
		// group by is added only when at least one column is summed and at least one is not.
		if(has_group_function_column && sb_groupby.length()>0) 
			sql.append("\ngroup by ").append(sb_groupby.toString());
		sqlTextArea.setText(sql.toString());
	}
	protected void copyTosysboard() {
		// Copies the full, untrimmed text-area contents to the system clipboard, with no owner to
		// notify when the contents are replaced.
		Clipboard sysboard=Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection cpast =  new StringSelection(sqlTextArea.getText());
        sysboard.setContents(cpast,  null);		
	}
	
	class TabChangeListener implements ChangeListener{
		/**
		 * Re-runs bind on the column pane each time the second tab is selected; selecting the
		 * first tab does nothing.
		 */
		public void stateChanged(ChangeEvent e) {
            // Tap on Column Pane
            if (tabbedPane.getSelectedIndex() == 1) {
            	 columnSqlPane.bind();
            }

        }		
	}
	private void clearAll(){
		// Empties the shared table list first, then each pane's own contents and the SQL text.
		logicTable.dbtables.clear();
		logicTableSetupPane.clear();
		columnSqlPane.clear();
		sqlTextArea.setText("");
		
	}
	public SqlhelpcbIF getSqlhelpcb() {
		return callback;
	}
	/**
	 * Replaces any earlier callback; null means the generate button notifies no one.
	 */
	public void setSqlhelpcb(SqlhelpcbIF sqlhelpcb) {
		this.callback = sqlhelpcb;
	}
	public static void main(String[] args) {
		// Sets debug mode and the debug database connection parameters in DefaultNPParam before
		// constructing the frame, whose constructor queries the datasource list.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.248";
		DefaultNPParam.debugdbusrname="demo_user";
		DefaultNPParam.debugdbpasswd="<password>";
		DefaultNPParam.prodcontext="npserver";
		SelectsqlhelperFrm frm=new SelectsqlhelperFrm();
		frm.pack();
		frm.setVisible(true);
	}

}
