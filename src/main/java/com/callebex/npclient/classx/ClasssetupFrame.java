/*
 * Runs a window for editing a two-level classification: class types in a table at the top left,
 * the class tree of the selected type below it, and a right-hand pane that shows either a
 * class-type editor or tabs for the selected class. Selecting a type row reloads its classes from
 * the database into classModel and rebuilds the tree from it. Selecting a tree node first saves
 * pending class changes, unless loadingTree is set, and then binds the member and property tabs to
 * that node. Every write is a ClientRequest holding a ParamCommand and, where rows travel,
 * DataCommands, sent through SendHelper; only a response command starting with "+OK" counts as
 * success. The protected table-name fields start empty and are read by init and by every SQL
 * builder, so they must be filled before init runs.
 */
package com.callebex.npclient.classx;

import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * <p>Title: ClasssetupFrame</p><p>Description: 分类设置基本类</p>
 */
public class ClasssetupFrame extends COpframe {
    Category logger = Category.getInstance(ClasssetupFrame.class);
    /** 分类标题*/
    protected String classtitle= "";
    /** 分类类型表*/
    protected String classtypetablename="";
    /** 分类表*/
    protected String classtablename="";
    /** 分类表序列*/
    protected String classtableseqname="";
    /** 分类明细表*/
    protected String classdtltablename="";
    /*实体表*/
    protected String entitytablename="";
    /** 实体表主键列名*/
    protected String  entitytablepkcolname="";
    /** 数据权限实体ID*/
    protected String entityopid="";
    /** 分类条件表*/
    protected String condtablename="";
    /** 分类条件表序列*/
    protected String condtableseqname="";
    /** 成员列表的数据模型*/
    protected DBTableModel dmlistmember;

    /**
     * Key handed to ClasstypeDbmodel in the constructor; the class-type model is built from it
     * before init runs.
     */
    protected String innertypeddlkey;
    /**
     * Outer split whose right side is swapped between the class-type editor and the tab pane;
     * callers save and restore the divider location around each swap so the left side keeps its
     * width.
     */
    private JSplitPane splitPane;

    /**
     * Holds every class-type row; it is wrapped by the Sumdbmodel behind classtypeTable, so
     * changes to it need a TableModelEvent on that table to show.
     */
    ClasstypeDbmodel classtypeModel;
    /**
     * Holds only the classes of the currently shown type; showClasstype clears it and refills it
     * on each type change, and the tree nodes are written back into its rows by classid.
     */
    ClassDbmodel classModel ;
    /** currentClassRow指当前选中Classtreenode的数据模型行下标*/
    int currentClassRow;
    
    private Classsetuptree classTree;
    private CEditableTable classtypeTable;
    /**
     * Whichever editor sits on the right side; commitCurrentEdit checks its type to decide what to
     * flush, so it must be updated whenever the right component changes.
     */
    JComponent currentPane;
    ClasssetupPane classSetupPane;
    /**
     * Tab 0 is the member list and tab 1 the class properties; showSelectedClass and addByautocond
     * depend on these indexes.
     */
    ClassTabPane tabbedPane;
    ClassmemberPane memberPane;

    /**装载分类树时树选择事件不保存分类*/
    boolean loadingTree = false;
    /**
     * Stays null until addMessageLabel builds it, and setMessage ignores calls before then.
     */
    protected JLabel lbmessage = null;

    /**
     * 构造函数
     *@param innertypeddlkey 分类类型数据模型所用的主键
     */
    public ClasssetupFrame(String innertypeddlkey) throws HeadlessException {
        // The constructor does not call init; the class-type model and the F9 binding are ready
        // here, while the widgets appear only once init runs.
        super();
        this.innertypeddlkey = innertypeddlkey;
        // Built here so that createMainSplitPane can wrap it when init runs.
        classtypeModel =  new ClasstypeDbmodel(innertypeddlkey);
        bindSaveKey();
    }

    /**
     * The order matters: createMainSplitPane creates classTree and classtypeTable, the tree
     * listener can only be attached after that, setupDragAndDrop reads memberPane.table, and
     * reloadClasstypes needs both the table and the tree.
     */
    protected void init() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createToolbar(), BorderLayout.NORTH);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        contentPane.add(splitPane, BorderLayout.CENTER);

        splitPane.setLeftComponent(createMainSplitPane());
        // Empty placeholder until a class type or a class is chosen.
        splitPane.setRightComponent(new JPanel());
        splitPane.setDividerLocation(535);

        tabbedPane = new ClassTabPane();
        // The member model comes from the overridable factory; the base version returns null.
        dmlistmember = createListmemberdbmodel();
        // classtitle is read once at this point, so changing it after init has no effect on the
        // member pane.
        memberPane = new ClassmemberPane(this,dmlistmember,classtitle);
        tabbedPane.addTab("分类明细", memberPane);
        classModel = new ClassDbmodel();
        classSetupPane = new ClasssetupPane();
        // entityopid is likewise read only once, here.
        classSetupPane.setEntityopid(entityopid);
        tabbedPane.addTab("分类属性", classSetupPane);

        classTree.addTreeSelectionListener(new TreeSelectListener());
        setupDragAndDrop();
        reloadClasstypes();
        showEntryInfo();
    }

    private Component createToolbar() {

        JPanel panel = new JPanel();

        panel.setLayout(new FlowLayout(FlowLayout.LEADING));

        // The split button's main action adds a class type and its drop-down item deletes one.
        JideSplitButton btneditqx = new JideSplitButton(new AbstractAction("新增总分类") {
            public void actionPerformed(ActionEvent e) {
                addClasstype();
            }
        });

        panel.add(btneditqx);
        btneditqx.add(new AbstractAction("删除总分类") {
            public void actionPerformed(ActionEvent e) {
                deleteClasstype();
            }
        });

        JButton btnaddclass = new JButton(new AbstractAction("新增同级子分类") {
            public void actionPerformed(ActionEvent e) {
                addPeerClass();
            }
        });

        panel.add(btnaddclass);

        JButton btnaddclassdownlevel = new JButton(new AbstractAction("新增下级子分类") {
            public void actionPerformed(ActionEvent e) {
                newSubclass();
            }
        });

        panel.add(btnaddclassdownlevel);
        JButton btndelclass = new JButton(new AbstractAction("删除子分类") {
            public void actionPerformed(ActionEvent e) {
                delClass();
            }
        });

        panel.add(btndelclass);

        JButton btnsave = new JButton(new AbstractAction("保存 F9") {
            public void actionPerformed(ActionEvent e) {
                saveAll();
            }
        });

        panel.add(btnsave);
        panel.add(Box.createHorizontalStrut(60));

        panel.add(Box.createHorizontalStrut(60));
        addMessageLabel(panel);
        return panel;
    }

    /**
     * Builds the upper part of the left side: the class-type table above the class tree.
     */
    JSplitPane createMainSplitPane()  {

        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        Sumdbmodel sumdbmodel = new Sumdbmodel(classtypeModel);
        // The search override records the searched text in CTablePopMenu.searchTexts, keyed by
        // this table, before running the normal search.
        classtypeTable = new CEditableTable(sumdbmodel){
            public int search(int startrow,String value){
              CTablePopMenu.searchTexts.put(this,value);
              return super.search(startrow,value);
            }
        };
        new CTablePopMenu(classtypeTable).inject();

        // Type fields are edited in ClasstypeSetuppane, not in the table cells.
        classtypeTable.setReadonly(true);
        classtypeTable.addSelectionlistener(new RowSelectListener());

        main.setLeftComponent(new JScrollPane(classtypeTable));

        classTree = new Classsetuptree();
        main.setRightComponent(new JScrollPane(classTree));
        main.setDividerLocation(200);
        return main;
    }

    class RowSelectListener implements CTablerowcolselectionListener {
        public void select(int row,int col) {
            showClasstype(row);
        }
    }

    /**
     * Shows the type editor for a row and rebuilds the tree from the database. loadingTree stays
     * true for the whole method and is reset in finally, even on the early returns, so the
     * selection events fired while the tree is rebuilt never reach saveClass.
     */
    void showClasstype(int row) {

        loadingTree = true;
        try {
          // Flushes the editor that is about to be replaced, so its edits land in the models
          // before the pane is swapped.
          commitCurrentEdit();
          setWaitcursor();
          ClasstypeSetuppane pane = new ClasstypeSetuppane();
          pane.bind(classtypeModel,row);

          setCurrentPane(pane);
          int divpos = splitPane.getDividerLocation();
          splitPane.setRightComponent(pane);
          splitPane.setDividerLocation(divpos);
          String classtypeid = classtypeModel.getItemValue(row,"classtypeid");
          // A type that was never saved has no classtypeid; the editor is shown but the class
          // query and tree rebuild are skipped.
          if(classtypeid.length()==0){
           return;
          }
          String classtype = classtypeModel.getItemValue(row,"classtype");
          // Oracle hierarchical query: rows whose parentclassid is null or 0 (nvl maps null to 0)
          // are the roots, each child follows its parent depth-first, and siblings are ordered by
          // classno.
          String strsql = "select * from "
                       +classtablename +" where classtypeid="
                       +classtypeid + "\n"
                       +" start with nvl(parentclassid,0)=0\n"
                       + " connect by parentclassid = prior classid order by classno"
                       ; //parentclassid为空的分类作为顶层
          RemotesqlHelper sqlhelper = new RemotesqlHelper();
          DBTableModel dbmodel =null;
          try {
            dbmodel = sqlhelper.doSelect(strsql,0,10000);
            classModel.clearAll();
            classModel.bindMemds(dbmodel);
          } catch (Exception ex) {
            logger.error("error", ex);
            CMessageDialog.errorMessage((Frame) null, "错误", ex.getMessage());
            return;
          }
          // The tree is built for the row currently selected in the table, not for the row
          // argument.
          int classtypeRow = classtypeTable.getRow();
          classTree.createFromdm(classtypeModel,classtypeRow,classModel);
          classTree.expandAll();

        } finally {
          loadingTree = false;
          setDefaultcursor();
        }
    }

    /**
     * Writes the open editor back into its model. It returns 0 when no pane is open or the commit
     * succeeds. For the type editor it returns onconfirm's result unchanged. For the tab pane it
     * returns -1 when classSetupPane.onconfirm is nonzero; otherwise it copies the node into the
     * classModel row that has the same classid. saveclasstype stops on any nonzero result.
     */
    int commitCurrentEdit() {

        if (currentPane == null) return 0;
        if (isEditingClasstype()) {
          int result = ((ClasstypeSetuppane)currentPane).onconfirm();
          int row = classtypeTable.getRow();
          if(row>=0){
            // Repaints only the edited row so the table shows the confirmed values.
            classtypeTable.tableChanged(new TableModelEvent(classtypeModel, row));
          }
          return result;
        }
        else if(isTabbedPaneShown()){
            if(classSetupPane.onconfirm()!=0){
              return -1;
            }
            Classtreenode treenode = classSetupPane.getClasstreenode();
            int row  =classModel.searchColumnvalue("classid",treenode.getClassid());
            treenode.toDbmodel(classModel,row);
        }
        return 0;
    }

    void addClasstype() {
         // The new row goes at the old row count; for example, with 3 types it lands at index 3.
         // It has no classtypeid until saveclasstype runs.
         commitCurrentEdit();
         int row = classtypeModel.getRowCount();
         classtypeModel.appendRow();
         classtypeModel.setItemValue(row,"classtype","未命名分类类型");
         classtypeModel.setItemValue(row,"usestatus","1");
         // New rows get innertype "99"; deleteClasstype refuses to delete rows with any other
         // innertype.
         classtypeModel.setItemValue(row,"innertype","99");
         classtypeTable.tableChanged(new TableModelEvent(classtypeModel));
         classtypeTable.changeSelection(row, 0, false, false);
         // The new type has no classes yet, so the tree is rebuilt empty for it.
         classModel.clearAll();
         classTree.createFromdm(classtypeModel,row,classModel);

         ClasstypeSetuppane pane = new ClasstypeSetuppane();
         pane.bind(classtypeModel,row);
         int divpos = splitPane.getDividerLocation();
         splitPane.setRightComponent(pane);
         splitPane.setDividerLocation(divpos);
         setCurrentPane(pane);
         pane.requestFocus();
    }

    /**
    * 保存分类类型更改的内容
    */
   protected void saveclasstype() {
       // Sends the whole class-type model, not only its changed rows, and gives up silently if the
       // open editor fails to commit. After "+OK", rows with status 3 are flagged deleted and
       // dropped by clearDeleted, and every other row is reset to status 0. A selected row that
       // had status 3 is replaced by -1 before the table refresh.
       if(commitCurrentEdit()!=0){
         return;
       }
       ClientRequest request =  new ClientRequest(getSaveClasstypeCommand());
       ParamCommand paramcmd = new ParamCommand();paramcmd.addParam("tablename",classtypetablename);
       request.addCommand(paramcmd);
       DataCommand datacmd = new DataCommand();
       request.addCommand(datacmd);
       datacmd.setDbmodel(classtypeModel);
       try{
           ServerResponse serverresponse = SendHelper.sendRequest(request);
           if(!serverresponse.getCommand().startsWith("+OK")){
             throw new Exception(serverresponse.getCommand());
           }
           //整表刷新会清掉选中行，刷新后仍选中当前分类类型(删除的除外)
           int row = classtypeTable.getRow();
           if(row>=0 && classtypeModel.getdbStatus(row)==3) row = -1;
           for(int i=0;i<classtypeModel.getRowCount();i++){
              if(classtypeModel.getdbStatus(i)==3){
                classtypeModel.getRecordThunk(i).setDbdeleted(1);
              }else{
                classtypeModel.setdbStatus(i,0);
              }
           }
           classtypeModel.clearDeleted();
           classtypeTable.tableChanged(new TableModelEvent(classtypeModel));
           classtypeTable.getSelectionModel().setSelectionInterval(row,row);
       }catch(Exception ex){
         logger.error("error",ex);
         CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
         return;
       }
   }

    /**新增同级子分类*/
    void addPeerClass() {

        // Adds a class beside the selected one. If the type node is selected, or nothing is
        // selected so that the root is used, it falls back to newSubclass. Otherwise the new node
        // is appended as the last child of the selected node's parent and copies the selected
        // node's parentclassid.
        int midRow = classtypeTable.getRow();
        if(midRow<0){
          CMessageDialog.warnMessage((Frame) null, "提示", "先选一个分类类型");
          return;
        }

        String classtypeid =getClasstypeId(midRow);
        if(classtypeid ==null){return;}

        DefaultMutableTreeNode treup = null;
        TreePath selpath = classTree.getSelectionPath();
        if(selpath!=null&&selpath.getLastPathComponent()!=null){
          treup = (DefaultMutableTreeNode) selpath.getLastPathComponent();
        }else{
          treup = (DefaultMutableTreeNode)classTree.getModel().getRoot();
        }
        if(treup instanceof Classtypetreenode){
          newSubclass();
        }else{
          String parentclassid = ((Classtreenode)treup).getParentclassid();
          DefaultMutableTreeNode parentnode =(DefaultMutableTreeNode) treup.getParent();
          Classtreenode newnode  = promptNewClass();
          if(newnode==null){return;}
          newnode.setParentclassid(parentclassid);
          DefaultTreeModel treemodel = (DefaultTreeModel)classTree.getModel();
          treemodel.insertNodeInto(newnode,parentnode,parentnode.getChildCount());
          // promptNewClass appended the new row and set currentClassRow to it, so these values
          // fill the new class's row.
          classModel.setItemValue(currentClassRow,"classtypeid",classtypeid);
          classModel.setItemValue(currentClassRow,"parentclassid",parentclassid);
          // Saves the class types, and with them a new type's id, before the new node is selected;
          // if selecting the node changes the tree selection, TreeSelectListener then sends the
          // new class row through saveClass.
          saveclasstype();
          classTree.selectNodebyclassid(newnode.getClassid());
        }
    }

    /**
     * Returns the type's id and saves the type first when it has none yet. It returns null, after
     * a warning, when the id is still empty, so callers must check for null.
     */
    private String getClasstypeId(int row){
      if(classtypeModel.getItemValue(row,"classtypeid").length()==0){
        saveclasstype();
      }
      String classtypeid = classtypeModel.getItemValue(row,"classtypeid");
      if(classtypeid.length()==0){
        CMessageDialog.warnMessage((Frame) null, "提示", "先新增分类类型输入分类类型ID");
        return null;
      }else{
        return classtypeid;
      }
    }

    /**新增下级子分类，同级分类用addPeerClass*/
   protected void newSubclass() {
      // Adds a class as the last child of the selected tree node. The new class's parent id is
      // that node's classid, or empty when the selected node is the type node or nothing is
      // selected, so the class is stored at the top level.
      int midRow = classtypeTable.getRow();
      if(midRow<0){
        CMessageDialog.warnMessage((Frame) null, "提示", "先选一个分类类型");
        return;
      }
      String classtypeid = getClasstypeId(midRow);
      if(classtypeid == null) {
        return;
      }
      DefaultMutableTreeNode treup = null;
      TreePath selpath = classTree.getSelectionPath();
      if(selpath!=null&&selpath.getLastPathComponent()!=null){
        treup = (DefaultMutableTreeNode) selpath.getLastPathComponent();
      }else{
        treup = (DefaultMutableTreeNode)classTree.getModel().getRoot();
      }
                                         //当前结点为分类类型时父id为空
      String parentclassid = "";
      if(treup instanceof Classtreenode){
        parentclassid = ((Classtreenode)treup).getClassid();
      }

      Classtreenode newnode  = promptNewClass();
      if(newnode==null){return;}
      newnode.setParentclassid(parentclassid);
      ((DefaultTreeModel)classTree.getModel()).insertNodeInto(
                             newnode,treup,treup.getChildCount());
      classModel.setItemValue(currentClassRow,"classtypeid",classtypeid);
      classModel.setItemValue(currentClassRow,"parentclassid",parentclassid);
      saveclasstype();
      classTree.selectNodebyclassid(newnode.getClassid());
 }

    /**
     * Asks for a class name and returns null when the dialog is cancelled, the name is blank after
     * trimming, or the id cannot be fetched. The id is the next value of the class sequence, read
     * through a select from dual. The row is appended only after that query succeeds, so a failure
     * leaves classModel unchanged. On success currentClassRow points at the new row.
     */
    Classtreenode promptNewClass() {
        String newclassname = JOptionPane.showInputDialog("请输入新增分类名");
          if(newclassname==null){return null;}
        newclassname = newclassname.trim();
        if(newclassname.length()==0){return null;}
        Classtreenode newnode = new Classtreenode();
        newnode.setClassname(newclassname);
        String classidsql ="select "+classtableseqname+".nextval from dual";
        RemotesqlHelper sqlhelper = new RemotesqlHelper();
        try{
          DBTableModel modelresult = sqlhelper.doSelect(classidsql,0,1);
          newnode.setClassid(modelresult.getItemValue(0,0));
          int row = classModel.getRowCount();
          classModel.appendRow();
          newnode.toDbmodel(classModel,row);
          currentClassRow = row;
          return newnode;
        }catch(Exception e){
          logger.error("error",e);
          CMessageDialog.errorMessage((Frame) null,"错误",e.getMessage());
          return null;
        }
    }

   /**
    * Sends the changed class rows and changed condition rows in one request. It does nothing while
    * the selected type has no id. With no type row selected, classtypeid goes out as null.
    */
   protected void saveClass() {
        int row = classtypeTable.getRow();
        String classtypeid = null;
        if(row>=0){
           classtypeid = classtypeModel.getItemValue(row,"classtypeid");
           if(classtypeid.length()==0){
            //分类类型未保存时不保存分类
            return;
           }
        }
        commitCurrentEdit();
        // Renumbers classno from the current tree order before the changed rows are collected, so
        // moves and inserts are included in the save.
        classTree.createClassno(classModel);
        // Captured before the send so that the conditions of the same class can be reloaded
        // afterwards.
        String curclassid = null;
        if(currentClassRow>=0 && currentClassRow<classModel.getRowCount()){
          curclassid = classModel.getItemValue(currentClassRow,"classid");
        }
        DBTableModel modifiedmodel = classModel.getModifiedData();
        try {
          ClientRequest request =  new ClientRequest(getSaveClassCommand());
          ParamCommand paramcmd = new ParamCommand();
          paramcmd.addParam("classtablename",classtablename);
          paramcmd.addParam("classdtltablename",classdtltablename);
          paramcmd.addParam("classtypeid",classtypeid);
          request.addCommand(paramcmd);
          DataCommand datacmd = new DataCommand();
          request.addCommand(datacmd);
          // Marks classid as the key column and gives it the sequence name, so the DataCommand
          // carries both with the rows.
          DBColumnDisplayInfo colinfo= classModel.getColumninfo("classid");
          colinfo.setIspk(true);
          colinfo.setSeqname(classtableseqname);
          datacmd.setDbmodel(modifiedmodel);
            paramcmd.addParam("condtablename",condtablename);
            DataCommand datacmd2 = new DataCommand();
            request.addCommand(datacmd2);
            DBTableModel condmodel = classSetupPane.getDmcond();
            DBTableModel modifiedmodel2 = condmodel.getModifiedData();
            datacmd2.setDbmodel(modifiedmodel2);
            condmodel.getDBColumnDisplayInfo("seqid").setSeqname(condtableseqname);
            // The request is already built here, but nothing is sent when neither the classes nor
            // the conditions have changed.
            if(modifiedmodel.getRowCount() == 0 && modifiedmodel2.getRowCount()==0) {
              return;
            }

          ServerResponse serverresponse = SendHelper.sendRequest(request);
          if(!serverresponse.getCommand().startsWith("+OK")){
            throw new Exception(serverresponse.getCommand());
          }
          // Copies every current value into the record's stored database value and resets the
          // status to 0, so the next getModifiedData call reports no changes.
          for(int i=0;i<classModel.getRowCount();i++){
            for(int j=0;j<classModel.getColumnCount();j++){
              classModel.getRecordThunk(i).setdbValueAt(j,classModel.getItemValue(i,j));
            }
            classModel.setdbStatus(i,0);
          }
          if(curclassid!=null){
            classSetupPane.loadConds(curclassid);
          }
        }catch(Exception ex) {
            logger.error("error",ex);
            CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
            return;
        }
    }

   protected void delClass() {

        // Deletes the selected class on the server, which per the confirmation text also removes
        // its members and conditions. Only a Classtreenode can be deleted; the type node is
        // refused. The local models are not edited; showClasstype reloads the type from the
        // database and rebuilds the tree.
        int clsidx = classtypeTable.getRow();
        if(clsidx<0){
          errorMessage("错误","选中分类类型");return;
        }
        String classtypeid = classtypeModel.getItemValue(clsidx,"classtypeid");
        TreePath selpath = this.classTree.getSelectionPath();
        if(selpath == null||selpath.getLastPathComponent() == null) {
          warnMessage("提示","选择分类结点再删");
          return;
        }
        DefaultMutableTreeNode p =(DefaultMutableTreeNode)(selpath.getLastPathComponent());
        if(p instanceof Classtypetreenode){
            errorMessage("错误","不能删除分类类型");
            return;
        }else if(p instanceof Classtreenode){
            String pname = ((Classtreenode)p).getClassname();
            if(!YesnoDialog.yesno("警告",
                     "确认要删除分类"+'"'+pname+'"'+"？会连同分类成员、分类条件等一起删除，继续删除？")
               ){return;}
            String curclassid = ((Classtreenode)p).getClassid();
            ClientRequest request =  new ClientRequest(getDelClassCommand());
            ParamCommand paramcmd = new ParamCommand();
            request.addCommand(paramcmd);
            paramcmd.addParam("classtablename",classtablename);
            paramcmd.addParam("classdtltablename",classdtltablename);
            paramcmd.addParam("condtablename",condtablename);
            paramcmd.addParam("classid",curclassid);
            paramcmd.addParam("classtypeid",classtypeid);

            try{
                ServerResponse serverresponse = SendHelper.sendRequest(request);
                if(!serverresponse.getCommand().startsWith("+OK")){
                   throw new Exception(serverresponse.getCommand());
                }
                showClasstype(clsidx);
            }catch(Exception ex) {
                logger.error("error",ex);
                CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
                return;
            }
      }
    }

   /**
    * Re-queries all class types while keeping the current selection. The type row index and the
    * selected class id are remembered first, the selection is restored at that index (index 0 when
    * none was selected), and then the class is selected again by id. The outer join (+) with
    * pub_employee keeps types whose inputmanid has no employee; their inputmanname is then null.
    */
   void reloadClasstypes(){
        Classtreenode curnode = null;
        TreePath selpath = classTree.getSelectionPath();
        if(selpath!=null && selpath.getLastPathComponent()!=null &&
             (selpath.getLastPathComponent() instanceof Classtreenode)){
             curnode = (Classtreenode)selpath.getLastPathComponent();
        }
        int mididx =classtypeTable.getRow();
        RemotesqlHelper sqlhelper = new RemotesqlHelper();
        String sql = "select a.* ,e.employeename inputmanname from "+classtypetablename + " a," +
                     "pub_employee e\n"+
                     "where a.inputmanid=e.employeeid(+) order by a.classtypeid"
                     ;
        try{
          DBTableModel dbmodel = sqlhelper.doSelect(sql,0,1000);
          classtypeModel.clearAll();
          classtypeModel.bindMemds(dbmodel);
          classtypeTable.tableChanged(new TableModelEvent(classtypeModel));
          if(classtypeModel.getRowCount()>0){
            if(mididx<0){
              mididx = 0;
            }
            classtypeTable.changeSelection(mididx, 0, false, false);
          }
        }catch(Exception ex){
          logger.error("error",ex);
          CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
          return;
        }
        if(curnode!=null){
          String curclassid = curnode.getClassid();
          classTree.selectNodebyclassid(curclassid);
        }
    }

    /**
     * One handler instance serves both the tree and the member table; createTransferable uses the
     * source component to decide what is dragged.
     */
    void setupDragAndDrop() {
        classTree.setDragEnabled(true);
        classTree.setDropMode(DropMode.INSERT);
        ClassTransferHandler dh = new ClassTransferHandler();
        classTree.setTransferHandler(dh);

        memberPane.table.setDragEnabled(true);
        memberPane.table.setTransferHandler(dh);
    }

    /**
     * 成员移动到其它分类和移动到子分类
     */
    class ClassTransferHandler extends TransferHandler {

        /**
         * Handles two kinds of drop onto the tree. Member rows are tried first; if the transfer is
         * not a Tablerowtranobj, getTransferData or the cast throws and control falls through to
         * moving a class node. Node moves take place in the tree model and in classModel with
         * loadingTree set, so the remove and insert events do not call saveClass halfway through
         * the move.
         */
        public boolean importData(TransferHandler.TransferSupport support) {
            DefaultTreeModel treemodel = (DefaultTreeModel) classTree.getModel();

            /* 将成员移入分类*/
            try {
                Transferable tr = support.getTransferable();
                Tablerowtranobj rowidtranobj  =(Tablerowtranobj) tr.getTransferData(Tablerowtranobj.dataflavor);
                Point dp = support.getDropLocation().getDropPoint();
                return moveMember2newclass(rowidtranobj.selectrows,dp);
            }catch(Exception e2){
                // 不是成员行时按分类结点处理
            }


            Classtreenode fromnode =null;
            try {
                Transferable tr = support.getTransferable();
                Classtreenode oldnode =(Classtreenode) tr.getTransferData(Treenodetranobj.dataflavor);
                // The node that is moved is the one found in this tree by the dragged node's
                // classid.
                fromnode = classTree.searchByclassid(oldnode.getClassid(),false);
            }catch(Exception e2){
                e2.printStackTrace(); return false ;
            }

            loadingTree = true;
            try {
                Point dp = support.getDropLocation().getDropPoint();
                TreePath selpath = classTree.getPathForLocation(dp.x,dp.y);
                DefaultMutableTreeNode toparent = null;
                if(selpath!=null && selpath.getLastPathComponent()!=null){
                     toparent =(DefaultMutableTreeNode)(selpath.getLastPathComponent());
                }else {
                   return false;
                }

                // Rejects a drop onto the dragged node itself or anywhere inside its own subtree,
                // which would cut the subtree loose from the tree.
                if((toparent instanceof Classtreenode)&&
                     isDescendant(toparent,fromnode)
                   )
                  {return false;}
                String prompt_msg = "确定要将"+fromnode.getClassname()+"移动到";
                if(toparent instanceof Classtreenode){
                    String cname = ((Classtreenode)toparent).getClassname();
                    prompt_msg +=cname+"之下";
                }else{
                    prompt_msg +="顶层";
                }
                if(!YesnoDialog.yesno("警告",prompt_msg+"?")){
                  return false;
                }
                treemodel.removeNodeFromParent(fromnode);

                // A drop on the type node, which is not a Classtreenode, makes the class a
                // top-level class with an empty parent id.
                String newparentid = "";
                if(toparent instanceof Classtreenode){ //树的根结点不是类结点
                  newparentid = ((Classtreenode)toparent).getClassid();
                }
                fromnode.setParentclassid(newparentid);
                treemodel.insertNodeInto(fromnode,toparent,toparent.getChildCount());
                int row  =classModel.searchColumnvalue("classid",fromnode.getClassid());
                classModel.setItemValue(row,"parentclassid",fromnode.getParentclassid());
                final String classid = fromnode.getClassid();
               // Runs after importData has returned and loadingTree is false again, so the
               // reselection can save the changed parentclassid through the selection listener.
               SwingUtilities.invokeLater(new Runnable(){
                 public void run() {
                   saveclasstype();
                   classTree.selectNodebyclassid(classid);
                 }
               });
             } finally {
                loadingTree = false;
             }
            return true;
       }

       /**
        * Every drop is offered; importData does all the checks and returns false to reject.
        */
       public boolean canImport(TransferHandler.TransferSupport support){
             return true;
       }

       /**
        * Only COPY is offered, so the source never removes anything; importData performs the whole
        * move itself.
        */
       public int getSourceActions(JComponent c){
               return COPY;
       }

       /**
        * The type node is never draggable; only a selected Classtreenode or the selected member
        * rows produce a transferable, and any other component produces none.
        */
       protected  Transferable createTransferable(JComponent c) {
           if(c==classTree){
             TreePath selpath = classTree.getSelectionPath();
             if(selpath!=null && selpath.getLastPathComponent()!=null){
               if(!(selpath.getLastPathComponent() instanceof Classtreenode)){
                 return null;
               }
               Classtreenode treenode = (Classtreenode) selpath.getLastPathComponent();
               return (Transferable) new Treenodetranobj(treenode);
             }else {
               return null;
             }
           }else if(c ==memberPane.table){
             int[] rowidx = memberPane.table.getSelectedRows();
             if(rowidx ==null)return null;
             return (Transferable) new Tablerowtranobj(rowidx);
           }else{
             return null;
           }

       }

    }

    /**
     * Saves the pending class changes while currentPane still shows the old node, so its edits are
     * committed before showSelectedClass rebinds the tabs to the new node.
     */
    class TreeSelectListener implements TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            if (!loadingTree)  {
                saveClass();
            }
            showSelectedClass();
        }
    }
    /**
     * Binds the member tab and the property tab to the selected class and shows them on the right.
     * It does nothing when no type row is selected, nothing is selected in the tree, or the type
     * node is selected. currentClassRow is set to that class's row in classModel.
     */
    void showSelectedClass(){
        int clsidx=classtypeTable.getRow();
        if(clsidx<0) return;
        String classtypeid = classtypeModel.getItemValue(clsidx,"classtypeid");
        TreePath selpath = this.classTree.getSelectionPath() ;
        if(selpath==null || selpath.getLastPathComponent() == null){
          return;
        };
        DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) selpath.getLastPathComponent();
        if (treenode instanceof Classtypetreenode) {
            return;
        }
        Classtreenode lastPathComponent =(Classtreenode) treenode;
        int row  =classModel.searchColumnvalue("classid",lastPathComponent.getClassid());
        currentClassRow = row;
        classSetupPane.bind(classtitle,lastPathComponent,condtablename);
        memberPane.bind(
              classtypeid, //分类类型ID
              classtablename,
              lastPathComponent,
              classdtltablename,//分类明细表
              entitytablename, //实体表
              entitytablepkcolname, //实体表主键列名
              condtablename,//分类条件表
              entityopid
        );
        int divpos = splitPane.getDividerLocation();
        splitPane.setRightComponent(tabbedPane);
        setCurrentPane(tabbedPane);
        splitPane.setDividerLocation(divpos);
        // Members can be managed only for leaf classes; for a non-leaf class the member tab is
        // disabled and the property tab is shown.
        if(lastPathComponent.leafflag){//叶子结点
          tabbedPane.setEnabledAt(0,true);
          tabbedPane.setSelectedIndex(0);
        }else{
          tabbedPane.setEnabledAt(0,false);
          tabbedPane.setSelectedIndex(1);
        }
    }

    /**
     * Supplies the member list model handed to ClassmemberPane in init; this base version returns
     * null.
     */
    protected DBTableModel createListmemberdbmodel() {
        return null;
    }

    /**
     * 选中分类后显示的分类明细和分类属性页
     */
    class ClassTabPane   extends JTabbedPane {

        public ClassTabPane() {
        }
    }

    /**
     * Must be called on every swap of the right component, or commitCurrentEdit will flush the
     * wrong pane.
     */
    void setCurrentPane(JComponent compt) {
        currentPane = compt;
    }

    boolean isEditingClasstype() {
        return currentPane instanceof ClasstypeSetuppane;
    }
    boolean isTabbedPaneShown(){
        return currentPane instanceof ClassTabPane;
    }

    /**
     * Types are saved first so that a new type has its id before saveClass checks for it; the tabs
     * are rebound afterwards so they show the saved state.
     */
    private void saveAll(){
        saveclasstype();//先保存类型
        saveClass();//再保存明细
        if(isTabbedPaneShown()){
          showSelectedClass();
        }
    }

    /**
    * 绑定F9保存
    */
   void bindSaveKey() {
       // WHEN_IN_FOCUSED_WINDOW makes F9 work from any focused component in the window, not only
       // from the content pane.
       JComponent dp =(JComponent)getContentPane();
       dp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW) ;
       KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F9,0, false);
       dp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "save");
       dp.getActionMap().put("save",new AbstractAction(){
           public void actionPerformed(ActionEvent e) {
               saveAll();
           }});
   }

    /**
     * Walks up from p through its parents; it returns true when c is p or one of p's ancestors,
     * and false when the root is passed. Example: with A above B above C, isDescendant(C, A)
     * checks C, then B, then A and returns true.
     */
    boolean isDescendant(DefaultMutableTreeNode p, DefaultMutableTreeNode c) {
        if (p == c) return true;
        DefaultMutableTreeNode pp =(DefaultMutableTreeNode)p.getParent();
        if (pp == null)
            return false;
        return isDescendant(pp, c);
    }

    /**由自动条件增加成员*/
    public void addByautocond(String classtypeid,String classid,String classname){
        // Asks the server to add members that match the class's automatic conditions. The classes,
        // and with them the conditions, are saved first so the server reads the current ones. With
        // no condition rows it shows an error and switches to the property tab instead. No local
        // refresh follows a success.
        saveClass();
        DBTableModel dbmodelcond = classSetupPane.getDmcond();
        if(dbmodelcond.getRowCount()==0){
          CMessageDialog.errorMessage(Clientframe.getClientframe(), "提示", "先设置自动条件");
          tabbedPane.setSelectedIndex(1);
          return ;
        }
        ClientRequest  request   = new ClientRequest(getAddByautocondCommand());
        ParamCommand cmd = new ParamCommand();
        cmd.addParam("entitytablepkcolname",entitytablepkcolname);
        cmd.addParam("entitytablename",entitytablename);
        cmd.addParam("classdtltablename",classdtltablename);
        cmd.addParam("classid",classid );
        cmd.addParam("classname",classname);
        cmd.addParam("condtablename",condtablename);
        cmd.addParam("classtypeid",classtypeid);
        cmd.addParam("classtablename",classtablename);
        request.addCommand(cmd);
        try{
          ServerResponse serverresponse = SendHelper.sendRequest(request);
          if(!serverresponse.getCommand().startsWith("+OK")){
            throw new Exception(serverresponse.getCommand());
          }
        }catch(Exception ex) {
          logger.error("error",ex);
          CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
          return;
        }
    }

    /**
     * 成员移到另一分类
     * @param rowidx 选中的成员行
     * @param dp 放下的位置
     */
    protected boolean moveMember2newclass(int[] rowidx, Point dp) {
        // Moves the selected member rows to the leaf class under the drop point. The source class
        // is read from the first selected row, since the member list shows a single class. Drops
        // on the same class, on a non-leaf class, or on no node return false.
        TreePath toPath = classTree.getPathForLocation(dp.x,dp.y);
        DefaultMutableTreeNode toparent = null;
        if(toPath!=null && toPath.getLastPathComponent()!=null){
             toparent =(DefaultMutableTreeNode)(toPath.getLastPathComponent());
        }else {
           return false;
        }
        Classtreenode newnode = (Classtreenode) toparent;
        final String newclassid = newnode.getClassid();//到新分类
        String newclassname = newnode.getClassname();//到新分类
        String fromclassid =  memberPane.tableModel.getItemValue(rowidx[0], "classid");
        int midRow = classtypeTable.getRow();
        if(midRow<0){
          CMessageDialog.warnMessage((Frame) null, "提示", "先选一个分类类型");
          return false;
        }
        // May save the class types as a side effect when the selected type has no id yet.
        String classtypeid = getClasstypeId(midRow);

        if (newclassid.equals(fromclassid)) {
            return false;
        }

        if (!newnode.isLeaf()) { return false; }

        String prompt_msg = "确定移动到";
        if(toparent instanceof Classtreenode){
            String cname = ((Classtreenode)toparent).getClassname();
            prompt_msg +=cname+"之下";
        }else{
            return false;
        }
        if(!YesnoDialog.yesno("警告",prompt_msg+"?")){
            return false;
        }

        // Sends only the dragged rows, copied into a model that has the member table's structure.
        DBTableModel modifiedmodel = memberPane.tableModel.copyStruct();
        for(int i=0;i<rowidx.length;i++){
          int row = rowidx[i];
          modifiedmodel.appendRecord(memberPane.tableModel.getRecordThunk(row));
        }
      ClientRequest  request   = new ClientRequest(getMoveMemberclassCommand());
      ParamCommand cmd = new ParamCommand();
      cmd.addParam("classdtltablename",classdtltablename);
      cmd.addParam("classtablename",classtablename);
      cmd.addParam("fromclassid",fromclassid);
      cmd.addParam("toclassid",newclassid);
      cmd.addParam("toclassname",newclassname);
      cmd.addParam("classtypeid",classtypeid);
      cmd.addParam("entitytablepkcolname",entitytablepkcolname);
      request.addCommand(cmd);
      DataCommand datacmd = new DataCommand();
      request.addCommand(datacmd);
      datacmd.setDbmodel(modifiedmodel);
      try{
        ServerResponse serverresponse = SendHelper.sendRequest(request);
        if(!serverresponse.getCommand().startsWith("+OK")){
          throw new Exception(serverresponse.getCommand());
        }
        // The target class is selected later, on the event thread, to bring it into view.
        SwingUtilities.invokeLater(new Runnable(){
          public void run() {
            classTree.selectNodebyclassid(newclassid);
          }
        });
        return true;
      }catch(Exception ex) {
        logger.error("error",ex);
        CMessageDialog.errorMessage((Frame) null,"错误",ex.getMessage());
        return false;
      }
    }

    /**
     * 删除总分类
     */
    void deleteClasstype(){

      // stopEdit ends any open cell edit before the row is read. Only rows with innertype "99" can
      // be deleted. A row with status 1 is only removed from the model, with no request. Any other
      // row is refused when at least one class refers to its classtypeid; if that check fails, the
      // error is only logged. A confirmed row is marked status 3, and saveclasstype sends the
      // deletion and drops the row.
      classtypeTable.stopEdit();
      int row = classtypeTable.getRow();
      if(row<0) return;
      String classtypeid = classtypeModel.getItemValue(row,"classtypeid");
      String innertype = classtypeModel.getItemValue(row,"innertype");
      if(!"99".equals(innertype)){
        errorMessage("错误" ,"系统分类类型禁止删除!");
        return ;
      }
      if(classtypeModel.getdbStatus(row)==1){
        if(!YesnoDialog.yesno("删除警告","确认删除分类类型？")) {
          return;
        }
        classtypeModel.removeRow(row);
        classtypeTable.tableChanged(new TableModelEvent(classtypeModel));
        if(classtypeModel.getRowCount()>0){
          // Clears currentPane before the new selection, so commitCurrentEdit does not write the
          // editor of the removed row back into the model.
          setCurrentPane(null);
          classtypeTable.changeSelection(0, 0, false, false);
        }
        return;
      }
      String strsql ="select classid from "+classtablename+" where classtypeid="+classtypeid;
      RemotesqlHelper sqlhelper = new RemotesqlHelper();
      try{
        DBTableModel dbmodelwork = sqlhelper.doSelect(strsql,0,1);
        if(dbmodelwork.getRowCount()>0) {
          errorMessage("错误" ,"该分类类型已有核算单元定义了分类，不能删除");
          return;
        }
      }catch(Exception ex) {
        logger.error("error",ex);
        return;
      }
      if(!YesnoDialog.yesno("删除警告","确认删除分类类型？")) {
        return;
      }
      classtypeModel.getRecordThunk(row).setDbstatus(3);
      saveclasstype();
    }
    /**
     * 在总框提示信息
     */
    void addMessageLabel(JComponent jp){
      // The font is also set on the frame itself; the label has a fixed preferred size of 450 by
      // 20 pixels.
      lbmessage   = new JLabel("");
      Font font  = new Font("宋体", Font.PLAIN, 12);
      setFont(font);
      lbmessage.setFont(font);
      lbmessage.setForeground(Color.red);
      jp.add(lbmessage);
      lbmessage.setPreferredSize(new Dimension(450,20));
    }
    void setMessage(String mess){
      if(lbmessage==null){return;}
      lbmessage.setText(mess);
    }

    /**显示独立单元信息*/
    void showEntryInfo() {
      // Writes "独立单元:name(id)" to the message label only when the current user has a nonempty
      // entryid; for example, id A01 with name X gives "独立单元:X(A01)".
      String entryid = ClientUserManager.getCurrentUser().getEntryid();
      if(entryid!=null && entryid.length()>0){
        StringBuffer str = new StringBuffer();
        String entryname = ClientUserManager.getCurrentUser().getEntryname();
        str.append("独立单元:");
        str.append(entryname);
        str.append('(');
        str.append(entryid);
        str.append(')');
        setMessage(str.toString());
      }
    }

    /**保存分类类型*/
    protected String getSaveClasstypeCommand(){
      // Each command getter returns the server command name that its request is sent under;
      // overriding one routes that action to another server command.
      return "npserver:保存分类类型"  ;
    }
    /**保存分类*/
    protected String getSaveClassCommand(){
      return "npserver:保存分类"  ;
    }

    /**
     * 删除子分类
     * @return String
     */
    protected String getDelClassCommand(){
      return "npserver:删除分类" ;
    }
    /**
     * 由自动条件加入分类
     * @return String
     */
    protected String getAddByautocondCommand(){
      return "npserver:由自动条件加入分类" ;
    }
    /**
     * 移动所属分类
     * @return String
     */
    protected String getMoveMemberclassCommand(){
      return "npserver:移动所属分类"  ;
    }

    /**删除分类成员*/
    protected String getDelMemberCommand(){
      return "npserver:删除分类成员" ;
    }

    /**
     * 根据条件加入分类
     * @return String
     */
    protected String getAddMemberCommand(){
      return "npserver:根据条件加入分类"  ;
    }


}
