/*
 * Provides an SQL query editor that places a server and datasource picker above the text and a
 * result table below it, in a vertical sash. The workbench builds the layout through
 * createSourceViewer, which creates the combos and buttons, wires them with connectCombos, and
 * then adds the result pane. The server combo and serverVector are filled together, so a combo
 * selection index also indexes the matching RDSServer. Choosing a server reloads its datasources
 * from RDSServerManager. executeQuery sends the editor text with the chosen datasource and fills
 * the table from the response, whose first entry holds the column headers.
 */
package com.adobe.rds.dataview.editors;

import com.adobe.rds.client.eclipse.jni.VisualQueryBuilder;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSServerListener;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.dataview.DataviewUtilities;
import com.adobe.rds.dataview.services.DatabaseService;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class QueryEditor extends TextEditor {

	/**
	 * Right margin of the combo row's grid layout, in pixels.
	 */
	private static int iRightMargin = 14;

	/**
	 * Used both as the editor's context menu id and as the id of the MenuManager built in
	 * createPartControl.
	 */
	protected static final String sQUERY_BUILDER_POPUP_MENU = "QUERY_BUILDER_POPUP_MENU";
	protected static final String sSelectDatasource = Messages.getString("QueryEditor.SelectDataSource"); //$NON-NLS-1$
	protected static final String sRowsReturned = Messages.getString("QueryEditor.RowsReturned"); //$NON-NLS-1$
	protected static final String sRowsDisplayed = Messages.getString("QueryEditor.RowsDisplayed"); //$NON-NLS-1$
	protected static final String sInvalidSQL = Messages.getString("QueryEditor.InvalidSQL"); //$NON-NLS-1$
	/**
	 * Initial text of the three status labels, so each starts with a non-empty width before any
	 * query has run.
	 */
	protected static final String sBlankChars = "                                                                        ";

	private TableViewer resultSetViewer;
	private SashForm sash;

	/**
	 * Holds RDSServer objects in the same order as the items of cbServer; populateServers rebuilds
	 * both at once so that a selection index in one is valid in the other.
	 */
	private Vector serverVector;
	public Combo cbServer;
	public Combo cbDatasource;
	private Button executeButton, queryBuilderButton;
	private Label lblRowInfo, lblDisplayInfo, lblQuery;
	private IRDSServerListener serverListener;
	/**
	 * Created on the first executeVisualDesigner call and reused after that.
	 */
	private VisualQueryBuilder queryBuilder = null;

	private Menu fNewContextMenu;

	/**
	 * Passed to the visual builder on every launch; nothing in this class assigns it after
	 * construction.
	 */
	public String storedStructure = "";

	public QueryEditor()
	{
		serverVector = new Vector();
	}

	@Override
	protected void initializeEditor()
	{
		super.initializeEditor();
	}

	@Override
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);

		setEditorContextMenuId(sQUERY_BUILDER_POPUP_MENU);

		// The text widget gets its own menu, built from a MenuManager under the query builder id
		// and kept in fNewContextMenu so dispose can free it.
		StyledText text = getSourceViewer().getTextWidget();
		MenuManager manager = new MenuManager(getEditorContextMenuId(), getEditorContextMenuId());
		// Items are dropped before each showing, so the editor's context menu listener repopulates
		// the menu every time it opens.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(getContextMenuListener());
		fNewContextMenu = manager.createContextMenu(text);

		text.setMenu(fNewContextMenu);
	}

	/**
	 * Returns the text widget of the source viewer, or null if it is not
	 * available.
	 */
	public StyledText getTextWidget()
	{
		// Any exception, such as when there is no source viewer, makes this return null.
		try
		{
			return getSourceViewer().getTextWidget();
		}
		catch (Exception e)
		{
			// just catch all and return null;
		}
		return null;
	}

	@Override
	public boolean isDirty()
	{
		// Always reporting clean means the workbench never prompts to save this editor's text.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	//
	// combo box related functions
	//

	/*
	 * populate server combo
	 */
	private void populateServers(Vector vServers, boolean selectFirstDatasource)
	{
		String previousServerName = null;
		// The selected server's description is remembered so it can be reselected after the list
		// is rebuilt. When it is gone, the first server is selected, as when none was selected.
		if (cbServer.getSelectionIndex() > -1)
			previousServerName = cbServer.getItem(cbServer.getSelectionIndex());

		// Both combos and serverVector are cleared together to keep their indexes parallel.
		cbServer.removeAll();
		cbDatasource.removeAll();
		serverVector.clear();

		for (int ii = 0; ii < vServers.size(); ++ii)
		{
			cbServer.add(((RDSServer)vServers.get(ii)).getDescription());
			// The same server object goes into serverVector at the index its description got in
			// the combo.
			serverVector.add(vServers.get(ii));
		}

		if (previousServerName != null && cbServer.indexOf(previousServerName) > -1)
		{
			cbServer.setText(previousServerName);
		}
		else if (cbServer.getItemCount() > 0)
		{
			cbServer.setText(cbServer.getItem(0));
		}

		// The server listener passes true, which refetches datasources and keeps the old
		// datasource when it still exists; the first fill passes false, leaving the datasource
		// combo empty and, with a count of zero, both buttons disabled.
		if (selectFirstDatasource && cbServer.getItemCount() > 0)
		{
			populateDatasources(true, null);
		}
		else
		{
			cbDatasource.removeAll();
		}

		// queryBuilderButton is null when the visual builder is not offered, hence the checks.
		if (queryBuilderButton != null)
			queryBuilderButton.setEnabled(cbDatasource.getItemCount() > 0);
		if (executeButton != null)
			executeButton.setEnabled(cbDatasource.getItemCount() > 0);
	}

	/*
	 * populate datasource combo if bKeepSelection is true and preselectDSNName
	 * is null, previous selected datasource will get selected
	 */
	private boolean populateDatasources(boolean bKeepSelection, String preSelectDSNName)
	{
		// A non-null preSelectDSNName always wins; only when it is null and bKeepSelection is true
		// is the current selection remembered.
		String previousDSNName = preSelectDSNName;
		if (previousDSNName == null && bKeepSelection)
		{
			int idx = cbDatasource.getSelectionIndex();
			if (idx > -1)
				previousDSNName = cbDatasource.getItem(idx);
		}

		cbDatasource.removeAll();

		RDSServer rdsServer = null;
		// With no server selected but servers listed, the first server in serverVector is used.
		if (cbServer.getSelectionIndex() > -1)
			rdsServer = (RDSServer)serverVector.get(cbServer.getSelectionIndex());
		else if (cbServer.getItemCount() > 0)
			rdsServer = (RDSServer)serverVector.get(0);

		// With no servers at all, the datasource combo is left empty and false is returned without
		// touching the buttons.
		if (rdsServer == null)
			return false;

		Shell shell = cbServer.getShell();
		// The datasource list is requested with no properties. This happens
		// before the wait cursor is set, so that cursor covers only filling and sorting the combo.
		Vector vResponse = RDSServerManager.ExecuteCommand(shell, rdsServer, DatabaseService.SERVICE_DATABASE,
				DatabaseService.COMMAND_GET_DATASOURCES, null);

		Cursor hourglassCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		shell.setCursor(hourglassCursor);

		boolean nameFound;
		try
		{
			if (vResponse != null)
			{
				// process response
				Vector v1 = null;
				for (int ii = 0; ii < vResponse.size(); ii++)
				{
					// Each response entry is one datasource record whose first field is the name
					// shown.
					v1 = RDSServerManager.convertResponseStringToVector((String)vResponse.get(ii));

					cbDatasource.add((String)v1.get(0));
				}
			}

			// Sorting happens before selection, so the fallback in selectDSNName picks the first
			// name in sorted order.
			DataviewUtilities.sortCombo(cbDatasource, null);

			// try to select the 'default' datasource, if it's known
			nameFound = selectDSNName(previousDSNName);
		}
		finally
		{
			shell.setCursor(null);
			// get rid of the hourglass cursor
			hourglassCursor.dispose();
		}

		if (queryBuilderButton != null)
			queryBuilderButton.setEnabled(cbDatasource.getItemCount() > 0);
		if (executeButton != null)
			executeButton.setEnabled(cbDatasource.getItemCount() > 0);

		return nameFound;
	}

	/*
	 * try to select the datasource name
	 */
	public boolean selectDSNName(String previousDSNName)
	{
		// Returns true only when the given name is in the list. When nothing is selected
		// afterwards, the first item is chosen; for example, items [A, B] and name C select A and
		// return false.
		boolean nameFound = false;

		// try to select the 'default' datasource, if it's known
		if (cbDatasource.getItemCount() > 0)
		{
			if (previousDSNName != null)
			{
				if (cbDatasource.indexOf(previousDSNName) > -1)
				{
					cbDatasource.setText(previousDSNName);
					nameFound = true;
				}
			}
			if (cbDatasource.getSelectionIndex() == -1)
				cbDatasource.setText(cbDatasource.getItem(0));
		}

		return nameFound;
	}

	/*
	 * connect combo boxes to events
	 */
	private void connectCombos()
	{
		// add a listener to respond to changes in the server list
		serverListener = new IRDSServerListener() {
			public void ServersUpdated(Vector vServers)
			{
				populateServers(vServers, true);
			}
		};
		// The listener stays registered until dispose removes it.
		RDSServerManager.addServerListener(serverListener);

		// reload the datasources when another server is selected
		cbServer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Passing false with no name means the new server's list starts at its first
				// sorted datasource.
				populateDatasources(false, null);
			}
		});

		// initialize the controls
		populateServers(RDSServerManager.getServerVector(), false);
	}

	/**
	 * Removes the server listener and disposes the context menu before
	 * disposing the editor.
	 */
	@Override
	public void dispose()
	{
		// The listener is removed first so that later server updates do not reach combos that are
		// being disposed.
		RDSServerManager.removeServerListener(serverListener);

		if (fNewContextMenu != null)
		{
			fNewContextMenu.dispose();
			fNewContextMenu = null;
		}

		super.dispose();
	}

	private Composite setupTop(Composite parent)
	{
		// Upper sash pane with no margins or spacing, holding the combo row and, below it, the
		// source viewer.
		Composite comp = new Composite(parent, SWT.NONE);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.horizontalIndent = 0;
		data.verticalIndent = 0;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		comp.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		comp.setLayout(layout);

		return comp;
	}

	protected Composite setupCombos(Composite parentComposite)
	{
		Composite comp = new Composite(parentComposite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		comp.setLayoutData(layoutData);

		// Five columns hold the execute button, the server label and combo, and the datasource
		// label and combo; a sixth is added on backslash-separator platforms for the builder
		// button.
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginTop = 3;
		layout.marginRight = iRightMargin;
		layout.marginBottom = 0;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 0;

		// the visual query builder is only offered on Windows
		boolean bVisualBuilderAvail = File.separatorChar == '\\';
		boolean bDLLAvail = false;

		try
		{
			// Class.forName either returns the class or throws, so success alone marks the builder
			// library as present.
			bDLLAvail = Class.forName("com.adobe.rds.client.eclipse.jni.ExtractQueryBuilderDLL") != null;
		}
		catch (ClassNotFoundException e)
		{
			// builder library not present
		}

		if (bVisualBuilderAvail)
			layout.numColumns++;

		comp.setLayout(layout);

		// execute
		executeButton = new Button(comp, SWT.NONE);
		executeButton.setText(Messages.getString("QueryEditor.ExecuteButtonLabel")); //$NON-NLS-1$
		GridData data = new GridData(SWT.END, SWT.DEFAULT, false, false);
		data.horizontalAlignment = SWT.BEGINNING;
		executeButton.setLayoutData(data);

		executeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				executeQuery();
			}
		});

		// Null marks the builder button as absent; populateServers and populateDatasources test
		// for it.
		queryBuilderButton = null;
		if (bVisualBuilderAvail && bDLLAvail)
		{
			// query builder
			queryBuilderButton = new Button(comp, SWT.NONE);
			queryBuilderButton.setText(Messages.getString("QueryEditor.VisualButtonLabel")); //$NON-NLS-1$
			data = new GridData(SWT.END, SWT.DEFAULT, false, false);
			data.horizontalAlignment = SWT.BEGINNING;
			queryBuilderButton.setLayoutData(data);

			queryBuilderButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					executeVisualDesigner();
				}
			});
		}

		// label
		Label serverCaptionlabel = new Label(comp, SWT.TRAIL | SWT.SHADOW_NONE);
		serverCaptionlabel.setText(Messages.getString("QueryEditor.ServerLabel")); //$NON-NLS-1$
		data = new GridData(SWT.END, SWT.TOP, false, false);
		// The labels take up the spare horizontal space and align to their end, so each caption
		// sits just left of its combo.
		data.widthHint = 100;
		data.verticalIndent = 5;
		data.grabExcessHorizontalSpace = true;
		serverCaptionlabel.setLayoutData(data);

		cbServer = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		data.widthHint = 200;
		data.verticalIndent = 2;
		cbServer.setLayoutData(data);
		cbServer.setVisibleItemCount(8);

		Label datasourceCaptionlabel = new Label(comp, SWT.TRAIL | SWT.SHADOW_NONE);
		datasourceCaptionlabel.setText(Messages.getString("QueryEditor.DatasourceLabel")); //$NON-NLS-1$
		data = new GridData(SWT.END, SWT.TOP, false, false);
		data.widthHint = 100;
		data.verticalIndent = 5;
		data.grabExcessHorizontalSpace = true;
		datasourceCaptionlabel.setLayoutData(data);

		cbDatasource = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		data.widthHint = 200;
		data.verticalIndent = 2;
		cbDatasource.setLayoutData(data);
		cbDatasource.setVisibleItemCount(8);

		// Must come after both combos exist, because the first server fill clears the datasource
		// combo and enables or disables the buttons.
		connectCombos();

		return comp;
	}

	private void setupButtons(Composite parentComposite)
	{
	}

	protected void getResultSetViewer()
	{
		Composite parent = new Composite(sash, SWT.NONE);
		// Three equal columns: the table spans all three, and below it sit the query,
		// rows-returned and rows-displayed labels.
		GridLayout layout = new GridLayout(3, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 5;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		parent.setLayout(layout);

		resultSetViewer = new TableViewer(parent, SWT.MULTI | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		if (File.separatorChar == '\\')
		{
			// The font is freed by the table's dispose listener, so its life ends with the table.
			Font f = new Font(parent.getDisplay(), "Arial Unicode MS", 9, SWT.NONE);
			resultSetViewer.getTable().setFont(f);
			resultSetViewer.getTable().addDisposeListener(e -> f.dispose());
		}
		resultSetViewer.getTable().setLinesVisible(false);

		resultSetViewer.setLabelProvider(new VectorTableLabelProvider());

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 3;
		resultSetViewer.getTable().setLayoutData(data);

		lblQuery = new Label(parent, SWT.SHADOW_NONE);
		lblQuery.setText(sBlankChars);
		GridData labelData = new GridData(SWT.DEFAULT, SWT.DEFAULT, true, false);
		lblQuery.setLayoutData(labelData);

		lblRowInfo = new Label(parent, SWT.SHADOW_NONE);
		lblRowInfo.setText(sBlankChars);
		labelData = new GridData(SWT.DEFAULT, SWT.DEFAULT, true, false);
		lblRowInfo.setLayoutData(labelData);

		lblDisplayInfo = new Label(parent, SWT.SHADOW_NONE);
		lblDisplayInfo.setText(sBlankChars);
		labelData = new GridData(SWT.DEFAULT, SWT.DEFAULT, true, false);
		lblDisplayInfo.setLayoutData(labelData);
	}

	/**
	 * Places the source viewer in the upper part of a vertical sash, below the
	 * server and datasource combos, with the result table in the lower part.
	 * 
	 * @see org.eclipse.ui.editors.text.TextEditor#createSourceViewer(org.eclipse
	 * .swt.widgets.Composite, org.eclipse.jface.text.source.IVerticalRuler,
	 * int)
	 */
	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
	{
		// Creation order sets the sash order: the combos and source viewer go on top and the
		// result pane below.
		sash = new SashForm(parent, SWT.VERTICAL);
		Composite query = setupTop(sash);

		setupCombos(query);

		ISourceViewer sourceViewer = super.createSourceViewer(query, ruler, styles);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The text widget's parent is the control that the query composite's grid lays out, so the
		// fill data goes on that parent, letting the viewer take the remaining height.
		sourceViewer.getTextWidget().getParent().setLayoutData(data);
		setupButtons(query);

		getResultSetViewer();

		return sourceViewer;
	}

	//
	// public functions
	//

	public boolean selectRDSServer(String serverName)
	{
		return selectRDSServer(serverName, true);
	}

	/**
	 * Returns whether the server is listed. On a miss, the server combo keeps its selection but
	 * the datasource combo is emptied; on a hit with a refresh, datasources are reloaded and the
	 * first sorted one is chosen.
	 */
	protected boolean selectRDSServer(String serverName, boolean refreshDatasources)
	{
		int nServerIndex = cbServer.indexOf(serverName);
		if (nServerIndex > -1)
		{
			cbServer.setText(cbServer.getItem(nServerIndex));
			if (refreshDatasources)
				populateDatasources(false, "");
		}
		else
		{
			cbDatasource.removeAll();
		}
		return nServerIndex > -1;
	}

	public boolean selectDatasource(String serverName, String datasourceName)
	{
		// The current server text is read before switching, to tell whether the loaded datasource
		// list belongs to another server.
		String curSelServerName = cbServer.getText();
		boolean bServerFound = selectRDSServer(serverName, false);
		if (bServerFound && datasourceName != null)
		{
			// a different server was selected, so its datasources must be loaded
			if (curSelServerName != null && !curSelServerName.equals(serverName))
			{
				populateDatasources(false, datasourceName);
			}
			else
			{
				// When the server is unchanged and the name is already loaded, it is selected
				// without asking the server; otherwise the list is refetched with that name
				// preselected.
				if (cbDatasource.indexOf(datasourceName) > -1)
					cbDatasource.setText(datasourceName);
				else
					populateDatasources(false, datasourceName);
			}
		}
		else
		{
			if (bServerFound)
				populateDatasources(false, "");
			else
				cbDatasource.removeAll();
		}

		return bServerFound;
	}

	public void selectDefaultDatasource()
	{
		// Refetches the current server's datasources and selects the first in sorted order.
		populateDatasources(false, "");
	}

	public void executeQuery()
	{
		// The whole editor text is run, trimmed at both ends.
		String query = getSourceViewer().getTextWidget().getText().trim();
		executeQuery(query);
	}

	public void executeQuery(String query)
	{
		if (query == null)
			return;

		// The old columns are captured before clearing so they can be reused for the new headers
		// or hidden.
		TableColumn[] columns = resultSetViewer.getTable().getColumns();
		resultSetViewer.getTable().removeAll();

		clearResults(columns);

		lblQuery.setText("");
		lblQuery.setToolTipText("");
		lblQuery.pack();
		lblRowInfo.setText("");
		lblRowInfo.pack();
		lblDisplayInfo.setText("");
		lblDisplayInfo.pack();

		String datasourceName = null;
		// A selected datasource is required; without one, an error dialog is shown and focus moves
		// to the datasource combo.
		if (cbDatasource.getSelectionIndex() > -1)
			datasourceName = cbDatasource.getItem(cbDatasource.getSelectionIndex());

		if (datasourceName == null)
		{
			MessageDialog.openError(cbDatasource.getShell(), Messages.getString("QueryEditor.ExecuteErrorDialog"), sSelectDatasource); //$NON-NLS-1$
			cbDatasource.setFocus();
			return;
		}

		RDSServer rdsServer = (RDSServer)serverVector.get(cbServer.getSelectionIndex());

		// Queries shorter than six characters are rejected; "SELECT" has six and passes, while a
		// four-character statement shows the invalid SQL dialog.
		if (query == null || query.length() < 6)
		{
			resultSetViewer.getTable().setHeaderVisible(false);
			resultSetViewer.getTable().setLinesVisible(false);

			MessageDialog.openError(cbDatasource.getShell(), Messages.getString("QueryEditor.ExecuteErrorDialog"), sInvalidSQL); //$NON-NLS-1$
			getSourceViewer().getTextWidget().setFocus();
			return;
		}

		HashMap rowProperties = new HashMap(0);
		rowProperties.put(DatabaseService.PARAM_DATASOURCE_NAME, datasourceName);
		rowProperties.put(DatabaseService.PARAM_SQL_STATEMENT, query);

		Vector vResponse = null;
		try
		{
			// A failure reported as RDSException is shown in a dialog and ends the run, leaving
			// the cleared table as it is.
			vResponse = RDSServerManager.ExecuteCommand(cbDatasource.getShell(), rdsServer,
					DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_EXECUTE_SQL_STATEMENT, rowProperties, true);
		}
		catch (RDSException e)
		{
			MessageDialog.openError(cbDatasource.getShell(), Messages.getString("QueryEditor.RDSError"), e //$NON-NLS-1$
					.getMessage());
			return;
		}

		// The wait cursor goes up only after the response has arrived, so it covers filling the
		// table.
		Shell shell = cbDatasource.getShell();
		// create and set a hourglass cursor
		Cursor hourglassCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		shell.setCursor(hourglassCursor);

		try
		{
			int iNumDisplayed = 0;
			if (vResponse != null)
			{
				resultSetViewer.getTable().setHeaderVisible(true);
				resultSetViewer.getTable().setLinesVisible(true);

				try
				{
					// the first response row holds the column headers
					Vector vHeaders = RDSServerManager.convertResponseStringToVector((String)vResponse.get(0));

					TableColumn column;
					for (int ii = 0; ii < vHeaders.size(); ii++)
					{
						// Existing columns are relabelled in place, and extra ones are appended
						// only when the new result has more headers.
						if (ii < resultSetViewer.getTable().getColumnCount())
							column = resultSetViewer.getTable().getColumn(ii);
						else
							column = new TableColumn(resultSetViewer.getTable(), SWT.LEFT);

						column.setText((String)vHeaders.get(ii));
						column.setWidth(100);
						column.setResizable(true);
					}

					// hide columns left over from a previous result
					for (int ii = columns.length - 1; ii >= vHeaders.size(); --ii)
					{
						columns[ii].setWidth(0);
						columns[ii].setResizable(false);
					}

					// at most 50 rows are displayed
					Vector vOne = null;
					// Index 0 is the header row, so rows 1 to 50 are shown, at most fifty.
					for (int ii = 1; ii < vResponse.size() && ii <= 50; ++ii)
					{
						vOne = RDSServerManager.convertResponseStringToVector((String)vResponse.get(ii));
						resultSetViewer.add(vOne);
						iNumDisplayed++;
					}
				}
				finally
				{
					resultSetViewer.getTable().setVisible(true);
				}

				// A leading space is added and line breaks are flattened; text longer than 35
				// characters is cut to 35 plus "...", with the full query kept in the tooltip.
				String shortQuery = " " + query.replaceAll("\n", " ").replaceAll("\r", " ");
				if (shortQuery.length() > 35)
				{
					shortQuery = shortQuery.substring(0, 35) + "...";
				}
				lblQuery.setText(shortQuery);
				lblQuery.setToolTipText(query);
				lblQuery.pack();
				// The count covers every data row returned, not just those shown; 120 entries give
				// 119 returned and 50 displayed.
				lblRowInfo.setText(sRowsReturned + (vResponse.size() - 1));
				lblRowInfo.pack();
				lblDisplayInfo.setText(sRowsDisplayed + iNumDisplayed);
				lblDisplayInfo.pack();
			}
			else
			{
				// A null response leaves the table cleared with headers hidden.
				clearResults(columns);
			}
		}
		finally
		{
			shell.setCursor(null);

			// get rid of the wait cursor
			hourglassCursor.dispose();
		}
	}

	public void clearResults()
	{
		clearResults(resultSetViewer.getTable().getColumns());
	}

	/**
	 * Columns are narrowed to zero rather than disposed, so a later query can reuse them; the
	 * count labels are reset to zero.
	 */
	public void clearResults(TableColumn[] columns)
	{
		resultSetViewer.getTable().setHeaderVisible(false);
		resultSetViewer.getTable().removeAll();
		for (int ii = columns.length - 1; ii >= 0; --ii)
		{
			columns[ii].setWidth(0);
		}
		lblRowInfo.setText(sRowsReturned + 0);
		lblDisplayInfo.setText(sRowsDisplayed + 0);
	}

	public void executeVisualDesigner()
	{
		// One builder instance serves every launch from this editor.
		if (queryBuilder == null)
			queryBuilder = new VisualQueryBuilder(this);

		// The builder's server list is refreshed on every launch.
		queryBuilder.populateServersFromEclipse(RDSServerManager.getAllServersInfoString());

		// The builder starts from the current server, datasource, editor text and storedStructure.
		// When it returns true and the editor text is not blank afterwards, that text is run as a
		// query.
		if (queryBuilder.execBuilder(cbServer.getText(), cbDatasource.getText(), getSourceViewer().getTextWidget().getText(),
				storedStructure))
		{
			if (!"".equals(getSourceViewer().getTextWidget().getText().trim()))
			{
				executeQuery();
			}
		}
	}

	public void setQueryText(String query)
	{
		// Replaces the whole editor text.
		getSourceViewer().getTextWidget().setText(query);
	}

	/**
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#editorContextMenuAboutToShow(org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu)
	{
		super.editorContextMenuAboutToShow(menu);
	}

	/**
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#createActions()
	 */
	protected void createActions()
	{
		super.createActions();
		// Delete and Select All are replaced with actions that work directly on the text widget.
		// They are also registered as global handlers, so the workbench's edit commands reach them
		// whenever there are action bars.
		IActionBars actionBars = getEditorSite().getActionBars();

		Action deleteAction = new DeleteAction(this);
		setAction(ITextEditorActionConstants.DELETE, deleteAction);
		if (actionBars != null)
			actionBars.setGlobalActionHandler(ITextEditorActionConstants.DELETE, deleteAction);

		Action selectAllAction = new SelectAllAction(this);
		setAction(ITextEditorActionConstants.SELECT_ALL, selectAllAction);
		if (actionBars != null)
			actionBars.setGlobalActionHandler(ITextEditorActionConstants.SELECT_ALL, selectAllAction);
	}

	protected class DeleteAction extends Action
	{
		protected QueryEditor qe;

		public DeleteAction(QueryEditor qe)
		{
			super();
			this.qe = qe;
		}

		@Override
		public void run()
		{
			StyledText text = qe.getTextWidget();

			// x is the selection start and y its length.
			int x = text.getSelectionRange().x;
			int y = text.getSelectionRange().y;

			// without a selection, delete the character after the caret
			if ("".equals(text.getSelectionText()))
			{
				// With no selection, the length becomes 1 so that one character after the caret is
				// removed; at the end of the text there is none, and nothing is removed.
				y = x < text.getCharCount() ? 1 : 0;
			}

			// For example, with no selection, the caret at 3 and ten characters of text, the
			// character at index 3 is removed.
			text.replaceTextRange(x, y, "");
		}
	}

	protected class SelectAllAction extends Action
	{
		protected QueryEditor qe;

		public SelectAllAction(QueryEditor qe)
		{
			super();
			this.qe = qe;
		}

		@Override
		public void run()
		{
			// Selects the whole text of the widget, including any leading or trailing blanks.
			qe.getTextWidget().selectAll();
		}
	}

	/**
	 * Shows the entries of a row vector as the cells of the result table.
	 */
	class VectorTableLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public String getColumnText(Object element, int columnIndex)
		{
			Vector vector = (Vector)element;
			// A row with fewer fields than the table has columns shows blank cells; a two-field
			// row in a three-column table leaves the third cell empty.
			if (vector.size() > columnIndex)
				return (String)vector.get(columnIndex);
			else
				return ""; //$NON-NLS-1$
		}

		public Image getColumnImage(Object element, int columnIndex)
		{
			// Cells show text only, never images.
			return null;
		}

		public Image getImage(Object element)
		{
			return null;
		}
	}
}
