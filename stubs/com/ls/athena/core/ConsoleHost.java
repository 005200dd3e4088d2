package com.ls.athena.core;

import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.framework.monitor.MonitorProcessor;
import com.ls.athena.monitor.message.RedisPropertyConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the front-end server that loads the monitor: it starts the processor as the host
 * does, then hands it each frame of standard input, one a line: the direction (0 down, 1 up), a
 * space and the whole frame in hex, header included.
 */
public class ConsoleHost {

	public static void main(String[] args) throws Exception {
		MonitorProcessor processor = new MonitorProcessor();
		processor.setRedisPropertyConfig(new RedisPropertyConfig());
		processor.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2) {
				processor.canProcess(new DirectMessageContext(Hex.decodeHex(parts[1]), Integer.parseInt(parts[0])));
			}
		}
		// The tasks that init() starts are not daemons.
		System.exit(0);
	}
}
