/*
 * Holds a request to a WCP servlet and converts it to and from its wire form. getReqAsData
 * serializes the uri, the data and the header table, and the decoding constructor reads the same
 * keys back. remoteIp, destinationIp, reqId and the timeout are not part of that form.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;

import java.util.Hashtable;

/**
 * A request to the WCP servlet mapped to its uri. On the wire it travels as getReqAsData(): a
 * serialized Hashtable of "uri", "data" and "headers" (the serialized header table).
 */
public class WCPRequest
{
	private String uri;
	private String data;
	private Hashtable<String, String> headers = new Hashtable<String, String>();
	private String remoteIp;
	private String destinationIp;
	private String reqId;
	private long createdTime = System.currentTimeMillis();
	/**
	 * The config timeout is in seconds; the long multiply keeps large values from overflowing int,
	 * so 30 gives 30000.
	 */
	private long timeOutInMillis = WCPConfManager.getRequestTimeOut() * 1000L;

	public WCPRequest(String uri)
	{
		this.uri = uri;
	}

	/**
	 * @param decoded the table that getReqAsData() serialized
	 */
	public WCPRequest(Hashtable<String, String> decoded)
	{
		this.uri = decoded.get("uri");
		this.data = decoded.get("data");
		String hdrs = decoded.get("headers");
		if (hdrs != null)
		{
			try
			{
				// Unreadable headers make construction fail with IllegalArgumentException, so no
				// request is built without its headers.
				headers.putAll((Hashtable<String, String>) HttpDataWraper.getObject(hdrs));
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("WCPERR--> invalid request headers. uri=" + uri, e);
			}
		}
	}

	public String getURI()
	{
		return uri;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public void addHeader(String key, String value)
	{
		// Hashtable rejects null keys and values, so such pairs are skipped without error.
		if (key != null && value != null)
		{
			headers.put(key, value);
		}
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public Hashtable<String, String> getHeaders()
	{
		// Returns the live table, so the caller's changes go into the serialized form.
		return headers;
	}

	public String getRemoteIp()
	{
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp)
	{
		this.remoteIp = remoteIp;
	}

	public String getDestinationIp()
	{
		return destinationIp;
	}

	public void setDestinationIp(String destinationIp)
	{
		this.destinationIp = destinationIp;
	}

	public String getReqId()
	{
		return reqId;
	}

	public void setReqId(String reqId)
	{
		this.reqId = reqId;
	}

	public void setTimeOut(int secs)
	{
		this.timeOutInMillis = secs * 1000L;
	}

	public void setTimeOutInMillis(long millis)
	{
		this.timeOutInMillis = millis;
	}

	/**
	 * Creation time plus the timeout, in epoch millis.
	 */
	public long getExpiryTime()
	{
		// Measured from construction, not from a later timeout change: a request created at T with
		// setTimeOut(10) expires at T + 10000.
		return createdTime + timeOutInMillis;
	}

	public String getReqAsData()
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// A null uri or data is left out, so the decoding side gets null back; headers are always
		// written, even when empty.
		if (uri != null)
		{
			ht.put("uri", uri);
		}
		if (data != null)
		{
			ht.put("data", data);
		}
		try
		{
			ht.put("headers", HttpDataWraper.getString(headers));
			return HttpDataWraper.getString(ht);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("WCPERR--> unable to serialize request. uri=" + uri, e);
		}
	}
}
