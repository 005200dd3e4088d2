/*
 * Reads the Redis host and port from redis.properties on the classpath once, when constructed, and
 * hands them out through two getters; an I/O failure is rethrown unchecked.
 */
package com.ls.athena.monitor.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Redis 地址，读自 redis.properties
 */
public class RedisPropertyConfig {

	private String ip;
	private int port;

	public RedisPropertyConfig() {
		Properties props = new Properties();
		try (InputStream in = RedisPropertyConfig.class.getResourceAsStream("/redis.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ip = props.getProperty("redis.ip");
		// A missing redis.port key makes parseInt throw NumberFormatException.
		port = Integer.parseInt(props.getProperty("redis.port"));
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
