/*
 * Drag-and-drop handler for the database tree view that feeds a dragged tree node into an editor.
 * When a drag starts, the adapter captures the selection and checks it. After that, dragSetData,
 * drop, dragOver and dragFinished each first offer the event to every listener registered with
 * DataTreeDropListenerManager. Only when no listener reports handling it does the adapter fall
 * back to its own text: the node's insert name, inserted at the drop point. The selection captured
 * at drag start is shared state read by the later calls, so they depend on dragStart having run
 * first.
 */
package com.adobe.rds.dataview.components;

import com.adobe.rds.core.eclipse.components.IConvertSelectionProvider;
import com.adobe.rds.core.eclipse.components.RDSServerNode;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.core.proxies.FlexDragDropAdapter;
import com.adobe.rds.dataview.DataTreeDropListenerManager;
import com.adobe.rds.dataview.DataviewUtilities;

import java.util.Vector;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.texteditor.ITextEditor;

public class DatabaseTreeViewDragDropAdapter extends FlexDragDropAdapter
{
	private DatabaseTreeView	viewer;
	/**
	 * Selection captured in doDragStart when an active editor exists; dragSetData and drop pass it
	 * to the listeners, and it stays null until the first such drag.
	 */
	private ISelection		currentDragSelection;
	
	public DatabaseTreeViewDragDropAdapter(IWorkbenchPartSite site, DatabaseTreeView treeViewer)
	{
		super(site, treeViewer.getControl());
		
		viewer = treeViewer;
		currentDragSelection = null;
	}

	public void dragStart(DragSourceEvent event) 
	{
		super.dragStart(event);
		doDragStart(event);
		// A refused drag never ends, so the editor gets its own drop handling back now.
		if (!event.doit)
			super.dragFinished(event);
	}

	/**
	 * Returns true whenever the page has an active editor, text editor or not, and false when
	 * there is no view site, no active editor, or the lookup throws.
	 */
	protected boolean isTextEditor()
	{
		IEditorPart editor = null;
		try
		{
			if (viewer.getViewSite() != null)
				editor = viewer.getViewSite().getPage().getActiveEditor();
			
			if ((editor != null) && !(editor instanceof ITextEditor))
				return true;
		} catch (Exception e) {}

		if ((editor != null) && (editor instanceof ITextEditor))
			return true;

		return false;
	}
	
	public void dragSetData(DragSourceEvent event)
	{
		// With no active editor the drag carries the viewer's converted selection instead of text,
		// and the listeners are not consulted.
		if (!isTextEditor())
		{
			if (viewer instanceof IConvertSelectionProvider)
			{
				event.data = ((IConvertSelectionProvider)viewer).getConvertSelection();
			}			
			
			return;
		}
		
		boolean bForwarded = false;
		Vector<IRDSDataTreeDropListener> vListeners = DataTreeDropListenerManager.getManager().getListeners();
		for (int i=0; i < vListeners.size(); i++)
		{
			IRDSDataTreeDropListener listener = vListeners.get(i);
			// The listener call is evaluated before the ternary, so every listener runs even after
			// one has handled the data; the flag only records whether any did.
			bForwarded = (listener.setDragData(currentDragSelection, getTextEditor(), getStyledText(), event, viewer) ? true : bForwarded);
		}
		
		if (!bForwarded && TextTransfer.getInstance().isSupportedType(event.dataType)) 
		{
			// Depends on doDragStart having stored a structured selection, which it does only in
			// the active-editor case that this branch also requires.
			IStructuredSelection structSel = (IStructuredSelection)currentDragSelection;
			TreeObject treeObj = (TreeObject)structSel.getFirstElement();
			
			// a table dragged as a copy is written as a full query on that table
			if ((event.detail == DND.DROP_COPY) && (treeObj instanceof TableNode))
			{
				// For owner dbo and table Orders the insert name is dbo.Orders, so the data
				// becomes "SELECT *" on one line and "FROM dbo.Orders" on the next.
				String strTableQuery = "SELECT *\nFROM ";
				strTableQuery += treeObj.getInsertName();
				event.data  = strTableQuery;
			}
			else
				event.data = treeObj.getInsertName();
		}
	}

	public void drop(DropTargetEvent event)
	{
		boolean bForwarded = false;
		Vector<IRDSDataTreeDropListener> vListeners = DataTreeDropListenerManager.getManager().getListeners();
		for (int i=0; i < vListeners.size(); i++)
		{
			IRDSDataTreeDropListener listener = vListeners.get(i);
			bForwarded = (listener.doDrop(currentDragSelection, getTextEditor(), getStyledText(), event, viewer) ? true : bForwarded);
		}
		
		// The built-in insertion needs both an editor and its text widget, so a drop that no
		// listener takes and that lacks either one does nothing.
		if (!bForwarded && (getTextEditor() != null) && (getStyledText() != null) && TextTransfer.getInstance().isSupportedType(event.currentDataType)) 
		{
			try
			{
				// place the caret at the drop point
				StyledText st = getStyledText();
				ITextEditor editor = getTextEditor();
				
				// Drop coordinates arrive in display space and must be mapped into the StyledText
				// before they can be turned into a character offset.
				Point ptEvent = st.getDisplay().map(null, st, event.x, event.y);
				int iOffset = getTextOffset(ptEvent);

				TextSelection selCaret = new TextSelection(iOffset, 0);
				editor.getSelectionProvider().setSelection(selCaret);
				
				DataviewUtilities.doInsertText(editor, (String)event.data, false);
				
				st.setFocus();
			} catch (Exception e) {}
		}
	}
	
	public void dragFinished(DragSourceEvent event)
	{
		Vector<IRDSDataTreeDropListener> vListeners = DataTreeDropListenerManager.getManager().getListeners();
		for (int i=0; i < vListeners.size(); i++)
		{
			IRDSDataTreeDropListener listener = vListeners.get(i);
			listener.doFinish(getTextEditor(), getStyledText(), viewer );
		}
		
		super.dragFinished(event);
	}
	
	private void doDragStart(DragSourceEvent event) 
	{
		if (isTextEditor()) 
		{
			currentDragSelection = viewer.getSelection();
			
			// An empty selection gives a null first element, which cancels the drag.
			IStructuredSelection structSel = (IStructuredSelection)currentDragSelection;
			Object selectionObj = structSel.getFirstElement();
			TreeObject treeObj = (TreeObject)selectionObj;
			boolean validSelection = false;
			// Accepts any leaf node, any node directly under a server node, or any table node; any
			// other folder node cancels the drag.
			if (selectionObj != null && !(selectionObj instanceof TreeParent))
				validSelection = true;
			if (!validSelection && treeObj != null) 
			{
				TreeParent treeParent = treeObj.getParent();
				if (treeParent instanceof RDSServerNode)
					validSelection = true;
			}
			if (!validSelection && (treeObj instanceof TableNode))
				validSelection = true;
			if (!validSelection)
				event.doit = false;
		} 
		else
		{
			// Without an active editor the drag goes ahead only if the tree control itself has
			// focus and the converted selection is not empty.
			Control control = ((DragSource)event.widget).getControl();
			Control focusControl = control.getDisplay().getFocusControl();
			if (control != focusControl) 
			{
				event.doit = false;
				return;
			}

			if (((IStructuredSelection)viewer.getConvertSelection()).isEmpty()) 
			{
				event.doit = false;
				return;
			}
			event.doit = true;
		}
	}
	
	public void dragOver(DropTargetEvent event)
	{
		super.dragOver(event);
		// When the superclass has already refused the operation the listeners are not asked.
		if (event.operations == DND.DROP_NONE)
			return;
		
		Vector<IRDSDataTreeDropListener> vListeners = DataTreeDropListenerManager.getManager().getListeners();
		for (int i=0; i < vListeners.size(); i++)
		{
			IRDSDataTreeDropListener listener = vListeners.get(i);
			// One refusing listener blocks the drop and the remaining listeners are skipped.
			if (!listener.doAccept(getTextEditor(), getStyledText(), viewer))
			{
				event.operations = DND.DROP_NONE;
				break;
			}
		}
	}
}
