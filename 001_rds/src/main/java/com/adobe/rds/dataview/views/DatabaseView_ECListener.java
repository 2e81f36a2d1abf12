package com.adobe.rds.dataview.views;

import com.adobe.rds.core.RDSCommandProcessor;
import com.adobe.rds.core.RDSCorePlugin;
import com.adobe.rds.core.RDSException;
import com.adobe.rds.core.eclipse.RDSServerManager;
import com.adobe.rds.core.eclipse.components.RDSServerNode;
import com.adobe.rds.core.eclipse.components.RDSTreeExpansionEvent;
import com.adobe.rds.core.eclipse.components.RDSTreeViewer;
import com.adobe.rds.core.eclipse.components.RDSViewConstants;
import com.adobe.rds.core.eclipse.components.TreeObject;
import com.adobe.rds.core.eclipse.components.TreeParent;
import com.adobe.rds.dataview.DataviewUtilities;
import com.adobe.rds.dataview.components.DatabaseTreeView;
import com.adobe.rds.dataview.components.TVSNode;
import com.adobe.rds.dataview.components.TableNode;
import com.adobe.rds.dataview.editors.QueryEditor;
import com.adobe.rds.dataview.services.DatabaseService;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * @see org.eclipse.jface.viewers.ITreeViewerListener
 * @see com.adobe.rds.dataview.services.DatabaseService
 */

public class DatabaseView_ECListener implements ITreeViewerListener
{
    private DatabaseTreeView tree;

    /**
     *  Constructor
     */
    public DatabaseView_ECListener(DatabaseTreeView treeComposite)
    {
        tree = treeComposite;
    }

    /**
    * @see org.eclipse.jface.viewers.ITreeViewerListener.treeCollapsed(TreeExpansionEvent)
    */
    public void treeCollapsed(TreeExpansionEvent event)
    {
        // Only server nodes whose single placeholder reads "Unable to connect" are reset here;
        // every other collapse leaves the tree as it is.
        if (event.getElement() instanceof RDSServerNode)
        {
            RDSServerNode node = (RDSServerNode)event.getElement();
            if (node.getChildren().length > 0)
            {
                if (node.getChildren()[0].getName().equals(RDSViewConstants.sUnableToConnect))
                {
                    // If the child node text was "Unable to connect:" then reset it to the "Contacting server:"
                    // instead of getting rid of it in this collapse - since it will get rewritten when expanded
                    ((RDSServerNode)event.getElement()).getChildren()[0].setName(RDSViewConstants.sContactingServer);
                    // Force a resubmission of the credentials by forcing authentication status to be false
                    ((RDSServerNode)event.getElement()).getServer().setAuthenticated(false);
                    // Force a refresh here so that the children that are visible immediately get added after the collapse
                    ((RDSTreeViewer) event.getTreeViewer()).threadedRefresh(event.getElement(), true);
                }
            }
        }
    }

    /**
     * Adds a datasource node with its four category sub-nodes.
     */
    protected void addDSNNode(RDSServerNode dsnNode, String dsnName, Vector dsnVector)
    {
        addDSNNode(dsnNode, dsnName, dsnVector, true);
    }

    /**
     * When doTVS is false the datasource node gets no children, which is used for the "no
     * datasources" marker so it has nothing to expand.
     */
    protected void addDSNNode(RDSServerNode dsnNode, String dsnName, Vector dsnVector, boolean doTVS)
    {
        TreeParent dsnParent = new TreeParent(dsnName);
        dsnParent.setData(dsnVector);
        dsnParent.setImageKey("IMG_TOOL_NEW_WIZARD");
        // Add the table, view, synonyms and system tables sub-nodes
        if (doTVS)
        {
            // Each category starts with a "Contacting server" child so the tree shows it as
            // expandable and treeExpanded later recognizes it as not yet loaded.
            TVSNode tableNode = new TVSNode(Messages.getString("DatabaseConstants.Tables"), TVSNode.TABLE); //$NON-NLS-1$
            tableNode.addChild(new TreeParent(RDSViewConstants.sContactingServer));
            TreeParent viewNode = new TVSNode(Messages.getString("DatabaseConstants.Views"), TVSNode.VIEW); //$NON-NLS-1$
            viewNode.addChild(new TreeParent(RDSViewConstants.sContactingServer));
            TreeParent synonymNode = new TVSNode(Messages.getString("DatabaseConstants.Synonyms"), TVSNode.SYNONYM); //$NON-NLS-1$
            synonymNode.addChild(new TreeParent(RDSViewConstants.sContactingServer));
            TreeParent systemNode = new TVSNode(Messages.getString("DatabaseConstants.System"), TVSNode.SYSTEM); //$NON-NLS-1$
            systemNode.addChild(new TreeParent(RDSViewConstants.sContactingServer));
            // Order matters: treeExpanded reads the categories by index as 0 tables, 1 views, 2
            // synonyms, 3 system tables.
            dsnParent.addChild(tableNode);
            dsnParent.addChild(viewNode);
            dsnParent.addChild(synonymNode);
            dsnParent.addChild(systemNode);
        }

        dsnNode.addChild(dsnParent);
    }

    /**
     * Adds one table, view, synonym or system table node, with a placeholder child so its columns
     * load on first expansion.
     */
    protected void addTableNode(TreeParent tvsParent, String ownerName, String tableName, Vector tableVector)
    {
        TableNode tableParent = new TableNode(ownerName, tableName);
        tableParent.setData(tableVector);
        tableParent.addChild(new TreeParent(RDSViewConstants.sContactingServer));
        tvsParent.addChild(tableParent);
    }

    /**
    * @see org.eclipse.jface.viewers.ITreeViewerListener.treeExpanded(TreeExpansionEvent)
    */
    public void treeExpanded(TreeExpansionEvent event)
    {
        // Loading happens only when the node's sole child is a "Contacting server" or "no
        // datasources" placeholder; a node already filled is just refreshed by nothing and left
        // alone.
        TreeParent parent = (TreeParent)event.getElement();
        if (parent.getChildren().length == 1 &&     // Check to see if a". ." has been added => not expanded
             ((parent.getChildren().length > 0) &&  // Check to see if "Contacting .." is a child
             ((parent.getChildren()[0].getName().equals(RDSViewConstants.sContactingServer)) ||
             ((parent.getChildren()[0].getName().equals(Messages.getString("DatabaseConstants.NoDatasources"))))))) //$NON-NLS-1$
          {
            if(parent instanceof RDSServerNode)
            {
                RDSServerNode servNode = (RDSServerNode)parent;
                // A reply from the default service with at least three entries counts as
                // authenticated; a null or shorter reply leaves the server unauthenticated, so the
                // placeholder becomes "Unable to connect".
                if (servNode.getServer().getAuthenticated() == false)
                {
                    // Authenticate with a call to the "default" service
                    Vector response = RDSServerManager.ExecuteCommand(tree.getParent().getShell(), servNode.getServer(), RDSCommandProcessor.SERVICE_DEFAULT, (byte) 0, null);
                    servNode.getServer().setAuthenticated((response != null) && (response.size() >= 3));
                }

                if (servNode.getServer().getAuthenticated())
                {
                    // Parent node is the Server, get the list of DSN's
                    Vector response = null;
                    try
                    {
                        // The database service returns one encoded entry per datasource. An
                        // RDSException is shown to the user and leaves response null, which takes
                        // the "Unable to connect" branch.
                        response = RDSServerManager.ExecuteCommand(tree.getParent().getShell(), servNode.getServer(), DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_DATASOURCES, null);

                    }
                    catch (RDSException e)
                    {
                        MessageDialog.openInformation( tree.getParent().getShell(), Messages.getString("DatabaseView_ECListener.DataViewErrorDialog"), e.getMessage());  //$NON-NLS-1$
                    }

                    if (response != null)
                    {

                        // Children are cleared only after a reply arrives, so a failed call keeps
                        // the placeholder that the error text is written into.
                        servNode.clearChildren();

                        // Get the datasource list for any open query editors
                        IEditorPart qe = null;
                        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                        // Get all the open editors
                        IEditorReference[] references = page.getEditorReferences();
                        String currentDSNName = null;
                        // Only the first open query editor whose server combo matches this
                        // server's description has its datasource combo rebuilt.
                        for (IEditorReference ref: references)
                        {
                            IEditorPart editor = ref.getEditor(false);
                            if ((editor instanceof QueryEditor) && (((QueryEditor) editor).cbServer.getText().equals(servNode.getServer().getDescription())))
                            {
                                qe = editor;
                                break;
                            }
                        }
                        // The selected text is saved before the combo is emptied so it can be
                        // selected again after the refill and sort.
                        if (qe != null)
                        {
                            // Clear out the TreeItems in the combo table to start - save the current selection
                            currentDSNName = (((QueryEditor) qe).cbDatasource.getText());
                            ((QueryEditor) qe).cbDatasource.removeAll();
                        }

                        Vector vctEntry = null;
                        // Check to see if the vector size is zero and a datasources node
                        if (response.size() == 0)
                        {
                            addDSNNode(servNode, Messages.getString("DatabaseConstants.NoDatasources"), vctEntry, false); //$NON-NLS-1$
                        }

                        // Iterate over each (and add appropriate table, view, synonym and system nodes)
                        for(int i = 0; i < response.size(); i++)
                        {
                            // The first field of each decoded entry is the datasource name.
                            vctEntry = RDSServerManager.convertResponseStringToVector((String)response.get(i));
                            String datasourceName = (String)(vctEntry.get(0));
                            addDSNNode(servNode, datasourceName, vctEntry);
                            // Add to combo as well
                            if (qe != null)
                                ((QueryEditor) qe).cbDatasource.add(datasourceName);
                        }
                        // Sort the entries in the combo boxes
                        if (qe != null)
                        {
                            DataviewUtilities.sortCombo(((QueryEditor) qe).cbDatasource, null);
                            // Reset the current selection
                            ((QueryEditor) qe).selectDSNName(currentDSNName);
                        }

                    }
                    else
                    {
                        servNode.getChildren()[0].setName(RDSViewConstants.sUnableToConnect);
                    }
                }
                else // Not authenticated
                    servNode.getChildren()[0].setName(RDSViewConstants.sUnableToConnect);
            }
            else if (parent instanceof TVSNode)
            {
                // Parent node is a Tables, Views, etc. - so get the list of T, V, S tables from the service
                TVSNode tvsNode = (TVSNode)parent;
                // Depends on the tree shape server, datasource, category: the category's
                // grandparent must be an RDSServerNode.
                TreeParent dsnParent = tvsNode.getParent();
                RDSServerNode servNode = (RDSServerNode)dsnParent.getParent();
                // Set up the DATASOURCE_NAME HashMap argument
                HashMap ht = new HashMap(0);
                ht.put(DatabaseService.PARAM_DATASOURCE_NAME, dsnParent.getName());
                // Send command
                Vector response = RDSServerManager.ExecuteCommand(tree.getParent().getShell(), servNode.getServer(), DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_TABLES_FOR_DS, ht);
                if (response != null)
                {
                    // Get the children of DSN Datasources node here instead (Table, View, Synonym, System nodes)
                    TreeParent tableParent;
                    // All four categories are filled from one reply, so expanding any one of them
                    // also loads its siblings.
                    tableParent = (TreeParent)dsnParent.getChildren()[0];
                    TreeParent viewParent = (TreeParent)dsnParent.getChildren()[1];
                    TreeParent synnParent = (TreeParent)dsnParent.getChildren()[2];
                    TreeParent sysParent = (TreeParent)dsnParent.getChildren()[3];
                    // Get rid of the children nodes
                    tableParent.clearChildren();
                    viewParent.clearChildren();
                    synnParent.clearChildren();
                    sysParent.clearChildren();

                    // Iterate over each (and add TABLE, VIEW, SYNONYM & SYSTEM TABLEs to appropriate nodes)
                    for(int i = 0; i < response.size(); i++)
                    {
                        Vector vctEntry = RDSServerManager.convertResponseStringToVector((String)response.get(i));
                        String szType = (String)vctEntry.get(3);
                        if (szType.equals("TABLE")) //$NON-NLS-1$
                            addTableNode(tableParent, (String)vctEntry.get(1), (String)vctEntry.get(2), vctEntry);
                        else if (szType.equals("VIEW")) //$NON-NLS-1$
                            addTableNode(viewParent, (String)vctEntry.get(1), (String)vctEntry.get(2), vctEntry);
                        else if (szType.equals("SYNONYM")) //$NON-NLS-1$
                            addTableNode(synnParent, (String)vctEntry.get(1), (String)vctEntry.get(2), vctEntry);
                        else if (szType.equals("SYSTEM TABLE")) //$NON-NLS-1$
                            addTableNode(sysParent, (String)vctEntry.get(1), (String)vctEntry.get(2), vctEntry);
                    }
                }
                else
                {
                    // This failure is only logged, not shown in a dialog, and the placeholder text
                    // turns into "Unable to connect".
                    if (RDSServerManager.getLastException() != null)
                        RDSCorePlugin.getDefault().getLog().log(RDSServerManager.newStatus(IStatus.ERROR, RDSServerManager.getLastException()));

                    tvsNode.getChildren()[0].setName(RDSViewConstants.sUnableToConnect);
                }
            }
            else if (parent instanceof TableNode)
            {
                TableNode tableNode = (TableNode)parent;
                // Table nodes sit under a category under a datasource under a server; the casts
                // fail on any other shape.
                TreeParent dsnParent = ((TVSNode)tableNode.getParent()).getParent();
                RDSServerNode servNode = (RDSServerNode)dsnParent.getParent();
                // Set up the TABLE_NAME HashMap argument
                HashMap ht = new HashMap(0);
                // Datasource
                ht.put(DatabaseService.PARAM_DATASOURCE_NAME, dsnParent.getName());
                // Table name (Try owner.table first, then just table)
                String currTabName = tableNode.getTableName();
                String currSchemaName = tableNode.getOwnerName();

                // Get schema name, if one (add '.' delimiter)
                if ((currSchemaName != null) && (!currSchemaName.equals(""))) //$NON-NLS-1$
                    currTabName = currSchemaName + "." + currTabName; //$NON-NLS-1$
                ht.put(DatabaseService.PARAM_TABLE_NAME, currTabName);
                Vector response = RDSServerManager.ExecuteCommand(tree.getParent().getShell(), servNode.getServer(), DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_COLUMNS_FOR_TABLE, ht);
                // Retries with the bare table name when the qualified call fails or returns no
                // rows; without an owner there is no second call.
                if ((response == null || response.isEmpty()) && !currTabName.equals(tableNode.getTableName()))
                {
                        // Copy the user.table name reset to the real table name and try another call to the Database Service
                        currTabName = tableNode.getTableName();
                        ht.put(DatabaseService.PARAM_TABLE_NAME, currTabName);
                        response = RDSServerManager.ExecuteCommand(tree.getParent().getShell(), servNode.getServer(), DatabaseService.SERVICE_DATABASE, DatabaseService.COMMAND_GET_COLUMNS_FOR_TABLE, ht);
                }

                if (response != null)
                {
                	// Get rid of the temporary "Contacting server" node
                	tableNode.clearChildren();

                    // Column label is name (type size) plus a required marker, e.g. "ID (int 4)
                    // required"; fields 3 name, 5 type, 6 size, 10 nullable flag.
                    for(int i = 0; i < response.size(); i++)
                    {
                    	Vector vctEntry = RDSServerManager.convertResponseStringToVector((String)response.get(i));
						StringBuffer szColumn = new StringBuffer((String)vctEntry.get(3));
                        szColumn.append(" ("); //$NON-NLS-1$
                        szColumn.append((String)vctEntry.get(5));
                        // A size of zero is left out of the label; a non-numeric size throws
                        // NumberFormatException.
                        if (Integer.valueOf((String)vctEntry.get(6)).intValue() > 0)
                        {
                            szColumn.append(" "); //$NON-NLS-1$
                            szColumn.append((String)vctEntry.get(6));
                        }
                        szColumn.append(")"); //$NON-NLS-1$
                        // Any nullable value other than "1" marks the column as required.
                        if (!vctEntry.get(10).equals("1")) //$NON-NLS-1$
                        {
                            szColumn.append(" "); //$NON-NLS-1$
                            szColumn.append(Messages.getString("DatabaseView_ECListener.RequiredLabel")); //$NON-NLS-1$
                        }

                        TreeObject column = new TreeObject(szColumn.toString(), vctEntry);
                        column.setImageKey("IMG_OBJ_FILE"); //$NON-NLS-1$
                        // The plain column name, not the label, is what gets inserted.
                        column.setInsertName((String)vctEntry.get(3));
                        tableNode.addChild(column);
                    }
                }
                else
                {
                    tableNode.getChildren()[0].setName(RDSViewConstants.sUnableToConnect);
                }
            }
            boolean bExpandNode = true;
            // Plain events always expand the refreshed node; an RDSTreeExpansionEvent decides
            // through doAsyncRefresh.
            if (event instanceof RDSTreeExpansionEvent)
                bExpandNode = ((RDSTreeExpansionEvent)event).doAsyncRefresh();

            // Refresh the expanded node in the tree
            ((RDSTreeViewer) event.getTreeViewer()).threadedRefresh(event.getElement(), true, true, bExpandNode);
        }
    }
}
