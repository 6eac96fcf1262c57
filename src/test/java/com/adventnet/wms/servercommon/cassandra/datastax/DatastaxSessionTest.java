/*
 * Exercises DatastaxSession, QueryExecutor and QueryManager against a local Cassandra. Setup
 * creates the keyspace named in cassandra.conf and three tables, then each test uses the default
 * session. Tests check query results plus the messages published by the CassandraStats and
 * DatastaxSession loggers, which are captured into LOGS and cleared before every test. Tests share
 * the session and its registrations but write under their own row key.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.cassandra.CassandraStats;
import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor.Operation;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.CounterModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.TimeSeriesModel;
import com.adventnet.wms.servercommon.cassandra.datastax.tablemodels.UniqueKeyModel;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.policies.FallthroughRetryPolicy;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.*;

/** Runs against the Cassandra that cassandra/start.sh starts on 127.0.0.1:9042, with servers/dc1/conf/cassandra.conf. */
public class DatastaxSessionTest
{
	private static final Logger STATSLOG = Logger.getLogger(CassandraStats.class.getName());
	private static final Logger SESSIONLOG = Logger.getLogger(DatastaxSession.class.getName());
	/**
	 * Synchronized because the pool threads of the concurrency test can log while the main thread
	 * counts.
	 */
	private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());
	private static final Handler HANDLER = new Handler()
	{
		public void publish(LogRecord r) { LOGS.add(r.getMessage()); }
		public void flush() {}
		public void close() {}
	};
	private static String oldhome;
	private static String keyspace;
	private static DatastaxSession ds;
	/**
	 * JUnit builds a new instance per test, so each test writes rows under a fresh key and never
	 * meets rows from earlier tests or runs.
	 */
	private final String rk = "r" + System.nanoTime();

	@BeforeClass
	public static void setUp() throws Exception
	{
		oldhome = ServerUtil.serverHome;
		// ServerUtil reads conf files under serverHome; it is pointed at servers/dc1 here and
		// restored in tearDown.
		ServerUtil.serverHome = "servers/dc1";
		keyspace = ServerUtil.getProperties(ServerUtil.getConfFile("cassandra.conf")).getProperty("keyspace");
		// A separate driver connection creates the schema and is closed right after; the session
		// under test is obtained afterwards.
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").build())
		{
			com.datastax.driver.core.Session s = cluster.connect();
			s.execute("CREATE KEYSPACE IF NOT EXISTS " + keyspace + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			// uk and ts hold text values, while cnt holds a counter column; ts clusters on a
			// bigint time.
			s.execute("CREATE TABLE IF NOT EXISTS " + keyspace + ".uk (key text, column1 text, value text, PRIMARY KEY (key, column1))");
			s.execute("CREATE TABLE IF NOT EXISTS " + keyspace + ".cnt (key text, column1 text, value counter, PRIMARY KEY (key, column1))");
			s.execute("CREATE TABLE IF NOT EXISTS " + keyspace + ".ts (key text, column1 bigint, value text, PRIMARY KEY (key, column1))");
		}
		ds = DatastaxManager.getDefaultSession();
		for (Logger l : new Logger[] {STATSLOG, SESSIONLOG})
		{
			// Level ALL lets every message reach HANDLER, whatever level it is logged at.
			l.setLevel(Level.ALL);
			l.addHandler(HANDLER);
		}
	}

	@AfterClass
	public static void tearDown()
	{
		STATSLOG.removeHandler(HANDLER);
		SESSIONLOG.removeHandler(HANDLER);
		ServerUtil.serverHome = oldhome;
	}

	@Before
	public void clearLogs()
	{
		LOGS.clear();
	}

	private static long count(String text)
	{
		// Streaming over a synchronized list needs the list's own lock held by hand.
		synchronized (LOGS)
		{
			return LOGS.stream().filter(m -> m.contains(text)).count();
		}
	}

	@Test
	public void executeAppliesTablePropsAndRecordsStats() throws Exception
	{
		assertEquals(keyspace, ds.getKeyspace());
		FallthroughRetryPolicy rp = FallthroughRetryPolicy.INSTANCE;
		// Props for uk are consistency ONE, the fallthrough retry policy, fetch size 7 and a null
		// fourth value.
		ds.register("uk", new DatastaxSession.TableProps(ConsistencyLevel.ONE, rp, 7, null));
		QueryExecutor.execute(ds, Operation.PUT, "uk", "INSERT INTO uk (key, column1, value) VALUES (?, ?, ?)", rk, "c", "v");
		SimpleStatement stmt = new SimpleStatement("SELECT value FROM uk WHERE key = ? AND column1 = ?", rk, "c");
		assertEquals("v", QueryExecutor.execute(ds, Operation.GET, "uk", stmt).one().getString("value"));
		// Executing with the table's props wrote them into the statement, as these three checks
		// show.
		assertEquals(ConsistencyLevel.ONE, stmt.getConsistencyLevel());
		assertEquals(7, stmt.getFetchSize());
		assertSame(rp, stmt.getRetryPolicy());
		// Logs were cleared before this test, so one GET gives exactly one start line and one hit
		// line for uk:get.
		assertEquals(1, count("CASSANDRASTATS--> start uk:get"));
		assertEquals(1, count("CASSANDRASTATS--> hit uk:get"));
		try
		{
			// A table that does not exist makes execute throw, and the failure is logged as
			// hitFailure.
			QueryExecutor.execute(ds, Operation.GET, "missing", "SELECT * FROM missing");
			fail();
		}
		catch (Exception e)
		{
			assertEquals(1, count("CASSANDRASTATS--> hitFailure missing:get"));
		}
	}

	@Test
	public void tablePropsNeverOverrideStatementSettings() throws Exception
	{
		ds.register("uk", new DatastaxSession.TableProps(ConsistencyLevel.ONE, FallthroughRetryPolicy.INSTANCE, 7, null));
		SimpleStatement stmt = new SimpleStatement("SELECT * FROM uk WHERE key = ?", rk);
		// Values the statement already carries win over the table's props.
		stmt.setConsistencyLevel(ConsistencyLevel.LOCAL_ONE).setFetchSize(3);
		QueryExecutor.execute(ds, Operation.GET, "uk", stmt);
		assertEquals(ConsistencyLevel.LOCAL_ONE, stmt.getConsistencyLevel());
		assertEquals(3, stmt.getFetchSize());
		SimpleStatement other = new SimpleStatement("SELECT * FROM cnt WHERE key = ?", rk);
		QueryExecutor.execute(ds, Operation.GET, "cnt", other);
		// No props are registered for cnt in these tests, so its statement keeps no consistency
		// level.
		assertNull(other.getConsistencyLevel());
	}

	@Test
	public void initializePreparedQueriesRegistersByPrepareType() throws Exception
	{
		// Entries are keyed table:queryid and hold a serialized table with the query and an
		// optional preparetype.
		Hashtable<String, String> eager = new Hashtable<>(), lazy = new Hashtable<>(), list = new Hashtable<>();
		eager.put("query", "SELECT value FROM uk WHERE key = ?");
		eager.put("preparetype", "0");
		lazy.put("query", "SELECT column1 FROM uk WHERE key = ?");
		list.put("uk:qm_eager", HttpDataWraper.getString(eager));
		list.put("uk:qm_lazy", HttpDataWraper.getString(lazy));
		QueryManager.initializePreparedQueries(list);
		assertTrue(ds.isPreparedQuery("uk", "qm_lazy"));
		// preparetype 0 prepares the query at registration; with no preparetype given, the query
		// is registered but only prepared later by prepareTheseQueries.
		assertTrue(ds.getPreparedQueriesFor("uk").get("qm_eager").isPrepared());
		assertFalse(ds.getPreparedQueriesFor("uk").get("qm_lazy").isPrepared());
		ds.prepareTheseQueries("uk", "qm_lazy");
		assertTrue(ds.getPreparedQueriesFor("uk").get("qm_lazy").isPrepared());
	}

	@Test
	public void badQueriesAreRejected() throws Exception
	{
		Hashtable<String, String> list = new Hashtable<>();
		list.put("nocolon", HttpDataWraper.getString(new Hashtable<String, String>()));
		try
		{
			// A key without a colon fails with an array index error.
			QueryManager.initializePreparedQueries(ds, list);
			fail();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
		try
		{
			// Invalid CQL prepared eagerly throws and leaves no query registered under that id.
			ds.registerPreparedQuery("uk", "bad", "SELECT nosuchcolumn FROM uk", 0);
			fail();
		}
		catch (Exception e)
		{
			assertFalse(ds.isPreparedQuery("uk", "bad"));
		}
	}

	@Test
	public void modelsRegisterWorkingQueries() throws Exception
	{
		// The unique-key model registers the put, get, getrow and delete queries for uk.
		ds.createUniqueKeyModelFor("uk");
		QueryExecutor.execute(ds, Operation.PUT, "uk", ds.getPreparedStatement("uk", "put").bind(rk, "c1", "v1"));
		assertEquals("v1", QueryExecutor.execute(ds, ds.getPreparedStatement("uk", "get").bind(rk, "c1")).one().getString("value"));
		assertEquals(1, QueryExecutor.execute(ds, ds.getPreparedStatement("uk", "getrow").bind(rk)).all().size());
		QueryExecutor.execute(ds, ds.getPreparedStatement("uk", "delete").bind(rk, "c1"));
		assertNull(QueryExecutor.execute(ds, ds.getPreparedStatement("uk", "get").bind(rk, "c1")).one());

		ds.createCounterModelFor("cnt", "key", "column1", "value");
		for (int i = 0; i < 2; i++)
		{
			// INCREMENT binds the delta first, then key and column; two increments of 1 read back
			// as 2.
			QueryExecutor.execute(ds, Operation.INCR, "cnt", ds.getPreparedStatement("cnt", CounterModel.QueryIds.INCREMENT.getIdentifier()).bind(1L, rk, "c"));
		}
		assertEquals(2L, QueryExecutor.execute(ds, ds.getPreparedStatement("cnt", "get").bind(rk, "c")).one().getLong("value"));

		// The reversed time series registers a put, bound as key, time, value, and a getrange over
		// a span of times.
		ds.createReversedTimeSeriesModelFor("ts");
		for (long t = 1; t <= 3; t++)
		{
			QueryExecutor.execute(ds, ds.getPreparedStatement("ts", TimeSeriesModel.QueryIds.PUT.getIdentifier()).bind(rk, t, "v" + t));
		}
		ResultSet rs = QueryExecutor.execute(ds, ds.getPreparedStatement("ts", "getrange").bind(rk, 1L, 3L));
		List<Long> times = new ArrayList<>();
		for (Row row : rs)
		{
			times.add(row.getLong("column1"));
		}
		// Times 1 to 3 all come back newest first, so the range includes both ends and reads in
		// descending order.
		assertEquals(List.of(3L, 2L, 1L), times);
		assertTrue(ds.getModel("uk") instanceof UniqueKeyModel);
	}

	@Test
	public void sessionWorksWithoutInstrumentationClass() throws Exception
	{
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").build())
		{
			// Building a session directly logs once that the WrappedSession class was not found,
			// and queries still run.
			DatastaxSession own = new DatastaxSession(cluster, cluster.connect(keyspace));
			assertEquals(1, count("WrappedSession not found"));
			own.disableInstrumentation();
			assertEquals(1, QueryExecutor.execute(own, "SELECT now() FROM system.local").all().size());
			// After disableInstrumentation, no stats lines are written.
			assertEquals(0, count("CASSANDRASTATS"));
		}
	}

	@Test
	public void lazyQueryIsPreparedOnceUnderConcurrentCallers() throws Exception
	{
		// Registered with type 1, the query is prepared on first use.
		ds.registerPreparedQuery("uk", "once", "SELECT key FROM uk WHERE key = ?", 1);
		PreparedQuery pq = ds.getPreparedQueriesFor("uk").get("once");
		// The latch releases all eight callers at once so they race on the first preparation.
		CountDownLatch go = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Object>> results = new ArrayList<>();
		for (int i = 0; i < 8; i++)
		{
			results.add(pool.submit((Callable<Object>) () -> { go.await(); return pq.getPreparedStatement(); }));
		}
		go.countDown();
		for (Future<Object> f : results)
		{
			assertNotNull(f.get());
		}
		pool.shutdown();
		// A single prepare start line means only one caller prepared; the other seven still got a
		// statement.
		assertEquals(1, count("CASSANDRASTATS--> start uk:prepare"));
	}
}
