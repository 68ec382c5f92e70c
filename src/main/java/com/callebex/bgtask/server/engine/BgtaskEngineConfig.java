/*
 * Static tunables shared by the engine; TIME_PULSE_MILLIS is computed once from TIME_PULSE when
 * the class loads.
 */
package com.callebex.bgtask.server.engine;

public class BgtaskEngineConfig
{
    // 检查周期（秒）
    public static int TIME_PULSE = 10;
    // 超时检查时间（小时）
    public static int RUNNING_CHECK_HOURS = 1;
    //手工执行的有效期天数
    public static int canManualDays = 30;
    //自动执行允许的最大错误次数
    public static int errorMaxTime = 10;
    //错误次数缓存，最大大小
    public static int errorCounterCacheMaxSize=10000;
    public static long TIME_PULSE_MILLIS = TIME_PULSE * 1000;
}
