package com.callebex.npserver.databridge.wrapper;

/**
 * 监控数据桥的定义
 */
public class DatabridgeMonitorWrap {
    /**执行次序*/
    public int orderno=0;
    /**数据桥方案名称*/
    public String planname="";
    /**数据桥名称*/
    public String databridgename="";
    /**
     * Every field has a default. maxrowcount starts at 1, and usestatus starts at 1, meaning
     * enabled.
     */
    public String startcond="";
    /**逻辑表监控字段，*/
    public String monitorcolname="";
    /**逻辑表的监控字段类型：timestamp,sequence,timezone*/
    public String monitorcoltype="";
    /**最大行数*/
    public int maxrowcount=1;
    /**使用状况：  1启用 0不用.其他值，表示内部执行的一些状态*/
    public int usestatus=1;
    /**时间戳的值*/
    public String timestampvalue="";

}
