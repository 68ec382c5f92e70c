/*
 * Loads classes from every .jar file found directly in one directory and keeps an index of what
 * those jars contain. Construction lists the directory, records each jar, and opens it once to
 * collect its class names plus a wrapper holding class name, jar name and jar modification time.
 * It then builds a URLClassLoader over all the jars, with the thread's context loader as parent.
 * loadClass delegates to that loader; close shuts the loader, while release also clears the
 * indexes and sets the fields to null, after which the instance cannot be used again.
 */
package com.callebex.bgtask.comm.utils;

import com.callebex.bgtask.server.service.Service;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * 1、加载指定目录下的jar包 2、卸载已加载的jar包 3、获得jar包中的类信息[classname,
 * jarName, lastmodified]
 * 
 * 
 * #注意# 类名是要带包名的，例如System类 class (className = [java.lang.System])
 * 
 * */
public class JARClassLoader {
	private static final Logger logger = Logger.getLogger(JARClassLoader.class);
	// 类加载器对象
	private URLClassLoader classLoader = null;
	// 制定的主目录
	private File dir = null;
	// 制定主目路下jar的数组
	private Vector<File> jarFiles = new Vector<File>();

	public JARClassLoader(File _dir) {
		this.dir = _dir;
		initClassLoader();
	}

	public JARClassLoader(String relatFilePuth) {
		// The relative path is resolved under the application's classes directory.
		this(new File(CurrentappHelper.getClassesdir(), relatFilePuth));
	}

	/**
	 * 
	 * @return jarFiles
	 */
	public Vector<File> getJarfiles() {
		return jarFiles;
	}

	/**
	 * 指定jar包下所有的类名
	 */
	private Vector<String> allClassNames = new Vector<String>();
    /**
     * Holds one entry per class file in every scanned jar, in scan order, alongside allClassNames.
     */
    private Vector<ClassWraper> classWrapers = new Vector<ClassWraper>();
	/**
	 * 加载指定的class
	 * 
	 * @param classname
	 * @return
	 * @throws Exception
	 */
	public Class loadClass(String classname) throws Exception {
		// URLClassLoader asks its parent first by default, so a class also visible to the context
		// loader is taken from there rather than from the jars.
		Class aClass = classLoader.loadClass(classname);
		return aClass;
	}

	private Vector<JarFile> openJarFiles = new Vector<JarFile>();

	/**
	 * 初始化类加载器对象
	 */
	private void initClassLoader() {
		// With no directory, nothing is scanned and no loader is built.
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a readable directory; the loop then adds
		// nothing and the loader gets an empty classpath.
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			// Only the .jar suffix is checked, case-sensitively, and subdirectories are not
			// searched.
			if (f.getName().endsWith(".jar") == false) {
				continue;
			}
			jarFiles.add(f);
		}

		ArrayList<URL> urls = new ArrayList<URL>();
		Enumeration<File> enumeration = jarFiles.elements();
		while (enumeration.hasMoreElements()) {
			File url = enumeration.nextElement();
			try {
				// A jar whose URL cannot be formed is left off the classpath but is still scanned
				// into the index.
				urls.add(new URL("file:" + url.getAbsolutePath()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			scanJarClasses(url, allClassNames);
		}
		URL[] cpArray = new URL[urls.size()];
		urls.toArray(cpArray);
		// Making the context class loader the parent lets the loaded classes see the application's
		// own types.
		classLoader = new URLClassLoader(urls.toArray(cpArray), Thread.currentThread().getContextClassLoader());
	}

	public void close() throws Exception {
		release(classLoader);
	}

	/**
	 * 关闭流 清空引用
	 * 
	 * @throws Exception
	 */
	public void release() throws Exception {
		release(classLoader);
		// An error closing one jar is printed and does not stop the rest from being closed.
		for (JarFile f : openJarFiles) {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			f = null;
		}
		openJarFiles.clear();
		openJarFiles = null;
		classWrapers.clear();
		allClassNames = null;
		classLoader = null;
		dir = null;

		jarFiles.clear();
		jarFiles = null;
	}

	public void release(URLClassLoader urlClassLoader) throws Exception {
		// URLClassLoader.close() closes the jar files it opened.
		urlClassLoader.close();
	}

	/**
	 * 把指定jar包下的所有类信息，存在集合中
	 * 
	 * @param file
	 * @param allClass
	 */
	private void scanJarClasses(File file, Vector<String> allClass) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(file);
			openJarFiles.add(jarFile);
			Enumeration<JarEntry> enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry jarEntrie = enumeration.nextElement();
				String jarentryname = jarEntrie.getName();
				if (jarentryname.endsWith(".class") == false) {
					continue;
				}
				// Converts an entry path to a binary class name, e.g. com/a/Foo.class becomes
				// com.a.Foo; nested classes keep their $ form.
				String classname = jarentryname.substring(0, jarentryname.length() - ".class".length()).replace("/", ".");
				allClass.add(classname);
				ClassWraper classWraper = new ClassWraper();
				classWraper.setClassname(classname);
				classWraper.setJarName(file.getName());
				// The timestamp belongs to the jar file, so every class from one jar shares it.
				classWraper.setLastmodified(file.lastModified());
				classWrapers.add(classWraper);
			}
			if (jarFile != null) {
				jarFile.close();
				jarFile = null;
			}
		} catch (IOException e) {
			logger.error("error", e);
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public Vector<String> getAllClassNames() {
		return allClassNames;
	}

	public Vector<ClassWraper> getAllClassWrapers() {
		return classWrapers;
	}
	
	/**
	 * Plain holder for one indexed class; as an inner class, each instance is tied to the loader
	 * object that created it.
	 */
	public class ClassWraper {
		protected String classname;
		protected long lastmodified;
		protected String jarName;
		public String getClassname() {
			return classname;
		}
		public void setClassname(String classname) {
			this.classname = classname;
		}
		public long getLastmodified() {
			return lastmodified;
		}
		public void setLastmodified(long lastmodified) {
			this.lastmodified = lastmodified;
		}
		public String getJarName() {
			return jarName;
		}
		public void setJarName(String jarName) {
			this.jarName = jarName;
		}
		
	}

	public static void main(String[] args) throws Exception {
		// Manual check: loads each indexed class, casts it to Service and prints its type and
		// description.
		JARClassLoader jarClassLoader = new JARClassLoader("timer1");
		{
			Vector<String> allClassNames = jarClassLoader.getAllClassNames();
			for (String allClassName : allClassNames) {
				System.out.println(allClassName);
				Class aclass = jarClassLoader.loadClass(allClassName);
				Service aServer = (Service) aclass.newInstance();
				System.out.println(aServer.getServiceType());
				System.out.println(aServer.getDescription());
			}
		}
		new JARClassLoader("timer1");
		Class aclass = jarClassLoader.loadClass(jarClassLoader.getAllClassNames().get(0));
		Service aServer = (Service) aclass.newInstance();
		{
			jarClassLoader.release();
			System.out.println(aServer.getDescription());
		}

		TimeUnit.SECONDS.sleep(30l);
	}
}
