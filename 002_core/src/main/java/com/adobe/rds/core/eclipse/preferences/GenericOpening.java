package com.adobe.rds.core.eclipse.preferences;

import com.adobe.rds.core.RDSCorePlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/*
 * This is the generic opening page when the preferences for rds are opened.
 */
public class GenericOpening extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage 
{
    /**
     * Help context id for this page.
     */
    public final static String  HELPID  = "com.adobe.rds.help.GenericOpening";

	private static String	descriptionString;
	/**
	 * Read once when the class loads and shared by every instance.
	 */
	static
	{
	    descriptionString = Messages.getString("GenericOpening.AdobeOpening");
	}

	/**
	 * Create the preference page.
	 */
	public GenericOpening() 
	{
		// No field editors are added, so this page shows only its title and description.
		super(GRID);
		setPreferenceStore(RDSCorePlugin.getDefault().getPreferenceStore());
		setDescription(descriptionString);
	}

	/**
	 * Create the preference page.
	 * @param title 
	 */
	public GenericOpening(String title) 
	{
		super(title, GRID);
		setPreferenceStore(RDSCorePlugin.getDefault().getPreferenceStore());
		setDescription(descriptionString);
	}

	/**
	 * Create contents of the preference page.
	 */
	@Override
	protected void createFieldEditors() 
	{
	}

	/**
	 * Initialize the preference page.
	 */
	@Override
	public void init(IWorkbench workbench) 
	{
	}

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // Registered after super.createControl, since getControl() is set only then; the parent
        // also gets the id.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), HELPID);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELPID);
    }
}
