/*
 * Keeps a process-wide list of AfterLoginIF callbacks and calls each one with the user's run info
 * in fireAfterLogin. The first getInstance call builds the singleton, and its constructor loads
 * plugins from lib/afterlogin.jar under the working directory. It wraps
 * DefaultNPParam.lanucherclassloader in a URLClassLoader over that jar and stores the new loader
 * back into the same field. It then reads class names line by line from com/callebex/config.txt
 * inside the jar, and instantiates and registers each one. Callbacks added through addAfterLogin
 * join the same list.
 */
package com.callebex.npclient.system;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.util.DefaultNPParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

public class AfterLoginFaced {
	Category logger = Category.getInstance(AfterLoginFaced.class);
	/**
	 * Static, so every instance shares this list, holding both plugin callbacks and ones added
	 * directly. Each single add on a Vector is synchronized.
	 */
	private static Vector<AfterLoginIF> afterLoginList = new Vector<AfterLoginIF>();
    private static AfterLoginFaced instance = null;

	private AfterLoginFaced() {
		loadPlugins();
	}

	private void loadPlugins() {
		File libDir =new File("lib/afterlogin.jar");
		
        // Without the jar, no loader is created and no plugin is registered.
        if(!libDir.exists()){
            return ;
        }
       
        //建类加载器
        List<URL> ul = new ArrayList<URL>();
        try {
            // If the URL cannot be built, the list stays empty, but the new loader is still
            // installed over its parent.
            ul.add(libDir.toURL());
        } catch (MalformedURLException e) {
            logger.error("error",e);
        }
        // The previous loader becomes the parent, so each construction adds one delegating layer.
        // The classes named in config.txt are loaded through this loader.
        DefaultNPParam.lanucherclassloader =new URLClassLoader(
                               ul.toArray(new URL[0]),
                                               DefaultNPParam. lanucherclassloader);
        
		BufferedReader in = null;
        try {

            in = JarResourceReader.openReader(libDir,"com/callebex/config.txt");
         
            String line = "";
            // The loop ends when readLine returns null. Each other line, blank ones included, is
            // trimmed and handed to loadPlugin.
            while (line != null) {
                line = in.readLine();
                
                if (line == null) {
                    continue;
                }
                line = line.trim();
                loadPlugin(line);
                
            }
        } catch (Exception e) {
        	logger.error("error",e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
            }
        }
	}

	/**
	 * Needs a no-argument constructor. A class that does not implement AfterLoginIF throws
	 * ClassCastException, which is not caught here and stops the remaining lines through the catch
	 * in loadPlugins.
	 */
	private void loadPlugin(String classname) {
		try{    
            Class<?> cls = DefaultNPParam.lanucherclassloader.loadClass(classname);
            Object o = cls.newInstance();
            addAfterLogin((AfterLoginIF)o);
        } catch (ClassNotFoundException e) {
        	logger.error("error",e);
        } catch (InstantiationException e) {
        	logger.error("error",e);
        } catch (IllegalAccessException e) {
        	logger.error("error",e);
        }
	}

	public static AfterLoginFaced getInstance() {
		if(instance==null){
			instance =new AfterLoginFaced();
		}
        return instance;
    }
	
    public void addAfterLogin(AfterLoginIF afterLoginIf){
    	afterLoginList.add(afterLoginIf);
    }
    
    /**
     * Callbacks run in list order on the caller's thread. An exception from one stops the ones
     * after it.
     */
    public void fireAfterLogin(Userruninfo user){
    	for (AfterLoginIF    alif : afterLoginList) {
    		alif.afterlogin(user);
		}
    	
    }
}
