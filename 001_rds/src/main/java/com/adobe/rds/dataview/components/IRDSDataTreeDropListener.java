/*
 * Callbacks that let other code take over parts of the database tree's drag and drop. A true
 * return from setDragData or doDrop marks the event as handled and skips the adapter's built-in
 * text handling, while a false doAccept refuses the drop.
 */
package com.adobe.rds.dataview.components;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.ui.texteditor.ITextEditor;

public interface IRDSDataTreeDropListener
{
	public boolean setDragData(ISelection selData, ITextEditor editor, StyledText editorText, DragSourceEvent event, DatabaseTreeView treeView);
	public boolean doDrop(ISelection selData, ITextEditor editor, StyledText editorText, DropTargetEvent event, DatabaseTreeView treeView);
	public void doFinish(ITextEditor editor, StyledText editorText, DatabaseTreeView treeView);
	public boolean doAccept(ITextEditor editor, StyledText editorText, DatabaseTreeView treeView);
	public boolean doDoubleClick(ISelection selData, ITextEditor editor, StyledText editorText, DatabaseTreeView treeView);
}
