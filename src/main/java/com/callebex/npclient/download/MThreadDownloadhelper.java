/*
 * Downloads a file in 100 KiB blocks, one request per start position. Block 0 alone gives the
 * total length and sizes a temporary .download file. Up to four workers then take the other blocks
 * from a shared counter and write them into the same RandomAccessFile. On success the temporary
 * file replaces the destination, and on error it is deleted and the message is kept.
 */
package com.callebex.npclient.download;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.clientinstall.Blockinfo;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * 通过服务器命令多线程分块下载一个文件.
 * 每块的请求: [0]命令, [1]ParamCommand(调用者的参数 + startpos);
 * 应答: [0]"+OK", [1]ParamCommand(length, totallength, finished, filename), [2]BinfileCommand(length>0时).
 */
public class MThreadDownloadhelper {
	static final int BLOCKSIZE = 100 * 1024;
	static final int MAXTHREADS = 4;
	Category logger = Category.getInstance(MThreadDownloadhelper.class);
	String errormessage = "";

	public String getErrormessage() {
		return errormessage;
	}

	/**
	 * 下载到dir/filename, 先写filename.download, 完整后改名.
	 * @return 成功true; 失败false, 原因见getErrormessage()
	 */
	public boolean download(Frame owner, String title, String command, ParamCommand params, File dir,
			String filename) {
		dir.mkdirs();
		File tmpfile = new File(dir, filename + ".download");
		File destfile = new File(dir, filename);
		try (RandomAccessFile raf = new RandomAccessFile(tmpfile, "rw")) {
			// 第一块同时取得文件长度
			ServerResponse resp = fetch(command, params, 0);
			// The total fixes the block list. For example, 250000 bytes give blocks at 0, 102400
			// and 204800 with lengths 102400, 102400 and 45200.
			long total = Long.parseLong(((ParamCommand) resp.commandAt(1)).getValue("totallength"));
			// The file is sized first so blocks can land at their own offsets in any order. An
			// empty file has no blocks, so nothing is written and the empty file is renamed.
			raf.setLength(total);
			ArrayList<Blockinfo> blocks = new ArrayList<Blockinfo>();
			for (long pos = 0; pos < total; pos += BLOCKSIZE) {
				blocks.add(new Blockinfo(pos, (int) Math.min(BLOCKSIZE, total - pos)));
			}
			if (blocks.size() > 0) {
				write(raf, blocks.get(0), resp);
			}
			if (blocks.size() > 1) {
				downloadBlocks(owner, title, command, params, raf, blocks, total);
			}
		} catch (Exception e) {
			logger.error("下载失败 " + command, e);
			errormessage = e.getMessage();
			tmpfile.delete();
			return false;
		}
		destfile.delete();
		if (!tmpfile.renameTo(destfile)) {
			errormessage = "不能改名为" + destfile.getAbsolutePath();
			return false;
		}
		return true;
	}

	void downloadBlocks(Frame owner, String title, final String command, final ParamCommand params,
			final RandomAccessFile raf, final ArrayList<Blockinfo> blocks, final long total) throws Exception {
		// Block 0 is already written, so 3 blocks give 2 workers and 10 blocks give 4.
		final int threadcount = Math.min(MAXTHREADS, blocks.size() - 1);
		final MthreadDownloadDlg dlg = GraphicsEnvironment.isHeadless() ? null : new MthreadDownloadDlg(owner, title);
		final Exception[] error = new Exception[1];
		// The one-element arrays let the lambdas change next, downloaded and error, and all three
		// are guarded by the lock on next.
		final int[] next = { 1 };
		final long[] downloaded = { blocks.get(0).getLength() };
		Thread[] workers = new Thread[threadcount];
		for (int t = 0; t < threadcount; t++) {
			final int threadindex = t + 1;
			workers[t] = new Thread(() -> {
				while (true) {
					Blockinfo block;
					synchronized (next) {
						// After the first error no worker takes a new block, though blocks already
						// being fetched still finish.
						if (error[0] != null || next[0] >= blocks.size()) return;
						block = blocks.get(next[0]++);
						block.setThreadindex(threadindex);
					}
					try {
						write(raf, block, fetch(command, params, block.getStartpos()));
					} catch (Exception e) {
						synchronized (next) {
							error[0] = e;
						}
						return;
					}
					synchronized (next) {
						downloaded[0] += block.getLength();
					}
					if (dlg != null) {
						dlg.notify((int) total, (int) downloaded[0], threadcount);
						dlg.notify(blocks);
					}
				}
			});
			workers[t].start();
		}
		// The calling thread shows the dialog, so a separate thread joins the workers and hides
		// the dialog. waiter.join then lets the caller go on only after all workers have ended.
		Thread waiter = new Thread(() -> {
			for (Thread w : workers) {
				try {
					w.join();
				} catch (InterruptedException e) {
				}
			}
			if (dlg != null) dlg.hide();
		});
		waiter.start();
		if (dlg != null) {
			dlg.pack();
			dlg.setVisible(true);
		}
		waiter.join();
		if (error[0] != null) throw error[0];
	}

	ServerResponse fetch(String command, ParamCommand params, long startpos) throws Exception {
		ClientRequest req = new ClientRequest(command);
		ParamCommand pc = new ParamCommand();
		if (params != null) {
			for (Object o : params.getNvpairs()) {
				NVPair nv = (NVPair) o;
				// Any startpos the caller passed is dropped, so each request carries only the
				// block's own position.
				if (!"startpos".equals(nv.getName())) pc.addParam(nv.getName(), nv.getValue());
			}
		}
		pc.addParam("startpos", String.valueOf(startpos));
		req.addCommand(pc);
		ServerResponse resp = SendHelper.sendRequest(req);
		if (!resp.getCommand().startsWith("+OK")) {
			throw new Exception(resp.getCommand());
		}
		return resp;
	}

	void write(RandomAccessFile raf, Blockinfo block, ServerResponse resp) throws Exception {
		int length = Integer.parseInt(((ParamCommand) resp.commandAt(1)).getValue("length"));
		// A reply whose length differs from the block length fails the whole download instead of
		// leaving a gap or overlap.
		if (length != block.getLength()) {
			throw new Exception("文件长度不符, 位置" + block.getStartpos());
		}
		byte[] data = ((BinfileCommand) resp.commandAt(2)).getBindata();
		// seek and write are held together under the file's lock so two workers cannot write at
		// each other's position.
		synchronized (raf) {
			raf.seek(block.getStartpos());
			raf.write(data, 0, length);
		}
		block.setFinished(true);
	}
}
