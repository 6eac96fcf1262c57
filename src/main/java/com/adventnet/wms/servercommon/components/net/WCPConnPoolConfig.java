package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.net.callback.WCPIDBCBListener;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.security.AccessTokenProvider;

import java.util.Hashtable;

/**
 * Class maintains necessary details to create a WCPServerConnPool for the specified destination Cluster and context.
 * Number of connections to create between two servers is limited by:
 *     minConnPerIp  : Minimum number of connections needed.
 *     maxConnPerIp  : Maximum number of outgoing connections.
 *
 * Each connection between two servers can carry multiple requests, limited by:
 *     maxDataPerConn : Maximum number of requests cached to a connection.
 */
public class WCPConnPoolConfig {
    /**
     * Most settings below are fixed once connPool is attached, and their setters throw
     * WMSException after that. The handler pool sizes are the exception: they can be changed on a
     * live pool.
     */
    private String poolName;//pool name
    private String serverType;//local server type
    private String remoteServerType;//remote server type
    private String clusterName = null;//remote cluster name
    /**
     * Defaults are read from WCPConfManager when this object is constructed, so a later change
     * there does not reach an existing config.
     */
    private String uri = WCPConfManager.getWCPURI();//remote uri
    private String context = "default";//remote server context
    private String lb_tech = WCPConfManager.getWCPLBTechnique();//load balancing technique
    private boolean enableAR = false;//Automatic Retry
    private boolean isCVDependent = false;
    private boolean isSSLBased = false;//whether the pool uses SSL
    private boolean handleAsBB = false;//handleAsBB: set the data/response-failure handling as per blackbox strategy
    private boolean forceCreateMinConnections = false;//force creation of the minimum number of connections
    private boolean isSelfConnEnabled = true;//self connections
    /**
     * Handler pool sizes are held here and applied by create(); their setters also forward new
     * values to a pool that already exists.
     */
    private int callBackHandlerCorePoolSize = WCPConfManager.getCallBackHandlerCorePoolSize();
    private int callBackHandlerMaxPoolSize = WCPConfManager.getCallBackHandlerMaxPoolSize();
    private int responseHandlerCorePoolSize = WCPConfManager.getResponseHandlerCorePoolSize();
    private int responseHandlerMaxPoolSize = WCPConfManager.getResponseHandlerMaxPoolSize();
    private int idbCallBackHandlerCorePoolSize = WCPConfManager.getIDBCallBackHandlerCorePoolSize();
    private int idbCallBackHandlerMaxPoolSize = WCPConfManager.getIDBCallBackHandlerMaxPoolSize();
    /**
     * corePoolSize and maxPoolSize have no WCPConfManager default and stay 0 unless set.
     */
    private int corePoolSize;
    private int maxPoolSize;
    private int port = WCPConfManager.getWCPPort();//remote port
    private int arOpCode = 1;//ServletRequest Operation Code to be used while performing auto retry
    private int ipQueueSize = WCPConfManager.getWCPIPQueueSize();//Max number of requests pending in a connection
    private int ackQueueSize = WCPConfManager.getWCPAckQueueSize();//Max number of acknowledgements pending in a connection
    private int minConnPerIp = WCPConfManager.getWCPMinConnPerIP();//Min number of connections
    private int maxConnPerIp = WCPConfManager.getWCPMaxConnPerIP();//Max number of connections
    private int maxDataPerConn = WCPConfManager.getWCPMaxDataPerConn();//Max number of requests cached to a connection
    private int maxDataAddRetryCount = WCPConfManager.getWCPMaxDataAddRetryCount();//Max number of retries to add a request to connection
    private Hashtable<String,String> seedsMap;//Seeds map for server and cluster specific seeds
    private WCPIDBCBListener idbCBListener = null;//callback listener for all idb requests

    /**
     * Each config gets its own ServerAccessTokenProviderImpl unless registerAccessTokenProvider
     * replaces it.
     */
    private AccessTokenProvider accessTokenProvider = new ServerAccessTokenProviderImpl();

    /**
     * Assigned only through setConnPool. A non-null value locks the pre-creation setters and is
     * required by create() and the update methods.
     */
    private WCPServerConnPool connPool = null;//Will not be null upon creation of WCPServerConnPool

    /**
     * Create a WCPConnPoolConfig object with the given parameters. This is considered to be a single-cluster scenario.
     *
     * @param poolName The name of the pool
     * @param serverType The type of the local server
     * @param remoteServerType The type of the remote server
     */
    @Deprecated
    public WCPConnPoolConfig(String poolName, String serverType, String remoteServerType) {
        // clusterName stays null on this path; getInfo shows it as "null".
        this(poolName, serverType, remoteServerType, null);
    }

    /**
     * Create a WCPConnPoolConfig object with the given parameters. This can be a single-cluster or multi-cluster scenario.
     *
     * @param poolName The name of the pool
     * @param serverType The type of the local server
     * @param remoteServerType The type of the remote server
     * @param destinationCluster The remote cluster in which remote server has to reside
     */
    public WCPConnPoolConfig(String poolName, String serverType, String remoteServerType, String destinationCluster) {
        // No argument is checked; null names or types are stored as given.
        this.poolName = poolName;
        this.serverType = serverType;
        this.remoteServerType = remoteServerType;
        this.clusterName = destinationCluster;
    }

    /**
     * Creates a WCPServerConnPool with the parameters set to WCPConnPoolConfig object.
     *
     * @return The status returned by WCPDispatcher while creating the pool.
     * @throws Exception An exception object
     */
    public int create() throws Exception {
        // The pool must be attached through setConnPool before this call returns. The lines below
        // dereference connPool, and the returned status is not looked at before then.
        int status = WCPDispatcher.createWCPConnPool(this);
        // Handler sizes are pushed after creation so that values set on this config before
        // create() take effect on the new pool.
        connPool.setCallBackHandlerPoolSize(this.callBackHandlerCorePoolSize, this.callBackHandlerMaxPoolSize);
        connPool.setResponseHandlerPoolSize(this.responseHandlerCorePoolSize, this.responseHandlerMaxPoolSize);
        connPool.setIDBCallBackHandlerPoolSize(this.idbCallBackHandlerCorePoolSize, this.idbCallBackHandlerMaxPoolSize);
        return  status;
    }

    /**
     * Sets the target cluster.
     *
     * @param cluster The target cluster
     * @return The Object of WCPConnPoolConfig with cluster name
     * @throws WMSException An exception object
     */
    @Deprecated
    public WCPConnPoolConfig setClusterName(String cluster)throws WMSException  {
        // This setter has no connPool guard; the value is only stored here.
        clusterName = cluster;
        return this;
    }

    /**
     * Sets the target context for the connection pool.
     *
     * @param context The name of the context
     * @return The Object of WCPConnPoolConfig with context
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setContext(String context) throws WMSException {
        // Every pre-creation setter repeats this guard. Once a pool is attached it throws
        // WMSException and leaves the field unchanged.
        if (this.connPool != null) {
            throw new WMSException("Context can't be set after creation of connection pool.");
        }
        this.context = context;
        return this;
    }

    /**
     * Sets the target lb_tech for the connection pool
     *
     * @param lb_tech The technique of load balancing to be used
     * @return The Object of WCPConnPoolConfig with lb_tech
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setLbTech(String lb_tech) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("lb_tech can't be set after creation of connection pool.");
        }
        this.lb_tech = lb_tech;
        return this;
    }

    /**
     * Sets the target uri for the connection pool
     *
     * @param uri The context path
     * @return The Object of WCPConnPoolConfig with uri
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setURI(String uri) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("uri can't be set after creation of connection pool.");
        }
        this.uri = uri;
        return this;
    }

    /**
     * Enables the automatic retry in case of any failure.
     *
     * @param enableAR Flag for the enabling or disabling automatic retry
     * @return The Object of WCPConnPoolConfig with setting enableAR
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig enableAR(boolean enableAR) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("ar can't be enabled after creation of connection pool.");
        }
        this.enableAR = enableAR;
        return this;
    }

    /**
     * Enables the WCPRequest failure handling as per blackbox strategy
     *
     * @param handleAsBB Flag for enabling/disabling handleAsBB
     * @return The Object of WCPConnPoolConfig with setting handleAsBB
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig handleAsBB(boolean handleAsBB) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("handleAsBB can't be set after creation of connection pool.");
        }
        this.handleAsBB = handleAsBB;
        return this;
    }

    /**
     * Enables the creation of minimum number of connections from the pool
     *
     * @param forceCreateMinConnections Flag for enabling/disabling forceCreateMinConnections
     * @return The Object of WCPConnPoolConfig with setting forceCreateMinConnections
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig forceCreateMinConnections(boolean forceCreateMinConnections) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("forceCreateMinConnections can't be set after creation of connection pool.");
        }
        this.forceCreateMinConnections = forceCreateMinConnections;
        return this;
    }

    /**
     * Sets the operation code to be used while performing auto retry.
     *
     * @param arOpCode The opCode that has to be set to creating WCPRequest while performing auto-retry
     * @return The Object of WCPConnPoolConfig with set opCode
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setArOpCode(int arOpCode) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("arOpCode can't be set after creation of connection pool.");
        }
        this.arOpCode = arOpCode;
        return this;
    }

   /**
    * Sets the core pool size of the executor
    *
    * @param corePoolSize The core pool size
    * @return The Object of WCPConnPoolConfig with core pool size
    * @throws WMSException if the connection pool is already created
    */
   public WCPConnPoolConfig setCorePoolSize(int corePoolSize) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("corePoolSize can't be set after creation of connection pool.");
        }
        // Stored as given; no ordering against maxPoolSize is enforced here.
        this.corePoolSize = corePoolSize;
        return this;
    }

    /**
     * Sets the max pool size of the executor
     *
     * @param maxPoolSize The max pool size
     * @return The Object of WCPConnPoolConfig with max pool size
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setMaxPoolSize(int maxPoolSize) throws WMSException {
           if (this.connPool != null) {
               throw new WMSException("maxPoolSize can't be set after creation of connection pool.");
           }
           this.maxPoolSize = maxPoolSize;
           return this;
       }

    /**
     * Sets the target port of destination. Default port would be used, if this
     * method is not used.
     *
     * @param port The port where the connection has to be set
     * @return The Object of WCPConnPoolConfig with port
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setPort(int port) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("port can't be set after creation of connection pool.");
        }
        this.port = port;
        return this;
    }

    /**
     * Sets the pending requests allowed inside a connection.
     *
     * @param ipQueueSize The limit for data to be added to an IP
     * @return The Object of WCPConnPoolConfig with ipQueueSize
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setIpQueueSize(int ipQueueSize) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("ipQueueSize can't be set after creation of connection pool.");
        }
        this.ipQueueSize = ipQueueSize;
        return this;
    }

    /**
     * Sets the pending acknowledges allowed inside a connection.
     *
     * @param ackQueueSize The limit for ack to be added to an IP
     * @return The Object of WCPConnPoolConfig with ackQueueSize
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setAckQueueSize(int ackQueueSize) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("ackQueueSize can't be set after creation of connection pool.");
        }
        this.ackQueueSize = ackQueueSize;
        return this;
    }

    /**
     * Sets the minimum number of connection to be established from server to destination server. Default would
     * be taken, if this is not used.
     *
     * @param minConnPerIp The minimum number of connection needed
     * @return The Object of WCPConnPoolConfig with minConnPerIp
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setMinConnPerIp(int minConnPerIp) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("minConnPerIp can't be set after creation of connection pool.");
        }
        // Stored as given; no ordering against maxConnPerIp is enforced here.
        this.minConnPerIp = minConnPerIp;
        return this;
    }

    /**
     * Sets the maximum number of connection between a server to destination server. Default would
     * be taken, if this is not used.
     *
     * @param maxConnPerIp The maximum number of connection allowed
     * @return The Object of WCPConnPoolConfig with maxConnPerIp
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setMaxConnPerIp(int maxConnPerIp) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("maxConnPerIp can't be set after creation of connection pool.");
        }
        this.maxConnPerIp = maxConnPerIp;
        return this;
    }

    /**
     * Sets limit for the number of requests pushed inside a connection.
     *
     * @param maxDataPerConn The maximum number of request allowed in a connection
     * @return The Object of WCPConnPoolConfig with maxDataPerConn
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setMaxDataPerConn(int maxDataPerConn) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("maxDataPerConn can't be set after creation of connection pool.");
        }
        this.maxDataPerConn = maxDataPerConn;
        return this;
    }

    /**
     * Sets the retry count for adding the request to the connection
     *
     * @param maxDataAddRetryCount The max number of retries
     * @return The object of WCPConnPoolConfig with maxDataAddRetryCount
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setMaxDataAddRetryCount(int maxDataAddRetryCount) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("maxDataAddRetryCount can't be set after creation of connection pool.");
        }
        this.maxDataAddRetryCount = maxDataAddRetryCount;
        return this;
    }

    /**
     * Sets seeds map for the connection pool
     *
     * @param seedsMap The seeds map
     * @return The object of WCPConnPoolConfig with seedsMap
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setSeedsMap(Hashtable<String,String> seedsMap) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("seedsMap can't be set after creation of connection pool.");
        }
        // The caller's map is kept, not copied, so later changes to it show through getSeedsMap
        // and getInfo.
        this.seedsMap = seedsMap;
        return this;
    }

    /**
     * Sets isCVDependent for the connection pool
     *
     * @param isCVDependent Flag for isCVDependent
     * @return The object of WCPConnPoolConfig with isCVDependent
     * @throws WMSException if the connection pool is already created
     */
    public WCPConnPoolConfig setCVDependent(boolean isCVDependent) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("isCVDependent can't be set after creation of connection pool.");
        }
        this.isCVDependent = isCVDependent;
        return this;
    }

    /**
     * Same pre-creation guard as the other setters; a null listener is accepted.
     */
    public WCPConnPoolConfig setIDBCBListener(WCPIDBCBListener idbCBListener) throws WMSException {
        if (this.connPool != null) {
            throw new WMSException("idbCBListener can't be set after creation of connection pool.");
        }
        this.idbCBListener = idbCBListener;
        return this;
    }

    /*** Attaches the created WCPServerConnPool to this config. Internally used. ***/
    WCPConnPoolConfig setConnPool(WCPServerConnPool connPool) {
        // Package-private. The non-null value it stores locks the setters above and enables the
        // update methods below.
        this.connPool = connPool;
        return this;
    }

    /**
     * Sets a new pool size for call-back handler
     *
     * @param corePoolSize The core pool size
     * @param maximumPoolSize The max pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize)  {
        // Stored first so getInfo reflects the new sizes. It is forwarded only if the pool already
        // exists; otherwise create() applies the stored values.
        this.callBackHandlerCorePoolSize = corePoolSize;
        this.callBackHandlerMaxPoolSize = maximumPoolSize;
        if (this.connPool != null) {
            this.connPool.setCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        return this;
    }

    /**
     * Sets a new core pool size for call-back handler
     *
     * @param corePoolSize The core pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setCallBackHandlerCorePoolSize(int corePoolSize)  {
        // Only the core size changes here; the stored max stays as it was.
        this.callBackHandlerCorePoolSize = corePoolSize;
        if (this.connPool != null) {
            this.connPool.setCallBackHandlerCorePoolSize(corePoolSize);
        }
        return this;
    }

    /**
     * Sets a new max pool size for call-back handler
     *
     * @param maximumPoolSize The max pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setCallBackHandlerMaxPoolSize(int maximumPoolSize)  {
        // Only the max size changes here; the stored core size stays as it was.
        this.callBackHandlerMaxPoolSize = maximumPoolSize;
        if (this.connPool != null) {
            this.connPool.setCallBackHandlerMaxPoolSize(maximumPoolSize);
        }
        return this;
    }


    /**
     * Sets a new pool size for response handler
     *
     * @param corePoolSize The core pool size
     * @param maximumPoolSize The max pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize)  {
        // Same store-then-forward rule as the call-back handler sizes.
        this.responseHandlerCorePoolSize = corePoolSize;
        this.responseHandlerMaxPoolSize = maximumPoolSize;
        if (this.connPool != null) {
            this.connPool.setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        return this;
    }

    /**
     * Sets a new core size for response handler
     *
     * @param corePoolSize The core pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setResponseHandlerCorePoolSize(int corePoolSize)  {
        this.responseHandlerCorePoolSize = corePoolSize;
        if (this.connPool != null) {
            this.connPool.setResponseHandlerCorePoolSize(corePoolSize);
        }
        return this;
    }

    /**
     * Sets a new max size for response handler
     *
     * @param maximumPoolSize The max pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setResponseHandlerMaxPoolSize(int maximumPoolSize)  {
        this.responseHandlerMaxPoolSize = maximumPoolSize;
        if (this.connPool != null) {
            this.connPool.setResponseHandlerMaxPoolSize(maximumPoolSize);
        }
        return this;
    }

    /**
     * Sets a new pool size for idb_call-back handler
     *
     * @param corePoolSize The core pool size
     * @param maximumPoolSize The max pool size
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig setIDBCallBackHandlerPoolSize(int corePoolSize, int maximumPoolSize)  {
        // No single core or max setter exists for the IDB handler; both values are always set
        // together.
        this.idbCallBackHandlerCorePoolSize = corePoolSize;
        this.idbCallBackHandlerMaxPoolSize = maximumPoolSize;
        if (this.connPool != null) {
            this.connPool.setIDBCallBackHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        return this;
    }

    /*** Update specific parameters of the already created pool. ***/
    public boolean updateIpQueueSize(int queueSize) {
        connPool.setIpQueueSize(queueSize);
        return true;
    }

    public boolean updateAckQueueSize(int ackQueueSize) {
        connPool.setAckQueueSize(ackQueueSize);
        return true;
    }

    public boolean updateMaxConnPerIp(int maxConnPerIp) {
        connPool.setMaxConnPerIp(maxConnPerIp);
        return true;
    }

    public boolean updateMinConnPerIp(int minConnPerIp) {
        // Passes false, not the forceCreateMinConnections value stored on this config.
        return updateMinConnPerIp(minConnPerIp, false);
    }

    public boolean updateMinConnPerIp(int minConnPerIp, boolean forceCreateMinConnections) {
        connPool.setMinConnPerIp(minConnPerIp, forceCreateMinConnections);
        return true;
    }

    public boolean updateMaxDataPerConn(int maxDataPerConn) {
        connPool.setMaxDataPerConn(maxDataPerConn);
        return true;
    }

    public boolean updateLBTechnique(String lb_tech) {
        connPool.setLBTechnique(lb_tech);
        return true;
    }

    public boolean updateMaxDataAddRetryCount(int maxDataAddRetryCount) {
        connPool.setMaxDataAddRetryCount(maxDataAddRetryCount);
        return true;
    }

    /**
     * Requires a created pool. The force-close state is held only by the pool and is not reported
     * by getInfo.
     */
    public  boolean enableForceCloseConn(){
        connPool.enableForceCloseConn();
        return true;
    }

    public  boolean disableForceCloseConn(){
        connPool.disableForceCloseConn();
        return true;
    }

    /**
     * Enables self connection for the connection pool. By default self connection is enabled.
     *
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig enableSelfConnection() {
        // No connPool guard; this flag can be changed at any time.
        this.isSelfConnEnabled = true;
        return this;
    }

    /**
     * Disables self connection for the connection pool. By default self connection is enabled.
     *
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig disableSelfConnection() {
        this.isSelfConnEnabled = false;
        return this;
    }

    /**
     * Like the self-connection flag, this has no guard against an existing pool.
     */
    public WCPConnPoolConfig disableSSL() {
        this.isSSLBased = false;
        return this;
    }

    public WCPConnPoolConfig enableSSL() {
        this.isSSLBased = true;
        return this;
    }

    /**
     * Sets the access token provider for this connection pool.
     *
     * @return The object of WCPConnPoolConfig
     */
    public WCPConnPoolConfig registerAccessTokenProvider(AccessTokenProvider accessTokenProvider) {
        // Replaces the default provider; a null provider is stored as given.
        this.accessTokenProvider = accessTokenProvider;
        return this;
    }
    /** Gather info from this pool for debug purpose **/

    //To get the pool name
    public String getPoolName() {
        return this.poolName;
    }

    //To get the access token provider for the pool
    public AccessTokenProvider getAccessTokenProvider() { return this.accessTokenProvider; }

    //To get the self connection enablement
    public boolean isSelfConnEnabled() { return this.isSelfConnEnabled; }

    //To get the ssl enablement
    public boolean isSSLBased() { return this.isSSLBased; }

    //To get local server type
    public String getServerType() {
        return this.serverType;
    }

    //To get remote server type
    public String getRemoteServerType() {
        return this.remoteServerType;
    }

    //To get the cluster name specified while creating WCPConnPoolConfig object
    public String getClusterName() { return this.clusterName; }

    //To get the context name specified while creating
    public String getContext() {
        return this.context;
    }

    //To get the load balancing technique
    public String getLbTech() {
        return this.lb_tech;
    }

    //To get the uri specified while creating
    public String getURI() {
        return this.uri;
    }

    //To get the Automatic Retry enablement
    public boolean getEnableAR() {
        return this.enableAR;
    }

    //To check this connpool is CV dependent or not
    public boolean getCVDependent() {
        return this.isCVDependent;
    }

    //To check this connpool should be handle as BB or not
    public boolean getHandleAsBB() {
        return this.handleAsBB;
    }

    //To check the minimum connection can be created from the pool
    public boolean getForceCreateMinConnections() {
        return this.forceCreateMinConnections;
    }

    //To get the opCode to be used for auto retry case
    public int getArOpCode() {
        return this.arOpCode;
    }

    //To get the destination port that set while creating WCPConnPoolConfig object
    public int getPort() {
        return this.port;
    }

    //To get the core pool-size of the executor
    public int getCorePoolSize()
    {
        return this.corePoolSize;
    }

    //To get the max pool-size of the executor
    public int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }

    //To get the queue size of a connection.
    public int getIpQueueSize() {
        return this.ipQueueSize;
    }

    //To get the acknowledge queue size of a connection.
    public int getAckQueueSize() {
        return this.ackQueueSize;
    }

    //To get the minimum number of connections that need to be established from a server.
    public int getMinConnPerIp() {
        return this.minConnPerIp;
    }

    //To get the maximum number of connections that can be established from a server to destination.
    public int getMaxConnPerIp() {
        return this.maxConnPerIp;
    }

    //To get the limit of the requests added to a connection.
    public int getMaxDataPerConn() {
        return this.maxDataPerConn;
    }

    //To get the max number of retries to add a request to connection
    public int getMaxDataAddRetryCount() {
        return this.maxDataAddRetryCount;
    }

    //To get the idbCBListener of this connpool
    public WCPIDBCBListener getIDBCBListener() {
        return this.idbCBListener;
    }

    //To get the seeds map
    public Hashtable<String, String> getSeedsMap() {
        // Returns the stored map itself, which is null unless setSeedsMap was called.
        return this.seedsMap;
    }

    //To get the info fields from WCPConnPoolConfig in a hashtable for logging purpose.
    public Hashtable<String,String> getInfo() {
        // Hashtable rejects null values. This therefore throws NullPointerException if poolName,
        // serverType, remoteServerType, context or lb_tech is null. clusterName, null after the
        // three-argument constructor unless it was set later, is shown as "null".
        Hashtable<String,String> info = new Hashtable<String, String>();
        info.put("_order",HttpDataWraper.getString(WCPConstants.INFO.WCPINFO_ORDER));
        info.put("PoolName",poolName);
        info.put("ServerType",serverType);
        info.put("RemoteServerType",remoteServerType);
        info.put("RemoteCluster",String.valueOf(clusterName));
        info.put("Context",context);
        // String.valueOf turns a null map into "null" instead of failing.
        info.put("SeedsMap",String.valueOf(seedsMap));
        info.put("Port",String.valueOf(port));
        info.put("LB_Tech",lb_tech);
        info.put("isAREnabled",String.valueOf(enableAR));
        info.put("isCVDependent",String.valueOf(isCVDependent));
        info.put("isSSLBased",String.valueOf(isSSLBased));
        info.put("isSelfConnEnabled",String.valueOf(isSelfConnEnabled));
        // Sizes are shown as core-max, e.g. core 5 and max 20 give "5-20".
        info.put("CallBackHandler Core-Max PoolSize", callBackHandlerCorePoolSize+"-"+callBackHandlerMaxPoolSize);
        info.put("ResponseHandler Core-Max PoolSize", responseHandlerCorePoolSize+"-"+responseHandlerMaxPoolSize);
        info.put("IDBCallBackHandler Core-Max PoolSize", idbCallBackHandlerCorePoolSize+"-"+idbCallBackHandlerMaxPoolSize);
        // ackQueueSize, arOpCode, handleAsBB, forceCreateMinConnections, maxDataAddRetryCount and
        // the executor sizes are not reported.
        info.put("BufferedQueue Size",String.valueOf(ipQueueSize));
        info.put("Min ConnectionPerIp",String.valueOf(minConnPerIp));
        info.put("Max ConnectionPerIp",String.valueOf(maxConnPerIp));
        info.put("Max DataPerConnection",String.valueOf(maxDataPerConn));
        return info;
    }
}
