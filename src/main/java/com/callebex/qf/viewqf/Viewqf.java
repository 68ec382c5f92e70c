/*
 * An empty class with no fields or methods.
 */
package com.callebex.qf.viewqf;

public class Viewqf {
}
