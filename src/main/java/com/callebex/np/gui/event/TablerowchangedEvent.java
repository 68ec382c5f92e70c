/*
 * Editor event named "tablerowchanged" that carries the newly current table row and the previous
 * row, both supplied by the caller.
 */
package com.callebex.np.gui.event;

public class TablerowchangedEvent extends EditorEvent {
	int currow=-1;
	int lastrow=-1;
	
	public TablerowchangedEvent(int currow,int lastrow){
		super("tablerowchanged");
		this.currow=currow;
		this.lastrow=lastrow;
	}
	
	public int getCurrow(){
		return currow;
	}
	
	public int getLastrow(){
		return lastrow;
	}	
}
