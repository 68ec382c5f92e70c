/*
 * Singleton registry of local files that can be shared, keyed by a temporary integer id. Each file
 * is hashed with MD5 and described by a Havefilecmd. searchFile builds a descriptor without
 * registering it. addFile replaces any earlier entry for the same fileuri and issues a new id. The
 * id counter is saved to udpfileservice.properties so numbering carries on after a restart. One
 * ReentrantLock serializes searches, additions and removals.
 */
package com.callebex.p2p.task;

import com.callebex.np.util.ConfigBase;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.p2p.command.Havefilecmd;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class FileService {
	private static FileService instance;

	AtomicLong tmpidCounter=new AtomicLong();
	/**
	 * Reads its config from WEB-INF/conf under the guessed application directory when running on
	 * the server, and from conf under it otherwise.
	 */
	private FileService() {
		File basedir = null;
		if (DefaultNPParam.runonserver)
			basedir = new File(FileuriManagerServer.guessAppdir(),
					"WEB-INF/conf");
		else
			basedir = new File(FileuriManagerServer.guessAppdir(), "conf");
		File configf = new File(basedir, "udpfileservice.properties");
		config = new ConfigBase(configf);
		try {
			// A missing or non-numeric value throws, and the exception is swallowed, so the
			// counter then starts at 0.
			int lastnumb = Integer.parseInt(config.get("filetmpid"));
			tmpidCounter.set(lastnumb);
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FileService getInstance() {
		if (instance == null)
			instance = new FileService();
		return (instance);
	}

	Category logger = Category.getInstance(FileService.class);
	ConcurrentHashMap<Integer, Havefilecmd> cmdsByTmpid = new ConcurrentHashMap<Integer, Havefilecmd>();
	ReentrantLock lock = new ReentrantLock();
	ConfigBase config = null;
	
	/**
	 * Returns null when no file is registered under the id.
	 */
	public Havefilecmd searchFilebyid(int tmpid) throws Exception{
		lock.lock();
		try {
			Havefilecmd cmd = this.cmdsByTmpid.get(tmpid);
			return (cmd);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * FileURI.parse throws on strings it does not support. A fileuri that resolves to a file that
	 * does not exist yields null.
	 */
	public Havefilecmd searchFile(String strfileuri) throws Exception {
		lock.lock();
		try {
			FileURI fileuri = FileURI.parse(strfileuri);
			File loc = null;
			File locdir = null;

			if (DefaultNPParam.runonserver)
				loc = FileuriManagerServer.getInstance().fileuri2file(fileuri);
			else
				loc = FileuriManagerClient.getInstance().fileuri2file(fileuri);
			if (loc.exists() == false)
				return (null);
			String tad = "";
			long timestamp = 0;

			int flen = (int) loc.length();
			long timestamp1 = 0;
			String md51;
			int flen1;
			// repeat until the file was not modified while hashing
			do {
				timestamp1 = loc.lastModified();
				md51 = MD5Helper.MD5(loc);
				// The length is read inside the loop so that it belongs to the same stable state
				// as the hash. Narrowing to int keeps values only up to Integer.MAX_VALUE.
				flen1 = (int) loc.length();
			} while (loc.lastModified() != timestamp1);
			// Uses id 0 and never enters the map, so searchFilebyid cannot find this descriptor.
			Havefilecmd cmd1 = new Havefilecmd(fileuri.toString(), 0, flen1,
					md51);
			cmd1.setRealfilepath(loc.getAbsolutePath());
			return (cmd1);
		} finally {
			lock.unlock();
		}
	}

	public Havefilecmd addFile(FileURI fileuri, File f)
			throws Exception {
		lock.lock();
		try {
			if (f.exists() == false)
				return (null);
			String tad = "";
			long timestamp = 0;

			int flen = (int) f.length();
			long timestamp1 = 0;
			String md51;
			int flen1;
			// repeat until the file was not modified while hashing
			do {
				timestamp1 = f.lastModified();
				md51 = MD5Helper.MD5(f);
				flen1 = (int) f.length();
			} while (f.lastModified() != timestamp1);
			// Drops every earlier registration of this fileuri so that only one live id remains.
			// The lock is reentrant, so the nested lock taken by removeFile succeeds.
			removeFile(fileuri.toString());
			Havefilecmd cmd1 = registerFile(fileuri, f.getAbsolutePath(),
					timestamp1, md51, flen1);
			cmd1.setRealfilepath(f.getAbsolutePath());
			return (cmd1);
		} finally {
			lock.unlock();
		}
	}

	private Havefilecmd registerFile(FileURI furi, String realfile,
			long timemills, String md5, int filelen) {
		// When the issued id reaches Integer.MAX_VALUE-1, 0 is used instead and the counter
		// restarts from there. This keeps ids from reaching the int limit.
		int tmpid=(int) tmpidCounter.getAndIncrement();
		if(tmpid>=Integer.MAX_VALUE-1){
			tmpid=0;
			tmpidCounter.set(tmpid);
		}
		// Persists the id just issued, writing to the file on every registration while the caller
		// still holds the lock.
		config.put("filetmpid",String.valueOf(tmpid));
		this.config.saveConfigfile();
		Havefilecmd cmd = new Havefilecmd(furi.toString(), tmpid, filelen,
				md5);
		cmdsByTmpid.put(tmpid, cmd);
		return (cmd);
	}

	/**
	 * Removes every entry whose fileuri string matches exactly. ConcurrentHashMap iterators are
	 * weakly consistent, so removing entries while iterating does not throw.
	 */
	public void removeFile(String strfileuri) {
		lock.lock();
		try {

			Set<Integer> keys = this.cmdsByTmpid.keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext()) {
				int key = it.next();
				Havefilecmd cmd = cmdsByTmpid.get(key);
				if (cmd.getFileuri().equals(strfileuri)) {
					cmdsByTmpid.remove(key);
					logger.debug("remove tmpfileid=" + key + ",fn="
							+ cmd.getRealfilepath() + ",filelen="
							+ cmd.getFilelength());
				}
			}
		} catch (Exception ex) {
			logger.error("error", ex);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Manual check that hashes the same library jar twice.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 0;
		DefaultNPParam.develop = 0;
		FileURI ftarget = FileURI.createNplibjar("npcommon-5.9.05.jar");
		try {
			Havefilecmd f = getInstance().searchFile(ftarget.toString());
			f = getInstance().searchFile(ftarget.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
