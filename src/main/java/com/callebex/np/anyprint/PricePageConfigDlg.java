/*
 * Collects a price-label print layout: a column count, a row count and a horizontal offset in
 * millimetres. A caller can prefill the fields with setxy, then show the dialog. Once it closes,
 * the caller checks isOk and reads getx, gety and getXoffset. confirm validates and parses the
 * fields, sets the confirmed flag and disposes the dialog. cancel clears the flag and disposes. A
 * validation failure shows a message and leaves the dialog open.
 */
package com.callebex.np.anyprint;

import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CNumberTextField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 价签打印配置对话框
 */
public class PricePageConfigDlg extends CDialog
{
	private CNumberTextField columnsField;
	private CNumberTextField rowsField;
	private CNumberTextField offsetField;
	
	/**
	 * Only confirm sets this to true, and only after every check passes; isOk reports it.
	 */
	boolean confirmed = false;
	int columns;
	int rows;
	float xoffset;

	public PricePageConfigDlg(Frame owner)
	{
		super(owner, "设置价签打印方案横竖排数量", true);
		buildLayout();
		// This preferred size only takes effect when pack is called, as main does.
		this.setPreferredSize(new Dimension(320,220));
		localCenter();
		this.setDefaultCloseOperation(this.DISPOSE_ON_CLOSE);
	}

	void buildLayout()
	{
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());
		int rowPos = 0;
		
		cp.add(new JLabel("横排列数"), new GridBagConstraints(0,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		columnsField = new CNumberTextField(0);
		columnsField.setPreferredSize(new Dimension(100, 27));
		this.addEnterkeyTraver(columnsField);
		
		cp.add(columnsField, new GridBagConstraints(1,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		// Each increment moves the next label and field pair down one grid row, with labels in
		// column 0 and fields in column 1.
		rowPos ++;
		
		cp.add(new JLabel("竖排行数"), new GridBagConstraints(0,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		rowsField = new CNumberTextField(0);
		rowsField.setPreferredSize(new Dimension(100, 27));
		this.addEnterkeyTraver(rowsField);
		
		cp.add(rowsField, new GridBagConstraints(1,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		rowPos ++;
		
		cp.add(new JLabel("横向偏移量(MM)"), new GridBagConstraints(0,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		offsetField = new CNumberTextField(2);
		offsetField.setPreferredSize(new Dimension(100, 27));
		this.addEnterkeyTraver(offsetField);
		
		cp.add(offsetField, new GridBagConstraints(1,
				rowPos,
				1,
				1,
				0,
				0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5),
				0, 0));
		
		JPanel buttonsPane = new JPanel();
		JButton bu = new JButton("确定");
		addEnterkeyConfirm(bu);
		bu.setActionCommand("ok");
		bu.addActionListener(this);
		buttonsPane.add(bu);
		bu = new JButton("取消");
		addEnterkeyTraver(bu);
		bu.setActionCommand("cancel");
		bu.addActionListener(this);
		buttonsPane.add(bu);
		rowPos ++;
		// gridwidth 2 lets the button panel span both the label and field columns, centred beneath
		// them.
		cp.add(buttonsPane, new GridBagConstraints(0, rowPos, 2, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 12, 5, 5), 0, 0));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals("ok"))
		{
			confirm();
		}
		else if (cmd.equals("cancel"))
		{
			cancel();
		}
	}

	/**
	 * The Enter-key confirm path runs the same confirm as the OK button, so both follow identical
	 * validation.
	 */
	@Override
	protected void enterkeyConfirm() {
		confirm();
	}
	
	/**
	 * Writes the values as text, for example setxy(3, 8, 1.5f) fills "3", "8" and "1.5".
	 */
	public void setxy(int x, int y, float xoffset){ 
		columnsField.setText("" + x); 
		rowsField.setText("" + y);
		offsetField.setText("" + xoffset);
	}

	void confirm()
	{
		String xs = columnsField.getText().trim();
		String ys = rowsField.getText().trim();
		String xo = offsetField.getText().trim();

		// Empty column or row text stops here with the dialog still open; the offset alone may be
		// left empty.
		if(xs.trim().length() == 0 || ys.trim().length() == 0){
			JOptionPane.showMessageDialog(this, "横排列数和竖排行数必须设置");
			return;
		}

		// Text that is not an integer, such as "2.5", makes Integer.valueOf throw
		// NumberFormatException, which is not caught here.
		columns = Integer.valueOf(xs);
		rows = Integer.valueOf(ys);
		// columns and rows are already stored before this check, so after rejecting 0 columns,
		// getx returns 0 while isOk stays false.
		if(columns<1 || rows<1)
		{
			JOptionPane.showMessageDialog(this, "横排列数和竖排行数必须大于等于1");
			return;
		}
		
		// An empty offset becomes "0", giving xoffset 0.0.
		if(xo==null || xo.trim().length()==0) xo="0";
		xoffset = Float.valueOf(xo);
		
		confirmed = true;
		this.dispose();
	}
	
	public int getx(){
		return columns;
	}
	
	public int gety(){
		return rows;
	}
	
	public float getXoffset(){
		return xoffset;
	}

	void cancel()
	{
		// Resetting the flag makes isOk return false even if an earlier confirm had succeeded.
		confirmed = false;
		this.dispose();
	}

	public boolean isOk()
	{
		return confirmed;
	}

	public static void main(String[] args)
	{

		PricePageConfigDlg dlg = new PricePageConfigDlg(null);
		dlg.pack();
		dlg.setVisible(true);

	}
}
