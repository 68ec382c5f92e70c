/*
 * Handles the plan upload request on the server side and passes every other command to the base
 * processor. It checks the uploaded file name and writes the bytes into the app's printplan
 * directory, replying with a status line.
 */
package com.callebex.np.anyprint;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.nio.file.Files;

/**
 * "npserver:上传打印方案" (Printplan.uploadPrintplan): [1] ParamCommand filename, [2] the file's
 * bytes; the plan is kept as WEB-INF/printplan/&lt;filename&gt; under the server home. Reply "+OK" or
 * "-ERROR:..".
 */
public class Printplanprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Requests for any other command go to the base processor unchanged.
		if (!"npserver:上传打印方案".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		String filename = ((ParamCommand) req.commandAt(1)).getValue("filename");
		// The name must be non-empty, must equal its own last path part and must not start with
		// ".". Names such as "a/b.printplan" or "../x" get the error reply, and nothing is
		// written.
		if (filename == null || filename.length() == 0 || !filename.equals(new File(filename).getName())
				|| filename.startsWith(".")) {
			resp.addCommand("-ERROR:打印方案文件名错误:" + filename);
			return 0;
		}
		File dir = new File(CurrentappHelper.guessAppdir(), "WEB-INF/printplan");
		dir.mkdirs();
		// Files.write with default options creates the file or truncates it, so a plan of the same
		// name is replaced.
		Files.write(new File(dir, filename).toPath(), ((BinfileCommand) req.commandAt(2)).getBindata());
		resp.addCommand("+OK");
		return 0;
	}
}
