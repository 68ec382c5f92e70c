/*
 * Tree of merged column-header groups in which each node has a title and the first and last column
 * it spans. The tree is built with addChild and setParent, then calcStartendcol is called on the
 * root so each inner node takes its start from its first child and its end from its last. Leaves
 * keep the column names they were given. isMergecol then reports whether a column starts any node
 * in the tree.
 */
package com.callebex.np.gui.control;

import java.util.Vector;

public class ColumnTreeMergeInfo {
	/**
	 * Empty by default, so the string comparisons in calcSpan and findMergecol work before any
	 * names are set.
	 */
	String startcolname = "", endcolname = "";
	String title = "";
	ColumnTreeMergeInfo parent = null;
	/**
	 * Order matters: the first and last entries define the parent's span.
	 */
	Vector<ColumnTreeMergeInfo> children = new Vector<ColumnTreeMergeInfo>();

	public ColumnTreeMergeInfo() {
	}

	public ColumnTreeMergeInfo(String title,String startcolname, String endcolname) {
		this.title = title;
		this.startcolname = startcolname;
		this.endcolname = endcolname;
		if(startcolname.equals("GOODSQTY")){
			int i=3;
		}
	}

	/**
	 * The title stays empty with this constructor.
	 */
	public ColumnTreeMergeInfo(String startcolname, String endcolname) {
		this.startcolname = startcolname;
		this.endcolname = endcolname;
	}
	public String getStartcolname() {
		return startcolname;
	}

	public String getEndcolname() {
		return endcolname;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public void setStartcolname(String startcolname) {
		this.startcolname = startcolname;
	}
	public void setEndcolname(String endcolname) {
		this.endcolname = endcolname;
	}
	public ColumnTreeMergeInfo getParent() {
		return parent;
	}
	public void setParent(ColumnTreeMergeInfo parent) {
		this.parent = parent;
	}
	/**
	 * Returns the stored vector itself, so changes made by callers change the tree.
	 */
	public Vector<ColumnTreeMergeInfo> getChildren() {
		return children;
	}
	public void setChildren(Vector<ColumnTreeMergeInfo> children) {
		this.children = children;
	}

	public int getChildcount() {
		return children.size();
	}

	public ColumnTreeMergeInfo getChild(int index) {
		return children.get(index);
	}

	/**
	 * Searches only direct children and returns the first whose title is equal, or null when none
	 * matches.
	 */
	public ColumnTreeMergeInfo getChild(String title) {
		for (ColumnTreeMergeInfo cci : children) {
			if (cci.getTitle().equals(title))
				return cci;
		}
		return null;
	}

	/**
	 * Appends at the end, making cc the new last child for span calculation; cc's parent field is
	 * left unchanged.
	 */
	public void addChild(ColumnTreeMergeInfo cc) {
		children.add(cc);
	}

	//计算子节点的startcolname,endcolname
	public void calcStartendcol() {
		// Example: a root whose children span C1..C2 and C3..C5 ends up spanning C1..C5.
		this.calcSpan(this);
	}

	// 计算子节点的startcolname,endcolname("递归")
	private void calcSpan(ColumnTreeMergeInfo top) {
		// Children are handled first (post-order), so nested groups have their spans before the
		// parent reads them.
		for (int i = 0; i < top.getChildcount(); i++) {
			ColumnTreeMergeInfo child = top.getChild(i);
			// 递归计算子节点的start end span
			this.calcSpan(child);
		}

		// A node without children keeps its own names, which may still be empty.
		if (top.getChildcount() > 0) {
			ColumnTreeMergeInfo start = top.getChild(0);
			ColumnTreeMergeInfo end = top.getChild(top.getChildcount() - 1);
			top.startcolname = start.getStartcolname();
			top.endcolname = end.getEndcolname();
		}
	}


  //判断一column是否要合并
  public boolean isMergecol(String colname) {
      // Searches the whole subtree, this node included.
      return findMergecol(this, colname);
  }

  //判断一column是否要合并(”递归“)
  private boolean findMergecol(ColumnTreeMergeInfo top, String colname) {
      // Only startcolname is compared: for a node spanning C3..C5, C4 returns false unless it
      // starts another node.
      if (top.startcolname.equals(colname)) {
          return true;
      }
      // Depth-first search that stops at the first match.
      for (int i = 0; i < top.getChildcount(); i++) {
          ColumnTreeMergeInfo ctmi = top.getChild(i);
          if (findMergecol(ctmi, colname))
              return true;
      }
      return false;
  }
}
