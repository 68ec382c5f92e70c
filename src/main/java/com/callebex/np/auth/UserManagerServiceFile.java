/*
 * Keeps user sessions in a concurrent in-memory map backed by one JSON file per session, in a
 * "user" folder inside a "temp" directory beside the nphome directory. Saving stamps the access
 * time, caches the info and writes its wrapped form. Loading checks the map first, then falls back
 * to the file and re-caches what it reads. list doubles as the expiry sweep, dropping entries idle
 * longer than the configured seconds from both map and disk, and the scheduled job just calls it.
 * Every file path passes through resolveFile, which refuses names that land on the folder itself
 * or outside it.
 */
package com.callebex.np.auth;

import com.google.gson.Gson;
import com.callebex.npserver.server.config.UsermanagerConditionFile;
import com.callebex.npserver.server.sysproc.Userinfowrap;
import com.callebex.springboot.config.NpsessionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("com.callebex.userservice")
@Conditional(UsermanagerConditionFile.class)
@EnableConfigurationProperties(NpsessionConfig.class)
public class UserManagerServiceFile implements IUserManager {
	private static final Log log = LogFactory.getLog(UserManagerServiceFile.class);
	/**
	 * Keyed by authstring, it holds only sessions saved or loaded since startup, so list and
	 * removeAllSession see nothing that exists only on disk.
	 */
	ConcurrentHashMap<String,Userruninfo> userCache = new ConcurrentHashMap(1024);
	protected final String DIRNAME = "user";
	/**
	 * Idle timeout in seconds, replaced by the configured value in the constructor and also stored
	 * in each written wrap.
	 */
	int expiration = 3600;
	
	public UserManagerServiceFile(NpsessionConfig sessionconfig) {
		expiration = sessionconfig.getExpiration();
		
	}

	@Override
	public void saveUser(Userruninfo userinfo) {
		String key = userinfo.getAuthstring();
		if (key==null || key.length()==0) return;
		// Stamped before caching and wrapping, so the map and the file carry the same access time
		// that list measures idleness from.
		userinfo.setLastaccesstime(System.currentTimeMillis());
		userCache.put(userinfo.getAuthstring(), userinfo);
		Userinfowrap userinfownrap = Userinfowrap.create(userinfo);
		userinfownrap.setExpiration(expiration);
		saveToFile(DIRNAME, key, userinfownrap);
		log.debug("文件保存成功用户="+userinfownrap );
	}

	@Override
	public Userruninfo loadUser(String authstring) {
		if (authstring==null || authstring.length()==0){ return null; }
		Userruninfo ret = userCache.get(authstring);
		if (ret != null) return ret;
		Userinfowrap userinfowrap =  loadFromFile(DIRNAME, authstring, Userinfowrap.class);
		if (userinfowrap==null) return null;
		// Cached under the authstring held in the restored info, so later lookups skip the disk.
		ret = userinfowrap.createUserruninfo();
		userCache.put(ret.getAuthstring(), ret);
		return ret;
	}
	
	@Override
	public void delete(String authstring) {
		log.debug("删除 userinfo authstring="+authstring);
		userCache.remove(authstring);
		deleteFile(DIRNAME, authstring);
	}
	@Override
	public Vector<Userruninfo> list() {
		Vector<Userruninfo> vuser = new Vector();
		Enumeration<String> keys = userCache.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Userruninfo userinfo = userCache.get(key);
			// Expiration is in seconds and the cast to long comes before the multiply, so 3600
			// becomes 3600000 ms. Expired entries are left out of the result, removed from the
			// cache and their files are deleted.
			if (System.currentTimeMillis() - userinfo.getLastaccesstime() > ((long)expiration * 1000l)) {
				log.debug("clear timeout session = " + userinfo.getAuthstring());
				// The two-argument remove succeeds only if the key still maps to this same info,
				// so a session re-saved meanwhile stays in the cache.
				userCache.remove(key, userinfo);
				deleteFile(DIRNAME, userinfo.getAuthstring());
				continue;
			}
			vuser.add(userinfo);
		}
		return vuser;
	}
	
	void saveToFile(String dirName, String filename, Object object){
		File target = resolveFile(dirName, filename);
		if (target == null) {
			log.error("invalid filename=" + filename);
			return;
		}
		PrintWriter pw = null;
		try {
			// PrintWriter creates or truncates the file, and Gson writes compact JSON on one line,
			// which loadFromFile relies on by reading only the first line.
			pw = new PrintWriter(target);
			pw.print(new Gson().toJson(object));
			pw.close();
		} catch (Exception e) {
			log.error("error" , e);
		} finally{
			if (pw != null) {
				pw.close();
			}
		}
		log.info("保存文件" + target.getAbsolutePath());
	}

	private File resolveFile(String dirName, String filename) {
		File targetdir = new File(getTempDir(), dirName);
		if (!targetdir.exists()) {
			targetdir.mkdirs();
		}
		File target = new File(targetdir, filename);
		try {
			File base = targetdir.getCanonicalFile();
			File resolved = target.getCanonicalFile();
			// Canonical paths resolve "..", "." and links. "../x" lands outside base, and "" or
			// "." equals base, so both give null and callers skip the file.
			if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return target;
	}
	<T> T loadFromFile(String dirName, String filename, Class<T> type){
		File target = resolveFile(dirName, filename);
		if (target == null) return null;
		log.debug(target.getAbsolutePath() + " exists=" + target.exists());
		// A missing or zero-length file yields null, as does any read or parse failure, which is
		// logged instead of thrown.
		if (target.exists() && target.length() != 0) {
			BufferedReader oos = null;
			try {
				oos = new BufferedReader(new FileReader(target));
				String json = oos.readLine();
				return new Gson().fromJson(json, type);
			} catch (Exception e) {
				log.error("dirname="+dirName+",filename="+filename+",type="+type.getName(), e);
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	private static File tempDir = null;
	/**
	 * Computed once and kept in a static field shared by all instances; the nphome system property
	 * must be set, or the File constructor throws.
	 */
	File getTempDir() {
		if (tempDir != null) return tempDir;
		File npserverhome = new File(System.getProperty("nphome")).getAbsoluteFile();
		File parent = npserverhome.getParentFile();
		tempDir = new File(parent, "temp").getAbsoluteFile();
		if (!tempDir.exists()){
			tempDir.mkdirs();
		}
		return tempDir;
	}
	boolean deleteFile(String dirName, String file){
		File filename = resolveFile(dirName, file);
		if (filename == null) { return false; }
		// A file that is already gone counts as deleted, so sweeping an entry whose file never
		// existed still returns true.
		if (!filename.exists()) { return true; }
		log.info("rm timeout file=" + filename.getAbsolutePath());
		return filename.delete();
	}

	/**
	 * Runs at second 0 of minutes 0 and 30 of each hour; the list result is discarded, and only
	 * its expiry side effects matter.
	 */
	@Scheduled(cron="0 */30 * * * *")
	public void clearTimeoutuser(){
		list();
	}

	@Override
	public void removeAllSession() {
		Enumeration<String> keys = userCache.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Userruninfo userinfo = userCache.get(key);
			deleteFile(DIRNAME, userinfo.getAuthstring());
		}
		// The map is cleared only after the loop, so files are removed for every cached session
		// first.
		userCache.clear();
	}

}
