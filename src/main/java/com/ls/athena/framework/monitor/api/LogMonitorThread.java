/*
 * Every 180 seconds, reads the switch field of the Redis log-monitor hash and, when it is on and
 * the shared MonitorProcessor holds no capture, builds a CatchTerminalLog from the hash's function
 * code, info point, start hour and terminal list and stores it there. CloseMonitorTimer later
 * turns the switch off and clears that capture.
 */
package com.ls.athena.framework.monitor.api;

import com.ls.athena.framework.monitor.MonitorProcessor;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * 日志监控线程类，定时监控是否开启日志抓取功能
 */
public class LogMonitorThread extends Thread {
	
	private Jedis jedis;
	private MonitorProcessor mp;
	private ILogger logger = LoggerHelper.getLogger(LogMonitorThread.class);
	
	public LogMonitorThread(Jedis jedis, MonitorProcessor mp) {
		super();
		this.jedis = jedis;
		this.mp = mp;
	}


	@Override
	public void run() {
		while(true){
			//主站是否主动抄读     0:关 1:开
			byte[] swc = jedis.hget(getBytes(CatchTerminalLog.MONITOR_KEY_REDIS), getBytes(CatchTerminalLog.MONITOR_SWITCH));
			// Only the last byte of the switch value is compared with this, so a value such as
			// "x#1" counts as on.
			byte[] one = getBytes("1");
			// A missing or malformed field drops this poll only, and the next one tries again.
			try {
				//开启主动抄读		并且当前没有正在监控的
				if(swc != null && swc[swc.length-1] == one[0] && mp.getCatLog() == null){
					CatchTerminalLog catLog = new CatchTerminalLog();
					//功能码
					String afn = jedis.hget(CatchTerminalLog.MONITOR_KEY_REDIS, CatchTerminalLog.MONITOR_AFN);
					// Keeps the text after the first "#", or the whole value if there is none:
					// "A#12" gives 12, and "5" gives 5.
					afn = afn.substring(afn.indexOf("#")+1, afn.length());
					catLog.setAfn(Integer.valueOf(afn));
					//信息点号
					String fn = jedis.hget(CatchTerminalLog.MONITOR_KEY_REDIS,CatchTerminalLog.MONITOR_FN);
					fn = fn.substring(fn.indexOf("#")+1, fn.length());
					catLog.setFn(Integer.valueOf(fn));
					//主站是否主动抄读     0:关 1:开
					catLog.setSwtch(1);
					//开始时间
					String time = jedis.hget(CatchTerminalLog.MONITOR_KEY_REDIS, "TIME");
					time = time.substring(time.indexOf("#")+1, time.length());
					catLog.setTime(Integer.valueOf(time));
					
					String sl = jedis.hget(CatchTerminalLog.MONITOR_KEY_REDIS, CatchTerminalLog.MONITOR_TERMINAL);
					// Drops everything up to the first "|" and then splits on "|", so "x|001|002"
					// gives [001, 002].
					sl = sl.substring(sl.indexOf("|")+1, sl.length());
					String[] tms = sl.split("\\|");
					List list = new ArrayList();
					for(String b : tms){
						list.add(b);
					}
					catLog.setTermAddr(list);
					
					mp.setCatLog(catLog);
					// The three stripped values are logged with no separator between them.
					logger.info(afn+fn+time);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			try {
				//180秒 定时查看 监控开关是否打开
				Thread.sleep(180000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt, as at shutdown, ends the thread.
				return;
			}
		}
	}
	
	
	public static byte[] getBytes(String str){
		try {
			if(str == null) return null;
			return  str.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
