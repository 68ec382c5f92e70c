/*
 * Holds one stress-test scenario: the target server, its virtual users, and the ramp-up and timing
 * settings. It persists the scenario as a single line of JSON through Gson. The constructor seeds
 * host and port from DefaultNPParam.defaultappsvrurl. create reads the first line of a saved file
 * back into a new instance, and ScenarioDlg edits the protected fields directly.
 */
package com.callebex.npclient.presstest;

import com.google.gson.Gson;
import com.callebex.np.util.DefaultNPParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Category;

public class Scenario {
	protected String svrhost = "203.0.113.1"; //服务器地址
	protected int svrport = 8080; //服务器端口
	protected String svrcontextname ="npserver"; //应用名

	protected Vector<Vuser> vusers = new Vector<Vuser>(); //所包含的vuser列表

	protected String filepath = ""; //所保存文件的路径(仅记录用）

	protected int inccount = 50; //每次增加用户的数量
	protected int intervalsec = 1; //每次调度的时间间隔(秒）
	protected int testlastsec = 300; //满员测试的持续时间(秒）

	protected int sleeptime1=30; //第一阶段外部调用之间的查询间隔(秒）
	protected int sleeptime2=60; //满员时外部调用之间的查询间隔(秒)

	public Scenario(){
		try{
			// A URL without an explicit port gives getPort() = -1, which becomes 80. A malformed
			// URL leaves the field defaults in place.
			URL url = new URL(DefaultNPParam.defaultappsvrurl);
			svrhost = url.getHost();
			svrport = url.getPort();
			if(svrport<=0) svrport = 80;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void addVuser(Vuser vu){
		vusers.add(vu);
	}

	/**
	 * The absolute path is stored before writing, so it is part of the saved JSON. Returns 0 on
	 * success and -1 on any exception, which is logged.
	 */
	public int saveFile(File savefile){
		this.filepath = savefile.getAbsolutePath();
		try{
			PrintWriter pw = new PrintWriter(new FileWriter(savefile));
			String json = toGson();
			pw.println(json);
			pw.close();
			return 0;
		}catch(Exception ex){
			Category.getInstance(Scenario.class).error("error",ex);
			return -1;
		}
	}

	public String toGson(){
		// Gson writes every non-transient field, including the full Vuser list, as one compact
		// line.
		return new Gson().toJson(this);
	}

	/**
	 * Only the first line is read, which holds all of what saveFile writes. An empty file gives a
	 * null line, for which Gson returns null. The reader is closed even when parsing throws.
	 */
	public static Scenario create(File f) throws Exception{
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			return new Gson().fromJson(line,Scenario.class);
		}finally{
			if(br!=null) br.close();
		}
	}

	public Vector<Vuser> getVusers() {
		return vusers;
	}

	public void setVusers(Vector<Vuser> vusers) {
		this.vusers = vusers;
	}

	public String getSvrhost() {
		return svrhost;
	}

	public void setSvrhost(String svrhost) {
		this.svrhost = svrhost;
	}

	public int getSvrport() {
		return svrport;
	}

	public void setSvrport(int svrport) {
		this.svrport = svrport;
	}

	public String getSvrcontextname() {
		return svrcontextname;
	}

	public void setSvrcontextname(String svrcontextname) {
		this.svrcontextname = svrcontextname;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public int getInccount() {
		return inccount;
	}

	public void setInccount(int inccount) {
		this.inccount = inccount;
	}

	public int getIntervalsec() {
		return intervalsec;
	}

	public void setIntervalsec(int intervalsec) {
		this.intervalsec = intervalsec;
	}

	public int getTestlastsec() {
		return testlastsec;
	}

	public void setTestlastsec(int testlastsec) {
		this.testlastsec = testlastsec;
	}

	public int getSleeptime1() {
		return sleeptime1;
	}

	public void setSleeptime1(int sleeptime1) {
		this.sleeptime1 = sleeptime1;
	}

	public int getSleeptime2() {
		return sleeptime2;
	}

	public void setSleeptime2(int sleeptime2) {
		this.sleeptime2 = sleeptime2;
	}
}
