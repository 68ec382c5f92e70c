/*
 * A modal OK/Cancel picker that shows one key column of a given model in a read-only, multi-select
 * table, filters it as the user types, and returns the key values of the chosen rows. The
 * constructor stores the key column's name and title before initLayout, since createDbmodel builds
 * the single 400-wide column from them. The full data is then bound to dbmodel with bindMemds, and
 * Localdbcache.buildCache runs over it. Text changes call search, which hands dbmodel to
 * Localdbcache.doSearch and refreshes the Sumdbmodel the table displays. OK, Enter in the search
 * box and a double-click all go through onOk.
 */
package com.callebex.np.gui.control;

import com.callebex.np.util.Localdbcache;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class LocalsearchdmDlg extends CDialogOkcancel {

    protected DBTableModel dbmodel;
    protected CEditableTable table;
    /**
     * keyColName is the column getSelectedvalues reads; keyColTitle is the title createDbmodel
     * gives the column.
     */
    String keyColName;
    String keyColTitle;
    /**
     * Title handed to doSearch; the constructor sets it to the same title used for buildCache.
     */
    String searchColTitle = "";
    /**
     * This map and chineseCols pass unchanged to Localdbcache.
     */
    HashMap<String,String> searchableCols;
    HashMap<String,String> chineseCols;
    Category log = Category.getInstance(ListdlgBase.class);

    /**
     * The displayed model is defined with only the key column, while fulldatadm supplies the rows
     * through bindMemds.
     */
    public LocalsearchdmDlg(Frame frm, String title, String keycolname, DBTableModel fulldatadm, String keycoltitle, HashMap<String, String> searchablecols, HashMap<String, String> chinesecols) {
        super(frm, title, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        keyColName = keycolname;
        searchColTitle = keycoltitle;
        keyColTitle = keycoltitle;
        this.searchableCols = searchablecols;
        this.chineseCols = chinesecols;
        // Must follow the field assignments, because createDbmodel reads keyColName and
        // keyColTitle; dbmodel is null until this runs.
        initLayout();
        localCenter();

        int i = 0;
        dbmodel.bindMemds(fulldatadm);

        // Tells the table the model changed so the bound rows show.
        table.tableChanged(new TableModelEvent(dbmodel));
        table.addMouseListener(new RowDoubleClickListener());
        //cache
        try {
            // Built after the data is bound; any exception is only logged, so the dialog still
            // opens.
            Localdbcache.buildCache(keycoltitle, dbmodel, searchablecols, chinesecols);
        } catch (Exception ex) {
            log.error("error", ex);
        }
    }

    protected void bindData() {

    }

    /**
     * Search box on top, table in the center, OK/Cancel at the bottom.
     */
    void initLayout(){
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        JPanel searchpanel = createSearchPanel();
        pane.add(searchpanel, BorderLayout.NORTH);
        pane.add(createTablePane(), BorderLayout.CENTER);
        pane.add(createButtonPanel(), BorderLayout.SOUTH);
    }
    JPanel createSearchPanel(){
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));

        pane.add(new JLabel("搜索"));

        // Text changes trigger search, while Up, Down and Enter in the same box move the table row
        // or confirm.
        searchField = new CPlainTextField();
        searchField.setPreferredSize(new Dimension(200,30));
        pane.add(searchField);

        searchField.addDoclistener(new SearchDocumentListener());
        searchField.addKeyListener(new TableKeyListener());

        return pane;
    }
    JPanel createButtonPanel(){
        JPanel pane = new JPanel();
        pane.setLayout(new FlowLayout(FlowLayout.CENTER));
        pane.add(new JButton(new AbstractAction("确定"){
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        }));
        pane.add(new JButton(new AbstractAction("取消"){
            public void actionPerformed(ActionEvent e) {
                // Cancel clears ok so a caller can tell the dialog was dismissed.
                ok = false;
                LocalsearchdmDlg.this.dispose();
            }
        }));
       return pane;
    }
    /**
     * Reads keyColName from dbmodel for each selected row, in the ascending order JTable reports;
     * the result is empty when nothing is selected.
     */
    public Vector<String> getSelectedvalues(){
        Vector<String> selvals = new Vector<String>();
        int[] selrows = table.getSelectedRows();
        for(int i=0; selrows != null && i< selrows.length; i++ ){
            selvals.add(dbmodel.getItemValue(selrows[i], keyColName));
        }
        return selvals;
    }
    JScrollPane createTablePane(){
            createDbmodel();
            // The table displays a Sumdbmodel wrapper, which search casts back and refreshes after
            // each query.
            Sumdbmodel summodel = new Sumdbmodel(dbmodel);
            table  = new CEditableTable(summodel);
            table.setReadonly(true);
            //设为多选
            table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            JScrollPane pane = new JScrollPane(table);
            pane.setPreferredSize(new Dimension(400,500));
            return pane;
    }

    /**
     * Defines a single varchar column, 400 wide, from the key name and title, and stores the model
     * in dbmodel.
     */
    protected DBTableModel createDbmodel() {
        Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo> ();
            DBColumnDisplayInfo coldef = new DBColumnDisplayInfo(keyColName, "varchar",keyColTitle);
            coldef.setTablecolumnwidth(400);
            collist.add(coldef);
        dbmodel = new DBTableModel(collist);
        return dbmodel;
    }

    public DBTableModel getDbmodel() {
        return dbmodel;
    }

    public CEditableTable getTable() {
        return table;
    }

    private CPlainTextField searchField;

    /**
     * Empty text returns at once and leaves the last result. Otherwise doSearch runs with
     * searchColTitle, the wrapper and the table are refreshed, and the first row is selected when
     * any remain so Enter can confirm it.
     */
    void search(String searchStr){
        if(searchStr.length() == 0)
            return;
        Localdbcache.doSearch(searchColTitle,dbmodel,searchStr,searchableCols,chineseCols, 2000,null);
        Sumdbmodel summodel = (Sumdbmodel)table.getModel();
        summodel.fireDatachanged();
        table.tableChanged(new TableModelEvent(summodel));
        if(dbmodel.getRowCount() > 0)
            table.setRowSelectionInterval(0,0);

    }
    class SearchDocumentListener implements DocumentListener{

        public void changedUpdate(DocumentEvent e) {
            search(searchField.getText());
        }

        public void insertUpdate(DocumentEvent e) {
            search(searchField.getText());
        }

        /**
         * Deleting text searches only while some text is left.
         */
        public void removeUpdate(DocumentEvent e) {
            if(searchField.getText().length() > 0)
                search(searchField.getText());
        }
    }

    /**
     * Ends any edit, then needs at least one selected row; without one it warns and keeps the
     * dialog open.
     */
    protected void onOk(){
        table.stopEdit();
        int[] rowarray = table.getSelectedRows();
        if(rowarray == null || rowarray.length == 0){
            CMessageDialog.warnMessage(this, "提示", "选择一个或多个");
            return;
        }
        ok = true;
        dispose();
    }

    class TableKeyListener implements KeyListener {
        public void keyTyped(KeyEvent keyEvent) {

        }

        public void keyPressed(KeyEvent keyEvent) {
            if(keyEvent.getKeyCode() == KeyEvent.VK_DOWN){
                table.nextRow();
            }
            else if(keyEvent.getKeyCode() == KeyEvent.VK_UP){
                table.priorRow();
            }
            else if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER){
                onOk();
            }
        }

        public void keyReleased(KeyEvent keyEvent) {

        }
    }

    class RowDoubleClickListener extends MouseAdapter {

        /**
         * More than one click confirms through onOk.
         */
        public void mouseClicked(MouseEvent mouseEvent) {
            if(mouseEvent.getClickCount() > 1){
                onOk();
            }
        }
    }

}
