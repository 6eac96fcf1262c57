/*
 * Holds the pending answer to one sent WCPRequest. A CountDownLatch of one marks completion by
 * setResponse or cancel, whichever runs first under the object's lock. get blocks on the latch,
 * then returns the response or throws if the future was cancelled.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pending answer of a sent WCPRequest. setResponse completes it once and calls the listener:
 * onResponse for code 200, onError for any other code.
 */
public class WCPFuture implements Future<WCPResponse>
{
	private static Logger logger = Logger.getLogger(WCPFuture.class.getName());

	private final WCPRequest request;
	private final String poolName;
	private final WCPResponseCBListener listener;
	private final String prd;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile WCPResponse response;
	private volatile boolean cancelled = false;

	public WCPFuture(WCPRequest request, String poolName, WCPResponseCBListener listener, String prd)
	{
		this.request = request;
		this.poolName = poolName;
		this.listener = listener;
		this.prd = prd;
	}

	public void setResponse(WCPResponse res)
	{
		// The check and the countdown share the lock with cancel, so only one of the two completes
		// the future; a duplicate response, or one after cancel, is dropped.
		synchronized (this)
		{
			if (isDone())
			{
				logger.info("WCPERR--> response after completion dropped. poolName=" + poolName + " prd=" + prd + " reqid=" + request.getReqId());
				return;
			}
			response = res;
			done.countDown();
		}
		// The listener runs outside the lock on the caller's thread, and its exceptions are
		// logged, not thrown back.
		if (listener == null)
		{
			return;
		}
		try
		{
			if ("200".equals(res.getResponseCode()))
			{
				listener.onResponse(request, res);
			}
			else
			{
				listener.onError(request, res);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "WCPERR--> Exception in response listener. poolName=" + poolName + " prd=" + prd + " uri=" + request.getURI(), e);
		}
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (isDone())
		{
			return false;
		}
		// mayInterruptIfRunning is not used; cancel only releases waiting get calls, which then
		// throw CancellationException.
		cancelled = true;
		done.countDown();
		return true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public boolean isDone()
	{
		return done.getCount() == 0;
	}

	@Override
	public WCPResponse get() throws InterruptedException
	{
		done.await();
		return result();
	}

	@Override
	public WCPResponse get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		if (!done.await(timeout, unit))
		{
			// The future stays pending after a timeout, so a later get or setResponse still works.
			throw new TimeoutException("no response within " + timeout + " " + unit + ". uri=" + request.getURI());
		}
		return result();
	}

	private WCPResponse result()
	{
		if (cancelled)
		{
			throw new CancellationException("request cancelled. uri=" + request.getURI());
		}
		return response;
	}
}
