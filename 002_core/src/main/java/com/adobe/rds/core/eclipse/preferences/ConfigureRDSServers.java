/*
 * Builds a grid preference page backed by the core plugin's preference store. The page holds one
 * RDSServerEditor bound to the server-list key, followed by a hidden spacer group.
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

public class ConfigureRDSServers extends FieldEditorPreferencePage 
	implements IWorkbenchPreferencePage 
{
	public ConfigureRDSServers() 
	{
		super(GRID);
		setPreferenceStore(RDSCorePlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void createFieldEditors() 
	{
		Composite	container = getFieldEditorParent();

		addField(new RDSServerEditor(PreferenceConstants.P_RDSServers, Messages.getString("ConfigureRDSServers.CurrentlyConfiguredServers"), container));

		// add spacer group
		Group space = new Group(container, SWT.SHADOW_NONE);
		// The group is invisible but still laid out, so it fills a full-width, two-column grid row
		// and leaves empty space below the server editor.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		space.setLayoutData(gridData);
		space.setLayout(new GridLayout(2, false));
		space.setVisible(false);
	}

	@Override
	public void init(IWorkbench workbench) 
	{
	}
}
