/*
 * Sends a zx file to the server in chunks of up to 100 KB, one request per chunk. It stops at the
 * first read error or at the first reply that does not start with "+OK". It never throws: it
 * returns false and keeps the message for getErrormessage.
 */
package com.callebex.npx.ste;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.util.SendHelper;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Category;

/**
 * 上传专项文件到服务器：每次100K，命令"npdev:上传专项"(filename,length,startpos,finished + 二进制数据)
 */
public class ZxUploadHelper {
	Category logger = Category.getInstance(ZxUploadHelper.class);
	String errormessage = "";

	/**
	 * @return true表示成功，false表示失败(getErrormessage取错误)
	 */
	public boolean uploadZxfile(File zxfile) {
		// The message is cleared on each call, so a success does not report an older error.
		errormessage = "";
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(zxfile);
			byte[] bs = new byte[100 * 1024];
			long remain = zxfile.length();
			int startpos = 0;
			while (remain > 0) {
				int len = fin.read(bs);
				// A read that returns nothing while the file length says bytes remain is turned
				// into an error.
				if (len <= 0)
					throw new Exception("读文件错误" + zxfile.getName());
				remain -= len;
				ClientRequest request = new ClientRequest("npdev:上传专项");
				ParamCommand cmd = new ParamCommand();
				request.addCommand(cmd);
				cmd.addParam("filename", zxfile.getName());
				cmd.addParam("length", String.valueOf(len));
				cmd.addParam("startpos", String.valueOf(startpos));
				// Example: a 256000-byte file goes as 102400 bytes at 0, 102400 at 102400, then
				// 51200 at 204800 with finished true.
				cmd.addParam("finished", remain == 0 ? "true" : "false");
				request.addCommand(new BinfileCommand(bs, 0, len));
				startpos += len;
				String ret = SendHelper.sendRequest(request).getCommand();
				if (!ret.startsWith("+OK"))
					throw new Exception(ret);
			}
			return true;
		} catch (Exception e) {
			logger.error("上传专项文件错误", e);
			errormessage = e.getMessage();
			return false;
		} finally {
			try {
				if (fin != null)
					fin.close();
			} catch (Exception e) {
			}
		}
	}

	public String getErrormessage() {
		return errormessage;
	}
}
