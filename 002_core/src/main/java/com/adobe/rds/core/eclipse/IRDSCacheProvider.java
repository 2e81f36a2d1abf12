/*
 * Contract for caching RDS result vectors, looked up and saved by server, info code, info detail
 * and argument map, with a refresh hook.
 */
package com.adobe.rds.core.eclipse;

import com.adobe.rds.core.RDSServer;

import java.util.Map;
import java.util.Vector;

public interface IRDSCacheProvider 
{
	public Vector getCachedResult(RDSServer inServer, 
									 byte infoCode, byte infoDetail, 
									 Map args);

	public boolean saveCachedResult(RDSServer inServer, 
		 	 					   byte infoCode, byte infoDetail, 
		 	 					   Map args, Vector inResults);

	public void refreshCaches();
}
