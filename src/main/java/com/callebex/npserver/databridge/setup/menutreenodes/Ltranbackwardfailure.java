/*
 * Marker user object labelling the tree node that holds an action's failure sub-actions.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

public class Ltranbackwardfailure {
    public String toString()
    {
        return "失败";
    }
}
