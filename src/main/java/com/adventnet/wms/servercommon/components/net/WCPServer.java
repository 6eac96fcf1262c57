/*
 * Accepts WCP connections on the configured server ip: one plain listener always, and an SSL
 * listener when an SSL port is set. Each listener runs its own daemon accept thread, and each
 * accepted socket gets its own daemon reader thread running a WCPServerConnection. start and stop
 * share the listeners list and are synchronized with each other; stop closes every listener, which
 * ends their accept loops.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.servercommon.components.net.connection.WCPServerConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The WCP listener: accepts connections on serverip:port (and on sslport with SSL, using the
 * JVM's javax.net.ssl key store) and runs one WCPServerConnection reader thread for each.
 */
public class WCPServer
{
	private static Logger logger = Logger.getLogger(WCPServer.class.getName());

	/**
	 * Every socket opened by start, kept so that stop can close them. Guarded by the class lock
	 * through the synchronized start and stop.
	 */
	private static List<ServerSocket> listeners = new ArrayList<ServerSocket>();

	public static synchronized void start() throws Exception
	{
		InetAddress address = InetAddress.getByName(WCPConfManager.getServerIp());
		listen(new ServerSocket(WCPConfManager.getWCPPort(), 50, address));
		// The SSL listener is opened only for a positive port, so 0 or a negative value turns it
		// off. Both listeners bind the same address with a backlog of 50.
		if (WCPConfManager.getWCPSSLPort() > 0)
		{
			listen(SSLServerSocketFactory.getDefault().createServerSocket(WCPConfManager.getWCPSSLPort(), 50, address));
		}
	}

	private static void listen(final ServerSocket serverSocket)
	{
		listeners.add(serverSocket);
		Thread acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				// Closing the socket in stop makes accept throw and ends this loop, so the loop
				// has no other exit.
				while (!serverSocket.isClosed())
				{
					try
					{
						Socket socket = serverSocket.accept();
						// Turns off Nagle's algorithm, so small WCP packets are sent without
						// waiting to be batched.
						socket.setTcpNoDelay(true);
						Thread reader = new Thread(new WCPServerConnection(socket), "WCP-Reader-" + socket.getRemoteSocketAddress());
						reader.setDaemon(true);
						reader.start();
					}
					catch (Exception e)
					{
						// An exception after close is the normal end of the loop and is not
						// logged; any other exception is logged, and the loop goes on accepting.
						if (!serverSocket.isClosed())
						{
							logger.log(Level.SEVERE, "WCPERR--> error while accepting connection", e);
						}
					}
				}
			}
		}, "WCP-Listener-" + serverSocket.getLocalSocketAddress());
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("[WCPServer][listening][" + serverSocket.getLocalSocketAddress() + "]");
	}

	public static synchronized void stop()
	{
		for (ServerSocket serverSocket : listeners)
		{
			try
			{
				serverSocket.close();
			}
			catch (Exception e)
			{
				logger.log(Level.FINE, "WCPERR--> error while closing listener", e);
			}
		}
		// Emptied after closing, so the next start begins with only the sockets it opens.
		listeners.clear();
	}
}
