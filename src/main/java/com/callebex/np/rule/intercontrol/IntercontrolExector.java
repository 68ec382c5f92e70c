/*
 * Evaluates configured inter-control rules (IntercontrolDef) against the rows of a detail table,
 * either the detail side of a master/detail model or a single-table model. The rule paths go
 * through selectFilldbmodelDetailmodel, which substitutes ${...} macros in the rule's select SQL,
 * runs it remotely or reuses a cached result, and copies result columns into the row's target
 * columns. The check, editable-column, action-command and calculation methods then replace
 * 查询.column references in their expressions with values from the cached result row and evaluate
 * them with ExprCalcer for that row. Query results stay in cacheModel and rowIndexByKey for the
 * life of the instance until clearCache or freeMemory is called.
 */
package com.callebex.np.rule.intercontrol;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steform;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.Nullexception;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class IntercontrolExector {
	Category logger =Category.getInstance(this.getClass());

	//这里是保存查询的cache
	DBTableModel cacheModel=null;
	/**
	 * Maps the colon-joined macro values of a query to its row in cacheModel, which holds one row
	 * per key: the first result table becomes cacheModel itself and later results are appended, so
	 * its columns come from the first result. Every stored index must stay a valid row of
	 * cacheModel, so both are cleared together.
	 */
	HashMap<String,Integer> rowIndexByKey=new HashMap<String,Integer>();
	

	/**
	 * 保存前：检查(或查询填写)新增和修改的行，触发时机"修改保存"只查修改的行，"修改后"不在保存时执行。
	 * 返回非0禁止保存，stemodel停在出错的行
	 */
	public int processBeforesave(IntercontrolDef icdef, CMdeModel mdemodel, CSteModel stemodel, int mrow) throws Exception {
		// Item-changed rules do nothing at save time; returning 0 lets the save go ahead.
		if (icdef.triggetime.equals(IntercontrolDef.TRIGGETIME_ITEMCHANGED))
			return 0;
		DBTableModel dm = stemodel.getDBtableModel();
		for (int row = 0; row < dm.getRowCount(); row++) {
			int status = dm.getdbStatus(row);
			// Rows with status 2 are always handled; rows with status 1 only when the trigger time
			// is not TRIGGETIME_MODIFYSAVE; any other status is skipped.
			if (status != 2 && (status != 1 || icdef.triggetime.equals(IntercontrolDef.TRIGGETIME_MODIFYSAVE)))
				continue;
			// Query-fill rules only fill target columns and never block by return value, though
			// the query itself may throw when its result-treatment setting demands it.
			if (icdef.type.equals(IntercontrolDef.TYPE_QUERYFILL)) {
				selectFilldbmodelDetailmodel(mdemodel, stemodel, mrow, row, icdef);
			} else if (checkMdeDetailrow(icdef, mdemodel, stemodel, mrow, row, null) != 0) {
				// Moving the model to the failing row shows the user which row blocked the save;
				// the first failing row ends the loop.
				stemodel.setRow(row);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * 执行综合控制的查询，把结果填入细单的目标列
	 * 返回查询结果在cacheModel中的行号；相同的查询值直接返回缓存的行；小于0表示不能执行查询
	 * @param mdemodel
	 * @param stemodel
	 * @param mrow
	 * @param modelrow
	 * @param icdef 
	 * @return
	 * @throws Exception
	 */
	public int selectFilldbmodelDetailmodel(CMdeModel mdemodel,CSteModel stemodel,int mrow,int modelrow,IntercontrolDef icdef) throws Exception{
		
		// A null rule gives -1, the same cannot-query signal as an empty macro value; an empty
		// select SQL gives 0 without running anything or touching the cache.
		if (icdef == null) return -1;
		String selectsql=icdef.selectsql;
		
		if (selectsql.length()==0) return 0;
		
		DBTableModel mastermodel=null;
		DBTableModel detailmodel=null;
		CSteModel inforeldetailmodel=null;
		
		// With a master/detail model the stemodel argument is not used here; macros read the
		// master and detail tables of mdemodel.
		if (mdemodel!= null){
			mastermodel=mdemodel.getMasterModel().getDBtableModel();
			detailmodel=mdemodel.getDetailModel().getDBtableModel();
		}
		else
			detailmodel=stemodel.getDBtableModel();
		
		StringBuffer newsql=new StringBuffer();
		int p=selectsql.indexOf("${",0);
		String value;
		String macrovarname;
		int lastindex=-1;
		
		StringBuffer sbvalue=new StringBuffer();
		// Each pass copies the text before the next ${, replaces the macro with a value, then
		// continues on the remainder after }. Example: "where a=${code} and b=${总单.dept}" with
		// code A1 and master dept D2 becomes "where a='A1'  and b='D2' " with key "A1:D2".
		while (p>=0){
			 
			// A ${ with no later } is a rule definition error and throws.
			lastindex=selectsql.indexOf("}",p+2);
			if (lastindex<0) 
				throw new Exception("规则"+ icdef.name+"定义错误，select sql找不到\"}\":"+icdef.selectsql);
			
			//加入前面的内容
			newsql.append(selectsql.substring(0,p));
			
			
			macrovarname=selectsql.substring(p+2,lastindex);
			value="";
			int columnindex=-1;
			// The 总单. prefix reads the column from the master table at mrow; mastermodel is only
			// set when mdemodel is given.
			if (macrovarname.startsWith("总单.") ){
				String columnname=macrovarname.substring("总单.".length());
				columnindex= mastermodel.getColumnindex(columnname);
				if (columnindex >=0){
					value= mastermodel.getItemValue(mrow,columnindex);
					// Column values become SQL string literals with embedded single quotes
					// doubled, e.g. O'Neil becomes 'O''Neil' .
					newsql.append("'").append(value.replace("'", "''")).append("' ");
					// An empty column value aborts with -1 so callers skip the rule for this row;
					// nothing is cached.
					if (value.length()==0){
						logger.debug("列"+columnname+"值为空，不能执行综合控制的查询"+icdef.name);
						return -1;
					}
				}
				else
					throw new Exception("规则"+ icdef.name+"定义错误，select sql找不到总单列"+"总单."+columnname+":"+icdef.selectsql);
			}
			else {
				// Names without the prefix are first looked up as detail columns at modelrow, then
				// as current-user attributes.
				columnindex= detailmodel.getColumnindex(macrovarname);
				if (columnindex >=0){
					value= detailmodel.getItemValue(modelrow,columnindex);
					newsql.append("'").append(value.replace("'", "''")).append("' ");
					if (value.length()==0){
						logger.debug("列"+macrovarname+"值为空，不能执行综合控制的查询"+icdef.name);
						return -1;
					}
				}
				else{
					// Names that are neither detail columns nor one of the five user attributes
					// are a definition error. User attribute values are inserted unquoted.
					Userruninfo ur=ClientUserManager.getCurrentUser();
					
					value="";
					if (macrovarname.equals("人员ID"))
							value=ur.getUserid();
					else if (macrovarname.equals("部门ID"))
						value=ur.getDeptid();
					else if (macrovarname.equals("角色ID"))
						value=ur.getRoleid();
					else if (macrovarname.equals("核算单元ID"))
						value=ur.getEntryidpure();
					else if (macrovarname.equals("门店ID"))
						value=ur.getPlacepointid();
					else{
						throw new Exception("规则"+ icdef.name+"定义错误，select sql找不到细单列."+macrovarname+":"+icdef.selectsql);
					}
					
					// When DecimalHelper compares the value equal to "0", the literal 0 is
					// inserted instead of the raw text.
					if (DecimalHelper.comparaDecimal(value,"0")== 0)
						value="0";
					newsql.append(value);
				}
			}
			
			// The cache key joins every substituted value with colons in macro order, user
			// attributes included; the SQL text itself is not part of the key.
			if (sbvalue.length() > 0) sbvalue.append(":");
			sbvalue.append(value);
			 
			
			//查询剩余部分
			selectsql=selectsql.substring(lastindex+1);
			
			p=selectsql.indexOf("${",0);
		}
		
		//把最后的串加入		
		if (selectsql.length() > 0) newsql.append(selectsql);
		
		
		
		
		//找到缓冲的行，直接返回。
		Integer foundrow=this.rowIndexByKey.get(sbvalue.toString());
		// A key already seen reuses its cached row: target columns are filled again from it, and
		// neither the remote query nor the result-treatment checks run.
		if (foundrow!=null){
			fillTargetColumns(mdemodel,stemodel,mrow,modelrow,icdef,cacheModel,foundrow.intValue());
			return foundrow.intValue();
		}
		
		
		
		//对原始表进行查询
		selectsql=newsql.toString();
		
		logger.debug(selectsql);
		RemotesqlHelper sqlhelper=new RemotesqlHelper();
		// Runs the substituted SQL through RemotesqlHelper; only row 0 of the result is used
		// below.
		DBTableModel selecttablemodel=sqlhelper.doSelect(selectsql,0,1);
		
		

		// With 查询无返回报错 an empty result throws a message carrying the 1-based row number, the
		// rule's error message and its name; the exception propagates to the caller.
		if (icdef.selectresulttreate.equals("查询无返回报错")){
			if (selecttablemodel.getRowCount()==0)
			{
				StringBuffer sb=new StringBuffer();
				sb.append("第").append(modelrow+1).append("行:");
				sb.append(icdef.selectresulterrormessage).append(":");
				sb.append("综合检查:").append(icdef.name);
				throw new Exception(sb.toString());
			}
		}
		else if (icdef.selectresulttreate.equals("查询有返回报错")){
			// With 查询有返回报错 any returned row throws the same kind of message, so a query that
			// passes in this mode is always empty and gets the default row below.
			if (selecttablemodel.getRowCount()> 0)
			{
				StringBuffer sb=new StringBuffer();
				sb.append("第").append(modelrow+1).append("行:");
				sb.append(icdef.selectresulterrormessage).append(":");
				sb.append("综合检查:").append(icdef.name);
				throw new Exception(sb.toString());
			}
		}
		
		// An empty result gets one appended row holding each fill column's default value under its
		// source column name, so target columns are still filled and the defaults are cached under
		// this key.
		if (selecttablemodel.getRowCount()==0){			
			int inforeldetailselectedrow=0;			
			
			//找不到
			//要建立一个默认的记录
			selecttablemodel.appendRow();
			
			//填入批处理涉及的列的默认值
			Columnassignwrap ca;
			for (int i=0;i < icdef.fillcolumns.size();i++){
				ca=icdef.fillcolumns.get(i);
				selecttablemodel.setItemValue(inforeldetailselectedrow, ca.srccolname, ca.defaultvalue);
			}
		}
		

		
		
		// Target columns of the current detail row are filled from row 0 of the fresh result
		// before it is cached.
		fillTargetColumns(mdemodel,stemodel,mrow,modelrow,icdef,selecttablemodel,0);	
		
		if (selecttablemodel.getRowCount()==0) return -1;
		
		
		
		/**
		 * 此处查询产生的临时的表不能释放，只能保留
		 */
		if (this.cacheModel == null){
			// The first result table itself becomes the cache, and its row 0 is the answer.
			cacheModel=selecttablemodel;
			this.rowIndexByKey.put(sbvalue.toString(),new Integer(0));
			return 0;
		}

		int newrow=cacheModel.getRowCount();		
		// Later results copy their row 0 onto the end of cacheModel; the new index is the row
		// count before the append, e.g. 3 cached rows give index 3.
		cacheModel.appendRecord(selecttablemodel.getRecordThunk(0));
		this.rowIndexByKey.put(sbvalue.toString(),new Integer(newrow));
		return newrow;
	}

	
	/**
	 * Returns true when the expression holds for modelrow or does not mention targetcolname; false
	 * when ExprCalcer yields anything other than "1".
	 */
	private boolean checkBoolExpr(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int mrow,int modelrow,String boolexpr,String targetcolname)throws Exception{
		
		//表达式不涉及触发列时，不必检查
		if ((targetcolname != null) && (targetcolname.length() > 0)){
			
			// Whole-word, case-insensitive match: with target qty the expression "qty>0" is
			// checked but "qty2>0" is passed unchecked. A null or empty target checks every
			// expression.
			String regex = "\\b" + targetcolname.toLowerCase() + "\\b";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(boolexpr.toLowerCase());
			if (!m.find()){
				return true;
			}
		}
		

		
        // The caller has normally run this query already, so the cached row is usually reused,
        // though target columns are filled again.
        int detailrow=selectFilldbmodelDetailmodel(mdemodel,stemodel,mrow,modelrow,icdef);
 
        
        
        
        if (detailrow >= 0){
        	//搜索查询结果
        	StringBuffer sb=new StringBuffer();
        	
			String columnname;
			int p=boolexpr.indexOf("查询.");
			
			// Java's \w matches only ASCII letters, digits and underscore, so searching from just
			// after 查 skips 询 and the dot and lands on the column name. Example: "查询.qty>5" gives
			// qty at 3..6, p becomes 6 and the remainder is ">5".
			Pattern pattern= Pattern.compile("\\w{1,}");
			Matcher m;
			String value;
			DBColumnDisplayInfo columnDisplayInfo;
        	
	        while (p>=0){
	 
	        	sb.append(boolexpr.substring(0,p));
	        	
	        	//找检查表达式的列名开始结束位置
				m=pattern.matcher(boolexpr);
				
				if (!m.find(p+1))
					throw new Exception("检查表达式错误，找不到查询结果列，综合控制"+icdef.name);
				
				columnname=boolexpr.substring(m.start(),m.end());
				p=m.end();
				
				
				// Column info comes from cacheModel, whose columns are those of the first result
				// ever cached in this executor.
				columnDisplayInfo=this.cacheModel.getColumninfo(columnname);
				if (columnDisplayInfo == null){
					throw new Exception("检查表达式错误，找不到查询结果的"+columnname+"列，综合控制"+icdef.name);
				}
				
				value=this.cacheModel.getItemValue(detailrow,columnname);
				// Null or empty results become 0, so a blank text column is inserted as "0" and a
				// blank number as 0.
				if (value== null || value.length() == 0) value="0";
				
				// Number columns are inserted bare and all others in double quotes, e.g. qty 12
				// turns "查询.qty>5" into "12>5", while a text value ABC becomes "ABC".
				if (columnDisplayInfo.getColtype().equals("number"))
					sb.append(value);
				else
					sb.append("\"").append(value).append("\"");
				
				
				boolexpr=boolexpr.substring(p);
	        	p=boolexpr.indexOf("查询.");
	        }

	        if (boolexpr.length() > 0) sb.append(boolexpr);
	        boolexpr=sb.toString();
        }
		
		
		ExprCalcer exprcalcer=new ExprCalcer(stemodel.getDBtableModel());
		
		
		// Nullexception passes through unwrapped so callers can handle it apart from malformed
		// expressions, which are logged and rethrown with the rule name.
		try{
			if ("1".equals(exprcalcer.calc(modelrow,boolexpr))){
				//检查通过，不提示
				return true;
			}
		}
		catch (Nullexception npe){
			throw npe;
		}
		catch (Exception e){
			logger.error(boolexpr, e);
			throw new Exception("表达式错误"+boolexpr+",综合控制"+icdef.name+":"+e.getMessage());
		}
		
		return false;
	}


	/**
	 * 按检查表达式、唯一列和排斥列检查细单行
	 * @param icdef
	 * @param mdemodel
	 * @param stemodel
	 * @param mrow
	 * @param modelrow
	 * @param targetcolname
	 * @return
	 * @throws Exception
	 */
	public int checkMdeDetailrow(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int  mrow,int modelrow,String targetcolname)  throws Exception{

	        // A query that cannot run (empty macro value or null rule) leaves the row unchecked
	        // and passing with 0.
	        int detailrow=selectFilldbmodelDetailmodel(mdemodel,stemodel,mrow,modelrow,icdef);
	        if (detailrow < 0) return 0;

	        
			// Expressions are tried in order and the first failure decides the result;
			// targetcolname limits which expressions are evaluated, as in checkBoolExpr.
			for (ExprValueInfo checkexpr : icdef.checkexprs) { 
				  try{
					  if (!checkBoolExpr(icdef,mdemodel,stemodel,mrow,modelrow,checkexpr.boolexpr,targetcolname)){
			              StringBuffer sb=new StringBuffer();
			    		  sb.append(checkexpr.value).append(":");
			    		  sb.append("第").append(modelrow+1).append("行。");	
			    	     sb.append("综合控制").append(icdef.name);
			    	     
			    	     // For a 警告 action the user's answer ends the method at once: yes returns
			    	     // 0, no returns -1, and later expressions plus the unique and exclude
			    	     // checks are not reached either way.
			    	     if ("警告".equals(checkexpr.action)){
			    	    	 return YesnoDialog.yesno("警告，选择是否继续",sb.toString())?0:-1;
			    	     }
			    	     else{
			    	    	 CMessageDialog.errorMessage(Clientframe.getClientframe(),"检查错误",sb.toString());
			    	    	 return -1;
			    	     }
			          }
					  
				}
				catch (Nullexception npe){
					  StringBuffer sb=new StringBuffer();
		    		  sb.append(checkexpr.value).append(":");
		    		  sb.append("第").append(modelrow+1).append("行。");	
		    	      sb.append("综合控制").append(icdef.name);
		    	      CMessageDialog.errorMessage(Clientframe.getClientframe(),"检查错误",sb.toString());
		    	      // On Nullexception the message is always shown, but only a 拦截 action blocks;
		    	      // other actions go on to the next expression.
		    	      if ("拦截".equals(checkexpr.action))return -1;
				}
	        }
		
		
		// Unique and exclude checks scan every detail row, not only modelrow, and run only after
		// all expressions passed or were skipped.
		int returnvalue=this.checkUniqueCols(icdef, mdemodel, stemodel,mrow);
		if (returnvalue != 0) return returnvalue;
		
		returnvalue=this.checkExcludeCols(icdef, mdemodel, stemodel,mrow);
		if (returnvalue != 0) return returnvalue;

		return 0;
	}
	

	//所有细单行在排斥列上的值必须相同
	private int checkExcludeCols(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int mainrow) throws Exception{
		DBTableModel mastermodel=null;
		DBTableModel detailmodel=null;
		
        // An empty list means no constraint; a list of only commas such as "," splits to an empty
        // array and is ignored too. Names are not trimmed, so spaces around commas become part of
        // the column name.
        if (icdef.excludecols.length()==0) return 0;
        
        String[] cols=icdef.excludecols.split(",");
        if (cols.length == 0) return 0;
        
         
       
        
        // Keys are built per row from the listed values, each followed by a colon, e.g. values A
        // and 5 give "A:5:".
        HashMap mapbycols=new HashMap();
        
        if (mdemodel == null)
        	detailmodel=stemodel.getDBtableModel();
        else{	
        	detailmodel=mdemodel.getDetailModel().getDBtableModel();
        }
        
        Integer foundrow;
        String value="";
        for ( int i=0;i < detailmodel.getRowCount();i++){
        	
        
	        
	        //拼接各列的值作为键
	        StringBuffer sb=new StringBuffer();
	        
	        for (int j=0;j < cols.length;j++){
	          String colname=cols[j];
	          
	          value="";
	          if (colname.startsWith("查询.")){
		          // A 查询. column runs the rule's query for row i, which also fills row i's target
		          // columns; substring(3) drops the three-character prefix. If that query cannot
		          // run, this part of the key stays empty.
		          int selectresultrow=this.selectFilldbmodelDetailmodel(mdemodel, mdemodel != null ? mdemodel.getDetailModel() : stemodel, mainrow, i, icdef);
		          if (selectresultrow >= 0){
		        	colname=colname.substring(3);
		        	value=this.cacheModel.getItemValue(selectresultrow, colname);
		        	if (value== null) throw new Exception("综合控制唯一列错误，找不到列查询."+colname);
		          }
	          }
	          else{
		          value=detailmodel.getItemValue(i, colname);
		          if (value== null) throw new Exception("综合控制唯一列错误，找不到列"+colname);
	          }
	          sb.append(value).append(":");
	        }
	        
	        String key=sb.toString();
	        
	        //保存键值
	        foundrow=(Integer)mapbycols.get(key);
	        
	        // Every row's key is stored, so a second distinct key shows up as map size 2. Example:
	        // keys A:, A:, B: fail at i=2 with a message naming row 3.
	        mapbycols.put(key, i);
	        
	        //出现不同的键值
	        if (mapbycols.size() >= 2){
	        	sb=new StringBuffer();
	        	sb.append("第"+String.valueOf(i+1)+"行冲突,").append(icdef.excludeerrormessage);
	        	sb.append(":综合检查:").append(icdef.name);
	        	CMessageDialog.errorMessage(Clientframe.getClientframe(),"唯一性错误",sb.toString());	        
	        	return -1;
	        }
        }
        
        
		return 0;
	}
	
	
	/**
	 * 检查细单各行在唯一列上的值不重复
	 * @param icdef
	 * @param mdemodel
	 * @param stemodel
	 * @param mainrow
	 * @return
	 * @throws Exception 
	 */
	private int checkUniqueCols(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int mainrow) throws Exception{
		
		DBTableModel mastermodel=null;
		DBTableModel detailmodel=null;
		
        // List parsing and key building match checkExcludeCols, including the query side effects,
        // but here each key may occur only once.
        if (icdef.uniquecols.length()==0) return 0;
        
        String[] cols=icdef.uniquecols.split(",");
        if (cols.length == 0) return 0;
        
        
        
        HashMap mapbycols=new HashMap();
        
        if (mdemodel == null)
        	detailmodel=stemodel.getDBtableModel();
        else{
        	detailmodel=mdemodel.getDetailModel().getDBtableModel();
        }
        
        Integer foundrow;
        String value="";
        for ( int i=0;i < detailmodel.getRowCount();i++){
        	
        
	        
	        //拼接各列的值作为键
	        StringBuffer sb=new StringBuffer();
	        
	        for (int j=0;j < cols.length;j++){
	          String colname=cols[j];
	          
	          value="";
	          if (colname.startsWith("查询.")){
		          int selectresultrow=this.selectFilldbmodelDetailmodel(mdemodel, mdemodel != null ? mdemodel.getDetailModel() : stemodel, mainrow, i, icdef);
		          if (selectresultrow >= 0){
		        	colname=colname.substring(3);
		        	value=this.cacheModel.getItemValue(selectresultrow, colname);
		        	if (value== null) throw new Exception("综合控制唯一列错误，找不到列查询."+colname);
		          }
	          }
	          else{
		          value=detailmodel.getItemValue(i, colname);
		          if (value== null) throw new Exception("综合控制唯一列错误，找不到列"+colname);
	          }
	          sb.append(value).append(":");
	        }
	        
	        String key=sb.toString();
	        
	        //保存唯一键值
	        foundrow=(Integer)mapbycols.get(key);
	        
	        // On a repeat the message gives the first row and the current row, both 1-based: equal
	        // keys at rows 0 and 2 report rows 1 and 3. i is incremented only to form that number,
	        // since the method returns right after.
	        if (foundrow != null){
	        	int firstrow=foundrow.intValue()+1;
	        	i++;
	        	sb=new StringBuffer();
	        	sb.append("第"+firstrow+"行与第"+i+"行重复,").append(icdef.uniqueerrormessage);
	        	sb.append(":综合检查:").append(icdef.name);
	        	CMessageDialog.errorMessage(Clientframe.getClientframe(),"唯一性错误",sb.toString());	        
	        	return -1;
	        }
	        else{
	        	mapbycols.put(key, new Integer(i));
	        }
        }
        
        
		return 0;
	}
	

    /**
     * 根据表达式返回可编辑列
     * @param icdef
     * @param stemodel
     * @param modelrow
     * @return
     * @throws Exception
     */
	public String processICEditablecolumns(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int  mrow,int modelrow)  throws Exception{
		

		
        
        // A query that cannot run yields null, meaning no editable-column value.
        int detailrow=selectFilldbmodelDetailmodel(mdemodel,stemodel,mrow,modelrow,icdef);
        if (detailrow < 0) return null;

			
		// Returns the value of the first entry whose expression holds; with no target column every
		// expression is evaluated; null when none holds.
		for (ExprValueInfo checkexpr : icdef.editablecols) { 
			if (checkBoolExpr(icdef,mdemodel,stemodel,mrow,modelrow,checkexpr.boolexpr,null)){
				return checkexpr.value;
	        }
		}
		
		
		return null;
	}
	
	public void batchFetchdata(){
	}

	
	
	/**
	 * 释放全部内存
	 */
	public void freeMemory(){
		// Drops the cache entirely: once cacheModel is null, the next query result becomes a new
		// cacheModel at row 0.
		if (this.rowIndexByKey != null)
			this.rowIndexByKey.clear();
		if (this.cacheModel != null){
			this.cacheModel.clearAll();
			this.cacheModel.freeMemory();
			this.cacheModel=null;
		}
	}
	

	/**
	 * Unlike freeMemory, cacheModel stays non-null, so later results are appended to the existing
	 * model and their index is its row count at that moment.
	 */
	public void clearCache(){
		if (this.rowIndexByKey != null)
			this.rowIndexByKey.clear();
		if (this.cacheModel != null){
			this.cacheModel.clearAll();
		}
	}
	
	public int checkActioncommand(String actioncommand,IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int  mrow,int modelrow)  throws Exception{
	     // As in checkMdeDetailrow, a query that cannot run passes with 0.
	     int detailrow=selectFilldbmodelDetailmodel(mdemodel,stemodel,mrow,modelrow,icdef);
	     if (detailrow < 0) return 0;

	     
	     
			for (ExprValueInfo actioncommand_checkexpr : icdef.actioncommands) { 
				
				// Only entries registered for this action command are evaluated; any other
				// command, or no entries at all, passes.
				if (!actioncommand_checkexpr.actioncommand.equals(actioncommand)) continue;
				
				  try{
					  // A false expression always blocks with -1; there is no warning choice here.
					  if (!checkBoolExpr(icdef,mdemodel,stemodel,mrow,modelrow,actioncommand_checkexpr.boolexpr,null)){
			              StringBuffer sb=new StringBuffer();
			    		  sb.append(actioncommand_checkexpr.value).append(":");
			    		  sb.append("第").append(modelrow+1).append("行。");	
			    	     sb.append("综合控制").append(icdef.name);
			    	     
			    	     CMessageDialog.errorMessage(Clientframe.getClientframe(),"授权控制错误",sb.toString());	        
			    	     return -1;
			          }
					  
				}
				catch (Nullexception npe){
					  // Unlike checkMdeDetailrow, a Nullexception here blocks whatever the entry's
					  // action.
					  StringBuffer sb=new StringBuffer();
		    		  sb.append(actioncommand_checkexpr.value).append(":");
		    		  sb.append("第").append(modelrow+1).append("行。");	
		    	      sb.append("综合控制").append(icdef.name);
		    	      CMessageDialog.errorMessage(Clientframe.getClientframe(),"检查错误",sb.toString());
		    	      return -1;
				}
	        }
				
		//detailrow是查询返回的行号
		//modelrow是子行数据区的行号
		
		
		return 0;
	}
	
	
	
	/**
	 * Copies each fill column from selectmodel at selectedrow into the detail row modelrow and
	 * notifies the table when any value changed.
	 */
	void fillTargetColumns(CMdeModel mdemodel,CSteModel stemodel,int  mrow,int modelrow
			,IntercontrolDef icdef,DBTableModel selectmodel,int selectedrow){
		
		 //source值
		 String sourcevalue="";
		  
		 Columnassignwrap columnassignwrap=null;
		 
		 
		 DBTableModel mastermodel=null;
		 DBTableModel detailmodel=null;
		 CSteModel inforeldetailmodel=null;
		 
		
		 boolean valuechanged=false;
		  
		 if (mdemodel!= null){
				mastermodel=mdemodel.getMasterModel().getDBtableModel();
				detailmodel=mdemodel.getDetailModel().getDBtableModel();
				inforeldetailmodel=mdemodel.getDetailModel();
			}
			else{
				detailmodel=stemodel.getDBtableModel();
				inforeldetailmodel=stemodel;
			}
		 
		 Steform stesearchform=inforeldetailmodel.getForm();
		 
		 //批处理值
		 for (int i=0;i < icdef.fillcolumns.size();i++){
			 columnassignwrap=icdef.fillcolumns.get(i);
			 sourcevalue=selectmodel.getItemValue(selectedrow, columnassignwrap.srccolname);

			 // Source columns absent from the result give null and are skipped; target columns
			 // missing from the detail table are skipped too.
			 if (sourcevalue != null){
				
			 
				 if (detailmodel.getColumnindex(columnassignwrap.targetcolname) >= 0){
					
					// Only differing values are written, so refilling the same values from the
					// cache does not raise a table event.
					if (!detailmodel.getItemValue(modelrow, columnassignwrap.targetcolname).equals(sourcevalue))
					{
						
						
						valuechanged=true;
						
						// The row's db status is saved and put back, so filling from a query
						// leaves the status that processBeforesave reads unchanged.
						int dbstatus=detailmodel.getdbStatus(modelrow);
						detailmodel.setItemValue(modelrow, columnassignwrap.targetcolname, sourcevalue);
						detailmodel.setdbStatus(modelrow, dbstatus);
						
						// When the form is visible, the column's display info also receives the
						// new value.
						if (stesearchform.isVisible() ){
							DBColumnDisplayInfo columninfo=detailmodel.getColumninfo(columnassignwrap.targetcolname);
						
							if (columninfo != null){
								columninfo.setValue(sourcevalue);
								
								
					            		
							}
						}
						
					}
				}

			 }
	     }
		
		 CTable table=null;
		 
		 Object componentroots;
		 

		 int inforeldetailselectedrow=-1;
		 
		 // The event row is modelrow for a master/detail model but mrow for a single-table model.
		 if (mdemodel!= null){
				table=mdemodel.getDetailModel().getTable();
				inforeldetailselectedrow=modelrow;
			}
			else{
				table=stemodel.getTable();
				inforeldetailselectedrow=mrow;
			}
		 
		 
		 
		 if (valuechanged)
			 table.tableChanged(new TableModelEvent(detailmodel,inforeldetailselectedrow));
	}



	/**
	 * Recalculates the calculated columns tied to triggercolname for modelrow and always returns
	 * 0; failures surface only as exceptions.
	 */
	public int calcMdeDetailrow(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int mrow,int modelrow,String triggercolname) throws Exception{
		if ( (icdef.calccols == null) || (icdef.calccols.size()==0)) return 0;
		
		//查找需要计算的列
		Vector calccols=new Vector();
		
		// Matching is case-insensitive; triggercolname must not be null once calculated columns
		// exist.
		for (CalccolInfo inf:icdef.calccols){
			if (triggercolname.equalsIgnoreCase(inf.triggercolname))
				calccols.add(inf);
		}
		
		if (calccols.size() == 0) return 0;
		
		
		// The query result feeds 查询. references in the expressions; a query that cannot run skips
		// every calculation.
		int detailrow=selectFilldbmodelDetailmodel(mdemodel, stemodel, mrow, modelrow, icdef);
        
        if (detailrow < 0) return 0;
        
        // Results are written into stemodel's table at modelrow, also when mdemodel is given.
        DBTableModel detailmodel=stemodel.getDBtableModel();
        
        
        boolean changed=false;
        Steform steform=null;
        DBColumnDisplayInfo columninfo;
        
        String calcexpr=null;
        String calcvalue=null;
		for (CalccolInfo calccol:(Vector<CalccolInfo>)calccols){
			try{
				calcexpr=calccol.calcexpr;
				steform=stemodel.getForm();
				 
				calcvalue=calcExpr(icdef,mdemodel,stemodel,mrow,modelrow,calcexpr,triggercolname);
				// Only changed values are written and shown, and a single tableChanged call for
				// modelrow follows the loop if any was.
				if (!detailmodel.getItemValue(modelrow,calccol.colname).equals(calcvalue)){
					detailmodel.setItemValue(modelrow,calccol.colname,calcvalue);
			        
			        if (steform.isVisible()){
			            columninfo=detailmodel.getColumninfo(calccol.colname);
			            if (columninfo != null){
			            	columninfo.setValue(calcvalue);
			            }
			        }
			        changed=true;
				}
				
			}
			catch (Nullexception npe){
				throw npe;
			}
			catch (Exception e){
				logger.error(calcexpr, e);
				throw new Exception("表达式错误"+calcexpr+",综合控制"+icdef.name+":"+e.getMessage());
			}
		}
		
		if (changed) stemodel.tableChanged(modelrow);
		
		
		
		return 0;
	}


	/**
	 * Performs the same 查询. substitution as checkBoolExpr but returns ExprCalcer's result string
	 * as the new column value.
	 */
	private String calcExpr(IntercontrolDef icdef,CMdeModel mdemodel,CSteModel stemodel,int  mrow,int modelrow,String boolexpr,String targetcolname)throws Exception{
		
		// Usually served from the cache, since calcMdeDetailrow has just run the same query for
		// this row.
		int detailrow=selectFilldbmodelDetailmodel(mdemodel, stemodel, mrow, modelrow, icdef);
        
        if (detailrow >=0){
        	//搜索查询结果
        	StringBuffer sb=new StringBuffer();
        	
			String columnname;
			int p=boolexpr.indexOf("查询.");
			
			Pattern pattern= Pattern.compile("\\w{1,}");
			Matcher m;
			String value;
			DBColumnDisplayInfo columnDisplayInfo;
        	
	        while (p>=0){
	 
	        	sb.append(boolexpr.substring(0,p));
	        	
	        	//找检查表达式的列名开始结束位置
				m=pattern.matcher(boolexpr);
				
				if (!m.find(p+1))
					throw new Exception("检查表达式错误，找不到查询结果列，综合控制"+icdef.name);
				
				columnname=boolexpr.substring(m.start(),m.end());
				p=m.end();
				
				
				columnDisplayInfo=this.cacheModel.getColumninfo(columnname);
				if (columnDisplayInfo == null){
					throw new Exception("检查表达式错误，找不到查询结果的"+columnname+"列，综合控制"+icdef.name);
				}
				
				value=this.cacheModel.getItemValue(detailrow,columnname);
				if (value== null || value.length() == 0) value="0";
				
				if (columnDisplayInfo.getColtype().equals("number"))
					sb.append(value);
				else
					sb.append("\"").append(value).append("\"");
				
				
				boolexpr=boolexpr.substring(p);
	        	p=boolexpr.indexOf("查询.");
	        }

	        if (boolexpr.length() > 0) sb.append(boolexpr);
	        boolexpr=sb.toString();
        }
		
		
		ExprCalcer exprcalcer=new ExprCalcer(stemodel.getDBtableModel());
		
		
		try{
			// Nullexception is rethrown unchanged; other errors are logged and rethrown with the
			// expression and the rule name.
			return exprcalcer.calc(modelrow,boolexpr);
		}
		catch (Nullexception npe){
			throw npe;
		}
		catch (Exception e){
			logger.error(boolexpr, e);
			throw new Exception("表达式错误"+boolexpr+",综合控制"+icdef.name+":"+e.getMessage());
		}
	}
	
}
