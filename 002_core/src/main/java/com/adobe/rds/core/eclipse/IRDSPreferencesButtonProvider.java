/*
 * Supplies a button built inside a given parent composite and receives the currently selected RDS
 * server.
 */
package com.adobe.rds.core.eclipse;

import com.adobe.rds.core.RDSServer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public interface IRDSPreferencesButtonProvider 
{
	public Button getButton(Composite parent);
	public void setSelectedServer(RDSServer inServer);
}
