package com.adobe.rds.core.eclipse;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Property change listener for server settings. It currently ignores all
 * events.
 *
 */
public class ServerPropertyChangeListener implements IPropertyChangeListener {
	/**
	 * Every event is dropped, so registering this listener has no effect on server settings.
	 */
	public void propertyChange(PropertyChangeEvent event) {
	}
}
