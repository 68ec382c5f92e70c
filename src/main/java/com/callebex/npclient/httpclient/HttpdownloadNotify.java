/*
 * Listener for a download: responseReceived gets the length, content type and encoding, and
 * receiveBytes gets a buffer and its valid length.
 */
package com.callebex.npclient.httpclient;

import java.io.IOException;

public interface HttpdownloadNotify {
	/**
	 * length : 内容长度
	 * contentType:内容类型
	 * contentEncoding:内容编码
	 */
	void responseReceived(long length,String contentType,String contentEncoding) throws IOException;
	/**
	 * bytes:收到的数据
	 * length:收到的数据有效长度
	 */
	void receiveBytes(byte[]bytes,int length)  throws IOException; 
}
