package com.adobe.rds.core.proxies;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Reflective access to the text page of the Fiber FXML multi-page editor, which this plug-in does
 * not depend on. For any other editor the checks answer false and the getters null.
 */
public class FiberEditorProxy {
	public static final String sFXMLEditor = "com.adobe.fiber.editors.FXMLEditor"; //$NON-NLS-1$

	public static boolean isFiberEditor(IEditorPart editor) {
		return FlexEditorProxy.isEditorOfClass(editor, sFXMLEditor);
	}

	public static boolean isTextEditorActive(IEditorPart editor) {
		return getTextEditor(editor) != null;
	}

	public static ITextEditor getTextEditor(IEditorPart editor) {
		return isFiberEditor(editor) ? FlexEditorProxy.getActiveTextPage(editor) : null;
	}

	public static StyledText getStyledText(IEditorPart editor) {
		return FlexEditorProxy.getStyledText(getTextEditor(editor));
	}
}
