package com.adventnet.wms.servercommon.runtime;

import java.util.Hashtable;

/**
 * A runtime command of the server: WMSServer hands it the key=value pairs typed after its name
 * and prints the table it returns.
 */
public abstract class WmsRuntime
{
	public abstract Hashtable getInfo(Hashtable params);
}
