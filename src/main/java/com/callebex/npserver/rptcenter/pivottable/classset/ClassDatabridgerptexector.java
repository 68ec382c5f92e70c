/*
 * Loads class data for each report column whose relate type contains 分类, so the data can later be
 * grouped by class. doCalcReport builds two queries for the matching type: the class rows, and the
 * join of classes to member ids. It runs each through doQuery against the main data source,
 * indexes the results and stores them as a ClassModel under the column name in
 * rptdatamodel.classmodels. The stopped flag, set by stopQuery, is checked between steps and turns
 * into an exception. Progress goes to the log and to the optional callback, which also receives
 * finished(0) at the end.
 */
package com.callebex.npserver.rptcenter.pivottable.classset;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.LargeselectHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.RptcalccbIF;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.GlobaldatasourcesWrap;

import org.apache.log4j.Category;

/**
 * 报表生成引擎
 * 
 */
public class ClassDatabridgerptexector{
	
	protected DatabridgeRunContext runcontext;
	  
	  /**
	 * 
	 *报表数据模型
	 */
	protected DatabridgerptdatamodelWrap rptdatamodel;

	/**
	 * Set by stopQuery; doCalcReport checks it between queries and aborts with an exception.
	 */
	boolean stopped = false;

	/**
	 * Refreshed by doCalcReport for each classified column; doQuery reads the main connection
	 * entry from it and falls back to a default data source when it is null.
	 */
	protected GlobaldatasourcesWrap globalds =null;  
	
	protected RptcalccbIF callback = null;

	/**
	 * 日志记录
	 */
	Category log = Category.getInstance(ClassDatabridgerptexector.class);
	
	/**
	 * Row limit passed to every select, which leaves class queries effectively uncapped.
	 */
	int maxRows=Integer.MAX_VALUE;

	/**
	 * Recreated on each doQuery call, so stopQuery cancels whichever select is currently running.
	 */
	private LargeselectHelper selectHelper;	
	
	public ClassDatabridgerptexector() {
		
	}


	public DatabridgeRunContext getRuncontext() {
		return runcontext;
		
	}
	
	public void setRuncontext(DatabridgeRunContext runcontext){
		this.runcontext=runcontext;
	}
	
	public DatabridgerptdatamodelWrap getRptdatamodel() {
		return rptdatamodel;
		
	}
	
	public void setRptdatamodel(DatabridgerptdatamodelWrap rptdatamodel){
		this.rptdatamodel=rptdatamodel;
		
	}
	
	public void doCalcReport() throws Exception {
		for(int i=0; i<rptdatamodel.columns.size(); i++) {
			DBColumnInfo c = rptdatamodel.columns.get(i);
			// Skips columns with no relate type or one that does not contain 分类; only the
			// remaining columns get a ClassModel.
			if(c.getClassrelatetype()==null || c.getClassrelatetype().length()<=0 || c.getClassrelatetype().indexOf("分类")<0) continue;

			appendMessage("开始计算报表"+c.getClassrelatetype()+"，查询数据源");

			globalds=GlobaldatasourcesWrap.query();
			
			if(stopped){
				throw new Exception("用户中止查询");
			}
			
			appendMessage("开始计算参数");

			String classsql="";
			String classdtlsql="";
			// For each of the four recognised types, one query reads the class tree (type, id,
			// name, parent) and the other joins classes to their member ids on class type and
			// class id.
			if(c.getClassrelatetype().equals("货品分类")) {
				classsql="select pub_goods_class.classtypeid,pub_goods_class.classid,pub_goods_class.classname,pub_goods_class.parentclassid from pub_goods_class ";
				classdtlsql="select pub_goods_class.classtypeid,pub_goods_class.classid,pub_goods_class.classname,pub_goods_class_dtl.goodsid from pub_goods_class, pub_goods_class_dtl where pub_goods_class.classtypeid = pub_goods_class_dtl.classtypeid and pub_goods_class.classid = pub_goods_class_dtl.classid ";
			} else if(c.getClassrelatetype().equals("供应商分类")) {
				classsql="select pub_supply_class.classtypeid,pub_supply_class.classid,pub_supply_class.classname,pub_supply_class.parentclassid from pub_supply_class ";
				classdtlsql="select pub_supply_class.classtypeid,pub_supply_class.classid,pub_supply_class.classname,pub_supply_class_dtl.supplyid from pub_supply_class, pub_supply_class_dtl where pub_supply_class.classtypeid = pub_supply_class_dtl.classtypeid and pub_supply_class.classid = pub_supply_class_dtl.classid ";
			} else if(c.getClassrelatetype().equals("客户分类")) {
				classsql="select pub_custom_class.classtypeid,pub_custom_class.classid,pub_custom_class.classname,pub_custom_class.parentclassid from pub_custom_class ";
				classdtlsql="select pub_custom_class.classtypeid,pub_custom_class.classid,pub_custom_class.classname,pub_custom_class_dtl.customid from pub_custom_class, pub_custom_class_dtl where pub_custom_class.classtypeid = pub_custom_class_dtl.classtypeid and pub_custom_class.classid = pub_custom_class_dtl.classid ";
			} else if(c.getClassrelatetype().equals("门店分类")) {
				classsql="select gpcs_placepoint_class.classtypeid,gpcs_placepoint_class.classid,gpcs_placepoint_class.classname,gpcs_placepoint_class.parentclassid from gpcs_placepoint_class ";
				classdtlsql="select gpcs_placepoint_class.classtypeid,gpcs_placepoint_class.classid,gpcs_placepoint_class.classname,gpcs_placepoint_class_dtl.placepointid from gpcs_placepoint_class, gpcs_placepoint_class_dtl where gpcs_placepoint_class.classtypeid = gpcs_placepoint_class_dtl.classtypeid and gpcs_placepoint_class.classid = gpcs_placepoint_class_dtl.classid ";
			}
			
			//分类
			DBTableModel classdm=this.doQuery(c.getClassrelatetype(), classsql);
			// Indexed by classid for lookups by class id.
			classdm.createIndex(new String[]{"classid"});
			
			if(stopped){
				throw new Exception("用户中止查询");
			}
			
			DBTableModel classdtldm=this.doQuery(c.getClassrelatetype(), classdtlsql);
			// Detail rows are indexed by member id plus class type, so a member's class can be
			// found within a given class type.
			if(c.getClassrelatetype().equals("货品分类")) {
				classdtldm.createIndex(new String[]{"goodsid","classtypeid"});
			}else if(c.getClassrelatetype().equals("供应商分类")) {
				classdtldm.createIndex(new String[]{"supplyid","classtypeid"});
			}else if(c.getClassrelatetype().equals("客户分类")) {
				classdtldm.createIndex(new String[]{"customid","classtypeid"});
			}else if(c.getClassrelatetype().equals("门店分类")) {
				classdtldm.createIndex(new String[]{"placepointid","classtypeid"});
			}
			
			if(stopped){
				throw new Exception("用户中止查询");
			}

			
			ClassModel cm = new ClassModel();
			cm.classdm = classdm;
			cm.classdtldm = classdtldm;
			// Stored under the report column name.
			rptdatamodel.classmodels.put(c.getColumnname(), cm);

		}
		
		appendMessage("生成报表结束");
		// finished(0) is sent only after every column has completed; a stop or a failed query
		// throws before this point.
		if(this.callback!=null)
			this.callback.finished(0);
	}
	
	/**
	 * Messages always go to the log; sending them to the callback is optional.
	 */
	protected void appendMessage(String msg){
		log.info(msg);
		if(this.callback==null){
			return ;
		}
		this.callback.message(msg);
	}
	
	private DBTableModel doQuery(String relatetype, String sql) throws Exception {
		appendMessage("开始"+"\""+relatetype+"\""+"");
		Datasourcewrap wrap=new Datasourcewrap();
		// Uses the data source named 主连接 when the global list has one; otherwise it keeps a
		// default Datasourcewrap.
		if(globalds!=null){
			Datasourcewrap ds=globalds.getDatasource("主连接");
			if(ds!=null){
				wrap=ds;
			}
		}
		
		String connectpoolname=wrap.connectpoolname;
		
		DBTableModel rtdm=null;
		selectHelper=new LargeselectHelper();
		selectHelper.setConnectpoolname(connectpoolname);
		ClientDatasourceExector cds = null;
		
		// A localremote of 0 runs the select through the local connection pool. Any other value
		// uses a client data source executor, which is closed in finally even when the select
		// throws.
		if(wrap.localremote == 0)
			rtdm = selectHelper.doSelect(sql, 0, maxRows);
		else {
			cds = ClientDatasourceExector.createInstance(wrap);
			try{
				rtdm=cds.doSelect(sql, 0, maxRows);
			}finally{//自动关闭连接
				cds.close();
			}
		}
		// A null result becomes an exception that carries the helper's last error and the SQL.
		if(rtdm==null)
			throw new Exception("执行查询"+relatetype+"错误:"+this.selectHelper.getLasterror()+":"+sql);

		return rtdm;
	}

	public RptcalccbIF getCallback() {
		return callback;
	}

	public void setCallback(RptcalccbIF callback) {
		this.callback = callback;
	}
	
	/**
	 * Also cancels the select in progress, if there is one; the flag makes the next check in
	 * doCalcReport throw.
	 */
	public void stopQuery(){
		stopped=true;
		if (selectHelper != null)
			selectHelper.stopQuery();
	}
	
}
