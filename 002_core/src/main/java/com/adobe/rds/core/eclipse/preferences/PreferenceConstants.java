/*
 * Keys in the preference store for the serialized server list and the server mappings.
 */
package com.adobe.rds.core.eclipse.preferences;

public class PreferenceConstants {
	public static final String P_RDSServers 	= "rdsServers";
	public static final String P_ServerMappings = "serverMappings";
}
