package com.callebex.npclient.classx;

import java.awt.Frame;

/**
 * Chooser over customer classes (report parameter 客户分类), built on the shared class dialog.
 */
public class PubcustomclassHov extends Classhov {
	public PubcustomclassHov() {
		this(null, "客户");
	}

	public PubcustomclassHov(Frame owner, String title) {
		super(owner, title);
		this.classtitle = "客户";
		this.classtypetablename = "pub_custom_classtype";
		this.classtablename = "pub_custom_class";
		this.classdtltablename = "pub_custom_class_dtl";
		this.entitytablepkcolname = "customid";
		init();
	}
}
