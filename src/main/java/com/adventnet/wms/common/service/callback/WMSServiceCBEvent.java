/*
 * Serializable record of one service callback event. The four constructor values are fixed once
 * set. Delivery details (nfid, retry count, source) and response details are filled in later
 * through setters. HttpDataWraper.getWMSServiceCBEvent can rebuild it from text.
 */
package com.adventnet.wms.common.service.callback;

import java.io.Serializable;

/**
 * One service callback event: what is sent to the callback server, and, with responses enabled,
 * what comes back carrying the response code.
 */
public class WMSServiceCBEvent implements Serializable
{
	/**
	 * Fixed version id, so encoded events stay readable after compatible edits to this class;
	 * changing it makes events encoded earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String category;
	private String listener;
	private String prd;
	private String data;
	private String nfid;
	private String retryCount;
	private String responseCode;
	private String responseData;
	private String sourceIP;
	private String sourceCluster;
	/**
	 * Starts off, and enableResponse is the only way to change it; nothing here turns it back off.
	 */
	private boolean responseEnabled = false;

	public WMSServiceCBEvent(String category, String listener, String prd, String data)
	{
		this.category = category;
		this.listener = listener;
		this.prd = prd;
		this.data = data;
	}

	public String getCategory() { return category; }
	public String getListener() { return listener; }
	public String getPrd() { return prd; }
	public String getData() { return data; }
	public String getNfid() { return nfid; }
	public void setNfid(String nfid) { this.nfid = nfid; }
	public String getRetryCount() { return retryCount; }
	public void setRetryCount(String retryCount) { this.retryCount = retryCount; }
	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
	public String getResponseData() { return responseData; }
	public void setResponseData(String responseData) { this.responseData = responseData; }
	public String getSourceIP() { return sourceIP; }
	public void setSourceIP(String sourceIP) { this.sourceIP = sourceIP; }
	public String getSourceCluster() { return sourceCluster; }
	public void setSourceCluster(String sourceCluster) { this.sourceCluster = sourceCluster; }
	public void enableResponse() { this.responseEnabled = true; }
	public boolean isResponseEnabled() { return responseEnabled; }

	public String toString()
	{
		// Leaves out data, responseData, sourceIP and sourceCluster, so only the identifying
		// fields and the code show in the string.
		return "[category=" + category + "][listener=" + listener + "][prd=" + prd + "][nfid=" + nfid + "][retry=" + retryCount + "][code=" + responseCode + "]";
	}
}
