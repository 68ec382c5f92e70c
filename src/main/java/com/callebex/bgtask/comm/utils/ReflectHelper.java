/*
 * Reads a field's value by reflection: only fields declared on the object's own class are found,
 * private ones are made accessible, and the value is returned with an unchecked cast to the
 * caller's type.
 */
package com.callebex.bgtask.comm.utils;

import java.lang.reflect.Field;

public class ReflectHelper {
	
	int count=1;
	 public static void main(String[] args) throws Exception {
		 ReflectHelper reflectHelper = new ReflectHelper();
		 reflectHelper.count=2;
		 reflectHelper. getFieldObj("count", reflectHelper);
	 }
	 
	 public static <T> T getFieldObj(String fieldName, Object obj) throws Exception{
		 Field field=null;
		 try {
			 field = obj.getClass().getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			throw new Exception("未找到成员变量：\""+fieldName+"\"请检查成名变量名称是否正确!!!!\r\n"+e);
		}
		 
		if(!field.isAccessible())
			field.setAccessible(true);
		return (T)field.get(obj);
		
	 }

}
