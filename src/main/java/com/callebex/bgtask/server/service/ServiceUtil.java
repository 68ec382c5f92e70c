/*
 * Inspects task classes loaded from the task jar. getServiceParameters creates a task object
 * through a new JARClassLoader and collects its declared external parameters. For each one it
 * reads the matching field's current value and type code, then releases the loader. The
 * isInterface overloads walk a class's interfaces, their superinterfaces and its superclasses to
 * test for a named interface.
 */
package com.callebex.bgtask.server.service;

import com.callebex.bgtask.comm.entity.ExternalParamsInfo;
import com.callebex.bgtask.comm.entity.ServiceParameter;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.bgtask.comm.utils.JARClassLoader;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ServiceUtil
{
	static private final Logger log = Logger.getLogger(ServiceUtil.class);
	public static String taskServiceFileName = "timer";
	
	/**
	 * Each call builds a new loader over taskServiceFileName rather than sharing one; callers
	 * release it, as getServiceParameters does.
	 */
	static synchronized public JARClassLoader getDefaultClassLoader()
	{
		return ServiceUtil.newClassLoader();
	}
	
	static synchronized public JARClassLoader newClassLoader()
	{
		return new JARClassLoader(ServiceUtil.taskServiceFileName);
		
	}
	
	

	public static Vector<ServiceParameter> getServiceParameters(String serviceid,String classname) throws Exception
	{
		Vector<ServiceParameter> v = new Vector<ServiceParameter>();
		
		JARClassLoader cl = getDefaultClassLoader();
		
		Service s = null;
		try {
			// The class needs an accessible no-argument constructor; a load or instantiation
			// failure propagates after the finally block releases the loader.
			Class c = cl.loadClass(classname);
			s = (Service) c.newInstance();
			Vector ps = new Vector();
			s.addExternalParams(ps);
			for(ExternalParamsInfo p : (Vector<ExternalParamsInfo>)ps)
			{
				String paramname = p.getParamname();
								
				// Each parameter name must match a field declared on the class itself;
				// getDeclaredField does not search superclasses, so a missing field throws and
				// ends the call.
				Field f = c.getDeclaredField(paramname);
				f.setAccessible(true);
				Object valObj =  f.get(s);
				
				String inputtype = null;
				String value = null;
				String typeTemp = f.getType().toString();
				 // A null field leaves value null; Date values go through DateHelper, and anything
				 // else uses toString.
				 if(valObj!= null )
				 {
					 if(typeTemp.equals("class java.util.Date"))
					 value = DateHelper.getDateString((Date)f.get(s));
					 else
					 value = f.get(s).toString();
				 }
				// Primitive types print as "int" and classes as "class ...". The codes are int 1,
				// String 2, Date 3 and double 4; other types, such as Integer or long, leave
				// inputtype null.
				if(typeTemp.equals("int"))
				{
					inputtype = "1";
				}else if(typeTemp.equals("class java.lang.String"))
				{
					inputtype = "2";
				}else if(typeTemp.equals("class java.util.Date"))
				{
					inputtype = "3";
				}
				else if(typeTemp.equals("double"))
				{
					inputtype = "4";
				}
				
				ServiceParameter p1 = new ServiceParameter(serviceid,paramname,value,inputtype,p.getDescrib(),p.isNotNull());
				v.add(p1);
			}

		}finally
		{
			cl.release();
		}

		return v;
	}
	/**
	 * Checks direct interfaces, then each one's superinterfaces by name, then repeats on the
	 * superclass. For example, if A extends B and B implements Service, the call gives true for A.
	 * A class with no superclass ends the search with false.
	 */
	public static boolean isInterface(Class c,Class szInterface)
	{
		try {
			String name = szInterface.getName();
			Class[] face = c.getInterfaces();
			for (int i = 0, j = face.length; i < j; i++) 
			{
				if (face[i].getName().equals(name))
					return true;
				else
				{
					Class[] face1 = face[i].getInterfaces();
					for (int x = 0; x < face1.length; x++) 
					{
					if (face1[x].getName().equals(name))
					{
						return true;
					}
					else if(isInterface(face1[x],name))
					{
						return true;
					}
					
					}
				}
			}
			if(null != c.getSuperclass())
			{
				return isInterface(c.getSuperclass(),name);
			}
			else
			{
					return false;
			}
		} 
		catch (Exception e)
		{
				e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same search by interface name, also used for the nested recursion; any exception is printed
	 * and the result is false.
	 */
	public static boolean isInterface(Class c,String szInterface)
	{
		try {
			Class[] face = c.getInterfaces();
			for (int i = 0, j = face.length; i < j; i++) 
			{
				if (face[i].getName().equals(szInterface))
					return true;
				else
				{
					Class[] face1 = face[i].getInterfaces();
					for (int x = 0; x < face1.length; x++) 
					{
					if (face1[x].getName().equals(szInterface))
					{
						return true;
					}
					else if(isInterface(face1[x],szInterface))
					{
						return true;
					}
					
					}
				}
			}
			if(null != c.getSuperclass())
			{
				return isInterface(c.getSuperclass(),szInterface);
			}
			else
			{
					return false;
			}
		} 
		catch (Exception e)
		{
				e.printStackTrace();
		}
		return false;
	}
}
