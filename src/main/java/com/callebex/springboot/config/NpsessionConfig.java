/*
 * Spring Boot binds the np.session.* properties through the setters; properties that are not set
 * keep a one-hour expiration and the file store.
 */
package com.callebex.springboot.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Session settings (np.session.*): expiration = seconds a session lives after its last use;
 * store = "file" (default) or "redis".
 */
@ConfigurationProperties(prefix = "np.session")
public class NpsessionConfig {
	private int expiration = 3600;
	private String store = "file";

	public int getExpiration() {
		return expiration;
	}

	public void setExpiration(int expiration) {
		this.expiration = expiration;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}
}
