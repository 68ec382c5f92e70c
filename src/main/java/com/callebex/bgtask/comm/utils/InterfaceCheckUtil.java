/*
 * Answers by reflection whether a class implements an interface, comparing interfaces by fully
 * qualified name. The check walks the class's direct interfaces, then their super-interfaces
 * recursively, then repeats the whole search on each superclass up the chain. The Class-typed
 * overload takes the interface's name and hands deeper levels to the String version. Wrappers test
 * for Runnable and for the Service type, one of them loading the class by name first.
 * httpRequestTest fetches a web page and copies it both to standard output and to a local file.
 */
package com.callebex.bgtask.comm.utils;

import com.callebex.bgtask.server.service.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Category;

public class InterfaceCheckUtil {
	private static int counter = 0;
	Category logger =  Category.getInstance(InterfaceCheckUtil.class);
	 
	/**
	 * 功能：如果c是szInterface接口的实现，返回true
	 * 注意c不能是szInterface本身，而要是其实现
	 * @param c
	 * @param szInterface
	 * @return
	 */
	public static boolean isInterface(Class c, String szInterface) {
	    try {
	    	Class[] face = c.getInterfaces();
	    	for (int i = 0, j = face.length; i < j; i++) {
	    		boolean f = false;
	    	}
	    	
	    	for (int i = 0, j = face.length; i < j; i++) {
	    		// A direct match returns at once; otherwise each super-interface is compared and
	    		// then searched recursively, so deep interface hierarchies are covered.
	    		if (face[i].getName().equals(szInterface)) {
	    			return true;
	    		} else {
	    			Class[] face1 = face[i].getInterfaces();
	    			for (int x = 0; x < face1.length; x++) {
	    				if (face1[x].getName().equals(szInterface)){
	    					return true;
	    				}
	    				else if (isInterface(face1[x], szInterface)) {
	    					return true;
	    				}
	    			}
	    		}
	    	}
	    	// Interfaces gained through a superclass are found by recursing up the chain, which
	    	// ends at a class whose superclass is null.
	    	if (null != c.getSuperclass()) {
	    		return isInterface(c.getSuperclass(), szInterface);
	    	}
	    	return false;
	    }catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	 }
	/**
	 * 功能：如果c是szInterface接口的实现，返回true
	 * 注意c不能是szInterface本身，而要是其实现
	 * @param c
	 * @param szInterface
	 * @return
	 */
	public static boolean isInterface(Class c, Class szInterface) {
		try {
			String name = szInterface.getName();
			Class[] face = c.getInterfaces();
			for (int i = 0, j = face.length; i < j; i++) {
				boolean f = false;
			}
	    	
			for (int i = 0, j = face.length; i < j; i++) {
				if (face[i].getName().equals(name)) {
					return true;
				} else {
					Class[] face1 = face[i].getInterfaces();
					for (int x = 0; x < face1.length; x++) {
						if (face1[x].getName().equals(name)){
							return true;
						}
						else if (isInterface(face1[x], name)) {
							return true;
						}
					}
				}
			}
			if (null != c.getSuperclass()) {
				return isInterface(c.getSuperclass(), name);
			}
			return false;
		}catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	}
	
	public static boolean isImpRunnable(Class c) {
		return isInterface(c, "java.lang.Runnable");
	}
	public static boolean isImpService(Class c) {
		return isInterface(c, Service.class);
	}
	
	public static boolean isImpService(String classname) {
		Class c = null;
		try {
			// A name that cannot be loaded yields false instead of an exception; Class.forName
			// also initializes the class it loads.
			c = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return isInterface(c, Service.class);
	}
	static long bufferSize = 1024 * 1024;
	public static void httpRequestTest() {
		String port[] = "baidu taobao hao123".split(" ");
		String siteName = port[2];
		try {
			String url = "http://www."+siteName+".com"; 

			URL reqURL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) reqURL.openConnection();

			urlConnection.connect(); // -- connection made, now get the data

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			// now read the file
			System.out.println(" ============================= ");
			System.out.println(" Contents of get request ");
			System.out.println(" ============================= ");
			File file = new File("C:\\Users\\Administrator\\Desktop\\"+siteName+".html");
			FileOutputStream outputStream = new FileOutputStream(file);
			PrintWriter writer = new PrintWriter(outputStream);
			// Each line read is printed, kept in the builder and written to a file named after the
			// site.
			while ((line = rd.readLine()) != null) {
				System.out.println(line);
				sb.append(line);
				writer.println(line);
			}
			writer.flush();
			writer.close();
			// close the connection
			urlConnection.disconnect();
			rd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
