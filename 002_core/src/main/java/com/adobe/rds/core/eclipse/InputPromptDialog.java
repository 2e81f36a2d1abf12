/*
 * Shows a message dialog with one text field and hands back what the user typed. The static helper
 * sets the default text and mask flag before open() builds the field, and returns the text only
 * when OK is chosen. Key releases copy the field into inputText, which stays readable after the
 * dialog closes.
 */
package com.adobe.rds.core.eclipse;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Message dialog with a single-line text field for user input.
 */
public class InputPromptDialog extends MessageDialog 
{   
	protected Text input;
	protected boolean doMask = false;
	protected String defaultText = "";
	protected String inputText = "";
	
	public InputPromptDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, 
			String message, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) 
	{
		super(parentShell, dialogTitle, dialogTitleImage, message, dialogImageType, dialogButtonLabels, defaultIndex);
	}

	protected Control createCustomArea(Composite parent)  
	{
		input = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// A zero width hint keeps a long default text from widening the dialog.
		data.widthHint = 0;
		data.grabExcessHorizontalSpace = true;
		input.setLayoutData(data);
		// With a null default, the field starts empty and inputText stays empty.
		if (defaultText!=null) {
			input.setText(defaultText);
			inputText = defaultText;
		}
		if (doMask) input.setEchoChar('*');
		// Selecting all lets typing replace the default text at once.
		input.selectAll();
		input.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
			}
			public void keyReleased(KeyEvent event) {
				inputText = input.getText();
			}
		});
		return input;
	}

	public static String getUserInput(Shell shell, String title, String text, String defaultText, boolean mask)
	{
        String returnVal = null;
        InputPromptDialog dialog = new InputPromptDialog(shell, title, null, text, QUESTION, 
        		new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0); 
        dialog.defaultText = defaultText;
        dialog.doMask = mask;
        // Index 0 is the OK button, so Cancel or closing the dialog returns null.
        if (dialog.open()==0) returnVal = dialog.inputText;
        return returnVal;
	}
   
}
