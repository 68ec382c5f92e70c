/*
 * Collects press-test statistics in one shared instance. It keeps atomic counters for sends,
 * connect and read timeouts, server successes and failures and logged-on users, a
 * Transcationtimeinfo per command, a count per failure message, and the overall fastest and
 * slowest times. Senders call createSendTrantimeinfo per request, then setTranSuccess or
 * setTranFailure with the duration. Readers poll the getters, getAvgtranms and
 * existsWaittransation, and reset zeroes everything.
 */
package com.callebex.npclient.presstest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class PresstestDatacenter {

    private AtomicInteger httpSendCount = new AtomicInteger();//发送请求总数
    private AtomicInteger httpConnectTimeoutCount = new AtomicInteger();//连接超时次数
    private AtomicInteger httpReadTimeoutCount = new AtomicInteger();//读取响应超时次数
    private AtomicInteger svrRespSuccessCount = new AtomicInteger();//服务端响应成功数
    private AtomicInteger svrRespFailCount = new AtomicInteger();//服务端响应失败数
    private AtomicInteger logonUserCount = new AtomicInteger();//目前登录的用户数
    private int maxTranMs = 0;
    private int minTranMs = 0;
    private ConcurrentHashMap<String,Transcationtimeinfo> commandTimeMap = new ConcurrentHashMap<>();
    /**
     * Used only by createSendTrantimeinfo.
     */
    ReentrantLock lock = null;

    private static PresstestDatacenter instance;
    //错误信息与题数对应关系
    private ConcurrentHashMap<String,AtomicInteger> errorMsgMap = new ConcurrentHashMap<String,AtomicInteger>();

    private PresstestDatacenter() {
        lock = new ReentrantLock();
    }

    /**
     * synchronized, so concurrent first calls get one instance.
     */
    public static synchronized PresstestDatacenter getInstance() {
        if(instance == null)
            instance = new PresstestDatacenter();
        return instance;
    }

    public void inchttpsendcount() {
        httpSendCount.incrementAndGet();
    }

    public void inchttpconnecttimeoutcount() {
        httpConnectTimeoutCount.incrementAndGet();
    }
    public void inchttpreadtimeoutcount() {
        httpReadTimeoutCount.incrementAndGet();
    }

    /**
     * Counts per exact message text; messages that differ in any character get separate entries.
     */
    public void incsvrrespfailcount(String errormessage) {
        svrRespFailCount.incrementAndGet();

        //记录错误信息的题数
        AtomicInteger a = errorMsgMap.get(errormessage);
        if(a == null) {
            a = new AtomicInteger(0);
            errorMsgMap.put(errormessage, a);
        }
        a.incrementAndGet();
    }

    public void inclogonusercount() {
        logonUserCount.incrementAndGet();
    }

    public void declogonusercount() {
        logonUserCount.decrementAndGet();
    }

    /**
     * Under the lock, the lookup, insert and increment act as one step, so threads sending a new
     * command share one entry.
     */
    public void createSendTrantimeinfo(String command) {
        lock.lock();
        try {
            Transcationtimeinfo ti = commandTimeMap.get(command);
            if (ti == null) {
                ti = new Transcationtimeinfo(command);
                commandTimeMap.put(command, ti);
            }
            ti.incSendcount();
        }finally{
            lock.unlock();
        }
    }


    /**
     * Creates the command entry if no send was registered. minTranMs uses 0 to mean no sample yet:
     * the first duration sets it, then only smaller values replace it, so 120, 80, 95 leaves 80.
     */
    public void setTranSuccess(String command, int ms) {
        svrRespSuccessCount.incrementAndGet();
        Transcationtimeinfo ti = commandTimeMap.get(command);
        if (ti == null) {
            ti = new Transcationtimeinfo(command);
            commandTimeMap.put(command, ti);
        }
        ti.incSuccess(ms);

        //maxTranMs是所有交易中耗时最大的值
        if (ms > maxTranMs) {
            maxTranMs = ms;
        }
        //minTranMs是所有交易中耗时最小的值
        if (minTranMs == 0) {
            minTranMs = ms;
        } else {
            if (ms < minTranMs)
                minTranMs = ms;
        }
    }

    /**
     * Same timing bookkeeping as setTranSuccess, but counts a failure on the entry and leaves
     * svrRespFailCount unchanged; that counter moves only through incsvrrespfailcount.
     */
    public void setTranFailure(String command, int ms) {
        Transcationtimeinfo ti = commandTimeMap.get(command);
        if (ti == null) {
            ti = new Transcationtimeinfo(command);
            commandTimeMap.put(command, ti);
        }
        ti.incFail(ms);

        //maxTranMs是所有交易中耗时最大的值
        if (ms > maxTranMs) {
            maxTranMs = ms;
        }
        //minTranMs是所有交易中耗时最小的值
        if (minTranMs == 0) {
            minTranMs = ms;
        } else {
            if (ms < minTranMs)
                minTranMs = ms;
        }
    }


    public int getMaxtranms() {
        return maxTranMs;
    }

    public int getMintranms() {
        return minTranMs;
    }

    //交易平均耗时的计算是每个交易的总耗时 ÷交易总数
    public int getAvgtranms() {
        double sumct = 0;
        double summs = 0;
        for (Transcationtimeinfo t : commandTimeMap.values()) {
            summs += t.getTotalms();
            sumct += t.getCount();
        }

        if (sumct == 0) return 0;

        return (int)(summs / sumct + 0.5);
    }


    public int gethttpsendcount() {
        return httpSendCount.get();
    }

    public int gethttpconnecttimeoutcount() {
        return httpConnectTimeoutCount.get();
    }

    public int gethttpreadtimeoutcount() {
        return httpReadTimeoutCount.get();
    }


    public int getsvrrespsuccesscount() {
        return svrRespSuccessCount.get();
    }

    public int getsvrrespfailcount() {
        return svrRespFailCount.get();
    }

    public int getlogonusercount() {
        return logonUserCount.get();
    }

    /**
     * Zeroes counters and extremes and empties both maps, so entries already obtained through
     * getCommandtimemap are dropped rather than zeroed.
     */
    public void reset() {
        httpSendCount.set(0);
        httpConnectTimeoutCount.set(0);
        httpReadTimeoutCount.set(0);
        svrRespSuccessCount.set(0);
        svrRespFailCount.set(0);
        logonUserCount.set(0);
        maxTranMs = 0;
        minTranMs = 0;
        commandTimeMap.clear();
        errorMsgMap.clear();
    }


    /**
     * Returns the live map, so callers see later updates.
     */
    public ConcurrentHashMap<String,Transcationtimeinfo> getCommandtimemap() {
        return commandTimeMap;
    }

    public ConcurrentHashMap<String,AtomicInteger> getErrormsgmap() {
        return errorMsgMap;
    }


    /**
     * True at the first command with a positive wait count; false for an empty map.
     */
    public boolean existsWaittransation() {
        for (Transcationtimeinfo ti : commandTimeMap.values()) {
            if (ti.getWaitcount() > 0) return true;
        }
        return false;
    }

}
