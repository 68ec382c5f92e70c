/*
 * Copies values between an object's own declared fields and one DBTableModel row, matching field
 * names to column names and calling accessors named after each field. objectField2Dbmodel calls
 * getX and stores String or Integer results as text; dbmodel2ObjectField reads the row's text and
 * calls setX(String), falling back to setX(int). A failure is printed for that field and the loop
 * moves on.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBTableModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.Category;

public class Object2Dbmodel
{
	
	static Category logger = Category.getInstance(Object2Dbmodel.class);
	 /**
	  * 注： 按字段名拼 getter 方法名（驼峰式命名），只处理本类声明的字段，不支持继承属性
	  * @param src
	  * @param dbmodel
	  * @param row
	  */
	public static void objectField2Dbmodel( Object src, DBTableModel dbmodel,int row )
	{
		  
		  // Private fields are included; inherited ones are not.
		  Field[] fis = src.getClass().getDeclaredFields();
		 
		   
		  for ( int i = 0; i < fis.length; i++) {
			    String fieldname = fis[i].getName();
			    int colindex  = dbmodel.getColumnindex(fieldname) ;
			    
			    // Fields without a matching column are skipped.
			    if( colindex <0) continue;
			    //拼get方法
			    
			    StringBuffer getstr = new StringBuffer();
	            // 拼出“get+属性名”
	            getstr.append("get");
	            // 取得第一个字母并转化为大写
	            getstr.append(fieldname.substring(0, 1).toUpperCase());
	            // 得到除第一个字母之外的剩余部分
	            getstr.append(fieldname.substring(1));
	            
	            // Field "price" gives "getPrice"; getMethod finds only public getters.
	            String getter = getstr.toString();
	            
	            Object val = null;
	            try {
	                // 获取无参方法名为getter的方法
	                Method method = src.getClass().getMethod(getter, new Class[] {});
	                // 调用src对象的getter方法，返回属性值
	                val = method.invoke(src, new Object[] {});

		            // Other types and null are not written, leaving the cell as it was.
		            if( val instanceof String)
		            {
		            	String s = (String)val;
		                dbmodel.getRecordThunk( row).setdbValueAt(colindex,s );
		            }else if( val instanceof Integer)
		            {
		                // An Integer 42 is stored as "42".
		                dbmodel.getRecordThunk( row).setdbValueAt(colindex,String.valueOf( val) );
		            }

	            } catch (Exception e) {
	                e.printStackTrace();
	            } 
	            
		      
		  }// end of for
		 
	}
	
	
	
	
	 /**
	  * 
	  * 注： 按字段名拼 setter 方法名（驼峰式命名），只处理本类声明的字段，不支持继承属性；
	  * 先找 String 参数的 setter，找不到再找 int 参数的
	  *  
	  * @param dbmodel
	  * @param row
	  * @param target
	  */
	 public static void dbmodel2ObjectField( DBTableModel dbmodel,int row,Object target )
	 {
		  Field[] fis = target.getClass().getDeclaredFields();
			 
		   
		  for ( int i = 0; i < fis.length; i++) {
			    String fieldname = fis[i].getName();
			    int colindex  = dbmodel.getColumnindex(fieldname) ;
			    
			    if( colindex <0) continue;
			    //拼set方法
			    
			    String val = dbmodel.getItemValue(row, fieldname) ;
			    
			    StringBuffer strb = new StringBuffer();
			    // 拼出“set+属性名”
			     strb.append("set");
			    // 取得第一个字母并转化为大写
			     strb.append(fieldname.substring(0, 1).toUpperCase());
			    // 得到除第一个字母之外的剩余部分
			     strb.append(fieldname.substring(1));
	            
	            String setter = strb.toString();
 
	            try 
	            {  // 获取String参数的setter方法
	                // Only a missing String setter leads to the int fallback; any other failure is
	                // printed.
	                Method method = target.getClass().getMethod(setter, new Class[] {String.class});
	                // 调用target对象的setter方法
	                Object vala = method.invoke(target, new Object[] {val});
	                 
	            }catch(java.lang.NoSuchMethodException e)
	            {
    	            try 
    	            {  
	            	    // 获取int参数的setter方法
	                    Method meth2 = target.getClass().getMethod(setter, new Class[] {int.class});
	                    // 调用target对象的setter方法
	                    meth2.invoke(target, new Object[] {Integer.parseInt(val) });
	                }catch(Exception e22)
	                {
	                    e22.printStackTrace();
	                } 
	            }
	            catch(Exception e0)
	            {
	            	e0.printStackTrace();
	            }

      
	       }
	     
	 }
}
