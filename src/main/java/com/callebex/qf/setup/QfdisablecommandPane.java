/*
 * Edits the commands disabled for a Qf in an editable table keyed by seqid. The same flow as the
 * data pane applies: add draws ids from a sequence, doConfirm merges rows by seqid and notifies
 * setupif, and deleteCommands removes locally new entries or marks others 3. New commands are set
 * to status 1 on confirm, so deleting them later removes them outright.
 */
package com.callebex.qf.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfdisablecommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

public class QfdisablecommandPane extends SetuppaneBase{
	Qf qf;
	QfsetupIF setupif;
	private DBTableModel commandModel;
	private CEditableTable commandTable;

	public QfdisablecommandPane(Qf qf,QfsetupIF setupif) {
		this.qf=qf;
		this.setupif=setupif;
		
		setLayout(new BorderLayout());
		add(buildToolbar(),BorderLayout.NORTH);
		add(buildTable(),BorderLayout.CENTER);
	}
	
	Component buildTable(){
		//填充数据
		commandModel=Qfdisablecommand.createDisablecommanddm();
		for (Qfdisablecommand commandi:qf.getDisablecommands()){
			// Every entry is copied in, including ones with status 3, with seqid, pid and command
			// written at the new row index.
			int row=commandModel.getRowCount();
			commandModel.appendRow();
		
			commandModel.setItemValue(row,"seqid",commandi.getSeqid());
			commandModel.setItemValue(row,"pid",commandi.getPid());
			commandModel.setItemValue(row,"command",commandi.getCommand());
		}
		commandTable=new CEditableTable(new Sumdbmodel(commandModel));
		commandTable.setReadonly(false);
		commandTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return new JScrollPane(commandTable);
	}
	
	Box buildToolbar(){
		Box box=new Box(BoxLayout.X_AXIS);
		
		box.add(new JButton(new AbstractAction("确认修改"){
			public void actionPerformed(ActionEvent e) {
				doConfirm();
			}
		}));	
		
		box.add(new JButton(new AbstractAction("增加命令"){
			public void actionPerformed(ActionEvent e) {
				addCommand();
			}
		}));	
		box.add(Box.createHorizontalStrut(200));
		box.add(new JButton(new AbstractAction("删除命令"){
			public void actionPerformed(ActionEvent e) {
				deleteCommands();
			}
		}));	
		
		return box;		
	}
	
	void addCommand(){
		//停止编辑，准备添加行
		commandTable.stopEdit();	
		int row=commandModel.getRowCount();
		commandModel.appendRow();
		String seqId=nextSeqId();
		
		//直接去设置表格数据
		commandModel.setItemValue(row,"seqid",seqId);
		
		//刷新表格
		commandTable.tableChanged(new TableModelEvent(commandModel));
		//同一行对应第一列数据编辑
		commandTable.editCellAt(row, 0);
	}
	

	/**
	 * Reads one row from np_qf_disable_action_seq.nextval; on any exception it shows the message
	 * and returns null.
	 */
	String nextSeqId(){
		String cmd="select np_qf_disable_action_seq.nextval from dual";
		RemotesqlHelper sm=new RemotesqlHelper();
		try{
			return sm.doSelect(cmd,0,1).getItemValue(0,0);//0行后的1行，即取第一行
		}catch(Exception ex){
			CMessageDialog.errorMessage((Frame)null,"错误",ex.getMessage());
			return null;
		}
	}
	
	@Override
	public boolean doConfirm(){
		//停止编辑
		commandTable.stopEdit();	
					
		//从表格拷贝到list中
		for (int i=0;i<commandModel.getRowCount();i++){
			String seqId=commandModel.getItemValue(i,"seqid");
			String command=commandModel.getItemValue(i,"command");
			
			//查找元素是否重复（即是否有用户修改）
			boolean existed=false;
			for (Qfdisablecommand one:qf.getDisablecommands()){
				if (one.getSeqid().equals(seqId)){
					existed=true;
					//若原先为delete状态，恢复
					if (one.getDbstatus()==3)
						one.setDbstatus(0);
					
					one.setCommand(command);
					break;
				}
			}
			
			//明确为未检查到重复则增加
			if (!existed){
				// New commands take qf's pid and are flagged status 1 as locally created.
				Qfdisablecommand newCommand=new Qfdisablecommand(seqId,command,qf.getPid());
				qf.addDisablecommand(newCommand);
				newCommand.setDbstatus(1);
				//加到节点中
				setupif.addCommand(qf,newCommand);
			}
		}
		setupif.commandUpdated(qf);	
		return super.doConfirm();
	}
	
	void deleteCommands(){
		//先停止表格编辑
		commandTable.stopEdit();
		
		int[] idxs=commandTable.getSelectedRows();
		if (idxs==null || idxs.length==0)
			return;
		
		if (!YesnoDialog.yesno("删除","确定要删除选中的禁止命令？"))
			return;
		
		for (int i=0;i<idxs.length;i++){
			int row=idxs[i];
			String seqId = commandModel.getItemValue(row,"seqid");
			
			//查询到并从list删除
			boolean found=false;
			// Only the first entry with a matching seqid is handled; the break keeps removal from
			// disturbing the loop.
			for (int x=0;x<qf.getDisablecommands().size();x++){
				Qfdisablecommand one= qf.getDisablecommands().elementAt(x);
				if (one.getSeqid().equals(seqId)){
					found=true;
					if (one.getDbstatus()==1){
						//本地新增数据直接删除
						qf.getDisablecommands().remove(one);
					}else{
						one.setDbstatus(3);
					}
					break;
				}
			}
		
			//删除表格记录
			commandModel.setdbStatus(row, 3);
			// Flagged rows are removed together by clearDeleted after the loop, keeping the
			// selected indexes valid.
			commandModel.getRecordThunk(row).setDbdeleted(1);
		}	
		commandModel.clearDeleted();
			
		//刷新表格
		commandTable.tableChanged(new TableModelEvent(commandModel));
		commandTable.getSelectionModel().clearSelection();
	}
	
}
