package com.callebex.efiles.dirauth;

import com.callebex.npserver.message.client.EmployeeMuti_hov;

/**
 * 选择人员(多选) for the folder, file, report and data-source rights: the tree's multi-select
 * employee lookup. Callers read employeeid and employeename of the selected rows.
 */
public class Employee_hov extends EmployeeMuti_hov {
}
