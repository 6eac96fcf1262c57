package com.adventnet.wms.servercommon.components.net.stub;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.security.ServerAccessTokenProviderImpl;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.components.net.util.WCPPacket;
import com.adventnet.wms.servercommon.components.net.util.WCPPacketizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Stand-in for an API client, another program that talks to a server over WCP with uri "api": it
 * connects as source apiName-prd with server type prd, prints the meta and control packets it
 * gets and acknowledges control 1 (pause) and 5 (reconnect) with a type 2 packet.
 * Run: ApiClient <server home> <apiName> <prd> [local ip]; the server's ip, port and secret come
 * from the home's wcp.conf.
 */
public class ApiClient implements Runnable
{
	private final PrintStream printer;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private String sid;
	private Thread reader;

	public ApiClient(PrintStream printer)
	{
		this.printer = printer;
	}

	/**
	 * Connects from localIp and returns the sid the server answered with; packets are then read on
	 * a thread of their own.
	 */
	public String connect(String localIp, String serverIp, int port, String apiName, String prd) throws Exception
	{
		socket = new Socket();
		socket.bind(new InetSocketAddress(localIp, 0));
		socket.connect(new InetSocketAddress(serverIp, port), 5000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("uri", "api");
		headers.put("source", apiName + "-" + prd);
		headers.put("servertype", prd);
		headers.put("poolname", apiName);
		headers.put("context", "default");
		headers.put("token", new ServerAccessTokenProviderImpl().getAccessToken(prd));
		write(WCPPacketizer.getPacketFromData(-1, WCPConstants.PacketType.CONNECT, 0, headers, -1, ""));
		WCPPacket answer = WCPPacketizer.readPacket(in);
		if (answer == null || answer.getPacketType() != WCPConstants.PacketType.CONNECT || answer.getHeader("sid") == null)
		{
			socket.close();
			throw new Exception("connection refused by " + serverIp + ":" + port);
		}
		sid = answer.getHeader("sid");
		reader = new Thread(this, "ApiClient-" + apiName + "-" + sid);
		reader.setDaemon(true);
		reader.start();
		return sid;
	}

	public void run()
	{
		try
		{
			WCPPacket packet;
			while ((packet = WCPPacketizer.readPacket(in)) != null)
			{
				String data = new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
				if (packet.getPacketType() == WCPConstants.PacketType.META)
				{
					printer.println("meta type=" + packet.getDataType() + " data=" + data);
				}
				else if (packet.getPacketType() == WCPConstants.PacketType.CONTROL)
				{
					int controlType = packet.getDataType();
					printer.println("control " + WCPConstants.CONTROL.getName(controlType) + " headers=" + packet.getHeaderAsTable());
					if (controlType == WCPConstants.CONTROL.PAUSE || controlType == WCPConstants.CONTROL.RECONNECT)
					{
						write(WCPPacketizer.getPacketFromData(packet.getPacketId(), WCPConstants.PacketType.ACK, 0, packet.getHeaderAsTable(), controlType, "ack"));
					}
				}
			}
		}
		catch (Exception e)
		{
			printer.println("closed " + e.getMessage());
		}
	}

	private synchronized void write(WCPPacket packet) throws Exception
	{
		out.write(packet.getCompletePacketData());
		out.flush();
	}

	public void close() throws Exception
	{
		socket.close();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("usage: ApiClient <server home> <apiName> <prd> [local ip]");
			System.exit(1);
		}
		ServerUtil.serverHome = new File(args[0]).getAbsolutePath();
		ApiClient client = new ApiClient(System.out);
		System.out.println("connected sid=" + client.connect(args.length > 3 ? args[3] : "127.0.0.1", WCPConfManager.getServerIp(), WCPConfManager.getWCPPort(), args[1], args[2]));
		client.reader.join();
	}
}
