/*
 * Resolves localized strings from the bundle named after this package plus ".messages", giving
 * back the key between exclamation marks if it is absent. The argument form applies MessageFormat
 * and falls back to the plain string when the pattern cannot be parsed.
 */
package com.adobe.rds.dataview.editors;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages 
{
	private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() 
	{}

	public static String getString(String key) 
	{
		try 
		{
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) 
		{
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object... args) 
	{
		String message = getString(key);
		try 
		{
			return MessageFormat.format(message, args);
		} catch (IllegalArgumentException e) 
		{
			return message;
		}
	}
}
