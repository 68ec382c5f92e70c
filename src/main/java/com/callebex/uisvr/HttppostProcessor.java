/*
 * Handles POST bodies from the web UI. doPost rejects callers that are not local, then parses the
 * JSON body twice: fastjson keeps the raw row arrays, and Gson maps the same text onto
 * NpuiCommand. dispatchRequest then routes on the command string. Each handler opens the
 * operation's model through openOpModel, works on its single DBTableModel, and builds the reply by
 * appending JSON fragments to the HttpResponse. writeSuccessHead leaves the top-level object open,
 * so success paths must append a closing brace after any respdata. A shared CheckResult carries
 * the row-check error flag back from applyRowChanges.
 */
package com.callebex.uisvr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CModelBase;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Category;

public class HttppostProcessor {

	Category logger=Category.getInstance(this.getClass());
	
	public HttppostProcessor() {
		
	}

	/**
	 * A mutable holder is passed in because the row lambdas cannot assign a local variable. Any
	 * nonzero errorFlag means a row check failed. Nothing resets it, so once set it stays set for
	 * the rest of the request.
	 */
	class CheckResult{
		int errorFlag=0;
	}
	public HttpResponse doPost(HttpRequest req,InetSocketAddress remoteaddr) {
		HttpResponse res=new HttpResponse();
		//校验ip
		if(null!=remoteaddr) {
			if(!WebuiConfig.isLocalip(remoteaddr)) {
				//不是本地访问
				logger.error("必须是本地才能访问，remoteaddr="+remoteaddr.getHostName());
				this.writeStatusMessage(res, 1, "只能本地访问");
				return res;
			}
		}
		
		Gson gson = new Gson();
		
		String bodystring=req.getBodystring();
		logger.debug("req="+req.getUrl()+",body="+bodystring);
		CheckResult chkr=new CheckResult();
		try {
			if((null!=bodystring)&&(bodystring.length()>0)) {
				// fastjson keeps reqdata and reqdata1 as JSONArray and JSONObject values for the
				// row handlers, while Gson fills NpuiCommand's typed fields from the same text. A
				// body that is not a JSON object makes the cast or the parse throw.
				JSONObject jo=(JSONObject) JSON.parse(bodystring, Feature.DisableSpecialKeyDetect);
				NpuiCommand cmd = gson.fromJson(bodystring, NpuiCommand.class);
				this.dispatchRequest(req, cmd, res,jo,chkr);
				
			}else {
				logger.error("必须有post body");
				writeStatusMessage(res,1,"POST请求必须有BODY");
			}
			
		}finally {
			// bodyReady runs even if parsing or a handler throws, so whatever JSON was appended so
			// far is marked complete before the exception leaves.
			res.bodyReady();
		}

		return res;
	}
	/**
	 * Matches each incoming row to the model row with the same tmppkid and skips rows with no
	 * match. For dbstatus 1 or 2 it overwrites every column except 行号 with the row's string
	 * values, then runs the silent row check; a nonzero result sets errorFlag. For dbstatus 3 it
	 * only sets the model row's status to 3. Input that is null or not a JSONArray changes
	 * nothing.
	 */
	private void applyRowChanges(CStemodelWebui stemodel,Object changerows,CheckResult chkresult) {
		DBTableModel model=stemodel.getDBtableModel();
		if(null!=changerows) {
			if(changerows instanceof JSONArray) {
				JSONArray jsonchangerows=(JSONArray)changerows;
				jsonchangerows.forEach(object->{
					JSONObject jsonrow=(JSONObject)object;
					String tmppkid=jsonrow.getString("tmppkid");
					int rowidx=this.findRowByPkid(model, tmppkid);
					if(rowidx<0) {
						// Returning from the forEach lambda skips only this row.
						return;
					}
					int dbstatus=jsonrow.getIntValue("dbstatus");
					if((dbstatus==2)||(dbstatus==1)) {
						for(int col=0;col<model.getColumnCount();col++) {
							String colname=model.getColumnDBName(col);
							if(colname.equals("行号")) {
								continue;
							}
							// fastjson gives null for a column missing from the JSON row, and that
							// null is written over the existing value.
							String colvalue=jsonrow.getString(colname);
							model.setItemValue(rowidx, col, colvalue);
							
						}
						//处理检查
						int checkresult=stemodel.checkrowSlient(rowidx);
						if(checkresult!=0) {
							//有错误，处理错误
							chkresult.errorFlag=1;
						}
					}else if(dbstatus==3) {
						//行已经被杀掉
						model.setdbStatus(rowidx, 3);
					}
					
					
				});
			}
			
		}
		
	}
	/**
	 * Commands are compared exactly. An unknown command gets status 404 with no JSON appended.
	 */
	protected void dispatchRequest(HttpRequest req,NpuiCommand cmd,HttpResponse res,JSONObject jo,CheckResult checkresult) {
		this.logger.info("dispatchRequest");
		if("query".equals(cmd.getCommand())) {
			this.queryAll(req, cmd, res);
		}else if("fetchpagedata".equals(cmd.getCommand())) {
			this.fetchPageData(req, cmd, res);
		}else if("putmodifydata".equals(cmd.getCommand())) {
			this.putModifyData(req, cmd, res,jo,checkresult);
		}else if("putnotmodifydata".equals(cmd.getCommand())) {
			this.putNotModifyData(req, cmd, res,jo,checkresult);
		}else if("insertemptyrow".equals(cmd.getCommand())) {
			this.insertEmptyRow(req, cmd, res);
		}else if("querycond".equals(cmd.getCommand())) {
			this.queryWithCond(req, cmd, res,jo,checkresult);
		}
		else {
		   logger.error("不能处理命令:"+cmd.getCommand());
		   res.setStatus(404);
		}
		
		
	}
	/**
	 * Adds one blank row through the model's silent new operation and returns every row. If any
	 * row has a status other than 1, the whole table is cleared first. A table whose rows are all
	 * status 1 keeps them, and the new row joins them.
	 */
	private void insertEmptyRow(HttpRequest req,NpuiCommand cmd,HttpResponse res) {
		StringBuffer errmsg=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),errmsg);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,errmsg.toString());
			return;
		}
		res.setStatus(200);
		DBTableModel dbmodel=model.getDBtableModel();
		boolean force=false;
		for(int ii=0;ii<dbmodel.getRowCount();ii++) {
			if(dbmodel.getdbStatus(ii)!=1) {
				//有修改过的数据
				force=true;
				break;
			}
		}
		if(force) {
			dbmodel.clearAll();
		}
		model.doNewSlient();
		
		res.setStatus(200);
		writeSuccessHead(res);
		for(int ii=0;ii<dbmodel.getRowCount();ii++) {
			String pk=dbmodel.getTmppkid(ii);
		}
		// Sends every row from index 0; for example, 3 rows give startrow 0 and rowcount 3.
		this.writeTableData(dbmodel, 0, dbmodel.getRowCount(), res);
		res.appendJson("}");
		
	}
	/**
	 * Applies reqdata, then reqdata1, to the model. It stops before saving if any row check fails,
	 * but still calls tableChanged so the model shows the values already applied. Only when both
	 * batches pass are the modified rows collected with getModifiedDbmodel and saved. An exception
	 * from the save becomes a status-1 message carrying its text.
	 */
	private void putModifyData(HttpRequest req,NpuiCommand cmd,HttpResponse res,JSONObject jo,CheckResult chk) {
		StringBuffer errmsg=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),errmsg);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,errmsg.toString());
			return;
		}
		res.setStatus(200);
		DBTableModel dbmodel=model.getDBtableModel();
		
		Object newrows=jo.get("reqdata");
		this.applyRowChanges(model, newrows, chk);
		// Checking here means reqdata1 is never applied when reqdata already failed.
		if(chk.errorFlag!=0) {
			//有错误，不能保存
			logger.error("行检查失败，不再保存");
			
			this.writeStatusMessage(res, 1, "数据校验失败，没有保存");
			model.tableChanged();
			return;
		}
		Object newrows1=jo.get("reqdata1");
		this.applyRowChanges(model, newrows1, chk);
		
		if(chk.errorFlag!=0) {
			//有错误，不能保存
			logger.error("行检查失败，不再保存");
			
			this.writeStatusMessage(res, 1, "数据校验失败，没有保存");
			//刷新前台
			model.tableChanged();
			return;
		}
		
		model.tableChanged();
		//检查完毕，做save,取出SaveSet，检查错误，
		DBTableModel savesetModel=model.getModifiedDbmodel();
		try {
		  // The success head is written only after the save returns. If the save throws, the catch
		  // writes a single complete status object instead.
		  model.savetoserverUI(savesetModel);
		  writeSuccessHead(res);
		  res.appendJson("}");
		}catch(Exception e) {
			logger.error("error",e);
			this.writeStatusMessage(res, 1,e.getMessage());
			return ;
		}
		
		
		
	}

	/**
	 * Returns one page of the rows already loaded, after an optional sort given as column:order. A
	 * sort failure is only logged, and the page is then sent unsorted.
	 */
	private void fetchPageData(HttpRequest req,NpuiCommand cmd,HttpResponse res) {
		StringBuffer errmsg=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),errmsg);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,errmsg.toString());
			return;
		}
		res.setStatus(200);
		DBTableModel dbmodel=model.getDBtableModel();
		if(cmd.isUsesort()) {
		  try {
			dbmodel.sort(cmd.getSortcolumn()+":"+cmd.getOrder());
		  }catch(Exception e) {
			logger.error("error",e);
		  }
		}
		// Page numbers start at 1. For example, pageno 3 with pagesize 20 gives startrow 40 and
		// rows 40 to 59, or fewer if the table ends sooner.
		int startrow=(cmd.getPageno()-1)*cmd.getPagesize();
		int rowcount=cmd.getPagesize();
		writeSuccessHead(res);
		
		this.writeTableData(dbmodel, startrow, rowcount, res);
	
		
		res.appendJson("}");
	}
	
	
	/**
	 * Reloads the model with the fixed condition opid>0; the message buffer passed to that query
	 * is discarded. It then returns pagesize rows starting at the request's startrow. With the
	 * query thread switched off, the query runs on the calling pool thread.
	 */
	private void queryAll(HttpRequest req,NpuiCommand cmd,HttpResponse res) {
		String opid=cmd.opid;
		StringBuffer msgbuf=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),msgbuf);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,msgbuf.toString());
			return;
		}
		res.setStatus(200);
		
		DBTableModel dbmodel=model.getDBtableModel();
		//不启用查询线程，webui不需要
		model.setUsequerythread(false);
		model.doQuerySlient("opid>0", new StringBuffer());
		logger.info("查询功能"+opid+"记录数="+dbmodel.getRowCount());
		res.setStatus(200);
		this.writeSuccessHead(res);
		for(int ii=0;ii<dbmodel.getRowCount();ii++) {
			 String pk=dbmodel.getTmppkid(ii);
		}
		this.writeTableData(dbmodel, cmd.getStartrow(), cmd.getPagesize(), res);
		res.appendJson("}");
	}
	/**
	 * Serializes a status-0 NpuiResponse and drops its last character, the closing brace, leaving
	 * the object open. Every caller must later append "}", after respdata where there is any.
	 */
	private void writeSuccessHead(HttpResponse res) {
		NpuiResponse resp=new NpuiResponse(0,"");
		String jstr=(new Gson()).toJson(resp);
		res.appendJson(jstr.substring(0, jstr.length()-1));
	}
	/**
	 * Writes a complete JSON object. Callers use it only on paths that have not written the
	 * success head, so the body stays a single object.
	 */
	private void writeStatusMessage(HttpResponse res,int status,String msg) {
		NpuiResponse resp=new NpuiResponse(status,msg);
		Gson gson=new Gson();
		String jstr=gson.toJson(resp);
		res.appendJson(jstr);
	}
	/**
	 * Appends ,"respdata":{"rowcount":N,"tabledata":[...]}, where N is the size of the whole
	 * table, not of the page. Rows are taken while below both the table size and
	 * startrow+rowcount. For example, startrow 10 and rowcount 5 on a 12-row table emit rows 10
	 * and 11, and a startrow past the end emits an empty array.
	 */
	private void writeTableData(DBTableModel dbmodel,int startrow,int rowcount,HttpResponse res) {
		res.appendJson(",\"respdata\":{");
		res.appendJson("\"rowcount\": "+dbmodel.getRowCount());
		res.appendJson(",\"tabledata\": [");
		//先生成列名
		String []coltab=new String[dbmodel.getColumnCount()];
		for(int ii=0;ii<dbmodel.getColumnCount();ii++) {
			coltab[ii]=dbmodel.getColumnDBName(ii);
		}
		RecordDbstatus dbstatus=new RecordDbstatus();
		Gson gson =new Gson();
		for(int row=startrow;(row<dbmodel.getRowCount())&&(row<startrow+rowcount);row++) {
			if(row>startrow) {
				res.appendJson(",");
			}
			res.appendJson("{");
			// An effectively final copy of the row index, so the stream lambda can capture it.
			int notfinal=row;
			// Each column DB name and its value are Gson-encoded and joined as name: value pairs,
			// in column order.
			String strrow=Arrays.stream(coltab).map(coln->gson.toJson(coln)+": "+gson.toJson(dbmodel.getItemValue(notfinal, coln))).collect(Collectors.joining(","));
			   res.appendJson(strrow);       		  
			   
			// One RecordDbstatus is rebound to each row in turn and reused.
			dbstatus.bind(notfinal, dbmodel);
			String dbstatjstr=gson.toJson(dbstatus);
			// Dropping the leading brace of the serialized status lets its fields, and its closing
			// brace, finish the row object opened above.
			String jsondbstatrec=dbstatjstr.substring(1, dbstatjstr.length());
			res.appendJson(",");
			res.appendJson(jsondbstatrec);
		}
		res.appendJson("]");
		res.appendJson("}");//end respdata
	}
	/**
	 * Scans rows in order and returns the first whose temporary key equals pkid, or -1 if none
	 * does. A null pkid never matches.
	 */
	int findRowByPkid(DBTableModel model,String pkid) {
		for(int ii=0;ii<model.getRowCount();ii++) {
			String pk=model.getTmppkid(ii);
			if(pk.equals(pkid)) {
				return ii;
			}
		}
		return -1;
	}
	
	/**
	 * Works like applyRowChanges but skips the row checks. Every column except 行号 is overwritten
	 * whatever the dbstatus. Then the record's dbstatus, saveresult and savemessage are copied
	 * from the JSON row onto its RecordTrunk.
	 */
	private void applyNotModifiedRows(CStemodelWebui stemodel,Object changerows,CheckResult chkresult) {
		DBTableModel model=stemodel.getDBtableModel();
		if(null!=changerows) {
			if(changerows instanceof JSONArray) {
				JSONArray jsonchangerows=(JSONArray)changerows;
				jsonchangerows.forEach(object->{
					JSONObject jsonrow=(JSONObject)object;
					String tmppkid=jsonrow.getString("tmppkid");
					int rowidx=this.findRowByPkid(model, tmppkid);
					if(rowidx<0) {
						return;
					}
					for(int col=0;col<model.getColumnCount();col++) {
							String colname=model.getColumnDBName(col);
							if(colname.equals("行号")) {
								continue;
							}
							String colvalue=jsonrow.getString(colname);
							model.setItemValue(rowidx, col, colvalue);
							
						}
					RecordTrunk rec=model.getRecordThunk(rowidx);
					// fastjson's getIntValue gives 0 when the key is missing.
					rec.setDbstatus(jsonrow.getIntValue("dbstatus"));
					rec.setSaveresult(jsonrow.getIntValue("saveresult"));
					rec.setSavemessage(jsonrow.getString("savemessage"));
				});
			}
		}
	}
	
	/**
	 * Writes the client's rows and their save status back into the model without checking or
	 * saving them. It then signals tableChanged and answers with an empty success object.
	 */
	private void putNotModifyData(HttpRequest req,NpuiCommand cmd,HttpResponse res,JSONObject jo,CheckResult chk) {
		StringBuffer errmsg=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),errmsg);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,errmsg.toString());
			return;
		}
		res.setStatus(200);
		DBTableModel dbmodel=model.getDBtableModel();
		Object newrows=jo.get("reqdata");
		this.applyNotModifiedRows(model, newrows, chk);
		model.tableChanged();
		this.writeSuccessHead(res);
		res.appendJson("}");
		
	}
	
	/**
	 * Turns the reqdata array into a map from column name to condition and runs the model's
	 * conditional query. When two conditions name the same column, only the later one is kept.
	 */
	private void queryWithCond(HttpRequest req,NpuiCommand cmd,HttpResponse res,JSONObject jo,CheckResult chk) {
		StringBuffer errmsg=new StringBuffer();
		CStemodelWebui model=(CStemodelWebui)this.openOpModel(cmd.getOpid(),errmsg);
		//假定opid是单表编辑等，只有一个活动的数据表模型
		if(null==model) {
			this.writeStatusMessage(res, 1,errmsg.toString());
			return;
		}
		res.setStatus(200);
		DBTableModel dbmodel=model.getDBtableModel();
		String opid=cmd.getOpid();
		HashMap<String,QuerycondlineWebUI>condhash=new HashMap<String,QuerycondlineWebUI>();
		JSONArray reqdata=(JSONArray)jo.get("reqdata");
		int count=reqdata.size();
		Object []objs=reqdata.toArray();
		for(Object obj:objs) {
			JSONObject wherejson=(JSONObject)obj;
			// Removes fastjson's type-marker key before toJavaObject, so the conversion targets
			// only QuerycondlineWebUI.
			wherejson.remove(JSON.DEFAULT_TYPE_KEY);
			QuerycondlineWebUI cond=wherejson.toJavaObject(QuerycondlineWebUI.class);
			condhash.put(cond.getColname(), cond);
		}
		
		StringBuffer querymsg=new StringBuffer();
		
		// A nonzero query status is sent back as the JSON status, with the query message as its
		// text, and no rows follow.
		int querystatus=model.doqueryCond(condhash, querymsg);
		if(querystatus!=0) {
			writeStatusMessage(res,querystatus,querymsg.toString());
			return;
		}
		DBTableModel dbmodel1=model.getDBtableModel();
		logger.info("查询功能"+opid+"记录数="+dbmodel1.getRowCount());
		
		res.setStatus(200);
		this.writeSuccessHead(res);
		for(int ii=0;ii<dbmodel1.getRowCount();ii++) {
			String pk=dbmodel1.getTmppkid(ii);
		}
		// Sends pagesize rows starting at startrow, the same paging as queryAll.
		this.writeTableData(dbmodel1, cmd.getStartrow(), cmd.getPagesize(), res);
		res.appendJson("}");
	}

	/**
	 * Runs the operation through the WebuiOprunner singleton. It returns the model only when the
	 * frame is a Steframe whose created model is a CStemodelWebui. Otherwise it appends a reason
	 * to msgbuf and returns null; runOp may already have written its own text there.
	 */
	CModelBase openOpModel(String opid,StringBuffer msgbuf) {
		WebuiOprunner runer=WebuiOprunner.getInstance();
		COpframe opfrm=runer.runOp(opid, msgbuf);
		//单表编辑弹出一个窗口
		if(opfrm instanceof Steframe) {
			CSteModel stemodel=((Steframe)opfrm).getCreatedStemodel();
			if(stemodel instanceof CStemodelWebui) {
				return (CStemodelWebui)stemodel;
			}else {
				msgbuf.append("单表编辑必须从CStemodelWebui继承");
			}
		}else {
			msgbuf.append("不支持的功能类型");
		}
		return null;
	}
}
