/*
 * Wraps one query, given as CQL text or as a RegularStatement, and turns it into a driver
 * PreparedStatement through QueryExecutor.prepare, so the owning session's instrumentation choice
 * applies. Prepare type 0 prepares during construction, so failures show up at registration; any
 * other type waits for the first getPreparedStatement call. The result is cached in a volatile
 * field guarded by double-checked locking, so concurrent callers share one successful preparation.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;

import java.util.logging.Logger;

public class DefaultPreparedQueryImpl implements PreparedQuery, QueryId
{
	private static final Logger LOGGER = Logger.getLogger(DefaultPreparedQueryImpl.class.getName() );

	private final String identifier;
	private final int preparetype;
	private final String query;
	private final RegularStatement regularstatement;
	private final DatastaxSession dsession;
	private final String table;
	/**
	 * Written only under the lock; volatile so the unlocked read in getPreparedStatement sees a
	 * fully published statement.
	 */
	private volatile PreparedStatement preparedstatement;

	public DefaultPreparedQueryImpl(String identifier, DatastaxSession dsession, String table, String query, Integer preparetype) throws Exception
	{
		this.identifier = identifier;
		// A null prepare type counts as 1, which defers preparation.
		this.preparetype = ( preparetype != null ? preparetype.intValue() : 1 );
		this.dsession = dsession;
		this.table = table;
		this.query = query;
		this.regularstatement = null;
		init();
	}

	public DefaultPreparedQueryImpl(String identifier, DatastaxSession dsession, String table, RegularStatement regularstatement, Integer preparetype) throws Exception
	{
		this.identifier = identifier;
		this.preparetype = ( preparetype != null ? preparetype.intValue() : 1 );
		this.dsession = dsession;
		this.table = table;
		this.query = null;
		this.regularstatement = regularstatement;
		init();
	}

	// Prepare type 0 prepares the statement immediately; other types defer until first use
	private void init() throws Exception
	{
		if (preparetype == 0)
		{
			getPreparedStatement();
		}
	}

	@Override
	public String getIdentifier()
	{
		return identifier;
	}

	@Override
	public int getPrepareType()
	{
		return preparetype;
	}

	@Override
	public boolean isPrepared()
	{
		return ( preparedstatement != null );
	}

	@Override
	public PreparedStatement getPreparedStatement() throws Exception
	{
		PreparedStatement result	= preparedstatement;
		if (result == null)
		{
			synchronized (this)
			{
				// Logged each time a caller finds no cached statement and enters the lock.
				LOGGER.info("Inside getPreparedStatement Lock : " + this);
				result	= preparedstatement;
				if (result == null)
				{
					// The constructors set only one of query and regularstatement, so the
					// exception below fires only when that one argument was null.
					if (query != null)
					{
						// If prepare throws, the field stays null and the next call tries again.
						result	= preparedstatement = QueryExecutor.prepare(dsession, table, query);
					}
					else if (regularstatement != null)
					{
						result	= preparedstatement = QueryExecutor.prepare(dsession, table, regularstatement);
					}
					else
					{
						throw new IllegalStateException();
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean isPreparable()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "[ id: " + identifier + " preptype: " + preparetype + " table: " + table + " query: " + query + " regstmt: " + regularstatement + " dsession: " + dsession + " ]";
	}
}
