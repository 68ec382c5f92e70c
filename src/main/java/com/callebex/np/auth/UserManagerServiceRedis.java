/*
 * Stores user sessions in Redis under keys scoped by cluster name, with a Redis expiry equal to
 * the configured session timeout in seconds. A local map of wrapped infos, cleared every five
 * minutes, lets saveUser skip rewriting an unchanged session and only refresh its access time and
 * expiry. Loading always reads Redis and refreshes the map. Listing and bulk removal scan keys
 * matching the cluster prefix, capped at a fixed number per call.
 */
package com.callebex.np.auth;

import com.callebex.npserver.server.config.UsermanagerConditionRedis;
import com.callebex.npserver.server.sysproc.Userinfowrap;
import com.callebex.springboot.config.NpserverstartConfig;
import com.callebex.springboot.config.NpsessionConfig;
import com.callebex.springboot.redis.RedisHelpService;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("com.callebex.userservice")
@Conditional(UsermanagerConditionRedis.class)
@EnableConfigurationProperties({NpserverstartConfig.class, NpsessionConfig.class})
@EnableScheduling
public class UserManagerServiceRedis implements IUserManager{
	private static final Log log = LogFactory.getLog(UserManagerServiceRedis.class);

	@Autowired
	RedisHelpService redisHelper;
	
	// Holds the last wrap written or read per authstring; it only decides between a full write and
	// a timestamp refresh in saveUser.
	ConcurrentHashMap<String,Userinfowrap> userinfoCache = new ConcurrentHashMap(256);
	String clusterName = "noname";
	int expiration=3600;
	
	public UserManagerServiceRedis(NpserverstartConfig startconfig,NpsessionConfig sessionconfig){
		clusterName = startconfig.getClustername();
		expiration = sessionconfig.getExpiration();
	}
	
	@Override
	public void saveUser(Userruninfo userruninfo) {
		String authstring = userruninfo.getAuthstring();
		if (authstring == null  || authstring.length()==0) return;
		Userinfowrap cacheuserinfownrap = userinfoCache.get(authstring);
		String key = buildKey(authstring);
		// A full write happens when nothing is cached or the cached wrap does not equal the given
		// info; otherwise only the lastaccesstime field and the TTL are updated.
		if (cacheuserinfownrap == null || !cacheuserinfownrap.equals(userruninfo)){
			Userinfowrap newuserinfownrap = Userinfowrap.create(userruninfo);
			newuserinfownrap.setExpiration(expiration);					
			redisHelper.putRedisObject(key,newuserinfownrap,expiration);
			userinfoCache.put(authstring,newuserinfownrap);
			log.debug("redis保存成功用户="+newuserinfownrap);
		}else{
			redisHelper.updateKeyfieldvalue(key, "lastaccesstime", String.valueOf(System.currentTimeMillis()));
			redisHelper.updateExpire(key, expiration);
		}
		
	}

	private String buildKey(String authstring) {
		// The cluster name scopes the keys per cluster sharing one Redis. For example, cluster "a"
		// and authstring "x" give "com.callebex.userruninfo:a.x".
		return "com.callebex.userruninfo:"+clusterName+"."+authstring;
	}
	
	@Override
	public Userruninfo loadUser(String authstring) {
		String key = buildKey(authstring);
		Userinfowrap ret = (Userinfowrap) redisHelper.getRedisObject(key, Userinfowrap.class);
		if (ret != null){
			// Caching the loaded wrap lets a following saveUser of the same info take the cheaper
			// refresh path.
			userinfoCache.put(authstring,ret);
			Userruninfo user = ret.createUserruninfo();
			log.debug("查询redis用户authstring:"+authstring+",用户="+user);
			return user;
		}
		log.debug("查询redis用户authstring:"+authstring+",用户=null");
		return null;
	}

	@Override
	public void delete(String authstring) {
		log.debug("删除redis userinfo authstring="+authstring);
		String key = buildKey(authstring);
		// Removes the Redis key only; the map entry stays until clearUsermapCache runs.
		redisHelper.deleteHashkey(key);
	}

	@Override
	public Vector<Userruninfo> list() {
		Vector<Userruninfo> vuser = new Vector();
		
		int maxscanCount = 10000;
		// count is a per-round-trip hint to SCAN; the loop below separately stops after 10000
		// keys, so a larger cluster is listed partially.
		ScanOptions scanOptions = ScanOptions.scanOptions().count(maxscanCount).match("com.callebex.userruninfo:"+clusterName+".*").build();
		Cursor<byte[]> cursor = redisHelper.scan(scanOptions);
		for(int i=0;i<maxscanCount;i++){
			if (!cursor.hasNext()) break;
			byte[] key = cursor.next();
			String keystring = redisHelper.convert(key);
			// Keys ending in ":phantom" match the pattern but are not read as sessions, and a key
			// that expires between scan and read gives null and is skipped.
			if (!keystring.endsWith(":phantom")){
				Userinfowrap uinfo = (Userinfowrap) redisHelper.getRedisObject(keystring,Userinfowrap.class);
				if (uinfo != null){
					vuser.add(uinfo.createUserruninfo());
				}
				
			}
		}
		return vuser;
	}

	// Runs at second 0 of every fifth minute; emptying the map forces the next saveUser of each
	// session to rewrite it fully.
	@Scheduled(cron="0 */5 * * * *")
	public void clearUsermapCache(){
		userinfoCache.clear();
	}

	@Override
	public void removeAllSession() {
		int maxscanCount = 100000;
		ScanOptions scanOptions = ScanOptions.scanOptions().count(maxscanCount).match("com.callebex.userruninfo:"+clusterName+".*").build();
		Cursor<byte[]> cursor = redisHelper.scan(scanOptions);
		ArrayList<byte[]> keysbuffer = new ArrayList();
		for(int i=0;i<maxscanCount;i++){
			if (!cursor.hasNext()) break;
			byte[] key = cursor.next();
			keysbuffer.add(key);
		}
		// All collected keys, up to 100000, are deleted in one call before the local map is
		// emptied.
		redisHelper.delete(keysbuffer);
		userinfoCache.clear();
	}

}
