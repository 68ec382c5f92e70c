/*
 * Prints the working directory and builds the loader, showing where bin/setpath.cmd is looked up.
 */
package com.callebex.npclient.startfast;

import java.util.Properties;

public class Test {
    
    public static void main(String[] args) {
        Properties props = System.getProperties();
        String strdir = props.getProperty("user.dir");
        System.out.println(strdir);
        ClassLoaderHelper.getClassLoader();
    }
}
