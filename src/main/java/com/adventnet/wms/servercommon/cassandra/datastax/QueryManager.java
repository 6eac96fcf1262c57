/*
 * Helpers that register and fetch prepared queries, mostly on DatastaxManager's default session.
 * initializePreparedQueries reads a Hashtable whose keys name a table and a query identifier, and
 * whose values are serialized tables decoded by HttpDataWraper.getObject, each holding the query
 * text and an optional prepare type. It registers every entry with
 * DatastaxSession.registerPreparedQuery. The remaining methods forward to the default session.
 */
package com.adventnet.wms.servercommon.cassandra.datastax;

import com.adventnet.wms.common.HttpDataWraper;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;

import java.util.Hashtable;
import java.util.logging.Logger;

public class QueryManager 
{
	private static final Logger LOGGER	= Logger.getLogger(QueryManager.class.getName() );

	private static final String KEY_QUERY	= "query";	// No I18N
	private static final String KEY_PREPARETYPE	= "preparetype";	// No I18N

	public static void initializePreparedQueries(DatastaxSession dsession, Hashtable querieslist) throws Exception
	{
		LOGGER.info("Initializing prepared queries for dsession: " + dsession + " querieslist: " + querieslist);
		for (Object key : querieslist.keySet())
		{
			// Keys have the form "table:identifier"
			String keys[] = ("" + key).split(":");
			// A key without a colon throws ArrayIndexOutOfBoundsException at keys[1], and text
			// after a second colon is dropped; "users:byid:x" gives table users and identifier
			// byid.
			String table = keys[0];
			String identifier = keys[1];

			Hashtable value = ( Hashtable ) HttpDataWraper.getObject("" + querieslist.get(key));
			String query = ( String ) value.get(KEY_QUERY);
			// A missing prepare type defaults to 1 (deferred). The value is parsed from its string
			// form, so "0" prepares during registration and a non-numeric value throws
			// NumberFormatException.
			int preparetype = ( value.containsKey(KEY_PREPARETYPE) ? Integer.valueOf("" + value.get(KEY_PREPARETYPE)).intValue() : 1 );
			// A failure on one entry ends the loop, and entries registered before it stay
			// registered.
			dsession.registerPreparedQuery(table, identifier, query, preparetype);
		}
	}

	public static void initializePreparedQueries(Hashtable querieslist) throws Exception
	{
		initializePreparedQueries(DatastaxManager.getDefaultSession(), querieslist);
	}

	public static void registerPreparedQuery(String table, String identifier, String query, int preparetype) throws Exception
	{
		DatastaxManager.getDefaultSession().registerPreparedQuery(table, identifier, query, preparetype);
	}

	public void registerPreparedQuery(String table, String identifier, RegularStatement regularstatement, int preparetype) throws Exception
	{
		DatastaxManager.getDefaultSession().registerPreparedQuery(table, identifier, regularstatement, preparetype);
	}

	public PreparedStatement getPreparedStatement(String table, String queryidentifier) throws Exception
	{
		// Same lookup as DatastaxSession.getPreparedStatement, and it throws NullPointerException
		// for an unregistered identifier.
		return (DatastaxManager.getDefaultSession().getPreparedQueriesFor(table).get(queryidentifier)).getPreparedStatement();
	}

	public void prepareTheseQueries(String table, String... queryidentifiers) throws Exception
	{
		DatastaxManager.getDefaultSession().prepareTheseQueries(table, queryidentifiers);
	}
}
