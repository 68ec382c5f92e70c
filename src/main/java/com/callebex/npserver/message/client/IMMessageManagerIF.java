package com.callebex.npserver.message.client;

import java.io.File;

/**
 * Controls client-side message fetching: the fetch thread, the user, display, who is online,
 * re-downloads and local storage.
 */
public interface IMMessageManagerIF {
	/**
	 * 开始获取消息
	 */
	public void startThread() ;
	
	/**
	 * 停止获取消息
	 */
	public void stopThread() ;
	
	/**
	 * 设置用户id。
	 * @param userid
	 */
	public void setUserid(String userid) ;
	
	/**
	 * 显示消息。
	 */
	public void showMessage() ;
	
	/**
	 * 查询在线客户端
	 */
	public void fetchWhoonline() ;
	
	/**
	 * 添加一个需要重新下载的消息
	 * @param msgid
	 */
	public void addRedownloadid(String msgid) ;
	
	/**
	 * 获取消息的本地文件存放目录
	 */
	public File getMessagerootdir() ;
}
