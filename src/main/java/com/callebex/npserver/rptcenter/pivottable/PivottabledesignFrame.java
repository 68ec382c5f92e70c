/*
 * Provides a design window for one pivot-table style. A list of unused source columns sits on top,
 * the current data columns sit below it, and the live pivot table fills the centre. A toolbar
 * saves, copies, renames, deletes, authorises, prints and configures the style. Dragging rows
 * between the two lists moves columns in or out of the shared Pivottablemodel taken from the
 * style's thumbnail pane, and both lists are rebuilt from that model on each property change it
 * reports. For function styles, setDesigntype must supply the target op id and detail flag before
 * server-side deletion or authorisation can find the style.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.google.gson.Gson;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.classset.PivottableSetClasscolDialog;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolVector;
import com.callebex.npserver.rptcenter.pivottable.model.PivottableEvent;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.pivottable.model.ProfitrateWrap;
import com.callebex.npserver.rptcenter.setup.ColorexprsetupDlg;
import com.callebex.npserver.rptcenter.setup.ListcalloplinkDlg;
import com.callebex.npserver.rptcenter.setup.ListcallrptlinkDlg;
import com.callebex.npserver.rptcenter.setup.OpstyleauthDlg;
import com.callebex.npserver.rptcenter.setup.OpstyleauthInfo;
import com.callebex.npserver.rptcenter.setup.RptcentdesignIF;
import com.callebex.npserver.rptcenter.setup.RptstyleauthDlg;
import com.callebex.npserver.rptcenter.setup.RptstylethumbPane;
import com.callebex.npserver.rptcenter.setup.RptstylethumblistPane;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * 数据透视表设计窗口
 *
 */
public class PivottabledesignFrame extends COpframe implements
        PropertyChangeListener {

	int designtype = 0;	//0-报表样式 1-功能样式

	/**
	 * The pivot table component shown in the centre, built over the creator taken from the style's
	 * thumbnail pane; drops back onto the available list also remove its column heads directly.
	 */
	Pivottable pivottable = null;
	/**
	 * Source of the shared Pivottablemodel; every edit in this frame reaches the model through it,
	 * so freeMemory must detach the listener before clearing it.
	 */
	PivottableCreator creator = null;

	/**
	 * Backing model of the lower list; refreshSelected fills it in the same order as the model's
	 * data columns, so a row index here is used as an index into datacols when a drop reorders
	 * columns.
	 */
	private DBTableModel selectedModel;
	private SelectedTable selectedTable;
	/**
	 * Backing model of the upper list, holding the source columns not yet placed in the row area,
	 * the column area or the data columns.
	 */
	private DBTableModel availableModel;
	private CEditableTable availableTable;

	RptcentdesignIF designIf = null;
	/**
	 * Flavor under which dragged column groups travel; both the transferable and the import
	 * handler use this one instance.
	 */
	DataFlavor columnFlavor = new DataFlavor(PivotcolVector.class,
			"PivotcolVector");

	private CPlainTextField nameField;

	/**
	 * Thumbnail pane of the style being edited; it supplies the creator and the style name first
	 * shown in the name field.
	 */
	private RptstylethumbPane thumbPane = null;
	String stylename;

	/**
	 * List pane owning all styles of this report; used for existence checks, copy, rename and
	 * delete.
	 */
	RptstylethumblistPane thumbListPane;

	RptcentWrap rptcent;

	/**
	 * Function id and detail flag, read only when designtype is 1; they stay null until
	 * setDesigntype is called.
	 */
	String targetOpid = null;
	String targetDtlflag = null;


	/**
	 * The steps run in a fixed order. The creator must come from the thumbnail pane before the
	 * pivot table is built. initLayout must run before nameField and the two tables are touched.
	 * initTransfer needs both tables to exist. The property listener registered here is removed
	 * again in freeMemory.
	 */
	public PivottabledesignFrame(RptcentWrap rptcent,
			RptstylethumblistPane listpane, String stylename,
			RptcentdesignIF saveif) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.rptcent = rptcent;
		this.thumbListPane = listpane;
		this.stylename = stylename;
		thumbPane = listpane.getStylethumbpane(stylename);
		creator = thumbPane.getPivotcreator();
		pivottable = new Pivottable(creator);

		designIf = saveif;

		creator.getPivotmodel().addProplistener(this);

		initLayout();
		installHotkey();

		nameField.setText(thumbPane.getRptstyle().stylename);

		refreshAvailable();
		refreshSelected();
		initTransfer();

	}

	
	/**
	 * Toolbar across the top, the two column lists at the left, and the pivot table filling the
	 * rest.
	 */
	void initLayout(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		contentPane.add(createToolBar(),BorderLayout.NORTH);
		contentPane.add(createSplitPane(),BorderLayout.WEST);
		contentPane.add(pivottable,BorderLayout.CENTER);
	}
	
    /**
     * In a vertical split the "left" component goes on top, so the available list sits above the
     * selected data-column list, with the divider starting 500 pixels down.
     */
    private JSplitPane createSplitPane() {
        JSplitPane result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        result.setLeftComponent(createAvailablePane());
        result.setRightComponent(createSelectedPane());
        result.setDividerLocation(500);
        return result;
    }	
	
    /**
     * Rows carry each data column's title, name and type. These columns are read-only while the
     * table itself is not, and multiple-interval selection lets several data columns be dragged at
     * once.
     */
    private Component createSelectedPane() {
        Vector columninfos = new Vector();// 放置选择表格模型的各个字段信息

        DBColumnDisplayInfo displayInfo = new DBColumnDisplayInfo("title",
                "varchar", "合计列名");
        displayInfo.setTablecolumnwidth(200);
        displayInfo.setReadonly(true);
        columninfos.add(displayInfo);

        displayInfo = new DBColumnDisplayInfo("colname", "varchar",
                "合计列名");
        displayInfo.setReadonly(true);
        columninfos.add(displayInfo);

        displayInfo = new DBColumnDisplayInfo("coltype", "varchar",
                "列类型");
        displayInfo.setReadonly(true);
        columninfos.add(displayInfo);

        selectedModel = new DBTableModel(columninfos);
        Sumdbmodel sumdbmodel = new Sumdbmodel(selectedModel);

        selectedTable = new SelectedTable(sumdbmodel);
        selectedTable.setReadonly(false);
        selectedTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scrollPane = new JScrollPane(selectedTable);
        return scrollPane;
    }	
	
    /**
     * Same three fields as the selected list, but the whole table is read-only because its rows
     * only serve as drag sources.
     */
    private Component createAvailablePane() {
        Vector columninfos = new Vector();
        DBColumnDisplayInfo displayInfo = new DBColumnDisplayInfo("title",
                "varchar", "数据列名");
        displayInfo.setTablecolumnwidth(200);
        columninfos.add(displayInfo);

        displayInfo = new DBColumnDisplayInfo("colname", "varchar", "数据列名");
        columninfos.add(displayInfo);
        displayInfo = new DBColumnDisplayInfo("coltype", "varchar", "列类型");
        columninfos.add(displayInfo);
        availableModel = new DBTableModel(columninfos);
        Sumdbmodel sumdbmodel = new Sumdbmodel(availableModel);
        availableTable = new CEditableTable(sumdbmodel);
        availableTable.setReadonly(true);
        availableTable.getSelectionModel().setSelectionMode(
        		ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane scrollPane = new JScrollPane(availableTable);
        return scrollPane;
    }
	
	
	/**
	 * The save split button's main action is the same save that F9 triggers, and its menu holds
	 * save-as, rename and delete.
	 */
	JPanel createToolBar(){
		JPanel toolpane = new JPanel();
		toolpane.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		toolpane.add(new JLabel("样式名称"));
		nameField = new CPlainTextField();
		nameField.setEditable(false);
		toolpane.add(nameField);
		nameField.setPreferredSize(new Dimension(150, 27));

		toolpane.add(Box.createHorizontalStrut(30));

		JideSplitButton saveStyle=new JideSplitButton(new AbstractAction("保存样式 F9")
		{
			public void actionPerformed(ActionEvent e)
			{
				saveStyle();
			}
		});
		
		toolpane.add(saveStyle);
		
		saveStyle.add(new AbstractAction("样式另存为") {
			public void actionPerformed(ActionEvent e) {
				saveAs();
			}
		});
		
		saveStyle.add(new AbstractAction("样式改名") {
			public void actionPerformed(ActionEvent e) {
				renameStylename();
			}
		});	
		
		saveStyle.add(new AbstractAction("删除样式") {
			public void actionPerformed(ActionEvent e) {

				// For a function style, deletion first needs the delete flag from the current
				// user's authorisation for this op, style and detail flag; report styles skip that
				// check.
				if (designtype == 0) {
				} else if (designtype == 1) {
					Userruninfo userinfo = ClientUserManager.getCurrentUser();

					OpstyleauthInfo authinfo = OpstyleauthInfo.getAuth(
							targetOpid, stylename, targetDtlflag, userinfo
									.getUserid(), userinfo.getRoleid());
					if (!authinfo.isDelflag()) {
						errorMessage("错误", "无权删除样式");
						return;
					}

				}


				if (!YesnoDialog.yesno("警告", "确定删除样式" + stylename + "?"))
					return;

				// Server deletion of a function style runs before the local removal, so a server
				// failure leaves the style list untouched and the window open.
				if (designtype == 1) {
					try {
						delOpstyle();
					} catch (Exception err) {
						errorMessage("error", err.getMessage());
						return;
					}
				}

				// Removes the style from the report's data model through the list pane, then
				// closes this window, since the style it edits is gone.
				thumbListPane.delStyle(rptcent.rptdatamodel, stylename);
				closeWindow();
			}
		});			
		
		toolpane.add(Box.createHorizontalStrut(30));		

		toolpane.add(new JButton(new AbstractAction("样式授权") {
			public void actionPerformed(ActionEvent e) {
				setStyleauth();
			}
		}));		

		toolpane.add(Box.createHorizontalStrut(30));
		toolpane.add(new JButton(new AbstractAction("设置列显示") {
			public void actionPerformed(ActionEvent e) {
				setColumnDisplay();
			}
		}));
		
		toolpane.add(new JButton(new AbstractAction("设置分类列显示") {
			public void actionPerformed(ActionEvent e) {
				setClassColDisplay();
			}
		}));

		toolpane.add(Box.createHorizontalStrut(30));

		toolpane.add(new JButton(new AbstractAction("打印") {
			public void actionPerformed(ActionEvent e) {
				print();
			}
		}));

		toolpane.add(new JButton(new AbstractAction("数据项颜色") {
			public void actionPerformed(ActionEvent e) {
				setDataColor();
			}
		}));
		
		toolpane.add(Box.createHorizontalStrut(30));
		
		// The main button edits links to called functions; its menu item edits links to related
		// reports.
		JideSplitButton linkbutton = new JideSplitButton(new AbstractAction("设置调用功能链接") {
			public void actionPerformed(ActionEvent e) {
				setCallOpLinks();
			}
		});
		toolpane.add(linkbutton);
		
		linkbutton.add(new AbstractAction("设置关联报表链接") {
			public void actionPerformed(ActionEvent e) {
				setCallRptLinks();
				
			}
		});
		
		return toolpane;
	}

	
	/**
	 * Asks the server to delete the function style identified by op id, detail flag and style
	 * name. Any response whose command text does not begin with "+OK" is rethrown as an Exception
	 * carrying that text, which the delete action shows as an error.
	 */
	protected void delOpstyle() throws Exception{
		ClientRequest req = new ClientRequest("rptcentop:删除样式");
		ParamCommand cmd = new ParamCommand();
		req.addCommand(cmd);
		cmd.addParam("opid", targetOpid);
		cmd.addParam("dtlflag", targetDtlflag);
		cmd.addParam("stylename", stylename);

		ServerResponse resp = SendHelper.sendRequest(req);
		if (!resp.getCommand().startsWith("+OK")){
			throw new Exception(resp.getCommand());
		}
	}
	
	
	/**
	 * One handler serves both tables, so the same code decides the direction by comparing the
	 * source or target component with each table.
	 */
	void initTransfer(){
		PivotTransferHandler ph = new PivotTransferHandler();
		availableTable.setDragEnabled(true);
		availableTable.setTransferHandler(ph);
		selectedTable.setDragEnabled(true);
		selectedTable.setTransferHandler(ph);
	}

	/**
	 * Moves column groups between the two lists. Dropping on the available list takes columns out
	 * of whichever pivot area holds them, and dropping on the selected list adds or reorders data
	 * columns.
	 */
	class PivotTransferHandler extends TransferHandler {

		public boolean importData(TransferSupport support) {
			Object obj = null;

			// A failure reading the transfer data prints the trace and ends the import with false.
			try {
				obj = support
						.getTransferable().getTransferData(columnFlavor);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			if (obj == null)
				return false;
			if (!(obj instanceof PivotcolVector)) {
				return false;
			}
			PivotcolVector colvector = (PivotcolVector) obj;

			Pivottablemodel model = creator.getPivotmodel();

			int index = -1;
			Component dest = support.getComponent();
			// Each dragged column is removed from the first area found holding it, checked in the
			// order row area, column area, data columns. Its column head is also removed from the
			// pivot table, and a column found in none of them is ignored.
			if (dest == availableTable) {
				for (int i = 0; i < colvector.cols.size(); i++) {
					PivotcolumnWrap colwrap = colvector.cols.get(i);
					//检查colwrap属于哪个
					index = model.getArearowindex(colwrap);
					if (index>=0){
						model.removeArearow(index);
						pivottable.removeColumnhead(colwrap.columnname);
						continue;
					}
					index = model.getAreacolindex(colwrap);
					if (index>=0){
						model.removeAreacol(index);
						pivottable.removeColumnhead(colwrap.columnname);
						continue;
					}
					index = model.getDatacolindex(colwrap.columnname);
					if (index>=0){
						model.removeDatacol(index);
						pivottable.removeColumnhead(colwrap.columnname);
						continue;
					}
					
				}
			} else if (dest == selectedTable) {
				// The insertion row is the row under the drop point; a point outside the rows
				// gives the row count, which appends. index advances after each insert, so several
				// new columns keep their dragged order: X and Y dropped on row 1 become rows 1 and
				// 2.
				Point p = support.getDropLocation().getDropPoint();
				index = selectedTable.rowAtPoint(p);
				if (index < 0 || index >= selectedModel.getRowCount())
					index = selectedModel.getRowCount();
				for (int i = 0; i < colvector.cols.size(); i++) {
					PivotcolumnWrap colwrap = colvector.cols.get(i);
					//检查colwrap是否已是数据列
					int colindex = model.getDatacolindex(colwrap.columnname);
					if (colindex>=0){
						int ri = selectedTable.rowAtPoint(p);
						if (ri < 0)
							ri = selectedModel.getRowCount();
						if (ri >= selectedModel.getRowCount())
							ri = selectedModel.getRowCount();
						if (colindex==ri){
							return false;
						}
						if (colindex<ri){
							PivotcolumnWrap _colwrap = model.datacols.remove(colindex);
							model.insertDatacol(_colwrap, ri-1);
						}else{
							PivotcolumnWrap _colwrap = model.datacols.remove(colindex);
							model.insertDatacol(_colwrap, ri);
						}
						continue;
					}
					// Only columns of type "number" become new data columns; other types dropped
					// here are skipped, and the method still returns true.
					if (colwrap.coltype.equals("number")){
						model.insertDatacol(colwrap, index++);
					}
				}
				return true;
			}
			return false;
		}

		public boolean canImport(TransferSupport support) {
			return true;
		}

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		/**
		 * Packs the selected rows of the source table into a PivotcolVector of fresh
		 * PivotcolumnWrap objects carrying only name, type and title. For any other component it
		 * returns null, so no drag starts.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			Pivottablemodel model = creator.getPivotmodel();
			if (c == availableTable) {
				int sr[] = availableTable.getSelectedRows();
				PivotcolVector vector = new PivotcolVector();
				for (int i = 0; i < sr.length; i++) {
					int rp = sr[i];
					PivotcolumnWrap _conwrap = new PivotcolumnWrap();
					_conwrap.columnname = availableModel.getItemValue(rp,
							"colname");
					_conwrap.coltype = availableModel.getItemValue(rp,
							"coltype");
					_conwrap.title = availableModel.getItemValue(rp,
							"title");
					vector.cols.add(_conwrap);
				}
				return new PivotcolTransferable(vector);
			} else if (c == selectedTable) {
				int sr[] = selectedTable.getSelectedRows();
				PivotcolVector vector = new PivotcolVector();
				for (int i = 0; i < sr.length; i++) {
					int rp = sr[i];
					PivotcolumnWrap _conwrap = new PivotcolumnWrap();
					_conwrap.columnname = selectedModel.getItemValue(
							rp, "colname");
					_conwrap.coltype = selectedModel.getItemValue(rp,
							"coltype");
					_conwrap.title = selectedModel.getItemValue(rp,
							"title");
					vector.cols.add(_conwrap);
				}
				return new PivotcolTransferable(vector);
			}

			return null;
		}

		
		/**
		 * Wraps the dragged vector under the single columnFlavor; getTransferData hands back the
		 * same vector object whatever flavor is asked for.
		 */
		class PivotcolTransferable implements Transferable {
			PivotcolVector vector;

			public PivotcolTransferable(PivotcolVector vector) {
				this.vector = vector;
			}

			public DataFlavor[] getTransferDataFlavors() {
				DataFlavor flavor[] = new DataFlavor[1];
				flavor[0] = columnFlavor;
				return flavor;
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return true;
			}

			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				return vector;
			}

		}
		
	}
	
	
	/**
	 * Rebuilds the available list from the display columns of the model's original data. It skips
	 * the "行号" column and any column already used in the row area, the column area or the data
	 * columns, and with no original data the list stays empty. The closing table event makes the
	 * table redraw its rows.
	 */
	void refreshAvailable(){
		availableModel.clearAll();

		Pivottablemodel model = creator.getPivotmodel();
		
		DBTableModel tb = model.getOrgdm();
		if (tb==null)
			return;
		
		Iterator liter = tb.getDisplaycolumninfos().iterator();
		while (liter.hasNext()) {
			DBColumnDisplayInfo cinfo = (DBColumnDisplayInfo) liter.next();
			String colname  = cinfo.getColname();
			if(colname.equals("行号"))
				continue;
			
			if(model.getArearowindex(colname)>=0
					||model.getAreacolindex(colname)>=0
					||model.getDatacolindex(colname)>=0)
				continue;

			int fi  = availableModel.getRowCount();
			availableModel.appendRow();
			availableModel.setItemValue(fi, "colname", cinfo.getColname());
			availableModel.setItemValue(fi, "title", cinfo.getTitle());
			availableModel.setItemValue(fi, "coltype", cinfo.getColtype());
		}

		availableTable.tableChanged(new TableModelEvent(availableModel));

	}

	/**
	 * Rebuilds the selected list from the model's data columns in their order, keeping row indices
	 * aligned with datacols for the drop handler.
	 */
	void refreshSelected(){
		selectedModel.clearAll();
		
		Pivottablemodel model = creator.getPivotmodel();
		Iterator liter = model.datacols.iterator();
		while (liter.hasNext()) {
			PivotcolumnWrap cpw = (PivotcolumnWrap) liter.next();
			int fi = selectedModel.getRowCount();
			selectedModel.appendRow();
			selectedModel.setItemValue(fi, "colname", cpw.columnname);
			selectedModel.setItemValue(fi, "title", cpw.title);
			selectedModel.setItemValue(fi, "coltype", cpw.coltype);
		}
		
		selectedTable.tableChanged(new TableModelEvent(selectedModel));
	}
	
	
	/**
	 * Any property change reported by the pivot model rebuilds both lists, so they follow edits
	 * made by drops and dialogs alike.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		refreshAvailable();
		refreshSelected();
	}

	
	
	/**
	 * Saving is delegated to the design interface given at construction; with none, nothing
	 * happens.
	 */
	void saveStyle() {
		if (designIf != null)
			designIf.saveStyle(stylename);
	}	
	
	/**
	 * Suggests the current name with "1" appended, so "Sales" becomes "Sales1". Cancel or blank
	 * input stops, and an existing name is rejected. Otherwise the style is copied in the report's
	 * data model and a new design frame opens on the copy while this window stays open; the
	 * function-style settings are passed on so the new frame edits the same target.
	 */
	private void saveAs() {
		String newstylename = JOptionPane.showInputDialog(this, "请输入新的样式名",stylename + "1");
		if (newstylename == null || newstylename.trim().length() == 0)
			return;
		
		newstylename = newstylename.trim();
		if (thumbListPane.isStyleexists(newstylename)) {
			errorMessage("错误", "样式已存在" + newstylename);
			return;
		}

		this.thumbListPane.saveasStyle(rptcent.rptdatamodel, stylename,newstylename);				
		
		RptstylethumbPane newthumb = thumbListPane.getStylethumbpane(newstylename);
		PivottabledesignFrame pivottabledesignFrame = new PivottabledesignFrame(rptcent, thumbListPane, newstylename,designIf);
		if (designtype == 1) {
			pivottabledesignFrame.setDesigntype(1, targetOpid, targetDtlflag);
		}
		new OpRunHepler().runInternalOp(newstylename + ":" + rptcent.id,newstylename, pivottabledesignFrame);
	}
	
	/**
	 * Same prompt and checks as save-as, but it renames in the list pane, opens a frame under the
	 * new name with the same design type, and then closes this one since its style name is stale.
	 */
	protected void renameStylename(){
		String newstylename = JOptionPane.showInputDialog(this, "请输入新的样式名",
				stylename + "1");
		if (newstylename == null || newstylename.trim().length() == 0)
			return;
		
		newstylename = newstylename.trim();
		if (thumbListPane.isStyleexists(newstylename)) {
			errorMessage("错误", "样式已存在" + newstylename);
			return;
		}

		thumbListPane.renameStyle(stylename,newstylename);
		PivottabledesignFrame pivottabledesignFrame = new PivottabledesignFrame(rptcent, thumbListPane, newstylename,designIf);
		if (designtype == 1) {
			pivottabledesignFrame.setDesigntype(1, targetOpid, targetDtlflag);
		}
		new OpRunHepler().runInternalOp(newstylename + ":" + rptcent.id,newstylename, pivottabledesignFrame);
		this.closeWindow();
		
		
	}
	
	/**
	 * Binding in the focused-window map lets F9 save wherever focus is inside this window.
	 */
	void installHotkey() {
		JComponent pan = (JComponent) getContentPane();
		InputMap imap = pan.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);

		pan.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(save, "save");
		pan.getActionMap().put("save", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveStyle();
			}
		});

	}
	
	@Override
	protected void uninstallHotkey() {
		super.uninstallHotkey();
		JComponent pan = (JComponent) getContentPane();
		KeyStroke save = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);
		InputMap map = pan.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		map.remove(save);
		

	}

	/**
	 * Adds nothing to CEditableTable; the drag code tells the two lists apart by instance
	 * comparison.
	 */
	class SelectedTable extends CEditableTable {

		public SelectedTable(TableModel model) {
			super(model);
		}

	}
	
	/**
	 * The listener is removed while creator is still set, since it is the only path to the shared
	 * model. References to the report, panes and design interface are then dropped, the hotkey is
	 * unbound and both list models are emptied.
	 */
	@Override
	public void freeMemory(){
		super.freeMemory();
		pivottable = null;
		if (creator != null
				&& creator.getPivotmodel() != null) {
			creator.getPivotmodel()
					.removeProplistener(this);
			creator = null;
		}
		designIf = null;
		thumbListPane = null;
		rptcent = null;
		thumbPane = null;
		uninstallHotkey();
		selectedModel.clearAll();
		availableModel.clearAll();
		
	}

	/**
	 * Report styles open the report style authorisation dialog directly; function styles first
	 * need their style id from np_op_style.
	 */
	protected void setStyleauth() {
		RptstyleWrap rptstyle = rptcent.getStyle(stylename);
		if (designtype == 0) {
			RptstyleauthDlg authdlg = new RptstyleauthDlg("报表样式授权"
					+ rptstyle.stylename, rptcent, rptstyle);
			authdlg.pack();
			authdlg.setVisible(true);
		} else if (designtype == 1) {

			// The detail flag is compared through nvl on both sides, so a null flag matches rows
			// whose dtlflag is null or '0'. Each string value passes through escapeSql before
			// being placed in quotes.
			String sql = "select styleid from np_op_style" + " where opid='"
					+ escapeSql(targetOpid) + "' and stylename='" + escapeSql(stylename) + "'"
					+ " and nvl(dtlflag,'0')=nvl("
					+ (targetDtlflag == null ? "null" : "'" + escapeSql(targetDtlflag) + "'") + ",'0')";

			RemotesqlHelper helper = new RemotesqlHelper();
			DBTableModel dm = null;
			try {
				dm = helper.doSelect(sql, 0, 1);
			} catch (Exception err) {
				errorMessage("error", err.getMessage());
				return;
			}
			// No matching row means the function style is not stored; only the first row's styleid
			// is used.
			if (dm.getRowCount() == 0) {
				errorMessage("错误", "找不到功能" + targetOpid + "样式:" + stylename);
				return;
			}
			String styleid = dm.getItemValue(0, "styleid");

			OpstyleauthDlg authdlg = new OpstyleauthDlg(targetOpid, stylename,
					styleid, rptstyle);
			authdlg.pack();
			authdlg.setVisible(true);
		}

	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so a value like it's becomes it''s inside the quoted SQL
		// literal; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public int getDesigntype() {
		return designtype;
	}

	/**
	 * Switches the frame to function-style mode (1) and records the target function. Save-as and
	 * rename call it right after construction so new frames keep the mode.
	 */
	public void setDesigntype(int designtype, String targetopid,
			String targetdtlflag) {
		this.designtype = designtype;
		this.targetOpid = targetopid;
		this.targetDtlflag = targetdtlflag;
	}
	
	   /**
	    * The dialog works on the model's call-op links; only on OK is that list assigned onto the
	    * stored style's pivot model wrap, otherwise the wrap is not reassigned.
	    */
	   void setCallOpLinks(){
			Pivottablemodel pivotmodel = creator.getPivotmodel();
			ListcalloplinkDlg listcalloplinkDlg=new ListcalloplinkDlg(this,pivotmodel,rptcent,stylename);
			listcalloplinkDlg.pack();
			listcalloplinkDlg.setVisible(true);
			if (listcalloplinkDlg.isOk())
				rptcent.getStyle(stylename).pivotmodelwrap.calloplinks= pivotmodel.calloplinks;
		}    
	   /**
	    * Same flow as setCallOpLinks, for links to related reports.
	    */
	   void setCallRptLinks(){
			Pivottablemodel pivotmodel = creator.getPivotmodel();
			ListcallrptlinkDlg listcallrptlinkDlg=new ListcallrptlinkDlg(this,pivotmodel,rptcent,stylename);
			listcallrptlinkDlg.pack();
			listcallrptlinkDlg.setVisible(true);
			if (listcallrptlinkDlg.isOk())
				rptcent.getStyle(stylename).pivotmodelwrap.callrptlinks= pivotmodel.callrptlinks;
		}
    
    /**
     * The color-expression dialog works on the shared model; repainting afterwards shows the new
     * data-item colors.
     */
    void setDataColor(){
    	ColorexprsetupDlg dlg = new ColorexprsetupDlg(creator.getPivotmodel());
    	dlg.pack();
    	dlg.setVisible(true);
    	pivottable.repaint();
    }

	/**
	 * On OK the dialog returns one table per area plus "all". Each area vector is rebuilt from its
	 * table, and a "pivottablechanged" event then notifies the model's listeners.
	 */
	private void setColumnDisplay() {
		Pivottablemodel pivotmodel = creator.getPivotmodel();
		
		PivottableSetDatacolDialog dlg = new PivottableSetDatacolDialog(this, "设置列显示界面", pivotmodel);
		
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk())
			return;

		
		DBTableModel arearowdm = dlg.getResult("arearows");
		DBTableModel areacoldm = dlg.getResult("areacols");
		DBTableModel datacoldm = dlg.getResult("datacols");
		DBTableModel alldm = dlg.getResult("all");
		
		syncColumns(pivotmodel.arearows, alldm, arearowdm);
		syncColumns(pivotmodel.areacols, alldm, areacoldm);
		syncColumns(pivotmodel.datacols, alldm, datacoldm);


		pivotmodel.firePropchanged(PivottableEvent.createEvent("pivottablechanged"));
	}

	/**
	 * The class-column dialog is only opened if at least one result column has a non-blank class
	 * relation type; otherwise the user is told to set one in the report's result column
	 * definition.
	 */
	private void setClassColDisplay() {
		Pivottablemodel pivotmodel = creator.getPivotmodel();
		List<DBColumnInfo> cols = pivotmodel.rptdatamodel.columns;
		boolean isSet = false;
		for (int i = 0; i < cols.size(); i++) {
			DBColumnInfo entry = cols.get(i);
			if (entry.getClassrelatetype() != null
					&& entry.getClassrelatetype().trim().length() > 0) {
				isSet = true;
				break;
			}
		}
		if (!isSet) {
			infoMessage("提示",
					"没有设置分类，请到报表结果列定义中去设置分类关联类型!");
			return;
		}
		PivottableSetClasscolDialog dlg = new PivottableSetClasscolDialog(this,
				"设置分类列显示", pivotmodel);
		dlg.pack();
		dlg.setVisible(true);

		if (!dlg.isOk())
			return;

		dlg.getResult();

		pivotmodel
				.firePropchanged(PivottableEvent
						.createEvent("pivottablechanged"));
	}
	

	
	/**
	 * Rebuilds targetCols in the order of dm's rows. Existing wraps are reused so their other
	 * settings survive, and new names get a wrap built from alldm's type and title. A new name
	 * whose alldm search returns null is skipped. For example, old [A,B] with rows [B,C] gives [B
	 * (same object), C (new)], and A is removed.
	 */
	private void syncColumns(Vector<PivotcolumnWrap> targetCols,DBTableModel alldm, DBTableModel dm) {
		Vector<PivotcolumnWrap> oldcols = new Vector<PivotcolumnWrap>();

		// The copy is needed because targetCols is cleared before being refilled, and the old
		// wraps must still be matched by name.
		Iterator<PivotcolumnWrap> iter = targetCols.iterator();
		while (iter.hasNext()) {
			PivotcolumnWrap pc = iter.next();
			oldcols.add(pc);
		}

		targetCols.clear();

		for (int i = 0; i < dm.getRowCount(); i++) {
			String columnname = dm.getItemValue(i, "colname");

			boolean exists = false;
			iter = oldcols.iterator();
			while (iter.hasNext()) {
				PivotcolumnWrap pc = iter.next();
				if (columnname.equals(pc.columnname)) {
					exists = true;
					targetCols.add(pc);
					// 排序设置已调整
					if (dm.getColumnindex("sortcolname") >= 0) {
						pc.sortcolname = dm.getItemValue(i, "sortcolname");
						pc.sortmethod = dm.getItemValue(i, "sortmethod");

					}
					setExtendprop(dm, i, pc);

					break;
				}
			}
			if (!exists) {
				int search[] = alldm.searchByindex(new String[] { columnname });
				if (search == null)
					continue;
				PivotcolumnWrap newpc = new PivotcolumnWrap();
				newpc.columnname = columnname;
				newpc.coltype = alldm.getItemValue(search[0], "coltype");
				newpc.title = alldm.getItemValue(search[0], "title");

				if (dm.getColumnindex("sortcolname") >= 0) {
					newpc.sortcolname = dm.getItemValue(i, "sortcolname");
					newpc.sortmethod = dm.getItemValue(i, "sortmethod");

				}

				targetCols.add(newpc);
				setExtendprop(dm, i, newpc);

			}

		}
		
	}
	
	/**
	 * When the table has a "gstring" column, row r's JSON text is parsed with Gson into a
	 * ProfitrateWrap that replaces the column's profitrate; a null string yields null.
	 */
	protected void setExtendprop(DBTableModel dm,int r,PivotcolumnWrap newpc){
		
		if (dm.getColumnindex("gstring")<0)
			return;
		String gstring = dm.getItemValue(r, "gstring");
		Gson gson=new Gson();
		newpc.profitrate=gson.fromJson(gstring, ProfitrateWrap.class);
		
	}
	
	/**
	 * Prints the current pivot table; any printer failure is shown as an error message instead of
	 * propagating.
	 */
	void print(){
		PivotetablePrinter printer = new PivotetablePrinter(pivottable);
		try {
		  printer.sendPrinter();
		} catch (Exception err) {
		  errorMessage("error", err.getMessage());
		  return;
		}
	}
}
