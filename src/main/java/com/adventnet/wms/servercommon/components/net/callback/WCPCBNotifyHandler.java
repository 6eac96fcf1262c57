/*
 * Queues incoming callback notify packets for one server connection pool and delivers their UTF-8
 * payloads to WCPSessionManager.processNotifyPackets on a background executor. putData wraps each
 * packet in a WCPCBEvent and submits it to a WMSThreadPoolExecutor. That executor is built over a
 * BufferedQueue and the inner WCPCallBackNotifier, whose handle method does the delivery and
 * records processing time per pool. start must be called before events are handled, and
 * closeCBNotifyHandler stops intake.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBNotifyHandler
{
	private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
	  
	/**
	 * Set once by closeCBNotifyHandler; putData checks it before each submission.
	 */
	private boolean closed = false;
	private BufferedQueue bq = null;
	
	private WCPServerConnPool connPool = null;
	
	private WMSThreadPoolExecutor wmsTPE =null;
	
	public WCPCBNotifyHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize)
	{
		this.connPool = connPool;
		
		bq = new BufferedQueue(dir, fileName, queueSize, false);
		
		// One core and one maximum thread with a 5 second keep-alive, so handle runs on at most
		// one thread until the pool sizes are changed.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName()+"-CBNotifyHandler", 1, 1, 5L, TimeUnit.SECONDS, this.bq, new WCPCallBackNotifier());
	}
	
	public void putData(String poolName, String ip, WCPPacket packet)
	{
		try 
		{
			if (!this.closed)
			{
				// Submission failures, such as a rejected event, land in the catch below and are
				// logged, and the packet is not retried.
				this.wmsTPE.execute(new WCPCBEvent(poolName, ip, packet));
			}	
		}
		catch(Exception e)
		{	
			this.logger.log(Level.SEVERE, "WCPERR--> [Exception - closeUnnecessaryConn][" + poolName+"]["+ip+"]", e);
		}
	}
	
	public synchronized void setCorePoolSize(int corePoolSize)
	{
		wmsTPE.setCorePoolSize(corePoolSize);
	}
	
	public synchronized void setMaximumPoolSize(int maximumPoolSize)
	{
		wmsTPE.setMaximumPoolSize(maximumPoolSize);
	}
	
	public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize)
	{
		wmsTPE.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public void start()
	{
		wmsTPE.start();
		// Core threads are created ahead of the first event, so the worker is waiting before any
		// submission arrives.
		wmsTPE.prestartAllCoreThreads();
	}
	
	public void closeCBNotifyHandler()
	{
		// Stops new submissions and drops later packets without a log line. Queued events are
		// still handled, then the workers end (no core thread is kept).
		this.closed  = true;
		wmsTPE.setCorePoolSize(0);
	}
	
	public long getQueueSize()
	{
		return this.bq.size();
	}
	
	public int getActiveThreadsCount()
  	{
    	return this.wmsTPE.getActivePoolSize();
  	}
	
	public int getMaxThreadsCount()
	{
		  return this.wmsTPE.getMaximumPoolSize();
	}
	
	class WCPCallBackNotifier implements WmsTask
	{
		@Override
		public void handle(Object wcpCBEvent)
		{
			long processTime = System.currentTimeMillis();
			WCPCBEvent cbe = (WCPCBEvent)wcpCBEvent;
			if(cbe != null)
			{
				try
				{
					// Only CB_NOTIFY packets are delivered; other types are logged as warnings and
					// dropped.
					if(cbe.getWCPPacket().getPacketType() == WCPConstants.PacketType.CB_NOTIFY)
					{
						// With the x-req-source-ip header, the event IP goes in the second
						// argument and the header IP in the third. Without it, the event's source
						// and the event IP are passed instead.
						String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
						if(sourceIp != null)
						{
							WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getIP(), sourceIp, new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
						}
						else
						{
							WCPSessionManager.processNotifyPackets(connPool.getContext(), cbe.getSource(), cbe.getIP(), new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
						}
					}
					else
					{
						logger.warning("Invalid packet inside CallBack Handler; packettype="+ cbe.getWCPPacket().getPacketType()+ " ConnPool="+ connPool.getPoolName());
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "WCPERR--> Error while executing callback inside connPool="+ connPool.getPoolName(),ex);
				}	
			}
			// Runs even for a null event or after an exception, so every handled event adds one
			// timing sample.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "CBNotifyHandler", System.currentTimeMillis()-processTime);
		}
	}
}
