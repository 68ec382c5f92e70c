/*
 * Sorts the list returned by a DBTableModel's getDataVector by one column index, ascending or
 * descending. A column whose type is "number" in any letter case compares as decimals; every other
 * column goes through PinyinComparator.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.npclient.sort.PinyinComparator;

import java.math.BigDecimal;

public class MSort implements java.util.Comparator {
    int sortColumn;
    boolean ascending;
    DBTableModel model;
    private String columnDbType;

    public MSort(DBTableModel model, int sortcol, boolean asc){
    	this.model = model;
    	sortColumn = sortcol;
    	ascending = asc;
        // The column type is fetched once here and reused for every comparison.
        columnDbType = model.getColumnDBType(sortcol);
    }

    public void sort(){
        java.util.Collections.sort(model.getDataVector(), this);
    }
    PinyinComparator pinyinComparator = new PinyinComparator();
    public int compare(Object a1, Object a2) {
    	RecordTrunk r1 = (RecordTrunk)a1;
    	RecordTrunk r2 = (RecordTrunk)a2;
    	String v1 = r1.getValueAt(sortColumn);
    	String v2 = r2.getValueAt(sortColumn);
        // For number values, an empty string becomes 0 and commas are stripped before parsing, so
        // "1,200" against "" compares 1200 with 0; other non-numeric text makes the BigDecimal
        // constructor throw.
        if (columnDbType.equalsIgnoreCase("number")) {
            if (v1.length() == 0)
                v1 = "0";
            if (v2.length() == 0)
                v2 = "0";
            v1 = v1.replaceAll(",","");
            v2 = v2.replaceAll(",","");
            BigDecimal n1 = new BigDecimal(v1);
            BigDecimal n2 = new BigDecimal(v2);
            if (ascending) //ascending
                return n1.compareTo(n2);
            else
                return n2.compareTo(n1);
        }else{
            // Descending order swaps the arguments rather than negating the result.
            if (ascending) {   //ascending
                return pinyinComparator.compare(v1,v2);
            } else {
                return pinyinComparator.compare(v2,v1);
            }
        }
    }


}
