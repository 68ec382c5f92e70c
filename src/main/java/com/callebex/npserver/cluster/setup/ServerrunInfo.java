/*
 * Holds one running server instance's identity (cluster, ip, port, app name, start time, version)
 * and its load figures (concurrent requests, processed count, total processing time, DB pool
 * counts) as a Spring Data Redis hash. A record is built by create(), which stamps the start time
 * from Server, or by create(String) from JSON. After clustername, ip and port are set,
 * createInstanceid fills the Redis id once. The @TimeToLive field makes Redis drop a stored record
 * after that many seconds unless it is saved again. equals and hashCode cover every field,
 * counters included.
 */
package com.callebex.npserver.cluster.setup;

import com.google.gson.Gson;
import com.callebex.npserver.server.Server;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.redis.core.RedisHash;
import org.springframework.data.redis.core.TimeToLive;

/**
 * Each record is stored in Redis under the "com.callebex.serverinfo" keyspace, keyed by svrinstanceid,
 * so two instances that share an id overwrite each other.
 */
@RedisHash("com.callebex.serverinfo")
public class ServerrunInfo {
    /**
     * Unlike the other string fields this starts null, so nothing here has a key until
     * createInstanceid or setSvrinstanceid runs.
     */
    @Id
    protected String svrinstanceid;
    protected String clustername = "";
    protected String ip = "";
    protected String port = "";
    protected String appname = "npserver";
    protected String starttime = "";
    protected String npversion = "";
    /**
     * Only changed through its setter; nothing in this class counts requests in or out.
     */
    protected int concurrentreqcount;
    /**
     * Grows by one per incProcesscount call and is never reset here.
     */
    protected long processcount;
    /**
     * Running sum of every value passed to addProcesstime, in whatever unit callers pass.
     */
    protected long processtime;
    protected int dbconnecttime = 0;
    protected int dbactive = 0;
    protected int dbidle = 0;
    protected int dbconnecterrcount = 0;
    /**
     * Read by Spring Data Redis as the key's lifetime, in seconds by default.
     */
    @TimeToLive
    protected int expiration = 60;      //缺省是1分钟

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    /**
     * Builds a new Gson per call and writes every non-transient field, expiration included.
     */
    public String toGson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * The class has a no-argument constructor, which Gson uses, so fields missing from the JSON
     * keep their initial values, e.g. appname "npserver" and expiration 60. The start time is not
     * re-stamped from Server here.
     */
    public static ServerrunInfo create(String json){
        Gson gson = new Gson();
        return gson.fromJson(json,ServerrunInfo.class);
    }

    /**
     * Needs Server.getInstance() to be usable at call time. The result has no id yet: callers set
     * clustername, ip and port, then call createInstanceid.
     */
    public static ServerrunInfo create() {
        ServerrunInfo res = new ServerrunInfo();
        res.setStarttime(Server.getInstance().getStartdatetime());
        return res;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getNpversion() {
        return npversion;
    }

    public void setNpversion(String npversion) {
        this.npversion = npversion;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    /**
     * Shows only identity fields; counters, DB figures and expiration are left out.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("serverruninfo [").append("svrinstanceid=").append(svrinstanceid)
                .append(",IP:PORT=").append(ip).append(":").append(port).append(",").append(appname)
                .append(",").append(starttime).append(",").append(npversion)
                .append("");
        return sb.toString();
    }

    public int getConcurrentreqcount() {
        return concurrentreqcount;
    }

    public void setConcurrentreqcount(int concurrentreqcount) {
        this.concurrentreqcount = concurrentreqcount;
    }

    public long getProcesscount() {
        return processcount;
    }

    public void setProcesscount(long processcount) {
        this.processcount = processcount;
    }

    public long getProcesstime() {
        return processtime;
    }

    public void setProcesstime(long processtime) {
        this.processtime = processtime;
    }

    public int getDbconnecttime() {
        return dbconnecttime;
    }

    public void setDbconnecttime(int dbconnecttime) {
        this.dbconnecttime = dbconnecttime;
    }

    public int getDbactive() {
        return dbactive;
    }

    public void setDbactive(int dbactive) {
        this.dbactive = dbactive;
    }

    public int getDbidle() {
        return dbidle;
    }

    public void setDbidle(int dbidle) {
        this.dbidle = dbidle;
    }

    public int getDbconnecterrcount() {
        return dbconnecterrcount;
    }

    public void setDbconnecterrcount(int dbconnecterrcount) {
        this.dbconnecterrcount = dbconnecterrcount;
    }

    /**
     * Returns early if an id is already set, so repeated calls keep the first id. Otherwise the id
     * is clustername.ip:port.yyyyMMddHHmmss.SSS, e.g. "c1.h:8080." followed by the current time to
     * the millisecond, so a restart on the same host and port gets a new key. If the fields are
     * still at their "" defaults, the id starts with ".:.".
     */
    public void createInstanceid() {
        if (svrinstanceid != null && svrinstanceid.length() > 0) return;
        // A local formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat needDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
        StringBuffer sb = new StringBuffer();
        sb.append(clustername).append(".").append(ip).append(":").append(port).append(".").append(needDateFormat.format(new Date()));
        setSvrinstanceid(sb.toString());
    }

    public String getSvrinstanceid() {
        return svrinstanceid;
    }

    public void setSvrinstanceid(String svrinstanceid) {
        this.svrinstanceid = svrinstanceid;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void incProcesscount(){
        processcount ++;
    }

    public void addProcesstime(long t){
        processtime += t;
    }

    public String getClustername() {
        return clustername;
    }

    public void setClustername(String clustername) {
        this.clustername = clustername;
    }

    /**
     * Two snapshots of the same instance are unequal as soon as any counter, DB figure or
     * expiration differs, not only when the id differs.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ServerrunInfo)) return false;
        final ServerrunInfo other = (ServerrunInfo) o;
        // Lets a subclass refuse equality through its own canEqual, which keeps equals symmetric
        // across the hierarchy.
        if (!other.canEqual((Object) this)) return false;
        final Object this$svrinstanceid = this.getSvrinstanceid();
        final Object other$svrinstanceid = other.getSvrinstanceid();
        if (this$svrinstanceid == null ? other$svrinstanceid != null : !this$svrinstanceid.equals(other$svrinstanceid))
            return false;
        final Object this$clustername = this.getClustername();
        final Object other$clustername = other.getClustername();
        if (this$clustername == null ? other$clustername != null : !this$clustername.equals(other$clustername))
            return false;
        final Object this$ip = this.getIp();
        final Object other$ip = other.getIp();
        if (this$ip == null ? other$ip != null : !this$ip.equals(other$ip)) return false;
        final Object this$port = this.getPort();
        final Object other$port = other.getPort();
        if (this$port == null ? other$port != null : !this$port.equals(other$port)) return false;
        final Object this$appname = this.getAppname();
        final Object other$appname = other.getAppname();
        if (this$appname == null ? other$appname != null : !this$appname.equals(other$appname)) return false;
        final Object this$starttime = this.getStarttime();
        final Object other$starttime = other.getStarttime();
        if (this$starttime == null ? other$starttime != null : !this$starttime.equals(other$starttime)) return false;
        final Object this$npversion = this.getNpversion();
        final Object other$npversion = other.getNpversion();
        if (this$npversion == null ? other$npversion != null : !this$npversion.equals(other$npversion)) return false;
        if (this.getConcurrentreqcount() != other.getConcurrentreqcount()) return false;
        if (this.getProcesscount() != other.getProcesscount()) return false;
        if (this.getProcesstime() != other.getProcesstime()) return false;
        if (this.getDbconnecttime() != other.getDbconnecttime()) return false;
        if (this.getDbactive() != other.getDbactive()) return false;
        if (this.getDbidle() != other.getDbidle()) return false;
        if (this.getDbconnecterrcount() != other.getDbconnecterrcount()) return false;
        if (this.getExpiration() != other.getExpiration()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ServerrunInfo;
    }

    /**
     * Uses the same fields as equals: prime 59, 43 for a null string, and each long folded by XOR
     * of its high and low 32 bits. The hash changes whenever a counter changes, so an instance
     * must not be mutated while it is a HashMap key or in a HashSet.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $svrinstanceid = this.getSvrinstanceid();
        result = result * PRIME + ($svrinstanceid == null ? 43 : $svrinstanceid.hashCode());
        final Object $clustername = this.getClustername();
        result = result * PRIME + ($clustername == null ? 43 : $clustername.hashCode());
        final Object $ip = this.getIp();
        result = result * PRIME + ($ip == null ? 43 : $ip.hashCode());
        final Object $port = this.getPort();
        result = result * PRIME + ($port == null ? 43 : $port.hashCode());
        final Object $appname = this.getAppname();
        result = result * PRIME + ($appname == null ? 43 : $appname.hashCode());
        final Object $starttime = this.getStarttime();
        result = result * PRIME + ($starttime == null ? 43 : $starttime.hashCode());
        final Object $npversion = this.getNpversion();
        result = result * PRIME + ($npversion == null ? 43 : $npversion.hashCode());
        result = result * PRIME + this.getConcurrentreqcount();
        final long $processcount = this.getProcesscount();
        result = result * PRIME + (int) ($processcount >>> 32 ^ $processcount);
        final long $processtime = this.getProcesstime();
        result = result * PRIME + (int) ($processtime >>> 32 ^ $processtime);
        result = result * PRIME + this.getDbconnecttime();
        result = result * PRIME + this.getDbactive();
        result = result * PRIME + this.getDbidle();
        result = result * PRIME + this.getDbconnecterrcount();
        result = result * PRIME + this.getExpiration();
        return result;
    }
}
