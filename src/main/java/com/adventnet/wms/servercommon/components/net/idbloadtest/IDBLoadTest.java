/*
 * Admin entry point for a cross-data-centre load test over the WCP dispatcher. init registers a
 * servlet, a connection pool, and a message and callback listener under one context. It also
 * creates the shared status table, which the listeners, producer, servlet and request listener all
 * read through getMap. getInfo either reports on batches kept in that table or starts a producer
 * thread that sends a new batch.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTest extends WmsRuntime
{
	private static final Logger LOGGER = Logger.getLogger(IDBLoadTest.class.getName());
	/**
	 * Pool name passed to every producer; init creates a pool with this same literal name.
	 */
	private static String poolName = "idb-load-test-pool";
	/**
	 * Set only after every registration in init succeeds, so a failed init is retried on the next
	 * call.
	 */
	private static boolean isInit  = false;
	/**
	 * Operations that start a batch, filled by the constructor.
	 */
	private static HashSet<String> oprVal = null;
	/**
	 * Batch id to progress record; created once in init and shared by every class that calls
	 * getMap.
	 */
	private static Hashtable<String,IDBPayloadStatus> status;

	public IDBLoadTest()
	{
		init();
		// The set is static, so each new instance replaces the one that earlier instances built.
		this.oprVal = new HashSet<String>();
		this.oprVal.add("status");
		this.oprVal.add("data");
		this.oprVal.add("req");
	}

	/**
	 * Does nothing until the dispatcher and session manager report ready. It returns the current
	 * flag, so callers can tell whether the pool and listeners exist.
	 */
	public static boolean init()
	{
		if ( !isInit )
		{
			if ( WCPDispatcher.isInitialized() && WCPSessionManager.isInitialised() )
			{
				try{
					// The table must exist before the listeners below are built, because their
					// static initialisers copy the reference from getMap the first time the
					// classes load.
					status = new Hashtable<String,IDBPayloadStatus>();
					Properties servletMapping = new Properties();
					servletMapping.put("idbloadtestservlet", "com.adventnet.wms.servercommon.components.net.idbloadtest.IDBLoadTestServlet");
					WCPServletMapper.initialize(servletMapping);
					WCPConnPoolConfig conf = new WCPConnPoolConfig("idb-load-test-pool", DC.getServertype(), DC.getServertype(), DC.getCluster()).setContext("idb-load-test-context");
					WCPDispatcher.createWCPConnPool(conf);
					WCPSessionManager.registerListener("idb-load-test-context", new IDBLoadTestListener());
					WCPSessionManager.registerCBListener("idb-load-test-context", new IDBLoadTestCBListener());
					LOGGER.info("SH --> idb-load-test-pool successfully created");
					// Reached only if no registration above threw; on an exception the flag stays
					// false.
					isInit = true;
				}catch(Exception e){
					LOGGER.log(Level.SEVERE,"SH --> Exception in initializing listener", e);
				}
			}
			else
			{
				LOGGER.warning("SH --> WCPDispatcher and WCPSessionManager not initialized");
			}
		}
		return isInit;
	}

	/**
	 * Reads "operation" and "batchid" from params and returns a table of labels to values. Any
	 * exception is logged, and whatever was already added is returned.
	 */
	public Hashtable getInfo(Hashtable params)
	{
		Hashtable<String,Object> resultMap = new Hashtable<String,Object>();
		try
		{
			String opr = (String)params.get("operation");
			if ( !init() )
			{
				resultMap.put("Not able to initialize","check if WCPDispatcher and WCPSessionManager are initialized");
				return resultMap;
			}
			// The status view runs for operation "status" in any case, or when neither operation
			// nor batchid is given. With no operation but a batchid, the code reaches the oprVal
			// check with null, which is not in the set, so "Invalid opr" is returned.
			if ( "status".equalsIgnoreCase(opr) || (opr == null && CommonUtil.isEmpty((String)params.get("batchid"))) )
			{
				if ( params.containsKey("batchid") && !CommonUtil.isEmpty((String)params.get("batchid")) )
				{
					String batchId = (String)params.get("batchid");
					IDBPayloadStatus st = status.get(batchId);
					if ( st == null )
					{
						resultMap.put("invalid batchid", "Pls check the batchid you have entered.");
						return resultMap;
					}
					Hashtable<String,String> batchDetails = new Hashtable<String,String>();
					String type = st.getType();
					// A record that has sent data but received none is the sending side. For
					// example, sent 1000 and received 0 gives the round-trip view; received 500
					// gives the forward view used on the receiving node.
					if ( st.getDataSent() != 0 && st.getDataReceived() == 0 )
					{
						if(st.isEnded()){
							batchDetails.put("Total RTT",String.valueOf(st.getTotalTime()));
						}
						else{
							batchDetails.put("RTT (Not received fully)",String.valueOf(st.getTotalTime()));
							batchDetails.put("Request is","in progress");
						}
						batchDetails.put(type+" sent",String.valueOf(st.getDataSent()));
						batchDetails.put("% of "+type+" sent",String.valueOf(st.calcPercentange(st.getDataSent(),st.getCount())));
						batchDetails.put("Response received",String.valueOf(st.getResponseReceived()));
						batchDetails.put(type+" error",String.valueOf(st.getErrorReceived()));
						batchDetails.put("% of data loss",String.valueOf(st.getResponseReceivedPercentageLoss()));
						batchDetails.put("Destination cluster",st.getCluster());
					}
					else
					{
						if(st.isEnded()){
							batchDetails.put("Total forward time",String.valueOf(st.getTotalTime()));
						}
						else{
							batchDetails.put("Forward time (Not received fully)",String.valueOf(st.getTotalTime()));
							batchDetails.put("Request is","in progress");
						}
						batchDetails.put("Response sent",String.valueOf(st.getResponseSent()));
						batchDetails.put("% of response sent",String.valueOf(st.calcPercentange(st.getResponseSent(),st.getCount())));
						batchDetails.put(type+" received",String.valueOf(st.getDataReceived()));
						batchDetails.put(type+" error",String.valueOf(st.getErrorReceived()));
						batchDetails.put("% of data loss",String.valueOf(st.getDataReceivedPercentageLoss()));
					}
					// The details are keyed by the record's DC, so the result holds one nested
					// table plus the batch id.
					resultMap.put(st.getDC(),batchDetails);
					resultMap.put("Batch ID",st.getBatchID());
				}
				else
				{
					// Without a batchid, every batch known on this node is listed with a short
					// summary.
					Set<String> ids = status.keySet();
					for (String batchId:ids) 
					{
						IDBPayloadStatus st = status.get(batchId);
						Hashtable<String,String> batchDetails = new Hashtable<String,String>();
						batchDetails.put("count",String.valueOf(st.getCount()));
						batchDetails.put("start time",WMSUtil.HumanReadable.getTime(st.getStartTime()));
						if ( st.getDataSent() != 0 && st.getDataReceived() == 0 )
						{
							// A total time of -1 is treated as a batch still running.
							if(st.getTotalTime() != -1){
								batchDetails.put("Total round trip time",String.valueOf(st.getTotalTime()));
							}
							else{
								batchDetails.put("Request is","in progress");
							}
							batchDetails.put("Destination DC",st.getDC());
							batchDetails.put("Destination Cluster",st.getCluster());
						}
						else
						{
							if(st.getTotalTime() != -1){
								batchDetails.put("total forward time",String.valueOf(st.getTotalTime()));
							}
							else{
								batchDetails.put("Request is","in progress");
							}
							batchDetails.put("Source DC",st.getDC());
							batchDetails.put("Source Cluster",st.getCluster());
						}
						batchDetails.put("Type",st.getType());
						resultMap.put(batchId,batchDetails);
					}
				}
			}
			else if (oprVal.contains(opr))
			{
				// A fresh random id names the batch. The caller polls with it, and the producer
				// registers its status under it once the thread runs.
				String batchID = UUID.randomUUID().toString();
				new Thread(new IDBLoadTestProducer(params,1, poolName,batchID)).start();
				resultMap.put("Request has been started. Check with batch id : ",batchID);
			}
			else
			{
				resultMap.put("Invalid opr","Check with 'man idbloadtest'");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"SH --> ERROR",e);
		}
		return resultMap;
	}

	public static Hashtable<String,IDBPayloadStatus> getMap()
	{
		return status;
	}
}
