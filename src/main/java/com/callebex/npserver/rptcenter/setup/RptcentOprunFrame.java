/*
 * A Swing operation frame that shows the report styles of one operation and runs them against the
 * caller's data. doRunoprpt must be called first: it stores the caller, loads the style definition
 * from the server into wrap, and builds the thumbnail list. It then copies the caller's data model
 * columns into wrap and creates one pivot tab per style. The query, create, design, save and
 * export actions all read the shared fields caller, wrap, thumbList and currentStyle. A listener
 * registered with the caller repeats the column sync and data hand-off each time the caller
 * reloads its data.
 */
package com.callebex.npserver.rptcenter.setup;

import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CProgressIF;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.PivottabledesignFrame;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Category;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表中心框架
 */
public class RptcentOprunFrame extends COpframe implements RptcentdesignIF
{

	/**
	 * Supplies opid, dtlflag, the original data model and the query; it is set by doRunoprpt, and
	 * the methods that read it assume that call has already happened.
	 */
	RptcentopruncallIF caller = null;
	DBTableModel dataModel;	
	RptstylethumblistPane thumbList=null;
	JScrollPane thumbScroll;
	/**
	 * Report definition parsed from the server response; the order of its rptstyles list fixes the
	 * order of the tabs after the first.
	 */
	RptcentWrap wrap=null; 
	
	
	Category logger = Category.getInstance(RptcentOprunFrame.class);

	/**
	 * Name of the style picked through a tab or an edit action; design and export refuse to run
	 * while it is null.
	 */
	String currentStyle=null;
	
	JideSplitButton exportButton=null;
	
	/**
	 * Created and registered with the caller only once, so repeated doRunoprpt calls do not add
	 * further listeners.
	 */
	private RetrievedModelListener retrievedListener; 
	
	/**
	 * Tab 0 holds the thumbnail list; tab i for i >= 1 shows wrap.rptstyles.get(i - 1).
	 */
	JTabbedPane tabbedPane;
	
	public RptcentOprunFrame()
	{
		init();
		bindQueryHotkey();
	}

	protected void init()
	{
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		contentPane.add(createToolbar(), BorderLayout.NORTH);
		
		thumbScroll=new JScrollPane(thumbList);
		
		//创建一个选项卡的scrollpane，来放这个thumblist
		tabbedPane = new JTabbedPane();
		// Keeps currentStyle in step with whichever style tab is selected.
		tabbedPane.addChangeListener(new StyleTabChangeListener());
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		// thumbList is still null at this point, so the scroll pane starts empty; doRunoprpt later
		// puts the built list into its viewport.
		thumbScroll=new JScrollPane(thumbList);
		tabbedPane.addTab("所有样式", thumbScroll);

	}


	/**
	 * 设置表格模型
	 * 
	 */
	public void doRunoprpt(RptcentopruncallIF caller)
	{
		// Stored before loadStyleList, which reads opid and dtlflag from the caller.
		this.caller=caller;
		this.loadStyleList();
		// wrap is assigned only when a load succeeds, so this returns only if no load has ever
		// succeeded; a failed reload goes on with the earlier definition.
		if (this.wrap==null)
		{
			return;
		}
		// On a repeat run, closes each designer opened under a "stylename:wrap.id" token, detaches
		// this frame and frees the old list before replacing it.
		if (thumbList!=null)
		{
			OpRunHepler hepler=new OpRunHepler();
			for (RptstylethumbPane styletabpane : thumbList.getThumbpanes())
			{
				hepler.closeOp(styletabpane.getRptstyle().stylename+":"+this.wrap.id);
			}
			thumbList.removeActionlistener(this);
			thumbList.freeMemory();
			thumbList=null;
		}
		thumbList=new RptstylethumblistPane(false);
		thumbList.addActionlistener(this);
		thumbList.updateRptstyle(this.wrap.rptdatamodel,this.wrap.rptstyles);
		thumbScroll.setViewportView(thumbList);
		
		// Frees the previous model before taking the caller's current one.
		if (dataModel!=null)
		{
			dataModel.freeMemory();
			dataModel=null;
		}
		dataModel=caller.getOrgdm();
		// Rewrites wrap.rptdatamodel.columns from the displayed columns, so the styles see the
		// columns the query currently returns.
		syncColumns(dataModel);
		
		// The thumbnail list takes a progress callback; this one discards every message and
		// dialog.
		class NoopProgressListener implements CProgressIF
		{

			@Override
			public void appendMessage(String str)
			{

			}

			@Override
			public void close()
			{

			}

			@Override
			public void messageBox(String title, String msg)
			{

			}

		}
		;
		NoopProgressListener progressListener = new NoopProgressListener();
		thumbList.setProgif(progressListener);
		
		thumbList.setOrgdm(dataModel);

		onDataretrieved();
		
		if (retrievedListener == null)
		{
			retrievedListener = new RetrievedModelListener();
			caller.addStehandler(retrievedListener);	//添加监听器，当数据被重新装载时更新
		}		

		//创建标签
		this.tabbedPane.setSelectedIndex(0);
		// Tab 0 is selected first, then tabs are removed from the last index down to 1, so
		// removing one does not shift the indices still to be removed.
		for (int i=this.tabbedPane.getTabCount()-1;i>=1;i--)
		{
			tabbedPane.remove(i);
		}
		for (int i=0;i<this.wrap.rptstyles.size();i++)
		{
			RptstyleWrap rptstyleWrap=this.wrap.rptstyles.get(i);
			// Each tab reuses its thumbnail's pivot creator, so a tab and its thumbnail share the
			// same pivot.
			RptstylethumbPane stylethumbpane=this.thumbList.getStylethumbpane(rptstyleWrap.stylename);
			//直接从样式缩图中获取其Pivotcreator
			Pivotetabledragpane pivotetabledragpane=new Pivotetabledragpane(stylethumbpane.getPivotcreator());
			this.tabbedPane.addTab(rptstyleWrap.stylename,pivotetabledragpane);
		}
		// Selecting tab 1 makes the change listener set currentStyle to the first style's name.
		if (this.wrap.rptstyles.size()>0)
		{
			this.tabbedPane.setSelectedIndex(1);
		}
	}

	
	/**
	 * 上方的按钮区域
	 * 
	 * @return
	 */
	protected JPanel createToolbar()
	{

		// The export split button runs a merged-cell export when clicked, and its menu entry runs
		// an export without merging.
		JPanel jPanel = new JPanel();
		jPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		//查询
		String strN = "查询 F8";
		jPanel.add(new JButton(new AbstractAction(strN)
		{
			public void actionPerformed(ActionEvent e)
			{
				runQuery();
			}
		}));
		
		//新建样式
		strN = "新建样式";
		jPanel.add(new JButton(new AbstractAction(strN)
		{
			public void actionPerformed(ActionEvent e)
			{
				createStyle();
			}
		}));

		//设计样式
		strN = "修改样式";
		jPanel.add(new JButton(new AbstractAction(strN)
		{
			public void actionPerformed(ActionEvent e)
			{
				designStyle();
			}
		}));
		
		
		
		
		strN="导出excel";
		exportButton=new JideSplitButton(new AbstractAction(strN)
		{
			public void actionPerformed(ActionEvent e)
			{
				exportExcel(true);
			}
		});
		jPanel.add(exportButton);
		
		
		strN = "导出不合并excel";
		AbstractAction exportNoMergeAction=new AbstractAction(strN)
		{
			public void actionPerformed(ActionEvent e)
			{
				exportExcel(false);
			}
		};
		this.exportButton.add(exportNoMergeAction);
		
		return jPanel;
	}
	
	
	
	
	/**
	 * 设置可否导出
	 * @param b
	 */
	public void setCanexport(boolean b)
	{
		// exportButton is created by createToolbar, which runs from init, so it exists once the
		// constructor finishes.
		exportButton.setEnabled(b);
	}
	
	
	
	/**
	 * 当数据查询出来以后，做什么
	 * 
	 */
	protected void onDataretrieved()
	{
		// Returns at once when there are no thumbnails to update.
		if (thumbList.getThumbpanes().size()==0)
		{
			return;
		}
		if (this.currentStyle==null)
		{
		}
	}
	
	
	
	
	/**
	 * The thumbnail list fires "edit" with the RptstyleWrap as the source; any other command is
	 * ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		//打开样式
		if (e.getActionCommand().equals("edit"))
		{
			RptstyleWrap rptstyle=(RptstyleWrap)e.getSource();
			this.selectTab(rptstyle.stylename);
		}
	}
	
	/**
	 * The F8 binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it works wherever focus sits
	 * inside the frame, like the "查询 F8" button.
	 */
	void bindQueryHotkey()
	{
		final JComponent contentPane = (JComponent) getContentPane();
		contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false), "test");
		contentPane.getActionMap().put("test", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RptcentOprunFrame.this.runQuery();
			}
		});
	}
	
	@Override
	protected void uninstallHotkey()
	{
		super.uninstallHotkey();
		final JComponent contentPane = (JComponent) getContentPane();
		contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, false));
	}
	
	
	public RptcentopruncallIF getCaller()
	{
		return caller;
	}



	/**
	 * The response must begin with "+OK"; otherwise its text is thrown, logged and shown. On
	 * success the string in command 1 is parsed into wrap.
	 */
	void loadStyleList()
	{
		ParamCommand paramCommand=new ParamCommand();;
		paramCommand.addParam("opid", caller.getOpid());
		paramCommand.addParam("dtlflag", caller.getDtlflag());
		
		
		String commandId = "rptcentop:样式清单";
		ClientRequest request = new ClientRequest(commandId);

		request.addCommand(paramCommand);


		try
		{
			ServerResponse response = SendHelper.sendRequest(request);
			if (!response.getCommand().startsWith("+OK"))
			{
				throw new Exception(response.getCommand());
			}
			StringCommand stringCommand = (StringCommand) response.commandAt(1);
			wrap=RptcentWrap.create(stringCommand.getString());
		}
		catch (Exception e)
		{
			logger.error("Error", e);
			errorMessage("error", e.getMessage());
		}
		
	}
	
	/**
	 * 创建新的样式
	 */
	void createStyle()
	{
		// A cancelled or blank input does nothing. The name is trimmed, a duplicate is refused,
		// and the new style is added to the thumbnail list before the designer opens.
		String str=JOptionPane.showInputDialog ("请输入新的样式名");
		if (str==null || str.trim().length()==0)
		{
			return;
		}
		str=str.trim();
		
		if (thumbList.isStyleexists(str))
		{
			this.errorMessage("警告", "样式已存在，请换名");
			return;
		}
		thumbList.newStyle(wrap.rptdatamodel,str);
		this.openDesigner(str);		
	}
	
	
	void runQuery()
	{
		caller.doQuery();
	}

	
	/**
	 * 选择某个tab
	 * @param stylename
	 */
	void selectTab(String stylename)
	{
		// currentStyle is set even when no tab matches; when several titles match, the first one
		// is selected.
		this.currentStyle=stylename;
		for (int i=0;i<this.tabbedPane.getTabCount();i++)
		{
			if (this.tabbedPane.getTitleAt(i).equals(stylename))
			{
				this.tabbedPane.setSelectedIndex(i);
				return;
			}
		}
	}

	
	
	/**
	 * 打开样式设计窗口
	 * @param stylename
	 */
	void openDesigner(final String stylename)
	{

		// The token ties the designer window to this style and report. Closing any op already
		// running under that token before starting a new one keeps one designer per style.
		final String exectoken=stylename+":"+this.wrap.id;
		PivottabledesignFrame other=new PivottabledesignFrame(wrap,thumbList,stylename,this);
		other.setDesigntype(1,caller.getOpid(),caller.getDtlflag());
		other.pack();
		OpRunHepler hepler=new OpRunHepler();
		hepler.closeOp(exectoken);
		hepler.runInternalOp(exectoken, stylename, other);
		this.tabbedPane.setSelectedIndex(0);
	}

	
	
	/**
	 * 将样式文件上传保存到服务器
	 * 
	 * @param stylename
	 */
	public void saveStyle(String stylename)
	{
		// The parameters go in the first command and the style serialized by toGson in the second;
		// a reply that does not begin with "+OK" is shown as an error but not logged.
		ClientRequest clientRequest = new ClientRequest("rptcentop:上传样式文件");

		ParamCommand paramCommand = new ParamCommand();
		paramCommand.addParam("opid", caller.getOpid());
		paramCommand.addParam("dtlflag", caller.getDtlflag());
		paramCommand.addParam("stylename", stylename);
		clientRequest.addCommand(paramCommand);
		
		RptstyleWrap rptstyle=this.thumbList.getStylethumbpane(stylename).getRptstyle();
		clientRequest.addCommand(new StringCommand(rptstyle.toGson()));
		
		try
		{
			ServerResponse response = SendHelper.sendRequest(clientRequest);
			if (!response.getCommand().startsWith("+OK"))
			{
				throw new Exception(response.getCommand());
			}
		}
		catch (Exception e)
		{
			errorMessage("error", e.getMessage());
		}
	}

	
	
	/**
	 * 修改当前样式的设计
	 */
	protected void designStyle()
	{
		// Requires a selected style and an edit flag from OpstyleauthInfo for the current user's
		// id and role.
		if (currentStyle==null || currentStyle.length()==0)
		{
			errorMessage("提示", "先新增样式或点击打开样式");
			return;
		}
		Userruninfo logon = ClientUserManager.getCurrentUser();
		OpstyleauthInfo authInfo=OpstyleauthInfo.getAuth(this.caller.getOpid(), this.currentStyle, this.caller.getDtlflag(), logon.getUserid(),logon.getRoleid());
		if (!authInfo.isEditflag())
		{
			errorMessage("错误", "无权修改设计");
			return;
		}
		this.openDesigner(currentStyle);
	}

	
	
	
	/**
	 * Registered with the caller; on each reload it takes the caller's new model, syncs the
	 * columns and hands the model to the thumbnails, but it does not rebuild the tabs.
	 */
	class RetrievedModelListener extends CSteModelListenerAdaptor
	{

		public RetrievedModelListener()
		{
		}

		public void on_retrieved()
		{

			dataModel = caller.getOrgdm();
			syncColumns(dataModel);

			class NoopProgressListener implements CProgressIF
			{

				@Override
				public void appendMessage(String str)
				{

				}

				@Override
				public void close()
				{

				}

				@Override
				public void messageBox(String title, String msg)
				{

				}

			}
			;
			NoopProgressListener progressListener = new NoopProgressListener();
			thumbList.setProgif(progressListener);
			
			thumbList.setOrgdm(dataModel);
			
			onDataretrieved();
		}

	}
	
	
	/**
	 * 从displaycolumninfo里面得到，并更新到wrap的rptdatamodel里面去
	 */
	private void syncColumns(DBTableModel m)
	{
		// Skips the "行号" column and blanks the calculation and statistic fields. A "number" column
		// with a "combobox" editor is stored as "varchar" with halign "1", any other number column
		// gets halign "3", and every other type gets "1".
		wrap.rptdatamodel.columns.clear();
		for (DBColumnDisplayInfo displayInfo : m.getDisplaycolumninfos())
		{
			if (displayInfo.getColname().equals("行号"))
			{
				continue;
			}
			DBColumnInfo column = new DBColumnInfo();
			wrap.rptdatamodel.columns.add(column);
			
			column.setColumnname(displayInfo.getColname());
			column.setColtype(displayInfo.getColtype());
			column.setCnname(displayInfo.getTitle());
			column.setDbcalccol(false);
			column.setDbcalcexpr("");
			column.setParamname("");
			column.setStatistictype("");
			column.setStatisticexpr("");
			if (displayInfo.getColtype().equals("number"))
			{
				if (displayInfo.getEditcomptype().equals("combobox"))				
				{
					column.setColtype("varchar");
					column.setHalign("1");
				}
				else
				{
					column.setHalign("3");
				}
			}
			else
			{
				column.setHalign("1");
			}
			column.setDisplayformat("");
			column.setClassrelatetype("");
		}		
	}	
	
	
	/**
	 * 导出excel
	 */
	protected void exportExcel(boolean mergecell)
	{
		// For example, rptname "sales" with style "monthly" gives the name "sales_monthly". The
		// export fills a new one-sheet workbook, and the cursor is restored in finally even when
		// the export fails.
		if (currentStyle==null)
		{
			this.errorMessage("错误", "先点击选中打开一个样式再导出");
			return;
		}
		RptstylethumbPane stylethumbpane=this.thumbList.getStylethumbpane(currentStyle);
		XSSFWorkbook xssfWorkbook=new XSSFWorkbook();
		XSSFSheet xssfSheet=xssfWorkbook.createSheet();
		try
		{
			this.setWaitcursor();
			Exporthelper exporthelper=new Exporthelper();
			String filename=wrap.rptname+"_"+currentStyle;
			exporthelper.exportExcel(stylethumbpane.pivotcreator,xssfWorkbook,xssfSheet,filename,mergecell);
		}
		catch (Exception ex)
		{
			logger.error("Error", ex);
			this.errorMessage("错误", ex.getMessage());
		}
		finally
		{
			this.setDefaultcursor();
		}
	}
	
	
	
	
	
	/**
	 * Subtracts one from the tab index to reach rptstyles; for example, tab 2 gives
	 * rptstyles.get(1). Tab 0 gives -1 and leaves currentStyle unchanged.
	 */
	class StyleTabChangeListener implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			int index=tabbedPane.getSelectedIndex();
			index--;
			if (index<0)
			{
				return;
			}
			currentStyle=wrap.rptstyles.get(index).stylename;
		}
	}
	
	
	
	/**
	 * After the default handling, a closing window also closes the op registered under this
	 * frame's opid.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			Category.getInstance(this.getClass()).debug("window event="+e.getID()+",close opid="+getOpid());
			OpRunHepler hepler=new OpRunHepler();
			hepler.closeOp(getOpid());
		}
	}	
	
	
}
