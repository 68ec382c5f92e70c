/*
 * A Swing panel that edits one report query: its name, enabled flag, data source, append flag, SQL
 * text, and how query return columns map onto the data model's result columns. bind copies a
 * DatabridgerptdatamodelWrap and RptselectWrap into the widgets and three tables, and onconfirm
 * writes the edited values back into the same RptselectWrap. Clicking a parameter inserts a ${...}
 * placeholder into the SQL. The generate button reads column names from an empty run of the SQL,
 * then matches them to result columns. Dragging a return column onto a result row sets one
 * mapping. The constructor builds every widget, and bind must run before onconfirm or any button,
 * since those use the fields bind sets.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.LargeselectHelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.Databridgerptexector;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

/**
 * 查询取数pane
 */
public class RptselectSetuppane extends JPanel
{
    /**
     * Used only to log the exception caught in generateReturnColumns.
     */
    Category logger = Category.getInstance(RptselectSetuppane.class);
    private CPlainTextField nameField;
    /**
     * Set by bind and read by generateReturnColumns to build the test SQL.
     */
    DatabridgerptdatamodelWrap datamodelWrap;
    /**
     * Set by bind and edited in place: onconfirm rewrites its fields and colassigns, and
     * generateReturnColumns replaces selectreturncols and datasourcename.
     */
    RptselectWrap selectWrap;
    private JCheckBox appendCheck;
    private JSplitPane mainSplit;
    private JTextArea sqlArea;
    private DBTableModel paramModel;
    private CEditableTable paramTable;
    private JSplitPane leftSplit;
    private CComboBox datasourceCombo;
    private JSplitPane rightSplit;
    private DBTableModel assignModel;
    private CEditableTable assignTable;
    private DBTableModel selectReturnModel;
    private CEditableTable selectReturnTable;
    /**
     * Set by bind; the move and delete buttons pass it, with its parent cast to Selectmenunode, to
     * setupIf.
     */
    Selectnode selectNode;
    RptsetupIF setupIf;
    /**
     * Queried once while the top panel is built and used only to fill the data source combo;
     * generateReturnColumns runs its own query.
     */
    private GlobaldatasourcesWrap dataSourcesWrap;
    private JCheckBox useCheck;

    public RptselectSetuppane()
    {
        buildUi();
    }

    /**
     * Order matters: the query panel creates nameField, useCheck, datasourceCombo and appendCheck.
     * The two panes create the tables. setupDragDrop comes last because it configures
     * selectReturnTable and assignTable, which exist only after buildRightPane.
     */
    void buildUi()
    {
        setLayout(new BorderLayout());
        add(buildQueryPanel(),BorderLayout.NORTH);


        mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        add(mainSplit,BorderLayout.CENTER);

        mainSplit.setLeftComponent(buildLeftPane());
        mainSplit.setRightComponent(buildRightPane());
        // In a vertical split the left component is the top one, so the SQL and parameter area
        // sits above the mapping tables, 300 pixels high.
        mainSplit.setDividerLocation(300);

        setupDragDrop();
    }

    /**
     * Builds the top half: the SQL editor with its three buttons on the left, and the searchable
     * parameter list on the right.
     */
    JSplitPane buildLeftPane()
    {

        leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        //左边sql区域
        JPanel queryareaPanel = new JPanel();
        leftSplit.setLeftComponent(queryareaPanel);
        queryareaPanel.setLayout(new BorderLayout());

        sqlArea = new JTextArea();
        sqlArea.setWrapStyleWord(true);
        queryareaPanel.add(new JScrollPane(sqlArea),BorderLayout.CENTER);
        JPanel buttonpanel;
        queryareaPanel.add((buttonpanel = new JPanel()),BorderLayout.SOUTH);
        buttonpanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        AbstractAction sqlhelpaction=new AbstractAction("SQL帮助")
        {
            public void actionPerformed(ActionEvent e)
            {
                // A null frame is treated as lacking permission for operation "91". Otherwise the
                // frame is cast to SelectsqlhelperFrm, and the callback inserts whatever SQL it
                // produces at the caret.
                COpframe opframe = (new OpRunHepler()).runOp("91", false);
                if(opframe==null)
                {
                    CMessageDialog.errorMessage((Frame) null, "错误", "无权运行功能91");
                    return;
                }
                SelectsqlhelperFrm selectsqlhelperFrm=(SelectsqlhelperFrm) opframe;
                selectsqlhelperFrm.setSqlhelpcb(new SqlHelpCallback());
            }
        };
        buttonpanel.add(new JButton(sqlhelpaction));
        AbstractAction generateparamAction=new AbstractAction("生成查询返回列")
        {
            public void actionPerformed(ActionEvent e)
            {
                 // generateReturnColumns must run first, because autoFillselectreturn reads
                 // selectReturnModel, which that call refreshes. The autofill runs even when
                 // generation fails or is skipped.
                 generateReturnColumns();
                 autoFillselectreturn();
            }
        };
        buttonpanel.add(new JButton(generateparamAction));

        AbstractAction generagedeodeaction=new AbstractAction("系统选项decode")
        {
            public void actionPerformed(ActionEvent e)
            {
                insertDecodedDdl();
            }
        };
        buttonpanel.add(new JButton(generagedeodeaction));

        // paramname holds the exact text placed inside ${...} when a row is clicked, and paramtype
        // decides whether a date conversion wraps it.
        Vector columns = new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("paramname","varchar","参数名");
        col.setTablecolumnwidth(150);
        columns.add(col);

        col = new DBColumnDisplayInfo("cnname","varchar","中文列名");
        col.setTablecolumnwidth(150);
        columns.add(col);


        col = new DBColumnDisplayInfo("paramtype","varchar","类型");
        col.setTablecolumnwidth(150);
        columns.add(col);
        paramModel = new DBTableModel(columns);
        paramTable = new CEditableTable(new Sumdbmodel(paramModel));
        // Read-only because a click inserts the parameter into the SQL instead of editing the
        // cell.
        paramTable.setReadonly(true);
        paramTable.addMouseListener(new ParamInsertMouseListener());
        Tableutils.removeTablehotkey(paramTable);

        // This searchable pane wraps the still-empty model; bind builds a new one after filling
        // paramModel.
        HashMap searchmap = new HashMap();
        searchmap.put("paramname","paramname");
        HashMap showmap = new HashMap();
        showmap.put("paramname", "paramname");
        showmap.put("cnname", "cnname");
        SearchablecolumnPane searchablecolumnPane = new SearchablecolumnPane(
                "rptparam",
                paramTable,
                paramModel, searchmap, showmap, null);


        leftSplit.setRightComponent(searchablecolumnPane);


        return leftSplit;
    }


    /**
     * Fills the parameter list in three groups, in this order: report parameters, system
     * parameters, then data model columns. It then rebuilds one result row per model column and
     * lists the saved return columns. Last, it reapplies saved assignments by target column name.
     * An assignment whose target column is no longer in the model finds no row, so it is not
     * shown, and the next onconfirm rebuilds colassigns from rows only.
     */
    public void bind(DatabridgerptdatamodelWrap dpwrap, RptselectWrap rptselect, Selectnode rptselectnode,RptsetupIF rptsetupif) {
        this.datamodelWrap = dpwrap;
        this.selectWrap = rptselect;
        this.selectNode = rptselectnode;
        this.setupIf = rptsetupif;
        nameField.setText(rptselect.selectname);
        appendCheck.setSelected(rptselect.append);
        datasourceCombo.setSelectedItem(rptselect.datasourcename);
        sqlArea.setText(rptselect.selectsql);
        useCheck.setSelected(rptselect.useflag);

        //填充左边的params
        paramModel.clearAll();
        // A report parameter named abc becomes paramname "条件.abc" with cnname "abc", so a click
        // inserts ${条件.abc}.
        for (RptparamWrap rptparamWrap : dpwrap.params) {
            int row = paramModel.getRowCount();
            paramModel.appendRow();
            paramModel.setItemValue(row, "paramname", "条件." + rptparamWrap.paramname);
            paramModel.setItemValue(row, "cnname", rptparamWrap.paramname);
            paramModel.setItemValue(row, "paramtype", rptparamWrap.paramtype);
        }

        for (String rptsysparam : RptsystemParam.systemparams) {
            int row = paramModel.getRowCount();
            paramModel.appendRow();
            paramModel.setItemValue(row, "paramname", "系统." + rptsysparam);
            paramModel.setItemValue(row, "cnname", rptsysparam);
            // Only "系统时间" is typed date, so only it gets the to_date wrapper on insert; every
            // other system parameter is typed number.
            if (rptsysparam.equals("系统时间")) {
                paramModel.setItemValue(row, "paramtype", "date");
            } else {
                paramModel.setItemValue(row, "paramtype", "number");
            }

        }


        // Model columns are added with their bare names, so a click inserts ${colname} with no
        // prefix.
        for (DBColumnInfo colinfo : dpwrap.columns) {
            int row = paramModel.getRowCount();
            paramModel.appendRow();
            paramModel.setItemValue(row, "paramname", colinfo.getColumnname());
            paramModel.setItemValue(row, "cnname", colinfo.getCnname());
            paramModel.setItemValue(row, "paramtype", colinfo.getColtype());
        }

        HashMap searchmap = new HashMap();
        searchmap.put("paramname", "paramname");
        HashMap showmap = new HashMap();
        showmap.put("paramname", "paramname");
        showmap.put("cnname", "cnname");
        // Rebuilt over the now-filled model and swapped in, replacing the empty pane from
        // buildLeftPane.
        SearchablecolumnPane searchablecolumnPane = new SearchablecolumnPane(
                "rptparam",
                paramTable,
                paramModel, searchmap, showmap, null);
        leftSplit.setRightComponent(searchablecolumnPane);
        leftSplit.setDividerLocation(600);

        //组织结果列的数据
        assignModel.clearAll();
        for (DBColumnInfo coinfo:dpwrap.columns)
        {
            // assignmethod, selectcolname and relatecol start empty here; the saved assignments
            // below fill them.
            int row=assignModel.getRowCount();
            assignModel.appendRow();
            assignModel.setItemValue(row,"colname",coinfo.getColumnname());
            assignModel.setItemValue(row, "cnname", coinfo.getCnname());
        }
        //组织查询返回列的数据
        selectReturnModel.clearAll();
        for (String rtnname:rptselect.selectreturncols)
        {
            int row=selectReturnModel.getRowCount();
            selectReturnModel.appendRow();
            selectReturnModel.setItemValue(row,"selectcolname",rtnname);
        }
        // Tells the table that the whole model changed, so the new rows are drawn.
        selectReturnTable.tableChanged(new TableModelEvent(selectReturnModel));

        searchmap=new HashMap();
        searchmap.put("selectcolname", "selectcolname");

        searchablecolumnPane =new SearchablecolumnPane(
                "selectreutrn",
                selectReturnTable,
                selectReturnModel,searchmap,searchmap,null);
        // The divider position is saved before the right component is replaced and restored
        // afterwards, so the user's split stays where it was.
        int lastdivider=rightSplit.getDividerLocation();
        rightSplit.setRightComponent(searchablecolumnPane);
        rightSplit.setDividerLocation(lastdivider);

        //加载赋值信息
        for (Columnassignwrap assignwrap:rptselect.colassigns)
        {
            // searchColumnvalue gives a negative index when no row has that colname, and such
            // assignments are skipped.
            int index=assignModel.searchColumnvalue("colname",assignwrap.targetcolname);
            if(index>=0)
            {
                assignModel.setItemValue(index,"assignmethod",assignwrap.assignmethod);
                assignModel.setItemValue(index,"selectcolname",assignwrap.srccolname);
                // Stored as "1"/"0" to match the checkbox column; onconfirm turns it back into a
                // boolean with equals("1").
                assignModel.setItemValue(index,"relatecol",assignwrap.relatecol?"1":"0");
            }
        }
        assignTable.tableChanged(new TableModelEvent(assignModel));
    }

    /**
     * Builds the top row of controls. The data source names are read once here, so a data source
     * added later does not appear until a new panel is built.
     */
    JPanel buildQueryPanel()
    {
        JPanel panel;
        (panel = new JPanel()).setLayout(new FlowLayout(FlowLayout.TRAILING));
        panel.add(new JLabel("查询名称"));
        nameField = new CPlainTextField();
        nameField.setPreferredSize(new Dimension(200, 27));
        panel.add(nameField);

        useCheck=new JCheckBox("启用");
        panel.add(useCheck);


        panel.add(new JLabel("数据源"));

        dataSourcesWrap=GlobaldatasourcesWrap.query();
        // One combo entry per data source, in list order, showing its dsname.
        String []datasources=new String[dataSourcesWrap.datasources.size()];
        for(int i=0;i<dataSourcesWrap.datasources.size();i++)
        {
            datasources[i]=dataSourcesWrap.datasources.get(i).dsname;
        }
        datasourceCombo=new CComboBox(datasources);
        panel.add(datasourceCombo);
        datasourceCombo.setPreferredSize(new Dimension(150, 27));
        appendCheck = new JCheckBox("查询结果新增");
        panel.add(appendCheck);
        AbstractAction moveupAction=new AbstractAction("查询上移")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // All three actions pass selectNode and its parent to setupIf, which
                        // reorders or removes the query; they fail if bind has not run.
                        setupIf.moveUpRptSelect((Selectmenunode) selectNode.getParent(), selectNode);
                    }
                };
        panel.add(new JButton(moveupAction));
        AbstractAction movedownAction=new AbstractAction("查询下移")
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setupIf.moveDownRptSelect((Selectmenunode) selectNode.getParent(), selectNode);
                    }
                };
        panel.add(new JButton(movedownAction));

        panel.add(Box.createHorizontalStrut(30));
        AbstractAction deletequeryAcion=new AbstractAction("删除查询")
                 {
                     public void actionPerformed(ActionEvent e)
                     {
                         setupIf.deleteRptSelect((Selectmenunode) selectNode.getParent(), selectNode);
                     }
                 };
        panel.add(new JButton(deletequeryAcion));
        return panel;
    }

    //点击确定按钮时,将描述信息写入wrap
    public int onconfirm()
    {
        // Name and SQL are trimmed. getSelectedItem returns null when the combo has no selection,
        // and that null is stored as the data source name.
        selectWrap.selectname = nameField.getText().trim();
        selectWrap.append = appendCheck.isSelected();
        selectWrap.datasourcename = (String)datasourceCombo.getSelectedItem();
        selectWrap.selectsql = sqlArea.getText().trim();
        selectWrap.useflag=useCheck.isSelected();
        //将赋值的信息写入wrap
        assignTable.stopEdit();
        // colassigns is rebuilt from scratch, and only rows with a non-blank selectcolname produce
        // an entry. For example, a row with colname "amt", selectcolname " ${AMT} " and an empty
        // method yields srccolname "${AMT}", targetcolname "amt" and method "=". The method always
        // returns 0.
        selectWrap.colassigns.clear();
        for (int i=0;i<assignModel.getRowCount();i++)
        {
            // getItemValue is trimmed directly, so a cell value must not be null.
            String selectcol=assignModel.getItemValue(i,"selectcolname").trim();
            if(selectcol.length()==0)
            {
                continue;
            }
            String assignmethod=assignModel.getItemValue(i,"assignmethod");
            if(assignmethod.length()==0)
                assignmethod="=";

            String targetcolname=assignModel.getItemValue(i,"colname");
            Columnassignwrap columnassignwrap=new Columnassignwrap();
            selectWrap.colassigns.add(columnassignwrap);
            columnassignwrap.srccolname=selectcol;
            columnassignwrap.targetcolname=targetcolname;
            columnassignwrap.assignmethod=assignmethod;
            columnassignwrap.relatecol=assignModel.getItemValue(i,"relatecol").equals("1");
        }
        return 0;
    }


    /**
     * 鼠标点击,将参数插入sql
     */
    class ParamInsertMouseListener extends MouseAdapter {
        /**
         * Any click count counts, so a single click inserts. The row comes from the table's
         * current row; a negative value means no row and nothing is inserted.
         */
        public void mouseClicked(MouseEvent e)
        {
            if(e.getClickCount()>0)
            {
                int row=paramTable.getRow();
                if(row<0)
                {
                    return;
                }

                String paramname=paramModel.getItemValue(row,"paramname");
                String paramStr;
                if(paramModel.getItemValue(row,"paramtype").equals("date"))
                {
                    // A date parameter such as 条件.d becomes to_date(${条件.d}||'
                    // 00:00:00','yyyy-mm-dd hh24:mi:ss'), which appends midnight to the date text
                    // before conversion.
                    paramStr="to_date(${"+paramname+"}||' 00:00:00','yyyy-mm-dd hh24:mi:ss')";
                }
                else
                {
                    paramStr="${"+paramname+"}";
                }
                // Replaces any selected SQL text, or inserts at the caret when nothing is
                // selected. Focus returns to the editor so typing continues there.
                sqlArea.replaceSelection(paramStr);
                sqlArea.requestFocus();
            }
        }
    }



    /**
     * Builds the bottom half: the mapping table on the left and the return column list on the
     * right, with the divider at 500 pixels.
     */
    JSplitPane buildRightPane()
    {

        rightSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        rightSplit.setLeftComponent(buildAssignPanel());
        rightSplit.setRightComponent(buildSelectReturnPanel());
        rightSplit.setDividerLocation(500);
        return rightSplit;

    }

    /**
     * 赋值panel
     * @return
     */
    JComponent buildAssignPanel()
    {
        // Only assignmethod, selectcolname and relatecol can be edited, because colname and cnname
        // are read-only. The method combo offers "=" alone.
        Vector cols=new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("colname", "varchar", "结果列名");
        col.setTablecolumnwidth(150);
        col.setReadonly(true);
        cols.add(col);

        col=new DBColumnDisplayInfo("assignmethod", "varchar", "赋值方法");

        col.setEditcomptype("combobox");
        col.addComboxBoxItem("=","=");
        cols.add(col);

        col=new DBColumnDisplayInfo("selectcolname", "varchar", "查询返回列");
        col.setTablecolumnwidth(150);
        cols.add(col);

        col=new DBColumnDisplayInfo("relatecol", "varchar", "关联列");
        col.setEditcomptype("checkbox");
        cols.add(col);
        col = new DBColumnDisplayInfo("cnname", "varchar", "中文列名");
        col.setTablecolumnwidth(150);
        col.setReadonly(true);
        cols.add(col);
        assignModel = new DBTableModel(cols);
        assignTable = new CEditableTable(new Sumdbmodel(assignModel));
        Tableutils.removeTablehotkey(assignTable);

        JScrollPane jScrollPane = new JScrollPane(assignTable);
        JPanel wrappanel=new JPanel();
        wrappanel.setLayout(new BorderLayout());
        wrappanel.add(jScrollPane,BorderLayout.CENTER);
        JPanel hintpanel=new JPanel();
        wrappanel.add(hintpanel,BorderLayout.NORTH);
        hintpanel.setLayout((new FlowLayout(FlowLayout.TRAILING)));
        hintpanel.add(new JLabel("将右边查询返回列拖拽到下面的结果列"));
        return wrappanel;

    }



    /**
     * 自动填充选择什么查询返回列
     */
    protected void autoFillselectreturn()
    {
        assignTable.stopEdit();
        //找出所有的参数格式的查询返回列
        HashMap paramcols=new HashMap();
        for(int i=0;i<assignModel.getRowCount();i++)
        {
            // When two rows held the same value, the later row index wins, so only that row can
            // have it restored.
            paramcols.put(assignModel.getItemValue(i,"selectcolname").toLowerCase(),i);
        }

        //清空所有的查询返回列选择
        for(int i=0;i<assignModel.getRowCount();i++)
        {
            assignModel.setItemValue(i,"selectcolname","");
        }
        HashMap assigncols=new HashMap();
        for(int i=0;i<assignModel.getRowCount();i++)
        {
            assigncols.put(assignModel.getItemValue(i,"colname").toLowerCase(),i);
        }
        for(int i=0;i<selectReturnModel.getRowCount();i++)
        {
            String colname=selectReturnModel.getItemValue(i,"selectcolname");
            Integer index=(Integer)assigncols.get(colname.toLowerCase());
            if(index!=null)
            {
                //根据列名找到赋值列
                assignModel.setItemValue(index.intValue(),"assignmethod","=");
                assignModel.setItemValue(index.intValue(),"selectcolname","${"+colname+"}");
            }
            else
            {
                //找到参数格式配置的赋值列
                Integer paramindex=(Integer)paramcols.get("${"+colname.toLowerCase()+"}");
                if(paramindex!=null)
                {
                    assignModel.setItemValue(paramindex.intValue(),"selectcolname","${"+colname+"}");
                }
            }
        }
        assignTable.tableChanged(new TableModelEvent(assignModel));


    }

    /**
     * Builds a single-column, read-only list of query return columns; it serves as the drag
     * source.
     */
    JComponent buildSelectReturnPanel()
    {

        Vector cols=new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("selectcolname", "varchar", "查询返回列名");
        col.setTablecolumnwidth(150);
        cols.add(col);
        selectReturnModel = new DBTableModel(cols);
        selectReturnTable = new CEditableTable(new Sumdbmodel(selectReturnModel));
        selectReturnTable.setReadonly(true);
        Tableutils.removeTablehotkey(selectReturnTable);



        return new JScrollPane(selectReturnTable);

    }



    /**
     * For a local data source, the SQL is run against that source's connection pool with no rows,
     * and the result's column names become the return list. Both lists are cleared only after the
     * query succeeds, so on an error the old return list and selectreturncols stay unchanged.
     */
    void generateReturnColumns()
    {
        //判断数据源是远程还是本地
        String sourcename=(String)datasourceCombo.getSelectedItem();
        GlobaldatasourcesWrap w=GlobaldatasourcesWrap.query();
        Datasourcewrap datasourcewrap=w.getDatasource(sourcename);
        // Return columns are generated only for a known data source whose localremote is 0. For
        // any other case nothing changes here, and the caller still runs autoFillselectreturn on the
        // existing return list.
        if(datasourcewrap!=null&&datasourcewrap.localremote==0)
        {
            String selectsql=sqlArea.getText().trim();
            try
            {
                String testsql= Databridgerptexector.buildTestsql(datamodelWrap,selectsql);
                // Wrapping the test SQL in "where 1=2" returns no rows, while the result still
                // carries the column metadata read below.
                String tsql="select * from ("+testsql+") where 1=2";
                // This writes the data source into the wrap before onconfirm does.
                selectWrap.datasourcename=(String)datasourceCombo.getSelectedItem();
                LargeselectHelper helper=new LargeselectHelper();
                // A blank Datasourcewrap is the fallback when the name is not found in w, in which
                // case its connectpoolname is whatever a new Datasourcewrap holds.
                Datasourcewrap srcwrap=new Datasourcewrap();
                if(w!=null)
                {
                    Datasourcewrap ds=w.getDatasource(selectWrap.datasourcename);
                    if(ds!=null)
                    {
                        srcwrap=ds;
                    }
                }
                helper.setConnectpoolname(srcwrap.connectpoolname);
                DBTableModel model= helper.doSelect(tsql,0,1);
                // A null model means the query failed. The helper's last error becomes the
                // message, and the catch block below logs it and shows it in a dialog.
                if(model==null)
                {
                    throw new Exception("sql错误:"+helper.getLasterror());
                }
                // The on-screen list and selectreturncols are refilled together, in the order of
                // the result's columns, so the two stay equal.
                selectReturnModel.clearAll();
                selectWrap.selectreturncols.clear();
                for(DBColumnDisplayInfo info:model.getDisplaycolumninfos())
                {
                    int row=selectReturnModel.getRowCount();
                    selectReturnModel.appendRow();
                    selectReturnModel.setItemValue(row, "selectcolname", info.getColname());
                    selectWrap.selectreturncols.add(info.getColname());
                }
                selectReturnTable.tableChanged(new TableModelEvent(selectReturnModel));
                HashMap searchmap=new HashMap();
                searchmap.put("selectcolname", "selectcolname");

                // Rebuilt so the search pane indexes the new rows; the divider is kept in place as
                // in bind.
                SearchablecolumnPane searchablecolumnPane =new SearchablecolumnPane(
                        "selectreutrn",
                        selectReturnTable,
                        selectReturnModel,searchmap,searchmap,null);
                int lastdivider=rightSplit.getDividerLocation();
                rightSplit.setRightComponent(searchablecolumnPane);
                rightSplit.setDividerLocation(lastdivider);
            }
            catch (Exception e)
            {
                logger.error("Error",e);
                CMessageDialog.errorMessage((Frame) null,"错误",e.getMessage());
                return;
            }


        }

    }


    /**
     * 建立拖拽
     */
    void  setupDragDrop()
    {
        // The return list is the drag source and the mapping table the drop target. Both share one
        // handler, and its canImport(TransferSupport) refuses any drop not aimed at assignTable.
        selectReturnTable.setDragEnabled(true);
        assignTable.setDropMode(DropMode.INSERT);

        ColumnTransferHandler columnTransferHandler=new ColumnTransferHandler();
        selectReturnTable.setTransferHandler(columnTransferHandler);
        assignTable.setTransferHandler(columnTransferHandler);
    }



    /**
     * sql帮助回调
     */
    class SqlHelpCallback implements SqlhelpcbIF
    {
        /**
         * Insert the generated SQL at the caret, then activate op "1031" (the data-model designer).
         */
        public void onGened(String gsql)
        {
            sqlArea.replaceSelection(gsql);
            Clientframe.getClientframe().activeOpid("1031");
        }

    }



    /**
     * 列拖拽的辅助类
     */
  class ColumnTransferHandler extends TransferHandler
  {

      /**
       * 将拖拽源选中行的列名封装为Transferable
       * @return
       */
      protected Transferable createTransferable(JComponent c)
      {
          // The payload is taken from the return table's current row, whatever component started
          // the drag; with no row selected, null is returned and nothing is dragged.
          int dragrow=selectReturnTable.getRow();
          if(dragrow<0)
              return null;

          Tranwrap transferData=new Tranwrap();
          transferData.colname=selectReturnModel.getItemValue(dragrow,"selectcolname");

          String jsonstring=transferData.toGson();

          return new StringSelection(jsonstring);
      }

      /**
       * 返回支持的操作类型
       * @param c
       * @return
       */
      public int getSourceActions(JComponent c)
      {
          // Ends any open edit in the mapping table when a drag starts. COPY leaves the return
          // list unchanged.
          assignTable.stopEdit();
          return COPY;
      }


      /**
       * Swing's default TransferSupport canImport delegates to this legacy form, but the override
       * below replaces that, so this method does not decide drops.
       */
      public boolean canImport(JComponent comp, DataFlavor transferFlavors[])
      {
          return true;
      }


      /**
       * 处理拖拽
       * @param support
       * @return
       */
      public boolean importData(TransferSupport support)
      {
          try
          {
              //读取拖拽的数据
              String data = (String)(support.getTransferable().getTransferData(
                      DataFlavor.stringFlavor));

              // The payload is the JSON made by Tranwrap.toGson. A payload that is not valid JSON
              // throws, and the drop returns false.
              Tranwrap transferData=new Gson().fromJson(data,Tranwrap.class);

              Point droppoint=support.getDropLocation().getDropPoint();

              // rowAtPoint gives -1 outside the rows. Although the drop mode is INSERT, the row
              // under the pointer is overwritten and no row is added. A drop below the last row
              // changes nothing yet still returns true.
              int droprow=assignTable.rowAtPoint(droppoint);
              if(droprow>=0&&droprow<assignModel.getRowCount())
              {
                  //设置数据
                  assignModel.setItemValue(droprow,"selectcolname","${"+transferData.colname+"}");
                  assignModel.setItemValue(droprow,"assignmethod","=");
                  assignTable.tableChanged(new TableModelEvent(assignModel,droprow));
              }
          }
          catch(Exception e)
          {
              e.printStackTrace();
              return false;
          }
          return true;
      }

      public boolean canImport(TransferSupport support)
      {
          return support.getComponent()==assignTable;
      }
  }



    // The transfer object， 需要拖拽的对象请把字段放这
    public static class Tranwrap {
        /**
         * Gson serializes every field, so a field added here travels with the drag without other
         * changes.
         */
        public String colname;

        public String toGson()
        {
            Gson gson=new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * 插入decode sql
     */

    void insertDecodedDdl()
    {
        // A null dialog result means nothing was chosen, and the SQL is left alone.
        SysddlHov hov=new SysddlHov();
        if(hov.showDialog((Frame) null,"选择ddl")==null)
        {
            return;
        }
        String colname="";

        // The decode text is built for the selected return column, or for an empty name when no
        // row is selected, then inserted at the caret.
        int row=selectReturnTable.getSelectedRow();
        if(row>=0)
        {
            colname=selectReturnModel.getItemValue(row,"selectcolname");
        }
        String decoded=hov.getDecodestring(colname);
        sqlArea.replaceSelection(decoded);

    }
}
