/*
 * Describes one request directory: the ordered requests, response variables keyed by name, and
 * request-variable tables keyed by string index. The whole object round-trips through Gson,
 * written by toGson and read by create.
 */
package com.callebex.npclient.presstest;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

public class Reqdirinfo {
    public Vector<Reqinfo> reqinfos;

    protected HashMap<String, RespvarSetting> respvarmap = new HashMap<String, RespvarSetting>();

    public HashMap<String, Reqvartable> reqindexreqvarmap;

    public Reqdirinfo() {
        reqinfos = new Vector<Reqinfo>();
        reqindexreqvarmap = new HashMap<String, Reqvartable>();
    }

    public String toGson() {
        Gson g = new Gson();
        return g.toJson(this);
    }

    /**
     * Parses only the first line as the JSON document; the reader is closed even when parsing
     * throws.
     */
    public static Reqdirinfo create(File configFile) throws Exception{
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(configFile));
            String line;
            line = br.readLine();
            Gson g = new Gson();
            return g.fromJson(line, Reqdirinfo.class);
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Keyed by varname, so a same-named setting replaces the earlier one.
     */
    public void addRespvar(RespvarSetting rs) {
        respvarmap.put(rs.varname, rs);
    }

    public HashMap<String, RespvarSetting> getRespvarmap() {
        return respvarmap;
    }

    public void setRespvarmap(HashMap<String, RespvarSetting> respvarmap) {
        this.respvarmap = respvarmap;
    }

    /**
     * Removes names with the 全局. prefix that GlobaldataMgr.getVarnames gives global columns. Keys
     * are gathered first because removing during keySet iteration would throw
     * ConcurrentModificationException.
     */
    public void clearGlobalRespvar() {
        Vector<String> delkeys = new Vector<String>();
        for (String vn : respvarmap.keySet()) {
            if (!vn.startsWith("全局.")) continue;
            delkeys.add(vn);
        }
        for (String vn : delkeys) {
            respvarmap.remove(vn);
        }
    }
}
