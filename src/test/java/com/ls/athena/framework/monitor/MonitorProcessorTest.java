package com.ls.athena.framework.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.monitor.message.RedisPropertyConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class MonitorProcessorTest {

	// A 28-byte header of zeros, then an uplink LinkCheck frame (AFN 2, F1) of area 1234, terminal 513.
	static final String HEADER = "00".repeat(28);
	static final String LINK_CHECK = "683200320068c934120102000270000001004716";

	/** Hands the frame to the processor as the host does, and returns what was logged meanwhile. */
	static String process(MonitorProcessor processor, int direction, String frameHex) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			processor.canProcess(new DirectMessageContext(Hex.decodeHex(HEADER + frameHex), direction));
		} finally {
			System.setErr(err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void logsFrameUnderItsAfn() throws Exception {
		MonitorProcessor processor = new MonitorProcessor();
		processor.setRedisPropertyConfig(new RedisPropertyConfig());
		String log = process(processor, 1, LINK_CHECK);
		assertTrue(log.contains("INFO LinkCheck - =======上行报文areaCode=1234;terminalAddr=513;AFN=2;FN=1;报文内容: "
				+ HEADER + LINK_CHECK + ";报文长度L=20======="), log);
	}
}
