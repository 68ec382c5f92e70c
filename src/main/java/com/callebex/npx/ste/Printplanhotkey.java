/*
 * Holds one print plan's hotkey setting: the plan name, a modifier flag string such as ctrl or
 * alt, and a key string such as a single character or fN, as installHotkey reads them.
 */
package com.callebex.npx.ste;

public class Printplanhotkey {

	private String printplan = "";
	private String ctrlflag = "";
	private String key = "";
	
	public Printplanhotkey(String printplan, String ctrlflag, String key){
		this.printplan = printplan;
		this.ctrlflag = ctrlflag;
		this.key = key;
	}

	public String getPrintplan() {
		return printplan;
	}

	public void setPrintplan(String printplan) {
		this.printplan = printplan;
	}

	public String getCtrlflag() {
		return ctrlflag;
	}

	public void setCtrlflag(String ctrlflag) {
		this.ctrlflag = ctrlflag;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
}
