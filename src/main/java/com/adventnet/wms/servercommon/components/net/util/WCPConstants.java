/*
 * Holds the integer codes of the WCP wire protocol and the names used to print them in logs.
 * PacketType codes go in the packet-type field of a WCPPacket and CONTROL codes in the data type
 * of a control packet. Each group maps a code back to a name and falls back to a generated label
 * for codes it has no case for. INFO fixes the order of the pool info keys.
 */
package com.adventnet.wms.servercommon.components.net.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Packet types, control types, client types and the key order of WCPConnPoolConfig.getInfo().
 */
public class WCPConstants
{
	public static final class PacketType
	{
		public static final int DATA = 1;
		/** acknowledgement of a data or control packet */
		public static final int ACK = 2;
		public static final int META = 3;
		public static final int CB_NOTIFY = 4;
		public static final int CONTROL = 5;
		/** handshake, the first packet of a connection */
		public static final int CONNECT = 6;
		public static final int REQUEST = 7;
		public static final int RESPONSE = 8;
		public static final int IDB_CB_NOTIFY = 13;
		public static final int CB_REQUEST = 14;
		public static final int CB_RESPONSE = 15;

		public static String getPacketTypeString(int packetType)
		{
			// Numbers without a case, such as 9, come back as "unknown-9", so an unexpected type
			// still shows its value in WCPPacket.toString.
			switch (packetType)
			{
				case DATA: return "data";
				case ACK: return "ack";
				case META: return "meta";
				case CB_NOTIFY: return "cbnotify";
				case CONTROL: return "control";
				case CONNECT: return "connect";
				case REQUEST: return "request";
				case RESPONSE: return "response";
				case IDB_CB_NOTIFY: return "idbcbnotify";
				case CB_REQUEST: return "cbrequest";
				case CB_RESPONSE: return "cbresponse";
				default: return "unknown-" + packetType;
			}
		}
	}

	/**
	 * Types carried as the data type of a control packet.
	 */
	public static final class CONTROL
	{
		public static final int PAUSE = 1;
		public static final int RESUME = 2;
		public static final int RECONNECT = 5;

		public static String getName(int controlType)
		{
			// Codes 3 and 4 have no constant here and print as "CONTROL-3" and "CONTROL-4".
			switch (controlType)
			{
				case PAUSE: return "PAUSE";
				case RESUME: return "RESUME";
				case RECONNECT: return "RECONNECT";
				default: return "CONTROL-" + controlType;
			}
		}
	}

	public enum ClientType
	{
		SERVER, API
	}

	/**
	 * The list is unmodifiable, so callers that iterate it to order their output cannot change it.
	 */
	public static final class INFO
	{
		/** keys of WCPConnPoolConfig.getInfo() in the order they are put */
		public static final List<String> WCPINFO_ORDER = Collections.unmodifiableList(Arrays.asList("PoolName", "ServerType",
				"RemoteServerType", "RemoteCluster", "Context", "SeedsMap", "Port", "LB_Tech", "isAREnabled", "isCVDependent",
				"isSSLBased", "isSelfConnEnabled", "CallBackHandler Core-Max PoolSize", "ResponseHandler Core-Max PoolSize",
				"IDBCallBackHandler Core-Max PoolSize", "BufferedQueue Size", "Min ConnectionPerIp", "Max ConnectionPerIp",
				"Max DataPerConnection"));
	}
}
