package com.callebex.npserver.databridge.executor;

/**
 * 逻辑表的结果集数据，可以用于提供给数据桥，也可以从数据桥获取执行结果
 *
 */
public class Logictablewithdbmodel {
}
