/*
 * Callback receiving a property's key and new value as strings.
 */
package com.adobe.rds.core.eclipse;

public interface IRDSPropertyListener 
{   
	public void propertyChanged(String key, String value);
}
