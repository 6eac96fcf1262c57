/*
 * Defines numbered error catalogs for ten modules and builds lookup tables over them. Each catalog
 * is an enum whose constants carry an error code and a message, and a static module code and
 * module name identify the catalog as a whole. An error is therefore named by a pair, such as
 * module 100 with code 43. A static initializer walks every catalog once, when the class loads,
 * and fills three maps: module code to module name, module code to a table of error code to
 * constant name, and module code to a table of error code to message. A class of plain int
 * constants for WCP sits beside the enums and feeds none of the maps.
 */
package com.adventnet.wms.servercommon.components.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers reach the catalogs and maps through the class name and need
 * no instance.
 */
public class ComponentConstants {
    
    /**
     * Module 100. Codes fall in bands: 1 to 5, 21 to 30, and 41 to 47. Constants are not declared
     * in code order; for example, 29 and 30 come before 26. The maps below are keyed by code, so
     * declaration order only decides which constant wins if two ever share a code.
     */
    public static enum StatsDB {
        INF_PROP_FILE_NOT_FOUND(1,"influxstats properties file not found"),
        STATSCONF_NOT_INITIALIZED(2,"StatsConf not initialized"),
        STATRECORD_MALFORMED(3,"StatRecord is malformed"),
        STATRECORD_NOT_INITIALIZED(4,"StatRecord is not initialized"),
        STATRECORD_COL_HEADER_MALFORMED(5,"Error in addKeyBytes"),
         
        STATRECORD_ERR_IN_ADD_DATA(21,"Error in addData"),
        /**
         * Codes 22 and 29 carry the same message text. The message map is keyed by code, so both
         * entries are kept and the text alone cannot tell them apart.
         */
        STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA(22,"OutOfBoundsException, either array is not defined, or extra value"),
        STATRECORD_DISPTACH_UNKNOWN_ERR(23,"Unknown error in sendData to Dispatcher method"),
        STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR(24,"String to byte conversion error"),
        STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR(25,"Error in sendData to Dispatcher"),
        STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION(29,"OutOfBoundsException, either array is not defined, or extra value"),
        ENCODE_VALUE_EXCEPTION(30,"Encode value exception"),
       
        /**
         * Codes 26 to 28 are declared after 29 and 30. Their position here does not change how
         * they are looked up.
         */
        EXCEPTION_IN_STATEMENT_RESULT(26,"Error while get statementResult"),
        EXCEPTION_IN_SYSTEM_STATS(27,"Error while monitoring SystemStats"),
        EXCEPTION_IN_DISK_USAGE(28,"Error while getting size for /home folder in recordDiskUsage method"),
         
        HTTP_FIELD_TYPE_CAST_ERR_400(41,"Unacceptable request. Writing values to a field that previously accepted different value type"),
        HTTP_INFLUX_UNAUTHORIZED_ERR_401(42,"Invalid authentication credentials"),
        HTTP_DB_DOES_NOT_EXISTS_ERR_404(43,"DB not found"),
        HTTP_WRITE_IN_RP_DOES_NOT_EXISTS_ERR_500(44,"RP does not exists, or Internal Error"),
        HTTP_GET_DB_NULL(46,"Get database null"),
        HTTP_GET_MSR_NULL(47,"Get measurement null"),
         
        /**
         * This constant carries no message text, so its entry in ERRORMESSAGEMAP under module 100,
         * code 45 is blank. ERRORCODEMAP still gives its constant name.
         */
        STAT_DISPATCH_MANAGER_EXCEPTION_ERROR(45,""), 
         
        /**
         * The lone semicolon ends the constant list. Java requires it before the fields and
         * methods that follow.
         */
        ;
         
        /**
         * Unique within this enum, as the declared values show. If two constants shared a code,
         * the static block's HashMap.put would keep only the one declared later.
         */
        private int errorCode;
        private String errorMessage;
        /**
         * Shared by every constant of the enum. It is private and assigned only here, so
         * getModuleCode always returns 100, and that value becomes this catalog's key in all three
         * maps.
         */
        private static int moduleCode = 100; 
        private static String moduleName = "StatsDB";
        /**
         * Enum constructors run once per constant while the enum class initializes. They store the
         * pair that each declaration above passes in.
         */
        private StatsDB(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
        public int getErrorCode() {
            return errorCode;
        }
        public String getErrorMessage() {
            return errorMessage;
        }
        public static String getModuleName()
        {
        	return moduleName;
        }
        /**
         * Static, because the code belongs to the catalog and not to a constant. The static block
         * uses it as the outer map key.
         */
        public static int getModuleCode()
        {
        	return moduleCode;
        }
        }
        
        /**
         * Module 101. Every constant here has blank message text, so ERRORMESSAGEMAP gives no
         * description for this module. ERRORCODEMAP still resolves names; for example, module 101
         * with code 24 yields "LOCK_DATA_AVAILABLE".
         */
        public static enum BufferedQueue {
            DISK_SIZE_EXCEEDED(1,""),
            DISKCONTROLLER_INIT_FAILED(2,""),
            FST_JAR_MISSING(3,""),
             
            FST_WRITE(21,""),
            FST_CLOSE_ON_WRITE(22,""),
            DISK_SIZE_EXDEED_ONNWRITE(23,""),
            LOCK_DATA_AVAILABLE(24,""),
            INTERRUPTED_ON_LAST_FILE(25,""),
            INTERRUPT_IF_EMPTY(26,""),
            SAVE_TO_FILE_FAIELD(27,""),
            FILE_DROPPED_FAILED_TO_SAVE(28,""),
            
            
            FST_READ(41,""),
            FST_CLOSE_ON_READ(42,""),
            
            /**
             * Ends the constant list so that the fields below can be declared.
             */
            ;
             
            private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 101.
             */
            private static int moduleCode = 101;
            private static String moduleName = "BufferedQueue";
            private BufferedQueue(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 102. Codes fall in the bands 1 to 4, 21 to 24 and 41 to 47. TE_HANDLE_EXP (44)
         * and TE_PROCESS_EXP (45) share one message, so a lookup by message text would not
         * identify a single constant.
         */
        public static enum TES {
        	TES_INITIALIZATION_FAILED( 1 , "TaskExecutorService Initialization failed" ),
        	TM_INITIALIZATION_FAILED( 2 , "TaskManager Initialization failed" ),
			TE_INITIALIZATION_FAILED( 3 , "TaskEngine Initialization failed" ),
			TASK_NOT_FOUND( 4 , "WMSTask Class not found" ),

        	TM_DELEGATE_FAILED(21, "Failed to delegate the event"),
			TM_CHAIN_FAILED(22, "Failed to chain the event"),
			TE_HANDLE_STOPPED(23, "TaskEngine is stopped from taking new event"), 
			TE_CHAIN_STOPPED(24, "TaskEngine is stopped for chaining new event"),
			
			TASKQUEUEGROUP_EXCEPTION(41 , "Exception While Processing in TES"),
			WMS_QUEUE_SCHEDULER_EXCEPTION(42 , "Exception While Processing in WMS Queue Scheduler"),
			TE_HANDLE_ERR(43 , "Thread killed because of Error while processing"),
			TE_HANDLE_EXP(44 , "Exception occured while processing"),
			TE_PROCESS_EXP(45 , "Exception occured while processing"),
			INVALID_TASK(46 , "Event opr is invaild"),

			/**
			 * Code 47 sits next to code 42, which has similar wording. The two keep separate codes
			 * and map entries.
			 */
			WMS_QUEUE_SCHEDULER_ERROR(47 , "Error While Processing in WMS Queue Scheduler"),
			
            ;
			private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 102.
             */
            private static int moduleCode = 102;
            private static String moduleName = "TES";
            private TES(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Bare int codes with no message, module code or name. None of the three maps reads them.
         * Codes 1 and 2, 21 to 37, and 41 to 45 match the same-named WCP_ENUM constants, but codes
         * 3 to 6 are each one lower than their WCP_ENUM namesakes.
         */
        public static class WCP
        {    	
        	public static final int WCP_NOT_INITIALIZED = 1;
        	
        	public static final int SESSION_MANAGER_NOT_INITIALIZED = 2;
        	
        	/**
        	 * WCP_ENUM.SEEDS_EMPTY is 4. Looking this value, 3, up in ERRORCODEMAP under module
        	 * 103 yields "CONNECTION_POOL_NOT_INITIALIZED", not "SEEDS_EMPTY".
        	 */
        	public static final int SEEDS_EMPTY = 3;

        	public static final int GETTING_SEEDS_MAP = 4;
        	
        	public static final int UPDATE_CONNECTIONS = 5;
        	
        	public static final int CREATE_CONNECTIONS = 6;
        	
			/**
			 * From here through 37, each value equals the WCP_ENUM constant of the same name. A
			 * lookup under module 103 therefore resolves to the matching name.
			 */
			public static final int NO_VALID_SESSION_FOUND_ON_NOTIFY = 21;
			
			public static final int NO_VALID_SESSION_FOUND_ON_META = 22;
			
			public static final int NO_VALID_SESSION_FOUND_ON_CONTROL = 23;
			
			public static final int NO_VALID_SESSION_FOUND_ON_RESPONSE = 24;
			
			public static final int SEND_DATA_WCP_NOT_INITIALIZED = 25;
			
			public static final int SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED = 26;
			
			public static final int SEND_DATA_FAILED = 27;
			
			public static final int SEND_REQUEST_FAILED = 28;
			
			public static final int SEND_BROADCAST_REQUEST_FAILED = 29;
			
			public static final int SESSION_ID_NULL = 30;
			
			public static final int INVALID_PACKET_TYPE_SENT_FROM_CLIENT = 31;
			
			public static final int INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT = 32;
			
			public static final int INVALID_PACKET_TYPE_SENT_FROM_SERVER = 33;
			
			public static final int INVALID_PACKET_TYPE_RECEIVED_IN_SERVER = 34; 
			
			public static final int INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT = 35;
			
			public static final int INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT = 36;
			
			public static final int INVALID_ACK_PACKET_TYPE_RECEIVED_IN_SERVER = 37;
        	
        	/**
        	 * Codes 41 to 45 also match WCP_ENUM one for one.
        	 */
        	public static final int CLOSE_UN_APPROVED_CONNECTION = 41;
			
			public static final int ON_CLOSE_FAILED = 42;
			
			public static final int RECONNECTION_FAILED = 43;
			
			public static final int IP_NOT_PRESENT_IN_SEEDS_MAP = 44;
			
			public static final int QUEUE_NOT_PRESENT_FOR_IP = 45;
			
        }

        /**
         * Module 103, the same value as CID_WCP. Codes fall in the bands 1 to 13, 21 to 53 and 61
         * to 62. Codes 54 to 60 are not declared, so a lookup for them under module 103 returns
         * null.
         */
        public static enum WCP_ENUM {
        	WCP_NOT_INITIALIZED( 1 , "WCP is not initialised" ),
        	SESSION_MANAGER_NOT_INITIALIZED( 2 , "WCP SessionManager is not initialised" ),
        	CONNECTION_POOL_NOT_INITIALIZED( 3 , "WCPConnPool Not Initialized" ),
        	SEEDS_EMPTY( 4 , "Seeds map is empty" ),
        	GETTING_SEEDS_MAP( 5 , "Exception occurs while getting seeds from admin" ),
        	UPDATE_CONNECTIONS( 6 , "Exception occurs while refersh seeds" ),
        	CREATE_CONNECTIONS( 7 , "Exception occurs when creating startup connections" ),
        	CREATE_CONNECTION_FAILED( 8 , "Create connection failed due to Ip not present in the seeds map" ),
        	CREATE_CONNECTION_FAILED_MAX_LIMIT_REACHED( 9 , "Create new connection failed due to max connections limit exceeds" ),
        	EXCEPTION_IN_GET_ACCESS_TOKEN( 10 , "Exception occurs while getting access token" ),
        	EXCEPTION_IN_VERIFY_ACCESS_TOKEN( 11 , "Exception occurs while verifying access token" ),
        	WCP_SECURITY_FAILED( 12 , "WCP Security check failed while creating connection" ),
        	EXCEPTION_IN_VERIFY_ACCESS_TOKEN_FOR_API( 13 , "Exception occurs while verifying access token for API" ),
			NO_VALID_SESSION_FOUND_ON_NOTIFY(21, "No valid session found to send notify packet"),
			NO_VALID_SESSION_FOUND_ON_META(22, "No valid session found to send meta packet"),
			NO_VALID_SESSION_FOUND_ON_CONTROL(23, "No valid session found to send control packet"),
			NO_VALID_SESSION_FOUND_ON_RESPONSE(24, "No valid session found to send response packet"),
			SEND_DATA_WCP_NOT_INITIALIZED(25, "SendData failed due to WCP not initialised"),
			SEND_DATA_SESSION_MANAGER_NOT_INITIALIZED(26, "Session Manager not initialised"),
			SEND_DATA_FAILED(27, "Exception occurs while sending data"),
			SEND_REQUEST_FAILED(28, "Exception occurs while sending request"),
			SEND_BROADCAST_REQUEST_FAILED(29, "Exception occurs while sending broadcast request"),
			SESSION_ID_NULL(30, "Session id is null while sending data"),
			INVALID_PACKET_TYPE_SENT_FROM_CLIENT(31, "Invalid packet type sent from the client"),
			INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT(32, "Receieved invalid packet type in client"),
			INVALID_PACKET_TYPE_SENT_FROM_SERVER(33, "Invalid packet type sent from the server"),
			INVALID_PACKET_TYPE_RECEIVED_IN_SERVER(34, "Invalid packet type received in the server"),
			INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT(35, "Invalid ack packet type received sent from the client"),
			INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT(36, "Invalid ack packet type received in the client"),
			INVALID_ACK_PACKET_TYPE_RECEIVED_IN_SERVER(37, "Invalid ack packet type received in the server"),
			SEND_CB_REQUEST_FAILED(38, "Exceotion occurs while sending CBRequest"),
			SEND_CONTROL_PACKET_FAILED(39, "Exceotion occurs while sending control packet"),
			/**
			 * Code 40 falls between the send failures and the close group that starts at 41. It is
			 * the only constant in this catalog with code 40.
			 */
			SEND_DATA_TO_DC_FAILED_ONDEMAND(40, "SendDataToDc failed. Trying to send via on demand connection pool"),
			CLOSE_UN_APPROVED_CONNECTION(41, "Exception occurs while closing un approved connection"),
			ON_CLOSE_FAILED(42, "Exception occurs while OnClose connection"),
			RECONNECTION_FAILED(43, "Exception occurs while reconnecting"),
			IP_NOT_PRESENT_IN_SEEDS_MAP(44, "Ip is not present in the seeds map - sendData failed"),
			QUEUE_NOT_PRESENT_FOR_IP(45, "BufferedQueue is not available for Ip"),
			//Interceptor
			EXCEPTION_IN_DATA_FILTER( 46 , "Exception occurs in doFilterForData" ),
			EXCEPTION_IN_REQUEST_FILTER( 47 , "Exception occurs in doFilterForRequest" ),
			//Listener
			EXCEPTION_IN_DATA_LISTENER( 48 , "Exception occurs in onMessage - wcp listener" ),
			EXCEPTION_IN_REQUEST_SERVLET( 49 , "Exception occurs in wcpService - wcp servlet" ),
			/**
			 * Codes 50 and 52 carry identical message text. They stay distinct only by code and
			 * constant name.
			 */
			DEFAULT_LISTENER_ON_MESSAGE( 50 , "Calling default WCP Listener - onMessage" ),
			DEFAULT_LISTENER_ON_ERROR( 51 , "Calling default WCP Listener - onError" ),
			DEFAULT_CB_LISTENER_ON_MESSAGE( 52 , "Calling default WCP Listener - onMessage" ),
			DEFAULT_CB_LISTENER_ON_ERROR( 53 , "Calling default WCP CBListener - onError" ), 
			
			/**
			 * Numbering jumps from 53 to 61 here. The map lookups do not depend on codes being
			 * contiguous.
			 */
			SEND_META_PACKET_FAILED(61, "Exception occurs while sending meta packet"),
			SEND_CB_NOTIFY_TO_API_FAILED(62, "Exception occurs while sending notify data to api"),
            ;
			private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 103.
             */
            private static int moduleCode = 103;
            private static String moduleName = "WCP";
            private WCP_ENUM(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 104. Every message is blank, so only ERRORCODEMAP gives readable output for it.
         * The inline labels group codes 1 to 6, 11 to 18, 21 to 23 and 31 to 37.
         */
        public static enum WFS_ENUM {
        	WFS_NOT_INITIALIZED(1, ""),
        	WFS_CONF_NOTINITIALIZE(2, ""),
        	WFS_CASSANDRA_NOTINITIALIZE(3, ""),
        	WFS_DFS_NOTINITIALIZE(4, ""),
        	WFS_INFLUXSTATS_NOTINITIALIZE(5, ""),
        	WFS_CONF_ERROR(6, ""),

        	WFS_CLEANUP_FAILED(11, ""),
        	WFS_BLOCKID_NULL(12, ""),
        	WFS_LOAD_FAILURE(13, ""),
        	WFS_DELETE_FAILURE(14, ""),
        	WFS_DELETE_SCOPEID_NULL(15, ""),
        	WFS_SAVE_EXCEPTION(16, ""),
        	WFS_READ_FAILURE(17, ""),
        	WFS_GETWFD_FAILURE(18, ""),

        	//dfs
        	DFS_READ_FAILED(21, ""),
        	DFS_WRITE_FAILED(22, ""),
        	DFS_DELETE_FAILED(23, ""), 

        	//cassandra
        	WFS_CASSANDRA_GETLIST_FAILED(31, ""),
        	WFS_CASSANDRA_INSERT_FAILED(32, ""),
        	WFS_CASSANDRA_DELETE_FAILED(33, ""),
        	WFS_CASSANDRA_ATTIC_INSERT_FAILED(34, ""),
        	WFS_CASSANDRA_ATTIC_DELETE_FAILED(35, ""),
        	WFS_CASSANDRA_GETFILELIST_FAILED(36, ""),
        	WFS_CASSANDRA_GETATTICLIST_FAILED(37, ""),
            
            ;
			private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 104.
             */
            private static int moduleCode = 104;
            private static String moduleName = "WFS";
            private WFS_ENUM(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 105. Codes are grouped by the inline labels into bands starting at 1, 11, 21, 31
         * and 41. Code 41 is the only generic entry.
         */
        public static enum WMSLOGGER_ENUM {
        	//Wmslogger initialise exceptions
        	WMSLOGGER_NOT_INITIALIZED(1, "WmsLogger Not Initialised"),
        	FAILED_TO_LOAD_CONF(2, "Unable to find wmslogger.conf file"),
        	SESSION_INITIALISATION_FAILED(3, "Error creating a session"),
        	ERROR_VALIDATE_GACKEY(4, "Error validating GAC key"),
        	
        	//Cassandra node exceptions
        	UNAVAILABLE_EXCEPTION(11, "cassandra ip reached down state"),
        	NO_HOST_AVAILABLE_EXCEPTION(12, "No cassandra ips available"),
        	AUTHENTICATION_EXCEPTION(13, "Authentication Error, scheduled retry"),
            
            //present in writelog
            MISSING_PARAM(21,"Logs with null values"),
        	INVALID_QUERY_EXCEPTION(22, "Invalid Query"),
        	WRITE_TIMEOUT_EXCEPTION(23,"Write timeout"),
        	
        	//present in readLog
            READ_TIMEOUT_EXCEPTION(31, "Read Timeout"),
        	QUERY_EXECUTION_EXCEPTION(32, "Error while executing query"),
        	ERROR_WHILE_FETCHING_LOGS(33, "Error while fetching logs"),
            
            //generic exceptions
            UNHANDLED_EXCEPTION(41, "Unhandled Exception"),
        	
            ;
			private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 105.
             */
            private static int moduleCode = 105;
            private static String moduleName = "WMSLOGGER";
            private WMSLOGGER_ENUM(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        
        //Exception for zvp
        
        public static enum ZVPINTERCOMM {
            
            INTC_NO_FILE_DATA(1,"InterComm No File Data"),
            
            INTC_CONNECT_ERROR(2,"InterComm Connect Error"),
            
            INTC_CONN_INTERUPT(3,"InterComm Connect Interupt"),
            
            INTC_SSL_EXCEPTION(4,"InterComm SSL Exception"),
            
            INTC_CONN_WRITE_ERROR(5,"InterComm Connection Write Error"),
            
            INTC_ACK_TIMEOUT(6,"InterComm Ack Timeout"),
            
            INTC_CLEAR_TASK(7,"InterComm Clear Task"),
            
            INTC_CONNPOOLIDLE(8,"InterComm Connect Pool Idle"),
            
            INTC_HPQUEUELIMITREACHED(9,"High Priority Queue Overflow"),
            
            INTC_LPQUEUELIMITREACHED(10,"Low Priority Queue Overflow"),
            
            INTC_CONNECTION_ACTIVE(11,"InterComm Connection Active"),
            
            INTC_CONNECTION_NOT_ACTIVE(12,"InterComm Connection Not Active"),
           
            ;
            private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 1000.
             */
            private static int moduleCode = 1000;
            private static String moduleName = "ZVPINTERCOMM";
            private ZVPINTERCOMM(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 1001. The codes are 1 to 7, 100 to 102 and 300. The name
         * AMS_JOIN_UNNOTIFIED_ERROR also appears in ZVPSTREAMING and ZVPARCHIVING with code 2,
         * while here it is 6. The module code keeps the three apart in the maps.
         */
        public static enum ZVPCONFERENCE {
          
          
            MEDIA_INITIATE_ERROR(1,"MEDIA Initiate Exception"),
            
            MEDIA_REDIS_ERROR(2,"MEDIA REDIS Exception"),
            
            MEDIA_GETAMS_ERROR(3,"MEDIA GETAMS IP Exception"),
            
            MEDIA_JOIN_ERROR(4,"MEDIA Join Message Not Sent TO AMS"),
            
            MEDIA_INITIATE_AMS_ERROR(5,"MEDIA Initiate To AMS External Failed"),
            
            AMS_JOIN_UNNOTIFIED_ERROR(6,"AMS Ext join unnotified error"),
            
            MEDIA_IPLOCATION_ERROR(7,"MEDIA IP Location URL Failed"),
            
            MEDIA_RTPDECRYPT_ERROR(100,"RTP Packets Decryption Error"),
            
            MEDIA_SESSION_EXPIRED(101,"Media Active Session Expired"),
            
            MEDIA_RTPPACKETS_STOPPED(102,"Receiving RTCP but RTP Packets have stopped or track ended"),
            
            MEDIA_END_ERROR(300,"Media End or leave callback sent due to timeout"),
            
            
            ;
            private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 1001.
             */
            private static int moduleCode = 1001;
            private static String moduleName = "ZVPCONFERENCE";
            private ZVPCONFERENCE(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 1002. It declares the same constant names and codes as ZVPARCHIVING. Only the
         * module code and the message wording differ, so, for example, code 61 means a streaming
         * failure only under key 1002.
         */
        public static enum ZVPSTREAMING {
          
          
            MEDIA_INITIATE_STREAMING_ERROR(1,"MEDIA Streaming initiate error"),
            
            AMS_JOIN_UNNOTIFIED_ERROR(2,"AMS Streaming join unnotified error"),
            
            AMS_INTERCOMM_DATAFAILURE(61,"AMS Streaming intercomm data failure"),
            
            AMS_INTERCOMM_METADATAFAILURE(62,"AMS Streaming intercomm metadata failure"),
            
            ;
            private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 1002.
             */
            private static int moduleCode = 1002;
            private static String moduleName = "ZVPSTREAMING";
            private ZVPSTREAMING(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Module 1003. Its codes mirror ZVPSTREAMING exactly, and the messages say Archiving
         * instead of Streaming.
         */
        public static enum ZVPARCHIVING {
          
          
            MEDIA_INITIATE_ARCHIVING_ERROR(1,"MEDIA Archiving initiate error"),
            
            AMS_JOIN_UNNOTIFIED_ERROR(2,"AMS Archiving join unnotified error"),
            
            AMS_INTERCOMM_DATAFAILURE(61,"AMS Archiving intercomm data failure"),
            
            AMS_INTERCOMM_METADATAFAILURE(62,"AMS Archiving intercomm metadata failure"),
            
            ;
            private int errorCode;
            private String errorMessage;
            /**
             * Private and assigned only here, so this catalog is always keyed by 1003.
             */
            private static int moduleCode = 1003;
            private static String moduleName = "ZVPARCHIVING";
            private ZVPARCHIVING(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }
            public int getErrorCode() {
                return errorCode;
            }
            public String getErrorMessage() {
                return errorMessage;
            }
            public static String getModuleName()
            {
            	return moduleName;
            }
            public static int getModuleCode()
            {
            	return moduleCode;
            }
        }
        
        /**
         * Equals WCP_ENUM's module code. As a static final int with a constant initializer, it is
         * a compile-time constant, so javac copies its value into the code that uses it.
         */
        public static final int CID_WCP = 103;
        /**
         * Maps each of the ten module codes to its module name; for example, 1001 maps to
         * "ZVPCONFERENCE". Assigned exactly once, in the static block below.
         */
        public static final Map<Integer,String> MODULEMAP;
        /**
         * Two-level lookup: the module code, then the error code, gives the constant's name. For
         * example, get(100).get(43) traces to HTTP_DB_DOES_NOT_EXISTS_ERR_404 and returns
         * "HTTP_DB_DOES_NOT_EXISTS_ERR_404".
         */
        public static final Map<Integer,HashMap<Integer,String>> ERRORCODEMAP;
        /**
         * Same shape as ERRORCODEMAP, but the leaves are message text. For example,
         * get(100).get(43) returns "DB not found", and get(101).get(1) returns blank text.
         */
        public static final Map<Integer,HashMap<Integer,String>> ERRORMESSAGEMAP;
        /**
         * Runs once when ComponentConstants initializes, and the three final maps are assigned
         * here exactly once. Each getModuleCode or values() call forces the nested enum to
         * initialize first, so its constants and static fields are set before they are read.
         */
        static
        {
        	// Keys must be distinct across catalogs. If two enums reported the same module code,
        	// the later put would replace the earlier name. The ten codes used here are all
        	// different.
        	HashMap<Integer,String> moduleMap = new HashMap<Integer,String>();
        	
        	moduleMap.put(StatsDB.getModuleCode(), StatsDB.getModuleName());
        	moduleMap.put(BufferedQueue.getModuleCode(), BufferedQueue.getModuleName());
        	moduleMap.put(TES.getModuleCode(), TES.getModuleName());
        	moduleMap.put(WCP_ENUM.getModuleCode(), WCP_ENUM.getModuleName());
        	moduleMap.put(WFS_ENUM.getModuleCode(), WFS_ENUM.getModuleName());
        	moduleMap.put(WMSLOGGER_ENUM.getModuleCode(), WMSLOGGER_ENUM.getModuleName());
        	moduleMap.put(ZVPINTERCOMM.getModuleCode(), ZVPINTERCOMM.getModuleName());
        	moduleMap.put(ZVPCONFERENCE.getModuleCode(), ZVPCONFERENCE.getModuleName());
        	moduleMap.put(ZVPSTREAMING.getModuleCode(), ZVPSTREAMING.getModuleName());
        	moduleMap.put(ZVPARCHIVING.getModuleCode(), ZVPARCHIVING.getModuleName());
        	// Wrapping makes put or remove on MODULEMAP throw UnsupportedOperationException. The
        	// local HashMap stays reachable only inside this block.
        	MODULEMAP = Collections.unmodifiableMap(moduleMap);
        	
        	// The outer map is keyed by module code. Each value is a HashMap of that catalog's
        	// error codes to constant names.
        	HashMap<Integer,HashMap<Integer,String>> errorCodeMap = new HashMap<Integer,HashMap<Integer,String>>();
        	
        	HashMap<Integer,String> statsDBMap = new HashMap<Integer,String>();
        	// values() returns constants in declaration order. toString is not overridden, so it
        	// yields the constant name. A repeated code would leave the later constant in the map.
        	Arrays.stream(StatsDB.values()).forEach(statsDB -> statsDBMap.put(statsDB.getErrorCode(), statsDB.toString()));
        	// The module code from the enum ties this table to the MODULEMAP entry with the same
        	// key.
        	errorCodeMap.put(StatsDB.getModuleCode(), statsDBMap);
        	
        	HashMap<Integer,String> bqMap = new HashMap<Integer,String>();
        	Arrays.stream(BufferedQueue.values()).forEach(bq -> bqMap.put(bq.getErrorCode(), bq.toString()));
        	errorCodeMap.put(BufferedQueue.getModuleCode(), bqMap);
        	
        	HashMap<Integer,String> tesMap = new HashMap<Integer,String>();
        	Arrays.stream(TES.values()).forEach(tes -> tesMap.put(tes.getErrorCode(), tes.toString()));
        	errorCodeMap.put(TES.getModuleCode(), tesMap);
        	
        	HashMap<Integer,String> wcpMap = new HashMap<Integer,String>();
        	// This table is the one that translates a WCP class int into a name under key 103.
        	// That translation is where the one-off values at codes 3 to 6 show up.
        	Arrays.stream(WCP_ENUM.values()).forEach(wcp -> wcpMap.put(wcp.getErrorCode(), wcp.toString()));
        	errorCodeMap.put(WCP_ENUM.getModuleCode(), wcpMap);
        	
        	HashMap<Integer,String> wfsMap = new HashMap<Integer,String>();
        	Arrays.stream(WFS_ENUM.values()).forEach(wfs -> wfsMap.put(wfs.getErrorCode(), wfs.toString()));
        	errorCodeMap.put(WFS_ENUM.getModuleCode(), wfsMap);

        	HashMap<Integer,String> wmsloggerMap = new HashMap<Integer,String>();
        	Arrays.stream(WMSLOGGER_ENUM.values()).forEach(wmslogger -> wmsloggerMap.put(wmslogger.getErrorCode(), wmslogger.toString()));
        	errorCodeMap.put(WMSLOGGER_ENUM.getModuleCode(), wmsloggerMap);

        	HashMap<Integer,String> zvpintercommMap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPINTERCOMM.values()).forEach(zvpintercomm -> zvpintercommMap.put(zvpintercomm.getErrorCode(), zvpintercomm.toString()));
        	errorCodeMap.put(ZVPINTERCOMM.getModuleCode(), zvpintercommMap);
        	
        	HashMap<Integer,String> zvpconferenceMap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPCONFERENCE.values()).forEach(zvpconference -> zvpconferenceMap.put(zvpconference.getErrorCode(), zvpconference.toString()));
        	errorCodeMap.put(ZVPCONFERENCE.getModuleCode(), zvpconferenceMap);
        	
        	HashMap<Integer,String> zvpstreamingMap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPSTREAMING.values()).forEach(zvpstreaming -> zvpstreamingMap.put(zvpstreaming.getErrorCode(), zvpstreaming.toString()));
        	errorCodeMap.put(ZVPSTREAMING.getModuleCode(), zvpstreamingMap);
        	
        	HashMap<Integer,String> zvparchivingMap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPARCHIVING.values()).forEach(zvparchiving -> zvparchivingMap.put(zvparchiving.getErrorCode(), zvparchiving.toString()));
        	errorCodeMap.put(ZVPARCHIVING.getModuleCode(), zvparchivingMap);
        	
        	// unmodifiableMap wraps only the outer map. Its values are the HashMaps built above,
        	// handed out as they are.
        	ERRORCODEMAP = Collections.unmodifiableMap(errorCodeMap);
        	
        	// Built the same way as the error-code map, but it stores getErrorMessage instead of
        	// the name. For any module, the two inner tables therefore hold the same key set.
        	HashMap<Integer,HashMap<Integer,String>> errorMessageMap = new HashMap<Integer,HashMap<Integer,String>>();
        	
        	HashMap<Integer,String> statsdbMap = new HashMap<Integer,String>();
        	// Blank messages are stored as they are, so a present key with blank text means the
        	// code exists but has no description.
        	Arrays.stream(StatsDB.values()).forEach(statsDB -> statsdbMap.put(statsDB.getErrorCode(), statsDB.getErrorMessage()));
        	errorMessageMap.put(StatsDB.getModuleCode(), statsdbMap);
        	
        	HashMap<Integer,String> bqmap = new HashMap<Integer,String>();
        	// Every BufferedQueue entry has blank text here.
        	Arrays.stream(BufferedQueue.values()).forEach(bq -> bqmap.put(bq.getErrorCode(), bq.getErrorMessage()));
        	errorMessageMap.put(BufferedQueue.getModuleCode(), bqmap);
        	
        	HashMap<Integer,String> tesmap = new HashMap<Integer,String>();
        	Arrays.stream(TES.values()).forEach(tes -> tesmap.put(tes.getErrorCode(), tes.getErrorMessage()));
        	errorMessageMap.put(TES.getModuleCode(), tesmap);
        	
        	HashMap<Integer,String> wcpmap = new HashMap<Integer,String>();
        	Arrays.stream(WCP_ENUM.values()).forEach(wcp -> wcpmap.put(wcp.getErrorCode(), wcp.getErrorMessage()));
        	errorMessageMap.put(WCP_ENUM.getModuleCode(), wcpmap);
        	
        	HashMap<Integer,String> wfsmap = new HashMap<Integer,String>();
        	// Like the BufferedQueue table above, every WFS entry here has blank text.
        	Arrays.stream(WFS_ENUM.values()).forEach(wfs -> wfsmap.put(wfs.getErrorCode(), wfs.getErrorMessage()));
        	errorMessageMap.put(WFS_ENUM.getModuleCode(), wfsmap);

        	HashMap<Integer,String> wmsloggermap = new HashMap<Integer,String>();
        	Arrays.stream(WMSLOGGER_ENUM.values()).forEach(wmslogger -> wmsloggermap.put(wmslogger.getErrorCode(), wmslogger.getErrorMessage()));
        	errorMessageMap.put(WMSLOGGER_ENUM.getModuleCode(), wmsloggermap);
        	
        	HashMap<Integer,String> zvpintercommmap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPINTERCOMM.values()).forEach(zvpintercomm -> zvpintercommmap.put(zvpintercomm.getErrorCode(), zvpintercomm.getErrorMessage()));
        	errorMessageMap.put(ZVPINTERCOMM.getModuleCode(), zvpintercommmap);
        	
        	HashMap<Integer,String> zvpconferencemap = new HashMap<Integer,String>();
        	// The ZVPCONFERENCE table keeps the wide code spacing, so get(1001).get(300) finds the
        	// media end message.
        	Arrays.stream(ZVPCONFERENCE.values()).forEach(zvpconference -> zvpconferencemap.put(zvpconference.getErrorCode(),zvpconference.getErrorMessage()));
        	errorMessageMap.put(ZVPCONFERENCE.getModuleCode(), zvpconferencemap);
        	
        	HashMap<Integer,String> zvpstreamingmap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPSTREAMING.values()).forEach(zvpstreaming -> zvpstreamingmap.put(zvpstreaming.getErrorCode(), zvpstreaming.getErrorMessage()));
        	errorMessageMap.put(ZVPSTREAMING.getModuleCode(), zvpstreamingmap);
        	
        	HashMap<Integer,String> zvparchivingmap = new HashMap<Integer,String>();
        	Arrays.stream(ZVPARCHIVING.values()).forEach(zvparchiving -> zvparchivingmap.put(zvparchiving.getErrorCode(), zvparchiving.getErrorMessage()));
        	errorMessageMap.put(ZVPARCHIVING.getModuleCode(), zvparchivingmap);
        	
        	// As with ERRORCODEMAP, only the outer level is wrapped.
        	ERRORMESSAGEMAP = Collections.unmodifiableMap(errorMessageMap);
        }
        
        /**
         * Returns the same instance on every call. get on a module code that was never registered
         * returns null.
         */
        public static Map<Integer,String> getModuleCodeMap(){
        	return MODULEMAP;
        }
        
        /**
         * Callers need two lookups: an unknown module code gives null at the first level, and an
         * unknown error code gives null at the second.
         */
        public static Map<Integer,HashMap<Integer,String>> getErrorCodeMap(){
        	return ERRORCODEMAP;
        }
        
        /**
         * Returns the message table built in the static block. Its keys match getErrorCodeMap
         * level for level.
         */
        public static Map<Integer,HashMap<Integer,String>> getErrorMessageMap(){
        	return ERRORMESSAGEMAP;
        }
}
