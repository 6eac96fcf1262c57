/*
 * Response callback for load-test servlet requests on the sending node. For a success it counts
 * the response against the batch and records round-trip latency from the headers the servlet
 * echoed. For a failure it counts an error.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;

public class IDBLoadTestRequestListener implements WCPResponseCBListener
{
	private static Hashtable<String,IDBPayloadStatus> map;
        
	static
	{
		// The reference is copied when the class first loads, which is when the producer creates a
		// listener, after init has built the table.
		map = IDBLoadTest.getMap();
	}

	public IDBLoadTestRequestListener(){
	}

	public void onResponse(WCPRequest req, WCPResponse res)
	{
		// Headers come from the response, which the servlet filled by copying the request's
		// headers.
		map.get(res.getHeader("batchid")).responseRecieved();	
		WCPStats.addIDBLoadTestStats("req",res.getHeader("dc"),res.getHeader("batchid"),0,System.currentTimeMillis() - Long.parseLong(res.getHeader("msg_starttime")),Long.parseLong(res.getHeader("payloadsize")));
	}
	public void onError(WCPRequest req, WCPResponse res)
	{
		// On error the batch id is read from the original request instead.
		map.get(req.getHeader("batchid")).errorReceived();
	}
}
