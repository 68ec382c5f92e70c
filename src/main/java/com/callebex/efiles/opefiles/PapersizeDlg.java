/*
 * A modal OK/Cancel dialog for editing an EImagePrintPlan's paper name, width and height in
 * millimetres, plus its landscape flag and margins. The constructor builds the grid-bag layout
 * first and only then copies the plan's values into the controls, so every field exists when
 * fillFields writes to it. Choosing a named ISO size in the combo makes PaperSizeListener fill
 * width and height from the standard MediaSize table and lock both fields. Choosing the custom
 * entry unlocks them for typing. On OK, onOk parses the six values back into the plan before the
 * base class closes the dialog.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CDialogOkcancel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class PapersizeDlg extends CDialogOkcancel {
	Frame frame;
	EImagePrintPlan plan;
	/**
	 * The first entry is the custom choice that PaperSizeListener checks for by exact text. Every
	 * other entry needs a matching branch in that listener.
	 */
	String[] paperNames = new String[] { "自定义", "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10",
			"B0", "B1", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9", "B10" };
	private CComboBox paperCombo;
	private JTextField widthField;
	private JTextField heightField;
	/**
	 * Every size and margin shown uses one decimal place, so a width of 210 is displayed as
	 * "210.0".
	 */
	DecimalFormat format = new DecimalFormat("0.0");
	private JTextField hmarginField;
	private JTextField vmarginField;
	private JCheckBox landscapeBox;

	/**
	 * The owner frame may be null, as main shows. If plan is null, fillFields leaves the controls
	 * at their defaults.
	 */
	public PapersizeDlg(Frame frm, EImagePrintPlan plan) {
		super(frm, "纸张大小", true);
		this.frame = frm;
		this.plan = plan;
		buildLayout();
		fillFields();
		localCenter();
	}

	void fillFields() {
		if (plan == null) {
			return;
		}
		// If this changes the selection, PaperSizeListener runs and locks or unlocks the size
		// fields. The next two lines then overwrite its width and height with the plan's stored
		// values.
		paperCombo.setSelectedItem(plan.getPapername());
		widthField.setText(format.format(plan.getPaperwidth()));
		heightField.setText(format.format(plan.getPaperheight()));
		landscapeBox.setSelected(plan.isLandscape());
		hmarginField.setText(format.format(plan.getHmargin()));
		vmarginField.setText(format.format(plan.getVmargin()));
	}

	/**
	 * The grid uses three columns: labels in column 0 anchored east, inputs in column 1, and the
	 * unit label in column 2. The row counter advances once per line, and the OK/Cancel pane spans
	 * all three columns on the last row.
	 */
	void buildLayout() {
		GridBagLayout layout = new GridBagLayout();
		Container contentPane = this.getContentPane();
		contentPane.setLayout(layout);
		
		JLabel label = new JLabel("纸张类型");
		int row = 0;
		contentPane.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		paperCombo = new CComboBox(paperNames);
		// The listener is attached here, before fillFields runs, so selecting the plan's paper
		// name also sets whether the size fields can be edited.
		paperCombo.addItemListener(new PapersizeDlg.PaperSizeListener());
		addEnterkeyTraver(paperCombo);
		contentPane.add(paperCombo, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		row++;
		contentPane.add(new JLabel("纸张宽"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		widthField = new JTextField(6);
		addEnterkeyTraver(widthField);
		contentPane.add(widthField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPane.add(new JLabel("MM"), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

		row++;
		contentPane.add(new JLabel("纸张高"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		heightField = new JTextField(6);
		addEnterkeyTraver(heightField);
		contentPane.add(heightField, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPane.add(new JLabel("MM"), new GridBagConstraints(2, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		
		// landscape and margin controls are created but not placed in the layout
		landscapeBox = new JCheckBox("横向打印");

		JLabel hmarginLabel = new JLabel("左右留白");
		hmarginField = new JTextField(6);

		vmarginField = new JTextField(6);
		// This advances the counter so the OK/Cancel pane lands on row 3, directly under the
		// height row.
		row++;
		
		contentPane.add(createOkcancelPane(), new GridBagConstraints(0, row, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
	}

	/**
	 * Maps the selected combo text to a standard ISO A or B media size and shows it in
	 * millimetres.
	 */
	class PaperSizeListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// ms stays null if no branch below matches the selected text.
			MediaSize ms = null;
			String choicePaperSize = (String) paperCombo.getSelectedItem();
			if (choicePaperSize.equals("自定义")) {
				widthField.setEditable(true);
				heightField.setEditable(true);
				return;
			} else if (choicePaperSize.equals("A0")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A0);
			} else if (choicePaperSize.equals("A1")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A1);
			} else if (choicePaperSize.equals("A2")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A2);
			} else if (choicePaperSize.equals("A3")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A3);
			} else if (choicePaperSize.equals("A4")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A4);
			} else if (choicePaperSize.equals("A5")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A5);
			} else if (choicePaperSize.equals("A6")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A6);
			} else if (choicePaperSize.equals("A7")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A7);
			} else if (choicePaperSize.equals("A8")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A8);
			} else if (choicePaperSize.equals("A9")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A9);
			} else if (choicePaperSize.equals("A10")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A10);
			} else if (choicePaperSize.equals("B0")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B0);
			} else if (choicePaperSize.equals("B1")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B1);
			} else if (choicePaperSize.equals("B2")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B2);
			} else if (choicePaperSize.equals("B3")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B3);
			} else if (choicePaperSize.equals("B4")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B4);
			} else if (choicePaperSize.equals("B5")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B5);
			} else if (choicePaperSize.equals("B6")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B6);
			} else if (choicePaperSize.equals("B7")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B7);
			} else if (choicePaperSize.equals("B8")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B8);
			} else if (choicePaperSize.equals("B9")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B9);
			} else if (choicePaperSize.equals("B10")) {
				ms = MediaSize.getMediaSizeForName(MediaSizeName.ISO_B10);
			}
			// getSize with MediaSize.MM returns the width and height in portrait order; for
			// example, A4 gives 210 and 297, shown as "210.0" and "297.0". The fields are then
			// locked so a named size cannot be changed by hand.
			float[] fs = ms.getSize(MediaSize.MM);
			widthField.setText(format.format(fs[0]));
			heightField.setText(format.format(fs[1]));
			widthField.setEditable(false);
			heightField.setEditable(false);
		}
	}

	/**
	 * Each field is parsed in turn. Empty or non-numeric text throws, shows a prompt and returns
	 * before super.onOk, so the dialog stays open. Any setters that ran before the failing parse
	 * have already changed the plan.
	 */
	@Override
	protected void onOk(){
		try{
			plan.setPapername((String)paperCombo.getSelectedItem());
			plan.setPaperwidth(Float.parseFloat(this.widthField.getText()));
			plan.setPaperheight(Float.parseFloat(this.heightField.getText()));
			plan.setLandscape(this.landscapeBox.isSelected());
			plan.setHmargin(Float.parseFloat(hmarginField.getText()));
			plan.setVmargin(Float.parseFloat(vmarginField.getText()));
		}catch(Exception ex){
			JOptionPane.showMessageDialog(this, "请输入数字");
			return;
		}
		super.onOk();
	}
	
	
	/**
	 * Standalone launch with no owner and no plan. pack is needed because the constructor does not
	 * size the window.
	 */
	public static void main(String[] args) {
		PapersizeDlg dlg = new PapersizeDlg(null,null);
		dlg.pack();
		dlg.setVisible(true);
	}

	boolean changed = false;
}
