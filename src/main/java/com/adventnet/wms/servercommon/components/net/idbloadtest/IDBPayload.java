/*
 * Builds one load-test message as a string-keyed Hashtable and serializes it with HttpDataWraper.
 * The constructor sets the batch id. Each setter writes one or two keys, replacing any earlier
 * value, and returns this so calls can chain.
 */
package com.adventnet.wms.servercommon.components.net.idbloadtest;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One load-test message of a batch. The setters chain; toString() gives the serialized table that
 * IDBLoadTestListener and IDBLoadTestCBListener read back.
 */
public class IDBPayload
{
	private static final Logger LOGGER = Logger.getLogger(IDBPayload.class.getName());
	private Hashtable<String,String> data = new Hashtable<String,String>();

	public IDBPayload(String batchId)
	{
		data.put("batchid",batchId);
	}

	public IDBPayload setReqOriginTime(long originTime)
	{
		data.put("origintime",String.valueOf(originTime));
		return this;
	}

	public IDBPayload setStartTime()
	{
		// Reads the clock at call time, not at construction.
		data.put("msg_starttime",String.valueOf(System.currentTimeMillis()));
		return this;
	}

	public IDBPayload setBatchCount(long batchCount)
	{
		data.put("batchcount",String.valueOf(batchCount));
		return this;
	}

	public IDBPayload setCount(long count)
	{
		data.put("count",String.valueOf(count));
		return this;
	}

	public IDBPayload setDC(String dc)
	{
		data.put("dc",dc);
		return this;
	}

	public IDBPayload setOriginDC()
	{
		// Fills origin_dc and origin_cluster from DC.getDCId() and DC.getCluster() on the server
		// that builds the payload.
		data.put("origin_dc",DC.getDCId());
		data.put("origin_cluster",DC.getCluster());
		return this;
	}

	public IDBPayload setPayload(String payload)
	{
		data.put("payload",payload);
		return this;
	}

	public IDBPayload setPayloadSize(long payloadSize)
	{
		data.put("payloadsize",String.valueOf(payloadSize));
		return this;
	}

	public String toString()
	{
		try
		{
			return HttpDataWraper.getString(data);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"SH --> Exception while serializing IDB payload "+data,e);
			// Returns null instead of throwing when serialization fails, so callers must check
			// before sending.
			return null;
		}
	}
}
