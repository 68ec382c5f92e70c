/*
 * Wraps one Classtreenode as a Transferable for Swing drag-and-drop or clipboard use. It offers a
 * single flavour keyed on this class.
 */
package com.callebex.npclient.classx;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class Treenodetranobj
implements Transferable{
	
	 public static DataFlavor dataflavor = new DataFlavor(Treenodetranobj.class,
	      "treenode");

	 public DataFlavor[] getTransferDataFlavors() {
		 DataFlavor[] df = new DataFlavor[1];
		 df[0] = dataflavor;
		 return df;
	 }
	 
	 public boolean isDataFlavorSupported(DataFlavor dataflavor) {
		 return dataflavor.equals(Treenodetranobj.dataflavor);
	 }

	 /**
	  * Returns the wrapped node whatever flavour is passed, so checking the flavour is left to the
	  * caller through isDataFlavorSupported.
	  */
	 public Object getTransferData(DataFlavor dataflavor) throws
	  UnsupportedFlavorException, IOException {
		 return treenode;
	 }

	 private Classtreenode treenode;

	 public Classtreenode getClasstreenode(){return treenode;}
	 public void setClasstreenode(Classtreenode cts){treenode = cts;}

	 public Treenodetranobj(Classtreenode ctn){treenode = ctn;}

}
