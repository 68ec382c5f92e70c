/*
 * Modal dialog that lists APP login server names and URLs, fetched by remote SQL from
 * app_loginaddress_mangement, with a QR code of the selected URL drawn beside the table. The
 * constructor loads the rows first and throws if there are none, so buildLayout works on a model
 * with at least one row. Selecting a row redraws the code panel. The save button renders the same
 * code into a JPEG file the user picks.
 */
package com.callebex.npclient.system;

import com.callebex.np.anyprint.BarcodeCreator;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AppLoginDialog extends CDialog{
    private DBTableModel dbmodel; 
	private CTable table;
	private QrCodePanel qrPanel; 
	/**
	 * Width and height are shared by the on-screen panel and the saved image, so both draw into
	 * the same 300 by 300 rectangle.
	 */
	private int qrWidth = 300;
	private int qrHeight = 300;

	public AppLoginDialog(Frame owner) throws Exception {
		super(owner, "APP登录地址", true);
		loadAddresses();
		buildLayout();
		localCenter();
	}

	private void loadAddresses() throws Exception {
		String sql = "select name,url from app_loginaddress_mangement";
		try {
			RemotesqlHelper h = new RemotesqlHelper();
			dbmodel = h.doSelect(sql, 0, 1000);
			// An empty result gets the setup message. The catch rethrows it unchanged, because
			// that text holds no ORA-00942.
			if(dbmodel==null||dbmodel.getRowCount()<=0){
				throw new Exception("没有设置APP登录地址，请在APP应用后台管理系统中设置!");
			}
		} catch (Exception e) {
			// ORA-00942 is Oracle's missing table or view error. It is reported with the same
			// setup message as an empty result.
			if(e.getMessage().toUpperCase().indexOf("ORA-00942")>=0){
			   throw new Exception("没有设置APP登录地址，请在APP应用后台管理系统中设置!");
			}else{
				throw e;
			}
			
		}
	}

	private void buildLayout() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		// Titles are set on the model's columns before the table is built from it.
		dbmodel.getDBColumnDisplayInfo("name").setTitle("服务器名称");
		dbmodel.getDBColumnDisplayInfo("url").setTitle("服务器地址");

		table = new CTable(dbmodel);
		table.setReadonly(true);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setFocusable(false);
		c.add(scrollPane, BorderLayout.CENTER);

		qrPanel = new QrCodePanel();
		qrPanel.setPreferredSize(new Dimension(qrWidth, qrHeight));
		c.add(qrPanel, BorderLayout.EAST);

		JPanel p3 = new JPanel();
		JButton saveButton = new JButton("保存二维码图片");
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);
		p3.add(saveButton);
		JButton closeButton = new JButton("关闭");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		p3.add(closeButton);
		c.add(p3, BorderLayout.SOUTH);

		// Each row selection passes that row's url to the panel, which repaints the code.
		table.addSelectionlistener(new CTablerowcolselectionListener() {
			public void select(int row, int col) {
				String url = dbmodel.getItemValue(row, "url");
				qrPanel.setUrl(url);
			}
		});

		table.autoSize();
		// The first row is selected and its url is also set directly, so a code shows as soon as
		// the dialog opens.
		if (dbmodel.getRowCount() > 0) {
			table.addRowSelectionInterval(0, 0);
			String url = dbmodel.getItemValue(0, "url");
			qrPanel.setUrl(url);
		}

		addcloseHotkey((JComponent) c);
	}

	protected void doClose() {
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		String cmd = e.getActionCommand();
		if ("close".equals(cmd)) {
			doClose();
		} else if ("save".equals(cmd)) {
			saveQrImage();
		}
	}

	private void saveQrImage() {

		// Returns silently when no row is selected or the index lies outside the model.
		int rowidx = table.getSelectedRow();
		if (rowidx < 0 || rowidx > dbmodel.getRowCount() - 1) {
			return;
		}
		String url = dbmodel.getItemValue(rowidx, "url");

		JFileChooser fc = new JFileChooser(".");
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// Appends .jpg when the name lacks it, ignoring case. For example, qr becomes qr.jpg,
			// while QR.JPG is kept.
			if(!file.getName().toLowerCase().endsWith(".jpg")){
				file = new File(file.getParentFile(),file.getName()+".jpg");
			}
			try {
				// TYPE_INT_RGB has no alpha channel, so the image is filled white first to give
				// the code a background.
				BufferedImage img = new BufferedImage(qrWidth, qrHeight, BufferedImage.TYPE_INT_RGB);

				Graphics2D g2d = img.createGraphics();
				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, qrWidth, qrHeight);

				BarcodeCreator.drawQRcodeNew(g2d, new Rectangle(0, 0, qrWidth,qrHeight), url);
				g2d.dispose();
				
				ImageIO.write(img, "jpg", file);
				infoMessage("提示", "保存成功!");
			} catch (Exception e1) {
				e1.printStackTrace();
				errorMessage("失败", "保存失败，" + e1.getMessage());
			}
		}
	}

	class QrCodePanel extends JPanel {
		private String url;

		public QrCodePanel() {
		}

		/**
		 * Draws only for a non-blank url. Drawing on a copy from g.create leaves the shared
		 * Graphics state unchanged, and the copy is disposed even after a drawing exception is
		 * printed.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (url != null && url.trim().length() > 0) {
				Graphics2D g2d = (Graphics2D) g.create();
				try {
					BarcodeCreator.drawQRcodeNew(g2d,
							new Rectangle(0, 0, qrWidth, qrHeight), url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				g2d.dispose();
			}
		}

		/**
		 * Stores the url, then revalidates and repaints so paintComponent draws the new code.
		 */
		public void setUrl(String url) {
			this.url = url;
			invalidate();
			validate();
			this.repaint();
		}

	}
}
