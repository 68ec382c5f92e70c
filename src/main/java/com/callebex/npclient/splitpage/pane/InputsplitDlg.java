/*
 * Dialog that asks how to split a region. It offers a split direction, a kind of split value and a
 * value field. onOk validates only when the first value kind is chosen and keeps the dialog open
 * unless the text parses to a number strictly between 0 and 1. The getters return combo indexes,
 * which SplitablePane.addSplit maps to SplitableRect constants, and a position that depends only
 * on the chosen kind.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CNumberTextField;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class InputsplitDlg extends CDialogOkcancel {

	private JComboBox splitDirectionBox;

	private CNumberTextField splitPosField;

	private JComboBox splitTypeBox;

	public InputsplitDlg() throws HeadlessException {
		// The dialog has no owner frame.
		super((Frame) null, "选择分割方式", true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initComponents();
	}

	void initComponents() {
		Container c = this.getContentPane();
		JPanel pane = new JPanel();
		c.setLayout(new BorderLayout());
		c.add(pane, BorderLayout.CENTER);
		c.add(createOkcancelPane(), BorderLayout.SOUTH);

		pane.setLayout(new GridBagLayout());
		int row = 0;
		pane.add(new JLabel("分割方向"), new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5));
		// The order matters: index 0 becomes HORIZONTAL_BAR and index 1 becomes VERTICAL_BAR in
		// SplitablePane.addSplit.
		String[] items = new String[] { "水平分割", "垂直分割" };
		splitDirectionBox = new JComboBox(items);
		pane.add(splitDirectionBox, new GridBagConstraints(1, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5));
		row++;
		pane.add(new JLabel("分割值类型"), new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5));
		// Index 0 becomes SPLITPOS_RELATIVE, index 1 SPLITPOS_ABSOLUTE_LEFTOP and index 2
		// SPLITPOS_ABSOLUTE_RIGHTBOTTOM in SplitablePane.addSplit.
		String[] typeItems = new String[] { "按边长比例", "相对于左边上边绝对位置",
				"相对于右边下边绝对位置" };
		splitTypeBox = new JComboBox(typeItems);
		pane.add(splitTypeBox, new GridBagConstraints(1, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5));
		row++;
		// 分割值的标签和输入框创建后不加入面板
		new JLabel("分割值");
		new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5);
		splitPosField = new CNumberTextField(2);
		// The starting text 0.3 already passes the range check in onOk.
		splitPosField.setText("0.3");
		splitPosField.setPreferredSize(new Dimension(100, 30));
		new GridBagConstraints(1, row, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 5, 5);
	}

	public void pack() {
		super.pack();
		// Centering runs after pack, so the position is computed from the final size.
		localCenter();
	}

	protected void onOk() {
		if (splitTypeBox.getSelectedIndex() == 0) {
			try {
				// Text is trimmed before parsing. "0.3" passes; "1" fails the range check, and
				// "abc" throws into the catch, which shows the same warning. Either way the dialog
				// stays open.
				double dpos = Double.parseDouble(splitPosField.getText().trim());
				if (dpos <= 0 || dpos >= 1) {
					JOptionPane.showMessageDialog(this, "如果选择分割类型为比例，分割位置值必须在0，1之间", "提示",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "如果选择分割类型为比例，分割位置值必须在0，1之间", "提示",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// Reached when the value kind is not the first one, or when the value is valid.
		super.onOk();
	}

	public int getSplitdirection() {
		return splitDirectionBox.getSelectedIndex();
	}

	public int getSplittype() {
		return splitTypeBox.getSelectedIndex();
	}

	public double getSplitpos() {
		// Returns 0.3 for index 0 and 30 for other indexes, whatever is typed in the field.
		if (splitTypeBox.getSelectedIndex() == 0) {
			return 0.3;
		} else {
			return 30;
		}
	}

	public static void main(String[] args) {
		InputsplitDlg dlg = new InputsplitDlg();
		dlg.pack();
		dlg.setVisible(true);
	}

}
