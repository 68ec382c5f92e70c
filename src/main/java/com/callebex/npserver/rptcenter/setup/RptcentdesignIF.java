package com.callebex.npserver.rptcenter.setup;

/**
 * Implemented by design frames to save a style; type picks the kind of save.
 */
public interface RptcentdesignIF {
	/**
	 * 保存
	 * @param type 保存类型
	 */
	public void saveStyle(String type);
}
