/*
 * Configures one monitor server: its name, its auto-start flag and a schedule that is either a
 * delay or a fixed time. It also keeps a bounded, timestamped log of run and error messages and a
 * failure count. appendRuninfo and appendErrorinfo stamp each entry with the current local time
 * and then trim the log, dropping the oldest entries, down to MAXINFOCOUNT. reset empties the log
 * and the count. The nested Monitorservers list holds the monitored bridge definitions.
 */
package com.callebex.npserver.databridge.wrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class DatabridgeMonitorSvrWrap {
    public static final int timetype_delaytime=0;
    public static final int timetype_fixtime=1;

    public Monitorservers databridgemonitors;
    public String servername="未命名服务";
    public boolean autostart=true;
    public int exectimetype;
    public int delaymicrosecond;
    public int fixtimehour;
    public int fixtimeminute;

    public DatabridgeMonitorSvrWrap (){
        autostart = true;
        exectimetype =timetype_delaytime;
        delaymicrosecond=1000;
        fixtimehour=0;
        fixtimeminute=0;
        this.databridgemonitors=new Monitorservers();
        runningstatus=0;
         runinfos=new Vector<String>();
         errorcount=0;
    }

    @Override
    public String toString() {
        return "服务器:"+servername;
    }

    /**
     * 运行信息最多保留的条数，超出时清掉最老的
     */
    public static final int MAXINFOCOUNT=200;

    public int runningstatus;

    /**运行信息*/
    public Vector<String> runinfos;

    public synchronized void appendRuninfo(String info){
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe to share.
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ts =df.format(new Date());
        runinfos.add(ts+" "+info);

        // Removes entries from the front until the cap holds. For example, at 201 entries the
        // oldest one is dropped, leaving 200.
        while (runinfos.size()>MAXINFOCOUNT){
            runinfos.remove(0);
        }
    }

    /**运行失败次数*/
    public int errorcount;

    public synchronized void appendErrorinfo(String info){
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ts =df.format(new Date());
        runinfos.add(ts+" 错误:"+info);

        // Error entries go into the same log as run entries and also count toward errorcount.
        this.errorcount++;

        while (runinfos.size()>MAXINFOCOUNT){
            runinfos.remove(0);
        }
    }


    /**
     * Joins the entries oldest first, each followed by a newline. An empty log gives an empty
     * string.
     */
    public String getRunstring(){
        StringBuffer sb=new StringBuffer();

        for (String info : runinfos) {
            sb.append(info).append("\n");
        }

        return sb.toString();
    }

    /**
     * Clears the log and the failure count together, under the same lock as the append methods.
     */
    public synchronized void reset(){
        runinfos.clear();
        errorcount=0;
    }

    /**
 * 监控数据桥清单
 */
@SuppressWarnings("serial")
public static class Monitorservers extends Vector<DatabridgeMonitorWrap>{
    @Override
    public synchronized String toString(){
        return "监控数据桥清单";
    }
}


}
