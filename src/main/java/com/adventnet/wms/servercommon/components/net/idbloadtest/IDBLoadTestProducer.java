/*
 * Runnable started by IDBLoadTest.getInfo for one batch. run reads count, cluster, timeout, sleep
 * time and an optional target DC from the request parameters, then sends either data messages or
 * servlet requests. It registers the batch status before the first send, and then counts each
 * successful send. Replies are counted elsewhere: by IDBLoadTestCBListener for data and by
 * IDBLoadTestRequestListener for requests.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestProducer implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(IDBLoadTestProducer.class.getName());
	private String poolName;
	private String cluster;
	private String batchID;
	/**
	 * Overwritten in run; -1 is only the value before run starts.
	 */
	private long count = -1;
	private long reqTimeout;
	private long sleepTime;
	private int dataType;
	private boolean sendToDC;
	private Hashtable params = null;
	private String dcName = null;
	/**
	 * Read when each producer is constructed, so it is the table that init created.
	 */
	private Hashtable<String,IDBPayloadStatus> map = IDBLoadTest.getMap();

	public IDBLoadTestProducer(Hashtable params,int dataType,String poolName,String batchID)
	{
		this.poolName = poolName;
		this.params = params;
		this.dataType = dataType;
		this.batchID = batchID;
	}

	public void run()
	{
		String opr = (String)params.get("operation");
		// Parameters arrive as strings; defaults are 1000 messages, a 30000 ms timeout, no sleep
		// and this node's cluster. A non-numeric value throws out of run before anything is sent.
		this.count = params.get("count") == null ? 1000 : Long.parseLong((String)params.get("count"));
		this.cluster = params.get("cluster") == null ? DC.getCluster() : (String)params.get("cluster");
		this.reqTimeout = params.get("timeout") == null ? 30000 : Long.parseLong((String)params.get("timeout"));
		this.sleepTime = params.get("sleeptime") == null ? 0l : Long.parseLong((String)params.get("sleeptime"));
		// Any dc_name key sends the batch to a named DC; without the key it goes to the DR data
		// centre.
		if ( params.containsKey("dc_name") )
		{
			if ( params.get("dc_name") == null)
			{
				this.sendToDC = true;
				this.dcName = DC.getDrDCId();
			}
			else
			{
				this.sendToDC = true;
				this.dcName = (String)params.get("dc_name");
			}
		}
		switch(opr)
		{
			case "data":
				handleData();
				break;
			case "req":
				handleRequest();
				break;
			// A status operation that reaches a producer sends nothing.
			case "status":
				break;
		}
	}

	private void handleData()
	{
		long originTime = System.currentTimeMillis();
		IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID,count,originTime,"data");
		// Registered before the first send so that echoes arriving early find their batch.
		map.put(batchID,plStatus);
		plStatus.setCluster(cluster);
		String pl = "aaaaaaaaaaaaaaaaaaaa";
		// Each of the count iterations sends one 20-character payload. A failed send is logged and
		// is not counted by dataSent, so with count 1000 and 3 failures the record shows 997 sent.
		for(int i = 0;i<count;i++)
		{
			try
			{
				if ( sendToDC )
				{
					IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime).setStartTime().setBatchCount(count).setCount(i).setDC(dcName).setOriginDC().setPayload(pl).setPayloadSize(pl.length());
					WCPDispatcher.sendDataToDc(poolName,dataType,payload.toString(),dcName, null, cluster);
					plStatus.setDC(dcName);
					LOGGER.info("SH --> data sent "+i+"-TEST-MSG-TODC");
				}
				else
				{
					IDBPayload payload = new IDBPayload(batchID).setReqOriginTime(originTime).setStartTime().setBatchCount(count).setCount(i).setDC(DC.getDrDCId()).setOriginDC().setPayload(pl).setPayloadSize(pl.length());
					WCPDispatcher.sendDataToDr(poolName,payload.toString(), null, cluster);
					plStatus.setDC(DC.getDrDCId());
					LOGGER.info("SH --> data sent "+i+"-TEST-MSG-TODR");
				}
				plStatus.dataSent();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Exception while sending IDB-Load-Test DATA. opr = data; cluster = "+cluster+"; dcname = "+dcName+" count = "+count,e);
			}
			try
			{
				// The pause runs even after a failed send. An interrupt restores the flag and ends
				// the batch early, leaving the count short.
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException e)
			{
				LOGGER.log(Level.SEVERE,"SH --> InterruptedException",e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Builds one servlet request per iteration. The headers set here are the ones
	 * IDBLoadTestServlet uses to create its record and echoes back for IDBLoadTestRequestListener.
	 */
	private void handleRequest()
	{
		IDBLoadTestRequestListener listener = new IDBLoadTestRequestListener();
		String uri = "idbloadtestservlet";
		long originTime = System.currentTimeMillis();
		IDBPayloadStatus plStatus = new IDBPayloadStatus(batchID,count,originTime,"req");
		map.put(batchID,plStatus);
		plStatus.setCluster(cluster);
		String pl = "aaaaaaaaaaaaaaaaaaaa";
		// One listener instance serves every request in the batch; per-request state travels only
		// in the headers.
		for(int i = 0;i<count;i++)
		{
			try
			{
				WCPRequest req = new WCPRequest(uri);
				req.addHeader("batchid",batchID);
				req.addHeader("origin_dc",DC.getDCId());
				req.addHeader("origintime",String.valueOf(originTime));
				// Stamped per request, so latency is measured from this send rather than from the
				// batch start.
				req.addHeader("msg_starttime",String.valueOf(System.currentTimeMillis()));
				req.addHeader("batchcount",String.valueOf(count));
				req.addHeader("count",String.valueOf(i));
				req.addHeader("payloadsize",String.valueOf(pl.length()));
				req.addHeader("origin_cluster",DC.getCluster());
				req.setTimeOutInMillis(reqTimeout);
				req.setData(pl);
				if ( sendToDC )
				{
					// The dc header names the destination, and stats on both sides are keyed by
					// it.
					req.addHeader("dc",dcName);
					plStatus.setDC(dcName);
					WCPDispatcher.sendRequestToDc(poolName,dcName,req,listener);
					LOGGER.info("SH --> request sent "+dcName+"-"+i+"-IDB-Req-Res-TODC");
				}
				else
				{
					req.addHeader("dc",DC.getDrDCId());
					plStatus.setDC(DC.getDrDCId());
					WCPDispatcher.sendRequestToDR(poolName,req,listener,null,cluster);
					LOGGER.info("SH --> request sent "+i+"-IDB-Req-Res-TODR cl"+cluster);
				}
				plStatus.dataSent();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Exception while sending IDB-Load-Test REQ. opr = request; cluster = "+cluster+"; dcname = "+dcName+" count = "+count,e);
			}
			try
			{
				Thread.sleep(sleepTime);
			}
			catch(InterruptedException e)
			{
				LOGGER.log(Level.SEVERE,"SH --> InterruptedException",e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
