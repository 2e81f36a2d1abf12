package com.adobe.rds.dataview.views;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.eclipse.IRDSCacheProvider;
import com.adobe.rds.core.eclipse.components.RDSServerNode;
import com.adobe.rds.core.eclipse.components.RDSTreeExpansionEvent;
import com.adobe.rds.core.eclipse.components.RDSViewConstants;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.core.eclipse.file.RDSTempFileManager;
import com.adobe.rds.core.eclipse.views.PreferencesOpener;
import com.adobe.rds.core.proxies.FiberEditorProxy;
import com.adobe.rds.core.proxies.FlexEditorProxy;
import com.adobe.rds.dataview.DataTreeDropListenerManager;
import com.adobe.rds.dataview.DataviewUtilities;
import com.adobe.rds.dataview.components.DatabaseTreeView;
import com.adobe.rds.dataview.components.IRDSDataTreeDropListener;
import com.adobe.rds.dataview.components.TVSNode;
import com.adobe.rds.dataview.components.TableNode;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.services.DatabaseServiceCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.part.WorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;

public class DatabaseView extends ViewPart {

	private DatabaseTreeView viewer;
	private DrillDownAdapter drillDownAdapter;

	private Action acRefresh;
	private Action acQueryView;
	private Action acShowTable;
	private Action acProperties;

	private Action doubleClickAction;

	private Image imgRefresh;
	private Image imgQuery;
	private Image imgProperties;


	Method fillContextMenu = null;
	Constructor constructor;
	Object extensionInstance = null;

	private WorkbenchPart anchor = null;

	/**
	 * Load the images used by the actions
	 */
	protected void createImages(Composite parent) {
		imgRefresh = ImageDescriptor.createFromFile(this.getClass(), "refresh.gif").createImage(parent.getDisplay()); //$NON-NLS-1$
		imgQuery =  ImageDescriptor.createFromFile(this.getClass(), "P_RDSQuery_Sm_N.png").createImage(parent.getDisplay()); //$NON-NLS-1$
		imgProperties = ImageDescriptor.createFromFile(this.getClass(), "properties.gif").createImage(parent.getDisplay()); //$NON-NLS-1$
	}

	/**
	 * Releases the images of the actions with the view.
	 */
	@Override
	public void dispose() {
		imgRefresh.dispose();
		imgQuery.dispose();
		imgProperties.dispose();
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		
		createImages(parent);
		
		// Build view
		viewer = new DatabaseTreeView(parent, getAnchor(), SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {	    	
			public void selectionChanged(final SelectionChangedEvent selectionChangedEvent) {
				TreeObject obj = (TreeObject)((IStructuredSelection)selectionChangedEvent.getSelection()).getFirstElement();
				// The table action needs at least two ancestors; it is enabled for a table or view
				// under a TVSNode, or for a column one level below one.
				if (obj != null && obj.getParent() != null && obj.getParent().getParent() != null) {					
					acShowTable.setEnabled(obj.getParent() instanceof TVSNode || obj.getParent().getParent() instanceof TVSNode);
				} else {
					acShowTable.setEnabled(false);
				}
			}
		});

		drillDownAdapter = new DrillDownAdapter(viewer) {
			public void goInto(final Object input) {
				// Check for expand event to be fired. After drill-down views need to properly register
				// the object (a collapse and expand from the user)
				boolean fireExpandEvent = false;
				TreeParent oInput = null;
				if (input instanceof TreeParent) {
					oInput = (TreeParent)input; 
					if (oInput.hasChildren()) {
						final TreeObject obj = oInput.getChildren()[0];
						fireExpandEvent = obj.getName().equals(RDSViewConstants.sContactingServer);
					}
				}

				if (fireExpandEvent) {
					TreeExpansionEvent e = new TreeExpansionEvent(DatabaseView.this.viewer, input);
					DatabaseView.this.viewer.doTreeExpansionEvent(e);
				}
				super.goInto(input);
				// Selecting the first child after goInto gives keyboard focus inside the new root.
				if (oInput != null && oInput.hasChildren()) {
					final StructuredSelection sel = new StructuredSelection(oInput.getChildren()[0]);
					DatabaseView.this.viewer.setSelection(sel);
					DatabaseView.this.viewer.getTree().setFocus();
				}
			}			
		};

		viewer.setInput(getAnchor());

		// Create listeners; the selection and double-click handling use them everywhere
		makeActions();
		// Menus and toolbar are created only inside a view site; when embedded through
		// setAnchor, only the tree and double-click handling are set up.
		if (getAnchor() instanceof IViewSite) {
			// Create menus
			hookContextMenu();
			// Create buttons
			contributeToActionBars();
		}

		// The double-click hook runs doubleClickAction, created in makeActions above.
		hookDoubleClickAction();
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.rds.help.rdsdataview");		//$NON-NLS-1$
	}

	/**
	 * Hook any context menu listeners.
	 * 
	 * All extension providers must implement a TreeViewer constructor and a method called fillContextMenu.
	 * The creation and method is called using reflection.
	 */
	private void hookContextMenu() {

		// Each menucontribution loads its class by reflection. It needs a public constructor
		// taking a TreeViewer, and the first public method named fillContextMenu, matched without
		// regard to case, is kept. When several contributions exist, only the last one loaded is
		// used.
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.adobe.rds.core.RDSViewPopupMenu"); //$NON-NLS-1$
		if (point != null) {
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i].getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					IConfigurationElement element = elements[j];
					if (element.getName().equals("menucontribution")) { //$NON-NLS-1$
						try {
							String className = element.getAttribute("class"); //$NON-NLS-1$
							Bundle bundle = Platform.getBundle(extensions[i].getContributor().getName());
							Class clazz = bundle.loadClass(className);							
							constructor = clazz.getConstructor(new Class[] { TreeViewer.class });
							extensionInstance = constructor.newInstance(new Object[] { viewer });
							Method[] methods = clazz.getMethods();
							for (int k = 0; k < methods.length; k++) {
								if (methods[k].getName().equalsIgnoreCase("fillContextMenu")) { //$NON-NLS-1$
									fillContextMenu = methods[k];
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
			}
		} else {
			// Without the extension point no context menu is built at all.
			return;
		}

		// Create static menu items
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Clearing on each show lets fillContextMenu rebuild the menu every time from the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(final IMenuManager manager) {
				DatabaseView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Register that we are building the view (this allows for others to attach)
		getAnchor().registerContextMenu(menuMgr,viewer);
	}

	/**
	 * Add contributions to the action bars
	 */
	private void contributeToActionBars() {
		IActionBars bars = null;
		if( getAnchor() instanceof IEditorSite ) {
			bars = ((IEditorSite)getAnchor()).getActionBars();
		} else if( getAnchor() instanceof IViewSite ) {
			bars = ((IViewSite)getAnchor()).getActionBars();
		}
		// bars is null when the anchor is neither an editor nor a view site. This is only called
		// after an IViewSite check.
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Build the action lists
	 */
	private void fillLocalPullDown(IMenuManager manager) {		
		manager.add(acProperties);
		manager.add(new Separator());
		manager.add(acRefresh);
		manager.add(new Separator());
		manager.add(acQueryView);
	}

	/**
	 * Build a context menu
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(acProperties);
		manager.add(new Separator());
		manager.add(acRefresh);
		manager.add(acQueryView);
		manager.add(acShowTable);
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
		// Other plugins can contribute their actions here
		manager.add(new Separator("additions")); //$NON-NLS-1$

		try {
			// The contributed method receives the menu after the "additions" separator, so its
			// items come last.
			if (fillContextMenu != null && extensionInstance != null) {
				fillContextMenu.invoke(extensionInstance, new Object[] { manager });					
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Build the toolbar actions
	 */
	private void fillLocalToolBar(IToolBarManager manager) {		
		manager.add(acProperties);
		manager.add(new Separator());
		manager.add(acRefresh);
		manager.add(new Separator());
		manager.add(acQueryView);
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
	}

	/**
	 * Bind the actions to listeners on the ui
	 */
	private void makeActions() {

		acRefresh = new Action() {
			public void run() {
				doRefresh();
			}
		};

		acRefresh.setText(RDSViewConstants.sRefreshText);
		acRefresh.setToolTipText(RDSViewConstants.sRefreshTooltip);
		acRefresh.setImageDescriptor(ImageDescriptor.createFromImage(imgRefresh));

		acQueryView = new Action() {
			public void run() {
				doShowQueryView();
			}
		};

		acQueryView.setText(Messages.getString("DatabaseView.RDSQueryViewer")); //$NON-NLS-1$
		acQueryView.setToolTipText(Messages.getString("DatabaseView.RDSQueryViewerTooltip")); //$NON-NLS-1$
		acQueryView.setImageDescriptor(ImageDescriptor.createFromImage(imgQuery));

		doubleClickAction = new Action() {
			public void run() {
				doDoubleClick();
			}
		};

		acShowTable = new Action() {
			public void run() {
				doShowSelectedTable();
			}
		};
		acShowTable.setText(Messages.getString("DatabaseView.ShowTableContents")); //$NON-NLS-1$
		acShowTable.setToolTipText(Messages.getString("DatabaseView.ShowSelectedTableInQueryViewer")); //$NON-NLS-1$

		acProperties = new Action() {
			public void run() {
				PreferencesOpener.openPreferences(viewer.getControl().getShell(), PreferencesOpener.serversNodeId );
			}
		};
		acProperties.setText(Messages.getString("DatabaseView.RDSConfiguration")); //$NON-NLS-1$
		acProperties.setToolTipText(Messages.getString("DatabaseView.RDSConfigurationTooltip")); //$NON-NLS-1$
		acProperties.setImageDescriptor(ImageDescriptor.createFromImage(imgProperties));
	}

	/**
	 * Bind any double click actions to the Tree
	 */
	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Utility for popping a message up to the user
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(
				viewer.getControl().getShell(), 
				Messages.getString("DatabaseView.0"), //$NON-NLS-1$
				message);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Process double click
	 */
	private void doDoubleClick() {
		// Get the active editor on the IDE, if an RDS editor is selected go
		// to the editor window with cursor focus if not show what we've got
		IEditorPart editor = null;
		ITextEditor activeEditor = null;
		StyledText styledText = null;

		try {
			editor =  getSite().getPage().getActiveEditor();
		} catch (Exception e) {
			editor = null;
		}

		boolean isAS3Editor;
		// Flex and Fiber editors wrap their text editor, so they are queried through the proxies.
		// Text is inserted only while their text page is active.
		boolean isFlexEditor = editor != null && FlexEditorProxy.isFlexBuilderEditor(editor);
		boolean isFiberEditor = editor != null && FiberEditorProxy.isFiberEditor(editor);
		
		isAS3Editor = isFlexEditor || isFiberEditor;

		// If we don't know the editor and its not a MPE then the adapter is an ITextEditor (query viewer)
		if (editor != null && !isAS3Editor) {
			// A multi-page editor of unknown type is not used as an insertion target.
			if (editor instanceof MultiPageEditorPart) {
				editor = null;
			} else {
				editor = editor.getAdapter(ITextEditor.class);
			}
		}

		// AS3 editor might be active specifically the text editor. If no text editor has focus don't try to process the event.
		if (editor != null) {
			if (isAS3Editor) {
				if (isFlexEditor) {
					if (FlexEditorProxy.isTextEditorActive(editor)) {
						activeEditor = FlexEditorProxy.getTextEditor(editor);
						styledText = FlexEditorProxy.getStyledText(editor);
					}
				} else if (FiberEditorProxy.isTextEditorActive(editor)) {
					activeEditor = FiberEditorProxy.getTextEditor(editor);
					styledText = FiberEditorProxy.getStyledText(editor);
				}
			} else {
				activeEditor = (ITextEditor)editor;
			}
		}

		ISelection sel = viewer.getSelection();

		// First send message to drop listeners
		boolean bTreatedEvent = false;
		Vector<IRDSDataTreeDropListener> listeners = DataTreeDropListenerManager.getManager().getListeners();
		for (int i = 0; i < listeners.size(); i++) {
			// Every listener is called even after one handles the event; the result is true if any
			// of them did.
			bTreatedEvent = listeners.get(i).doDoubleClick(sel, activeEditor, styledText, viewer) || bTreatedEvent; 
		}

		// WARNING - Specialized treatment on double click follows
		if (!bTreatedEvent) {
			TreeObject ro = null;
			Object o = ((IStructuredSelection)sel).getFirstElement();
			ro = (TreeObject)o;
			
			// Leaves are inserted into an editable editor. A parent node is inserted only when it
			// is a data source directly under a server, or a table.
			boolean bInsert = !(o instanceof TreeParent) && activeEditor != null && activeEditor.isEditable() ;
			boolean bParentColumn = false;
			boolean bChildColumn = false;
			boolean bServer = false;
			if (!bInsert && activeEditor != null && activeEditor.isEditable()) {
				if (ro.getParent() instanceof RDSServerNode) {
					bInsert = true;
					bServer = true;
				} else if (ro instanceof TableNode) {
					bInsert = true;
					bParentColumn = true;
				}
			} else {
				// Otherwise the data source is three levels above the node
				bChildColumn = true;
			}

			boolean bExpand = !bInsert;			
			
			
			if (bInsert) {
				// Insert name, if editor is query viewer allow this 
				try {
					DataviewUtilities.doInsertText(activeEditor, ro.getInsertName(), bServer);
					if (activeEditor instanceof QueryEditor) {
						String sDatasource;
						String sProvider;
						if (bParentColumn) {
							sDatasource = ro.getParent().getParent().getName();
							sProvider = ro.getParent().getParent().getParent().getName();
						} else if (bChildColumn) {
							sDatasource = ro.getParent().getParent().getParent().getName();
							sProvider = ro.getParent().getParent().getParent().getParent().getName();
						} else {
							// When neither flag is set, the node is a data source, so its parent
							// is the provider.
							sDatasource = ro.getName();
							sProvider = ro.getParent().getName();
						}
						QueryEditor query = (QueryEditor)activeEditor;
						query.selectDatasource(sProvider,sDatasource);
					}
					activeEditor.setFocus();
				} catch (Exception e) {
					// Failures while inserting are ignored
				}
			} else {		
				// Double-clicking a server while a query editor is active selects that server
				// instead of toggling the node.
				if (ro instanceof RDSServerNode && activeEditor instanceof QueryEditor ) {
					QueryEditor query = (QueryEditor)activeEditor;
					query.selectRDSServer(ro.getName());
					bExpand = false;
				}
			} 
			// Toggle the expansion of a parent node when nothing else handled the event
			if (bExpand && o instanceof TreeParent) {
				// The expansion or collapse event is fired before the state is flipped, so
				// children are loaded before the node opens.
				boolean state = viewer.getExpandedState(o);
				TreeExpansionEvent treeEvent = new TreeExpansionEvent(viewer, o);
				if (state) {
					viewer.doTreeCollapseEvent(treeEvent);
				} else {
					viewer.doTreeExpansionEvent(treeEvent);
				}
				viewer.setExpandedState(o, !state);				
			}
		}
	}

	

	/**     
	 * Display the query viewer Editor
	 */
	private QueryEditor doShowQueryView() {

		// Get all projects in workspace
		IProject project = null;
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkbenchAdapter adapter = (IWorkbenchAdapter) ws.getRoot().getAdapter(IWorkbenchAdapter.class);
		// The first IProject found is used only to check that a project exists; it is not
		// otherwise used.
		Object projects[] = adapter.getChildren(ws.getRoot());
		if (projects != null &&  projects.length > 0) {
			for (int i = 0; i < projects.length; i++) {
				if (projects[i] instanceof IProject) {
					project = (IProject) projects[i];
					break;
				}
			}
		}
		// If we can't locate an open project then tell the user to create one 
		// in order to open a query viewer
		if (project == null) {
			showMessage(Messages.getString("DatabaseView.NeedProjectForQueryBuilder")); //$NON-NLS-1$
			return null;
		} 

		// Open the query viewer
		QueryEditor qe = null;
		IEditorPart part = null;

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorInput input = null;
		try {
			input = getQueryViewerEditorInput();
			if (input == null) {
				return null;
			}
			part = page.openEditor(input, "com.adobe.rds.QueryEditor"); //$NON-NLS-1$
		} catch (PartInitException e) {
			showMessage(Messages.getString("DatabaseView.CouldNotLoadQueryBuilder") + e.getLocalizedMessage()); //$NON-NLS-1$
			return null;
		}

		if (part != null && part instanceof QueryEditor) {
			qe = (QueryEditor)part;
			String serverName = null;
			String datasourceName = null;

			TreeObject treeObject = (TreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement();
			// Walk up to the server node to find the selected server and data source
			while (treeObject != null) {
				if (treeObject instanceof RDSServerNode) {
					serverName = treeObject.getName();
					treeObject = null;
				} else if (treeObject.getParent() instanceof RDSServerNode) {
					datasourceName = treeObject.getName();
					serverName = treeObject.getParent().getName();
					treeObject = null;
				} else {
					treeObject = treeObject.getParent();
				}
			}

			if (serverName != null) {
				qe.selectDatasource(serverName, datasourceName);
			} else {
				qe.selectDefaultDatasource();
			}
		}
		return qe;
	}

	private IEditorInput getQueryViewerEditorInput() {
		IEditorInput input = null;
		// Reuse the input of an open query viewer, if any
		IEditorReference[] ers = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		for (IEditorReference er : ers) {
			// getEditor(false) does not restore editors that are not yet loaded, so only live
			// query viewers are reused.
			if (er.getEditor(false) instanceof QueryEditor) {
				try {
					input = er.getEditorInput();
					break;
				} catch (PartInitException e) {
					input = null;
				}
			}
		}
		// Otherwise create a temporary file as input
		if (input == null) {
			try {
				// If the temp file cannot be created, the input becomes null and the message is
				// shown here; no editor is opened then.
				IFile file = RDSTempFileManager.getInstance().getRDSTempFile(null, Messages.getString("DatabaseView.RDSQueryViewer"), false); //$NON-NLS-1$
				input = new FileEditorInput(file);
			} catch (RuntimeException e) {
				showMessage(e.getLocalizedMessage());
				input = null;
			}
		}
		return input;	
	}

	/**
	 * Show the contents of the selected table in the query viewer
	 */
	private void doShowSelectedTable() {
		// The table is the selected node when its parent is a TVSNode, or the selected column's
		// parent one level further down. Otherwise no query runs.
		String sTableName = null;
		String sColumns = "*"; //$NON-NLS-1$

		TreeObject obj = (TreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement();

		if (obj != null) {
			if (obj.getParent() instanceof TVSNode) {
				sTableName = obj.getInsertName();
			} else if (obj.getParent() != null && obj.getParent().getParent() instanceof TVSNode) {
				sTableName = obj.getParent().getInsertName();
			}
		}

		if (sTableName != null) {
			QueryEditor qe = doShowQueryView();
			if (qe != null) {
				// The table name is joined into the SQL text unquoted, using getInsertName as it
				// stands.
				qe.executeQuery("Select " + sColumns + " from " + sTableName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Return the server node from the tree given a selected node in the tree.  
	 *  
	 * @param to Tree Object in the parent hierarchy of the node
	 * @return The RDSServerNode or null
	 */
	protected RDSServerNode getRDSServerNodeFromSelection(TreeObject to){
		TreeObject parent = to;
		// Walks up until a server node or the root is reached; a null start returns null.
		while ((!(parent instanceof RDSServerNode)) && parent != null){
			parent = parent.getParent();
		}
		if (parent instanceof RDSServerNode) {
			return (RDSServerNode)parent;
		}
		return null;
	}

	/** Get the hierarchy tree for the select node
	 * 
	 * @param to the selected node
	 * @return the non-empty node names from the root down to the node
	 */
	protected List<String> getSelectedNodeHeirarchyTree(TreeObject to) {
		// Inserting at index 0 while walking up gives root-first order, for example server, data
		// source, Tables. Nodes with empty names are dropped so they do not take a level during
		// re-expansion.
		ArrayList<String> al = new ArrayList<String>();
		while (to != null) {
			if (!"".equals(to.getName())) { //$NON-NLS-1$
				al.add(0,to.getName());
			}
			to = to.getParent();
		}
		return al;

	}

	/**
	 * @return The selected node in the tree
	 */
	protected TreeObject getSelectedObject() {
		return (TreeObject)((IStructuredSelection)viewer.getSelection()).getFirstElement();
	}

	/**
	 * Re-expand the tree giving a hierarchy list  
	 * 
	 * @param expandedTree node names from the server node down
	 * @param rds the server node to start from
	 */
	protected void reexpandSelectedNodeHeirarchy(List<String> expandedTree, RDSServerNode rds) {
		// The first name in the list is taken to be the server itself, which is why rds is used
		// without a name match. Each later name is looked up among the current node's children.
		boolean first = false;
		TreeObject rdsn = rds;
		for (String item : expandedTree) {
			if (!first) {
				first = true;
				rdsn = rds;
			} else if (rdsn instanceof TreeParent) {
				TreeParent parent = (TreeParent)rdsn;
				// When no child matches, rdsn stays null and every later name is skipped, so
				// expansion stops at the first missing level.
				rdsn = null;
				for (TreeObject tn : parent.getChildren()) {
					if (tn.getName().equals(item)) {
						rdsn = tn;
						break;
					}
				}
			}
			if (rdsn != null && rdsn instanceof TreeParent) {
				// Each level fires its expansion event before setExpandedState, so its children
				// can be loaded before the viewer tries to show them.
				RDSTreeExpansionEvent evt = new RDSTreeExpansionEvent(viewer,rdsn,false);
				viewer.doTreeExpansionEvent(evt);
				viewer.setExpandedState(rdsn,true);
				StructuredSelection sel = new StructuredSelection(rdsn);
				viewer.setSelection(sel,true);					   					
			}
		}
	}

	/**
	 * Do a full refresh of the selected node
	 */
	private void doRefresh() {
		TreeObject tn = getSelectedObject();
		doRefresh(tn);
	}

	/**
	 * Force the tree node to be collapsed and re-built
	 */
	private void doRefresh(TreeObject object) {
		if (object == null) {
			return;
		}
		RDSServerNode rds = getRDSServerNodeFromSelection(object);
		// The path must be read before the tree is cleared, because the nodes it names are
		// discarded.
		List<String> expandedTree = getSelectedNodeHeirarchyTree(object); 
		TreeObject oOut;
		// A leaf cannot be refreshed on its own, so its parent is refreshed instead.
		if ( object instanceof TreeParent ){
			oOut = object;
		}else{
			oOut = object.getParent();	 
		}
		if (oOut != null && rds != null) {
			if (oOut instanceof TreeParent) {
				TreeParent tn = (TreeParent)oOut;
				Vector<TreeObject> toCache = new Vector<TreeObject>();
				// A node whose children array is null has nothing to rebuild, so the refresh stops
				// before any cache is cleared.
				if (tn.getChildren() == null) {
					return;
				}
				if (tn.getChildren().length == 4 &&
						tn.getChildren()[0].getName().equals(Messages.getString("DatabaseConstants.Tables")) && //$NON-NLS-1$
						tn.getChildren()[1].getName().equals(Messages.getString("DatabaseConstants.Views")) && //$NON-NLS-1$
						tn.getChildren()[2].getName().equals(Messages.getString("DatabaseConstants.Synonyms")) && //$NON-NLS-1$
						tn.getChildren()[3].getName().equals(Messages.getString("DatabaseConstants.System"))){ //$NON-NLS-1$
					toCache.add(tn.getChildren()[0]);
					toCache.add(tn.getChildren()[1]);
					toCache.add(tn.getChildren()[2]);
					toCache.add(tn.getChildren()[3]);
				} else if (tn.getParent().getChildren().length == 4 &&
						tn.getParent().getChildren()[0].getName().equals(Messages.getString("DatabaseConstants.Tables")) && //$NON-NLS-1$
						tn.getParent().getChildren()[1].getName().equals(Messages.getString("DatabaseConstants.Views")) && //$NON-NLS-1$
						tn.getParent().getChildren()[2].getName().equals(Messages.getString("DatabaseConstants.Synonyms")) && //$NON-NLS-1$
						tn.getParent().getChildren()[3].getName().equals(Messages.getString("DatabaseConstants.System"))){ //$NON-NLS-1$
					TreeParent parent = tn.getParent();
					if (parent.getChildren() == null) {
						return;
					}
					toCache.add(parent.getChildren()[0]);
					toCache.add(parent.getChildren()[1]);
					toCache.add(parent.getChildren()[2]);
					toCache.add(parent.getChildren()[3]);
				} else {
					toCache.add(tn);
				}

				IRDSCacheProvider[] providers = RDSCorePlugin.getDefault().getCacheProviders();
				for (IRDSCacheProvider cp : providers) {
					if (cp instanceof DatabaseServiceCache) {
						DatabaseServiceCache cache = (DatabaseServiceCache)cp;
						// The cache is cleared for the whole server, not only the selected branch,
						// so every data source under it is fetched again on re-expansion.
						cache.clearDSNAndTableCacheForServer(rds.getServer());
					}
				}
				// The server node is collapsed and reduced to a single "contacting server"
				// placeholder, so the next expansion event rebuilds it from the server.
				viewer.setExpandedState(rds,false);
				rds.clearChildren();
				rds.addChild(new TreeParent(RDSViewConstants.sContactingServer));
				// The names were captured before clearChildren, so re-expansion can find the
				// rebuilt nodes by name, one level at a time.
				reexpandSelectedNodeHeirarchy(expandedTree,rds);


				// Get the active editor on the IDE, if an RDS editor is selected re-select the new
				// data source if it changed
				IEditorPart editor =  getSite().getPage().getActiveEditor();
				QueryEditor qe = null;
				if (editor instanceof QueryEditor) { 
					qe = (QueryEditor)editor;
				}

				if (qe != null && rds != null) {
					// The query editor is re-pointed only when it already shows this server; the
					// data source name is read first because selectRDSServer may reset the data
					// source box.
					if (qe.cbServer.getText().equals(rds.getServer().getDescription())) {
						String sDSN = qe.cbDatasource.getText();
						qe.selectRDSServer(rds.getServer().getDescription());
						qe.selectDSNName(sDSN);
					}
				}
			}
		}
	}

	public IWorkbenchPartSite getAnchor() {
		// The view's own site takes priority. The anchor's site is used only when this part has no
		// view site, as happens when it is embedded in another part.
		IWorkbenchPartSite site = getViewSite();
		if( site == null && anchor != null ) {
			site = anchor.getSite();
		}
		return site;
	}
	
	public void setAnchor( WorkbenchPart p ) {
		anchor = p;
	}
}
