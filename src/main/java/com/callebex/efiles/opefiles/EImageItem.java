/*
 * One printable area of an image print plan, placed by its x, y, width and height in page points.
 * Gson stores it by field name, and value is left out because it is transient. The defaults give a
 * 100 by 30 point text box at (10, 10); at 72 points per inch, 100 points is about 35 mm.
 */
package com.callebex.efiles.opefiles;

/**
 * One area of an image print plan (EImagePrintPlan), stored through Gson by field name.
 * type: "image" the attached picture, "text" an expression whose computed value is printed,
 * "signimage" the signature picture. Coordinates are page points (72 dpi).
 */
public class EImageItem {
	protected String type = "text";
	public int x = 10;
	public int y = 10;
	public int width = 100;
	public int height = 30;
	/** the expression of a text item */
	protected String text = "";
	/** the expression's value for the current row; not stored */
	protected transient String value = "";
	protected String fontname = "宋体";
	protected int fontsize = 12;

	public EImageItem() {
	}

	public EImageItem(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		// A value left null after deserialization is returned as an empty string, so callers never
		// receive null.
		return value == null ? "" : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFontname() {
		return fontname;
	}

	public void setFontname(String fontname) {
		this.fontname = fontname;
	}

	public int getFontsize() {
		return fontsize;
	}

	public void setFontsize(int fontsize) {
		this.fontsize = fontsize;
	}
}
