/*
 * Empty class that declares no fields or methods.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

public class Dragtransobject {

}
