/*
 * Checks MonitorProcessor against the live Redis named in redis.properties. Each frame is given in
 * hex, put behind a 28-byte zero header, decoded and handed to canProcess; the test then reads
 * what was written to System.err and what landed in Redis. Watched terminals are set in the
 * terminal list and captures in the monitor hash, and the poll and close tasks are started by hand
 * or through init(). Every test shares the static REDIS connection, and cleanRedis deletes after
 * each test the keys any test may write.
 */
package com.ls.athena.framework.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.framework.monitor.api.CatchTerminalLog;
import com.ls.athena.framework.monitor.api.CloseMonitorTimer;
import com.ls.athena.framework.monitor.api.LogMonitorThread;
import com.ls.athena.monitor.message.RedisPropertyConfig;
import com.ls.athena.monitor.message.RedisTerminalprocessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

class MonitorProcessorTest {

	// A 28-byte header of zeros, then an uplink LinkCheck frame (AFN 2, F1) of area 1234, terminal 513.
	static final String HEADER = "00".repeat(28);
	static final String LINK_CHECK = "683200320068c934120102000270000001004716";
	// The same frame from terminal 51 (bytes 0x33 0x00) of that area.
	static final String LINK_CHECK_51 = LINK_CHECK.replace("0102", "3300");
	static final String WATCHER = "WATCH$1234#513$";

	static final RedisPropertyConfig CONFIG = new RedisPropertyConfig();
	static final Jedis REDIS = new Jedis(CONFIG.getIp(), CONFIG.getPort());

	@AfterEach
	void cleanRedis() {
		// Without this, a list or hash left by one test would change what the next one sees;
		// "$$$$$$$1111" is deleted too because pushesFramesOfWatchedTerminalsOnly checks that it
		// never appears.
		REDIS.del(RedisTerminalprocessor.TERMINAL_KEY_REDIS, WATCHER, "$$$$$$$1111", CatchTerminalLog.MONITOR_KEY_REDIS);
	}

	/**
	 * The processor is not initialised here, so no background task runs unless a test starts one.
	 */
	static MonitorProcessor processor() {
		MonitorProcessor processor = new MonitorProcessor();
		processor.setRedisPropertyConfig(CONFIG);
		return processor;
	}

	/**
	 * Builds a capture that is switched on and begins in the current hour; the varargs become an
	 * unmodifiable list.
	 */
	static CatchTerminalLog capture(int afn, int fn, String... termAddr) {
		CatchTerminalLog catLog = new CatchTerminalLog();
		catLog.setAfn(afn);
		catLog.setFn(fn);
		catLog.setSwtch(1);
		catLog.setTime(LocalTime.now().getHour());
		catLog.setTermAddr(List.of(termAddr));
		return catLog;
	}

	/** Returns what was logged while the action ran. */
	static String logOf(Executable action) throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush with UTF-8 makes each line reach the buffer at once, and the Chinese text in
		// assertions decodes back intact.
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.execute();
		} finally {
			// Restored in finally, so a failing action does not leave later tests writing into a
			// stale buffer.
			System.setErr(err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Hands the frame to the processor as the host does, and returns what was logged meanwhile. */
	static String process(MonitorProcessor processor, int direction, String frameHex) throws Throwable {
		return logOf(() -> processor.canProcess(new DirectMessageContext(Hex.decodeHex(HEADER + frameHex), direction)));
	}

	/** Whether a frame from up goes to the CatTerminal log under this capture. */
	static boolean captured(CatchTerminalLog catLog, String frameHex) throws Throwable {
		MonitorProcessor processor = processor();
		processor.setCatLog(catLog);
		// Direction 1 sends the frame up; a frame counts as captured when a line names
		// CatTerminal.
		return process(processor, 1, frameHex).contains("CatTerminal");
	}

	/** init() on a thread of its own, so it opens its own connection. */
	static void init(MonitorProcessor processor) throws InterruptedException {
		Thread start = new Thread(processor::init);
		start.start();
		// join waits only for init() itself; the tasks it starts go on running.
		start.join();
	}

	/** The tasks' first poll runs at once; waits up to 5 s for its effect. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 100 polls 50 ms apart, so 5 s; on timeout it returns quietly and the caller's
		// assertion reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void logsFrameUnderItsAfn() throws Throwable {
		String log = process(processor(), 1, LINK_CHECK);
		assertTrue(log.contains("INFO LinkCheck - =======上行报文areaCode=1234;terminalAddr=513;AFN=2;FN=1;报文内容: "
				+ HEADER + LINK_CHECK + ";报文长度L=20======="), log);
	}

	@Test
	void pushesFramesOfWatchedTerminalsOnly() throws Throwable {
		// Only terminal 513 of area 1234 is watched, so the frame from terminal 51 must not be
		// pushed.
		REDIS.rpush(RedisTerminalprocessor.TERMINAL_KEY_REDIS, WATCHER);
		MonitorProcessor processor = processor();
		process(processor, 0, LINK_CHECK);
		process(processor, 1, LINK_CHECK);
		process(processor, 1, LINK_CHECK_51);
		List<String> pushed = REDIS.lrange(WATCHER, 0, -1);
		assertEquals(2, pushed.size(), pushed.toString());
		// The down frame went in first yet sits at index 1, so the newest entry heads the list.
		// Each entry is a timestamp, the direction and the frame without its header, joined by
		// '#'.
		assertTrue(pushed.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d#1#" + LINK_CHECK), pushed.get(0));
		assertTrue(pushed.get(1).endsWith("#0#" + LINK_CHECK), pushed.get(1));
		assertFalse(REDIS.exists("$$$$$$$1111"));
	}

	@Test
	void pushesAgainOnceBrokenConnectionIsDropped() throws Throwable {
		REDIS.rpush(RedisTerminalprocessor.TERMINAL_KEY_REDIS, WATCHER);
		MonitorProcessor processor = processor();
		process(processor, 1, LINK_CHECK);
		// Breaks every connection but REDIS, the cached one included.
		REDIS.clientKill(ClientKillParams.clientKillParams().type(ClientType.NORMAL));
		// Up to five more frames give the processor room to fail on a dead connection and open a
		// new one; exactly one more entry must then arrive.
		for (int i = 0; i < 5 && REDIS.llen(WATCHER) < 2; i++) {
			process(processor, 1, LINK_CHECK);
		}
		assertEquals(2, REDIS.llen(WATCHER));
	}

	@Test
	void initStartsCaptureSetInRedis() throws Throwable {
		int hour = LocalTime.now().getHour();
		// TIME is the current hour, so the capture is still within its window when init reads it.
		REDIS.hset(CatchTerminalLog.MONITOR_KEY_REDIS, Map.of("SWC", "1", "AFN", "a#17", "FN", "a#0", "TIME", "a#" + hour, "TERML", "1|12340513"));
		MonitorProcessor processor = processor();
		init(processor);
		await(() -> processor.getCatLog() != null);
		CatchTerminalLog catLog = processor.getCatLog();
		assertNotNull(catLog);
		// Expected from the hash: AFN 17, FN 0, the start hour and switch 1.
		assertEquals(List.of(17, 0, hour, 1), List.of(catLog.getAfn(), catLog.getFn(), catLog.getTime(), catLog.getSwtch()));
		assertEquals(List.of("12340513"), catLog.getTermAddr());
	}

	@Test
	void captureTaskOutlivesMissingField() throws Throwable {
		// FN is left out; the task must survive the bad read.
		REDIS.hset(CatchTerminalLog.MONITOR_KEY_REDIS, Map.of("SWC", "1", "AFN", "a#17", "TIME", "a#1", "TERML", "1|12340513"));
		MonitorProcessor processor = processor();
		Thread task = new LogMonitorThread(new Jedis(CONFIG.getIp(), CONFIG.getPort()), processor);
		// Daemon, so a task that never ends does not hold the JVM open.
		task.setDaemon(true);
		task.start();
		// TIMED_WAITING means the task lived through its first poll and is sleeping until the next
		// one; catLog stays null because nothing valid was read.
		await(() -> task.getState() == Thread.State.TIMED_WAITING);
		assertEquals(Thread.State.TIMED_WAITING, task.getState());
		assertNull(processor.getCatLog());
	}

	@Test
	void logsCaptureOfChosenTerminals() throws Throwable {
		CatchTerminalLog catLog = capture(2, 1, "12340513");
		// 12340513 is area 1234 with terminal 513, the sender of LINK_CHECK but not of
		// LINK_CHECK_51.
		assertTrue(captured(catLog, LINK_CHECK));
		assertFalse(captured(catLog, LINK_CHECK_51));
	}

	@Test
	void timerClosesCaptureBegunTwoHoursBackOrMore() throws Throwable {
		int hour = LocalTime.now().getHour();
		// Two hours back, and 22 hours back, past midnight unless it is 22 or 23 now.
		for (int start : new int[] {(hour + 22) % 24, (hour + 2) % 24}) {
			// The switch is set to "1" each round, so the second round cannot pass on the "0" left
			// by the first.
			REDIS.hset(CatchTerminalLog.MONITOR_KEY_REDIS, CatchTerminalLog.MONITOR_SWITCH, "1");
			MonitorProcessor processor = processor();
			CatchTerminalLog catLog = capture(2, 1, "12340513");
			catLog.setTime(start);
			processor.setCatLog(catLog);
			Thread timer = new CloseMonitorTimer(new Jedis(CONFIG.getIp(), CONFIG.getPort()), processor);
			timer.setDaemon(true);
			timer.start();
			await(() -> processor.getCatLog() == null);
			assertNull(processor.getCatLog(), "start " + start);
			assertEquals("0", REDIS.hget(CatchTerminalLog.MONITOR_KEY_REDIS, CatchTerminalLog.MONITOR_SWITCH));
		}
	}

	@Test
	void startsNothingWithoutRedis() throws Throwable {
		int closedPort;
		// Port 0 gets a free port, and closing the socket leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		MonitorProcessor processor = new MonitorProcessor();
		// The anonymous subclass still reads redis.properties in its constructor; only the port is
		// replaced.
		processor.setRedisPropertyConfig(new RedisPropertyConfig() {
			@Override
			public int getPort() {
				return closedPort;
			}
		});
		// No "initiated" line means init() gave up once it could not reach Redis.
		assertFalse(logOf(() -> init(processor)).contains("initiated"));
	}

	@Test
	void logsFnOfHighestBitAndErc() throws Throwable {
		// DT 05 02: bits 0 and 2 of group 2, so F19; sent down.
		String log = process(processor(), 0, LINK_CHECK.replace("01004716", "05024716"));
		assertTrue(log.contains("LinkCheck - =======下行报文areaCode=1234;terminalAddr=513;AFN=2;FN=19;"), log);
		// An Event frame (AFN 0x0E) whose ERC byte, byte 50, is 0x14.
		log = process(processor(), 1, "684a004a00688834120102000e600000010005030102140200000016");
		assertTrue(log.contains("Event - =======上行报文areaCode=1234;terminalAddr=513;AFN=14;FN=1;ERC=20;"), log);
		// A 50-byte Event request sent down holds no ERC.
		log = process(processor(), 0, "683a003a00684b34120102000e60000001000005aa16");
		assertTrue(log.contains("Event - =======下行报文areaCode=1234;terminalAddr=513;AFN=14;FN=1;ERC=0;"), log);
	}

	@Test
	void captureMatchesWildcardsAndNothingElse() throws Throwable {
		// AFN 0x11 and FN 0 match every AFN and FN; an address with a zero part, every terminal.
		assertTrue(captured(capture(0x11, 0, "12340000"), LINK_CHECK_51));
		assertTrue(captured(capture(2, 1, "00000000"), LINK_CHECK_51));
		// A fixed terminal 513 does not match terminal 51, even with AFN and FN wildcards.
		assertFalse(captured(capture(0x11, 0, "12340513"), LINK_CHECK_51));
		// The frame carries FN 1 and AFN 2, so FN 3 here, and AFN 4 below, must not match.
		assertFalse(captured(capture(2, 3, "12340000"), LINK_CHECK));
		assertFalse(captured(capture(4, 0, "12340000"), LINK_CHECK));
		CatchTerminalLog off = capture(0x11, 0, "12340000");
		// With switch 0 nothing is captured, even when every field is a wildcard.
		off.setSwtch(0);
		assertFalse(captured(off, LINK_CHECK));
	}
}
