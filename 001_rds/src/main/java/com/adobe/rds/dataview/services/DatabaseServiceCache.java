package com.adobe.rds.dataview.services;

import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSCacheProvider;
import com.adobe.rds.core.eclipse.RDSServerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Caches only two results: the datasource list per server and the table list per server plus
 * datasource. Every other command falls through, so lookups return null and saves return false.
 */
public class DatabaseServiceCache implements IRDSCacheProvider {

	private HashMap cachedDSNs = new HashMap();

	private HashMap cachedTables = new HashMap();

	/**
	 * Tests for cached value, and returns null if no cached results exist<br>
	 * 
	 * @param currentServer
	 * @param commandServiceId
	 * @param commandId
	 * @param commandParams
	 * 
	 * @return Vector null if does not exist, Vector of results if exists
	 */
	public Vector getCachedResult(RDSServer currentServer, byte commandServiceId, byte commandId, Map commandParams) {
		String cacheName;

		if (commandServiceId == DatabaseService.SERVICE_DATABASE) {
			switch (commandId) {
			case DatabaseService.COMMAND_GET_DATASOURCES:
				cacheName = DatabaseServiceCache.getCacheServerName(currentServer);
				// The key is checked with containsKey, so a stored null result still counts as a
				// cache hit.
				if (this.cachedDSNs.containsKey(cacheName)) {
					return (Vector) (this.cachedDSNs.get(cacheName));
				}
				break;

			case DatabaseService.COMMAND_GET_TABLES_FOR_DS:
				String dataSourceName = (String) commandParams.get(DatabaseService.PARAM_DATASOURCE_NAME);
				cacheName = DatabaseServiceCache.getCacheDSNName(currentServer, dataSourceName);
				if (this.cachedTables.containsKey(cacheName)) {
					return (Vector) (this.cachedTables.get(cacheName));
				}
				break;
			}

		}
		return null;
	}

	/**
	 * Saves the result in the cache if the command is cacheable<br>
	 * 
	 * @param currentServer
	 * @param commandServiceId
	 * @param commandId
	 * @param commandParams
	 * @param commandResult
	 * 
	 * @return true if result saved, false otherwise
	 */
	public boolean saveCachedResult(RDSServer currentServer, byte commandServiceId, byte commandId, Map commandParams,
			Vector commandResult) {
		boolean success = false;
		String cacheName;

		if (commandServiceId == DatabaseService.SERVICE_DATABASE) {
			switch (commandId) {
			case DatabaseService.COMMAND_GET_DATASOURCES:
				// Include the description to make unique across configurations
				cacheName = DatabaseServiceCache.getCacheServerName(currentServer);
				this.cachedDSNs.put(cacheName, commandResult);
				success = true;
				break;

			case DatabaseService.COMMAND_GET_TABLES_FOR_DS:
				String dataSourceName = (String) commandParams.get(DatabaseService.PARAM_DATASOURCE_NAME);
				cacheName = DatabaseServiceCache.getCacheDSNName(currentServer, dataSourceName);
				this.cachedTables.put(cacheName, commandResult);
				success = true;
				break;
			}

		}

		return success;
	}

	/**
	 * Clear caches<br>
	 */
	public void refreshCaches() {
		// Empties both maps for all servers, not only the current one.
		this.cachedDSNs.clear();
		this.cachedTables.clear();
	}

	private static String getCacheServerName(RDSServer currentServer) {
		// The key joins description, host and port with line breaks, which none of them holds. For
		// example "dev", "db1" and port 80 give "dev\ndb1\n80".
		return (currentServer.getDescription() + '\n' + currentServer.getHostName() + '\n' + currentServer.getPort());
	}

	private static String getCacheDSNName(RDSServer currentServer, String dataSourceName) {
		// The datasource name follows the server key after a line break. A null name becomes the
		// text "null".
		return DatabaseServiceCache.getCacheServerName(currentServer) + '\n' + dataSourceName;
	}

	/**
	 * Convenience utility for clearing cache of DSNs and their tables for a given server
	 * 
	 * @param currentServer
	 */
	public void clearDSNAndTableCacheForServer(RDSServer currentServer) {
		String cacheName = DatabaseServiceCache.getCacheServerName(currentServer);

		if (this.cachedDSNs.containsKey(cacheName)) {
			// Get the dsns for the current server
			Vector dsns = (Vector) (this.cachedDSNs.get(cacheName));
			// Each cached datasource entry is a response string whose first field is the
			// datasource name. Table caches are keyed by that name. A stored null list has none.
			for (int i = 0; dsns != null && i < dsns.size(); i++) {
				// For each DSN
				String dataSourceVal = (String) dsns.get(i);
				Vector dataSourceFields = RDSServerManager.convertResponseStringToVector(dataSourceVal);
				String dataSourceName = (String) dataSourceFields.get(0);

				// Clear out the specific DSN cache
				this.clearCacheForSpecificDSNOnServer(currentServer, dataSourceName);
			}

			// Clear out the DSN cache list for this server
			this.cachedDSNs.remove(cacheName);
		}
	}

	protected void clearCacheForSpecificDSNOnServer(RDSServer currentServer, String dataSourceName) {
		String dsnCacheName = DatabaseServiceCache.getCacheDSNName(currentServer, dataSourceName);

		if (this.cachedTables.containsKey(dsnCacheName)) {
			this.cachedTables.remove(dsnCacheName);
		}

	}

}
