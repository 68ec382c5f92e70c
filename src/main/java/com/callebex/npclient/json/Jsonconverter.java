/*
 * Converts between the JSON request/response objects and the binary command objects, field by
 * field. toClientRequest copies a JSON request's auth string, its context map and each recognised
 * command, and toJson walks a server response the other way. Table models and records go through
 * the shared helpers toDbmodel/toRecord and toJson(DBTableModel)/toJson(RecordTrunk). A record
 * thereby carries its db values, edited current values, status, delete flag, save result,
 * temporary pk id and relate value. Unrecognised command types are skipped without error, so the
 * result can hold fewer commands than the input.
 */
package com.callebex.npclient.json;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.SqlCommand;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Map;
import java.util.Vector;

/**
 * The JSON form of a request and of its answer (Sendhelpjson, POST /npserver/clientrequestjson.do)
 * turned into the binary commands the dispatcher takes, and back: StringCommand - stringcmds,
 * ParamCommand - paramcmds, SqlCommand - sqlcmds, DataCommand - dbmodelcmds, ResultCommand -
 * resultcmds. Other commands (binary files) have no JSON form and are left out.
 */
public class Jsonconverter {

	public static ClientRequest toClientRequest(ClientRequestJson json) {
		ClientRequest req = new ClientRequest();
		req.setAuthstring(json.getAuthstring());
		for (Map.Entry<String, String> e : json.getContextmap().entrySet()) {
			req.putContextvalue(e.getKey(), e.getValue());
		}
		// Commands keep their relative order, but dropped types shift the positions of the ones
		// after them.
		for (int i = 0; i < json.getCommandcount(); i++) {
			Object o = json.commandAt(i);
			if (o instanceof StringCommandJson) {
				req.addCommand(new StringCommand(((StringCommandJson) o).getString()));
			} else if (o instanceof ParamCommandJson) {
				ParamCommand pc = new ParamCommand();
				for (NVPair nv : ((ParamCommandJson) o).getNvpairs()) {
					pc.addParam(nv.name, nv.value);
				}
				req.addCommand(pc);
			} else if (o instanceof SqlcommandJson) {
				SqlcommandJson s = (SqlcommandJson) o;
				SqlCommand sc = new SqlCommand(s.getSql());
				sc.setStartrow(s.getStartrow());
				sc.setMaxrowcount(s.getMaxrowcount());
				req.addCommand(sc);
			} else if (o instanceof DBTableModelJson) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(toDbmodel((DBTableModelJson) o));
				req.addCommand(dc);
			} else if (o instanceof ResultcommandJson) {
				ResultcommandJson r = (ResultcommandJson) o;
				ResultCommand rc = new ResultCommand();
				rc.setResult(r.getResult());
				rc.setMessage(r.getMessage());
				for (RecordTrunkJson rec : r.getRecs()) {
					// Result lines have no column list, so each record's width comes from its own
					// dbvalues, e.g. 3 values give a 3-column RecordTrunk.
					rc.addLineresult(toRecord(rec, rec.getDbvalues().size()));
				}
				req.addCommand(rc);
			}
		}
		return req;
	}

	public static ServerResponseJson toJson(ServerResponse resp) {
		ServerResponseJson json = new ServerResponseJson();
		for (int i = 0; i < resp.getCommandcount(); i++) {
			CommandBase c = resp.commandAt(i);
			if (c instanceof StringCommand) {
				json.addCommand(new StringCommandJson(((StringCommand) c).getString()));
			} else if (c instanceof ParamCommand) {
				ParamCommandJson p = new ParamCommandJson();
				for (NVPair nv : ((ParamCommand) c).getNvpairs()) {
					p.addParam(nv.name, nv.value);
				}
				json.addCommand(p);
			} else if (c instanceof SqlCommand) {
				SqlCommand sc = (SqlCommand) c;
				SqlcommandJson s = new SqlcommandJson(sc.getSql());
				s.setStartrow(sc.getStartrow());
				s.setMaxrowcount(sc.getMaxrowcount());
				json.addCommand(s);
			} else if (c instanceof DataCommand) {
				json.addCommand(toJson(((DataCommand) c).getDbmodel()));
			} else if (c instanceof ResultCommand) {
				ResultCommand rc = (ResultCommand) c;
				ResultcommandJson r = new ResultcommandJson();
				r.setResult(rc.getResult());
				r.setMessage(rc.getMessage());
				for (RecordTrunk rt : rc.getLineresults()) {
					r.getRecs().add(toJson(rt));
				}
				json.addCommand(r);
			}
		}
		return json;
	}

	static DBTableModel toDbmodel(DBTableModelJson json) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (DBColumnDisplayInfoJson cj : json.getDisplaycolumninfos()) {
			DBColumnDisplayInfo ci = new DBColumnDisplayInfo(cj.getColname(), cj.getColtype(), cj.getTitle(), cj.isPk());
			ci.setUpdateable(cj.isUpdateable());
			ci.setDbcolumn(cj.isDbcolumn());
			ci.setSeqname(cj.getSeqname());
			cols.add(ci);
		}
		DBTableModel dm = new DBTableModel(cols);
		for (RecordTrunkJson rec : json.getRecs()) {
			// Here records are sized to the model's column count, not to their own value lists.
			dm.appendRecord(toRecord(rec, cols.size()));
		}
		return dm;
	}

	static RecordTrunk toRecord(RecordTrunkJson rec, int colcount) {
		RecordTrunk rt = new RecordTrunk(colcount);
		// Stops at the smaller of colcount and the JSON value count: a 5-column record with 3
		// values leaves columns 3 and 4 unset, and values beyond colcount are ignored.
		for (int c = 0; c < colcount && c < rec.getDbvalues().size(); c++) {
			rt.setdbValueAt(c, rec.getDbvalues().get(c));
		}
		// Applied after the db values, keyed by column index, restoring the edits that
		// toJson(RecordTrunk) writes only for modified columns.
		for (Map.Entry<Integer, String> e : rec.getCurrentvalue().entrySet()) {
			rt.setValueAt(e.getKey(), e.getValue());
		}
		rt.setDbstatus(rec.getdbstatus());
		rt.setDbdeleted(rec.getDeleted());
		rt.setSaveresult(rec.getSaveresult(), rec.getSavemessage());
		rt.setTmppkid(rec.getTmppkid());
		rt.setRelatevalue(rec.getRelatevalue());
		return rt;
	}

	static DBTableModelJson toJson(DBTableModel dm) {
		DBTableModelJson json = new DBTableModelJson();
		for (DBColumnDisplayInfo ci : dm.getDisplaycolumninfos()) {
			DBColumnDisplayInfoJson cj = new DBColumnDisplayInfoJson();
			cj.setColname(ci.getColname());
			cj.setColtype(ci.getColtype());
			cj.setTitle(ci.getTitle());
			cj.setPk(ci.isIspk());
			cj.setUpdateable(ci.isUpdateable());
			cj.setDbcolumn(ci.isDbcolumn());
			// A null sequence name is written as an empty string, so after a round trip through
			// toDbmodel the value is "" rather than null.
			cj.setSeqname(ci.getSeqname() == null ? "" : ci.getSeqname());
			json.getDisplaycolumninfos().add(cj);
		}
		for (int r = 0; r < dm.getRowCount(); r++) {
			json.getRecs().add(toJson(dm.getRecordThunk(r)));
		}
		return json;
	}

	static RecordTrunkJson toJson(RecordTrunk rt) {
		RecordTrunkJson rec = new RecordTrunkJson();
		// The db values are copied whole, in column order, as the unchanged baseline.
		rec.getDbvalues().addAll(rt.getdbValues());
		for (int c = 0; c < rt.size(); c++) {
			// Only modified columns go into currentvalue, so an unchanged cell is sent once, as
			// its db value.
			if (rt.isColumnmodified(c)) rec.getCurrentvalue().put(c, rt.getValueAt(c));
		}
		rec.setDbstatus(rt.getDbstatus());
		rec.setDeleted(rt.getDbdeleted());
		rec.setSaveresult(rt.getSaveresult());
		rec.setSavemessage(rt.getSavemessage());
		rec.setTmppkid(rt.getTmppkid());
		rec.setRelatevalue(rt.getRelatevalue());
		return rec;
	}
}
