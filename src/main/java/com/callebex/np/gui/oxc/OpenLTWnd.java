/*
 * Opens an SWT window that hosts the capture control and drives it from buttons and combo boxes.
 * Once an image is captured, the window hands itself as a Scanable to ScanDialog. The constructor
 * builds the shell, loads the control and, only if that works, adds the controls, opens the shell
 * and runs an event loop until the shell is disposed. A capture empties the output folder, writes
 * an image under a fixed name and, on success, opens the dialog. Closing the shell stops preview
 * and then closes the device.
 */
package com.callebex.np.gui.oxc;

import com.callebex.np.gui.control.CButton;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Its Scanable methods return the last capture, show the shell again and close it, for use by the
 * object it is handed to.
 */
public class OpenLTWnd implements Scanable
{
	private final static Logger log = Logger.getLogger(OpenLTWnd.class);
	public Shell sShell = null;
	protected Button openbutton = null;
	/**
	 * Static, so each new window replaces the wrapper that every instance, and every listener,
	 * uses.
	 */
	protected static LiuOcxJava ocx;
	protected Button startpreviewbutton = null;
	protected Button stoppreviewbutton = null;
	protected Button takepicbutton = null;
	protected Button propertybutton = null;
	
	protected Combo changeresolution=null;
    protected Combo changescansize=null;
    protected Combo changerotate=null;
    protected Combo changecolor=null;
    protected Combo changethresvalue=null;

    /**
     * Folder that receives captures; plain files in it are deleted before each capture.
     */
    protected String fileDir;
    protected String fileName;
    /**
     * Full path of the last capture; it stays null until the capture button is first pressed.
     */
    protected String allfile=null;
    /**
     * Cleared when loading the control fails; the constructor then returns before it adds the
     * controls or opens the shell.
     */
    protected boolean isActiveXExists =true;
	/**
	 * Blocks its caller: it runs the SWT event loop until the shell is disposed, so it returns
	 * only after the window is gone.
	 */
	public OpenLTWnd()
	{
		// Yields C:\INCA\ on Windows, where File.separator is a backslash.
		fileDir = "C:" + File.separator + "INCA" + File.separator;
		Display display = Display.getDefault();

		createSShell();
		createActivex();
		if (!isActiveXExists) {
			return;
		}
		createControl();
		sShell.open();
		sShell.setFocus();

		// Dispatches pending events and sleeps while none are queued; the loop ends once the shell
		// is disposed.
		while (!sShell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Centres a 670 by 600 shell on the screen, e.g. on a 1920 by 1080 screen x = (1920 - 670) / 2
	 * = 625 and y = (1080 - 600) / 2 = 240.
	 */
	public void createSShell()
	{
		GridData gridData1_1 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData1_1.horizontalSpan = 2;
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		sShell = new Shell();
		sShell.setText("OpenLTWnd");
		sShell.setLayout(gl);
		Point size = new Point(670, 600);
		sShell.setSize(size);
		Toolkit toolkit = Toolkit.getDefaultToolkit(); 
	    Dimension screenSize = toolkit.getScreenSize(); 
	    
	    int x = (screenSize.width - size.x) / 2; 
	    int y = (screenSize.height - size.y) / 2; 
	    sShell.setLocation(x, y); 
	    // Runs before the shell is disposed, so the control can still be called; preview is
	    // stopped before the device is closed.
	    sShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e)
			{
				ocx.StopPreview();
	        	ocx.CloseScanner();
			}
	    	
	    });
	}

	/**
	 * An InitOcx failure shows a message, logs the exception and clears isActiveXExists.
	 */
	public void createActivex()
	{

		ocx = new LiuOcxJava();
		try
		{
			ocx.InitOcx(sShell);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "未安装良田高拍仪相关插件");
			log.info(e);
			isActiveXExists = false;
		}
		ocx.SetClientSize(640, 480);
	}

	/**
	 * Places every button and combo in one row-laid group, and they all share a single RowData
	 * instance.
	 */
	public void createControl()
	{
		Group group = new Group(sShell, SWT.NONE);
		group.setLayout(new RowLayout());

		RowData rowdata = new RowData();

		startpreviewbutton = new Button(group, SWT.NONE);
		startpreviewbutton.setText("开始预览");
		startpreviewbutton.setLayoutData(rowdata);
		startpreviewbutton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent paramAnonymousSelectionEvent)
			{
				ocx.StartPreview();
			}
		});
		stoppreviewbutton = new Button(group, SWT.NONE);
		stoppreviewbutton.setText("停止预览");
		stoppreviewbutton.setLayoutData(rowdata);
		stoppreviewbutton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent paramAnonymousSelectionEvent)
			{
				ocx.StopPreview();
			}
		});
		takepicbutton = new Button(group, SWT.NONE);
		takepicbutton.setText("拍照");
		takepicbutton.setLayoutData(rowdata);
		takepicbutton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent paramAnonymousSelectionEvent)
			{
				// Creates the folder if it is missing; otherwise it deletes each plain file in it
				// and keeps subfolders.
				File file = new File(fileDir);
				if (!file.exists()) {
					file.mkdirs();
				} else {
					File[] files = file.listFiles();
					for (File f : files) {
						if (f.isFile()) {
							f.delete();
						}
					}
				}
				try {
					// Always yields tmpImage.jpg, so each capture reuses the same name.
					fileName = getTmpImageName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// For example C:\INCA\tmpImage.jpg.
				allfile = fileDir + fileName;
				// Sets the JPEG quality to 36 before every capture.
				ocx.SetJPGQ(36);
				// False covers both a failed capture and a control that lacks the QuickScan
				// member.
				boolean res = ocx.QuickScan(allfile);
				if(res){
					//自动跳转到菜单窗口
					new ScanDialog(new Frame(), OpenLTWnd.this, "处理图片");
				}else{
					MessageBox mb = new MessageBox(sShell, SWT.OK | SWT.ICON_ERROR);
					mb.setText("错误");
					mb.setMessage("扫描失败");
					mb.open();
				}
			}
		});
		propertybutton = new Button(group, SWT.NONE);
		propertybutton.setText("视频属性");
		propertybutton.setLayoutData(rowdata);
		propertybutton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent paramAnonymousSelectionEvent)
			{
				ocx.Property();
			}
		});

		
		changeresolution=new Combo(group,SWT.READ_ONLY);
		changeresolution.setLayoutData(rowdata);

		changescansize=new Combo(group,SWT.READ_ONLY);
		changescansize.setLayoutData(rowdata);
	
		changerotate=new Combo(group,SWT.READ_ONLY);
		changerotate.setLayoutData(rowdata);
		// The list position is sent unchanged to SetVideoRotate, so with this order choosing 270°
		// sends 2 and choosing 180° sends 3.
		changerotate.add("0°");
		changerotate.add("90°");
		changerotate.add("270°");
		changerotate.add("180°");
		changerotate.select(0);
		changerotate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				int count = changerotate.getItemCount();
				int index = changerotate.getSelectionIndex();
				if (index < count){
					ocx.SetVideoRotate(index);
				}
			}
		});
		changecolor=new Combo(group,SWT.READ_ONLY);
		changecolor.setLayoutData(rowdata);
		// Positions 0 to 2 of this list are sent to SetVideoColor.
		changecolor.add("彩色");
		changecolor.add("灰度");
		changecolor.add("黑白");
		changecolor.select(0);
		changecolor.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				int count = changecolor.getItemCount();
				int index = changecolor.getSelectionIndex();
				if (index < count){
					ocx.SetVideoColor(index);
				}
			}
		});
		//阀值
		changethresvalue=new Combo(group,SWT.READ_ONLY);
		changethresvalue.setLayoutData(rowdata);
		// Lists 0 to 255 so each item's index equals its value, e.g. choosing 200 sends
		// SetThresVal(200).
		for (Integer i = 0; i < 256; i++) {
			changethresvalue.add(i.toString());
		}
		// Item 128 is shown as selected but is not sent to the control until the user changes the
		// choice.
		changethresvalue.select(128);
		changethresvalue.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				int count = changethresvalue.getItemCount();
				int index = changethresvalue.getSelectionIndex();
				if (index < count){
					ocx.SetThresVal(index);
				}
			}
		});

	}
	/**
	 * Returns the same name on every call.
	 */
	private String getTmpImageName() throws Exception
	{
		StringBuffer sbf = new StringBuffer();
		sbf.append("tmpImage").append(".jpg");
		return sbf.toString();
	}
    /**
     * Fills the resolution and scan-size combos from the control and attaches their handlers;
     * createControl must have built those combos first.
     */
    public void setDeviceVal(){
 	   int selectindex=0;
 	   int count= ocx.GetResolutionCount();
 	   int selectindex2=0;
 	   
 	   // The width of entry 0 is the reference, and the loop keeps the last index with that width,
 	   // e.g. widths 1600, 1280, 1600 select index 2.
 	   int r_width = ocx.GetResolutionWidth(0);
 	   
 	   changeresolution.removeAll();
 	
 	   for(int i=0;i<count;i++){
 		   String temp;
 		   int width = ocx.GetResolutionWidth(i);
 		   int height = ocx.GetResolutionHeight(i);
 		  
 		   // Builds labels such as 1600x1200.
 		   temp = ((Integer)width).toString() + "x" + ((Integer)height).toString();
 		   changeresolution.add(temp);
 		   
 		   if(width == r_width){
 			  selectindex = i; 
 		   }
 		  
 	   }
 	   changeresolution.select(selectindex);
 	
 	   changeresolution.addSelectionListener(new SelectionAdapter()
 		{
 			public void widgetSelected(SelectionEvent event)
 			{
 				int count = changeresolution.getItemCount();
 				int index = changeresolution.getSelectionIndex();
 				if (index < count){
 				  ocx.SetResolution(index);
 				}
 			}
 	   });

 	   changescansize.removeAll();
 	   // A count of 8 inserts A3 after All, giving 9 items instead of 8; because the position is
 	   // what SetScanSize receives, A4 sends 2 in the first list and 1 in the second.
 	   if(ocx.GetScanSizeCount() == 8){   
 		   changescansize.add("All");
 	 	   changescansize.add("A3");
 	 	   changescansize.add("A4");
 	 	   changescansize.add("A5");
 	 	   changescansize.add("A6");
 	 	   changescansize.add("A7");
 	 	   changescansize.add("名片");
 	 	   changescansize.add("身份证");
 	 	   changescansize.add("自定义");
 	 	   changescansize.select(0);

 	   } else {
 		   changescansize.add("All");
 		   changescansize.add("A4");
 		   changescansize.add("A5");
 		   changescansize.add("A6");
 		   changescansize.add("A7");
 		   changescansize.add("名片");
 		   changescansize.add("身份证");
 		   changescansize.add("自定义");
 		   changescansize.select(0);
 	   }
 	  changescansize.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				int count = changescansize.getItemCount();
				int index = changescansize.getSelectionIndex();
				if (index < count){
					ocx.SetScanSize(index);
				}
			}
		});
    }
	 /**
	  * Each press of the Swing button runs the constructor on the Swing event thread, which then
	  * waits in the SWT loop until that window closes.
	  */
	 public static void main(String[] args)
	    {
	        JFrame frame = new JFrame();
	        frame.setPreferredSize(new Dimension(1024, 768));
	        CButton b = new CButton("点我打开驱动程序！");
	        
	        b.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    new OpenLTWnd();
                }
            });
	        frame.add(b);
	        frame.pack();
	        frame.setVisible(true);
	    }

	/**
	 * Wraps the last capture path without checking that the file exists.
	 */
	@Override
	public File getImage()
	{
		return new File(allfile);
	}

	/**
	 * syncExec runs the body on the SWT thread and waits for it to finish; the shell is shown
	 * again only if it has not been disposed.
	 */
	@Override
	public void scanAgain()
	{
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run()
			{
				if (!sShell.isDisposed()) {
					sShell.setVisible(true);
					sShell.setFocus();
				}
			}
		});

	}

	/**
	 * Uses syncExec as scanAgain does, so a caller on another thread waits until the close has
	 * run.
	 */
	@Override
	public void dispose()
	{
		// Closing the shell runs its close listener (stop preview, close the device), then disposes
		// it, which ends the constructor's event loop.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run()
			{
				sShell.close();
			}
		});

	}
}
