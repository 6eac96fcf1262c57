package com.adventnet.wms.servercommon.components.net.util;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small helpers of the WCP stack.
 */
public class WCPUtil
{
	private static Logger logger = Logger.getLogger(WCPUtil.class.getName());

	/**
	 * ip -> lock object with the number of holders; the entry goes once the last holder releases.
	 */
	private static final HashMap<String, IPLock> registerLocks = new HashMap<String, IPLock>();

	private static class IPLock
	{
		int count;
	}

	public static boolean isNull(String str)
	{
		return str == null || str.trim().length() == 0;
	}

	public static void printDebugLogs(String msg)
	{
		logger.log(Level.FINE, msg);
	}

	/**
	 * The lock object of this ip. Every call must be followed by one releaseObjForRegister(ip).
	 */
	public static Object getObjLockForRegister(String ip)
	{
		synchronized (registerLocks)
		{
			IPLock lock = registerLocks.get(ip);
			if (lock == null)
			{
				lock = new IPLock();
				registerLocks.put(ip, lock);
			}
			lock.count++;
			return lock;
		}
	}

	public static void releaseObjForRegister(String ip)
	{
		synchronized (registerLocks)
		{
			IPLock lock = registerLocks.get(ip);
			if (lock != null && --lock.count <= 0)
			{
				registerLocks.remove(ip);
			}
		}
	}
}
