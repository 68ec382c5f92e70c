/*
 * Runs a fixed load test. It builds a Scenario with hard-coded server and timing values and one
 * Vuser that points at a recorded script directory with maxusercount 200. It then passes the
 * Scenario to ActiondataCreator, calling create before start. main turns debug and development
 * modes off first.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.util.DefaultNPParam;

public class Startpresstestrun {
	
	
	
	void run(){
		Scenario h = new Scenario();
		h.svrhost = "203.0.113.6";
		h.svrport = 8080;
		h.inccount = 50;
		h.intervalsec = 1;
		h.sleeptime1 = 10;
		h.sleeptime2 = 30;
		h.testlastsec = 60;


		Vuser t = new Vuser();
		t.testscriptpath = "压力测试脚本/采购";
		t.maxusercount = 200;
		h.addVuser(t);

		ActiondataCreator create = new ActiondataCreator();
		create.create(h);
		create.start();
	}

	public static void main(String[] args) {
		DefaultNPParam.debug = 0;
		DefaultNPParam.develop = 0;
		Startpresstestrun run = new Startpresstestrun();
		run.run();
	}

}
