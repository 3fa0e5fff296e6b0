/*
 * Holds a wait timeout and polling interval in milliseconds, with the timeout capped at
 * MAX_TIMEOUT.
 */
package kd.bos.bal.business.core;

import java.io.Serializable;

/**
 * 超时等待策略
 */
public class WaitType implements Serializable
{
	/**
	 * 最大超时值（5分钟）
	 */
	public static final int MAX_TIMEOUT = 5 * 60 * 1000;
	public static final int MIN_INTERVAL = 500;
	public static final int DEF_INTERVAL = 1000;

	private static final long serialVersionUID = 9064891914524135226L;

	/**
	 * 等待超时 毫秒
	 */
	private int timeOut = 0;

	/**
	 * 时间间隔 毫秒
	 */
	private int interval = DEF_INTERVAL;

	/**
	 * An interval outside MIN_INTERVAL..timeout is ignored and stays 1000; for example, (600000,
	 * 200) gives timeout 300000 and interval 1000.
	 */
	public WaitType(int timeOut, int interval)
	{
		super();
		this.timeOut = Math.min(timeOut, MAX_TIMEOUT);
		if (interval >= MIN_INTERVAL && interval <= this.timeOut)
		{
			this.interval = interval;
		}
	}

	public int getInterval()
	{
		return interval;
	}

	public int getTimeOut()
	{
		return timeOut;
	}

	@Override
	public String toString() {
		return "WaitType [timeOut=" + timeOut + ", interval=" + interval + "]";
	}

}
