/*
 * Records client requests and server responses into a numbered script directory during a
 * press-test session, and loads them back for editing. start asks for a name, restarts numbering
 * at 1, prepares the directory and a fresh .script header, and then turns recording on. Each
 * addRequestresp call writes the request and its response as deflate-compressed files that share a
 * six-digit sequence name, such as 000001.req and 000001.resp. openDir reads the .req files in
 * name order and merges the disabled, head and tail flags stored in the .script file. stop turns
 * recording off, after which writes return -1.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.SqlCommand;
import com.callebex.np.gui.control.CMessageDialog;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

public class ScriptRecorder {
	Category logger = Category.getInstance(ScriptRecorder.class);
	private static ScriptRecorder instance;
	private ScriptRecorder(){};
	/**
	 * Lazy singleton; synchronized so that racing first calls still create only one recorder.
	 */
	public static synchronized ScriptRecorder getInstance() {
		if (instance == null)
			instance = new ScriptRecorder();
		return instance;
	}

	/**
	 * Gates addRequestresp and writeRequest; it is set only after start has prepared the
	 * directory.
	 */
	boolean recording = false;

	/**
	 * Serves both as the subdirectory under the fixed script root and as the base name of the
	 * .script file.
	 */
	String currentdirname = "";
	public String getCurrentdirname() {
		return currentdirname;
	}

	public void setCurrentdirname(String currentdirname) {
		this.currentdirname = currentdirname;
	}

	/**
	 * Next sequence number to hand out; it is atomic so that concurrent recordings never share a
	 * number.
	 */
	AtomicInteger seqCounter = new AtomicInteger();
	private File scriptDir;

	/**
	 * Overwrites the .script file with an empty header and deletes only leftover .req files, so
	 * openDir never lists requests from an earlier recording under this name.
	 */
	private void resetScriptDir() {
		scriptDir = new File("压力测试脚本", currentdirname);
				
		scriptDir.mkdirs();
		try {
			File file = new File(scriptDir, currentdirname + ".script");
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			Reqdirinfo h = new Reqdirinfo();
			pw.println(h.toGson());
			pw.close();
		} catch (Exception e) {
			logger.error("error", e);
			// Only reports the failure; cleanup of old request files still runs.
			CMessageDialog.errorMessage((Frame)null,"error",e.getMessage());
		}

		File[] ff = scriptDir.listFiles();
		for (int i=0;ff!=null && i<ff.length;i++){
			File f = ff[i];
			if (!f.isFile()) continue;
			if (!f.getName().endsWith(".req"))continue;
			ff[i].delete();
		}
	}
	
	public void start(){
		// The default name is the current time in yyyyMMdd_HHmmss form.
		String dirname = JOptionPane.showInputDialog("输入录制脚本的名称",new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()));
		// Null means the dialog was cancelled, so the name, counter and recording state stay
		// unchanged.
		if (dirname==null)return ;
		this.currentdirname = dirname;
		seqCounter.set(1);
		resetScriptDir();
		recording = true;
	}
	
	/**
	 * Writes the request first to obtain its sequence number, then writes the response under the
	 * same number; returns that number, or -1 when not recording or on error.
	 */
	public int addRequestresp(ClientRequest req,ServerResponse resp){
		if (!recording)return -1;
		int seq = writeRequest(req);
		FileOutputStream fos = null;
		// Zero-pads to six digits, so 42 becomes 000042 and names up to 999999 sort in numeric
		// order, which openDir relies on.
		DecimalFormat df = new DecimalFormat("000000");
		try{
			File file = new File(scriptDir, df.format(seq)+".resp");
			fos = new FileOutputStream(file);
			// The response is tagged version3 before writing; showRespVars reads it back with the
			// same tag.
			resp.setReqversion("version3");
			DeflaterOutputStream def = new DeflaterOutputStream(fos);
			resp.writeData(def);
			// finish flushes the remaining compressed bytes so the inflater on the reading side
			// gets a complete stream.
			def.finish();
			def.close();
			fos.close();
			return seq;
		} catch (Exception e) {
			logger.error("Error", e);
			return -1;
		}finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private  int writeRequest(ClientRequest req){
		if (!recording)return -1;

		// getAndIncrement gives each call its own number, so a request and its response pair up by
		// file name.
		int seq = seqCounter.getAndIncrement();

		FileOutputStream fos = null;

		DecimalFormat df = new DecimalFormat("000000");
		try{
			File file = new File(scriptDir, df.format(seq)+".req");
			fos = new FileOutputStream(file);
			DeflaterOutputStream def = new DeflaterOutputStream(fos);
			req.writeData(def);
			def.finish();
			def.close();
			return seq;
		} catch (Exception e) {
			logger.error("Error", e);
			return -1;
		}finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void stop() {
		recording = false;
	}


	/**
	 * scriptfile is the .script file; the .req files are looked up in its parent directory.
	 */
	public Reqdirinfo openDir(File scriptfile) {
		File dir = scriptfile.getParentFile();
		
		//加载所有请求
		Vector<Reqinfo> reqs = new Vector<Reqinfo>();
		// Keyed by the file stem, for example "000003", which matches the seq values stored in the
		// .script JSON.
		HashMap<String,Reqinfo> seq2req = new HashMap<String,Reqinfo>();
		File[] ff = dir.listFiles();
		// 按录制顺序(文件名即序号);listFiles不保证顺序
		if (ff != null)
			Arrays.sort(ff);
		for (int i=0;ff!=null && i<ff.length;i++){
			File f = ff[i];
			if (!f.isFile()) continue;
			String fname = f.getName();
			if (!fname.endsWith(".req"))continue;
			
			String seqstr = fname.substring(0, fname.lastIndexOf("."));
			int s = -1;
			try {
				// The parsed number is used only to skip files whose stem is not numeric.
				s = Integer.parseInt(seqstr);
			}catch (Exception e1) {
				continue;
			}
			
			FileInputStream dis = null;
			try{
				ClientRequest req = new ClientRequest();
				dis = new FileInputStream(f);
				InflaterInputStream is = new InflaterInputStream(dis);
				req.readData(is);
				is.close();
				
				Reqinfo req1 = new Reqinfo();
				reqs.add(req1);
				req1.req = req;
				req1.seq = seqstr;
				req1.command = req.getCommand();
				// For select, param1 is the SQL of the command at index 1; for the large-data
				// query it is that command's sql parameter; any other command leaves param1 unset.
				if (req1.command.equals("select")){
					SqlCommand sql = (SqlCommand)req.commandAt(1);
					req1.param1 = sql.getSql();
				}else if (req1.command.equals("np:大数据量查询")){
					ParamCommand pc = (ParamCommand)req.commandAt(1);
					req1.param1 = pc.getValue("sql");
				}
				seq2req.put(req1.seq, req1);
			}catch (Exception e) {
				// A file that fails to decode is logged and left out of seq2req, so it gets no
				// stored flags.
				logger.error("Error", e);
			}finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		try {
			//读目录信息 更新状态值
			Reqdirinfo di = Reqdirinfo.create(scriptfile);
			// Only the three flags are copied from the stored entries; stored entries with no
			// matching .req file are ignored.
			for (Reqinfo r : di.reqinfos) {
				Reqinfo r1 = seq2req.get(r.seq);
				if (r1==null)continue;
				r1.disabled = r.disabled;
				r1.headflag = r.headflag;
				r1.tailflag = r.tailflag;
			}
			//更新显示信息
			di.reqinfos = reqs;
			//返回目录信息
			return di;
		} catch (Exception e) {
			logger.error("Error", e);
		}
		// Reached only when the .script file cannot be read.
		return null;
	}
}
