/*
 * Drives the query editor that the database view's query action opens. Before each test, open()
 * configures two servers on PORT, makes sure the demo project exists, shows the view and runs its
 * acQueryView action, then keeps the resulting editor in the editor field. Tests set query text
 * and run executeQuery through answering, so any message dialog is read, closed with OK and its
 * text returned; an empty list means no dialog appeared. Results are read from the editor's
 * private result table and info labels through field reflection. Other tests cover the editor's
 * temp files, its text menu and actions, and the dialogs that command errors raise.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.file.RDSTempFileManager;
import com.adobe.rds.core.eclipse.preferences.PreferenceConstants;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.services.DatabaseService;
import com.adobe.rds.dataview.views.DatabaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.Before;
import org.junit.Test;

/** The RDS Query Viewer as the Dataview opens it. */
public class QueryViewerTest extends RDSTestCase {
	/**
	 * Set by open() before each test from the active editor after the query action runs, so the
	 * cast only holds if that action opened a QueryEditor.
	 */
	QueryEditor editor;

	@Before
	public void open() throws Exception {
		// Editors are closed without saving first, so the action below has to open the editor
		// itself and getActiveEditor returns it.
		page().closeAllEditors(false);
		configure(server("Local", PORT), server("Second", PORT));
		// The editor's file lives in the demo project, as the path checked in the first test
		// shows, so the project is created and opened before the action runs.
		ViewTestCase.project();
		DatabaseView view = (DatabaseView)page().showView(ViewTestCase.VIEW);
		((Action)field(view, "acQueryView")).run();
		editor = (QueryEditor)page().getActiveEditor();
	}

	/**
	 * The result table is private to the editor and is reached by its field name, so renaming that
	 * field breaks every test that uses this.
	 */
	Table table() {
		return ((TableViewer)field(editor, "resultSetViewer")).getTable();
	}

	/**
	 * Joins the two info labels, for example "Rows returned: 3 / Rows displayed: 3" after the
	 * three-row authors query.
	 */
	String labels() {
		return ((Label)field(editor, "lblRowInfo")).getText() + " / " + ((Label)field(editor, "lblDisplayInfo")).getText();
	}

	/**
	 * Returns the texts of any dialogs the query raised, each answered with OK; "[]" means it ran
	 * without a message.
	 */
	List<String> execute(String sql) {
		editor.setQueryText(sql);
		return answering("OK", null, () -> editor.executeQuery());
	}

	@Test
	public void opensOnATempFileWithTheServersAndDatasources() throws Exception {
		IFile file = ((FileEditorInput)editor.getEditorInput()).getFile();
		// The editor works on a workspace file named after the viewer, placed in the project's
		// .rdsTempFiles folder.
		assertTrue(file.getLocation().toString(), file.getLocation().toString().endsWith("/demo/.rdsTempFiles/RDS Query Viewer"));
		// Both configured servers are offered in the order they were configured, and the first one
		// is selected.
		assertEquals("[Local, Second]", List.of(editor.cbServer.getItems()).toString());
		assertEquals("Local", editor.cbServer.getText());
		assertEquals("[bookshop, inventory]", List.of(editor.cbDatasource.getItems()).toString());

		// Running the action again while the editor is open must bring back the same editor and
		// must not open a second one.
		DatabaseView view = (DatabaseView)page().findView(ViewTestCase.VIEW);
		((Action)field(view, "acQueryView")).run();
		assertSame(editor, page().getActiveEditor());
		assertEquals(1, page().getEditorReferences().length);
	}

	@Test
	public void aProjectIsNeeded() throws Exception {
		// With no editor open, the action has to find a project for its file. The first round
		// closes the demo project and the second deletes it; each round must show its own message
		// and open nothing.
		page().closeAllEditors(false);
		DatabaseView view = (DatabaseView)page().findView(ViewTestCase.VIEW);
		ResourcesPlugin.getWorkspace().getRoot().getProject("demo").close(null);
		List<String> seen = answering("OK", null, () -> ((Action)field(view, "acQueryView")).run());
		assertEquals("[No open project was found to hold the file RDS Query Viewer. Create or open a project first.]", seen.toString());
		assertNull(page().getActiveEditor());

		ResourcesPlugin.getWorkspace().getRoot().getProject("demo").delete(true, null);
		seen = answering("OK", null, () -> ((Action)field(view, "acQueryView")).run());
		assertEquals("[The RDS Query Viewer needs a project in the workspace. Create a project first.]", seen.toString());
		assertNull(page().getActiveEditor());

		// Once the project is back, the action succeeds and the editor's file exists on disk.
		ViewTestCase.project();
		((Action)field(view, "acQueryView")).run();
		assertTrue(((FileEditorInput)page().getActiveEditor().getEditorInput()).getFile().exists());
	}

	@Test
	public void executeShowsHeadersRowsAndCounts() {
		// Pins the query to the bookshop datasource on Local so it runs there.
		editor.selectDatasource("Local", "bookshop");
		assertEquals("[]", execute("SELECT NAME, COUNTRY FROM AUTHORS ORDER BY ID").toString());
		assertEquals("NAME", table().getColumn(0).getText());
		assertEquals("Smith, John", table().getItem(0).getText(0));
		assertEquals("Rows returned: 3 / Rows displayed: 3", labels());

		// A large system query: the test expects exactly 50 table items while the returned count
		// has at least three digits, so the display is capped below the number returned.
		execute("SELECT * FROM SYS.SYSCOLUMNS");
		assertEquals(50, table().getItemCount());
		assertTrue(labels(), labels().matches("Rows returned: \\d{3,} / Rows displayed: 50"));
	}

	@Test
	public void executeAfterTheSelectedServerIsRenamed() {
		// One write, as the preference page makes; configure() empties the list first, which would clear the selection.
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_RDSServers,
				RDSServerManager.getAllServersInfoString(new Vector(List.of(server("Main", PORT), server("Second", PORT))), false));
		// Local was replaced by Main with the same host and port. The editor's selection moves to
		// Main and keeps its datasource, and a query there still returns the three authors.
		assertEquals("Main bookshop", editor.cbServer.getText() + " " + editor.cbDatasource.getText());
		assertEquals("[]", execute("SELECT NAME FROM AUTHORS").toString());
		assertEquals(3, table().getItemCount());
	}

	@Test
	public void textMenu() {
		List<String> logged = new ArrayList<String>();
		// Collects every status logged to the platform while the menu is built. The assertion
		// below requires none, so an error raised while filling the menu fails the test even when
		// the items look right.
		ILogListener listener = (status, plugin) -> logged.add(status.toString());
		Platform.addLogListener(listener);
		List<String> items;
		try {
			items = menuItems(editor.getTextWidget().getMenu());
		} finally {
			// Removed in finally so that an exception in menuItems does not leave the listener
			// attached for later tests.
			Platform.removeLogListener(listener);
		}
		assertEquals("[]", logged.toString());
		assertTrue(items.toString(), items.containsAll(List.of("Undo", "Cut", "Copy", "Paste")));
	}

	@Test
	public void errors() {
		// Three failure paths of executeQuery: SQL that does not parse, a missing table reported
		// by the server, and no datasource once the list is cleared.
		assertEquals("[Enter a valid SQL statement.]", execute("SELEC").toString());
		assertEquals("[Table/View 'NOSUCH' does not exist.]", execute("SELECT * FROM NOSUCH").toString());
		// Emptying the datasource combo leaves nothing selected, so the editor must refuse the
		// query with its own message.
		editor.cbDatasource.removeAll();
		assertEquals("[Select a datasource.]", execute("SELECT * FROM AUTHORS").toString());
	}

	@Test
	public void deleteAndSelectAll() {
		// With a caret and no selection, DELETE removes the character after the caret: at offset 0
		// of "SELECT 1" it removes "S".
		editor.setQueryText("SELECT 1");
		editor.getTextWidget().setSelection(0);
		editor.getAction(ITextEditorActionConstants.DELETE).run();
		assertEquals("ELECT 1", editor.getTextWidget().getText());
		// Once everything is selected, DELETE removes the whole selection and leaves empty text.
		editor.getAction(ITextEditorActionConstants.SELECT_ALL).run();
		assertEquals("ELECT 1", editor.getTextWidget().getSelectionText());
		editor.getAction(ITextEditorActionConstants.DELETE).run();
		assertEquals("", editor.getTextWidget().getText());

		editor.setQueryText("SELECT 1");
		// Offset 8 is the end of the eight-character text, so nothing follows the caret and the
		// text stays unchanged.
		editor.getTextWidget().setSelection(8);
		editor.getAction(ITextEditorActionConstants.DELETE).run();
		assertEquals("SELECT 1", editor.getTextWidget().getText());
	}

	@Test
	public void tempFilesMadeToBeDeletedAreRemoved() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		// The last argument marks whether clearAllTempFilesFromDisk removes the file; asking again
		// for the same name returns the same file.
		IFile kept = RDSTempFileManager.getInstance().getRDSTempFile(project, "kept.sql", false);
		IFile doomed = RDSTempFileManager.getInstance().getRDSTempFile(project, "doomed.sql", true);
		assertSame(kept, RDSTempFileManager.getInstance().getRDSTempFile(project, "kept.sql", false));
		assertTrue(doomed.exists());
		// Only the file created with true is removed; the kept file stays.
		RDSTempFileManager.getInstance().clearAllTempFilesFromDisk();
		assertFalse(doomed.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void errorDialogs() {
		Map args = new HashMap();
		args.put("DATASOURCE_NAME", "nosuch");
		args.put("TABLE_NAME", "X");
		// An unknown datasource name reaches the server and comes back as an error dialog that
		// names it.
		List<String> seen = answering("OK", null, () -> RDSServerManager.ExecuteCommand(shell(), server("Local", PORT), DatabaseService.SERVICE_DATABASE,
				DatabaseService.COMMAND_GET_COLUMNS_FOR_TABLE, args));
		assertEquals("[The datasource nosuch is not known to this RDS server.]", seen.toString());

		RDSServer badPassword = server("Bad password", PORT);
		badPassword.setPassword("wrong");
		// With a wrong password this call returns null and raises no dialog.
		seen = answering("OK", null, () -> assertNull(RDSServerManager.ExecuteCommand(shell(), badPassword, DatabaseService.SERVICE_DATABASE,
				DatabaseService.COMMAND_GET_SUPPORTEDCOMMANDS, null)));
		assertEquals("[]", seen.toString());

		// Nothing listens on DEAD_PORT, so the connection is refused. The dialog gives the server
		// name, a blank line and then the socket message; (?s) lets the trailing .* span lines.
		seen = answering("OK", null, () -> RDSServerManager.ExecuteCommand(shell(), server("Down", DEAD_PORT), DatabaseService.SERVICE_DATABASE,
				DatabaseService.COMMAND_GET_SUPPORTEDCOMMANDS, null));
		assertEquals(1, seen.size());
		assertTrue(seen.get(0), seen.get(0).matches("(?s)Unable to contact the RDS server Down\\.\n\nConnection refused .*"));
	}
}
