/*
 * Workbench preference page that also exposes a string page identifier.
 */
package com.adobe.rds.core.eclipse;

import org.eclipse.ui.IWorkbenchPreferencePage;

public interface IRDSPreferencesPage extends IWorkbenchPreferencePage 
{   
	public String getPageId();
}
