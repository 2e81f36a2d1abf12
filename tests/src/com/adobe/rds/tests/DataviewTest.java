/*
 * Exercises the RDS Dataview tree against the test servers. The tests cover browsing servers, data
 * sources, categories, tables and columns, and the error nodes left by unreachable or refusing
 * servers. They also cover refresh, drill-down, double-clicks into a QueryEditor, Show Table
 * Contents, a view embedded without a view site, the context menu and selection by server and
 * database. The ViewTestCase helpers expand and select nodes and run actions. answering returns
 * the prompt texts seen while its runnable runs, and the assertions inspect them.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.dataview.components.DatabaseTreeView;
import com.adobe.rds.dataview.components.TableNode;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.services.DatabaseService;
import com.adobe.rds.dataview.views.DatabaseView;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.WorkbenchPart;
import org.junit.Test;

/** The RDS Dataview's jobs. */
public class DataviewTest extends ViewTestCase {
	@Test
	public void browse() {
		expand("Local");
		// Expanding a server lists its data sources, and each data source has the same four
		// category nodes.
		assertEquals("[bookshop, inventory]", names(node("Local").getChildren()).toString());
		assertEquals("[Tables, Views, Synonyms, System Tables]", names(node("Local", "bookshop").getChildren()).toString());
		expand("Local", "bookshop", "Tables");
		assertEquals("[APP.AUTHORS, APP.BOOKS, APP.ORDERS, APP.ORDER_LINES]", names(node("Local", "bookshop", "Tables").getChildren()).toString());
		// Synonyms is checked without being expanded itself, so its children are already loaded at
		// this point.
		assertEquals("[APP.WRITERS]", names(node("Local", "bookshop", "Synonyms").getChildren()).toString());
		expand("Local", "bookshop", "Tables", "APP.BOOKS");
		// Each column label shows name, type and size, with required added for some columns;
		// getInsertName gives just the name.
		assertEquals("[ID (INTEGER 10) required, TITLE (VARCHAR 100) required, AUTHOR_ID (INTEGER 10), PRICE (DECIMAL 8), PUBLISHED (DATE 10)]",
				names(node("Local", "bookshop", "Tables", "APP.BOOKS").getChildren()).toString());
		assertEquals("TITLE", node("Local", "bookshop", "Tables", "APP.BOOKS").getChildren()[1].getInsertName());

		// After the first expansion the data-source list is in the cache, stored under a null
		// argument.
		assertNotNull(cache().getCachedResult(local, DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_DATASOURCES, null));

		// For the unreachable server, the first message is the contact error, and the server's
		// only child becomes Unable to connect.
		List<String> seen = answering("OK", null, () -> expand("Down"));
		assertTrue(seen.toString(), seen.get(0).startsWith("Unable to contact the RDS server Down."));
		assertEquals("[Unable to connect]", names(node("Down").getChildren()).toString());
		// Collapsing the failed server puts the Contacting server... placeholder back in place of
		// the error node.
		toggle(node("Down"), false);
		assertEquals("[Contacting server...]", names(node("Down").getChildren()).toString());
		// Refused fails with an authentication message instead, and it gets the same error node.
		seen = answering("OK", null, () -> expand("Refused"));
		assertTrue(seen.toString(), seen.get(0).startsWith("Unable to authenticate"));
		assertEquals("[Unable to connect]", names(node("Refused").getChildren()).toString());
	}

	@Test
	public void retryWithTheBareTableName() {
		expand("Local");
		TreeParent tables = expand("Local", "inventory", "Tables");
		// NOSUCH is a schema the server lacks. The columns of ITEMS still load below, so the
		// lookup also tries the bare table name.
		TableNode table = new TableNode("NOSUCH", "ITEMS");
		table.addChild(new TreeParent("Contacting server..."));
		tables.addChild(table);
		// The refresh makes the viewer show the new node before toggle expands it; the placeholder
		// child makes it expandable.
		viewer.refresh(tables);
		toggle(table, true);
		assertEquals("[SKU (VARCHAR 12) required, DESCRIPTION (VARCHAR 80), UNIT_PRICE (DECIMAL 10) required]", names(table.getChildren()).toString());
	}

	@Test
	public void refreshRebuildsTheServerAndReexpands() {
		expand("Local");
		expand("Local", "inventory", "Tables");
		TreeParent old = node("Local", "inventory", "Tables", "APP.ITEMS");
		select(old);
		// After the refresh the selected node is a new object with the same name, and its Tables
		// parent is expanded again.
		run("acRefresh");
		TreeObject selected = (TreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement();
		assertEquals("APP.ITEMS", selected.getName());
		assertNotSame(old, selected);
		assertEquals("Tables", selected.getParent().getName());
		assertTrue(viewer.getExpandedState(selected.getParent()));
	}

	@Test
	public void refreshAfterANullDatasourceListWasCached() {
		expand("Local");
		// A null data-source list is cached for local, yet after the refresh both data sources
		// show again.
		cache().saveCachedResult(local, DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_DATASOURCES, null, null);
		select(node("Local", "bookshop"));
		run("acRefresh");
		assertEquals("[bookshop, inventory]", names(node("Local").getChildren()).toString());
	}

	@Test
	public void drillDown() {
		expand("Local");
		DrillDownAdapter drill = field(view, "drillDownAdapter");
		TreeParent tables = node("Local", "bookshop", "Tables");
		// Tables has not been expanded, so it still holds only the placeholder.
		assertEquals("[Contacting server...]", names(tables.getChildren()).toString());
		// goInto makes Tables the viewer input, and after flush its real children have replaced
		// the placeholder.
		drill.goInto(tables);
		flush();
		assertSame(tables, viewer.getInput());
		assertEquals("APP.AUTHORS", tables.getChildren()[0].getName());
		drill.goInto(tables.getChildren()[0]);
		// goBack returns from the table to the earlier input, Tables.
		drill.goBack();
		assertSame(tables, viewer.getInput());
		drill.goHome();
		flush();
		// After goHome restores the original input, there is no further home to go to.
		assertFalse(drill.canGoHome());
	}

	@Test
	public void doubleClick() throws Exception {
		project();
		expand("Local");
		expand("Local", "bookshop", "Tables");
		expand("Local", "bookshop", "Tables", "APP.BOOKS");
		select(node("Local", "bookshop", "Tables", "APP.BOOKS"));
		// acQueryView opens a QueryEditor for the selected table, and the double-clicks below
		// write into it.
		run("acQueryView");
		QueryEditor editor = (QueryEditor)page().getActiveEditor();
		select(node("Local", "bookshop", "Tables", "APP.BOOKS").getChildren()[1]);
		// Double-clicking a column puts its insert name in the editor and sets the server and
		// data-source combos to where that column lives.
		run("doubleClickAction");
		assertEquals("TITLE", editor.getTextWidget().getText());
		assertEquals("Local bookshop", editor.cbServer.getText() + " " + editor.cbDatasource.getText());

		select(node("Local", "inventory"));
		// Double-clicking a data source changes only the data-source combo.
		run("doubleClickAction");
		assertEquals("inventory", editor.cbDatasource.getText());
		// configure replaces the server list with Other plus the existing local instance, so the
		// editor can be switched away from Local.
		configure(server("Other", PORT), local);
		editor.selectRDSServer("Other");
		select(node("Local"));
		run("doubleClickAction");
		assertEquals("Local", editor.cbServer.getText());

		expand("Local");
		TreeParent views = node("Local", "inventory", "Views");
		assertFalse(viewer.getExpandedState(views));
		select(views);
		// Double-clicking a category node expands it and loads its children.
		run("doubleClickAction");
		assertTrue(viewer.getExpandedState(views));
		assertEquals("[APP.LOW_STOCK]", names(views.getChildren()).toString());
	}

	@Test
	public void showTableContents() throws Exception {
		project();
		expand("Local");
		expand("Local", "inventory", "Tables");
		select(node("Local", "inventory", "Tables", "APP.STOCK"));
		// The action is enabled while a table node is selected.
		assertTrue(((Action)field(view, "acShowTable")).isEnabled());
		run("acShowTable");
		QueryEditor editor = (QueryEditor)page().getActiveEditor();
		assertEquals("inventory", editor.cbDatasource.getText());
		// The editor opened by the action has already run a query on the table, and its result
		// table shows four rows.
		assertEquals(4, ((TableViewer)field(editor, "resultSetViewer")).getTable().getItemCount());
	}

	@Test
	public void embeddedWithoutAViewSite() throws Exception {
		// IFile.create fails on an existing file, so a file left from an earlier run is reused.
		IFile file = project().getFile("embedded.sql");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		WorkbenchPart editor = (WorkbenchPart)IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor");
		Shell shell = new Shell(display());
		DatabaseView embedded = new DatabaseView();
		// The view is anchored to a plain text editor and built inside a bare Shell, so it has no
		// view site.
		embedded.setAnchor(editor);
		try {
			embedded.createPartControl(shell);
			DatabaseTreeView tree = field(embedded, "viewer");
			// The first root element of the tree is the first configured server.
			Object server = ((ITreeContentProvider)tree.getContentProvider()).getElements(tree.getInput())[0];
			List<String> seen = answering("OK", null, () -> {
				tree.setSelection(new StructuredSelection(server));
				Event event = new Event();
				event.item = tree.testFindItem(server);
				// SWT reports a double-click or Enter as DefaultSelection. Here the event expands
				// the server, and the empty list below shows that no prompt appears.
				tree.getTree().notifyListeners(SWT.DefaultSelection, event);
				flush();
			});
			assertEquals("[]", seen.toString());
			assertTrue(tree.getExpandedState(server));
			assertEquals("[bookshop, inventory]", names(((TreeParent)server).getChildren()).toString());
		} finally {
			// Both run in finally, so a failed assertion still disposes the shell and the view.
			shell.dispose();
			embedded.dispose();
		}
	}

	@Test
	public void contextMenu() {
		List<String> items = menuItems(viewer.getControl().getMenu());
		// containsAll accepts extra items; Contributed item comes from Contributions.PopupMenu.
		assertTrue(items.toString(), items.containsAll(List.of("RDS Configuration", "Refresh", "RDS Query Viewer", "Show Table Contents", "Go Into", "Contributed item")));
	}

	@Test
	public void setServerAndDatabaseSkipsAnEmptyTablesCategory() {
		expand("Local");
		expand("Local", "bookshop", "Tables");
		// With Tables emptied, setServerAndDatabase selects APP.BOOK_TITLES, a node outside that
		// category.
		node("Local", "bookshop", "Tables").clearChildren();
		viewer.setServerAndDatabase(local, "bookshop");
		assertEquals("APP.BOOK_TITLES", ((TreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement()).getName());
	}
}
