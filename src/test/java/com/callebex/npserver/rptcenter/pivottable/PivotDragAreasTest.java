package com.callebex.npserver.rptcenter.pivottable;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.dragdrop.Droparea;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

/** 设置列显示 and a column's 设置列 dialog: a column dragged below the rows, or into an empty area, lands on the table, not on its scroll pane; 毛利率 in 设置列显示. */
class PivotDragAreasTest {

	@Test
	void dropAreasBelowTheRowsAreTheTables() throws Exception {
		DatabridgerptdatamodelWrap datamodel = new DatabridgerptdatamodelWrap();
		datamodel.columns.add(new DBColumnInfo("modulename", "varchar", 40, 0));
		datamodel.columns.add(new DBColumnInfo("opid", "number", 12, 0));
		PivottableSetDatacolDialog setcols = new PivottableSetDatacolDialog(null, "设置列显示界面", new Pivottablemodel(datamodel));
		// source (two columns) and the empty group, cross and sum areas
		assertEquals(4, checkDropAreas(setcols));

		Vector<String> values = new Vector<String>();
		values.add("甲");
		PivotcolpropDlg colprop = new PivotcolpropDlg("设置列模块", new PivotcolumnWrap("modulename"), values, true);
		// the empty filter and the value list
		assertEquals(2, checkDropAreas(colprop));
	}

	/** Two 统计列 added in the dialog, then 毛利率 ticked on one: the other is offered in 定义毛利, no error. */
	@Test
	void profitRateOffersColumnsAddedInTheDialog() throws Exception {
		PivottableSetDatacolDialog setcols = new PivottableSetDatacolDialog(null, "设置列显示界面", new Pivottablemodel(new DatabridgerptdatamodelWrap()));
		PivottableSetDatacolDialog.DatacolsPanel panel = null;
		for (JScrollPane sp : Droparea.scrollpanes(setcols))
			if (sp.getViewport().getView() instanceof PivottableSetDatacolDialog.DatacolsPanel)
				panel = (PivottableSetDatacolDialog.DatacolsPanel) sp.getViewport().getView();
		panel.addRow("sales", "销售额", "sales", "");
		panel.addRow("cost", "成本", "cost", "");
		String[] shown = { null };
		// the first dialog that opens is noted and closed
		AWTEventListener closer = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && shown[0] == null) {
				shown[0] = ((Dialog) e.getSource()).getTitle();
				((Window) e.getSource()).dispose();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
		panel.editProfitrate(0);
		Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
		setcols.dispose();
		assertEquals("定义毛利", shown[0]);
	}

	/** Each table's scroll pane: a point near the bottom of the viewport is the table. */
	int checkDropAreas(Window w) {
		w.pack();
		int n = 0;
		for (JScrollPane sp : Droparea.scrollpanes(w)) {
			if (!(sp.getViewport().getView() instanceof JTable))
				continue;
			n++;
			int h = sp.getViewport().getHeight();
			assertTrue(h > 40);
			Droparea.assertTakesDropBelowItsRows((JTable) sp.getViewport().getView());
		}
		w.dispose();
		return n;
	}
}
