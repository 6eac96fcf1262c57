/*
 * Callback listener on the sending node, registered by IDBLoadTest.init. It is notified when a
 * receiving node echoes data back. For each echo it counts a response or an error against the
 * batch record in the shared status table, and records the round-trip latency.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.callback.WCPCBListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Logger;

public class IDBLoadTestCBListener implements WCPCBListener
{
	private static Logger logger = Logger.getLogger(IDBLoadTestCBListener.class.getName());

	private static Hashtable<String,IDBPayloadStatus> map;
	static
	{
		// Copies the reference once when the class loads; init builds this listener only after the
		// table exists.
		map = IDBLoadTest.getMap(); 
	}

	public IDBLoadTestCBListener()
	{
	}

	/**
	 * data is decoded to the payload table. Its batchid must already be in the map, which the
	 * producer ensures by registering the batch before sending.
	 */
	public void onNotify(String source,String ip,String data)
	{
		Hashtable<String, String> idbpayload = (Hashtable<String, String>) HttpDataWraper.getObject(data);
		map.get(idbpayload.get("batchid")).responseRecieved();	
		// Elapsed time goes in the fifth argument with 0 in the fourth, the reverse of the
		// receive-side call in IDBLoadTestListener.
		WCPStats.addIDBLoadTestStats("data",idbpayload.get("dc"),idbpayload.get("batchid"),0,System.currentTimeMillis() - Long.parseLong(idbpayload.get("msg_starttime")),Long.parseLong(idbpayload.get("payloadsize")));
	}
	public void onError(String poolName, int dataType, String data, String reason)
	{
		Hashtable<String, String> idbpayload = (Hashtable<String, String>) HttpDataWraper.getObject(data);
		map.get(idbpayload.get("batchid")).errorReceived();
	}
}
