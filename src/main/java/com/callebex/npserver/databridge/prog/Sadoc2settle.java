/*
 * Runs a data bridge executor whose constructor loads its bridge definition through
 * loadDatabridge. Its main sets the debug connection parameters, runs the bridge once for a single
 * sales id and commits.
 */
package com.callebex.npserver.databridge.prog;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.executor.DatabridgeExecutor;

import org.apache.log4j.Category;

public class Sadoc2settle extends DatabridgeExecutor{
	Category log=Category.getInstance(Sadoc2settle.class);
	public Sadoc2settle (){
		super();
		//加载同名.databridge文件
		loadDatabridge();
	}

	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.databridgeresultshow = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "erpuser";
		DefaultNPParam.debugdbpasswd = "changeme";
		Sadoc2settle t=new Sadoc2settle();
		try{
			// The condition string goes to doDatabridge unchanged; commit runs only if
			// doDatabridge throws nothing.
			t.doDatabridge("salesid=8000000120");
			t.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
