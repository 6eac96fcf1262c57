/*
 * Keeps a registry of rebalancers by name. Its static helpers look up an instance by name and
 * change that instance's session count or its per-prd, per-ip hit table while holding the
 * instance's monitor. Names that were never registered are skipped without notice.
 */
package com.adventnet.wms.servercommon.grid;

import java.util.Hashtable;

/**
 * A rebalancer registered by name. Each keeps a session count, moved by increment and decrement,
 * and the hits counted per prd and remote ip.
 */
public abstract class AbsAutoReBalancer
{
	/**
	 * Shared by every caller; registering a second rebalancer under the same name replaces the
	 * first.
	 */
	private static Hashtable<String, AbsAutoReBalancer> rebalancers = new Hashtable<String, AbsAutoReBalancer>();

	protected int sessions = 0;

	protected Hashtable<String, Hashtable<String, Long>> hits = new Hashtable<String, Hashtable<String, Long>>();

	public static void register(String name, AbsAutoReBalancer rebalancer)
	{
		rebalancers.put(name, rebalancer);
	}

	public static AbsAutoReBalancer get(String name)
	{
		return rebalancers.get(name);
	}

	public static void increment(String name)
	{
		AbsAutoReBalancer rebalancer = rebalancers.get(name);
		if (rebalancer != null)
		{
			// Locks the instance itself, which is the same monitor that getSessionsCount and
			// getHits take.
			synchronized (rebalancer)
			{
				rebalancer.sessions++;
			}
		}
	}

	public static void decrement(String name)
	{
		AbsAutoReBalancer rebalancer = rebalancers.get(name);
		if (rebalancer != null)
		{
			synchronized (rebalancer)
			{
				rebalancer.sessions--;
			}
		}
	}

	public static void addApiHits(String name, String prd, String ip)
	{
		AbsAutoReBalancer rebalancer = rebalancers.get(name);
		if (rebalancer != null && prd != null && ip != null)
		{
			synchronized (rebalancer)
			{
				rebalancer.hits.computeIfAbsent(prd, k -> new Hashtable<String, Long>()).merge(ip, 1L, Long::sum);
			}
		}
	}

	public synchronized int getSessionsCount()
	{
		return sessions;
	}

	public synchronized Hashtable<String, Hashtable<String, Long>> getHits()
	{
		// Hands back the field itself, so hits added later show up in it.
		return hits;
	}
}
