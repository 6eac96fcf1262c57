package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;

import java.util.Hashtable;

/**
 * The answer of a WCP servlet. sendResponse() sends it to the requesting session as a serialized
 * Hashtable of "code", "body" and "headers" (the serialized header table).
 */
public class WCPResponse
{
	private String reqid;
	private String resId;
	private String responseCode;
	private String responseData;
	private Hashtable<String, String> headers = new Hashtable<String, String>();

	/**
	 * @param decoded the table that sendResponse() serialized
	 */
	public WCPResponse(Hashtable<String, String> decoded)
	{
		this.responseCode = decoded.get("code");
		this.responseData = decoded.get("body");
		String hdrs = decoded.get("headers");
		if (hdrs != null)
		{
			try
			{
				headers.putAll((Hashtable<String, String>) HttpDataWraper.getObject(hdrs));
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("WCPERR--> invalid response headers. code=" + responseCode, e);
			}
		}
	}

	/**
	 * @param reqid the request's reqid header
	 * @param resId where the answer goes, as WCPSessionManager.sendResponsePacket reads it
	 */
	public WCPResponse(String reqid, String resId)
	{
		this.reqid = reqid;
		this.resId = resId;
	}

	public void setResponseCode(int code)
	{
		this.responseCode = String.valueOf(code);
	}

	public void setResponseCode(String code)
	{
		this.responseCode = code;
	}

	public String getResponseCode()
	{
		return responseCode;
	}

	public void setResponseStr(String str)
	{
		this.responseData = str;
	}

	public void setResponseData(String data)
	{
		this.responseData = data;
	}

	public String getResponseData()
	{
		return responseData;
	}

	public void addHeader(String key, String value)
	{
		if (key != null && value != null)
		{
			headers.put(key, value);
		}
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Adds every given header to this response's own table.
	 */
	public void setHeaders(Hashtable<String, String> hdrs)
	{
		if (hdrs != null)
		{
			headers.putAll(hdrs);
		}
	}

	public Hashtable<String, String> getHeaders()
	{
		return headers;
	}

	public void sendResponse() throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (responseCode != null)
		{
			ht.put("code", responseCode);
		}
		if (responseData != null)
		{
			ht.put("body", responseData);
		}
		ht.put("headers", HttpDataWraper.getString(headers));
		WCPSessionManager.sendResponsePacket(resId, reqid, HttpDataWraper.getString(ht), headers.get("x-req-source-ip"));
	}
}
