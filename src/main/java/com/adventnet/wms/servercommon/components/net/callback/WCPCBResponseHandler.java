/*
 * Delivers callback response packets to the WCPFuture waiting for them, keyed by a request id
 * taken from the packet header. putData wraps each packet in a WCPCBEvent with the fixed source
 * "cbrequest" and submits it to a single-thread WMSThreadPoolExecutor over a BufferedQueue. The
 * inner WCPCBResponseNotifier's handle then decodes the payload into a WCPResponse and sets it on
 * the future removed from WCPSessionManager. It holds no connection pool and records timing under
 * a single handler name.
 */
package com.adventnet.wms.servercommon.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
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

public class WCPCBResponseHandler 
{
	  private Logger logger = Logger.getLogger(WCPCBResponseHandler.class.getName());

	  private boolean closed = false;
	  private BufferedQueue bq = null;

	  private WMSThreadPoolExecutor wmsTPE =null;

	  public WCPCBResponseHandler(String dir, String fileName, int queueSize)
	  {
	    this.bq = new BufferedQueue(dir, fileName, queueSize, false);

	    // One core and one maximum thread with a 5 second keep-alive, so responses are handled one
	    // at a time until the pool is resized.
	    this.wmsTPE = new WMSThreadPoolExecutor("WCP/-CBResponseHandler", 1, 1, 5L, TimeUnit.SECONDS, this.bq, new WCPCBResponseNotifier());
	  }

	  public void putData(String reqSource, WCPPacket packet)
	  {
	    try
	    {
	      if (!this.closed)
	      {
	        this.wmsTPE.execute(new WCPCBEvent("cbrequest", reqSource , packet));
	      }
	    }
	    catch (Exception ex)
	    {
	      this.logger.log(Level.SEVERE, "WCPERR--> putData exception with prd. ip=" + reqSource, ex);
	    }
	  }

	  public synchronized void setCorePoolSize(int corePoolSize)
	  {
	    this.wmsTPE.setCorePoolSize(corePoolSize);
	  }

	  public synchronized void setMaximumPoolSize(int maximumPoolSize)
	  {
	    this.wmsTPE.setMaximumPoolSize(maximumPoolSize);
	  }

	  public synchronized void setPoolSize(int corePoolSize, int maximumPoolSize)
	  {
	    this.wmsTPE.setPoolSize(corePoolSize, maximumPoolSize);
	  }

	  public void start()
	  {
	    this.wmsTPE.start();
	    this.wmsTPE.prestartAllCoreThreads();
	  }

	  /**
	   * Only blocks new submissions; unlike the per-pool handlers, the core pool size is not
	   * changed here.
	   */
	  public void closeCBNotifyHandler()
	  {
	    this.closed = true;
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

	  class WCPCBResponseNotifier implements WmsTask
	  {
	    @Override
	    public void handle(Object wcpCBEvent)
	    {
	      long processTime = System.currentTimeMillis();
	      WCPCBEvent cbe = (WCPCBEvent)wcpCBEvent;
	      if (cbe != null)
	      {
	        try
	        {
	          // Only CB_RESPONSE packets are matched; others are logged as warnings and dropped.
	          if (cbe.getWCPPacket().getPacketType() == WCPConstants.PacketType.CB_RESPONSE)
	          {
	            String id = cbe.getWCPPacket().getHeaderAsTable().get("reqid");
	            // The reqid header must have at least three parts joined by "@". For
	            // "node1@s7@42", reqSource is "node1", sid is "s7" and reqId is "42". A missing
	            // header or fewer parts throws, and the catch below logs it.
	            String[] splt = id.split("@");

	            String reqSource = splt[0];
	            String sid = splt[1];
	            String reqId = splt[2];

	            // Removing the future means a repeated response for the same reqId finds nothing
	            // and only logs at info level.
	            WCPFuture future = WCPSessionManager.removeWCPFutureObj(reqId);

	            if (future != null)
	            {
	              String data = new String(cbe.getWCPPacket().getPayLoadData(), "UTF-8");
	              // The decoded payload must be a Hashtable; otherwise the cast throws and the
	              // catch logs it.
	              Hashtable<String, String> ht = (Hashtable)HttpDataWraper.getObject(data);
	              WCPResponse res = new WCPResponse(ht);

	              future.setResponse(res);
	            }
	            else
	            {
	              logger.info("[WCP][No WCPFutureObject CBRequest][" + reqSource + "][" + sid + "][" + reqId + "]");
	            }

	          }
	          else
	          {
	            logger.warning("Invalid packet inside WCPCBResponse-Handler; packettype=" + cbe.getWCPPacket().getPacketType());
	          }
	        }
	        catch (Exception ex)
	        {
	          logger.log(Level.SEVERE, "WCPERR--> Error while executing WCPCBReponse inside", ex);
	        }
	      }
	      // Timing is recorded for every call, including null events and failures.
	      WCPStats.addWCPHandlerProcessingTime("CBResponseHandler", System.currentTimeMillis()- processTime);
	    }
	  }
}
