/*
 * Shared constants for the messaging code: message class and type tags, iq request type tags,
 * archive entry names, the callop link prefix, and the font, colors and date format used for chat
 * display.
 */
package com.callebex.sns.im;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;

public class IMConstant {
	public static final String param_rootdir = "根目录";
	public static final String param_recvdir = "接收到的文件";
	public static final String nsnscommand = "n-sns";
	public static final String imclasses_message = "message";
	public static final String imclasses_iq = "iq";
	public static final String imclasses_presence = "presence";

	/**
	 * IMMessage starts as MESSAGE_TEXT and switches to MESSAGE_MULTIPART once a part or gson
	 * string is set; MESSAGE_FILEPARTS is the param key under which it stores the part file names.
	 */
	public static final String MESSAGE_TEXT = "message:text";
	public static final String MESSAGE_FILEPARTS = "message:fileparts";
	public static final String MESSAGE_MULTIPART = "message:multipart";

	public static final String iqtype_querymessage = "iq:querymessage";
	public static final String iqtype_messagedownloaded = "iq:messagedownloaded";
	public static final String iqtype_downloadpartfile = "iq:downloadmessage";
	
	public static final String iqtype_uploadphoto="iq:uploadphoto";
	public static final String iqtype_downloadphoto="iq:downloadphoto";
	public static final String iqtype_downloademployeeinfo="iq:downloademployeeinfo";
	/**
	 * These two are not final, so any code can reassign them at runtime.
	 */
	public static int MAXMESSAGECOUNT = 1000;
	public static int buffersize = 32768;
	
	public static Font chattimefont = new java.awt.Font("宋体", 0, 12);
	public static Color chattargetcolor = new java.awt.Color(0, 110, 254);
	public static Color chatselfcolor=new java.awt.Color(66, 180, 117);
	public static SimpleDateFormat datefmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	public static final String entryname_gson = "message.gson";
	public static final String entryname_partfilelist = "partfile.lst";
	
	public static final String callop= "callop://";
}
