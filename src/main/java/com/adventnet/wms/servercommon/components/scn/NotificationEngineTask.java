package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

/**
 * What a NotificationEngine does with an event before it is sent and with each outcome that comes
 * back for it.
 */
public interface NotificationEngineTask {
	/**
	 * Called before the event is sent. true records the event's nfid, so its response frees the
	 * dispatch slot.
	 */
	public boolean handle(WMSServiceCBEvent event);

	public void handleSuccess(WMSServiceCBEvent event);

	public void handleFailure(WMSServiceCBEvent event);

	public void handleTimeOut(WMSServiceCBEvent event);
}
