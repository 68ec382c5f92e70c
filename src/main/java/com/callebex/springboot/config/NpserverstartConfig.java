/*
 * Spring Boot binds the np.server.* properties through the setter; clustername stays "noname" when
 * no property sets it.
 */
package com.callebex.springboot.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Server start settings (np.server.*): clustername scopes shared session keys of the servers of
 * one cluster.
 */
@ConfigurationProperties(prefix = "np.server")
public class NpserverstartConfig {
	private String clustername = "noname";

	public String getClustername() {
		return clustername;
	}

	public void setClustername(String clustername) {
		this.clustername = clustername;
	}
}
