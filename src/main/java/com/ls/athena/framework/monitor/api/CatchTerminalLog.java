package com.ls.athena.framework.monitor.api;

import java.util.List;

/**
 * 抓取终端日志
 */
public class CatchTerminalLog {

	/**
	 * 日志监控 key
	 */
	public static final String MONITOR_KEY_REDIS = "LT$LOGMON";
	
	/**
	 * 功能码 key
	 */
	public static final String MONITOR_AFN = "AFN";
	/**
	 * 主站是否主动抄读 key
	 */
	public static final String MONITOR_SWITCH = "SWC";
	/**
	 * 监控终端 key
	 */
	public static final String MONITOR_TERMINAL = "TERML";
	/**
	 * Hash field for the info point number, read under MONITOR_KEY_REDIS like the other keys.
	 */
	public static final String MONITOR_FN = "FN";
	
	/**
	 * 功能码
	 */
	private int afn;
	/**
	 * 信息点号
	 */
	private int fn = 0;
	/**
	 * 终端地址
	 */
	private List termAddr;
	/**
	 *  主站是否主动抄读     0:关 1:开
	 */
	private int swtch;
	/**
	 * 开始时间
	 */
	private int time;
	
	
	/**
	 *  获得功能码
	 * @return 功能码
	 */
	public int getAfn() {
		return afn;
	}
	/**
	 *  设置功能码
	 * @param afn 功能码
	 */
	public void setAfn(int afn) {
		this.afn = afn;
	}
	/**
	 *  获得信息点号
	 * @return 信息点号
	 */
	public int getFn() {
		return fn;
	}
	/**
	 *  设置信息点号
	 * @param fn 信息点号
	 */
	public void setFn(int fn) {
		this.fn = fn;
	}
	/**
	 *  获得终端地址
	 * @return 终端地址
	 */
	public List getTermAddr() {
		return termAddr;
	}
	/**
	 *  设置终端地址
	 * @param termAddr 终端地址
	 */
	public void setTermAddr(List termAddr) {
		this.termAddr = termAddr;
	}
	/**
	 * 是否主动抄读
	 * @return 是否主动抄读 0:关    1: 开 
	 */
	public int getSwtch() {
		return swtch;
	}
	/**
	 * 是否主动抄读
	 * @param swtch 是否主动抄读 0:关    1: 开 
	 */
	public void setSwtch(int swtch) {
		this.swtch = swtch;
	}
	/**
	 *  获得开始时间
	 * @return 开始时间
	 */
	public int getTime() {
		return time;
	}
	/**
	 *  设置开始时间
	 * @param time 开始时间
	 */
	public void setTime(int time) {
		this.time = time;
	}
	
	//获取终端地址，转为数字格式行政区划码和终端地址
	public static int[] getAddr(String addr){
		int[] addrs = new int[2];
		// The first four characters become the region code and the rest the terminal address, each
		// parsed as a decimal number, so leading zeros are dropped: "12340056" gives {1234, 56}.
		// Fewer than four characters or any non-digit throws.
		addrs[0] = Integer.parseInt(addr.substring(0, 4));
		addrs[1] = Integer.parseInt(addr.substring(4));
		return addrs;
	}

}
