package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * The sending side of WCP for the server's own code: holds the connection pools by name and sends
 * data and requests through them.
 */
public class WCPDispatcher
{
	private static Logger logger = Logger.getLogger(WCPDispatcher.class.getName());

	private static boolean initialized = false;

	private static Hashtable<String, WCPServerConnPool> poolMap = new Hashtable<String, WCPServerConnPool>();

	public static synchronized boolean initialize()
	{
		if (initialized)
		{
			logger.info("HB--> WCPDispatcher already Initialized.");
			return false;
		}
		initialized = true;
		logger.info("[WCPDispatcher - Initilized!!]");
		return true;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Makes the pool of the config and attaches it to the config. A pool name that exists is not
	 * made again: the existing pool is attached instead.
	 *
	 * @return 1 when the pool was made, 0 when a pool of that name already existed
	 */
	public static synchronized int createWCPConnPool(WCPConnPoolConfig config) throws Exception
	{
		if (!initialized)
		{
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized-createWCPConnPool");
		}
		WCPServerConnPool pool = poolMap.get(config.getPoolName());
		if (pool != null)
		{
			logger.info("HB--> WCPConnPool already present. poolName=" + config.getPoolName());
			config.setConnPool(pool);
			return 0;
		}
		pool = new WCPServerConnPool(config);
		config.setConnPool(pool);
		poolMap.put(config.getPoolName(), pool);
		pool.start();
		return 1;
	}

	public static int createWCPConnPool(String poolName, String serverType, String remoteServerType, String cluster, String context) throws Exception
	{
		return new WCPConnPoolConfig(poolName, serverType, remoteServerType, cluster).setContext(context).create();
	}

	public static void sendDataToDc(String poolName, int dataType, String data, String dcName, String ip, String cluster) throws Exception
	{
		getPool(poolName).sendData(dcName, cluster, ip, dataType, data.getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * Sends data with no data type (-1) to the DR dc.
	 */
	public static void sendDataToDr(String poolName, String data, String ip, String cluster) throws Exception
	{
		getPool(poolName).sendData(DC.getDrDCId(), cluster, ip, -1, data.getBytes(StandardCharsets.UTF_8), null);
	}

	public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception
	{
		return getPool(poolName).sendRequest(DC.getDCId(), null, null, req, listener, null);
	}

	public static WCPFuture sendRequestToDc(String poolName, String dcName, WCPRequest req, WCPResponseCBListener listener) throws Exception
	{
		return getPool(poolName).sendRequest(dcName, null, null, req, listener, null);
	}

	public static WCPFuture sendRequestToDR(String poolName, WCPRequest req, WCPResponseCBListener listener, String ip, String cluster) throws Exception
	{
		return getPool(poolName).sendRequest(DC.getDrDCId(), cluster, ip, req, listener, null);
	}

	public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception
	{
		WCPSessionManager.sendCBNotifyData(destination, dataType, data);
	}

	/**
	 * Sends data with the given headers to ip (a seed of this dc when null).
	 */
	public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable<String, String> headers) throws Exception
	{
		getPool(poolName).sendData(DC.getDCId(), null, ip, dataType, data, headers);
	}

	/**
	 * Sends data on for forwarding: header frwdinfo carries the remaining frwdinfo and route gets
	 * this server's ip appended, so the next server can count the hops.
	 */
	public static void frwdData(String poolName, String ip, int dataType, byte[] data, Hashtable frwdinfo, Hashtable headers) throws Exception
	{
		Hashtable<String, String> frwdHeaders = headers == null ? new Hashtable<String, String>() : new Hashtable<String, String>(headers);
		frwdHeaders.put("frwdinfo", HttpDataWraper.getString(frwdinfo));
		String route = frwdHeaders.get("route");
		frwdHeaders.put("route", CommonUtil.isEmpty(route) ? WCPConfManager.getServerIp() : route + "|" + WCPConfManager.getServerIp());
		frwdData(poolName, ip, dataType, data, frwdHeaders);
	}

	public static void frwdData(String poolName, int dataType, byte[] data, Hashtable frwdinfo, Hashtable headers) throws Exception
	{
		frwdData(poolName, null, dataType, data, frwdinfo, headers);
	}

	public static void forwardRequest(String poolName, String ip, WCPPacket packet, WCPResponse res) throws Exception
	{
		getPool(poolName).forwardRequest(ip, packet, res);
	}

	private static WCPServerConnPool getPool(String poolName) throws Exception
	{
		if (!initialized)
		{
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_WCP_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCP not Initialized");
		}
		WCPServerConnPool pool = poolName == null ? null : poolMap.get(poolName);
		if (pool == null)
		{
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CONNECTION_POOL_NOT_INITIALIZED.getErrorCode(), 1);
			throw new Exception("WCPConnPool not found. poolName=" + poolName);
		}
		return pool;
	}
}
