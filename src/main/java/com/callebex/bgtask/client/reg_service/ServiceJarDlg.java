/*
 * Modal dialog for the service JARs on the server. Every action goes through send(), which puts
 * ServiceJarManageProcessor.cmd first, then a ParamCommand whose "action" picks the operation, and
 * then an optional data command. query() fills the table from the server's answer at index 1 and
 * runs again after each upload and delete. selectedRows() decides which rows delete() and
 * genServicelist() send. servicechanged is set only after a successful generate, and the caller
 * reads it once the dialog has closed.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 服务JAR管理：服务器timer目录下JAR包中的服务类(命令nptask:服务JAR管理)。上传、删除JAR，
 * 把选中(未选即全部)的服务类生成/更新到服务列表。
 */
public class ServiceJarDlg extends JDialog {
	/**
	 * Upload chunk size of 512 KB: a file of 1,200,000 bytes goes out in chunks of 524288, 524288
	 * and 151424 bytes, at startpos 0, 524288 and 1048576.
	 */
	static final int BLOCKSIZE = 512 * 1024;
	CTable table = new CTable();
	DBTableModel jarmodel = null;
	/**
	 * 服务列表已生成/更新
	 */
	boolean servicechanged = false;

	public ServiceJarDlg(Frame owner) {
		super(owner, "服务JAR管理", true);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btn = new JButton("上传JAR");
		btn.addActionListener(e -> upload());
		buttons.add(btn);
		btn = new JButton("删除JAR");
		btn.addActionListener(e -> delete());
		buttons.add(btn);
		btn = new JButton(ServiceJarManageProcessor.action_insertOrMidifyService);
		btn.addActionListener(e -> genServicelist());
		buttons.add(btn);
		btn = new JButton("关闭");
		btn.addActionListener(e -> dispose());
		buttons.add(btn);
		getContentPane().add(buttons, BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(760, 360));
		getContentPane().add(sp, BorderLayout.CENTER);
		query();
	}

	public boolean isServicechanged() {
		return servicechanged;
	}

	/**
	 * Any reply that does not begin with "+OK" is turned into an exception carrying the server's
	 * text, so each caller's catch shows that text to the user.
	 */
	ServerResponse send(ParamCommand pc, CommandBase data) throws Exception {
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand(ServiceJarManageProcessor.cmd));
		req.addCommand(pc);
		if (data != null)
			req.addCommand(data);
		ServerResponse resp = SendHelper.sendRequest(req);
		if (!resp.getCommand().startsWith("+OK"))
			throw new Exception(resp.getCommand());
		return resp;
	}

	void query() {
		try {
			ParamCommand pc = new ParamCommand();
			pc.addParam("action", ServiceJarManageProcessor.action_query);
			// The query reply is expected to hold a DataCommand at index 1, after the status
			// command at index 0.
			jarmodel = ((DataCommand) send(pc, null).commandAt(1)).getDbmodel();
			table.setModel(jarmodel);
			table.autoSize();
		} catch (Exception e) {
			CMessageDialog.errorMessage(this, "查询失败", e.getMessage());
		}
	}

	void upload() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("JAR", "jar"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[BLOCKSIZE];
				// startpos advances by the number of bytes actually read rather than by BLOCKSIZE,
				// so a short read still leaves each chunk at the right offset. With an empty file
				// the first read returns -1, startpos is 0, one zero-length chunk is sent, and the
				// loop breaks.
				int startpos = 0;
				int len;
				// 空文件也发一次,建立文件
				while ((len = in.read(buf)) > 0 || startpos == 0) {
					ParamCommand pc = new ParamCommand();
					pc.addParam("action", ServiceJarManageProcessor.action_upload);
					pc.addParam("filename", f.getName());
					pc.addParam("startpos", String.valueOf(startpos));
					send(pc, new BinfileCommand(buf, 0, Math.max(len, 0)));
					if (len <= 0)
						break;
					startpos += len;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CMessageDialog.errorMessage(this, "上传失败", e.getMessage());
		}
		// The list is queried again even after a failed upload, so it shows whatever the server
		// now holds.
		query();
	}

	/**
	 * 选中行(未选为全部)复制为新的表
	 */
	DBTableModel selectedRows() {
		int[] rows = table.getSelectedRows();
		// With no rows selected, the whole jarmodel itself is returned rather than a copy.
		if (rows.length == 0)
			return jarmodel;
		DBTableModel m = new DBTableModel(jarmodel.getDisplaycolumninfos());
		for (int row : rows) {
			m.appendRow();
			for (int c = 0; c < jarmodel.getColumnCount(); c++)
				m.setItemValue(m.getRowCount() - 1, jarmodel.getColumnDBName(c), jarmodel.getItemValue(row, c));
		}
		return m;
	}

	void delete() {
		if (jarmodel == null || table.getSelectedRows().length == 0) {
			CMessageDialog.warnMessage(this, "删除JAR", "请选择要删除的JAR");
			return;
		}
		try {
			ParamCommand pc = new ParamCommand();
			pc.addParam("action", ServiceJarManageProcessor.action_delete);
			DataCommand dc = new DataCommand();
			dc.setDbmodel(selectedRows());
			// substring(3) drops the leading "+OK" and shows the rest of the server reply.
			CMessageDialog.infoMessage(this, "删除JAR", send(pc, dc).getCommand().substring(3));
		} catch (Exception e) {
			CMessageDialog.errorMessage(this, "删除JAR失败", e.getMessage());
		}
		query();
	}

	void genServicelist() {
		if (jarmodel == null || jarmodel.getRowCount() == 0)
			return;
		try {
			ParamCommand pc = new ParamCommand();
			pc.addParam("action", ServiceJarManageProcessor.action_insertOrMidifyService);
			DataCommand dc = new DataCommand();
			dc.setDbmodel(selectedRows());
			ServerResponse resp = send(pc, dc);
			// The flag is set only after send() has succeeded, because a failure throws before
			// reaching this line.
			servicechanged = true;
			DBTableModel services = ((DataCommand) resp.commandAt(1)).getDbmodel();
			CMessageDialog.infoMessage(this, ServiceJarManageProcessor.action_insertOrMidifyService,
					"已生成/更新服务" + services.getRowCount() + "个");
		} catch (Exception e) {
			CMessageDialog.errorMessage(this, "生成/更新服务列表失败", e.getMessage());
		}
	}
}
