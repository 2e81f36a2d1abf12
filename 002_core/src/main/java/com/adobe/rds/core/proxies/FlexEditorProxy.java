package com.adobe.rds.core.proxies;

import java.lang.reflect.Method;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Reflective access to the text page of the Flex multi-page editor, which this plug-in does not
 * depend on. For any other editor the checks answer false and the getters null.
 */
public class FlexEditorProxy {
	private static final String sFlexEditor = "com.adobe.flexbuilder.editors.FlexEditor"; //$NON-NLS-1$

	public static boolean isFlexBuilderEditor(IEditorPart editor) {
		return isEditorOfClass(editor, sFlexEditor);
	}

	public static boolean isTextEditorActive(IEditorPart editor) {
		return getTextEditor(editor) != null;
	}

	public static ITextEditor getTextEditor(IEditorPart editor) {
		return isFlexBuilderEditor(editor) ? getActiveTextPage(editor) : null;
	}

	public static StyledText getStyledText(IEditorPart editor) {
		return getStyledText(getTextEditor(editor));
	}

	/**
	 * True when the editor's class, or one of its superclasses, has the given name.
	 */
	static boolean isEditorOfClass(IEditorPart editor, String className) {
		for (Class c = editor == null ? null : editor.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The active page of a multi-page editor when that page is a text editor, else null.
	 */
	static ITextEditor getActiveTextPage(IEditorPart editor) {
		if (!(editor instanceof MultiPageEditorPart)) {
			return null;
		}
		try {
			Method getActiveEditor = MultiPageEditorPart.class.getDeclaredMethod("getActiveEditor"); //$NON-NLS-1$
			getActiveEditor.setAccessible(true);
			Object page = getActiveEditor.invoke(editor);
			return page instanceof ITextEditor ? (ITextEditor)page : null;
		} catch (Exception e) {
			return null;
		}
	}

	static StyledText getStyledText(ITextEditor textEditor) {
		Object control = textEditor == null ? null : textEditor.getAdapter(Control.class);
		return control instanceof StyledText ? (StyledText)control : null;
	}
}
