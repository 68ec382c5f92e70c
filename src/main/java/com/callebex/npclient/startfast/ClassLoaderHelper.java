/*
 * Builds one class loader per process whose entries come from the CP lines of bin/setpath.cmd,
 * with the system class loader as its parent. getClassLoader creates it lazily under a class-level
 * lock. createClassLoader gets path strings from getClassPath and passes each to addfile, which
 * turns it into a file URL and skips duplicates.
 */
package com.callebex.npclient.startfast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * 快速启动时负责加载需要的类，此类不能依赖其他类
 * 
 */
public class ClassLoaderHelper {

    /**
     * Null until the first getClassLoader call, which then caches the built loader here for every
     * later call.
     */
    public static ClassLoader loader = null;

    private ClassLoaderHelper() {
    }

    public static ClassLoader getClassLoader() {
        if (loader == null) {
            synchronized (ClassLoaderHelper.class) {
                // This second check inside the lock makes a thread that waited on the lock reuse
                // the loader the first thread built, not build another.
                if (loader == null)
                    loader = createClassLoader();
            }
        }
        return loader;
    }

    private static ClassLoader createClassLoader() {
        List<URL> urllist = new ArrayList<URL>();
        // 类路径取自 bin/setpath.cmd 中的 CP 配置
        List<String> list = getClassPath();
        for (String s : list) {
            addfile(new File(s), urllist);
        }
       
        ClassLoader systemclassLoader = ClassLoader.getSystemClassLoader();
        // With the system loader as parent, a class the application class path already provides is
        // loaded from there first, before the listed jars are searched.
        return new URLClassLoader(urllist.toArray(new URL[0]), systemclassLoader);
    }

    private static void addfile(File file, List<URL> list) {
        URL u = null;
        try {
            u = file.toURL();
            // Duplicate entries collapse to one URL, and an entry that cannot form a URL is
            // silently skipped.
            if (list.contains(u) == false) {
                list.add(u);
            }
        } catch (MalformedURLException e) {
        }
    }
    
    private static List<String> getClassPath(){
    	
    	// This relative path resolves against the working directory (user.dir), so the launcher
    	// must be started from the install root.
    	File f = new File("bin/setpath.cmd");
    	BufferedReader br = null;
    	List<String> filePath = new ArrayList<String>();
    	try {
			br = new BufferedReader(new FileReader(f));
			String s = "";
			while(s!=null){
				s = br.readLine();
				if (s!=null && s.contains("CP=")){
					// Example: "set CP=lib/a.jar;%CP%" becomes "set CP=lib/a.jar", then
					// "lib/a.jar". Removing every remaining semicolon makes each matching line
					// yield exactly one path string.
					String tmp = s.replace(";%CP%", "");
					tmp = tmp.replace("set CP=", "");
					tmp = tmp.replace(";", "");
					filePath.add(tmp);
				}
			}
		} catch (FileNotFoundException e) {
			// If the file is missing, the list comes back empty and the loader holds no URLs of
			// its own.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if (br != null){
				try {
					br.close();
					br = null;
				} catch (IOException e) {
				}	
			}
		}
    	return filePath;
    }
}
