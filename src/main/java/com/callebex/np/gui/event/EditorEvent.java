/*
 * Base editor event that only carries a name string, assigned by its constructor.
 */
package com.callebex.np.gui.event;

public class EditorEvent {
	String name="";

	public EditorEvent(String name) {
		super();
		this.name = name;
	}

}
