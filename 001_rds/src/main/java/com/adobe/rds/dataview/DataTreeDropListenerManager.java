/*
 * Holds one lazily created, shared list of data-tree drop listeners that callers reach through
 * getManager to add, remove or read listeners.
 */
package com.adobe.rds.dataview;

import com.adobe.rds.dataview.components.IRDSDataTreeDropListener;

import java.util.Vector;

public class DataTreeDropListenerManager {
	private Vector listeners = new Vector();
	private static DataTreeDropListenerManager fInstance;
	
	public DataTreeDropListenerManager() {
		
	}

	public void addDropListener(IRDSDataTreeDropListener listener)
	{
		listeners.add(listener);
	}
	
	public boolean removeDropListener(IRDSDataTreeDropListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Returns the live vector, so changes made through it affect every user of the manager.
	 */
	public Vector getListeners() {
		return listeners;
	}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static DataTreeDropListenerManager getManager() {
		if(fInstance == null) {
			fInstance = new DataTreeDropListenerManager();
		}
		return fInstance;
	}
}
