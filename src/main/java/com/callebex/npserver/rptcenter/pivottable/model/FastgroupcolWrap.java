/*
 * Empty class marked deprecated, with no fields or methods.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

@Deprecated 
public class FastgroupcolWrap {

}
