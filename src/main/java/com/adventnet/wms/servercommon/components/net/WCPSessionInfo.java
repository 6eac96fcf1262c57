/*
 * Holds the session details of one WCP request: the pool, context and remote IP it came through,
 * plus either the remote server's type and cluster or the product and API name, depending on which
 * of the two setters filled it. It also carries the rkey or list of rkeys and a one-way flag
 * recording that rkey filtering passed. The protected accessors are read through WCPThreadLocal,
 * which keeps one instance per thread.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.util.WCPConstants;

import java.util.ArrayList;

/**
 * Session details of a WCP request, held per thread by WCPThreadLocal.
 */
public class WCPSessionInfo {
    WCPConstants.ClientType clientType;
    String prd=null;
    String apiName=null;
    String context=null;
    String remoteIp=null;
    String poolName=null;
    String remoteServerType =null;
    String remoteClusterName=null;
    String rkey=null;
    boolean rkeyFilterPassed=false;
    ArrayList<String> rkeys = null;

    /**
     * Fills the server-side fields; prd and apiName keep whatever they held before, so call
     * clear() first when reusing an instance.
     */
    public void setServerSessionInfo(WCPConstants.ClientType clientType ,String remoteServerType, String remoteClusterName, String poolName, String context, String remoteIp) {
        this.clientType = clientType;
        this.remoteServerType = remoteServerType;
        this.remoteClusterName = remoteClusterName;
        this.poolName = poolName;
        this.context = context;
        this.remoteIp = remoteIp;
    }

    /**
     * Fills the API-side fields; remoteServerType and remoteClusterName keep any earlier values.
     */
    public void setAPISessionInfo(WCPConstants.ClientType clientType, String prd, String apiName, String poolName, String context, String remoteIp) {
        this.clientType = clientType;
        this.prd = prd;
        this.apiName = apiName;
        this.poolName = poolName;
        this.context = context;
        this.remoteIp = remoteIp;
    }

    protected void setRKey(String rkey) {
        this.rkey = rkey;
    }

    /**
     * Only ever sets the flag to true; no method here resets it, not even clear().
     */
    protected void rKeyFilterPassed(){
        this.rkeyFilterPassed = true;
    }

    protected void setRKeys(ArrayList<String> rkeys) {
        this.rkeys = rkeys;
    }

    protected String getRKey() {
        return this.rkey;
    }

    protected boolean getRKeyFilterPassed() {
        return  this.rkeyFilterPassed;
    }

    protected ArrayList<String> getRKeys() {
        return this.rkeys;
    }

    //To get the remote server type
    protected String getRemoteServerType() {
        return this.remoteServerType;
    }

    //To get the pool name
    protected String getPoolName() {
        return this.poolName;
    }

    //To get the context
    protected String getContext() {
        return this.context;
    }

    protected String getRemoteIp() {
        return this.remoteIp;
    }

    //To get the remote cluster name
    protected String getRemoteClusterName() {
        return this.remoteClusterName;
    }

    protected String getApiName() {
        return apiName;
    }

    protected String getPRD() {
        return prd;
    }

    protected WCPConstants.ClientType getClientType() {
        return this.clientType;
    }

    /**
     * Resets the string fields of both setters; clientType, rkey, rkeys and rkeyFilterPassed keep
     * their values.
     */
    public void clear() {
        this.prd=null;
        this.apiName=null;
        this.context=null;
        this.remoteIp=null;
        this.poolName=null;
        this.remoteServerType =null;
        this.remoteClusterName=null;
    }
}
