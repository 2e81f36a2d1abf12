/*
 * Shows RDS servers as a tree whose nodes are loaded by an expand listener, and exposes selected
 * tables as query-builder model objects. The content provider builds a hidden root holding one
 * server node per configured server. It rebuilds that root whenever the server manager reports an
 * update. setServerAndDatabase drives the same expansion code to open a chosen database and select
 * a node. getConvertSelection turns selected table nodes into model Table objects with their
 * columns, and a drag adapter offers text and, when available, template transfers.
 */
package com.adobe.rds.dataview.components;

import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSServer;
import com.adobe.rds.core.eclipse.IRDSServerListener;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.components.IConvertSelectionProvider;
import com.adobe.rds.core.eclipse.components.RDSServerNode;
import com.adobe.rds.core.eclipse.components.RDSTreeViewer;
import com.adobe.rds.core.eclipse.components.RDSViewConstants;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.core.proxies.FlexDragDropAdapter;
import com.adobe.rds.dataview.modelwrappers.FactoryProxy;
import com.adobe.rds.dataview.views.DatabaseView_ECListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

public class DatabaseTreeView extends RDSTreeViewer implements IConvertSelectionProvider
{	
	/**
	 * Images are static and shared by every instance; createImages makes each one only while it is
	 * still null.
	 */
	public static Image imgServer = null;
	public static Image imgDSN = null;
	public static Image imgTable = null;
	protected ViewContentProvider contentProvider;

	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		/**
		 * Stays null until the first getElements call for the viewer input, which builds it.
		 */
		private TreeParent invisibleRoot;
		private IRDSServerListener serverListener;
		private DatabaseTreeView dbTreeView;

		public ViewContentProvider(DatabaseTreeView view) {
			dbTreeView = view;
		}
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
			RDSServerManager.removeServerListener(serverListener);
		}
		
		public Object[] getElements(Object parent) {
			// The viewer input is owner, so a request for the top level returns the server nodes;
			// any other element is answered from its own children.
			if (parent.equals(owner)) {
				if (invisibleRoot==null) initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}
		
		public Object getParent(Object child) {
			if (child instanceof TreeObject) {
				return ((TreeObject)child).getParent();
			}
			return null;
		}
		
		public Object [] getChildren(Object parent) {
			if (parent instanceof TreeParent) {
				return ((TreeParent)parent).getChildren();
			}
			return new Object[0];
		}
		
		public boolean hasChildren(Object parent) {
			if (parent instanceof TreeParent)
				return ((TreeParent)parent).hasChildren();
			return false;
		}
		
		/*
		 * Builds one server node per server, each with a "contacting server"
		 * placeholder child.
		 */
		private void populateTree(Vector servers)
		{
			// Builds a fresh root and swaps it in whole, so nodes expanded under the previous root
			// are dropped on each server update.
			TreeParent root = new TreeParent("");
			TreeParent serverNode;
			RDSServer server;
			
			for (int i = 0; i < servers.size(); i ++) {
				server = (RDSServer)servers.get(i);
				serverNode = new RDSServerNode(server.getDescription(), server);
				// Every server node starts with one child, a placeholder named by
				// sContactingServer, which the expand listener deals with when the node is opened.
				serverNode.addChild(new TreeParent(RDSViewConstants.sContactingServer));
				root.addChild(serverNode);
			}
			
			invisibleRoot = root;			
		}

		private void initialize() {
			// The listener is registered before the first build, so a later server update rebuilds
			// the tree and refreshes the viewer; dispose unregisters it.
			serverListener = new IRDSServerListener() {
				public void ServersUpdated(Vector servers) {
					populateTree(servers);
					viewer.refresh();
				}
			};
			
			RDSServerManager.addServerListener(serverListener);
			populateTree(RDSServerManager.getServerVector());
		}
		
		public void setServerAndDatabase(RDSServer server, String dbName)
		{		
			TreeObject node;
			TreeObject children[];
			
			// Servers are matched by identity, not description. Root children are all
			// RDSServerNodes, as populateTree builds them.
			for (int i = 0; i < invisibleRoot.getChildren().length; i ++) {
				node = (RDSServerNode)invisibleRoot.getChildren()[i];

				if (((RDSServerNode)node).getServer() == server) {
					// this is the server we need to fill in.  First, find the database node
					TreeExpansionEvent event = new TreeExpansionEvent(dbTreeView, node);
					// Expansion is done by calling the expand listener directly, so the children
					// read just below must exist once it returns.
					dbTreeView.doTreeExpansionEvent(event);
					
					children = ((TreeParent)node).getChildren();
					
					// If no database child has the given insert name, node is still the server
					// node and the server itself gets selected.
					for (int j = 0; j < children.length; j ++) {
						TreeObject dbNode = children[j];
						if (dbNode.getInsertName().equals(dbName)) {
							node = dbNode;
							event = new TreeExpansionEvent(dbTreeView, node);
							dbTreeView.doTreeExpansionEvent(event);

							TreeObject [] tableNodes = ((TreeParent)node).getChildren();
							// Expands each category in order and selects the first child of the
							// first one that has any; e.g. with categories [A empty, B holding x,
							// y] x is selected. If none has children, the database node is
							// selected.
							for (int k = 0; k < tableNodes.length; k ++) {
								TreeObject tableNode = tableNodes[k];
								
								event = new TreeExpansionEvent(dbTreeView, tableNode);
								dbTreeView.doTreeExpansionEvent(event);
								
								if (((TreeParent)tableNode).getChildren().length > 0) {
									// Takes the first child of the first category that has any.
									node = ((TreeParent)tableNode).getChildren()[0];
									break;
								}
							}
							break;
						}
					}
					StructuredSelection sel = new StructuredSelection(node);
					dbTreeView.setSelection(sel);
					return;
				}
			}
		}

	}
	
	class ViewLabelProvider extends LabelProvider {

		public String getText(Object obj) {
			return obj.toString();
		}
		public Image getImage(Object obj) {
			String imageKey = "IMG_OBJ_FILE";
			if (obj instanceof TreeObject)
				imageKey = ((TreeObject)obj).getImageKey();
			// Three keys map to this view's own images; any other key, and IMG_OBJ_FILE for
			// elements that are not TreeObjects, comes from the workbench's shared images.
			if (imageKey.equals("IMG_DEF_VIEW"))
				return imgTable;
			else if (imageKey.equals("IMG_OBJ_ELEMENTS"))
				return imgServer;
			else if (imageKey.equals("IMG_TOOL_NEW_WIZARD"))
				return imgDSN;
			else
				return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}
	}
	
	class NameSorter extends ViewerSorter {
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Only e1 is checked: server and TVSNode entries compare equal and keep their
			// insertion order, as do non-TreeParent elements.
			if (e1 instanceof TreeParent) {
			  // don't sort TVS nodes and don't sort servers
			  if ((e1 instanceof TVSNode) || (e1 instanceof RDSServerNode))
				return 0;
			  else
			    return super.compare(viewer, e1, e2);
			}
			return 0;
		}
	}

	/**
	 * Serves both as the viewer input and as the workbench part site handed to the drag adapter.
	 */
	private Object owner;
	private DatabaseTreeView viewer;
	private FlexDragDropAdapter textDragSource;
	public DatabaseView_ECListener expandCollapseListener;
	
					
	public DatabaseTreeView(Composite parent, Object owner) {
		super(parent);
		setupView(parent,owner);
	}
	
	public DatabaseTreeView(Composite parent, Object owner, int treeType) {
		super(parent, treeType);
		setupView(parent,owner);

	}

	/**
	 * Providers and the expand listener are set before setInput, because setting the input makes
	 * the viewer ask for elements and that builds the server tree.
	 */
	protected void setupView(Composite parent, Object owner) {
		this.owner = owner;
		
		viewer = this;

		createImages(parent);

		expandCollapseListener = new DatabaseView_ECListener(this);
		viewer.addTreeListener(expandCollapseListener);
		
		contentProvider = new ViewContentProvider(this);
		
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(new NameSorter());
		
		Transfer[] ttypes = null;

		// The cast requires owner to be an IWorkbenchPartSite.
		textDragSource = new DatabaseTreeViewDragDropAdapter((IWorkbenchPartSite)owner, this);

		// GEF's TemplateTransfer is loaded reflectively; fall back to text transfer only if it is missing
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// If the GEF class cannot be loaded or invoked, the failure is logged and dragging offers
		// text transfer only.
		try {
			Class theClass = loader.loadClass("org.eclipse.gef.dnd.TemplateTransfer");
			Method getInstance = theClass.getMethod("getInstance");
			ttypes = new Transfer[] {TextTransfer.getInstance(), (Transfer)getInstance.invoke(null)};
		}
		catch(Exception e) {
			RDSCorePlugin.log(Messages.getString("DatabaseTreeView.CannotCompleteTransfer"), e);
			ttypes = new Transfer[] {TextTransfer.getInstance()};
		}
		
		textDragSource.setTransfer(ttypes);
		
		viewer.setInput(this.owner);
	}
	
	public void setServerAndDatabase(RDSServer server, String dbName)
	{
		contentProvider.setServerAndDatabase(server, dbName);
	}
	
	protected void createImages(Composite parent) {
		if(imgTable == null) {
			imgTable= ImageDescriptor.createFromFile(getClass(),
					"table.gif").createImage(parent.getDisplay()); //$NON-NLS-1$
		}
		if(imgDSN == null) {
			imgDSN = ImageDescriptor.createFromFile(getClass(),
					"database.gif").createImage(parent.getDisplay()); //$NON-NLS-1$
		}
		if(imgServer == null) {
			imgServer = ImageDescriptor.createFromFile(getClass(),
					"server.png").createImage(parent.getDisplay()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Calls the listener directly, so the node is loaded without any widget event.
	 */
	public void doTreeExpansionEvent(TreeExpansionEvent event) {
		expandCollapseListener.treeExpanded(event);
	}
	
	public void doTreeCollapseEvent(TreeExpansionEvent event) {
		expandCollapseListener.treeCollapsed(event);
	}
	
	public void dispose() {
		textDragSource.dispose();
	}

	public Composite getParent() {
		return parent;
	}

	public ISelection getConvertSelection() {
		//modify selection
		IStructuredSelection currentSelection = (IStructuredSelection)this.getSelection();
		// A null selection gives null; otherwise every selected element must be a TreeObject, and
		// non-table elements are skipped.
		if(currentSelection == null) {
			return null;
		}
		List tableLevelSelection = new ArrayList();
		for(Iterator iterator = currentSelection.iterator(); iterator.hasNext();) {
			TreeObject element = (TreeObject)iterator.next();

			if (element instanceof TableNode) {
				TableNode tableNode = (TableNode)element;
				// skip tables whose only child is a placeholder node
				if ( (tableNode.getChildren().length == 1) &&
					 ((tableNode.getChildren().length <= 0) || (tableNode.getChildren()[0].getName().equals(RDSViewConstants.sContactingServer)) ||
							 (tableNode.getChildren()[0].getName().equals(Messages.getString("DatabaseConstants.NoDatasources"))))) {
					// Tables whose single child is the contacting-server placeholder or the
					// no-datasources message are left out, since they have no real columns.
					continue;
				} 

				Object table = FactoryProxy.createTable();
				FactoryProxy.invokeMethod(table, "setName", new Class[]{	String.class }, new Object[]{	tableNode.getInsertName() });
				FactoryProxy.invokeMethod(table, "setAlias", new Class[]{	String.class }, new Object[]{	"" });
				// Database and server are read from two and three levels up, e.g. a table under a
				// category under database "shop" under server "local" gets ds "shop" and server
				// "local".
				FactoryProxy.invokeMethod(table, "setDs", new Class[]{	String.class }, new Object[]{	tableNode.getParent().getParent().getInsertName() });				
				FactoryProxy.invokeMethod(table, "setServer", new Class[]{	String.class }, new Object[]{	tableNode.getParent().getParent().getParent().getInsertName() });
				Class tableClass = null;
				try {
					tableClass = Class.forName("com.adobe.coldfusion.querybuilder.cfqbModel.Table");
				} catch(ClassNotFoundException cnfe) {
					// tableClass stays null
				}
				// Each child of the table becomes a column linked back to the table and added to
				// the table's column list.
				for(int p = 0; p < tableNode.getChildren().length; p++) {
					Object tableColumn = FactoryProxy.createTableColumn();
					FactoryProxy.invokeMethod(tableColumn, "setTable", new Class[]{	tableClass  }, new Object[]{	table });
					FactoryProxy.invokeMethod(tableColumn, "setName", new Class[]{	String.class  }, new Object[]{	tableNode.getChildren()[p].getInsertName() });
					List tableColumns =  (List)FactoryProxy.invokeMethod(	table, "getColumns", FactoryProxy.emptyClassArray, FactoryProxy.emptyObjectArray);
					tableColumns.add(tableColumn);
				}						
				tableLevelSelection.add(table);
			}
		}
		// The result may be empty when no table node qualified.
		return new StructuredSelection(tableLevelSelection);
	}
	
	public IWorkbenchPartSite getViewSite() {
		if(owner instanceof IWorkbenchPartSite) {
			return (IWorkbenchPartSite)owner;
		}
		else {
			return null;
		}
	}
}
