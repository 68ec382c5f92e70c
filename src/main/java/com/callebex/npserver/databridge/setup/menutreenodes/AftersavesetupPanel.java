/*
 * Builds the setup screen for update SQL run after a transform save. The left list shows every
 * table of the source logic table and then the target logic table. The middle list shows the
 * selected table's columns, each with an operation and a sub-table column. The right list is a
 * searchable list of columns from the tables that follow the selected one. Selecting a left row
 * rebuilds the middle and right lists. Dragging a right-hand column onto a middle row sends its
 * name as JSON in a Tranwrap, fills that row's sub-table column and sets the operation to
 * accumulate.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

// 保存后更新设置
// 左边是转换所涉及的所有表，右边左部分是选中表的列，右部分是其后各表的列
// 右部分的列可拖拽到左部分的列上
public class AftersavesetupPanel extends JPanel  {
    /**
     * Set once in the constructor; later steps read the table lists from logicTable and
     * ltranWrap.targetlogictable.
     */
    Datasourcewrap datasource;
    Logictablewrap logicTable ;
    Ltranwrap ltranWrap;
    /**
     * One row per table, source tables before target tables, with columns datasourcefrom,
     * tablename and cnname.
     */
    private DBTableModel sourceModel;
    private CEditableTable sourceTable;
    /**
     * One row per column of the selected table; colname holds "table.column", and assignmethod and
     * subtablecolname are what the user sets.
     */
    private DBTableModel targetModel;
    private   AssignEditableTable targetTable ;
    /**
     * Created on the first buildPairPane call and reused afterwards, so the right-hand pane always
     * wraps the same table and model.
     */
    private DBTableModel pairModel;
    private CEditableTable  pairTable ;
    /**
     * Inner split whose right component is replaced on every table selection.
     */
    private JSplitPane splitPane;

    public AftersavesetupPanel(Datasourcewrap srcds,Logictablewrap sourcelogictable ,Ltranwrap ltran ) {
        datasource = srcds;
        logicTable =sourcelogictable;
        ltranWrap=ltran;
        setLayout(new BorderLayout());

        add(new JLabel("保存后执行update sql，update主表列值等于sum或count子表列值") , BorderLayout.NORTH);
        JSplitPane sp2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        add(sp2,BorderLayout.CENTER);
        // Order matters: buildTargetSplit must create splitPane, targetModel and pairTable before
        // refreshSourceTables selects the first row, because that selection uses all three.
        sp2.setLeftComponent(buildSourcePane());
        sp2.setRightComponent( buildTargetSplit());
        refreshSourceTables();
        sp2.setDividerLocation(400);
    }
    JScrollPane buildSourcePane(){

        Vector vector=new Vector();
        vector.add(new DBColumnDisplayInfo("datasourcefrom", "varchar","数据源类型"));
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("tablename", "varchar","表名");
        col.setTablecolumnwidth(200);
        vector.add(col);
        col =new DBColumnDisplayInfo("cnname", "varchar","表中文名");
        col.setTablecolumnwidth(100 );
        vector.add(col);
        sourceModel = new DBTableModel(vector );

        // The view gets a Sumdbmodel wrapper, and later code unwraps it with getDbmodel to reach
        // sourceModel.
        sourceTable = new CEditableTable(new Sumdbmodel(sourceModel));
        sourceTable.setReadonly(true);
        sourceTable.addSelectionlistener(new RowSelectListener());
        sourceTable.setRow(0);
        sourceTable.getSelectionModel().setSelectionInterval(0,0);
        JScrollPane    pane=new JScrollPane(sourceTable);
        pane.setMinimumSize(new Dimension(300,300));
        return pane;
    }

    JSplitPane buildTargetSplit(){
        splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(buildTargetPane());
        // Empty on purpose: the right pane has no rows until a table is selected.
        Vector<Dbtablewrap> pairColumns=new Vector<>();
        splitPane.setRightComponent(buildPairPane(pairColumns));
        splitPane.setDividerLocation(600);
        return splitPane;
    }
    JScrollPane buildTargetPane(){

        Vector  vector=new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("colname", "varchar","列名");
        col.setTablecolumnwidth(200 );
        col.setReadonly(true);
        vector.add(col);
        col = new DBColumnDisplayInfo("assignmethod", "varchar","操作");
        // The first argument of two items is what other code uses: importData writes the "累加"
        // value, and assignSystemParam tests for "系统参数".
        col.setEditcomptype("combobox" );
        col.addComboxBoxItem("=","表达式");
        col.addComboxBoxItem("累加","细单累加");
        col.addComboxBoxItem("计数","细单计数");
        col.addComboxBoxItem("系统参数","系统参数");
        col.addComboxBoxItem("常数","常数");
                vector.add(col);
        col = new DBColumnDisplayInfo("subtablecolname", "varchar","子表列");
        col.setTablecolumnwidth(200 );
        vector.add(col);
        col = new DBColumnDisplayInfo("cnname", "varchar","列中文名");
        col.setTablecolumnwidth(100 );
        col.setReadonly(true);
        vector.add(col);
        targetModel = new DBTableModel(vector );
        // Uses the inner table subclass so that changing the operation can open the
        // system-parameter dialog.
        targetTable = new AssignEditableTable(new Sumdbmodel(targetModel));
        JScrollPane pane = new JScrollPane(targetTable);
        pane.setMinimumSize(new Dimension(600,300));
        return pane;
    }

    /**
     * Fills the right-hand list with one row per column of each given table, named "table.column".
     * For example, table B with column qty gives "B.qty". Each call returns a new
     * SearchablecolumnPane around the shared pairTable and pairModel, searchable by colname and
     * cnname.
     */
    SearchablecolumnPane buildPairPane(Vector<Dbtablewrap> dbtables){
        Vector  vector=new Vector();
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("colname", "varchar","列名");
        col.setTablecolumnwidth(200 );
        vector.add(col);
        col = new DBColumnDisplayInfo("cnname", "varchar","列中文名");
        col.setTablecolumnwidth(100 );
        vector.add(col);
        // The column vector built above only matters on the first call; later calls keep the
        // existing model.
        if(pairModel==null) {
            pairModel = new DBTableModel(vector);
            pairTable = new CEditableTable(new Sumdbmodel(pairModel));
            pairTable .setReadonly(true);
        }
        // Cleared first so columns from the previously selected table's followers do not remain.
        pairModel.clearAll();
        for(Dbtablewrap dbtablewrap : dbtables){



            for(DBColumnInfo  colinfo: dbtablewrap.cols){
                int row = pairModel.getRowCount();
                pairModel.appendRow();
                String colname= dbtablewrap.tablename + "." + colinfo.getColumnname();
                pairModel.setItemValue(row,"colname" , colname );
                pairModel.setItemValue(row,"cnname" , colinfo.getCnname() );
            }

        }
        pairTable.tableChanged(new TableModelEvent(pairModel));
        HashMap searchcols = new HashMap();
        searchcols .put("colname",  "colname");
        searchcols .put( "cnname", "cnname");
        HashMap displaycols=new HashMap();
        displaycols .put( "cnname", "cnname");
        return new SearchablecolumnPane("trancodecol" ,pairTable,pairModel, searchcols, displaycols ,null);
    }

    /**
     * Lists the source tables and then the target tables, labelling each row with its side.
     * onSourceRowSelected uses that label to pick the list to search. If there is at least one
     * table, the first one is selected straight away so the other panes are filled.
     */
    void refreshSourceTables(){
        sourceModel.clearAll();
        for(  Dbtablewrap  dbtablewrap :  logicTable.dbtables){
            int row = sourceModel.getRowCount();
            sourceModel.appendRow();
            sourceModel.setItemValue(row,"datasourcefrom",  "源数据源");
            sourceModel.setItemValue(row,"tablename",  dbtablewrap.tablename);
            sourceModel.setItemValue(row,"cnname",  dbtablewrap.cnname );
        }
        for(  Dbtablewrap  dbtablewrap : ltranWrap.targetlogictable.dbtables){
            int row = sourceModel.getRowCount();
            sourceModel.appendRow();
            sourceModel.setItemValue(row,"datasourcefrom",  "目标数据源");
            sourceModel.setItemValue(row,"tablename",  dbtablewrap.tablename);
            sourceModel.setItemValue(row,"cnname",  dbtablewrap.cnname );
        }
        if(sourceModel.getRowCount()>0){
            onSourceRowSelected(0);
        }

    }
    class RowSelectListener implements CTablerowcolselectionListener{

        @Override
        public void select(int row, int col) {
            onSourceRowSelected(row);
        }
    }
    /**
     * Finds the clicked table by name in the list chosen by its side label. It puts that table's
     * columns in the middle list and every later table in the right list. For example, with tables
     * [A, B, C], selecting B shows B's columns in the middle and C's columns on the right. The
     * table must be found there, because its columns fill the middle table.
     */
    void onSourceRowSelected(int row){
        String datasourcefrom =  sourceModel.getItemValue(row,"datasourcefrom")  ;
        String tablename =  sourceModel.getItemValue(row,"tablename")  ;
        // 重新生成targetTable pairTable
        // 选中表之后的各表放入pairTable
        Vector<Dbtablewrap> pairDbtables=new Vector<Dbtablewrap>();
        Dbtablewrap dbtablewrap1 =null;
        // This literal must match the label refreshSourceTables writes for source rows.
        if(datasourcefrom.equals("源数据源")){
            for(int i=0;i<logicTable.dbtables.size();i++){
                Dbtablewrap dbtablewrap = logicTable.dbtables.get(i);
                if(dbtablewrap.tablename.equals(tablename)){
                    dbtablewrap1 = dbtablewrap;
                    for(int j=i+1;j<logicTable.dbtables.size();j++){
                        pairDbtables.add(logicTable.dbtables.get(j));
                    }
                    // The first table with a matching name is used, and any later table with the
                    // same name becomes a pair table.
                    break;
                }
            }
        }else{
            for(int i=0;i<ltranWrap.targetlogictable.dbtables.size();i++){
                Dbtablewrap dbtablewrap = ltranWrap.targetlogictable.dbtables.get(i);
                if(dbtablewrap.tablename.equals(tablename)){
                    dbtablewrap1 = dbtablewrap;
                    for(int j=i+1;j<ltranWrap.targetlogictable.dbtables.size();j++){
                        pairDbtables.add(ltranWrap.targetlogictable.dbtables.get(j));
                    }
                    break;
                }
            }
        }
        // When relatetype is 1, the related table is added last on either side, so its columns can
        // always be dragged.
        if(ltranWrap.relatetype==1){
            pairDbtables.add(ltranWrap.relatetable );
        }
        // Clearing drops any operations and sub-table columns entered for the previously selected
        // table.
        targetModel.clearAll();
        for(  DBColumnInfo colinfo : dbtablewrap1.cols){
            int row2 = targetModel.getRowCount();
            targetModel.appendRow();
            targetModel.setItemValue(row2,"colname",    dbtablewrap1.tablename+"."+colinfo .getColumnname() );
            targetModel.setItemValue(row2,"cnname",colinfo.getCnname() );
        }

        targetTable.tableChanged(new TableModelEvent(targetModel));

        // The divider position is saved and restored around swapping the right component, so the
        // user's split width is kept.
        int orign= splitPane.getDividerLocation() ;
        SearchablecolumnPane pairPane =buildPairPane( pairDbtables);
        splitPane.setRightComponent( pairPane);
        splitPane.setDividerLocation(orign);
        // Runs again after each rebuild and installs a new handler on the same pairTable and
        // targetTable.
        setupDragDrop();
    }
    void setupDragDrop(){
        // pairTable 可拖拽，targetTable 可放手
        pairTable.setDragEnabled(true);
        // INSERT mode only enables drop feedback; importData uses the drop point to find the row
        // under the mouse and overwrites that row.
        targetTable.setDropMode(DropMode.INSERT);
        TranTransferHandler handler = new TranTransferHandler();
        pairTable.setTransferHandler( handler );
        targetTable.setTransferHandler( handler);
    }
    /**
     * A single handler serves both tables: the right table exports through createTransferable, and
     * the middle table imports through importData. canImport accepts everything, so a payload that
     * is not a Tranwrap string fails while parsing and returns false.
     */
    class TranTransferHandler extends  TransferHandler{
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                String input = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                Tranwrap tranwrap = new Gson().fromJson(input,Tranwrap.class);
                //判断放下位置是不是在某行上；如果是，则赋值
                Point pt=support.getDropLocation().getDropPoint();    // 实际Point就是鼠标位置
                int row = targetTable.rowAtPoint(pt);
                // A drop that lands outside any row is accepted without changing anything.
                if(row<0 || row>=targetModel.getRowCount() ){   return true;    }
                targetModel.setItemValue(row,"subtablecolname", tranwrap.colname);
                // A drop always sets the operation to the accumulate item, whatever was chosen
                // before.
                targetModel.setItemValue(row,"assignmethod", "累加");
                targetTable.tableChanged(new TableModelEvent(targetModel,row));
                refreshSelection();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        public boolean canImport(TransferHandler.TransferSupport support) {
            return true;
        }
        /**
         * Uses pairTable's current row rather than the component passed in. A payload looks like
         * {"colname":"B.qty"}. With no current row it returns null, and Swing then starts no
         * transfer.
         */
        protected Transferable createTransferable(JComponent c) {
            int row= pairTable.getRow()   ;
            if(row<0){return null;}

            DBTableModel model= (DBTableModel)pairTable.getModel();

            Tranwrap  tranwrap = new Tranwrap();
            tranwrap.colname = model.getItemValue(row,"colname");


            String gv = tranwrap.toGson();
            return new StringSelection(gv );
        }
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }
        public int getSourceActions(JComponent c) {
            // Ends any cell edit still open in the middle table before the drag starts. Only COPY
            // is offered, so rows are never removed from the right list.
            targetTable .stopEdit();
            return COPY;
        }
    }
    /**
     * Drag payload carrying only the "table.column" name; it is written to JSON here and parsed
     * back with Gson in importData.
     */
    static public class Tranwrap{
        public String colname;
        public String toGson(){
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }


    void refreshSelection(){
        int row= sourceTable.getRow();
        DBTableModel dbmodel = ((Sumdbmodel)sourceTable.getModel()).getDbmodel();
        // The row must lie between 0 and the row count minus one of the unwrapped model; otherwise
        // nothing more is done.
        if(row<0 || row>dbmodel.getRowCount()-1){   return ;}
        String datasourcefrom = sourceModel.getItemValue(row,"datasourcefrom");
        String tablename = sourceModel.getItemValue(row,"tablename");


    }
    /**
     * Called from the menu node's onconfirm: it ends the cell edit in progress, calls
     * refreshSelection and returns 0.
     */
    public int revBind(){

        targetTable.stopEdit();
        refreshSelection();

        return 0;
    }
    /**
     * Middle table that, after any cell edit, checks whether the operation column changed and then
     * calls refreshSelection.
     */
    class AssignEditableTable extends CEditableTable{

        public AssignEditableTable(TableModel model) {
            super(model);
        }
        @Override
        protected void onitemchanged(int row,  String colname){
            if(colname.equalsIgnoreCase( "assignmethod") ){
                // getModel returns the Sumdbmodel wrapper, which is unwrapped to reach
                // targetModel.
                assignSystemParam(row,((Sumdbmodel)(DBTableModel)( getModel() )).getDbmodel());
            }
            refreshSelection();
        }
         /**
          * Acts only when the operation is "系统参数". isOk is read right after setVisible, which
          * relies on the dialog blocking until it closes. On OK the chosen value goes into
          * subtablecolname; otherwise the row keeps its previous value.
          */
         void assignSystemParam( int currow , DBTableModel model){
            if( model.getItemValue(currow,"assignmethod").equals("系统参数") ) {
                SystemvalueHov dlg = new SystemvalueHov(null, "选择系统参数");
                dlg.pack();
                dlg.setVisible(true);
                if (dlg.isOk()) {
                    model.setItemValue(currow, "subtablecolname" , dlg.getResult());
                    tableChanged(new TableModelEvent(model,currow));
                }
            }
        }
    }
}
