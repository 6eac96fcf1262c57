package com.adventnet.wms.servercommon.cassandra;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records each Cassandra operation of QueryExecutor by logging: start, then hit on success or
 * hitFailure on failure, with the time taken. There is no stats server.
 */
public class CassandraStats
{
	private static final Logger LOGGER = Logger.getLogger(CassandraStats.class.getName());

	public static Object start(String opr, String table)
	{
		String statsref = table + ":" + opr;
		LOGGER.log(Level.FINE, "CASSANDRASTATS--> start " + statsref);
		return statsref;
	}

	public static void hit(String opr, String table, long startTime, Object statsref)
	{
		LOGGER.log(Level.FINE, "CASSANDRASTATS--> hit " + table + ":" + opr + " time: " + (System.currentTimeMillis() - startTime) + " ms");
	}

	public static void hitFailure(String opr, String table, long startTime, Object statsref)
	{
		LOGGER.log(Level.WARNING, "CASSANDRASTATS--> hitFailure " + table + ":" + opr + " time: " + (System.currentTimeMillis() - startTime) + " ms ref: " + statsref);
	}
}
