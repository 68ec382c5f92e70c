/*
 * Builds Apache HttpClient clients, one asynchronous and one blocking, that share the same
 * settings: 30 s connect timeout, 60 s socket timeout, 10 s wait for a pooled connection,
 * connection pool limits, the default SSL context with the default hostname verifier, JVM proxy
 * system properties and a fixed user agent. The limits are read when a create method runs, so the
 * setters only affect clients built afterwards.
 */
package com.callebex.npclient.httpclient;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Category;

public class HttpclientFactory {
	// 连接超时30S
	int connectTimeout=30000;
	// 等待返回的超时
	int socketTimeout=60000;	
	/**
	 * Caps on pooled connections per route and in total, passed to setMaxConnPerRoute and
	 * setMaxConnTotal.
	 */
	protected int maxconperroute=10;
	protected int maxconnection=100;
	

	public int getMaxconperroute() {
		return maxconperroute;
	}
	public void setMaxconperroute(int maxconperroute) {
		this.maxconperroute = maxconperroute;
	}
	
	public int getMaxconnection() {
		return maxconnection;
	}
	public void setMaxconnection(int maxconnection) {
		this.maxconnection = maxconnection;
	}	
	
	public CloseableHttpAsyncClient createHttpAsyncClient() {
		
		RequestConfig cfg = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.setConnectionRequestTimeout(10000).build();
		SSLContext sslContext = null;
		try {
		    // If creating the default SSL context fails, the error is logged and the build goes on
		    // with sslContext still null.
		    sslContext = SSLContexts.createDefault();
		} catch (Exception e) {
		    Category.getInstance(this.getClass()).error("error",e);
		}		
		final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
				
		HttpAsyncClientBuilder builder=HttpAsyncClientBuilder.create();
		// system properties: the proxy of 代理设置 (http(s).proxyHost/proxyPort)
		builder.useSystemProperties().setSSLContext(sslContext)
		.setDefaultRequestConfig(cfg)
		.setMaxConnPerRoute(maxconperroute)
		.setMaxConnTotal(maxconnection)
		.setSSLHostnameVerifier(hostnameVerifier)
		.setUserAgent(HttpclientUtils.useragent);
		CloseableHttpAsyncClient httpclient = builder.build();
		// The async client is started before it is returned, so callers can execute on it at once
		// and must close it when done.
		httpclient.start();
		return httpclient;
	}	
	public CloseableHttpClient createHttpClient(){
		RequestConfig cfg = RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.setConnectionRequestTimeout(10000).build();
		
		SSLContext sslContext = null;
		try {
		    sslContext = SSLContexts.createDefault();
		} catch (Exception e) {
		    Category.getInstance(this.getClass()).error("error",e);
		}
		final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
		// The blocking builder takes TLS settings as a socket factory that wraps the context and
		// verifier, while the async builder above takes them directly.
		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext,  hostnameVerifier);
		
		HttpClientBuilder builder = HttpClients.custom();
		builder.useSystemProperties().setSSLSocketFactory(socketFactory)
		.setMaxConnPerRoute(maxconperroute)
		.setMaxConnTotal(maxconnection)
		.setUserAgent(HttpclientUtils.useragent)
		.setDefaultRequestConfig(cfg);
		return builder.build();
	}	
}
