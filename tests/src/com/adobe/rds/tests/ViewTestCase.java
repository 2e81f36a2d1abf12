/*
 * Base for tests of the database view. Before each test it configures three servers: Local on
 * PORT, Down on DEAD_PORT, and Refused with a wrong password. It then shows the view and keeps the
 * view, its private tree viewer and the Local server in fields. Helpers find nodes through the
 * viewer's content provider by name, expand or collapse them with the same tree events a click
 * sends, select nodes, and run the view's actions by field name. Each helper flushes the event
 * loop afterwards so the tree has caught up.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSCacheProvider;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.dataview.components.DatabaseTreeView;
import com.adobe.rds.dataview.components.TableNode;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.services.DatabaseService;
import com.adobe.rds.dataview.services.DatabaseServiceCache;
import com.adobe.rds.dataview.views.DatabaseView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.DrillDownAdapter;
import org.junit.Before;
import org.junit.Test;

/** The RDS Dataview opened as the workbench opens it, on the stand-in server and one that is down, and its tree driven as a user does. */
public abstract class ViewTestCase extends RDSTestCase {
	static final String VIEW = "com.adobe.rds.dataview.views.DatabaseView";
	DatabaseView view;
	DatabaseTreeView viewer;
	RDSServer local;

	@Before
	public void openView() throws Exception {
		page().closeAllEditors(false);
		RDSServer refused = server("Refused", PORT);
		refused.setPassword("wrong");
		configure(server("Local", PORT), server("Down", DEAD_PORT), refused);
		// Taken from the manager's vector rather than the object passed to configure, so tests
		// hold the entry the manager keeps.
		local = (RDSServer)com.adobe.rds.core.eclipse.RDSServerManager.getServerVector().get(0);
		view = (DatabaseView)page().showView(VIEW);
		viewer = field(view, "viewer");
		flush();
	}

	/**
	 * Returns the last DatabaseServiceCache among the plugin's cache providers, or null when there
	 * is none.
	 */
	static DatabaseServiceCache cache() {
		DatabaseServiceCache cache = null;
		for (IRDSCacheProvider provider : RDSCorePlugin.getDefault().getCacheProviders()) {
			cache = provider instanceof DatabaseServiceCache ? (DatabaseServiceCache)provider : cache;
		}
		return cache;
	}

	/**
	 * Creates the demo project only if it is missing and then opens it, so calling it repeatedly
	 * leaves one open project.
	 */
	static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/**
	 * Resolves a path of names from the root elements down. Each name must match a child at its
	 * level, or the assertion fails and lists the names found there; with duplicate names the last
	 * one wins. Every node on the path must be a TreeParent.
	 */
	TreeParent node(String... path) {
		Object[] level = ((org.eclipse.jface.viewers.ITreeContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
		TreeObject node = null;
		for (String name : path) {
			node = null;
			for (Object child : level) {
				if (((TreeObject)child).getName().equals(name)) {
					node = (TreeObject)child;
				}
			}
			assertNotNull(name + " in " + names(level), node);
			level = ((TreeParent)node).getChildren();
		}
		return (TreeParent)node;
	}

	static List<String> names(Object[] nodes) {
		List<String> names = new ArrayList<String>();
		for (Object node : nodes) {
			names.add(node.toString());
		}
		return names;
	}

	/** Expands or collapses the node's tree item as a click on its toggle does. */
	TreeParent toggle(TreeParent node, boolean expand) {
		// Reveal first so the tree item exists. The Expand or Collapse event is sent before
		// setExpanded because the viewer creates the child items in its listener, as it does for a
		// real click.
		viewer.reveal(node);
		TreeItem item = (TreeItem)viewer.testFindItem(node);
		Event event = new Event();
		event.item = item;
		viewer.getTree().notifyListeners(expand ? SWT.Expand : SWT.Collapse, event);
		item.setExpanded(expand);
		flush();
		return node;
	}

	TreeParent expand(String... path) {
		return toggle(node(path), true);
	}

	void select(TreeObject node) {
		// Selects and reveals the node, then flushes so selection listeners have run.
		viewer.setSelection(new StructuredSelection(node), true);
		flush();
	}

	/**
	 * Looks up an Action field of the view by name, for example "acQueryView", runs it and
	 * flushes.
	 */
	void run(String action) {
		((Action)field(view, action)).run();
		flush();
	}
}
