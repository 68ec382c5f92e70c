/*
 * Shows the given column infos as a read-only table with a line-number column, a title column and
 * a colname column, and lets the user reorder the rows by drag and drop. getColumns then reports
 * the column names, comma-joined, in the current row order. The drag carries the source row index
 * as text. importData removes that row and reinserts its record at the drop position, then
 * refreshes the table.
 */
package com.callebex.np.gui.panedesign;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

/**
 * 设置字段排列顺序的dialog
 */
public class SettaborderDlg extends CDialogOkcancel {
	/**
	 * This must be non-null before initContent runs, because the loop there iterates it directly.
	 */
	Vector<DBColumnDisplayInfo> columnInfos = null;

	public SettaborderDlg(JDialog owner, String title, Vector<DBColumnDisplayInfo> colinfos){
		super(owner, title, true);
		this.columnInfos = colinfos;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The order matters: initContent reads columnInfos and builds parameterDisp, and
		// initDragAndDrop configures that same table, so it must come after.
		initContent();
		setPreferredSize(new Dimension(400, 600));
		localCenter();
		initDragAndDrop();
	}

	void initContent(){
		Container cont = this.getContentPane();
		cont.setLayout(new BorderLayout());
		// The line-number entry goes first so that it becomes column 0, which receives the line
		// renderer below.
		Vector pmetas = new Vector();
		//行号！
		pmetas.add(new CLinenoDisplayinfo());
		//标题
		DBColumnDisplayInfo pmeta = new DBColumnDisplayInfo("title", "varchar", "列");
		pmeta.setTablecolumnwidth(200);
		pmetas.add(pmeta);
		//字段名
		pmeta = new DBColumnDisplayInfo("colname", "varchar", "列名");
		pmeta.setTablecolumnwidth(200);
		pmetas.add(pmeta);
		tableModel = new DBTableModel(pmetas);
		for(DBColumnDisplayInfo colinfo: this.columnInfos){
			// The count taken before appendRow is the index of the new row when appendRow adds it
			// last, so the setItemValue calls fill the row just added.
			int rowid = tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(rowid, "colname", colinfo.getColname());
			tableModel.setItemValue(rowid, "title", colinfo.getTitle());
			tableModel.setdbStatus(rowid, 0);
		}//endof for
		Sumdbmodel summodel = new Sumdbmodel(tableModel);
		//行号显示模式(sumdbbmodel是借用)
		parameterDisp = new CEditableTable(summodel);
		parameterDisp.setReadonly(true);
		//设置渲染器
		CTableLinenoRender lineRender = new CTableLinenoRender(summodel);
		parameterDisp.getColumnModel().getColumn(0).setCellRenderer(lineRender);
		cont.add(new JScrollPane(parameterDisp), BorderLayout.CENTER);
		cont.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	void initDragAndDrop(){
		parameterDisp.setDragEnabled(true);
		parameterDisp.setDropMode(DropMode.INSERT);
		parameterDisp.setTransferHandler(new TabOrderTransferHandler());
	}

	class TabOrderTransferHandler extends TransferHandler{
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			// Any drop is accepted whatever its flavors; a payload that does not parse is rejected
			// later in importData.
			return true;
		}

		protected Transferable createTransferable(JComponent c) {
			// The source row index becomes the transferred string, for example "2". With no valid
			// row, the default transferable is used instead.
			int fromRow = parameterDisp.getRow();
			if (fromRow >= 0){
				return new StringSelection(fromRow + "");
			}else
				return super.createTransferable(c);
		}

		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		public boolean importData(TransferSupport support) {
			Point droppoint = support.getDropLocation().getDropPoint();
			int toRow = parameterDisp.rowAtPoint(droppoint);
			// A drop below the last row sets toRow to the row count, so the record is appended at
			// the end.
			if (toRow < 0)
				toRow = tableModel.getRowCount();
			try {
				String from = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				if (from == null || from.length() == 0)
					return true;
				int fromRow = -1;
				try{
					fromRow = Integer.parseInt(from);
				}catch (Exception e){
				}
				if (fromRow < 0)
					return false;
				if (fromRow == toRow)
					return true;
				//移动行到放下的位置
				RecordTrunk recordThunk = tableModel.getRecordThunk(fromRow);
				// After the removal, later rows shift up by one. Example: moving row 1 to a drop
				// at row 4 inserts at index 3, just before the record that was at 4. Moving row 4
				// to row 1 inserts at 1 unchanged.
				tableModel.removeRow(fromRow);
				if (fromRow < toRow)
					tableModel.getDataVector().insertElementAt(recordThunk, toRow - 1);
				else
					tableModel.getDataVector().insertElementAt(recordThunk, toRow);
				// The data vector was edited directly, so the table is told to re-read the model.
				parameterDisp.tableChanged(new TableModelEvent(tableModel));
				if (fromRow < toRow)
					parameterDisp.changeSelection(toRow - 1, 0, false, false);
				else
					parameterDisp.changeSelection(toRow, 0, false, false);
			}catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 列信息表格
	 */
	private DBTableModel tableModel;
	/**
	 * 列显示表
	 */
	private CEditableTable parameterDisp;

	/**
	 * 获取列名排序顺序
	 */
	public String getColumns(){
		// Example: rows with colnames a, b, c give "a,b,c". An empty table gives "".
		StringBuffer colsbuf = new StringBuffer();
		for(int i=0;i<tableModel.getRowCount();++i){
			String colname = tableModel.getItemValue(i, "colname");
			if (colsbuf.length() > 0)
				colsbuf.append(",");
			colsbuf.append(colname);
		}//endof for
		return colsbuf.toString();
	}
}
