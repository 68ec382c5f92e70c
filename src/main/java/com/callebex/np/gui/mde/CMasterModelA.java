/*
 * Provides the master (header) side of a master-detail editor, holding a CMdeModel in mdemodel
 * that owns the matching detail model. Menu, toolbar and design actions are routed either to this
 * model or to mdemodel, and when mdemodel is a CMdeModelAp its authorization values gate querying,
 * deleting, modifying, adding, column editing, reprinting and attachment handling. Queries merge
 * master conditions with detail conditions, either as an IN subquery (doQueryreturnWheres) or as a
 * joined derived table (doQuery, doRetrieve). The detail side is kept in step with the current
 * master row: sorting reloads details, deleting a master resets them, and changing selection
 * commits both sides.
 */
package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CMdetoolbar;
import com.callebex.np.gui.control.CQueryDialog;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.DbtablemodelSortListener;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.CSteModelListener;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.gui.ste.QuerylinkInfo;
import com.callebex.np.rule.enginee.Ruleenginee;
import com.callebex.np.util.DBHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npx.ap.Aphelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.ApSetupupDlgBase;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.PrintapHelper;
import com.callebex.npx.ste.Printplanhotkey;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * <strong>主从模型表（第一个表存放总单信息，另一个表存放细单信息，	两个表在业务上有主从关系），增加了处理细单信息的主从表Model<br>
 * 
 */
public abstract class CMasterModelA extends CMasterModel {
	/**
	 * 辅助构造器，主要是供子类构造用的
	 */
	public CMasterModelA() {
		// 不能打印多个单据
		setMutiPrint(false);
	}

	/**
	 * 构造器，用于构造主从模式的模型
	 * 
	 * @param rootframe
	 *            工作框架
	 * @param title
	 *            模型名
	 * @param mdemodel
	 *            模型基类，是主从模型基类
	 * @throws HeadlessException
	 */
	public CMasterModelA(CFrame rootframe, String title, CMdeModel mdemodel)
			throws HeadlessException {
		// The fields are assigned first because every later step in this constructor reads
		// mdemodel, and the opid is taken from rootframe.
		this.mdemodel = mdemodel;
		modelnameinzxzip = "ste.model";
		this.frame = rootframe;
		this.title = title;

		// A non-null rootframe is cast to MdeFrame, so passing another CFrame subtype here throws
		// ClassCastException.
		if (rootframe != null)
			setOpid(((MdeFrame) rootframe).getOpid());
		initInitdelegate();

		// Column infos and print plans are loaded before the rule engine runs and before the
		// filegroupid lookup below, both of which need the column definitions.
		loadDBColumnInfos();
		loadPrintplan();
		/***********************************************************************
		 * 针对模型中一些实例，开始时需要做的事情放到这里处理，例如：设置连接池
		 **********************************************************************/
		try {
			// The rule engine is shared with mdemodel, and its rule groups are applied to this
			// model in a fixed order; any exception is only logged, so the init delegate still
			// runs afterwards.
			ruleeng = mdemodel.getRuleeng();
			if (ruleeng != null) {
				ruleeng.processCalcColumn(this, "计算列", -1);
				//设置连接池
				ruleeng.process(this, "设置查询连接池");
				ruleeng.process(this, "下拉选择");
				ruleeng.process(this, "综合控制");
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
		// The init delegate runs last, after column loading and rule processing, so it sees the
		// fully configured model.
		if (initdelegate != null)
			initdelegate.on_init(this);

		// Attachment handling is switched on only when a column named filegroupid exists among the
		// column infos.
		useattachfile = getDBColumnDisplayInfo("filegroupid")!=null;
		// 不能打印多个单据
		setMutiPrint(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#initControl()
	 */
	protected void initControl() {
		// The sort listener can only be attached once super.initControl has created the table, and
		// recreateTable attaches it again because the rebuilt table starts without it.
		super.initControl();
		getTable().addSortlistener(new DetailRetrieveSortListener());

	}
	
	@Override
	public void recreateTable() {
		super.recreateTable();
		getTable().addSortlistener(new DetailRetrieveSortListener());
	}

	/**
	 * 创建右键菜单
	 * 
	 * @return 右键菜单
	 */
	protected JPopupMenu createPopmenu() {
		JPopupMenu menu = new JPopupMenu("级联菜单");
		addNsnsimsendmenu(menu);
		menu.addSeparator();
		JMenuItem mi;

		// The row is read once when the menu is built, so every query-link item keeps that row
		// even if the selection changes before it is clicked; links are offered only when the rule
		// engine exists and a row is selected.
		int row = getRow();
		if (ruleeng != null) {
			Vector querylinks = ruleeng.processQuerylink(this, "级联查询"); // 读取相关联的模型
			if (querylinks != null && row >= 0) {
				Enumeration e = querylinks.elements();
				while (e.hasMoreElements()) {
					QuerylinkInfo querylinkinfo = (QuerylinkInfo) e
							.nextElement();
					mi = new JMenuItem(querylinkinfo.querylinkname);
					mi.setActionCommand("run");
					mi
							.addActionListener(new CSteModel.QuerylinkMenuListener(
									row, querylinkinfo));
					menu.add(mi);
				}

				menu.addSeparator();
			}
		}

		// 文本搜索和文本搜索下一个
		ActionListener action = this;

		mi = new JMenuItem("文本搜索  Ctrl+F");
		mi.setActionCommand("文本搜索");
		mi.addActionListener(new CSteModel.SearchHandler("文本搜索"));
		menu.add(mi);

		mi = new JMenuItem("搜索下一条 Ctrl+K");
		mi.setActionCommand("搜索下一个");
		mi.addActionListener(new CSteModel.SearchHandler("文本搜索"));
		menu.add(mi);
		menu.addSeparator();

		mi = new JMenuItem("第一条 Ctrl+HOME");
		mi.setActionCommand("第一行");
		mi.addActionListener(action);
		menu.add(mi);

		mi = new JMenuItem("前一条");
		mi.setActionCommand("上一行");
		mi.addActionListener(action);
		menu.add(mi);

		mi = new JMenuItem("后一条");
		mi.setActionCommand("下一行");
		mi.addActionListener(action);
		menu.add(mi);

		mi = new JMenuItem("末一条 Ctrl+END");
		mi.setActionCommand("最后行");
		mi.addActionListener(action);
		menu.add(mi);
		menu.addSeparator();

		mi = new JMenuItem("导出");
		mi.setActionCommand("导出");
		mi.addActionListener(mdemodel);
		menu.add(mi);

		mi = new JMenuItem("导出为");
		mi.setActionCommand("导出为");
		mi.addActionListener(mdemodel);
		menu.add(mi);
		
		mi = new JMenuItem("总单导出为");
		mi.setActionCommand("总单导出为");
		mi.addActionListener(mdemodel);
		menu.add(mi);
		
		mi = new JMenuItem("细单导出为");
		mi.setActionCommand("细单导出为");
		mi.addActionListener(mdemodel);
		menu.add(mi);

		menu.addSeparator();

		mi = new JMenuItem("复制合计");
		mi.setActionCommand("复制合计");
		mi.addActionListener(action);
		menu.add(mi);
		// The design items appear only when DefaultNPParam.develop is 1, and the authorization
		// item is added only when mdemodel is a CMdeModelAp.
		if (DefaultNPParam.develop == 1) {
			mi = new JMenuItem("设计总单");
			mi.setActionCommand("界面设置");
			mi.addActionListener(action);
			menu.add(mi);

			mi = new JMenuItem("设计细单");
			mi.setActionCommand("细单界面设置");
			mi.addActionListener(action);
			menu.add(mi);

			if (mdemodel instanceof CMdeModelAp) {
				mi = new JMenuItem("授权属性设置");
				mi.setActionCommand("授权属性设置");
				mi.addActionListener(action);
				menu.add(mi);
			}
		}
		
		createOpefilesmenu(menu);

		return menu;
	}

	/**
	 * 设计总单/细单的界面设置由主从模型打开；授权属性设置按角色设置本功能的授权属性；禁止导出由CMasterModel拦截
	 */
	protected int on_actionPerformed(String command) {
		// Both design commands are re-dispatched to mdemodel as a new ActionEvent with this model
		// as the source, and returning 0 keeps the parent class from handling them again.
		if (command.equals("界面设置") || command.equals("细单界面设置")) {
			mdemodel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
			return 0;
		}
		if (command.equals("授权属性设置")) {
			try {
				// The cast depends on mdemodel being a CMdeModelAp, which is the only case in
				// which createPopmenu adds this item; any failure is shown as an error message and
				// the command still counts as handled.
				ApSetupupDlgBase dlg = new ApSetupupDlgBase(getParentFrame(), "授权属性设置", (CMdeModelAp) mdemodel);
				dlg.buildUi(mdemodel.getOpid(), getFormcolumndisplayinfos());
				dlg.pack();
				dlg.setVisible(true);
			} catch (Exception e) {
				errorMessage("授权属性设置", e.getMessage());
			}
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	/**
	 * 创建工具条
	 * 
	 * @return 工具条
	 */
	protected CStetoolbar createToolbar() {
		// Each loaded print plan becomes a print menu entry whose command is prefixed with
		// DOCPRINT_, so plan A yields the command DOCPRINT_A.
		CMdetoolbar mdetoolbar = MdeControlFactory.createMdetoolbar(mdemodel);
		Enumeration e = printplans.elements();
		while (e.hasMoreElements()) {
			String printplan = (String) e.nextElement();
			mdetoolbar.addPrintmenu(printplan+"    (SHIFT预览/Control设置)", "DOCPRINT_" + printplan);
		}

		return mdetoolbar;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#onstartRun()
	 */
	public void onstartRun() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#onstopRun()
	 */
	public void onstopRun() {
	}
	
	/**
	 * 撤消修改，对于新增的主单行,则要判断有没有细单行的新增，如果有，不能撤消主单行
	 */
	@Override
	public boolean cancelEdit() {
		// When the detail model holds any rows, this returns true without calling the parent, so
		// the master row's edits are not cancelled while detail rows depend on it.
		if(mdemodel.getDetailModel().getRowCount()>0)
			return true;
		return super.cancelEdit();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#on_beforequery()
	 */
	protected int on_beforequery() {
		// 增加AP权限查询
		if (mdemodel instanceof CMdeModelAp) {
			CMdeModelAp ap = (CMdeModelAp) mdemodel;
			if (!ap.isApCanquery()) {
				setStatusmessage("你没有查询的授权");
				return -1;
			}
		}
		// 要判断当前行是否修改成功
		if (table.confirm() == false)
			return -1;

		// 首先触发查询事件
		Enumeration e = actionListeners.elements();
		while (e.hasMoreElements()) {
			CSteModelListener cl = (CSteModelListener) e.nextElement();
			if (0 != cl.on_beforequery())
				return -1;
		}
		return 0;
	}
	
	/**
	 * 删除行，当删除一条总单时，自动删除细单类容，注意，本方法没有处理服务器端的事情
	 */
	public void doDel(int row) {
		// Only rows whose dbStatus is 1 trigger the confirmation and the detail reset; rows with
		// any other status are deleted without a prompt, and the detail view is refreshed in every
		// case that reaches the delete.
		if (row < 0)
			return;
		if (1 == getdbStatus(row)) {
			int confirm = JOptionPane.showConfirmDialog(getParentFrame(),
					"如果你删除总单，细单也要自动删除，你确定吗？", "警告",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if(confirm!=JOptionPane.YES_OPTION){
				return;
			}
			mdemodel.getDetailModel().reset();
		}
		super.doDel(row); // 删除行
		mdemodel.getDetailModel().tableChanged();
	}
	
	@Override
	public void deleteAll() {
		// Calls the parent doDel directly, so this path shows no confirmation dialog and does not
		// reset the detail model; getRowCount is read again on each pass.
		for(int i=0;i<getRowCount();i++){
			super.doDel(i);
		}
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#on_beforedel()
	 */
	protected int on_beforedel(int row) {
		// Each before-hook below follows the same pattern: an authorized model without the
		// matching right sets a status message and returns -1, and otherwise the parent's check
		// decides.
		if (mdemodel instanceof CMdeModelAp) {
			CMdeModelAp ap = (CMdeModelAp) mdemodel;
			if (!ap.isApCandelete()) {
				setStatusmessage("你没有删除的授权");
				return -1;
			}
		}
		return super.on_beforedel(row);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#on_beforemodify(int)
	 */
	protected int on_beforemodify(int row) {
		if (mdemodel instanceof CMdeModelAp) {
			CMdeModelAp ap = (CMdeModelAp) mdemodel;
			if (!ap.isApCanmodify()) {
				setStatusmessage("你没有修改的授权");
				return -1;
			}
		}
		return super.on_beforemodify(row);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.callebex.np.gui.ste.CSteModel#on_beforeNew()
	 */
	protected int on_beforeNew() {
		if (mdemodel instanceof CMdeModelAp) {
			CMdeModelAp ap = (CMdeModelAp) mdemodel;
			if (!ap.isApCannew()) {
				setStatusmessage("你没有新增的授权");
				return -1;
			}
		}
		return super.on_beforeNew();
	}

	/**
	 * 根据主单where语句，构造SQL语句
	 * 
	 * @param wheres
	 *            sql语句
	 * @return 构造后的sql语句
	 */
	public String buildSelectSql(String wheres) {
		// Models without authorization use the parent SQL unchanged. For an authorized model an
		// authorization condition such as a=1 or b=2 is wrapped as (a=1 or b=2) before being
		// added, so its OR cannot bind to the surrounding AND; an empty value stays empty.
		if (!(mdemodel instanceof CMdeModelAp))
			return super.buildSelectSql(wheres);

		String sql = super.buildSelectSql(wheres);
		String apvalue = ((CMdeModelAp) mdemodel)
				.getApvalue(Apinfo.APNAME_WHERES);// 取出权限查询对应的sql
		if (apvalue == null)
			apvalue = "";
		if (apvalue.length() > 0)
			apvalue = "(" + apvalue + ")"; // 多加一对括号，防止出现两个or的情况
		sql = DBHelper.addWheres(sql, Aphelper.filterApwheres(apvalue));
		return sql;
	}

	/**
	 * 取得可以查询的字段信息
	 * 
	 * @return 可以查询的字段Vector
	 */
	public Vector<DBColumnDisplayInfo> getCanquerycolinfos() {
		// The detail model's queryable columns are appended to the vector returned by the parent,
		// so callers see master columns first and detail columns after them.
		Vector columns = super.getCanquerycolinfos(); // 取得主单查询col
		columns
				.addAll(mdemodel.getDetailModel().getCanquerycolinfos());// 增加细单列的查询列到columns中
		return columns;
	}

	/**
	 * 取得当前Model可以查询的条件
	 * 
	 * @return 查询条件
	 */
	protected Querycond getQuerycond() {
		// The condition set is built once and cached; doQuery and doQueryreturnWheres later
		// replace it with the one edited in the dialog.
		if (querycond != null)
			return querycond;
		querycond = new Querycond(); // 新建querycond
		querycond
				.setHovcond(form); // 总单
		querycond.setDetailHovcond(mdemodel
				.getDetailModel().getForm());
		// Without configured query columns every queryable master column is tagged m and every
		// queryable detail column is tagged d; only number, date and varchar columns get a
		// condition line, and other types are skipped.
		if (querycolumns == null || querycolumns.size() == 0) {
			Enumeration e = formcolumndisplayinfos.elements();
			while (e.hasMoreElements()) {
				DBColumnDisplayInfo column = (DBColumnDisplayInfo) e
						.nextElement();
				if (!column.isQueryable())
					continue; // 不可以查询的列，舍弃
				// 判断是是否必须要增加查询


				column.setQuerymust(isQuerymustcol(column.getColname()));


				String type = column.getColtype();
				if (type.equalsIgnoreCase("number")
						|| type.equalsIgnoreCase("date")
						|| type.equalsIgnoreCase("varchar")) {
					querycond.add(new Querycondline(querycond, column, "m"));
				}
			}

			e = mdemodel.getDetailModel()
					.getFormcolumndisplayinfos().elements();
			while (e.hasMoreElements()) {
				DBColumnDisplayInfo column = (DBColumnDisplayInfo) e
						.nextElement();
				if (!column.isQueryable())
					continue; // 不可以查询的列，舍弃
				
				
				column.setQuerymust(isQuerymustcol(column.getColname()));


				String type = column.getColtype();
				if (type.equalsIgnoreCase("number")
						|| type.equalsIgnoreCase("date")
						|| type.equalsIgnoreCase("varchar")) {
					querycond.add(new Querycondline(querycond, column, "d"));
				}
			}
		} else {
			// 总单列
			Enumeration colenu = querycolumns.elements();
			HashMap<String, String> mastcolhs = new HashMap<String, String>();
			HashMap<String, String> detailcolhs = new HashMap<String, String>();
			while (colenu.hasMoreElements()) {
				String querycolstr = (String) colenu.nextElement();
				String colname = "";
				String subquerystr = "";
				String setquerystr = "";
				// 处理加了<>的类型
				String[] querycolfields = querycolstr.split(",");
				colname = querycolfields[0];
				if (querycolfields.length > 1)
					subquerystr = querycolfields[1];
				if (querycolfields.length > 2)
					setquerystr = querycolfields[2];

				String mastdetail = "m";// m表示是总单的列
				// The name is looked up in the master first and only then in the detail model, so
				// a name present in both resolves to the master column; a name found in neither is
				// dropped.
				DBColumnDisplayInfo columninfo = dbmodel
						.getColumninfo(colname);
				if (columninfo == null) {
					// 有可能是细单的列
					columninfo = mdemodel.getDetailModel()
							.getDBColumnDisplayInfo(
									colname);
					if (columninfo != null) {
						mastdetail = "d";// d表示是细单的列
						detailcolhs.put(columninfo.getColname().toLowerCase(),
								columninfo.getColname().toLowerCase());
					}
				} else {
					mastcolhs.put(columninfo.getColname().toLowerCase(),
							columninfo.getColname().toLowerCase());
				}
				// 查询列是不是总单或细单中的非空列，这里不处理
				if (columninfo == null) {
					continue; // 发现不可以查询的列，舍弃
				}
				// 设置该列是不是必须要添加到查询条件中
				columninfo.setQuerymust(isQuerymustcol(columninfo.getColname()));

				// 设置是否有<>和{}的标识
				if (subquerystr.equals("T")) {
					columninfo.setDeptsearch(true);
				} else if (subquerystr.startsWith("SET")) {
					columninfo.setSetquerydefid(subquerystr.substring("SET_"
							.length()));
				} else {
					columninfo.setSubqueryopid(subquerystr);
				}

				if (setquerystr.equals("T")) {
					columninfo.setDeptsearch(true);
				} else if (setquerystr.startsWith("SET")) {
					columninfo.setSetquerydefid(setquerystr
							.substring("SET_".length()));
				}
				// 增加用来查询的列
				String type = columninfo.getColtype();
				// Only number, date and varchar columns become condition lines, tagged m or d
				// according to where the name was found.
				if (type.equalsIgnoreCase("number")
						|| type.equalsIgnoreCase("date")
						|| type.equalsIgnoreCase("varchar")) {
					querycond.add(new Querycondline(querycond, columninfo,
							mastdetail));
				}
			}
		}
		return querycond;
	}

	/**
	 * 弹出查询条件框，让用户指定某些查询条件，用户输入的where条件语句总单和细单同时返回，如果有细单查询条件，
	 * 则总单查询条件后加上 and (总单关联字段 in (select 细单关联字段 from 细单表 where
	 * 细单.细单关联字段=总单.总单关联字段 and (细单where)))
	 * 
	 * @return 总单和细单的查询条件语句
	 */
	public String doQueryreturnWheres() {
		// The dialog is built lazily and reused afterwards, so the query delegate can adjust the
		// conditions only when the dialog is first created.
		if (querydlg == null) {
			CFrame frame = getParentFrame();
			String frametitle = "";
			if (frame != null) {
				frametitle = frame.getTitle();
			}

			querydlg = new CQueryDialog(getParentFrame(), frametitle + "查询条件",
					this);
			querydlg.setModelbase(mdemodel);
			getQuerycond();

			// 事件处理
			if (querydelegate != null) {
				Querycond tmpquerycond = querydelegate.on_query(querycond);
				if (tmpquerycond != null)
					querycond = tmpquerycond;
			}
			querydlg.setOpid(getOpid());
			querydlg.initControl(querycond); // 传入querycond对象
			querydlg.pack(); // 设定好大小
		}

		querydlg.setVisible(true);

		// Returns null on cancel, which callers can tell apart from an empty string meaning no
		// conditions at all.
		if (querydlg.isConfirm() == false) // 取消
			return null;

		// 无论使用过交叉表移动
		usecrosstable = false;
		// 调整用户看到的查询条件
		Querycond querycond = querydlg.getQuerycond();
		this.querycond = querycond;

		// 返回的where语句分两个部分：总单where语句，细单where语句
		// 细单条件用in子查询串成总单where语句
		String mdewheres = querycond.getWheres(); // 总单查询sql
		
		//细单和总单关联语句
		String detailmdewhere = getTablename()+"."+mdemodel.getMasterRelatecolname()+"="
				+mdemodel.getDetailModel().getTablename()+"."+mdemodel.getDetailRelatecolname();
		String detailsql = querycond.getDetailWheres(); // 细单查询sql
		if(detailsql.length()>0){
			//加细单的关联语句
			detailsql = detailmdewhere+" and ("+detailsql+")";
			//变成  select xxx from detail_table where detailxxxx
			detailsql = "select "+mdemodel.getDetailRelatecolname()
				+" from "+mdemodel.getDetailModel().getTablename()
				+" where "+detailsql;
			//构造 where detailkeycol in （detail sql）语句
			detailsql = mdemodel.getMasterRelatecolname()
				+" in ("+detailsql+")";
		}
		
		// With no master condition the detail subquery is returned on its own; with both present
		// the result is master and (subquery); with neither it is an empty string.
		if (mdewheres.length() == 0) {
			if (detailsql.length() > 0)
				mdewheres = detailsql;
		} else {
			if (detailsql.length() > 0) {
				mdewheres += " and (" + detailsql + ")";
			}
		}
		return mdewheres; // 细单where和总单where合并
	}
	
	public int checkRow(int row) {
		return on_checkrow(row, dbmodel);
	}

	/**
	 * 判断列是否可以编辑
	 */

	protected boolean isColumneditable(int row, String colname) {
		// A column stays editable only if the parent allows it and the authorization value
		// forbidedit_ plus the lowercased column name is not the string true.
		boolean editable = super.isColumneditable(row, colname);
		if (!editable) {
			return editable;
		}
		if (mdemodel instanceof CMdeModelAp) { // 基于ap授权的model
			String apvalue = ((CMdeModelAp) mdemodel)
					.getApvalue("forbidedit_" + colname.toLowerCase());// 取出授权设置的不能编辑的列
			if (apvalue != null && apvalue.equals("true")) {
				editable = false;
			}
		}
		return editable;
	}

	/**
	 * 绑定数据集后，某些是否可以修改的判断，这里直接取消的一些列的修改
	 */
	public void bindDataSetEnable(int row) {
		// Forbidden columns are marked read-only before the parent binds the row; nothing here
		// sets the flag back to false, so the mark stays for later rows too.
		if (mdemodel instanceof CMdeModelAp) {
			Enumeration enu = formcolumndisplayinfos.elements();
			while (enu.hasMoreElements()) {
				DBColumnDisplayInfo colinfo = (DBColumnDisplayInfo) enu
						.nextElement();
				String apvalue = ((CMdeModelAp) mdemodel)
						.getApvalue("forbidedit_" + colinfo.getColname().toLowerCase());// 取出授权设置的不能编辑的列
				if (apvalue != null && apvalue.equals("true")) {
					colinfo.setReadonly(true);
				}

			}
		}
		super.bindDataSetEnable(row);
	}

	/**
	 * 打印后是否禁止再次打印
	 * 
	 * @return 授权设置了禁止重打时为true
	 */
	protected boolean isForbidReprint() {
		// Reprinting is forbidden only when an authorized model stores exactly true under
		// forbidreprint.
		if (mdemodel instanceof CMdeModelAp)
			return "true".equals(((CMdeModelAp) mdemodel)
					.getApvalue("forbidreprint"));
		else
			return false;
	}

	public CMdeModel getMdemodel() {
		return mdemodel;
	}

	
	
	@Override
	public void on_click(int row, int col) {
		// The detail table's editor is stopped before the master handles the click, so a pending
		// detail cell edit is closed before the master row changes.
		mdemodel.getDetailModel().getTable().stopEdit();
		super.on_click(row, col);
	}

	public void doUndo(int row) {
		// After the master row is undone, any detail row of that master with a non-zero status
		// sets the master back to status 2, so pending detail changes still mark the master as
		// modified.
		super.doUndo(row);
		// 重新校验，总单是否要恢复成修改状态
		DBTableModel detailmodel = mdemodel.getDetaildbmodel(row);
		if (detailmodel == null || detailmodel.getRowCount() == 0)
			return;
		for (int i = 0; i < detailmodel.getRowCount(); i++) {
			if (detailmodel.getdbStatus(i) != 0) {
				setdbStatus(row, 2);
				break;
			}
		}

	}

    /**
     * This menu is left empty for master-detail models, so no card menu is created.
     */
    @Override
    public void createQfmenu() {
        // 主从模型不显示卡片
        return;
    }

    /**
     * After a sort the current row index may point at a different master record, so the details
     * are reloaded for that row; an index outside the row range is ignored.
     */
    class DetailRetrieveSortListener  implements DbtablemodelSortListener{
        
        public void sorted() {
            int row = getRow();
            
            if(row<0||row>=getRowCount())return;
            //排序后按当前行重新取细单
            mdemodel.retrieveDetail(row);
        }
    }
    
    @Override
    protected boolean canEfileupload() {
        // Upload is refused when qfeditctl rejects deletion of the current row. Otherwise the key
        // opefiles.Order.upload, for a title of Order, is read, and a missing or empty value
        // counts as 1, meaning allowed.
        int row = getRow();
        if (qfeditctl != null && !qfeditctl.canDelete(row)) {
            // 若实体判断不允许修改，直接return false
            return false;
        }
        String fileuploadap = getApvalue("opefiles." + getTitle() + ".upload");
        if (fileuploadap == null || fileuploadap.length() == 0) {
            fileuploadap = "1";
        }
        return "1".equals(fileuploadap);
    }

    /**
     * 是否允许文件下载权限
     */
    @Override
    protected boolean canEfiledownload() {
        // Unlike upload and delete, download does not consult qfeditctl and depends only on the
        // authorization value, which defaults to allowed.
        String fileuploadap = getApvalue("opefiles." + getTitle() + ".download");
        if (fileuploadap == null || fileuploadap.length() == 0) {
            fileuploadap = "1";
        }
        return "1".equals(fileuploadap);
    }

    /**
     * 是否允许文件删除权限
     */
    protected boolean canEfiledelete() {
        int row = getRow();
        if (qfeditctl != null && !qfeditctl.canDelete(row)) {
            // 若实体判断不允许修改，直接return false
            return false;
        }
        String fileuploadap = getApvalue("opefiles." + getTitle() + ".delete");
        if (fileuploadap == null || fileuploadap.length() == 0) {
            fileuploadap = "1";
        }
        return "1".equals(fileuploadap);
    }

    /**
     * 取得授权设置值
     */
    protected String getApvalue(String apvalue) {
        // Non-authorized models return an empty string, which the attachment checks treat as unset
        // and therefore as allowed.
        if (mdemodel instanceof CMdeModelAp) {
            return ((CMdeModelAp) mdemodel).getApvalue(apvalue);
        } else {
            return "";// 非授权模型没有授权设置
        }
    }

    @Override
    protected int onBeforeChangeSelection(int index0, int index1,
    		boolean beforeEdit, boolean beforeQuery) {
    	// Both master and detail edits are committed only when the new lead index differs from the
    	// current row; returning 0 means the selection change is never vetoed here.
    	if(index0!=getRow()){
    		commitEdit();
    		mdemodel.getDetailModel().commitEdit();

    	}
    	
    	return 0;
    }

	@Override
	public void buildDocPrintmenu(String tempateidlist,String tempateplans ,String planGroups,String otherPlans){
		// Without print groups the parent two-argument variant builds the menu. A group entry such
		// as G1:p1‖p2 must contain a colon; it yields group name G1, adds p1 and p2 to printplans,
		// and creates one menu item with command GROUPPRINT_p1‖p2.
		if(planGroups==null ||planGroups.trim().isEmpty()){
			super.buildDocPrintmenu(tempateidlist,tempateplans);
			return;
		}
		tempateplans = tempateplans==null?"":tempateplans;
		Vector<Printplanhotkey> printplanhotkeys=new Vector<>();
		PrintapHelper.getPrinthotkeys(tempateplans, printplanhotkeys);
		// Both the plan list and the toolbar print menu are cleared first, so calling this again
		// rebuilds the menu rather than adding duplicate entries.
		printplans.clear();
		toolbar.clearPrintmenu();

		//分组单独处理
		for(String group:planGroups.split(",")){
			String groupName=group.substring(0, group.indexOf(":"));
			Printplanhotkey printplanhotkey=null;
			String plans=group.substring(group.indexOf(":")+1);
			String[] planNames = plans.split("‖");
			String firstPlan = planNames[0];
			for(String planName : planNames){		
				printplans.add(planName);
			}
			
			// A group's hotkey is taken from the first plan of that group; if no hotkey names that
			// plan, the item is labelled without a key.
			for(Printplanhotkey hotkey :printplanhotkeys){
				if(hotkey.getPrintplan().equals(firstPlan)){
					printplanhotkey=hotkey;
					break;
				}
			}
			addGroupPrintmenu(printplanhotkey,groupName,plans);
		}
		//无分组打印模板处理
		if(otherPlans!=null&&!otherPlans.trim().isEmpty()){
			// Text up to the first colon is dropped, and each remaining plan gets its own menu
			// item whose label is the plan name and whose command is GROUPPRINT_ plus that name.
			otherPlans=otherPlans.substring(otherPlans.indexOf(":")+1);
			for(String planName : otherPlans.split("‖")){
				Printplanhotkey printplanhotkey=null;
				printplans.add(planName);
				for(Printplanhotkey hotkey :printplanhotkeys){
					if(hotkey.getPrintplan().equals(planName)){
						printplanhotkey=hotkey;
						break;
					}
				}
				addGroupPrintmenu(printplanhotkey,planName,planName);
			}
		}

		// Hotkeys are installed only after every menu item exists.
		installDocprinthotkey(printplanhotkeys);
	}

	private void addGroupPrintmenu(Printplanhotkey printplanhotkey,String groupName,String plans){
		if (printplanhotkey!=null){
			// Example: group G1 with ctrl flag ctrl and key p gives the label G1 CTRL+P followed
			// by the preview hint; an empty ctrl flag gives G1 P instead.
			StringBuffer menuKeys=new StringBuffer();
			menuKeys.append(groupName);
			menuKeys.append(" ");
			if(printplanhotkey.getCtrlflag().length()>0){
				menuKeys.append(printplanhotkey.getCtrlflag().toUpperCase());
				menuKeys.append("+");
			}
			menuKeys.append(printplanhotkey.getKey().toUpperCase());
			menuKeys.append(" ");
			menuKeys.append("(SHIFT预览/Control设置)");
			toolbar.addPrintmenu(menuKeys.toString(), "GROUPPRINT_"+plans);
		}else{
			toolbar.addPrintmenu(groupName+"    (SHIFT预览/Control设置)", "GROUPPRINT_"+plans);
		}
	}
	
	/**
	 * The order matters: the checks in on_beforequery run first, pending edits are committed, and
	 * only then is the dialog shown and the SQL built.
	 */
	public void doQuery() {
		//如果用户没有查询的授权，则直接返回
		if (0 != on_beforequery()) return;

		commitEdit();
		if (querydlg == null) {
			CFrame frame = getParentFrame();
			String frametitle = "";
			if (frame != null) frametitle=frame.getTitle();
			querydlg = new CQueryDialog(getParentFrame(),
					frametitle + "查询条件", this);
			querydlg.setModelbase(mdemodel);
			getQuerycond(); //首先生成查询条件

			//事件处理
			if (querydelegate != null) {
				Querycond tmpquerycond = querydelegate.on_query(querycond);
				if (tmpquerycond != null)  querycond = tmpquerycond;
			}
			querydlg.setOpid(getOpid());
			querydlg.initControl(querycond); //传入querycond对象
			querydlg.pack(); //设定好大小
		}

		querydlg.setVisible(true); //开始查询条件用户输入
		if (querydlg.isConfirm() == false)  //取消
			return;

		//无论使用过交叉表移动
		usecrosstable = false;
		//调整用户看到的查询条件
		Querycond querycond = querydlg.getQuerycond();
		this.querycond = querycond;

		// 获取查询SQL条件及附加信息
		String sql = super.buildSelectSql("");
		//增加from 细单数据表，以方便细单的查询条件
		String detailwhere = querycond.getDetailWheres(); // 细单查询sql
		if(detailwhere.length()>0){
			sql = sql+",\n(select distinct "+mdemodel.getDetailRelatecolname()
				+" detail_table_id from "+mdemodel.getDetailModel().getTablename()
				+" where "+detailwhere+") detail_table";
			sql = sql+"\nwhere "+getTablename()+"."+mdemodel.getMasterRelatecolname()
				+"=detail_table."+"detail_table_id";
		}
		String wheres = querycond.getWheres();
		sql = DBHelper.addWheres(sql, wheres);
		// The authorization condition is wrapped in parentheses before being added, for the same
		// AND/OR reason as in buildSelectSql.
		if (mdemodel instanceof CMdeModelAp) {
		    
		    // 取出权限查询对应的sql
			String apwheres = ((CMdeModelAp) mdemodel)
					.getApvalue(Apinfo.APNAME_WHERES);
			if (apwheres == null) apwheres = "";
			if (apwheres.length() > 0) apwheres = "(" + apwheres + ")"; // 多加一对括号，防止出现两个or的情况

			sql = DBHelper.addWheres(sql, Aphelper.filterApwheres(apwheres)); // 加入授权权限sql
		}

		//取出外部附加的查询条件，并执行
		String otherwheres = getOtherWheres();
		if (otherwheres != null && otherwheres.length() > 0) {
			sql = DBHelper.addWheres(sql, otherwheres);
		}

		// Rule engine memory is freed before a new result set is loaded.
		if(ruleeng != null){
			ruleeng.freeMemory();
		}
		
		String realselectsql = sql; // 实际查询的主单SQL
		String order = getSqlOrderby();

		if (order.length() > 0) realselectsql = realselectsql + " " + order;

		logger.info("执行查询：" + realselectsql);
		// The stored SQL includes the order by clause, so it matches what actually runs.
		lastselectsql = realselectsql;
		// The query button reads stop while the query runs; the form is cleared and currow set to
		// -1 before the start event fires, and the query runs through largequeryImpl, on a thread
		// when usequerythread is set.
		if (toolbar != null)
			toolbar.setQuerybuttonText("停止");
		querystarttime = System.currentTimeMillis();
		form.clearAll();
		currow = -1;
		setStatusmessage("开始进行查询..... ");
		on_retrievestart(); //触发查询开始事件
		// 开始进行查询

		getDBtableModel().setUsequerythread(usequerythread);
		largequeryImpl();
	}
	/**
	 * Retrieves with master conditions only, passing an empty string for the detail conditions.
	 */
	public void doRetrieve(String wheres) {
        doRetrieve(wheres, "");
    }
	/**
	 * Builds the same SQL as doQuery from conditions supplied by the caller, with no dialog, no
	 * before-query checks and no edit commit; detailwheres must not be null because its length is
	 * read.
	 */
	public void doRetrieve(String wheres, String detailwheres) {
        // 获取查询SQL条件及附加信息
        String sql = super.buildSelectSql("");
        //增加from 细单数据表，以方便细单的查询条件
        if(detailwheres.length()>0){
            sql = sql+",\n(select distinct "+mdemodel.getDetailRelatecolname()
                +" detail_table_id from "+mdemodel.getDetailModel().getTablename()
                +" where "+detailwheres+") detail_table";
            sql = sql+"\nwhere "+getTablename()+"."+mdemodel.getMasterRelatecolname()
                +"=detail_table."+"detail_table_id";
        }
        sql = DBHelper.addWheres(sql, wheres);
        if (mdemodel instanceof CMdeModelAp) {
            
            // 取出权限查询对应的sql
            String apwheres = ((CMdeModelAp) mdemodel)
                    .getApvalue(Apinfo.APNAME_WHERES);
            if (apwheres == null) apwheres = "";
            if (apwheres.length() > 0) apwheres = "(" + apwheres + ")"; // 多加一对括号，防止出现两个or的情况

            sql = DBHelper.addWheres(sql, Aphelper.filterApwheres(apwheres)); // 加入授权权限sql
        }

        //取出外部附加的查询条件，并执行
        String otherwheres = getOtherWheres();
        if (otherwheres != null && otherwheres.length() > 0) {
            sql = DBHelper.addWheres(sql, otherwheres);
        }

        if(ruleeng != null){
            ruleeng.freeMemory();
        }
        
        String realselectsql = sql; // 实际查询的主单SQL
        String order = getSqlOrderby();

        if (order.length() > 0) realselectsql = realselectsql + " " + order;

        logger.info("执行查询：" + realselectsql);
        lastselectsql = realselectsql;
        if (toolbar != null)
            toolbar.setQuerybuttonText("停止");
        querystarttime = System.currentTimeMillis();
        form.clearAll();
        currow = -1;
        setStatusmessage("开始进行查询..... ");
        on_retrievestart(); //触发查询开始事件
        // 开始进行查询

        getDBtableModel().setUsequerythread(usequerythread);
        largequeryImpl();
    }
}
