/*
 * Builds the server-list preference page that PreferencesOpener places in its dialog. It is a grid
 * page on the core plugin's preference store, with one RDSServerEditor for the server-list key and
 * a hidden spacer row. It can also take a title. Once its controls exist, it attaches the HELPID
 * context to both the page control and its parent, so context help resolves from either.
 */
package com.adobe.rds.core.eclipse.preferences;

import com.adobe.rds.core.RDSCorePlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ConfigureRDSServersPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage 
{
    /**
     * Help context id attached to the page control and its parent in createControl.
     */
    public final static String  HELPID  = "com.adobe.rds.help.ConfigureRDSServersPage";

    /**
     * Create the preference page.
     */
    public ConfigureRDSServersPage() {
        super(GRID);
        setPreferenceStore(RDSCorePlugin.getDefault().getPreferenceStore());
    }

    /**
     * Create the preference page.
     * @param title
     */
    public ConfigureRDSServersPage(String title) {
        // A PreferenceNode built around this page takes its tree label from the page title, so
        // this title is what the dialog tree shows.
        super(title, GRID);
        setPreferenceStore(RDSCorePlugin.getDefault().getPreferenceStore());
    }

    /**
     * Create contents of the preference page.
     */
    @Override
    public void createFieldEditors() 
    {
        Composite container = getFieldEditorParent();

        addField(new RDSServerEditor(PreferenceConstants.P_RDSServers, Messages.getString("ConfigureRDSServersPage.CurrentServersLabel"), container));

        // add a space row
        Group space = new Group(container, SWT.SHADOW_NONE);
        // The invisible group still takes up a grid row spanning two columns, which adds vertical
        // space after the editor.
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        space.setLayoutData(gridData);
        space.setLayout(new GridLayout(2, false));
        space.setVisible(false);
    }

    /**
     * Initialize the preference page.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    public void createControl(Composite parent)
    {
        // This must come first because getControl() returns null until the base class has built
        // the page's controls.
        super.createControl(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), HELPID);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELPID);
    }
}
