/*
 * Static entry point for running and preparing statements against a DatastaxSession. The public
 * overloads check, on each call, whether the session has instrumentation enabled. If so, the work
 * is wrapped in CassandraStats start, hit and hitFailure calls; otherwise it runs directly.
 * Execution turns text into a SimpleStatement, fills in table-level consistency, fetch size and
 * retry policy from TableProps where the statement leaves them unset, runs it and wraps the result
 * in WrappedResultSet. The overloads without a table pass null, so no TableProps apply and stats
 * are recorded under "unspecified".
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;

import java.util.logging.Logger;

public class QueryExecutor
{
	private static final Logger LOGGER	= Logger.getLogger(QueryExecutor.class.getName() );
	/**
	 * Label used when no table is given, so CassandraStats never receives a null table name.
	 */
	private static final String TABLE_UNSPECIFIED	= "unspecified";

	public static enum Operation
	{
		/**
		 * Labels passed to CassandraStats to group timings by operation.
		 */
		PUT("put"), GET("get"), DEL("del"), INCR("incr"), PREPARE("prepare"), UNSPECIFIED("unspecified");

		private final String value;

		Operation(String value)
		{
			this.value	= value;
		}

		public String value()
		{
			return value;
		}
	};

	private static ResultSet safeExecute(DatastaxSession dsession, String table, Object stmt_or_query, Object... values) throws Exception
	{
		Statement statement = null;

		if (stmt_or_query instanceof Statement)
		{
			statement = ( Statement ) stmt_or_query;
		}
		else if (stmt_or_query instanceof String)
		{
			// Values make a parameterized statement, which the V1 protocol cannot carry, so that
			// case fails before anything is sent. Null or empty values give a plain statement.
			if (values != null && values.length > 0)
			{
				if (dsession.isProtocolVersionV1())
				{
					throw new UnsupportedOperationException("Parameterized statements not supported in V1");
				}
				statement = new SimpleStatement((String) stmt_or_query, values);
			}
			else
			{
				statement = new SimpleStatement((String) stmt_or_query);
			}
		}
		else
		{
			throw new IllegalArgumentException("Illegal argument passed: " + stmt_or_query);
		}

		DatastaxSession.TableProps props = dsession.getPropsFor(table);

		// Caller-set values win. For example, with props fetch size 500, a statement left at fetch
		// size 0 pages 500 rows at a time, while one already set to 100 keeps 100.
		if (props != null)
		{
			if (statement.getConsistencyLevel() == null && props.consistencylevel != null)
			{
				LOGGER.finer("Setting table level consistencylevel: " + props.consistencylevel);
				statement.setConsistencyLevel(props.consistencylevel);
			}

			// Fetch size is skipped entirely on V1.
			if ( ! dsession.isProtocolVersionV1() && statement.getFetchSize() <= 0 && props.fetchsize > 0)
			{
				LOGGER.finer("Setting table level fetchsize: " + props.fetchsize);
				statement.setFetchSize(props.fetchsize);
			}

			if (statement.getRetryPolicy() == null && props.retrypolicy != null)
			{
				LOGGER.finer("Setting table level retrypolicy: " + props.retrypolicy);
				statement.setRetryPolicy(props.retrypolicy);
			}
		}

		LOGGER.fine("QE executing statement: " + statement + " for table: " + table + " dsession: " + dsession);
		// Runs synchronously on the session held by DatastaxSession, which is the wrapper when the
		// constructor managed to load it.
		return new WrappedResultSet(dsession, dsession.getSession().execute(statement));
	}

	private static PreparedStatement safePrepare(DatastaxSession dsession, Object stmt_or_query) throws Exception
	{
		// No table settings are applied when preparing; only a RegularStatement or a String is
		// accepted.
		if (stmt_or_query instanceof RegularStatement)
		{
			LOGGER.fine("QE preparing statement: " + stmt_or_query + " for dsession: " + dsession);
			return dsession.getSession().prepare(( RegularStatement ) stmt_or_query);
		}

		if (stmt_or_query instanceof String)
		{
			LOGGER.fine("QE preparing query: " + stmt_or_query + " for dsession: " + dsession);
			return dsession.getSession().prepare(( String ) stmt_or_query);
		}

		throw new IllegalArgumentException("Illegal argument passed: " + stmt_or_query);
	}

	private static ResultSet instrumentAndExecute(DatastaxSession dsession, Operation opr, String table, Object stmt_or_query, Object... values) throws Exception
	{
		// The start time is taken before the stats start call, so the recorded duration covers
		// that call, the execution and the result wrapping.
		long startTime = System.currentTimeMillis();
		Object statsref = null;
		ResultSet resultset = null;

		if (table == null)
		{
			// The substituted name is also what safeExecute uses to look up TableProps.
			table = TABLE_UNSPECIFIED;
		}

		if (opr == null)
		{
			opr = Operation.UNSPECIFIED;
		}

		try
		{
			statsref	= CassandraStats.start(opr.value, table);
			resultset = safeExecute(dsession, table, stmt_or_query, values);
			CassandraStats.hit(opr.value, table, startTime, statsref);
			return resultset;
		}
		catch (Exception e)
		{
			// statsref is still null if CassandraStats.start itself threw. The failure is counted
			// and the original exception is rethrown.
			CassandraStats.hitFailure(opr.value, table, startTime, statsref);
			throw e;
		}
	}

	private static PreparedStatement instrumentAndPrepare(DatastaxSession dsession, String table, Object stmt_or_query) throws Exception
	{
		long startTime = System.currentTimeMillis();
		Object statsref = null;
		PreparedStatement preparedstatement = null;

		if (table == null)
		{
			table = TABLE_UNSPECIFIED;
		}

		try
		{
			statsref = CassandraStats.start(Operation.PREPARE.value, table);
			preparedstatement = safePrepare(dsession, stmt_or_query);
			CassandraStats.hit(Operation.PREPARE.value, table, startTime, statsref);
			return preparedstatement;
		}
		catch (Exception e)
		{
			CassandraStats.hitFailure(Operation.PREPARE.value, table, startTime, statsref);
			throw e;
		}
	}

	public static ResultSet execute(DatastaxSession dsession, Statement statement) throws Exception
	{
		// The table-less overloads pass null operation and table, which the instrumented path
		// turns into UNSPECIFIED and "unspecified".
		return execute(dsession, null, null, statement);
	}

	public static ResultSet execute(DatastaxSession dsession, String query, Object...values) throws Exception
	{
		return execute(dsession, null, null, query, values);
	}

	public static PreparedStatement prepare(DatastaxSession dsession, String query) throws Exception
	{
		return prepare(dsession, null, query);
	}

	public static PreparedStatement prepare(DatastaxSession dsession, RegularStatement statement) throws Exception
	{
		return prepare(dsession, null, statement);
	}

	public static ResultSet execute(DatastaxSession dsession, Operation opr, String table, Statement statement) throws Exception
	{
		// The flag is read on each call, so disableInstrumentation affects every later call.
		return dsession.isInstrumentationEnabled() ? instrumentAndExecute(dsession, opr, table, statement) : safeExecute(dsession, table, statement);
	}

	public static ResultSet execute(DatastaxSession dsession, Operation opr, String table, String query, Object...values) throws Exception
	{
		return dsession.isInstrumentationEnabled() ? instrumentAndExecute(dsession, opr, table, query, values) : safeExecute(dsession, table, query, values);
	}

	public static PreparedStatement prepare(DatastaxSession dsession, String table, String query) throws Exception
	{
		return dsession.isInstrumentationEnabled() ? instrumentAndPrepare(dsession, table, query) : safePrepare(dsession, query);
	}

	public static PreparedStatement prepare(DatastaxSession dsession, String table, RegularStatement statement) throws Exception
	{
		return dsession.isInstrumentationEnabled() ? instrumentAndPrepare(dsession, table, statement) : safePrepare(dsession, statement);
	}

}
