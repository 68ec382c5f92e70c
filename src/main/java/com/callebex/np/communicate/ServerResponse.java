/*
 * Holds the reply for one message: a message id, an ordered list of commands and a
 * string-to-string context map. writeData sends the id, a short command count and each command. It
 * adds the context map as a temporary last ParamCommand marked by the pair _context=_context.
 * readData reverses this and turns that last command back into the map. The version set with
 * setReqversion decides whether data commands go out in their older form.
 */
package com.callebex.np.communicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class ServerResponse {
	/**
	 * Compared as text against "version2" in writeData; the empty default counts as old, so data
	 * commands use the old form until this is set.
	 */
	String reqversion = "";
	protected String msgid = ""; //消息id,与客户端一致
	Category logger = Category.getInstance(ServerResponse.class);

	Vector<CommandBase> commands = new Vector<CommandBase>();
	/**
	 * Sent as the last command on the wire, not as a separate section.
	 */
	HashMap<String, String> contextMap = new HashMap<String, String>();

	public ServerResponse() {

	}

	public void addCommand(CommandBase cmd) {
		commands.add(cmd);
	}
  public void addCommand(String s) {
    commands.add(new StringCommand(s));
  }

	public void readData(InputStream in__) throws Exception {
		msgid = CommandFactory.readString(in__);
		int count = CommandFactory.readShort(in__);
		commands.removeAllElements();
		for (int i = 0; i < count; i++) {
			CommandBase cmd = CommandFactory.
			    readCommand(in__);
			commands.add(cmd); //在后面添加
		}
		//读完后，把contextmap都读好
		if(commands.size()>0){
		  // Only the last command is checked; a ParamCommand elsewhere, or one without
		  // _context=_context, stays an ordinary command and the previous context map is kept.
		  CommandBase cmd = commands.elementAt(commands.size()-1);
		  if(cmd instanceof ParamCommand){
		    ParamCommand pc = (ParamCommand)cmd;
		    if(pc.getValue("_context")!=null && pc.getValue("_context").equals("_context")){
		      //构造context map
		      contextMap = new HashMap<String,String>();
		      // Every pair is copied, the marker included, so after a round trip the map also
		      // holds _context=_context.
		      for(NVPair nvpair:pc.getNvpairs()){
		        contextMap.put(nvpair.getName(),nvpair.getValue());
		      }
		      // Drops the trailer so callers see the same commands the sender had before writeData
		      // added it.
		      commands.remove(commands.size()-1);
		    }
		  }
		}

	}

	/**
	 * Reads the same layout as readData, but picks each command class from the header type and
	 * reads data commands with their old v2 reader. It does not extract a context trailer, and an
	 * unknown type throws.
	 */
	public void readDataTmp(InputStream in__) throws Exception {
    msgid = CommandFactory.readString(in__);
    int count = CommandFactory.readShort(in__);
		commands.removeAllElements();

    for (int i = 0; i < count; i++) {
      //先读取头
      CommandHead commandhead = new CommandHead();
      commandhead.read(in__);
      //读真正数据，根据命令头中标示的命令类型来读
      if(commandhead.commandtype.equals("param")){
        ParamCommand resp = new ParamCommand(commandhead);
        resp.readData(in__);
        commands.add(resp); //在后面添加
      }else if(commandhead.commandtype.equals("string")){
        StringCommand resp = new StringCommand(commandhead);
        resp.readData(in__);
        commands.add(resp); //在后面添加
      }else if(commandhead.commandtype.equals("sql")){
        SqlCommand resp = new SqlCommand(commandhead);
        resp.readData(in__);
        commands.add(resp); //在后面添加
      }else if(commandhead.commandtype.equals("data")){
        DataCommand resp = new DataCommand(commandhead);
        resp.readDataOldv2(in__);
        commands.add(resp); //在后面添加
      }else if(commandhead.commandtype.equals("result")){
        ResultCommand resp = new ResultCommand(commandhead);
        resp.readData(in__);
        commands.add(resp); //在后面添加
      }else if(commandhead.commandtype.equals("binaryfile")){
        BinfileCommand resp = new BinfileCommand(commandhead);
        resp.readData(in__);
        commands.add(resp); //在后面添加
      }else{
        throw new Exception("无法解析命令类型commandhead.commandtype:"+commandhead.commandtype);
      }
    }
	}

	public void writeData(OutputStream out__) throws Exception {
	  //把contextmap封装到后面
	  ParamCommand pc = new ParamCommand();
	  // Added before the count is written, so the count includes this trailer; the finally block
	  // removes it so the list is unchanged afterwards, even when writing fails.
	  commands.add(pc);
	  pc.addParam("_context","_context");
	  for(String key:contextMap.keySet()){
	    pc.addParam(key,contextMap.get(key));
	  }
		try{
      CommandFactory.writeString(msgid, out__);
      CommandFactory.writeShort(commands.size(), out__);
			Enumeration en = commands.elements();
			while (en.hasMoreElements()) {
				CommandBase cmd = (CommandBase)en.nextElement();
				if (cmd == null) {
					logger.error("ServerResponse writeData,cmd=null");
					return;
				}
				//如果是老的版本，就转为老的形式
				if(cmd instanceof DataCommand && reqversion.compareTo("version2")<=0){
				  DataCommand datacmd = (DataCommand)cmd;
				  datacmd.writeOldDataV2(out__);
				}else{
				  cmd.write(out__);
				}
			}
		}finally{
		  //将之前封装的contextcommand从后面拿出来
		  commands.remove(commands.size()-1);
		}
	}
  public int getCommandcount(){
    return commands.size();
  }
  public CommandBase commandAt(int i){
    return commands.elementAt(i);
  }
	/**
	 * Returns the first command's text only when it is a StringCommand; an empty list or another
	 * first command gives null.
	 */
	public String getCommand() {
		if (commands.size() == 0) {
			return null;
		}
		else {
			if (commands.elementAt(0) instanceof StringCommand) {
				return ( (StringCommand) commands.elementAt(0)).
				    getString();
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Frees only DataCommand entries, then nulls the list, so a later call that touches commands
	 * throws NullPointerException; a second free just returns.
	 */
	public void free() {
		if (commands == null || commands.size() == 0) {
			return;
		}
		Enumeration en = commands.elements();
		while (en.hasMoreElements()) {
			CommandBase cmd = (CommandBase)en.nextElement();
			if (cmd instanceof DataCommand) {
				cmd.free();
			}
		}
		commands.clear();
		commands = null;
	}

	public String getReqversion() {
	  return reqversion;
	}

	public void setReqversion(String reqversion) {
	  this.reqversion = reqversion;
	}
  public String getMsgid() {
    return msgid;
	}
  public void setMsgid(String msgid) {
    this.msgid = msgid;
	}
	public String toString() {
	  StringBuffer sb = new StringBuffer();
	  sb.append("serverresp ");
	  sb.append("commandcount="+commands.size());
	  if(commands.size()>0){
	    if(commands.get(0) instanceof StringCommand){
	      StringCommand s =(StringCommand)commands.get(0);
	      sb.append(" command="+s.getString());
	    }
	  }
	  return sb.toString();
	}
	//设置和获取context数据
	public void putContextvalue(String name,String value){
	  contextMap.put(name,value);
	}
  public String getContextvalue(String name) {
    return contextMap.get(name);
  }
  /**
   * The live map is returned, so changes made through it are sent by the next writeData.
   */
  public HashMap<String,String> getContextmap(){
    return contextMap;
  }
	/**
	 * Writes a response with one string command and one context entry to resp.dat in the working
	 * directory, reads it back into a new object and prints its summary.
	 */
	public static void main(String[] args) {
		File flocal = new File("resp.dat");

		ServerResponse resp = new ServerResponse();
		resp.addCommand("+OK");
		resp.putContextvalue("mykey1","我的数据1");

		try {
			FileOutputStream fos = new FileOutputStream(flocal);
			resp.writeData(fos);
			fos.close();

			FileInputStream fis = new FileInputStream(flocal);

			ServerResponse req2 = new ServerResponse();
			req2.readData(fis);
			fis.close();
			System.out.println(req2);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
