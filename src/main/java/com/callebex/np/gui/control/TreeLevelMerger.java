/*
 * Builds a forest of ColumnTreeMergeInfo nodes from title paths and answers whether a column name
 * falls under any of those trees. insertColumnmerge finds or creates the root whose title equals
 * the first element of the path. It then walks the remaining elements, reusing or adding children,
 * and finally asks the root to recompute its start and end columns. isMergecol asks each root in
 * turn, and levelCount is only stored and read here.
 */
package com.callebex.np.gui.control;

import java.util.Vector;

public class TreeLevelMerger {
	/**
	 * Holds root nodes only; deeper nodes hang off each root through addChild.
	 */
	Vector<ColumnTreeMergeInfo> mergeInfos = new Vector<ColumnTreeMergeInfo>();

	/*
	 * 树最大的层次值
	 * 
	 * */
	int levelCount=1;
	public TreeLevelMerger() {
		super();
	}
	
	public  void addMergerinfo(ColumnTreeMergeInfo minfo){
		mergeInfos.add(minfo);
	}
	public Vector<ColumnTreeMergeInfo> getMergeinfos() {
		return mergeInfos;
	}
	
	public  void removeMerginfos(ColumnTreeMergeInfo columnmergeinfo){
		mergeInfos.remove(columnmergeinfo);
	}
	
	public int getLevelcount() {
		return levelCount;
	}

	public void setLevelcount(int levelcount) {
		this.levelCount = levelcount;
	}

	public void clear(){
		mergeInfos.clear();
	}
	
	/**
	 * Each element of v is one level of the path. For example, ["A","B"] and then ["A","C"] leave
	 * one root A with children B and C. The root and any existing nodes keep their original column
	 * names, and only newly created nodes take the new start and end names. A null or empty path
	 * is ignored.
	 */
	public void insertColumnmerge(Vector<String> v,String startmergecolname,String endmergecolname){
		if(v==null)return;
		if(v.size()==0)return;
		String rootstr = v.get(0);
		ColumnTreeMergeInfo rootmergeinfo = null;
		for (ColumnTreeMergeInfo minfo : mergeInfos) {
			// The first root with an equal title is reused, so this method never adds a second
			// root with the same title.
			if(minfo.getTitle().equals(rootstr)){
				rootmergeinfo = minfo;
				break;
			}
		}
		if(rootmergeinfo==null){
			rootmergeinfo = new ColumnTreeMergeInfo(rootstr,startmergecolname,endmergecolname);
			mergeInfos.add(rootmergeinfo);
		}
		ColumnTreeMergeInfo root = rootmergeinfo;
			
		
		ColumnTreeMergeInfo parent = rootmergeinfo;
		for(int i=1;i<v.size();i++){
			String s = v.get(i);
			//从已经存在的树查找是否已有该节点
			ColumnTreeMergeInfo existnode = parent.getChild(s);
			if(existnode==null){
				//不存在
				existnode = new ColumnTreeMergeInfo(s,startmergecolname,endmergecolname);
				existnode.setParent(parent);
				parent.addChild(existnode);
			}
			parent= existnode;
			
		}
		// The recompute runs on the root after every insert, so the spans along the whole tree
		// include the newly added leaf.
		root.calcStartendcol();
	}
	
	/**
	 * Returns true as soon as any root reports the column, and false when there are no roots.
	 */
	public boolean isMergecol(String colname){
		for (ColumnTreeMergeInfo colmerginfo : mergeInfos) {
			if(colmerginfo.isMergecol(colname)){
				return true;
			}
		}
		return false;
	}
}
