/*
 * Provides a Swing panel for editing the logical tables of an Ltranwrap and the foreign-column
 * links between each logical table's physical tables. The top split holds the logical table tree
 * and a searchable list of table names read from the target data source; dropping a list row on a
 * logical table node adds that physical table with its columns and rebuilds the tree. Selecting a
 * physical table node gathers the tables listed before it in the same logical table as parent
 * tables and fills the lower split: its own columns on the left and the parents' columns on the
 * right. Dropping a parent column on a left-hand row writes a "${...}" reference into it, and
 * every change rebuilds the selected table's foreigncols. The parts share the fields ltranwrap,
 * datasource, lastSchema and foreignTable.currentTable, and the constructor must set ltranwrap and
 * datasource before building the panes that read them.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.datasource.Listtabledbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.LogictablesTree;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.Tableforeigncoldm;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/***
 * 左右分布，中间拖动，通过左边树书，拖入数据表，右边显式数据表列名，然后把数据表
 * 列名拖到左边的列中，列名映射可以是相同的，中文列名两边的元素拖动到同一排的地方
 *
 **/

public class Logictabletreesetuppane extends JPanel {


    Category logger=Category.getInstance(Logictabletreesetuppane.class);
    private JSplitPane treeSplitPane;
    Databridgewrap databridge;

    private CEditableTable listTable;
    private SearchablecolumnPane listPane;
    private LogictablesTree logictablesTree;
    private JSplitPane foreignSplitPane;
    private ForeignColumnTable foreignTable;
    private DBTableModel parentColModel;

    /**
     * The vertical split puts the logical table tree and table list above the foreign-column
     * editor.
     */
    public Logictabletreesetuppane(Databridgewrap databridge ,Ltranwrap ltran, NodeactionListener nodeactionlistener) {

        this.databridge=databridge;
        nodeActionListener=nodeactionlistener;

       // These two fields are assigned before createTreePane runs, because it builds the tree from
       // ltranwrap and lists tables from datasource.
       this. datasource=ltran.targetds;
        this.ltranwrap=ltran;

        setLayout(new BorderLayout());
        add(createToolbar(),BorderLayout.NORTH);
        JSplitPane center=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        add(center,BorderLayout.CENTER);

        center.setLeftComponent(createTreePane());
        center.setRightComponent(createForeignPane());

        logictablesTree.bindTree(ltran);
        logictablesTree.expandAll();

        // The listener is attached only after binding and expanding; from then on, selecting a
        // physical table node drives the lower pane.
        logictablesTree.addTreeSelectionListener(new DbtableSelectListener());
    }

    NodeactionListener nodeActionListener;

    /**
     * Builds four buttons that call addLogictable, editLogictable, deleteDbtable and
     * deleteLogictable; a 30-pixel strut separates the two edit actions from the two delete
     * actions.
     */
    JPanel createToolbar(){
        JPanel bar=new JPanel();
        bar.setLayout(new FlowLayout(FlowLayout.LEADING));

        bar.add(new JButton(new AbstractAction("新增逻辑表") {
            @Override
            public void actionPerformed(ActionEvent e) {
                addLogictable();
            }
        }));

        bar.add(new JButton(new AbstractAction("修改逻辑表") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editLogictable();
            }
        }));

        bar.add(Box.createHorizontalStrut(30));

        bar.add(new JButton(new AbstractAction("从逻辑表中删除物理表") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteDbtable();
            }
        }));

        bar.add(new JButton(new AbstractAction("删除逻辑表") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteLogictable();
            }
        }));

        return bar;
    }

    /**
     * With no current logical table, or when the user declines, nothing changes. Otherwise the
     * table is removed both from backwardlogictables and, by name, from queryseqnode, and then the
     * tree is rebuilt and fully expanded.
     */
    protected void deleteLogictable() {
        Logictablewrap cl=logictablesTree.getCurrentlogictable();
           if (cl==null){
               return;
           }
           if (!YesnoDialog.yesno("警告","确认删除逻辑表:"+cl.logictablename+"?")){
               return;
           }
           ltranwrap.backwardlogictables.remove(cl);
           ltranwrap.queryseqnode.removeChild(cl.logictablename);
           logictablesTree.bindTree(ltranwrap );
           logictablesTree.expandAll();

    }

    protected void deleteDbtable() {
        // Only a selected physical table node is accepted; any other selection shows an error and
        // returns.
        Object o=logictablesTree.getSelectobject();
        if (!(o instanceof Dbtablewrap)){
            CMessageDialog.errorMessage((Frame) null,"错误","选中物理表再删");
            return ;
        }
        Dbtablewrap objtable=(Dbtablewrap)o;
        // cl is used without a null check, so this relies on the tree giving the owning logical
        // table whenever a physical table node is selected.
        Logictablewrap cl=logictablesTree.getCurrentlogictable();

        if (!YesnoDialog.yesno("警告","确认从逻辑表:"+cl.logictablename+"中删除表"+objtable.tablename+"?")){
            return;
        }
        cl.dbtables.remove(objtable);
        // Rebinding rebuilds the tree, so the owning logical table is selected again afterwards.
        logictablesTree.bindTree(ltranwrap);
        logictablesTree.activeByobject(cl);
    }

    /**
     * The dialog edits cl in place and only on OK, so the old name is captured first; after a
     * cancel nothing has changed and the method returns.
     */
    private void editLogictable() {
        Logictablewrap cl=logictablesTree.getCurrentlogictable();
       if (cl==null){
           CMessageDialog.errorMessage((Frame) null,"警告","选中逻辑表再改");
           return;
       }
        String oldname=cl.logictablename;
       LogictableDialog dlg=new LogictableDialog("修改逻辑表名",cl);
        dlg.pack();
       dlg.setVisible(true);
        if (!dlg.isOk()) return ;
        String newname=cl.logictablename;

        // The listener gets both names before the tree is rebuilt, so the rename is reported even
        // though cl already carries the new name.
        nodeActionListener.logictablenameChanged(cl,oldname,newname);
        logictablesTree.bindTree(ltranwrap );
        logictablesTree.activeByobject(cl);

    }

    Ltranwrap ltranwrap;

    /**
     * Creates the tree, then fills the right side through loadTableList, which builds listPane via
     * fillSourceTable; 500 pixels is the starting divider position.
     */
    JSplitPane createTreePane(){
        treeSplitPane=new JSplitPane();

        logictablesTree=new LogictablesTree(ltranwrap);
        JScrollPane jsp=new JScrollPane(logictablesTree);
        treeSplitPane.setLeftComponent(jsp);
        loadTableList();
        treeSplitPane.setRightComponent(listPane);
        treeSplitPane.setDividerLocation(500);

        // Drag and drop is set up again here after the tree exists; fillSourceTable also calls
        // this for each new listTable it creates.
        initTreeDragAndDrop();
        return treeSplitPane;

    }

    /**
     * Schema used by the last table listing. It starts as null, so the first loadTableList call
     * with a non-null schema always queries the data source.
     */
    String lastSchema;

    /**
     * When a logical table is current, its schema is listed. Otherwise schema stays empty. The
     * data source is queried only when the schema differs from lastSchema.
     */
    void loadTableList(){
        String  schema="";
        Logictablewrap curlogictable= logictablesTree.getCurrentlogictable();
        if (curlogictable!=null){
            schema=curlogictable.schemawrap.schema;
        }

        // Example: selecting two physical tables of a logical table with schema "A" queries only
        // on the first selection. With no current logical table the schema is "" and is compared
        // the same way.
        if (schema.equals(lastSchema)){
            return;
        }else{
            // lastSchema is updated before the query, so if the query throws, the same schema is
            // not retried until a different schema has been loaded.
            lastSchema=schema;
        }
        DBTableModel tm=null;
        try{
            // A connection is created for each reload and disconnected after the listing succeeds;
            // errors are logged and shown in a dialog.
            ClientDatasourceExector exector=ClientDatasourceExector.createInstance(datasource);
            tm=exector.listtablenames(schema);
            exector.disconnect();
            Listtabledbmodel ltm=new Listtabledbmodel();
            ltm.bindMemds(tm);
            fillSourceTable(ltm);
        }catch(Exception ex){
            logger.error("error",ex);
            CMessageDialog.errorMessage((Frame) null,"error",ex.getMessage());
        }

    }

    /**
     * Wraps tm in a read-only table inside a SearchablecolumnPane that searches tablename and
     * cnname and indexes cnname. The pane replaces the right side of the tree split, and the
     * divider location is read before the swap and put back after it.
     */
    void fillSourceTable(DBTableModel tm) {

        HashMap searchCols =new HashMap();
        searchCols.put("tablename","tablename");
        searchCols.put("cnname","cnname");

        HashMap indexesCols =new HashMap();
        indexesCols.put("cnname","cnname");

        listTable =new CEditableTable(new Sumdbmodel(tm)) ;
        listTable.setReadonly(true);

        listPane =new SearchablecolumnPane("listtable", listTable
                ,tm,
                searchCols,
                indexesCols,
                null
        );

        listPane.setPreferredSize(new Dimension(300,300));
        listPane.setMinimumSize(new Dimension(300,300));

        int loc=treeSplitPane.getDividerLocation();
        treeSplitPane.setRightComponent(listPane);
        treeSplitPane.setDividerLocation(loc);
        // Each call creates a new listTable, which needs the drag handler installed again.
        initTreeDragAndDrop();

    }

    /**
     * Starts a blank logical table with empty name and schema, marked with the target-source label
     * in sourcetarget. It is added to backwardlogictables only after the dialog's OK passes the
     * duplicate-name check.
     */
    void addLogictable(){
        Logictablewrap logictable=new Logictablewrap();
        logictable.sourcetarget="目标数据源";
        logictable.logictablename="";
        logictable.schemawrap.schema="";

        LogictableDialog dlg= new LogictableDialog("新增逻辑表",logictable);
        dlg.pack();
       dlg.setVisible(true);
        if (!dlg.isOk()) return ;

        ltranwrap.backwardlogictables.add(logictable);
        logictablesTree.bindTree(ltranwrap  );
        logictablesTree.activeByobject(logictable);
    }

    //拖动操作
    void initTreeDragAndDrop() {
        // Enable drag&drop
        final TableToTreeHandler h = new TableToTreeHandler();

        // 1. listTable -> TreeHandler
        if (listTable!=null){
        // One handler is shared by the table list (drag source) and the tree (drop target).
        // listTable is null until fillSourceTable has run, hence the check.
        listTable.setDragEnabled(true);
        listTable.setTransferHandler(h);
        listTable.setDropMode(javax.swing.DropMode.INSERT);
        }


        // 2. TreeHandler -> TreeHandler
        logictablesTree.setDragEnabled(true);
        // The tree is given the handler so it can receive drops; createTransferable returns null
        // for the tree, so dragging from it exports nothing.
        logictablesTree.setTransferHandler(h);
        logictablesTree.setDropMode(javax.swing.DropMode.INSERT );
    }
    /**
     * Target data source of the ltran; used for listing tables, loading a dropped table's columns
     * and choosing a schema user.
     */
    Datasourcewrap datasource;


    /**
     * Moves a table-list row onto a logical table node as a JSON Tranwrap carrying tablename and
     * cnname. canImport always returns true, and a drop on anything other than the tree returns
     * true without changing anything.
     */
    class TableToTreeHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                Transferable t = support.getTransferable();
                // A payload that is not a string, or not valid Tranwrap JSON, throws into the
                // catch, and the drop returns false.
                String data = (String) t.getTransferData(DataFlavor.stringFlavor);
                Gson gson=new Gson();
               final Tranwrap tranwrap =gson.fromJson(data,Tranwrap.class);
                if (  support.getComponent() instanceof LogictablesTree){

                   DropLocation dl =  support.getDropLocation();
                    // The target logical table is found from the drop point, not from the current
                    // tree selection. A drop away from any logical table shows a hint and is
                    // rejected.
                    Logictablewrap logictablewrap= logictablesTree.getCurrentlogictable(dl.getDropPoint());
                    if (logictablewrap==null){
                        CMessageDialog.errorMessage((Frame) null,"提示","增加逻辑表，并将表拖到逻辑表结点上")   ;
                        return false;
                    }

                   final Dbtablewrap newTable =new Dbtablewrap();
                   // The new physical table takes its schema from the logical table it is dropped
                   // on.
                   newTable.schema=logictablewrap.schemawrap.schema;
                   newTable.tablename=tranwrap.tablename;
                   newTable.cnname=tranwrap.cnname;

                    // Runs before the table is added, so if loading its columns throws, the
                    // logical table is left unchanged and the drop returns false.
                    logictablewrap.schemawrap.fetchTablecolspk(datasource,newTable );

                    logictablewrap.dbtables.add( newTable);

                    // The rebuild is deferred with invokeLater, so the tree is rebound and the new
                    // table selected after the drop handling has returned.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            logictablesTree.bindTree(ltranwrap );
                            logictablesTree.activeByobject(newTable);
                        }
                    });

                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {

            // Drags that start on the tree produce no transferable.
            if (c == logictablesTree) {

                return null;
            } else if (c==listTable){
                CEditableTable table= (CEditableTable) c;
                // A row below 0 means no row is selected, so no drag starts.
                int row= table.getRow();
                if (row<0) return null;
                Sumdbmodel sm=(Sumdbmodel)table.getModel();
                DBTableModel dbm=sm.getDbmodel();

                Tranwrap tranwrap =new Tranwrap();
                // Values are read by column name from the underlying DBTableModel, behind the
                // Sumdbmodel wrapper.
                tranwrap.tablename=dbm.getItemValue(row,"tablename");
                tranwrap.cnname=dbm.getItemValue(row,"cnname");

                return new StringSelection(tranwrap.toGson());//JSON格式字符串
            }

            return null;
        }




    }

    /**
     * JSON payload for both drags. Table drags fill tablename and cnname; column drags fill
     * colname and cnname. Gson omits null fields by default, so unused fields are left out of the
     * string.
     */
    public static class Tranwrap{
        public String tablename;
        public String colname;
        public String cnname;

        public String toGson(){
            Gson gson=new Gson();
            return gson.toJson(this);
        }
    }


    //配置表的外键字段


    JPanel createForeignPane() {
    // Left: foreignTable over a Tableforeigncoldm, whose colname, cnname and foreigncolname
    // columns are read by name later. Right: parentColTable over a two-column model. Both start
    // empty until a physical table is selected.
    JPanel foreignPane=new JPanel();
        foreignPane.setLayout(new BorderLayout());

        JLabel tipLable=new JLabel("将右边上级表列名拖拽到左边上级表列名");
        foreignPane.add(tipLable,BorderLayout.NORTH);

    foreignSplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        foreignPane.add(foreignSplitPane ,BorderLayout.CENTER);

        Tableforeigncoldm migratemd= new Tableforeigncoldm();

        foreignTable =new ForeignColumnTable(new Sumdbmodel(migratemd)) ;

        JScrollPane leftpane = new JScrollPane(foreignTable);

        leftpane.setPreferredSize(new Dimension(500,300));
        leftpane.setMinimumSize(new Dimension(500,300));

        foreignSplitPane.setLeftComponent(leftpane);

        Vector cols =new Vector();

        DBColumnDisplayInfo cd=new DBColumnDisplayInfo("parentcolname","varchar" ,"上级表列名");
        cd.setTablecolumnwidth(250);
        cols.add(cd);

        cd=new DBColumnDisplayInfo("cnname","varchar" ,"中文列名");
        cd.setTablecolumnwidth(200);
        cols.add(cd);

        // parentColModel is kept in a field and reused; refreshParentColumns clears and refills it
        // instead of replacing it.
        parentColModel =new DBTableModel(cols);
        parentColTable=new CEditableTable(new Sumdbmodel( parentColModel)) ;
        parentColTable.setReadonly(true);

        HashMap searchCols =new HashMap();
        searchCols.put("parentcolname","parentcolname");
        searchCols.put("cnname","cnname");
        HashMap indexesCols =new HashMap();
        indexesCols.put("cnname","cnname");

        SearchablecolumnPane searchenablepane=new SearchablecolumnPane
                ("parenttablecol",parentColTable,parentColModel,
                        searchCols , indexesCols,
                        null);

        searchenablepane.setPreferredSize(new Dimension(300,300));
        searchenablepane.setMinimumSize(new Dimension(300,300));

        foreignSplitPane.setRightComponent(searchenablepane);

        foreignSplitPane.setDividerLocation(500);

        return foreignPane;
    }

    CEditableTable parentColTable;

    /**
     * Holds the physical table whose columns are on screen. Every cell change rebuilds that
     * table's foreigncols from all rows, so typed edits are saved the same way as dropped
     * references.
     */
    class ForeignColumnTable extends CEditableTable {
        Dbtablewrap currentTable;

        public ForeignColumnTable(TableModel tableModel) {
            super(tableModel);
        }

        @Override
        protected void onitemchanged(int row, String columnName) {
            collectForeignColumns(currentTable);
        }

    }

    /**
     * Only physical table nodes matter here; any other selection returns early and leaves the
     * lower panes as they were.
     */
    class DbtableSelectListener implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent e) {

            Object o= logictablesTree.getSelectobject();
            if (  !( o instanceof Dbtablewrap)) return ;
            Dbtablewrap obj_table=(Dbtablewrap)o;

            //收集逻辑表中排在当前表之前的表

            Logictablewrap logictable=logictablesTree.getCurrentlogictable();

            Vector  tables=new Vector( );
            // The loop stops at the selected table and inserts each earlier table at the front, so
            // the order is reversed. Example: dbtables [A, B, C] and C selected gives [B, A]; A
            // selected gives an empty vector.
            for (int i=0;i<logictable.dbtables.size();i++){
                Dbtablewrap tb=logictable.dbtables.get(i);
                if (tb==obj_table){
                    break;
                }
                tables.insertElementAt(tb,0);
            }
            // Refreshes the table list in case the selected table belongs to a logical table with
            // a different schema.
            loadTableList();

            refreshParentColumns(tables,obj_table );
        }
    }

    /**
     * Rebuilds both lower tables for currentTable, using parentTables in the order given.
     */
    void refreshParentColumns(Vector<Dbtablewrap> parentTables, Dbtablewrap currentTable){

        // Set first so that any later edit or drop rebuilds the foreigncols of this table.
        foreignTable.currentTable=currentTable;

        Sumdbmodel sumdbmodel=(Sumdbmodel)foreignTable.getModel();
        DBTableModel m=sumdbmodel.getDbmodel();
        m.clearAll();

        // A table with no earlier tables has nothing to reference: both sides are cleared, the
        // table's own columns are not listed, and drag and drop is not installed again.
        if (  (parentTables.size()==0)) {

            foreignTable.tableChanged(new TableModelEvent(m));

            parentColModel.clearAll();
            parentColTable.tableChanged(new TableModelEvent(parentColModel));

        }else{
            for (DBColumnInfo col: currentTable.cols){
                int row =m.getRowCount();
                m.appendRow() ;
                // Names are qualified with the table name. Example: column ID of table ORDERS
                // becomes "ORDERS.ID", which is also the form stored as targetcolname.
                m.setItemValue(row,"colname",currentTable.tablename+"."+col.getColumnname()   );
                m.setItemValue(row,"cnname",col.getCnname()   );
            }

            // Saved links are shown again by matching targetcolname to a colname row; a link whose
            // column no longer exists is skipped.
            for (Columnassignwrap foreigncol: currentTable.foreigncols){
                int row =m.searchColumnvalue("colname",foreigncol.targetcolname);
                if (row<0) continue;
                m.setItemValue(row,"foreigncolname",foreigncol.srccolname   );
            }

            foreignTable.tableChanged(new TableModelEvent(m));

            parentColModel.clearAll();
            // Parent columns are listed table by table, starting with the table nearest before the
            // current one, each qualified as "table.column".
            for (Dbtablewrap pt: parentTables){

                for (int i=0;i<pt.cols.size();i++){
                    DBColumnInfo col=pt.cols.get(i);
                    int row =parentColModel.getRowCount();
                    parentColModel.appendRow();
                    parentColModel.setItemValue(row,"parentcolname",pt.tablename+"."+col.getColumnname()   );
                    parentColModel.setItemValue(row,"cnname",col.getCnname()   );
                }

            }

            HashMap searchCols =new HashMap();
            searchCols.put("parentcolname","parentcolname");
            searchCols.put("cnname","cnname");
            HashMap indexesCols =new HashMap();
            indexesCols.put("cnname","cnname");

            // A new search pane is built around the same table and refilled model on each refresh.
            // The divider position is kept, and the drag handler is installed again.
            SearchablecolumnPane searchenablepane=new SearchablecolumnPane
                    ("parenttablecol",parentColTable,parentColModel,
                            searchCols,indexesCols,
                            null
                    );

            searchenablepane.setPreferredSize(new Dimension(300,300));
            searchenablepane.setMinimumSize(new Dimension(300,300));

            int loc= foreignSplitPane.getDividerLocation();
            foreignSplitPane.setRightComponent(searchenablepane);
            foreignSplitPane.setDividerLocation(loc);
            initForeignDragAndDrop();
        }
    }


    //重新收集外键
    void collectForeignColumns(Dbtablewrap dbtablewrap) {
        // Empties foreigncols and refills it from every row whose foreigncolname is not empty.
        // Example: row colname "C.PID" with "${B.ID}" gives srccolname "${B.ID}" and targetcolname
        // "C.PID".
        Vector v=dbtablewrap.foreigncols;
        v.clear();

        Sumdbmodel sumdbmodel=(Sumdbmodel) foreignTable.getModel();
        DBTableModel m=sumdbmodel.getDbmodel();

        for (int row=0;row<m.getRowCount();row++){
            String colname=m.getItemValue(row,"colname");
            String foreigncolname=m.getItemValue(row,"foreigncolname");
            if (foreigncolname.length()>0){
                Columnassignwrap foreigncol=new Columnassignwrap();
                v.add(foreigncol);
                foreigncol.srccolname=foreigncolname;
                foreigncol.targetcolname=colname;
            }
        }
    }

    /**
     * parentColTable is the drag source and foreignTable the drop target; both share one handler.
     */
    void initForeignDragAndDrop() {
        // Enable drag&drop
        final ForeignColumnHandler tth = new ForeignColumnHandler();

        // 1. foreignTable accepts drops
        foreignTable.setTransferHandler(tth);
        foreignTable.setDropMode(javax.swing.DropMode.INSERT);


        // 2. parentColTable -> foreignTable
        parentColTable.setDragEnabled(true);
        parentColTable.setTransferHandler(tth);
    }


    /**
     * Moves a parent-column row as a Tranwrap with colname and cnname, and writes it into the
     * foreign column of the row it is dropped on.
     */
    class ForeignColumnHandler extends TransferHandler{

        @Override
        public int getSourceActions(JComponent c) {
           // Any cell edit in foreignTable is ended when Swing asks for source actions as a drag
           // starts, so an open editor does not overwrite the dropped value.
           foreignTable.stopEdit(); //停止编辑再允许可以拖动
            return TransferHandler.MOVE;
        }

        @Override
        public boolean importData(TransferSupport support)  {

            try {
            Transferable t = support.getTransferable();
            String data = (String) t.getTransferData(DataFlavor.stringFlavor);
                Gson gson=new Gson();
                final  Tranwrap tranwrap =gson.fromJson(data,Tranwrap.class);

                DropLocation dl =  support.getDropLocation();
                // The target row comes from the drop point, not from the selection.
                int row = foreignTable.rowAtPoint( dl.getDropPoint());

                Sumdbmodel sm=(Sumdbmodel)foreignTable.getModel();
                DBTableModel dbm=sm.getDbmodel();
                if (row>=0) {
                    // Example: dropping parent column "B.ID" stores "${B.ID}". A drop outside any
                    // row writes no cell, but foreigncols is still rebuilt and the drop returns
                    // true.
                    dbm.setItemValue(row, "foreigncolname", "${"+tranwrap.colname+"}");
                    foreignTable.tableChanged(new TableModelEvent(dbm,row));
                }

                collectForeignColumns(foreignTable.currentTable);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // The cast assumes the source is a CEditableTable; in this handler that is
            // parentColTable, whose rows are read by parentcolname.
            CEditableTable table= (CEditableTable) c;
            int row= table.getRow();
            if (row<0) return null;
            Sumdbmodel sm=(Sumdbmodel)table.getModel();
            DBTableModel dbm=sm.getDbmodel();

            Tranwrap tranwrap=new Tranwrap();
            tranwrap.colname =dbm.getItemValue(row,"parentcolname");
            tranwrap.cnname =dbm.getItemValue(row,"cnname");

            return new StringSelection(tranwrap.toGson());//JSON格式字符串
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // Only calls the default, so the dragged row stays in parentColTable even though the
            // action is MOVE.
            super.exportDone(source, data, action);
        }
    }

    /**
     * Modal dialog that edits a logical table's name and schema. The logical table is written only
     * in onOk, so cancelling leaves it untouched.
     */
    class LogictableDialog extends CDialogOkcancel{
        private CPlainTextField nameField;
        private CPlainTextField userField;
        Logictablewrap logictable;
        public LogictableDialog(String title,Logictablewrap logictable) {
         super((Frame) null,title,true);
            this.logictable=logictable;

            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE) ;
            initLayout();
            localCenter();
        }

        void initLayout(){
        Container cp=getContentPane();
            cp.setLayout(new BorderLayout());
            cp.add(createFormPanel(),BorderLayout.CENTER);
            cp.add(createOkcancelPane(),BorderLayout.SOUTH);

        }

        JPanel createFormPanel(){
            JPanel panel =new JPanel();
            panel.setLayout(new CFormlayout(2,2));

            panel.add(new JLabel("逻辑表名")) ;
            nameField =new CPlainTextField();
            nameField.setPreferredSize(new Dimension(200,30));
            nameField.setText(logictable.logictablename);
            panel.add(nameField ,new CFormlineBreak());

            panel.add(new JLabel("数据库用户名:")) ;
            userField =new CPlainTextField();
            // The schema can only be set through chooseUser or cleared through clearUser.
            userField.setEditable(false); //只允许点击按钮选定
            userField.setText(logictable.schemawrap.schema);
            panel.add(userField);

            userField.setPreferredSize(new Dimension(100,30));

            panel.add(new JButton(new AbstractAction("...") {

                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    chooseUser();
                }
            }));

            panel.add(new JButton(new AbstractAction("设为默认用户") {

                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    clearUser();
                }
            }),new CFormlineBreak());

            return panel;
        }

        @Override
        protected void onOk() {
            String name= nameField.getText().trim();

            // Any trimmed name that databridge resolves to another logical table is rejected. Returning before
            // super.onOk keeps the dialog from being accepted, and leaves the logical table
            // unmodified.
            Logictablewrap existing=databridge.getLogictable(name);
            if (existing!=null && existing!=logictable){
                CMessageDialog.errorMessage((Frame) null,"错误","逻辑表不能重名:"+name);
                return ;
            }
            // Both the trimmed name and the schema are written only after the duplicate check
            // passes.
            logictable.logictablename=name;
            logictable.schemawrap.schema= userField.getText();

            //如果有物理表就刷新下 表的用户名
            for   ( Dbtablewrap dbtable : logictable.dbtables ) {
                dbtable.schema=logictable.schemawrap.schema;
            }

            super.onOk();
        }

        /**
         * Offers the users of the target data source and takes the username from the first
         * returned row; a null or empty result leaves the field unchanged.
         */
        protected   void chooseUser() {
            Schemahov hov=new Schemahov(datasource);
           DBTableModel  sm=hov.showDialog((Frame) null,"选用户","","","");
            if (sm!=null&&sm.getRowCount()>0){
                String name= sm.getItemValue(0,"username");
                userField.setText(name);
            }
        }

        /**
         * An empty schema is the same value loadTableList uses when no logical table is current.
         */
        protected   void clearUser(){
            userField.setText("");
        }
    }

}
