/*
 * Opens and runs the client end of one pooled WCP connection. connect binds a socket to the local
 * server ip and may wrap it in TLS. It then writes a connect packet with the pool's headers and an
 * optional access token, and waits for the server to answer with its sid. After that, a daemon
 * reader thread runs run, which passes each incoming packet to handle until the stream ends or
 * fails, then closes the socket and removes the connection from its pool. Writers, the reader and
 * close share the closed flag, so writes fail fast once the connection is going down.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.WCPServerConnPool;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client side of one WCP connection of a WCPServerConnPool: opens the socket (bound to this
 * server's own ip, so the remote server sees it under that ip), sends the connect packet, waits
 * for the server's sid and then reads every packet the server sends on its own thread.
 */
public class WCPClientConnection extends WCPConnection implements Runnable
{
	private static Logger logger = Logger.getLogger(WCPClientConnection.class.getName());

	/**
	 * How long connecting and waiting for the server's answer to the connect packet may take.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private String serverSid;
	private final AtomicInteger pendingRequests = new AtomicInteger(0);
	/**
	 * Set by close and by a failed connect; writeData refuses to write once it is true, and run
	 * uses it to tell an expected close from a failure.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	public WCPClientConnection(WCPServerConnPool connPool, String ip)
	{
		// Each client connection gets a random UUID as its own sid and port 0, and takes its
		// server types and cluster name from the pool.
		super(connPool.getServerType(), connPool.getRemoteServerType(), connPool.getClusterName(), ip, 0, UUID.randomUUID().toString(), connPool);
	}

	/**
	 * Connects and hands over the connect packet. Returns once the server has answered with its
	 * sid; throws when the socket can't be opened or the server closes it without an answer (for
	 * example on a bad access token).
	 */
	public void connect(int port, boolean ssl) throws Exception
	{
		Socket plain = new Socket();
		try
		{
			// Binding to the configured server ip with ephemeral port 0 makes the remote side see
			// the connection as coming from that address.
			plain.bind(new InetSocketAddress(WCPConfManager.getServerIp(), 0));
			plain.connect(new InetSocketAddress(remoteIp, port), CONNECT_TIMEOUT);
			// For TLS the layer goes over the already connected plain socket; the autoClose
			// argument true means closing the TLS socket also closes the plain one.
			socket = ssl ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, remoteIp, port, true) : plain;
			socket.setTcpNoDelay(true);
			// This read timeout limits only the wait for the connect answer; it is reset to 0
			// below so the reader thread can block on an idle connection without end.
			socket.setSoTimeout(CONNECT_TIMEOUT);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("uri", connPool.getConfig().getURI());
			headers.put("source", DC.getCluster());
			headers.put("servertype", serverType);
			headers.put("poolname", connPool.getPoolName());
			headers.put("context", connPool.getContext());
			// A token failure is recorded and logged but does not stop the connect: the packet is
			// then sent without a token header and the server decides.
			String token = null;
			try
			{
				token = connPool.getConfig().getAccessTokenProvider().getAccessToken(serverType);
			}
			catch (Exception e)
			{
				StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.EXCEPTION_IN_GET_ACCESS_TOKEN.getErrorCode(), 1);
				logger.log(Level.SEVERE, "WCPERR--> unable to get access token. poolName=" + connPool.getPoolName(), e);
			}
			if (token != null)
			{
				headers.put("token", token);
			}
			// The connect packet goes out through writeData, so it is serialized against other
			// writers and counted in packetId.
			writeData(WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CONNECT, 0, headers, -1, ""));

			WCPPacket answer = WCPPacketizer.readPacket(in);
			// Only a CONNECT packet carrying a sid header counts as acceptance; end of stream
			// (null) or any other packet fails the connect.
			if (answer == null || answer.getPacketType() != WCPConstants.PacketType.CONNECT || answer.getHeader("sid") == null)
			{
				throw new IOException("connection refused by server. ip=" + remoteIp + ":" + port + " answer=" + answer);
			}
			serverSid = answer.getHeader("sid");
			socket.setSoTimeout(0);
		}
		catch (Exception e)
		{
			// On any failure the connection is marked closed before the socket is closed, so later
			// writes throw; the exception is rethrown and no reader thread is started.
			closed.set(true);
			plain.close();
			throw e;
		}
		// The server's sid is recorded against this connection's sid only after the handshake
		// succeeded, before the stats and the reader thread start.
		WCPSessionManager.setServerSessionId(sid, serverSid);
		onConnect();
		Thread reader = new Thread(this, "WCP-Client-" + connPool.getPoolName() + "-" + remoteIp + "-" + sid);
		// Daemon, so a reader blocked on an idle socket does not keep the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void run()
	{
		try
		{
			WCPPacket packet;
			// A null from readPacket ends the loop as a clean close by the remote side.
			while ((packet = WCPPacketizer.readPacket(in)) != null)
			{
				handle(packet);
			}
			setCloseReason("remote_closed");
		}
		catch (Exception e)
		{
			// When close ran first, as on a RECONNECT control, the read fails on the closed
			// socket; that case keeps the existing close reason and is not logged.
			if (!closed.get())
			{
				setCloseReason(String.valueOf(e.getMessage()));
				logger.log(Level.FINE, "WCPERR--> connection closed. ip=" + remoteIp + " sid=" + sid, e);
			}
		}
		finally
		{
			// Runs on every exit from the read loop, so each reader thread closes the socket and
			// calls onClose, which records stats and removes this connection from the pool, once.
			try
			{
				close();
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, "WCPERR--> error while closing connection. sid=" + sid, e);
			}
			onClose();
		}
	}

	private void handle(WCPPacket packet)
	{
		try
		{
			// Exceptions from a single packet are caught below, so one bad packet is logged and
			// the read loop goes on.
			switch (packet.getPacketType())
			{
				case WCPConstants.PacketType.RESPONSE:
				case WCPConstants.PacketType.CB_NOTIFY:
				case WCPConstants.PacketType.IDB_CB_NOTIFY:
					// Responses and both kinds of callback notify go to the pool, tagged with the
					// server ip they came from.
					connPool.handleCallBackPacket(remoteIp, packet);
					break;
				case WCPConstants.PacketType.CONTROL:
					int controlType = packet.getDataType();
					logger.info("HB--> control packet received. poolName=" + connPool.getPoolName() + " ip=" + remoteIp + " sid=" + sid + " controlType=" + WCPConstants.CONTROL.getName(controlType));
					// a pause is acknowledged once the pool holds the data
					if (controlType != WCPConstants.CONTROL.RECONNECT)
					{
						connPool.handleControl(remoteIp, controlType);
					}
					// The ACK echoes the control packet's id and headers; on the server side an
					// ACK packet makes WCPARModule drop the pending control ack for this session.
					if (controlType == WCPConstants.CONTROL.PAUSE || controlType == WCPConstants.CONTROL.RECONNECT)
					{
						writeData(WCPPacketizer.getPacketFromData(packet.getPacketId(), WCPConstants.PacketType.ACK, 0, packet.getHeaderAsTable(), controlType, "ack"));
					}
					if (controlType == WCPConstants.CONTROL.RECONNECT)
					{
						// RECONNECT ends this connection: close makes the blocked read in run
						// fail, and run's finally then calls onClose.
						setCloseReason("reconnect");
						close();
					}
					break;
				case WCPConstants.PacketType.META:
					// Meta payloads are decoded as UTF-8 and handed over with the pool's context
					// and the server ip.
					WCPSessionManager.processMetaPackets(connPool.getContext(), remoteIp, packet.getDataType(), new String(packet.getPayLoadData(), "UTF-8"));
					break;
				default:
					StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.INVALID_PACKET_TYPE_RECEIVED_IN_CLIENT.getErrorCode(), 1);
					logger.info("WCPERR--> unexpected packet. type=" + packet.getPacketType() + " poolName=" + connPool.getPoolName() + " sid=" + sid);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "WCPERR--> error while handling packet. type=" + packet.getPacketType() + " poolName=" + connPool.getPoolName() + " sid=" + sid, e);
		}
	}

	@Override
	public boolean writeData(WCPPacket packet) throws Exception
	{
		return writeData(packet.getCompletePacketData());
	}

	@Override
	public boolean writeData(byte[] data) throws Exception
	{
		if (closed.get())
		{
			throw new IOException("connection closed. ip=" + remoteIp + " sid=" + sid);
		}
		// Locking on this keeps the bytes of concurrent writes from interleaving and flushes each
		// packet whole.
		synchronized (this)
		{
			out.write(data);
			out.flush();
		}
		// Counted only after a successful flush; a failed write throws before the increment.
		packetId.incrementAndGet();
		return true;
	}

	@Override
	public void onConnect()
	{
		addConnStats("conn_onconnect", connPool.getPoolName());
	}

	@Override
	public void onClose()
	{
		addConnStats("conn_onclose", closeReason);
		connPool.removeConnection(this);
	}

	@Override
	public void close() throws Exception
	{
		// The flag is set before the socket closes, so concurrent writeData calls and run's error
		// handling see the shutdown first.
		closed.set(true);
		if (socket != null)
		{
			socket.close();
		}
	}

	public boolean isClosed()
	{
		return closed.get();
	}

	/**
	 * Requests written on this connection whose response has not come yet.
	 */
	public AtomicInteger getPendingRequests()
	{
		return pendingRequests;
	}
}
