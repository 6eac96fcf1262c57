/*
 * Connects the buffered-queue inventory to the AR module lifecycle. init and onComplete open and
 * close the acknowledgement side only when serverMode is 2. prepare reports the estimated file
 * count and data size. perform starts the transfer against the AR address. The progress, status,
 * detailed-status and abort calls each delegate to BQInventory.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BQARModule implements ARModule{

	private static Logger logger = Logger.getLogger(BQARModule.class.getName());
	/**
	 * Passed to initiateAR as the number of transfer threads for every perform call.
	 */
	private static int threadCount = 20;
	
	public boolean init(int serverMode) {
		logger.info("HB--> \tBQARModule initialize. serverMode="+serverMode);
		if (serverMode == 2) {
			BQInventory.createBQAckConnection();
		}
		return true;
	}

	public void prepare() {
		logger.log(Level.INFO,"Prepare - BQARModule");
		String dataSize = WMSUtil.HumanReadable.getMemSize(BQInventory.getTotalSize());
		long fileCount= BQInventory.getTotalFilesCount();
		logger.info("VS --> Total data size = "+dataSize+" files count = "+fileCount);
		try {
			// Status 100 carries the estimate text. A failed update is only logged at FINE, so
			// prepare never throws.
			ARManager.updateStatus(this,
					100,
					"Est Files - "+fileCount+" ("+dataSize+")");
		} catch (Exception e) {
			logger.log(Level.FINE,"NS--> Exception while calling updateStatus",e);
		}
	}

	public void perform() {
		logger.log(Level.INFO,"NS--> Going to Start BQDT");
		try {
			// The target is built as host:port from the AR IP and the GAC port.
			BQInventory.initiateAR(ARManager.getARIp()+":"+ARManager.getGACPort(),threadCount,this);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "BQInventory - Failed to initiate AR. ",e);
			try {
				// A failure to start is reported to ARManager as status 201 with the exception
				// text instead of being rethrown.
				ARManager.updateStatus(this,
						201,
						" BQ Transfer Failed - "+e);
			} catch (Exception exp) {
				logger.log(Level.FINE,"NS--> Exception while calling updateStatus",exp);
			}
		}
	}

	public void onComplete(int serverMode) {
		if (serverMode == 2) {
			BQInventory.interruptBqAckWriterThreads();
		}
	}

	public Map<String, String> getProgress() {
		return BQInventory.getARProgress();
	}

	public int getExecutionType() {
		return 2;
	}

	public int getModuleId() {
		return 101;
	}

	public String getModuleName() {
		return "BufferedQueue";
	}

	public Hashtable<String, Object> getStatus(int serverMode) {
		return BQInventory.getARStatus();
	}

	public Hashtable<String, Object> getDetailedStatus(int serverMode) {
		return BQInventory.getDetailedARStatus();
	}

	public void abort() {
		logger.log(Level.INFO,"abort - BQARModule");
		BQInventory.abortAR();
	}

	public long getMaximumPrepareTime() {
		// Limits are in milliseconds: 5 seconds for prepare here, 45 seconds for perform below.
		return 5 * 1000;
	}

	public long getMaximumPerformTime() {
		return 45 * 1000;
	}
}
