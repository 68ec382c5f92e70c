/*
 * Client-side engine for the quick-approval workflow. It decides which approval node a document
 * enters, or whether it needs approval at all, and reports the outcome to the server. The start
 * paths (qfStart, qfStartagain) call calcNextlevel for each candidate flow; calcNextlevel reads
 * any existing instance from the server to get the level to resume from, and runLevel then tests
 * node entry conditions against the master and detail rows after calcDataitem has filled the data
 * item values. submitQfStatus finally sends either "no approval needed" or "set next node", while
 * doAction handles approve, reject and return on a running instance. Every server call sends a
 * ClientRequest with one ParamCommand, throws unless the reply starts with "+OK", and reads its
 * payload from reply element 1. The Qfinstance passed in is mutated along the way (statusflag, qf,
 * nextlevel, deptid), so later steps depend on what earlier ones wrote.
 */
package com.callebex.qf.common;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class QfEngineer {

    //进入后台运行队列
    protected static HashMap<String, COpframe> backgroundopmap = new HashMap<String, COpframe>();

    static Category log = Category.getInstance(QfEngineer.class);

    protected int masteriv;  //查询条件值


    /**
     * 查询快审批实例信息
     *
     * @param opid
     * @param pid
     * @param docid
     * @return
     */
    public static DBTableModel queryQfinstance(String opid, String pid, String docid) throws Exception {
        // Returns the server's instance rows for this operation, flow and document; callers read
        // row 0 only, and an empty model means the flow was never started for the document.
        ClientRequest request = new ClientRequest("qf:查询流程实例");
        ParamCommand command = new ParamCommand();
        command.addParam("opid", opid);
        command.addParam("pid", pid);
        command.addParam("docid", docid);
        request.addCommand(command);
        // A reply not starting with "+OK" is rethrown with the reply text as the message; on
        // success element 1 is expected to be a DataCommand holding the rowset.
        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());
        DataCommand dtxresp_SelectRowset = (DataCommand) response.commandAt(1);
        return dtxresp_SelectRowset.getDbmodel();
    }

    /**
     * 寻找下一个结点
     *
     * @param qfinstance
     * @return Qfinstancedtl
     */
    protected Qfinstancedtl calcNextlevel(Qfinstance qfinstance) throws Exception {
        Qf qf = qfinstance.getQf();
        //查询该单是否存在快审批记录
        DBTableModel qfinstDM = queryQfinstance(qfinstance.getOpid(), qf
                .getPid(), qfinstance.getDocid());
        int nextlevel = 1;  //没有流程实例时从第一级开始
        if (qfinstDM.getRowCount() > 0) {  //已经启动过该流程了
            // A negative qfusestatus on the existing instance stops here with null, before
            // statusflag is copied, so the flag keeps whatever value it had.
            if (DecimalHelper.comparaDecimal(qfinstDM.getItemValue(0, "qfusestatus"), "0") < 0) {
                return null;  //系统错误的快审批状态
            }
            // The flag is copied onto qfinstance before branching, so callers such as qfStart can
            // read it even when null is returned.
            String statusflag = qfinstDM.getItemValue(0, "statusflag");
            qfinstance.setStatusflag(statusflag);
            if (statusflag.equals("2")) { //如果以前就已经停止审批了
                qfinstance.setStatusflag("2"); //自动停止
                return null;
            } else if (DecimalHelper.comparaDecimal(statusflag, "0") == 0) {  //系统自动触发状态：即可以启动流程但还没有启动
                qfinstance.setStatusflag("");
                return null;
            } else {
                // Any other flag, such as "1", resumes at the stored Nextlevel; a non-numeric
                // value there throws NumberFormatException.
                nextlevel = Integer.parseInt(qfinstDM.getItemValue(0,
                        "Nextlevel"));//流程存在：找出下级结点
            }
        }
        /**
         * 流程不存在：由于该流程服务_QfStart函数已经对该流程是否适用作了验证，
         * 所以进入该语句后，流程适用，找出下级结点，直接调用runLevel函数运行该流程
         * */
        qfinstance.setQf(qf);
        // Example: no instance rows, so runLevel starts at level 1; an instance with Nextlevel 3
        // gives the first node at level 3 or above whose condition holds.
        return runLevel(qfinstance, nextlevel);
    }

    /**
     * 更新单据的快审批状态
     *
     * @param currentqf
     * @param qfinstance
     * @param qfinstancedtl
     * @param invalidpid
     */
    protected QfactionResult submitQfStatus(Qf currentqf, Qfinstance qfinstance,
                                            Qfinstancedtl qfinstancedtl, String invalidpid) throws Exception {
        QfactionResult qfactionresult;
        //如果流程不需要审批时则置为自动结束状态，发送快审批状态；否则更新流程实例
        if (qfinstancedtl == null) {  //无需审批
            // A null detail means no node applies, so the document is reported as needing no
            // approval, its statusflag ends as "2", and the attached detail stays null.
            qfactionresult = submitWithoutApproval(qfinstance, currentqf);
            qfactionresult.setQfinstdtl(qfinstancedtl);
            return qfactionresult;
        }

        // Flag "1" marks the instance as in approval before the chosen node is sent to the server.
        qfinstance.setStatusflag("1");
        qfactionresult = updateQfstatus(qfinstance, currentqf, qfinstancedtl,
                invalidpid);
        qfactionresult.setQfinstdtl(qfinstancedtl);
        return qfactionresult;
    }

    /**
     * 从某结点开始运行快审批流,返回Qfinstancedtl
     *
     * @param qfinst
     * @param nextlevel
     * @return Qfinstancedtl
     */
    public Qfinstancedtl runLevel(Qfinstance qfinst, int nextlevel)
            throws Exception {

        // calcDataitem runs before any expression is evaluated, so every data item of the flow
        // holds a fresh runtime value for this document.
        calcDataitem(qfinst);
        QfexprHelper exprhelper = new QfexprHelper();
        exprhelper.setQfinst(qfinst);
        Qfnode selqfnode = null;  //选中结点
        String instexpr = "";
        Qf qf = qfinst.getQf();

        /*查找级次不小于nextlevel且满足进入条件的第一个结点*/
        for (Qfnode qfnode : qf.getNodes()) {
            if (qfnode.getLevelid() < nextlevel)
                continue;
            if (qfnode.getLevelid() >= nextlevel) {
                String entrycond = qfnode.getEntrycond().trim();
                // A blank condition always matches; its description is evaluated over every detail
                // row, or over row 0 alone when there is no detail model.
                if (entrycond.length() == 0) {  //没有进入条件,找到结点
                    selqfnode = qfnode;
                    int[] rows = {0};
                    if (qfinst.getOpdtldm() != null) {
                        rows = new int[qfinst.getOpdtldm().getRowCount()];
                        for (int i = 0; i < qfinst.getOpdtldm().getRowCount(); i++) {
                            rows[i] = i;
                        }
                    }
                    instexpr = exprhelper.calcExpr(0, rows,
                            qfnode.getEntrydesc());
                    break;
                }
                Vector<Integer> rowcol = new Vector<Integer>();  //行的下标
                //主表查询条件找返回结点
                String entrycondstemp = exprhelper.calcExpr(0,
                        new int[]{0}, entrycond);
                // The condition is first evaluated on row 0 and counts only if the text parses as
                // the integer 1; "1.0" or any non-integer text becomes 0. The field is reset for
                // each node tested.
                masteriv = 0;
                try {
                    masteriv = Integer.parseInt(entrycondstemp);
                } catch (Exception ex) {
                    masteriv = 0;
                }

                //子表的行循环
                if (qfinst.getOpdtldm() != null) {
                    /*如果主表的条件满足，第0行计入*/
                    if (masteriv == 1)
                        rowcol.add(Integer.valueOf(0));
                    // Detail rows from 1 on are tested one at a time and kept when the result
                    // equals 1 numerically; row 0 is decided only by the master test above.
                    for (int i = 1; i < qfinst.getOpdtldm().getRowCount(); i++) {
                        int[] row = {i};
                        String test = exprhelper.calcExpr(0, row, entrycond);
                        if (DecimalHelper.comparaDecimal(test, "1") == 0) {
                            rowcol.add(Integer.valueOf(i));
                        }
                    }
                }
                // A node is skipped only when the master test fails and no detail row matched.
                // Example: master gives "1", detail rows 1 and 2 give 0 and 1, so rows {0, 2}.
                // Without a detail model, a true master test selects the node with an empty row
                // list.
                if (masteriv != 1 && rowcol.size() <= 0)
                    continue;
                selqfnode = qfnode;
                int[] rows = new int[rowcol.size()];
                for (int i = 0; i < rowcol.size(); i++) {
                    rows[i] = rowcol.elementAt(i).intValue();
                }
                instexpr = exprhelper.calcExpr(0, rows,
                        qfnode.getEntrydesc());
                break;
            }
        }
        // Null means no node at or above nextlevel applies; callers read that as the end of the
        // flow or as no approval needed.
        if (selqfnode == null)
            return null;
        Qfinstancedtl qfinstancedtl = new Qfinstancedtl();
        qfinstancedtl.setQfinstance(qfinst);
        qfinstancedtl.setEntrydescinstance(instexpr);
        qfinstancedtl.setNode(selqfnode);
        return qfinstancedtl;
    }

    /**
     * 更新单据的快审批状态
     *
     * @param qfinstance
     * @param currentqf
     * @param qfinstdtl
     * @param invalidpid
     * @throws Exception
     */
    protected QfactionResult updateQfstatus(Qfinstance qfinstance, Qf currentqf,
                                            Qfinstancedtl qfinstdtl, String invalidpid) throws Exception {
        // Sends the chosen node's id and level to the server; invalidpid is passed through
        // unchanged (empty from qfStart, the resubmitted flow's id from qfStartagain).
        ClientRequest request = new ClientRequest("qf:设置下个结点");
        ParamCommand command = new ParamCommand();
        command.addParam("opid", qfinstance.getOpid());
        command.addParam("pid", currentqf.getPid());
        command.addParam("docid", qfinstance.getDocid());
        command.addParam("dbtablename", currentqf.getDbtablename());
        command.addParam("dbdtltablename", currentqf.getDbdtltablename());
        command.addParam("deptid", qfinstance.getDeptid());
        command.addParam("invalidpid", invalidpid);
        command.addParam("nodeid", String.valueOf(qfinstdtl.getNode().getNodeid()));
        command.addParam("nextlevelid", String.valueOf(qfinstdtl.getNode().getLevelid()));
        // String.valueOf turns a null description into the text "null".
        command.addParam("entrydesc", String.valueOf(qfinstdtl.getEntrydescinstance()));
        request.addCommand(command);
        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());
        // Element 1 of the reply is expected to be a ParamCommand carrying the new status, memo
        // and level id as strings.
        ParamCommand paramcommand = (ParamCommand) response.commandAt(1);
        String qfusestatus = paramcommand.getValue("qfusestatus");
        String qfmemo = paramcommand.getValue("qfmemo");
        String qflevelid = paramcommand.getValue("qflevelid");
        return new QfactionResult(qfusestatus, qfmemo, qflevelid);
    }


    /**
     * 无需审批的流程
     *
     * @param qfinstance
     * @param qf
     * @return
     * @throws Exception
     */
    QfactionResult submitWithoutApproval(Qfinstance qfinstance, Qf qf) throws Exception {
        //得到组织
        String joincol = qfinstance.getQf().getDeptidcolname();
        // The department is read from row 0 of the master model through the column named by the
        // instance's flow; with no column configured, an empty deptid is sent.
        String deptid = "";
        if (joincol != null && joincol.length() > 0) {
            deptid = qfinstance.getOpdm().getItemValue(0, joincol);
        }

        //流程不存在的时候，直接发送快审批结束,改主表状态
        ClientRequest request = new ClientRequest("qf:无需审批");
        ParamCommand command = new ParamCommand();
        command.addParam("opid", qfinstance.getOpid());
        command.addParam("pid", qf.getPid());
        command.addParam("docid", qfinstance.getDocid());
        command.addParam("deptid", deptid);
        command.addParam("dbtablename", qf.getDbtablename());
        command.addParam("dbdtltablename", qf.getDbdtltablename());
        request.addCommand(command);
        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());

        ParamCommand paramcommand = (ParamCommand) response.commandAt(1);
        String qfusestatus = paramcommand.getValue("qfusestatus");
        String qfmemo = paramcommand.getValue("qfmemo");
        String qflevelid = paramcommand.getValue("qflevelid");

        //设置无需审批后的状态
        QfactionResult qfactionresult = new QfactionResult(qfusestatus,
                qfmemo, qflevelid);
        // The flag becomes "2" only after the server accepted the request; a failed request throws
        // first and leaves the flag unchanged.
        qfinstance.setStatusflag("2");
        return qfactionresult;
    }

    /**
     * 下载功能所有的流程（非设计模式）
     *
     * @param targetopid
     * @return Opqfs
     * @throws Exception
     */
    public static Opqfs downloadOpqfs(String targetopid) throws Exception {
        // designmode "0" asks for the flows used at run time; element 1 of the reply is a
        // StringCommand holding JSON, which Gson maps onto Opqfs.
        ClientRequest request = new ClientRequest("qf:下载功能所有的流程");
        Object jn = null;
        ParamCommand command = new ParamCommand();
        command.addParam("opid", targetopid);
        command.addParam("designmode", "0");
        request.addCommand(command);

        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());

        StringCommand strcmd = (StringCommand) response.commandAt(1);
        return new Gson().fromJson(strcmd.getString(), Opqfs.class);
    }

    /**
     * 快审批服务接口(供流程设计器调用)，取所有的流程
     *
     * @param targetopid
     * @return com.callebex.qf.common.Opqfs
     * @exception Exception
     */
    public static Opqfs downloadOpqfsDesignmode(String targetopid)
            throws Exception {
        ClientRequest request = new ClientRequest("qf:下载功能所有的流程");
        Object jn = null;
        ParamCommand command = new ParamCommand();
        command.addParam("opid", targetopid);
        // Same request as downloadOpqfs, but designmode "1" returns the flows for the designer.
        command.addParam("designmode", "1");
        request.addCommand(command);

        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());

        StringCommand strcmd = (StringCommand) response.commandAt(1);
        return new Gson().fromJson(strcmd.getString(), Opqfs.class);
    }

    /**
     * 执行流程所定义的按钮操作
     *
     * @param opmodel
     * @param opdm
     * @param opdtldm
     * @param docid
     * @param qf
     * @param instid
     * @param instdtlid
     * @param levelid
     * @param actionname
     * @param actionmemo
     * @return QfactionResult
     * @exception Exception
     */
    public QfactionResult doAction(CModelBase opmodel, DBTableModel opdm, DBTableModel opdtldm, String docid, Qf qf,
                                   String instid, String instdtlid, int levelid, String actionname,
                                   String actionmemo) throws Exception {
        // The incoming level is kept so the server receives both the level acted on and the level
        // the document moves to.
        int oldlevelid = levelid;

        Qfinstance qfinstance = new Qfinstance();
        qfinstance.setOpid(opmodel.getOpid());
        qfinstance.setQf(qf);
        qfinstance.setDocid(docid);

        // A single-table model supplies only the master table and rows, while a master-detail
        // model also supplies the detail table and rows. The passed qf is changed in place, so
        // table names filled here persist in it.
        if (opmodel instanceof CSteModel) {
            CSteModel csteModel = (CSteModel) opmodel;
            qfinstance.setOpmodelbase(csteModel);
            if (qfinstance.getQf().getDbtablename().length() == 0)
                qfinstance.getQf().setDbtablename(csteModel.getTablename());
            qfinstance.setOpdm(opdm);
        } else if (opmodel instanceof CMdeModel) {
            CMdeModel cmdeModel = (CMdeModel) opmodel;
            qfinstance.setOpmodelbase(cmdeModel);
            if (qfinstance.getQf().getDbtablename().length() == 0)
                qfinstance.getQf().setDbtablename(cmdeModel.getMasterModel().getTablename());
            // Unlike the master table, the detail table name is always replaced by the model's,
            // even when qf already had one.
            qfinstance.getQf().setDbdtltablename(cmdeModel.getDetailModel().getTablename());
            qfinstance.setOpdm(opdm);
            qfinstance.setOpdtldm(opdtldm);
        }

        // The engine comes from QfEngineerManager, so a registered subclass's runLevel decides the
        // next node.
        QfEngineer qfengineer = QfEngineerManager.getInstance().createQfEngineer();
        String entrydesc = "";
        String status = "1";

        String nodeid = "";
        // Example: approving at level 2 when the next matching node is at level 4 sends oldlevelid
        // 2, nextlevelid 4, and that node's id and description. If no node remains, status "2"
        // finishes the flow and the level stays 2.
        if (actionname.equals("审批通过")) {  //审批同意
            Qfinstancedtl qfinstancedtl = qfengineer.runLevel(qfinstance, levelid + 1);
            if (qfinstancedtl == null) {
                status = "2";
            } else {
                entrydesc = qfinstancedtl.getEntrydescinstance();
                levelid = qfinstancedtl.getNode().getLevelid();
                nodeid = qfinstancedtl.getNode().getNodeid();
            }
        } else if (actionname.equals("审批拒绝")) { //审批拒绝
            // Rejecting ends the flow with status "2", keeps the current level and sends no node.
            status = "2";

        } else if (actionname.equals("审批驳回")) { //审批驳回
            // Returning keeps the flow open with status "1" at level 0 with no node. Any other
            // action name falls through with status "1" and the level unchanged.
            status = "1";
            levelid = 0;
        }
        ParamCommand command = new ParamCommand();
        command.addParam("pid", qf.getPid());
        command.addParam("opid", opmodel.getOpid());
        command.addParam("docid", docid);
        command.addParam("nodeid", nodeid);
        command.addParam("instid", instid);
        command.addParam("dbtablename", qfinstance.getQf().getDbtablename());
        command.addParam("dbdtltablename", qfinstance.getQf().getDbdtltablename());
        command.addParam("instdtlid", instdtlid);
        command.addParam("actionname", actionname);
        command.addParam("actionmemo", actionmemo);
        command.addParam("oldlevelid", oldlevelid + "");
        command.addParam("nextlevelid", levelid + "");
        command.addParam("entrydesc", entrydesc);
        command.addParam("statusflag", status);


        ClientRequest request = new ClientRequest("qf:审批");
        request.addCommand(command);

        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());

        // The server's status, memo and level are returned as given; the local instance built
        // above is not kept.
        ParamCommand paramcommand = (ParamCommand) response.commandAt(1);
        String qfusestatus = paramcommand.getValue("qfusestatus");
        String qfmemo = paramcommand.getValue("qfmemo");
        String qflevelid = paramcommand.getValue("qflevelid");

        QfactionResult qfactionresult = new QfactionResult(qfusestatus,
                qfmemo, qflevelid);
        if (!response.getCommand().startsWith("+OK"))
            throw new Exception(response.getCommand());
        return qfactionresult;
    }


    /**
     * 计算模型中相关的数据项
     *
     * @param qfinst 模型
     */
    public static void calcDataitem(Qfinstance qfinst) throws Exception {
        Qf qf = qfinst.getQf();
        QfexprHelper exprhelper = new QfexprHelper();
        exprhelper.setQfinst(qfinst);
        RemotesqlHelper rsHelper = new RemotesqlHelper();

        DBTableModel dm;
        for (Qfdata qfdata : qf.getDatas()) {  //循环计算工作队列里的所有数据项
            // Data item references in the SQL are expanded first, then their values for master row
            // 0 are substituted; the resulting SQL is logged at debug level.
            String usesql = exprhelper.replaceDataitemvalue(0, exprhelper.replaceDataitem(qfdata.getSql()));
            log.debug("dataitem sql=" + usesql);
            dm = null;
            // On the server the query runs on a pooled connection that is closed in finally; on a
            // client it goes through RemotesqlHelper. Either failure is rethrown with the data
            // item's name prefixed.
            if (DefaultNPParam.runonserver) {
                Connection conn = null;
                try {
                    conn = DBConnectPoolFactory.getInstance().getConnection();
                    dm = new SelectHelper(usesql).executeSelect(conn, 0, 1);
                } catch (Exception ex) {
                    throw new Exception("数据项:" + qfdata.getDataitemname()
                            + "错误:" + ex.getMessage());
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
            } else {
                try {
                    dm = rsHelper.doSelect(usesql, 0, 1);
                } catch (Exception ex) {
                    throw new Exception("数据项:" + qfdata.getDataitemname()
                            + "错误:" + ex.getMessage());
                }
            }
            // Only the first column of the first row is kept; an empty result sets the runtime
            // value to an empty string.
            if (dm.getRowCount() > 0)
                qfdata.setRuntimevalue(dm.getItemValue(0, 0));
            else
                qfdata.setRuntimevalue("");
        }
    }


    /**
     * 快审批启动服务2
     *
     * @param qfs       流程
     * @param qfinst    流程（运行时主表内容）
     * @param startmode 启动方式，2：只启动自动启动的流程
     * @return QfactionResult
     * @exception Exception
     */
    public QfactionResult qfStart(Vector<Qf> qfs, Qfinstance qfinst, int startmode) throws Exception {
        Qf qf = null;  //选中启动的流程，找到第一个启动条件为真的流程
        Qfinstance qfinstance = null;  //选中启动的流程
        Qfinstancedtl qfinstancedtl = null;
        Qfinstancedtl tempqfinstancedtl = null;
        int matchQf = 0;  //是否有匹配的流程
        for (Qf tempqf : qfs) {
            if (startmode == 2) {
                if (tempqf.isAutostart() == false)
                    continue;
                else
                    matchQf = 1;  //有自动启动的流程
            }
            // qfinst is shared by every candidate, so each call rewrites its qf, and calcNextlevel
            // may rewrite its statusflag.
            qfinst.setQf(tempqf);
            tempqfinstancedtl = calcNextlevel(qfinst);  //该操作唯一的流程
            // A node above level 1 means this flow would not start from its first level, so it is
            // passed over.
            if (tempqfinstancedtl != null
                    && tempqfinstancedtl.getNode().getLevelid() > 1)
                continue;  //流程启动条件不是从第一级启动
            // Two flows that both yield a node at level 1 or below abort the start with an
            // exception naming both.
            if (tempqfinstancedtl != null && qfinstancedtl != null)
                throw new Exception("一笔记录最多只能启动一个流程："
                        + "同时启动了\"" + qf.getPname() + "\"和\""
                        + tempqf.getPname() + "\"，"
                        + "流程设计人员必须重新设置流程启动条件。");
            // This reads the flag calcNextlevel left on qfinst. It is rewritten only when a flow
            // has an instance row, so a stopped state found for any flow ends the whole loop with
            // a finished result.
            if (DecimalHelper.comparaDecimal("2", qfinst.getStatusflag()) == 0) {
                //2代表停止审批，系统自动停止应该改为状态为"为自动"
                return new QfactionResult("2", "流程已结束", "0");
            } else if (tempqfinstancedtl != null) {
                //有合适的流程记录下来
                qf = tempqf;
                qfinstance = qfinst;
                qfinstancedtl = tempqfinstancedtl;
            }
        }

        // With startmode 2 and no autostart flow, nothing is sent to the server.
        if (startmode == 2 && matchQf == 0)  //没有被选择的流程
            return new QfactionResult("0", "", "0");

        //得到要启动的流程，如果所有的流程都验证过条件不符合的话，就设置为第一个流程，跳到提交流程状态的步骤
        if (qfinstancedtl != null) {
            // The selected node's level is stored on the instance before the status is submitted.
            qfinstance.setNextlevel(qfinstancedtl.getNode().getLevelid());
        } else {
            qfinstance = qfinst;
            // When no flow yielded a node, the first flow in qfs is used with a null detail, so it
            // is reported as needing no approval; with startmode other than 2, an empty qfs throws
            // here.
            qf = qfs.elementAt(0);
            qfinstance.setQf(qf);
        }
        //得到组织
        String joincol = qf.getDeptidcolname();
        String deptid = "";
        if (joincol != null && joincol.length() > 0) {
            // deptid is read from master row 0 through the chosen flow's department column.
            deptid = qfinst.getOpdm().getItemValue(0, joincol);
        }
        qfinstance.setDeptid(deptid);
        return submitQfStatus(qf, qfinstance, qfinstancedtl, "");
    }


    /**
     * 快审批启动服务
     *
     * @param qf     包含了流程启动的条件，对所有的流程的描述
     * @param qfinst
     * @return QfactionResult
     * @exception Exception
     */
    public QfactionResult qfStart(Qf qf, Qfinstance qfinst) throws Exception {
        qfinst.setQf(qf);
        Qfinstancedtl qfinstancedtl = calcNextlevel(qfinst);
        //qfinstancedtl=null表示流程不存在或者没有开启流程，
        if (DecimalHelper.comparaDecimal(qfinst.getStatusflag(), "2") == 0)  //2代表停止审批，系统自动停止
            return null;
        if (qfinstancedtl != null)
            qfinst.setNextlevel(qfinstancedtl.getNode().getLevelid());

        // A null detail (no node applies, or a flag numerically 0 reset to empty) reports the
        // document as needing no approval.
        return submitQfStatus(qf, qfinst, qfinstancedtl, "");
    }


    /**
     * 快审批重新送审服务 (快审批两种启动服务，一种是新流程，一种是送审流程)
     *
     * @param qfs
     * @param qfinst
     * @param startmode
     * @param currentpid
     * @return QfactionResult
     * @exception Exception
     */
    public QfactionResult qfStartagain(Vector<Qf> qfs, Qfinstance qfinst, int startmode, String currentpid) throws Exception {
        Qf qf = null;  //选中启动的流程，找到第一个启动条件为真的流程
        Qfinstance qfinstance = null;  //选中启动的流程
        Qfinstancedtl qfinstancedtl = null;
        Qfinstancedtl tempqfinstancedtl = null;
        int matchQf = 0;  //是否有匹配的流程
        for (Qf tempqf : qfs) {
            // Resubmitting the current flow is refused while its instance exists with a
            // qfusestatus other than "5"; a flow with no instance row passes. This check runs
            // before the autostart filter.
            if (tempqf.getPid().equals(currentpid)) {
                DBTableModel dm = QfEngineer.queryQfinstance(qfinst.getOpid(), tempqf.getPid(), qfinst.getDocid());
                if (dm.getRowCount() > 0) {
                    if (!(dm.getItemValue(0, "qfusestatus").equals("5"))) {
                        throw new Exception("不能重复送审");
                    }
                }
            }

            // From here on, selection follows qfStart: the autostart filter, the level-1 check,
            // the one-flow rule and the stopped-state exit.
            if (startmode == 2) {
                if (tempqf.isAutostart() == false)
                    continue;
                else
                    matchQf = 1;  //有自动启动的流程
            }
            qfinst.setQf(tempqf);
            tempqfinstancedtl = calcNextlevel(qfinst);  //该操作唯一的流程
            if (tempqfinstancedtl != null
                    && tempqfinstancedtl.getNode().getLevelid() > 1)
                continue;  //流程启动条件不是从第一级启动
            if (tempqfinstancedtl != null && qfinstancedtl != null)
                throw new Exception("一笔记录最多只能启动一个流程："
                        + "同时启动了\"" + qf.getPname() + "\"和\""
                        + tempqf.getPname() + "\"，"
                        + "流程设计人员必须重新设置流程启动条件。");
            if (DecimalHelper.comparaDecimal("2", qfinst.getStatusflag()) == 0) {
                //2代表停止审批，系统自动停止应该改为状态为"为自动"
                return new QfactionResult("2", "流程已结束", "0");
            } else if (tempqfinstancedtl != null) {
                //有合适的流程记录下来
                qf = tempqf;
                qfinstance = qfinst;
                qfinstancedtl = tempqfinstancedtl;
            }
        }

        if (startmode == 2 && matchQf == 0)  //没有被选择的流程
            return new QfactionResult("0", "", "0");

        //得到要启动的流程，如果所有的流程都验证过条件不符合的话，就设置为第一个流程，跳到提交流程状态的步骤
        if (qfinstancedtl != null) {
            qfinstance.setNextlevel(qfinstancedtl.getNode().getLevelid());
        } else {
            qfinstance = qfinst;
            qf = qfs.elementAt(0);
            qfinstance.setQf(qf);
        }
        //得到组织
        String joincol = qf.getDeptidcolname();
        String deptid = "";
        if (joincol != null && joincol.length() > 0) {
            deptid = qfinst.getOpdm().getItemValue(0, joincol);
        }
        qfinstance.setDeptid(deptid);
        // currentpid is sent to the server as invalidpid; everything else matches qfStart.
        return submitQfStatus(qf, qfinstance, qfinstancedtl, currentpid);
    }
}
