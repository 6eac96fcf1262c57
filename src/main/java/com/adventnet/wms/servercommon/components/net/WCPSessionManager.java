/*
 * Keeps the server's live WCP sessions and routes traffic through them. Registration fills two
 * per-uri indexes that both resolve to connections through the shared sid-to-connection table. The
 * older index maps a pool to its IPs and "pool_ip" to its session ids. The newer index maps source
 * → ip → pool → sid and also keeps a sorted index by request source. Incoming data, notify, meta
 * and request packets go to context-keyed listeners, the optional filter and mapped servlets.
 * Outgoing control, meta, response and callback packets find their session by walking these
 * indexes. For the "api" uri it also counts sessions per product and remote IP for rebalancing,
 * and tracks pending callback requests by futures with expiry times.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBResponseHandler;
import com.adventnet.wms.servercommon.components.net.callback.WCPDefaultCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPDefaultListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPMetaListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.connection.WCPConnection;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.timeoutlistener.WCPCBReqTimeOutListener;
import com.adventnet.wms.servercommon.components.net.util.WCPAccessLogger;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.components.net.util.WCPUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.ListOrderedMap;

/**
 * This abstracts the Session Stack of WCP and provides API for user
 * applications
 */
public class WCPSessionManager {

    private static Logger logger = Logger.getLogger(WCPSessionManager.class.getName());
    /**
     * Only initialize sets this, and nothing here clears it. Entry points that find it false
     * respond in different ways: some record a not-initialized error and return, some return false
     * or -1, and some throw.
     */
    private static boolean initialized = false;

    // Top Level(uri) map to hold every URI available in WCP Server
    // bottom level object holds a reverse map of remote server to its session id's to keep track from IP to SID
    private static Hashtable<String, WCPServerSessionMap> uriMap = null;
    /**
     * Newer per-uri index. overAllMap holds source → ip → poolName → sid → registration time in
     * ms. reqSourceMap holds reqSource → sorted sid → registration time. Entries are filled by the
     * eight-argument registerStream and pruned level by level in the matching unRegisterStream.
     */
    private static Hashtable<String, NewWCPServerSessionMap> newUriMap = null;

    // lowest level to keep a maping from SID to connection
    private static Hashtable<String, WCPConnection> sidConnMap = null;

    /**
     * Data listeners keyed by context. initialize adds a "default" entry, and every lookup here
     * falls back to it when the context is empty or has no listener of its own.
     */
    private static Hashtable<String, WCPListener> listenerMap = null;
    /**
     * Callback listeners keyed by context, with the same "default" fallback as listenerMap. Only
     * processNotifyPackets reads it.
     */
    private static Hashtable<String, WCPCBListener> cbListenerMap = null;
    /**
     * Maps a request id to the response id built for it. handleWCPRequest adds the entry before
     * calling the servlet, and sendResponsePacket removes it when the answer leaves.
     */
    private static Hashtable<String, String> requestIdMap = null;
    /**
     * Built at declaration rather than in initialize, so getServerSessionId and setServerSessionId
     * work before initialization.
     */
    private static Hashtable<String, String> serverSidMap = new Hashtable<String, String>(); // <CSSID,SSID>

    /**
     * Holds the last pause (true) or resume (false) flag per uri. A uri that was never paused or
     * resumed has no entry and counts as not paused. It is built at declaration, so isPaused works
     * before initialize.
     */
    private static Hashtable<String, Boolean> uriPauseStatus = new Hashtable<String, Boolean>();
    private static WCPMetaListener metaListener = null;

    /**
     * Per-thread flag. getCVMismatch tests only whether a value is present, never the Boolean
     * itself.
     */
    private static ThreadLocal<Boolean> cvMismatchStatus = new ThreadLocal<Boolean>();
    /**
     * Maps each product to the distinct remote IPs that hold "api" sessions for it. Each list is
     * also the lock that addAPIRemoteIPInfo and removeAPIRemoteIpInfo hold while they change both
     * this map and remoteIPSessions.
     */
    private static ConcurrentHashMap<String, List<String>> prdRemoteipMap = null;// <prdname><api remoteip list>
    /**
     * Maps a remote IP to its session info, in list order. A new session on a known IP removes and
     * re-inserts its entry, which moves that IP to the end. getRemoteip(int) reads this order by
     * position.
     */
    private static ListOrderedMap<String, APIRemoteIPSessionInfo> remoteIPSessions = null;

    /**
     * Optional filter passed to initialize. While it is null, every rkey-filter and old-filter
     * step in the request and data paths is skipped.
     */
    private static WCPFilter wcpFilter = null;
    
    /**
     * Source of callback request ids. getAndIncrement hands out 0, 1, 2 and so on, so ids are
     * unique only within one run of the process.
     */
    private static AtomicLong wcpCBRequestId = new AtomicLong(0);

    /**
     * Pending callback requests, keyed by request id. sendCBRequest adds an entry before writing;
     * the entry is removed when the send fails or, through removeWCPFutureObj, when it times out.
     */
    private static Hashtable<String,WCPFuture> wcpCBRequestMap;
    /**
     * Maps a lowercased source to its request-source strings. Each api registration appends one
     * entry, so a reqSource with two sessions is listed twice and is twice as likely to be chosen
     * by getRandomReqSource.
     */
    private static Hashtable<String, ArrayList<String>> prdReqSourceMap;
    
    /**
     * Queue that takes callback responses from receiveCBResponse. It is built and started in
     * initialize, so the methods that use it need initialize to have run.
     */
    private static WCPCBResponseHandler cbResponseHandler;

    /**
     * Set once by registerSessionListener. Only the eight-argument registerStream and
     * unRegisterStream call it, and only for the "api" uri.
     */
    private static WCPSessionListener sessionListener;
    
    /**
     * Picks a request source in getRandomReqSource when several are available.
     */
    public static SecureRandom random = new SecureRandom();

    /**
     * It should be initialized once framework is ready
     */
    public static boolean initialize() {
        // Same as initialize(null), so no filtering is ever applied.
        return initialize(null);
    }
    
    /**
     * Only the first call builds the state and stores the filter. Every later call logs, returns
     * false, and leaves the first filter in place.
     */
    public static boolean initialize(WCPFilter filter) {
        if (initialized) {
            logger.info("HB--> WCPSessionManager already Initialized.");
            return false;
        }
        
        // The collections are created here rather than at declaration. The initialized checks in
        // the other methods keep most callers from reaching them while they are still null.
        uriMap = new Hashtable<String, WCPServerSessionMap>();
        newUriMap = new Hashtable<String, NewWCPServerSessionMap>();
        sidConnMap = new Hashtable<String, WCPConnection>();
        requestIdMap = new Hashtable<String, String>();
        listenerMap = new Hashtable<String, WCPListener>();
        cbListenerMap = new Hashtable<String, WCPCBListener>();
        prdRemoteipMap = new ConcurrentHashMap<String, List<String>>();
        remoteIPSessions = ListOrderedMap.listOrderedMap(Collections.synchronizedMap(new ListOrderedMap<String, APIRemoteIPSessionInfo>()));

        // These "default" entries are the fallback that the context lookups in the processing
        // methods use, so replacing one with registerListener("default", ...) changes the
        // fallback.
        listenerMap.put("default", new WCPDefaultListener());
        cbListenerMap.put("default", new WCPDefaultCBListener());
        
        // load servlet mapping config
        WCPServletMapper.initialize(WCPConfManager.getServletProperties());
        // Registers the "wcpapi" counter. addAPIRemoteIPInfo increments it and
        // removeAPIRemoteIpInfo decrements it once per api session, and the api request paths add
        // hits to it.
        AbsAutoReBalancer.register("wcpapi", new WCPApiHitsReBalancer());
        wcpFilter = filter;
        
        wcpCBRequestMap = new Hashtable<>();
        prdReqSourceMap = new Hashtable<>();
        
        // The handler works under the WCP home directory in a "cbresponse" subfolder and is
        // started before the flag is set, so it is running before any initialized check can pass.
        cbResponseHandler = new WCPCBResponseHandler(WCPConfManager.getWCPHome() + "cbresponse"+File.separator, "cbresponse", 1000);
        cbResponseHandler.start();
        
        // The flag is set last, so initialized checks pass only after every map, the servlet
        // mapping and the response handler are ready.
        initialized = true;
        logger.info("[WCPSessionManager - Initilized!!]");
        return true;
    }
    
    public static void setCBResponseHandlerPoolSize(int corePoolSize ,int maximumPoolSize) {
    	 // Needs initialize to have run, because cbResponseHandler is created there.
    	 cbResponseHandler.setPoolSize(corePoolSize, maximumPoolSize);
    }
       
    /**
     * Returns the stored flag for the uri, so after pause and then resume it returns false. A uri
     * never touched also gives false.
     */
    public static boolean isPaused(String uri) {
        // check pause flags
        if (uriPauseStatus.containsKey(uri)) {
            logger.info("HB--> uriPauseStatus, uri=" + uri + " uriPausedStatusMap=" + uriPauseStatus);
            logger.log(Level.INFO, "HB--> uriPauseStatus, uri={0} uriPausedStatusMap={1}", new Object[]{uri, uriPauseStatus});
            return uriPauseStatus.get(uri);
        }
        return false;
    }

    public static int pauseDataStream(String uri) throws Exception {
        // send control pause
        uriPauseStatus.put(uri, true);
        logger.info("HB--> pauseDataStream " + uri + " = " + uriPauseStatus.get(uri));
        // For "api" only the flag changes; no control packet goes out and 0 is returned.
        if ("api".equals(uri)) {
            return 0;
        }
        // Pause goes to every session of the uri. The return value is the number
        // of sessions addressed.
        return sendControlPacketToAll(WCPConstants.CONTROL.PAUSE, uri, null);
    }

    /**
     * Mirror of pauseDataStream: clears the flag, sends nothing for "api", and otherwise returns
     * the number of sessions that got the resume packet.
     */
    public static int resumeDataStream(String uri) throws Exception {
        // send control resume
        uriPauseStatus.put(uri, false);
        logger.info("HB--> resumeDataStream " + uri + " = " + uriPauseStatus.get(uri));
        if ("api".equals(uri)) {
            return 0;
        }
        return sendControlPacketToAll(WCPConstants.CONTROL.RESUME, uri, null);
    }
    
    /**
     * The first non-null listener wins. A second call, or a null argument, returns false and
     * leaves the existing listener in place.
     */
    public static boolean registerSessionListener(WCPSessionListener sessionlistener) { 
        if (sessionlistener == null) {
        	logger.info("WCPERR--> sessionlistener is null");
            return false;
        }

        if (sessionListener == null) {
            sessionListener = sessionlistener;
            logger.info("HB--> registered Connection State Listener");
            return true;
        } else {
        	logger.info("WCPERR--> registering ConnStateListener failed; Already Registered.");
            return false;
        }
    }

    /**
     * Like registerSessionListener: the first meta listener registered wins.
     */
    public static boolean registerMetaListener(WCPMetaListener metalistener) {
        if (metalistener == null) {
        	logger.info("WCPERR--> metalistener is null");
            return false;
        }

        if (metaListener == null) {
            metaListener = metalistener;
            logger.info("HB--> registered Meta Listener");
            return true;
        } else {
        	logger.info("WCPERR--> registering MetaListener failed; Already Registered.");
            return false;
        }
    }

    /**
     * Unlike registerCBListener, this returns false instead of throwing when not initialized.
     * Registering an existing context replaces its listener.
     */
    public static boolean registerListener(String context, WCPListener listener) throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return false;
        }
        if (listener != null) {
            if (context != null) {
                listenerMap.put(context, listener);
                logger.info("[WCPSessionManager][NewListener Registered][" + context + "]");
                return true;
            }
            logger.info("WCPERR--> registerListener failed. context is null.");
        }
        logger.info("WCPERR--> registerListener failed. listener is null.");
        return false;
    }

    /**
     * Throws when not initialized. Otherwise it behaves like registerListener: it stores or
     * replaces the callback listener for the context and returns false when either argument is
     * null.
     */
    public static boolean registerCBListener(String context, WCPCBListener cbListener) throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCPSessionManager Not Initialized");
        }
        if (cbListener != null) {
            if (context != null) {
                cbListenerMap.put(context, cbListener);
                logger.info("[WCPSessionManager][New CBListener Registered][" + context + "]");
                return true;
            }
            logger.info("WCPERR--> registerCBListener failed. context is null.");
        }
        logger.info("WCPERR--> registerCBListener failed. cbListener is null.");
        return false;
    }

    /**
     * Adds a session to the older index. This and the other three register and unregister methods
     * are synchronized on the class, so they run one at a time. For pool "p1", ip "ipA" and sid
     * "s1" the result is clusterContextIPMap {p1:[ipA]} and ipSidMap {"p1_ipA":[s1]}. A second sid
     * on the same pool and ip only extends that list.
     */
    public static synchronized boolean registerStream(String uri, String poolName, String ip, String sid,
                                                      WCPConnection conn) throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCPSessionManager Not Initialized. uri=" + uri + " poolName=" + poolName + " ip="
                    + ip + " sid=" + sid);
        }
        // A sid can be registered only once across both indexes, because sidConnMap is shared by
        // the old and new registerStream.
        if (sidConnMap.get(sid) != null) {
            throw new Exception("ServerSessionId has been already registered. uri=" + uri + " poolName=" + poolName
                    + " ip=" + ip + " sid=" + sid);
        }
        // get the map for this uri
        uriMap.putIfAbsent(uri, new WCPServerSessionMap());
        WCPServerSessionMap serverSessionMap = uriMap.get(uri);
        try {
        // obtain the lock for ip
            synchronized (WCPUtil.getObjLockForRegister(ip)) {
                // The ip is listed only once per pool. The sid list under "pool_ip" grows by one
                // entry for each registration.
                serverSessionMap.clusterContextIPMap.putIfAbsent(poolName, new ArrayList<String>());
                List<String> ipList = serverSessionMap.clusterContextIPMap.get(poolName);
                if (!ipList.contains(ip)) {
                    serverSessionMap.clusterContextIPMap.get(poolName).add(ip);
                }
                // The key is poolName + "_" + ip. sendControlData and sendIDBCBPacket build the
                // same form to find sessions.
                serverSessionMap.ipSidMap.putIfAbsent(poolName + "_" + ip, new ArrayList<String>());
                serverSessionMap.ipSidMap.get(poolName + "_" + ip).add(sid);
            }
        } finally {
            // Each getObjLockForRegister must be paired with releaseObjForRegister in a finally
            // block, as here, or the per-ip lock entry in WCPUtil is never released.
            WCPUtil.releaseObjForRegister(ip);
        }
        sidConnMap.put(sid, conn);
        // Api sessions are also counted per product and remote IP. The product is the connection's
        // remote server type, and the source is null on this path.
        if ("api".equals(uri)) {
            addAPIRemoteIPInfo(uri, null, conn.getRemoteServerType(), ip, poolName, sid);
        }

        logger.info("[WCPSessionManager][registerStream][" + uri + "][" + poolName + "][" + ip + "][" + sid + "]");
        return true;
    }

    /**
     * Removes a session from the older index. It throws when the uri, sid or pool is unknown, but
     * returns false without throwing when the ip is not under the pool or has no sid list. It
     * removes the sid and then prunes upward: the "pool_ip" entry when its last sid leaves, and
     * the pool when its last ip leaves.
     */
    public static synchronized boolean unRegisterStream(String uri, String poolName, String ip, String sid)
            throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            throw new Exception("WCPSessionManager Not Initialized uri=" + uri + " poolName=" + poolName + " ip=" + ip
                    + " sid=" + sid);
        }
        if (uriMap.get(uri) == null) {
            throw new Exception("URI is not registered. uri=" + uri + " poolName=" + poolName + " ip=" + ip + " sid=" + sid);
        }
        if (sidConnMap.get(sid) == null) {
            throw new Exception("ServerSessionId is not registered. uri=" + uri + " poolName=" + poolName + " ip=" +
                    ip + " sid=" + sid);
        }
        // get the map for this uri
        WCPServerSessionMap serverSessionMap = uriMap.get(uri);
        ArrayList<String> ipList = serverSessionMap.clusterContextIPMap.get(poolName);
        if (ipList == null) {
            throw new Exception("No Ips registered for poolname. uri=" + uri + " poolName=" + poolName + " ip=" + ip +
                    " sid=" + sid);
        }
        boolean status = false;
        if (ipList.contains(ip)) {
            ArrayList<String> sidList = serverSessionMap.ipSidMap.get(poolName + "_" + ip);
            if (sidList != null) {
                // The product is read from the connection before sidConnMap.remove runs below,
                // because the connection can only be found there.
                if ("api".equals(uri)) {
                	removeAPIRemoteIpInfo(sidConnMap.get(sid).getRemoteServerType(), ip);
                }

                // obtain the lock for ip
                try {
                    synchronized (WCPUtil.getObjLockForRegister(ip)) {
                        sidConnMap.remove(sid);
                        sidList.remove(sid);
                        status = true;
                        if (sidList.size() == 0) {
                            serverSessionMap.ipSidMap.remove(poolName + "_" + ip);
                            ipList.remove(ip);
                            serverSessionMap.clusterContextIPMap.put(poolName, ipList);
                            if (ipList.size() == 0) {
                                // remove poolname from cluster CntxtIPMap
                                serverSessionMap.clusterContextIPMap.remove(poolName);
                                logger.info("[WCPSessionManager][unRegisterStream][Removing poolname from ClusterContextIpMap][" + uri + "][" + poolName + "][" + ip + "][" + sid + "]");
                            }
                        }
                    }
                } finally {
                    // release the lock for ip
                    WCPUtil.releaseObjForRegister(ip);
                }
                logger.info("[WCPSessionManager][unRegisterStream][" + uri + "][" + poolName + "][" + ip + "][" + sid +
                        "]");
            }
        }
        return status;
    }
    
    /**
     * Adds a session to the newer index. It stores the registration time under source/ip/pool and
     * under reqSource, and puts the connection into sidConnMap. For "api" it also counts the
     * session, adds reqSource under the lowercased source, and calls onConnect, whose exceptions
     * are only logged. The duplicate-sid check is shared with the older registerStream.
     */
    public static synchronized boolean registerStream(String reqSource, String uri, String source, String ip, String poolName, String context, String sid,
            WCPConnection conn) throws Exception {
    	
    	if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
    		throw new Exception("WCPSessionManager Not Initialized. uri=" + uri + " source=" + source
                    + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
    	}
    	
    	if (sidConnMap.get(sid) != null) {
            throw new Exception("ServerSessionId has been already registered. uri=" + uri + " source=" + source
                    + " ip=" + ip + " poolName=" + poolName + " context=" + context +
                    " sid=" + sid);
        }
    	
    	// This timestamp is stored as the session's registration time, and it is also the start of
    	// the timing passed to WCPStats.
    	long sidInTime = System.currentTimeMillis();
    	
    	newUriMap.putIfAbsent(uri, new NewWCPServerSessionMap());
    	NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
    	
    	// The source and ip levels are created outside the ip lock. This relies on
    	// ConcurrentHashMap.putIfAbsent, and on the class lock this synchronized method already
    	// holds.
    	serverSessionMap.overAllMap.putIfAbsent(source, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String,Long>>>());
    	serverSessionMap.overAllMap.get(source).putIfAbsent(ip, new ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>());
    	try {
        // obtain the lock for ip
	        synchronized (WCPUtil.getObjLockForRegister(ip)) {
	        	serverSessionMap.overAllMap.get(source).get(ip).putIfAbsent(poolName, new ConcurrentHashMap<String, Long>());
	        	serverSessionMap.overAllMap.get(source).get(ip).get(poolName).put(sid, sidInTime);
	        	
	        	sidConnMap.put(sid, conn);
	        	
	        	// The sorted skip list makes firstKey return the lexically smallest sid.
	        	// writePacket and sendIDBCBPacket pick that sid when the original session is not
	        	// at hand.
	        	serverSessionMap.reqSourceMap.putIfAbsent(reqSource, new ConcurrentSkipListMap<String, Long>());
	        	serverSessionMap.reqSourceMap.get(reqSource).put(sid, sidInTime);
	        	
	        	if ("api".equals(uri)) {
	                addAPIRemoteIPInfo(uri, source, conn.getRemoteServerType(), ip, poolName, sid);
	                
	                prdReqSourceMap.putIfAbsent(source.toLowerCase(), new ArrayList<String>());
	                prdReqSourceMap.get(source.toLowerCase()).add(reqSource);
	                
	                // onConnect runs while the per-ip lock is held, so a slow listener delays
	                // other registrations on the same ip.
	                if(sessionListener != null) {
	                	try {
	                		sessionListener.onConnect(source, ip, poolName, context); 
	                	} catch (Exception e) {
	                        logger.log(Level.SEVERE, "Exception in sessionListener onConnect", e);
	                	}
	                }
	            }
	        	logger.info("[WCPSessionManager][NewRegisterStream] uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" +
	                    context + " sid=" + sid + " reqSource=" + reqSource);
	        }
	    } finally {
	        WCPUtil.releaseObjForRegister(ip);
	    }    	
    	
    	WCPStats.addServerSessionStats("register", reqSource, uri, source, ip, poolName, context, sid, (System.currentTimeMillis() - sidInTime));
    	
    	return true;
    }
    
    /**
     * Removes a session from the newer index. It walks source → ip → pool → sid. At the first
     * level that is missing it logs and returns false, leaving sidConnMap untouched. After
     * removing the sid it prunes the pool, ip and source maps once each becomes empty, always
     * working from the bottom up.
     */
    public static synchronized boolean unRegisterStream(String reqSource, String uri, String source, String ip, String poolName, String context, String sid)
            throws Exception {
    	
    	if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
    		throw new Exception("WCPSessionManager Not Initialized uri=" + uri + " source=" + source + " ip=" + ip
                    + " poolName=" + poolName + " context=" + context + " sid=" + sid);
    	}
    	
    	if (newUriMap.get(uri) == null) {
            throw new Exception("URI is not registered. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
    	
        if (sidConnMap.get(sid) == null) {
            throw new Exception("ServerSessionId is not registered. uri=" + uri + " source=" + source + " ip=" +
                    ip + " poolName=" + poolName + " context=" + context + " sid=" + sid);
        }
        // get the map for this uri
        NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);        
        boolean status = false;
        long sidInTime = 0;
        // Timing starts before the lookups, so the unregister statistic covers the whole removal,
        // not only the listener call.
        long listenerStartTime = System.currentTimeMillis();
        
        if(serverSessionMap.overAllMap.containsKey(source)) {
        	try {
        		synchronized (WCPUtil.getObjLockForRegister(ip)) {
        			if(serverSessionMap.overAllMap.get(source).containsKey(ip)) {
        				if(serverSessionMap.overAllMap.get(source).get(ip).containsKey(poolName)) {
        					if(serverSessionMap.overAllMap.get(source).get(ip).get(poolName).containsKey(sid)) {
        						// remove returns the time stored at registration. The log line
        						// below turns it into the session's lifetime.
        						sidInTime = serverSessionMap.overAllMap.get(source).get(ip).get(poolName).remove(sid);
        						if(serverSessionMap.overAllMap.get(source).get(ip).get(poolName).isEmpty()) {
        						    serverSessionMap.overAllMap.get(source).get(ip).remove(poolName);	
        						}
        						if(serverSessionMap.reqSourceMap.containsKey(reqSource)) {
        							serverSessionMap.reqSourceMap.get(reqSource).remove(sid);	
            					}
        						if ("api".equals(uri)) {
        							// The product comes from the connection before
        							// sidConnMap.remove further down, which is the last step on
        							// the success path.
        							String prd = sidConnMap.get(sid).getRemoteServerType();
        							if (prd != null) {										
    									removeAPIRemoteIpInfo(prd, ip);
        							} else {
        								logger.info("HBERR--> remoteServerType(prd) is null. remoteIp=" + ip);
        							}
        							// Removes one occurrence of reqSource from the product's list
        							// and drops the key once the list is empty. This mirrors the
        							// single add made by registerStream.
        							prdReqSourceMap.get(source.toLowerCase()).remove(reqSource);
        							if(prdReqSourceMap.get(source.toLowerCase()).isEmpty()) {
        								prdReqSourceMap.remove(source.toLowerCase());	
        							}
        							if(sessionListener != null) {
        								try {
        									sessionListener.onClose(source, ip, poolName, context);
        								} catch (Exception e) {
        									logger.log(Level.SEVERE, "Exception in sessionListener onClose", e);
        								}
        							}
        						}
                                sidConnMap.remove(sid);
                                status = true;
        					} else { //sid not found
        						logger.info("SMERR--> sid not found in overAllMap. sid=" + sid + " overAllMap=" + serverSessionMap.overAllMap);
        						status = false;
        					}
        					// The ip-level pruning runs whether or not the sid was found, as long
        					// as the pool existed.
        					if(serverSessionMap.overAllMap.get(source).get(ip).isEmpty()) {
        						serverSessionMap.overAllMap.get(source).remove(ip);
        					}
        				} else { // poolName not found
        					logger.info("SMERR--> poolName not found in overAllMap. poolName=" + poolName + " overAllMap=" + serverSessionMap.overAllMap);
        					status = false;
        				} 
        				if(serverSessionMap.overAllMap.get(source).isEmpty()) {
    						serverSessionMap.overAllMap.remove(source);
    					}
        			} else { // ip not found 
        				logger.info("SMERR--> ip not found in overAllMap. ip=" + ip + " overAllMap=" + serverSessionMap.overAllMap);
        				status = false;
        			}
        		}
        	} finally {
        		// release the lock for ip
        		WCPUtil.releaseObjForRegister(ip);
            }
        } else { // source not found
        	logger.info("SMERR--> source not found in overAllMap. source=" + source + " overAllMap=" + serverSessionMap.overAllMap);
        	status = false;
        }        
        logger.info("[WCPSessionManager][NewUnRegisterStream] status=" + status + " uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " context=" +
                context + " reqSource=" + reqSource + " sid=" + sid + " lifeTime=" + (System.currentTimeMillis() - sidInTime) + "ms");
        // Records the time spent in the whole unregister, measured from listenerStartTime.
        WCPStats.addServerSessionStats("unregister", reqSource, uri, source, ip, poolName, context, sid, (System.currentTimeMillis() - listenerStartTime));
    	return status;
    }
    
    /**
     * Each api session increments the "wcpapi" counter. The first session of a remote IP under a
     * product adds the IP to that product's list and creates its session info. Later sessions bump
     * the info's count and re-insert it at the end of remoteIPSessions. Exceptions are logged and
     * not thrown, so a counting failure never stops a registration.
     */
    private static void addAPIRemoteIPInfo(String uri, String source, String prd, String remoteip, String poolName, String sid) {
        // update num of connected sessions for api per prd and remote ip
        try {
            AbsAutoReBalancer.increment("wcpapi");
            prdRemoteipMap.putIfAbsent(prd, new ArrayList<String>());
            synchronized (prdRemoteipMap.get(prd)) {
                if(!prdRemoteipMap.get(prd).contains(remoteip)) {
                	prdRemoteipMap.get(prd).add(remoteip);
                    remoteIPSessions.put(remoteip, new APIRemoteIPSessionInfo(uri, source, poolName, remoteip, sid, prd));
                } else {
                    APIRemoteIPSessionInfo obj = remoteIPSessions.get(remoteip);
                    obj.incrementSessionsCount();
                    remoteIPSessions.remove(remoteip);
                    remoteIPSessions.put(remoteip, obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ARB-->Exception while adding api remoteip for [prd :" + prd + "] [uri :" + uri + "][pool :" + poolName + "][ip :" + remoteip + "][sid :" + sid + "]", e);
        }
    }
    
    /**
     * Always decrements "wcpapi" first. When the IP's info counts more than one session, only the
     * count drops. At one, the IP leaves both remoteIPSessions and the product's list. An unknown
     * product or IP changes nothing more than the decrement, and exceptions are only logged.
     */
    private static void removeAPIRemoteIpInfo(String prd, String remoteip) {
    	try {
    		AbsAutoReBalancer.decrement("wcpapi");
    		if(prdRemoteipMap.containsKey(prd)) {
    			synchronized(prdRemoteipMap.get(prd)) {
    				if(prdRemoteipMap.get(prd).contains(remoteip)) {
    					if(remoteIPSessions.get(remoteip).getSessionsCount() > 1) {
    						remoteIPSessions.get(remoteip).decrementSessionsCount();
    					} else {
    						remoteIPSessions.remove(remoteip);
    						prdRemoteipMap.get(prd).remove(remoteip);
    					}
    				}
    			}
    		}   		
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "ARB-->Exception while removing remoteip : " + remoteip + " and prd : " + prd, e);
    	}
    }
    
    /**
     * Builds one "remoteIP-averageReceiveTime" string per registered session, across both indexes.
     * An exception during the walk is caught silently, and the entries gathered so far are still
     * logged and returned.
     */
    public static ArrayList<String> returnConnAvgMsgRcvTime() {
    	ArrayList<String> list = new ArrayList<String>();
    	try {
    		Iterator<String> itr = sidConnMap.keySet().iterator();
    		while(itr.hasNext()) {
    			String key = itr.next();
    			WCPConnection conn = sidConnMap.get(key);
    			list.add("" + conn.getRemoteIP() + "-" + conn.getAvgMsgRecieveTime());
    		}
    	} catch (Exception ex) {
    		
    	}
    	logger.info("[WCPSessionManager - AvgMsgRcvTime][" +  Arrays.toString(list.toArray()) + "]");
    	return list;    	
    }
    
    public static void returnErrorMsg(String cluster, int dataType, String data, String reason) {
    	// Sends the error to the "default" listener.
    	returnErrorMsg("default", cluster, dataType, data, reason);
    }
    
    public static void returnErrorMsg(String context, String cluster, int dataType, byte[] data, String reason) {
    	try {
    		// Decodes the bytes as UTF-8. Any exception, whether from decoding or from the
    		// listener, is caught and dropped, so this overload never throws.
    		returnErrorMsg(context, cluster, dataType, new String(data, "UTF-8"), reason);
    	} catch(Exception ex) {
    		
    	}
    }
 
    /**
     * Falls back to the "default" listener when the context is empty or unknown. It times the
     * onError call and records the time under the cluster name. When not initialized it records an
     * error and returns without calling any listener.
     */
    public static void returnErrorMsg(String context, String cluster, int dataType, String data, String reason) {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        
        if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
            context = "default";
        }
        
        long currTime = System.currentTimeMillis();
        WCPUtil.printDebugLogs("[WCPSessionManager - returnErrorMsg][" + context + "][" + cluster + "][" + reason + "]");
        listenerMap.get(context).onError(cluster, dataType, data, reason);
        
        WCPStats.addWCPListenerStats("on_error", cluster, (System.currentTimeMillis() - currTime));
    }

    public static void processDataPackets(String context, String source, int dataType, String data) {
    	// Passes no headers, so the rkey filter stage in the byte overload is skipped and only the
    	// older data filter applies.
    	processDataPackets(context, source, dataType, data.getBytes(StandardCharsets.UTF_8), null);
    }
    
    /**
     * Data goes through up to three stages. First, an rkey filter runs, only with a filter and
     * non-empty headers carrying rkey or rkeys, and may drop or redirect the data. Next comes the
     * older doFilterForData check. Last, the context listener's onMessage is called. Listener time
     * is then recorded, and API clients also add a hit to the rebalancer.
     */
    public static void processDataPackets(String context, String source, int dataType, byte[] payloadData, Hashtable<String, String> headers) {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        
        if (wcpFilter != null && !CommonUtil.isEmpty(headers)) {
            try {
                if(headers.containsKey("rkey") || headers.containsKey("rkeys")) {
                	WCPFilterResponse wcpFilterResponse = null;
                	
                	// When both headers are present, rkeys wins. It carries a serialized list that
                	// HttpDataWraper decodes, and the list is stored in the thread-local for later
                	// stages.
                	if (!WCPUtil.isNull(headers.get("rkeys"))) {
                		ArrayList<String> rkeys = (ArrayList<String>) HttpDataWraper.getObject(headers.get("rkeys"));
                		WCPThreadLocal.setRKeys(rkeys);
                		wcpFilterResponse = wcpFilter.doRKeyFilterForData(context,rkeys, WMSUtil.getInteger(headers.get("x-redirection-count"), 0), headers.get("rpath"));
                	} else if (!WCPUtil.isNull(headers.get("rkey"))) {
                		WCPThreadLocal.setRKey(headers.get("rkey"));
                		wcpFilterResponse = wcpFilter.doRKeyFilterForData(context, headers.get("rkey"), WMSUtil.getInteger(headers.get("x-redirection-count"), 0), headers.get("rpath"));
                	}
                	if (wcpFilterResponse != null) {
                		if(wcpFilterResponse.isDroppedRequest()) {
                			WCPStats.wcpFilterFailed("request", "New Filter Data", context, source);
                			logger.fine("SH --> Dropping Data as per the new filter");
                			return;
                		}

                		// A redirect changes the caller's headers in place. This server's IP is
                		// appended to the comma-separated rpath, and x-redirection-count goes up
                		// by one, so a count of "1" becomes "2" and a missing count becomes "1".
                		// The data then goes to every IP of every pool in getIps, or else to the
                		// single pool and IP. It returns without local delivery even if neither
                		// target is set.
                		if (wcpFilterResponse.doRedirect()) {
                				if (headers.containsKey("rpath")) {
                					headers.put("rpath", headers.get("rpath") + "," + WCPConfManager.getServerIp());
                				} else {
                					headers.put("rpath", WCPConfManager.getServerIp());
                				}
                				
                				headers.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(headers.get("x-redirection-count"), 0) + 1));
                			if(wcpFilterResponse.getIps() != null) {
                				
                				Hashtable<String, Set<String>> connectionPoolMap = wcpFilterResponse.getIps();
                				
                				for (String poolName : connectionPoolMap.keySet()) {
									for (String ip : connectionPoolMap.get(poolName)) {
										WCPDispatcher.frwdData(poolName, ip, dataType, payloadData, headers);
									}
				                }
                			} else if (wcpFilterResponse.getPoolName() != null && wcpFilterResponse.getIp() != null) {
                				WCPDispatcher.frwdData(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), dataType, payloadData, headers);
                			}
                			return;
                		} else {
                			// The pass mark is set only when the filter answered and neither
                			// dropped nor redirected the data. A null filter response leaves it
                			// unset.
                			WCPThreadLocal.rKeyFilterPassed();
                		}
                	}
                }
            } catch (Exception e) {
                // Any exception in the rkey stage drops the data after recording the error. The
                // listener is not called.
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                		ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(), 1);
                logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter.", e);
                return;
            }
        }
       
    	if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
            context = "default";
        }
        
    	long currTime = System.currentTimeMillis();
        WCPUtil.printDebugLogs("[WCPSessionManager - processDataPackets][" + context + "][" + source + "]");
        
        // Statistics use only the part of source before the first colon, so "ipA:7000" is counted
        // as "ipA".
        String sourceIp = source.split(":")[0];
        
        String data = null;
        try {
        	// UTF-8 is a standard charset, so this decode does not fail in practice.
        	data = new String(payloadData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "WCPERR--> Error while parsing data. context=" + context + " soucre=" + source, e);
		}

        try {       
	        if (wcpFilter != null) {
	            try {
	                // A false from the older filter returns from inside the try block, which skips
	                // the listener and the on_message statistics below.
	                if (!wcpFilter.doFilterForData(context, source, dataType, data)) {
	                    WCPStats.wcpFilterFailed("data", "Old Filter", context, sourceIp);
	                    return;
	                }
	            } catch (Exception e) {
	                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
	                		ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_FILTER.getErrorCode(), 1);
	                logger.log(Level.SEVERE, "WCPERR--> Error while handling WCPFilter. context=" + context + " soucre=" + source, e);
	                return;
	            }
	        }
	
	        listenerMap.get(context).onMessage(source, dataType, data);
		} catch (Exception e) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.EXCEPTION_IN_DATA_LISTENER.getErrorCode(), 1);
            logger.log(Level.SEVERE, "WCPERR--> Error while calling servlet-onMessage. context=" + context + " soucre=" + source, e);
		}
        WCPStats.addWCPListenerStats("on_message", sourceIp, (System.currentTimeMillis() - currTime));
        // For API clients the hit is credited to the product and remote IP held in WCPThreadLocal,
        // which are set outside this class.
        if(WCPThreadLocal.getClientType() == WCPConstants.ClientType.API) {
        	AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
        }
    }

    /**
     * Differences from processDataPackets(..)
     * Does not handle data filter, only handles on notify event of listeners
     * @param context
     * @param source
     * @param ip
     * @param data
     */
    public static void processNotifyPackets(String context, String source, String ip, String data) {
        // Returns after recording an error when not initialized. Otherwise it uses the callback
        // listener map, with the same "default" fallback that the data path uses.
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        if (WCPUtil.isNull(context) || cbListenerMap.get(context) == null) {
            context = "default";
        }

        long currTime = System.currentTimeMillis();
        cbListenerMap.get(context).onNotify(source, ip, data);
        WCPStats.addWCPListenerStats("on_notify", source, (System.currentTimeMillis() - currTime));
    }

    /**
     * Sends callback notify data to the session given in the destination
     *
     * @param destination ip:sid[:sourceIp]
     * @param dataType    type of data
     * @param data        as String
     * @throws Exception if no valid session is present or writing the packet fails
     */
    public static void sendCBNotifyData(String destination, int dataType, String data) throws Exception {
        // Splitting with a limit of 3 keeps any colons inside the third part. "ipA:s7:ipB:9" gives
        // sid "s7" and source ip "ipB:9". A destination with no colon fails at split[1] with an
        // ArrayIndexOutOfBoundsException.
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        String[] split = destination.split(":", 3);
        String sid = split[1];
        String sourceIp = null;
        // With only "ip:sid", split[2] does not exist. The exception is ignored, sourceIp stays
        // null, and the packet goes out as a plain callback notify with no headers.
        try{
        	 sourceIp = split[2];
        }catch(ArrayIndexOutOfBoundsException e) {
        	
        }
        if (sid != null) {
        	int packetType = WCPConstants.PacketType.CB_NOTIFY;
        	Hashtable<String, String> headers = new Hashtable<String, String>();
			if (sourceIp != null) {
				// When a source ip is present, the packet goes as an idb callback notify and the ip travels
				// in the x-req-source-ip header.
				packetType = WCPConstants.PacketType.IDB_CB_NOTIFY;
				headers.put("x-req-source-ip", sourceIp);
			}
        	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, packetType, 0, headers, dataType, data);
            // Only the sid picks the session. The ip part of the destination is never checked
            // against the connection.
            if (sidConnMap.get(sid) != null) {
                sidConnMap.get(sid).writeData(packet);
            } else {
                StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                		ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(), 1);
                WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
                throw new Exception("No Valid Session Present ip:sid=" + destination);
            }
        } else {
        	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
            WCPStats.addErrorStats("SESSION_ID_NULL", "[destination : " + destination + "]");
            throw new Exception("sid is null");
        }
    }
    
    /**
     * Sends the idb callback packet to the session of its source
     *
     * @param idbCBPacket packet carrying source ip and source cluster headers
     * @throws Exception if no valid session is present or writing the packet fails
     */
    public static void sendIDBCBPacket(WCPPacket idbCBPacket) throws Exception{
    	// Finds the session that sent an idb request and writes the callback packet to it. The
    	// older "idb" index is tried first, then the newer index by request source. For source
    	// header "ipA:5" and cluster "c1", the old key is "idbserver-main_intra_dc_ipA" and the
    	// reqSource is "idb|c1|ipA|idbconnpool".
    	if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        
        String sourceIp = idbCBPacket.getHeader("x-req-source-ip");
        // Everything from the first colon onward is dropped, including the ":eventId" suffix that
        // handleWCPRequest may add. The header must be present, or this split throws.
        sourceIp = sourceIp.split(":")[0];
        String sourceCluster = idbCBPacket.getHeader("x-req-source-cluster");

        StringBuilder reqSource = new StringBuilder();
        reqSource.append("idb");
        reqSource.append("|");
        reqSource.append(sourceCluster); // instance name
        reqSource.append("|");
        reqSource.append(sourceIp);
        reqSource.append("|");
        reqSource.append("idbconnpool");

        StringBuilder clusterContextIp = new StringBuilder();
        clusterContextIp.append("idbserver-main");
        clusterContextIp.append("_");
        clusterContextIp.append("intra_dc");
        clusterContextIp.append("_");
        clusterContextIp.append(sourceIp);

        String sid = null;
        WCPServerSessionMap serverSessionMap = uriMap.get("idb");
        try {
           // Any failure here, such as a missing "idb" map, a missing key or an empty list, leaves
           // sid null and sends the lookup on to the newer index.
           sid = serverSessionMap.ipSidMap.get(clusterContextIp.toString()).get(0);
        } catch (Exception ex) {
        	
        }

        if (sid != null) {
            if (sidConnMap.get(sid) != null) {
                sidConnMap.get(sid).writeData(idbCBPacket);
            } else {
            	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
        				ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(), 1);
                throw new Exception("No Valid Session Present. sid=" + sid + " reqSource=" + reqSource.toString());
            }
		} else {
			if (newUriMap.containsKey("idb")) {
				NewWCPServerSessionMap sessionMap = newUriMap.get("idb");
				ConcurrentSkipListMap<String, Long> map = sessionMap.reqSourceMap.get(reqSource.toString());
				if (map == null || map.isEmpty()) {					
					throw new Exception("No Valid Session Present. sid=" + sid + " sidMap=" + map +
	    					" sessionMap.reqSourceMap=" + sessionMap.reqSourceMap + " reqSource=" + reqSource.toString());
				}
				// Uses the lexically smallest sid registered for that request source.
				sid = map.firstKey();
				if (sidConnMap.containsKey(sid)) {
					sidConnMap.get(sid).writeData(idbCBPacket);
				} else {
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
	        				ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_NOTIFY.getErrorCode(), 1);
					WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_NOTIFY", "[sid : " + sid + "]");
					throw new Exception("No Valid Session Present. sid=" + sid + " sidMap="+ map);
				}
			}			
		}
        
    }

    /**
     * Unlike the data and notify paths, there is no "default" fallback. An empty context, or no
     * registered meta listener, returns quietly without recording statistics.
     */
    public static void processMetaPackets(String context, String source, int dataType, String data) {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }

        long currTime = System.currentTimeMillis();
        if (WCPUtil.isNull(context) || metaListener == null) {
            return;
        }
        metaListener.onNotification(context, source, dataType, data);
        WCPStats.addWCPListenerStats("meta", source, (System.currentTimeMillis() - currTime));
    }

    /**
     * In case of pause, this sends all registered data streams of restricted uri with pause command
     * In case of resume, this sends all registered data streams of restricted uri with resume command
     *
     * @param uri
     * @param controlPacketType
     * @throws Exception
     */
    public static int sendControlPacketToAll(int controlPacketType, String uri, Hashtable<String, String> headers) throws Exception {
        // Counts every sid in the older index, plus each sid in the newer index that still has a
        // connection. Write failures are logged inside sendControlPacket, not thrown, so the count
        // is of sessions addressed, not writes that succeeded. An old-index sid missing from
        // sidConnMap makes sendControlPacket throw, which ends the walk. Returns -1 when not
        // initialized and 0 when there is nothing to send.
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return -1;
        }

        int totalSessions = 0;
        if (uriMap.containsKey(uri)) {
        	WCPServerSessionMap ds = uriMap.get(uri);
        	logger.info("HB--> sendControlPacketToAll ipSidMap=" + ds.ipSidMap);
        	for (String ip : ds.ipSidMap.keySet()) {
        		ArrayList<String> sidList = ds.ipSidMap.get(ip);
        		logger.info("HB--> sendControlPacketToAll cluster_context_ip=" + ip + " connCount=" + sidList.size());
        		for (String sid : sidList) {
        			sendControlPacket(sid, controlPacketType, headers);
        			totalSessions++;
                }
            }
        }
        if (newUriMap.containsKey(uri)) {
        	NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
        	// Reset for each source so the per-cluster log line shows only that source's sessions,
        	// while totalSessions keeps running.
        	int clusterWiseSidCount;
        	for(String source : serverSessionMap.overAllMap.keySet()) {
        		clusterWiseSidCount = 0;
        		for(String ip : serverSessionMap.overAllMap.get(source).keySet()) {
        			for(String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
        				for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
        					if(sidConnMap.containsKey(sid)) {
        						sendControlPacket(sid, controlPacketType, headers);
        						logger.info("HB--> sending control packet.. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid
        								+ " controlType=" + WCPConstants.CONTROL.getName(controlPacketType));
        						totalSessions++;
        						clusterWiseSidCount++;
        					}
        				}
        			}
        		}	
        		logger.info("HB--> control packets count for cluster=" + source + " count=" + clusterWiseSidCount + " controlType=" + 
        				WCPConstants.CONTROL.getName(controlPacketType) + " totalSessionSent=" + totalSessions);
        	}
        }
        if(totalSessions == 0) {
        	logger.info("HB--> No sessions found. [Control] uri=" + uri + " Control PacketType=" + WCPConstants.CONTROL.getName(controlPacketType));
        }
        return totalSessions;
    }

    public static void sendControlPacket(String sid, int controlPacketType) throws Exception {
    	sendControlPacket(sid, controlPacketType, null);
    }
    
    /**
     * The control type goes in as the packet's data type, with the fixed text "control-data" as
     * payload. A write failure is recorded and logged without throwing, and the control ack is
     * then skipped. An unknown or null sid is recorded and thrown.
     */
    public static void sendControlPacket(String sid, int controlPacketType, Hashtable<String, String> headers) throws Exception {
        if (sid != null) {
        	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CONTROL, 0, headers, controlPacketType, "control-data");
            if (sidConnMap.get(sid) != null) {
                try {
                    sidConnMap.get(sid).writeData(packet);
                    // Pause and reconnect are recorded in WCPARModule as awaiting an
                    // acknowledgement, and only after a successful write.
                    if (controlPacketType == WCPConstants.CONTROL.PAUSE || controlPacketType == WCPConstants.CONTROL.RECONNECT) {
                        WCPARModule.addControlAck(sid);
                    }
                } catch (Exception e) {
                	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                    		ComponentConstants.WCP_ENUM.SEND_CONTROL_PACKET_FAILED.getErrorCode(), 1);
                    logger.log(Level.SEVERE, "WCPERR--> Error in connection while sending controlPacket. controlPacketType=" + WCPConstants.CONTROL.getName(controlPacketType) +" packet. sid=" + sid, e);
                }
            } else {
            	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
        				ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_CONTROL.getErrorCode(), 1);
                WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_CONTROL", "[sid : " + sid + "]");
                throw new Exception("No Valid Session Present. sid=" + sid + " controlType=" + controlPacketType);
            }
        } else {
        	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
            WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendControlPacket]");
            throw new Exception("sid is null");
        }
    }
    
    public static int notifySeedsChangeToAPI(String data) throws Exception {
    	// Sends meta type 1 to one session per pool under each "api" source and remote IP, and
    	// returns the count, or -1 when "api" is not in the newer index.
    	return sendMetaPacketToAll(1, data, "api");
    }
    
    public static int notifySeedsChangeToAPI(String data, String prd) throws Exception {
    	// Limits the meta notice to one product. It throws when that product has no api sessions.
    	return sendMetaPacket(1, data, prd, null);
    }
    
    public static int notifySeedsChangeToAPI(String data, String prd, String remoteIp) throws Exception {
    	// Limits the meta notice to one product and one remote IP. It returns 0 when that IP has
    	// no sessions under the product.
    	return sendMetaPacket(1, data, prd, remoteIp);
    }
    
    /**
     * Unlike most senders, this throws when not initialized, when "api" has no newer index, or
     * when prd is not a source there. It sends to at most one live session per pool for each IP of
     * the product, or only for remoteIp when that is given, and returns how many were sent.
     */
    public static int sendMetaPacket(int metaType, String data, String prd, String remoteIp) throws Exception { 
    	if(!initialized) {
    		throw new Exception("WCP not Initialized");
    	}
    	if (newUriMap.containsKey("api")) {
    		int sessions = 0;
        	NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");
        	if(serverSessionMap.overAllMap.containsKey(prd)) {
        		for(String source : serverSessionMap.overAllMap.keySet()) {
        			if(source.equals(prd)) {
        				for(String ip : serverSessionMap.overAllMap.get(source).keySet()) {
        					if (remoteIp != null) {
        						if(ip.equals(remoteIp)) {
        							for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
		        						for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
		        							if (sidConnMap.containsKey(sid)) {
		        								sendMetaData(sid, metaType, data);
		        								logger.info("HB--> sending meta packet.. source=" + source + " ip=" + ip + " poolName=" + poolName +" sid=" + sid);
		        								sessions++;
		        								// break leaves only the sid loop, so each pool of
		        								// the IP still gets its own single packet.
		        								break;
		        							}
		        						}
		        					}
        						}        						
        					} else {
        						for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
	        						for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
	        							if (sidConnMap.containsKey(sid)) {
	        								sendMetaData(sid, metaType, data);
	        								logger.info("HB--> sending meta packet.. source=" + source + " ip=" + ip + " poolName=" + poolName +" sid=" + sid);
	        								sessions++;
	        								break;
	        							}
	        						}
	        					}	
        					}                           
                        }
        			}
        		}        		
        	} else {
        		throw new Exception("Session not found for prd=" + prd);
        	}    
        	return sessions;
        } else {
        	throw new Exception("No Session found for uri=api. prd=" + prd + " remoteIp=" + remoteIp);
        }
    	
    }
    
    /**
     * From the older index it sends to the first sid of each "pool_ip" key, without checking that
     * the sid is live. From the newer index it sends to the first live sid of each pool. The total
     * is returned only when uri is in the newer index; otherwise -1 comes back, even after
     * old-index sends.
     */
    public static int sendMetaPacketToAll(int metaType, String data, String uri) throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return -1;
        }
        
        int totalSessions = 0;
        
        if (uriMap.containsKey(uri)) {
        	WCPServerSessionMap ds = uriMap.get(uri);
        	logger.info("HB--> ipSidMap=" + ds.ipSidMap);
        	for (String ip : ds.ipSidMap.keySet()) {
        		ArrayList<String> sidList = ds.ipSidMap.get(ip);
        		logger.info("HB--> cluster_context_ip=" + ip + " connCount=" + sidList.size());
        		for (String sid : sidList) {
        			sendMetaData(sid, metaType, data);
        			totalSessions++;
                    // break after the first sid means one packet per "pool_ip" key, whatever the
                    // number of sessions on it.
                    break;
                }
            }
        }
        if (newUriMap.containsKey(uri)) {
        	NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
        	for (String source : serverSessionMap.overAllMap.keySet()) {
        		for (String ip : serverSessionMap.overAllMap.get(source).keySet()) {
                    for (String poolName : serverSessionMap.overAllMap.get(source).get(ip).keySet()) {
                        for (String sid : serverSessionMap.overAllMap.get(source).get(ip).get(poolName).keySet()) {
                            if(sidConnMap.containsKey(sid)) {
                            	sendMetaData(sid, metaType, data);
                            	logger.info("HB--> sending meta packet.. uri=" + uri + " source=" + source + " ip=" + ip + " poolName=" + poolName + " sid=" + sid);
                            	totalSessions++;
                                break;
                            }
                        }
                    }
                }
            }
        	if(totalSessions == 0) {
            	logger.info("HB--> No sessions found [Meta]");
            }
        	return totalSessions;
        } else {
        	logger.info("WCPERR--> uri not found. uri=" + uri + " uriMap=" + uriMap + " newUriMap=" + newUriMap);
        	return -1;
        }
        
    }

    /**
     * To be used by user applications
     *
     * @param remoteIp
     * @param controlType
     * @param headers
     */
    public static void sendControlDataToApi(String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
    	// With no source, every source holding sessions from remoteIp is addressed.
    	sendControlDataToApi(null, remoteIp, controlType, headers);
    }
    
    /**
     * To be used by user applications
     *
     * @param source
     * @param remoteIp
     * @param controlType
     * @param headers
     */
    public static void sendControlDataToApi(String source, String remoteIp, int controlType, Hashtable<String, String> headers) throws Exception {
        // With no pool, one session is picked in each pool of the remote IP.
        sendControlDataToApi(source, remoteIp, null, controlType, headers);
    }

    /**
     * To be used by user applications
     *
     * @param source
     * @param remoteIp
     * @param poolName
     * @param controlType
     * @param headers
     */
    public static void sendControlDataToApi(String source, String remoteIp, String poolName, int controlType, Hashtable<String, String> headers) throws Exception {
        // Sends one control packet per pool to the first live session of remoteIp under "api". An
        // empty source means every source that has the IP. An empty poolName, or one with no
        // sessions, means every pool of that IP. When source is given, the source and IP must
        // exist in the index or the lookups throw a NullPointerException. Nothing is sent when
        // "api" is absent.
        if (CommonUtil.isEmpty(remoteIp)) {
        	throw new Exception("remoteip is null or empty");
        }
        if(newUriMap.containsKey("api")) {
        	NewWCPServerSessionMap serverSessionMap = newUriMap.get("api");
        	if(CommonUtil.isEmpty(source)) {
        		for(String src : serverSessionMap.overAllMap.keySet()) {
        			if(serverSessionMap.overAllMap.get(src).containsKey(remoteIp)) {
        				// A pool name that is missing, or has an empty sid map, falls back to
        				// sending once per pool of that IP.
        				if(CommonUtil.isEmpty(poolName) || CommonUtil.isEmpty(serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName))) {
        					for(String poolname : serverSessionMap.overAllMap.get(src).get(remoteIp).keySet()) {
        						for(String sid : serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolname).keySet()) {
        							if(sidConnMap.containsKey(sid)) {
        								sendControlPacket(sid, controlType, headers);
        								logger.info("HB--> case1 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
        								break;
        							}
        						}
        					}
        				} else {
        					for (String sid : serverSessionMap.overAllMap.get(src).get(remoteIp).get(poolName).keySet()) {
        						if(sidConnMap.containsKey(sid)) {
        							sendControlPacket(sid, controlType, headers);
        							logger.info("HB--> case2 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
        							break;
        						}
        					}
        				}
        			}
        		}
        	} else {
        		if(!CommonUtil.isEmpty(poolName)) {
        			for(String sid :  serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet()) {
    					if(sidConnMap.containsKey(sid)) {
    						sendControlPacket(sid, controlType, headers);
    						logger.info("HB--> case4 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
    						break;
    					}
    				}
        		} else {
        			for(String poolname : serverSessionMap.overAllMap.get(source).get(remoteIp).keySet()) {
						for(String sid : serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolname).keySet()) {
							if(sidConnMap.containsKey(sid)) {
								sendControlPacket(sid, controlType, headers);
								logger.info("HB--> case3 sending control packet to api source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
								break;
							}
						}
					}
        		}
        			
        	}
        }
    }
    
    /**
     * The older index is used whenever it holds the uri; the newer index is used only otherwise.
     * In the older one, each pool key whose text before the first "_" equals clusterName is
     * matched, so "chat_main" matches "chat". A null ip then sends to the first sid of every IP
     * under that pool, and a given ip sends once per matching pool. In the newer index a null ip
     * matches nothing.
     */
    public static void sendControlData(String clusterName, String ip, int controlType, Hashtable<String,
            String> headers, String uri) throws Exception {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        
        if (uriMap.containsKey(uri)) {
        	WCPServerSessionMap ds = uriMap.get(uri);
        	Iterator<String> itr1 = ds.clusterContextIPMap.keySet().iterator();
        	String clusterContext;
        	while (itr1.hasNext()) {
        		clusterContext = itr1.next();
        		logger.info("HB--> Cluster_Context==> " + clusterContext);
        		if (clusterName.equals(clusterContext.split("_")[0])) {
        			String sid;
        			Iterator<String> itr2 = ds.clusterContextIPMap.get(clusterContext).iterator();
        			logger.info("HB--> ds.clusterContextIPMap.get(clusterContext)===> " + ds.clusterContextIPMap.get(clusterContext));
        			while (itr2.hasNext()) {
        				String remoteIp = itr2.next();
        				logger.info("HB--> remoteIp==> " + remoteIp);
        				if (ip == null) {
        					if (ds.ipSidMap.containsKey(clusterContext + "_" + remoteIp)) {
        						sid = ds.ipSidMap.get(clusterContext + "_" + remoteIp).get(0);
        						sendControlPacket(sid, controlType, headers);
        					}
                        } else {
                            if (ds.ipSidMap.containsKey(clusterContext + "_" + ip)) {
                                sid = ds.ipSidMap.get(clusterContext + "_" + ip).get(0);
                                logger.info("HB--> Cluster_Context_IP ==> " + clusterContext + "_" + ip + " sid=" + sid);
                                sendControlPacket(sid, controlType, headers);
                                // The ip does not change inside this loop, so one send per
                                // matching pool is enough.
                                break;
                            }
                        }
                    }
                }
            }
        } else if(newUriMap.containsKey(uri)){
        	NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
        	for (String source : serverSessionMap.overAllMap.keySet()) {
        		for (String remoteIp : serverSessionMap.overAllMap.get(source).keySet()) {
        			if(remoteIp.equals(ip)) {
        				for (String poolName : serverSessionMap.overAllMap.get(source).get(remoteIp).keySet()) {
        					for (String sid : serverSessionMap.overAllMap.get(source).get(remoteIp).get(poolName).keySet()) {
        						if (sidConnMap.containsKey(sid)) {
        							// Sends to the first live session in each pool of the matching
        							// IP and source.
        							sendControlPacket(sid, controlType, headers);
        							logger.info("HB--> sending control packet.. uri=" + uri + " source=" + source + " ip=" + remoteIp + " poolName=" + poolName + " sid=" + sid);
        							break;
        						}
        					}
        				}
        			}
        		}
        	}
        } else {
        	logger.info("WCPERR--> uri not found. uri=" + uri + " uriMap=" + uriMap + " newUriMap=" + newUriMap);
        }
    }

    /**
     * Meta packets carry an empty header table and use metaType as the data type. A write failure
     * is recorded and logged without throwing. An unknown or null sid is recorded and thrown,
     * which aborts the caller's loop.
     */
    private static void sendMetaData(String sid, int metaType, String data) throws Exception {
        if (sid != null) {
        	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.META, 0, new Hashtable<String, String>(), metaType, data);
            if (sidConnMap.containsKey(sid)) {
                try {
                    sidConnMap.get(sid).writeData(packet);
                    logger.info("HB--> metaPacket successfully sent. sid=" + sid);
                } catch (Exception e) {
                	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                    		ComponentConstants.WCP_ENUM.SEND_META_PACKET_FAILED.getErrorCode(), 1);
                    logger.log(Level.SEVERE, "WCPERR--> Error in connection while sending metaPacket. sid=" + sid, e);
                }
            } else {
            	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
        				ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_META.getErrorCode(), 1);
                WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_META", "[sid : " + sid + "]");
                logger.info("WCPERR--> sid=" + sid + " sidConnMap=" + sidConnMap);
                throw new Exception("No Valid Session Present");
            }
        } else {
        	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SESSION_ID_NULL.getErrorCode(), 1);
            WCPStats.addErrorStats("SESSION_ID_NULL", "[method : sendMetaData]");
            throw new Exception("Sid is null");
        }
    }


    /**
     * This sends the response back from the servlet to the requesting session
     *
     * @param resid must contain the sessionId and either the ip or the reqSource
     * @param reqid
     * @param data
     * @param sourceIP
     * @throws Exception
     */
    public static void sendResponsePacket(String resid, String reqid, String data, String sourceIP) throws Exception {
    	// resid comes in one of two forms. The form "sid&reqSource" comes from the newer
    	// handleWCPRequest: "s7&api|p|ipA|pool1" gives sid "s7" and uri "api". The form "ip@sid"
    	// comes from the older one: "ipA@s7" gives sid "s7" and leaves uri and reqSource null. If
    	// the sid's session is gone, the first form goes through writePacket to another session of
    	// the same request source. The second form reaches writePacket with nulls, which logs and
    	// returns false, so the response is dropped.
    	if (!initialized) {
    		StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
    				ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
    		return;
    	}
    	// The mapping is removed before the write, so it disappears even when the response cannot
    	// be delivered.
    	requestIdMap.remove(reqid);
    	String reqSource = null;
    	String sid = null;
    	String uri = null;
    	String[] splt = resid.split("&");
    	if(splt.length > 1) {
    	    sid = splt[0];
    	    reqSource = splt[1];
    	    uri = reqSource.split("\\|")[0];
    	} else {
    		String[] sidArray = resid.split("@");
    	    sid = sidArray[1];
    	}
    	
    	Hashtable<String, String> ht = new Hashtable<String, String>();
    	// The reqid header lets the requesting side match this response to its request.
    	ht.put("reqid", reqid);
    	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.RESPONSE, 0, ht, -1, data);
    	if (!CommonUtil.isEmpty(sourceIP)) {
    		packet.addHeader("x-req-source-ip", sourceIP);
    	}
    	
    	if (sidConnMap.containsKey(sid)) {
    		try {
    			sidConnMap.get(sid).writeData(packet);
    		} catch (IOException e) {
    			logger.log(Level.SEVERE, "error in connection while sending response packet. sid=" + sid, e);
    		}
    	} else {
    		writePacket(uri, reqSource, packet);
    	} 
    }

    /**
     * Handles a request received on a session and passes it to the mapped servlet
     */
    public static void handleWCPRequest(String remoteServerType, String remoteIp,
			Hashtable<String, String> packetHeaders, String sid, byte[] byteArray, String uri) {
    	
    	// The older request path answers through "remoteIp@sid". Its stages run in order: rkey
    	// filter (which may drop or redirect), UTF-8 decoding, request building, servlet lookup,
    	// older filter, servlet call, and finally hit statistics. A redirect or drop returns
    	// before any response is produced.
    	String reqid = packetHeaders.get("reqid");
    	
    	if (!initialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
			return;
		}
		
		if(!CommonUtil.isEmpty(packetHeaders)){
			
			if (wcpFilter != null) {
				try {
					// The rkey is stored in the thread-local before the filter runs, so the filter
					// and any later servlet on this thread can read it.
					WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
					
					WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"),
							packetHeaders.get("rkey"), WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath")); 
					
					if (wcpFilterResponse != null) {
						if(wcpFilterResponse.isDroppedRequest()) {
							WCPStats.wcpFilterFailed("request", "New Filter", uri,remoteIp);
							return;
						}
						// The redirect adds this server's IP to rpath and raises
						// x-redirection-count, then forwards with a response id of
						// "sid&remoteServerType". Without a pool name the method returns anyway,
						// so the request is neither forwarded nor answered here.
						if (wcpFilterResponse.doRedirect()) {
							if(wcpFilterResponse.getPoolName() != null) {									
								if (packetHeaders.containsKey("rpath")) {
									packetHeaders.put("rpath", packetHeaders.get("rpath") + "," + WCPConfManager.getServerIp());
								} else {
									packetHeaders.put("rpath", WCPConfManager.getServerIp());
								}
								
								packetHeaders.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
								
								WCPResponse res = new WCPResponse(reqid, sid + "&" + remoteServerType);
								res.setHeaders(packetHeaders);
								WCPPacket packet = WCPPacketizer.getPacketFromData(-1,
										WCPConstants.PacketType.REQUEST, 0,
										packetHeaders, -1, byteArray);
								WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
							}
							return; 
						} else {
							WCPThreadLocal.rKeyFilterPassed();
						}
						
					}
				} catch (Exception e) {
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
							ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(), 1);
					
					logger.log(Level.SEVERE,
							"WCPERR--> Exception while handling filter. reqid="
									+ reqid + " remoteip=" + remoteIp
									+ " remoteservertype=" + remoteServerType
									+ " uri=" + uri, e);
					return;
				}
			}
		}

		String data = null;
		try {
			data = new String(byteArray, "UTF-8");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"WCPERR--> Error while converting byte array to String. reqid="
							+ reqid + " remoteip=" + remoteIp
							+ " remoteservertype=" + remoteServerType
							+ " uri=" + uri, e);
			return;
		}
		

        // The request body is a serialized Hashtable that HttpDataWraper decodes into the
        // request's parameters.
        Hashtable<String,String> ht = (Hashtable<String,String>) HttpDataWraper.getObject(data);
        WCPRequest req = new WCPRequest(ht);
        if(!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
        	req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
        }
        if(!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
        	req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
        }
        if(!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
        	req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
        }
        req.addHeader("wcpuri", uri);
        // A forwarded request reports the original caller's IP from x-request-origin-ip. If that
        // header is empty, the remote IP is left unset instead of being set to the forwarding
        // server.
        if(Boolean.valueOf(req.getHeader("x-isforward-request"))) {
        	if(!CommonUtil.isEmpty(packetHeaders.get("x-request-origin-ip"))) {  
        		req.setRemoteIp(packetHeaders.get("x-request-origin-ip"));
        	}
        } else {
        	req.setRemoteIp(remoteIp);
        }
        String resId = remoteIp + "@" + sid;
        WCPResponse res = new WCPResponse(reqid, resId);
        String sourceIp = packetHeaders.get("x-req-source-ip");
		if (!CommonUtil.isEmpty(sourceIp)) {
			res.addHeader("x-req-source-ip", sourceIp);
		}
		String idbEventId = packetHeaders.get("x-idb-event-id");
        if(!CommonUtil.isEmpty(idbEventId)) {
        	req.addHeader("x-idb-event-id", idbEventId);
        	// With an idb event id, the response's source-ip header is replaced by
        	// "sourceIp:eventId", so "ipA" and "e9" become "ipA:e9". sendIDBCBPacket strips
        	// everything from the first colon when it reads the header back.
        	res.addHeader("x-req-source-ip", sourceIp + ":" + idbEventId);
        }
        // The entry stays until sendResponsePacket removes it for this reqid.
        requestIdMap.put(reqid, resId);
        
        String status = null;
        WCPServlet servlet = null;
        long currTime = System.currentTimeMillis();
        try {
            // The servlet is chosen by the URI inside the request body, not by the session uri
            // passed in.
            servlet = WCPServletMapper.getServlet(req.getURI());
            if (servlet == null) {
                // servlet is not found
                status = "ServletNotFound";
				// A missing servlet is answered right away with 404 and the text
				// "ServletNotFound".
				WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(), uri);
				res.setResponseStr(status);
                res.setResponseCode(404);
                res.sendResponse();
            } else {
                // servlet is found, further logging is enough here. rest will be done by servlet
                WCPAccessLogger.log(req);
                if (wcpFilter != null) {
                    try {
                        // Returning here still runs the finally block below, so the hit is
                        // recorded with a null status.
                        if (!wcpFilter.doFilterForRequest(req, res)) {
                            WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);
                            return;
                        }
                    } catch (Exception e) {
                    	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                				ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(), 1);
						
                        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                                remoteServerType + " uri=" + uri, e);
                        return;
                    }
                }
                try {
                    servlet.wcpService(req, res);
                    status = "Success";
                } catch (Exception e) {
                    // A servlet exception is answered with 500 and the text "ServletException",
                    // then recorded and logged.
                    status = "ServletException";                    
                    res.setResponseStr(status);
                    res.setResponseCode("500");
                    res.sendResponse();
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            				ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(), 1);
                    logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                            remoteServerType + " uri=" + uri, e);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                    remoteServerType + " uri=" + uri, ex);
        } finally {
        	// The timing in the finally block starts at servlet lookup, so it covers the filter
        	// and the servlet. "api" traffic is counted as API hits and everything else as server
        	// hits.
        	if(uri.equals("api")) {
        		WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, (System.currentTimeMillis() - currTime));
        	} else {
        		WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, (System.currentTimeMillis() - currTime));
        	}
        }
    }
    
    /**
     * Works like the older handleWCPRequest, but answers through "sid&reqSource". Because of that,
     * sendResponsePacket can fall back to another session with the same request source, and a
     * redirect forwards with that same response id. API requests also add a hit to the "wcpapi"
     * rebalancer counter.
     */
    public static void handleWCPRequest(String uri, String reqSource, String remoteServerType, String remoteIp,
			Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {
    	
    	String reqid = packetHeaders.get("reqid");
    	
    	if (!initialized) {
			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
					ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
			return;
		}
		
		if (wcpFilter != null && !CommonUtil.isEmpty(packetHeaders)) {
			try {
				WCPThreadLocal.setRKey(packetHeaders.get("rkey"));
				
				WCPFilterResponse wcpFilterResponse = wcpFilter.doRKeyFilterForRequest(packetHeaders.get("uri"),
						packetHeaders.get("rkey"), WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0), packetHeaders.get("rpath")); 
				
				if (wcpFilterResponse != null) {
					if(wcpFilterResponse.isDroppedRequest()) {
						WCPStats.wcpFilterFailed("request", "New Filter", uri, remoteIp);
						logger.fine("SH --> Dropping request as per the new filter");
						return;
					}
					if (wcpFilterResponse.doRedirect()) {
						if(wcpFilterResponse.getPoolName() != null) {
							if (packetHeaders.containsKey("rpath")) {
								packetHeaders.put("rpath", packetHeaders.get("rpath") + "," + WCPConfManager.getServerIp());
							} else {
								packetHeaders.put("rpath", WCPConfManager.getServerIp());
							}
							
							packetHeaders.put("x-redirection-count", Integer.toString(WMSUtil.getInteger(packetHeaders.get("x-redirection-count"), 0) + 1));
							
							WCPResponse res = new WCPResponse(reqid, sid + "&" + reqSource);									
							res.setHeaders(packetHeaders);
							WCPPacket packet = WCPPacketizer.getPacketFromData(-1,
									WCPConstants.PacketType.REQUEST, 0,
									packetHeaders, -1, byteArray);
							WCPDispatcher.forwardRequest(wcpFilterResponse.getPoolName(), wcpFilterResponse.getIp(), packet, res);
							logger.fine("SH --> Redirecting as per the new filter");
						}
						return;
					} else {
						WCPThreadLocal.rKeyFilterPassed();
					}
				}
			} catch (Exception e) {
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
						ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(), 1);
				
				logger.log(Level.SEVERE,
						"WCPERR--> Exception while handling filter. reqid="
								+ reqid + " remoteip=" + remoteIp
								+ " remoteservertype=" + remoteServerType
								+ " uri=" + uri, e);
				return;
			}
		}
		
		String data = null;
			try {
				data = new String(byteArray, "UTF-8");
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"WCPERR--> Error while converting byte array to String. reqid="
								+ reqid + " remoteip=" + remoteIp
								+ " remoteservertype=" + remoteServerType
								+ " uri=" + uri, e);
				return;
			}
			

        Hashtable<String,String> ht = (Hashtable<String,String>) HttpDataWraper.getObject(data);
        WCPRequest req = new WCPRequest(ht);
        if(!CommonUtil.isEmpty(packetHeaders.get("x-isforward-request"))) {
        	req.addHeader("x-isforward-request", packetHeaders.get("x-isforward-request"));
        }
        if(!CommonUtil.isEmpty(packetHeaders.get("x-wcp-reqid"))) {
        	req.addHeader("x-wcp-reqid", packetHeaders.get("x-wcp-reqid"));
        }
        if(!CommonUtil.isEmpty(packetHeaders.get("x-request-path"))) {
        	req.addHeader("x-request-path", packetHeaders.get("x-request-path"));
        }
        req.addHeader("wcpuri", uri);
        if(Boolean.valueOf(req.getHeader("x-isforward-request"))) {
        	// The origin IP is read from the request built from the decoded body, not from the
        	// packet headers as in the older variant.
        	req.setRemoteIp(req.getHeader("x-request-origin-ip"));
        } else {
        	req.setRemoteIp(remoteIp);
        }
        String resId = sid + "&" + reqSource;
        WCPResponse res = new WCPResponse(reqid, resId);
        String sourceIp = packetHeaders.get("x-req-source-ip");
		if (!CommonUtil.isEmpty(sourceIp)) {
			res.addHeader("x-req-source-ip", sourceIp);
		}
		String idbEventId = packetHeaders.get("x-idb-event-id");
        if(!CommonUtil.isEmpty(idbEventId)) {
        	req.addHeader("x-idb-event-id", idbEventId);
        	res.addHeader("x-req-source-ip", sourceIp + ":" + idbEventId);
        }
        requestIdMap.put(reqid, resId);
        
        String status = null;
        WCPServlet servlet = null;
        long currTime = System.currentTimeMillis();
        try {
            servlet = WCPServletMapper.getServlet(req.getURI());
            if (servlet == null) {
                // servlet is not found
                status = "ServletNotFound";
				WCPStats.servletNotFound(remoteServerType, remoteIp, req.getURI(), uri);
				res.setResponseStr(status);
                res.setResponseCode(404);
                res.sendResponse();
            } else {
                // servlet is found, further logging is enough here. rest will be done by servlet
                WCPAccessLogger.log(req);
                if (wcpFilter != null) {
                    try {
                        if (!wcpFilter.doFilterForRequest(req, res)) {
                            WCPStats.wcpFilterFailed("request", "Old Filter", req.getURI(), sourceIp);
                            return;
                        }
                    } catch (Exception e) {
                    	StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
                				ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_FILTER.getErrorCode(), 1);
						
                        logger.log(Level.SEVERE, "WCPERR--> Exception while handling filter. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                                remoteServerType + " uri=" + uri, e);
                        return;
                    }
                }
                try {
                    servlet.wcpService(req, res);
                    status = "Success";
                } catch (Exception e) {
                    status = "ServletException";                    
                    res.setResponseStr(status);
                    res.setResponseCode("500");
                    res.sendResponse();
                    StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            				ComponentConstants.WCP_ENUM.EXCEPTION_IN_REQUEST_SERVLET.getErrorCode(), 1);
                    logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                            remoteServerType + " uri=" + uri, e);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" +
                    remoteServerType + " uri=" + uri, ex);
        } finally {
        	if(uri.equals("api")) {
        		WCPStats.addWCPAPIHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, (System.currentTimeMillis() - currTime));
        		AbsAutoReBalancer.addApiHits("wcpapi", WCPThreadLocal.getPRD(), WCPThreadLocal.getRemoteIp());
        	} else {
        		WCPStats.addWCPSrvHits(DC.getServertype(), remoteServerType, remoteIp, req.getURI(), status, (System.currentTimeMillis() - currTime));
        	}
        }
    }


    /**
     * The context listener's handleForward decides the outcome. A null result means the data is
     * handled here as an ordinary data packet. Otherwise its poolName and ip entries say where to
     * forward, subject to a hop limit on the route header. Every forwarding failure is reported
     * back through returnErrorMsg instead of being thrown.
     */
    public static void handleForward(String context, String source, int dataType, Hashtable headers, byte[] data) {
        if (!initialized) {
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED.getErrorCode(), 1);
            return;
        }
        
        // The frwdinfo header carries a serialized Hashtable, which HttpDataWraper decodes before
        // it is given to the listener.
        Hashtable frwdinfo = (Hashtable) HttpDataWraper.getObject("" + headers.get("frwdinfo"));
        if (WCPUtil.isNull(context) || listenerMap.get(context) == null) {
            context = "default";
        }       

        long currTime = System.currentTimeMillis();
        frwdinfo = listenerMap.get(context).handleForward(source, frwdinfo);
        WCPStats.addWCPListenerStats("handle_forward", source, (System.currentTimeMillis() - currTime));
         
        if (frwdinfo == null) {
        	String newData =null;
        	try{
        		newData = new String(data, "UTF-8");
        	}catch(Exception e) {
        		
        	}
            // The String overload of processDataPackets passes no headers, so the rkey filter does
            // not run again for locally handled forwarded data.
            processDataPackets(context, source, dataType, newData);
            return;
        }

        // Hops are counted as the "|"-separated parts of the route header. "a|b|c|d" is 4 and is
        // forwarded, while "a|b|c|d|e" is 5 and is refused as forward misuse.
        int frwdcnt = ((String) headers.get("route")).split("\\|").length;
        if (frwdcnt < 5) {
            // poolName and ip are removed from the info map, so only the remaining entries travel
            // with the forwarded data.
            String poolName = (String) frwdinfo.remove("poolName");
            String ip = (String) frwdinfo.remove("ip");
            if (poolName != null) {
                try {
                    if (ip != null) {
                        WCPDispatcher.frwdData(poolName, ip, dataType, data, frwdinfo, headers);
                    } else {
                        // With no IP, the dispatcher chooses the target within the pool.
                        WCPDispatcher.frwdData(poolName, dataType, data, frwdinfo, headers);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,
                            "WCPERR--> [Exception - frwdData][" + poolName + "][" + ip + "][" + dataType + "][" + frwdinfo + "][" + headers + "]", e);
                    // returning error message to listener
                    returnErrorMsg(context, source, dataType,  data, "Dispatcher Forward Failure");
                }
            } else {
                logger.info("[WCPSessionManager][handleForward][poolName - null][" + poolName + "]");
                returnErrorMsg(context, source, dataType, data, "Forward Failure - poolName equals null");
            }
        } else {
            logger.info("[WCPSessionManager][handleForward][Forward count exceeds][" + frwdcnt + "][" +
                    headers.get("route") + "]");
            returnErrorMsg(context, source, dataType, data, "Forward count exceeds");
            WCPStats.addWCPForwardMisuse(DC.getServertype());
        }
    }
 
    /**
     * Writes to the lexically smallest sid registered under reqSource for the uri. It returns true
     * after a write, false after an IOException, and false after logging when uri or reqSource is
     * null. It throws when reqSource has no sessions or its chosen sid has no connection. The uri
     * must already be in the newer index.
     */
    protected static boolean writePacket(String uri, String reqSource, WCPPacket packet) throws Exception {
    	if(uri != null && reqSource != null) {
    		
	    	NewWCPServerSessionMap serverSessionMap = newUriMap.get(uri);
	    	
	    	ConcurrentSkipListMap<String, Long> map = serverSessionMap.reqSourceMap.get(reqSource);
	    	
	    	if(map != null && !map.isEmpty()) {
	    		String sid = map.firstKey();
	    		
	    		if(sidConnMap.containsKey(sid)) {
	    			try {
				    	if (packet.getPacketType() == WCPConstants.PacketType.CB_REQUEST) {
							String reqid = packet.getHeader("reqid");
							// Callback requests leave with reqid rewritten as reqSource@sid@reqid.
							// receiveCBResponse splits on "@" and reads the parts as [0], [1] and
							// [2]. For example "api|p|ipA|pool1" with sid "s7" and reqid "42"
							// becomes "api|p|ipA|pool1@s7@42".
							reqid = reqSource + "@" + sid + "@" + reqid;
							packet.addHeader("reqid", reqid);
						}
	    				sidConnMap.get(sid).writeData(packet);
	    				// Records which sid a request-source write actually used.
	    				WCPStats.sendRandomSidCount(uri, reqSource, sid);
	    	    		return true;
	    			} catch (IOException e) {
						logger.log(Level.SEVERE, "error in connection while sending response packet. sid=" + sid, e);
			    		return false;
					}
	    		} else {
	    			StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            				ComponentConstants.WCP_ENUM.NO_VALID_SESSION_FOUND_ON_RESPONSE.getErrorCode(), 1);
            		WCPStats.addErrorStats("NO_VALID_SESSION_FOUND_ON_RESPONSE", "[sid : " + sid + "]");
	    			throw new Exception("No Valid Session Present - writePacket. uri=" + uri + " reqSouce=" + reqSource);
	    		}	
	    	} else {
	        	throw new Exception("No Valid Session Present, reqSourceMap is empty or null. uri=" + uri + " reqSouce=" + reqSource + " packetType=" + WCPConstants.PacketType.getPacketTypeString(packet.getPacketType()));
	        }	    	
    	}
    	logger.info("Invalid uri/reqSource. uri=" + uri + " reqSouce=" + reqSource);
    	return false;
    }

    public static boolean hasConnection(String sid) {
        // Reads the shared sid-to-connection table, which holds sessions from both the old and the
        // new index.
        return sidConnMap.containsKey(sid);
    }

    public static WCPConnection getConnection(String sid) {
        return sidConnMap.get(sid);
    }

    /**
     * A null csid returns null without a lookup, since a Hashtable rejects null keys.
     */
    public static String getServerSessionId(String csid) {
        if (csid != null) {
            return serverSidMap.get(csid);
        }
        return null;
    }

    /**
     * A null csid is ignored. A null ssid would still be rejected by Hashtable.put with a
     * NullPointerException.
     */
    public static void setServerSessionId(String csid, String ssid) {
        if (csid != null) {
            serverSidMap.put(csid, ssid);
        }
    }

    /**
     * The flag belongs to the calling thread only. It stays set on a reused pool thread until
     * clearCVMismatch runs there.
     */
    public static void setCVMismatch() {
        cvMismatchStatus.set(true);
    }

    public static boolean getCVMismatch() {
        // true as soon as any value is set on this thread, whatever that value is.
        return cvMismatchStatus.get() != null;
    }

    public static void clearCVMismatch() {
        cvMismatchStatus.remove();
    }

    // debug info methods
    public static ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> getStatus() {
        
    	// Lists uri → source → remote IPs from the newer index only. The IP lists are copies, so
    	// later registrations do not change a result already returned.
    	NewWCPServerSessionMap serverSessionMap = null;
    	ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> status = new ConcurrentHashMap<String, ConcurrentHashMap<String,ArrayList<String>>>();

        for (String uri : newUriMap.keySet()) {
        	status.put(uri, new ConcurrentHashMap<String, ArrayList<String>>());        	
            serverSessionMap = newUriMap.get(uri);
            for(String source : serverSessionMap.overAllMap.keySet()) {
            	status.get(uri).put(source, new ArrayList<String>(serverSessionMap.overAllMap.get(source).keySet()));
            }	                        
        }
        return status;
    }

    /**
     * Counts sessions as uri → source → ip → pool → number of sids. With two sids under "ipA" in
     * "pool1", that pool entry reads 2. Only the newer index is covered.
     */
    public static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> getDetailedStatus() {
       
    	NewWCPServerSessionMap serverSessionMap = null;
    	ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>>> status = new ConcurrentHashMap<String, ConcurrentHashMap<String,ConcurrentHashMap<String, ConcurrentHashMap<String,Integer>>>>();

        for (String uri : newUriMap.keySet()) {
        	status.put(uri, new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String,Integer>>>());        	
            serverSessionMap = newUriMap.get(uri);
            for(String source : serverSessionMap.overAllMap.keySet()) {
            	status.get(uri).put(source, new ConcurrentHashMap<String, ConcurrentHashMap<String,Integer>>());
            	ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String,Long>>> ipMap = serverSessionMap.overAllMap.get(source);
            	for(String ip : ipMap.keySet()) {
            		status.get(uri).get(source).put(ip, new ConcurrentHashMap<String, Integer>());
            		ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> poolNameMap = serverSessionMap.overAllMap.get(source).get(ip);
            		for(String poolName : poolNameMap.keySet()) {
            			status.get(uri).get(source).get(ip).put(poolName, poolNameMap.get(poolName).size());
            		}
            	}
            }	                        
        }
        return status;
    }
    
    /**
     * Returns the remote IP at this position in remoteIPSessions order, which places the IP with
     * the most recently added session last. An index out of range gives null instead of throwing.
     */
    protected static String getRemoteip(int sessionOrder) {
        try {
            return remoteIPSessions.get(sessionOrder);
        } catch (Exception e) {
            return null;
        }
    }
    
    protected static boolean isValidRemoteIp(String remoteIp) {
        // true while at least one api session of any product is counted for this IP.
        return remoteIPSessions.containsKey(remoteIp);
    }
    
    protected static boolean isValidPrd(String prd) {
        // true once any api session has been registered for the product. The key can stay after
        // its IP list becomes empty.
        return prdRemoteipMap.containsKey(prd);
    }
    
    protected static String getPrd(String remoteIp) {
        // Session info exists only for IPs that hold api sessions, so other IPs give null.
        if (remoteIPSessions.containsKey(remoteIp)) {
            return remoteIPSessions.get(remoteIp).getPrd();
        }
        
        return null;
    }
    
    protected static String getApiName(String remoteIp) {
        if (remoteIPSessions.containsKey(remoteIp)) {
            return remoteIPSessions.get(remoteIp).getApiName();
        }
        
        return null;
    }
    
    protected static String getPoolName(String remoteIp) {
    	if (remoteIPSessions.containsKey(remoteIp)) {
            return remoteIPSessions.get(remoteIp).getPoolName();
        }
    	return null;
    }
    
    /**
     * Returns the count kept by the session info, or 0 for an IP with no api sessions.
     */
    protected static int getSessionsCount(String remoteip) {
    	if (remoteIPSessions.containsKey(remoteip)) {
    		return remoteIPSessions.get(remoteip).getSessionsCount();
    	} 
    	return 0;
    }
    
    protected static boolean isSessionAvailable(String remoteip) {
    	return remoteIPSessions.containsKey(remoteip);
    }
    
    /**
     * Groups the counts as product → (ip → sessions). Products appear in the order in which each
     * first shows up in remoteIPSessions.
     */
    protected static LinkedHashMap<String, Map<String, Integer>> getAPISessionCount() {
        LinkedHashMap<String, Map<String, Integer>> sessionCountIpWise = new LinkedHashMap<String, Map<String, Integer>>();

        for (Map.Entry<String, APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()) {
            String prd = entry.getValue().getPrd();
            if (!sessionCountIpWise.containsKey(prd)) {
                Map<String, Integer> ipWiseCount = new HashMap<String, Integer>();
                sessionCountIpWise.put(prd, ipWiseCount);
            }
            sessionCountIpWise.get(prd).put(entry.getKey(), entry.getValue().getSessionsCount());
        }

        return sessionCountIpWise;
    }
    
    /**
     * Adds up the product's per-IP counts under the extra key "totalsessions". With ipA at 2 and
     * ipB at 3, it returns {ipA:2, ipB:3, totalsessions:5}.
     */
    protected static Hashtable<String, Integer> getAPISessionCount(String prd) {
        Hashtable<String, Integer> sessionCountIpWise = new Hashtable<String, Integer>();
        
        String entryPrd;
        int totalSessionsCount = 0;
        for (Map.Entry<String, APIRemoteIPSessionInfo> entry : remoteIPSessions.entrySet()) {
            entryPrd = entry.getValue().getPrd();
            if (prd.equals(entryPrd)) {
                totalSessionsCount += entry.getValue().getSessionsCount();
                sessionCountIpWise.put(entry.getKey(), entry.getValue().getSessionsCount());
            }
        }
        sessionCountIpWise.put("totalsessions", totalSessionsCount);
        
        return sessionCountIpWise;
    }
    
    /**
     * Sends a callback request to an api client and returns a future for its answer. The future
     * and a timeout tracker entry are registered before the packet goes out. If writePacket does
     * not return true, the finally block removes both and cancels the future, so a false write
     * returns null and an exception is rethrown after being recorded.
     */
    protected static WCPFuture sendCBRequest(String prd, String ip, String poolName, WCPRequest wcpCBRequest,
    										   WCPResponseCBListener listener) throws Exception {
    	if (!WCPDispatcher.isInitialized()) {
            throw new Exception("WCP not Initialized" + "-sendCBRequest");
        }
        if (wcpCBRequest == null) {
            throw new Exception("Invalid WCPCBRequest");
        }     
        
        WCPFuture future = null;
        // The id is unique only within this run, since the counter starts at 0 on each start.
        String reqId = Long.toString(wcpCBRequestId.getAndIncrement());

        try {
            Hashtable<String, String> header = new Hashtable<String, String>();
            header.put("reqid", reqId);
            future = new WCPFuture(wcpCBRequest, null, listener, prd);
            if (ip != null) {
            	wcpCBRequest.setDestinationIp(ip);
            }
            wcpCBRequest.setReqId(reqId);
            boolean result = false;
            try {
            	
            	// Registered before the write, so a response that arrives quickly still finds its
            	// future.
            	wcpCBRequestMap.put(reqId, future);
            	// The tracker id has the form "prd@reqId@expiry". invalidateWCPCBRequest,
            	// isWCPCBReqExpired and isValidCBRequest read parts [1] and [2] of it, so
            	// "p@42@5000" means request 42 expiring at 5000 ms.
            	WCPCBReqTimeOutListener.TRACKER.touch(wcpCBRequest.getExpiryTime(), prd + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
            	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CB_REQUEST, 0, 
            												header, -1, wcpCBRequest.getReqAsData());
            	
            	String reqSource = null;
            	// The target is chosen from the arguments given. No ip and no pool picks a random
            	// registered request source for prd. A pool alone uses the product's first remote
            	// IP. Both build "api|prd|ip|pool", for example "api|p|ipA|pool1". An ip without a
            	// pool is refused.
            	if(ip == null && poolName == null) {            	    
            		reqSource = getRandomReqSource(prd);            		
            	} else if(ip == null && poolName != null) {
            		reqSource = "api|" + prd + "|" + getRemoteIp(prd) +"|" + poolName;
            	} else if(ip != null && poolName != null) {
            		reqSource = "api|" + prd + "|" + ip + "|" + poolName;
            	} else {
            		throw new Exception("Invalid CBRequest params. prd=" + prd + " remoteIp=" + ip + " poolName=" + poolName + " servlet=" + wcpCBRequest.getURI());
            	}
            	result = writePacket("api", reqSource, packet); 
	            
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while sending WCPCBRequest. prd=" + prd, e);
				throw e;
			} finally {
				// result is still false after any exception, so every failure path clears the
				// tracker entry and the pending future.
				if (!result) {
					// request not sent.
					WCPCBReqTimeOutListener.TRACKER.remove(wcpCBRequest.getExpiryTime(), prd + "@" + reqId + "@" + wcpCBRequest.getExpiryTime());
					
					future = wcpCBRequestMap.remove(reqId);
					
					if (future != null) {
						future.cancel(true);
						future = null;
					}
	            }
			} 
        	
            return future;
            
        } catch (Exception ex) {
            logger.info("Exception - WCPDispatcher sendCBRequest prd=" + prd + " ip=" + ip + " reqId=" + reqId + " errMsg=" + ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_CB_REQUEST_FAILED.getErrorCode(), 1);
            throw ex;
        }
    }
    
    /**
     * An empty list throws. A single entry is returned without drawing a random number. With n
     * entries each index is equally likely, so a request source listed twice is picked twice as
     * often.
     */
    private static String getRandomReqSource(String source) throws Exception{
    	ArrayList<String> reqSourceList = prdReqSourceMap.get(source);
    	if(reqSourceList.isEmpty()) {
    		throw new Exception("No valid reqSource found. reqSourceList is empty. source=" + source);
    	}
    	
    	int randomIndex = 0, maxValue = reqSourceList.size();
    	
    	if (maxValue > 1) {
    		randomIndex = random.nextInt(maxValue);
    	}
    	
    	return reqSourceList.get(randomIndex);
    }
    
    protected static String getRemoteIp(String prd) {
    	// Returns the first ip registered for the product, or null if the product is unknown or
    	// has none.
    	if(prdRemoteipMap.containsKey(prd) && !prdRemoteipMap.get(prd).isEmpty()) {
    		// Returns the first ip registered for the prd, or null if the prd is unknown or has none.
    		return prdRemoteipMap.get(prd).get(0);
    	}
    	return null;
    	
    }
    
    /**
     * Handles a batch of tracker ids "prd@reqId@expiry". An expired id has its pending future
     * completed with a 408 "request_timeout" response and its tracker entry removed. An id not yet
     * expired is touched again. The first malformed id ends the batch through the catch, and the
     * method always returns true.
     */
    public static boolean invalidateWCPCBRequest(ArrayList<Object> list) {    	
    	try {
    		Iterator<Object> itr = list.iterator();
    		while(itr.hasNext()) {
    			String id = (String)itr.next();
    			String[] splt = id.split("@");
    			long expTime = Long.parseLong(splt[2]);
    			if(System.currentTimeMillis()  > expTime) {
    				WCPFuture future = removeWCPFutureObj(splt[1]);
    				if (future != null) {    					
    					WCPResponse response = new WCPResponse(null, null);
    					response.setResponseCode("408");
						response.setResponseStr("request_timeout");
    					future.setResponse(response);                      
    					logger.info("WCPCBRequest Canceled due to timeout. reqid=" + splt[1]);
					}
    				WCPCBReqTimeOutListener.TRACKER.remove(expTime, id);	
				} else {
					WCPCBReqTimeOutListener.TRACKER.touch(expTime, id);
				}
			}
    	} catch (Exception ex) {
    		logger.log(Level.SEVERE, "NSERR--> Error while invalidating WCPCBRequest. " + list, ex);
    	}
    	
		return true;    	
    }
    
    public static WCPFuture removeWCPFutureObj(String reqid) {
    	// Returns null when the request already finished or was never registered.
    	return wcpCBRequestMap.remove(reqid);
    }
    
    /**
     * Reads the expiry from part [2] of "prd@reqId@expiry". A malformed id is logged and counted
     * as expired.
     */
    public static boolean isWCPCBReqExpired(String id) {
    	try {
    		String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if(System.currentTimeMillis()  > expTime) {
				return true;	
			}
			return false;
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception while checking isWCPCBReqExpired", e);
    		return true;
    	}		
    }
    
    /**
     * Valid only while the expiry has not passed and the request id in part [1] still has a
     * pending future. A malformed id gives false.
     */
    public static boolean isValidCBRequest(String id) {
    	try {
    		String[] splt = id.split("@");
			long expTime = Long.parseLong(splt[2]);
			if(System.currentTimeMillis()  > expTime) {
				return false;	
			}
			return wcpCBRequestMap.containsKey(splt[1]);
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception in isValidRequest", e);
    	}	
		return false;
    	
    }
    
    public static void receiveCBResponse(String id, WCPPacket packet) {
    	// The id is "reqSource@sid@reqid", as writePacket builds it for callback requests. A
    	// reqSource itself holding "@" would shift these parts.
    	String[] data = id.split("@");
	    String reqSource = data[0];
	    String sid = data[1];
	    String reqid = data[2];
	    // Only callback responses for a still-pending request reach the response handler, keyed by
	    // reqSource. The future is not removed here.
	    if (wcpCBRequestMap.get(reqid) != null) {
			try {			
				// A null packet, or a packet that is not a callback response, is ignored without a
				// log entry.
				if (packet != null && packet.getPacketType() == WCPConstants.PacketType.CB_RESPONSE) {
					cbResponseHandler.putData(reqSource, packet); 
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[Exception - processWCPCBRequestData][" + reqSource + "][" + ex.getMessage()
						+ "]", ex);
			}

		} else {
			logger.info("[WCP][No WCPFutureObject WCPCBRequest][" + reqSource + "][" + sid + "][" + reqid + "]");
	    }
    }
    
    public static boolean isInitialised() {
    	return initialized;
    }
    
    public static long getCBResponseHandlerQueueSize() {
    	// Needs initialize to have run, since the handler is created there.
    	return cbResponseHandler.getQueueSize(); 
    }
    
    /**
     * Sends a callback notify to one api session of a random request source for the product. It
     * throws before sending when the dispatcher is not initialized or prd is empty. Failures are
     * recorded and rethrown, and a warning is logged in every case where the write did not return
     * true.
     */
    protected static void sendCBNotifyDataToAPI(String apiName, String prd, int dataType, String data) throws Exception {
    	if (!WCPDispatcher.isInitialized()) {
            throw new Exception("WCP not Initialized" + "-sendCBRequest");
        }
        if (CommonUtil.isEmpty(prd)) {
            throw new Exception("Prd is null");
        }
        boolean result = false;
        String reqSource = null;
        try {           
        	// Callback notify goes with no headers. It goes to one session of a random
        	// reqSource for "apiName-prd".
        	WCPPacket packet = WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CB_NOTIFY, 0, null, dataType, data);
        	// The lookup key is lowercased, matching how registerStream stores it. apiName "Chat"
        	// and prd "P1" give "chat-p1".
        	reqSource = getRandomReqSource((apiName + "-" + prd).toLowerCase());
        	result = writePacket("api", reqSource, packet);
            
        } catch (Exception ex) {
            logger.info("Exception - sendCBNotifyDataToAPI prd=" + prd + " reqSource=" + reqSource + " errMsg=" + ex.getMessage());
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),
            		ComponentConstants.WCP_ENUM.SEND_CB_NOTIFY_TO_API_FAILED.getErrorCode(), 1);
            throw ex;
        } finally {
        	if (!result) {
        		logger.warning("WCPERR--> sendCBNotifyDataToAPI failed. prd=" + prd + " reqSource=" + reqSource);
        	}
        }    	
    }
}
