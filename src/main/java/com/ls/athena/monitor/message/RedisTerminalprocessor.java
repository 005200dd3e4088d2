package com.ls.athena.monitor.message;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 监控终端列表
 * Each entry of the Redis list names a watcher's list and holds its terminal's key, e.g.
 * "WATCH$1234#513$".
 */
public class RedisTerminalprocessor {

	/**
	 * 监控终端列表 key
	 */
	public static final String TERMINAL_KEY_REDIS = "LT$TERMMON";

	private static final RedisTerminalprocessor instance = new RedisTerminalprocessor();

	// The host calls from many threads, so each call borrows its own connection.
	private final JedisPool pool;

	private RedisTerminalprocessor() {
		RedisPropertyConfig config = new RedisPropertyConfig();
		pool = new JedisPool(config.getIp(), config.getPort());
	}

	public static RedisTerminalprocessor getInstance() {
		return instance;
	}

	/**
	 * Reads the list afresh on each call.
	 */
	public List<String> getTernimalList() {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lrange(TERMINAL_KEY_REDIS, 0, -1);
		}
	}
}
