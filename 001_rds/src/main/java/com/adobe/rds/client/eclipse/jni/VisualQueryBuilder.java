/*
 * Bridges a native visual query builder into the data view. The constructor looks up an extractor
 * class by name to get the native library file and loads it. The exec methods reset the per-run
 * result fields and call the native builder. Results arrive through the setters, which also push
 * the structure, query and datasource into the attached QueryEditor when there is one, and are
 * read back through the getters.
 */
package com.adobe.rds.client.eclipse.jni;

import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.dataview.editors.QueryEditor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public class VisualQueryBuilder {
	/**
	 * These modes are passed unchanged as the last argument of the native execBuilder; the
	 * four-argument overload always uses the default mode.
	 */
	public static int QUERY_DEFAULT_MODE         = 0;
	public static int QUERY_MASTER_MODE          = 1;
	public static int QUERY_DETAIL_MODE          = 2;
	public static int QUERY_MASTER_DETAIL_MODE   = 3; 
	
	/**
	 * editor may be null; every setter that touches it checks first, and shell then stays null
	 * until setShell is called.
	 */
	public QueryEditor editor;
	public Shell shell;
	
	protected String storedStructure;
	protected String query;
	protected String keyField;
	protected String dsn;
	protected String serverDescription;
	protected String masterFieldsAndLabels;
	protected boolean hasIDLink;
	protected Vector storedTableInfo;
	
	
	public VisualQueryBuilder(QueryEditor inEditor) {
		editor = inEditor;
		if (editor != null) {
			shell = editor.cbDatasource.getShell();
		}
		else {
			shell = null;
		}

		// initialize variables
		storedStructure = "";
		query = "";
		keyField = "";
		dsn = "";
		serverDescription = "";
		masterFieldsAndLabels = "";
		hasIDLink = false;
		storedTableInfo = new Vector();
		
		// Any failure while looking up, invoking or loading the library is swallowed, including
		// the lookup catch that leaves jniLibrary null, so construction completes even when no
		// native library was loaded.
		try {
			File jniLibrary = null;
			try {
				// use the ExtractQueryBuilderDLL class, looked up by name, to pull out the native library
				Class theClass = Class.forName("com.adobe.rds.client.eclipse.jni.ExtractQueryBuilderDLL");
				Class parameterTypes[] = new Class[1];
				parameterTypes[0] = ClassLoader.class;
				Method method = theClass.getMethod("extractRDSQueryBuilderDLL", parameterTypes);
				Object obj = method.invoke(theClass, (VisualQueryBuilder.class).getClassLoader());
				jniLibrary = (File)obj;
			}
			catch(Throwable t) { }
			
			if ( jniLibrary != null) {
				String dllFileName = jniLibrary.getCanonicalPath();
				
				// double-check that the file is there...
				if (jniLibrary.exists()) {
					System.load(dllFileName);
				}
				else {
					System.out.println("Cannot load file (doesn't exist): " + dllFileName);
				}
			}

		} catch (Exception e) {
			// failing to load the native library is ignored
		}
	}

	public void setShell(Shell inShell)
	{
		shell = inShell;
	}
	
	protected native boolean execBuilder(String description, String hostname, String ds, String structure, int queryMode);
	protected native void populateServers(String serverList);
	protected native void testCallback();

	/**
	 * Clears only the key name and master fields before a default-mode run; table info from
	 * earlier runs is kept and keeps growing through addTableInformation.
	 */
	public boolean execBuilder(String description, String hostname, String ds, String structure) {
		keyField = "";
		masterFieldsAndLabels = "";
		 
		return execBuilder(description, hostname, ds, structure, QUERY_DEFAULT_MODE);
	}

	/**
	 * Unlike the four-argument overload, this also empties the table info list, so afterwards it
	 * holds only entries added during this run.
	 */
	public boolean execAlternateBuilder(String description, String hostname, String ds, String structure, int queryMode) {
		storedTableInfo.clear();
		masterFieldsAndLabels = "";
		keyField = "";
		
		return execBuilder(description, hostname, ds, structure, queryMode);
	}

	public void populateServersFromEclipse(String serverList)
	{
		populateServers(serverList);
	}
	
	public void setStoredInformation(String inStoredStructure)
	{
		// sets the stored structure
		if (editor != null) {
			editor.storedStructure = inStoredStructure;
		}
		storedStructure = inStoredStructure;
	}
	
	public void setQuery(String inQuery)
	{
		// sets the latest query and shows it in the editor
		if (editor != null) {
			editor.setQueryText(inQuery);
			editor.clearResults();
		}
		query = inQuery;
	}
	
	public void addTableInformation(String inTableInfo)
	{
		storedTableInfo.add(inTableInfo);
	}
	
	public void setMasterFieldsAndLabels(String inMasterFieldsAndLabels)
	{
		masterFieldsAndLabels = inMasterFieldsAndLabels;
	}
	
	public void setKeyName(String inKeyName)
	{
		keyField = inKeyName;
	}
	
	public void setHasIDLink(String inBoolean)
	{
		// the flag is passed around as a string
		hasIDLink = inBoolean.equals("true");
	}
	
	public void setRDSServerAndDSNName(String desc, String inDSN)
	{
		if (editor != null) {
			editor.selectDatasource(desc, inDSN);
		}
		dsn = inDSN;
		serverDescription = desc;
	}

	public String getStoredStructure()
	{
		return storedStructure;
	}
	
	public String getQuery()
	{
		return query;
	}
	
	/**
	 * Returns the live vector rather than a copy, so a later execAlternateBuilder call empties
	 * what a caller still holds.
	 */
	public Vector getTableInformation()
	{
		return storedTableInfo;
	}
	
	public String getKeyName()
	{
		return keyField;
	}
	
	public String getDSN()
	{
		return dsn;
	}
	
	public String getServerDescription()
	{
		return serverDescription;
	}
	
	public String getMasterFieldsAndLabels()
	{
		return masterFieldsAndLabels;
	}
	
	public boolean getHasIDLink()
	{
		return hasIDLink;
	}

	// executes a command on the matching RDS server
	public byte[] executeRDSCommand(String desc, String hostname, int port, String command, byte input[])
	{
		// Takes the first server whose description, host name and port all match, e.g. "dev",
		// "localhost", 8500 needs all three equal. Returns null when none match, otherwise the
		// result of RDSServerManager run with the current shell.
		Vector servers = RDSServerManager.getServerVector();
		RDSServer server = null;
		
		// find the one we want
		for (int i = 0; i < servers.size(); i ++) {
			RDSServer curServer = (RDSServer)servers.get(i);
			if (curServer.getDescription().equals(desc)) {
				if (curServer.getHostName().equals(hostname)) {
					if (curServer.getPort() == port) {
						server = curServer;                
						break;
					}
				}
			}
		}
		
		if (server == null) {
			return null;
		}
		else {
			return RDSServerManager.ExecuteCommandURL(shell, server, command, input);
		}
	}

}
