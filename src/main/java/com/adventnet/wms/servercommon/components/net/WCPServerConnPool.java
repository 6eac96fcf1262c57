/*
 * Sends data and requests from this server to the seed ips of a remote cluster, keeping for each
 * ip a list of client connections opened on demand and a queue used while that ip is paused.
 * sendData and sendRequest pick an ip from getIps, rotating with nextIndex, and get a connection
 * through getConnection, which balances on each connection's pending request count. sendRequest
 * records each request in futureMap until a response takes it out through removeWCPFutureObj or
 * the timeout thread completes it with 408. Packets the connections read come back through
 * handleCallBackPacket to one of three handlers, and pause and resume controls for an ip go
 * through handleControl.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBNotifyHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseHandler;
import com.adventnet.wms.servercommon.components.net.connection.WCPClientConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client side of WCP for one WCPConnPoolConfig: connections to the seeds of the remote
 * cluster, load balanced over the ips, the pending requests of the pool and the handlers that the
 * connections hand responses and callbacks to. Made by WCPDispatcher.createWCPConnPool.
 */
public class WCPServerConnPool
{
	private static Logger logger = Logger.getLogger(WCPServerConnPool.class.getName());

	/**
	 * Shared by every pool, so request ids are unique across all pools in this JVM. The id is the
	 * last part of the reqid header.
	 */
	private static AtomicLong reqIdCounter = new AtomicLong(0);

	/**
	 * Completes requests past their expiry with a 408 response.
	 */
	private static ScheduledExecutorService timeoutService = Executors.newSingleThreadScheduledExecutor(r -> {
		// A single daemon thread runs all the timeouts, so it does not keep the JVM alive.
		Thread t = new Thread(r, "WCP-RequestTimeOut");
		t.setDaemon(true);
		return t;
	});

	private WCPConnPoolConfig config;
	private String poolName;
	private String clusterName;

	private volatile String lbTechnique;
	private volatile int ipQueueSize;
	private volatile int ackQueueSize;
	private volatile int minConnPerIp;
	private volatile int maxConnPerIp;
	private volatile int maxDataPerConn;
	private volatile int maxDataAddRetryCount;
	private volatile boolean forceCloseConn = false;

	/**
	 * Rotation counter for round-robin ip choice. It is allowed to overflow, because nextIndex
	 * uses floorMod on it.
	 */
	private AtomicInteger lbCounter = new AtomicInteger(0);
	private AtomicLong packetIdCounter = new AtomicLong(0);

	/**
	 * One IPConnections per remote ip. Its instance is also the lock for that ip's connection
	 * list, pause flag and queue.
	 */
	private ConcurrentHashMap<String, IPConnections> ipConnMap = new ConcurrentHashMap<String, IPConnections>();
	/**
	 * Pending requests by request id. Each entry also names the connection the request was written
	 * on, so that connection's pending count can be decremented when the entry leaves.
	 */
	private ConcurrentHashMap<String, PendingRequest> futureMap = new ConcurrentHashMap<String, PendingRequest>();

	private WCPResponseHandler responseHandler;
	private WCPCBNotifyHandler cbNotifyHandler;
	private WCPIDBCBNotifyHandler idbCBNotifyHandler;

	WCPServerConnPool(WCPConnPoolConfig config)
	{
		this.config = config;
		this.poolName = config.getPoolName();
		// A config without a cluster targets this server's own cluster, and getSeeds then treats
		// that cluster as the pool's own.
		this.clusterName = config.getClusterName() != null ? config.getClusterName() : DC.getCluster();
		this.lbTechnique = config.getLbTech();
		this.ipQueueSize = config.getIpQueueSize();
		this.ackQueueSize = config.getAckQueueSize();
		this.minConnPerIp = config.getMinConnPerIp();
		this.maxConnPerIp = config.getMaxConnPerIp();
		this.maxDataPerConn = config.getMaxDataPerConn();
		this.maxDataAddRetryCount = config.getMaxDataAddRetryCount();

		// Each handler gets its own directory under the WCP home, per pool, so pools with
		// different names do not share handler files.
		String home = WCPConfManager.getWCPHome() + poolName + File.separator;
		responseHandler = new WCPResponseHandler(this, home + "response" + File.separator, "response", 1000);
		cbNotifyHandler = new WCPCBNotifyHandler(this, home + "cbnotify" + File.separator, "cbnotify", 1000);
		idbCBNotifyHandler = new WCPIDBCBNotifyHandler(this, home + "idbcbnotify" + File.separator, "idbcbnotify", 1000);
	}

	void start()
	{
		// The three handlers are started before any connection is opened here, so they are already
		// running when the first packets come back.
		responseHandler.start();
		cbNotifyHandler.start();
		idbCBNotifyHandler.start();
		if (config.getForceCreateMinConnections())
		{
			createMinConnections();
		}
		logger.info("[WCPServerConnPool][created][" + poolName + "][" + clusterName + "][" + config.getContext() + "]");
	}

	public WCPConnPoolConfig getConfig()
	{
		return config;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public String getContext()
	{
		return config.getContext();
	}

	public String getServerType()
	{
		return config.getServerType();
	}

	public String getRemoteServerType()
	{
		return config.getRemoteServerType();
	}

	/**
	 * The remote cluster of the config, or this server's own cluster when the config names none.
	 */
	public String getClusterName()
	{
		return clusterName;
	}

	/**
	 * Sends one data packet to a seed of the given dc (any dc when null) of the given cluster (the
	 * pool's when null), or to ip when it is given. A send that can't be written after
	 * maxDataAddRetryCount tries is reported through WCPSessionManager.returnErrorMsg. While the
	 * chosen ip is paused the packet waits in that ip's queue.
	 */
	public void sendData(String dcId, String cluster, String ip, int dataType, byte[] data, Hashtable<String, String> headers) throws Exception
	{
		// Throws before anything is sent when no seed matches, so the error path below is reached
		// only after write attempts.
		List<String> ips = getIps(dcId, cluster, ip);
		WCPPacket packet = WCPPacketizer.getPacketFromData(packetIdCounter.incrementAndGet(), WCPConstants.PacketType.DATA, 0, headers, dataType, data);
		int start = nextIndex(ips.size());
		String reason = "no connection available";
		// At least one try even when the retry count is 0 or negative. Each try moves to the next
		// ip in sorted order: with 3 ips, a start of 2 and 4 tries, the targets are index 2, 0, 1,
		// 2.
		for (int i = 0; i < Math.max(1, maxDataAddRetryCount); i++)
		{
			String target = ips.get((start + i) % ips.size());
			try
			{
				// True also when the packet was only queued for a paused ip. False means no
				// connection had room, and only that case waits 100 ms before the next try.
				if (writeData(target, packet))
				{
					return;
				}
				reason = "no connection available";
				sleepBeforeRetry();
			}
			catch (Exception e)
			{
				reason = String.valueOf(e.getMessage());
				logger.fine("WCPERR--> data send failed. poolName=" + poolName + " ip=" + target + " try=" + (i + 1) + " reason=" + reason);
			}
		}
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
		logger.warning("WCPERR--> data send failed. poolName=" + poolName + " ips=" + ips + " reason=" + reason);
		// Falls back to the pool's own cluster when no cluster was given.
		WCPSessionManager.returnErrorMsg(getContext(), cluster != null ? cluster : clusterName, dataType, data, reason);
	}

	/**
	 * Sends a request (type 7) chosen as sendData chooses its ip; the response completes the
	 * returned future, or a 408 "request_timeout" does at the request's expiry. headers are extra
	 * packet headers (null for none). With enableAR a request whose write fails is tried on the
	 * next ip. Throws when the request could not be written.
	 */
	public WCPFuture sendRequest(String dcId, String cluster, String ip, WCPRequest req, WCPResponseCBListener listener, Hashtable<String, String> headers) throws Exception
	{
		List<String> ips = getIps(dcId, cluster, ip);
		String reqid = Long.toString(reqIdCounter.incrementAndGet());
		req.setReqId(reqid);
		WCPFuture future = new WCPFuture(req, poolName, listener, null);
		String data = req.getReqAsData();
		int index = nextIndex(ips.size());
		Exception last = null;
		// Unlike sendData, the index moves on only after a failed write with enableAR on. A full
		// ip (conn null), or a failure without enableAR, is tried again on the same ip.
		for (int i = 0; i < Math.max(1, maxDataAddRetryCount); i++)
		{
			String target = ips.get(index % ips.size());
			WCPClientConnection conn = null;
			try
			{
				conn = getConnection(target);
				if (conn == null)
				{
					sleepBeforeRetry();
					continue;
				}
				Hashtable<String, String> packetHeaders = headers == null ? new Hashtable<String, String>() : new Hashtable<String, String>(headers);
				// The reqid header is cluster@ip@connection sid@request id, so a response can be
				// traced back to this pool, ip and connection.
				packetHeaders.put("reqid", clusterName + "@" + target + "@" + conn.getSID() + "@" + reqid);
				packetHeaders.put("uri", req.getURI());
				if (!CommonUtil.isEmpty(req.getHeader("rkey")))
				{
					packetHeaders.put("rkey", req.getHeader("rkey"));
				}
				req.setDestinationIp(target);
				// Registered and counted before the write, so a response that arrives at once
				// finds the future, and getConnection already sees the extra load on this
				// connection.
				futureMap.put(reqid, new PendingRequest(future, conn));
				conn.getPendingRequests().incrementAndGet();
				conn.writeData(WCPPacketizer.getPacketFromData(packetIdCounter.incrementAndGet(), WCPConstants.PacketType.REQUEST, 0, packetHeaders, -1, data));
				// A request already past its expiry gets a delay of 0 and is timed out at once,
				// unless a response has already removed it.
				long delay = Math.max(0, req.getExpiryTime() - System.currentTimeMillis());
				timeoutService.schedule(() -> timeOut(reqid), delay, TimeUnit.MILLISECONDS);
				return future;
			}
			catch (Exception e)
			{
				last = e;
				// Undoes the registration and the pending count of this try, so a failed try
				// leaves no entry in futureMap.
				removeWCPFutureObj(reqid);
				closeQuietly(conn, "write_failed");
				logger.info("WCPERR--> request send failed. poolName=" + poolName + " ip=" + target + " uri=" + req.getURI() + " try=" + (i + 1) + " reason=" + e.getMessage());
				if (config.getEnableAR())
				{
					index++;
				}
			}
		}
		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_REQUEST_FAILED.getErrorCode(), 1);
		throw new Exception("Unable to send request. poolName=" + poolName + " ips=" + ips + " uri=" + req.getURI(), last);
	}

	/**
	 * Sends a request packet received by this server on to ip (a seed of this dc when null) and
	 * relays the response that comes back through res.sendResponse().
	 */
	public void forwardRequest(String ip, WCPPacket packet, final WCPResponse res) throws Exception
	{
		// The payload is read as UTF-8 text and turned back into the request's header table, from
		// which a new WCPRequest is built.
		Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(new String(packet.getPayLoadData(), "UTF-8"));
		WCPResponseCBListener relay = new WCPResponseCBListener()
		{
			public void onResponse(WCPRequest req, WCPResponse response)
			{
				// A normal response and an error are relayed the same way: code, data and headers
				// are copied onto res and sent.
				onError(req, response);
			}

			public void onError(WCPRequest req, WCPResponse response)
			{
				try
				{
					res.setResponseCode(response.getResponseCode());
					res.setResponseData(response.getResponseData());
					res.setHeaders(response.getHeaders());
					res.sendResponse();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "WCPERR--> unable to relay forwarded response. poolName=" + poolName + " uri=" + req.getURI(), e);
				}
			}
		};
		// Goes to the local dc of the pool's own cluster. The incoming packet's headers go along
		// as extra headers, but sendRequest overwrites their reqid and uri, and rkey when the
		// request carries one.
		sendRequest(DC.getDCId(), null, ip, new WCPRequest(ht), relay, packet.getHeaderAsTable());
	}

	/**
	 * Removes and returns the future of a pending request, null when it is not (or no more)
	 * pending.
	 */
	public WCPFuture removeWCPFutureObj(String reqid)
	{
		// The map remove is atomic, so when a response and the timeout race, only the first caller
		// gets the future, and the pending count is decremented once.
		PendingRequest pending = futureMap.remove(reqid);
		if (pending == null)
		{
			return null;
		}
		pending.conn.getPendingRequests().decrementAndGet();
		return pending.future;
	}

	private void timeOut(String reqid)
	{
		WCPFuture future = removeWCPFutureObj(reqid);
		if (future != null)
		{
			// The 408 comes from this pool, not from the remote server.
			WCPResponse response = new WCPResponse(null, null);
			response.setResponseCode("408");
			response.setResponseStr("request_timeout");
			future.setResponse(response);
			logger.info("WCPRequest Canceled due to timeout. poolName=" + poolName + " reqid=" + reqid);
		}
	}

	/**
	 * Hands a response or callback packet read by a connection to ip to its handler.
	 */
	public void handleCallBackPacket(String ip, WCPPacket packet)
	{
		int type = packet.getPacketType();
		// A packet carrying x-req-source-ip goes to the IDB handler whatever its type, but only
		// when an IDB listener is configured. Other types besides RESPONSE all go to the callback
		// notify handler.
		if (type == WCPConstants.PacketType.IDB_CB_NOTIFY || (config.getIDBCBListener() != null && packet.getHeader("x-req-source-ip") != null))
		{
			idbCBNotifyHandler.putData(poolName, ip, packet);
		}
		else if (type == WCPConstants.PacketType.RESPONSE)
		{
			responseHandler.putData(poolName, ip, packet);
		}
		else
		{
			cbNotifyHandler.putData(poolName, ip, packet);
		}
	}

	public void processIDBNotifyPackets(String context, String ip, String sourceIp, byte[] data)
	{
		WCPIDBCBListener listener = config.getIDBCBListener();
		if (listener == null)
		{
			logger.warning("WCPERR--> no idb callback listener. poolName=" + poolName + " ip=" + ip + " sourceIp=" + sourceIp);
			return;
		}
		listener.onNotify(context, ip, sourceIp, data);
	}

	/**
	 * Pause holds the data for ip in its queue; resume sends what was held, in order.
	 */
	public void handleControl(String ip, int controlType)
	{
		IPConnections ipc = getIPConnections(ip);
		// Holding the ip's lock means no writeData for this ip runs between the flag change and
		// the queue being made or flushed.
		synchronized (ipc)
		{
			if (controlType == WCPConstants.CONTROL.PAUSE)
			{
				ipc.paused = true;
				if (ipc.queue == null)
				{
					// The queue is created on the first pause only and then kept, so a later
					// change of ipQueueSize does not resize it.
					ipc.queue = new BufferedQueue(WCPConfManager.getWCPHome() + poolName + File.separator + "ipqueue" + File.separator + ip + File.separator, ip, ipQueueSize, false);
				}
			}
			else if (controlType == WCPConstants.CONTROL.RESUME)
			{
				ipc.paused = false;
				// The held packets are written before the lock is released, so they leave ahead of
				// any data sent after the resume.
				flushQueue(ip, ipc);
			}
			else
			{
				logger.info("WCPERR--> unknown control type " + WCPConstants.CONTROL.getName(controlType) + ". poolName=" + poolName + " ip=" + ip);
			}
		}
	}

	/**
	 * Called by a connection once it is closed.
	 */
	public void removeConnection(WCPClientConnection conn)
	{
		// Looked up by the connection's remote ip. An ip with no entry means there is nothing to
		// remove.
		IPConnections ipc = ipConnMap.get(conn.getRemoteIP());
		if (ipc != null)
		{
			synchronized (ipc)
			{
				ipc.conns.remove(conn);
			}
		}
	}

	private boolean writeData(String ip, WCPPacket packet) throws Exception
	{
		IPConnections ipc = getIPConnections(ip);
		synchronized (ipc)
		{
			if (ipc.paused)
			{
				// While paused, the packet is held and counted as sent, so sendData does not retry
				// or report it.
				ipc.queue.add(packet);
				return true;
			}
			// Sends any packets still held from an earlier pause before this one, keeping their
			// order.
			flushQueue(ip, ipc);
		}
		WCPClientConnection conn = getConnection(ip);
		if (conn == null)
		{
			return false;
		}
		try
		{
			// Done outside the ip's lock, so a slow write does not block other threads choosing
			// connections for this ip.
			return conn.writeData(packet);
		}
		catch (Exception e)
		{
			// A connection that failed a write is closed and dropped from its ip's list before the
			// failure goes back to the caller's retry loop.
			closeQuietly(conn, "write_failed");
			throw e;
		}
	}

	/**
	 * Writes the packets held while ip was paused. Called with ipc locked, so nothing else is sent
	 * to ip meanwhile.
	 */
	private void flushQueue(String ip, IPConnections ipc)
	{
		while (ipc.queue != null && !ipc.queue.isEmpty())
		{
			// A null packet ends the flush, and whatever is left stays in the queue.
			WCPPacket packet = (WCPPacket) ipc.queue.get(1);
			if (packet == null)
			{
				return;
			}
			try
			{
				// getConnection locks ipc again; this works because Java monitors are reentrant
				// for the thread that already holds them.
				WCPClientConnection conn = getConnection(ip);
				if (conn == null)
				{
					throw new Exception("no connection available");
				}
				conn.writeData(packet);
			}
			catch (Exception e)
			{
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEND_DATA_FAILED.getErrorCode(), 1);
				WCPSessionManager.returnErrorMsg(getContext(), clusterName, packet.getDataType(), packet.getPayLoadData(), String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * A connection to ip with fewer than maxDataPerConn pending requests, opening the first
	 * minConnPerIp connections on first use and more up to maxConnPerIp when all are full; null when
	 * every allowed connection is full.
	 */
	private WCPClientConnection getConnection(String ip) throws Exception
	{
		IPConnections ipc = getIPConnections(ip);
		synchronized (ipc)
		{
			// Closed connections are dropped first, so a count of 0 means the ip has no live
			// connection.
			ipc.conns.removeIf(WCPClientConnection::isClosed);
			if (ipc.conns.isEmpty())
			{
				Exception last = null;
				// Opens the smaller of the min and max, but at least one. A connection that fails
				// to open is skipped, and the last failure is thrown only when none could be
				// opened.
				for (int i = 0; i < Math.max(1, Math.min(minConnPerIp, maxConnPerIp)); i++)
				{
					try
					{
						ipc.conns.add(newConnection(ip));
					}
					catch (Exception e)
					{
						last = e;
					}
				}
				if (ipc.conns.isEmpty())
				{
					throw last;
				}
			}
			int size = ipc.conns.size();
			// Round-robin from next, picking the first connection below the limit. With 3
			// connections, next 1 and connection 1 full, connection 2 is picked and next becomes
			// (1+1+1)%3 = 0.
			for (int i = 0; i < size; i++)
			{
				WCPClientConnection conn = ipc.conns.get((ipc.next + i) % size);
				if (conn.getPendingRequests().get() < maxDataPerConn)
				{
					ipc.next = (ipc.next + i + 1) % size;
					return conn;
				}
			}
			// All connections are full, so a new one is opened when the max allows. It returns at
			// once, with no need to check its count.
			if (size < maxConnPerIp)
			{
				WCPClientConnection conn = newConnection(ip);
				ipc.conns.add(conn);
				return conn;
			}
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED.getErrorCode(), 1);
			return null;
		}
	}

	private WCPClientConnection newConnection(String ip) throws Exception
	{
		int port = config.getPort();
		// An SSL pool left on the plain default port talks to the server's sslport.
		if (config.isSSLBased() && WCPConfManager.getWCPSSLPort() > 0 && port == WCPConfManager.getWCPPort())
		{
			port = WCPConfManager.getWCPSSLPort();
		}
		WCPClientConnection conn = new WCPClientConnection(this, ip);
		try
		{
			conn.connect(port, config.isSSLBased());
		}
		catch (Exception e)
		{
			logger.info("WCPERR--> unable to connect. poolName=" + poolName + " ip=" + ip + ":" + port + " reason=" + e.getMessage());
			throw e;
		}
		logger.info("[WCPServerConnPool][connected][" + poolName + "][" + ip + ":" + port + "][" + conn.getSID() + "]");
		return conn;
	}

	private void createMinConnections()
	{
		// Covers only the pool's own cluster. An ip that fails to connect keeps the connections it
		// already has, and the loop goes on to the next ip.
		for (String ip : getSeeds(null).keySet())
		{
			IPConnections ipc = getIPConnections(ip);
			synchronized (ipc)
			{
				ipc.conns.removeIf(WCPClientConnection::isClosed);
				try
				{
					// Tops up to min(min, max) connections without closing any beyond that.
					while (ipc.conns.size() < Math.min(minConnPerIp, maxConnPerIp))
					{
						ipc.conns.add(newConnection(ip));
					}
				}
				catch (Exception e)
				{
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.CREATE_CONNECTIONS.getErrorCode(), 1);
				}
			}
		}
	}

	private IPConnections getIPConnections(String ip)
	{
		IPConnections ipc = ipConnMap.get(ip);
		if (ipc == null)
		{
			// putIfAbsent followed by get makes racing threads end up with the same instance,
			// which matters because that instance is the ip's lock.
			ipConnMap.putIfAbsent(ip, new IPConnections());
			ipc = ipConnMap.get(ip);
		}
		return ipc;
	}

	private void closeQuietly(WCPClientConnection conn, String reason)
	{
		if (conn == null)
		{
			return;
		}
		try
		{
			// The reason is set before close, so the connection closes with it.
			conn.setCloseReason(reason);
			conn.close();
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "WCPERR--> error while closing connection. sid=" + conn.getSID(), e);
		}
		removeConnection(conn);
	}

	/**
	 * The seeds (ip -> dc id) of cluster, the pool's own (config's seeds map, else DC's) when null;
	 * this server's ip is left out when self connection is disabled.
	 */
	private Hashtable<String, String> getSeeds(String cluster)
	{
		Hashtable<String, String> seeds;
		if (cluster == null || cluster.equals(clusterName))
		{
			// The config's seeds map is copied, so the remove below never changes the config.
			seeds = config.getSeedsMap() != null ? new Hashtable<String, String>(config.getSeedsMap()) : DC.getSeeds(clusterName);
		}
		else
		{
			seeds = DC.getSeeds(cluster);
		}
		if (!config.isSelfConnEnabled())
		{
			seeds.remove(WCPConfManager.getServerIp());
		}
		return seeds;
	}

	private List<String> getIps(String dcId, String cluster, String ip) throws Exception
	{
		Hashtable<String, String> seeds = getSeeds(cluster);
		List<String> ips = new ArrayList<String>();
		if (ip != null)
		{
			// An explicit ip must be a seed of the chosen cluster, whatever its dc.
			if (!seeds.containsKey(ip))
			{
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.IP_NOT_PRESENT_IN_SEEDS_MAP.getErrorCode(), 1);
				throw new Exception("Ip not present in the seeds map. poolName=" + poolName + " ip=" + ip + " seeds=" + seeds);
			}
			ips.add(ip);
			return ips;
		}
		for (String seed : seeds.keySet())
		{
			// A null dcId takes the seeds of every dc.
			if (dcId == null || dcId.equals(seeds.get(seed)))
			{
				ips.add(seed);
			}
		}
		if (ips.isEmpty())
		{
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.SEEDS_EMPTY.getErrorCode(), 1);
			throw new Exception("No seeds found. poolName=" + poolName + " cluster=" + (cluster != null ? cluster : clusterName) + " dc=" + dcId + " seeds=" + seeds);
		}
		// Sorting gives the same index-to-ip mapping on every call, so round-robin rotates over a
		// stable order.
		Collections.sort(ips);
		return ips;
	}

	private int nextIndex(int size)
	{
		if ("random".equalsIgnoreCase(lbTechnique))
		{
			return ThreadLocalRandom.current().nextInt(size);
		}
		// floorMod keeps the index in range after the counter overflows: a counter of
		// Integer.MIN_VALUE with 3 ips gives 1, where % would give -2.
		return Math.floorMod(lbCounter.getAndIncrement(), size);
	}

	private void sleepBeforeRetry()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag, so the caller can still see the interrupt after this
			// sleep returns early.
			Thread.currentThread().interrupt();
		}
	}

	public void setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize)
	{
		cbNotifyHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}

	public void setCallBackHandlerCorePoolSize(int corePoolSize)
	{
		cbNotifyHandler.setCorePoolSize(corePoolSize);
	}

	public void setCallBackHandlerMaxPoolSize(int maximumPoolSize)
	{
		cbNotifyHandler.setMaximumPoolSize(maximumPoolSize);
	}

	public void setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize)
	{
		responseHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}

	public void setResponseHandlerCorePoolSize(int corePoolSize)
	{
		responseHandler.setCorePoolSize(corePoolSize);
	}

	public void setResponseHandlerMaxPoolSize(int maximumPoolSize)
	{
		responseHandler.setMaximumPoolSize(maximumPoolSize);
	}

	public void setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize)
	{
		idbCBNotifyHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}

	/**
	 * Applies to the queues of ips paused from now on.
	 */
	public void setIpQueueSize(int ipQueueSize)
	{
		this.ipQueueSize = ipQueueSize;
	}

	public void setAckQueueSize(int ackQueueSize)
	{
		this.ackQueueSize = ackQueueSize;
	}

	/**
	 * Closes the connections of each ip beyond the new limit.
	 */
	public void setMaxConnPerIp(int maxConnPerIp)
	{
		this.maxConnPerIp = maxConnPerIp;
		for (IPConnections ipc : ipConnMap.values())
		{
			synchronized (ipc)
			{
				// At least one connection per ip is kept even when the new limit is 0 or below.
				// Connections are closed from the end of the list.
				while (ipc.conns.size() > Math.max(1, maxConnPerIp))
				{
					closeQuietly(ipc.conns.remove(ipc.conns.size() - 1), "max_conn_per_ip");
				}
				// The cursor goes back to 0 because the list may now be shorter than it.
				ipc.next = 0;
			}
		}
	}

	public void setMinConnPerIp(int minConnPerIp, boolean forceCreateMinConnections)
	{
		// The new minimum is used the next time an ip has no live connections, or here at once
		// when creation is forced.
		this.minConnPerIp = minConnPerIp;
		if (forceCreateMinConnections)
		{
			createMinConnections();
		}
	}

	public void setMaxDataPerConn(int maxDataPerConn)
	{
		this.maxDataPerConn = maxDataPerConn;
	}

	public void setLBTechnique(String lbTechnique)
	{
		this.lbTechnique = lbTechnique;
	}

	public void setMaxDataAddRetryCount(int maxDataAddRetryCount)
	{
		this.maxDataAddRetryCount = maxDataAddRetryCount;
	}

	public void enableForceCloseConn()
	{
		this.forceCloseConn = true;
	}

	public void disableForceCloseConn()
	{
		this.forceCloseConn = false;
	}

	/**
	 * The connections of one remote ip, and the queue that holds its data while it is paused.
	 */
	private static class IPConnections
	{
		/**
		 * Guarded by this object's own lock.
		 */
		private List<WCPClientConnection> conns = new ArrayList<WCPClientConnection>();
		/**
		 * Where the next round-robin scan in getConnection starts.
		 */
		private int next = 0;
		private boolean paused = false;
		/**
		 * Null until the ip is first paused.
		 */
		private BufferedQueue queue = null;
	}

	private static class PendingRequest
	{
		private WCPFuture future;
		private WCPClientConnection conn;

		private PendingRequest(WCPFuture future, WCPClientConnection conn)
		{
			this.future = future;
			this.conn = conn;
		}
	}
}
