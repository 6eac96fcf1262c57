package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.ServerUtil;
import com.datastax.driver.core.Cluster;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Makes, on first use, the one default DatastaxSession from conf/cassandra.conf: hosts (comma
 * separated), port and keyspace.
 */
public class DatastaxManager
{
	private static final Logger LOGGER = Logger.getLogger(DatastaxManager.class.getName());

	private static DatastaxSession defaultsession;

	public static synchronized DatastaxSession getDefaultSession() throws Exception
	{
		if (defaultsession == null)
		{
			Properties props = ServerUtil.getProperties(ServerUtil.getConfFile("cassandra.conf"));	// No I18N
			String hosts = props.getProperty("hosts");	// No I18N
			int port = Integer.parseInt(props.getProperty("port", "9042").trim());	// No I18N
			String keyspace = props.getProperty("keyspace").trim();	// No I18N
			LOGGER.info("Connecting to cassandra hosts: " + hosts + " port: " + port + " keyspace: " + keyspace);
			Cluster cluster = Cluster.builder().addContactPoints(hosts.trim().split("\\s*,\\s*")).withPort(port).build();
			defaultsession = new DatastaxSession(cluster, cluster.connect(keyspace));
		}
		return defaultsession;
	}
}
