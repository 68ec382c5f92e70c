/*
 * Runs a data bridge plan stored as a zip under WEB-INF/databridgeplan in the application
 * directory. Each public doPlandatabridge reads the plan's JSON and finds the entry node by bridge
 * name. It then runs that node with one of three inputs: a where text, a rule with a row set, or a
 * parameter table with column assignments. Every node run loads its bridge model and creates a
 * DatabridgeExecutor on the shared run context, records the messages and key row sets it produces,
 * and then recurses into the child nodes linked from each of its transforms. The executors,
 * messages and key row sets build up on the instance until commit or rollback clears the executor
 * list; the messages and key row sets are never cleared.
 */
package com.callebex.npserver.databridge.executor;

import com.google.gson.Gson;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.Send2databridgeRule;
import com.callebex.np.util.ZipHelper;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Ltran2databridge;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 处理数据桥接应用的执行
 *
 */
public class DatabridgeplanExecutor {
    Category logger = Category.getInstance(DatabridgeplanExecutor.class);
    /**
     * 用于目标表调用的表示信息，当最后需要插入目标表的时候才能通过此获得
     */
    Vector<DBTableModel> targetPkdbmodels = new Vector<DBTableModel>();
    /**
     * Gets one line per Ltranresult run message from every node run by this instance, across all
     * doPlandatabridge calls.
     */
    StringBuffer runinfo = new StringBuffer();
    /**
     * Built in step with runinfo: each result adds exactly one line here too, so line n of both
     * buffers belongs to the same result.
     */
    StringBuffer errormessage = new StringBuffer();
    
	
	/**
	 * Holds every DatabridgeExecutor created by any node run, in creation order, so that commit
	 * and rollback can reach the whole tree of runs, children included.
	 */
	java.util.Vector<DatabridgeExecutor> executors = new java.util.Vector<DatabridgeExecutor>();
    /**
     * Entry run driven by a where text. A null runcontext is replaced by a new context whose user
     * id is "0".
     */
    public void doPlandatabridge(DatabridgeRunContext runcontext,String planfilename,String databridegname,
                                 String entrywheres)throws Exception{
        // The zip path is built as <appdir>/WEB-INF/databridgeplan/<planfilename>.zip, so
        // planfilename "orders" resolves to .../WEB-INF/databridgeplan/orders.zip.
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planfilename+".zip");
        if (!planfile.exists())
            throw new Exception("找不到文件"+planfilename+".zip");

        // A null plan from loadPlan is turned into an exception here instead of failing later on
        // the node search.
        DatabridgeplanWrapper planwrap = this.loadPlan(planfile);
        if (planwrap ==null )
            throw new Exception("-ERROR:读取失败"+planfilename+".zip");
        DatabridgeexecNode node = null;
        // The first node whose databridgename matches wins; any later node with the same name is
        // never reached.
        for(DatabridgeexecNode ptemp : planwrap.databridgeexecs ){
            if (ptemp.databridgename.equals(databridegname)){
                node = ptemp;break;
            }
        }
        if (node==null)
            throw new Exception("没有定义入口数据桥:"+databridegname);
        if (runcontext==null){
            runcontext = new DatabridgeRunContext();
            Userruninfo userruninfo = new Userruninfo();
            userruninfo.setUserid("0");
            runcontext.setUserinfo(userruninfo);
        }
        runNodeWithEntryWheres(runcontext,planwrap,node,entrywheres);
    }

    /**
     * Entry run driven by a rule and its row set. Unlike the other entries, it calls commit and
     * rollback on runcontext itself, so runcontext is used exactly as passed.
     */
    public void doPlandatabridge(DatabridgeRunContext runcontext,String planfilename,String databridegname,Send2databridgeRule sendrowrule,
                                 DBTableModel ruledbmodel)throws Exception{
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planfilename+".zip");
        if (!planfile.exists())
            throw new Exception("找不到文件"+planfilename+".zip");

        DatabridgeplanWrapper planwrap = this.loadPlan(planfile);
        if (planwrap ==null )
            throw new Exception("-ERROR:读取失败"+planfilename+".zip");
        DatabridgeexecNode node = null;
        for(DatabridgeexecNode ptemp : planwrap.databridgeexecs ){
            if (ptemp.databridgename.equals(databridegname)){
                node = ptemp;break;
            }
        }
        if (node==null)
            throw new Exception("没有定义入口数据桥:"+databridegname);

        // In merge mode the whole row set goes through one run. A failure rolls back through the
        // context and rethrows. Success does not commit here, so committing is left to the caller.
        if (sendrowrule.isMergecall()){
            try{
                runNodeWithRule(runcontext,planwrap,node,sendrowrule,ruledbmodel);
            }catch(Exception ex){
                logger.error("Error",ex);
                runcontext.rollback();
                throw ex;
            }
            return;
        }
        // Otherwise each row runs alone: tempdbmodel keeps the rule model's columns and is cleared
        // so that it holds only row i. Each row commits on success. With 3 rows where row 2 fails,
        // row 1 stays committed, row 2 is rolled back and row 3 never runs.
        DBTableModel tempdbmodel = ruledbmodel.copyStruct();
        for(int i=0;i<ruledbmodel.getRowCount();i++){
            tempdbmodel.clearAll();
            tempdbmodel.appendRecord(ruledbmodel.getRecordThunk(i));
            try{
                runNodeWithRule(runcontext,planwrap,node,sendrowrule,tempdbmodel);
                runcontext.commit();
            }catch(Exception ex){
                logger.error("Error",ex);
                runcontext.rollback();
                throw ex;
            }
        }
    }
    
    /**
     * Only the first line of databridgeplan.txt is read, so the whole plan JSON must sit on that
     * one line. The stream and the zip are closed in finally even when parsing throws.
     */
    private DatabridgeplanWrapper loadPlan(File planfile) throws Exception {
        ZipFile zipfile = new ZipFile(planfile);        
        ZipEntry ze = zipfile.getEntry("databridgeplan.txt");
        InputStream istream = null;
        try{
            istream = zipfile.getInputStream(ze);
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
            String sline = reader.readLine();
            Gson gson = new Gson();
            return gson.fromJson(sline, DatabridgeplanWrapper.class);
        }finally{
            if (istream!=null)
                istream.close();
            if (zipfile!=null)
                zipfile.close();
        }
    }

    /**
     * 用行集对象来执行一个桥节点，结果就是一个物理表
     * @param planwrap
     * @param node
     * @param rowrule
     * @param dbmodel
     * @throws Exception
     */
    private void runNodeWithRule(DatabridgeRunContext runcontext,DatabridgeplanWrapper planwrap,DatabridgeexecNode node,Send2databridgeRule rowrule,
                                 DBTableModel dbmodel)throws Exception{
        // The node's bridge is run once over the rule's rows, and the executor is registered
        // before it runs so that a later commit or rollback also covers it.
        Databridgewrap wrapinfo = this.loadDatabridge(planwrap,node.databridgename);
        DatabridgeExecutor executor = new DatabridgeExecutor(runcontext);
        executors.add(executor);
        executor.setDatabridgewrap(wrapinfo);
        executor.doDatabridge(rowrule,dbmodel);

        // Copies each transform result's messages into the shared buffers and keeps its key row
        // set, if any, for getTargetpkdbmodels.
        for(Ltranresult rtemp : executor.getLtranresults() ){
            this.runinfo.append(rtemp.runmessage).append("\n");
            this.errormessage.append(rtemp.errormessage).append("\n");
            if (rtemp.pkdm!=null)
                targetPkdbmodels.add(rtemp.pkdm);
        }
        //所有终结转化都做好了
        for(Ltran2databridge ltemp : node.ltran2databridges ){
            String ltranname = ltemp.ltranname;
            // For each link, the key rows written by the named transform become the input of the
            // child node. Only the first physical table of that transform's target logic table
            // supplies the key column names.
            DBTableModel tempdbmodel = executor.getTargetpkdm(ltranname);
            Dbtablewrap targettablewrap = wrapinfo.getLtran(ltranname).targetlogictable.dbtables.get(0);
            runNodeWithTable(runcontext,planwrap,ltemp.subexecnode,tempdbmodel,targettablewrap);
        }

    }

    /**
     * Runs a child node over key rows handed down from its parent, mapping the parent target
     * table's key columns onto the child source table's key columns by position.
     */
    private void runNodeWithTable(DatabridgeRunContext runcontext,DatabridgeplanWrapper planwrap,DatabridgeexecNode node,DBTableModel dbmodel,
                                  Dbtablewrap targetphytable)throws Exception{
        // An empty row set skips this node and its entire subtree, and no executor is created for
        // it.
        if (dbmodel.getRowCount()==0)
            return;
        Databridgewrap wrapinfo = this.loadDatabridge(planwrap,node.databridgename);
        DatabridgeExecutor executor = new DatabridgeExecutor(runcontext);
        executors.add(executor);
        executor.setDatabridgewrap(wrapinfo);
        //检查主键数量是否一致的
        Vector<Columnassignwrap> columns = new Vector<Columnassignwrap>();
        // Both sides use only the first physical table of their logic table, and the mapping below
        // pairs keys by index, so the counts must be equal.
        int targetpkcount = targetphytable.pkcolnames.length;
        Dbtablewrap  srcphytable = wrapinfo.srclogictable.dbtables.get(0);
        int srcpkcount = srcphytable.pkcolnames.length;
        if (targetpkcount!=srcpkcount)
            throw new Exception("表"+targetphytable.tablename+"的主键列"+targetpkcount+"个，"+
                                  "表"+srcphytable.tablename+"主键列"+srcpkcount+"个");
        // Key column i of the source table is assigned from a placeholder naming key column i of
        // the target table. With target ORDERS key (ID) and source ITEMS key (ORDERID), this gives
        // targetcolname "ITEMS.ORDERID" and srccolname "${ORDERS.ID}". The declared key order
        // therefore decides the pairing.
        for(int i=0;i<srcphytable.pkcolnames.length;i++){
            Columnassignwrap coltemp = new Columnassignwrap();
            columns.add(coltemp);
            String strcolname = srcphytable.pkcolnames[i];
            coltemp.targetcolname = srcphytable.tablename+"."+strcolname;
            coltemp.srccolname = "${"+targetphytable.tablename+"."+targetphytable.pkcolnames[i]+"}";
        }
        // The parent's key rows go in as the row set, and the generated key assignments act as the
        // column settings.
        executor.doDatabridge(dbmodel,columns);

        for(Ltranresult rtemp : executor.getLtranresults() ){
            this.runinfo.append(rtemp.runmessage).append("\n");
            this.errormessage.append(rtemp.errormessage).append("\n");
            if (rtemp.pkdm!=null)
                targetPkdbmodels.add(rtemp.pkdm);
        }
        //所有终结转化都做好了
        for(Ltran2databridge ltemp : node.ltran2databridges ){
            String ltranname = ltemp.ltranname;
            DBTableModel tempdbmodel = executor.getTargetpkdm(ltranname);
            Dbtablewrap targettablewrap = wrapinfo.getLtran(ltranname).targetlogictable.dbtables.get(0);
            runNodeWithTable(runcontext,planwrap,ltemp.subexecnode,tempdbmodel,targettablewrap);
        }

    }

    /**
     * Resolves a bridge name to its model. The name is looked up in the plan's databridgenames,
     * the mapped entry is extracted from the zip into a temp file, and that file is parsed. The
     * zip is located by planwrap.planname, so the plan's own name must match its zip file name.
     */
    Databridgewrap loadDatabridge(DatabridgeplanWrapper planwrap,String databridegname)throws Exception{
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planwrap.planname+".zip");
        String strbridgefile = null;
        for(Databridgenamefile ntemp : planwrap.databridgenames){
            if (ntemp.databridegname.equals(databridegname)){
                strbridgefile = ntemp.filename;break;
            }
        }
        if (strbridgefile==null)
            throw new Exception("没有定义数据桥:"+databridegname);
        // The temp file is deleted in finally, whether parsing succeeds or throws.
        File databridgefile = File.createTempFile("databridge", ".model");
        ZipHelper.extractFile(planfile,strbridgefile, databridgefile);
        try {
            return Databridgewrap.create(databridgefile);
        }finally{
            databridgefile.delete();
        }
    }

	/**
	 * Returns the run messages gathered from every run made by this instance so far, one per line.
	 */
	public String getRuninfo() {
		return runinfo.toString();
	}
	
	public String getErrormessage() {
		return errormessage.toString();
	}

	/**
     * 对于多表插入，复合插入，会产生多个目标插入对象
	 * @return the dbmodels
	 */
	public Vector<DBTableModel> getTargetpkdbmodels() {
		// Returns the live vector, so the caller sees later additions and its changes reach this
		// instance. A multi-table or compound insert adds one model per transform result that
		// produced one.
		return targetPkdbmodels;
	}

    /**
     * 增加指定where条件，直接执行一个流程
     * @param runcontext
     * @param planwrap
     * @param node
     * @param entrywheres
     * @throws Exception
     */
    private void runNodeWithEntryWheres(DatabridgeRunContext runcontext,DatabridgeplanWrapper planwrap,DatabridgeexecNode node,
                                        String entrywheres)throws Exception{
        // Runs the entry node filtered by the given where text, then records its results and
        // descends into linked children the same way as the other node runners.
        Databridgewrap wrapinfo = this.loadDatabridge(planwrap,node.databridgename);
        DatabridgeExecutor executor = new DatabridgeExecutor(runcontext);
        executors.add(executor);
        executor.setDatabridgewrap(wrapinfo);
        executor.doDatabridge(entrywheres);

        for(Ltranresult rtemp : executor.getLtranresults() ){
            this.runinfo.append(rtemp.runmessage).append("\n");
            this.errormessage.append(rtemp.errormessage).append("\n");
            if (rtemp.pkdm!=null)
                targetPkdbmodels.add(rtemp.pkdm);
        }
        //所有终结转化都做好了
        for(Ltran2databridge ltemp : node.ltran2databridges ){
            String ltranname = ltemp.ltranname;
            DBTableModel tempdbmodel = executor.getTargetpkdm(ltranname);
            Dbtablewrap targettablewrap = wrapinfo.getLtran(ltranname).targetlogictable.dbtables.get(0);
            runNodeWithTable(runcontext,planwrap,ltemp.subexecnode,tempdbmodel,targettablewrap);
        }

    }
    /**
     * 用列设置执行一个桥节点，结果就是一个物理表
     * @param planwrap
     * @param node
     * @param dbmodel
     * @param querycols
     * @throws Exception
     */
    private void runNodeWithColumns(DatabridgeRunContext runcontext,DatabridgeplanWrapper planwrap,DatabridgeexecNode node,
                                     DBTableModel dbmodel,Vector<Columnassignwrap> querycols)throws Exception{
        // Runs the entry node over a caller-supplied parameter table with explicit column
        // assignments; handling of results and children is the same as in runNodeWithTable.
        Databridgewrap wrapinfo = this.loadDatabridge(planwrap,node.databridgename);
        DatabridgeExecutor executor = new DatabridgeExecutor(runcontext);
        executors.add(executor);
        executor.setDatabridgewrap(wrapinfo);
        executor.doDatabridge(dbmodel,querycols);
        
        for(Ltranresult rtemp : executor.getLtranresults() ){
            this.runinfo.append(rtemp.runmessage).append("\n");
            this.errormessage.append(rtemp.errormessage).append("\n");
            if (rtemp.pkdm!=null)
                targetPkdbmodels.add(rtemp.pkdm);
        }
        //所有终结转化都做好了
        for(Ltran2databridge ltemp : node.ltran2databridges ){
            String ltranname = ltemp.ltranname;
            DBTableModel tempdbmodel = executor.getTargetpkdm(ltranname);
            Dbtablewrap targettablewrap = wrapinfo.getLtran(ltranname).targetlogictable.dbtables.get(0);
            runNodeWithTable(runcontext,planwrap,ltemp.subexecnode,tempdbmodel,targettablewrap);
        }
    }
    /**
     * 用一个参数表执行流程
     * @param planfilename
     * @param parentdbmodel
     * @param querycols
     * @throws Exception
     */
    public void doPlandatabridge(DatabridgeRunContext runcontext,String planfilename,String databridegname,DBTableModel parentdbmodel,
            Vector<Columnassignwrap>  querycols)throws Exception{
        File webappDir = CurrentappHelper.guessAppdir();
        File planPath = new File(webappDir, "WEB-INF/databridgeplan");
        File planfile = new File(planPath, planfilename+".zip");
        if (!planfile.exists())
            throw new Exception("找不到文件"+planfilename+".zip");

        DatabridgeplanWrapper planwrap = this.loadPlan(planfile);
        if (planwrap ==null )
            throw new Exception("-ERROR:读取失败"+planfilename+".zip");
        DatabridgeexecNode node = null;
        for(DatabridgeexecNode ptemp : planwrap.databridgeexecs ){
            if (ptemp.databridgename.equals(databridegname)){
                node = ptemp;break;
            }
        }
        if (node==null)
            throw new Exception("没有定义入口数据桥:"+databridegname);
        if (runcontext==null){
            runcontext = new DatabridgeRunContext();
            Userruninfo userruninfo = new Userruninfo();
            userruninfo.setUserid("0");
            runcontext.setUserinfo(userruninfo);
        }
        // Unlike the rule entry, this path neither commits nor rolls back; the caller does so
        // through commit or rollback on this instance.
        runNodeWithColumns(runcontext,planwrap,node,parentdbmodel,querycols);
    }

	/**
	 * Commits executors in creation order and then empties the list. If one commit throws, clear
	 * is not reached and every executor stays listed.
	 */
	public void commit() throws Exception{
		for(DatabridgeExecutor pexe:executors){
			pexe.commit();
		}
		executors.clear();
	}

	/**
	 * Rolls back every registered executor and then empties the list, so a later commit or
	 * rollback affects only runs made after this call.
	 */
	public void rollback(){
		for(DatabridgeExecutor pexe:executors){
			pexe.rollback();
		}
		executors.clear();
	}
}
