/*
 * Stand-in for the hand-over (AR) orchestrator's part of the work, as the runtime `ar`:
 *   ar mode=2            readies the receiving server (init(2) of each module)
 *   ar mode=1            on the sending server runs init(1), prepare() and perform()
 *   ar operation=abort   aborts the hand-over and ends it on this server (onComplete)
 *   ar                   prints the last status, and the status and progress of each module
 */
package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.servercommon.components.queue.BQARModule;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;

public class ARRuntime extends WmsRuntime {

	private final ARModule[] modules = {new BQARModule()};
	private int mode = 0;

	public Hashtable getInfo(Hashtable params) {
		String m = (String) params.get("mode");
		if ("abort".equals(params.get("operation"))) {
			for (ARModule module : modules) {
				module.abort();
				module.onComplete(mode);
			}
		} else if ("2".equals(m)) {
			mode = 2;
			for (ARModule module : modules) {
				module.init(2);
			}
		} else if ("1".equals(m)) {
			mode = 1;
			for (ARModule module : modules) {
				module.init(1);
				module.prepare();
				module.perform();
			}
		}
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("Mode", mode);
		info.put("Last Status", ARManager.getStatusCode() + " " + ARManager.getStatusMessage());
		for (ARModule module : modules) {
			String name = module.getModuleName() + " ";
			module.getDetailedStatus(mode).forEach((k, v) -> info.put(name + k, v));
			module.getProgress().forEach((k, v) -> info.put(name + "Progress " + k, v));
		}
		return info;
	}
}
