/*
 * Holds one driver Cluster and Session together with per-table settings, per-table prepared
 * queries and table models built on that session. The constructor tries to replace the raw session
 * with an instrumenting wrapper loaded by reflection, and keeps the raw session if that fails.
 * QueryExecutor reads the session, the protocol version, the instrumentation flag and the
 * TableProps from here. DefaultPreparedQueryImpl is handed this object so it can call
 * QueryExecutor.prepare against it. Tables are set up through register and registerPreparedQuery,
 * and the model builders receive this session when a model is created.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.CounterModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TableModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.adventnet.wms.servercommon.cassandra.datastax.validation.PartitionKeyValidator;
import com.datastax.driver.core.AbstractSession;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.policies.RetryPolicy;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatastaxSession 
{
	private static final Logger LOGGER	= Logger.getLogger(DatastaxSession.class.getName() );
	/**
	 * Fully qualified name of the optional wrapper loaded in the constructor; the class must
	 * declare a constructor taking a Session.
	 */
	private static final String CLASSNAME_WRAPPEDSESSION = "com.zoho.cassandra.instrument.WrappedSession";

	private Cluster cluster;
	private Session session;

	/**
	 * Read by QueryExecutor on every execute and prepare to choose between the stats-recording
	 * path and the plain path; it starts true and can only be switched off.
	 */
	private boolean isinstrumentationenabled = true;

	/**
	 * Maps a table name to the model made by the create...ModelFor methods; creating a model again
	 * for the same name replaces the earlier one.
	 */
	private final Map<String, TableModel> models	= new ConcurrentHashMap<>();
	/**
	 * Per-table consistency, fetch size, retry policy and key validator, filled by register.
	 * Unlike the other two maps this is a plain HashMap, and QueryExecutor reads it on every
	 * execution.
	 */
	private final Map<String, TableProps> table_prop_map	= new HashMap<>();
	/**
	 * Two levels: table name to query identifier to PreparedQuery. The inner maps are created on
	 * demand by getPreparedQueriesFor.
	 */
	private final Map<String, Map<String, PreparedQuery> >	prepared_query_store	= new ConcurrentHashMap<>();

	/**
	 * Table-level defaults that QueryExecutor copies onto a statement only where the statement
	 * leaves that setting unset.
	 */
	public static class TableProps
	{
		final ConsistencyLevel consistencylevel;
		final int fetchsize;
		final RetryPolicy retrypolicy;
		final PartitionKeyValidator pkvalidator;

		public TableProps(ConsistencyLevel consistencylevel, RetryPolicy retrypolicy)
		{
			// A fetch size of -1 means no table fetch size, since QueryExecutor applies only
			// values above zero.
			this(consistencylevel, retrypolicy, -1, null);
		}

		public TableProps(ConsistencyLevel consistencylevel, RetryPolicy retrypolicy, int fetchsize, PartitionKeyValidator pkvalidator)
		{
			this.consistencylevel = consistencylevel;
			this.retrypolicy = retrypolicy;
			this.fetchsize = fetchsize;
			// Never null after construction, so getPartitionKeyValidator can hand the field back
			// directly.
			this.pkvalidator = ( pkvalidator != null ? pkvalidator : PartitionKeyValidator.DEFAULT );
		}

		@Override
		public String toString()
		{
			return "[Props - CL: " + consistencylevel + " RP: " + retrypolicy + " FS: " + fetchsize + " PKV: " + pkvalidator + "]";
		}
	}

	public DatastaxSession(Cluster cluster, Session session)
	{
		this.cluster = cluster;
		this.session = session;
		LOGGER.info("Creating DSession for cluster: " + cluster + " session: " + session);
		LOGGER.info("[JORDAN] " + cluster.getClusterName());

		try
		{
			@SuppressWarnings("unchecked")
			Class<AbstractSession> clazz = ( Class<AbstractSession> ) Class.forName(CLASSNAME_WRAPPEDSESSION); //No I18N
			Constructor<AbstractSession> constructor = clazz.getDeclaredConstructor(Session.class);
			constructor.setAccessible(true);	// No I18N
			// The wrapper receives the raw session and takes its place, so every later execute and
			// prepare goes through the wrapper.
			this.session = constructor.newInstance(this.session);
			LOGGER.info("Wrapped Session for MI Stats support");

		}
		catch (ClassNotFoundException ex)
		{
			LOGGER.warning(CLASSNAME_WRAPPEDSESSION + " not found! Is sas.jar not included? " + ex.getMessage());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing " + CLASSNAME_WRAPPEDSESSION, e);	// No I18N
		}
	}

	Cluster getCluster()
	{
		return cluster;
	}

	public boolean isInstrumentationEnabled()
	{
		return isinstrumentationenabled;
	}

	/**
	 * Returns this so the call can be chained after construction. From then on QueryExecutor skips
	 * CassandraStats for every execute and prepare on this session.
	 */
	public DatastaxSession disableInstrumentation()
	{
		isinstrumentationenabled = false;
		return this;
	}

	public ProtocolVersion getProtocolVersion()
	{
		return cluster.getConfiguration().getProtocolOptions().getProtocolVersion();
	}

	public boolean isProtocolVersionV1()
	{
		// QueryExecutor checks this before it uses parameterized simple statements or fetch sizes,
		// since neither is available under V1.
		return ( getProtocolVersion() == ProtocolVersion.V1 );
	}

	Session getSession()
	{
		return session;
	}

	public String getKeyspace()
	{
		return session.getLoggedKeyspace();
	}

	public String getClusterName()
	{
		LOGGER.info(cluster.getClusterName());
		return cluster.getClusterName();
	}

	TableProps getPropsFor(String tablename)
	{
		// A null table name, which is what the table-less QueryExecutor overloads pass, yields no
		// props rather than a map lookup.
		return tablename == null ? null : table_prop_map.get(tablename);
	}

	public PartitionKeyValidator getPartitionKeyValidator(String tablename)
	{
		TableProps tableprops	= getPropsFor(tablename);
		// Tables without registered props, and a null name, get the default validator.
		return tableprops != null ? tableprops.pkvalidator : PartitionKeyValidator.DEFAULT;
	}

	public void register(String tablename, TableProps tableprops)
	{
		LOGGER.info("Registering table " + tablename + " with tableprps: " + tableprops);
		// Registering the same table again overwrites its previous props.
		table_prop_map.put(tablename, tableprops);
	}

	public Map<String, PreparedQuery> getPreparedQueriesFor(String table)
	{
		// Double-checked creation. The unlocked read serves the common case, and the second read
		// inside the lock stops two threads that both missed from installing separate maps and
		// losing each other's queries. Every table name, even an unknown one, gets a map, so this
		// method never returns null.
		Map<String, PreparedQuery> map	= prepared_query_store.get(table);
		if (map == null)
		{
			synchronized (this)
			{
				map	= prepared_query_store.get(table);
				if (map == null)
				{
					map	= new ConcurrentHashMap<String, PreparedQuery>();
					prepared_query_store.put(table, map);
				}
			}
		}
		return map;
	}

	public void registerPreparedQuery(String table, String identifier, String query, Integer preparetype) throws Exception
	{
		LOGGER.info("Registering preparedquery for table: " + table + " identifier: " + identifier + " preparetype: " + preparetype + " query: " + query);
		Map<String, PreparedQuery> map	= getPreparedQueriesFor(table);
		// With prepare type 0 the constructor prepares at once and may throw, in which case
		// nothing is stored. An existing entry with the same identifier is replaced.
		map.put(identifier, new DefaultPreparedQueryImpl(identifier, this, table, query, preparetype));
	}

	public void registerPreparedQuery(String table, String identifier, RegularStatement regularstatement, Integer preparetype) throws Exception
	{
		LOGGER.info("Registering preparedquery for table: " + table + " identifier: " + identifier + " preparetype: " + preparetype + " stmt: " + regularstatement);
		Map<String, PreparedQuery> map	= getPreparedQueriesFor(table);
		map.put(identifier, new DefaultPreparedQueryImpl(identifier, this, table, regularstatement, preparetype));
	}

	public boolean isPreparedQuery(String table, String identifier)
	{
		return getPreparedQueriesFor(table).containsKey(identifier);
	}

	public PreparedStatement getPreparedStatement(String table, String identifier) throws Exception
	{
		// Throws NullPointerException when the identifier was never registered for the table.
		// Otherwise it prepares on the first call and returns the cached statement after that.
		return getPreparedQueriesFor(table).get(identifier).getPreparedStatement();
	}

	public void prepareTheseQueries(String table, String... queryidentifiers) throws Exception
	{
		LOGGER.info("Preparing these queries for table: " + table + " queryids: " + queryidentifiers);
		// Forces preparation up front so its cost and any failure come here rather than on the
		// first query. An unregistered identifier throws NullPointerException and stops the loop.
		for (String queryidentifier : queryidentifiers)
		{
			getPreparedQueriesFor(table).get(queryidentifier).getPreparedStatement();
		}
	}

	public TableModel getModel(String tablename)
	{
		return models.get(tablename);
	}

	public UniqueKeyModel createUniqueKeyModelFor(String tablename) throws Exception
	{
		// Uses the column names key, column1 and value.
		return createUniqueKeyModelFor(tablename, "key", "column1", "value");	// No I18N
	}

	public UniqueKeyModel createUniqueKeyModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception
	{
		// Uses prepare type 1 and every id the model reports as preparable.
		return createUniqueKeyModelFor(tablename, name_rowkey, name_column1, name_value, 1, UniqueKeyModel.allPreparableIds());
	}

	public UniqueKeyModel createUniqueKeyModelFor(String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		LOGGER.info("Creating UniqueKeyModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		// The model is stored first and then read back. If build throws, the exception propagates
		// and any earlier model for the table stays in place.
		models.put(tablename, UniqueKeyModel.build(this, tablename, name_rowkey, name_column1, name_value, preparetype, queriestoprepare));
		return ( UniqueKeyModel ) models.get(tablename);
	}

	public CounterModel createCounterModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception
	{
		return createCounterModelFor(tablename, name_rowkey, name_column1, name_value, 1, CounterModel.allPreparableIds());
	}

	public CounterModel createCounterModelFor(String tablename, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		LOGGER.info("Creating CounterModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		models.put(tablename, CounterModel.build(this, tablename, name_rowkey, name_column1, name_value, preparetype, queriestoprepare));
		return ( CounterModel ) models.get(tablename);
	}

	public TimeSeriesModel createReversedTimeSeriesModelFor(String tablename) throws Exception
	{
		return createReversedTimeSeriesModelFor(tablename, "key", "column1", "value");	// No I18N
	}

	public TimeSeriesModel createReversedTimeSeriesModelFor(String tablename, String name_rowkey, String name_column1, String name_value) throws Exception
	{
		// Passes true for reversed, with the same prepare type and query set as the other default
		// overloads.
		return createTimeSeriesModelFor(tablename, true, name_rowkey, name_column1, name_value, 1, TimeSeriesModel.allPreparableIds());
	}

	public TimeSeriesModel createTimeSeriesModelFor(String tablename, boolean reversed, String name_rowkey, String name_column1, String name_value, int preparetype, QueryId... queriestoprepare) throws Exception
	{
		LOGGER.info("Creating TimeSeriesModel for table: " + tablename + " rk: " + name_rowkey + " col1: " + name_column1 + " value: " + name_value + " preparetype: " + preparetype + " queriestoprepare: " + queriestoprepare);
		models.put(tablename, TimeSeriesModel.build(this, tablename, reversed, name_rowkey, name_column1, name_value, preparetype, queriestoprepare));
		return ( TimeSeriesModel ) models.get(tablename);
	}

	@Override
	public String toString()
	{
		return	"["
					+ "\nCluster: " + cluster
					+ "\nSession: " + session
					+ "\nProtocolversion: "
					+ "\nModels: " + models
					+ "\nTableProps: " + table_prop_map
				+ "\n]\n";
	}
}
