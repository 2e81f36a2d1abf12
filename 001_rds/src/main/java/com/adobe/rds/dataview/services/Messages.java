/*
 * Supplies the database service's localized error texts, which NLS loads at class initialization
 * from the bundle into the matching public static fields.
 */
package com.adobe.rds.dataview.services;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.adobe.rds.dataview.services.messages"; //$NON-NLS-1$
	public static String DatabaseService_DatasourceNameRequired;
	public static String DatabaseService_InvalidDatabaseCommand;
	public static String DatabaseService_SQLStatementRequired;
	public static String DatabaseService_TableNameRequired;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the texts are read only through the static fields.
	 */
	private Messages() {
	}
}
