package com.ls.athena.framework.monitor.api;

import com.ls.athena.framework.monitor.MonitorProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;

import redis.clients.jedis.Jedis;

/**
 * 定时关闭超时的日志监控
 */
public class CloseMonitorTimer extends Thread {
	
	private Jedis jedis;
	private MonitorProcessor mp;
	
	public CloseMonitorTimer(Jedis jedis, MonitorProcessor mp) {
		super();
		this.jedis = jedis;
		this.mp = mp;
	}

	@Override
	public  void run(){
		while(true){
			//获取当前时间（小时）
			SimpleDateFormat sdf = new SimpleDateFormat("HH");
			int currTime = Integer.valueOf(sdf.format(new Date()));
			//判断系统是否正在监控，且当前时间距监控的开始时间是否超过一小时
			try {
				// Closes only when the hours since the start, counted past midnight, exceed 1, so a
				// start at hour 9 closes from hour 11 and one at hour 23 from hour 1.
				if((mp.getCatLog() != null) && ((currTime - mp.getCatLog().getTime() + 24) % 24 > 1 )){
					//关闭日志监控
					jedis.hset(CatchTerminalLog.MONITOR_KEY_REDIS, CatchTerminalLog.MONITOR_SWITCH, "0");
					mp.setCatLog(null);
					
				}
				//180秒 定时检查
				Thread.sleep(180000);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt, as at shutdown, ends the timer.
				return;
			}
			
			
		}
	}

}
