/*
 * Declares an empty public class that holds no state and defines no behaviour.
 */
package com.callebex.uisvr;

public class NpopCallerManager {

}
