/*
 * Edits a list of server entries kept in a preference string, pairing the inherited JFace list of
 * descriptions with a form of text fields and check boxes for the selected entry. serverVector
 * holds the RDSServer objects in the same order as the list items, so handlers reach the selected
 * server through list.getSelectionIndex(). The constructor builds the inherited controls through
 * createControl and doFillIntoGrid, then setupButtons rewires the base class's add and remove
 * buttons, and populateWithRDSServer copies the chosen server into the form. Key and selection
 * listeners write each edit straight back to that server, but only while updateCount is zero.
 * Loading and storing go through parseString and createList, and a test button plus any provider
 * buttons act on the selected server.
 */
package com.adobe.rds.core.eclipse.preferences;

import com.adobe.rds.core.RDSCommandProcessor;
import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSPreferencesButtonProvider;
import com.adobe.rds.core.eclipse.InputPromptDialog;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.services.AbstractRDSService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RDSServerEditor extends ListEditor {
	/**
	 * Hint texts shown in small wrapped labels under the user name and context root fields.
	 */
	private String userNameHint = Messages.getString("RDSServerEditor.UsernameIgnored");
	private String contextHint = Messages.getString("RDSServerEditor.ContextRootMessage");
	/**
	 * Left indent in pixels for hint labels, so a hint lines up under its text field rather than
	 * under the field's label.
	 */
	private int iIndent= 40;
	
	private Text desc;
	private Text host;
	private Text port;
	private Button sslConnection;
	private Text contextRoot;
	private Text username;
	private Text password;
	private Text timeout;
	private Button passwordPrompt;
	
	private Group generalInfo;
	private Group securityInfo;
	private Button testConnection;
	private List<Button> addedButtons;

	/**
	 * Parallel to the list widget: item i of the list shows the description of element i.
	 * parseString replaces this object, so other code must not keep a reference to an older
	 * vector.
	 */
	private Vector serverVector;

	protected org.eclipse.swt.widgets.List list = null;
	protected Button addButton, removeButton;
	/**
	 * Nesting counter that suppresses write-back. Field listeners copy widget values into the
	 * selected server only when it is zero. It is raised around populateWithRDSServer and the
	 * list, add and remove handlers, so filling the form does not feed back into the model.
	 */
	protected int updateCount;
	/**
	 * Server whose values the form currently shows. The remove handler uses it to find the vector
	 * element to delete, and isDuplicateServer uses it to skip the entry being edited.
	 */
	protected RDSServer prevSelected = null;
	protected KeyListener verifyListener;
	
	
	/**
	 * The order matters: createControl ends up in doFillIntoGrid, which creates the list and all
	 * the fields, and setupButtons then needs the list's parent to find the button box. The final
	 * call clears and disables the form because nothing is selected yet.
	 */
	public RDSServerEditor(String name, String labelText, Composite parent) {
		serverVector = new Vector(0);
		addedButtons = new ArrayList<Button>();
		init(name, labelText);
		createControl(parent);
		
		updateCount = 0;
		
		setupButtons();
		populateWithRDSServer(null);
	}

	/**
	 * Caches the list created by the base class so that the selection and dispose listeners are
	 * attached only once, however often the base class asks for the control.
	 */
	public org.eclipse.swt.widgets.List getListControl(Composite parent) {
		if (list == null) {
			
			//-------------------------------------
			list = super.getListControl(parent);
			//-------------------------------------
			
			list.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The counter stays raised while the form is refilled, so the field listeners
					// do not copy the old values onto the newly selected server.
					incUpdateCount();
					try {
						RDSServer server = null;
						try {
							// A selection index of -1, or one past the end of the vector, throws
							// here; server then stays null, which empties the form and disables
							// the per-server buttons.
							server = (RDSServer)serverVector.get(list.getSelectionIndex());
						}
						catch (ArrayIndexOutOfBoundsException ex) {
						}
						prevSelected = server;
						populateWithRDSServer(server);
						setListButtonsEnabled(server != null ? true : false);
					}
					finally {
						decUpdateCount();
					}
				}
			});
			list.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					// Dropping the reference lets a later call build and wire a new list instead
					// of returning a disposed widget.
					list = null;
				}
			});
		}

		return list;
	}
	/**
	 * Enables or disables every button that needs a selected server: remove, test connection and
	 * each provider button. Buttons not yet created are skipped.
	 */
	private void setListButtonsEnabled(boolean bEnabled) {
		
		if (removeButton != null) {
			removeButton.setEnabled(bEnabled);
		}
		if (testConnection != null) {
			testConnection.setEnabled(bEnabled);
		}
		for (Button b : addedButtons) {
			b.setEnabled(bEnabled);
		}
	}
	
	private void setupButtons() {
		// The base class's buttons are located by comparing their labels with the JFace resource
		// strings, so this must run before any label is changed; the add button is renamed only
		// after it has been matched.
		Composite parentComp = getButtonBoxControl(list.getParent());
		Control[] controls = parentComp.getChildren();
		String upLabel = JFaceResources.getString("ListEditor.up");
		String downLabel = JFaceResources.getString("ListEditor.down");
		String addLabel = JFaceResources.getString("ListEditor.add");
		String removeLabel = JFaceResources.getString("ListEditor.remove");
		Button upButton = null, downButton = null;

		for (int i = 0; i<controls.length; i++  ) {
			if (controls[i] instanceof Button) {
				String buttonLabel = ((Button)controls[i]).getText();
				if (buttonLabel.equals(upLabel)) {
					upButton = (Button)controls[i];
				}
				else if (buttonLabel.equals(downLabel)) {
					downButton = (Button)controls[i];
				}
				else if (buttonLabel.equals(addLabel)) {
					addButton = (Button)controls[i];
					
					//---------------------------------------
					addButton.setText(Messages.getString("RDSServerEditor.NewLabel"));
					//---------------------------------------
					addButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							incUpdateCount();
							try {
				  				//---------------------------------------
								RDSServer server = addRDSServer();
								//---------------------------------------
								prevSelected = server;
								setListButtonsEnabled(true);
								// addRDSServer has already appended the new description to the
								// list, so its vector index is also its list index.
								list.setSelection(serverVector.indexOf(server));
								populateWithRDSServer(server);
								// Focus goes to the description, and checkErrorMessages runs so
								// the page reflects the new entry's state at once.
								desc.setFocus();
								
								checkErrorMessages();
							}
							finally {
								decUpdateCount();
							}
						}
					});
				}
				else if (buttonLabel.equals(removeLabel)) {
					removeButton = (Button)controls[i];
					removeButton.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							incUpdateCount();
							try {
					
					  			// Nothing happens unless a server is shown, because prevSelected
					  			// identifies the element to delete.
					  			if (prevSelected!=null){
					  				populateWithRDSServer(null);
									int index = serverVector.indexOf(prevSelected);
									prevSelected = null;
									serverVector.remove(index);
									list.setFocus();
									// If the removed entry was the last one, the index steps back
									// so the entry before it is selected. For example, with two
									// items left after removing index 2, the index becomes 1. If
									// nothing is left, the index becomes -1 and the form stays
									// empty.
									if (index >= list.getItemCount()) {
										index--;
									}
									
									boolean enabled  = false;
									if (index > -1) {
										list.setSelection(index);
										prevSelected = (RDSServer)serverVector.get(index);
										populateWithRDSServer(prevSelected);
										enabled = true;
									}
									setListButtonsEnabled(enabled);
					  			}					
							}
							finally {
								decUpdateCount();
							}
						}
					});
					
				}
			}
		}

		//hide the up and down buttons
		

		if (upButton != null) {
			// Reordering is not offered. The buttons are hidden, and their height hint is cut to 5
			// so they take almost no space in the button box.
			upButton.setVisible(false);
			GridData gd = new GridData();
			gd.heightHint = 5;
			upButton.setLayoutData(gd);
		}
		if (downButton != null) {
			downButton.setVisible(false);
			GridData gd = new GridData();
			gd.heightHint = 5;
			downButton.setLayoutData(gd);
		}
	}

	/**
	 * Short forms with no hint; the field expands horizontally.
	 */
	private Text addFieldToBottom(Composite parent, String fieldDisplayName, int access) {
		return addFieldToBottom(parent, fieldDisplayName, access, "", true);
	}
	private Text addFieldToBottom(Composite parent, String fieldDisplayName, int access, String hintToDisplay) {
		return addFieldToBottom(parent, fieldDisplayName, access, hintToDisplay, true);
	}
	/**
	 * Adds a label and a text field as one row of the parent's two-column grid, and returns the
	 * text field. An expanding field fills the row. A non-expanding field is 100 pixels wide and
	 * accepts digits only. A non-empty hint is added as a third label spanning both columns.
	 */
	private Text addFieldToBottom(Composite parent, String fieldDisplayName, int access, String hintToDisplay, boolean bExpandHorizontal) {
		
		Label label = new Label(parent, SWT.LEFT);
		label.setText(fieldDisplayName);
		Text text = new Text(parent, access);
		
		if(bExpandHorizontal) {
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// A zero width hint keeps long text from widening the preference page; the field still
			// grows to fill the column.
			data.widthHint = 0;
			data.grabExcessHorizontalSpace=true;
			text.setLayoutData(data);
		}
		else {
			GridData data = new GridData(SWT.BEGINNING);
			data.minimumWidth = 100;
			data.widthHint = 100;
			data.grabExcessHorizontalSpace=false;

			text.setLayoutData(data);
			text.addVerifyListener(new NumericVerifyAdapter());
		}

		if(!"".equals(hintToDisplay))
		{
			//we add the hint associated to the text we have added
			Label hintLabel = new Label(parent,SWT.LEFT | SWT.WRAP); 
			hintLabel.setText(hintToDisplay);
			// Hint text uses a smaller font than the labels. The size depends on the file
			// separator: 7 where it is a backslash, otherwise 11.
			hintLabel.setFont(File.separatorChar =='\\' ? (new Font(parent.getDisplay(), "Arial", 7, SWT.NORMAL))
					:  (new Font(parent.getDisplay(), "Arial", 11, SWT.NORMAL)));
			// A Font created here belongs to this label and must be freed by hand, so it is
			// disposed together with the label.
			hintLabel.addDisposeListener(e -> ((Label)e.widget).getFont().dispose());
	
		    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		    gd.horizontalIndent=iIndent;
		    gd.horizontalSpan=2;
		    gd.widthHint=0;
		    hintLabel.setLayoutData(gd);		
		}
		return text;
	}

	/**
	 * Width is the larger of 61 horizontal dialog units and the button's preferred width, so short
	 * labels still give a standard-sized button.
	 */
	private Button createPushButton(Composite parent, String key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(JFaceResources.getString(key));
		button.setFont(parent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = Math.max(convertHorizontalDLUsToPixels(button, 61), button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		return button;
	}

	/**
	 * A blank label fills the first grid column, so the check box lines up with the text fields in
	 * the second column.
	 */
	private Button createCheckButton(Composite parent, String label) {
		Label space = new Label(parent, SWT.LEFT); 
		space.setText(" ");
		
		Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.setFont(parent.getFont());
		
	    return button;
	}
	
	/**
	 * The group spans all of the editor's columns, while its own content uses two columns: labels
	 * on the left, inputs on the right.
	 */
	protected void setupInfoLayout(Group group, int numColumns) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = numColumns;
		group.setLayoutData(data);

		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 0;
		layout.verticalSpacing = 4;
		group.setLayout(layout);
	}
	
	/**
	 * Only the first problem found is reported, checked in the order description, host, port.
	 * Disabled fields are skipped, so an empty form with no selection shows no error, and a null
	 * message clears any earlier one.
	 */
	protected void checkErrorMessages () {
		// check to see if the Description, Hostname and port name fields
		// are valid
		String strErrorMsg = null;
		
		if (desc != null && desc.getEnabled() && desc.getText() != null && desc.getText().trim().equals("")) {
			strErrorMsg = Messages.getString("RDSServerEditor.NoBlankDescription");
		}
		else if (host != null && host.getEnabled() && host.getText() != null && host.getText().trim().equals("")) {
			strErrorMsg = Messages.getString("RDSServerEditor.NoBlankHostname");
		}
		else if (port != null && port.getEnabled() && port.getText() != null && port.getText().trim().equals("")) {
			strErrorMsg = Messages.getString("RDSServerEditor.NoBlankPortNumber");
		}
		showErrorMessage(strErrorMsg);
			
	}

	/**
	 * Compares the description being typed with every other server's description. The match is
	 * exact and case-sensitive, and the shown server is skipped by identity, so a server never
	 * counts as a duplicate of itself.
	 */
	private boolean isDuplicateServer() {
		// checks to see if the current description is a duplicate of another
		// server description
		if (serverVector == null || serverVector.size() == 0)
			return false;
			
		//look through the existing vector of servers for one matching the new description
		for (int i = 0; i< serverVector.size(); i++) {
			RDSServer the_server = (RDSServer)serverVector.get(i);
			//see if we have found a duplicate description (and not the current selected item)
			if (the_server != prevSelected && the_server.getDescription().equals(desc.getText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One listener object is shared by the three required fields and revalidates on every key
	 * press and release.
	 */
	protected void addVerifyListeners () {
		verifyListener = new KeyListener() {
			public void keyPressed(KeyEvent e) {
				checkErrorMessages();
			}
			
			public void keyReleased(KeyEvent e) {
				checkErrorMessages();
			}
		};
		desc.addKeyListener(verifyListener);
		host.addKeyListener(verifyListener);
		port.addKeyListener(verifyListener);
	}
	
	/**
	 * Builds the bold heading and the connection fields inside the given group, in grid order:
	 * description, host, port, timeout, SSL check box and context root. Port and timeout do not
	 * expand and accept digits only.
	 */
	protected Group getGeneralInfo(Composite parent, int numColumns) {
		if (generalInfo == null) {
			Label label = new Label(parent, SWT.LEFT);
			label.setText(Messages.getString("RDSServerEditor.ServerInfo"));

			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			label.setLayoutData(data);
			// Heading fonts follow the same separator test as the hints, 8 or 12 point bold, and
			// are disposed with their label.
			label.setFont(File.separatorChar =='\\' ? (new Font(parent.getDisplay(), "Arial", 8, SWT.BOLD))
					: (new Font(parent.getDisplay(), "Arial", 12, SWT.BOLD)));
			label.addDisposeListener(e -> ((Label)e.widget).getFont().dispose());
			
			desc = addFieldToBottom(parent, Messages.getString("RDSServerEditor.DescriptionLabel"), SWT.SINGLE | SWT.BORDER);
			host = addFieldToBottom(parent, Messages.getString("RDSServerEditor.HostNameLabel"), SWT.SINGLE | SWT.BORDER);
			port = addFieldToBottom(parent, Messages.getString("RDSServerEditor.PortNumberLabel"), SWT.SINGLE | SWT.BORDER, "" , false);
			
			timeout = addFieldToBottom(parent, Messages.getString("RDSServerEditor.TimeoutLabel"), SWT.SINGLE | SWT.BORDER, "" , false);
			sslConnection = createCheckButton(parent, Messages.getString("RDSServerEditor.UseSSL"));
			contextRoot = addFieldToBottom(parent, Messages.getString("RDSServerEditor.ContextRootLabel"), SWT.SINGLE | SWT.BORDER, contextHint);

			addVerifyListeners();
		}

		return generalInfo;
	}

	/**
	 * Builds the security heading, with extra space above it, followed by the user name field with
	 * its hint, the masked password field and the prompt check box.
	 */
	protected Group getSecurityInfo(Composite parent, int numColumns) {
		if (securityInfo == null) {
			
			Label label = new Label(parent, SWT.LEFT);
			label.setText(Messages.getString("RDSServerEditor.SecurityInfoLabel"));

			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			data.verticalIndent = 10;
			
			label.setLayoutData(data);
			label.setFont(File.separatorChar =='\\' ? (new Font(parent.getDisplay(), "Arial", 8, SWT.BOLD))
					: (new Font(parent.getDisplay(), "Arial", 12, SWT.BOLD))
					);
			label.addDisposeListener(e -> ((Label)e.widget).getFont().dispose());
	
			username = addFieldToBottom(parent, Messages.getString("RDSServerEditor.UserNameLabel"), SWT.SINGLE | SWT.BORDER, userNameHint);
			password = addFieldToBottom(parent, Messages.getString("RDSServerEditor.PasswordLabel"), SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
			passwordPrompt = createCheckButton(parent, Messages.getString("RDSServerEditor.PromptForPassword"));
		}

		return securityInfo;
	}
	/**
	 * An empty 25-pixel-high label that leaves space below the group.
	 */
	protected void getBottomBufferArea(Composite parent) {
		Label separator = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.heightHint = 25;
		separator.setLayoutData(gd);
	}
	
	/**
	 * One column for the list and one for the button box; doFillIntoGrid gives the list numColumns
	 * - 1 columns.
	 */
	public int getNumberOfControls() {
		return 2;
	}

	/**
	 * Every dialog opened here uses the test-connection title, because connection testing is the
	 * only caller.
	 */
	protected void DoMessageDialog(String strMessage, int iType) {
		//iType is one of the MessageDialog kinds (ERROR, WARNING, anything else shows information)
		
		switch (iType) {
			case MessageDialog.ERROR: 
				MessageDialog.openError(list.getShell(), Messages.getString("RDSServerEditor.TestConnection"), strMessage);
				break;
			case MessageDialog.WARNING:
				MessageDialog.openWarning(list.getShell(), Messages.getString("RDSServerEditor.TestConnection"), strMessage);				
				break;
			default:
				MessageDialog.openInformation(list.getShell(), Messages.getString("RDSServerEditor.TestConnection"), strMessage);
		}

	}
	/**
	 * Returns true only when the server reports success. Each failure shows its own dialog here,
	 * so the caller only has to report success.
	 */
	protected boolean doConnectionTest() {
		boolean bSuccess = false;
		
		int index = list.getSelectionIndex();
		// The selection index must point into the vector; otherwise no test is run and false is
		// returned.
		if (index>-1 && index < serverVector.size()) {
			RDSServer currentServer = (RDSServer)serverVector.get(index);
			if (currentServer == null) {
				DoMessageDialog(Messages.getString("RDSServerEditor.PreferencesError"), MessageDialog.ERROR);
				return bSuccess;
			}
			// If the server asks for a password prompt, the typed password is stored as the
			// prompted password for this test. Cancelling the prompt returns null and ends the
			// test with no dialog. Without a prompt, any earlier prompted password is cleared.
			if(currentServer.getPromptForPassword()) {
				String prompt = Messages.getString("RDSServerEditor.InputPasswordPrompt");
				String title = Messages.getString("RDSServerEditor.TestConnection");
				String promptedPassword = InputPromptDialog.getUserInput(list.getShell(),title,prompt,currentServer.getPassword(),true);
				
				if (promptedPassword == null) {
					return bSuccess;
				}
				currentServer.setPromptedPassword(promptedPassword);
			}
			else {
				currentServer.setPromptedPassword(null);
			}
			try {
				Vector ret = RDSServerManager.ExecuteCommand(list.getShell(), currentServer, RDSCommandProcessor.SERVICE_DEFAULT, (byte) 0, null, true /*fConnectionTest*/ );
				
				// A reply with fewer than four elements is treated as invalid. The result flag is
				// normally element 3, but element 4 when the reply has exactly five elements.
				if (ret.size() < 4) {
					DoMessageDialog(Messages.getString("RDSServerEditor.InvalidResponse"), MessageDialog.ERROR);
				} else {
					Object o = ret.get(3);
					
					if (ret.size() == 5) {
						o = ret.get(4);
					}
					
					// The string "1" means success. "0" counts as bad credentials only when
					// element 2 matches the version string below; every other value gives a
					// warning and the method still returns false.
					if (o.equals("1")) {
						bSuccess = true;
					} else if (o.equals("0") && ret.get(2).equals("ColdFusion Client Version: 7, 0, 0, 0")) { //If using older servers, then this one test is not conclusive
						DoMessageDialog(Messages.getString("RDSServerEditor.InvalidCredentials"), MessageDialog.ERROR);
					} else {
						DoMessageDialog(Messages.getString("RDSServerEditor.SuccessfulOldServer"), MessageDialog.WARNING);
					}
				}
			}
			catch (Exception e) {
				//read the specified text and remove whitespace type characters
				String msg = MessageFormat.format(Messages.getString("RDSServerEditor.0"), currentServer.getDescription());
				//-----------------------
				String errString = e.getMessage();
				if (errString == null) {
					errString = "";
				}

				// Only the text after the first newline is kept, trimmed and passed through
				// trimStackTraceInfo. For example, "Failed\n  detail" becomes "detail". A message
				// without a newline is shown whole.
				int newLineIndex = errString.indexOf("\n");
				
				if (newLineIndex > -1) {
					errString = errString.substring(newLineIndex);
					errString = errString.trim();
					
					//filter some of the typical tester error messages to reduce the effects displayed
					try {
						errString = AbstractRDSService.trimStackTraceInfo(errString);
					}
					catch (UnsupportedEncodingException ee) {
						//leave the errString as is
					}
				}
				//-----------------------
				DoMessageDialog(msg + Messages.getString("RDSServerEditor.3") + errString.trim(), MessageDialog.ERROR);	//$NON-NLS-1$

			}
		}
		return bSuccess;
	}
	/**
	 * Wires every form widget to the selected server. Each handler finds its target through the
	 * list's selection index and does nothing while updateCount is nonzero. Focused text fields
	 * select their whole content, so typing replaces the old value.
	 */
	protected void addTextListeners() {
		FocusAdapter fListener	= new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text)e.widget).selectAll();
			}
		};

		desc.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					// The description is copied into the list item on every key release. The page
					// is then made invalid if another server already uses the text; otherwise the
					// page is made valid again and the blank-field checks run.
					String newDesc = desc.getText();
					list.setItem(index, newDesc);
					if(isDuplicateServer()) {
						String strErrorMsg = Messages.getString("RDSServerEditor.NoDupDesc");
						PreferencePage page = (PreferencePage) getPage();
						page.setValid(false);
						page.setErrorMessage(strErrorMsg);
					}
					else {
						PreferencePage page = (PreferencePage) getPage();
						page.setValid(true);
						checkErrorMessages();
					}
					((RDSServer)serverVector.get(index)).setDescription(newDesc);
				}
			}
		});
		desc.addFocusListener(fListener);

		host.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					String newHost = host.getText();
					
					// Clearing the host field does not erase the stored host name. A default is
					// written only when the stored name is also empty.
					if (newHost.trim().equals("")) {
						RDSServer server = (RDSServer)serverVector.get(index);
						if (server.getHostName().equals(""))
							server.setHostName("127.0.0.1");
					}
					else {
						((RDSServer)serverVector.get(index)).setHostName(newHost);
					}
				}
			}
		});
		host.addFocusListener(fListener);

		port.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					String newPort = port.getText();
					// A value that cannot be parsed, such as an empty field after all digits are
					// deleted, stores 80 instead.
					try {
						((RDSServer)serverVector.get(index)).setPort(Integer.parseInt(newPort));
					}
					catch (Exception ee) {
						((RDSServer)serverVector.get(index)).setPort(80);
					}
				}
			}
		});
		port.addFocusListener(fListener);
		
		timeout.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					String newTimeout = timeout.getText();
					try
					{
						// An empty or unparsable timeout stores 30.
						int iTimeout = Integer.parseInt(newTimeout);
						((RDSServer)serverVector.get(index)).setTimeout(iTimeout);
					}
					catch (Exception ee) {
						((RDSServer)serverVector.get(index)).setTimeout(30);
					}
				}
			}
		});
		
		// Selection listeners are used for the check boxes, since they change by mouse as well as
		// by keyboard.
		sslConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					boolean bSelection = sslConnection.getSelection();
					((RDSServer)serverVector.get(index)).setUseSSLConnection(bSelection);
				}
			}
		});

		contextRoot.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount == 0) {
					int index = list.getSelectionIndex();
					String newContextRoot = contextRoot.getText();
					((RDSServer)serverVector.get(index)).setContextRoot(newContextRoot);
				
				}
			}
		});
		contextRoot.addFocusListener(fListener);

		username.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					String newUserName = username.getText();
					((RDSServer)serverVector.get(index)).setUserName(newUserName);
				}
			}
		});
		username.addFocusListener(fListener);

		password.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					String newPassword = password.getText();
					((RDSServer)serverVector.get(index)).setPassword(newPassword);
				}
			}
		});
		password.addFocusListener(fListener);

		passwordPrompt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (updateCount== 0) {
					int index = list.getSelectionIndex();
					boolean bSelection = passwordPrompt.getSelection();
					((RDSServer)serverVector.get(index)).setPromptForPassword(bSelection);
				}
			}
		});
		
		// Only success is reported here; doConnectionTest has already shown a dialog for each kind
		// of failure.
		testConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean bSuccess = doConnectionTest();
				if (bSuccess) {
					DoMessageDialog(Messages.getString("RDSServerEditor.TestConnectionSuccessful"), MessageDialog.INFORMATION);
				}
			}
		});
	}
	
	/**
	 * Extends the inherited layout of label, list and button box. Provider buttons and the test
	 * button go into the button box disabled, and they are enabled once a server is selected. The
	 * server form is built in a group below, and listeners are attached only after all fields
	 * exist.
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);

		//Add new buttons for each registered service provider 

		IRDSPreferencesButtonProvider [] providers = RDSCorePlugin.getDefault().getPreferencesButtonProviders();
		
		for (IRDSPreferencesButtonProvider p : providers) {
			// Each registered provider creates its own button in the button box; it is kept in
			// addedButtons so its enabled state follows the selection.
			Button b = p.getButton(getButtonBoxControl(parent));
			b.setEnabled(false);
			addedButtons.add(b);
		}

		testConnection = createPushButton(getButtonBoxControl(parent), Messages.getString("RDSServerEditor.TestConnectionLabel"));
		testConnection.setEnabled(false);
		
		//----------------------------
		Group serverInfoGroup = new Group(parent, 80);
		setupInfoLayout(serverInfoGroup, numColumns);

		getGeneralInfo(serverInfoGroup, numColumns);
		getSecurityInfo(serverInfoGroup, numColumns);
		getBottomBufferArea(parent);
		addTextListeners();
		list.pack();
		
		// The list gets a 75-pixel height hint but grabs extra space in both directions, and it
		// leaves the last column to the button box.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 75;
		data.horizontalSpan = numColumns - 1;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = SWT.FILL;

		list.setLayoutData(data);
	}

	/**
	 * Copies a server into the form and enables the fields, or clears and disables them when
	 * server is null. Providers are told about the new selection first. The update counter is
	 * raised throughout, and the finally block lowers it and then revalidates, so error messages
	 * match the new content even if filling fails.
	 */
	protected void populateWithRDSServer(RDSServer server) {
		incUpdateCount();
		
		IRDSPreferencesButtonProvider[] providers = 
			RDSCorePlugin.getDefault().getPreferencesButtonProviders();
		for (IRDSPreferencesButtonProvider p : providers) 
			p.setSelectedServer(server);
		
		
		try {
			if (server != null) {
				desc.setText(server.getDescription());
				host.setText(server.getHostName());
				port.setText(String.valueOf(server.getPort()));
				timeout.setText(String.valueOf(server.getTimeout()));
				sslConnection.setSelection(server.getUseSSLConnection());
				contextRoot.setText(server.getContextRoot());
				username.setText(server.getUserName());
				password.setText(server.getPassword());
				passwordPrompt.setSelection(server.getPromptForPassword());

				desc.selectAll();
				host.selectAll();
				port.selectAll();
				contextRoot.selectAll();
				username.selectAll();
				password.selectAll();
			} else {
				desc.setText("");
				host.setText("");
				port.setText("");
				timeout.setText("");
				sslConnection.setSelection(false);
				contextRoot.setText("");
				username.setText("");
				password.setText("");
				passwordPrompt.setSelection(false);
			}
			
			// Disabled fields are skipped by checkErrorMessages, which is what keeps an empty form
			// from reporting blank-field errors.
			desc.setEnabled(server != null ? true : false);
			host.setEnabled(server != null ? true : false);
			port.setEnabled(server != null ? true : false);
			timeout.setEnabled(server != null ? true : false);
			sslConnection.setEnabled(server != null ? true : false);
			contextRoot.setEnabled(server != null ? true : false);
			username.setEnabled(server != null ? true : false);
			password.setEnabled(server != null ? true : false);
			passwordPrompt.setEnabled(server != null ? true : false);
		} finally {
			decUpdateCount();
			checkErrorMessages();
		}
	}

	
	/**
	 * Accepts digits and the delete and backspace keys. It also accepts character 0, which SWT
	 * reports when text is not typed as a single key, as with setText in populateWithRDSServer;
	 * without it, the form could not fill in port or timeout.
	 */
	class NumericVerifyAdapter implements VerifyListener {
	    public void verifyText(VerifyEvent e) {
	    	// allow only digits and the null, delete and backspace characters
	    	e.doit =
	    	(e.character >= '0' && e.character <= '9' ||
	    	e.character == 0x00 || 
	    	e.character == SWT.DEL ||
	    	e.character == '\b'
	    	);
	    }
	}
	
	protected RDSServer addRDSServer() {
		return addRDSServer(null);
	}
	/**
	 * Appends a server to both the vector and the list, creating one with the default description
	 * when none is given. If an equal server is already in the vector, nothing is added and null
	 * is returned.
	 */
	protected RDSServer addRDSServer(RDSServer rdsserver) {
		if (rdsserver == null) {
			rdsserver = new RDSServer();
			rdsserver.setDescription(Messages.getString("RDSServerEditor.NewRDSServer")); //$NON-NLS-1$
		}

		if (serverVector.indexOf(rdsserver) == -1) {
		
			serverVector.add(rdsserver);
			list.add(rdsserver.getDescription());
		}
		else {
			rdsserver = null;
		}

		return rdsserver;
	}
	
	/**
	 * The array argument is ignored. The stored preference string is built from serverVector, so
	 * it includes edits made through the form.
	 */
	@Override
	protected String createList(String[] serverList) {	
		return RDSServerManager.getAllServersInfoString(serverVector, false);
	}

	/**
	 * Returning null keeps the base class's add handling from inserting an item; the add button's
	 * own listener creates the server instead.
	 */
	@Override
	protected String getNewInputObject() {
		return null;
	}

	/**
	 * The form is cleared before the vector is replaced, so it never shows a server that is no
	 * longer in the model. The descriptions are added to the list here in vector order, and an
	 * empty array is returned so the base class adds nothing more.
	 */
	@Override
	protected String[] parseString(String preferencesString) {


		serverVector.clear();	
		populateWithRDSServer(null);
		serverVector = RDSServerManager.getVectorFromPreferencesString(preferencesString);
		
		for ( int i=0;i<serverVector.size();i++ ) {
			RDSServer the_server = (RDSServer)serverVector.get(i);
			list.add(the_server.getDescription());
		}
		

		return new String[]{};
	}

	protected void incUpdateCount() {
		updateCount++;

	}
	/**
	 * Never drops below zero, so an extra decrement cannot leave the counter negative and block
	 * write-back after the next increment.
	 */
	protected void decUpdateCount() {
		updateCount--;
		if (updateCount < 0) {
			updateCount = 0;
		}
	}
}
