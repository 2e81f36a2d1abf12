/*
 * Imitates an SWT drag from the Dataview tree into a text editor. It fires DragStart, DragOver,
 * DragSetData, Drop and DragEnd at the drag source of the FlexDragDropAdapter and at the drop
 * target of the editor. SWT's DNDEvent class is package-private, so events are created and filled
 * in through reflection. The adapter is the editor's only drop listener while a drag runs. After
 * DragEnd it is gone, and the editor's other listeners are back. The tests check the dragged text,
 * the resulting document and a drop taken by Contributions.DropListener.
 */
package com.adobe.rds.tests;

import static org.junit.Assert.*;

import com.adobe.rds.core.proxies.FlexDragDropAdapter;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.dataview.components.DatabaseTreeView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Dragging from the RDS Dataview into a text editor, as SWT calls the adapter. */
public class DragDropTest extends ViewTestCase {
	ITextEditor text;
	StyledText widget;
	FlexDragDropAdapter adapter;

	@Before
	public void openTextEditor() throws Exception {
		// The file is recreated for every test, so each test starts from the same two lines.
		IFile file = project().getFile("query.sql");
		if (file.exists()) {
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream("-- first\nWHERE 1 = 1\n".getBytes()), true, null);
		text = (ITextEditor)IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor");
		// The text widget of the editor; its drop target is fetched from it later through
		// DND.DROP_TARGET_KEY.
		widget = (StyledText)text.getAdapter(org.eclipse.swt.widgets.Control.class);
		// The view becomes active after the editor opens, so the tree's selection is the one that
		// gets dragged.
		page().activate(view);
		adapter = field(viewer, "textDragSource");
		expand("Local");
		expand("Local", "bookshop", "Tables");
	}

	@After
	public void stopListening() {
		Contributions.DropListener.active = false;
	}

	/**
	 * Returns a new DNDEvent set up the way SWT sets one up before calling listeners; doit is read
	 * back afterwards to see whether a listener refused the drag.
	 */
	static Event dnd(Widget widget) throws Exception {
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event)constructor.newInstance();
		event.widget = widget;
		event.display = widget.getDisplay();
		event.doit = true;
		return event;
	}

	/**
	 * dataType and operations are declared only on DNDEvent, so they are set through reflection on
	 * the event's actual class.
	 */
	static void set(Event event, String name, Object value) throws Exception {
		java.lang.reflect.Field field = event.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(event, value);
	}

	/** Drags the node with the given operation and drops it at the start of the editor's second line, as SWT on GTK does. */
	Object dragAndDrop(TreeObject node, int operation) throws Exception {
		select(node);
		DragSource source = field(adapter, "dragSource");
		Event start = dnd(source);
		source.notifyListeners(DND.DragStart, start);
		// doit stays true only if the adapter accepted the drag of the selected node.
		assertTrue(start.doit);

		DropTarget target = (DropTarget)widget.getData(DND.DROP_TARGET_KEY);
		// Once the drag has started, the adapter is the drop target's only listener.
		assertEquals(List.of(adapter), List.of(target.getDropListeners()));
		// The screen position of the first character of the second line; the one-pixel shift below
		// keeps the point inside that character.
		Point point = widget.toDisplay(widget.getLocationAtOffset(widget.getOffsetAtLine(1)));
		Event over = dnd(target);
		set(over, "dataType", TextTransfer.getInstance().getSupportedTypes()[0]);
		set(over, "operations", DND.DROP_COPY | DND.DROP_MOVE);
		over.x = point.x + 1;
		over.y = point.y + 1;
		over.detail = operation;
		target.notifyListeners(DND.DragOver, over);

		Event data = dnd(source);
		set(data, "dataType", TextTransfer.getInstance().getSupportedTypes()[0]);
		// DragSetData makes the adapter put the text for the dragged node into data.data, which
		// the drop then carries as its data.
		source.notifyListeners(DND.DragSetData, data);

		Event drop = dnd(target);
		set(drop, "dataType", TextTransfer.getInstance().getSupportedTypes()[0]);
		drop.x = over.x;
		drop.y = over.y;
		drop.detail = operation;
		drop.data = data.data;
		target.notifyListeners(DND.Drop, drop);
		source.notifyListeners(DND.DragEnd, dnd(source));
		DropTargetListener[] restored = target.getDropListeners();
		// After DragEnd the adapter has removed itself, and at least one other listener has been
		// restored.
		assertFalse(List.of(restored).contains(adapter));
		assertTrue(restored.length > 0);
		return data.data;
	}

	String document() {
		return text.getDocumentProvider().getDocument(text.getEditorInput()).get();
	}

	@Test
	public void aTableCopiedIntoTheTextIsAQuery() throws Exception {
		assertEquals("SELECT *\nFROM APP.BOOKS", dragAndDrop(node("Local", "bookshop", "Tables", "APP.BOOKS"), DND.DROP_COPY));
		// The text goes in at the start of the second line with no newline after it, so it runs
		// straight into WHERE.
		assertEquals("-- first\nSELECT *\nFROM APP.BOOKSWHERE 1 = 1\n", document());
	}

	@Test
	public void nothingSelectedIsNotDragged() throws Exception {
		viewer.setSelection(StructuredSelection.EMPTY);
		DragSource source = field(adapter, "dragSource");
		Event start = dnd(source);
		source.notifyListeners(DND.DragStart, start);
		// With an empty selection the drag is refused, and the adapter is never added to the
		// editor's drop target.
		assertFalse(start.doit);
		assertFalse(List.of(((DropTarget)widget.getData(DND.DROP_TARGET_KEY)).getDropListeners()).contains(adapter));
	}

	@Test
	public void aContributedListenerTakesTheDrop() throws Exception {
		expand("Local", "bookshop", "Tables", "APP.AUTHORS");
		Contributions.DropListener.active = true;
		// The contributed listener receives the dragged column name, NAME, and takes the drop, so
		// the document stays as it was.
		dragAndDrop(node("Local", "bookshop", "Tables", "APP.AUTHORS").getChildren()[1], DND.DROP_MOVE);
		assertEquals("NAME", Contributions.DropListener.dropped);
		assertEquals("-- first\nWHERE 1 = 1\n", document());
	}
}
