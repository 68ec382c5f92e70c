/*
 * Stores Java objects in Redis as hashes and reads them back, with helpers for TTLs, single-field
 * updates and key scans. putRedisObject flattens an object through Gson into string fields,
 * replaces the whole key and then sets its expiry. getRedisObject rebuilds a JSON object from the
 * hash and lets Gson turn the strings back into the field types. scan and delete work on raw byte
 * keys, and convert turns such a key into text.
 */
package com.callebex.springboot.redis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Objects in Redis as hashes: each field of the object (Gson) is one hash field, so a single field
 * (e.g. lastaccesstime) can be updated alone.
 */
@Service
public class RedisHelpService {
	@Autowired
	StringRedisTemplate redisTemplate;
	Gson gson = new Gson();

	public void putRedisObject(String key, Object obj, int ttlseconds) {
		JsonObject json = gson.toJsonTree(obj).getAsJsonObject();
		Map<String, String> hash = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			// getAsString needs every field to be a primitive, so a nested object or array makes
			// Gson throw. Null fields never get here, because a default Gson leaves them out of
			// the tree.
			hash.put(e.getKey(), e.getValue().getAsString());
		}
		// Deleting first drops any fields that the new object no longer has; putAll alone would
		// leave them behind.
		redisTemplate.delete(key);
		redisTemplate.opsForHash().putAll(key, hash);
		updateExpire(key, ttlseconds);
	}

	public Object getRedisObject(String key, Class<?> cls) {
		Map<Object, Object> hash = redisTemplate.opsForHash().entries(key);
		// A missing key reads as an empty map, so the method returns null.
		if (hash == null || hash.isEmpty()) return null;
		JsonObject json = new JsonObject();
		for (Map.Entry<Object, Object> e : hash.entrySet()) {
			// Every value goes in as a JSON string; Gson still parses "3600" into an int field.
			json.addProperty((String) e.getKey(), (String) e.getValue());
		}
		return gson.fromJson(json, cls);
	}

	public void updateKeyfieldvalue(String key, String field, String value) {
		redisTemplate.opsForHash().put(key, field, value);
	}

	public void updateExpire(String key, int ttlseconds) {
		redisTemplate.expire(key, ttlseconds, TimeUnit.SECONDS);
	}

	public void deleteHashkey(String key) {
		redisTemplate.delete(key);
	}

	/**
	 * Runs SCAN on one connection that is held for the life of the cursor; the caller closes the
	 * cursor to release it.
	 */
	public Cursor<byte[]> scan(final ScanOptions options) {
		return redisTemplate.executeWithStickyConnection(new RedisCallback<Cursor<byte[]>>() {
			public Cursor<byte[]> doInRedis(RedisConnection con) {
				return con.keyCommands().scan(options);
			}
		});
	}

	public String convert(byte[] key) {
		return new String(key, StandardCharsets.UTF_8);
	}

	public void delete(final Collection<byte[]> keys) {
		// DEL needs at least one key, so an empty collection returns before any connection is
		// used.
		if (keys.isEmpty()) return;
		redisTemplate.execute(new RedisCallback<Long>() {
			public Long doInRedis(RedisConnection con) {
				return con.keyCommands().del(keys.toArray(new byte[0][]));
			}
		});
	}
}
