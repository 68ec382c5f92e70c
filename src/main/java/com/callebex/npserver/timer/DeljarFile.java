/*
 * Deletes one fixed jar path on Windows through a JNA binding to the kernel32 DeleteFileA
 * function.
 */
package com.callebex.npserver.timer;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public class DeljarFile {
	public interface Winlib extends StdCallLibrary{
		public int DeleteFileA(String path);
	}
	public static void main(String[] args){
		Winlib lib = Native.load("KERNEL32", Winlib.class);
		String f = "C:\\tomcat66\\webapps\\npserver\\WEB-INF\\lib\\npcommon-6.1.02.jar";
		// Win32 returns zero on failure and nonzero on success.
		int flag = lib.DeleteFileA(f);
		System.out.println("del "+f+" result="+flag);
		
	}
}
