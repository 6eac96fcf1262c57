/*
 * Queues callback packets for one connection pool. Each whole packet is passed, with its source IP
 * tagged by packet type, on a single background worker. putData wraps packets in WCPCBEvent
 * objects for a WMSThreadPoolExecutor over a BufferedQueue. The inner WCPIDBCallBackNotifier
 * checks the type, builds the tagged source and records per-pool processing time. start must be
 * called before events are handled, and closeCBNotifyHandler stops intake.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands callback notify, response and idb callback notify packets for one connection pool to
 * connPool.processIDBNotifyPackets on a background executor.
 */
public class WCPIDBCBNotifyHandler
{
	private Logger logger = Logger.getLogger(WCPIDBCBNotifyHandler.class.getName());
	  
	private boolean closed = false;
	private BufferedQueue bq = null;
	
	private WCPServerConnPool connPool = null;
	
	private WMSThreadPoolExecutor wmsTPE =null;
	
	public WCPIDBCBNotifyHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize)
	{
		this.connPool = connPool;
		
		bq = new BufferedQueue(dir, fileName, queueSize, false);
		
		// One core and one maximum thread with a 5 second keep-alive, so packets for this pool are
		// handed on one at a time unless resized.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName()+"-WCPIDBCBNotifyHandler", 1, 1, 5L, TimeUnit.SECONDS, this.bq, new WCPIDBCallBackNotifier());
	}
	
	public void putData(String poolName, String ip, WCPPacket packet)
	{
		try 
		{
			if (!this.closed)
			{
				// A rejected or failed submission is caught below and logged; the packet is not
				// retried.
				this.wmsTPE.execute(new WCPCBEvent(poolName, ip, packet));
			}
		}
		catch(Exception ex)
		{	
			logger.log(Level.SEVERE, "Error while adding packet into TPE; connPool="+poolName+ " ip="+ip,ex);
		}
	}
	
	public synchronized void setCorePoolSize(int corePoolSize)
	{
		this.wmsTPE.setCorePoolSize(corePoolSize);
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
		// Core threads are started ahead of the first event, so the worker is waiting when data
		// arrives.
		wmsTPE.prestartAllCoreThreads();
	}
	
	public void closeCBNotifyHandler()
	{
		// Blocks new submissions. Queued packets are still processed, then the workers end.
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
	
	class WCPIDBCallBackNotifier implements WmsTask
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
					int packetType= cbe.getWCPPacket().getPacketType();
					// CB_NOTIFY, RESPONSE and IDB_CB_NOTIFY are accepted; anything else is logged
					// as a warning and dropped.
					if(packetType== WCPConstants.PacketType.CB_NOTIFY|| packetType== WCPConstants.PacketType.RESPONSE || packetType== WCPConstants.PacketType.IDB_CB_NOTIFY)
					{
						String sourceIp = cbe.getWCPPacket().getHeader("x-req-source-ip");
						// The type name is appended after a colon, giving "ip:TYPENAME". With no
						// x-req-source-ip header, the string starts with "null:", since Java
						// concatenation turns a null reference into "null".
						sourceIp += ":" + WCPConstants.PacketType.getPacketTypeString(packetType);
						
						// Passes the complete packet data rather than the payload alone.
						connPool.processIDBNotifyPackets(connPool.getContext(), cbe.getIP(), sourceIp, cbe.getWCPPacket().getCompletePacketData());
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
			// Recorded after every call, including null events and exceptions.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), connPool.getPoolName(), connPool.getContext(), "IDBCallBackNotifier", System.currentTimeMillis()-processTime);
		}
	}
}
