/*
 * Eclipse plug-in activator that reads three extension points from the platform extension registry
 * when the bundle starts and keeps the results for the rest of the bundle to query. Two of them,
 * cache providers and preference button providers, are built by instantiating each contribution's
 * "class" attribute and keeping only objects of the expected interface. The third, preference
 * pages, keeps the raw configuration elements. A static shared instance is set in the constructor
 * and cleared in stop. The logging helpers reach the bundle through that instance, so they need
 * the plug-in constructed and not yet stopped.
 */
package com.adobe.rds.core;

import com.adobe.rds.core.eclipse.IRDSCacheProvider;
import com.adobe.rds.core.eclipse.IRDSPreferencesButtonProvider;
import com.adobe.rds.core.eclipse.file.RDSTempFileManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class RDSCorePlugin extends AbstractUIPlugin {

	// The shared instance
	private static RDSCorePlugin plugin;

	/**
	 * Filled only during start, and holds only contributed objects that are instances of the cache
	 * provider interface.
	 */
	private List<IRDSCacheProvider> cacheProviders;
	private List<IRDSPreferencesButtonProvider> buttonProviders;
	private List<IConfigurationElement> preferencePageConfigElements;

	/**
	 * The constructor
	 */
	public RDSCorePlugin(){
		// Set in the constructor rather than in start, so getDefault already returns this instance
		// before start runs.
		plugin = this;

		// The lists are created empty here, so the getters return empty arrays rather than failing
		// when called before start.
		cacheProviders = new ArrayList<IRDSCacheProvider>();
		buttonProviders = new ArrayList<IRDSPreferencesButtonProvider>();
		preferencePageConfigElements = new ArrayList<IConfigurationElement>();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception{
		// The framework start runs first, then the three registrations. The lists are only
		// appended to and never cleared.
		super.start(context);

		registerCacheProviders();
		registerButtonProviders();
		registerPreferencePages();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception{
		// clear all the temporary cache files from the disk.
		RDSTempFileManager.getInstance().clearAllTempFilesFromDisk();
		// Temporary files are removed before the framework stop. The shared instance is nulled
		// last, so getDefault returns null afterwards.
		super.stop(context);
		plugin = null;
	}

	private void registerCacheProviders(){
		registerClasses("com.adobe.rds.core.RDSCachedResultsProvider", //$NON-NLS-1$
		                "provider", //$NON-NLS-1$
		                IRDSCacheProvider.class,
		                cacheProviders);
	}

	private void registerButtonProviders(){
		registerClasses("com.adobe.rds.core.RDSPreferencesButtonProvider", //$NON-NLS-1$
		                "provider", //$NON-NLS-1$
		                IRDSPreferencesButtonProvider.class,
		                buttonProviders);
	}

	private void registerPreferencePages(){
		registerConfigElements("com.adobe.rds.core.RDSPreferencesPage", //$NON-NLS-1$
		                       "page", //$NON-NLS-1$
		                       preferencePageConfigElements);
	}

	/**
	 * An undefined extension point leaves the list unchanged. Otherwise every extension is scanned
	 * in registry order and each matching element is appended.
	 */
	private void registerConfigElements(final String extensionPoint,
	                                    final String configurationElementName,
	                                    final List<IConfigurationElement> list){
		// get the extension point
		final IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(extensionPoint);

		// make sure the extension point is defined
		if (point != null){
			// get all extensions to the extension point
			final IExtension[] extensions = point.getExtensions();

			for (IExtension extension : extensions){
				// collect the config elements with the requested name
				for (IConfigurationElement config : extension.getConfigurationElements()){
					// The match is exact and case-sensitive, and elements with any other name in
					// the same extension are skipped.
					if (config.getName().equals(configurationElementName)){
						list.add(config);
					}
				}
			}
		}
	}

	/**
	 * Collects the matching elements first, then instantiates each one and appends to the caller's
	 * raw list only the objects that are instances of desiredType.
	 */
	private void registerClasses(final String extensionPoint,
	                             final String configurationElementName,
	                             final Class desiredType,
	                             final List list){
		final List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		registerConfigElements(extensionPoint, configurationElementName, result);

		for (IConfigurationElement config : result){
			final String attrName = "class"; //$NON-NLS-1$
			// The class name is read only so the log message can say which contribution failed.
			final String className = config.getAttribute(attrName);
			try{
				// A contribution that cannot be created is logged and skipped, so the remaining
				// contributions are still registered.
				final Object obj = config.createExecutableExtension(attrName);
				// Objects of the wrong type are dropped without any log entry.
				if (desiredType.isInstance(obj)) list.add(obj);
			}catch (CoreException ex){
				log(MessageFormat.format("Couldn't register {0} {1}", desiredType.getName(), className), ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Each call builds a new array, so changing it does not alter the registered list.
	 */
	public IRDSCacheProvider[] getCacheProviders(){
		return cacheProviders.toArray(new IRDSCacheProvider[cacheProviders.size()]);
	}

	public IRDSPreferencesButtonProvider[] getPreferencesButtonProviders(){
		return buttonProviders.toArray(new IRDSPreferencesButtonProvider[buttonProviders.size()]);
	}

	public IConfigurationElement[] getPreferencePageElements(){
		return preferencePageConfigElements.toArray(new IConfigurationElement[preferencePageConfigElements.size()]);
	}

	/**
	 * Returns the shared instance
	 */
	public static RDSCorePlugin getDefault(){
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path){
		return imageDescriptorFromPlugin( "RDSClient", path); //$NON-NLS-1$
	}

	public static void log(String message, Exception ex){
		// Goes through getDefault, so calling this after stop would have no instance to log with.
		getDefault().getLog().log(createErrorStatus(message, ex));
	}

	public static Status createErrorStatus(String message, Exception ex){
		// Builds an error status tagged with this bundle's symbolic name and code 1, with the
		// exception attached.
		return new Status(Status.ERROR, getDefault().getBundle().getSymbolicName(), 1, message, ex);
	}

}
