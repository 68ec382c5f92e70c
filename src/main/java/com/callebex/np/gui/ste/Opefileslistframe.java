/*
 * Shows and manages the electronic files attached to one business record: a query loads the file
 * rows from the server, a toolbar downloads, opens, saves, uploads or deletes them, and a
 * per-function permission check gates each action. doQuery must be called first, because it stores
 * the record context (model, opid, steclassname, pkid) and resolves the permission source that
 * every later action reads. Downloads run through DownloadService, and the inner callback classes
 * report completion on the message label through the Swing event thread. Upload and delete both
 * end by calling doQuery again, so the table always reflects the server after a change.
 */
package com.callebex.np.gui.ste;

import com.callebex.efiles.browser.AfterdownloadAction;
import com.callebex.efiles.browser.DownloadService;
import com.callebex.efiles.browser.FilelistTable;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.env.Configer;
import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.oxc.OpenLTWnd;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.FileUtils;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.ApIF;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerClient;
import com.callebex.qf.common.Qfeditcontrol;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class Opefileslistframe extends CFrame {
	/**
	 * Holds the most recently created frame; both getInstance and the constructor overwrite it, so
	 * it always points at the newest window.
	 */
	protected static Opefileslistframe instance = null;
	Category logger = Category.getInstance(Opefileslistframe.class);

	protected DBTableModel filelistdm;
	protected Sumdbmodel sumdm;
	protected FilelistTable filelisttable;

	protected JLabel lbmessage = new JLabel("test");
	
	protected String opid ;
	protected String pkid ;
	protected String steclassname;
	/**
	 * Record context set by doQuery; delete, upload and the permission checks all read these
	 * fields, so they stay null until the first query.
	 */
	CModelBase stemodel = null ;
	/**
	 * Permission source resolved in doQuery from stemodel or its master/detail model; when it is
	 * null, canEfile allows every function unless the approval check blocks it.
	 */
	ApIF apControl = null;

	/**
	 * Width given to the table's scroll pane in initLayout.
	 */
	int tableWidth = 500;

	protected JButton btnscan;
	protected JButton btndownload;
	protected JButton btndownloadopen;
	protected JButton btndownloadsaveas;
	protected JButton btnupload;
	protected JButton btndelete;

	/**
	 * Every call builds a new frame: it first tries to load the class named zx_Opefileslistframe
	 * through DefaultNPParam.classloader, and falls back to this base class if that load fails for
	 * any reason.
	 */
	public static Opefileslistframe getInstance(){
		instance = null ;
		try{
		  instance = (Opefileslistframe)Class.forName("com.callebex.np.gui.ste.zx_Opefileslistframe",true,
			DefaultNPParam.classloader).newInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
		if (instance == null){
			instance = new Opefileslistframe();
		}
		// Packing here gives the caller a frame already sized to its preferred size.
		instance.pack();
		return instance;
	}

	protected Opefileslistframe() {
		super("电子档案管理");
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setAlwaysOnTop(true);
		// Sets the shared instance here as well, so a frame built directly through a subclass
		// constructor is also recorded.
		instance = this ;
		initLayout();
		Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frmsize = this.getPreferredSize();
		// Places the frame at the top right of the screen; for a 1920-pixel screen and a 510-pixel
		// frame, x = 1920 - 510 - 10 = 1400 and y = 90. The preferred size is only meaningful here
		// because initLayout has already run.
		setLocation(scrsize.width - frmsize.width - 10, 90);
	}
	void initLayout() {
   lbmessage = new JLabel("");
   lbmessage.setHorizontalTextPosition(SwingConstants.CENTER);
	this.getContentPane().setLayout(new BorderLayout());
		// The table must exist before the scroll pane that wraps it is built on the next line.
		this.initTable();
		JScrollPane scrollpane = new JScrollPane(filelisttable);
		scrollpane.setPreferredSize(new Dimension(tableWidth,200));
		this.getContentPane().add(scrollpane, BorderLayout.CENTER);
		this.getContentPane().add(createBottom(), BorderLayout.SOUTH);
	}

	protected JPanel createBottom() {
		JPanel pnl = new JPanel();
		pnl.setLayout(new BorderLayout());
		lbmessage.setText("");
		lbmessage.setPreferredSize(new Dimension(200,27));
		pnl.add(lbmessage);
		// Adding the same label a second time moves it, so it ends up only in the NORTH region
		// above the toolbar.
		pnl.add(lbmessage,BorderLayout.NORTH);
		pnl.add(createToolbar(),BorderLayout.CENTER);
		return pnl;
	}

	protected JPanel createToolbar(){
		JPanel buttonpanel = new JPanel();
		BoxLayout layout = new BoxLayout(buttonpanel ,BoxLayout.LINE_AXIS);
btnscan = new JButton( new AbstractAction("扫描") {
	public void actionPerformed(ActionEvent e) {
		doScan();
	}
} );
buttonpanel.add(btnscan);

btndownloadopen =
	new JButton( new AbstractAction("下载打开") {
	public void actionPerformed(ActionEvent e) {
		 // Each download-style button checks the download permission before acting, and shows an
		 // error instead of starting the download when it is refused.
		 if( !canEfile("download") ){
			 errorMessage("错误","无权下载电子档案" );
			 return ;
		 }
		// The finally block restores the cursor even when openFile throws.
		try{
			setWaitcursor();
			openFile();
		}finally{
			setDefaultcursor();
		}
	}
	  });
	buttonpanel.add(btndownloadopen);

btndownload =
	new JButton( new AbstractAction("下载文件") {
	public void actionPerformed(ActionEvent e) {
		 if( !canEfile("download") ){
			 errorMessage("错误","无权下载电子档案" );
			 return ;
		 }
		try{
			setWaitcursor();
			downloadFile();
		}finally{
			setDefaultcursor();
		}
	}
  });
buttonpanel.add(btndownload);

btndownloadsaveas =
	new JButton( new AbstractAction("另存为") {
	public void actionPerformed(ActionEvent e) {
		 if( !canEfile("download") ){
			 errorMessage("错误","无权下载电子档案" );
			 return ;
		 }
		try{
			setWaitcursor();
			downloadFileSaveas();
		}finally{
			setDefaultcursor();
		}
	}
  });
buttonpanel.add(btndownloadsaveas);

btnupload =
	new JButton( new AbstractAction("上传文件") {
	public void actionPerformed(ActionEvent e) {
		 if( !canEfile("upload") ){
			 errorMessage("错误","无权上传电子档案" );
			 return ;
		 }
		uploadFile();
	}
  });
buttonpanel.add(btnupload);

// Subclasses can add their own buttons here; they appear between the upload and delete buttons.
insertOtherbutton(buttonpanel);

btndelete =
	new JButton( new AbstractAction("删除文件") {
	public void actionPerformed(ActionEvent e) {
		 if( !canEfile("delete") ){
			 errorMessage("错误","无权删除电子档案" );
			 return ;
		 }
		deleteFile();
	}
  });
buttonpanel.add(btndelete);

JButton btnClose = new JButton( new AbstractAction("关闭") {
	public void actionPerformed(ActionEvent e) {
		setVisible(false);
	}
  });
buttonpanel.add(btnClose);
return buttonpanel ;
	}

	/**
	 * Adds nothing by default; this is the hook subclasses override.
	 */
	protected void insertOtherbutton(JPanel buttonpanel) {
    ;
  }

	protected void deleteFile(){
		// Returns at once when the table is empty, so no confirmation dialog appears.
		if(this.filelistdm.getRowCount()<1) return; ;
		YesnoDialog dlg = new YesnoDialog(this,"警告","确认在服务器删除文件？");
		dlg.pack();
		dlg.setVisible(true);
		 // Only the value 1 from the dialog counts as confirmation; any other answer cancels the
		 // delete.
		 if(dlg.getYesno() != 1 ) return;
		// Builds a model with the same columns and fills it with only the selected rows, so the
		// server receives just the files to delete.
		DBTableModel delfilelistdm = filelistdm.copyStruct() ;
		StringBuffer sql = new StringBuffer() ;
		int rows[] = filelisttable.getSelectedRows();
		for (int i=0;rows!=null&&i<rows.length;i++){
			int row = rows[i];
			delfilelistdm.getDataVector().add(filelistdm.getRecordThunk(row));
		}
		ClientRequest request = new ClientRequest("npserver.unifile.删除文件");
	  DataCommand cmd = new DataCommand();
	  request.addCommand(cmd);
	  cmd.setDbmodel(delfilelistdm);
	try{
	  ServerResponse response = SendHelper.sendRequest(request);
	  // Any server reply that does not start with "+OK" is turned into an exception, so the reply
	  // text is shown in the error dialog.
	  if(!response.getCommand().startsWith("+OK"))
	    throw new Exception(response.getCommand());
		stemodel.onUploadefilesuccess(opid,pkid);
		// Invalidates the client cache entry keyed as opid:steclassname:pkid, for example
		// "12:Order:345", so other views reload this record's attachment list.
		ChangepointClientCache.getInstance().cacheUpdate("功能电子档案附件缓存",opid+":"+steclassname+":"+pkid );
	}catch(Exception e){
		logger.error("Error",e);
		errorMessage("error",e.getMessage());
		return;
	}
	finally{

		// Runs after both success and failure, even after the return in the catch block, so the
		// table is always reloaded from the server.
		doQuery(stemodel,opid,steclassname,pkid);
	}
	}

  /**
   * Builds the file URI from the row's opid, steclassname, pkid, classname and filename, then
   * starts an asynchronous download whose after-download action opens the file.
   */
  protected void openFile(int row) {
			String opid = filelistdm.getItemValue(row,"opid");
			String steclassname = filelistdm.getItemValue(row,"steclassname");
			String pkid = filelistdm.getItemValue(row,"pkid");
			String classname = filelistdm.getItemValue(row,"classname");
			String filename = filelistdm.getItemValue(row,"filename");
			FileURI fileuri = FileURI.createOpefiles(opid,steclassname,pkid,classname,filename);
			AfterdownloadOpenAction action = new AfterdownloadOpenAction(fileuri.toString());
			DownloadService.getInstance().download(fileuri,
				 new OpefilesdownloadCallback(lbmessage,filename,action,fileuri) );
	}

	/**
	 * Same as openFile(int), but with a plain AfterdownloadAction, so the file is only fetched
	 * into local storage.
	 */
	protected void downloadFile(int row) {
			String opid = filelistdm.getItemValue(row,"opid");
			String steclassname = filelistdm.getItemValue(row,"steclassname");
			String pkid = filelistdm.getItemValue(row,"pkid");
			String classname = filelistdm.getItemValue(row,"classname");
			String filename = filelistdm.getItemValue(row,"filename");
			FileURI fileuri = FileURI.createOpefiles(opid,steclassname,pkid,classname,filename);
			AfterdownloadAction action = new AfterdownloadAction();
			DownloadService.getInstance().download(fileuri,
					new OpefilesdownloadCallback(lbmessage,filename,action,fileuri) );
	}

	/**
	 * Download listener for the open and plain download actions; when the download succeeds it
	 * shows the local path of the finished file on the message label.
	 */
	protected class OpefilesdownloadCallback extends  OpefilesdownloadNotify {
		FileURI fileuri ;
		JLabel msglabel = null;
		public OpefilesdownloadCallback(JLabel msglabel,String filename,AfterdownloadAction action,FileURI fileuri) {
			super(msglabel,filename,action);
			this.fileuri = fileuri ;
			this.msglabel = msglabel;
		}
		public void close(int result){
			super.close(result);
			// Only a result of 0 goes on to report the file; any other result leaves the label as
			// the parent class set it.
			if( result != 0)
				return ;
			final StringBuffer sb = new StringBuffer();
				try{
				File finishfile = FileuriManagerClient.getInstance().fileuri2file(fileuri);
				// If resolving the local file fails, the buffer stays empty, and the label below
				// is cleared to an empty text.
				sb.append(finishfile.getAbsolutePath()+"下载完成");
			}catch(Exception e){
				e.printStackTrace();
			}
			if( msglabel != null ){
					Runnable task = new Runnable() {
						public void run() {
							msglabel.setText(sb.toString() );
						}
					};
					// The label is updated through invokeLater because this callback may run off
					// the Swing event thread.
					SwingUtilities.invokeLater(task);
			}
		}
	}

	/**
	 * Repeats the download permission check so that a double-click on the table, which bypasses
	 * the button, is also refused when the download right is missing.
	 */
	protected void openFile(){
		if( !canEfile("download") ) return ;
		int rows[] = filelisttable.getSelectedRows() ;
		for (int i=0;rows!=null&&i<rows.length;i++){
			int row = rows[i];
			openFile(row);
		}
	}

	protected void downloadFile(){
		int rows[] = filelisttable.getSelectedRows() ;
		for (int i=0;rows!=null&&i<rows.length;i++){
			int row = rows[i];
			downloadFile(row);
		}
	}

	/**
	 * Asks for a target directory, starting from the last directory saved in
	 * conf/opefilesdir.properties or from "." when none is stored, then saves the choice back
	 * before downloading each selected row.
	 */
	protected void downloadFileSaveas(){
		String dirname = ".";
		Configer config = new Configer( new File("conf/opefilesdir.properties") );
		dirname = config.get("opefilesdir_name");
		if( dirname == null || dirname.trim().length()==0 ) dirname = ".";
		JFileChooser chooser = new JFileChooser( new File( dirname) );
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		int returnValue = chooser.showDialog( this, "保存" );
		// showDialog returns 0 only for approval, so cancelling or an error leaves the method
		// without touching the config.
		if( returnValue !=0 ) return;
		File dir = chooser.getSelectedFile();
		config.put("opefilesdir_name",dir.getPath() );
		config.saveConfigfile();

		int rows[] = filelisttable.getSelectedRows() ;
		for (int i=0;rows!=null&&i<rows.length;i++){
			int row = rows[i];
			downloadFileSaveas(dir,row);
		}
	}

	protected void downloadFileSaveas(File dir,int row) {
		String opid = filelistdm.getItemValue(row,"opid");
		String steclassname = filelistdm.getItemValue(row,"steclassname");
		String pkid = filelistdm.getItemValue(row,"pkid");
		String classname = filelistdm.getItemValue(row,"classname");
		String filename = filelistdm.getItemValue(row,"filename");
		FileURI fileuri = FileURI.createOpefiles(opid,steclassname,pkid,classname,filename);
		AfterdownloadAction action = new AfterdownloadAction();

		DownloadService.getInstance().download(fileuri,
			new OpefilesdownloadSaveasCallback(lbmessage,filename,action,fileuri,dir) );
	}

	/**
	 * Download listener for "save as": after a successful download it copies the cached file to
	 * dir/filename and reports the copied path.
	 */
	protected class OpefilesdownloadSaveasCallback extends  OpefilesdownloadNotify {
		FileURI fileuri ;
		JLabel msglabel = null;
		String filename;
		File dir;
		public OpefilesdownloadSaveasCallback(JLabel msglabel,String filename,
																					AfterdownloadAction action,FileURI fileuri,File dir) {
			super(msglabel,filename,action);
			this.fileuri = fileuri ;
			this.msglabel = msglabel;
			this.filename = filename;
			this.dir = dir;
		}
		public void close(int result){
			super.close(result);
			if( result != 0)
				return ;
			final StringBuffer sb = new StringBuffer();
				try{
				File finishfile = FileuriManagerClient.getInstance().fileuri2file(fileuri);
			  File df = new File(dir,filename);
	      // The filename comes from the server row; this check rejects any name that resolves
	      // outside the chosen directory, such as one containing "../".
	      if( !isInsideDir(dir,df) ){
	        throw new IOException("文件名无效："+filename);
	      }
	      if( ! df.exists() ){
	        // Parent directories are created only when the target does not exist yet; an existing
	        // file is overwritten by the copy.
	        df.getParentFile().mkdirs();
	      }
	      FileUtils.copyFile(finishfile,df);
				sb.append(df.getAbsolutePath()+"下载完成");
			}catch(Exception e){
				e.printStackTrace();
			}
			if( msglabel != null ){
					Runnable task = new Runnable() {
						public void run() {
							msglabel.setText(sb.toString() );
						}
					};
					SwingUtilities.invokeLater(task);
			}
		}
	}

	/**
	 * Compares canonical paths, which resolves "." and ".." segments. A separator is added to the
	 * base first, so with dir "/data/out" the file "/data/outside/a.txt" fails, because
	 * "/data/outside/a.txt" does not start with "/data/out/".
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if( !base.endsWith(File.separator) ) base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Stores the record context, refills the classname combobox with the model's file classes,
	 * resolves the permission source, reloads the file rows with a remote select, and finally
	 * refreshes the button states.
	 */
	public void doQuery(CModelBase stemodel,String opid,String steclassname,String pkid){
		this.stemodel = stemodel ;
		this.opid = opid ;
		this.pkid = pkid ;
		this.steclassname = steclassname;
		try{
			String classnames[] = stemodel.getOpefileClassnames(opid,steclassname);
			DBColumnDisplayInfo dinfo = filelistdm.getDBColumnDisplayInfo("classname");
			DBTableModel cbdm = dinfo.getCbdbmodel() ;
			cbdm.clearAll();
			// Each class name is written to both column 0 and column 1 of the combobox model, so
			// the stored value and the displayed text are the same.
			for (int i=0;i<classnames.length;i++){
				String cls = classnames[i];
				int insertrow = cbdm.getRowCount() ;
				cbdm.appendRow();
				cbdm.setItemValue(insertrow,0,cls);
				cbdm.setItemValue(insertrow,1,cls);
			}
      boolean jdk14 = false ;
			try{
			 // getDeclaredMethod throws rather than returning null when the method is absent, so
			 // the flag becomes true only when getTableeditcomp exists; otherwise getEditComponent
			 // is used.
			 if( DBColumnDisplayInfo.class.getDeclaredMethod("getTableeditcomp") != null)
			 	 jdk14 = true ;
			}catch(Exception e){
				e.printStackTrace();
			}
			CComboBox cb=null;
			if(jdk14)
				cb = (CComboBox)dinfo.getTableeditcomp();
			else
			  cb = (CComboBox)dinfo.getEditComponent();
			cb.fireDataChanged();
		}catch(Exception e){
			e.printStackTrace();
		}

		apControl = null ;
		// Looks for the permission source on the model itself first, then on the master/detail
		// model behind a CMasterModel or a CDetailModel.
		if( stemodel instanceof ApIF ){
			apControl = (ApIF)stemodel ;
		}else if( stemodel instanceof CMasterModel ){
			CMdeModel mdemodel =  ((CMasterModel)stemodel ).getMdemodel();
			if( mdemodel instanceof ApIF  ){
				apControl = (ApIF)mdemodel ;
			}
		}else if( stemodel instanceof CDetailModel ){
			CMdeModel mdemodel =  ((CDetailModel)stemodel ).getMdemodel();
			if( mdemodel instanceof ApIF  ){
				apControl = (ApIF)mdemodel ;
			}
		}
		try{
			// quotes are doubled so the class name cannot end the SQL string literal
			String steclassnameSql = steclassname == null ? null : steclassname.replace("'", "''");
			String sql = "select * from np_efiles_op_file_v where opid="+opid
				+" and pkid="+pkid
				+" and steclassname='"+steclassnameSql
				+"' ";
			RemotesqlHelper helper = new RemotesqlHelper();
			// Asks the server for up to 99999 rows starting at row 0.
			DBTableModel recvdm = helper.doSelect(sql,0,99999);
			for (int i=0;i<recvdm.getRowCount();i++){
				// Replaces each raw byte count with its KB text before binding, for example "2048"
				// becomes "2KB".
				recvdm.setItemValue(i,"filesize",formatFileSize(recvdm.getItemValue(i,"filesize") ) );
			}
			filelistdm.clearAll();
			filelistdm.bindMemds(recvdm);
			for (int i=0;i<recvdm.getRowCount();i++){
				// Marks every loaded row with status 0 after binding the rows.
				filelistdm.setdbStatus(i,0);
			}
			sumdm.fireDatachanged();
			filelisttable.tableChanged(new TableModelEvent(sumdm));
			if( this.filelistdm.getRowCount() > 0)
				filelisttable.getSelectionModel().setSelectionInterval(0,0);
			toFront();
		}catch(Exception e){
			logger.error("Error",e);
			errorMessage("错误",e.getMessage());
		}
		// Runs even after a failed query, so the buttons always match the newly stored context.
		updateButtonUI();
	}

	protected void updateButtonUI(){
		// Scanning is enabled together with upload, since both depend on the upload permission.
		btnscan.setEnabled(this.canEfile("upload"));
		btnupload.setEnabled(this.canEfile("upload"));
		btndownload.setEnabled(this.canEfile("download"));
		btndownloadopen.setEnabled(this.canEfile("download"));
		btndelete.setEnabled(this.canEfile("delete"));
	}

	void initTable() {
		filelistdm = createDbmodel();
		// The table shows the Sumdbmodel that wraps filelistdm, while row data is read from
		// filelistdm, so both models use the same row indexes.
		sumdm = new Sumdbmodel(filelistdm);
		filelisttable = new FilelistTable(sumdm);
		filelisttable.setReadonly(false);
		TableColumnModel colmodel = filelisttable.getColumnModel();
		TableColumn column0 = colmodel.getColumn(0);
		// Column 0 is the line-number column that createDbmodel puts first.
		CTableLinenoRender render = new CTableLinenoRender(sumdm);
		column0.setCellRenderer(render);
		filelisttable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		for (int i=0;i<colmodel.getColumnCount();i++){
			TableColumn col = colmodel.getColumn(i);
			String name = col.getHeaderValue().toString().toUpperCase();
			// Hides every column whose header title ends in "ID" by setting its width bounds to 0;
			// these are the creator, modifier, primary key, function and file ID columns.
			if ( name.endsWith("ID")){
				col.setMinWidth(0);
				filelisttable.getTableHeader().getColumnModel().getColumn(i).setMaxWidth(0);
				filelisttable.getTableHeader().getColumnModel().getColumn(i).setMinWidth(0);
			}
		}

		filelisttable.addMouseListener(new OpenfileMouseListener());
	}

  class OpenfileMouseListener extends MouseAdapter {
  	 public void mouseClicked(MouseEvent e){
		 // A double-click opens every selected row, not only the clicked one.
		 if(e.getClickCount()>1)
			{
				openFile() ;
			}
  	 }
   }

	/**
	 * Turns a byte count into whole kilobytes, rounded down, except that a nonzero size under 1 KB
	 * shows as 1. For example "500" gives "1KB", "0" gives "0KB", "1536" gives "1KB", and a value
	 * that is not a number gives "".
	 */
	static String formatFileSize(String sizestr){
		long creat1 = 0;
		try{
			creat1=Long.parseLong(sizestr);
		}catch(NumberFormatException e){
			return "";
		}
		if( creat1 != 0 && creat1/1024 == 0 ) creat1=1;
		else creat1 =  creat1/1024 ;
		return String.valueOf(creat1)+"KB";
	}

/**
 * Defines the column layout: line number, classname (editable through a combobox), then read-only
 * file data, with fileid as the primary key and NP_EFILES_FILE_SEQ as its sequence name.
 */
public static  DBTableModel createDbmodel(){
		Vector defs = new Vector();
		defs.add(new CLinenoDisplayinfo());
		// This column's display info is later fetched by name in doQuery to refill its combobox
		// list.
		DBColumnDisplayInfo dinfo = new DBColumnDisplayInfo("classname","varchar","分类名");
		dinfo.setEditcomptype("combobox");
		dinfo.setTablecolumnwidth(100);
		defs.add(dinfo);

		DBColumnDisplayInfo dinfo2 = new DBColumnDisplayInfo("filename","varchar","文件名");
		dinfo2.setTablecolumnwidth(240);
		dinfo2.setReadonly(true);
		defs.add(dinfo2);

		DBColumnDisplayInfo dinfo3 = new DBColumnDisplayInfo("uploadstatus","varchar","上传状态");
		dinfo3.setTablecolumnwidth(60);
		dinfo3.setReadonly(true);
		defs.add(dinfo3);

		DBColumnDisplayInfo dinfo4 = new DBColumnDisplayInfo("filesize","number","大小");
		dinfo4.setReadonly(true);
		defs.add(dinfo4);

		DBColumnDisplayInfo dinfo5 = new DBColumnDisplayInfo("inputmanname","varchar","创建人");
		dinfo5.setReadonly(true);
		defs.add(dinfo5);

		DBColumnDisplayInfo dinfo6 = new DBColumnDisplayInfo("credate","date","创建日期");
		dinfo6.setReadonly(true);
		dinfo6.setWithtime(true);
		dinfo6.setTablecolumnwidth(120);
		defs.add(dinfo6);

		DBColumnDisplayInfo dinfo7 = new DBColumnDisplayInfo("modifymanname","varchar","修改人");
		dinfo7.setReadonly(true);
		defs.add(dinfo7);

		DBColumnDisplayInfo dinfo8 = new DBColumnDisplayInfo("Modifydate","date","修改日期");
		dinfo8.setReadonly(true);
		dinfo8.setTablecolumnwidth(120);
		dinfo8.setWithtime(true);
		defs.add(dinfo8);

		DBColumnDisplayInfo dinfo9 = new DBColumnDisplayInfo("steclassname","varchar","位置");
		dinfo9.setReadonly(true);
		defs.add(dinfo9);

		DBColumnDisplayInfo dinfo10 = new DBColumnDisplayInfo("inputmanid","number","创建人ID");
		dinfo10.setReadonly(true);
		defs.add(dinfo10);

		DBColumnDisplayInfo dinfo11 = new DBColumnDisplayInfo("modifymanid","number","修改人ID");
		dinfo11.setReadonly(true);
		defs.add(dinfo11);

		DBColumnDisplayInfo dinfo12 = new DBColumnDisplayInfo("pkid","number","主键ID");
		dinfo12.setReadonly(true);
		defs.add(dinfo12);

		DBColumnDisplayInfo dinfo13 = new DBColumnDisplayInfo("opid","number","功能ID");
		dinfo13.setReadonly(true);
		defs.add(dinfo13);

		DBColumnDisplayInfo dinfo14 = new DBColumnDisplayInfo("fileid","number","文件ID");
		dinfo14.setReadonly(true);
		dinfo14.setIspk(true);
		dinfo14.setSeqname("NP_EFILES_FILE_SEQ");
		defs.add(dinfo14);

		return new DBTableModel(defs);
	}

	/**
	 * Does nothing before doQuery has set stemodel. The frame stops being always-on-top while
	 * pasteUploadefiles runs, and the finally block restores it even on an exception. The list is
	 * reloaded only when the call returns 0.
	 */
	protected void uploadFile(){
		if( stemodel != null ){
			try{
				setAlwaysOnTop(false);
				if( stemodel.pasteUploadefiles(pkid) == 0 ){
					this.doQuery(stemodel,opid,steclassname, pkid);
				}
			}finally{
				setAlwaysOnTop(true);
			}
		}
	}

	/**
	 * Upload and delete are refused when the record's Qfeditcontrol reports that documents cannot
	 * be deleted for this pkid. After that, the permission is read under the key
	 * "opefiles.<steclassname>.<func>", for example "opefiles.Order.upload". A missing or empty
	 * value counts as "1", so only an explicit value other than "1" refuses the function.
	 */
	protected boolean canEfile(String func){
		//审批中或已审批通过的单据(本窗口的pkid)不能上传、删除电子档案
		if( !func.equals("download") && stemodel instanceof CSteModel && ((CSteModel)stemodel).getQfeditctl() instanceof Qfeditcontrol
				&& !((Qfeditcontrol)((CSteModel)stemodel).getQfeditctl()).canDeletedoc(pkid) )
			return false;
		if( apControl == null )
			return true;
		String ap = apControl.getApvalue("opefiles."+this.steclassname+"."+func);
		if( ap==null || ap.length() == 0) ap="1";
		return "1".equals(ap);
	}

	/**
	 * Opens the scanning window; any exception from creating it is shown in an error dialog,
	 * together with the exception text.
	 */
	protected void doScan(){
		try{
			OpenLTWnd ltwnd = new OpenLTWnd();
		}catch(Exception e){
	errorMessage("错误","打开扫描设备失败："+ e.toString() );
		}

	}

}
