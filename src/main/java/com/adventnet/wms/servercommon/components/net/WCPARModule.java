package com.adventnet.wms.servercommon.components.net;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Control packets (pause, reconnect) sent to a session and not yet acknowledged, by sid.
 */
public class WCPARModule
{
	private static Logger logger = Logger.getLogger(WCPARModule.class.getName());

	private static ConcurrentHashMap<String, Long> pendingAcks = new ConcurrentHashMap<String, Long>();

	public static void addControlAck(String sid)
	{
		pendingAcks.put(sid, System.currentTimeMillis());
	}

	public static void removeControlAck(String sid)
	{
		if (pendingAcks.remove(sid) != null)
		{
			logger.info("HB--> control ack received. sid=" + sid);
		}
	}

	public static boolean isAckPending(String sid)
	{
		return pendingAcks.containsKey(sid);
	}
}
