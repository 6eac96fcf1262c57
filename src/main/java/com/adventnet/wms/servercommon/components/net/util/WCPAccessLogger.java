package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;

import java.util.logging.Logger;

/**
 * Access log of the requests handed to a WCP servlet.
 */
public class WCPAccessLogger
{
	private static Logger logger = Logger.getLogger(WCPAccessLogger.class.getName());

	public static void log(WCPRequest req)
	{
		logger.info("[WCPAccess][" + req.getURI() + "][" + req.getRemoteIp() + "][" + req.getHeader("wcpuri") + "]");
	}
}
