/*
 * Regenerates the stored default parameter rows of one service from a client request. process
 * accepts only the matching command string, reads the service id and class name, and gets that
 * class's parameter list from ServiceUtil. saveToDB then replaces the service's rows in
 * NP_TASK_SERVICE_DEFUALTPARAM on a single connection. That connection is committed or rolled back
 * as a whole and closed at the end. The response carries "+OK", "-ERROR" plus the message, or a
 * notice when the class defines no external parameters.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.bgtask.comm.entity.ServiceParameter;
import com.callebex.bgtask.server.service.ServiceUtil;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class GenServiceDetailsProcessor extends RequestProcessorAdapter{
	private Category log = Category.getInstance(getClass());
	
	public int process(Userruninfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		ParamCommand command;
		// Any other command returns -1 at once, before a connection is opened.
		if (!(req.getCommand().equals("nptask:自动生成服务参数细单")))
			return -1;
		
		Connection connection=getConnection();
		Vector sps;
		try
		{
			// The service id and class name are read from the command at index 1 of the request.
			command = (ParamCommand) req.commandAt(1);
			String classname=command.getValue("classname");
			sps=ServiceUtil.getServiceParameters(command.getValue("serviceid"), classname);
			if(sps.size()==0)
			{
				resp.addCommand("服务："+classname+"没有定义外部参数！不需要生成参数细单！");
				// An empty list returns 0 without commit, so nothing is written; the finally block
				// still closes the connection.
				return 0;
			}
			saveToDB(sps,connection);
			// The commit comes only after every delete and insert has succeeded, so a failure part
			// way leaves the earlier rows in place.
			connection.commit();
			resp.addCommand("+OK");
		}
		catch(Exception e)
		{
			connection.rollback();
			resp.addCommand("-ERROR"+e.getMessage());
			log.error(e);
		}
		finally
		{
			if(connection!=null)
				connection.close();
		}

		return super.process(userinfo, req, resp);
	}

	/**
	 * A null or empty list does nothing. Otherwise the first element's service id selects the rows
	 * to remove, and each element then adds one new row.
	 */
	public static void saveToDB(Vector<ServiceParameter> sps,Connection con) throws Exception{
		ServiceParameter sp;
		DeleteHelper dh;
		SelectHelper sh;
		InsertHelper ih;
		DBTableModel rs;
		String deletesql="delete from NP_TASK_SERVICE_DEFUALTPARAM where paramid=?";
		// FOR UPDATE NOWAIT locks the rows to be removed. If another transaction already holds
		// them, the select fails at once instead of waiting.
		String selectSql="select paramid from NP_TASK_SERVICE_DEFUALTPARAM where serviceid=? for update nowait";
		String paramid;
		int n=0;
		
		if(sps==null) return ;
		Iterator<ServiceParameter> it=sps.iterator();
	
		String s;
		while(it.hasNext())
		{
			sp=it.next();
			//首次先删除该服务已有参数，再插入数据
			if (n==0){
				s = sp.getServiceid();
				sh=new SelectHelper(selectSql);
				sh.bindParam(s);
				// Rows 0 to 999999 are fetched, so at most that many old parameters are removed.
				rs=sh.executeSelect(con,0,999999);
				for (int i=0;i<rs.getRowCount();i++){
					paramid=rs.getItemValue(i,0);
					dh = new DeleteHelper(deletesql);
					dh.bindParam(paramid);
					try{
						dh.executeDelete(con);
					}catch(SQLException e){
						// The message names the parameter id and service id; the original
						// SQLException text is not carried over.
						throw new Exception("参数ID:"+paramid+"存在外键约束！"+" 请先删除服务ID:"+s+" 实际入口参数 "+"\r\n");
					}
				}
				// Setting the flag means later elements skip the delete step and only insert.
				n=1;
			}
			ih=new InsertHelper("NP_TASK_SERVICE_DEFUALTPARAM");       //对应的表名
			// The primary key comes from the sequence, so new rows never reuse the ids that were
			// just deleted.
			ih.bindSequence("PARAMID","NP_TASK_SERVICE_PARAM_seq");   //数据序列
			ih.bindParam("serviceid", sp.getServiceid());                //表中对应字段名
			ih.bindParam("paramname", sp.getParamname());              //表中对应字段名
			ih.bindParam("paramvalue", sp.getParamvalue());            //表中对应字段名
			ih.bindParam("paramtype", sp.getParamtype());              //表中对应字段名
			ih.bindParam("paramdescrib", sp.getDescrib());   //表中对应字段名
			ih.bindParam("nullable", sp.getNullable());              //表中对应字段名
			ih.executeInsert(con);
		}
		
	}

}
