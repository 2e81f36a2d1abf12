/*
 * Shared static helpers for the workbench tests, meant for the UI thread. server builds RDSServer
 * objects on the loopback host with credentials taken from system properties, and configure writes
 * them to the core plugin's preference store, where RDSServerManager reads them. answering runs an
 * action while a timer looks for dialog shells the action opens, records their label texts and
 * presses a named button, so tests can get past modal dialogs with no one at the screen. find,
 * texts and textOf walk widget trees by text, menuItems reads a context menu, and field reads
 * private fields by reflection.
 */
package com.adobe.rds.tests;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.preferences.PreferenceConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the tests: servers on the stand-in, dialogs answered as a user would, widgets found
 * by their text.
 */
public abstract class RDSTestCase {
	/**
	 * The port comes from the rds.port system property, default 8500. DEAD_PORT 1 is expected to
	 * have nothing listening, so connections to it are refused.
	 */
	static final int PORT = Integer.getInteger("rds.port", 8500);
	static final int DEAD_PORT = 1;

	static RDSServer server(String description, int port) {
		RDSServer server = new RDSServer("127.0.0.1", description, port, "");
		// User and password come from the rds.user and rds.password properties, both defaulting to
		// admin.
		server.setUserName(System.getProperty("rds.user", "admin"));
		server.setPassword(System.getProperty("rds.password", "admin"));
		return server;
	}

	/** Stores the servers as the preference pages do; RDSServerManager picks them up. */
	static Vector configure(RDSServer... servers) {
		RDSServerManager.getServerVector();
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_RDSServers, "0:");
		RDSCorePlugin.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_RDSServers,
				RDSServerManager.getAllServersInfoString(new Vector(Arrays.asList(servers)), false));
		// Returns the servers as RDSServerManager now holds them, which the tests rely on being in
		// the given order.
		return RDSServerManager.getServerVector();
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Dispatches queued UI events until none is left, without sleeping, so pending UI work runs
	 * before assertions.
	 */
	static void flush() {
		while (display().readAndDispatch()) {
		}
	}

	static void waitFor(BooleanSupplier condition) {
		// Spins the event loop until the condition holds or 10 seconds pass. It returns quietly on
		// timeout, so a caller has to check the condition again.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display().readAndDispatch()) {
				display().sleep();
			}
		}
	}

	/**
	 * Runs the action; each dialog it opens is read (its labels' texts are returned), given the
	 * input in its first text field when input is not null, and closed with the named button.
	 */
	static List<String> answering(String button, String input, Runnable action) {
		List<String> seen = new ArrayList<String>();
		// Held in an array so the anonymous watcher can see the flag switched off once the action
		// ends.
		boolean[] running = { true };
		// Shells that were open before the action are ignored, so only dialogs the action opens
		// get answered.
		List<Shell> before = Arrays.asList(display().getShells());
		// The watcher fires every 50 ms on the UI thread. A modal dialog runs its own event loop,
		// so the watcher still fires while action.run() is blocked inside that dialog.
		Runnable watcher = new Runnable() {
			public void run() {
				if (!running[0]) {
					return;
				}
				for (Shell shell : display().getShells()) {
					// Each shell is answered only once, marked by its "answered" data, and only
					// shells whose data is a JFace Window count.
					if (shell.isVisible() && shell.getData() instanceof Window && shell.getData("answered") == null && !before.contains(shell)) {
						shell.setData("answered", Boolean.TRUE);
						for (String label : texts(shell, Label.class)) {
							if (!label.isBlank()) {
								seen.add(label);
							}
						}
						Text text = input == null ? null : find(shell, Text.class, null);
						if (text != null) {
							text.setText(input);
							// KeyUp is sent by hand because setText does not fire key listeners,
							// and a dialog may use them to update itself after input.
							text.notifyListeners(SWT.KeyUp, new Event());
						}
						Button answer = find(shell, Button.class, button);
						// If the button is missing, the shell is closed anyway so the action can
						// return, and a note listing the buttons found goes into the result.
						if (answer == null) {
							seen.add("no button " + button + " in " + texts(shell, Button.class));
							shell.close();
						} else {
							click(answer);
						}
					}
				}
				// Re-arms itself each time; once running is false, the next firing returns without
				// rescheduling, which ends the loop.
				display().timerExec(50, this);
			}
		};
		display().timerExec(50, watcher);
		try {
			action.run();
		} finally {
			// Switched off in finally so that an action that throws still stops the watcher.
			running[0] = false;
		}
		return seen;
	}

	static void click(Button button) {
		// Check boxes and radio buttons flip their state before the Selection event, as a real
		// click does.
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The first control of the type under parent whose text is the given one, or the first one at all for null. */
	static <T extends Control> T find(Control parent, Class<T> type, String text) {
		// Searches depth-first, testing the parent before its children, so the first match in tree
		// order wins.
		if (type.isInstance(parent) && (text == null || text.equals(textOf(parent)))) {
			return type.cast(parent);
		}
		if (parent instanceof Composite) {
			for (Control child : ((Composite)parent).getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Shows the menu as SWT does and returns its items' texts without mnemonics and accelerators. */
	static List<String> menuItems(Menu menu) {
		// The menu's Show listeners are what fill it, so they run before the items are read, and
		// Hide follows afterwards.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			// Strips the mnemonic "&" and everything from a tab onward, so "&Copy\tCtrl+C" becomes
			// "Copy".
			items.add(item.getText().replaceAll("&|\t.*", ""));
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return items;
	}

	static <T extends Control> List<String> texts(Control parent, Class<T> type) {
		List<String> texts = new ArrayList<String>();
		if (type.isInstance(parent)) {
			texts.add(textOf(parent));
		}
		if (parent instanceof Composite) {
			for (Control child : ((Composite)parent).getChildren()) {
				texts.addAll(texts(child, type));
			}
		}
		return texts;
	}

	private static String textOf(Control control) {
		// Only buttons, labels and text fields have text here; any other control counts as empty.
		String text = control instanceof Button ? ((Button)control).getText()
				: control instanceof Label ? ((Label)control).getText() : control instanceof Text ? ((Text)control).getText() : "";
		return text.replace("&", "");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object target, String name) {
		// Walks up the class chain because getDeclaredField sees only the fields of that exact
		// class; a name found in no class throws IllegalArgumentException.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T)field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
