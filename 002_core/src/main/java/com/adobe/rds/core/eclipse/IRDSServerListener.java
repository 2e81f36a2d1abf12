/*
 * Callback receiving the updated server collection as a raw Vector.
 */
package com.adobe.rds.core.eclipse;

import java.util.Vector;

public interface IRDSServerListener {   
	public void ServersUpdated(Vector inServers);
}
