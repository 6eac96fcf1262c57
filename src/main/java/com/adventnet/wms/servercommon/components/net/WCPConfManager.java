/*
 * Reads WCP settings from conf/wcp.conf on the first lookup and caches them for the rest of the
 * run; every getter supplies its own default. Integer settings go through WMSUtil.getInteger with
 * the getter's default. The servlet mappings are read separately, on each call.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.util.Properties;

/**
 * WCP settings of this server (conf/wcp.conf) with the defaults each getter falls back to, and the
 * uri -> servlet mappings (conf/wcpservlets.conf).
 */
public class WCPConfManager
{
	/**
	 * Stays null until the first get. After that, edits to wcp.conf are not seen until restart. An
	 * unreadable file yields empty properties, so every getter returns its default and the file is
	 * not read again.
	 */
	private static Properties wcpConf = null;

	/**
	 * Synchronized so that concurrent first callers load the file only once.
	 */
	private static synchronized String get(String key, String defaultValue)
	{
		if (wcpConf == null)
		{
			wcpConf = ServerUtil.getConfProperties("wcp.conf");
		}
		return wcpConf.getProperty(key, defaultValue);
	}

	private static int getInt(String key, int defaultValue)
	{
		// The string lookup has no default; the raw value, which may be null, goes to
		// WMSUtil.getInteger together with the int default.
		return WMSUtil.getInteger(get(key, null), defaultValue);
	}

	public static String getServerIp()
	{
		return get("serverip", "127.0.0.1");
	}

	public static int getWCPPort()
	{
		return getInt("port", 7770);
	}

	public static int getWCPSSLPort()
	{
		return getInt("sslport", -1);
	}

	public static String getSecret()
	{
		return get("secret", "");
	}

	public static String getWCPURI()
	{
		return get("uri", "wcp");
	}

	public static String getWCPLBTechnique()
	{
		return get("lbtechnique", "roundrobin");
	}

	public static int getWCPIPQueueSize()
	{
		return getInt("ipqueuesize", 1000);
	}

	public static int getWCPAckQueueSize()
	{
		return getInt("ackqueuesize", 1000);
	}

	public static int getWCPMinConnPerIP()
	{
		return getInt("minconnperip", 1);
	}

	public static int getWCPMaxConnPerIP()
	{
		return getInt("maxconnperip", 2);
	}

	public static int getWCPMaxDataPerConn()
	{
		return getInt("maxdataperconn", 1000);
	}

	public static int getWCPMaxDataAddRetryCount()
	{
		return getInt("maxdataaddretrycount", 3);
	}

	public static int getCallBackHandlerCorePoolSize()
	{
		return getInt("cbhandler.coresize", 1);
	}

	public static int getCallBackHandlerMaxPoolSize()
	{
		return getInt("cbhandler.maxsize", 2);
	}

	public static int getResponseHandlerCorePoolSize()
	{
		return getInt("reshandler.coresize", 1);
	}

	public static int getResponseHandlerMaxPoolSize()
	{
		return getInt("reshandler.maxsize", 2);
	}

	public static int getIDBCallBackHandlerCorePoolSize()
	{
		return getInt("idbcbhandler.coresize", 1);
	}

	public static int getIDBCallBackHandlerMaxPoolSize()
	{
		return getInt("idbcbhandler.maxsize", 2);
	}

	/**
	 * Default timeout of a WCP request, in seconds.
	 */
	public static int getRequestTimeOut()
	{
		return getInt("requesttimeout", 30);
	}

	public static String getWCPHome()
	{
		// Example: dataHome /opt/srv/data/ gives /opt/srv/data/newbqueue/wcp/, with a trailing
		// separator. The path reflects whatever dataHome holds at call time, so it changes once
		// WMSServer.start has set it.
		return ServerUtil.dataHome + "newbqueue" + File.separator + "wcp" + File.separator;
	}

	public static Properties getServletProperties()
	{
		// Unlike wcp.conf, this file is re-read on every call, so a change shows at the next call;
		// an unreadable file gives empty properties.
		return ServerUtil.getConfProperties("wcpservlets.conf");
	}
}
