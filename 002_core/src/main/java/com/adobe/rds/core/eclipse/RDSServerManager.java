/*
 * Keeps one shared, static list of RDS servers and runs commands against them from the Eclipse UI.
 * init() loads servers from the "rdsServers" preference and their directory mappings from
 * "serverMappings", both stored as "count:" followed by "len:text" entries. It also registers a
 * preference listener that rebuilds the list, refreshes the cache providers and notifies server
 * listeners when either string changes; the get*PreferencesString methods write the same format
 * back. ExecuteCommand first asks the cache providers, then ExecuteCommandForByteArray confirms
 * authentication with a probe command before sending the real one, under a wait cursor and with
 * error dialogs unless exceptions are requested. Many entry points call init(), so loading happens
 * on first use.
 */
package com.adobe.rds.core.eclipse;

import com.adobe.rds.core.RDSCommandProcessor;
import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.services.AbstractRDSService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RDSServerManager 
{	
	/**
	 * Servers parsed from the "rdsServers" preference. When that preference changes, the old
	 * vector is emptied and this field gets a new vector, so anyone still holding the old
	 * reference sees an empty list.
	 */
	private static Vector internalServers;
	/**
	 * Servers added at runtime through addExternalServer; they are not written by the preference
	 * serializers, which read internalServers.
	 */
	private static Vector externalServers;
	/**
	 * Set only at the end of init(), after the preference listener is registered.
	 */
	private static boolean initialized = false;
	/**
	 * Created on the first addServerListener call; each listener receives the new internal vector
	 * after "rdsServers" changes.
	 */
	private static Vector updateListeners;
	/**
	 * Created on the first addPropertyListener call; a listener that throws from propertyChanged
	 * is removed by triggerPropertyChange.
	 */
	private static Vector propertyListeners;
	/**
	 * Cleared when ExecuteCommand misses every cache and set only when the returned bytes fail to
	 * parse; a cache hit leaves the previous value in place.
	 */
	private static Exception lastException;
	
	protected static void init()
	{
		if( initialized == false )
		{
			// Servers are parsed before mappings are applied, because mappings are attached to the
			// server objects this call creates.
			internalServers = getVectorFromPreferencesString( RDSCorePlugin.getDefault().getPreferenceStore().getString( "rdsServers" ) );
			externalServers = new Vector();
			setServerMappingsFromPreferencesString( internalServers, RDSCorePlugin.getDefault().getPreferenceStore().getString( "serverMappings" ) );
			RDSCorePlugin.getDefault().getPreferenceStore().addPropertyChangeListener( new ServerPropertyChangeListener()
			{
				public void propertyChange( PropertyChangeEvent event ) 
				{
					if( event.getProperty().equals( "rdsServers" ) )
					{
						String newVal = (String)event.getNewValue();
						
						// ignore notifications that don't change the value
						if (newVal.equals(event.getOldValue()))
							return;
						
						// Empties the vector that callers may still hold before the field is
						// pointed at the freshly parsed one.
						internalServers.clear();
						internalServers = RDSServerManager.getVectorFromPreferencesString( newVal );
						// The new server objects get the stored directory mappings, which the
						// serverMappings branch below only applies when that string changes.
						setServerMappingsFromPreferencesString( internalServers, RDSCorePlugin.getDefault().getPreferenceStore().getString( "serverMappings" ) );
						
						// Each cache provider refreshes after the server list is rebuilt and
						// before any server listener hears of the change.
						IRDSCacheProvider[] cacheProviders = RDSCorePlugin.getDefault().getCacheProviders();
						for (int i = 0; i < cacheProviders.length; i++)
							cacheProviders[i].refreshCaches();
						
						if (updateListeners != null)
						{
							for( int i = 0; i < updateListeners.size(); i++ )
								((IRDSServerListener)updateListeners.get( i )).ServersUpdated( internalServers );
						}
					}
					else if( event.getProperty().equals( "serverMappings" ) )
					{
						String newVal = (String)event.getNewValue();
						
						// ignore notifications that don't change the value
						if (newVal.equals(event.getOldValue()))
							return;
						
						// Only the mappings changed, so the existing server objects are kept and
						// their mappings are rebuilt in place.
						RDSServerManager.setServerMappingsFromPreferencesString(internalServers, newVal );
					}
				}			
			});
			
			initialized = true;
		}
	}
	
	/**
	 * Does not call init(), so this returns null until some other entry point has loaded the
	 * servers.
	 */
	public static Vector getInternalServers()
	{
		return internalServers;
	}
	
	/**
	 * With no external servers this returns the internal vector itself, not a copy; otherwise it
	 * returns a new vector with the internal servers first, then the external ones.
	 */
	public static Vector getServerVector()
	{
		init();
		
		if( externalServers.size() == 0 )
			return internalServers;
		
		Vector vector = new Vector();
		vector.addAll( internalServers );
		vector.addAll( externalServers );
		
		return vector;
	}
	
    public static void addExternalServer( RDSServer server )
	{
		init();
		// indexOf compares with equals, so a server equal to one already added is skipped.
		if( externalServers.indexOf( server ) < 0 )
		{
			externalServers.add( server );
		}
	}
	
	public static boolean removeExternalServer( RDSServer server )
	{
		init();
		return externalServers.remove( server );
	}
	
	public static void addServerListener( IRDSServerListener listener )
	{
		init();
		if( listener == null )
			return;
		
		// Duplicates are not checked, so a listener added twice is notified twice per change and
		// needs two removals.
		if( updateListeners == null )
			updateListeners = new Vector( 0 );
		updateListeners.add( listener );
	}
	
	public static void removeServerListener( IRDSServerListener listener )
	{
		init();
		if( listener == null )
			return;
		
		if( updateListeners != null )
		{
			int index = updateListeners.indexOf( listener );
			// Removes only the first occurrence of the listener.
			if( index > -1 )
				updateListeners.remove( index );
		}
	}
	
	/**
	 * Unlike the server listener methods, this does not call init().
	 */
	public static void addPropertyListener( IRDSPropertyListener listener )
	{
		if( listener == null )
			return;
		
		if( propertyListeners == null )
			propertyListeners = new Vector( 0 );
		
		propertyListeners.add( listener );
	}
	
	public static void removePropertyListener( IRDSPropertyListener listener )
	{
		if( listener == null )
			return;
		
		if( propertyListeners != null )
		{
			int index = propertyListeners.indexOf( listener );
			if( index > -1 )
				propertyListeners.remove( index );
		}
	}
	
	public static void triggerPropertyChange( String property, String newVal )
	{
		if( propertyListeners == null )
			return;
		
		// Walks backwards so removing the listener at i does not shift any listener not yet
		// visited.
		for( int i = propertyListeners.size()-1; i > -1; i-- )
		{
			try
			{
				((IRDSPropertyListener)propertyListeners.get( i )).propertyChanged( property, newVal );
			}catch( Exception e )
			{
				propertyListeners.remove( i );
			}
		}
	}
	
	/**
	 * Reads "count:" then count entries of "len:" plus len characters, each handed to
	 * setServerDataFromInfoString. For "1:5:abcde", count is 1, the length colon is at index 3,
	 * and the entry is substring(4, 9) = "abcde".
	 */
	public static Vector getVectorFromPreferencesString( String activePreferenceRDSServers )
	{
		Vector servers = new Vector(0);
		try
		{
			if( activePreferenceRDSServers == null || activePreferenceRDSServers.equals("") )
				return servers;
					
			int colon = activePreferenceRDSServers.indexOf( ':' );
			// No colon, or a colon at index 0, means there is no count to read.
			if( colon <= 0 )
				return servers;
			
			int count = 0;
			String parseString = activePreferenceRDSServers.substring( 0, colon );
			
			// An unparseable count stays 0, so the empty vector is returned below.
			try{ count = Integer.parseInt( parseString ); } catch ( Exception e ) {}
			
			if( count <= 0 )
				return servers;
			
			RDSServer server;
			String tmp;
			int len = 0;
			int start = 0;
			for( int i = 0; i < count; i++ )
			{
				server = new RDSServer();
				start = colon+1;
				colon = activePreferenceRDSServers.indexOf( ':', start );
				len = Integer.parseInt( activePreferenceRDSServers.substring( start, colon ) );
				// Only this server's entry is handed to the info parser, so an older entry without
				// a timeout does not read the next entry's length as its timeout.
				tmp = activePreferenceRDSServers.substring( colon+1, colon+1+len );
				// position of the last character of this server's entry
				colon = colon+1+len-1;
				setServerDataFromInfoString( server, tmp );
				servers.add( server );
			}
			
			return servers;
		}catch( java.lang.Throwable t )
		{
			return servers;
		}
	}
	
	public static void setServerMappingsFromPreferencesString( String serverMappings )
	{
		// Does nothing until init() has loaded the servers.
		if( internalServers == null )
			return;
		
		setServerMappingsFromPreferencesString( internalServers, serverMappings );
	}
	
	/**
	 * Rebuilds each server's directory mappings from "count:len:mapping..." text. Servers are
	 * matched on description, host, port and context root joined into a key. A server with no
	 * entry ends up with its mappings cleared.
	 */
	public static void setServerMappingsFromPreferencesString( Vector servers, String serverMappings )
	{
		HashMap map = new HashMap();
		
		Vector vector;
		
		// A malformed string throws from parseInt or substring while the map is built, before any
		// server's mappings are cleared.
		int colon = serverMappings.indexOf( ':' );
		if( colon > 0 )
		{
			// The loop expects each entry as descLen:desc hostLen:host port: ctxLen:ctx mapCount:
			// and then mapCount pairs of srvLen:srv cliLen:cli.
			int count = Integer.parseInt( serverMappings.substring( 0, colon ) );
			
			String desc, host, ctx;
			int port = 0, len = 0, start = colon, mapCount = 0;
			String tmp, serverDir, clientDir;
			HashMap dirMap;
			for( int i = 0; i < count; i++ )
			{
				// skip the length prefix of this server's entry
				start = serverMappings.indexOf( ':', start + 1 ) + 1;
				// Searching from start+1 works because each length has at least one digit, so its
				// colon cannot sit at start.
				colon = serverMappings.indexOf( ':', start+1 );
				len = Integer.parseInt( serverMappings.substring( start, colon ) );
				desc = serverMappings.substring( colon+1, colon+1+len );
				
				start = colon+len+1;
				colon = serverMappings.indexOf( ':', start+1 );
				len = Integer.parseInt( serverMappings.substring( start, colon ) );
				host = serverMappings.substring( colon+1, colon+1+len );
				
				start = colon+len+1;
				colon = serverMappings.indexOf( ':', start+1 );
				port = Integer.parseInt( serverMappings.substring( start, colon ) );
				
				start = colon+1;
				colon = serverMappings.indexOf( ':', start+1 );
				len = Integer.parseInt( serverMappings.substring( start, colon ) );
				ctx = serverMappings.substring( colon+1, colon+1+len );
				
				// start now points at the mapping count that follows the context root text.
				start = colon+len+1;
				
				vector = new Vector();
				colon = serverMappings.indexOf( ':', start+1 );
				mapCount = Integer.parseInt( serverMappings.substring( start, colon ) );
				start = colon+1;
				
				for( int j = 0; j < mapCount; j++ )
				{
					colon = serverMappings.indexOf( ':', start+1 );
					len = Integer.parseInt( serverMappings.substring( start, colon ) );
					tmp = serverMappings.substring( colon+1, colon+1+len );
					serverDir = tmp;
					start = colon+len+1;
					colon = serverMappings.indexOf( ':', start+1 );
					len = Integer.parseInt( serverMappings.substring( start, colon ) );
					tmp = serverMappings.substring( colon+1, colon+1+len );
					clientDir = tmp;
					dirMap = new HashMap();
					dirMap.put( RDSServer.SERVER_DIR_VIEW, serverDir );
					dirMap.put( RDSServer.CLIENT_DIR_VIEW, clientDir );
					// After the last pair, start points at the next server entry's length prefix,
					// which the outer loop skips.
					start = colon+len+1;
					vector.add( dirMap );
				}
				
				// A second entry with the same key replaces the first in the map.
				map.put( getMappingKey( desc, host, port, ctx ), vector );
			}
		}
		
		RDSServer server;
		for( int i = 0; i < servers.size(); i++ )
		{
			server = (RDSServer)servers.get( i );
			
			// Cleared first, so a server with no matching entry ends up with no mappings.
			server.clearMappings();
			
			vector = (Vector)map.get( getMappingKey( server.getDescription(), server.getHostName(), server.getPort(), server.getContextRoot() ) );
			if( vector == null )
				continue;
			
			for( int j = 0; j < vector.size(); j++ )
				server.addMapping( (Map)vector.get( j ) );
		}
	}
	
	/**
	 * The key that matches a server to its stored mappings: the four fields joined with line
	 * breaks, which no field holds.
	 */
	private static String getMappingKey( String desc, String host, int port, String ctx )
	{
		return desc + '\n' + host + '\n' + port + '\n' + ctx;
	}
	
	/**
	 * Reads descLen:desc hostLen:host port: ctxLen:ctx userLen:user pwdLen:pwd, then one prompt
	 * flag character, one SSL flag character and an optional "timeout:". For
	 * "3:abc4:host80:1:/0:0:10120:" it sets "abc", "host", 80, "/", empty user and password,
	 * prompt on, SSL off, timeout 120, and returns 27.
	 */
	private static int setServerDataFromInfoString( RDSServer server, String infoString )
	{
		int start = 0;
		int colon = infoString.indexOf( ':' );
		int len = Integer.parseInt( infoString.substring( start, colon ) );
		String tmp = infoString.substring( colon+1, colon+1+len );
		server.setDescription( tmp );
		
		// Moves past the text just read to the next length prefix, using len rather than
		// searching, so text holding ':' is not split.
		start = colon + len + 1;
		colon = infoString.indexOf( ':', start+1 );
		len = Integer.parseInt( infoString.substring( start, colon ) );
		tmp = infoString.substring( colon+1, colon+1+len );
		server.setHostName( tmp );
			
		start = colon + len + 1;
		colon = infoString.indexOf( ':', start+1 );
		len = Integer.parseInt( infoString.substring( start, colon ) );
		// The port is stored directly as a number followed by ':', with no length prefix.
		server.setPort( len );
		
		start = colon + 1;
		colon = infoString.indexOf( ':', start+1 );
		len = Integer.parseInt( infoString.substring( start, colon ) );
		tmp = infoString.substring( colon+1, colon+1+len );
		server.setContextRoot( tmp );
		
		start = colon+len+1;
		colon = infoString.indexOf( ':', start+1 );
		len = Integer.parseInt( infoString.substring( start, colon ) );
		tmp = infoString.substring( colon+1, colon+1+len );
		server.setUserName( tmp );
		
		start = colon+len+1;
		colon = infoString.indexOf( ':', start+1 );
		len = Integer.parseInt( infoString.substring( start, colon ) );
		tmp = infoString.substring( colon+1, colon+1+len );
		server.setPassword( tmp );
		
		start = colon+len+1;
		// The flags have no separator; they are read by position right after the password text.
		tmp = infoString.substring( start, start+1 );
		server.setPromptForPassword( tmp.equals( "1" ) );
		
		start++;
		tmp = infoString.substring( start, start+1 );
		if (tmp != null)
			server.setUseSSLConnection( tmp.equals( "1" ) );
		
      // The timeout is optional. If it is missing or not a number, setTimeout is not called and
      // start goes back to its earlier position.
      int tmpStart = start;
      try{
		   start++;
		   colon = infoString.indexOf( ':', start+1 );
		   len = Integer.parseInt(  infoString.substring( start, colon ) );
		   server.setTimeout( len );
		   start = colon+1;
      }catch( RuntimeException e ){
         start = tmpStart;
      }

		// The returned position is not used by the callers shown here.
		return start;
	}
	
	public static Vector ExecuteCommand( RDSServer server, byte service, byte command, Map additionalParams )
	{
		// Uses the shell of the active workbench window for the cursor and any dialogs.
		return ExecuteCommand( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), server, service, command, additionalParams );
	}
	
	public static Vector ExecuteCommand( Shell displayShell, 
										   RDSServer server, 
										   byte service, 
										   byte command, 
										   Map additionalParams )
	{
		return ExecuteCommand( displayShell, server, service, command, additionalParams, false );
	}
	
	public static Vector ExecuteCommand( Shell displayShell, 
										   RDSServer server, 
										   byte service, 
										   byte command, 
										   Map additionalParams, 
										   boolean throwException )
	{
		IRDSCacheProvider[] providers = RDSCorePlugin.getDefault().getCacheProviders();
		Vector result = null;
		// The first provider holding a cached result answers, and no request is sent.
		for (int i = 0; i < providers.length; i++)
		{
			result = providers[i].getCachedResult( server, service, command, additionalParams );
			if (result != null)
				return result;
		}

		byte[] byteResult = null;
		lastException = null;
		// A null result means the prompt was cancelled, authentication failed, or a request error
		// was already shown. lastException stays null in those cases, because it only records
		// parse failures.
		byteResult = ExecuteCommandForByteArray( displayShell, server, service, command, additionalParams, throwException );
		if( byteResult == null )
			return null;
		
		try
		{
			// The server's error reply is surfaced as an RDSException from this parse.
			result = AbstractRDSService.BreakByteArrayIntoVector( byteResult );
			
			for (int i = 0; i < providers.length; i++)
			{
				// The result is stored only by the first provider that accepts it.
				if (providers[i].saveCachedResult( server, service, command, additionalParams, result ))
					break;
			}
			
			return result;
		}catch( RDSException e )
		{
			// An authentication-failure message marks the server unauthenticated, so the next call
			// probes and prompts again.
			CheckAuthFailure( server, e );
			lastException = e;
			if (throwException)
			{
				throw e;
			}

			// No dialog for the service 2, command 6 pair; the method still returns null for it.
			if (!(service == 2 && command == 6)) {
				
				MessageDialog.openError( displayShell, "RDS", e.getMessage() );
			}
		}
		
		return result;
	}
	
	public static Exception getLastException(){
		return lastException;
	}
	
	private static byte[] confirmServerAuthentication( Shell displayShell, 
														 RDSServer server, 
														 byte service, 
														 byte command ) throws RDSException
	{
		Vector ret = null;
		String err = "";
		
		// An authenticated server is not probed again and gets null, so the caller sends its own
		// command.
		if( server.getAuthenticated() == false )
		{
			String pwd = "";
			if( server.getPromptForPassword() )
			{
				// The dialog is prefilled with the stored password. A cancel returns null with the
				// server still unauthenticated, so ExecuteCommandForByteArray sends nothing.
				pwd = InputPromptDialog.getUserInput( displayShell, "RDS", Messages.getString( "RDSServerManager.NeedPassword", server.getDescription() ), server.getPassword(), true );
				if( pwd == null )
				{
					server.setAuthenticated( false );
					server.setPromptedPassword( null );
					return null;
				}
				server.setPromptedPassword( pwd );
			}
			byte[] bytes = null;
			
			try
			{
				// The probe is the default service with command 0 and no parameters.
				bytes = RDSCommandProcessor.ExecuteCommandForByteArray( server,
																		RDSCommandProcessor.SERVICE_DEFAULT,
																		(byte)0,
																		null );
				
				ret = AbstractRDSService.BreakByteArrayIntoVector( bytes );
				
			}catch( Exception e )
			{
				ret = null;
				err = e.getMessage();
			}
				
			// A reply with fewer than 4 elements counts as a failed contact, the same as an
			// exception.
			if( ret == null || ret.size() < 4 )
			{
				server.setAuthenticated( false );
				server.setPromptedPassword( null );
				// The message names the server, followed by the underlying error text when there
				// is one.
				err = Messages.getString( "RDSServerManager.UnableToContact", server.getDescription() ) + "\n\n" + err;
				throw new RDSException( err.trim() );
			}
			else
			{
				server.setAuthenticated( true );
				// When the caller asked for the probe command itself, its bytes are returned so
				// the same request is not sent twice.
				if( service == RDSCommandProcessor.SERVICE_DEFAULT && command == (byte)0 )
				{
					return bytes;
				}
			}
		}
		
		return null;
	}

	protected static void CheckAuthFailure( RDSServer server, Exception e )
	{
		String msg = e.getMessage();
		// Matches the localized prefix and the English text, so either form resets authentication.
		if( msg.startsWith( Messages.getString( "RDSServerManager.UnableToAuthenticate" ) ) || msg.startsWith( "Unable to authenticate" ) )
		{
			server.setAuthenticated( false );
		}		
	}
	
	public static byte[] ExecuteCommandForByteArray( Shell displayShell, 
												  RDSServer server, 
												  byte service, 
												  byte command, 
												  Map additionalParams ) throws RDSException
	{
		return ExecuteCommandForByteArray( displayShell, server, service, command, additionalParams, false );
	}
	
	public static byte[] ExecuteCommandForByteArray( Shell displayShell, 
												  RDSServer server, 
												  byte service, 
												  byte command, 
												  Map additionalParams, 
												  boolean throwException ) throws RDSException
	{
		// The wait cursor shows while the probe and the command run; the finally block restores
		// the previous cursor and disposes of this one.
		Cursor waitCursor = new Cursor(displayShell.getDisplay(),SWT.CURSOR_WAIT);
		Cursor oldCursor = displayShell.getCursor();
		displayShell.setCursor(waitCursor);
		try
		{
			byte[] bytes = null;
			
			try{
				bytes = confirmServerAuthentication( displayShell, server, service, command );
				if(bytes == null )
				{
					// Reached when no probe bytes came back. The command is sent only if the
					// server is now authenticated, so a cancelled prompt returns null.
					if( server.getAuthenticated() )
						bytes = RDSCommandProcessor.ExecuteCommandForByteArray( server, service, command, additionalParams );
				}
			}catch( RDSException e )
			{
				if (throwException == false)
				{
					String msg = e.getMessage();
					// The dialog shows the message with its stack trace information trimmed.
					try{ msg = AbstractRDSService.trimStackTraceInfo( e.getMessage() ); }catch( UnsupportedEncodingException uee ) {}
					MessageDialog.openError( displayShell, "RDS", msg );
				}
				
				// Runs whether or not the error is rethrown, so authentication state stays current
				// for both kinds of caller.
				CheckAuthFailure( server, e );
				
				if (throwException)
					throw e;
			}
			// After a shown error this is still null.
			return bytes;
		}finally
		{
			displayShell.setCursor(oldCursor);
			waitCursor.dispose();
		}
	}
	
	public static byte[] ExecuteCommandURL( Shell displayShell, RDSServer server, String searchString, byte[] searchBytes  )
	{
		Cursor waitCursor = new Cursor(displayShell.getDisplay(),SWT.CURSOR_WAIT);
		displayShell.setCursor(waitCursor);
		try
		{
			byte[] bytes = null;
			
			try{
				// Only the exception matters here; the bytes this call returns are not used.
				confirmServerAuthentication( displayShell, server, RDSCommandProcessor.SERVICE_DEFAULT, (byte)0 );
				
				bytes = RDSCommandProcessor.ExecuteCommandURL( server, searchString, searchBytes );
				
				try
				{
					// The bytes are parsed only to detect an authentication-failure reply. They
					// are returned whether or not parsing succeeds.
					AbstractRDSService.BreakByteArrayIntoVector( bytes );
				}catch( RDSException e )
				{
					CheckAuthFailure( server, e );
				}
				
				return bytes;
				
			}catch( RDSException e )
			{
				// Any RDSException clears authentication and is turned into a reply of "-1:" plus
				// its message, instead of being thrown.
				server.setAuthenticated( false );
				ByteArrayOutputStream stream = new ByteArrayOutputStream( 1024 );
				String tmp = "-1:" + e.getMessage();
				byte[] buf = new byte[tmp.length()];
				for( int i = 0; i < tmp.length(); i++ )
					buf[i] = (byte)tmp.charAt( i );
				
				try
				{
					stream.write( buf );
					return stream.toByteArray();
				}catch( IOException ioe )
				{
					return null;
				}
			}
		}finally
		{
			// Resets the shell to the default cursor rather than the one it had before.
			displayShell.setCursor(null);
			waitCursor.dispose();
		}
	}
	
	public static Vector convertResponseStringToVector( String input )
	{
		// Null or empty input gives null, not an empty vector.
		if( input == null || input.equals( "" ) == true )
			return null;
		
		Vector vector = new Vector( 0 );
		// StringTokenizer skips empty tokens, so "a,,b" gives two values.
		StringTokenizer tok = new StringTokenizer( input, "," );
		String val = null, remainder = null;
		while( tok.hasMoreTokens() )
		{
			val = tok.nextToken();
			
			// Rejoins quoted tokens that StringTokenizer split at commas inside quotes. For
			// example, "\"a" and "b\"" become "\"a,b\"", the comma put back.
			while( val.endsWith( "\"" ) == false && val.startsWith( "\"" ) && tok.hasMoreTokens() )
			{
				remainder = tok.nextToken();
				val = new StringBuffer(val).append(',').append(remainder).toString();
			}
			
			// Values longer than 2 characters lose their first and last character, quotes or not;
			// "\"ab\"" becomes "ab", while a two-character value such as "\"\"" is kept as it is.
			if( val.length() > 2 )
				val = val.substring( 1, val.length()-1 );
			
			vector.add( val );
		}
		
		return vector;
	}
	
	public static String getAllServersInfoString()
	{
		init();
		// Passes true, so for servers that prompt, the prompted password is written in place of
		// the stored one.
		return getAllServersInfoString(internalServers, true);
	}
	
	public static String getAllServersInfoString(Vector v, boolean bRescrubPasswords)
	{
		StringBuilder builder = new StringBuilder();
		// Writes the count, then each server's info entry with its length prefix, the layout
		// getVectorFromPreferencesString reads. Two servers give "2:" + len1 + ":" + entry1 + len2
		// + ":" + entry2.
		builder.append( v.size() );
		builder.append( ':' );
		
		String tmp = "";
		for( int i  = 0; i < v.size(); i++ )
		{
			tmp = getServerInfoPreferencesString( (RDSServer)(v.get( i )), bRescrubPasswords ).toString();
			builder.append( tmp.length() ).append( ':' ).append( tmp );
		}
		
		return builder.toString();
	}
	
	public static String getAllServerMappingsPreferencesString()
	{
		init();
		return getAllServerMappingsPreferencesString( internalServers );
	}
	
	public static String getAllServerMappingsPreferencesString(Vector v)
	{
		StringBuilder builder = new StringBuilder();
		// Every server is counted, including those with no mappings, which are written with a
		// mapping count of 0.
		builder.append( v.size() );
		builder.append( ':' );
		
		String tmp = "";
		for( int i  = 0; i < v.size(); i++ )
		{
			tmp = getServerMappingPreferencesString( (RDSServer)(v.get( i )) );
			builder.append( tmp.length() ).append( ':' ).append( tmp );
		}
		
		return builder.toString();
	}
	
	public static StringBuilder getServerInfoPreferencesString( RDSServer server )
	{
		// Passes false, so a server that prompts for its password is written with an empty
		// password.
		return getServerInfoPreferencesString(server, false);
	}
	
	/**
	 * With prompting on, no password is written, unless bAsIs is set: then the prompted password
	 * is written in place of the stored one. A null password is written as length 0.
	 */
	public static StringBuilder getServerInfoPreferencesString( RDSServer server, boolean bAsIs )
	{
		StringBuilder builder = new StringBuilder();
		builder.append( server.getDescription().length() ).append( ':' ).append( server.getDescription() );
		builder.append( server.getHostName().length() ).append( ':' ).append( server.getHostName() );
		builder.append( server.getPort() ).append( ':' );
		builder.append( server.getContextRoot().length() ).append( ':' ).append( server.getContextRoot() );
		builder.append( server.getUserName().length() ).append( ':' ).append( server.getUserName() );
		
		String tmp = null;
		if (bAsIs && server.getPromptForPassword())
			tmp = server.getPromptedPassword();
		else if (!server.getPromptForPassword())
			tmp = server.getPassword();
		if (tmp == null)
			tmp = "";
		builder.append( tmp.length() ).append( ':' ).append( tmp );
		
		// The two flags are written as single characters with no separator, matching the
		// positional read in setServerDataFromInfoString.
		if( server.getPromptForPassword() )
			builder.append( "1" );
		else
			builder.append( "0" );
		
		if (server.getUseSSLConnection())
			builder.append("1");
		else
			builder.append("0");

		// The trailing "timeout:" is the field the parser treats as optional.
		builder.append( server.getTimeout() ).append( ":");

		return builder;
	}
	
	public static String getServerMappingPreferencesString( RDSServer server )
	{
		StringBuilder builder = new StringBuilder();
		builder.append( server.getDescription().length() ).append( ':' ).append( server.getDescription() );
		builder.append( server.getHostName().length() ).append( ':' ).append( server.getHostName() );
		builder.append( server.getPort() ).append( ':' );
		builder.append( server.getContextRoot().length() ).append( ':' ).append( server.getContextRoot() );
		
		Map map = null;
		// Pairs go into a separate buffer because the count written before them includes only
		// non-empty pairs.
		StringBuffer buffer = new StringBuffer();
		String srvDir = null, clientDir = null;
		int count = 0;
		for( int i = 0; i < server.getMappingCount(); i++ )
		{
			map = server.getMapping( i );
			srvDir = (String)map.get( RDSServer.SERVER_DIR_VIEW );
			clientDir = (String)map.get( RDSServer.CLIENT_DIR_VIEW );
			// A mapping with an empty server or client directory is left out and not counted.
			if( srvDir.equals( "" ) || clientDir.equals( "" ) )
				continue;
			
			buffer.append( srvDir.length() ).append( ':' ).append( srvDir );
			buffer.append( clientDir.length() ).append( ':' ).append( clientDir );
			count++;			
		}
		builder.append( count ).append( ':' ).append( buffer.toString() );
		
		return builder.toString();
	}
	
	public static RDSServer getRDSServerFromPreferencesString( String infoString )
	{
		init();
		
		RDSServer server = new RDSServer();
		// A malformed string throws from here, since this call is not wrapped.
		setServerDataFromInfoString( server, infoString );
		// Returns the existing internal server whose description, host, context root and port
		// match, not the parsed copy; null if none matches.
		for( int i = 0; i < internalServers.size(); i++ )
		{
			RDSServer tmp = (RDSServer)internalServers.get( i );
			if( tmp.getDescription().equals( server.getDescription() ) && tmp.getHostName().equals( server.getHostName() ) && tmp.getContextRoot().equals( server.getContextRoot() ) && tmp.getPort() == server.getPort() )
				return tmp;
		}
		
		return null;
	}
	
	public static RDSServer getServerFromDescription( String description )
	{
		init();
		
		RDSServer server;
		// The first server with an equal description wins when several share it.
		for( int i = 0; i < internalServers.size(); i++ )
		{
			server = (RDSServer)internalServers.get( i );
			if( server.getDescription().equals( description ) )
				return server;
		}
		
		return null;
	}
	
	public static RDSServer getServerFromDescriptionHostPort( String description, String host, int port )
	{
		init();
		
		RDSServer server;
		for( int i = 0; i < internalServers.size(); i++ )
		{
			server = (RDSServer)internalServers.get( i );
			// The context root is not compared, so servers that differ only in context root match
			// the first one listed.
			if( server.getDescription().equals(description) && server.getHostName().equals(host) && server.getPort() == port )
				return server;
		}
		
		return null;
	}
	
	/**
	 * New status to consume exceptions origin.
	 * 
	 * @param code of the exception
	 * @param t the throwable
	 * @return the new status
	 */
	public static IStatus newStatus(int code, Throwable t) {
	
		// Falls back to toString() when the throwable has no message.
		String message = ((t.getMessage() == null) ? t.toString() : t.getMessage());
		// The code is passed as both the severity and the status code, and the cause comes from
		// getCause.
		return new Status(code, "org.eclipse.ui", code, message, getCause(t));
	}
	
	/**
	 * Retrieve the original cause of a throwable. For CoreExceptions (Eclipse), this will extract the cause
	 * of this core exception.
	 * Otherwise this method looks up a getCause method on the throwable by reflection and invokes it
	 * to retrieve the cause. If no cause can be found, the throwable itself is returned. 
	 * 
	 * @param t a throwable
	 * @return a Throwable that caused the specified exception
	 */
	public static Throwable getCause(Throwable t) {
	
		Throwable cause= null;
		if (t != null) {
			if (t instanceof CoreException) {
				// The cause is the exception held by the CoreException's status, which may be
				// null.
				cause =	((CoreException) t).getStatus().getException();
			} else {
				try {
					// Looks up a public no-argument getCause by reflection; any failure leaves
					// cause null.
					Method method = t.getClass().getMethod("getCause"); //$NON-NLS-1$
					Object result = method.invoke(t);
					if (result instanceof Throwable)
						cause= (Throwable)result;
				} catch (NoSuchMethodException e) {
					//nothing to be done
				} catch (IllegalArgumentException e) {
					//nothing to be done
				} catch (IllegalAccessException e) {
					//nothing to be done
				} catch (InvocationTargetException e) {
					//nothing to be done
				}
			}
			// With no cause found, the throwable itself is returned; a null argument returns null.
			if (cause == null)
				cause =	t;
		}
		return cause;
	}	
}
