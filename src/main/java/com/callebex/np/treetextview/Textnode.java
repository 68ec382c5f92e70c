/*
 * Holds one document's category path, title and source file for a tree node, and also serves as
 * the Comparator that orders such nodes by path.
 */
package com.callebex.np.treetextview;

import java.io.File;
import java.util.Comparator;

public class Textnode implements Comparator {
    String title = "";
    String classpath = "";
    File file = null;

    public Textnode() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Textnode txtn1 = (Textnode)o1;
        Textnode txtn2 = (Textnode)o2;
        // Plain String ordering of the paths; passing any other type throws ClassCastException.
        return txtn1.getClasspath().compareTo(txtn2.getClasspath());
    }

    @Override
    public String toString(){
        // The tree shows each node by its toString, so the title is the visible label.
        return this.title;
    }
}
