/*
 * Looks up strings in the "messages" bundle of this package, and the varargs form fills their
 * MessageFormat placeholders, giving back the unformatted text when the pattern is malformed.
 */
package com.adobe.rds.dataview.views;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
      .getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key yields "!key!" rather than an exception, so an absent entry shows up plainly
      // in the text.
      return new StringBuilder("!").append(key).append('!').toString();
    }
  }

  public static String getString(String key, Object... arguments) {
    // first get the original value containing the format string
    String value = getString(key);
    // then apply the formatter
    try {
      return MessageFormat.format(value, arguments);
    } catch (IllegalArgumentException e) {
      return value;
    }
  }
}
