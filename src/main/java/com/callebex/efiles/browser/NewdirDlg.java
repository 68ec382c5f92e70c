/*
 * Modal dialog that gathers a new directory's fields through a designable form built from
 * Dirdbmodel. The OK button sets dialog result 0 and Cancel sets -1; both hide and dispose the
 * dialog. Afterwards getDbmodel copies the form into its model and returns it. getDbmodel relies
 * on newdirPanel, which is only assigned in createContentPanel.
 */
package com.callebex.efiles.browser;

import com.callebex.ide.designpanel.DesignablePanel;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.BevelBorder;

public class NewdirDlg extends StandardDialog {
	private NewdirPanel newdirPanel;
	
	public NewdirDlg( Frame owner, String title)
	throws HeadlessException {
		super( owner, title, true);
		
	}
	
	@Override
	public JComponent createBannerPanel() {
		BannerPanel bpanel =new BannerPanel( "新建目录", "新建目录");
		bpanel.setFont( new Font( "Tahoma", Font.PLAIN, 11));
		bpanel.setBackground( Color.white);
		bpanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED) );
		return bpanel;
	}

	@Override
	public JComponent createContentPanel() {
		newdirPanel =new NewdirPanel();
		return newdirPanel;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel btnpanel =new ButtonPanel();
		JButton okbtn =new JButton();
		JButton cancelbtn =new JButton();
		okbtn.setName( "OK");
		cancelbtn.setName( "CANCEL");
		btnpanel.addButton( okbtn, "AFFIRMATIVE");
		btnpanel.addButton( cancelbtn, "CANCEL");
		
		// Result 0 means the user confirmed; the cancel action below sets -1.
		okbtn.setAction( new AbstractAction("建目录") {
			@Override
			public void actionPerformed( ActionEvent evt) {
				setDialogResult( 0);
				setVisible( false);
				dispose();
			}
		} );
		cancelbtn.setAction( new AbstractAction(
				UIDefaultsLookup.getString("OptionPane.cancelButtonText")) {
			@Override
			public void actionPerformed( ActionEvent evt) {
				setDialogResult( -1);
				setVisible( false);
				dispose();
			}
		} );
		
		setDefaultCancelAction( cancelbtn.getAction());
		setDefaultAction( okbtn.getAction());
		// Makes Enter trigger the OK button.
		getRootPane().setDefaultButton( okbtn);
		btnpanel.setBorder( BorderFactory.createEmptyBorder( 10,10,10,10));
		return btnpanel;
	}

	@Override
	public void pack() {
		super.pack();
		// Centring comes after pack so the final size is known.
		localCenter();
	}

	class NewdirPanel extends DesignablePanel {
		public NewdirPanel() {
			super( "newdirpane");
			// The form's fields come from a fresh Dirdbmodel.
			this.createFromDbmodelNew( Dirdbmodel.create() );
		}
	}
	
	public DBTableModel getDbmodel() {
		// Ends any edit in progress first so that form2dbmodel copies the committed value.
		this.newdirPanel.stopEdit();
		this.newdirPanel.form2dbmodel();
		
		return this.newdirPanel.getDbmodel();
	}

	/**
	 * Standalone launch with the debug and develop flags turned on.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug =1;
		DefaultNPParam.develop =1;
		NewdirDlg newdirdlg =new NewdirDlg( null, "新建目录");
		newdirdlg.pack();
		newdirdlg.setVisible( true);
	}

}
