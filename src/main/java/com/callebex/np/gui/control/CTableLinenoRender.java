/*
 * Renders the row-header cell of a DBTableModel-backed table as a label showing the 1-based row
 * number, a status word taken from the model's dbStatus, and either a result message or a sum-row
 * caption. Three panels are built once and reused for every cell, so each call overwrites the text
 * and icon of the panel it returns. The detail icon marks the row that CTable.getRow reports.
 * freeMemory drops the model and the panels when the renderer is no longer needed.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.image.IconFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CTableLinenoRender implements TableCellRenderer {

	/**
	 * Source of per-row status, record and result message; every render call reads it, so it must
	 * be non-null while the table paints.
	 */
	DBTableModel model = null;

	/**
	 * Shared panels are reused for every cell instead of being allocated per row, which is why
	 * each branch resets the labels it shows.
	 */
	PlainRowPanel plainPanel = new PlainRowPanel();
	OkRowPanel okPanel = new OkRowPanel();
	ErrorRowPanel errorPanel = new ErrorRowPanel();

	/**
	 * Plain font for ordinary rows, bold font for the sum-row caption.
	 */
	Font normalFont = new Font("宋体", Font.PLAIN, 12);
	Font boldFont = new Font("宋体", Font.BOLD, 12);

	public CTableLinenoRender(DBTableModel model) {
		this.model = model;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Stays -1 for tables that are not a CTable, so no row matches it and only the transparent
		// icon is shown.
		int currentRow = -1;
		if (table instanceof CTable) {
			currentRow = ((CTable) table).getRow();
		}
		StringBuffer sb = new StringBuffer();
		// Row numbers are 1-based: view row 4 starts its text with "5 ".
		sb.append(String.valueOf(row + 1));
		sb.append(" ");
		// Status 3, 2 and 1 append the words for deleted, modified and added; any other status
		// appends nothing.
		int getdbStatus = model.getdbStatus(row);
		if (getdbStatus == 3) {
			sb.append("删除");
		} else if (getdbStatus == 2) {
			sb.append("修改");
		} else if (getdbStatus == 1) {
			sb.append("新增");
		}
		RecordTrunk recordThunk = model.getRecordThunk(row);
		// sum rows are marked with sumflag 9999
		if (recordThunk.getSumflag() == 9999) {
			// A non-empty group name selects the group-total caption, otherwise the grand-total
			// caption; the row number and status are not shown for sum rows.
			if (recordThunk.getGroupname().length() > 0) {
				plainPanel.textLabel.setText("组合计");
			} else {
				plainPanel.textLabel.setText("合计");
			}
			// Alignment and font are set here and again for plain rows because the same panel
			// serves both cases.
			plainPanel.textLabel.setHorizontalAlignment(JLabel.LEFT);
			plainPanel.textLabel.setFont(boldFont);
			// Sum rows never get the detail icon, even when current.
			plainPanel.iconLabel.setIcon(IconFactory.ictransp);
			return plainPanel;
		}
		// A non-empty result message selects the ok or error panel by result code: 0 means ok, any
		// other code means error.
		if (model.getResultMessage(row).length() > 0) {
			if (model.getResult(row) == 0) {
				// On success the message is joined to the number and status text in one label.
				sb.append(model.getResultMessage(row));
				okPanel.okLabel.setText(sb.toString());
				if (currentRow == row) {
					okPanel.iconLabel.setIcon(IconFactory.icdetail);
				} else {
					okPanel.iconLabel.setIcon(IconFactory.ictransp);
				}
				return okPanel;
			} else {
				// On error the row text and the message go to separate labels, the message in red.
				errorPanel.textLabel.setText(sb.toString());
				errorPanel.errorLabel.setText(model.getResultMessage(row));
				if (currentRow == row) {
					errorPanel.iconLabel.setIcon(IconFactory.icdetail);
				} else {
					errorPanel.iconLabel.setIcon(IconFactory.ictransp);
				}
				return errorPanel;
			}
		} else {
			plainPanel.textLabel.setText(sb.toString());
			plainPanel.textLabel.setHorizontalAlignment(JLabel.LEFT);
			plainPanel.textLabel.setFont(normalFont);
			// Unlike the ok and error cases, the last table row never gets the detail icon, even
			// when it is current.
			if (currentRow == row && row < (table.getRowCount() - 1)) {
				plainPanel.iconLabel.setIcon(IconFactory.icdetail);
			} else {
				plainPanel.iconLabel.setIcon(IconFactory.ictransp);
			}
			return plainPanel;
		}
	}

	class PlainRowPanel extends JPanel {
		/**
		 * Icon label first, then text, laid out left to right.
		 */
		JLabel textLabel = new JLabel("");
		JLabel iconLabel = new JLabel(IconFactory.ictransp);

		public PlainRowPanel() {
			super();
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.add(iconLabel);
			this.add(textLabel);
		}
	}

	/**
	 * Adds an ok icon and a black message label after the inherited icon and text; the renderer
	 * writes only okLabel, so the inherited textLabel stays empty.
	 */
	class OkRowPanel extends PlainRowPanel {
		JLabel okLabel = new JLabel("");

		public OkRowPanel() {
			super();
			this.add(new JLabel(IconFactory.icok16));
			okLabel.setForeground(Color.BLACK);
			this.add(okLabel);
		}
	}

	/**
	 * Adds an error icon and a red message label after the inherited icon and the row-text label.
	 */
	class ErrorRowPanel extends PlainRowPanel {
		JLabel errorLabel = new JLabel("");

		public ErrorRowPanel() {
			super();
			this.add(new JLabel(IconFactory.icerror16));
			errorLabel.setForeground(Color.RED);
			this.add(errorLabel);
		}
	}

	/**
	 * After this call the renderer must not render again, because getTableCellRendererComponent
	 * dereferences the now-null model.
	 */
	public void freeMemory() {
		this.model = null;
		if(plainPanel!=null)
		{
			plainPanel.textLabel = null;
			plainPanel =null;
		}
		if(okPanel!=null)
		{
			okPanel = null;
		}
		if(errorPanel!=null)
		{
			errorPanel.errorLabel =null;
			errorPanel =null;
		}
	}
}
