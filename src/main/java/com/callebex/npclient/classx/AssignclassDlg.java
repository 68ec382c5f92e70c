/*
 * Lets the user choose at most one class in each class type for a single entity, then saves those
 * choices to the server. bind fills the left table with class types, and loadClassvalue writes the
 * entity's current class into each matching row. Selecting a row rebuilds the right-hand tree from
 * that type's classes through refreshTree. Choosing a tree node writes its id and dotted path back
 * into the selected row. The search field looks up a Classsearcher built from the same class rows
 * and shows matches in a popup. Subclasses set the table and column fields, then call init and
 * bind; doSave sends only the modified rows.
 */
package com.callebex.npclient.classx;

import com.jidesoft.popup.JidePopup;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class AssignclassDlg extends CDialogOkcancel {
    /**
     * Logs under the ClasssetupFrame category rather than this class's own.
     */
    Category logger=Category.getInstance(ClasssetupFrame.class);
    protected String classtitle="";
    /**
     * These names are joined directly into the SQL text and passed to the server in doSave, so
     * subclasses must set them before bind or doSave run.
     */
    protected String classtypetablename="";
    protected String classtablename="";
    protected String classdtltablename="";
    protected String entitytablename="";
    protected String entitytablepkcolname="";
    private DBTableModel dataModel;
    private CEditableTable dataTable;
    /**
     * An extra SQL condition for the class-type query; bind replaces null or empty with 1=1.
     */
    private String classtypewheres="";
    Classselecttree classTree;
    String entityid="";
    public AssignclassDlg(Frame owner, String title,String entityid) {
        super(owner, title, true);
        this.entityid=entityid;
    }

    /**
     * Builds the layout: the class-type table on the left, the search field and tree on the right
     * with the divider at 385 pixels, and Save/Cancel below. It must run before bind, because bind
     * and refreshTree use dataModel, dataTable and classTree, which are created here.
     */
    protected void init(){
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        JSplitPane splitpane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        contentPane.add(splitpane,BorderLayout.CENTER);
        splitpane.setLeftComponent(createTablePane());
        splitpane.setRightComponent(createSearchPanel());
        splitpane.setDividerLocation(385);
        contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
    }
    JPanel createSearchPanel(){
        JPanel panel=new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel panelupper=new JPanel();
        panel.add(panelupper,BorderLayout.NORTH);
        panelupper.setLayout(new FlowLayout(FlowLayout.LEADING));
        searchField=new CPlainTextField();
        panelupper.add(searchField);
        searchField.setPreferredSize(new Dimension(200,30));
        // Only onchanged does anything; the other callbacks return false or do nothing, so the
        // field offers no value-lookup help.
        searchField.setChangelistener(new CFormatTextFieldListener(){
            public void onchanged(CFormatTextField comp, String value, String oldvalue) {
                doSearch();
            };
            public boolean isHov(String editorname) {
                return false;
            }
            public void invokeHov(String editorname,String newvalue,String oldvalue) {
            }

            public boolean confirmHov(String editorname,String newvalue,String oldvalue) {
                return false;
            }

            public void cancelHov(String editorname,String newvalue, String oldvalue) {
            }
        });
        panelupper.add(new JButton(new AbstractAction("搜索"){
            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        }));
        panel.add(createTreePane(),BorderLayout.CENTER);
        return panel;
    }
    private JScrollPane createTreePane(){
        classTree=new Classselecttree();
        // Tree selection changes flow to TreeSelectListener, which writes the chosen class into
        // the selected table row.
        classTree.addChangelistener(new TreeSelectListener());
        return new JScrollPane(classTree);
    }
    /**
     * A fixed size, so pack always sizes the dialog to 900 by 600.
     */
    public Dimension getPreferredSize(){
        return new Dimension(900,600);
    }

    /**
     * The table wraps dataModel in a Sumdbmodel, and column 0 is the line-number column from
     * CLinenoDisplayinfo. It is read-only, so row values change only through tree selection or
     * loading.
     */
    private Component createTablePane() {
        dataModel = this.createTableModel();
        Sumdbmodel sumdbmodel = new Sumdbmodel(dataModel);
        dataTable = new CEditableTable(sumdbmodel);
        dataTable.setReadonly(true);
        dataTable.addSelectionlistener(new RowSelectListener());
        dataTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
        return new JScrollPane(dataTable);
    }

    /**
     * Columns: line number, type label, class path, and the two ids; classid and classname hold
     * the entity's chosen class for that type.
     */
    DBTableModel createTableModel(){
        Vector ndl = new Vector();
        ndl.add(new CLinenoDisplayinfo());
        DBColumnDisplayInfo classtypeinfo = new DBColumnDisplayInfo("classtype","varchar","分类类型");
        classtypeinfo.setTablecolumnwidth(100);
        ndl.add(classtypeinfo);
        DBColumnDisplayInfo classnameinfo = new DBColumnDisplayInfo("classname","varchar","分类名");
        classnameinfo.setTablecolumnwidth(220);
        ndl.add(classnameinfo);
        ndl.add(new DBColumnDisplayInfo("classtypeid","varchar","分类类型ID"));
        ndl.add(new DBColumnDisplayInfo("classid","varchar","分类ID"));
        return new DBTableModel(ndl) ;
    }
    protected void bind(){
        RemotesqlHelper helper = new RemotesqlHelper();
        if (classtypewheres==null || "".equals(classtypewheres)){
            classtypewheres="1=1";
        }
        // The Oracle (+) outer join keeps class types that have no matching employee. The extra
        // condition sits in parentheses, so an OR inside it cannot widen the rest of the clause.
        String sql = "select a.* ,e.employeename inputmanname from "+classtypetablename+" a,pub_employee e\n"
            +"where a.inputmanid=e.employeeid(+) and ("+classtypewheres+")order by a.classtypeid";
        // This value is never changed before the check, so row 0 is always the one selected when
        // any rows load.
        int selectedrow = -1;
        try {
            DBTableModel dm = helper.doSelect(sql, 0, 1000);
            dataModel.clearAll();
            dataModel.bindMemds(dm);
            dataTable.tableChanged(new TableModelEvent(dataModel));
            if (dataModel.getRowCount() > 0) {
                if (selectedrow < 0)
                    selectedrow = 0;
                dataTable.changeSelection(selectedrow, 0, false, false);
                // Runs before the classid check below, since classid is only filled by this call.
                // The tree is built here only if row 0 already has a saved class.
                loadClassvalue();
                if (dataModel.getItemValue(selectedrow,"classid").length()>0){
                    refreshTree(selectedrow);
                }
            }
        } catch (Exception e) {
            logger.error("error",e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
        }
    }
    /**
     * Every row selection rebuilds the tree for that row's class type.
     */
    class RowSelectListener implements CTablerowcolselectionListener {
        public void select(int row, int col) {
            refreshTree(row);
        }
    }
    /**
     * Loads every class of the row's type as an Oracle hierarchy: roots are classes whose
     * parentclassid is null or 0, and children follow by parentclassid. The same rows feed both
     * the search index and the tree. If the load fails, the cursor is reset and the method
     * returns, leaving the old tree and searcher in place.
     */
    void refreshTree(int row){
        String classtypeid = dataModel.getItemValue(row, "classtypeid");
        String sql = "select * from "+classtablename+" where classtypeid="+classtypeid
        +" \n start with nvl(parentclassid,0)=0\n"
        + " connect by parentclassid = prior classid order by classno";
        RemotesqlHelper helper=new RemotesqlHelper();
        DBTableModel recdata=null;
        try {
            setWaitcursor();
            recdata = helper.doSelect(sql,0,10000);
            // A new searcher replaces the old one on each refresh, so search covers only the class
            // type shown.
            classSearcher=new Classsearcher();
            classSearcher.createSearchdbmodel("classsearch",recdata);
        } catch (Exception ex) {
            logger.error("error",ex);
            setDefaultcursor();
            CMessageDialog.errorMessage((Frame)null,"错误",ex.getMessage());
            return;
        }
        int typerow = dataTable.getRow();
        // While this flag is set, TreeSelectListener ignores events. Without it, the selection
        // changes caused by rebuilding and expanding the tree would overwrite the row's class. The
        // finally block clears it even if building fails.
        refreshing=true;
        try {
            logger.debug("start createtree");
            classTree.createFromdm(dataModel, typerow, recdata);
            logger.debug("end createtree");
            String classid = dataModel.getItemValue(row, "classid");
            // An empty classid means no class is assigned, and the tree is left collapsed.
            if (classid.length()>0){
                Classtreenode treenode=classTree.searchByclassid(classid,true);
                TreePath treepath=classTree.createTreepath(treenode);
                classTree.expandPath(treepath);
                classTree.scrollPathToVisible(treepath);
            }
        }
        finally{
            refreshing=false;
            setDefaultcursor();
        }
    }
    /**
     * Shared between refreshTree and TreeSelectListener; it is true only while refreshTree is
     * building the tree.
     */
    boolean refreshing=false;
    class TreeSelectListener implements ChangeListener{
        /**
         * Does nothing when no type row is selected or during a rebuild. A path ending in a
         * Classtreenode stores that class; a null path clears both columns; a path ending in any
         * other node changes nothing.
         */
        public void stateChanged(ChangeEvent e) {
            int typerow = dataTable.getRow();
            if (typerow<0) return;
            if (refreshing) return;
            Classselecttree.CheckSelectionModel checkSelectionModel = (Classselecttree.CheckSelectionModel)classTree.getSelectionModel();
            TreePath selectedpath=checkSelectionModel.getSelectionPath();
            if (selectedpath!=null &&selectedpath.getLastPathComponent() !=null){
                if (selectedpath.getLastPathComponent() instanceof Classtreenode){
                    Classtreenode treenode = (Classtreenode)selectedpath.getLastPathComponent();
                    String classid = treenode.getClassid();
                    dataModel.setItemValue(typerow,"classid",classid);
                    // The name column holds the full dotted path, not just the node's own name.
                    String classpath = getClassPath(treenode);
                    dataModel.setItemValue(typerow,"classname",classpath);
                    dataTable.tableChanged(new TableModelEvent(dataModel));
                }
            }
            else{//清空
                dataModel.setItemValue(typerow,"classid","");
                dataModel.setItemValue(typerow,"classname","");
                dataTable.tableChanged(new TableModelEvent(dataModel));
            }
        }
    }
    /**
     * Recurses upward while the parent is a Classtreenode and stops at the first parent that is
     * not one. For example, node B under A under a plain root gives "A.B".
     */
    private String getClassPath(Classtreenode treenode) {
        TreeNode parent = treenode.getParent();
        if (parent instanceof Classtreenode){
            return getClassPath((Classtreenode)parent)+"."+treenode.getClassname();
        }else{
            return treenode.getClassname();
        }
    }
    /**
     * Reads the classes this entity is already linked to through the detail table. Each one is
     * placed in the row whose classtypeid matches; types not in the table are skipped. If one type
     * has several classes, the last row read wins.
     */
    protected void loadClassvalue(){
        String sql = "select a.classtypeid,a.classid,a.classname from "+classtablename+" a,"+classdtltablename+" b\n"
        +"where a.classid=b.classid \n"
        +"and b."+entitytablepkcolname+"="+entityid;
        RemotesqlHelper helper = new RemotesqlHelper();
        try {
            DBTableModel dm = helper.doSelect(sql, 0, 1000);
            for(int i=0;i<dm.getRowCount();i++){
                String classtypeid = dm.getItemValue(i, "classtypeid");
                int vecrow = dataModel.searchColumnvalue("classtypeid",classtypeid) ;
                if (vecrow>=0){
                    String classid = dm.getItemValue(i, "classid");
                    int col_classid = dataModel.getColumnindex("classid");
                    // The class id is written both as the stored database value and as the current
                    // item value.
                    RecordTrunk er = dataModel.getRecordThunk(vecrow);
                    er.setdbValueAt(col_classid,classid);
                    dataModel.setItemValue(vecrow,"classid",classid);

                    int col_classname = dataModel.getColumnindex("classname");
                    er.setdbValueAt(col_classname,classid);
                    String classname = queryClassPath(classtypeid,classid);
                    dataModel.setItemValue(vecrow,"classname",classname);
                    // Resetting the status after the writes keeps loaded values from counting as
                    // user changes, so doSave does not resend them.
                    dataModel.setdbStatus(vecrow, 0);
                    dataTable.tableChanged(new TableModelEvent(dataModel,vecrow));
                }
            }
        } catch (Exception e) {
            logger.error("error",e);
            CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
        }
    }
    /**
     * Walks from the given class up to its root with connect by on parentclassid, then joins the
     * names with dots. For example, rows A then B give "A.B". A null result gives an empty string,
     * and no rows also gives an empty string.
     */
    private String queryClassPath(String classtypeid,String classid)throws Exception{
        RemotesqlHelper helper = new RemotesqlHelper();
        StringBuffer sql =new StringBuffer();
        sql.append("select classname from ").append(classtablename);
        sql.append(" where classtypeid=").append(classtypeid).append(" \n");
        sql.append(" start with classid=").append(classid);
        sql.append(" connect by classid = prior parentclassid order by classno");
        DBTableModel dm = helper.doSelect(sql.toString(), 0, 1000);
        if (dm!=null){
            String classname="";
            for (int i=0;i<dm.getRowCount();i++){
                if (classname.length()>0)
                    classname+="."+dm.getItemValue(i,"classname");
                else
                classname=dm.getItemValue(i,"classname");
            }
            return classname;
        }else
            return "";
    }
    /**
     * Save goes through onOk, which saves first; Cancel closes through onCancel without saving.
     */
    protected JPanel createOkcancelPane() {
        JPanel okcancelPane = new JPanel();
        okcancelPane.setLayout(new FlowLayout(FlowLayout.CENTER));
        okcancelPane.add(new JButton(new AbstractAction("保存") {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        }));
        okcancelPane.add(new JButton(new AbstractAction("取消") {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }));
        return okcancelPane;
    }

    /**
     * The dialog closes only when doSave returns 0. On failure it stays open with the edits
     * intact.
     */
    protected void onOk() {
        if (doSave()!=0)
            return;
        super.onOk();
    }
    /**
     * Returns 0 without contacting the server when no rows are modified. The request carries the
     * command name, then a ParamCommand with the table and column names and the entity id, then a
     * DataCommand with the modified rows. A reply that does not start with "+OK" is thrown as an
     * error and shown, and -1 is returned. On success every row's status returns to 0, so the next
     * save sends nothing until new edits are made.
     */
    protected int doSave(){
        DBTableModel recdata = dataModel.getModifiedData();
        if (recdata.getRowCount()==0){
            return 0;
        }
        ClientRequest request=new ClientRequest(this.getAssignMemberclassCommand());
        ParamCommand paramCommand=new ParamCommand();
        request.addCommand(paramCommand);
        paramCommand.addParam("classtablename",classtablename);
        paramCommand.addParam("classdtltablename",classdtltablename);
        paramCommand.addParam("entityid",entityid);
        paramCommand.addParam("entitytablepkcolname",entitytablepkcolname);
        DataCommand dcommand =new DataCommand();
        request.addCommand(dcommand);
        dcommand.setDbmodel(recdata);
        try {
            ServerResponse response = SendHelper.sendRequest(request);
            if (!response.getCommand().startsWith("+OK")){
                throw new Exception(response.getCommand());
            }
            for (int i=0;i<dataModel.getRowCount();i++){
                dataModel.setdbStatus(i,0);
                dataTable.tableChanged(new TableModelEvent(dataModel,i));
            }
            dataTable.repaint();
            return 0;
        } catch (Exception e) {
            logger.error("error",e);
            CMessageDialog.errorMessage(Clientframe.getClientframe(),"错误",e.getMessage());
            return -1;
        }
    }
    private CPlainTextField searchField;
    private Classsearcher classSearcher;
    /**
     * A blank or whitespace-only query returns at once; the finally block still restores the
     * cursor. Matches from the current class type's searcher are shown in a new popup each time.
     */
    protected void doSearch(){
        try {
            setWaitcursor();
            String oldvalue=searchField.getText().trim();
            if (oldvalue.length()==0){
                return;
            }
            HashMap foreignchecks=new HashMap();
            foreignchecks.put("classname","classname");
            foreignchecks.put("classid","classid");
            HashMap likechecks=new HashMap();
            likechecks.put("classname","classname");
            ClasssearchDbmodel dbmodel=new ClasssearchDbmodel();
            classSearcher.doSearch(oldvalue,dbmodel);
            // The offset is taken relative to the search field's top-left corner, then converted
            // to screen coordinates. This places the popup 50 pixels left of the field and 30
            // pixels below its top.
            Point location = new Point(-50,30);
            SwingUtilities.convertPointToScreen(location,searchField);
            SearchPopup popup=new SearchPopup();
            popup.packPopup();
            popup.bindResults(dbmodel);
            popup.showPopup(location.x,location.y,searchField);
        }catch(Exception e){
            logger.error("",e);
            errorMessage("错误",e.getMessage());
        }
        finally{
            setDefaultcursor();
        }
    }
    /**
     * A results table shown under the search field. Down and Up move the selection, and Enter or a
     * double-click jumps to the chosen class in the tree.
     */
    class SearchPopup extends JidePopup {
        private DBTableModel popupModel;
        private CEditableTable popupTable;
        PopupKeyListener keyListener=null;
        private JComponent owner;
        /**
         * Constructor.
         */
        public SearchPopup() {
            initPopup();
        }
        void initPopup() {
            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout());
            createPopupContent();
            JScrollPane jsp= new JScrollPane(popupTable);
            jsp.setPreferredSize(new Dimension(600,400));
            contentPane.add(jsp,
                    BorderLayout.CENTER);
        }
        void createPopupContent() {
            popupModel = new ClasssearchDbmodel();
            Sumdbmodel sumdbmodel = new Sumdbmodel(popupModel);
            popupTable = new CEditableTable(sumdbmodel);
            popupTable.setReadonly(true);
        }
        public void bindResults(DBTableModel dm){
            popupModel.clearAll();
            popupModel.bindMemds(dm);
            popupTable.tableChanged(new TableModelEvent(popupTable.getModel()));
            // The first match is preselected, so Enter right after searching picks it.
            if (popupModel.getRowCount()>0){
                popupTable.getSelectionModel().setSelectionInterval(0,0);
            }
            // doSearch calls bindResults once on each new popup, so each popup gets one mouse
            // listener.
            popupTable.addMouseListener(new PopupMouseListener());
        }
        class PopupMouseListener extends MouseAdapter{
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount()>1){
                    hidePopupImmediately(true);
                    confirmSelection();
                }
            }
        }
        /**
         * The key listener is attached to the search field, not the popup, so the arrows and Enter
         * work while focus stays in the field.
         */
        public void showPopup(int x, int y, Component owner) {
            super.showPopup(x, y,owner);
            this.owner=(JComponent)owner;
            attachKeyListener(this.owner);
        }
        private void attachKeyListener(JComponent owner){
            // The same listener is reused, so later calls add the same object rather than a new
            // one.
            if (keyListener==null){
                keyListener=new PopupKeyListener();
            }
            owner.addKeyListener(keyListener);
        }
        class PopupKeyListener implements KeyListener{
            public void keyTyped(KeyEvent e) {
            }
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode()==KeyEvent.VK_DOWN){
                    selectNext();
                }else if (e.getKeyCode()==KeyEvent.VK_UP){
                    selectPrevious();
                }else if (e.getKeyCode()==KeyEvent.VK_ENTER){
                    hidePopupImmediately(true);
                    confirmSelection();
                }
            }
            public void keyReleased(KeyEvent e) {
            }
        }
        public void selectNext(){
            popupTable.nextRow();
        }
        public void selectPrevious() {
            popupTable.priorRow();
        }
        public void hidePopupImmediately(boolean cancel) {
            // The owner's key listener is removed only when cancel is true; every call here passes
            // true.
            if (cancel && owner!=null){
                owner.removeKeyListener(keyListener);
            }
            super.hidePopupImmediately(cancel);
        }
        /**
         * Hides the popup and finds the chosen class in the tree. catalog is true when no result
         * row has this class as its parentclassid. That flag is passed to searchByclassid, and the
         * path is expanded only when catalog is false. A class not found in the tree is ignored.
         */
        void confirmSelection(){
            int row=popupTable.getRow();
            if (row>=0){
                hidePopupImmediately(true);
                String classid = popupModel.getItemValue(row, "classid");
                boolean catalog=popupModel.searchColumnvalue("parentclassid",classid)<0;
                Classtreenode treenode=classTree.searchByclassid(classid, catalog);
                if (treenode==null){
                    return;
                }
                TreePath treepath=classTree.createTreepath(treenode);
                classTree.scrollPathToVisible(treepath);
                classTree.requestFocus();
                if (!catalog)
                    classTree.expandPath(treepath);
            }
        }
    }

    public String getClasstypewheres() {
        return classtypewheres;
    }

    /**
     * This only takes effect if called before bind, which reads the value when it builds the type
     * query.
     */
    public void setClasstypewheres(String classtypewheres) {
        this.classtypewheres = classtypewheres;
    }
    /**
     * The server command name that doSave sends; subclasses may return a different one.
     */
    protected String getAssignMemberclassCommand(){
        return "npserver:设置实体所属分类";
    }
}
