package com.adventnet.wms.servercommon.components.net;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Server side session maps of one uri: source -> ip -> poolName -> sid -> registration time, and
 * reqSource -> sids in order.
 */
class NewWCPServerSessionMap
{
	ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>> overAllMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>>>();

	ConcurrentHashMap<String, ConcurrentSkipListMap<String, Long>> reqSourceMap = new ConcurrentHashMap<String, ConcurrentSkipListMap<String, Long>>();

	public String toString()
	{
		return "overAllMap=" + overAllMap + " reqSourceMap=" + reqSourceMap;
	}
}
