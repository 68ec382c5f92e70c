package com.callebex.npclient.updatelog;

import com.callebex.npserver.message.client.Employee_hov;

/**
 * 运行功能日志的人员选择(employeeid, employeename): the tree's single-select employee lookup.
 */
public class Emphov extends Employee_hov {
}
