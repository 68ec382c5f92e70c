/*
 * Sends the rows selected in a CSteModel table to a server command and merges the server's results
 * back into the same rows. sendRows checks authorization, then asks getSendrows and showDialog
 * whether to proceed. It then builds a request of a ParamCommand, filled by putOtherparamcmd, and
 * a DataCommand holding copies of the selected records. On a "+OK" reply it copies each returned
 * record over its source row and refreshes the table. Subclasses change the behaviour through the
 * protected hooks, and `params` feeds extra request parameters.
 */
package com.callebex.npclient.sendrows;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * 把查询得到的需要发送的记录发送处理，接给API处理，返回结果再回到表里
 * 所有与UI相关操作都封装到protected不行调用的方法里，可继承覆盖相关方法就行了
 */
public class Sendrows {
	protected Category logger=Category.getInstance(getClass());
	
	protected CSteModel ste;
	protected String svrcommand;
	/**
	 * Name/value pairs that the default putOtherparamcmd adds to the outgoing ParamCommand.
	 */
	protected HashMap<String,String> params=new HashMap<String,String>();
	
	public Sendrows(
	CSteModel ste, String svrcommand){
		this.ste=ste;
		this.svrcommand=svrcommand;
	}
	
	public void sendRows() throws Exception{
		String authname=getAuthname();
		
		if(authname!=null&&authname.length()>0){
			if(ste instanceof CSteModelAp){
				String apvalue=((CSteModelAp)ste).getApvalue(authname);
				// Permission is granted only for "1" or "true", and a missing value counts as "0";
				// when ste is not a CSteModelAp, the check is skipped.
				if(apvalue==null)apvalue="0";//未设置权限值视为无权限
				if(apvalue.equals("1")||apvalue.equals("true")){
					//有权限
				}else{
					throw new Exception("你没有授权\""+authname+"\"");
				}
			}
		}
		
		int[] sendrows=getSendrows();
		// null means some selected row was rejected by isCansendrow, so the send is dropped
		// silently; an empty array means nothing is selected.
		if(sendrows==null)return ;//发送前的判断不通过
		if(sendrows.length==0){
			throw new Exception("查询选中记录后再点击按钮发送处理");
		}
		
		if(showDialog()==false){
			return ;//发送前画面
		}
		
		CTable ctable=ste.getTable();
		
		ctable.getRow();
		ClientRequest cr=new ClientRequest(svrcommand);
		
		ParamCommand pcmd=new ParamCommand();
		cr.addCommand(pcmd);
		putOtherparamcmd(pcmd);//发送数据前，把其它额外的参数信息拿出来发送过去
		
		DBTableModel dbmodel=ste.getDBtableModel();
		// The copy has the same columns but none of the rows, so only the selected records are
		// sent.
		DBTableModel dbmodelcp=dbmodel.copyStruct();
		DataCommand dtc=new DataCommand();
		dtc.setDbmodel(dbmodelcp);
		cr.addCommand(dtc);
		// Maps each row index in the sent copy to its index in the original model; selected rows
		// {4,9} give {0→4, 1→9}.
		HashMap<Integer,Integer> backrows=new HashMap<Integer,Integer>();
		for(int i:sendrows){
			int rowcount=dbmodelcp.getRowCount();
			dbmodelcp.appendRecord(dbmodel.getRecordThunk(i));
			backrows.put(rowcount, i);
		}
		
		//开始发送请求，并等待Server端处理结束。
		ServerResponse response=SendHelper.sendRequest(cr);
		String commandreturn=response.getCommand();
		if(commandreturn.startsWith("+OK")){
			ParamCommand rpcmd=(ParamCommand)response.commandAt(1);
			
			DataCommand rdtc=(DataCommand)response.commandAt(2);
			DBTableModel backdbmodel=rdtc.getDbmodel();
			for(int i=0;i<backdbmodel.getRowCount();i++){
				int saveresult=backdbmodel.getRecordThunk(i).getSaveresult();
				String savemsg=backdbmodel.getRecordThunk(i).getSavemessage();
				// Returned row i is matched to sent row i, so the server must keep the order of
				// the rows it received.
				int index=backrows.get(i);
				
				// The row's status is kept across bindDbmodel and restored afterwards, so the row
				// keeps the saved state it had before the send.
				int status=dbmodel.getRecordThunk(index).getDbstatus();
				dbmodel.bindDbmodel(index, backdbmodel, i);//拷贝全部数据
				//因绑定数据影响了未保存标志属性
				dbmodel.getRecordThunk(index).setDbstatus(status);
				dbmodel.getRecordThunk(index).setSaveresult(saveresult, savemsg);//设置返回结果
			}
			if(ctable.getModel() instanceof Sumdbmodel){
				((Sumdbmodel)ctable.getModel()).fireDatachanged();
			}
			ste.tableChanged();
			ctable.repaint();
		}else{
			// Any reply not starting with "+OK" is raised with the reply command text as the
			// message.
			throw new Exception(response.getCommand());
		}
	}
	protected void putOtherparamcmd(ParamCommand pcmd) {

		//一般发送前，不用额外的其它参数，子类可以继承
		for(String paramname:params.keySet()){
			pcmd.addParam(paramname, params.get(paramname));
		}
	}
	protected boolean showDialog(){return true;}
	protected String getAuthname(){return null;}
	
	/**
	 * Keeps the selected rows in the order the table reports them; one row rejected by
	 * isCansendrow makes the whole result null.
	 */
	protected int[] getSendrows(){
		ArrayList<Integer> ar=new ArrayList<Integer>();
		CTable ctable=ste.getTable();
		int[] rows=ctable.getSelectedRows();
		for(int i:rows){
			if(isCansendrow(i)){
				ar.add(i);
			}else{
				return null;
			}
		}
		int[] sendrows=new int[ar.size()];
		for(int i=0;i<ar.size();i++){
			sendrows[i]=ar.get(i);
		}
		
		return sendrows;
	}
	protected boolean isCansendrow(int i){
		return true;
	}
}
