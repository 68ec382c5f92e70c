/*
 * Marker user object labelling the tree node that holds an action's success sub-actions.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

public class Ltranbackwardsuccess {

    public String toString() {
        return "成功";
    }
}
