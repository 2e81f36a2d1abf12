/*
 * Lets a component hand out an ISelection for conversion through getConvertSelection.
 */
package com.adobe.rds.core.eclipse.components;

import org.eclipse.jface.viewers.ISelection;

public interface IConvertSelectionProvider {
	public ISelection getConvertSelection();

}
