/*
 * Handles server requests that list, upload, download and delete .rptmodel files kept in
 * WEB-INF/databridgerpt under the guessed application directory. process picks a handler by
 * command name. Each handler reads its parameters from the ParamCommand at index 1 and answers
 * with "+OK" or "-ERROR:" followed by a message. Transfers are sent in chunks: an upload
 * overwrites the file when startpos is 0 and appends otherwise, and a download returns up to 100
 * KB from startpos, with the chunk length, the total length and a finished flag. Every
 * client-supplied name passes through getModelFile, which rejects names that resolve outside the
 * report directory.
 */
package com.callebex.npserver.databridge.rptdatamodel;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DatabridgeRptProcessor extends RequestProcessorAdapter {
	public static final String COMMAND = "databridgerpt:列数据桥报表提取清单";

	public static final String COMMAND1 = "databridgerpt:上传数据桥报表提取";

	public static final String COMMAND2 = "databridgerpt:下载数据桥报表提取";

	public static final String COMMAND3 = "databridgerpt:删除数据桥报表提取";

	public DatabridgeRptProcessor() {
	}

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// An unknown command adds nothing to the response and still returns 0.
		String cmdname = req.getCommand();
		if (COMMAND.equals(cmdname)) {
			listModels(userinfo, req, resp);
		} else if (COMMAND1.equals(cmdname)) {
			uploadChunk(userinfo, req, resp);
		} else if (COMMAND2.equals(cmdname)) {
			downloadChunk(userinfo, req, resp);
		} else if (COMMAND3.equals(cmdname)) {
			deleteModel(userinfo, req, resp);
		}
		return 0;
	}

	private void deleteModel(Userruninfo userruninfo, ClientRequest request, ServerResponse response) throws Exception {
		ParamCommand p = (ParamCommand) request.commandAt(1);
		String attname = p.getValue("rptmodelname");
		File targetfile = null;
		try {
			targetfile = getModelFile(attname);
			// The boolean result of delete is ignored, so "+OK" is sent whether or not a file was
			// removed.
			targetfile.delete();
			response.addCommand("+OK");
		} catch (Exception e) {
			logger.error("error", e);
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		}
	}

	private void downloadChunk(Userruninfo userruninfo, ClientRequest request, ServerResponse response) throws Exception {
		ParamCommand p = (ParamCommand) request.commandAt(1);
		String rptmodelname = p.getValue("rptmodelname");
		File targetfile = null;
		try {
			targetfile = getModelFile(rptmodelname);
		} catch (Exception e) {
			logger.error("error", e);
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			return;
		}
		// A missing or non-numeric startpos throws out of this method, whereas uploadChunk falls
		// back to 0.
		int startpos = Integer.parseInt(p.getValue("startpos"));
		// 分块，每个块不超过100k
		byte[] buffer = new byte[100 * 1024];
		int effectlen = 0;
		RandomAccessFile raf = null;
		BinfileCommand b = null;
		try {
			raf = new RandomAccessFile(targetfile, "r");
			raf.seek(startpos);
			// read returns -1 at or past the end of the file; this is reset to 0, so the response
			// reports length 0 and carries no data block.
			effectlen = raf.read(buffer);
			if (effectlen > 0) {
				b = new BinfileCommand(buffer, 0, effectlen);
			} else {
				effectlen = 0;
			}
		} catch (Exception e) {
			logger.error("ERROR", e);
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
				}
			}
		}
		response.addCommand(new StringCommand("+OK"));
		ParamCommand resppc = new ParamCommand();
		resppc.addParam("length", String.valueOf(effectlen));
		resppc.addParam("totallength", String.valueOf(targetfile.length()));
		// Example: for a 256000-byte file, startpos 204800 reads 51200 bytes, and 204800 + 51200
		// >= 256000 gives "true".
		resppc.addParam("finished", (startpos + effectlen) >= targetfile.length() ? "true" : "false");
		resppc.addParam("filename", targetfile.getName());
		response.addCommand(resppc);
		if (effectlen > 0) {
			response.addCommand(b);
		}

	}

	private void uploadChunk(Userruninfo userruninfo, ClientRequest request, ServerResponse response) throws Exception {
		ParamCommand p = (ParamCommand) request.commandAt(1);
		int length = 0;
		try {
			// A missing or malformed length or startpos falls back to 0. length is not used later;
			// the chunk size comes from the binary payload.
			length = Integer.parseInt(p.getValue("length"));
		} catch (Exception e) {
		}
		int startpos = 0;
		try {
			startpos = Integer.parseInt(p.getValue("startpos"));
		} catch (Exception e) {
		}
		// finished is only logged and does not change how the file is written.
		boolean finished = p.getValue("finished").equals("true");
		String rptmodelname = p.getValue("rptmodelname");
		File targetfile = null;
		try {
			targetfile = getModelFile(rptmodelname);
		} catch (Exception e) {
			logger.error("error", e);
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
			return;
		}

		FileOutputStream fos = null;
		byte[] bytes = null;
		// The chunk bytes come from the command at index 2 of the request.
		BinfileCommand binfilecmd = (BinfileCommand) request.commandAt(2);
		bytes = binfilecmd.getBindata();
		if (!targetfile.getParentFile().exists()) {
			targetfile.getParentFile().mkdirs();
		}
		try {
			// A startpos of 0 truncates the file, so a new upload starts fresh. Any other value
			// appends without seeking to that offset, so chunks must arrive in order.
			if (startpos == 0) {
				fos = new FileOutputStream(targetfile, false);
			} else {
				fos = new FileOutputStream(targetfile, true);
			}
			fos.write(bytes);

		} catch (Exception e) {
			logger.error("error", e);
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		logger.info("finished=" + finished);
		response.addCommand(new StringCommand("+OK"));
	}

	private void listModels(Userruninfo userruninfo, ClientRequest request, ServerResponse response) throws Exception {
		File dir = getReportDir();
		File[] files = dir.listFiles();
		StringBuffer sb = new StringBuffer();
		// The null check covers listFiles returning null when the directory cannot be read.
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			if (!f.isFile())
				continue;
			if (!f.getName().toLowerCase().endsWith(".rptmodel")) {
				continue;
			}
			if (sb.length() > 0)
				sb.append(":");
			String name = f.getName();
			// The extension is dropped and the names are joined with ':'. For example, a.rptmodel
			// and b.RPTMODEL give "a:b".
			name = name.substring(0, name.length() - ".rptmodel".length());
			sb.append(name);
		}
		response.addCommand("+OK");
		response.addCommand(sb.toString());
	}

	private File getModelFile(String rptmodelname) throws IOException {
		File reportdir = getReportDir();
		File f = new File(reportdir, rptmodelname + ".rptmodel");
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
		// directory such as databridgerpt2 from matching the prefix. For example, "../x" resolves
		// to WEB-INF/x.rptmodel and throws.
		String base = reportdir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("invalid rptmodelname: " + rptmodelname);
		}
		return f;
	}

	private File getReportDir() {
		// The report directory is created when it is missing, so listing on a fresh application
		// returns "+OK" and an empty string.
		File currentappdir = CurrentappHelper.guessAppdir();
		File reportdir = new File(currentappdir, "WEB-INF/databridgerpt");
		if (!reportdir.exists()) {
			reportdir.mkdirs();
		}
		return reportdir;
	}

}
