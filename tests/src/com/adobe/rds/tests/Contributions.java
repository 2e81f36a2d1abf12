/*
 * Holds the classes the test bundle contributes, each reduced to what a test needs to observe.
 * Behaviour switches and results live in static fields, so tests reach them without a handle to
 * the instances. DragDropTest uses DropListener. DataviewTest looks for the popup menu item, and
 * PreferencesTest looks for the preference page and button. CallsForOtherCodeTest reads what
 * Startup recorded.
 */
package com.adobe.rds.tests;

import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSPreferencesButtonProvider;
import com.adobe.rds.core.eclipse.IRDSPreferencesPage;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.dataview.components.DatabaseTreeView;
import com.adobe.rds.dataview.components.IRDSDataTreeDropListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.texteditor.ITextEditor;

/** What the test bundle contributes to the RDS extension points. */
public class Contributions {

	/** Takes the drops while active is set. */
	public static class DropListener implements IRDSDataTreeDropListener {
		/**
		 * DragDropTest sets this before a drop and clears it after each test; while it is false
		 * every drop is left to other handlers.
		 */
		static boolean active;
		/**
		 * Holds event.data from the last drop taken while active; nothing resets it between drops.
		 */
		static String dropped;

		public boolean setDragData(ISelection selData, ITextEditor editor, StyledText editorText, DragSourceEvent event, DatabaseTreeView treeView) {
			// Returns false for every drag, so this listener never supplies drag data itself.
			return false;
		}

		public boolean doDrop(ISelection selData, ITextEditor editor, StyledText editorText, DropTargetEvent event, DatabaseTreeView treeView) {
			if (active) {
				dropped = (String)event.data;
			}
			// Returning active reports whether the drop was handled; DragDropTest shows that a
			// handled drop leaves the editor text unchanged.
			return active;
		}

		public void doFinish(ITextEditor editor, StyledText editorText, DatabaseTreeView treeView) {
		}

		public boolean doAccept(ITextEditor editor, StyledText editorText, DatabaseTreeView treeView) {
			// Accepts every editor as a target.
			return true;
		}

		public boolean doDoubleClick(ISelection selData, ITextEditor editor, StyledText editorText, DatabaseTreeView treeView) {
			return false;
		}
	}

	public static class PopupMenu {
		public PopupMenu(TreeViewer viewer) {
		}

		public void fillContextMenu(IMenuManager manager) {
			// An Action with no run behaviour; DataviewTest.contextMenu checks only its label.
			manager.add(new Action("Contributed item") {
			});
		}
	}

	public static class PreferencePage extends org.eclipse.jface.preference.PreferencePage implements IRDSPreferencesPage {
		public PreferencePage() {
			super("Contributed page");
		}

		public String getPageId() {
			// PreferencesTest finds this page in the preference manager as
			// OpeningPage.ContributedPage.
			return "ContributedPage";
		}

		public void init(IWorkbench workbench) {
		}

		protected Control createContents(Composite parent) {
			return new Label(parent, SWT.NONE);
		}
	}

	public static class ButtonProvider implements IRDSPreferencesButtonProvider {
		static RDSServer selected;

		public Button getButton(Composite parent) {
			Button button = new Button(parent, SWT.PUSH);
			// PreferencesTest finds the button in the RDS Configuration dialog by this label.
			button.setText("Contributed button");
			return button;
		}

		public void setSelectedServer(RDSServer inServer) {
			selected = inServer;
		}
	}

	/** Calls the server manager from start-up code, before anything else has read the server list; the tests wait for it. */
	public static class Startup implements IStartup {
		/**
		 * The fields are volatile because Eclipse calls earlyStartup on a background thread, while
		 * the tests read them on their own thread.
		 */
		static volatile boolean done;
		static volatile Throwable failure;
		static volatile String servers;

		public void earlyStartup() {
			try {
				// Uses the test port, so the Early server has the same address as the live test
				// server.
				RDSServer server = RDSTestCase.server("Early", RDSTestCase.PORT);
				RDSServerManager.addExternalServer(server);
				// The result is discarded; an exception thrown here still ends up in failure.
				RDSServerManager.getAllServerMappingsPreferencesString();
				// Records the server list while Early is still present, followed by whether
				// removing it succeeded. The list is left as it was before this method ran.
				servers = RDSServerManager.getAllServersInfoString() + " " + RDSServerManager.removeExternalServer(server);
			} catch (Throwable t) {
				failure = t;
			} finally {
				// Set in finally so done becomes true after success and failure alike.
				done = true;
			}
		}
	}
}
