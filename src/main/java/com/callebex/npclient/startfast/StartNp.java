/*
 * Launches the client. It shows the splash, builds the class-path loader, and loads a parameter
 * class and a starter class by name through that loader. It copies settings read from npcofig.txt
 * into the parameter object's public fields by reflection. Then it invokes the starter's start
 * method, after the splash has been shown for about one second. The splash is stopped in a finally
 * block whether start returns or fails.
 */
package com.callebex.npclient.startfast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 该类为实际的最后启动类，刻意摆脱依赖。
 * 
 */
public class StartNp {
	private static final long serialVersionUID = 1L;
	private static String loginwintitle;
	private static String mainwintitle;
	/**
	 * These flags default to false, and setwintitle only ever sets them to true. The titles stay
	 * null when the config does not name them.
	 */
	private static boolean useopcodelogin =false;
	private static boolean usedynamicPassword=false;
	private static boolean useldaplogin=false;
	
	/**
	 * 根目录名
	 */
	private static String rootname="NP";

	public static void main(String[] args) {
		WindowSplash.prepareSplash(null);
		WindowSplash.startSplash();
		long now = System.currentTimeMillis();
		ClassLoader classloader = ClassLoaderHelper.getClassLoader();
		try {
			// Code that looks up classes through the thread context loader then sees the same jars
			// as the classes loaded below.
			Thread.currentThread().setContextClassLoader(classloader);
			
			Class paramClass = classloader.loadClass("com.callebex.np.util.DefaultNPParam");
			Class starterClass = classloader.loadClass("com.callebex.npclient.StartnpclientForSplash");
			
			// Each class needs an accessible no-argument constructor; if it has none, newInstance
			// throws and the error is only printed.
			Object param = paramClass.newInstance();
			Object npstarter = starterClass.newInstance();
			
			try {
				// This must run before the fields below are assigned, because they copy the static
				// values that setwintitle fills in.
				setwintitle();
				
				// getField finds only public fields. If any named field is absent, the splash is
				// closed and the process exits with status 0.
				Field field = paramClass.getField("classloader");
				field.set(param, classloader);
				
				field = paramClass.getField("loginwintitle");
				field.set(param, loginwintitle);
				
				field = paramClass.getField("mainwintitle");
				field.set(param, mainwintitle);
				
				field = paramClass.getField("startwithsplash");
				field.set(param, true);

				field = paramClass.getField("useopcodelogin");
				field.set(param, useopcodelogin);
				
				field = paramClass.getField("usedynamicPassword");
				field.set(param, usedynamicPassword);
				
				field = paramClass.getField("useldaplogin");
				field.set(param, useldaplogin);
				
				field = paramClass.getField("rootname");
				field.set(param, rootname);
				
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				WindowSplash.stopSplash();
				System.exit(0);
			}
			
			// A null parameter-type array selects the no-argument overload.
			Method start = starterClass.getMethod("start", null);
			long usedtime = System.currentTimeMillis() - now;

			// Example: if setup took 300 ms, the thread sleeps 700 ms; at 1000 ms or more, it does
			// not sleep.
			int sleeptime = (int) (1000 - usedtime);
			if (sleeptime > 0) {
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
				}
			}
			// start runs on the main thread, so the finally block below closes the splash only
			// after it returns or throws.
			start.invoke(npstarter);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}finally{
			WindowSplash.stopSplash();
		}
	}
	
	/**
	 * Scans npcofig.txt line by line. A line starting with a known tag makes the next line that
	 * tag's value. Example: a line "<useldaplogin>" followed by "true" sets that flag, while any
	 * other value leaves it unchanged. Because the value line is consumed by the extra readLine,
	 * it is never tested as a tag itself.
	 */
	public static void setwintitle(){
		BufferedReader bufferedreader = null;
		InputStream input = null;
		try {
			// The relative name resolves inside this class's own package through StartNp's loader,
			// not the new one. A missing resource leaves every default in place.
			input = StartNp.class.getResourceAsStream("npcofig.txt");
			if(input!=null){
				bufferedreader = new BufferedReader(new InputStreamReader(input));
				String s = "";
				while(s!=null){
					s = bufferedreader.readLine();
					if (s != null && s.startsWith("<loginwintitle>")) {
						StartNp.loginwintitle = bufferedreader.readLine();
					}else if(s != null && s.startsWith("<mainwintitle>")){
						StartNp.mainwintitle = bufferedreader.readLine();
					}else if(s != null && s.startsWith("<useopcodelogin>")){
						String flag = bufferedreader.readLine();
						if(flag!=null && flag.equals("true"))
							StartNp.useopcodelogin = true;
					}else if(s != null && s.startsWith("<usedynamicPassword>")){
						String flag = bufferedreader.readLine();
						if(flag!=null && flag.equals("true"))
							StartNp.usedynamicPassword = true;
					}else if(s != null && s.startsWith("<useldaplogin>")){
						String flag = bufferedreader.readLine();
						if(flag!=null && flag.equals("true"))
							StartNp.useldaplogin = true;
					}else if(s != null && s.startsWith("<rootname>")){
						StartNp.rootname = bufferedreader.readLine();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(input!=null){
				try {
					input.close();
					input = null;
				} catch (IOException e) {}
			}
			if(bufferedreader!=null){
				try {
					bufferedreader.close();
					bufferedreader = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
