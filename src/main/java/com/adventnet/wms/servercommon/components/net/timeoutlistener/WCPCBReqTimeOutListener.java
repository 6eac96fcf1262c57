/*
 * Keeps callback request ids grouped by expiry time in a sorted map, and one daemon thread,
 * started by the single TRACKER instance, hands each batch of passed ids to
 * WCPSessionManager.invalidateWCPCBRequest. Callers register with touch and withdraw with remove,
 * giving the same expiry they registered. All map access runs under the instance lock, which also
 * carries the wait and notify between callers and the thread.
 */
package com.adventnet.wms.servercommon.components.net.timeoutlistener;

import com.adventnet.wms.servercommon.components.net.WCPSessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks callback requests by expiry time. A daemon thread hands the ids whose expiry has passed
 * to WCPSessionManager.invalidateWCPCBRequest.
 */
public class WCPCBReqTimeOutListener implements Runnable
{
	private static Logger logger = Logger.getLogger(WCPCBReqTimeOutListener.class.getName());

	public static final WCPCBReqTimeOutListener TRACKER = new WCPCBReqTimeOutListener();

	private final TreeMap<Long, Set<Object>> expiryMap = new TreeMap<Long, Set<Object>>();

	private WCPCBReqTimeOutListener()
	{
		Thread t = new Thread(this, "WCPCBReqTimeOutListener");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void touch(long expiry, Object id)
	{
		Set<Object> ids = expiryMap.get(expiry);
		if (ids == null)
		{
			ids = new HashSet<Object>();
			expiryMap.put(expiry, ids);
		}
		ids.add(id);
		// Wakes the waiting thread so it works out its wait again, which matters when this expiry
		// is earlier than the one it was sleeping for.
		notifyAll();
	}

	public synchronized void remove(long expiry, Object id)
	{
		Set<Object> ids = expiryMap.get(expiry);
		if (ids != null && ids.remove(id) && ids.isEmpty())
		{
			expiryMap.remove(expiry);
		}
	}

	/**
	 * Waits for the first expiry and takes out every id whose expiry has passed.
	 */
	private synchronized ArrayList<Object> takeExpired() throws InterruptedException
	{
		while (true)
		{
			long now = System.currentTimeMillis();
			if (expiryMap.isEmpty())
			{
				wait();
			}
			else if (expiryMap.firstKey() >= now)
			{
				// The extra millisecond puts the wake-up just past the expiry and keeps the
				// argument above zero: with firstKey equal to now it waits 1 ms instead of calling
				// wait(0), which blocks until notified.
				wait(expiryMap.firstKey() - now + 1);
			}
			else
			{
				ArrayList<Object> expired = new ArrayList<Object>();
				while (!expiryMap.isEmpty() && expiryMap.firstKey() < now)
				{
					Map.Entry<Long, Set<Object>> e = expiryMap.pollFirstEntry();
					expired.addAll(e.getValue());
				}
				return expired;
			}
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				ArrayList<Object> expired = takeExpired();
				WCPSessionManager.invalidateWCPCBRequest(expired);
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (Throwable t)
			{
				logger.log(Level.SEVERE, "WCPERR--> Error in WCPCBReqTimeOutListener", t);
			}
		}
	}
}
