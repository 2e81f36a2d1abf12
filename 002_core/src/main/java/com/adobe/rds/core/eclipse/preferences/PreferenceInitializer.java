/*
 * Sets default values in the core plugin's preference store. The server-list default comes from
 * servers contributed through the RDSAddedServerDefaults extension point, serialized by
 * RDSServerManager.getAllServersInfoString. The server-mappings default is an empty string. Only
 * defaults are set, so values already stored in the preference store take precedence over them.
 */
package com.adobe.rds.core.eclipse.preferences;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.RDSServerManager;

import java.util.Vector;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer 
{
	public void initializeDefaultPreferences() 
	{
		IPreferenceStore store = RDSCorePlugin.getDefault().getPreferenceStore();

		store.setDefault(PreferenceConstants.P_RDSServers, getDefaultServers());
		store.setDefault(PreferenceConstants.P_ServerMappings, "");
	}
	
	/*
	 * create the default servers according to com.adobe.rds.core.RDSAddedServerDefaults
	 */
	protected String getDefaultServers()
	{
		// Collects the RDSServer objects built from contributions and then serialized at the end.
		Vector	servers = new Vector();
		IExtensionRegistry  extensionRegistry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint("com.adobe.rds.core.RDSAddedServerDefaults");
		// With no such extension point registered, the vector stays empty and an empty list is
		// serialized.
		if (extensionPoint != null) 
		{
			IExtension[] extensions = extensionPoint.getExtensions();
			for (int i = 0; i < extensions.length; i++) 
			{
				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for (int j = 0; j < configElements.length; j++)
				{
					String elementName = configElements[j].getName();
					// Only elements named rdsserver are read; elements with other names are
					// skipped without notice.
					if (elementName.equals("rdsserver"))
					{
						try
						{
							String [] attribNames = configElements[j].getAttributeNames();
							Vector attribs = new Vector();
							int k;
							
							for (k = 0; k < attribNames.length; k++)
							{
								attribs.add(attribNames[k]);
							}
							
							// Description, host and port are required, so an element missing any
							// of them is skipped without an error.
							if (attribs.indexOf("description") != -1 && attribs.indexOf("host") != -1 && attribs.indexOf("port") != -1)
							{
								RDSServer newServer = new RDSServer();
								
								// This info has to be specified, so we don't need to check and set it to null or empty.
								// If the data is corrupt, we catch the exception and won't install the server.
								newServer.setDescription(configElements[j].getAttribute("description"));
								newServer.setHostName(configElements[j].getAttribute("host"));
								// A non-numeric port such as "80a" makes Integer.valueOf throw.
								// The catch below then drops only this server, and the loop moves
								// on to the next element.
								newServer.setPort(Integer.valueOf(configElements[j].getAttribute("port")));
								
								// Optional attributes fall back to an empty string when absent.
								if (attribs.indexOf("contextRoot") != -1)
									newServer.setContextRoot(configElements[j].getAttribute("contextRoot"));
								else
									newServer.setContextRoot("");
								
								if (attribs.indexOf("username") != -1)
									newServer.setUserName(configElements[j].getAttribute("username"));
								else
									newServer.setUserName("");
								
								if (attribs.indexOf("password") != -1)
									newServer.setPassword(configElements[j].getAttribute("password"));
								else
									newServer.setPassword("");
								
								// Boolean.valueOf yields true only for "true", ignoring case, so
								// "yes" gives false. An absent attribute gives true.
								if (attribs.indexOf("promptForPassword") != -1)
									newServer.setPromptForPassword(Boolean.valueOf(configElements[j].getAttribute("promptForPassword")));
								else
									newServer.setPromptForPassword(true);
								
								servers.add(newServer);
							}
						}
						catch (Exception e)
						{
							// Just go on to the next server
						}
					}
				}
			}
		}
		
		return RDSServerManager.getAllServersInfoString(servers, false);
	}
}
