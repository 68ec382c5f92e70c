/*
 * A JList used as the search-help list of a CSearchText: it asks the field to show it once text is
 * typed, hides it on confirm or cancel, and moves the selection with wrap-around.
 */
package com.callebex.np.gui.control;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public class Popuplist extends JList implements SearchtextIF
{
	public Popuplist() {
		super();
	}
	
	public Popuplist(ListModel dataModel) {
		super(dataModel);
	}
	
	public Popuplist(Object[] listData) {
		super(listData);
		if (getModel().getSize()>0)
			setSelectedIndex(0);
	}
	
	public Popuplist(Vector<?> listData) {
		super(listData);
	}
	//确认
	public void confirm(CSearchText txtsearch)
	{
		txtsearch.hidePopup();
	}
	
	/**
	 * With no selection nothing moves; past the last row it wraps to 0, e.g. size 3 at index 2
	 * goes to 0.
	 */
	public void nextRow() {
		int index=getSelectedIndex();
		if (index<0) return;
		index++;
		if (index>getModel().getSize()-1)
			index=0;
		this.setSelectedIndex(index);
	}
	public void priorRow() {
		int index=getSelectedIndex();
		if (index<0) return;
		index--;
		if (index<0)
			index=getModel().getSize()-1;
		this.setSelectedIndex(index);
		
	}

	public void textInputed(CSearchText txtsearch)
	{
		if (txtsearch.getText().length()==0) {
			return;
		}
		txtsearch.showPopup(this);
	}

	public void cancel(CSearchText txtsearch)
	{
		txtsearch.hidePopup();
	}
}
