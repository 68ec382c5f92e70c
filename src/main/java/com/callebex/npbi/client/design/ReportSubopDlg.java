/*
 * A modal dialog that edits a report frame's sub-report settings: a parent report id, a name and a
 * sort number. When the dialog is not for a new entry, the fields are filled from the frame's
 * getters while the UI is built. The id field is read-only and can only be filled through the
 * select button, whose command is handled in actionPerformed. onOk checks every field and writes
 * the values back to the frame before closing.
 */
package com.callebex.npbi.client.design;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ReportSubopDlg  extends CDialogOkcancel{
	private CNumberTextField opidField;
	
	private CPlainTextField opnameField;
	
	private CPlainTextField sortnoField;
	
	/**
	 * The frame is read to prefill the fields and written to on OK.
	 */
	ReportcanvasFrame reportFrame;
	/**
	 * When false, buildUi copies the frame's current values into the fields; when true, they start
	 * empty.
	 */
	boolean isNew;
	
	public ReportSubopDlg (ReportcanvasFrame frm,boolean isnew){
		super(frm,"设置附表信息",true);
		this.reportFrame=frm;
		this.isNew=isnew;
		
		// buildUi reads reportFrame and isNew, so both must be assigned before it runs.
		buildUi ();
		localCenter ();
		this.setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
	}
	
	void buildUi ()
	{
		JPanel box=new JPanel ();
		this.getContentPane ().add (box,java.awt.BorderLayout.CENTER);
		box.setLayout (new GridBagLayout ());
		GridBagConstraints gridBagConstraints;
		
		Dimension ctlDim=new Dimension(140,27);
		
		int curRow=0;
		{
			//*********************主表ID
			gridBagConstraints=new GridBagConstraints (0,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			JLabel label=new JLabel ("主表ID");
			box.add (label,gridBagConstraints);
			
			gridBagConstraints=new GridBagConstraints (1,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			opidField=new CNumberTextField (0);
			
			if (!isNew)
			{
				opidField.setText (reportFrame.getRptOpid ());
			}

			opidField.setPreferredSize (ctlDim);
			box.add (opidField,gridBagConstraints);
			// Typing is blocked here, so only the select button or the prefill can change the id.
			opidField.setEditable (false);

			gridBagConstraints=new GridBagConstraints (2,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			JButton button=new JButton ("选择");
			// The dialog is its own listener, and the command string must match the check in
			// actionPerformed.
			button.addActionListener (this);
			button.setActionCommand ("selectop");
			button.setPreferredSize (new Dimension(60,25));
			box.add (button,gridBagConstraints);
		}
		
		curRow++;
		{
			//*********************附表名称
			gridBagConstraints=new GridBagConstraints (0,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			JLabel label=new JLabel ("附表名称");
			box.add (label,gridBagConstraints);
			
			gridBagConstraints=new GridBagConstraints (1,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			opnameField=new CPlainTextField ();
			
			if (!isNew)
			{
				opnameField.setText (reportFrame.getOpname ());
			}

			opnameField.setPreferredSize (ctlDim);
			box.add (opnameField,gridBagConstraints);
		}
		curRow++;
		{
			//*********************附表排序编号
			gridBagConstraints=new GridBagConstraints (0,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			JLabel label=new JLabel ("排序编号");
			box.add (label,gridBagConstraints);
			
			gridBagConstraints=new GridBagConstraints (1,curRow,1,1,1,1,
					GridBagConstraints.WEST,GridBagConstraints.NONE,
					new Insets (1,1,1,1),0,0);
			sortnoField=new CPlainTextField ();

			if (!isNew)
			{
				sortnoField.setText (reportFrame.getSortno ());
			}

			sortnoField.setPreferredSize (ctlDim);
			box.add (sortnoField,gridBagConstraints);
		}
		

		// The OK/cancel buttons come from the base class and sit below the form.
		this.getContentPane ().add (createOkcancelPane (),java.awt.BorderLayout.SOUTH);
	}

	@Override
	protected void onOk ()
	{
		if (opidField.getText().length () ==0)
		{		
			warnMessage("提示","必须输入主表ID");
			return;
		}

		// The text is known to be non-empty here, because an empty id has already been rejected
		// above.
		int opid=Integer.parseInt(opidField.getText());
		// The bounds are inclusive: 7001 and 7999 pass, while 7000 and 8000 are rejected.
		if ((opid>7999) || (opid<7001))
		{
			warnMessage("提示","报表的ID区间为7001~7999,请保证在正确的区间内。");
			return;
		}

		if (opnameField.getText().length () ==0)
		{		
			warnMessage("提示","必须输入附表名称");
			return;
		}

		if (sortnoField.getText().length () ==0)
		{		
			warnMessage("提示","必须输入附表排序编号");
			return;
		}

		// Values are written only after every check passes, so a rejected entry leaves the frame
		// unchanged.
		reportFrame.setRptopid(opidField.getText());
		reportFrame.setOpname (opnameField.getText());
		
		reportFrame.setSortno (sortnoField.getText());
		super.onOk ();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The base class sees every event first, and only then is the select command checked.
		super.actionPerformed (e);
		if (e.getActionCommand().equals ("selectop"))
		{
			DBTableModel dataTable=new SelectReportHov ().showDialog (this,"选择主表","","","");
			// Only a result of exactly one row is used; zero or several rows leave the current id
			// in place.
			if (dataTable.getRowCount()==1)
			{
				opidField.setText(dataTable.getItemValue (0,"opid"));
			}
		}
	}
}
