/*
 * Lets the user upload a list of local files and directories into the server directory dirId, with
 * one table row and one status per entry. createContentPanel fills the table from the list, and
 * the OK action starts a daemon thread that runs uploadSelected. uploadSelected walks the list in
 * order, checks create rights through dirAuth, and calls uploadFile or uploadDirectory for each
 * row not yet marked successful. uploadFile first tries an UploadTask transfer and, if that does
 * not end in a registered file, sends the file in 512 KB chunks through server requests. The
 * worker thread and the cancel button share uploadState: 1 while uploading, -1 once cancel is
 * asked, 0 otherwise.
 */
package com.callebex.efiles.browser;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.np.util.StringUtil;
import com.callebex.p2p.UnifileUploader;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.task.FileURI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public class UploadefilesDialog
    extends StandardDialog {
  /**
   * The list given to the constructor; uploadSelected walks it in order and matches each entry to
   * a table row by file name.
   */
  List<File> files;
  private DBTableModel dbModel;
  private Sumdbmodel sumModel;
  private FilelistTable fileTable;
  String dirId;
  Category logger = Category.getInstance(UploadefilesDialog.class);
  private JProgressBar progressBar;
  DirauthIF dirAuth = null;
  /**
   * Read by the worker between entries and between chunks, so setting -1 stops the upload at the
   * next check rather than at once.
   */
  int uploadState = 0; //0,开始,1,正在上传,-1,中断上传
  private JLabel statusLabel;
  /**
   * Created in createButtonPanel; uploadDirectory reads it for every nested directory it meets.
   */
  private JCheckBox includeSubdirs;

  public UploadefilesDialog(Frame owner,
                            String strTitle,
                            String dirid,
                            List<File> filelist,
                            DirauthIF dirauth) throws
      HeadlessException {
    super(owner, strTitle, true);
    this.dirId = dirid;
    this.files = filelist;
    this.dirAuth = dirauth;
  }

  @Override
public JComponent createBannerPanel() {
    BannerPanel aBannerPanel = new BannerPanel("上传文件和目录", "上传的目录时可以选择是否含子目录和文件。文件可以批量上传。不需要上传的文件可以选择“取消选中的上传”。输入的摘要将用于全文检索。");
    aBannerPanel.setFont(new Font("Tahoma", Font.PLAIN, 11));
    aBannerPanel.setBackground(Color.WHITE);
    aBannerPanel.setBorder(BorderFactory.createBevelBorder(1));
    return aBannerPanel;
  }

  @Override
public JComponent createContentPanel() {
    initTable();
    String strLn = ClientUserManager.getCurrentUser().getUsername();
    // Only plain files get a filesize and the fileid marker; a directory row gets just its name,
    // explain text and uploader name.
    for (File file : files) {
      if (!file.isDirectory()) {
        // The row count is taken before appendRow, so it indexes the newly added last row; with 3
        // rows already present, the new row is index 3.
        int row = dbModel.getRowCount();
        dbModel.appendRow();
        dbModel.setItemValue(row, "filename", file.getName());
        dbModel.setItemValue(row, "explain", file.getName());
        dbModel.setItemValue(row, "filesize", String.valueOf(file.length()));
        dbModel.setItemValue(row, "creemployeename", strLn);
        dbModel.setItemValue(row, "fileid", "1");//1表示不为空，其他无含义
      }
      else {
        int row = dbModel.getRowCount();
        dbModel.appendRow();
        dbModel.setItemValue(row, "filename", file.getName());
        dbModel.setItemValue(row, "explain", file.getName());
        dbModel.setItemValue(row, "creemployeename", strLn);
      }
    }

    JPanel jPanel3 = new JPanel();
    jPanel3.setLayout(new BorderLayout());
    JScrollPane scroll = new JScrollPane(fileTable);
    scroll.setPreferredSize(new Dimension(600, 400));
    jPanel3.add(scroll, BorderLayout.CENTER);

    JPanel buttomStatePanel = new JPanel();
    jPanel3.add(buttomStatePanel, BorderLayout.SOUTH);
    buttomStatePanel.setLayout(new BorderLayout());

    statusLabel = new JLabel("");
    statusLabel.setPreferredSize(new Dimension(600, 20));
    buttomStatePanel.add(statusLabel, BorderLayout.CENTER);

    progressBar = new JProgressBar();
    progressBar.setPreferredSize(new Dimension(600, 20));
    progressBar.setVisible(true);
    buttomStatePanel.add(progressBar, BorderLayout.SOUTH);

    return jPanel3;
  }

  @Override
public ButtonPanel createButtonPanel() {
    ButtonPanel aButtonPanel = new ButtonPanel();
    JButton okButton = new JButton();
    JButton delbButton = new JButton();
    JButton cancelButton = new JButton();

    okButton.setName("OK");
    cancelButton.setName("CANCEL");
    delbButton.setName("del");

    includeSubdirs = new JCheckBox("含子目录");
    includeSubdirs.setSelected(true);
    aButtonPanel.add(includeSubdirs);
    aButtonPanel.addButton(okButton, "AFFIRMATIVE");
    aButtonPanel.addButton(delbButton);
    aButtonPanel.addButton(cancelButton, "CANCEL");

    okButton.setAction(new AbstractAction("全部上传") {
      public void actionPerformed(ActionEvent ae) {
        startUpload();
      }
    });

    delbButton.setAction(new AbstractAction("取消选中") {
      public void actionPerformed(ActionEvent ae) {
        deleteSelected();
      }
    });

    cancelButton.setAction(new AbstractAction(UIDefaultsLookup.getString(
        "OptionPane.cancelButtonText")) {
      public void actionPerformed(ActionEvent ae) {
        // With no upload running, cancel closes the dialog with result -1. During an upload it
        // only requests a stop, and the dialog stays open while the worker shows the abort
        // warning.
        if ( (uploadState == 0) || (uploadState < 0)) {
          setDialogResult(-1);
          setVisible(true);
          dispose();
        }
        else { //等待上传结束后，退出
          uploadState = -1;
        }
      }
    });

    setDefaultCancelAction(cancelButton.getAction());
    setDefaultAction(okButton.getAction());
    getRootPane().setDefaultButton(okButton);
    aButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return aButtonPanel;
  }

  /**
   * The table shows sumModel, which wraps dbModel, so row events are fired on sumModel while
   * values are written to dbModel. The listed columns are removed from fileTable, but values are
   * still set on dbModel by column name.
   */
  void initTable() {
    dbModel = Filedbmodel.createDbmodel();
    sumModel = new Sumdbmodel(dbModel);
    fileTable = new FilelistTable(sumModel, true);
    fileTable.removeColumn("fileid");
    fileTable.removeColumn("dirid");
    fileTable.removeColumn("creemployeeid");
    fileTable.removeColumn("creemployee");
    fileTable.removeColumn("credate");
    fileTable.removeColumn("Modifyemployeeid");
    fileTable.removeColumn("Modifyemployeename");
    fileTable.removeColumn("Modifydate");
    fileTable.removeColumn("filetype");
    fileTable.removeColumn("fileuri");
    fileTable.getSelectionModel().setSelectionMode(ListSelectionModel.
                                                   MULTIPLE_INTERVAL_SELECTION);
  }

  /**
   * Centers the dialog after pack has sized it.
   */
  public void pack() {
    super.pack();
    localCenter();
  }

  /**
   * 启动一个线程上传文件
   */
  void startUpload() {
    // The check and the set at 212 run on the event thread, so a second OK click during an upload
    // returns here.
    if (this.uploadState == 1) {
      return; //正在上传
    }
    uploadState = 1;
    Runnable loader = new Runnable() {
      public void run() {
        try {
          // The finally resets the state to 0 even after a cancel, so a later click starts again.
          // Rows already marked successful are skipped on that rerun.
          uploadState = 1;
          progressBar.setVisible(true);
          // The dialog closes with result 0 only when every entry succeeded; after a failure or
          // cancel it stays open.
          if (uploadSelected()) {
            setDialogResult(0);
            setVisible(true);
            dispose();
          }
          if (uploadState < 0) {
            CMessageDialog.warnMessage(UploadefilesDialog.this,
                                       "中止", "上传中止!");
          }
        }
        finally {
          progressBar.setVisible(true);
          uploadState = 0;
        }

      }
    };
    Thread loaderThread = new Thread(loader);
    // A daemon thread, so an unfinished upload does not keep the JVM running.
    loaderThread.setDaemon(true);
    loaderThread.start();
  }

  /**
   * Returns true only when each listed entry either has no matching row, is already marked
   * successful, or uploads now. It stops at the first failing entry and leaves later rows
   * untouched. Editing is stopped before explain values are read.
   */
  boolean uploadSelected() {
    fileTable.stopEdit();
    //检查权限
    if (!dirAuth.canCreatefile(ClientUserManager.getCurrentUser(), dirId)) {
      CMessageDialog.errorMessage(this, "错误", "没有上传文件授权");
      return false;
    }
    for (int i = 0; i < files.size(); i++) {
      if (this.uploadState < 0) {
        return false; //退出
      }
      File file = files.get(i);
      if (file.isFile()) {
        // A negative result, e.g. after the row was removed through deleteSelected, makes the loop
        // skip this entry without a message.
        int row = dbModel.searchColumnvalue("filename", file.getName());
        if (row >= 0) {
          // Skipping rows marked successful makes a retry after a failure or cancel continue with
          // the unfinished entries.
          if (!dbModel.getItemValue(row, "uploadstatus").equals("成功")) {
            String strExp = dbModel.getItemValue(row, "explain");
            fileTable.getSelectionModel().setSelectionInterval(row, row);
            dbModel.setItemValue(row, "uploadstatus", "正在上传");
            // Each status change fires a row event on sumModel and scrolls to that row so the user
            // sees the active entry.
            fileTable.tableChanged(new TableModelEvent(sumModel, row));
            fileTable.scrollToCell(row, 1);
            boolean bUpload = this.uploadFile(dirId, strExp, file);
            if (!bUpload) { //上传失败
              onUploadFailed(dirId, file);
              dbModel.setItemValue(row, "uploadstatus", "失败");
              fileTable.tableChanged(new TableModelEvent(sumModel, row));
              fileTable.scrollToCell(row, 1);
              return false;
            }
            dbModel.setItemValue(row, "uploadstatus", "成功");
            fileTable.tableChanged(new TableModelEvent(sumModel, row));
            fileTable.scrollToCell(row, 1);
          }
        }
      }
      else if (file.isDirectory()) {
        int row = dbModel.searchColumnvalue("filename", file.getName());
        if (row >= 0) {
          if (!dbModel.getItemValue(row, "uploadstatus").equals("成功")) {
            String strExp = dbModel.getItemValue(row, "explain");
            fileTable.getSelectionModel().setSelectionInterval(row, row);
            dbModel.setItemValue(row, "uploadstatus", "正在上传");
            fileTable.tableChanged(new TableModelEvent(sumModel, row));
            fileTable.scrollToCell(row, 1);
            // Exceptions from uploadDirectory, such as a refused directory creation, are logged
            // and shown in an error dialog, and the batch ends with false.
            try {
              boolean bUpload = this.uploadDirectory(dirId, strExp,
                  file);

              if (!bUpload) { //上传失败
                onUploadFailed(dirId, file);
                dbModel.setItemValue(row, "uploadstatus", "失败");
                fileTable.tableChanged(new TableModelEvent(sumModel, row));
                fileTable.scrollToCell(row, 1);
                return false;
              }
              dbModel.setItemValue(row, "uploadstatus", "成功");
              fileTable.tableChanged(new TableModelEvent(sumModel, row));
              fileTable.scrollToCell(row, 1);
            }
            catch (Exception ee) {
              logger.error("Error", ee);
              CMessageDialog.errorMessage(this, "错误", ee.getMessage());
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * 在服务器上新建目录，并上传其中的文件和子目录
   * @param parentDirid String
   * @param strExp String
   * @param dirFile File
   * @return boolean
   * @throws Exception
   */
  private boolean uploadDirectory(String parentDirid, String strExp,
                                  File dirFile) throws Exception {
    // Creates the directory on the server under parentDirid and takes the new dirid from the
    // second response command. Child files then go through uploadFile with their own names as
    // explain, and subdirectories recurse unless includeSubdirs is unchecked. Child results are
    // not checked, so this returns true once the directory itself exists. A non-directory returns
    // true without a request.
    if (dirFile.isDirectory()) {
      ClientRequest request = new ClientRequest("npserver.efiles.新建目录");
      ParamCommand cmd = new ParamCommand();
      cmd.addParam("dirname", dirFile.getName());
      cmd.addParam("parentdirid", parentDirid);
      request.addCommand(cmd);

      ServerResponse response = SendHelper.sendRequest(request);
      if (!response.getCommand().startsWith("+OK")) {
        throw new Exception(response.getCommand());
      }
      ParamCommand cmd1 = (ParamCommand) response.commandAt(1);
      String dirid = cmd1.getValue("dirid");
      // listFiles gives null for an unreadable directory; the loop guard then uploads nothing.
      File []files = dirFile.listFiles();
      for (int j = 0; files != null && j < files.length; j++) {
        File file = files[j];
        if (file.isFile()) {
          uploadFile(dirid, file.getName(), file); //忽略错误，继续上传
        }
        else if (file.isDirectory()) {
          if(!this.includeSubdirs.isSelected()){
            continue;
          }
          uploadDirectory(dirid, file.getName(), file);
        }
      }

    }
    return true;
  }

  private void onUploadFailed(String dirid, File file) {
  }

  /**
   *  上传一个文件
   * @param strExp String
   * @param file File
   * @return boolean
   */
  private boolean uploadFile(String dirid, String strExp,
                             File file) {
    // Returns true when either the UploadTask transfer returns 0 and the server accepts the
    // registration, or the server accepts every chunk of the fallback transfer. A nonzero result
    // or any exception in the first path is logged and falls through to the chunked path, which
    // sends the whole file again.
    long size = file.length(); //上传总的字节数
    try{//先用UnifileUploader上传，失败时再分块上传
      FileURI fileuri= buildFileUri(dirid,file.getName());
      UploadTask uploader=new UploadTask(file,fileuri);
      int result=uploader.upload();
      // A result of 0 means the content already reached fileuri, so this request only registers
      // the file, with withfile false.
      if(result==0){
       //通知登记服务器
       ClientRequest request = new ClientRequest("npserver.efiles.上传文件");
       ParamCommand cmd1 = new ParamCommand();
       request.addCommand(cmd1);
       cmd1.addParam("dirid", dirid);
       //withfile,false表示不上传文件，只是登记文件，startpos=0
       cmd1.addParam("withfile", "false");
       cmd1.addParam("startpos", "0");
       cmd1.addParam("filename", file.getName());
       cmd1.addParam("explain", strExp);
       //finished,是否传输结束
       cmd1.addParam("finished", "true");
       ServerResponse response = SendHelper.sendRequest(request);
       if (!response.getCommand().startsWith("+OK")) {
         throw new Exception(response.getCommand());
       }
       return true;
     }
    }
    catch (Exception e) {
      logger.error("Error",e);
    }

    // In the fallback each request carries at most 512*1024 = 524288 bytes, plus startpos, the
    // number of bytes sent before that chunk.
    int chunkSize=512*1024;//交易中，每次传输的数据块大小
    byte[] buffer = new byte[chunkSize];
    long totallen=0;//总的字节数
    double percent;
    FileInputStream fin = null;
    DecimalFormat d = new DecimalFormat("##.0");
    progressBar.setStringPainted(true);
    try {
      statusLabel.setText("正在上传:" + file.getAbsolutePath());
      fin = new FileInputStream(file);
      // The bar counts KB so large sizes fit its int range; e.g. a 3 GB file gives a maximum of
      // 3,145,728.
      progressBar.setMaximum((int) (size / 1024));
      progressBar.setValue((int) (totallen / 1024));
      String fileName = file.getName();
      //没有修改权限且已有同名文件时，换一个文件名上传
      if (!dirAuth.canModifyfile(ClientUserManager.getCurrentUser(), dirid) &&
          fileExists(dirid, fileName)) {
        fileName = buildUniqueFileName(dirid, file.getName());
      }
      do {
        long startpos = totallen;
        int reallen = fin.read(buffer);
        // read returns -1 at end of file, so an empty file sends no chunk and still returns true.
        if (reallen <= 0) {
          break;
        }
        // A cancel takes effect between chunks; returning here skips the status text, and the
        // finally still closes the stream.
        if(uploadState<0){//取消上传
          return false;
        }

        ClientRequest request = new ClientRequest("npserver.efiles.上传文件");
        ParamCommand cmd1 = new ParamCommand();
        request.addCommand(cmd1);
        cmd1.addParam("withfile", "true");
        cmd1.addParam("dirid", dirid);
        cmd1.addParam("startpos", String.valueOf(startpos));
        cmd1.addParam("filename", fileName);
        cmd1.addParam("explain", strExp);
        // Only the chunk that reaches size is marked finished. With size 1,200,000 the chunks are
        // 524288, 524288 and 151424, and only the third gives totallen+reallen = 1,200,000.
        cmd1.addParam("finished",totallen+reallen >=size?"true":"false");
        request.addCommand(new BinfileCommand(buffer, 0, reallen));
        ServerResponse response = SendHelper.sendRequest(request);
        if (!response.getCommand().startsWith("+OK")) {
          throw new Exception(response.getCommand());
        }
        totallen += reallen;
        //计算完成百分比
        progressBar.setValue((int) (totallen / 1024));
        // The percentage is computed in bytes: 1,048,576 of 1,200,000 gives 87.38, shown as 87.4
        // by the ##.0 format.
        percent = 100.0 * totallen / file.length();
        String strPrb = "完成" +d.format(percent) + "%";
        progressBar.setString(strPrb);
      }
      while (true); //正常退出
      statusLabel.setText("上传成功:" + file.getAbsolutePath());
    }
    catch (Exception e) {
      logger.error("", e);
      statusLabel.setText("上传失败:" + file.getAbsolutePath());
      CMessageDialog.errorMessage(this,"错误",e.getMessage());
      return false;
    }
    finally {
      try {
        if (fin != null) {
          fin.close();
        }
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    return true;
  }

  /**
   * 生成目录中不重名的文件名，形如 name (1).ext
   */
  private String buildUniqueFileName(String dirid, String fileName) {
    // The extension starts at the last dot, so a.tar.gz becomes a.tar (1).gz, and a name without a
    // dot gets the suffix at its end. Numbers rise from 1 until fileExists reports no match.
    // fileExists returns false when its query fails, so a failing query ends the loop at the first
    // candidate.
    int dotPos = fileName.lastIndexOf(".");
    String baseName = fileName;
    String ext = "";
    if (dotPos >= 0) {
      baseName = fileName.substring(0, dotPos);
      ext = fileName.substring(dotPos);
    }
    int n = 1;
    while (true) {
      String candidate = baseName + " (" + n + ")" + ext;
      if (!fileExists(dirid, candidate)) {
        return candidate;
      }
      n++;
    }
  }

  private boolean fileExists(String dirid, String fileName) {
    // Looks for at most one row of np_efiles_file with this dirid and name; quotes in the name are
    // doubled for the SQL literal. A query exception is logged and counted as no such file.
    String sql = "select * from np_efiles_file where dirid=" + dirid +
        " and filename='" + fileName.replace("'", "''") + "'";
    RemotesqlHelper helper = new RemotesqlHelper();
    try {
      return helper.doSelect(sql, 0, 1).getRowCount() > 0;
    }
    catch (Exception e) {
      logger.error("Error", e);
      return false;
    }
  }

  /**
   * Collects all selected rows first, marks each one deleted, and only then lets clearDeleted
   * remove them, so indexes do not shift inside the loop. Entries whose row is gone are later
   * skipped by uploadSelected's name lookup.
   */
  void deleteSelected(){
    fileTable.stopEdit();
    int []rows=fileTable.getSelectedRows();
    for (int i = 0; rows!=null&&i < rows.length; i++) {
      int row=rows[i];
      dbModel.getRecordThunk(row).setDbdeleted(1);
    }
    dbModel.clearDeleted();
    sumModel.fireDatachanged();
    fileTable.tableChanged(new TableModelEvent(sumModel));

  }

   /**
    * Runs one UnifileUploader transfer of file to uri over the server's UDP port. As the
    * uploader's notifier it drives the dialog's progressBar. isStoped always returns false and
    * uploadState is not read here.
    */
   class UploadTask implements P2pDownloadNotifyIF {
    File file;
    FileURI uri;
    public UploadTask(File file, FileURI uri) {
      this.file=file;
      this.uri=uri;
    }
    public int upload() throws Exception {
       progressBar.setStringPainted(true);
       UnifileUploader uploader=new UnifileUploader();
       uploader.setNotifyer(this);
       String serverIp = DefaultNPParam.getServerip();
       return uploader.uploadFile(serverIp,
                                  DefaultNPParam.serverudpport, file,
                                  uri);

     }
     public void close(int reason){


     }

     long lastNotifyTime=0;
     /**
      * Sets the bar maximum to totalsize on every call. The speed is downloadedsize / usetimems *
      * 1000 bytes per second; e.g. 2,000,000 bytes in 4000 ms gives 500,000, formatted by
      * StringUtil.bytes2string.
      */
     public void notify(int totalsize, int downloadedsize,long usetimems) {
       if (System.currentTimeMillis() - lastNotifyTime > 500) {
         lastNotifyTime = System.currentTimeMillis();
       }
       progressBar.setMaximum(totalsize);
       progressBar.setValue(downloadedsize);
       DecimalFormat d = new DecimalFormat("##.0");
       String size= StringUtil.bytes2string((int)((double) downloadedsize / usetimems * 1000.0));
       String strPrb = "完成" +d.format((100.0*downloadedsize) / totalsize) + "%，速度"+size;
       progressBar.setString(strPrb);
     }

     public void log(String logmsg) {
     }

     public boolean isStoped() {
       return false;
     }

   }

   /**
    * Reads the diruri of the directory row with this dirid and builds the file URI from it. A
    * query failure propagates to uploadFile, which then falls back to the chunked transfer.
    */
   FileURI buildFileUri(String dirid,String fileName)throws Exception{
     String sql = "select * from np_efiles_dir where dirid="+dirid;
     RemotesqlHelper helper = new RemotesqlHelper();
     DBTableModel model = helper.doSelect(sql, 0, 1);
     String diruri=model.getItemValue(0,"diruri");
     return FileURI.createEfilesfile(diruri,fileName);
   }

}
