/*
 * Represents one report: its id, name, audit fields, a data-model description and a list of
 * display styles, serialized as a single JSON line through the shared Gson from
 * PivottablemodelWrap. Reports are written to and read from files, or fetched remotely by
 * downloadRpt, which saves the download to a temp file and then parses it with create(File). After
 * loading, updateModifyInfo fills the creator and modifier fields from RptcentCacheHelper's cached
 * report table, matched on id.
 */
package com.callebex.npserver.rptcenter.wrap;

import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.npclient.download.MThreadDownloadhelper;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Category;

public class RptcentWrap {
    /**
     * An empty id marks a report without an identity; create(File) replaces it with a random UUID.
     */
    public String id = "";
    public String rptname = "";
    public String inputmanid;
    public String inputmanname;
    public String modifymanid;//修改人id
    public String modifymanname;//修改人
    public String credate;
    public String modifydate;//修改日期
    public DatabridgerptdatamodelWrap rptdatamodel = new DatabridgerptdatamodelWrap();
    public Vector<RptstyleWrap> rptstyles = new Vector<>();

    /**
     * A new report starts with one style named "默认", which getDefaultstyle returns as element 0.
     */
    public RptcentWrap() {
        RptstyleWrap rptstyle_new = new RptstyleWrap("默认");
        rptstyles.add(rptstyle_new);
    }

    public String toGson() {
        return PivottablemodelWrap.gson().toJson(this);
    }

    /**
     * The whole report is written as one line and replaces the file's content; create(File) reads
     * back only the first line, so the output must stay on one line.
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

    public static RptcentWrap create(File f) throws Exception {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            // Only the first line is parsed, and a missing or empty first line yields null rather
            // than an exception.
            String firstline = in.readLine();
            if (firstline != null && firstline.length() > 0) {
                RptcentWrap res = create(firstline);
                // A missing id gets a new UUID in memory only; the file is not rewritten, so each
                // load of such a file yields a different id.
                if (res.id == null || res.id.length() == 0) {
                    res.createUUID();
                }
                return res;
            }
            return null;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static RptcentWrap create(String gvalue) {
        return PivottablemodelWrap.gson().fromJson(gvalue, RptcentWrap.class);
    }

    public RptstyleWrap getDefaultstyle() {
        // Throws when rptstyles is empty, for example after RptcentdirWrap.bind has removed every
        // style the user may not query.
        return rptstyles.get(0);
    }

    public RptstyleWrap getStyle(String stylename) {
        for (RptstyleWrap style : rptstyles) {
            // Exact, case-sensitive match; with duplicate names the first in list order wins, and
            // null means no style has that name.
            if (style.stylename.equals(stylename)) {
                return style;
            }
        }
        return null;
    }

    public void createUUID() {
        id = java.util.UUID.randomUUID().toString();
    }

    /**
     * 取数据库中的修改和创建信息
     */
    public void updateModifyInfo(Connection con) throws Exception{
        // Searches the cached id index; null means the report has no row, and the audit fields
        // then keep their current values.
        int[] ridx = RptcentCacheHelper.getInstance().rptcentModel.searchByindex(new String[]{this.id});
        if (ridx == null) return;
        // With several matching rows, only the first index returned is used.
        inputmanid = RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "inputmanid");
        inputmanname =RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "inputmanname");
        modifymanid = RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "modifymanid");
        modifymanname =RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "modifymanname");
        credate =RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "credate");
        modifydate =RptcentCacheHelper.getInstance().rptcentModel.getItemValue(ridx[0], "modifydate");
    }

    /**
     * Logs and returns null on any failure; the finally block deletes the temp file whether
     * parsing succeeded or not.
     */
    public static RptcentWrap downloadRpt(String rptdirpath,String rptname) {
        File rptfile = null;
        try {
            rptfile = File.createTempFile("temp",".rpt");
            downloadRptFile(rptdirpath,rptname,rptfile);
            RptcentWrap res = create(rptfile);
            return res;
        } catch (Exception e) {
            Category.getInstance(RptcentWrap.class).error("Error",e);
            return null;
        }finally {
            if (rptfile != null) rptfile.delete();
        }
    }

    private static void downloadRptFile(String rptdirpath,String rptname, File destfile) throws Exception{
        MThreadDownloadhelper mThreadDownloadhelper = new MThreadDownloadhelper();
        String command_id = "rptcent:下载报表文件";
        ParamCommand paramCommand = new ParamCommand();
        paramCommand.addParam("rptdirpath",rptdirpath);
        paramCommand.addParam("rptname",rptname);

        // The download goes into the temp file's directory under its name, so create(rptfile) then
        // reads exactly what was fetched; no parent frame is passed.
        boolean result = mThreadDownloadhelper.download((java.awt.Frame) null, "下载", command_id, paramCommand, destfile.getParentFile(), destfile.getName());
        // A false result becomes an exception carrying the helper's error message, which
        // downloadRpt logs.
        if (!result) {
            throw new Exception(mThreadDownloadhelper.getErrormessage());
        }
    }
}
