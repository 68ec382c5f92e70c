package com.callebex.npx.ste;

import java.util.Vector;

/**
 * 有授权属性(Ap)的模型：按当前角色和功能取授权属性值
 */
public interface ApIF {
	/**
	 * 取授权属性值，没有设置返回""
	 */
	public String getApvalue(String apname);

	/**
	 * 本功能可以按角色设置的参数类授权属性
	 */
	public Vector<Apinfo> getParamapinfos();
}
