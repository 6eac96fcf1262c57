/*
 * Writes WCP counters, timings, errors and misuse reports as single log lines and keeps no counts
 * in memory. Every public method passes a fixed stat name and its arguments to record, which uses
 * FINE for counters and timings and INFO for errors, missing servlets, failed filters and forward
 * misuse. What gets kept therefore depends wholly on the logger's level.
 */
package com.adventnet.wms.servercommon.components.net.stats;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WCP statistics. They are recorded as log lines (prefix "WCPSTATS--> "): counters and timings at
 * FINE, errors and misuse at INFO.
 */
public class WCPStats
{
	private static Logger logger = Logger.getLogger(WCPStats.class.getName());

	/**
	 * Builds the line only when the level is loggable, so disabled FINE stats cost no string work.
	 * Each value goes in its own brackets in argument order, a null as "null":
	 * addWCPHandlerProcessingTime("ping", 12) gives "WCPSTATS--> handlertime[ping][12]".
	 */
	private static void record(Level level, String stat, Object... values)
	{
		if (logger.isLoggable(level))
		{
			StringBuilder sb = new StringBuilder("WCPSTATS--> ").append(stat);
			for (Object v : values)
			{
				sb.append('[').append(v).append(']');
			}
			logger.log(level, sb.toString());
		}
	}

	/**
	 * Logged at INFO, so errors show even when the FINE counters are off.
	 */
	public static void addErrorStats(String error, String info)
	{
		record(Level.INFO, "error", error, info);
	}

	public static void addIDBLoadTestStats(String type, String dc, String batchId, long receiveTime, long responseTime, long payloadSize)
	{
		record(Level.FINE, "idbloadtest", type, dc, batchId, receiveTime, responseTime, payloadSize);
	}

	public static void addServerSessionStats(String status, String reqSource, String uri, String source, String ip, String poolName, String context, String sid, long time)
	{
		record(Level.FINE, "serversession", status, reqSource, uri, source, ip, poolName, context, sid, time);
	}

	public static void addWCPAPIHits(String serverType, String remoteServerType, String remoteIp, String servletUri, String status, long time)
	{
		record(Level.FINE, "apihits", serverType, remoteServerType, remoteIp, servletUri, status, time);
	}

	public static void addWCPSrvHits(String serverType, String remoteServerType, String remoteIp, String servletUri, String status, long time)
	{
		record(Level.FINE, "srvhits", serverType, remoteServerType, remoteIp, servletUri, status, time);
	}

	public static void addWCPConnection(String serverType, String remoteServerType, String poolName, String remoteIp, String status, String type, String reason, long connLife)
	{
		record(Level.FINE, "connection", serverType, remoteServerType, poolName, remoteIp, status, type, reason, connLife);
	}

	public static void addWCPForwardMisuse(String serverType)
	{
		record(Level.INFO, "forwardmisuse", serverType);
	}

	public static void addWCPHandlerProcessingTime(String handler, long time)
	{
		record(Level.FINE, "handlertime", handler, time);
	}

	/**
	 * Shares the stat name handlertime with the two-argument form; the two kinds of line differ
	 * only in having seven bracketed values instead of two.
	 */
	public static void addWCPHandlerProcessingTime(String serverType, String remoteServerType, String cluster, String poolName, String context, String handler, long time)
	{
		record(Level.FINE, "handlertime", serverType, remoteServerType, cluster, poolName, context, handler, time);
	}

	public static void addWCPListenerStats(String type, String source, long time)
	{
		record(Level.FINE, "listener", type, source, time);
	}

	public static void sendRandomSidCount(String uri, String reqSource, String sid)
	{
		record(Level.FINE, "randomsid", uri, reqSource, sid);
	}

	/**
	 * The servlet uri and the request uri go as separate values, in that order, after the remote
	 * server type and ip.
	 */
	public static void servletNotFound(String remoteServerType, String remoteIp, String servletUri, String uri)
	{
		record(Level.INFO, "servletnotfound", remoteServerType, remoteIp, servletUri, uri);
	}

	public static void wcpFilterFailed(String type, String filter, String uri, String ip)
	{
		record(Level.INFO, "filterfailed", type, filter, uri, ip);
	}
}
