/*
 * Sorts the list returned by a DBTableModel's getDataVector by several named columns, each with
 * its own direction taken from the parallel ascending array. doCompare tries the columns in order
 * and returns the first non-zero result, so later columns only break ties.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npclient.sort.PinyinComparator;

public class MSort2 implements java.util.Comparator {

    DBTableModel model;
    String [] sortColumns  = null;
    /**
     * Must have at least as many entries as sortColumns, since compareColumn reads ascending[i]
     * for each column index.
     */
    boolean[] ascending = null;
    public MSort2(DBTableModel model, String[] sortcolumns, boolean[] ascs){
    	this.model = model;
    	sortColumns = sortcolumns;
    	ascending = ascs;
    }

    public void sort(){
        java.util.Collections.sort(model.getDataVector(), this);
    }

    public int compare(Object a1, Object a2) {
        return doCompare((RecordTrunk) a1, (RecordTrunk) a2);
    }

    protected int doCompare(RecordTrunk rec1, RecordTrunk rec2){
        // No sort columns means every pair compares equal, which leaves the order unchanged
        // because Collections.sort is stable.
        if(sortColumns == null)
            return 0;
        for(int i=0; i<sortColumns.length; i++){
            int ires = compareColumn(rec1,rec2,i);
            if(ires != 0)
                return ires;
        }

        return 0;
    }
    PinyinComparator pinyinComparator = new PinyinComparator();
    //i 为排序字段的序号
    int compareColumn(RecordTrunk rec1, RecordTrunk rec2, int i){
        String colname = sortColumns[i];
        boolean columAscending = ascending[i];
        int col = model.getColumnindex(colname);
        String v1 = rec1.elementAt(col);
    	String v2 = rec2.elementAt(col);
        int res = 0;
        // Only an exact "number" type compares numerically through DecimalHelper; other columns
        // use PinyinComparator.
        if(model.getColumnDBType(colname).equals("number"))
            res = DecimalHelper.toDec(v1).compareTo(DecimalHelper.toDec(v2));

        else{
            res = pinyinComparator.compare(v1,v2);
        }
        if(res == 0)
            return 0;
        // The raw result is reduced to its sign before the column's direction is applied. For
        // example, with ascending {true,false}, a tie on the first column and values 5 and 3 on
        // the second gives -1, so rec1 sorts first.
        int sign = res > 0 ? 1 : -1;
        if(columAscending)
            return(sign);
        else
            return -sign;

    }
}
