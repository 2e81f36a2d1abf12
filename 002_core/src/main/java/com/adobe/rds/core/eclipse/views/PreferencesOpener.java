/*
 * Opens a preference dialog that shows only RDS pages. A GenericOpening root node holds the server
 * page and any pages contributed through the core plugin's preference-page elements as children.
 * openPreferences builds this node tree, checks the requested id against the ids it added, and
 * selects the matching node in an RDSPrefDialog. getRegisteredPages instantiates the contributed
 * classes and keeps those that implement IRDSPreferencesPage.
 */
package com.adobe.rds.core.eclipse.views;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.eclipse.IRDSPreferencesPage;
import com.adobe.rds.core.eclipse.preferences.ConfigureRDSServersPage;
import com.adobe.rds.core.eclipse.preferences.GenericOpening;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;

public class PreferencesOpener {

	private static String openingNodeId;
	/**
	 * Public so callers can pass it as the id that opens the dialog on the server page.
	 */
	public static String serversNodeId;
	static
	{
		openingNodeId = "OpeningPage";
		serversNodeId = "ConfigureRDSServers";
	}

	/**
	 * Opens the preferences dialog and configures it to show the page with the supplied id.
	 * 
	 * @param shell
	 * @param id
	 */
	public static void openPreferences(Shell shell, String id)
	{
		List<IRDSPreferencesPage> pages = getRegisteredPages();

		GenericOpening rdsOpening = new GenericOpening(Messages.getString("PreferencesOpener.Adobe"));
		ConfigureRDSServersPage rdsServers = new ConfigureRDSServersPage(Messages.getString("PreferencesOpener.RDSConfiguration"));

		PreferenceManager preferenceManager = new PreferenceManager();
		// Ids of every node added to the tree, used to validate the requested id.
		List<String> validIds = new ArrayList<String>();
		
		IPreferenceNode rdsOpeningNode = new PreferenceNode(openingNodeId, rdsOpening);
		IPreferenceNode rdsServersNode = new PreferenceNode(serversNodeId, rdsServers);
		validIds.add(openingNodeId);
		validIds.add(serversNodeId);
		preferenceManager.addToRoot(rdsOpeningNode);

		for (IRDSPreferencesPage page : pages) {
			validIds.add(page.getPageId());
			preferenceManager.addTo(openingNodeId, new PreferenceNode(page
					.getPageId(), page));
		}
		// An unknown id such as "Foo", or a null id, falls back to the server page.
		if (!validIds.contains(id)) {
			id = serversNodeId;
		}
		preferenceManager.addTo(openingNodeId, rdsServersNode);

		RDSPrefDialog dialog = new RDSPrefDialog(shell, preferenceManager);
		// create() builds the tree viewer and message area, so it must precede setMessage,
		// expandAll and selectId.
		dialog.create();
		dialog.setMessage(rdsOpening.getTitle());
		dialog.expandAll();
		if (id != null) {
			// PreferenceManager.find splits paths on '.', so "OpeningPage.ConfigureRDSServers"
			// resolves the child under the root. The root is selected first, then the requested
			// child.
			dialog.selectId(openingNodeId);
			dialog.selectId(openingNodeId + '.' + id);
		}
		dialog.open();
	}

	/**
	 * Retrieves the preference pages registered on the extension point
	 * that implement {@link IRDSPreferencesPage}
	 * 
	 * @return list of registered pages.
	 */
	private static List<IRDSPreferencesPage> getRegisteredPages() {
		List<IRDSPreferencesPage> pages = new ArrayList<IRDSPreferencesPage>();
		IConfigurationElement[] elements = RDSCorePlugin.getDefault()
				.getPreferencePageElements();
		for (IConfigurationElement element : elements) {
			String className = element.getAttribute("class"); //$NON-NLS-1$
			Object obj = null;
			try {
				// If creation fails, the class name is logged and obj stays null. A null obj fails
				// the instanceof test below, so that element is skipped, just as objects not
				// implementing the interface are.
				obj = element.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				RDSCorePlugin
						.log(MessageFormat.format(Messages.getString("PreferencesOpener.UnableToCreatePage"),
								className), e);
			}
			if (obj instanceof IRDSPreferencesPage) {
				IRDSPreferencesPage page = (IRDSPreferencesPage) obj;
				pages.add(page);
			}
		}

		return pages;
	}

}
