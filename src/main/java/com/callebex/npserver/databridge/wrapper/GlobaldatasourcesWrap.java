/*
 * Keeps the global list of data sources and serves it through a lazily filled static cache. query
 * returns the cached list if there is one. Otherwise a client asks the server for the list with a
 * request, while code running on the server reads it from a file under the application's
 * WEB-INF/databridgeplan directory. resetGlobalds clears the cache so the next query loads it
 * again. Both methods are synchronized on the class.
 */
package com.callebex.npserver.databridge.wrapper;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.Constant;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Category;

public class GlobaldatasourcesWrap {
    public Vector<Datasourcewrap> datasources ;

    public void add(Datasourcewrap ds) {
        this.datasources.add(ds);
    }

    public GlobaldatasourcesWrap() {
        datasources = new Vector<Datasourcewrap>();
    }

    /**
     * 缓存数据源列表
     */
    private static GlobaldatasourcesWrap cachedInstance = null;

    /**
     * On failure this logs the error and returns a new empty list that is not cached, so a later
     * call tries again.
     */
    public static synchronized GlobaldatasourcesWrap query() {
        if (cachedInstance != null)
            return cachedInstance;

        Gson gson=new Gson();

        // DefaultNPParam.runonserver selects the source: a remote request when false, the local
        // file when true.
        if (! DefaultNPParam.runonserver) {
            ClientRequest request = new ClientRequest("npserver:查询全局数据源");

            try {
                ServerResponse response = SendHelper.sendRequest(request);
                // Any reply that does not start with +OK becomes an exception carrying the reply
                // text, which leads to the empty-list fallback.
                if (!response.getCommand().startsWith("+OK")) {
                    throw new Exception(response.getCommand());
                }

                // The JSON payload is taken from the second command in the response.
                StringCommand strcmd = (StringCommand) response.commandAt(1);
                String gsonstring=strcmd.getString();
                GlobaldatasourcesWrap gds = gson.fromJson(gsonstring,GlobaldatasourcesWrap.class);

                // On the client path, a local entry with the default pool name is added at the
                // front if it is missing, so lookups of that name succeed.
                if (gds.getDatasource("主连接")==null) {
                    Datasourcewrap ds = new Datasourcewrap();

                    ds.dsname = "主连接";
                    ds.localremote = 0;

                    gds.datasources.insertElementAt(ds, 0);
                }

               cachedInstance=gds;
               return gds;
            } catch (Exception ex) {
                Category.getInstance(GlobaldatasourcesWrap.class).error("Error",ex);
                return new GlobaldatasourcesWrap();
            }
        } else {
            File appdir = CurrentappHelper.guessAppdir();

            File planrootdir = new File(appdir, "WEB-INF/databridgeplan");
            // The directory is created if absent, but the file is not. A missing file therefore
            // lands in the catch block and returns an empty list.
            if (!planrootdir.exists())
                planrootdir.mkdirs();

            File dsfile=new File(planrootdir,Constant.globaldsfilename);

           BufferedReader reader=null;
            try {
                reader = new BufferedReader(new FileReader(dsfile));
                String gdsstr=reader.readLine();

                GlobaldatasourcesWrap gds = gson.fromJson(gdsstr,GlobaldatasourcesWrap.class);
                // A file with no first line parses to null. An empty list is then returned without
                // caching.
                if (gds == null)
                    return new GlobaldatasourcesWrap();
                cachedInstance=gds;
                return cachedInstance;
            } catch (Exception ex) {
               Category.getInstance(GlobaldatasourcesWrap.class).error("error",ex);
               return new GlobaldatasourcesWrap();
            } finally {
                if (reader!=null) try {
                    reader.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }


    /**
     * 清除缓存，下次query时重新读取数据源
     */
    public static synchronized void resetGlobalds(){
        cachedInstance = null;
    }


    public Vector<String> listDatasourcenames() {
        Vector<String> vt = new Vector<String> ();
        for (Datasourcewrap dw:datasources)
            vt.add(dw.dsname);
        // Names are returned in list order, duplicates included.
        return vt;
    }

    public Datasourcewrap getDatasource(String dsname) {
        for (Datasourcewrap dw:datasources) {
            // The first exact, case-sensitive match wins. Returns null when absent.
            if (dw.dsname.equals(dsname))
                return dw;
        }
        return null;
    }

    /**
     * 转Json
     * @return String
     */
    public String toGson(){
      Gson gs = new Gson();
      return gs.toJson(this);
    }

}
