/*
 * Change notification for a pivot model; the constants name each kind of change. The old and new
 * values are both "", so listeners tell events apart only by getPropertyName().
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import java.beans.PropertyChangeEvent;

public class PivottableEvent extends PropertyChangeEvent { 

	public final static String event_pivottablechanged="pivottablechanged";
	public final static String event_filterchanged="filterchanged";
	public static final String event_setorgdm = "setorgdm";
	public static final String event_removeArearow = "removeArearow";
	public static final String event_removeAreacol = "removeAreacol";
	public static final String event_removeDatacol = "removeDatacol";
	public static final String event_insertArearow = "insertArearow";
	public static final String event_insertAreacol = "insertAreacol";
	public static final String event_insertDatacol = "insertDatacol";
	public static final String event_swaparearows = "swaparearows";
	
	
	private String eventname;
	public PivottableEvent(Object source, String eventname ) { 
		super(source, eventname, "", ""); 
		this.eventname = eventname;
	}
	
	/**
	 * A fresh Object is the source because the EventObject constructor rejects null. For that
	 * reason the source never identifies the model that fired the event.
	 */
	public static PivottableEvent createEvent(String eventname ){
		return new PivottableEvent(new Object(),eventname);
	}

}
