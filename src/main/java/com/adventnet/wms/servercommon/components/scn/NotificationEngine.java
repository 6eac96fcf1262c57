/*
 * Dispatches callback events for one category and listener pair and limits how many events per prd
 * are in flight at once. Events are buffered in a BufferedQueue for each prd. A PRDManager starts
 * up to dispatchCount DispatchHandler tasks. Each handler takes one event, runs preProcess,
 * records the nfid-to-prd pair in sentMap and sends the event over WCP. When a response or send
 * failure arrives, updateResponse removes the nfid and either starts a handler for the next queued
 * event or frees the slot. With response threads, ResponseTask calls the listener by response code
 * and resends timed-out events until the retry limit is passed.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationEngine {
	private static Logger logger = Logger.getLogger(NotificationEngine.class.getName());
	private String manager;
	private String engine;
	private int dispatchCount;
	private int responseThreadsCount;
	private String serverip;
	private boolean isResponseEnabled = false;
	private int timeoutInSecs;
	private int maxRetryCount;
	private String cluster;
	private NotificationEngineTask task;
	/**
	 * One PRDManager per prd, created on the first event or response seen for it.
	 */
	private ConcurrentHashMap<String, PRDManager> prdMap = new ConcurrentHashMap<String, PRDManager>();
	/**
	 * Shared with every other engine; it maps each sent nfid to its prd until a response or send
	 * failure removes it.
	 */
	private ConcurrentHashMap<String, String> sentMap; 
	/**
	 * Unbounded work queue for a pool whose core and maximum sizes are both dispatchCount, so
	 * extra handlers wait here.
	 */
	private BlockingQueue<Runnable> freePRDQueue = new LinkedBlockingQueue<Runnable>();
	private ThreadPoolExecutor executor;
	private BufferedQueue responseQueue;
	private WMSThreadPoolExecutor responseExecutor;
	private CallBackWCPListener cblistener;
	
	protected NotificationEngine(String manager,String engine,int dispatchCount,int responseThreads, CallBackListener listener, int timeoutInSecs, int retryCount, ConcurrentHashMap<String, String> sentMap) throws Exception {
		this.manager = manager;
		this.engine =engine;
		this.timeoutInSecs = timeoutInSecs;
		this.maxRetryCount = retryCount;
		this.dispatchCount = dispatchCount;
		responseThreadsCount = responseThreads;
		serverip = WCPConfManager.getServerIp();
		cluster = DC.getCluster();
		if(responseThreads > 0) {
			isResponseEnabled = true;
			// Buffered under the engine's own directory, nfe_api/<manager>-<engine>/response_tmp.
			this.responseQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+manager+"-"+engine+File.separator+"response_tmp", "response", 1000,true);
			responseExecutor = new WMSThreadPoolExecutor("SCB/"+this.manager+"-"+this.engine+"-ResponseHandler", 1, responseThreadsCount, 30, TimeUnit.SECONDS, responseQueue, new ResponseTask()); 
			responseExecutor.start();
		}
		cblistener = new CallBackWCPListener(isResponseEnabled);
		this.sentMap = sentMap;
		executor = new ThreadPoolExecutor(dispatchCount,dispatchCount,30,TimeUnit.SECONDS, freePRDQueue,new NotificationThreadFactory("SCB/"+this.manager+"-"+this.engine));
		this.task = new NFETask(listener);
		logger.info("Nfe --> new NotificationEngine started engine = "+engine+" manager = "+manager);
	}
	protected void sendCBNotification(WMSServiceCBEvent event) {
		String prd = event.getPrd();
		// The get returns whichever manager putIfAbsent kept, so events for one prd end up in a
		// single queue.
		prdMap.putIfAbsent(prd, new PRDManager(prd));
		prdMap.get(prd).add(event);
	}
	protected void updateResponse(String nfid) {
		// An nfid not in sentMap, such as one already handled, is ignored here.
		if(sentMap.containsKey(nfid)) {
			String prd = sentMap.remove(nfid);
			prdMap.putIfAbsent(prd, new PRDManager(prd));
			prdMap.get(prd).updateResponse();
		}
	}
	protected void updateResponse(WMSServiceCBEvent event) {
		String nfid = event.getNfid();
		if(sentMap.containsKey(nfid)) {
			String prd = sentMap.remove(nfid);
			prdMap.putIfAbsent(prd, new PRDManager(prd));
			prdMap.get(prd).updateResponse();
		}
		// The event is queued for ResponseTask even when its nfid was not found in sentMap.
		responseExecutor.execute(event);
	}
	private class PRDManager {
		private String prd;
		/**
		 * Number of active DispatchHandler chains for this prd; add never raises it past
		 * dispatchCount.
		 */
		private AtomicInteger dispatchedCount = new AtomicInteger();
		private BufferedQueue prdDispatchQueue;
		PRDManager(String prd) {
			this.prd = prd;
			this.prdDispatchQueue = new BufferedQueue(ServerUtil.dataHome+"newbqueue"+File.separator+"nfe_api"+File.separator+manager+"-"+engine+File.separator+prd+"_tmp", prd,1000,true);
		}
		synchronized void add(WMSServiceCBEvent event) {
			prdDispatchQueue.add(event);
			// Example: with dispatchCount 2 and three events added, two handlers start. The third
			// event waits until a response calls updateResponse, which starts a handler instead of
			// lowering the count.
			if(dispatchedCount.get() < dispatchCount) {
				executor.execute(new DispatchHandler(prd));
				dispatchedCount.incrementAndGet();
			}
		}
		synchronized void updateResponse() {
			// A finished slot is reused for the next queued event. The count drops only when the
			// queue is empty.
			if(!prdDispatchQueue.isEmpty()) {
				executor.execute(new DispatchHandler(prd));
			} else {
				dispatchedCount.decrementAndGet();
			}
		}
		WMSServiceCBEvent getEvent() {
			// A null result re-enters updateResponse, which either starts another handler if an
			// event arrived meanwhile or frees the slot.
			WMSServiceCBEvent event = (WMSServiceCBEvent) prdDispatchQueue.get(5);
			if(event == null) {
				updateResponse();
			}
			return event;
		}
	}
	private class DispatchHandler implements Runnable {
		private String prd;
		DispatchHandler(String prd) {
			this.prd = prd;
		}
		public void run() {
			try {
				PRDManager prdManager = prdMap.get(prd);
				WMSServiceCBEvent event = prdManager.getEvent();
				if(event != null) {
					String nfid = geNfid();
					event.setNfid(nfid);
					// preProcess runs before every send. The event is sent whatever it returns, so
					// its nfid is recorded either way and its response frees the slot.
					task.handle(event);
					// Recorded before dispatch so that the response, or the failure path inside
					// dispatch, can map the nfid back to this prd.
					sentMap.put(nfid, prd);
					dispatch(event);
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "NFE_ERR --> Exception in NFE Dispatcher prd = "+prd+" engine = "+engine +" manager = "+manager, e);
			}
		}
		
	}
	private class NotificationThreadFactory implements ThreadFactory{
		private int counter =0;
		private String prefix = "";
		public NotificationThreadFactory(String prefix){
			this.prefix=prefix;  
		}
		public Thread newThread(Runnable r) {
			// Threads are named <prefix>-0, <prefix>-1, and so on.
			return new Thread(r,prefix+"-"+counter++);
		}          
	}
	private class NFETask implements NotificationEngineTask {
		private CallBackListener listener;
		public NFETask(CallBackListener listener) {
			this.listener = listener;
		}
		public boolean handle(WMSServiceCBEvent event) {
			return listener.preProcess(event);
		}
		public void handleSuccess(WMSServiceCBEvent event) {
			listener.onSuccess(event, event.getResponseData());
		}
		public void handleFailure(WMSServiceCBEvent event) {
			listener.onFailure(event);
		}
		public void handleTimeOut(WMSServiceCBEvent event) {
			listener.onTimeout(event);
		}
		public void handleNoRegisteration(WMSServiceCBEvent event) {
			listener.onNoCBRegistered(event);
		}
	}
	
	private class ResponseTask implements WmsTask{
		public void handle(Object object) {
			WMSServiceCBEvent event = (WMSServiceCBEvent) object;
			String responseCode = event.getResponseCode();
			// Only codes 200, 500, 408 and 501 reach the listener; any other code gets no
			// callback.
			switch(responseCode) {
				case "200" :
					task.handleSuccess(event); 
					break;
				case "500":
					task.handleFailure(event); 
					break;
				case "408" :
					// Example with maxRetryCount 3: a timeout on send 3 is queued again and sent
					// as attempt 4. A timeout reporting count 4 then calls onTimeout.
					if(Integer.parseInt(event.getRetryCount()) > maxRetryCount) {
						task.handleTimeOut(event);
					} else {
						// Resent through the normal per-prd queue, so the retry waits behind
						// events already queued for that prd.
						sendCBNotification(event);
					}	 break;
				case "501" :
					((NFETask)task).handleNoRegisteration(event); break;
			}
		
		}
	}
	
	private void dispatch(WMSServiceCBEvent event) {
		// retryCount holds the number of sends so far as a decimal string; the first dispatch sets
		// it to "1".
		if(event.getRetryCount() != null) {
			event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount())+1));
		} else {
			event.setRetryCount("1");
		}
		event.setSourceIP(serverip);
		event.setSourceCluster(cluster);
		if(isResponseEnabled) {
			event.enableResponse();
		}
		
		// The category and listener headers carry the manager and engine names, which
		// CallBackWCPListener reads back when responses are disabled.
		WCPRequest wcpRequest=new WCPRequest("scn/sendcbtoals");
		wcpRequest.setTimeOut(timeoutInSecs);
		wcpRequest.addHeader("nfid", event.getNfid());
		wcpRequest.addHeader("category", manager);
		wcpRequest.addHeader("listener", engine);
		wcpRequest.setData( HttpDataWraper.getString(event) );
		try{
			WCPDispatcher.sendRequest("servicecb", wcpRequest, cblistener);
		}catch(Exception e){
			logger.log(Level.SEVERE, "NFE_ERR --> Exception in NFE Dispatcher prd = "+event.getPrd()+" engine = "+engine +" manager = "+manager, e);
			// No response will come for an event that was not sent: its slot is freed here.
			updateResponse(event.getNfid());
		}

	} 
	private static String geNfid() {
		return UUID.randomUUID().toString();
	}
}
