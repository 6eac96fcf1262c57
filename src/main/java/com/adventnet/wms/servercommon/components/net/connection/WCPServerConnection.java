/*
 * Runs the server end of one accepted WCP connection on its own thread. run reads the first packet
 * as the connect request, verifies its access token and registers the stream with
 * WCPSessionManager. It then answers with this connection's sid and reads packets until the stream
 * ends. Each packet goes through handle, which sets a per-thread WCPSessionInfo for the sender and
 * routes the packet by its type. On exit the socket is closed; if registration succeeded, the
 * stream is also unregistered and the close recorded.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPARModule;
import com.adventnet.wms.servercommon.components.net.WCPSessionInfo;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.WCPThreadLocal;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server side of one WCP connection: checks the connect packet, registers the session with
 * WCPSessionManager, and hands every later packet to it from its own reader thread.
 */
public class WCPServerConnection extends WCPConnection implements Runnable
{
	private static Logger logger = Logger.getLogger(WCPServerConnection.class.getName());

	/**
	 * Seeded with the current time in millis at class load; each connection takes the next value
	 * as its sid, so sids are distinct within this JVM.
	 */
	private static AtomicLong sidCounter = new AtomicLong(System.currentTimeMillis());

	private Socket socket;
	private DataOutputStream out;

	private String uri;
	private String source;
	private String poolName;
	private String context;
	private String reqSource;

	public WCPServerConnection(Socket socket)
	{
		super(null, socket.getInetAddress().getHostAddress(), 0, Long.toString(sidCounter.incrementAndGet()), null);
		this.socket = socket;
	}

	@Override
	public void run()
	{
		// Decides cleanup: unRegisterStream and onClose run only when registerStream returned
		// true.
		boolean registered = false;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The stream must open with the handshake packet; anything else, or end of stream,
			// ends run with the socket closed and nothing registered.
			WCPPacket connect = WCPPacketizer.readPacket(in);
			if (connect == null || connect.getPacketType() != 6)
			{
				logger.info("WCPERR--> first packet is not a connect packet. ip=" + remoteIp);
				return;
			}
			uri = connect.getHeader("uri");
			source = connect.getHeader("source");
			remoteServerType = connect.getHeader("servertype");
			remoteClusterName = source;
			poolName = connect.getHeader("poolname");
			context = connect.getHeader("context");
			// A missing or wrong token ends the connection before registration; the client then
			// sees the stream close without a sid answer, and its connect fails.
			if (!new ServerAccessTokenProviderImpl().verifyAccessToken(remoteServerType, connect.getHeader("token")))
			{
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_SECURITY_FAILED.getErrorCode(), 1);
				logger.info("WCPERR--> invalid access token. ip=" + remoteIp + " source=" + source + " servertype=" + remoteServerType);
				setCloseReason("security_failed");
				return;
			}
			// Key of the stream: uri api, source c1 and pool p1 give api|c1|<remote ip>|p1, and
			// the same key is used to unregister.
			reqSource = uri + "|" + source + "|" + remoteIp + "|" + poolName;
			registered = WCPSessionManager.registerStream(reqSource, uri, source, remoteIp, poolName, context, sid, this);
			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("sid", sid);
			// The client stores the sid header of this answer as its server sid; it is written
			// after registration, so the session exists before the client starts sending.
			writeData(WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CONNECT, 0, headers, -1, ""));
			onConnect();

			WCPPacket packet;
			while ((packet = WCPPacketizer.readPacket(in)) != null)
			{
				handle(packet);
			}
			setCloseReason("remote_closed");
		}
		catch (Exception e)
		{
			// The exception message becomes the close reason that onClose records.
			setCloseReason(e.getMessage());
			logger.log(Level.FINE, "WCPERR--> connection closed. ip=" + remoteIp + " sid=" + sid, e);
		}
		finally
		{
			try
			{
				// The socket is closed before the stream is unregistered.
				close();
				if (registered)
				{
					WCPSessionManager.unRegisterStream(reqSource, uri, source, remoteIp, poolName, context, sid);
					onClose();
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "WCPERR--> error while closing connection. sid=" + sid, e);
			}
		}
	}

	private void handle(WCPPacket packet)
	{
		// Built fresh for every packet and cleared in finally, so code called while handling sees
		// this packet's sender and nothing carries over to the next packet.
		WCPSessionInfo info = new WCPSessionInfo();
		if ("api".equals(uri))
		{
			info.setAPISessionInfo(WCPConstants.ClientType.API, remoteServerType, source, poolName, context, remoteIp);
		}
		else
		{
			info.setServerSessionInfo(WCPConstants.ClientType.SERVER, remoteServerType, source, poolName, context, remoteIp);
		}
		WCPThreadLocal.setSessionInfo(info);
		try
		{
			Hashtable<String, String> headers = packet.getHeaderAsTable();
			switch (packet.getPacketType())
			{
				case WCPConstants.PacketType.DATA:
					// Packets with a frwdinfo header are forwarding hops; in both branches the
					// sender is named as remote ip, a colon and this sid.
					if (headers.containsKey("frwdinfo"))
					{
						WCPSessionManager.handleForward(context, remoteIp + ":" + sid, packet.getDataType(), headers, packet.getPayLoadData());
					}
					else
					{
						WCPSessionManager.processDataPackets(context, remoteIp + ":" + sid, packet.getDataType(), packet.getPayLoadData(), headers);
					}
					break;
				case WCPConstants.PacketType.REQUEST:
					WCPSessionManager.handleWCPRequest(uri, reqSource, remoteServerType, remoteIp, headers, sid, packet.getPayLoadData());
					break;
				case WCPConstants.PacketType.CB_RESPONSE:
					WCPSessionManager.receiveCBResponse(packet.getHeader("reqid"), packet);
					break;
				case WCPConstants.PacketType.ACK:
					// An ACK answers a PAUSE or RECONNECT control sent to this session, as
					// WCPClientConnection.handle sends it.
					WCPARModule.removeControlAck(sid);
					break;
				default:
					logger.info("WCPERR--> unexpected packet. type=" + packet.getPacketType() + " sid=" + sid);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "WCPERR--> error while handling packet. type=" + packet.getPacketType() + " sid=" + sid, e);
		}
		finally
		{
			WCPThreadLocal.clear();
		}
	}

	@Override
	public boolean writeData(WCPPacket packet) throws Exception
	{
		return writeData(packet.getCompletePacketData());
	}

	/**
	 * Synchronized so concurrent writers don't interleave packet bytes; out is set only inside
	 * run, so writes need the reader thread to have started.
	 */
	@Override
	public synchronized boolean writeData(byte[] data) throws Exception
	{
		out.write(data);
		out.flush();
		return true;
	}

	@Override
	public void onConnect()
	{
		addConnStats("conn_onconnect", reqSource);
	}

	@Override
	public void onClose()
	{
		addConnStats("conn_onclose", closeReason);
	}

	@Override
	public void close() throws Exception
	{
		// Closing the socket makes the blocking read in run fail, which ends the loop and runs its
		// cleanup.
		socket.close();
	}
}
