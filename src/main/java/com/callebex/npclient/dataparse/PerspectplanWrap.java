/*
 * Holds a pivot plan as three lists of column settings, for row, cross and sum columns, copied row
 * by row from three DBTableModels. Each Colwrap keeps five string fields read by column name and
 * can write them back into a row of a target model.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.Vector;

public class PerspectplanWrap {
	public String planname = "";
	/**
	 * Each list holds one Colwrap per source model row, in row order; the no-argument constructor
	 * leaves all three lists empty.
	 */
	public Vector<Colwrap> rowcols = new Vector<PerspectplanWrap.Colwrap>();
	public Vector<Colwrap> crosscols = new Vector<PerspectplanWrap.Colwrap>();
	public Vector<Colwrap> sumcols = new Vector<PerspectplanWrap.Colwrap>();
	/**
	 * Neither constructor fills columnwidthmap.
	 */
	public HashMap<String, Integer> columnwidthmap = new HashMap<String, Integer>();

	public PerspectplanWrap() {
	}

	public PerspectplanWrap(DBTableModel rowcoldm, DBTableModel crosscoldm,
			DBTableModel sumcoldm) {
		for (int i = 0; i < rowcoldm.getRowCount(); i++) {
			Colwrap thecolwrap = new Colwrap();
			this.rowcols.add(thecolwrap);
			thecolwrap.loadFrom(rowcoldm, i);

		}
		for (int i = 0; i < crosscoldm.getRowCount(); i++) {
			Colwrap thecolwrap = new Colwrap();
			this.crosscols.add(thecolwrap);
			thecolwrap.loadFrom(crosscoldm, i);
		}
		for (int i = 0; i < sumcoldm.getRowCount(); i++) {
			Colwrap thecolwrap = new Colwrap();
			this.sumcols.add(thecolwrap);
			thecolwrap.loadFrom(sumcoldm, i);
		}
	}

	/**
	 * Colwrap is an inner class, so each instance needs an enclosing PerspectplanWrap, as the
	 * constructor provides.
	 */
	public class Colwrap {
		protected String colname = "";
		protected String sortcolname = "";
		protected String sortmethod = "";
		protected String summethod = "";
		protected String groupsum = "";

		void loadFrom(DBTableModel theone, int ii) {
			colname = theone.getItemValue(ii, "colname");
			sortcolname = theone.getItemValue(ii, "sortcolname");
			sortmethod = theone.getItemValue(ii, "sortmethod");
			summethod = theone.getItemValue(ii, "summethod");
			groupsum = theone.getItemValue(ii, "groupsum");
		}

		/**
		 * First binds target row rowno to the row of theone whose colname matches this wrapper's
		 * colname, then overwrites the five fields on that target row.
		 */
		void saveTo(DBTableModel theone, DBTableModel target,
				int rowno) {
			
			target.bindDbmodel(rowno, theone, theone
					.searchColumnvalue("colname", colname));
			
			target.setItemValue(rowno, "colname", colname);
			target.setItemValue(rowno, "sortcolname", sortcolname);
			target.setItemValue(rowno, "sortmethod", sortmethod);
			target.setItemValue(rowno, "summethod", summethod);
			target.setItemValue(rowno, "groupsum", groupsum);
		}
	}

}
