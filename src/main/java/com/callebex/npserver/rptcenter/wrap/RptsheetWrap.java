/*
 * Holds only a sheet name, empty by default.
 */
package com.callebex.npserver.rptcenter.wrap;

public class RptsheetWrap {
    public String sheetname = "";
}
