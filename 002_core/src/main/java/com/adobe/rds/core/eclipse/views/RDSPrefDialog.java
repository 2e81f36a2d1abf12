/*
 * Preference dialog with a fixed initial size of 660 by 640 pixels. It adds helpers that expand
 * the whole page tree and that select and show a node by its PreferenceManager path. Both helpers
 * use the tree viewer, so they work only after create().
 */
package com.adobe.rds.core.eclipse.views;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class RDSPrefDialog extends PreferenceDialog {

	public RDSPrefDialog(Shell parentShell,
			PreferenceManager mgr) {
		super(parentShell, mgr);
	}
	
	public void expandAll()
	{
		getTreeViewer().expandAll();
	}
	
	public void selectId(String id)
	{
		// An id with no matching node leaves the selection and the current page unchanged.
		IPreferenceNode node = getPreferenceManager().find(id);
		if (node != null)
		{
			getTreeViewer().setSelection(new StructuredSelection(node));
			showPage(node);
		}
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		size.x = 660;
		size.y = 640;
		return size;
	}

}
