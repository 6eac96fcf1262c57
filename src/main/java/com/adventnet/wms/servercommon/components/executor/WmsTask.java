package com.adventnet.wms.servercommon.components.executor;

/**
 * The work a WMSThreadPoolExecutor does for each item taken from its queue.
 */
public interface WmsTask {

	public void handle(Object item);
}
