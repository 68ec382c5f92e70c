/*
 * Describes one stored-procedure parameter as a name plus three integers: column type, position
 * index and data type, with public fields and matching accessors.
 */
package com.callebex.bgtask.comm.entity;

public class ProcedureParamEntity {
	
	public String COLUMN_NAME;
	/**
	 * The int fields start at 0 and the name at null until they are set.
	 */
	public int COLUMN_TYPE;
	public int index;
	public int DATA_TYPE;
	
	public String getCOLUMN_NAME() {
		return COLUMN_NAME;
	}
	public void setCOLUMN_NAME(String cOLUMN_NAME) {
		COLUMN_NAME = cOLUMN_NAME;
	}
	public int getCOLUMN_TYPE() {
		return COLUMN_TYPE;
	}
	public void setCOLUMN_TYPE(int cOLUMN_TYPE) {
		COLUMN_TYPE = cOLUMN_TYPE;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getDATA_TYPE() {
		return DATA_TYPE;
	}
	public void setDATA_TYPE(int dATA_TYPE) {
		DATA_TYPE = dATA_TYPE;
	}
}
