package com.callebex.npworkflow.client;

import com.callebex.efiles.dirauth.Multi_role_hov;

/**
 * 选择角色(多选). Callers read roleid and rolename of the rows selected in getDlgtable().
 */
public class Role_mhov extends Multi_role_hov {
}
