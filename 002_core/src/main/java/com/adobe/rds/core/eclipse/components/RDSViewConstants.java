/*
 * Holds the view's user-facing strings for contacting a server, connection failure, the refresh
 * action and its tooltip, and errors with server settings. Each one is looked up once through
 * Messages when the class loads.
 */
package com.adobe.rds.core.eclipse.components;

public class RDSViewConstants {
    public final static String sContactingServer = Messages
            .getString("RDSViewConstants.ContactingServer");
    public final static String sUnableToConnect = Messages
            .getString("RDSViewConstants.UnableToConnect");
    public final static String sRefreshText = Messages
            .getString("RDSViewConstants.RefreshActiveServer");
    public final static String sRefreshTooltip = Messages
            .getString("RDSViewConstants.RefreshActiveServerTooltip");
    public final static String sCheckServerSettings = Messages
            .getString("RDSViewConstants.ErrorWhileContacting");
}
