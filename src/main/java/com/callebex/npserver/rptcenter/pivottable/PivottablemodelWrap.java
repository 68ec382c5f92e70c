/*
 * Holds a pivot table's layout and style in a form Gson can write and read: the row, column and
 * data areas as PivotcolumnWrap lists, row heights, fonts, colors, color expressions and link
 * lists. copyFrom pulls these from a Pivottablemodel, copy makes an independent duplicate through
 * a JSON round trip, and gson supplies the converters for the java.awt fields.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.callebex.npserver.rptcenter.pivottable.model.Callopwrap;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.pivottable.model.ColorExpr;
import com.callebex.npserver.rptcenter.pivottable.model.FastgroupcolWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Vector;

public class PivottablemodelWrap {

	public String stylename="";
	public Vector<PivotcolumnWrap> arearows = new Vector();
	public Vector<PivotcolumnWrap> areacols = new Vector();
	public Vector<PivotcolumnWrap> datacols = new Vector();
	public Vector<ColorExpr> colorexprs = new Vector();
	public int tableheadheight = 27;
	public int tablerowheight = 25;
	public int tablegroupsumrowheight = 35;
	public int gridwidth = 1;
	public Font tablerowfont = new Font("宋体", Font.PLAIN, 12);
	public Font tableheadfont = new Font("宋体", Font.BOLD, 13);
	public Font tablesumfont = new Font("宋体", Font.BOLD, 13);
	public Color textcolor = Color.black;
	public Color gridcolor = Color.gray;
	public Vector<Callopwrap> calloplinks = new Vector();
	public Vector<CallrptWrap> callrptlinks = new Vector();

	public HashMap<String, HashMap<String, String>> classDisplayMap = new HashMap();
	public Vector<FastgroupcolWrap> initfastgroupcols = new Vector();
	
	
	
	/**
	 * Assigns references, so the vectors and maps stay shared with source and later edits on
	 * either side show in both. stylename and initfastgroupcols keep their own values.
	 */
	public void copyFrom(Pivottablemodel source) {
		arearows = source.arearows;
		areacols = source.areacols;
		datacols = source.datacols;
		tableheadheight = source.tableheadheight;
		tablerowheight = source.tablerowheight;
		tablegroupsumrowheight = source.tablegroupsumrowheight;
		gridwidth = source.gridwidth;
		tablerowfont = source.tablerowfont;
		tableheadfont = source.tableheadfont;
		tablesumfont = source.tablesumfont;
		textcolor = source.textcolor;
		gridcolor = source.gridcolor;
		calloplinks = source.calloplinks;
		callrptlinks = source.callrptlinks;
		colorexprs = source.colorexprs;
		classDisplayMap = source.classDisplayMap;
	}

	/**
	 * Serializes this with gson() and parses it back, so the result shares no objects with this
	 * instance; fonts come back with only name, style and size.
	 */
	public PivottablemodelWrap copy() {
		Gson gson = gson();
		String jstring = gson.toJson(this);
		return gson.fromJson(jstring, PivottablemodelWrap.class);
	}

	/**
	 * Gson for the report wraps: Font as name, style, size and Color as its value, the fields
	 * these classes have, since Gson cannot reflect into java.awt.
	 */
	public static Gson gson() {
		// Hierarchy adapters, so subclasses of Font and Color use the same converters.
		return new GsonBuilder().registerTypeHierarchyAdapter(Font.class, (JsonSerializer<Font>) (f, t, c) -> {
			JsonObject o = new JsonObject();
			o.addProperty("name", f.getName());
			o.addProperty("style", f.getStyle());
			o.addProperty("size", f.getSize());
			return o;
		}).registerTypeHierarchyAdapter(Font.class, (JsonDeserializer<Font>) (j, t, c) -> new Font(
				j.getAsJsonObject().get("name").getAsString(), j.getAsJsonObject().get("style").getAsInt(),
				j.getAsJsonObject().get("size").getAsInt()))
				.registerTypeHierarchyAdapter(Color.class, (JsonSerializer<Color>) (col, t, c) -> {
					// Reading with hasalpha true restores the alpha byte that getRGB wrote:
					// Color.gray is 0xFF808080 and comes back as opaque gray.
					JsonObject o = new JsonObject();
					o.addProperty("value", col.getRGB());
					return o;
				}).registerTypeHierarchyAdapter(Color.class, (JsonDeserializer<Color>) (j, t, c) -> new Color(
						j.getAsJsonObject().get("value").getAsInt(), true))
				.create();
	}
}
