/*
 * Servlet registered under "idbloadtestservlet" by IDBLoadTest.init that answers load-test
 * requests on the receiving node. On the first request of a batch it builds a status record from
 * the origin headers. It then counts the request and echoes the body and all headers back with
 * code 200. Finally it records receive latency and counts the response as sent.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDBLoadTestServlet implements WCPServlet
{
	private static Logger logger = Logger.getLogger(IDBLoadTestServlet.class.getName());

	private static Hashtable<String,IDBPayloadStatus> map;
	static
	{
		map = IDBLoadTest.getMap();
	}


        public void wcpService(WCPRequest req, WCPResponse res) throws Exception
        {
		try
		{
			logger.info("SH --> arrived request="+req.getReqAsData());
			// Checked again inside the lock so that concurrent first requests of one batch create
			// a single record.
			if(!map.containsKey(req.getHeader("batchid")))
			{
				// first request of a batch creates its status entry
				synchronized(map)
				{
					if(!map.containsKey(req.getHeader("batchid")))
					{
						IDBPayloadStatus st = new IDBPayloadStatus(req.getHeader("batchid"),Long.parseLong(req.getHeader("batchcount")),Long.parseLong(req.getHeader("origintime")),"req");	
						map.put(req.getHeader("batchid"),st);
						st.setDC(req.getHeader("origin_dc"));
						st.setCluster(req.getHeader("origin_cluster"));
					}
				}
			}
			map.get(req.getHeader("batchid")).dataRecieved();	
			res.setResponseData(req.getData());
			// All request headers are copied so the sender's listener can read batchid, dc,
			// msg_starttime and payloadsize from the response.
			res.setHeaders(req.getHeaders());
			res.setResponseCode("200");
			res.sendResponse();
			// Stats are taken after the response is sent, so the measured time includes sending
			// it.
			WCPStats.addIDBLoadTestStats("req",req.getHeader("dc"),req.getHeader("batchid"),System.currentTimeMillis() - Long.parseLong(req.getHeader("msg_starttime")),0,Long.parseLong(req.getHeader("payloadsize")));
			map.get(req.getHeader("batchid")).responseSent();
		}
		catch(Exception e)
		{
			// Errors are logged with the whole table and the request headers, and are not
			// rethrown, so the caller sees a normal return.
			logger.log(Level.SEVERE,"SH --> ERROR IN REQ LISTENER "+"map = "+map+" :::::::::::::::::: req="+req.getHeaders(),e);
		}
	}
}
