/*
 * Attaches a right-click menu and Ctrl key bindings to a CTable for searching cell text and moving
 * the row selection. inject builds the popup and registers the keystrokes, and every menu item and
 * key routes to this one action's actionPerformed, which dispatches on the action command string.
 * Forward search and search-next are handed to the table. Backward search reads the search text
 * stored for the table in the static searchTexts map and scans the cells itself. Row moves change
 * the table's selection and then scroll the target cell into view.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

public class CTablePopMenu extends AbstractAction {
	
	/**
	 * Search text per table, shared by all instances; searchPrev does nothing when its table has
	 * no entry or the entry is blank.
	 */
	static Map<CTable,String> searchTexts = new HashMap<CTable, String>();
	CTable table;
	
	public CTablePopMenu(CTable table) {
		this.table = table;
	}
	
	/**
	 * 菜单注入
	 */
	public void inject() {
		// Menu items and keystrokes both use this action as listener, so every command string set
		// in createPopmenu and registerKeys must match a branch in actionPerformed.
		table.setComponentPopupMenu(createPopmenu());  
		registerKeys();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Menu and keys send the same command strings, so renaming one side alone leaves the item
		// or key with no effect; unmatched commands do nothing.
		String ac = e.getActionCommand();
		int row = table.getRow();
		if ("文本搜索".equals(ac)) {
			// do find
			if (row < 0)
				return ;
			if (table.getModel().getRowCount() == 0)
				return ;
			// The search starts at the row after the current one, e.g. current row 4 starts at row
			// 5; nothing runs without a current row or with an empty model.
			table.search(row + 1);
		} else if ("搜索下一个".equals(ac)) {
			table.searchNext();
		} else if ("搜索上一个".equals(ac)) {
			searchPrev();
		} else if (ac.equals("第一行")) {
			doFirstRow();
		} else if (ac.equals("最后行")) {
			doLastRow();
		} else if (ac.equals("下一行")) {
			doNextRow();
		} else if (ac.equals("上一行")) {
			doPriorRow();
		}
	}
	
	/**
	 * Scans upward from the row above the current one, columns left to right in view order, for a
	 * case-insensitive substring match; if none is found it wraps and scans from the last row down
	 * to the row below the current one, so the current row is never matched. Example: 10 rows,
	 * current row 3 checks rows 2, 1, 0, then 9 down to 4.
	 */
	protected void searchPrev() {
		String value = searchTexts.get(table);
		if (null == value) {
			return;
		}
		if (value.trim().length() == 0) {
			return;
		}
		int row = table.getRow();
		if (row < 0) {
			row = 0;
		}
		// The table model is cast to DBTableModel, and a current row past the last row is treated
		// as row 0.
		DBTableModel  nojoinsdm = (DBTableModel)table.getModel();
		if(row>(nojoinsdm.getRowCount()-1)){
			row = 0;
		}
		// 找到上一条
		int retrow = -1;
		int retcol = -1;
		int sz = nojoinsdm.getRowCount();
		// 向上搜索
		for (int i = row-1; i >= 0 && retrow < 0; i--) {
			for (int j = 0; j < table.getColumnCount() && retrow < 0; j++) {
				// View column j is mapped to its model index so a moved column still reads the
				// value under it.
				String val = nojoinsdm.getItemValue(i, table.convertColumnIndexToModel(j));
				if ((val.toLowerCase()).indexOf(value.toLowerCase()) >= 0) {
					retrow = i;
					retcol = j;
					break;
				}
			}
		}
		// 未找到
		if (retrow == -1) {
			// 尝试从最后向上搜索
			for (int i = sz - 1; i > row && retrow < 0; i--) {
				for (int j = 0; j < table.getColumnCount() && retrow < 0; j++) {
					String val = nojoinsdm.getItemValue(i, table.convertColumnIndexToModel(j));
					if ((val.toLowerCase()).indexOf(value.toLowerCase()) >= 0) {
						retrow = i;
						retcol = j;
						break;
					}
				}
			}
		}
		if (retrow >= 0 && retcol >= 0) {
			// The hit is selected in view coordinates and scrolled into view; with no hit the
			// selection stays as it was.
			table.changeSelection(retrow, retcol , false, false);
			table.scrollToCell(retrow, retcol);
		}
	}

	/**
	 * Stops at the last row instead of wrapping, e.g. 5 rows with current row 4 does nothing;
	 * setRow moves the table's current row as well as the selection.
	 */
	public void doNextRow() {
		TableModel tm = table.getModel();
		if(tm.getRowCount()==0) return;
		int row = table.getRow();
		if (row + 1 > tm.getRowCount() - 1) {
			return;
		}
		table.setRow(row + 1);
		table.setRowSelectionInterval(row + 1, row + 1);
		table.scrollToCell(row + 1, 0);
	}
	
	/**
	 * At row 0 it returns, so moving back never wraps to the end.
	 */
	public void doPriorRow() {
		TableModel tm = table.getModel();
		if(table.getRowCount()==0) return;
		int row = table.getRow();
		if (row == 0)
			return; // do nothing
		row = row - 1;// 前一行
		if (row < 0) {
			row = tm.getRowCount() - 1;
		}
		table.setRow(row);
		if (row < 0) {
			row = tm.getRowCount() - 1;
		}
		table.setRowSelectionInterval(row, row);
		table.scrollToCell(row, 0);
	}

	/**
	 * First and last row only change the selection and scroll; unlike next and prior they do not
	 * call setRow.
	 */
	public void doFirstRow() {
		if(table.getRowCount()==0) return;
		int row = 0;
		table.setRowSelectionInterval(row, row);
		table.scrollToCell(row, 0);
	}

	public void doLastRow() {
		if(table.getRowCount()==0) return;
		int row = table.getRowCount()-1;
		table.setRowSelectionInterval(row, row);
		table.scrollToCell(row, 0);
	}

	
	/**
	 * 注册快捷键
	 */
	void registerKeys() {
		 // Bindings fire on key release (the true flag) while any component in the table's window
		 // has focus; the previous and next row commands have no key, only menu items.
		 KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK, true);
		 table.registerKeyboardAction(this,
				 "文本搜索",
	                keyStroke,
	                JComponent.WHEN_IN_FOCUSED_WINDOW);
		 
		 KeyStroke keyStroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK, true);
		 table.registerKeyboardAction(this,
				 "搜索下一个",
	                keyStroke1,
	                JComponent.WHEN_IN_FOCUSED_WINDOW);
		 
		 KeyStroke keyStroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_J, KeyEvent.CTRL_DOWN_MASK, true);
		 table.registerKeyboardAction(this,
                "搜索上一个",
                keyStroke2,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
		 
		 KeyStroke keyStroke3 = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK, true);
		 table.registerKeyboardAction(this,
                "第一行",
                keyStroke3,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
		 
		 KeyStroke keyStroke4 = KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK, true);
		 table.registerKeyboardAction(this,
                "最后行",
                keyStroke4,
                JComponent.WHEN_IN_FOCUSED_WINDOW);	 
	}
	protected JPopupMenu createPopmenu() {
		
		// The item labels show the shortcut text, but only the command string set on each item is
		// matched in actionPerformed.
		JPopupMenu pm = new JPopupMenu("级联菜单");
		
		JMenuItem click = new JMenuItem("文本搜索  Ctrl+F");
		click.setActionCommand("文本搜索");
		click.addActionListener(this);
		pm.add(click);
		
		JMenuItem click1 = new JMenuItem("搜索下一条 Ctrl+K");
		click1.setActionCommand("搜索下一个");
		click1.addActionListener(this);
		pm.add(click1);
		
		JMenuItem click3 = new JMenuItem("搜索上一条 Ctrl+J");
		click3.setActionCommand("搜索上一个");
		click3.addActionListener(this);
		pm.add(click3);
		
		pm.addSeparator();
				
		JMenuItem click5 = new JMenuItem("第一条 Ctrl+HOME");
		click5.setActionCommand("第一行");
		click5.addActionListener(this);
		pm.add(click5);
		
		JMenuItem click6 = new JMenuItem("前一条");
		click6.setActionCommand("上一行");
		click6.addActionListener(this);
		pm.add(click6);
		
		JMenuItem click7 = new JMenuItem("后一条");
		click7.setActionCommand("下一行");
		click7.addActionListener(this);
		pm.add(click7);
		
		JMenuItem click8 = new JMenuItem("末一条 Ctrl+END");
		click8.setActionCommand("最后行");
		click8.addActionListener(this);
		pm.add(click8);

		
		return pm;
	}
}
