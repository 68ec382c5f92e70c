/*
 * Builds an in-memory tree of report-center directories from the file system, keeping only the
 * directories and reports a given user may see. bind handles one directory at a time. It reads or
 * assigns a persistent id kept in dirid.txt, optionally records the directory and its owner
 * permission in the database, and checks permissions through DirauthInfo, RptauthInfo and
 * RptstyleauthInfo. It then recurses into subdirectories, extending the lists of ancestor names
 * and ids by one each time. The finished tree serializes to JSON and offers lookups by name, path
 * building and flattening of reports into a table model.
 */
package com.callebex.npserver.rptcenter.wrap;

import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.rptcenter.setup.DirauthInfo;
import com.callebex.npserver.rptcenter.setup.RptauthInfo;
import com.callebex.npserver.rptcenter.setup.RptstyleauthInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Category;

public class RptcentdirWrap {
    /**
     * Read from dirid.txt inside the directory, or generated as a UUID and written there.
     */
    public String dirid = "";
    public String dirname = "";
    public Vector<RptcentWrap> reports = new Vector<>();
    public Vector<RptcentdirWrap> subdirs = new Vector<>();
    /**
     * Ancestor names and ids from the root down, excluding this directory; index i in both lists
     * refers to the same ancestor.
     */
    public Vector<String> parentdirnames = new Vector<>();
    public Vector<String> parentdirids = new Vector<>();

    @Override
    public String toString() {
        return dirname;
    }

    /**
     * 递归取目录结构和权限信息
     *
     * @return 有权的目录或者报表
     */
    public boolean bind(Connection con, Userruninfo user, Vector<String> parentdirids, Vector<String> parentdirnames, File rootdir, boolean updatedb) throws Exception {
        dirname = rootdir.getName();
        // readDirId returns "" when the file is missing or unreadable and null when it is empty;
        // both cases lead to a new id.
        dirid = readDirId(rootdir);
        if (dirid == null || dirid.length() == 0) {
            createUUID();
            // Writing the id back keeps it stable across runs, so database rows keyed by dirid
            // keep matching; if the write fails it is only logged, and the next bind generates yet
            // another id.
            writeDirId(rootdir);
        }
        if (updatedb) {
            // saveDirRecord rethrows after rolling back, so a database failure aborts the whole
            // bind.
            saveDirRecord(con, user);
        }
        // The caller's vectors are copied, so later changes to them do not reach this node.
        this.parentdirnames.clear();
        this.parentdirnames.addAll(parentdirnames);
        this.parentdirids.clear();
        this.parentdirids.addAll(parentdirids);
        DirauthInfo da = DirauthInfo.getAuth(con, parentdirids, dirid, user.getUserid(), user.getRoleid());
        if (parentdirnames.size() == 0 && dirname.equals("报表中心")) {
            //根目录总是有查询权
            da.setQueryflag(true);
        }

        File[] subfiles = rootdir.listFiles();
        boolean subdirexists = false;
        // User "0" gets true regardless of content, so that user keeps even empty directories.
        if ("0".equals(user.getUserid()))
            //超级用户看到所有目录
            subdirexists = true;
        // listFiles returns null when rootdir is not a readable directory, and the loop then does
        // nothing; entry order follows the file system, which sets the order of subdirs and
        // reports.
        for (int i = 0; subfiles != null && i < subfiles.length; i++) {
            File subfile = subfiles[i];
            if (subfile.isDirectory()) {
                // Each child gets new vectors holding this directory's ancestors plus this
                // directory, so siblings never share lists.
                RptcentdirWrap subdir = new RptcentdirWrap();
                Vector<String> parentnames = new Vector<>();
                parentnames.addAll(parentdirnames);
                parentnames.add(rootdir.getName());

                Vector<String> parentids = new Vector<>();
                parentids.addAll(parentdirids);
                parentids.add(dirid);

                // A subdirectory is kept only when something inside it is visible. For example, if
                // b in a/b holds no permitted report, b is dropped, and a is dropped too unless
                // other content in it is visible.
                if (subdir.bind(con, user, parentids, parentnames, subfile, updatedb)) {
                    subdirs.add(subdir);
                    subdirexists = true;
                }
            } else {
                if (subfile.getName().endsWith(".rptcent")) {
                    String rptname = subfile.getName();
                    rptname = rptname.substring(0, rptname.length() - ".rptcent".length());
                    // An empty report file yields null and is skipped; a read error or malformed
                    // JSON throws and aborts the whole bind.
                    RptcentWrap rw = RptcentWrap.create(subfile);
                    if (rw == null) {
                        continue;
                    }
                    // The permission check gets this directory's ancestor ids and its own id
                    // separately, along with the report id taken from the file's JSON.
                    RptauthInfo ra = RptauthInfo.getAuth(con, parentdirids, dirid, rw.id, user.getUserid(), user.getRoleid());
                    if (ra.isQueryflag()) {
                        //移除没有查询权限的报表模板
                        if (!ra.isEditflag()) {
                            // A user with edit permission keeps every style; otherwise each style
                            // is checked on its own.
                            for (int s = 0; s < rw.rptstyles.size(); s++) {
                                RptstyleWrap stylewrap = rw.rptstyles.get(s);
                                RptstyleauthInfo sa = RptstyleauthInfo.query(con, rw.id, stylewrap.stylename, user.getUserid(), user.getRoleid());
                                if (!sa.isQueryflag()) {
                                    // The s-- keeps the index on the element that slides into the
                                    // freed slot. Removing index 1 of three styles moves the old
                                    // index 2 to index 1, which the next pass checks. All styles
                                    // can be removed this way.
                                    rw.rptstyles.remove(s--);
                                }
                            }
                        }
                        reports.add(rw);
                        // Audit fields come from RptcentCacheHelper's cache, and the first such
                        // call builds that cache if it does not exist yet.
                        rw.updateModifyInfo(con);
                        subdirexists = true;//目录下有该权限的报表
                    }

                }
            }
        }
        return subdirexists;
    }

    public String toGson() {
        return PivottablemodelWrap.gson().toJson(this);
    }

    public RptcentdirWrap getSubdir(String dirname) {
        for (RptcentdirWrap subdir : subdirs) {
            if (subdir.dirname.equals(dirname)) {
                return subdir;
            }
        }
        return null;
    }

    public String getPath() {
        // Joins ancestor names and this name with "/". For example, parents ["报表中心", "财务"] and
        // dirname "月报" give "报表中心/财务/月报", while a root gives just its own name.
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < parentdirnames.size(); i++) {
            // Inside the loop, dirname is the local ancestor name; after the loop it refers to the
            // field again.
            String dirname = parentdirnames.get(i);
            if (i > 0) {
                res.append("/");
            }
            res.append(dirname);
        }
        if (res.length() > 0) {
            res.append("/");
        }
        res.append(dirname);
        return res.toString();
    }

    public RptcentWrap getReport(String rptname) {
        for (RptcentWrap rw : reports) {
            if (rw.rptname.equals(rptname)) {
                return rw;
            }
        }
        return null;
    }

    /**
     * Appends one row per report, depth first, with this directory's reports before its
     * subdirectories; dm needs rptname and dirname columns, and dirname holds only the leaf name.
     */
    public void traverseReports(DBTableModel dm) {
        for (RptcentWrap rw : reports) {
            int row = dm.getRowCount();
            dm.appendRow();
            dm.setItemValue(row, "rptname", rw.rptname);
            dm.setItemValue(row, "dirname", dirname);
        }
        for (RptcentdirWrap subdir : subdirs) {
            subdir.traverseReports(dm);
        }
    }

    /**
     * Pre-order, depth-first search by name only, so equal names in different branches resolve to
     * the first one reached in subdirs order.
     */
    public RptcentdirWrap search(String dirname) {
        if (this.dirname.equals(dirname)) {
            return this;
        } else {
            for (RptcentdirWrap subdir : subdirs) {
                RptcentdirWrap searchres = subdir.search(dirname);
                if (searchres != null) {
                    return searchres;
                }
            }
        }
        return null;
    }

    public void createUUID() {
        this.dirid = java.util.UUID.randomUUID().toString();
    }

    public static RptcentdirWrap create(String content) {
        return PivottablemodelWrap.gson().fromJson(content, RptcentdirWrap.class);
    }

    private String readDirId(File theDir) {
        String res = null;
        File dirfile = new File(theDir, "dirid.txt");
        // "" tells bind that the directory has no id yet.
        if (!dirfile.exists()) return "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(dirfile));
            // Only the first line is read; an empty file gives null.
            res = in.readLine();
        } catch (Exception err) {
            Category.getInstance(RptcentdirWrap.class).error("error", err);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    private void writeDirId(File theDir) {
        File dirfile = new File(theDir, "dirid.txt");
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(dirfile));
            // println adds a line terminator, which readLine strips when the id is read back.
            out.println(this.dirid);
            out.flush();
        } catch (Exception err) {
            Category.getInstance(RptcentdirWrap.class).error("error", err);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Rows are inserted only when no directory row exists, so repeated binds add no duplicates.
     * The creating user gets an employee grant with master, query and export flags set to "1". The
     * commit runs even when nothing was inserted.
     */
    private void saveDirRecord(Connection con, Userruninfo user) throws Exception {
        try {
            SelectHelper s = new SelectHelper("select * from np_rptcent_dir where dirid=?");
            s.bindParam(this.dirid);
            DBTableModel dm = s.executeSelect(con);
            if (dm.getRowCount() == 0) {
                InsertHelper i = new InsertHelper("np_rptcent_dir");
                i.bindParam("dirid", this.dirid);
                i.bindParam("inputmanid", user.getUserid());
                i.bindSysdate("credate");
                i.executeInsert(con);

                InsertHelper ia = new InsertHelper("np_rptcent_dir_auth");
                // seqid is taken from the np_rptcent_dir_auth_seq sequence.
                ia.bindSequence("seqid", "np_rptcent_dir_auth_seq");
                ia.bindParam("dirid", this.dirid);
                ia.bindParam("authtype", "2");//人员权限
                ia.bindParam("employeeid", user.getUserid());
                ia.bindParam("masterflag", "1");
                ia.bindParam("queryflag", "1");
                ia.bindParam("exportflag", "1");
                ia.executeInsert(con);
            }
            con.commit();
        } catch (Exception err1) {
            Category.getInstance(RptcentdirWrap.class).error("Error", err1);
            try {
                con.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            throw err1;
        }
    }
}
