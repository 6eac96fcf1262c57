package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.PreparedStatement;

/**
 * A query registered for a table in DatastaxSession, prepared at once (prepare type 0) or on the
 * first getPreparedStatement (other types).
 */
public interface PreparedQuery
{
	String getIdentifier();

	int getPrepareType();

	boolean isPrepared();

	PreparedStatement getPreparedStatement() throws Exception;

	boolean isPreparable();
}
