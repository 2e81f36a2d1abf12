/*
 * Keeps one process-wide cache of workspace temp files, keyed first by project and then by bare
 * file name, and hands the files out through getRDSTempFile. A request without a project uses the
 * project selected in a known explorer view, or else the first open project in the workspace. A
 * request without a name gets a unique name from File.createTempFile. New files are created on
 * disk in the project's .rdsTempFiles folder, the project is refreshed, and an RDSTempFile handle
 * carrying a delete-on-exit flag is cached. clearAllTempFilesFromDisk later deletes the flagged
 * files and refreshes each cached project.
 */
package com.adobe.rds.core.eclipse.file;

import com.adobe.rds.core.RDSCorePlugin;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class RDSTempFileManager {
    /**
     * The outer key is the project and the inner key is the bare file name. Both maps are plain
     * HashMaps with no synchronization.
     */
    private Map<IProject, Map<String, IFile>> allTempFiles = new HashMap<IProject, Map<String, IFile>>();
    /**
     * Created eagerly when the class loads; getInstance always returns this one instance.
     */
    private static RDSTempFileManager managerInstance = new RDSTempFileManager();
    /**
     * Name of the folder created under each project's location, and also the middle segment of the
     * workspace path built in getTempFileIPath.
     */
    private static String RDS_TEMP_FILES = ".rdsTempFiles";

    private RDSTempFileManager() {
        // hide constructor since this is a singleton
    }

    public static RDSTempFileManager getInstance() {
        return managerInstance;
    }

    /**
     * Returns the temp file with the given name in the project's temp
     * folder, creating it when needed.
     */
    public IFile getRDSTempFile(IProject project, String fileName,
            boolean deleteOnExit) {
        // A null project falls back to getProject. If that finds no open project either, a
        // RuntimeException is thrown whose message names the requested file.
        if (project == null) {
            project = getProject();

            if (project == null) {
                throw new RuntimeException(
                        MessageFormat
                                .format(
                                        Messages
                                                .getString("RDSTempFileManager.NoActiveProjects"), //$NON-NLS-1$
                                        fileName));
            }
        }

        IFile retFile = null;

        // A null name is replaced by a fresh unique name before it is trimmed, so it can still
        // serve as a cache key.
        if (fileName == null) {
            fileName = getTempFileName();
        }

        // Only the last path segment is kept. For example, "dir/sub/a.txt" becomes "a.txt", so two
        // requests that differ only in their directory share one cache entry and one file.
        fileName = new File(fileName).getName();
        // tmpFiles stays null until the project's first file is created; the inner map is then
        // created and stored below.
        final Map<String, IFile> tmpFiles = allTempFiles.get(project);

        if (tmpFiles != null) {
            retFile = tmpFiles.get(fileName);
        }

        // Create a new file when none is cached, when the cached one is no longer
        // accessible (it or its project was deleted), or when its location is not an
        // existing file on disk.
        boolean createNewFile = false;
        if (retFile == null || !retFile.isAccessible()) {
            createNewFile = true;
        } else {
            final File actual = new File(retFile.getLocation().toOSString());
            // An existing regular file on disk is reused as it is, without a project refresh.
            if (!actual.isFile()) {
                createNewFile = true;
            }
        }

        // Create and add the new file
        if (createNewFile) {
            final IPath rdsTmpPath = getTempFileIPath(project, fileName);

            // The handle is built directly on the workspace-internal File class, so
            // project.getWorkspace() must return the internal Workspace implementation or this
            // cast fails.
            retFile = new RDSTempFile(rdsTmpPath, (Workspace) project
                    .getWorkspace(), deleteOnExit);

            // put replaces a stale entry with the same name, so the cache holds at most one handle
            // for each project and name.
            if (tmpFiles != null) {
                tmpFiles.put(fileName, retFile);
            } else {
                final Map<String, IFile> newTempFiles = new HashMap<String, IFile>();

                newTempFiles.put(fileName, retFile);
                allTempFiles.put(project, newTempFiles);
            }
        }

        return retFile;
    }

    /**
     * @return the selected project, otherwise the first open project in the
     *         workspace
     */
    public IProject getProject() {
        // The selection is tried before workspace order, so the same call can resolve to a
        // different project after the user changes the selection.
        IProject proj = getSelectedProject();

        if (proj == null) {
            proj = getFirstProject();
        }

        return proj;
    }

    /**
     * @return the open project selected in one of the known explorer views,
     *         or <code>null</code>
     */
    protected IProject getSelectedProject() {
        IProject selectedProj = null;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        // getActiveWorkbenchWindow returns null outside the UI thread or when no window is active;
        // then there is no selection, and getProject falls back to the first open project.
        final ISelectionService selectionService = window == null ? null : window.getSelectionService();

        // Views are tried in a fixed order. The first view with a non-null selection is used even
        // if that selection holds no project, and the later views are then not consulted.
        if (selectionService != null) {
            ISelection currSelection = selectionService
                    .getSelection("com.adobe.flexbuilder.packageexplorer");

            if (currSelection == null) {
                currSelection = selectionService
                        .getSelection("com.adobe.livecycle.workbench.applicationview");
            }

            if (currSelection == null) {
                currSelection = selectionService
                        .getSelection("org.eclipse.ui.navigator.ProjectExplorer");
            }

            if (currSelection == null) {
                currSelection = selectionService
                        .getSelection("org.eclipse.jdt.ui.PackageExplorer");
            }

            if (currSelection == null) {
                currSelection = selectionService
                        .getSelection("org.eclipse.ui.views.ResourceNavigator");
            }

            if ((currSelection != null)
                    && (currSelection instanceof IStructuredSelection)) {
                Object obj = ((IStructuredSelection) currSelection)
                        .getFirstElement();

                if (obj instanceof IProject) {
                    selectedProj = (IProject) obj;
                }

                // An element that is not itself a project is asked for an IProject adapter; a null
                // adapter leaves selectedProj null.
                if ((selectedProj == null) && (obj instanceof IAdaptable)) {
                    obj = ((IAdaptable) obj).getAdapter(IProject.class);
                    selectedProj = (IProject) obj;
                }

                // A closed project counts as no selection, so getProject falls back to the first
                // open project.
                if ((selectedProj != null) && !selectedProj.isOpen()) {
                    selectedProj = null;
                }
            }
        }

        return selectedProj;
    }

    /**
     * @return the first open project in the workspace, or <code>null</code>
     *         if there is none
     */
    protected IProject getFirstProject() {
        IProject proj = null;
        final IWorkspace iWorkspace = ResourcesPlugin.getWorkspace();
        final IResource wrkspcRoot = iWorkspace.getRoot();
        // The children come from the workbench adapter of the workspace root, and the first open
        // IProject in that order is chosen. Closed projects and children that are not projects are
        // skipped.
        final IWorkbenchAdapter iWorkbenchAdapter = (IWorkbenchAdapter) wrkspcRoot
                .getAdapter(IWorkbenchAdapter.class);
        final Object resource[] = iWorkbenchAdapter
                .getChildren(iWorkspace.getRoot());

        if ((resource != null) && (resource.length > 0)) {
            for (int i = 0; i < resource.length; i++) {
                if (resource[i] instanceof IProject) {
                    final IProject project = (IProject) resource[i];

                    if (project.isOpen()) {
                        proj = project;
                        break;
                    }
                }
            }
        }

        return proj;
    }

    /**
     * A unique name is taken from File.createTempFile: RDSTempFile, then a generated part, then
     * the default .tmp suffix. The system temp file is deleted right away, so only its name is
     * used.
     */
    protected String getTempFileName() {
        String fileName = null;

        try {
            final File tmpFile = File.createTempFile("RDSTempFile", null);
            fileName = tmpFile.getName();
            tmpFile.delete();
        } catch (final IOException e) {
            RDSCorePlugin
                    .log(
                            Messages
                                    .getString("RDSTempFileManager.ErrorWhileGettingTempFileName"),
                            e);
        }

        // If createTempFile failed, the error has already been logged, and the caller gets a
        // RuntimeException instead of a null name.
        if (fileName == null) {
            throw new RuntimeException(Messages
                    .getString("RDSTempFileManager.NoFileName"));
        }

        return fileName;
    }

    /**
     * Makes sure the disk file exists, refreshes the project so the workspace sees the file, and
     * returns its workspace-relative path. For example, project "web" with name "a.tmp" gives
     * web/.rdsTempFiles/a.tmp.
     */
    protected IPath getTempFileIPath(IProject selectedProj, String fileName) {
        final File dir = new File(selectedProj.getLocation().toOSString(),
                RDS_TEMP_FILES);

        // The result of mkdirs is ignored. If the folder cannot be made, createNewFile below
        // throws, and that failure is only logged.
        dir.mkdirs();

        final IPath path = new Path(selectedProj.getName() + '/'
                + RDS_TEMP_FILES + '/' + fileName);

        // The file is made in the temp folder under the project's location, wherever the
        // project lives and whatever its folder is named.
        final File fileToCreate = new File(dir, fileName);

        // An existing file is left untouched, so its earlier contents carry over to the new
        // handle.
        if (!fileToCreate.exists()) {
            try {
                fileToCreate.createNewFile();
            } catch (final IOException e) {
                RDSCorePlugin
                        .log(
                                MessageFormat
                                        .format(
                                                Messages
                                                        .getString("RDSTempFileManager.TempFileCreationFailure"), //$NON-NLS-1$
                                                fileToCreate.getAbsolutePath()),
                                e);
            }
        }

        // The full-depth refresh makes the workspace pick up the new folder and file. A failed
        // refresh is logged, and the path is still returned.
        try {
            selectedProj.refreshLocal(IResource.DEPTH_INFINITE,
                    new NullProgressMonitor());
        } catch (final CoreException e) {
            RDSCorePlugin
                    .log(
                            MessageFormat
                                    .format(
                                            Messages
                                                    .getString("RDSTempFileManager.ProjectRefreshFailed"), //$NON-NLS-1$
                                            selectedProj.getName()), e);
        }

        return path;
    }

    /**
     * Deletes only the files created with deleteOnExit. Cache entries are kept; a later call for
     * a deleted file makes it anew.
     */
    public void clearAllTempFilesFromDisk() {
        final Iterator<Map.Entry<IProject, Map<String, IFile>>> projs = allTempFiles
                .entrySet().iterator();

        while (projs.hasNext()) {
            final Map.Entry<IProject, Map<String, IFile>> currProj = projs
                    .next();
            final Iterator<Map.Entry<String, IFile>> projTmpFiles = currProj
                    .getValue().entrySet().iterator();

            while (projTmpFiles.hasNext()) {
                final Map.Entry<String, IFile> currFile = projTmpFiles.next();
                // The cast holds because getRDSTempFile only ever caches RDSTempFile instances.
                final RDSTempFile doomedFile = (RDSTempFile) currFile
                        .getValue();

                try {
                    // A failed delete is logged with the file's workspace path, and the loop goes
                    // on to the next file.
                    if (doomedFile.doDeleteOnExit()) {
                        // Passing true forces the delete even when the workspace is out of sync
                        // with the disk; the null monitor means no progress is reported.
                        doomedFile.delete(true, null);
                    }
                } catch (final CoreException e) {
                    RDSCorePlugin
                            .log(
                                    MessageFormat
                                            .format(
                                                    Messages
                                                            .getString("RDSTempFileManager.CouldNotDeleteTempFile"), //$NON-NLS-1$
                                                    doomedFile.getFullPath()
                                                            .toOSString()), e);
                }
            }

            // Each project is refreshed after its own files, so the workspace tree matches the
            // disk. Errors from this refresh are ignored.
            try {
                currProj.getKey().refreshLocal(IResource.DEPTH_INFINITE,
                        new NullProgressMonitor());
            } catch (final CoreException e) {
                // Do nothing
            }
        }

    }

    /**
     * A workspace file handle that remembers the delete-on-exit choice made at creation;
     * clearAllTempFilesFromDisk reads it to decide which files to delete.
     */
    private class RDSTempFile extends
            org.eclipse.core.internal.resources.File {
        private boolean deleteOnExit;

        protected RDSTempFile(IPath path, Workspace workspace,
                boolean deleteOnExit) {
            super(path, workspace);
            this.deleteOnExit = deleteOnExit;
        }

        @SuppressWarnings("synthetic-access")
		public boolean doDeleteOnExit() {
            return this.deleteOnExit;
        }
    }
}
