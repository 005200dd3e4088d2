/*
 * Logs every terminal frame that passes through the processor, sorted into category loggers by the
 * frame's function byte. It also pushes copies of frames from watched terminals onto Redis lists.
 * doCanProcess hex-encodes byte content and reads the function byte, an FN value, the area code
 * and the terminal address. It matches these against the terminal list held by
 * RedisTerminalprocessor and the optional CatchTerminalLog filter. setRedisPropertyConfig must run
 * before init, which starts two background tasks that are given this processor. Jedis connections
 * and date formats are kept per thread in static ThreadLocals, and doCanProcess returns true on
 * every path that completes, so it never stops a message.
 */
package com.ls.athena.framework.monitor;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.athena.core.monitor.DirectMessageContext;
import com.ls.athena.framework.monitor.api.CatchTerminalLog;
import com.ls.athena.framework.monitor.api.CloseMonitorTimer;
import com.ls.athena.framework.monitor.api.LogMonitorThread;
import com.ls.athena.monitor.message.RedisPropertyConfig;
import com.ls.athena.monitor.message.RedisTerminalprocessor;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.IOUtils;

public class MonitorProcessor extends UnsettledMessageProcessor {

	/**
	 * Each category logger gets the frames of one function byte value in doCanProcess; catTerminal
	 * gets the frames picked by catLog.
	 */
	private final ILogger confirm = LoggerHelper.getLogger("Confirm");
	private final ILogger reset = LoggerHelper.getLogger("Reset");
	private final ILogger link = LoggerHelper.getLogger("LinkCheck");
	private final ILogger agentCommand = LoggerHelper.getLogger("AgentCommand");
	private final ILogger paramSet = LoggerHelper.getLogger("ParamSet");
	private final ILogger control = LoggerHelper.getLogger("Control");
	private final ILogger encrypt = LoggerHelper.getLogger("Encrypt");
	private final ILogger posiReport = LoggerHelper.getLogger("PosiReport");
	private final ILogger reqSetting = LoggerHelper.getLogger("ReqSetting");
	private final ILogger reqParam = LoggerHelper.getLogger("ReqParam");
	private final ILogger reqTask = LoggerHelper.getLogger("ReqTask");
	private final ILogger reqMisc = LoggerHelper.getLogger("ReqMisc");
	private final ILogger freeze = LoggerHelper.getLogger("Freeze");
	private final ILogger event = LoggerHelper.getLogger("Event");
	private final ILogger fileTransfer = LoggerHelper.getLogger("FileTransfer");
	private final ILogger transfer = LoggerHelper.getLogger("Transfer");
	private final ILogger catTerminal = LoggerHelper.getLogger("CatTerminal");
	private final ILogger logger = LoggerHelper.getLogger(MonitorProcessor.class);

	/**
	 * This must be set before init or getJedis runs, since both read its ip and port.
	 */
	private RedisPropertyConfig redisPropertyConfig;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own through getFormat.
	 */
	private static ThreadLocal<SimpleDateFormat> currentFormat = new ThreadLocal<SimpleDateFormat>();
	/**
	 * This is static, so all instances used on one thread share a single connection.
	 */
	private static ThreadLocal<Jedis> currentJedis = new ThreadLocal<Jedis>();
	
	
	/**
	 * While this is null, the capture block in doCanProcess is skipped.
	 */
	private CatchTerminalLog catLog = null;

	/**
	 * This pool runs the two monitor tasks started by init.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();
	
	public void init() {
		// The background tasks start only if Redis answers. Each task gets a connection of its own,
		// as a Jedis serves one thread at a time.
		if(getJedis() != null) {
			Thread thrd = new LogMonitorThread(new Jedis(redisPropertyConfig.getIp(), redisPropertyConfig.getPort()), this);
			Thread clos = new CloseMonitorTimer(new Jedis(redisPropertyConfig.getIp(), redisPropertyConfig.getPort()), this);
			pool.execute(thrd);
			pool.execute(clos);
			logger.info("================monitoring specials programm initiated================");
		}
	}
	
	
	/**
	 * Each thread gets its own connection, kept in a ThreadLocal and checked with ping. Any
	 * failure closes and drops it, so the next call opens a new one, and makes this return null.
	 */
	private Jedis getJedis() {
		Jedis jedis = currentJedis.get();
		try {
			if (jedis == null) {
				jedis = new Jedis(redisPropertyConfig.getIp(), redisPropertyConfig.getPort());
				currentJedis.set(jedis);
				// The connection is stored before the ping, so a failed ping reaches the catch
				// with it set, and the catch removes it again.
				jedis.ping();
			} else {
				jedis.ping();
			}
        } catch (Exception e) {
        		currentJedis.remove();
        		IOUtils.closeQuietly(jedis);
        		jedis = null;
        		System.out.println("获取jedis连接失败或者网络连接失败。。。");
			e.printStackTrace();
        }
		
		return jedis;
	}
	
	
	
	public RedisPropertyConfig getRedisPropertyConfig() {
		return redisPropertyConfig;
	}

	public void setRedisPropertyConfig(RedisPropertyConfig redisPropertyConfig) {
		this.redisPropertyConfig = redisPropertyConfig;
	}
	
	
	public CatchTerminalLog getCatLog() {
		return catLog;
	}

	public void setCatLog(CatchTerminalLog catLog) {
		this.catLog = catLog;
	}



	/**
	 * Frame parsing, logging and the Redis push all run only while the LinkCheck logger has info
	 * enabled. Otherwise the method just returns true.
	 */
	@Override
	protected boolean doCanProcess(MessageContext context) throws Exception {
		
		if (link.isInfoEnabled()) {
			Object obj = context.getContent();
			int afn = 0;
			int fn = 0;
			int areaCode = 0;
			int terminalAddr = 0;
			String terminalKey = "";
			int status = 0;
			
			// Direction 0 is logged as a downlink frame; any other value is logged as uplink.
			if (context instanceof DirectMessageContext) {
				status = ((DirectMessageContext)context).getDirection();
			}

			//获取报文信息，组成相关的key值
			if (obj instanceof byte[]) {
				
				
				byte[] bs = (byte[])obj;
				obj = StringUtils.encodeHex(bs);
				// Frames of 47 bytes or fewer keep AFN, FN, area code and address at 0, but are
				// still hex-encoded and logged under the AFN 0 logger.
				if(bs.length>47) {
					afn = bs[40] & 0xFF;
					fn = readPnFn(bs, 0);                                  
					// Hex chars 72-74 are byte 36 and 70-72 are byte 35, joined high byte first
					// and parsed as decimal. Bytes 0x34, 0x12 give 1234. A hex letter in either
					// byte throws NumberFormatException out of this method.
					areaCode = Integer.parseInt(((String)obj).substring(72, 74) + ((String)obj).substring(70, 72));
					// Bytes 37 and 38 are swapped and read as hex. Bytes 0xA0, 0x01 give "01A0",
					// which is 416.
					terminalAddr = Integer.parseInt(((String)obj).substring(76, 78) + ((String)obj).substring(74, 76), 16);      
					// Area 1234 with address 416 gives the key "1234#416$", which is matched as a
					// substring of each list name.
					terminalKey = areaCode + "#" + terminalAddr + "$";
					
					
					try {
						List<String> terminalList = RedisTerminalprocessor.getInstance().getTernimalList();
						if (terminalList != null && !terminalList.isEmpty()) {
							Jedis jedis = getJedis();
							for (String terminal : terminalList) {
								if (terminal.contains(terminalKey) && obj != null) {
									// Each matching list gets an entry such as "time#0#hex", where
									// the hex starts at byte 28. lpush puts the newest entry at
									// the head.
									jedis.lpush(terminal, getFormat().format(new Date()) + "#" + (status == 0 ? "0" : "1") + "#" + ((String)obj).substring(56));
								}
							}
						}
					} catch (Exception e) {
						// Any failure here, including a Redis error, is only logged, so the frame
						// is still logged below.
						logger.info("推送报文失败。。。");
					}
					
				}
			}
			
			
			// L counts the bytes after the first 28, so a 60-byte frame (120 hex chars) gives 32.
			// AFN 7 and values above 0x10 are not logged here. Non-byte content also keeps AFN 0,
			// and the casts then need it to be a String. An Event frame too short to hold the ERC
			// byte, byte 50, logs ERC=0.
			switch(afn) {
			case 0:
				confirm.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 1:
				reset.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 2:
				link.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 3:
				agentCommand.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 4:
				paramSet.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 5:
				control.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 6:
				encrypt.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 8:
				posiReport.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 9:
				reqSetting.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xA:
				reqParam.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xB:
				reqTask.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xC:
				reqMisc.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xD:
				freeze.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xE:
				event.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";ERC=" + (((String)obj).length() > 101 ? Integer.parseInt(((String)obj).substring(100, 102),16) : 0) + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0xF:
				fileTransfer.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + ";报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			case 0x10:
				transfer.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + "报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
				break;
			}
			// A catLog AFN of 0x11 captures frames of any AFN. Otherwise its AFN must equal this
			// frame's.
			if(catLog!=null&&catLog.getSwtch()!=0
					&&(catLog.getAfn() == 0x11 || catLog.getAfn() == afn)
					){
				// A catLog FN of 0 captures frames of any FN.
				if(catLog.getFn()==0){
					List addrList = catLog.getTermAddr();
					for(int i=0;i<addrList.size();i++){
						// Each entry is turned into a two-int pair by getAddr. An entry with a
						// zero in either slot captures every terminal; otherwise both area code
						// and address must match. A frame is logged once for each entry that
						// matches it, so overlapping entries log it more than once.
						int addrs[] = CatchTerminalLog.getAddr(String.valueOf(addrList.get(i)));
						logger.info(addrs[0] + "|" + addrs[1]);
						if(addrs[0]!=0&&addrs[1]!=0){
							if(areaCode==addrs[0]&&terminalAddr==addrs[1]){
								catTerminal.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + "报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
							}
						}else{
							catTerminal.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + "报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
						}	
					}
					// Returning here skips the FN-specific check below, so a frame is captured at
					// most once per entry.
					return true;
				}
				
				// When catLog's FN is neither 0 nor this frame's FN, nothing is captured and the
				// method falls through to return true.
				if(catLog.getFn()==fn){
					List addrList = catLog.getTermAddr();
					for(int i=0;i<addrList.size();i++){
						int addrs[] = CatchTerminalLog.getAddr(String.valueOf(addrList.get(i)));
						logger.info(addrs[0] + "|" + addrs[1]);
						if(addrs[0]!=0&&addrs[1]!=0){
							if(areaCode==addrs[0]&&terminalAddr==addrs[1]){
								catTerminal.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + "报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
							}
						}else{
							catTerminal.info("=======" + (status == 0 ? "下行报文" : "上行报文") + "areaCode=" + areaCode + ";terminalAddr=" + terminalAddr + ";AFN=" + afn + ";FN=" + fn + "报文内容: " + obj + ";报文长度L=" + ((((String)obj).length() - 56) / 2) + "=======");
						}	
					}
					return true;
				}
			}
			
			
		
		}
		// The processor always accepts the message; this method only observes it.
		return true;
	}
	
	/**
	 * The format is created lazily, once per thread, and reused on later calls.
	 */
	static SimpleDateFormat getFormat() {
		SimpleDateFormat format = currentFormat.get();
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			currentFormat.set(format);
		}
		return format;
	}

	/**
	 * Gets its result from a bitmap in byte 44 and a group number in byte 45, minus start. The
	 * result is group*8 plus the position of the highest set bit, plus 1. With byte 44 = 0x05,
	 * byte 45 = 1 and start 0, it returns 8 + 2 + 1 = 11.
	 */
	private int readPnFn(byte[] databuf, int start) throws Exception {

		int pn = 0;

		int bitmap = databuf[44] & 0xFF;
		int pnBase = databuf[45] & 0xFF;

		if (pnBase == 0 && bitmap == 0) {
			pn = 0;
		}

		int base = (pnBase - start) * 8;

		int test = 1;
		// Later bits overwrite pn, so only the highest set bit counts. A zero bitmap leaves pn at
		// 0.
		for (int i = 0; i < 8; i++) {
			if ((test & bitmap) != 0) {
				pn = base + i + 1;
			}
			test <<= 1;
		}

		return pn;
	}

	
}
