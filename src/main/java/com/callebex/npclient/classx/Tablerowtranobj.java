/*
 * Drag-and-drop payload that carries the indices of selected table rows. It offers a single custom
 * flavor and returns itself as the transfer data.
 */
package com.callebex.npclient.classx;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class Tablerowtranobj implements Transferable{
    static public DataFlavor dataflavor = new DataFlavor(Tablerowtranobj.class, "treenode");
    public int[] selectrows;

    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor arrdf[] = new DataFlavor[1];
        arrdf[0] = dataflavor;
        return arrdf;
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        return df.equals(dataflavor);
    }

    /**
     * The flavor argument is not checked, so callers should test isDataFlavorSupported first.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
        IOException {
        return this;
    }
    public Tablerowtranobj(int[] selectrows) {
        this.selectrows = selectrows;
    }

    public int[] getSelectrows(){
        return selectrows;
    }

    public void setSelectrows(int[] rows){
        this.selectrows = rows;
    }
}
