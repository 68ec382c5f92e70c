/*
 * Builds a Swing editor that maps target columns to source columns. The left grid (targetModel
 * behind targetTable) lists every column of the transfer's target logic tables as "table.column",
 * preloaded from the saved ltranWrap.columnassigns. The right grid lists the source columns plus
 * any extra names. A source reaches a target row by drag and drop, by the name-based auto-match,
 * or through a chooser for the system-parameter method, and each of these writes into srccolname.
 * Edits stay in the grid until revbind() copies complete rows back into ltranWrap.columnassigns.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class ColumnassignsetupPane extends JPanel {

    /**
     * Transfer settings: supplies the target logic table, the columnassigns list that revbind
     * rewrites, and the optional extcolnames of the source service.
     */
    Ltranwrap ltranWrap;
    /**
     * Source logic table whose db tables fill the right-hand grid.
     */
    Logictablewrap srcLogicTable;
    private DBTableModel srcModel; //原表所有字段的集合

    /**
     * Grid data for the assignment table, with one row per target column and the fields colname,
     * assignmethod, srccolname, memo and cnname.
     */
    private DBTableModel targetModel;
    private AssignEditableTable targetTable;
    private CEditableTable srcTable;

    /**
     * Order matters here. Both fields must be set before createSourcePanel reads them, and
     * createAssignPanel must create targetModel and targetTable before fillTargetRows fills them.
     * Drag and drop is wired last because it needs both tables. createToolbar can run first
     * because its actions only touch the grids when clicked.
     */
    public ColumnassignsetupPane(Logictablewrap srclogictable, Ltranwrap ltranwrap) {
        setLayout(new BorderLayout());

        add(createToolbar(), BorderLayout.NORTH);

        srcLogicTable  = srclogictable;
        ltranWrap = ltranwrap;

        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        add(sp, BorderLayout.CENTER);

        sp.setLeftComponent(createAssignPanel());
        sp.setRightComponent(createSourcePanel());

        // The left pane starts 600 pixels wide, giving the assignment grid the larger share.
        sp.setDividerLocation(600);
        fillTargetRows();
        initDragAndDrop();
    }

    /**
     * Defines the five assignment columns and creates targetModel and targetTable; the rows are
     * added later by fillTargetRows.
     */
    JPanel createAssignPanel(){
        JPanel p=  new JPanel();
        p.setLayout(new BorderLayout());

        Vector vec = new Vector();

        // Target column name, shown upper-case and read-only because the rows come from the target
        // table definition.
        DBColumnDisplayInfo colnameinfo = new DBColumnDisplayInfo("colname","varchar","列名");
        colnameinfo.setTablecolumnwidth(200);
        colnameinfo.setUppercase(true);
        colnameinfo.setReadonly(true);

        vec.add(colnameinfo);


        // Assignment method picked from a combo box: "=", "累加" (accumulate) or "系统参数" (system
        // parameter). Picking the last one opens the system-parameter chooser through
        // AssignEditableTable.onitemchanged.
        DBColumnDisplayInfo aminfo =  new DBColumnDisplayInfo("assignmethod","varchar","操作");
        aminfo.setEditcomptype("combobox");
        aminfo.addComboxBoxItem("=","=");
        aminfo.addComboxBoxItem("累加","累加");
        aminfo.addComboxBoxItem("系统参数","系统参数");
        vec.add(aminfo);

        // Editable source expression; drag and drop and auto-match write names here in the
        // ${table.column} form.
        colnameinfo = new DBColumnDisplayInfo("srccolname", "varchar", "源表列名");
        colnameinfo.setTablecolumnwidth(200);
        colnameinfo.setUppercase(true);
        vec.add(colnameinfo);

        colnameinfo = new DBColumnDisplayInfo("memo", "varchar", "备注");
        colnameinfo.setTablecolumnwidth(200);
        vec.add(colnameinfo);

        colnameinfo  =  new DBColumnDisplayInfo("cnname","varchar","中文名");
        colnameinfo.setTablecolumnwidth(150);
        colnameinfo.setReadonly(true);
        vec.add(colnameinfo);






        targetModel = new  DBTableModel(vec);

        // The table shows targetModel through a Sumdbmodel wrapper, so code that reads
        // targetTable.getModel() gets the wrapper rather than targetModel itself.
        targetTable =   new AssignEditableTable(new Sumdbmodel(targetModel));


        JScrollPane sp = new JScrollPane(targetTable);
        sp.setPreferredSize(new Dimension(500,500));
        p.add(sp,BorderLayout.CENTER);
        sp.setMinimumSize(new Dimension(500,300));
        return p;
    }




    /**
     * Builds the read-only source list. It holds every column of each source db table as
     * "table.column" with its Chinese name, followed by each extra column name, which gets no
     * table prefix and no Chinese name.
     */
    JPanel createSourcePanel(){


        Vector vec = new Vector();
        DBColumnDisplayInfo colnameinfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
        colnameinfo.setTablecolumnwidth(250);
        colnameinfo.setUppercase(true);
        vec.add(colnameinfo);

        colnameinfo  =  new DBColumnDisplayInfo("cnname","varchar","中文名");
        colnameinfo.setTablecolumnwidth(150);
        vec.add(colnameinfo);



        DBTableModel dbtm = new DBTableModel(vec);
        srcTable = new CEditableTable(new Sumdbmodel(dbtm));
        srcTable.setReadonly(true);
        List<Dbtablewrap> tables  = srcLogicTable.dbtables;
        for(Dbtablewrap dbtable : tables){
            String  tname = dbtable.tablename;

            List<DBColumnInfo> cols =  dbtable.cols;
            for(DBColumnInfo col : cols){
               int row =  dbtm.getRowCount();
                dbtm.appendRow();

                // Qualifying with the table name keeps same-named columns of different tables
                // apart; autoMatchColumns strips this prefix again when comparing.
                dbtm.setItemValue(row,"colname",tname+"."+col.getColumnname());
                dbtm.setItemValue(row,"cnname",col.getCnname());


            }
        }
        // A null extcolnames array adds no rows.
        List<String>extcolnames = ltranWrap.srclogictableservice.extcolnames==null?null:java.util.Arrays.asList(ltranWrap.srclogictableservice.extcolnames);
        if(extcolnames!=null){
            for(String extname : extcolnames){
                int row =  dbtm.getRowCount();
                dbtm.appendRow();
                dbtm.setItemValue(row,"colname", extname);


            }
        }

        HashMap mapnodisp = new HashMap();
        mapnodisp.put("colname","colname");
        mapnodisp.put("cnname","cnname");
        HashMap macdisp = new HashMap();
        macdisp.put("cnname","cnname");
        // The table is wrapped in a SearchablecolumnPane, and that pane is what the right side of
        // the split shows.
        SearchablecolumnPane maincompt = new SearchablecolumnPane("trancodecol",srcTable, dbtm, mapnodisp,macdisp,null);


        // srcModel copies the structure of the displayed model and is bound to it with bindMemds;
        // autoMatchColumns walks srcModel rather than dbtm.
        srcModel = dbtm.copyStruct();

        srcModel.bindMemds(dbtm);
       return  maincompt;

    }

    /**
     * Adds one row per target column with "=" as the default method, then overlays the saved
     * assignments matched on targetcolname. A saved assignment whose name is not found (row below
     * zero) does not appear in the grid, so revbind will not write it back.
     */
    void  fillTargetRows(){

        List<Dbtablewrap> tables  = ltranWrap.targetlogictable.dbtables;

        for(Dbtablewrap dbtable : tables) {
            String  tname = dbtable.tablename;
            List<DBColumnInfo> cols =  dbtable.cols;
            for (DBColumnInfo col : cols) {
                int row = targetModel.getRowCount();
                targetModel.appendRow();
                String key = tname + "." +  col.getColumnname();
                targetModel.setItemValue(row, "colname", key);
                targetModel.setItemValue(row, "cnname", col.getCnname());
                targetModel.setItemValue(row,"assignmethod","=");
            }



        }

        List<Columnassignwrap> assigns = ltranWrap.columnassigns;
        for( Columnassignwrap assignwrap : assigns){
            int row = targetModel.searchColumnvalue("colname",assignwrap.targetcolname);
            if(row>=0){
                targetModel.setItemValue(row,"assignmethod",assignwrap.assignmethod);
                targetModel.setItemValue(row,"srccolname",assignwrap.srccolname);
                targetModel.setItemValue(row,"memo",assignwrap.memo);
            }

        }




    }

     /**
      * The source table is the drag source and the target table the drop site, and one handler
      * instance serves both. INSERT mode yields a drop point, which importData maps to a row with
      * rowAtPoint.
      */
     void  initDragAndDrop(){
         //目标表的引用，是从源表拖拽过来的。
         srcTable.setDragEnabled(true);
         targetTable.setDropMode(DropMode.INSERT);
         ColumnTransferHandler th = new ColumnTransferHandler();
         srcTable.setTransferHandler(th);
         targetTable.setTransferHandler(th);



    }


    /**
     * Carries a source column name from srcTable to a target row as JSON text built from a
     * Tranwrap.
     */
    class ColumnTransferHandler extends TransferHandler {
        @Override
        public boolean importData(TransferHandler.TransferSupport td) {

            try {

                Transferable tr = td.getTransferable();
                // Only string data is read. Any failure here or in parsing is printed, and the
                // drop is refused by returning false.
                String data = (String) tr.getTransferData(DataFlavor.stringFlavor);


                Gson gson = new Gson();
                com.callebex.npserver.databridge.setup.menutreenodes.ColumnassignsetupPane.Tranwrap trwp = gson.fromJson(data, Tranwrap.class);

                Point pt = td.getDropLocation().getDropPoint();



                // A drop onto any component other than targetTable, or outside its rows, gives no
                // valid row, so nothing is written, yet true is still returned.
                int row  = td.getComponent()==targetTable ? targetTable.rowAtPoint(pt) : -1;

                if(row>=0 && row < targetModel.getRowCount()) {
                    String dropcol = trwp.colname;
                    // Example: dragging "ORDERS.ID" onto a row stores "${ORDERS.ID}" as its source
                    // and overwrites any earlier value; the TableModelEvent refreshes just that
                    // row.
                    targetModel.setItemValue(row,"srccolname","${"+dropcol+"}");
                    targetTable.tableChanged(new TableModelEvent(targetModel,row));
                }


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }


            return true;
        }

        /**
         * Every drop location and flavor is accepted here; importData decides later whether a row
         * is actually written.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            return true;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        /**
         * Ends any open target-cell edit as a drag begins. Only COPY is offered, so a drag never
         * removes rows from the source list.
         */
        @Override
        public int getSourceActions(JComponent c) {
            targetTable.stopEdit();
            return COPY;
        }

        /**
         * Packs the colname of the current source row. With no current row, null is returned and
         * no transfer takes place.
         */
        @Override
        protected Transferable createTransferable(JComponent c) {

            int row = srcTable.getRow();
            if(row<0)
                return null;

            DBTableModel dbm = (DBTableModel) srcTable.getModel();

            Tranwrap trwp = new Tranwrap();
            trwp.colname = dbm.getItemValue(row,"colname");
            String json = trwp.toGson();

            return new StringSelection(json);
        }
    }


     /**
      * Drag payload holding one column name, which Gson turns into JSON text and back.
      */
     public  static class  Tranwrap{
        public  String colname;

        public  String toGson(){
            Gson gson = new Gson();
            return gson.toJson(this);
        }




     }


     /**
      * Rebuilds ltranWrap.columnassigns from the grid after calling stopEdit on the target table.
      * Only rows with both a method and a source are kept, so a row left at the default "=" with
      * an empty srccolname is skipped. Always returns 0.
      */
     public int  revbind(){
         targetTable.stopEdit();
       ltranWrap.columnassigns.clear();
       for(int row=0;row<targetModel.getRowCount();row++){
           Columnassignwrap  colassignwrp = new Columnassignwrap();
           colassignwrp.targetcolname=  targetModel.getItemValue(row,"colname");
           colassignwrp.assignmethod =   targetModel.getItemValue(row,"assignmethod");
           colassignwrp.srccolname =  targetModel.getItemValue(row,"srccolname");
           colassignwrp.memo= targetModel.getItemValue(row,"memo");
           if(colassignwrp.assignmethod.length()>0 && colassignwrp.srccolname.length()>0)
               ltranWrap.columnassigns.add(colassignwrp);
       }
         return 0;
     }


    /**
     * Toolbar with two buttons. One opens a new non-modal SearchDialog on each click; the other
     * runs autoMatchColumns.
     */
    JPanel createToolbar() {
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEADING));



        //------- 搜索
        AbstractAction ac = new AbstractAction("搜索目标列") {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog d = new SearchDialog();
                d.pack();
                d.setVisible(true);
            }


        };
        JButton b = new JButton(ac);
        p.add(b);



        //------- 自动生成


        ac = new AbstractAction("自动匹配列") {
            @Override
            public void actionPerformed(ActionEvent e) {
                autoMatchColumns();
            }
        };
        b = new JButton(ac);
        p.add(b);


        return p;
    }


    /**
     * After the user confirms overwriting, fills srccolname for each target row whose bare column
     * name equals a source column's bare name. The comparison is case-sensitive and uses the text
     * after the last dot. Target names without a dot are never matched, while extra source names
     * without a dot are compared whole.
     */
    void autoMatchColumns(){
        targetTable.stopEdit();
        //-----自动选择列名相同的列.  源表名要去掉
        boolean ok = YesnoDialog.yesno("警告", "自动生成将覆盖现在设置的值，继续？");
        if(!ok)
            return;
        for (int row =0;row<srcModel.getRowCount();row++){
            String srcname =  srcModel.getItemValue(row,"colname");
            String tar = srcname;
            int pos = tar.lastIndexOf(".");
             if(pos>=0){
                 tar = tar.substring(pos+1);
             }
            // Example: source "SRC.ID" and target "DST.ID" both reduce to "ID", so the target row
            // gets "${SRC.ID}". When several source tables share a column name, the last one in
            // srcModel order wins, because later rows overwrite earlier ones.
            for(int r2=0;r2<targetModel.getRowCount();r2++){
                String tarcol = targetModel.getItemValue(r2,"colname");
                int pos2 =  tarcol.lastIndexOf(".");
                if(pos2>=0){
                   String tarcol2 =   tarcol.substring(pos2+1);
                   if(tarcol2.equals(tar)){
                       targetModel.setItemValue(r2,"srccolname","${"+srcname+"}");
                       targetTable.tableChanged(new TableModelEvent(targetModel,r2));
                   }
                }
            }

        }
    }


    /**
     * Assignment grid that offers a system-parameter chooser when the method changes and on
     * double-clicks in the source cell editor.
     */
    class AssignEditableTable extends CEditableTable{

        public AssignEditableTable(TableModel dataModel) {
            super(dataModel);

            DBTableModel dbm = (DBTableModel) dataModel;
            TargetRowClickAdapter tradapt = new TargetRowClickAdapter();
            // The listener goes on the srccolname editor component, so double-clicks are seen
            // while that cell is being edited.
            JComponent edcomp = dbm.getColumninfo("srccolname").getEditComponent();
            edcomp.addMouseListener(tradapt);


        }

        /**
         * Only a change to assignmethod triggers the chooser; the inner DBTableModel is reached
         * through the Sumdbmodel wrapper.
         */
        @Override
        protected void onitemchanged(int row, String colname) {

            if(colname.equalsIgnoreCase("assignmethod")){
                DBTableModel dbm =((Sumdbmodel)getModel()).getDbmodel();
                promptSystemValue(row, dbm);
            }
        }

        /**
         * Acts only for the "系统参数" method. It shows SystemvalueHov and, if that dialog reports OK,
         * writes its result into the row's source column and refreshes that row; any other method
         * leaves the row unchanged.
         */
        void promptSystemValue(int row, DBTableModel dbm) {
            String method =  dbm.getItemValue(row,"assignmethod");
            if(method.equals("系统参数")){
                SystemvalueHov hov = new SystemvalueHov(null,"选择系统参数");
                hov.pack();
                hov.setVisible(true);
                if(hov.isOk()){
                    dbm.setItemValue(row,"srccolname",hov.getResult());
                    tableChanged(new TableModelEvent(dbm,row));
                }
            }
        }
    }



    /**
     * Non-modal, always-on-top find box that steps through the target column names.
     */
    class SearchDialog   extends CDialogOkcancel{


        private CPlainTextField searchField ;
        /**
         * Row of the previous hit; the next search starts just after it. Because it starts at -1,
         * the first search begins at row 0, and each dialog opened from the toolbar starts afresh.
         */
        int  lastMatchRow = -1;

        public SearchDialog(){
            super((Frame) null,"搜索",false);
            setAlwaysOnTop(true);
            setLayout(new BorderLayout());

            JPanel p =  new JPanel();
            p.setLayout(new FlowLayout(FlowLayout.LEADING));
            JLabel  lbl =   new JLabel("搜索");
            p.add(lbl);

             searchField = new CPlainTextField();
            searchField.setPreferredSize(new Dimension(400,30));

            // Pressing Enter in the field runs the same search as the search button.
            searchField.addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(KeyEvent e) {

                }

                @Override
                public void keyPressed(KeyEvent e) {
                    if(e.getKeyCode()== KeyEvent.VK_ENTER ){
                        searchNext();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {

                }
            });
            p.add(lbl);

            p.add(searchField);

            Container c = getContentPane();
            c.setLayout(new BorderLayout());
            c.add(p,BorderLayout.CENTER);
            c.add(createOkcancelPane(),BorderLayout.SOUTH);

            localCenter();
        }

        @Override
        protected JPanel createOkcancelPane() {
            JPanel p = new JPanel();

            AbstractAction ac  = new AbstractAction("搜索") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    searchNext();
                }


            };

            JButton b = new JButton(ac);
            p.add(b);

            ac = new AbstractAction("关闭") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SearchDialog.this.dispose();

                }
            };

            b = new JButton(ac);
            p.add(b);

            return  p;
        }


        /**
         * Case-insensitive substring search on colname. It runs forward from lastMatchRow and
         * wraps to the top at the end; a blank query does nothing. Example: with hits at rows 2
         * and 5 and lastMatchRow at 5, the first loop finds nothing after row 5, and the second
         * finds row 2.
         */
        void  searchNext(){
            String search = searchField.getText().trim();
            if(search.length()==0)
                return;
            search = search.toLowerCase();
            boolean  ismatched = false;
            for(int row = lastMatchRow+1;  row < targetModel.getRowCount(); row++){

                String colname = targetModel.getItemValue(row, "colname");

                colname = colname.toLowerCase();
                if(colname.indexOf(search)>=0){
                    targetTable.changeSelection(row,0,false,false);
                    lastMatchRow =row;
                    ismatched  = true;
                    break;
                }
            }
            if(ismatched)
                return;

            // The wrap-around scan stops before lastMatchRow, so when that row is the only hit,
            // the selection and lastMatchRow stay as they are.
            for(int row =0; row <lastMatchRow;row ++){
                String colname = targetModel.getItemValue(row, "colname");

                colname = colname.toLowerCase();
                if(colname.indexOf(search)>=0){
                    targetTable.changeSelection(row,0,false,false);
                    lastMatchRow =row;
                    ismatched  = true;
                    break;
                }
            }

        }
    }


    /**
     * Double-click handler for the srccolname editor. It ends the edit, then offers the
     * system-parameter chooser for the current row, which only opens when that row's method is
     * "系统参数".
     */
    class TargetRowClickAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if(e.getClickCount()>1){
                int  row = targetTable.getRow();

                DBTableModel dbm = (DBTableModel) targetTable.getModel();
                if(row<0)
                    return;
                targetTable.stopEdit();
                targetTable.promptSystemValue(row, dbm);

            }
        }
    }




}
