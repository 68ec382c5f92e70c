/*
 * Status dialog shown during a long query: a text area keeps only the latest status lines, a stop
 * button asks the LargeselectHelper to stop, and a close button hides the dialog. Closing by
 * button or window frame stays blocked until setCanclose(true). pack centres the dialog or puts
 * its bottom-right corner at a point set beforehand.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.CDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 本类做显示大数据量查询的处理
 */
public class LargequeryprocDlg extends CDialog{

	private javax.swing.JTextArea textArea;
	private JButton closeButton;
	//选择帮助类
	LargeselectHelper selectHelper;
	//是否可以关闭
	boolean canClose = false;
	//弹出的屏幕坐标
	Point screenLocal = null;
	
	/**
	 * 
	 * @param parent
	 * @param selecthelper
	 */
    public LargequeryprocDlg(Dialog parent,LargeselectHelper selecthelper) {
        super(parent, "查询状态", true);
        this.selectHelper = selecthelper;
        buildUI();
    }
    
    /**
     * 创建用户界面
     * 
     */
    public LargequeryprocDlg(Frame parent,LargeselectHelper selecthelper) {
        super(parent, "查询状态", true);
        this.selectHelper = selecthelper;
        buildUI();
    }
   

    /**
     * 创建界面
     */
    void buildUI(){
    	JRootPane pane = this.getRootPane();
    	getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Container contentpane = getContentPane();
        
        //处理显示文本
        contentpane.setLayout(new BorderLayout());
        textArea = new javax.swing.JTextArea(); 
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
       
        JScrollPane scroller =  new JScrollPane(textArea);
        scroller.setPreferredSize(new Dimension(400,50));
        contentpane.add(scroller, BorderLayout.CENTER);
        
        //处理底部面板
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        buttonPanel.setLayout(new FlowLayout());
        Dimension btnsize = new Dimension(100,20);
        
        //中止查询
        JButton stopButton = new JButton(new AbstractAction("中止查询"){
			@Override
			public void actionPerformed(ActionEvent e) {
				// 设置中止查询标记
				selectHelper.stopQuery();
			}
        });
        buttonPanel.add(stopButton);
        stopButton.setPreferredSize(btnsize);
        
        //关闭
        closeButton = new JButton(new AbstractAction("关闭"){
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
        });
        buttonPanel.add(closeButton);
        closeButton.setPreferredSize(btnsize);
        
        buttonPanel.add(Box.createHorizontalStrut(30));
 
        //按钮面板
        contentpane.add(buttonPanel, BorderLayout.SOUTH);
        
        // Must run after closeButton is created, since setCanclose enables or disables it; the
        // dialog starts out non-closable.
        setCanclose(false);
    }
    
    @Override
    protected void processWindowEvent(WindowEvent e) {
    	// Swallows window-closing events while canClose is false, so the frame's close control
    	// does nothing; all other events pass through.
    	if ((e.getID() == WindowEvent.WINDOW_CLOSING) && (!this.canClose) ) {
    		return;
    	}
    	super.processWindowEvent(e);
    }
    
    /**
     * 设置状态信息
     * @param msg
     */
    public void setMessage(String msg) {
    	int n = textArea.getText().length();
    	// Past 32000 characters the text is cleared first, so n becomes 0 and msg starts a fresh
    	// log.
    	if (n > 32000) {
    		textArea.setText("");
    		n = textArea.getText().length();
    	}
    	
    	// Inserting at offset n appends msg at the end.
    	textArea.replaceRange(msg, n, n);
    	
    	// Trimming drops trailing newlines so keepLastLines counts only real line breaks and keeps
    	// four lines.
    	String textStr = textArea.getText().trim();
    	//如果存在回车，则只保留最后的四行信息
    	String newtext = keepLastLines(textStr);
    	textArea.setText(newtext);
    }
    
    /**
     * Returns the text after the fourth newline counted from the end, plus a newline. Example:
     * "a\nb\nc\nd\ne" has four newlines; the scan stops at the one after "a", giving
     * "b\nc\nd\ne\n".
     */
    private static String keepLastLines(String text){
    	int p = -1; int c = 0;
    	int i = text.length()-1;
    	for(;i>=0;i--){
    		if(text.charAt(i) == '\n'){
    			c++;
    			if(c >= 4)	//找到倒数第四个换行符
    				break;
    		}
    	}
    	
    	// i is -1 only when fewer than four newlines were found, so everything is kept.
    	if(i < 0){
    		p = 0;
    	}else{
    		p = i+1;
    	}
    	
    	String newtext = text.substring(p);
    	return newtext+"\n";	//末尾追加一个换行
    }
    
    /**
     * 设置是否可以关闭
     * @param thecanClose
     */
    public void setCanclose(boolean thecanClose) {
    	this.canClose = thecanClose;
    	closeButton.setEnabled(this.canClose); 
    }
    
    /**
     * 设置弹出的屏幕坐标
     * @param screenlocal
     */
    public void setScreenlocal(Point screenlocal) {
    	this.screenLocal = screenlocal;
    }
   
    public void pack()
    {
    	super.pack();
    	if(screenLocal == null){
    		this.localCenter();
    	}else{
            // Subtracting the packed size puts the bottom-right corner at screenLocal; relies on
            // super.pack() having run first.
            setLocation(screenLocal.x-getSize().width, screenLocal.y-getSize().height);
    	}
    }
    
    /**
     * The sample has only three newlines, so the whole text prints with an extra newline.
     */
    public static void  main(String argv[]){
    	String text = "1234\n456\n789\n";
    	String s = keepLastLines(text);
    	System.out.println(s);
    }

	public void clear() {
		this.selectHelper = null;
	}
    
}
