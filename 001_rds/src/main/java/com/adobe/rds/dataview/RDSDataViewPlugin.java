package com.adobe.rds.dataview;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.dataview.components.IRDSDataTreeDropListener;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The constructor publishes the instance and stop clears it, so getDefault returns null outside
 * the plugin's active life.
 */
public class RDSDataViewPlugin extends AbstractUIPlugin {
	//The shared instance.
	private static RDSDataViewPlugin plugin;

	public RDSDataViewPlugin() {
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Drop listeners are registered once per start; a second start adds them again to the
		// shared manager.
		registerDropExtensionProviders();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static RDSDataViewPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Images are looked up under the fixed plugin id "RDSClient", not this bundle's symbolic
		// name.
		return AbstractUIPlugin.imageDescriptorFromPlugin("RDSClient", path);
	}

	//load the correct listeners from the Eclipse Extension Registry + provide hooks so people can add their own listeners
	/* Extension Points Id and configuration Element Names */
	private static final String RDS_DROP_LISTENER_EXTENSION_ID = "com.adobe.rds.dataview.RDSDropListener";
	private void registerDropExtensionProviders() {

		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IExtensionPoint point = registry.getExtensionPoint(RDS_DROP_LISTENER_EXTENSION_ID);

		if (point != null ) {

			IExtension[] extensions = point.getExtensions();

			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements(); 

				for (int j = 0; j < elements.length; j++) {
					// Only elements named "listener" are read; others in the extension are
					// ignored.
					if (elements[j].getName().equals("listener")) {
						/* Load in the contributed listener */
						try {
							// Contributions that are not IRDSDataTreeDropListener are dropped
							// without logging; only CoreException is logged.
							Object execExt = elements[j].createExecutableExtension("class");

							if (execExt != null && execExt instanceof IRDSDataTreeDropListener)
								DataTreeDropListenerManager.getManager().addDropListener((IRDSDataTreeDropListener)execExt);
						} catch(CoreException ce) {
							RDSCorePlugin.log("Couldn't register *RDSDataTreeDropListener", ce);
						}
					}
				}
			}
		}
	}
}
