/*
 * Checked exception whose toString says a value must not be null.
 */
package com.callebex.np.util;

/**
 * 非空校验异常
 */

public class Nullexception extends Exception
{

	@Override
	public String toString()
	{
		return "不能为空not null";
	}
}
