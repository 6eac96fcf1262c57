/*
 * Keeps one WCPSessionInfo per thread so code handling a WCP request can read its session details
 * without passing them along. setSessionInfo must run on the thread before the rkey methods, and
 * clear() should run when the request ends, since pooled threads would otherwise carry the value
 * into the next request.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;

public class WCPThreadLocal {
    /**
     * Session info of the WCP request handled by the current thread.
     */
    private static ThreadLocal<WCPSessionInfo> sessionInfo = new ThreadLocal<WCPSessionInfo>();

    public static void setSessionInfo(WCPSessionInfo wcpSessionInfo) {
        sessionInfo.set(wcpSessionInfo);
    }

    /**
     * Removes the thread's entry rather than only clearing the object, so later get() calls see
     * null and the getters below return null.
     */
    public static void clear() {
        sessionInfo.remove();
    }

    /**
     * Unlike the getters below, the rkey methods do not check for a missing session: with nothing
     * set on this thread they throw NullPointerException.
     */
    public static String getRKey() {
        return sessionInfo.get().getRKey();
    }

    public static void setRKey(String rkey) {
        sessionInfo.get().setRKey(rkey);
    }

    public static void setRKeys(ArrayList<String> rkeys) {
        sessionInfo.get().setRKeys(rkeys);
    }

    public static void rKeyFilterPassed() {
        sessionInfo.get().rKeyFilterPassed();
    }

    public static boolean getRKeyFilterPassed() {
        return sessionInfo.get().getRKeyFilterPassed();
    }

    public static ArrayList<String> getRKeys() {
        return sessionInfo.get().getRKeys();
    }

    /**
     * Returns null when no session info is set on this thread; the same pattern holds for every
     * getter down to getPRD.
     */
    public static WCPConstants.ClientType getClientType() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getClientType();
        }
        return null;
    }

    public static String getRemoteServerType() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getRemoteServerType();
        }
        return null;
    }

    public static String getPoolName() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getPoolName();
        }
        return null;
    }

    public static String getContext() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getContext();
        }
        return null;
    }

    public static String getRemoteIp() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getRemoteIp();
        }
        return null;
    }

    public static String getRemoteClusterName() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getRemoteClusterName();
        }
        return null;
    }

    public static String getApiName() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getApiName();
        }
        return null;
    }

    public static String getPRD() {
        if(sessionInfo.get() != null) {
            return sessionInfo.get().getPRD();
        }
        return null;
    }
}
