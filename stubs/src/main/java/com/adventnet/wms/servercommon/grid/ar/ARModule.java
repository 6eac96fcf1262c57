/*
 * Stand-in for the module interface of the hand-over (AR) orchestrator, another program that
 * loads modules such as BQARModule: only the members this project's stand-ins ARRuntime and ARManager call.
 */
package com.adventnet.wms.servercommon.grid.ar;

import java.util.Hashtable;
import java.util.Map;

public interface ARModule {

	public boolean init(int serverMode);

	public void prepare();

	public void perform();

	public void onComplete(int serverMode);

	public void abort();

	public Map<String, String> getProgress();

	public Hashtable<String, Object> getDetailedStatus(int serverMode);

	public String getModuleName();
}
