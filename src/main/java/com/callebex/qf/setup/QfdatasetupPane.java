/*
 * Edits a Qf's custom data items, each with a dataid, a name and an SQL expression, in an editable
 * table. buildTable loads qf's datas, skipping status 3. addData appends a row with a
 * sequence-drawn id. Double-click or F12 opens EditexprDlg on the current row's sql. doConfirm
 * merges rows into qf by dataid, creating a Qfdata for each unknown id and notifying setupif.
 * deleteData removes locally created items and marks the others with status 3.
 */
package com.callebex.qf.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.Qfdata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

public class QfdatasetupPane extends SetuppaneBase{
	Qf qf;
	QfsetupIF setupif;
	private DBTableModel dataModel;
	private CEditableTable dataTable;

	public QfdatasetupPane(Qf qf,QfsetupIF setupif) {
		this.qf=qf;
		this.setupif=setupif;
		
		setLayout(new BorderLayout());
		add(buildToolbar(),BorderLayout.NORTH);
		add(buildTable(),BorderLayout.CENTER);
	}
	
	Component buildTable(){
		//填充数据，跳过已删除(状态3)的数据
		dataModel=Qfdata.createDbmodel();
		for (Qfdata datai:qf.getDatas()){
			if (datai.getDbstatus()!=3)
				dataModel.bindMemds(datai.toDbmodel());
		}
		dataTable=new CEditableTable(new Sumdbmodel(dataModel));
		// Editable, unlike the auth pane, so the item name is typed directly into the cell.
		dataTable.setReadonly(false);
		dataTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		dataTable.addMouseListener(new DoubleClickListener());
		//绑定F12按键
		bindF12Key(dataTable);
		return new JScrollPane(dataTable);
	}
	
	/**
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F12 fire while focus is in the table or a child
	 * such as a cell editor; it reaches editSql through the "hov" action key.
	 */
	void bindF12Key(JComponent ctrl){
		ctrl.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) .put(KeyStroke.getKeyStroke(
				KeyEvent.VK_F12,0,false), "hov");
		ctrl.getActionMap().put("hov",new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				editSql();
			}			
		});	
	}
	

	
	Box buildToolbar(){
		Box box=new Box(BoxLayout.X_AXIS);
		
		box.add(new JButton(new AbstractAction("确认修改"){
			public void actionPerformed(ActionEvent e) {
				doConfirm();
			}
		}));	
		
		box.add(new JButton(new AbstractAction("增加数据"){
			public void actionPerformed(ActionEvent e) {
				addData();
			}
		}));	
		box.add(Box.createHorizontalStrut(200));
		box.add(new JButton(new AbstractAction("删除数据"){
			public void actionPerformed(ActionEvent e) {
				deleteData();
			}
		}));	
		
		return box;		
	}
	
	void addData(){
		//停止编辑，准备添加行
		dataTable.stopEdit();	
		int row=dataModel.getRowCount();
		dataModel.appendRow();
		// The id comes from a database sequence and is null if the query fails. The new row then
		// opens for editing in column 0.
		String dataId=nextDataId();
		
		//直接去设置表格数据
		dataModel.setItemValue(row,"dataid",dataId);
		
		//刷新表格
		dataTable.tableChanged(new TableModelEvent(dataModel));
		//同一行对应第1列数据编辑
		dataTable.editCellAt(row, 0);
	}
	

	

	
	String nextDataId(){
		String cmd="select np_qf_data_seq.nextval from dual";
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
		dataTable.stopEdit();	
			
		//从表格拷贝到list中
		for (int i=0;i<dataModel.getRowCount();i++){
			String dataId=dataModel.getItemValue(i,"dataid");
			String dataItemName=dataModel.getItemValue(i,"dataitemname");
			String sql=dataModel.getItemValue(i,"sql");
		
			//查找元素是否重复（即是否有用户修改）
			boolean existed=false;
			// Matches by dataid, restores an entry from status 3 to 0, and stops at the first
			// match.
			for (Qfdata data:qf.getDatas()){
				if (data.getDataid().equals(dataId)){
					existed=true;
					//若原先为delete状态，恢复
					if (data.getDbstatus()==3)
						data.setDbstatus(0);
					
					data.setDataitemname(dataItemName);
					data.setSql(sql);
					break;
				}
			}
			
			//明确为未检查到重复则增加
			if (!existed){
				Qfdata newData=new Qfdata();
				newData.setDataid(dataId);
				// New items take pid and opid from the owning qf.
				newData.setPid(qf.getPid());
				newData.setOpid(qf.getOpid());
				newData.setDataitemname(dataItemName);
				newData.setSql(sql);
				qf.addData(newData);
				setupif.addData(qf,newData);
			}
		}
		// Notified once after all rows are merged.
		setupif.dataUpdated(qf);
		return super.doConfirm();
	}
	
	//选中删除数据
	void deleteData(){
		//取得选中的数据
		dataTable.stopEdit();	
			
		int[] idxs=dataTable.getSelectedRows();
		if (idxs==null || idxs.length==0)
			return;
		
		if (!YesnoDialog.yesno("删除","确定要删除选中的自定义数据吗？"))
			return;
		
		for (int i=0;i<idxs.length;i++){
			int row=idxs[i];
			String dataId = dataModel.getItemValue(row,"Dataid");
			
			//查询到并从list删除
			boolean found=false;
			// Status 1 marks a locally created item, which is dropped from the list; others are
			// marked 3 for buildTable to skip. The break right after removal keeps the loop from
			// touching shifted indexes.
			for (int x=0;x<qf.getDatas().size();x++){
				Qfdata x_data= qf.getDatas().elementAt(x);
				if (x_data.getDataid().equals(dataId)){
					found=true;
					if (x_data.getDbstatus()==1){//本地新增数据
						qf.getDatas().remove(x_data);
					}else{
						x_data.setDbstatus(3);
					}
					break;
				}
			}
			
			//删除表格记录
			dataModel.setdbStatus(row, 3);
			// Rows are flagged here and removed together by clearDeleted, so the selected indexes
			// stay valid during the loop.
			dataModel.getRecordThunk(row).setDbdeleted(1);
		}
		
		dataModel.clearDeleted();
		
		//刷新表格
		dataTable.tableChanged(new TableModelEvent(dataModel));	
		dataTable.getSelectionModel().clearSelection();
	}
	
	class DoubleClickListener extends MouseAdapter{
	     @Override
	     public void mouseClicked(MouseEvent e) {
             // Any click count above one, not just exactly two, opens the editor.
             if(e.getClickCount()>1){ 
            	 editSql();
             }		     
	      }
	}
	

	/**
	 * Works on the table's current row and returns when there is none. The dialog gets setupif's
	 * data item definitions and the current sql. The cell is replaced only when the dialog reports
	 * OK, then the table is refreshed.
	 */
	void editSql(){
		int row=dataTable.getRow();
		if (row<0)
			return;
		String exprValue=dataModel.getItemValue(row,"sql");
		EditexprDlg dlg=new EditexprDlg(null,setupif.getDataitemdefdm(),exprValue);
		dlg.pack();
		dlg.setVisible(true);
		if (dlg.isOk()){
			exprValue=dlg.getExpr();
			dataModel.setItemValue(row,"sql",exprValue);
		}
		dataTable.tableChanged(new TableModelEvent(dataModel));
	}
}
