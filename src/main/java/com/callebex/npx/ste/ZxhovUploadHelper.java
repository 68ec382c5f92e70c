/*
 * Uploads a zip file to the server in chunks of up to 100 KB while a modal progress dialog with a
 * cancel button is shown. uploadZxhovfile builds the dialog, and a worker thread starts once the
 * window opens. The worker sends one request per chunk, carrying the name, the chunk length, the
 * start offset and a finished flag. The outer object's cancelled, succeeded and errorMessage
 * fields are shared by the caller, the worker thread and the dialog's cancel handler. Because the
 * dialog is modal, uploadZxhovfile returns only after the worker or the cancel button closes it.
 * getErrormessage gives the stored message afterwards.
 */
package com.callebex.npx.ste;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Category;

public class ZxhovUploadHelper {

  Category logger = Category.getInstance(ZxhovUploadHelper.class);

  boolean cancelled = false;
  boolean succeeded = false;
  String errorMessage = "";
  String hovName ; //hov的名称
  /**
   * 上传hov类规则文件
   * @param zxhovzipfile
   * @return true表示成功，false表示失败
   */
  public boolean uploadZxhovfile(String hovname,File zxhovzipfile) {
  	hovName = hovname;
    ProgressDialog dialog = new ProgressDialog("上传专项HOV文件");
    dialog.setStatus("上传文件" + zxhovzipfile.getName());
    dialog.pack();

    // The thread is started once the dialog has opened because showing the modal dialog does not
    // return until it closes.
    final UploadThread uploadThread = new UploadThread(zxhovzipfile, dialog);
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        uploadThread.start();
      }
    });

    dialog.setVisible(true);

    // Returns whatever the worker thread or the cancel handler last stored, read only after the
    // modal dialog has closed.
    return this.succeeded;
  }

  class UploadThread extends Thread {

	File file = null;
    ProgressDialog dialog = null;

    public UploadThread(File zipFile, ProgressDialog progressDialog) {
      this.file = zipFile;
      this.dialog = progressDialog;
    }

    public void run() {

      try {
        // The flags are reset at the start of each run so that an earlier upload's result does not
        // carry over.
        cancelled = false;
        succeeded = false;
        errorMessage = "";

        uploadFile(file);
        succeeded = true;

      } catch (Exception e) {
        logger.error("error", e);
        errorMessage = e.getMessage();
        succeeded = false;

      } finally {
        // Closing the dialog here releases the blocked setVisible call in uploadZxhovfile, whether
        // the upload returned or threw.
        dialog.setVisible(false);
        dialog.dispose();
      }
    }

    void uploadFile(File file) throws Exception {

      FileInputStream fin = null;

      try {
        int remainLength = (int) file.length();
        int splitLength = 100 * 1024; //每次传输100k
        String cmdText = "npdev:上传专项HOV";
        byte bs[] = new byte[splitLength];
        int startpos = 0; // 开始字符

        fin = new FileInputStream(file);

        // Each pass sends one chunk. The loop stops when the remaining count reaches zero or when
        // the cancel button has set cancelled, which is checked before every chunk.
        while (cancelled == false && remainLength > 0) {

          ClientRequest request = new ClientRequest(cmdText);
          ParamCommand cmd = new ParamCommand();
          request.addCommand(cmd);

          // read may return fewer bytes than the buffer holds, so the actual count drives the
          // length parameter, the next start offset and the remaining total.
          int splitLength2 = fin.read(bs); //byte数组实际长度。单位：字节
          cmd.addParam("hovname", hovName);
          cmd.addParam("length", String.valueOf(splitLength2));
          cmd.addParam("startpos", String.valueOf(startpos));

          startpos = startpos + splitLength2;

          String finished = "false";
          remainLength = remainLength - splitLength2;
          // For a 256000-byte file where each read fills the buffer, the chunks are 102400, 102400
          // and 51200 bytes at offsets 0, 102400 and 204800, and only the third sends
          // finished=true.
          if (remainLength == 0) {
            finished = "true";
          }
          cmd.addParam("finished", finished);
          request.addCommand(new BinfileCommand(bs, 0, splitLength2)); //二进制数据
          // The percentage covers bytes up to the end of this chunk, set before the chunk is sent.
          // For example, after the first chunk 102400 of 256000 bytes gives 40.
          float progress = startpos / (float) file.length() * 100;  //进度为小数
          dialog.setProgress( (int) progress);
          String retStr = SendHelper.sendRequest(request).getCommand();
          // Any reply not starting with +OK ends the upload with the reply text as the exception
          // message, which run stores in errorMessage.
          if (!retStr.startsWith("+OK")) {
            throw new Exception(retStr);
          }

        } //end while;

      } finally {
        if (fin != null) {
          fin.close();
        }
      }

    }
  }

  class ProgressDialog extends CDialog {

    private JLabel statusLabel;
    private JProgressBar progressBar;

    ProgressDialog(String title) {
      // The dialog has no owner frame and is modal, so setVisible(true) blocks the caller until
      // the dialog is hidden.
      super((Frame) null, title, true);
      initLayout();
      localCenter();
    }

    public void setProgress(int n) {
      progressBar.setValue(n);
    }

    void initLayout() {
      Container container = this.getContentPane();

      container.setLayout(new BorderLayout());

      statusLabel = new JLabel("");
      container.add(statusLabel, BorderLayout.NORTH);

      progressBar = new JProgressBar(0, 100);
      container.add(progressBar, BorderLayout.CENTER);
      progressBar.setPreferredSize(new Dimension(300, 15));

      JPanel buttonPanel = this.createButtonPanel();
      container.add(buttonPanel, BorderLayout.SOUTH);

    }

    JPanel createButtonPanel() {
      JPanel buttonPanel = new JPanel();
      JButton btnOk = new JButton("取消上传");
      buttonPanel.add(btnOk);
      btnOk.setActionCommand("cancel");
      btnOk.addActionListener(this);

      return buttonPanel;
    }

    /**
     * Besides flagging the loop, this closes the dialog at once, so uploadZxhovfile can return
     * while a request already being sent is still running.
     */
    public void actionPerformed(ActionEvent e) {
      if ("cancel".equals(e.getActionCommand())) {
        cancelled = true;
        succeeded = false;
        errorMessage = "用户取消";
        this.setVisible(false);
        this.dispose();
      }
    }

    public void setStatus(String status) {
      statusLabel.setText(status);
    }

  }
  
  /**
   * Holds the exception message, the cancel text, or the empty string set at the start of the run.
   */
  public String getErrormessage() {
	  return this.errorMessage ;
  }
  

}
