/*
 * Receiving-side listener for load-test data messages. On the first message of a batch it creates
 * a status record from the payload's origin fields. It counts each message, records receive
 * latency, echoes the same data back to the source, and then counts the response as sent.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.callback.WCPListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.Hashtable;
import java.util.logging.Logger;

public class IDBLoadTestListener implements WCPListener
{
	private static Logger logger = Logger.getLogger(IDBLoadTestListener.class.getName());

	private static Hashtable<String,IDBPayloadStatus> map;
	
	static
	{
		// Reference copied when the class loads; init builds this listener after the table exists.
		map = IDBLoadTest.getMap();
	}

	public void onError(String poolName, int dataType, String data, String reason){
		logger.info("SH --> onError load test : poolName="+poolName+" dataType="+dataType+" data="+data+" reason="+reason);
	}

	/**
	 * Any failure, including a malformed payload or a failed echo, is logged and the message is
	 * dropped without rethrowing.
	 */
	public void onMessage(String source, int dataType, String data)
	{
		logger.info("SH --> onMessage load test : source="+source+" dataType="+dataType+" data="+data);
		try
		{
			Hashtable<String, String> idbpayload = (Hashtable<String, String>) HttpDataWraper.getObject(data);
			if(!map.containsKey(idbpayload.get("batchid")))
			{
				// first message of a batch creates its status entry
				synchronized(map)
				{
					// Checked again under the lock so that two first messages of the same batch
					// arriving at once create only one record.
					if(!map.containsKey(idbpayload.get("batchid")))
					{
						IDBPayloadStatus st = new IDBPayloadStatus(idbpayload.get("batchid"),Long.parseLong(idbpayload.get("batchcount")),Long.parseLong(idbpayload.get("origintime")),"data");	
						st.setDC(idbpayload.get("origin_dc"));
						st.setCluster(idbpayload.get("origin_cluster"));
						map.put(idbpayload.get("batchid"),st);
					}
				}
			}
			// dataRecieved is called before the echo, so a record can show data received while
			// responses sent is still one behind.
			map.get(idbpayload.get("batchid")).dataRecieved();
			WCPStats.addIDBLoadTestStats("data",idbpayload.get("dc"),idbpayload.get("batchid"),System.currentTimeMillis() - Long.parseLong(idbpayload.get("msg_starttime")),0,Long.parseLong(idbpayload.get("payloadsize")));
			// The unchanged payload goes back to the source, where IDBLoadTestCBListener.onNotify
			// reads the same batchid and msg_starttime.
			WCPDispatcher.sendCBNotifyData(source,dataType,data);
			map.get(idbpayload.get("batchid")).responseSent();
		}
		catch(Exception e)
		{
			logger.severe("SH --> Exception while sending CB Notify ==> "+"source="+source+" dataType="+dataType+" data="+data);
		}
	}
	/**
	 * No forwarding is handled; null is returned for every header.
	 */
	public Hashtable handleForward(String source,Hashtable header)
	{
		return null;
	}
}
