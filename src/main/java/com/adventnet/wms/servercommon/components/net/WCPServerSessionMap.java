package com.adventnet.wms.servercommon.components.net;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the server side session maps.
 */
class WCPServerSessionMap {
    /**
     * Both maps start empty. ConcurrentHashMap rejects null keys and values, and only the maps are
     * concurrent, not the lists they hold.
     */
    ConcurrentHashMap<String,ArrayList<String>> ipSidMap = null;//Map of IPs to their SIDs.
    ConcurrentHashMap<String,ArrayList<String>> clusterContextIPMap = null;//Map of cluster/context to their IPs.

    WCPServerSessionMap() {
        ipSidMap = new ConcurrentHashMap<String, ArrayList<String>>();
        clusterContextIPMap = new ConcurrentHashMap<String, ArrayList<String>>();
    }
}
