/*
 * Base connection object that records who the peer is, when the connection was made, and which
 * pool owns it. Its connect, message, close and write hooks do nothing, and both writes report
 * false. It shares a packet counter that starts at zero and is read through getMsgID. addConnStats
 * turns the connection's age, pool name and a reason into one connect or close statistics entry.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;

import java.util.concurrent.atomic.AtomicLong;

public class WCPConnection 
{
	
	protected String remoteIp;
	
	/**
	 * Counter shared by threads that use this connection; both constructors start it at 0.
	 */
	protected AtomicLong packetId;
	
	protected WCPServerConnPool connPool;
	
	/**
	 * Exposed through getSID.
	 */
	protected String sid;

	/**
	 * Wall-clock time at construction; addConnStats measures the connection's lifetime from this
	 * value.
	 */
	protected long connectionTime;
	
        /**
         * Starts null and can only be replaced by a non-null value, through setCloseReason.
         */
        protected String closeReason = null;
        
	protected String serverType; 

	protected String remoteServerType; 
	
	protected String remoteClusterName; 


	public WCPConnection(String serverType, String remoteServerType, String remoteClusterName, String ip, long msgId, String sid, WCPServerConnPool connPool)
	{
		this.serverType = serverType;
		this.remoteServerType = remoteServerType;
		this.remoteClusterName = remoteClusterName;
		this.remoteIp = ip;
		this.packetId = new AtomicLong(0);
		this.sid = sid;
		this.connPool = connPool;
		this.connectionTime = System.currentTimeMillis();
	}

    /**
     * This constructor sets no serverType or remoteServerType, so both stay null and go to the
     * stats calls in addConnStats as null.
     */
    public WCPConnection(String remoteClusterName, String ip, long msgId, String sid, WCPServerConnPool connPool)
    {
        this.remoteClusterName = remoteClusterName;
		this.remoteIp = ip;
		this.packetId = new AtomicLong(0);
		this.connPool = connPool;
		this.sid = sid;
		this.connectionTime = System.currentTimeMillis();
    }
	
	public String getRemoteIP() 
	{
		return this.remoteIp; 
	}
	
	public String getSID() 
	{
		return this.sid;
	}
	
	public String getRemoteServerType()
	{
		return this.remoteServerType;
	}

	/**
	 * No timing is tracked here, so this always returns 0.
	 */
	public long getAvgMsgRecieveTime()
	{
		return 0;
	}

	public void setWCPConnPool(WCPServerConnPool connPool)
	{
		this.connPool = connPool;
	}

	public void onConnect()
	{
	}

	/**
	 * Both write methods send nothing and return false.
	 */
	public boolean writeData(WCPPacket packet) throws Exception
	{
		return false;
	}

	public boolean writeData(byte[] data) throws Exception
	{
		return false;
	}

	public void onMessage(byte[] data)
	{
	}

	public void onClose()
	{
	}

	public void close() throws Exception
	{
	}
	
	public long getMsgID()
	{
		return this.packetId.get();
	}
	
    /**
     * Lifetime is now minus connectionTime, so a connection built 5000 ms ago reports 5000 for
     * either status.
     */
    protected void addConnStats(String status, String reason) {
        long connLife = System.currentTimeMillis() - connectionTime;
        // A connection with no pool is recorded under the name "serverconn".
        String poolName = (connPool == null ? "serverconn": connPool.getPoolName());
        if ( reason == null )
        {
                reason = "object-null";
        }
        
        // A null status makes the String switch throw, and the empty catch swallows that like any
        // other failure, so recording stats never reaches the caller.
        try {
            // Only "conn_onconnect" and "conn_onclose" are recorded; any other status is ignored.
            switch(status) {
                case "conn_onconnect":
                    WCPStats.addWCPConnection(serverType, remoteServerType, poolName, remoteIp, "conn_onconnect", "success", reason, connLife);
                    break;
                case "conn_onclose":
                    WCPStats.addWCPConnection(serverType, remoteServerType, poolName, remoteIp, "conn_onclose", "lifetime", reason, connLife);
                    break;
            }
        } catch (Exception ex) {}
    }

    public void setCloseReason(String closeReason) {
        if( closeReason != null ) {
            this.closeReason = closeReason;
        }
    }
}
