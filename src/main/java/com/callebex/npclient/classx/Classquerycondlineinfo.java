/*
 * Holds one class condition's settings: the column that triggers it, its title, the picker class
 * to open and the entity key column, each starting as an empty string.
 */
package com.callebex.npclient.classx;

public class Classquerycondlineinfo {
    public String triggercolname="";
    public String querytitle="";
    public String hovclassname="";
    public String entitytablepkcolname="";
    public Classquerycondlineinfo(){

    }
    /**
     * Copies the four fields into a new instance without calling Object.clone, so it needs no
     * Cloneable and no exception handling.
     */
    public Classquerycondlineinfo clone(){
        Classquerycondlineinfo qlinfo=new Classquerycondlineinfo();
        qlinfo.triggercolname=triggercolname;
        qlinfo.querytitle=querytitle;
        qlinfo.hovclassname=hovclassname;
        qlinfo.entitytablepkcolname=entitytablepkcolname;
        return qlinfo;
    }
}
