/*
 * Turns a conversion definition into the ordered list of table conditions that ViewlogictableFrame
 * displays. For each logical transfer, its first target table carries the key rows, later tables
 * carry their foreign-column assignments, and a related table may follow. The plan-level
 * createConds walks the exec-node tree from the named master node. It hands out key models from
 * the front of one shared list, one per transfer, in depth-first order.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeexecNode;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Ltran2databridge;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.util.HashMap;
import java.util.Vector;

public class Viewlogtablecond {
	public Datasourcewrap ds;
	/**
	 * Key rows for locating the first table; null for tables reached through parent assignments.
	 */
	public DBTableModel pkdm;
	public Dbtablewrap dbtable;
	/**
	 * Empty by default, which marks the condition as top-level.
	 */
	public Vector<Columnassignwrap> parenttablecols = new Vector<Columnassignwrap>();
	//pkds，只用于第一个表的主码，如果有多列要与pkcolnames的顺序相对应
	public static Vector<Viewlogtablecond> createConds(Ltranwrap ltranwrap,DBTableModel pkds){
		Vector<Viewlogtablecond> conds = new Vector<Viewlogtablecond>();
		
		// The first target table gets no parent assignments and is queried by its keys; it is
		// listed before the tables that refer to it.
		Dbtablewrap first = ltranwrap.targetlogictable.dbtables.get(0);
		Viewlogtablecond first2 = new Viewlogtablecond();
		first2.ds = ltranwrap.targetds;
		first2.pkdm = pkds;
		first2.dbtable = first;
		conds.add(first2);
		
		for (int i=1;i<ltranwrap.targetlogictable.dbtables.size();i++){
			Dbtablewrap table = ltranwrap.targetlogictable.dbtables.get(i);
			Viewlogtablecond cond = new Viewlogtablecond();
			conds.add(cond);
			cond.ds = ltranwrap.targetds;
			cond.pkdm = null;
			cond.dbtable = table;
			cond.parenttablecols = table.foreigncols;
		}
		// relatetype 1 appends the related table after the target tables, linked by
		// relatecolsassigntable.
		if (ltranwrap.relatetype==1){
			Viewlogtablecond cond = new Viewlogtablecond();
			conds.add(cond);
			cond.ds = ltranwrap.targetds;
			cond.pkdm = null;
			cond.dbtable = ltranwrap.relatetable;
			cond.parenttablecols = ltranwrap.relatecolsassigntable;
		}
		return conds;
	}
	
	//pkdm是入口master列表中触发子模块所对应的记录。
	public static Vector<Viewlogtablecond> createConds(DatabridgeplanWrapper w,
			HashMap<String, Databridgewrap> dbmap,String masterdbname,Vector<DBTableModel> pkdm){
		Vector<Viewlogtablecond> conds = new Vector<Viewlogtablecond>();
		Vector<DBTableModel> pkds = new Vector<DBTableModel>();
		// Working on a copy keeps the caller's vector intact while keys are removed from its
		// front.
		pkds.addAll(pkdm);
		
		for (DatabridgeexecNode node:w.databridgeexecs){
			// Only the first exec node with the master name is used; with no match the result is
			// empty.
			if (node.databridgename.equals(masterdbname)){
				collectConds(dbmap,pkds, node, conds);
				break;
			}
		}
		
		return conds;
	}
	
	//可重入
	private static void collectConds(HashMap<String, Databridgewrap>dbmap,Vector<DBTableModel> pkds,DatabridgeexecNode masternode,Vector<Viewlogtablecond> conds){
		Databridgewrap db = dbmap.get(masternode.databridgename);
		// Example: a node with two ltrans and five key models takes the first two, leaving three
		// for its sub nodes in the order they are reached.
		if (pkds.size()<db.ltrans.size()) return;
		Vector<DBTableModel> pkdms = new Vector<DBTableModel>(); 
		for (int i=0;i<db.ltrans.size();i++){
			pkdms.add(pkds.remove(0));
		}
		for (int i=0;i<db.ltrans.size();i++){
			Ltranwrap ltran = db.ltrans.get(i);
			conds.addAll(Viewlogtablecond.createConds(ltran, pkdms.get(i)));
			for (int j=0;j<masternode.ltran2databridges.size();j++){
				Ltran2databridge l2db = masternode.ltran2databridges.get(j);
				if (!l2db.ltranname.equals(ltran.ltranname)) continue;
				// Sub nodes are visited only while key models remain.
				if (pkds.size()>0){
					collectCondsRecursive(dbmap, l2db.subexecnode, conds, pkds);
				}
			}
		}
	}

	private static void collectCondsRecursive(HashMap<String, Databridgewrap>dbmap,DatabridgeexecNode masternode,Vector<Viewlogtablecond> conds,Vector<DBTableModel>  pkds){
		Databridgewrap db = dbmap.get(masternode.databridgename);
		Vector<DBTableModel> pkdms = new Vector<DBTableModel>(); 
		// One key model is needed per ltran of this node; with fewer, nothing is collected.
		if (pkds.size()<db.ltrans.size()) return;
		for (int i=0;i<db.ltrans.size();i++){
			pkdms.add(pkds.remove(0));
		}
		
		
		// Each transfer's conditions are added before those of its linked sub nodes, so parents
		// come before children in the list.
		for (int i=0;i<db.ltrans.size();i++){
			Ltranwrap ltran = db.ltrans.get(i);
			conds.addAll(Viewlogtablecond.createConds(ltran, pkdms.get(i)));
			for (int j=0;j<masternode.ltran2databridges.size();j++){
				Ltran2databridge l2db = masternode.ltran2databridges.get(j);
				if (!l2db.ltranname.equals(ltran.ltranname)) continue;
				collectCondsRecursive(dbmap, l2db.subexecnode, conds, pkds);
			}
		}
	}
	
	public String toString(){
		return "Viewlogtablecond,pkdm="+this.pkdm+",Datasourcewrap="+this.ds+",Dbtablewrap="+this.dbtable;
	}
}
