/*
 * Holds only the link's name, which is empty until set.
 */
package com.callebex.np.gui.ste;

/**
 * One linked query (级联查询) offered in a model's popup menu.
 */
public class QuerylinkInfo {
	public String querylinkname = "";
}
