/*
 * A modal OK/Cancel picker that lists rows in a read-only, multi-select table, narrows them as the
 * user types in a search box, and returns the key-column values of the chosen rows. Each
 * constructor fills the column arrays first, because initLayout builds the table and creates
 * dbmodel from them. Only after that are rows loaded, the table refreshed, and
 * Localdbcache.buildCache run over the loaded model. Typing calls search, which passes dbmodel to
 * Localdbcache.doSearch and refreshes the Sumdbmodel the table shows. The OK button, Enter in the
 * search box and a double-click all go through onOk, which sets ok only when at least one row is
 * selected.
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

/*
实现了多选功能，如果不需要多选，只需要在初始化table时调用 table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
 */

public class ListdlgBase extends CDialogOkcancel{
    /**
     * Holds the rows and is what search hands to Localdbcache.doSearch; it is created by
     * createDbmodel during initLayout, so it is null until then.
     */
    protected DBTableModel dbmodel;
    protected CEditableTable table;
    /**
     * Title of the first column, which is the key column; it is passed to both buildCache and
     * doSearch, so both calls use the same value.
     */
    String keyColTitle = "";
    /**
     * This map and chineseCols are passed unchanged to Localdbcache.buildCache and doSearch; this
     * class never reads their entries.
     */
    HashMap<String,String> searchableCols;
    HashMap<String,String> chineseCols;
    /**
     * Parallel arrays with one entry per column, which createDbmodel turns into column
     * definitions; index 0 is the key column that getSelectedvalues reads.
     */
    String[] columnNames;
    String[] columnTitles;
    int[] columnWidths;
    Category log = Category.getInstance(ListdlgBase.class);
    /**
     * Builds a one-column list from plain strings: the key column gets the given name and title
     * and a width of 400, and each value becomes one row.
     */
    public ListdlgBase(Frame frm, String title, Vector<String> selectablevalues, String keycolname, String keycoltitle, HashMap<String,String> searchablecols, HashMap<String,String> chinesecols){
        super(frm, title, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        columnNames = new String[1];
        columnNames[0] = keycolname;
        columnTitles = new String[1];
        columnTitles[0] = keycoltitle;
        columnWidths = new int[1];
        columnWidths[0] = 400;

        keyColTitle = keycoltitle;
        this.searchableCols = searchablecols;
        this.chineseCols = chinesecols;
        // Must come after the column arrays are set, since createTablePane calls createDbmodel,
        // which reads them; dbmodel exists only after this call.
        initLayout();
        localCenter();

        // Rows are appended to the empty model one per value, so counter i is the index of the row
        // just added; for values a, b the rows are 0=a and 1=b.
        int i = 0;
        for(String v: selectablevalues){
            dbmodel.appendRow();
            dbmodel.setItemValue(i, keycolname, v);
            i++;
        }
        // Tells the table the model changed so the loaded rows appear.
        table.tableChanged(new TableModelEvent(dbmodel));

        table.addMouseListener(new RowDoubleClickListener());
        //cache
        try{
            // The cache is built after the rows are loaded; any exception is only logged, and the
            // dialog still opens.
            Localdbcache.buildCache(keycoltitle,dbmodel,searchablecols,chinesecols);
        }catch(Exception ex){
            log.error("error", ex);
        }
    }
    /**
     * Takes its columns from an existing model, copying each display column's name, title and
     * table width; the first column is the key, so the source needs at least one column because
     * columnTitles[0] is read.
     */
    public ListdlgBase(Frame frm, String title, DBTableModel orgvalues, HashMap<String,String> searchablecols, HashMap<String,String> chinesecols){
        super(frm, title, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        int columnCount = orgvalues.getColumnCount();
        columnNames = new String[columnCount];
        columnTitles = new String[columnCount];
        columnWidths = new int[columnCount];
        for(int i=0; i<columnCount; i++){
            DBColumnDisplayInfo info = orgvalues.getDisplaycolumninfos().elementAt(i);
            columnNames[i] = info.getColname();
            columnTitles[i] = info.getTitle();
            columnWidths[i] = info.getTablecolumnwidth();
        }

        keyColTitle = columnTitles[0];
        this.searchableCols = searchablecols;
        this.chineseCols = chinesecols;
        initLayout();
        localCenter();

        int i = 0;
        // Here the rows come from orgvalues through bindMemds instead of being appended one by
        // one.
        dbmodel.bindMemds(orgvalues);
        table.tableChanged(new TableModelEvent(dbmodel));

        table.addMouseListener(new RowDoubleClickListener());
        //cache
        try{
            Localdbcache.buildCache(columnTitles[0],dbmodel,searchablecols,chinesecols);
        }catch(Exception ex){
            log.error("error", ex);
        }
    }


    protected void bindData() {

    }

    /**
     * Puts the search box on top, the table in the center and the OK/Cancel buttons at the bottom;
     * the search panel is built before the table, but its listeners use table only when events
     * fire.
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

        // The field gets two listeners: text changes trigger search, and arrow and Enter keys
        // drive the table, so the user can pick a row without leaving the box.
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
                // Cancel clears ok before closing, so a caller checking ok sees that the dialog
                // was dismissed.
                ok = false;
                ListdlgBase.this.dispose();
            }
        }));
       return pane;
    }
    /**
     * Returns the key-column values of the selected rows in the ascending order JTable reports,
     * passing the table's row indexes straight to dbmodel; with nothing selected the vector is
     * empty.
     */
    public Vector<String> getSelectedvalues(){
        Vector<String> selvals = new Vector<String>();
        String keycolname = columnNames[0];
        int[] selrows = table.getSelectedRows();
        for(int i=0; selrows != null && i< selrows.length; i++ ){
            selvals.add(dbmodel.getItemValue(selrows[i], keycolname));
        }
        return selvals;
    }
    /**
     * The table shows a Sumdbmodel wrapping dbmodel rather than dbmodel itself, which is why
     * search casts table.getModel() and refreshes the wrapper.
     */
    JScrollPane createTablePane(){
            createDbmodel();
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
     * Creates one varchar column per entry of columnNames, with the matching title and width, and
     * both stores the new model in dbmodel and returns it.
     */
    protected DBTableModel createDbmodel() {
        Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo> ();
        for(int i=0; i< columnNames.length; i++){
            DBColumnDisplayInfo coldef = new DBColumnDisplayInfo(columnNames[i], "varchar",columnTitles[i]);
            coldef.setTablecolumnwidth(columnWidths[i]);
            collist.add(coldef);
        }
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
     * Empty text returns at once, leaving the table as the last search left it. Otherwise, after
     * doSearch both the wrapper and the table are told the data changed, and when any row remains
     * the first is selected so Enter or OK can pick it straight away.
     */
    void search(String searchStr){
        if(searchStr.length() == 0)
            return;
        Localdbcache.doSearch(keyColTitle,dbmodel,searchStr,searchableCols,chineseCols, 2000,null);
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
         * Deleting text searches only while some text is left, matching the empty check in search.
         */
        public void removeUpdate(DocumentEvent e) {
            if(searchField.getText().length() > 0)
                search(searchField.getText());
        }
    }

    /**
     * Ends any edit, then requires at least one selected row; without one it shows a warning and
     * keeps the dialog open with ok unchanged.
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

    /**
     * Attached to the search field: Down and Up move the table's current row and Enter confirms,
     * so keyboard focus can stay in the box.
     */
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
         * A click count above one confirms through onOk, where the selection check still applies.
         */
        public void mouseClicked(MouseEvent mouseEvent) {
            if(mouseEvent.getClickCount() > 1){
                onOk();
            }
        }
    }
 }
