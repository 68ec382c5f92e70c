/*
 * Holds one table row's save status: bind copies the row's database status and temporary key id
 * out of a DBTableModel, takes the save result and message from that row's RecordTrunk, and the
 * getters expose them.
 */
package com.callebex.uisvr;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBTableModel;

public class RecordDbstatus {
	protected int nprowno;
	protected int dbstatus;
	protected String tmppkid;
	protected int saveresult;
	protected String savemessage;
		public int getNprowno() {
			return nprowno;
		}
		public void setNprowno(int nprowno) {
			this.nprowno = nprowno;
		}
		public int getDbstatus() {
			return dbstatus;
		}
		public void setDbstatus(int dbstatus) {
			this.dbstatus = dbstatus;
		}
		public String getTmppkid() {
			return tmppkid;
		}
		public void setTmppkid(String tmppkid) {
			this.tmppkid = tmppkid;
		}
		public int getSaveresult() {
			return saveresult;
		}
		public void setSaveresult(int saveresult) {
			this.saveresult = saveresult;
		}
		public String getSavemessage() {
			return savemessage;
		}
		public void setSavemessage(String savemessage) {
			this.savemessage = savemessage;
		}
		
		
		public void bind(int row,DBTableModel dbmodel) {
			// The stored row number is one-based, so model row 0 becomes nprowno 1.
			this.nprowno=row+1;
			this.dbstatus=dbmodel.getdbStatus(row);
			this.tmppkid=dbmodel.getTmppkid(row);
			RecordTrunk rt=dbmodel.getRecordThunk(row);
			this.saveresult=rt.getSaveresult();
			this.savemessage=rt.getSavemessage();
		}
}
