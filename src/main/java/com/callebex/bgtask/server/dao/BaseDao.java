/*
 * Gives subclasses a shared log4j category and a large row-limit constant.
 */
package com.callebex.bgtask.server.dao;

import org.apache.log4j.Category;

public class BaseDao {

	public static Category logger = Category.getInstance(BaseDao.class);
	
	 /**
     * 一个大数
     */
    public static final int MAXInteger = Integer.MAX_VALUE - 1 ;
}
