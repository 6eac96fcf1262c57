/*
 * Counts the API sessions of one remote ip. The first session's details are fixed at construction.
 * The count is read and changed only through synchronized methods, so concurrent adds and removes
 * do not lose updates.
 */
package com.adventnet.wms.servercommon.components.net;

/**
 * The api sessions of one remote ip: the first session's details and how many sessions it has.
 */
class APIRemoteIPSessionInfo
{
	private String uri;
	private String apiName;
	private String poolName;
	private String remoteIp;
	private String sid;
	private String prd;
	/**
	 * Starts at 1 because creating the record stands for its first session. No lower bound is
	 * kept, so extra decrements go below zero.
	 */
	private int sessionsCount = 1;

	APIRemoteIPSessionInfo(String uri, String apiName, String poolName, String remoteIp, String sid, String prd)
	{
		this.uri = uri;
		this.apiName = apiName;
		this.poolName = poolName;
		this.remoteIp = remoteIp;
		this.sid = sid;
		this.prd = prd;
	}

	String getApiName()
	{
		return apiName;
	}

	String getPoolName()
	{
		return poolName;
	}

	String getPrd()
	{
		return prd;
	}

	synchronized int getSessionsCount()
	{
		return sessionsCount;
	}

	synchronized void incrementSessionsCount()
	{
		sessionsCount++;
	}

	synchronized void decrementSessionsCount()
	{
		sessionsCount--;
	}

	public String toString()
	{
		return "[" + uri + "][" + apiName + "][" + prd + "][" + poolName + "][" + remoteIp + "][" + sid + "][" + sessionsCount + "]";
	}
}
