/*
 * Pairs a source column name with a target column name and carries independent boolean flags for
 * how the pair is handled: sum, concat, distribute, split, and the srcorg and targetorg markers.
 * Every flag starts false and is a plain get/set property.
 */
package com.callebex.np.gui.control;

public class ColumnPair {

	/**
	 * Display names of the four calculation modes: number sum, number distribution, string
	 * concatenation and string splitting.
	 */
	public static final String CALC_SUM = "数字求和", CALC_DISTRIBUTE = "数字分配", CALC_CONCAT = "字符串合并", CALC_SPLIT = "字符串分解";


	protected String srccolname, targetcolname;

	/**
	 * The flags are independent; nothing in this class stops several of them from being true at
	 * once.
	 */
	protected boolean sumcolumn = false, concatcolumn = false, distributecolumn = false, splitcolumn = false, srcorgcolumn = false,
			targetorgcolumn = false;

	/**
	 * All flags keep their false defaults; set them afterwards through the setters.
	 */
	public ColumnPair(String srccolname, String targetcolname) {
		super();
		this.srccolname = srccolname;
		this.targetcolname = targetcolname;
	}

	public String getSrccolname() {
		return srccolname;
	}

	public void setSrccolname(String srccolname) {
		this.srccolname = srccolname;
	}

	public String getTargetcolname() {
		return targetcolname;
	}

	public void setTargetcolname(String targetcolname) {
		this.targetcolname = targetcolname;
	}

	public boolean isSumcolumn() {
		return sumcolumn;
	}

	public void setSumcolumn(boolean sumcolumn) {
		this.sumcolumn = sumcolumn;
	}

	public boolean isSrcorgcolumn() {
		return srcorgcolumn;
	}

	public void setSrcorgcolumn(boolean srcorgcolumn) {
		this.srcorgcolumn = srcorgcolumn;
	}

	public boolean isTargetorgcolumn() {

		return targetorgcolumn;
	}

	public void setTargetorgcolumn(boolean targetorgcolumn) {
		this.targetorgcolumn = targetorgcolumn;
	}

	public boolean isConcatcolumn() {
		return concatcolumn;
	}

	public void setConcatcolumn(boolean concatcolumn) {
		this.concatcolumn = concatcolumn;
	}

	public boolean isDistributecolumn() {
		return distributecolumn;
	}

	public void setDistributecolumn(boolean distributecolumn) {
		this.distributecolumn = distributecolumn;
	}

	public boolean isSplitcolumn() {
		return splitcolumn;
	}

	public void setSplitcolumn(boolean splitcolumn) {
		this.splitcolumn = splitcolumn;
	}
}
