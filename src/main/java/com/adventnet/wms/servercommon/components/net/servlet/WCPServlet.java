package com.adventnet.wms.servercommon.components.net.servlet;

/**
 * Handles the requests of the uris mapped to it in WCPServletMapper; it answers through
 * res.sendResponse().
 */
public interface WCPServlet
{
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception;
}
