package com.callebex.np.anyprint;

import com.callebex.np.anyprint.impl.Printparts;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.util.SendHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

/**
 * 打印方案: a plan file (JSON of Printparts, UTF-8) and the data it prints for an input parameter.
 */
public class Printplan {
	protected String opid;
	protected String planname;
	public Printparts parts = new Printparts();

	/**
	 * @param opid the op the plan belongs to
	 * @param planname the plan's name
	 */
	public Printplan(String opid, String planname) {
		this.opid = opid;
		this.planname = planname;
	}

	public void read(File f) throws Exception {
		Reader in = new InputStreamReader(Files.newInputStream(f.toPath()), "UTF-8");
		try {
			Printparts p = new Gson().fromJson(in, Printparts.class);
			if (p == null)
				throw new Exception("打印方案文件为空:" + f.getPath());
			parts = p;
		} finally {
			in.close();
		}
	}

	/**
	 * The parameter the plan's data is fetched for (e.g. a document id).
	 */
	public void setInputparam(String inputparam) {
		parts.setInputparam(inputparam);
	}

	public Printparts getParts() {
		return parts;
	}

	/**
	 * Sends a plan file to the server (command "npserver:上传打印方案": ParamCommand filename, then
	 * the file's bytes).
	 */
	public static void uploadPrintplan(File f) throws Exception {
		ClientRequest req = new ClientRequest("npserver:上传打印方案");
		ParamCommand pcmd = new ParamCommand();
		pcmd.addParam("filename", f.getName());
		req.addCommand(pcmd);
		req.addCommand(new BinfileCommand(Files.readAllBytes(f.toPath())));
		String ret = SendHelper.sendRequest(req).getCommand();
		if (ret == null || !ret.startsWith("+OK"))
			throw new Exception(ret);
	}
}
