/*
 * Drives the RDS code through the entry points that other programs call. The first test uses a
 * VisualQueryBuilder attached to a QueryEditor opened from the Dataview. It sets connection, query
 * and stored-structure values through the builder and reads them back through both the builder and
 * the editor. It then sends one raw command to a reachable server, an unknown server and an
 * unreachable server. The second test relies on Contributions.Startup having already run. It then
 * checks external servers, lookups, property listeners and mappings against the shared server
 * list, which configure replaces.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.client.eclipse.jni.VisualQueryBuilder;
import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSPropertyListener;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.preferences.PreferenceConstants;
import com.adobe.rds.core.services.AbstractRDSService;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.views.DatabaseView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.Test;

/** What other programs call: the query-builder bridge and the server manager's public calls. */
public class CallsForOtherCodeTest extends RDSTestCase {

	@Test
	public void queryBuilderBridge() throws Exception {
		// Closing every editor first makes the QueryEditor opened below the active one, so
		// getActiveEditor returns it.
		page().closeAllEditors(false);
		// Down points at DEAD_PORT, which gives the failing command further down a configured
		// server that cannot be reached.
		configure(server("Local", PORT), server("Down", DEAD_PORT));
		ViewTestCase.project();
		((Action)field(page().showView(ViewTestCase.VIEW), "acQueryView")).run();
		// Running the view's acQueryView action opened this editor and made it active.
		QueryEditor editor = (QueryEditor)page().getActiveEditor();
		// Running a query first means the zero-row check after setQuery is made on an editor that
		// has already executed a query.
		editor.executeQuery("SELECT * FROM AUTHORS");
		VisualQueryBuilder builder = new VisualQueryBuilder(editor);

		// The builder pushes the server and data source into the editor's combo boxes, which the
		// next assertion reads.
		builder.setRDSServerAndDSNName("Local", "inventory");
		assertEquals("Local inventory", editor.cbServer.getText() + " " + editor.cbDatasource.getText());
		builder.setQuery("SELECT * FROM ITEMS");
		assertEquals("SELECT * FROM ITEMS", editor.getTextWidget().getText());
		assertEquals(0, ((TableViewer)field(editor, "resultSetViewer")).getTable().getItemCount());
		builder.setStoredInformation("structure");
		builder.addTableInformation("ITEMS");
		builder.setKeyName("SKU");
		builder.setMasterFieldsAndLabels("SKU,Item");
		builder.setHasIDLink("true");
		// The expected text shows that builder and editor hold the same stored structure. Table
		// information comes back as a collection. getDSN and getServerDescription return the
		// values given to setRDSServerAndDSNName.
		assertEquals("structure structure [ITEMS] SKU SKU,Item true inventory Local", builder.getStoredStructure() + " " + editor.storedStructure + " "
				+ builder.getTableInformation() + " " + builder.getKeyName() + " " + builder.getMasterFieldsAndLabels() + " "
				+ builder.getHasIDLink() + " " + builder.getDSN() + " " + builder.getServerDescription());

		// The same body bytes go to all three calls below, so only the server description and port
		// decide each outcome.
		String body = "6:1:X7:DSNINFO1:X1:X";
		byte[] reply = builder.executeRDSCommand("Local", "127.0.0.1", PORT, "http://127.0.0.1:" + PORT + "/rds/DBFUNCS", body.getBytes());
		// A good reply is a byte array that BreakByteArrayIntoVector splits into two entries here.
		assertEquals(2, AbstractRDSService.BreakByteArrayIntoVector(reply).size());
		// An unknown description yields null even though host, port and URL belong to a live
		// server.
		assertNull(builder.executeRDSCommand("Nowhere", "127.0.0.1", PORT, "http://127.0.0.1:" + PORT + "/rds/DBFUNCS", body.getBytes()));
		String[] failure = new String[1];
		// answering supplies OK to any prompt the failed contact shows, and the byte reply that
		// still comes back is read as text.
		answering("OK", null, () -> failure[0] = new String(builder.executeRDSCommand("Down", "127.0.0.1", DEAD_PORT,
				"http://127.0.0.1:" + DEAD_PORT + "/rds/DBFUNCS", body.getBytes())));
		// The failure reply is text that begins with -1: followed by the message naming the
		// server.
		assertTrue(failure[0], failure[0].startsWith("-1:Unable to contact the RDS server Down."));
	}

	@Test
	public void serverManagerCalls() {
		// Any exception thrown during earlyStartup was stored in failure, so null means every call
		// there completed.
		assertNull(Contributions.Startup.failure);
		// The recorded string starts with 1: and names the contributed default server. The
		// trailing true is removeExternalServer's result for the Early server.
		assertTrue(Contributions.Startup.servers, Contributions.Startup.servers.matches("1:.*Contributed.* true"));
		configure(server("Local", PORT));
		RDSServer external = server("External", PORT);
		RDSServerManager.addExternalServer(external);
		// Adding the same instance twice still leaves only one extra entry, as the size of two
		// shows.
		RDSServerManager.addExternalServer(external);
		assertEquals(2, RDSServerManager.getServerVector().size());
		// External servers come after the configured ones in the server vector.
		assertSame(external, RDSServerManager.getServerVector().get(1));
		assertTrue(RDSServerManager.removeExternalServer(external));
		assertEquals(1, RDSServerManager.getServerVector().size());

		RDSServer local = RDSServerManager.getServerFromDescription("Local");
		// The lookup by description, host and port returns the configured instance, and a port
		// that differs by one finds nothing.
		assertSame(local, RDSServerManager.getServerFromDescriptionHostPort("Local", "127.0.0.1", PORT));
		assertNull(RDSServerManager.getServerFromDescriptionHostPort("Local", "127.0.0.1", PORT + 1));
		// A fresh server with the same settings is turned into its preference string. Parsing that
		// string returns the configured instance, not a new object.
		assertSame(local, RDSServerManager.getRDSServerFromPreferencesString(RDSServerManager.getServerInfoPreferencesString(server("Local", PORT)).toString()));

		Vector<String> heard = new Vector<String>();
		// This listener is registered after the recording one. triggerPropertyChange does not pass
		// its exception on, since the test continues and both events are recorded.
		IRDSPropertyListener failing = (key, value) -> {
			throw new IllegalStateException();
		};
		IRDSPropertyListener listening = (key, value) -> heard.add(key + "=" + value);
		RDSServerManager.addPropertyListener(listening);
		RDSServerManager.addPropertyListener(failing);
		RDSServerManager.triggerPropertyChange("a", "1");
		RDSServerManager.triggerPropertyChange("b", "2");
		RDSServerManager.removePropertyListener(listening);
		assertEquals("[a=1, b=2]", heard.toString());

		// One mapping from a server directory to a client directory, keyed by the RDSServer
		// constants.
		Map mapping = new HashMap();
		mapping.put(RDSServer.SERVER_DIR_VIEW, "/srv");
		mapping.put(RDSServer.CLIENT_DIR_VIEW, "/home/www");
		local.addMapping(mapping);
		// Serialises the mappings while local still holds one. Clearing them afterwards lets the
		// following assertions show that writing the preference restores the mapping.
		String mappings = RDSServerManager.getAllServerMappingsPreferencesString();
		local.clearMappings();
		// Writing P_ServerMappings into the preference store reloads the mappings into the
		// configured servers, with no direct call on local.
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ServerMappings, mappings);
		assertEquals(1, local.getMappingCount());
		assertEquals("/home/www", local.getMapping(0).get(RDSServer.CLIENT_DIR_VIEW));
		// An empty string removes every mapping and leaves the preference empty for later tests.
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ServerMappings, "");
		assertEquals(0, local.getMappingCount());
	}
}
