/*
 * Holds the definition of one logical transformation: the target logical table and data source,
 * column assignments, how source rows relate to target rows, constraint checks, backward logical
 * tables and a tree of backward actions. Rows are related either directly through column pairs or
 * through a relation table. createDefaultqueryseq rebuilds backwardlogictables and the
 * queryseqnode tree from these settings, and searchRelatetables later reads both to list the
 * tables related to a given table. afterInit reattaches the data source by name and rebuilds the
 * actions after loading. check and checkAction validate the definition, and a property-change
 * listener renames logical table references everywhere.
 */
package com.callebex.npserver.databridge.wrapper;

import com.callebex.npserver.databridge.actions.LTranActionBase;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

public class Ltranwrap {

    //0=Ltranwrap、1=Ltranbackwardwrap(后退)
    public int direction = 0;

    //逻辑转换名称
    public String ltranname = "";

    /**指定写入的过滤条件*/
    public String entrywheres = "";

    //源逻辑表数据处理服务
    public LogictableExtserviceWrap srclogictableservice = new LogictableExtserviceWrap();

    //目标逻辑表
    public Logictablewrap targetlogictable = new Logictablewrap();

    //列赋值
    public Vector<Columnassignwrap> columnassigns = new Vector<Columnassignwrap>();

    //关系类型 0=无关系表；1=关系表转换；
    public int relatetype = 0;

    /** 直接指定源逻辑表与目标逻辑表的关联列
     *
     */
    public Vector<Columnassignwrap> relatecolsassigndirect = new Vector<Columnassignwrap>();

    /** 使用关系表时的关联列，relatetype为1时使用；
     *  赋值方式为"="且来源为源数据源的列作为关系表的查询条件，
     *  来源为目标数据源的列作为目标表的查询条件
     */
    public Vector<Columnassignwrap> relatecolsassigntable = new Vector<Columnassignwrap>();
    /**
     * Relation table used when relatetype is 1. createDefaultqueryseq rejects a null one or one
     * with an empty table name.
     */
    public Dbtablewrap relatetable;

    //由relatetable创建的关系逻辑表
    public Logictablewrap relatelogictable;

    /**
     * afterInit looks this name up to set targetds. An unknown name leaves targetds as it was.
     */
    public String targetdsname = "";

    //目标数据源
    public Datasourcewrap targetds;

    //source约束检查
    public Vector<ConstraintcheckWrapper> srcchecks = new Vector<ConstraintcheckWrapper>();

    //target约束检查
    public Vector<ConstraintcheckWrapper> targetchecks = new Vector<ConstraintcheckWrapper>();

    //后向逻辑表
    public Vector<Logictablewrap> backwardlogictables = new Vector<Logictablewrap>();

    /**
     * Root of the query tree. createDefaultqueryseq replaces it with a node for the source logical
     * table whose children are reached through relation columns.
     */
    public QueryseqnodeWrap queryseqnode = new QueryseqnodeWrap();

    public Ltranwrap() {
        direction = 0;
    }

    public String toString(){
        return "逻辑转换:"+ltranname;
    }

    public void afterInit(){
        // Reattaches targetds from the global registry by name. When the registry has no such data
        // source, the object already held is kept.
        Datasourcewrap newdatasource = GlobaldatasourcesWrap.query().getDatasource(targetdsname);
        if (newdatasource!=null){
            targetds = newdatasource;
        }

        //2、重新创建对应的action
        LTranActionBase.recreateActions(backwardactions);

        // Runs after recreateActions has processed the list, so each action found in it then gets
        // its own afterInit.
        for (LTranActionBase action:backwardactions){
            action.afterInit();
        }
    }

    //后退动作
    public Vector<LTranActionBase> backwardactions = new Vector<LTranActionBase>();

    /** 删除动作，包括下级动作
     * @param action
     * @return
     */
    public boolean removeAction(LTranActionBase action){
        // Compares each top-level action by identity (==, not equals) and otherwise lets that
        // action's removeAction search its sub-actions. The first hit stops the search and returns
        // true; false means nothing was removed.
        for (int i=0;i<backwardactions.size();i++){
            LTranActionBase a = backwardactions.get(i);
            if (a==action){
                backwardactions.remove(i);
                return true;
            }
            //检查下级
            if (a.removeAction(action)){
                return true;
            }

        }
        return false;
    }

    /** 检查Ltranwrap定义错误*/
    public void check(Databridgewrap databridge) throws Exception{
        //检查逻辑表定义是否正常
        if (targetlogictable==null){
            // A null target fails here, before checkLogictable would read its dbtables. After
            // that, the first action that fails checkAction stops the whole check.
            throw new Exception("逻辑转换没有定义目标表:"+ltranname);
        }

        //检查
        checkLogictable(targetlogictable);
        //遍历动作
        for (LTranActionBase a:backwardactions){
            checkAction(databridge,a);
        }
    }

    /**
     * Enforces three rules in turn: every member table has primary key columns, at least one
     * member table exists, and every member after the first defines foreign columns to its parent
     * table.
     */
    public void checkLogictable(Logictablewrap ltw) throws Exception{
        //检查主键定义
        for (Dbtablewrap th:ltw.dbtables){
            if (th.pkcolnames==null ||th.pkcolnames.length==0){
                throw new Exception("表必须有主键:"+th.tablename);
            }
        }
        if (ltw.dbtables==null || ltw.dbtables.size()==0){
            throw new Exception("逻辑转换目标逻辑表错误：必须至少对应一个表"+ltranname+","+ltw.logictablename);
        }
        //子表必须定义与上级表的关联列
        for (int i=1;i<ltw.dbtables.size();i++){
            // Index 0 is skipped because the first table is the master. For example, with members
            // A, B and C, only B and C must define foreigncols.
            Dbtablewrap th = ltw.dbtables.get(i);
            if (th.foreigncols==null || th.foreigncols.size()==0){
                throw new Exception("逻辑转换逻辑表定义错误："+th.tablename+"是子表没有定义与上级表的关联列,"+ltranname);
            }
        }
    }

    /** 获得逻辑表
     */
    public Logictablewrap getLogictable(String logictablename){
        //查找后向逻辑表
        for (Logictablewrap l:backwardlogictables){
            // Matching is exact and case-sensitive. Only backward logical tables are searched, so
            // callers handle the source logical table separately.
            if (l.logictablename.equals(logictablename)) return l;
        }
        return null;
    }

    /** 输出指定逻辑表的数据表所关联的表
     */
    public Vector<Logictabledbtable> searchRelatetables(Logictablewrap srclogictable,String logictablename, String dbtablename) {
        // Collects three groups in this order: tables after dbtablename within the same logical
        // table, logical tables directly under logictablename in the query tree, and the logical
        // table directly above it.
        Vector<Logictabledbtable> relatetables = new Vector<Logictabledbtable>();

        Logictablewrap rlogictable = null;

        // The source logical table is not in backwardlogictables, so it is matched through the
        // parameter before falling back to getLogictable.
        if (srclogictable!=null && srclogictable.logictablename.equals(logictablename)){
            rlogictable = srclogictable;
        }else{
           rlogictable = getLogictable(logictablename);
        }
        // Every step-1 entry carries the sourcetarget of the matched logical table rlogictable.
        String sourcetarget = rlogictable.sourcetarget;
        //1、同一逻辑表中位于该表之后的表
        for (int i=0;i<rlogictable.dbtables.size();i++){
            Dbtablewrap dbtable = rlogictable.dbtables.get(i);
            // The match is case-sensitive, and only members after the matching one are added. For
            // example, members A, B, C with dbtablename B yield just C, and the last member yields
            // nothing.
            if (! dbtable.tablename.equals(dbtablename)) continue;
            //获得后向所有的表

            Vector<Dbtablewrap> subrelatetables = new Vector<Dbtablewrap>();
            for (int j=i+1;j<rlogictable.dbtables.size();j++){
                Dbtablewrap subt = rlogictable.dbtables.get(j);
                subrelatetables.add(subt);
                relatetables.add(new Logictabledbtable(sourcetarget,rlogictable,subt));
            }
        }

        //2、查询序列中的下级逻辑表
        QueryseqnodeWrap queryparentnode = queryseqnode.searchQuerynode(logictablename);
        // Each direct child of logictablename's node becomes one entry with a null dbtable, which
        // stands for the whole logical table resolved among the backward logical tables.
        Vector<QueryseqnodeWrap> childrennodes = queryparentnode.children;
        for (QueryseqnodeWrap node:childrennodes){
            Logictablewrap nextlogictable = getLogictable(node.logictablename);
            relatetables.add(new Logictabledbtable(nextlogictable.sourcetarget,nextlogictable,null));
        }

        //3、查询序列中的上级逻辑表
        String parentlogicname = queryseqnode.searchParentlogictablename(logictablename);
        // The root has no parent, so this step adds nothing for the source logical table. A parent
        // that is the source logical table is taken from the parameter, since getLogictable cannot
        // find it.
        if (parentlogicname!=null && parentlogicname.length()>0){
            Logictablewrap parentlogictable = null;
            if (parentlogicname.equals(srclogictable.logictablename)){
                parentlogictable = srclogictable;
            }else{
                parentlogictable = getLogictable(parentlogicname);
            }
            relatetables.add(new Logictabledbtable(parentlogictable.sourcetarget,parentlogictable,null));
        }

        return relatetables;
    }


    /** 创建默认的查询序列
     * @throws Exception
     */
    public void createDefaultqueryseq(Databridgewrap databridge) throws Exception{
        // Rebuilds from scratch: earlier backward tables and the old tree are discarded, and the
        // target logical table becomes the first backward table.
        backwardlogictables.clear();
        //添加目标逻辑表
        backwardlogictables.add(targetlogictable);

        // The root always names the databridge's source logical table.
        queryseqnode = new QueryseqnodeWrap();
        queryseqnode.logictablename = databridge.srclogictable.logictablename;
        //1、方式1，直接录入对应列
        if (relatecolsassigndirect.size()>0){
            QueryseqnodeWrap newnode = new QueryseqnodeWrap();
            newnode.logictablename = targetlogictable.logictablename;
            newnode.relatecols.addAll(relatecolsassigndirect);
            queryseqnode.children.add(newnode);
        }//2、方式2，指定关系表
        else if (relatetype==1){
            // Relation-table mode builds source → relation table → target. The relation table is
            // wrapped as its own one-member logical table named after the table and added as a
            // backward table.
            if (relatecolsassigntable.size()==0) throw new Exception("关系表必须定义条件");
            if (relatetable==null|| relatetable.tablename.length()==0) throw new Exception("必须定义关系表");
            //2。1、创建关系表逻辑表
            relatelogictable = new Logictablewrap();
            relatelogictable.logictablename = relatetable.tablename;
            relatelogictable.dbtables.add(relatetable);

            backwardlogictables.add(relatelogictable);

            //添加关系表查询节点
            QueryseqnodeWrap newnode = new QueryseqnodeWrap();
            newnode.logictablename = relatelogictable.logictablename;
            //关系表
            for (Columnassignwrap cola:relatecolsassigntable){
                // Only "=" assignments whose sourcetarget is "源数据源" (source data source) become
                // the conditions for querying the relation table.
                if (!cola.assignmethod.equals("=")) continue;
                if (! cola.sourcetarget.equals("源数据源")) continue;
                newnode.relatecols.add(cola);
            }
            queryseqnode.children.add(newnode);

            //添加目标表
            QueryseqnodeWrap targetnode = new QueryseqnodeWrap();
            targetnode.logictablename = targetlogictable.logictablename;
            newnode.children.add(targetnode);

            // Target-side "=" assignments are turned around into conditions on the target node
            // whose values come from the relation logical table.
            for (Columnassignwrap cola:relatecolsassigntable){
                if (!cola.assignmethod.equals("=")){continue;}
                if (! cola.sourcetarget.equals("目标数据源")) continue;
                //获得srccolname关联的列
                int p1 = cola.srccolname.indexOf("${");
                if (p1>=0){
                    int p2 = cola.srccolname.lastIndexOf("}");
                    String var = cola.srccolname.substring(p1+2,p2);
                    Columnassignwrap subc = new Columnassignwrap();
                    targetnode.relatecols.add(subc);
                    subc.sourcetarget = "目标数据源";
                    subc.assignmethod = "=";
                    subc.srccolname = "${"+cola.targetcolname+"}";
                    subc.srclogictablename = relatelogictable.logictablename;
                    subc.targetcolname = var;
                }
            }
        }else{
            // Reached when there are no direct column pairs and relatetype is not 1, so source and
            // target cannot be related.
            throw new Exception("没有关系表必须定义列关联条件");
        }
    }

    /**
     * Returns a new listener on each call. It reacts only to events named "logictablename" and
     * casts both the old and new values to String.
     */
    public PropertyChangeListener getLogictablenamehandler(){
        return new LogictablenameListener();
    }

    class LogictablenameListener implements PropertyChangeListener{
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("logictablename")){
                String oldname = (String) evt.getOldValue();
                String newname = (String) evt.getNewValue();
                onLogictablenamechanged(oldname,newname);
            }
        }
    }

    //逻辑表改名时同步各处引用
    protected void onLogictablenamechanged(String oldlogictablename,String newlogictablename){
        //列赋值
        for (Columnassignwrap cola:columnassigns){
            // All three assignment lists are renamed by exact match. srclogictablename must be
            // non-null in every entry.
            if (cola.srclogictablename.equals(oldlogictablename)){
                cola.srclogictablename = newlogictablename;
            }
        }
        //关系表列
        for (Columnassignwrap cola:relatecolsassigndirect){
            if (cola.srclogictablename.equals(oldlogictablename)){
                cola.srclogictablename = newlogictablename;
            }
        }
        for (Columnassignwrap cola:relatecolsassigntable){
            if (cola.srclogictablename.equals(oldlogictablename)){
                cola.srclogictablename = newlogictablename;
            }
        }

        //查询逻辑表
        queryseqnode.onLogictablenamechanged(oldlogictablename,newlogictablename);

        //动作
        for (LTranActionBase a:backwardactions){
            // The rename also reaches every query node and each top-level action. Nested actions
            // depend on each action's own onLogictablenamechanged.
            a.onLogictablenamechanged(oldlogictablename,newlogictablename);
        }
    }

    /** 检查动作
     * @param action
     * @throws Exception
     */
    protected void checkAction(Databridgewrap databridge,LTranActionBase action)throws Exception{
        // Actions of type "扔出异常" (throw exception) need no logical table, so only their success
        // and failure sub-actions are checked, recursively.
        if (action.actiontype.equals("扔出异常")){
            //检查下级错误
            for (LTranActionBase a:action.subactionswhensuccess){
                checkAction(databridge,a);
            }
            for (LTranActionBase a:action.subactionswhenfailure){
                checkAction(databridge,a);
            }
        }else{
            //检查必须有逻辑表
            if (action.logictablename.length()==0){
                throw new Exception("动作"+action+"没有定义逻辑表");
            }
            //如果不是源逻辑表，必须有后向逻辑表
            if (! action.logictablename.equals(databridge.srclogictable.logictablename)){
                // The source logical table is valid without being a backward table. Any other name
                // must resolve through getLogictable.
                Logictablewrap ltw = getLogictable(action.logictablename);
                if (ltw==null){
                    throw new Exception("动作"+action+"找不到定义逻辑表:"+action.logictablename);
                }
            }
            //检查字段定义
            for (UpdatesetWrap col:action.updatesets){
                //检查是否包含${情况
                if (col.srccolname.indexOf("${")>=0 && col.srclogictablename.length() ==0){
                    // An update column whose source contains a "${" reference must name, in
                    // srclogictablename, the logical table that supplies it.
                    throw new Exception("动作"+action+"的列新列"+col.targetcolname+"对应源表列"+col.srccolname+"，必须定义源逻辑表");
                }
            }

            //子动作
            for (LTranActionBase a:action.subactionswhensuccess){
                if (a.actiontype.equals("扔出异常")){
                }
            }
            for (LTranActionBase a:action.subactionswhenfailure){
                if (a.actiontype.equals("扔出异常")){
                }
            }
        }
    }
}
