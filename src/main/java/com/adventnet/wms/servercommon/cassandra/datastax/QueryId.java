package com.adventnet.wms.servercommon.cassandra.datastax;

/**
 * Names one query of a table: the identifier it is registered under in DatastaxSession, and
 * whether it may be prepared.
 */
public interface QueryId
{
	String getIdentifier();

	boolean isPreparable();
}
