/*
 * Downloads a file that the server asked this side to pull, using the server as the only source.
 * The constructor builds the server's have-file record straight from the upload command, resolves
 * the target URI to a local file and registers for UDP data. run then executes the task, removes
 * the URI from FileService when doTask returns 0, and always closes.
 */
package com.callebex.p2p.task;

import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.command.Uploadfilecmd;
import com.callebex.p2p.udp.Sender;

/**
 * 服务器主动通知，拉取文件的
 * 
 *
 */
public class PullfileTask extends Requestfiletask implements Runnable {
	Uploadfilecmd uploadfilecmd;

	public PullfileTask(Uploadfilecmd uploadfilecmd) {
		super();
		this.uploadfilecmd = uploadfilecmd;
		this.serverip = uploadfilecmd.getFromip();
		this.serverudpport = uploadfilecmd.getFromport();
		serverhavefilecmd = new Havefilecmd();
		serverhavefilecmd.setFromip(serverip);
		serverhavefilecmd.setFromport(serverudpport);
		serverhavefilecmd.setFilelength(uploadfilecmd.getFilelength());
		serverhavefilecmd.setFilemd5(uploadfilecmd.getFilemd5());
		serverhavefilecmd.setFiletmpid(uploadfilecmd.getFiletmpid());
		String targeturi = uploadfilecmd.getTargeturi();
		try {
			// If parsing or resolving fails, the error is only logged, and fileuri or outfile is
			// left null.
			fileuri = FileURI.parse(targeturi);
			outfile = FileuriManagerServer.getInstance().fileuri2file(this.fileuri);
			Sender.getInstance().addRecvlistener(this);
		} catch (Exception e) {
			logger.error("error", e);
		}

	}

	@Override
	protected int searchFile() {
		// Skips the peer search: the server record built in the constructor is the only source and
		// also the md5 reference.
		addHavefile(serverhavefilecmd);
		return 0;
	}

	@Override
	public void run() {
		logger.info("!!!!!!!!!!!!!! i will pull file:" + this.fileuri.toString());
		try {
			int r = this.doTask();
			if (r == 0) {
				logger.debug("接收上传文件成功:" + outfile.getAbsolutePath() + " ,remove fileservice " + this.fileuri.toString());
				FileService.getInstance().removeFile(this.fileuri.toString());
			}
		} finally {
			this.close();
		}
	}

}
