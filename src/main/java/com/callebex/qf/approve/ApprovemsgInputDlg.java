/*
 * Modal OK/Cancel dialog that collects a free-text reason for approving or rejecting an entry. A
 * word-wrapping text area inside a scroll pane fills the centre, and the inherited OK/Cancel pane
 * sits below it. After setVisible returns, callers check isOk and read the reason through
 * getMessage.
 */
package com.callebex.qf.approve;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ApprovemsgInputDlg extends CDialogOkcancel {
    private JTextArea textArea;
    public ApprovemsgInputDlg(Frame owner, String title) {
        super(owner, title, true);
        
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        initLayout();
        
    }
     void initLayout() {
    	 Container cp = this.getContentPane();
    	 cp.setLayout(new BorderLayout());
    	 textArea=new JTextArea();
    	 textArea.setWrapStyleWord(true);
    	 textArea.setLineWrap(true);
    	 JScrollPane jsp=new JScrollPane(textArea);
    	 // The 300x100 preferred size sets the starting size of the text viewport, which the
    	 // callers' pack() then uses.
    	 jsp.setPreferredSize(new Dimension(300,100));
    	 cp.add(jsp,BorderLayout.CENTER);
    	 cp.add(createOkcancelPane(),BorderLayout.SOUTH);
    	 
     }
     /**
      * 批准\驳回理由
      * @return 输入的理由
      */
     public String getMessage(){
    	 // Returns the text exactly as typed, without trimming, so it may be empty when the user
    	 // presses OK without writing a reason.
    	 return textArea.getText();
     }
     protected void onOk() {
     	if(getTitle().indexOf("拒绝理由")>=0&&this.textArea.getText().trim().length()==0){
     	}
 		super.onOk();
 	}

	
    public static void main(String [] argv) {
    	DefaultNPParam.debug=1;
		
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "data";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "<password>";
		DefaultNPParam.prodcontext = "npserver";
    }
}
