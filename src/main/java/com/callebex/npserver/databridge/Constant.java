/*
 * Holds shared constants for the data bridge: file suffixes, integer codes for local or remote,
 * transfer direction, transfer type and constraint-check timing, and text labels for
 * field-assignment methods, relate methods, system parameters and data-source origin. It also
 * holds default values used in place of nulls and the root folder for plan files.
 */
package com.callebex.npserver.databridge;

import java.io.File;

public class Constant {
    public Constant() {
    }

    /**
     * Suffix for data bridge plan model files.
     */
    public static final String filepostfix = ".model";
    public static final String ltranexportfile = ".ltran";
    public static final String monitorserverpostfix = ".mserver";
    public static final String connectpool_main = "主连接";
    /**
     * Integer codes, so callers compare them with == against stored ints.
     */
    public static final int localremote_local = 0;
    public static final int localremote_remote = 1;
    //ltran 方向  正向为 0，反向为 1
    public static final int ltrandir_forward = 0;
    public static final int ltrandir_backward = 1;
    //ltran 类型 直接传递为0，关联为 1
    public static final int ltrantype_directtran = 0;
    public static final int ltrantype_relatetable = 1;
    //字段赋值方法  =    系统参数   常数  序列号   累加
    public static final String colassignmethod_equal = "=";
    public static final String colassignmethod_system = "系统参数";
    public static final String colassignmethod_constant = "常数";
    public static final String colassignmethod_seq = "序列号";
    public static final String colassignmethod_add = "累加";
    /**
     * The assignment labels are compared as text, so any change must match the labels stored in
     * existing plan files.
     */
    public static final String colassignmethod_count = "计数";
    public static final String colassignmethod_max = "最大";
    public static final String colassignmethod_min = "最小";
    //relatemethod 关联方式    =    累加   序列号
    public static final String relatemethod_equal = "=";
    /**
     * Several relate labels equal assignment labels ("=", "累加", "序列号"), so a bare string cannot
     * tell which group it came from.
     */
    public static final String relatemethod_add = "累加";
    public static final String relatemethod_seq = "序列号";
    //系统参数值
    public static final String system_sysdate = "系统时间";
    public static final String system_userid = "人员ID";
    public static final String system_roleid = "角色ID";
    public static final String system_deptid = "部门ID";
    public static final String system_entryid = "核算单元ID";
    public static final String system_storageid = "保管帐ID";
    public static final String system_placepointid = "门店ID";
    //数据源出处  源数据源 目标数据源
    public static final String datasourcefrom_source = "源数据源";
    public static final String datasourcefrom_target = "目标数据源";
    //缺省值
    public static final String null_date = "to_date('1970-01-01','yyyy-mm-dd')";
    /**
     * Marker text standing for an empty string value.
     */
    public static final String null_string = "_isnull_";
    public static final String null_number = "0";
    //约束检查类型 前检查  后检查
    public static final int constraintcheck_before = 0;
    public static final int constraintcheck_after = 1;
    //方案文件根目录
    public static final File planrootdir = new File(new File(".").getAbsoluteFile(), "conf/数据桥方案");
    /**
     * Not final, so any code can reassign the global data source file name at runtime.
     */
    public static String globaldsfilename = "全局数据源.txt";
    //报表模版后缀
    public static final String rptfilepostfix = ".rptmodel";
    public static final String rptcentdirname = "报表中心";
    public static final String rptcentopdirname = "报表中心功能样式";
    public static final String rptcentposfix = ".rptcent";
}
