package com.callebex.npserver.databridge.ltran;

/**
 * 表的索引信息，DBtable.indexes的元素
 */
public class DBIndexinfo {
}
