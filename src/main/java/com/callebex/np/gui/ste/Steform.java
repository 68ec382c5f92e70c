/*
 * Builds and binds the card view of a CSteModel's current row. The constructor lays out a label
 * and an edit component for each visible form column, either on its own CFormlayout or, when a
 * designed DPanel can be read, on that panel in the panel's tab order. bindRow and clearAll push
 * values into the components while settingvalue is set, so the focus listeners do not commit
 * during that time. form2dbmodel reads the values back and reports which columns changed. As
 * HovcondIF it passes hov conditions and hov results through to the model.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CLabel;
import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.CTextArea;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovListener;
import com.callebex.np.gui.control.HovcondIF;
import com.callebex.np.gui.panedesign.DPanel;
import com.callebex.np.gui.panedesign.DpanestoreHelper;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Category;

/**
 * Form (card) of a CSteModel: one label and edit component per form column, for the current row.
 */
public class Steform extends JPanel implements HovcondIF {
	Category logger = Category.getInstance(Steform.class);
	protected CSteModel stemodel;
	protected DPanel dpanel = null;
	/**
	 * true while values are put into the components, so that no edit is reported.
	 */
	boolean settingvalue = false;

	public Steform(CSteModel stemodel) {
		this.stemodel = stemodel;
		setLayout(new CFormlayout(12, 4));
		Vector<DBColumnDisplayInfo> cols = stemodel.getFormcolumndisplayinfos();
		// a designed layout (form/<model class>.form): its fields in its order at its places
		JComponent target = this;
		dpanel = new DPanel(getFormname(stemodel));
		if (DpanestoreHelper.readPanel(dpanel)) {
			Vector<DBColumnDisplayInfo> ordered = new Vector<DBColumnDisplayInfo>();
			// Columns named in the design's tab order come first, and names the model does not
			// know are dropped. Form columns not yet in the list follow, so each column appears
			// once.
			for (String colname : dpanel.getTaborder().split(",")) {
				DBColumnDisplayInfo c = stemodel.getDBColumnDisplayInfo(colname);
				if (c != null)
					ordered.add(c);
			}
			for (DBColumnDisplayInfo c : cols) {
				if (!ordered.contains(c))
					ordered.add(c);
			}
			cols = ordered;
			// Replaces the CFormlayout set above; the designed panel fills the whole form.
			setLayout(new java.awt.BorderLayout());
			add(dpanel, java.awt.BorderLayout.CENTER);
			target = dpanel;
		} else {
			// When no design was read, dpanel is null, so addOthercomp and SteformUIManager use
			// the plain form.
			dpanel = null;
		}
		HovHandler hovhandler = new HovHandler();
		for (DBColumnDisplayInfo col : cols) {
			// 行号 columns, hidden columns and columns without an edit component get neither label
			// nor component.
			if (col.getColtype().equals("行号") || col.isHide())
				continue;
			JComponent comp = col.getEditComponent();
			if (comp == null)
				continue;
			comp.setName(col.getColname());
			CLabel label = new CLabel(col.getTitle());
			label.setName("title_" + col.getColname());
			target.add(label);
			// 编辑框至少160宽
			java.awt.Dimension d = comp.getPreferredSize();
			comp.setPreferredSize(new java.awt.Dimension(Math.max(d.width, 160), d.height));
			target.add(comp);
			// Losing focus commits the edit to the model, except while values are being put into
			// the components.
			comp.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (!settingvalue)
						Steform.this.stemodel.commitEdit();
				}
			});
			if (col.isUsehov()) {
				col.setHovlistener(hovhandler);
				final DBColumnDisplayInfo hovcol = col;
				// F12 opens the hov only while this component has focus.
				comp.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "hov");
				comp.getActionMap().put("hov", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// a multi-select hov is shown by the model (invokeMultimdehov)
						if (canInvokehov(hovcol.getColname()) && hovcol.getHov() instanceof CMultiHov)
							invokeMultimdehov(hovcol.getColname());
						else if (canInvokehov(hovcol.getColname()))
							hovcol.showHovDialog();
					}
				});
			}
		}
	}

	/**
	 * Name of the designed layout of the model's form (DpanestoreHelper).
	 */
	public static String getFormname(CSteModel stemodel) {
		// For example, a model class p.M gives "form/p.M".
		return "form/" + stemodel.getClass().getName();
	}

	public CSteModel getStemodel() {
		return stemodel;
	}

	public DPanel getDpanel() {
		return dpanel;
	}

	public void setDpanel(DPanel dpanel) {
		this.dpanel = dpanel;
	}

	/**
	 * Adds a component of the screen (e.g. a button) after the columns.
	 */
	public void addOthercomp(JComponent comp) {
		(dpanel != null ? dpanel : this).add(comp);
		// Needed so the layout picks up the added component.
		revalidate();
	}

	/**
	 * Empties every edit component.
	 */
	public void clearAll() {
		settingvalue = true;
		try {
			for (DBColumnDisplayInfo col : stemodel.getFormcolumndisplayinfos()) {
				setCompvalue(col.getEditComponent(), "");
			}
		} finally {
			// Reset in finally, so a failure while setting values never leaves commits switched
			// off.
			settingvalue = false;
		}
	}

	/**
	 * Shows the values of row in the edit components.
	 */
	public void bindRow(DBTableModel dbmodel, int row) {
		settingvalue = true;
		try {
			for (DBColumnDisplayInfo col : stemodel.getFormcolumndisplayinfos()) {
				if (col.getColtype().equals("行号"))
					continue;
				// A row out of range, such as -1 for no current row, clears the components.
				String v = row >= 0 && row < dbmodel.getRowCount()
						? dbmodel.getItemValueWithformat(row, col.getColname()) : "";
				setCompvalue(col.getEditComponent(), v);
			}
		} finally {
			settingvalue = false;
		}
	}

	void setCompvalue(JComponent comp, String v) {
		if (v == null)
			v = "";
		if (comp instanceof JFormattedTextField) {
			// The formatted field and the combo are only set when the value differs from what they
			// already hold. A field value that is not a String never equals v, so it is always
			// set.
			if (!v.equals(((JFormattedTextField) comp).getValue()))
				((JFormattedTextField) comp).setValue(v);
		} else if (comp instanceof JCheckBox) {
			((JCheckBox) comp).setSelected(v.equals("1"));
		} else if (comp instanceof CComboBox) {
			if (!v.equals(((CComboBox) comp).getValue()))
				((CComboBox) comp).setValue(v);
		} else if (comp instanceof CTextArea) {
			((CTextArea) comp).setText(v);
		} else if (comp instanceof JTextComponent) {
			((JTextComponent) comp).setText(v);
		}
	}

	/**
	 * Value shown by an edit component, null when the component type is unknown.
	 */
	String getCompvalue(JComponent comp) {
		if (comp instanceof JFormattedTextField) {
			try {
				((JFormattedTextField) comp).commitEdit();
			} catch (ParseException e) {
				// keeps the last valid value
			}
			Object v = ((JFormattedTextField) comp).getValue();
			if (v instanceof BigDecimal)
				return ((BigDecimal) v).toPlainString();
			return v == null ? "" : v.toString();
		} else if (comp instanceof JCheckBox) {
			return ((JCheckBox) comp).isSelected() ? "1" : "0";
		} else if (comp instanceof CComboBox) {
			Object v = ((CComboBox) comp).getValue();
			return v == null ? "" : v.toString();
		} else if (comp instanceof CTextArea) {
			return ((CTextArea) comp).getText();
		} else if (comp instanceof JTextComponent) {
			return ((JTextComponent) comp).getText();
		}
		// form2dbmodel skips columns that give null.
		return null;
	}

	/**
	 * Writes the edited values of the components into row; returns the changed column names.
	 */
	public Vector<String> form2dbmodel(DBTableModel dbmodel, int row) {
		Vector<String> changed = new Vector<String>();
		// Nothing is written when the row is out of range or the form is not showing, so a hidden
		// form never overwrites values in the table.
		if (row < 0 || row >= dbmodel.getRowCount() || !isShowing())
			return changed;
		for (DBColumnDisplayInfo col : stemodel.getFormcolumndisplayinfos()) {
			if (col.getColtype().equals("行号") || col.isReadonly())
				continue;
			String v = getCompvalue(col.getEditComponent());
			if (v == null)
				continue;
			// A component showing either the raw or the formatted form of the stored value counts
			// as unchanged, so only real edits are written and reported.
			if (!v.equals(dbmodel.getItemValue(row, col.getColname()))
					&& !v.equals(dbmodel.getItemValueWithformat(row, col.getColname()))) {
				dbmodel.setItemValue(row, col.getColname(), v);
				changed.add(col.getColname());
			}
		}
		return changed;
	}

	public String getHovOtherWheres(String colname) {
		return stemodel.getHovOtherWheres(colname);
	}

	public void invokeMultimdehov(String colname) {
		int row = stemodel.getRow();
		// With no current row the hov gets an empty current value.
		stemodel.invokeMultimdehov(row, colname, row < 0 ? "" : stemodel.getItemValue(row, colname));
	}

	public boolean canInvokehov(String colname) {
		// Asks the model about its current row, not about a row given by the caller.
		return stemodel.isColumneditable(stemodel.getRow(), colname);
	}

	/**
	 * Forwards the hov result of a column to the model; focus events are ignored.
	 */
	class HovHandler implements HovListener {
		public void on_hov(DBColumnDisplayInfo dispinfo, DBTableModel result) {
			stemodel.onHov(dispinfo.getColname(), result);
		}

		public void gainFocus(DBColumnDisplayInfo dispinfo) {
		}

		public void lostFocus(DBColumnDisplayInfo dispinfo) {
		}
	}
}
