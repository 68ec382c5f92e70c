/*
 * Keeps the press-test global data sources as a lazily created singleton. Each source is a name
 * plus SQL, stored one JSON object per line in a text file under a fixed relative directory.
 * prepareData runs each source's SQL once through RemotesqlHelper and wraps the result in a
 * DatasourceCursor keyed by source name. Callers then list column variables with getVarnames, take
 * one row index per source with getNextDsdmrow, and read cells with getItemvalue. The queried flag
 * gates the query step until setQueryed(false) is called.
 */
package com.callebex.npclient.presstest;

import com.google.gson.Gson;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.system.Clientframe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class GlobaldataMgr {
    /**
     * volatile, so the unlocked null check in getInstance sees a fully built manager published by
     * another thread.
     */
    private static volatile GlobaldataMgr instance;
    static ReentrantLock lock = new ReentrantLock();
    Vector<GlobalDatasourceWrap> datasources;
    HashMap<String, DatasourceCursor> cursors = new HashMap<>();

    boolean queried = false;

    /**
     * Double-checked creation: the check repeats under the lock so only one manager is built. Load
     * errors are printed and the manager is still published, so a missing or bad file gives an
     * empty or partial source list.
     */
    public static GlobaldataMgr getInstance() {
        if (instance != null)
            return instance;

        try {
            lock.lock();
            if (instance == null) {
                GlobaldataMgr m = new GlobaldataMgr();
                try {
                    m.loadDatasources();
                } catch (Exception e) {
                     e.printStackTrace();
                }
                instance = m;
            }
        } finally {
            lock.unlock();
        }
        return instance;
    }

    private GlobaldataMgr() {
    }

    void loadDatasources() throws Exception{
        File f = getConfigFile();
        Gson g = new Gson();

        // Created before reading, so the list exists even when the file cannot be opened; parsing
        // stops at the first failing line and keeps the earlier ones.
        datasources = new Vector<GlobalDatasourceWrap>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null) {
                GlobalDatasourceWrap ds = g.fromJson(line, GlobalDatasourceWrap.class);
                datasources.add(ds);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            if (br != null) {
                br.close();
            }
        }
    }

    private File getConfigFile() {
        File dir = new File("压力测试脚本");
        return new File(dir, "全局数据源.txt");
    }

    public Vector<GlobalDatasourceWrap> getDatasources() {
        return datasources;
    }

    /**
     * Writes the list back in the one-JSON-per-line form loadDatasources reads, creating the
     * directory first and overwriting the file.
     */
    public void save() throws Exception{
        File f = getConfigFile();
        f.getParentFile().mkdirs();
        PrintWriter pw = new PrintWriter(f);
        Gson g = new Gson();
        for (GlobalDatasourceWrap ds : datasources) {
            pw.println(g.toJson(ds));
        }
        pw.close();
    }

    public String[] getDatasourcenames() {
        ArrayList<String> al = new ArrayList<>();
        for (GlobalDatasourceWrap ds : datasources) {
            al.add(ds.dsname);
        }
        String[] ss = new String[al.size()];
        al.toArray(ss);
        return ss;
    }


    /**
     * Names take the form 全局.<source>.<column>; for example, source orders with column id gives
     * 全局.orders.id. If the query fails, names still come from cursors loaded before the failing
     * source.
     */
    public String[] getVarnames() {
        if (!queried) {
            try {
                prepareData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<String> al = new ArrayList<>();
        for (GlobalDatasourceWrap ds : datasources) {
            DatasourceCursor cur = cursors.get(ds.dsname);
            if (cur == null)
                continue;
            for (DBColumnDisplayInfo di : (Vector<DBColumnDisplayInfo>) (Vector) cur.model.getDisplaycolumninfos()) {
                al.add("全局." + ds.dsname + "." + di.getColname());
            }
        }
        String[] ss = new String[al.size()];
        al.toArray(ss);
        return ss;
    }

    /**
     * A repeated source name replaces the earlier cursor. On the first failure it shows a dialog
     * naming the source and SQL, then rethrows with queried still false, so a later call retries
     * every source.
     */
    public void prepareData() throws Exception{
        if (queried) return;
        RemotesqlHelper h = new RemotesqlHelper();

        for (GlobalDatasourceWrap ds : datasources) {
            try {
                DBTableModel model = h.doSelect(ds.sql, 0, 10000);
                DatasourceCursor cur = new DatasourceCursor(ds.dsname, model);
                cursors.put(ds.dsname, cur);
            } catch (Exception e) {
                CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", e.getMessage() + ",数据源" + ds.dsname + "," + ds.sql);
                throw e;
            }
        }
        queried = true;
    }

    /**
     * Setting false makes the next prepareData query again; old cursors are overwritten by name,
     * not cleared.
     */
    public void setQueryed(boolean b) {
        queried = b;
    }

    class DatasourceCursor {
        String dsname = "";
        DBTableModel model;
        int rowCount;
        int cursor;

        public DatasourceCursor(String dsname, DBTableModel model) {
            this.dsname = dsname;
            this.model = model;
            rowCount = model.getRowCount();
            cursor = 0;
        }

        /**
         * Returns the current index and advances it, wrapping at rowCount: with 3 rows, calls give
         * 0, 1, 2, 0. Returns null when there are no rows. The lock keeps the read and advance
         * atomic across threads.
         */
        public Integer nextRow() {
            synchronized (this) {
                int r = cursor;
                if (rowCount == 0) return null;
                cursor = (cursor + 1) % rowCount;
                return r;
            }
        }
    }

    /**
     * Each call advances every cursor once; sources with no rows are left out of the map.
     */
    public HashMap<String, Integer> getNextDsdmrow() {
        HashMap<String, Integer> m = new HashMap<>();
        for (DatasourceCursor cur : cursors.values()) {
            Integer i = cur.nextRow();
            if (i == null) continue;
            int r = i.intValue();
            m.put(cur.dsname, r);
        }
        return m;
    }

    /**
     * Returns null when the source has no cursor, for example before prepareData or for an unknown
     * name.
     */
    public String getItemvalue(String dsname, int r, String varname) {
        DatasourceCursor cur = cursors.get(dsname);
        if (cur == null)
            return null;
        return cur.model.getItemValue(r, varname);
    }

    public boolean isQueryed() {
        return queried;
    }
}
