/*
 * Shows the members of one class, meaning the entity rows linked to it through a detail table, and
 * lets the user add or remove members. bind stores the class type, class, table and column names,
 * then reloadMembers queries the join and refills the shared tableModel. The three buttons add by
 * automatic condition through setupFrame, add by hand through a query dialog and a pick dialog, or
 * delete the selected rows. The manual add and the delete send the chosen rows to the server and
 * reload on success. bind must run before any button is used, since every query is built from its
 * fields.
 */
package com.callebex.npclient.classx;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class ClassmemberPane extends JPanel {
    Category logger= Category.getInstance(ClassmemberPane.class);
    ClasssetupFrame setupFrame;
    DBTableModel tableModel;
    CEditableTable table;
    String classTypeId;
    String classTableName;
    String classId;
    String className;
    String classDtlTableName;
    String entityTableName;
    String entityPkColName;
    String condTableName;
    String entityOpId;
    public ClassmemberPane(ClasssetupFrame setupframe, DBTableModel dmlistmember,String classtitle) {
        super();
        setupFrame=setupframe;
        // The model is shared with the caller; reloadMembers refills it in place and never
        // replaces it.
        tableModel=dmlistmember;
        classTitle=classtitle;
        initLayout();
    }
    String classTitle;
    void initLayout(){
        setLayout(new BorderLayout()    );
        Sumdbmodel psumdb= new Sumdbmodel(tableModel);
        // Subclassed so that each search stores its text in CTablePopMenu.searchTexts under this
        // table before the search runs.
        table = new CEditableTable(psumdb){

            public int search(int col, String findtext) {
                CTablePopMenu.searchTexts.put(this,findtext);
                return super.search(col, findtext);
            }
        }
        ;
        // Column 0 shows row numbers taken from the summing wrapper.
        table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(psumdb));
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setReadonly(true);
        new CTablePopMenu(table).inject();
        add(new JScrollPane(table),BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.NORTH);
    }
    /**
     * Stores the context and reloads at once; classtn supplies the class id and name.
     */
    public void bind(String classtypeid, String classtablename, Classtreenode classtn, String classdtltablename, String entitytablename, String entitytablepkcolname, String condtablename,String entityopid) {
        classTypeId=classtypeid;
        classTableName=classtablename;
        classId=classtn.getClassid();
        className=classtn.getClassname();
        this.classDtlTableName=classdtltablename;
        this.entityTableName=entitytablename;
        this.entityPkColName=entitytablepkcolname;
        this.condTableName=condtablename;
        this.entityOpId=entityopid;
        reloadMembers();
    }
    private void reloadMembers(){
       StringBuffer sb = new StringBuffer();
       // Joins entity rows a with detail rows b on the key column and keeps only this class. With
       // goods, goodsclassdtl, goodsid and class 12 the query is "select
       // a.*,b.classid,b.classtypeid from goods a,goodsclassdtl b where a.goodsid= b.goodsid and
       // b.classid=12"; the id goes in unquoted.
       sb.append("select a.*,b.classid,b.classtypeid from "+entityTableName+" a,"+classDtlTableName).append(" b");
       sb.append(" where a.").append(entityPkColName).append("=");
       sb.append(" b.").append(entityPkColName);
       sb.append(" and b.classid=").append(classId);
       String sql=sb.toString();
       RemotesqlHelper helper = new RemotesqlHelper();
       try {
           // Fetches rows 0 to 999999, so in practice every member is loaded.
           DBTableModel dm2=helper.doSelect(sql,0,999999);
           // The model is cleared and rebound only after the query returns, so a failed query
           // leaves the previous rows in place.
           tableModel.clearAll();
           tableModel.bindMemds(dm2);
           table.tableChanged(new TableModelEvent(tableModel));
           //select row0
           if(tableModel.getRowCount()>0)
              table.changeSelection(0,0,false,false);
       }catch(Exception e){
          // Errors are logged and shown in a dialog; the panel stays usable.
          logger.error("error", e);
          CMessageDialog.errorMessage((java.awt.Frame)null, "错误", e.getMessage());
       }
    }
    JPanel createButtonPane(){
        JPanel p= new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEADING));
        // Each button label ends with classTitle, the member word the caller passed in.
        p.add(new JButton(new AbstractAction("自动条件加入"+classTitle){
            public void actionPerformed(ActionEvent e) {
                autoAddMembers();
            }
        }));
        p.add(new JButton(new AbstractAction("手工选择加入"+classTitle){
            public void actionPerformed(ActionEvent e) {
                addByhand();
            }
        }));
        p.add(Box.createHorizontalStrut(30));
        p.add(new JButton(new AbstractAction("删除选中"+classTitle){
            public void actionPerformed(ActionEvent e) {
                delMember();
            }
        }));

        return p;
    }
    void autoAddMembers(){
       // The frame adds members for this class type and class by its automatic condition, and the
       // list is then reloaded to show them.
       setupFrame.addByautocond(classTypeId,classId,className);
       reloadMembers();
    }
   /**
    * Asks for query conditions, lists matching entities that are in no class of this class type
    * yet, lets the user pick rows and sends them to the server as new members of this class. A
    * null or empty condition stops with a message, and so does an empty result.
    */
   protected void addByhand() {//待加入列表将不含已加入当前分类类型的数据。
       RunquerydlgHelper helper = new RunquerydlgHelper();
       String querywheres=helper.getQuerywheres(this.entityOpId);
       if(querywheres==null||querywheres.length()==0){
          CMessageDialog.errorMessage(Clientframe.getClientframe(),"必须输入条件","必须输入条件");
          return ;
       }
       //query data
       StringBuffer sb = new StringBuffer();
       Vector displaycolumnindos=tableModel.getDisplaycolumninfos();
       for (Iterator iterator = displaycolumnindos.iterator(); iterator.hasNext();) {
           DBColumnDisplayInfo dbColumnDisplayInfo = (DBColumnDisplayInfo)iterator.next();
           String colname=dbColumnDisplayInfo.getColname();
           // The row number column and the two detail-table columns are left out, since they are
           // not columns of the entity table; the remaining names form the select list.
           if(!colname.equals("行号")&&!colname.equals("classid")&&!colname.equals("classtypeid")){
            if(sb.length()>0)
              sb.append(",");
            sb.append(colname);
           }
       }
       String sql="Select "+sb.toString()+" from "+this.entityTableName+" a where "+querywheres;
       // The not-exists test checks classtypeid, not classid, so an entity already in any class of
       // the same type is excluded; this matches the "already in another class" message.
       sql=sql+" and not exists(select * from  "+this.classDtlTableName+" b where classtypeid="+classTypeId + " and a."+this.entityPkColName+"=b."+entityPkColName+")";
       RemotesqlHelper rsh= new RemotesqlHelper();
       DBTableModel dbm2=null;
       try {
           // At most 5000 candidate rows are fetched.
           dbm2=rsh.doSelect(sql,0,5000);
           if(dbm2.getRowCount()==0){
               CMessageDialog.infoMessage(Clientframe.getClientframe(),"没有符合条件记录","没有符合条件记录或已加入其它分类");
               return;
           }

       }catch(Exception e){
          logger.error("error", e);
          CMessageDialog.errorMessage((java.awt.Frame)null, "错误", e.getMessage());
          return;
       }
       MemberPickDialog mpd=new MemberPickDialog(Clientframe.getClientframe(),"选择",dbm2);
       mpd.pack();
       mpd.setVisible(true);
       // isOk is read as soon as setVisible returns; cancelling sends nothing.
       if(! mpd.isOk())
         return;
       //do append
       DBTableModel nmodel=tableModel.copyStruct();
       int[] selrows=mpd.table.getSelectedRows();
       for (int i=0;i<selrows.length;i++){
           int pickrow=selrows[i];
           int row=nmodel.getRowCount();
           nmodel.appendRow();
           nmodel.bindDbmodel(row, mpd.model,pickrow);

       } //添加请求
       // The request holds the frame's add command, a parameter command naming the class and its
       // tables, and a data command with the picked rows.
       ClientRequest cr = new ClientRequest(setupFrame.getAddMemberCommand());
       ParamCommand pc = new ParamCommand();
       pc.addParam("entitytablepkcolname",entityPkColName);
       pc.addParam("entitytablename",entityTableName);
       pc.addParam("classdtltablename",classDtlTableName);
       pc.addParam("classid",classId);
       pc.addParam("classname",className);
       pc.addParam("classtypeid",classTypeId);
       pc.addParam("classtablename",classTableName);
       cr.addCommand(pc);

       DataCommand dc = new DataCommand();
       dc.setDbmodel(nmodel);
       cr.addCommand(dc);
       try {
           ServerResponse sr=SendHelper.sendRequest(cr);
           // A reply that does not start with +OK is thrown with the reply text as its message, so
           // it is logged and shown like a failed send, and no reload happens.
           if(!sr.getCommand().startsWith("+OK")){
             throw new Exception(sr.getCommand());
           }
       }catch(Exception e){
          logger.error("error", e);
          CMessageDialog.errorMessage((java.awt.Frame)null, "错误", e.getMessage());
          return;
       }
       reloadMembers();
    }
    /**
     * Lists candidate rows with the member table's columns, minus classid and classtypeid. The row
     * number column stays, so the renderer on column 0 still works, and a double click acts as OK.
     */
    class MemberPickDialog extends CDialogOkcancel {
         CEditableTable table;
         DBTableModel model;
         public MemberPickDialog(Frame owner,String title, DBTableModel dbm2) {
             super(owner,title,true);
             fillTable(dbm2);
             localCenter();
         }

         /**
          * A fixed size, so pack in addByhand always gives an 800 by 600 dialog.
          */
         public Dimension getPreferredSize() {
            return new Dimension(800,600);
         }
         void fillTable(DBTableModel dbm2){
             Vector displaycolumninfos= new Vector();
           //从处理界面表格中得到要查询的列
           //去掉classid和classtypeid列
           //其它属性不做变换
              Vector displaycolumnindos=tableModel.getDisplaycolumninfos();
              for (Iterator iterator = displaycolumnindos.iterator(); iterator.hasNext();) {
                  DBColumnDisplayInfo dbColumnDisplayInfoo = (DBColumnDisplayInfo)iterator.next();
                  String colname=dbColumnDisplayInfoo.getColname();
                  if(!colname.equals("classid")&&!colname.equals("classtypeid"))
                      displaycolumninfos.add(dbColumnDisplayInfoo);
              }
              // The column names come from the member table, the same ones used for the select
              // list in addByhand, so the query result binds to them.
              model = new DBTableModel(displaycolumninfos);
              model.bindMemds(dbm2);
             Sumdbmodel psumdb= new Sumdbmodel(model);
              table = new CEditableTable(psumdb);
              table.setReadonly(true);
              table.addMouseListener(new DoubleClickListener() );
              table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(psumdb));
              table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
              if(model.getRowCount()>0)
              table.changeSelection(0,0,false,false);
              Container cp = getContentPane();
              cp.setLayout( new BorderLayout());
              cp.add(new JScrollPane(table),BorderLayout.CENTER);
              cp.add(createOkcancelPane(),BorderLayout.SOUTH);
         }
         class DoubleClickListener extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
              if (e.getClickCount() > 1) {
                onOk();
              }
            }
         }
     }
    /**
     * After a yes/no confirmation, sends the selected member rows to the server with the frame's
     * delete command, then reloads. With no selection or a no answer, it returns without sending a
     * request. The parameters are the same as for adding, except that classname is not sent.
     */
    protected void delMember() {
             int[] selrows=table.getSelectedRows();
             if(selrows==null||selrows.length==0)
                return;
             boolean yesno=YesnoDialog.yesno("删除警告","确定删除选中的"+classTitle+"?");
             if (!yesno)
                 return;
             // Selected row indexes are used directly as tableModel rows when the rows are copied.
             DBTableModel nmodel=tableModel.copyStruct();

             for (int i=0;i<selrows.length;i++){
                 int pickrow=selrows[i];
                 int row=nmodel.getRowCount();
                 nmodel.appendRow();
                 nmodel.bindDbmodel(row, tableModel,pickrow);

             } //删除请求
             ClientRequest cr = new ClientRequest(setupFrame.getDelMemberCommand());
             ParamCommand pc = new ParamCommand();
             pc.addParam("entitytablepkcolname",entityPkColName);
             pc.addParam("entitytablename",entityTableName);
             pc.addParam("classdtltablename",classDtlTableName);
             pc.addParam("classid",classId);
             pc.addParam("classtypeid",classTypeId);
             pc.addParam("classtablename",classTableName);
             cr.addCommand(pc);

             DataCommand dc = new DataCommand();
             dc.setDbmodel(nmodel);
             cr.addCommand(dc);
             try {
                 ServerResponse sr=SendHelper.sendRequest(cr);
                 if(!sr.getCommand().startsWith("+OK")){
                   throw new Exception(sr.getCommand());
                 }
             }catch(Exception e){
                logger.error("error", e);
                CMessageDialog.errorMessage((java.awt.Frame)null, "错误", e.getMessage());
                return;
             }
           reloadMembers();
         }
}
