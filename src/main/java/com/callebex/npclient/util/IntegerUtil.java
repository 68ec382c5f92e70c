/*
 * Turns an arbitrary object into an Integer: Integer instances are returned as they are, any other
 * value's toString text is parsed, and null raises NumberFormatException.
 */
package com.callebex.npclient.util;

/**
 * Integer相关的扩展方法
 *
 */
public class IntegerUtil {

	
	/**
	 * 将对象转为int型，如果是null直抛出异常
	 * @param o
	 * @return
	 */
	public static Integer toInteger(Object o){
		if(o==null){
			throw new NumberFormatException("null");
		}
		if(o instanceof Integer || o.getClass().getSimpleName().equals("int")){
			return (Integer) o;
		}else{
			return Integer.parseInt(o.toString());
		}
    }
	
}
