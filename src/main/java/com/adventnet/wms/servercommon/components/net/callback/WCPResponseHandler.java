/*
 * Matches response packets for one connection pool to the WCPFuture waiting on them and completes
 * it with the decoded WCPResponse. putData wraps each packet in a WCPCBEvent and submits it to a
 * single-thread WMSThreadPoolExecutor over a BufferedQueue. The inner WCPResponseNotifier's handle
 * parses the reqid header, removes the future from connPool and sets the response. Processing time
 * is recorded per pool after each event.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.servlet.WCPFuture;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPResponseHandler
{
	private Logger logger = Logger.getLogger(WCPResponseHandler.class.getName());
	  
	private boolean closed = false;
	private BufferedQueue bq = null;
	
	private WCPServerConnPool connPool = null;
	
	private WMSThreadPoolExecutor wmsTPE =null;
	
	public WCPResponseHandler(WCPServerConnPool connPool, String dir, String fileName, int queueSize)
	{
		this.connPool = connPool;
		
		bq = new BufferedQueue(dir, fileName, queueSize, false);
		
		// One core and one maximum thread with a 5 second keep-alive; responses for this pool are
		// handled one at a time unless resized.
		wmsTPE = new WMSThreadPoolExecutor("WCP/"+connPool.getPoolName()+"-ResponseHandler", 1, 1, 5L, TimeUnit.SECONDS, this.bq, new WCPResponseNotifier());
	}
	
	public void putData(String poolName, String ip, WCPPacket packet)
	{
		try 
		{
			if (!this.closed)
			{
				// Submission errors are logged in the catch below, and the packet is not retried.
				this.wmsTPE.execute(new WCPCBEvent(poolName, ip, packet));
			}	
		}
		catch(Exception ex)
		{	
			this.logger.log(Level.SEVERE, "WCPERR--> putData exception with poolName : " + poolName +" :: ip : "+ ip,ex);
		}
	}
	
	public synchronized void setCorePoolSize(int corePoolSize)
	{
		wmsTPE.setCorePoolSize(corePoolSize);;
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
		wmsTPE.prestartAllCoreThreads();
	}
	
	public void closeCBNotifyHandler()
	{
		this.closed  = true;
		// Stops intake and drops the core thread count to zero, so no worker is kept once the
		// queue drains.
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

	
	class WCPResponseNotifier implements WmsTask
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
					// Only RESPONSE packets are matched; other types are logged as warnings and
					// dropped.
					if(cbe.getWCPPacket().getPacketType() == WCPConstants.PacketType.RESPONSE)
					{
						String id = cbe.getWCPPacket().getHeaderAsTable().get("reqid");
						String[] splt = id.split("@");
						
						String clusterName = splt[0];
						String ip = splt[1];
						String sid = splt[2];
						String reqid = splt[3];
						
						// The future is removed from connPool, so a duplicate or late response for
						// the same reqid finds none and is only logged at info.
						WCPFuture future = connPool.removeWCPFutureObj(reqid);
						
						if(future != null)
						{
							String data = new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8");
							// The decoded payload must be a Hashtable; otherwise the cast throws
							// and the catch logs it.
							Hashtable<String,String> ht = (Hashtable) HttpDataWraper.getObject(data);
							WCPResponse res = new WCPResponse(ht);
								
							future.setResponse(res);
						}
						else
						{
							logger.info("[WCP][No WCPFutureObject]["+connPool.getPoolName()+"]["+clusterName+"]["+ ip + "][" + sid + "][" + reqid+"]");
						}
					}
					else
					{
						logger.warning("Invalid packet inside WCPResponse Handler; packettype="+ cbe.getWCPPacket().getPacketType() + " ConnPool="+ connPool.getPoolName());
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE, "WCPERR--> Error while executing WCPReponse inside connPool="+ connPool.getPoolName(),ex);
				}	
			}
			// Runs after every call, including null events and failures.
			WCPStats.addWCPHandlerProcessingTime(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(),connPool.getPoolName(), connPool.getContext(), "ResponseHandler", System.currentTimeMillis()-processTime);
		}
	}
}
