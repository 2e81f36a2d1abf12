/*
 * Calls the database service of the RDS protocol directly through RDSServerManager.ExecuteCommand
 * with its trailing true argument. Under that argument the tests expect error replies as
 * RDSException rather than as dialogs. Each reply is a Vector of response strings; row splits one
 * item into its fields, which the tests check by position. Besides datasources, tables, columns,
 * keys, statements and metadata, the tests cover bad credentials, an unreachable port, and
 * registering a service of one's own with RDSCommandProcessor.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.RDSCommandProcessor;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.services.AbstractRDSService;
import com.adobe.rds.dataview.services.DatabaseService;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** The RDS protocol services against the running stand-in server. */
public class RDSServiceTest extends RDSTestCase {

	/**
	 * Builds the parameter map from name/value pairs, so run(s, c, "A", "1", "B", "2") sends {A=1,
	 * B=2}. An odd number of strings throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static Vector run(RDSServer server, byte command, String... params) {
		Map args = new HashMap();
		for (int i = 0; i < params.length; i += 2) {
			args.put(params[i], params[i + 1]);
		}
		return RDSServerManager.ExecuteCommand(shell(), server, DatabaseService.SERVICE_DATABASE, command, args, true);
	}

	/**
	 * Splits one reply item into its field vector; the item must be a String or the cast fails.
	 */
	static Vector row(Object item) {
		return RDSServerManager.convertResponseStringToVector((String)item);
	}

	@Test
	public void datasourcesTablesAndColumns() {
		RDSServer server = server("services", PORT);
		Vector dsns = run(server, DatabaseService.COMMAND_GET_DATASOURCES);
		assertEquals("bookshop", row(dsns.get(0)).get(0));
		assertEquals("inventory", row(dsns.get(1)).get(0));
		// The first command also leaves the server object marked as authenticated.
		assertTrue(server.getAuthenticated());

		Vector tables = run(server, DatabaseService.COMMAND_GET_TABLES_FOR_DS, "DATASOURCE_NAME", "inventory");
		Vector<String> types = new Vector<String>();
		for (Object table : tables) {
			Vector fields = row(table);
			// Fields 2 and 3 are the table name and its type, for example "ITEMS TABLE" or
			// "SYSTABLES SYSTEM TABLE".
			types.add(fields.get(2) + " " + fields.get(3));
		}
		assertTrue(types.toString(), types.containsAll(java.util.List.of("ITEMS TABLE", "LOW_STOCK VIEW", "PRODUCTS SYNONYM", "SYSTABLES SYSTEM TABLE")));

		Vector columns = run(server, DatabaseService.COMMAND_GET_COLUMNS_FOR_TABLE, "DATASOURCE_NAME", "inventory", "TABLE_NAME", "APP.ITEMS");
		// Column rows are checked by position: 3 holds the name, 5 the type and 6 the size, for
		// example SKU, VARCHAR and 12.
		Vector sku = row(columns.get(0));
		assertEquals("SKU", sku.get(3));
		assertEquals("VARCHAR", sku.get(5));
		assertEquals("12", sku.get(6));
		assertEquals("0", sku.get(10));
	}

	@Test
	public void keys() {
		RDSServer server = server("services", PORT);
		String[] stock = { "DATASOURCE_NAME", "inventory", "TABLE_NAME", "APP.STOCK" };
		Vector primary = run(server, DatabaseService.COMMAND_GET_PRIMARYKEYS_FOR_TABLE, stock);
		// APP.STOCK has a two-column primary key, so two rows come back, one per key column, with
		// the column name at position 3.
		assertEquals(2, primary.size());
		assertEquals("[SKU, WAREHOUSE]", "[" + row(primary.get(0)).get(3) + ", " + row(primary.get(1)).get(3) + "]");
		// Imported keys give the referenced table at position 2; the exported keys of ITEMS give
		// the referencing table at position 6.
		Vector imported = run(server, DatabaseService.COMMAND_GET_IMPORTEDKEYS_FOR_TABLE, stock);
		assertEquals(2, imported.size());
		assertEquals("[ITEMS, WAREHOUSES]", "[" + row(imported.get(0)).get(2) + ", " + row(imported.get(1)).get(2) + "]");
		Vector exported = run(server, DatabaseService.COMMAND_GET_EXPORTEDKEYS_FOR_TABLE, "DATASOURCE_NAME", "inventory", "TABLE_NAME", "APP.ITEMS");
		assertEquals("STOCK", row(exported.get(0)).get(6));
	}

	@Test
	public void statementMetadataDescriptionAndSupportedCommands() {
		RDSServer server = server("services", PORT);
		Vector rows = run(server, DatabaseService.COMMAND_EXECUTE_SQL_STATEMENT, "DATASOURCE_NAME", "inventory", "SQL_STATEMENT",
				"SELECT SKU, DESCRIPTION FROM ITEMS ORDER BY SKU");
		// Four items come back: a header of column names followed by three data rows, so item 1 is
		// the first row by SKU.
		assertEquals(4, rows.size());
		assertEquals("[SKU, DESCRIPTION]", row(rows.get(0)).toString());
		assertEquals("[BOLT-M6, Bolt, M6 x 20]", row(rows.get(1)).toString());

		Vector meta = run(server, DatabaseService.COMMAND_GET_SQL_METADATA, "DATASOURCE_NAME", "inventory", "SQL_STATEMENT", "SELECT UNIT_PRICE FROM ITEMS");
		// Metadata has one row per result column: the name, the type name and two numbers.
		assertEquals("[UNIT_PRICE, DECIMAL, 10, 0]", row(meta.get(0)).toString());

		Vector description = run(server, DatabaseService.COMMAND_GET_DATABASE_DESCRIPTION, "DATASOURCE_NAME", "bookshop");
		assertEquals("Apache Derby", row(description.get(0)).get(0));

		Vector commands = run(server, DatabaseService.COMMAND_GET_SUPPORTEDCOMMANDS);
		assertEquals(10, commands.size());
	}

	@Test
	public void errorRepliesBecomeExceptions() {
		RDSServer server = server("services", PORT);
		try {
			// Server-side failures, here an unknown datasource and then a missing table, come back
			// as RDSException with the offending name in the message.
			run(server, DatabaseService.COMMAND_GET_TABLES_FOR_DS, "DATASOURCE_NAME", "nosuch");
			fail();
		} catch (RDSException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
		try {
			run(server, DatabaseService.COMMAND_EXECUTE_SQL_STATEMENT, "DATASOURCE_NAME", "bookshop", "SQL_STATEMENT", "SELECT * FROM NOSUCH");
			fail();
		} catch (RDSException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NOSUCH"));
		}
	}

	@Test
	public void badCredentialsResetAuthenticated() {
		RDSServer server = server("bad credentials", PORT);
		server.setPassword("wrong");
		try {
			run(server, DatabaseService.COMMAND_GET_DATASOURCES);
			fail();
		} catch (RDSException e) {
			assertTrue(e.getMessage().startsWith("Unable to authenticate"));
		}
		// A failed login both throws and leaves the server object not authenticated.
		assertFalse(server.getAuthenticated());
	}

	@Test
	public void unreachableServer() {
		try {
			run(server("down", DEAD_PORT), DatabaseService.COMMAND_GET_DATASOURCES);
			fail();
		} catch (RDSException e) {
			// The message joins the server description with the socket's "Connection refused".
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to contact the RDS server down"));
			assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
		}
	}

	/** A service of its own registered with the command processor and run through it. */
	public static class EchoService extends AbstractRDSService {
		/**
		 * Answers any command with "1:<length>:<text>", for example "1:5:hello" for "hello", which
		 * the test expects the processor to return as the one-item list [hello]. A params map
		 * without "text" throws NullPointerException.
		 */
		public byte[] ExecuteRDSCommand(RDSServer server, byte commandId, Map commandParams) {
			return ("1:" + commandParams.get("text").toString().length() + ":" + commandParams.get("text")).getBytes();
		}
	}

	@Test
	public void registeredServices() {
		// The database service holds id 2, so the first service added here gets 3.
		assertEquals(2, DatabaseService.SERVICE_DATABASE);
		byte id = RDSCommandProcessor.addService(new EchoService());
		try {
			assertEquals(3, id);
			// A second instance is refused with -1 while the first is registered; the form with
			// true replaces it and keeps the same id.
			assertEquals(-1, RDSCommandProcessor.addService(new EchoService()));
			assertEquals(id, RDSCommandProcessor.addService(new EchoService(), true));
			Map args = new HashMap();
			args.put("text", "hello");
			assertEquals("[hello]", RDSCommandProcessor.ExecuteCommand(server("services", PORT), id, (byte)0, args).toString());
		} finally {
			// Removed in finally so that a failed assertion does not leave service 3 registered
			// for other tests.
			RDSCommandProcessor.removeService(id);
		}
		assertNull(RDSCommandProcessor.getService(id));
		try {
			// Once removed, the id no longer resolves and executing on it throws with the id in
			// the message; adding again reuses id 3.
			RDSCommandProcessor.ExecuteCommand(server("services", PORT), id, (byte)0, null);
			fail();
		} catch (RDSException e) {
			assertEquals("RDS service 3 is not available.", e.getMessage());
		}
		assertEquals(id, RDSCommandProcessor.addService(new EchoService()));
		RDSCommandProcessor.removeService(id);
	}
}
