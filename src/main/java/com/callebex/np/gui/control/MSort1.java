/*
 * Sorts the list returned by a DBTableModel's getDataVector by several named columns in turn, with
 * one direction for all of them. doCompare walks the columns and returns the first non-zero
 * result, and compare flips its sign for descending order.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npclient.sort.PinyinComparator;

public class MSort1 implements java.util.Comparator {
    boolean ascending;
    DBTableModel model;
    String [] sortColumns  = null;
    public MSort1(DBTableModel model, String[] sortcolumns, boolean asc){
    	this.model = model;
    	this.sortColumns = sortcolumns;
    	ascending = asc;
    }

    public void sort(){
        java.util.Collections.sort(model.getDataVector(), this);
    }

    public int compare(Object a1, Object a2) {
        int res = doCompare((RecordTrunk) a1, (RecordTrunk) a2);
        if ( res == 0 ) return 0;
        if (ascending) {
            return res;
        }
        else {
            return -res;
        }
    }
    
    protected int doCompare(RecordTrunk rec1, RecordTrunk rec2){
        // With no sort columns every pair is equal, so the existing order is kept, because
        // Collections.sort is stable.
        if(sortColumns == null)
            return 0;
        for(int i=0; i<sortColumns.length; i++){
            int ires = compareColumn(rec1,rec2,sortColumns[i]);
            if(ires != 0)
                return ires;
        }

        return 0;
    }
    PinyinComparator pinyinComparator = new PinyinComparator();
    /**
     * Looks up the column by name on each call. An exact "number" type compares as decimals
     * through DecimalHelper, and anything else goes through PinyinComparator. The result is
     * reduced to -1, 0 or 1, so negating it in compare cannot overflow.
     */
    int compareColumn(RecordTrunk rec1, RecordTrunk rec2, String colname){
        int col = model.getColumnindex(colname);
        String v1 = rec1.elementAt(col);
    	String v2 = rec2.elementAt(col);
        int res = 0;
        if(model.getColumnDBType(colname).equals("number"))
            res = DecimalHelper.toDec(v1).compareTo(DecimalHelper.toDec(v2));
        else{
            res = pinyinComparator.compare(v1,v2);
        }
        if(res == 0)
            return 0;

        return res > 0 ? 1 : -1;
            
    }
}
