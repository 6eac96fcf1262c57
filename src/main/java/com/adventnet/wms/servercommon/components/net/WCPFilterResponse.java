/*
 * Holds a filter's decision about a request. The constructor is private, so a value comes only
 * from the four static factories. pass sets neither flag, drop sets drop, and both redirect forms
 * set redirect plus either a pool and ip or a table of ips.
 */
package com.adventnet.wms.servercommon.components.net;

import java.util.Hashtable;
import java.util.Set;

/**
 * What a WCPFilter answers for an rkey: drop, pass, redirect to a pool and ip, or redirect to a
 * table of pool -> ips.
 */
public class WCPFilterResponse
{
	private boolean drop = false;
	private boolean redirect = false;
	private String poolName = null;
	private String ip = null;
	private Hashtable<String, Set<String>> ips = null;

	private WCPFilterResponse()
	{
	}

	public static WCPFilterResponse drop()
	{
		WCPFilterResponse res = new WCPFilterResponse();
		res.drop = true;
		return res;
	}

	public static WCPFilterResponse pass()
	{
		return new WCPFilterResponse();
	}

	public static WCPFilterResponse redirect(String poolName, String ip)
	{
		WCPFilterResponse res = new WCPFilterResponse();
		res.redirect = true;
		res.poolName = poolName;
		res.ip = ip;
		return res;
	}

	public static WCPFilterResponse redirect(Hashtable<String, Set<String>> ips)
	{
		WCPFilterResponse res = new WCPFilterResponse();
		res.redirect = true;
		res.ips = ips;
		return res;
	}

	public boolean isDroppedRequest()
	{
		return drop;
	}

	/**
	 * True for both redirect forms. getIps is null for the pool-and-ip form, and getPoolName and
	 * getIp are null for the table form.
	 */
	public boolean doRedirect()
	{
		return redirect;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public String getIp()
	{
		return ip;
	}

	public Hashtable<String, Set<String>> getIps()
	{
		return ips;
	}
}
