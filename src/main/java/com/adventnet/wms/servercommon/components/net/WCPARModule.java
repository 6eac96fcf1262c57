package com.adventnet.wms.servercommon.components.net;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Control packets (pause, reconnect) sent to a session and not yet acknowledged, by sid.
 */
public class WCPARModule
{
	private static Logger logger = Logger.getLogger(WCPARModule.class.getName());

	/**
	 * Controls sent less acks received, by sid. The ack can come before the add that follows the
	 * write, so the two are counted and the entry goes at zero.
	 */
	private static ConcurrentHashMap<String, Integer> pendingAcks = new ConcurrentHashMap<String, Integer>();

	public static void addControlAck(String sid)
	{
		pendingAcks.merge(sid, 1, WCPARModule::sum);
	}

	public static void removeControlAck(String sid)
	{
		pendingAcks.merge(sid, -1, WCPARModule::sum);
		logger.info("HB--> control ack received. sid=" + sid);
	}

	private static Integer sum(Integer count, Integer change)
	{
		return count + change == 0 ? null : count + change;
	}

	public static boolean isAckPending(String sid)
	{
		Integer count = pendingAcks.get(sid);
		return count != null && count > 0;
	}
}
