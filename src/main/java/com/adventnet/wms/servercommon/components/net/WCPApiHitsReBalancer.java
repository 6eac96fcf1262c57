package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;

/**
 * Rebalancer of the api sessions of WCP ("wcpapi"): api session count and hits per prd and ip.
 */
public class WCPApiHitsReBalancer extends AbsAutoReBalancer
{
}
