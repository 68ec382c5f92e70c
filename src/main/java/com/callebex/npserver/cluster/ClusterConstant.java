package com.callebex.npserver.cluster;

/**
 * 集群常量
 */
public class ClusterConstant {
    //用户登陆信息同步
    public static final String clustercmd_putuserinfo = "clustercmd.putuserinfo";
    //取用户登陆信息
    public static final String clustercmd_getuserinfo = "clustercmd.getuserinfo";
    //用户注销信息同步
    public static final String clustercmd_logoutuserinfo = "clustercmd.logoutuserinfo";    
    //查询文件物理存放位置
    public static final String clustercmd_queryfileuri = "clustercmd.queryfileuri";
    //取文件内容
    public static final String clustercmd_getfiledata = "clustercmd.getfiledata";
    //写(更新)文件内容
    public static final String clustercmd_putfiledata = "clustercmd.putfiledata";
    //列文件名
    public static final String clustercmd_listdir = "clustercmd.listdir";
    //取本节点服务器信息
    public static final String clustercmd_getserverinfo = "clustercmd.getserverinfo";    
    //在一个节点正在处理指定的请求ID
    public static final String clustercmd_putprocessingmsgid = "clustercmd.putprocssingmsgid";
  //删除一个节点正在处理的请求ID
    public static final String clustercmd_delprocessingmsgid = "clustercmd.delprocssingmsgid";
    //执行来自其它服务器的request
    public static final String clustercmd_execrequst = "clustercmd.execrequest";
    //在指定的节点查询指定MsgID是否正在处理中
    public static final String clustercmd_querymsgidathost = "clustercmd.querymsgidathost";    
  //设置当前服务器
    public static final String clustercmd_setcurrent = "admin.setcurrent";
  //取当前服务器
    public static final String clustercmd_getcurrent = "clustercmd.getcurrent";  
    //当前服务器文件
    public static final String currentconfigfile = "currenthost.txt";
    //需要更新的包列表文件
    public static final String upgradejartxt = "upgradejar.txt";
}
