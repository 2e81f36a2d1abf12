/*
 * Drives the RDS Configuration preference page through its widgets. The helpers open the dialog
 * without blocking and type into RDSServerEditor fields by their field names. They also fire the
 * events the page reacts to and select entries in its server list. The tests cover adding,
 * validating and removing servers, and Test Connection against good, wrong-password, unreachable
 * and prompting servers. Other tests cover the password prompt of RDSServerManager.ExecuteCommand
 * and opening the page from the Dataview. The rest cover the strings in which servers and mappings
 * are stored, URL building and the contributed defaults.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSServerListener;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.preferences.ConfigureRDSServersPage;
import com.adobe.rds.core.eclipse.preferences.PreferenceConstants;
import com.adobe.rds.core.eclipse.preferences.RDSServerEditor;
import com.adobe.rds.dataview.services.DatabaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/** RDS Configuration, Test Connection and the password prompt. */
public class PreferencesTest extends RDSTestCase {
	private PreferenceDialog dialog;

	@After
	public void close() {
		// Tests that press Apply and Close set dialog to null, because that button already closed
		// it.
		if (dialog != null) {
			dialog.close();
		}
	}

	private RDSServerEditor openPage(RDSServer... servers) {
		configure(servers);
		// With blocking turned off, open returns at once and the test keeps driving the visible
		// dialog.
		dialog = PreferencesUtil.createPreferenceDialogOn(shell(), "com.adobe.rds.core.eclipse.preferences.ConfigureRDSServers", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The page's first field editor is the server editor that all helpers work on.
		List fields = field(dialog.getSelectedPage(), "fields");
		return (RDSServerEditor)fields.get(0);
	}

	private static void type(RDSServerEditor editor, String field, String value) {
		Text text = field(editor, field);
		text.setText(value);
		// The page's checks run on KeyUp, which is why error messages can be read right after a
		// call to type.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	private String error() {
		return ((IDialogPage)dialog.getSelectedPage()).getErrorMessage();
	}

	private void select(RDSServerEditor editor, int index) {
		org.eclipse.swt.widgets.List list = field(editor, "list");
		list.setSelection(index);
		// setSelection sends no Selection event, so one is fired to load the chosen server into
		// the fields.
		list.notifyListeners(SWT.Selection, new Event());
	}

	private List<String> testConnection(String input) {
		// Any password prompt that appears is answered with input, and the returned list holds
		// every message shown.
		return answering("OK", input, () -> click(find(dialog.getShell(), Button.class, "Test Connection")));
	}

	@Test
	public void newServerIsStoredAndShownAtOnce() throws Exception {
		RDSServerEditor editor = openPage(server("First", PORT));
		Vector<Integer> updates = new Vector<Integer>();
		// Records the list size on each notification; the single entry [2] means one notification
		// arrived after Apply and Close.
		IRDSServerListener listener = servers -> updates.add(servers.size());
		RDSServerManager.addServerListener(listener);
		click(find(dialog.getShell(), Button.class, "New"));
		type(editor, "desc", "Stand-in");
		type(editor, "port", String.valueOf(PORT));
		type(editor, "timeout", "5");
		type(editor, "contextRoot", "app");
		type(editor, "username", "admin");
		type(editor, "password", "secret");
		// The click turns on password prompting for the new server.
		click(field(editor, "passwordPrompt"));
		click(find(dialog.getShell(), Button.class, "Apply and Close"));
		// The dialog is already closed, so close must not close it again.
		dialog = null;
		RDSServerManager.removeServerListener(listener);

		Vector servers = RDSServerManager.getServerVector();
		assertEquals(2, servers.size());
		RDSServer added = (RDSServer)servers.get(1);
		// a server that prompts for its password keeps none in the preferences
		assertEquals("Stand-in|127.0.0.1|" + PORT + "|5|app|admin||true", added.getDescription() + "|" + added.getHostName() + "|"
				+ added.getPort() + "|" + added.getTimeout() + "|" + added.getContextRoot() + "|" + added.getUserName() + "|"
				+ added.getPassword() + "|" + added.getPromptForPassword());
		String stored = RDSCorePlugin.getDefault().getPreferenceStore().getString(PreferenceConstants.P_RDSServers);
		assertTrue(stored, stored.contains("Stand-in") && !stored.contains("secret"));
		assertEquals("[2]", updates.toString());
	}

	@Test
	public void removeBlankAndDuplicateChecks() {
		RDSServerEditor editor = openPage(server("First", PORT), server("Second", PORT));
		// Selects Second, so that renaming it to First collides with the other entry.
		select(editor, 1);
		type(editor, "desc", "First");
		assertEquals("Another server already has this description.", error());
		type(editor, "desc", "");
		assertEquals("The description cannot be blank.", error());
		type(editor, "desc", "Second");
		type(editor, "host", "");
		assertEquals("The host name cannot be blank.", error());
		type(editor, "host", "127.0.0.1");
		type(editor, "port", "");
		assertEquals("The port number cannot be blank.", error());
		type(editor, "port", String.valueOf(PORT));
		// With every field valid again, the page shows no error.
		assertNull(error());

		// Removes the selected entry, Second, and only First is left after applying.
		click(find(dialog.getShell(), Button.class, "Remove"));
		click(find(dialog.getShell(), Button.class, "Apply and Close"));
		dialog = null;
		assertEquals(1, RDSServerManager.getServerVector().size());
		assertEquals("First", ((RDSServer)RDSServerManager.getServerVector().get(0)).getDescription());
	}

	@Test
	public void testConnection() {
		RDSServer bad = server("Bad password", PORT);
		bad.setPassword("wrong");
		RDSServer prompted = server("Prompted", PORT);
		prompted.setPromptForPassword(true);
		prompted.setPassword("wrong");
		// Four servers in list order, selected by index below.
		RDSServerEditor editor = openPage(server("Good", PORT), bad, server("Down", DEAD_PORT), prompted);
		select(editor, 0);
		assertEquals("[The connection test was successful.]", testConnection(null).toString());
		select(editor, 1);
		assertEquals("[The connection was made, but the user name or password is invalid.]", testConnection(null).toString());
		select(editor, 2);
		// An unreachable server shows more than one message, so they are joined to check both the
		// RDS text and the refused connection.
		String down = String.join("|", testConnection(null));
		assertTrue(down, down.contains("Unable to connect to the RDS server Down."));
		assertTrue(down, down.contains("Connection refused"));
		select(editor, 3);
		// The prompting server asks for a password and receives rds.password, or admin if that
		// property is unset. Its stored wrong password does not spoil the test.
		List<String> seen = testConnection(System.getProperty("rds.password", "admin"));
		assertTrue(seen.toString(), seen.contains("Enter the password for this server:"));
		assertTrue(seen.toString(), seen.contains("The connection test was successful."));
	}

	@Test
	public void passwordPrompt() {
		RDSServer server = server("Prompt", PORT);
		server.setPassword("wrong");
		server.setPromptForPassword(true);
		Vector[] result = new Vector[1];
		// Answering the prompt with Cancel makes ExecuteCommand return null and leaves the server
		// unauthenticated.
		List<String> seen = answering("Cancel", null,
				() -> result[0] = RDSServerManager.ExecuteCommand(shell(), server, DatabaseService.SERVICE_DATABASE, (byte)0, null));
		assertEquals("[Enter the password for the RDS server Prompt:]", seen.toString());
		assertNull(result[0]);
		assertFalse(server.getAuthenticated());

		answering("OK", System.getProperty("rds.password", "admin"),
				() -> result[0] = RDSServerManager.ExecuteCommand(shell(), server, DatabaseService.SERVICE_DATABASE, (byte)0, null));
		// With the right password the command returns two entries, and the typed password is kept
		// as the prompted password.
		assertEquals(2, result[0].size());
		assertEquals(System.getProperty("rds.password", "admin"), server.getPromptedPassword());
	}

	@Test
	public void rdsConfigurationFromTheDataview() throws Exception {
		configure(server("First", PORT));
		Action properties = field(page().showView("com.adobe.rds.dataview.views.DatabaseView"), "acProperties");
		String[] found = new String[1];
		// The dialog opened by the action holds the test thread until it closes. A timer 500 ms
		// later therefore inspects the open shells, records the three checks and closes the dialog
		// so that run returns.
		display().timerExec(500, () -> {
			for (Shell shell : display().getShells()) {
				if (shell.getData() instanceof PreferenceDialog) {
					PreferenceDialog prefs = (PreferenceDialog)shell.getData();
					found[0] = (prefs.getSelectedPage() instanceof ConfigureRDSServersPage) + " "
							+ (prefs.getPreferenceManager().find("OpeningPage.ContributedPage") != null) + " "
							+ (find(shell, Button.class, "Contributed button") != null);
					prefs.close();
				}
			}
		});
		properties.run();
		assertEquals("true true true", found[0]);
	}

	@Test
	public void serverListStrings() {
		RDSServer one = server("One", 8080);
		one.setContextRoot("ctx");
		one.setUseSSLConnection(true);
		one.setPromptForPassword(true);
		one.setTimeout(7);
		RDSServer two = server("Two:2", 80);
		// Writing and rereading gives back the same string, so every setting made above survives
		// the round trip.
		String stored = RDSServerManager.getAllServersInfoString(new Vector(List.of(one, two)), false);
		Vector back = RDSServerManager.getVectorFromPreferencesString(stored);
		assertEquals(stored, RDSServerManager.getAllServersInfoString(back, false));

		// strings stored before the timeout was added end each entry after the two flags
		String first = RDSServerManager.getServerInfoPreferencesString(one).toString().replaceFirst("([01][01])\\d+:$", "$1");
		// The pattern keeps the two trailing 0/1 flags and drops the digits and the colon after
		// them; for example an ending of 107: becomes 10.
		String second = RDSServerManager.getServerInfoPreferencesString(two).toString().replaceFirst("([01][01])\\d+:$", "$1");
		// Each shortened entry is preceded by its new length and a colon, after the count 2:, so
		// the entries can be read back.
		String old = "2:" + first.length() + ":" + first + second.length() + ":" + second;
		back = RDSServerManager.getVectorFromPreferencesString(old);
		assertEquals(2, back.size());
		// An entry with no timeout gets 30.
		assertEquals(30, ((RDSServer)back.get(0)).getTimeout());
		assertTrue(((RDSServer)back.get(0)).getUseSSLConnection());
		// A colon inside a description survives because every entry is read by its length.
		assertEquals("Two:2", ((RDSServer)back.get(1)).getDescription());
		assertEquals(30, ((RDSServer)back.get(1)).getTimeout());
	}

	@Test
	public void mappingStrings() {
		RDSServer one = server("One", 8080);
		Map mapping = new HashMap();
		mapping.put(RDSServer.SERVER_DIR_VIEW, "/srv/www");
		mapping.put(RDSServer.CLIENT_DIR_VIEW, "C:\\www");
		one.addMapping(mapping);
		RDSServer two = server("Two", 80);
		String stored = RDSServerManager.getAllServerMappingsPreferencesString(new Vector(List.of(one, two)));
		RDSServer oneAgain = server("One", 8080);
		// oneAgain starts with two mappings, and loading the stored string leaves exactly the one
		// stored mapping.
		oneAgain.addMapping(mapping);
		oneAgain.addMapping(mapping);
		RDSServerManager.setServerMappingsFromPreferencesString(new Vector(List.of(oneAgain, server("Two", 80))), stored);
		assertEquals(1, oneAgain.getMappingCount());
		assertEquals("C:\\www", oneAgain.getMapping(0).get(RDSServer.CLIENT_DIR_VIEW));

		// stored mappings reach the servers of a changed server list
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ServerMappings, stored);
		// One matches a stored entry and gets its mapping; Three has none stored.
		configure(server("One", 8080), server("Three", 80));
		assertEquals(1, ((RDSServer)RDSServerManager.getServerVector().get(0)).getMappingCount());
		// Clears the stored mappings so later tests start without them.
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_ServerMappings, "");
	}

	@Test
	public void urlStrings() {
		RDSServer server = server("url", 80);
		// With plain HTTP on port 80 the URL shows no port.
		assertEquals("http://127.0.0.1", server.getURLString());
		server.setUseSSLConnection(true);
		// Turning on SSL for a server on port 80 gives an https URL with port 443.
		assertEquals("https://127.0.0.1:443", server.getURLString());
		server.setPort(8543);
		server.setContextRoot("app");
		// A context root is appended after a slash, while a root of / adds nothing.
		assertEquals("https://127.0.0.1:8543/app", server.getURLString());
		server.setContextRoot("/");
		assertEquals("https://127.0.0.1:8543", server.getURLString());
	}

	@Test
	public void contributedDefaultsAndSsl() {
		Vector defaults = RDSServerManager.getVectorFromPreferencesString(
				RDSCorePlugin.getDefault().getPreferenceStore().getDefaultString(PreferenceConstants.P_RDSServers));
		RDSServer contributed = (RDSServer)defaults.get(0);
		assertEquals("Contributed admin true", contributed.getDescription() + " " + contributed.getUserName() + " " + contributed.getPromptForPassword());

		// The SSL port comes from rds.sslPort, or 8543 if that is unset.
		RDSServer ssl = server("ssl", Integer.getInteger("rds.sslPort", 8543));
		ssl.setHostName("localhost");
		ssl.setUseSSLConnection(true);
		// The data-source command over https gets back two entries.
		assertEquals(2, RDSServiceTest.run(ssl, DatabaseService.COMMAND_GET_DATASOURCES).size());
	}
}
