/*
 * Sends JSON requests to the server over HTTP and parses the replies. State is static and shared:
 * setServeripport must run first to build the URL, and login stores the auth string that send
 * attaches to any request lacking one. Each request is serialized with Gson, deflate-compressed
 * and posted, and the reply is inflated and parsed as a ServerResponseJson. login and select
 * require a reply command starting with "+OK" and take their payload from command 1.
 */
package com.callebex.npclient.json;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 负责发送请求的辅助类
 *
 */
public class Sendhelpjson {
	private static String authstring=""; 
	
	public static String getAuthstring(){
		return authstring;
	}
	
	/**
	 * 登录成功后获取的authstring
	 * @param value
	 */
	public static void setAuthstring(String value){
		authstring=value;
	}
	
	/**
	 * Stays empty until setServeripport runs, and send passes it straight to new URL, which throws
	 * MalformedURLException for an empty string.
	 */
	private static String urlstring="";//服务器请求地址
	public static String getUrlstring() {
		return urlstring;
	}
	/**
     * http服务的ip与port
     * @param ip 服务ip
     * @param port 服务端口
     */
    public static void setServeripport(String ip,int port){
        // Builds a plain HTTP URL with a fixed path; the port is appended as given, with no range
        // check.
        StringBuffer buf=new StringBuffer();
        buf.append("http://").append(ip).append(":").append(port).append("/npserver/clientrequestjson.do");
        urlstring=buf.toString();
    }
	
	/**
	 * 登录
	 * @param userid 用户id
	 * @param password 密码
	 * @param mac 本机唯一地址
	 * @return	如果正确返回用户信息，错误抛出异常
	 */
	public static Userruninfojson login(String userid,String password,String mac,boolean checkmac) throws Exception{
	    ClientRequestJson request=new ClientRequestJson("npclient:login");//创建请求.
        ParamCommandJson paramjson=new ParamCommandJson();//创建
        request.addCommand(paramjson);
        paramjson.addParam("userid", userid);
        paramjson.addParam("useopcode", "false");
        // Only the MD5 hex digest of the password is sent, never the password itself.
        paramjson.addParam("password", md5(password));
        paramjson.addParam("checkmac", checkmac?"true":"false");
        paramjson.addParam("prelogin","false");
        paramjson.addParam("mac",mac);
        ServerResponseJson response = send(request);//将请求发送给服务器执行,并返回服务器返回的结果.
        String commandstr = response.getCommand();//获取命令
        // Any reply not starting with "+OK" fails the login, and the server's command text goes
        // into the exception message.
        if (!commandstr.startsWith("+OK")) {
            throw new Exception("登录错误"+commandstr);
        }
        paramjson=(ParamCommandJson)response.commandAt(1);//返回的参数命令
        setAuthstring(paramjson.getValue("authstring"));
        
        Userruninfojson info=new Userruninfojson();
        //登录相关的
        info.setUserid(paramjson.getValue("userid"));
        info.setUsername(paramjson.getValue("username"));
        info.setDeptid(paramjson.getValue("deptid"));
        info.setDeptname(paramjson.getValue("deptname"));
        info.setAuthstring(paramjson.getValue("authstring"));
        info.setAuthareaid(paramjson.getValue("areaid"));
        info.setAuthareaname(paramjson.getValue("areaname"));
        //主要是opcode
        info.putParam("employeeopcode", paramjson.getValue("employeeopcode"));
        info.putParam("deptopcode", paramjson.getValue("deptopcode"));
        info.setMac(paramjson.getValue("mac"));
        String authunit=paramjson.getValue("authunit");
        if (authunit==null) authunit="";
        String extern = paramjson.getValue("extern"); //标识外部用户
        // A missing extern flag counts as false, and only the exact string "true" marks the user
        // external.
        if (extern==null) extern="false";
        info.setExternal(extern.equals("true"));
        info.putParam("存在门店授权模式",paramjson.getValue("存在门店授权模式"));
		return info;
	}
	
	/**
	 * startrow and maxrowcount are passed to the server for paging, and the table model is read
	 * from command 1 of a successful reply.
	 */
	public static DBTableModelJson select(String sql,int startrow,int maxrowcount) throws Exception{
	    SqlcommandJson sqljson = new SqlcommandJson(sql);
        sqljson.setStartrow(startrow);
        sqljson.setMaxrowcount(maxrowcount);
        
        ClientRequestJson request = new ClientRequestJson("select");
        request.addCommand(sqljson);
        ServerResponseJson response = send(request);
        String commandstr = response.getCommand();
        if (!commandstr.startsWith("+OK")) {
            throw new Exception(response.getCommand());
        }
        return (DBTableModelJson)response.commandAt(1);
	}

	
	
	/**
	 * 发送请求到服务器
	 */
	public static ServerResponseJson send(ClientRequestJson reqjson) throws Exception{
//	    转换请求为json     
        if (reqjson.getAuthstring().length()==0){
            // Only a request with an empty auth string gets the global one, so a request's own
            // value is kept.
            reqjson.setAuthstring(getAuthstring());
        }
	    Gson gson = new Gson();
	    String request= gson.toJson(reqjson);	     
	    String service=getUrlstring();
	    URL url = new URL(service);
        HttpURLConnection http=(HttpURLConnection) url.openConnection();
        try {
        http.setDoInput(true);
        http.setDoOutput(true);
        http.addRequestProperty("Content-Type", "application/json;charset=utf-8");
//        连接 
        OutputStream os=http.getOutputStream();
        // The request body is written as UTF-8 JSON through a deflate stream, so it goes out
        // compressed.
        DeflaterOutputStream out=new DeflaterOutputStream(os);
        OutputStreamWriter writer =new OutputStreamWriter(out,"utf-8");
        try {
        writer.append(request);
        writer.flush();
        out.finish();
        } finally {
            writer.close();
        }
        ///解析服务器返回的数据.
        InputStream is=http.getInputStream();
        // The reply is inflated before decoding, so the server must deflate it; a non-2xx status
        // has already made getInputStream throw an IOException.
        InflaterInputStream inflater = new InflaterInputStream(is);
        Reader reader = new InputStreamReader(inflater,"utf-8");
        try {
        return gson.fromJson(reader, ServerResponseJson.class);
        } finally {
            reader.close();
        }
        } finally {
            http.disconnect();
        }
	}
	
	 public static String md5(String data) throws Exception {
        byte[] dst = data.getBytes();
        MessageDigest message = MessageDigest.getInstance("MD5");
        message.update(dst);
        byte[] h = message.digest();
        // Each digest byte becomes two hex digits, so the 16-byte MD5 gives 32 lowercase
        // characters.
        StringBuffer buf = new StringBuffer(h.length *2);
        for (int i=0;i<h.length;i++){
            int x = h[i];
            // Example: the byte -1 becomes 255 and is written "ff", while the byte 10 stays 10 and
            // gets a leading zero to make "0a".
            if (x<0) x+= 0x100;//java中没有unsigned类型
            if (x<0x10) buf.append("0");
            buf.append(Integer.toHexString(x));
        }
        return new String(buf.toString());
    }
}
