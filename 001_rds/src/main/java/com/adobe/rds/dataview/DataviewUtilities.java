/*
 * Static helpers for editors and combos. One inserts text over the current selection of a text
 * editor and moves the caret after it. The other sorts a combo's items case-insensitively while
 * moving the entries of a parallel vector with them.
 */
package com.adobe.rds.dataview;

import com.adobe.rds.dataview.editors.QueryEditor;

import java.util.Vector;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class DataviewUtilities {

	public static void doInsertText(ITextEditor editor, String inStrToInsert, boolean inReplaceSelection) throws  Exception {
		IDocumentProvider documentProvider = editor.getDocumentProvider();
		IDocument doc = documentProvider.getDocument(editor.getEditorInput());
		ISelection selection = editor.getSelectionProvider().getSelection();
		ITextSelection textSelection = (ITextSelection)selection;
		boolean isQueryEditor = (editor instanceof QueryEditor);
		// a query editor only gets the insertion when not asked to replace the selection
		if(!isQueryEditor || (isQueryEditor && !inReplaceSelection)) {
			doc.replace(textSelection.getOffset(), textSelection.getLength(), inStrToInsert);				
			editor.getSelectionProvider().setSelection(
					new TextSelection(textSelection.getOffset() + inStrToInsert.length(), 0));
		}
	}
	
	public static void sortCombo(Combo combo, Vector others) {
		for(int p = 0; p < combo.getItemCount(); p++) {
			for(int k = 0; k < combo.getItemCount(); k++) {
				if(p != k) {
					String cmp1 = combo.getItem(p);
					String cmp2 = combo.getItem(k);
					// Swapping whenever item p sorts before item k, over every ordered pair, ends
					// in ascending order: ["b","A"] stays put at p=0,k=1 and becomes ["A","b"] at
					// p=1,k=0. others must have at least as many elements as the combo.
					if((cmp1.compareToIgnoreCase(cmp2)) < 0) {
						combo.setItem(k, combo.getItem(p));
						combo.setItem(p, cmp2);
						if(others != null) {
							Object tmp = others.get(k);
							others.set(k, others.get(p));
							others.set(p, tmp);
						}
					}
				}
			}
		}
	}
}
