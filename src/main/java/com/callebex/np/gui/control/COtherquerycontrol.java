package com.callebex.np.gui.control;

/**
 * Owner of a query dialog (a CSteModel passes itself to CQueryDialog).
 */
public interface COtherquerycontrol {
}
