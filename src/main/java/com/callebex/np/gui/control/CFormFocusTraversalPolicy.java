/*
 * Decides which form field gets keyboard focus on Tab and Shift+Tab for a form built from a
 * CSteModel's form column list. The constructor captures that list once and, when the form UI is
 * in use, keeps only columns whose design-panel position lies inside the panel width. Moving
 * forward or back first finds the current column, then follows the comma-separated taborder from
 * the Steform's DPanel. If that gives no field, it steps through the column list in order,
 * skipping hidden columns and the row-number type column and wrapping at the ends. Each field it
 * picks is scrolled into view with scrollToFormColname before being returned.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.panedesign.Compinfo;
import com.callebex.np.gui.panedesign.DPanel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steform;
import com.callebex.np.gui.ste.SteformUIManager;

import java.awt.Component;
import java.awt.Container;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.LayoutFocusTraversalPolicy;

public class CFormFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
	private static final long serialVersionUID = 1L;
	/**
	 * Source of column metadata and of scrolling; getComponentAfter returns null when it is null.
	 */
	CSteModel steModel = null;
	SteformUIManager uiManager = null;
	/**
	 * Navigation order for the column-order fallback, fixed when the policy is constructed; later
	 * changes to the model's column list are not seen.
	 */
	Vector<DBColumnDisplayInfo> columnInfos  = null;
	public CFormFocusTraversalPolicy(CSteModel steModel){
		super();
		this.steModel = steModel;
		// The UI manager must exist before initColumns runs, because initColumns asks it whether
		// the form UI is used.
		uiManager = new SteformUIManager(steModel);
		initColumns();
	}

	/**
	 * 初始化列信息
	 */
	private void initColumns() {
		columnInfos  = steModel.getFormcolumndisplayinfos();

		if(this.uiManager.isUseformUI()){
			columnInfos = filterVisibleColumns(columnInfos);
		}
	}

	/**
	 * Keeps a column only if the DPanel has a Compinfo for its name and that x is less than the
	 * panel's preferred width. For example, with width 600 a column at x=650 is dropped. It loops
	 * over the columnInfos field, which at its only call is the same vector as the parameter.
	 */
	private Vector<DBColumnDisplayInfo> filterVisibleColumns(
			Vector<DBColumnDisplayInfo> columnInfos2) {
		Vector vcols = new Vector<DBColumnDisplayInfo>();
		DPanel dPanel = uiManager.getDPanel();
		int panelwidth = dPanel.getPreferredSize().width;
		for(DBColumnDisplayInfo colinfo:columnInfos){
			Compinfo compinfo = dPanel.getCompinfo(colinfo.getColname());
			if(compinfo != null && compinfo.getx() < panelwidth){
				vcols.add(colinfo);
			}else{
				int notmatched = 3;
			}
		}
		return vcols;
	}

	@Override
	protected boolean accept(Component aComponent) {
		return super.accept(aComponent);
	}


	@Override
	public Component getComponentAfter(Container aContainer,
            Component aComponent) {
		if (steModel == null
				|| steModel.getDBtableModel() == null)
				return null;
		// The component must be a JComponent, or this cast throws.
		String colname = ((JComponent)aComponent).getName();
		int curindex = -1;
		// Unnamed components, such as a text area's inner JTextArea, are found by identity against
		// each column's edit component.
		if(colname == null || colname.length() <= 0){
			for(int i1=0; i1<this.columnInfos.size();i1++){
				DBColumnDisplayInfo cd = this.columnInfos.elementAt(i1); 
				if(cd.getEditComponent() == aComponent){
					curindex = i1;
					break;
				}
			}
		}else{
			curindex = findColumnIndex(colname);
		}
		// If the component is not in the list, focus goes to the first component.
		if(curindex == -1)
			return getFirstComponent(aContainer);
		
		//判断是否处理taborder
		JComponent comp = getTaborderCompafter(aContainer,curindex);
		if(comp != null)
			return comp;
		
		// This wraps past the end. With 5 columns and current index 4, the scan restarts at 0.
		curindex++;
		if(curindex > columnInfos.size()-1)
			curindex = 0;
		
		// This scan does not wrap a second time. If nothing after the start index qualifies,
		// control falls through to getFirstComponent.
		for(int i=curindex; i<this.columnInfos.size();i++){
			DBColumnDisplayInfo nextcol = this.columnInfos.elementAt(i);
			// Columns whose type equals this escaped literal are never focus targets.
			if(nextcol.getColtype().equals("\u884c\u53f7"))
				continue;
			if(nextcol.isHide())
				continue;
			JComponent nextfield = nextcol.getEditComponent();
			if(nextfield instanceof CFormatTextField){
				if(((CFormatTextField)nextfield).isCanedit() && ((CFormatTextField)nextfield).isKeyfocusable()){
					steModel.scrollToFormColname(nextcol.getColname());
					return nextfield;
				}
			}else if(nextfield instanceof CTextField || nextfield instanceof CComboBox || nextfield instanceof CCheckBox){
				if(nextfield.isEnabled()){
					steModel.scrollToFormColname(nextcol.getColname());
					return nextfield;
				}
			}else if(nextfield instanceof CTextArea){
				CTextArea textArea = (CTextArea)nextfield;
				JTextArea textarea = textArea.getTextarea();
				if(textArea.isCanedit()){
					steModel.scrollToFormColname(nextcol.getColname());
					return textarea;
				}
			}
		}
		//find first
		Component comp1 = getFirstComponent(aContainer);
		// Committing the pending text of a formatted field chosen on wrap-around keeps its value
		// current. A ParseException is ignored so that focus still moves.
		if(comp1 instanceof CFormatTextField){
			try {
				((CFormatTextField)comp1).commitEdit();
			} catch (ParseException e) {
			}
		}
		return comp1;		
	}

	@Override
	public Component getComponentBefore(Container aContainer,
            Component aComponent) {
		
    // This mirrors getComponentAfter but has no null-model guard. Its fallback scan accepts only
    // formatted fields, text fields and combo boxes.
    String colname = ((JComponent)aComponent).getName();
    int curindex = -1;
    if(colname == null || colname.length() <= 0){
      // The identity search runs backwards, so if several columns share one component, the last of
      // them wins.
      for(int i1=this.columnInfos.size()-1; i1>=0;i1--){
        DBColumnDisplayInfo cd = this.columnInfos.elementAt(i1); 
        if(cd.getEditComponent() == aComponent){
          curindex = i1;
          break;
        }
      }
    }else{
    	curindex = findColumnIndex(colname);
    }
    if(curindex == -1)
    	return getFirstComponent(aContainer);
    
    JComponent comp = getTaborderCompbefore(aContainer,curindex);
    if(comp != null)
    	return comp;
    
    // With 5 columns and current index 0, the scan starts at index 4.
    curindex--;
    if(curindex<0)
    	curindex = this.columnInfos.size()-1;
    
    for(int i=curindex; i>=0;i--){
    	DBColumnDisplayInfo nextcol = this.columnInfos.elementAt(i);
    	if(nextcol.getColtype().equals("\u884c\u53f7"))
    		continue;
    	if(nextcol.isHide())
    		continue;
    	JComponent nextfield = nextcol.getEditComponent();
	    if(nextfield instanceof CFormatTextField){
	    	if(((CFormatTextField)nextfield).isCanedit() && ((CFormatTextField)nextfield).isKeyfocusable()){
	    		steModel.scrollToFormColname(nextcol.getColname());
	    		return nextfield;
	    	}
	    }else if(nextfield instanceof CTextField || nextfield instanceof CComboBox){
	    	if(nextfield.isEnabled()){
	    		steModel.scrollToFormColname(nextcol.getColname());
	    		return nextfield;
	    	}
	    }
    }
    //find last 
    return getLastComponent(aContainer);		
		
	}

	@Override
	public Component getFirstComponent(Container aContainer) {
		
		//根据taborder查找
		if(aContainer instanceof Steform){
			String[] taborderCols = getTabordercols(aContainer);
			if(taborderCols != null){
				for(int i=0;i<taborderCols.length;i++){
					String colname = taborderCols[i];
					DBColumnDisplayInfo colinfo = steModel.getDBColumnDisplayInfo(colname);
					if(colinfo == null)
						continue;
					JComponent editcomp = colinfo.getEditComponent();
					if(editcomp instanceof CFormatTextField){
						// Unlike forward traversal, a formatted field here only needs isCanedit,
						// not isKeyfocusable.
						if(((CFormatTextField)editcomp).isCanedit()){
							steModel.scrollToFormColname(colinfo.getColname());
							return editcomp;
						}
					}
					else if(editcomp instanceof CTextField || editcomp instanceof CComboBox){
						if(editcomp.isEnabled()){
							steModel.scrollToFormColname(colinfo.getColname());
							return editcomp;
						}
					}
				}
				
			}
		}
		
		for (Enumeration e = columnInfos.elements(); e.hasMoreElements();) {
			DBColumnDisplayInfo colInfo = (DBColumnDisplayInfo)e.nextElement();
			if (colInfo.getColtype().equals("\u884c\u53f7")) {
				continue;
			}
			JComponent editcomp = colInfo.getEditComponent();
			if(editcomp instanceof CFormatTextField){
				if(((CFormatTextField)editcomp).isCanedit()){
					steModel.scrollToFormColname(colInfo.getColname());
					return editcomp;
				}
			}
			else if(editcomp instanceof CTextField || editcomp instanceof CComboBox){
				if(editcomp.isEnabled()){
					steModel.scrollToFormColname(colInfo.getColname());
					return editcomp;
				}
			}
		}
		// If no column field qualifies, the standard layout-based policy decides.
		return super.getFirstComponent(aContainer);
	}

	/**
	 * The string is split on commas without trimming. "a,b" gives ["a","b"], but "a, b" keeps the
	 * space in " b", which then matches no column. An empty taborder, or no DPanel, gives null.
	 */
	protected String[] getTabordercols(Container aContainer) {
		DPanel dpanel = ((Steform)aContainer).getDpanel();
		if(dpanel != null){
			String taborder = dpanel.getTaborder();
			if(taborder.length()>0)
				return taborder.split(",");
			else
				return null;
		}else{
			return null;
		}
	}

	@Override
	public Component getLastComponent(Container aContainer) {
		//根据taborder查找
		String[] taborderCols = getTabordercols(aContainer);
		if(taborderCols != null){
			for(int i=taborderCols.length-1;i>=0;i--){
				String colname = taborderCols[i];
				DBColumnDisplayInfo colinfo = steModel.getDBColumnDisplayInfo(colname);
				if(colinfo == null)
					continue;
				JComponent editcomp = colinfo.getEditComponent();
				if(editcomp instanceof CFormatTextField){
					if(((CFormatTextField)editcomp).isCanedit()){
						steModel.scrollToFormColname(colinfo.getColname());
						return editcomp;
					}
				}
				else if(editcomp instanceof CTextField || editcomp instanceof CComboBox){
					if(editcomp.isEnabled()){
						steModel.scrollToFormColname(colinfo.getColname());
						return editcomp;
					}
				}
			}
			
		}
		
		// The fallback uses the same rules as getFirstComponent, scanned from the end of the list.
		for (int i=this.columnInfos.size()-1; i>=0;i--) {
			DBColumnDisplayInfo colInfo = this.columnInfos.elementAt(i);
			if (colInfo.getColtype().equals("\u884c\u53f7")) {
				continue;
			}
			JComponent editcomp = colInfo.getEditComponent();
			if(editcomp instanceof CFormatTextField){
				if(((CFormatTextField)editcomp).isCanedit()){
					steModel.scrollToFormColname(colInfo.getColname());
					return editcomp;
				}
			}
			else if(editcomp instanceof CTextField || editcomp instanceof CComboBox){
				if(editcomp.isEnabled()){
					steModel.scrollToFormColname(colInfo.getColname());
					return editcomp;
				}
			}
		}
		return super.getLastComponent(aContainer);		
	}
	/*
	 * 根据taborder配置当前列后面的编辑组件
	 */
	protected JComponent getTaborderCompafter(Container aContainer,int curindex){
	    if (steModel == null
				|| steModel.getDBtableModel() == null
				|| steModel.getDBColumnDisplayInfos() == null)
				return null;
		String[] taborderCols = getTabordercols(aContainer);
		if(taborderCols == null)
			return null;
		DBColumnDisplayInfo colInfo = this.columnInfos.get(curindex);
		int index = 0;
		int i = 0;
		for(;i<taborderCols.length;i++){
			String col = taborderCols[i];
			if(col.equalsIgnoreCase(colInfo.getColname())){
				break;
			}
		}
		if(i >= taborderCols.length)
			return null;
		// The search is circular and starts after the current entry. With "a,b,c" and current b,
		// it tries c, then a, and stops on returning to b.
		int findfrom = i;
		i++;
		// The loop also ends once i reaches the size of the model's display-info vector. That
		// bound is checked before the wrap to 0, so taborder entries at or beyond that count are
		// not tried.
		while(i !=findfrom && i < steModel.getDBColumnDisplayInfos().size()){
			if(i >= taborderCols.length)
				i = 0;
			String colname = taborderCols[i];
			DBColumnDisplayInfo columnDisplayInfo = steModel.getDBColumnDisplayInfo(colname);
			// Read-only and hidden columns are skipped, as are names that steModel does not
			// resolve.
			if(columnDisplayInfo != null && !columnDisplayInfo.isReadonly()&&  !columnDisplayInfo.isHide()){
				JComponent editcomp = columnDisplayInfo.getEditComponent();
				if (editcomp instanceof CFormatTextField) {
					if (((CFormatTextField) editcomp).isEditable()
							&& ((CFormatTextField) editcomp).isCanedit()) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return editcomp;
					}
				} else {
					// A text area is accepted without any enabled or editable check, and its inner
					// JTextArea is returned.
					if (editcomp instanceof CTextArea) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return ((CTextArea) editcomp).getTextarea();
					} else if (editcomp.isEnabled()) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return editcomp;
					}
				}
			}
			i++;
			
		}
		return null;
	}
	/**
	 * This mirrors getTaborderCompafter but walks backwards and has no size bound.
	 */
	protected JComponent getTaborderCompbefore(Container aContainer,int curindex){
 		String[] taborderCols = getTabordercols(aContainer);
		if(taborderCols == null)
			return null;
		DBColumnDisplayInfo colInfo = this.columnInfos.get(curindex);
		int i = 0;
		for(;i<taborderCols.length;i++){
			String col = taborderCols[i];
			if(col.equalsIgnoreCase(colInfo.getColname())){
				break;
			}
		}
		// current column not in the tab order
		if(i >= taborderCols.length)
			return null;
		int findfrom = i;
		// With "a,b,c" and current a, i becomes -1 and wraps to c, then tries b, and stops at a.
		i--;
		while(i !=findfrom){
			if(i < 0)
				i = taborderCols.length - 1;
			String colname = taborderCols[i];
			DBColumnDisplayInfo columnDisplayInfo = steModel.getDBColumnDisplayInfo(colname);
			if(columnDisplayInfo != null && !columnDisplayInfo.isReadonly()&& !columnDisplayInfo.isHide() ){
				JComponent editcomp = columnDisplayInfo.getEditComponent();
				if (editcomp instanceof CFormatTextField) {
					if (((CFormatTextField) editcomp).isEditable()
							&& ((CFormatTextField) editcomp).isCanedit()) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return editcomp;
					}
				} else {
					if (editcomp instanceof CTextArea) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return ((CTextArea) editcomp).getTextarea();
					} else if (editcomp.isEnabled()) {
						steModel.scrollToFormColname(columnDisplayInfo.getColname());
						return editcomp;
					}
				}
			}
			i--;
			
		}
		return null;
	}
	/**
	 * Returns the first column whose name matches ignoring case, or -1 if none does. Callers treat
	 * -1 as "restart from the first component".
	 */
	int findColumnIndex(String colname) {
		for(int i=0;i<this.columnInfos.size();i++){
			if(this.columnInfos.get(i).getColname().equalsIgnoreCase(colname))
				return i;
		}
		return -1;
	}


}
