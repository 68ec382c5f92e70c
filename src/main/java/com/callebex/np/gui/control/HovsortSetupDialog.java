/*
 * Modal dialog that edits a sort expression of column and direction pairs. The left list offers
 * the source model's display columns except the row-number one. The right editable table holds the
 * chosen columns with an ascending checkbox. The table always ends in one blank row:
 * double-clicking a left item fills that row and appends a fresh blank. Double-clicking any other
 * right row removes it. After the dialog closes, callers read getOk and then getExpr, which
 * rebuilds the expression from every row except the trailing blank.
 */
package com.callebex.np.gui.control;

import com.callebex.np.demo.ste.Pub_goods_ste;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;

/**
 * 该对话框有两个列表，左边列表列出体系中所有可选的排序列
 * 右边列表列出体系中已经选择过的排序列，再列表中显示
 * 列名，中文名和顺序选择
 * 双击右边一行时把改行移除列表
 * 双击左边一行时把该行移入右边列表
 */

public class HovsortSetupDialog  extends CDialog {
	DBTableModel sourceModel;
	/**
	 * For example "goodsid:asc:goodsname:desc".
	 */
	String sortExpr;//列名：排序方法[:列名：排序方法....]--:分隔
	CEditableTable sortTable=null;
	DBTableModel sortModel=null;
	ColumnItem[] columnItems=null;
	JList columnList;

	public HovsortSetupDialog(Frame f, DBTableModel model,String sortexpr) {
		super(f,"设置排序方法",true);
		sourceModel = model;
		this.sortExpr=sortexpr;
		initDialog();
		setHotkey();
		localCenter();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	protected void initDialog(){
		Container pane=this.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(new JLabel("双击列名加减列"),"North");
		pane.add(createbottomPanel(),"South");
		pane.add(buildListPanel(),"Center");
	}

	JPanel buildListPanel(){
		JPanel listPanel=new JPanel();
		listPanel.setLayout(new BorderLayout());
		ArrayList list=new ArrayList();
		Enumeration enu=sourceModel.getDisplaycolumninfos().elements();
		while(enu.hasMoreElements()){
			DBColumnDisplayInfo cdi=(DBColumnDisplayInfo)enu.nextElement();
			// Row-number columns cannot be sorted on, so they are not offered.
			if(cdi.getColtype().equals("行号")){
				continue;
			}
			list.add(new ColumnItem(cdi.getColname(),cdi.getTitle()));
		}
		//转换为数组
		columnItems=new ColumnItem[list.size()];
		list.toArray(columnItems);
		columnList=new JList(columnItems);
		columnList.addMouseListener(new AddColumnListener());
		listPanel.add(new JScrollPane(columnList),"West");
		// sortTable must exist before its listener is attached, and columnItems must be filled
		// before fillSortTable looks up titles.
		buildSortTable();
		sortTable.addMouseListener(new RemoveColumnListener());
		fillSortTable();
		listPanel.add(new JScrollPane(sortTable),"East");
		return listPanel;
	}

	void buildSortTable(){
    //增加三列
		Vector v=new Vector();
		DBColumnDisplayInfo ccnname=new DBColumnDisplayInfo("cnname","varchar","中文列名");
		ccnname.setReadonly(true);
		v.add(ccnname);
		DBColumnDisplayInfo ccolname=new DBColumnDisplayInfo("colname","varchar","列名");
		ccolname.setReadonly(true);
		v.add(ccolname);
		// Holds "1" for ascending and "0" for descending, edited as a checkbox.
		DBColumnDisplayInfo casc=new DBColumnDisplayInfo("asc","number","升序");
		casc.setEditcomptype("checkbox");
		casc.setReadonly(false);
		v.add(casc);

		sortModel=new DBTableModel(v);
		sortTable=new CEditableTable(sortModel);
	}

	void fillSortTable(){
		String[] sl=sortExpr.split(":");
		// An odd token count discards the whole expression; an empty string splits into one empty
		// token, so it too leaves just the blank row.
		if(sl.length%2==0){
			for(int i=0;sl!=null&&i<sl.length;i++){
				sortModel.appendRow();
				int row=sortModel.getRowCount()-1;
				String colname=sl[i];
				sortModel.setItemValue(row,"colname",colname);
				// A column with no matching list item keeps an empty Chinese name.
				for(int j=0;columnItems!=null&&j<columnItems.length;j++){
					if(columnItems[j].colName.equals(colname)){
						sortModel.setItemValue(row,"cnname",columnItems[j].title);
						break;
					}
				}
				// Advances to the direction token; together with the loop's i++ this consumes one
				// pair per row, so "goodsid:asc:goodsname:desc" gives rows (goodsid, 1) and
				// (goodsname, 0).
				i++;
				String asc=sl[i];
        if(asc.equals("asc")){
          sortModel.setItemValue(row,"asc","1");
        }else{
          sortModel.setItemValue(row,"asc","0");
        }
			}
		}
		//末尾留一空行用于追加
    sortModel.appendRow();
		sortTable.tableChanged(new TableModelEvent(sortModel));
	}


	protected JPanel createbottomPanel() {
		JPanel btnPanel = new JPanel();
		CButton ok = new CButton("确定");
		btnPanel.add(ok);
		ok.setActionCommand("ok");
		ok.addActionListener(this);

		CButton cancel = new CButton("取消");
		btnPanel.add(cancel);
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		return btnPanel;
	}

	protected void setHotkey() {
		// Enter and Escape work whenever any control inside the content pane has focus.
		JComponent jc=(JComponent)this.getContentPane();
		InputMap im=jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"ok");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"cancel");
		jc.getActionMap().put("ok",new SortKeyAction("ok"));
		jc.getActionMap().put("cancel",new SortKeyAction("cancel"));
	}

	class SortKeyAction extends AbstractAction{
		SortKeyAction(String arg){
			super(arg);
			// Sets the command so actionPerformed sees "ok" or "cancel" rather than relying on the
			// action's name.
			this.putValue(ACTION_COMMAND_KEY,arg);
		}

		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("ok")){
				onOk();
			}else if(e.getActionCommand().equals("cancel")){
				onCancel();
			}
		}
	}


	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("ok")){
			onOk();
		}else if(e.getActionCommand().equals("cancel")){
			onCancel();
		}
	}

	boolean ok=false;//取消时为false，确定时为true；

	protected void onOk() {
		//结束单元格编辑 否则无法更新数据
		TableCellEditor tce=sortTable.getCellEditor();
		// Commits a pending checkbox edit so getExpr reads the final value.
		if(tce!=null)tce.stopCellEditing();
		ok=true;
		this.dispose();
	}

	protected void onCancel() {
		ok=false;
		this.dispose();
	}

	public boolean getOk(){
		return ok;
	}
	///////
	public String getExpr(){
		StringBuffer sbuf=new StringBuffer();
    // Stops before the last row, the blank append row; rows goodsid(1), goodsname(0) and the blank
    // yield "goodsid:asc:goodsname:desc".
    for(int row=0;row<sortModel.getRowCount()-1;row++){
      String colname=sortModel.getItemValue(row,"colname");
      String alias=sortModel.getItemValue(row,"asc");
        if(row>0){
        sbuf.append(":");
      }
      sbuf.append(colname);
      sbuf.append(":");
      sbuf.append(alias.equals("1")?"asc":"desc");
    }
    return sbuf.toString();
	}

  class AddColumnListener  implements MouseListener    {
      public AddColumnListener(){
      }

			public void mouseClicked(MouseEvent arg0) {
				if(arg0.getClickCount()>1){
					ColumnItem ci=(ColumnItem)columnList.getSelectedValue();
          // A column already in the table is ignored, so no column appears twice.
          int okrow=sortModel.searchColumnvalue("colname",ci.colName);
          if(okrow>=0){
            return;
          }
          // Fills the trailing blank row, then appends a new blank so the invariant holds.
          int appendrow=sortModel.getRowCount()-1;
					sortModel.setItemValue(appendrow,"cnname",ci.title);
					sortModel.setItemValue(appendrow,"colname",ci.colName);
          sortModel.setItemValue(appendrow,"asc","1");
					sortTable.tableChanged(new TableModelEvent(sortModel));
					sortModel.appendRow();
				}
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
		}

    class RemoveColumnListener  implements MouseListener    {
      public RemoveColumnListener(){
      }

      public void mouseClicked(MouseEvent arg1){
        if(arg1.getClickCount()>1){
          int row=sortTable.getRow();
          // The trailing blank row cannot be removed, which keeps the append slot in place.
          if(row==sortModel.getRowCount()-1){
            return;
          }
          if( row>=0 ){
            sortModel.removeRow(row);
            sortTable.tableChanged(new TableModelEvent(sortModel));
          }
        }
      }
      public void mousePressed(MouseEvent e){
      }
      public void mouseReleased(MouseEvent e){
      }
      public void mouseEntered(MouseEvent e){
      }
      public void mouseExited(MouseEvent e){
      }
    }

	//////////////////////////////
	class ColumnItem{
		public String colName="";
		public String title="";

		public ColumnItem(String colname,String title){
			this.colName=colname;
			this.title=title;
		}
		public String toString(){
			// The list shows entries as title(colName).
			return title+"("+colName+")";
		}
	}

  public static void main(String[] argv){
    Pub_goods_ste ste=new Pub_goods_ste(null);
    ste.getRootpanel();
    HovsortSetupDialog dlg=new HovsortSetupDialog(null,ste.getDBtableModel(),"goodsid:asc:goodsname:desc");
    dlg.pack();
    dlg.setVisible(true);
    System.out.println(dlg.getOk());
    if(dlg.getOk()){
      System.out.println(dlg.getExpr());
    }
  }//main
}
