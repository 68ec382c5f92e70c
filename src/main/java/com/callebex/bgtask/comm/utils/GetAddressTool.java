/*
 * Reports the local host's IP address and a MAC address for this machine. The IP comes from
 * InetAddress.getLocalHost. The MAC is found by running the platform's network listing command,
 * chosen by the lower-cased os.name, and scanning its output line by line for a marker. It returns
 * the text after that marker, or null when nothing matches or the command fails.
 */
package com.callebex.bgtask.comm.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * 用于获得本机IP和MAC地址的类
 * 
 */
public class GetAddressTool {
	private final static Logger logger = Logger.getLogger(GetAddressTool.class);
	/**
	 * 获得操作系统名字，全部为小写
	 * 
	 * @return
	 */
	public static String getOSName() {
		// Lower-casing lets getMACAddress match with a plain startsWith("windows").
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * 得到Unix系统中的MAC地址
	 * 
	 * @return
	 */
	public static String getUnixMACAddress() {
		String mac = null;
		BufferedReader bufferedReader = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("ifconfig eth0");// linux下的命令，一般取eth0作为本地主网卡
			// 显示信息中包含有mac地址信息
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			int index = -1;
			while ((line = bufferedReader.readLine()) != null) {
				index = line.toLowerCase().indexOf("hwaddr");// 寻找标示字符串[hwaddr]
				if (index >= 0) {// 找到了
					// Skips the marker plus one separator character and trims the rest; only the
					// first matching line is used.
					mac = line.substring(index + "hwaddr".length() + 1).trim();// 取出mac地址并去除2边空格
					break;
				}
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e1) {
				logger.error(e1);
			}
			bufferedReader = null;
			process = null;
		}

		return mac;
	}

	/**
	 * 取得Windows系统中的MAC地址
	 */
	public static String getWindowsMACAddress() {
		String mac = null;
		BufferedReader bufferedReader = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("ipconfig /all");// windows下的命令，显示信息中包含有mac地址信息
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			int index = -1;
			while ((line = bufferedReader.readLine()) != null) {
				index = line.toLowerCase().indexOf("physical address");// 寻找标示字符串[physical address]
				index = line.toLowerCase().indexOf("物理地址");// 寻找标示字符串[物理地址]
				if (index >= 0) { // 找到了
					// The address is the text after the first colon of the matching line.
					index = line.indexOf(":");// 寻找":"的位置
					if (index >= 0) {
						mac = line.substring(index + 1).trim();// 取出mac地址并去除2边空格
					}
					break;
				}
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e1) {
				logger.error(e1);
			}
			bufferedReader = null;
			process = null;
		}
		return mac;
	}

	/**
	 * 返回本地机器的MAC地址
	 * 
	 * @return
	 */
	public static String getMACAddress() {
		String osName = getOSName();
		System.out.println(osName);
		String mac = "";
		// Any OS name not starting with windows takes the Unix path.
		if (osName.startsWith("windows")) {
			mac = getWindowsMACAddress();
		} else {
			mac = getUnixMACAddress();
		}

		return mac;
	}

	/**
	 * 取得本机IP地址
	 * 
	 * @return
	 */
	public static String getIPAddress() {
		String ip = null;
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
			// Returns null when the local host name cannot be resolved.
			ip = inetAddress.getHostAddress().toString();
		} catch (UnknownHostException e) {
			logger.error(e);
		}
		return ip;
	}

	public static void main(String args[]) {
		System.out.println(getIPAddress());
	}
}
