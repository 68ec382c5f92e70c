/*
 * Defines one level of an approval flow: its entry condition and summary, an enabled flag, three
 * QfnodeAction objects for pass, refuse and restart, and a list of QfnodeAuth entries. setNodeid,
 * setPid and setOpid push the same ids into the actions and auths, and addAuth stamps them on each
 * new auth, so the children stay keyed to the node. Only the node's own row moves to and from a
 * DBTableModel, through createFromdbmodel and toDbmodel. isModified and saved cover the node and
 * all of its children together.
 */
package com.callebex.qf.common;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Hovdefine;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 *
 * <p>Title: 流程结点</p>
 */
public class Qfnode {
    // 结点id
    protected String nodeid = "";
    // 流程id
    protected String pid = "";
    // 功能id
    protected String opid = "";
    // 级别
    protected int levelid = 0;
    // 入口条件
    protected String entrycond = "";
    // 入口摘要
    protected String entrydesc = "";
    // 启用标志1/0
    protected String useflag = "1";

    /**
     * 通过时的动作
     */
    protected QfnodeAction passaction = new QfnodeAction("审批通过");

    /**
     * 拒绝时的动作
     */
    protected QfnodeAction refuseaction = new QfnodeAction("审批拒绝");

    /**
     * 驳回时的动作
     */
    protected QfnodeAction restartaction = new QfnodeAction("审批驳回");

    /**
     * 权限单据
     */
    protected Vector<QfnodeAuth> auths = new Vector<QfnodeAuth>();

    /**
     * 1 for a new node, and any non-zero value counts as modified. No method in this class sets 2
     * by itself; it arrives through setDbstatus or from a model row.
     */
    protected int dbstatus = 1;

    public Qfnode() {
    }




    public String getNodeid() {
        return nodeid;
    }

    /**
     * The loop walks the current vector, so auths added before this call are updated too.
     */
    public void setNodeid(String nodeid) {
        this.nodeid = nodeid;
        this.passaction.setNodeid(nodeid);
        this.refuseaction.setNodeid(nodeid);
        this.restartaction.setNodeid(nodeid);
        for(QfnodeAuth auth:this.auths)
            auth.setNodeid(nodeid);

    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
        this.passaction.setPid(pid);
        this.refuseaction.setPid(pid);
        this.restartaction.setPid(pid);

        for(QfnodeAuth auth:this.auths)
            auth.setPid(pid);

    }

    public String getOpid() {
        return opid;
    }

    public void setOpid(String opid) {
        this.opid = opid;
        this.passaction.setOpid(opid);
        this.refuseaction.setOpid(opid);
        this.restartaction.setOpid(opid);
        for(QfnodeAuth auth:this.auths)
            auth.setOpid(opid);

    }

    public int getLevelid() {
        return levelid;
    }

    public void setLevelid(int levelid) {
        this.levelid = levelid;
    }

    public String getEntrycond() {
        return entrycond;
    }

    public void setEntrycond(String entrycond) {
        this.entrycond = entrycond;
    }

    public String getEntrydesc() {
        return entrydesc;
    }

    public void setEntrydesc(String entrydesc) {
        this.entrydesc = entrydesc;
    }

    public String getUseflag() {
        return useflag;
    }

    public void setUseflag(String useflag) {
        this.useflag = useflag;
    }


    public QfnodeAction getPassaction() {
        return passaction;
    }

    /**
     * Replacing an action does not copy the node's ids into it.
     */
    public void setPassaction(QfnodeAction passaction) {
        this.passaction = passaction;
    }

    public QfnodeAction getRefuseaction() {
        return refuseaction;
    }

    public void setRefuseaction(QfnodeAction refuseaction) {
        this.refuseaction = refuseaction;
    }

    public QfnodeAction getRestartaction() {
        return restartaction;
    }

    public void setRestartaction(QfnodeAction restartaction) {
        this.restartaction = restartaction;
    }

    public Vector<QfnodeAuth> getAuths() {
        return auths;
    }

    /**
     * The new vector is used as given, and its auths keep whatever ids they had, unlike auths
     * added through addAuth.
     */
    public void setAuths(Vector<QfnodeAuth> auths) {
        this.auths = auths;
    }


    public int getDbstatus() {
        return dbstatus;
    }

    public void setDbstatus(int dbstatus) {
        this.dbstatus = dbstatus;
    }


    /**
     * Fields are assigned directly rather than through the setters, so the ids are not pushed into
     * the default actions here.
     */
    public static Qfnode createFromdbmodel(DBTableModel dm, int row) {
        Qfnode q = new Qfnode();

        q.nodeid = dm.getItemValue(row, "nodeid");
        q.pid = dm.getItemValue(row, "pid");
        q.opid = dm.getItemValue(row, "opid");

        try {
            // A missing or non-numeric levelid throws, the exception is swallowed, and levelid
            // stays 0.
            q.levelid = Integer.parseInt(dm.getItemValue(row, "levelid"));
        } catch (Exception ex) {
        }

        q.entrycond = dm.getItemValue(row, "entrycond");
        q.entrydesc = dm.getItemValue(row, "entrydesc");
        q.useflag = dm.getItemValue(row, "useflag");

        q.dbstatus = dm.getdbStatus(row);

        return q;
    }

    /**
     * nodeid is the key with sequence name np_qf_node_seq, pid and opid are read-only, and levelid
     * is editable.
     */
    public  static DBTableModel createDbmodel(){
        Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

        DBColumnDisplayInfo col = new DBColumnDisplayInfo("nodeid",
                "number", "结点ID");
        col.setIspk(true);
        col.setReadonly(true);
        col.setSeqname("np_qf_node_seq");
        v.add(col);

        col = new DBColumnDisplayInfo("pid",
                                      "number",
                                      "流程ID");
        col.setReadonly(true);
        v.add(col);

        col = new DBColumnDisplayInfo("opid",
                                      "number",
                                      "功能ID");
        col.setReadonly(true);
        v.add(col);

        v.add(new DBColumnDisplayInfo("levelid",
                                      "number", "级别"));

        col = new DBColumnDisplayInfo("entrycond",
                                          "varchar",
                                          "入口条件");
        // entrycond and entrydesc are both placed on the form, and each gets a Hovdefine naming
        // the QfexprHov class and its own column, for the contexts listed as 编辑,查询.
        col.setPlaceonform(true);
        Hovdefine hov = new Hovdefine("com.callebex.qf.setup.QfexprHov", "entrycond");
        hov.setUsecontext("编辑,查询");
        col.setHovdefine(hov);

        v.add(col);


        col = new DBColumnDisplayInfo("entrydesc",
                                          "varchar",
                                          "入口摘要");
        col.setPlaceonform(true);
        hov= new Hovdefine("com.callebex.qf.setup.QfexprHov", "entrydesc");
        hov.setUsecontext("编辑,查询");
        col.setHovdefine(hov);
        v.add(col);


        col = new DBColumnDisplayInfo("useflag",
                                          "varchar",
                                          "启用");
        // The stored values are 1 and 0, and toString treats anything other than 1 as disabled.
        col.setEditcomptype("combobox");
        col.addComboxBoxItem("1","正常");
        col.addComboxBoxItem("0","停用");

        v.add(col);

        return new DBTableModel(v);
    }

    public DBTableModel toDbmodel(){
        DBTableModel dm = createDbmodel();

        dm.appendRow();

        // The single row appended to a new model is row 0.
        int row=0;
        dm.setItemValue(row, "nodeid", nodeid);
        dm.setItemValue(row, "pid", pid);
       dm.setItemValue(row, "opid", opid);
        // levelid is written as text, so 3 becomes "3", which createFromdbmodel parses back.
        dm.setItemValue(row, "levelid", levelid + "");
        dm.setItemValue(row, "entrycond", entrycond);
        dm.setItemValue(row, "entrydesc", entrydesc);
        dm.setItemValue(row, "useflag", useflag);

        dm.setdbStatus(row,dbstatus);
        // Only for status 2, each column whose current value is blank after trimming gets the
        // marker as its db value. The blank current value is then written back, so the two values
        // differ.
        if(dbstatus==2){
            // 空值列设置不同的原值,使其在保存时被更新
            RecordTrunk r=dm.getRecordThunk(row);
            for(int i=0;i<r.size();i++){
                String s=r.elementAt(i);
                if(s.trim().length()==0){
                    r.setdbValueAt(i,"must up date");
                    r.setValueAt(i,s);
                }
            }
        }
        return dm;
    }


    @Override
    public String toString(){
        StringBuffer buf=new StringBuffer();
        // For levelid 2 with useflag 0 the result is 2级审批(停用); with useflag 1 it is 2级审批.
        buf.append(String.valueOf(this.levelid));
        buf.append("级审批");
        if(!this.useflag.equals("1"))
            buf.append("(停用)");
        return buf.toString();
    }

    /**
     * The actions are not added as children; one child per auth follows, in vector order.
     */
    public MutableTreeNode createTreenode() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode();
        node.setUserObject(this);
        addAuthNodes(node);
        return node;
    }

    private void addAuthNodes(DefaultMutableTreeNode node) {
        for(QfnodeAuth auth:this.auths){
            node.add(auth.createTreenode());
        }
    }

    /**
     * Checks the node, then the pass, refuse and restart actions, then each auth, and returns at
     * the first change found. It returns false only when none of them reports a change.
     */
    public boolean isModified(){
        if(dbstatus!=0)
            return true;
        if(this.passaction.isModified())
            return true;
        if(this.refuseaction.isModified())
            return true;
        if(this.restartaction.isModified())
            return true;

        for(QfnodeAuth auth:this.auths){
            if(auth.isModified())
                return true;
        }
        return false;
    }

    /**
     * 添加权限，请以这个方法添加权限，不要直接操作auths属性,因为这里会给权限设置结点、流程和功能id
     * @param auth QfnodeAuth
     */
    public void addAuth(QfnodeAuth auth){
        // The ids are copied when the auth is added, and later calls to setNodeid, setPid or
        // setOpid update them again through their loops.
        auth.setNodeid(nodeid);
        auth.setPid(pid);
        auth.setOpid(opid);
        auths.add(auth);
    }

    /**
     * Resets the status of the node, its three current actions and every auth in the vector, so
     * all of them start a new round of change tracking together.
     */
    public void saved(){
        dbstatus=0;
        passaction.setDbstatus(0);
        refuseaction.setDbstatus(0);
        restartaction.setDbstatus(0);
        for(QfnodeAuth auth:this.auths){
            auth.setDbstatus(0);
        }
    }

}
