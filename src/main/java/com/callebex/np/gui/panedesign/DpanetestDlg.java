/*
 * A modal, ownerless test dialog with a save button on top, a DPanel holding one named label in
 * the middle and the OK/cancel bar below. Pressing save hands the DPanel to
 * DpanestoreHelper.savePanel; every other action command goes to the parent dialog's handler.
 */
package com.callebex.np.gui.panedesign;

import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DpanetestDlg extends CDialogOkcancel {

	public DpanetestDlg() {
		super((Frame)null, "测试dpane",true);
		initUi();
	}

	void initUi(){
		Container contenter = this.getContentPane();
		contenter.setLayout(new BorderLayout());
		contenter.add(createButtonPanel(),BorderLayout.NORTH);

		// The field dPanel is assigned here, during construction, so savePanel already has a panel
		// by the time the save button can fire.
		JPanel pnlCenter = dPanel = new DPanel("dpanetest");
		JLabel lb = new JLabel("标题1");
		lb.setName("lb1");
		pnlCenter.add(lb);
		contenter.add(pnlCenter, BorderLayout.CENTER);
		contenter.add(createOkcancelPane(), BorderLayout.SOUTH);

	}

	JPanel createButtonPanel(){
		JPanel pane = new JPanel();
		JButton btnSave = new JButton("save");
		btnSave.setActionCommand("save");
		btnSave.setName("btnSave");
		btnSave.addActionListener(this);
		pane.add(btnSave);
		return pane;
	}

	void savePanel(){
		DpanestoreHelper.savePanel(dPanel);
	}

	private DPanel dPanel;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the "save" command is handled here; OK, cancel and any other command fall through
        // to super.
        if (e.getActionCommand().equals("save")) {
			savePanel();
        }else{
    		super.actionPerformed(e);
        }
    }

	
	public static void main(String[] args) {
		DpanetestDlg frame = new DpanetestDlg();
		frame.pack();
		frame.setVisible(true);
	}

}
