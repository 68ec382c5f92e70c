/*
 * Describes one named display style of a report, of pivot-table type by default, holding the pivot
 * layout that createPivotemodel applies to a report's data model to build a working
 * Pivottablemodel. Styles serialize to single-line JSON through the shared Gson and can be saved
 * to and loaded from files in the same way as reports.
 */
package com.callebex.npserver.rptcenter.wrap;

import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class RptstyleWrap {
    public static final String STYLE_PIVOTTABLE = "pivottable";  // 数据透视表样式
    public String stylename = "";
    public String styletype = STYLE_PIVOTTABLE;
    public PivottablemodelWrap pivotmodelwrap = new PivottablemodelWrap();
    public boolean queryflag = true; //是否能访问该样式

    public RptstyleWrap() {

    }

    public RptstyleWrap(String stylename) {
        this.stylename = stylename;
    }

    public Pivottablemodel createPivotemodel(DatabridgerptdatamodelWrap rptdatamodel) {
        Pivottablemodel pm = new Pivottablemodel(rptdatamodel);
        // pm is built on the given data model and then takes its layout from pivotmodelwrap.
        pm.copyFrom(pivotmodelwrap);
        return pm;
    }

    /**
     * Copies the name, the type and a copy of the pivot layout; queryflag is not copied and keeps
     * this object's value.
     */
    public void copyFrom(RptstyleWrap othersheet) {
        this.stylename = othersheet.stylename;
        this.styletype = othersheet.styletype;
        this.pivotmodelwrap = othersheet.pivotmodelwrap.copy();
    }

    public static RptstyleWrap create(File f) throws Exception {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String firstline = in.readLine();
            // Only the first line is parsed, and a missing or empty first line yields null.
            if (firstline != null && firstline.length() > 0) {
                RptstyleWrap res = create(firstline);
                return res;
            }
            return null;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static RptstyleWrap create(String gvalue) {
        return PivottablemodelWrap.gson().fromJson(gvalue, RptstyleWrap.class);
    }

    public String toGson() {
        return PivottablemodelWrap.gson().toJson(this);
    }

    /**
     * Replaces the file's content with one JSON line, matching what create(File) reads back.
     */
    public void save(File f) throws Exception {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(f));
            out.println(toGson());
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
