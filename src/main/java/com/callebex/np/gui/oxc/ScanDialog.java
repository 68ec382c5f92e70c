/*
 * Shows a scanned image file from a Scanable in a modal, always-on-top dialog, with four buttons
 * to copy it to the clipboard, save a copy as .jpg, return to rescan, or close the device. The
 * constructor takes the file once, builds the scaled image and button row, then shows the dialog.
 * The window-frame close and the close-device button both dispose the Scanable, and return asks it
 * to scan again after the dialog is gone.
 */
package com.callebex.np.gui.oxc;

import com.jidesoft.icons.IconsFactory;
import com.callebex.np.gui.control.CButton;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class ScanDialog extends CDialog implements ActionListener,WindowListener 
{
	/**
	 * The order here sets the button order, and each label is also the command actionPerformed
	 * compares against, so renaming one means updating both.
	 */
	static String[] buttonLabels =new String[]{"复制到剪切板","保存至","返回","关闭设备"};

	Scanable scanable=null;	
	File imageFile=null;
	Frame ownerFrame=null;
	
	public ScanDialog(Frame frame,Scanable _ocxImage,String title)
	{
		super(frame,"图片处理", true);
		// Fetched once, and display, clipboard copy and save all use this File.
		this.imageFile=_ocxImage.getImage();
		this.scanable=_ocxImage;
		addWindowListener(this);
		// 关闭窗口时要关闭设备
		
		initLayout();
		
        Dimension screenSize  = Toolkit.getDefaultToolkit().getScreenSize(); 
        Dimension panelSize=getPreferredSize();        
        this.setLocation((screenSize.width- panelSize.width)/2,(screenSize.height-panelSize.height)/2);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(1024, 768));	
		setAlwaysOnTop(true);
		pack();
		// The dialog is modal, so this call blocks and the constructor returns only after the
		// dialog is disposed.
		setVisible(true);
	}
	public Scanable getScanable()
	{
		return this.scanable;
	}
	public File getImageFile()
	{
		return imageFile;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Commands are the button labels, so an unmatched command does nothing.
		if(e.getActionCommand().equals("复制到剪切板"))
		{
			copyToClipBoard();
		}else if(e.getActionCommand().equals("保存至"))
		{
			saveImageAs();
		}else if(e.getActionCommand().equals("返回"))
		{
			returnAndRescan();
		}else if(e.getActionCommand().equals("关闭设备"))
		{
			closeDevice();
		}
	}
	
	private void returnAndRescan()
	{
		this.dispose();
		// Deferred so scanAgain runs after this event and the dialog's disposal have finished, not
		// from inside the button handler.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(scanable!=null)
					scanable.scanAgain();
			}
		});		
	}
	
	private void closeDevice()
	{
		// dispose() does not fire windowClosing, so the Scanable is released here directly rather
		// than through that listener.
		this.dispose();
		if(scanable!=null)
			scanable.dispose();
	}
	
	private void saveImageAs()
	{
		JFileChooser fc=new JFileChooser();
		fc.setDialogTitle("图片另存为");
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setFileFilter(new FileFilter(){
			public String getDescription()
			{
				return ".jpg";
			}
			public boolean accept(File file)
			{
				return file.isDirectory()||file.getName().endsWith(".jpg");
			}
		});
		int returnVal = fc.showOpenDialog(this); 
		if (returnVal != JFileChooser.APPROVE_OPTION) return;
		String filePath=fc.getSelectedFile().getAbsolutePath();
		// The check is case-sensitive, so 'scan' becomes 'scan.jpg' and 'scan.JPG' becomes
		// 'scan.JPG.jpg'.
		if(!filePath.endsWith(".jpg")){
			filePath+=".jpg";
		}
		try{
			// Copies the original bytes unchanged, so the saved file keeps the scanned file's
			// format and only its name ends in .jpg.
			copyFile(imageFile,new File(filePath));
		}catch(Exception e){
			JOptionPane.showMessageDialog(this,"保存失败"+e.toString());
		}		
	}
	
	public void copyToClipBoard()
	{
		try {
			// Loads the image from the path again instead of reusing the scaled icon, so the
			// clipboard gets the full-size image.
			setClipboardImage(Toolkit.getDefaultToolkit().createImage(imageFile.getAbsolutePath()));
			JOptionPane.showMessageDialog(this,"已复制到剪切板！");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,"复制到剪切板失败！");
		}
	}
	
	private void initLayout()
	{
		java.awt.Container contentPane=getContentPane();
		contentPane.setLayout(new BorderLayout());
		CPanel imagePanel=new CPanel();
		
		CPanel topPanel=new CPanel();
		topPanel.setPreferredSize(new Dimension(500,50));
		// 放置按钮
		CPanel s_Panel=new CPanel(new GridLayout(1,4,10,0));
		topPanel.add(s_Panel);
		ImageIcon currImage=buildImage();//	显示当前图片
		CLabel jl=new CLabel(currImage);
		jl.setSize(1024, 768);
		
		imagePanel.add(jl);
		// The scaled image sits in a scroll pane in the center and the button row at the bottom.
		contentPane.add(new JScrollPane(imagePanel), BorderLayout.CENTER);	
		contentPane.add(topPanel, BorderLayout.SOUTH);
		buildButtom(s_Panel);
	}	
	
	
	public ImageIcon buildImage()
	{
		byte[] buffer=null;
		// Returned when the file is null or cannot be opened, because buffer is then never
		// allocated.
		ImageIcon icon=IconsFactory.EMPTY_ICON;
		try{
			if(imageFile==null) throw new Exception("文件为空!");
			int JBIG_SIZE = (int)imageFile.length(); //取得文件的长度（单位：字节）
			FileInputStream file_input = new FileInputStream(imageFile);
			try{
				buffer=new byte[JBIG_SIZE];
				file_input.read(buffer);
			}finally{
				file_input.close();
			}
		}catch(Exception ex){
			System.err.println("File open falure:"+ex.getMessage());
		}
		if(buffer!=null) {
			icon=new ImageIcon(buffer);
			// Always stretched to 1024 by 768 whatever the source aspect ratio, so a 2480 by 3508
			// page is squeezed to that size.
			icon.setImage(icon.getImage().getScaledInstance(1024,768,java.awt.Image.SCALE_DEFAULT));;
		}
		return icon;

	}

	/**
	 * 构造操作按钮
	 * 
	 */
	public void buildButtom(CPanel s_Panel) {
		// One button per label, added in label order, and the 1 by 4 grid from initLayout matches
		// the four labels.
		CButton[] s_Btns=new CButton[buttonLabels.length];
		for(int i=0;i<buttonLabels.length;i++){
			s_Btns[i]=new CButton(buttonLabels[i]);
			s_Btns[i].addActionListener(this);
			s_Panel.add(s_Btns[i]);
		}
		return;
	}
	public static void setClipboardImage(final Image image) {  
	    // Offers only the image flavor, and a request for any other flavor throws
	    // UnsupportedFlavorException.
	    Transferable trans = new Transferable() {  
	        public DataFlavor[] getTransferDataFlavors() {  
	            return new DataFlavor[] { DataFlavor.imageFlavor };  
	        }  
	  
	        public boolean isDataFlavorSupported(DataFlavor flavor) {  
	            return DataFlavor.imageFlavor.equals(flavor);  
	        }  
	  
	        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {  

	            if (isDataFlavorSupported(flavor))   
			           { return image; }
	            else  
			           { throw new UnsupportedFlavorException(flavor);}  
	        }  
	    };  
	    // Passing null as owner means no callback when another program replaces the clipboard
	    // contents.
	    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, null);
	}
	public static void copyFile(File oldFile, File newFile) throws Exception {
		// Creates missing parent directories first so the output stream can open the target.
		newFile.getParentFile().mkdirs();
		newFile.createNewFile();
		FileChannel inChannel = new FileInputStream(oldFile).getChannel();
		FileChannel outChannel = new FileOutputStream(newFile).getChannel();
		outChannel.transferFrom(inChannel, 0, inChannel.size());
		inChannel.close( );
		outChannel.close( );
	}
	public void windowClosing(WindowEvent e) {
		// Runs only when the user closes the window, and the Scanable is disposed on a later event
		// after DISPOSE_ON_CLOSE has handled the dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(scanable!=null)
					scanable.dispose();
			}
		});
	}
	public void windowOpened(WindowEvent arg0) {}
	public void windowClosed(WindowEvent arg0) {}
	public void windowIconified(WindowEvent arg0) {}
	public void windowDeiconified(WindowEvent arg0) {}
	public void windowActivated(WindowEvent arg0) {}
	public void windowDeactivated(WindowEvent arg0) {}
}
