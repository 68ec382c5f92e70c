/*
 * Pairs a bridge name with the file name that stores its definition inside the plan directory.
 */
package com.callebex.npserver.databridge.wrapper;

public class Databridgenamefile{
    public String databridegname;
    public String filename;

    public Databridgenamefile (String databridegname,String filename){

        this.databridegname=databridegname;
        this.filename=filename;
    }

}
