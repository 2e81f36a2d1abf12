/*
 * A TreeViewer that sets a Windows-only tree font and refreshes elements on the display thread
 * through threadedRefresh. Each refresh wraps the element and its flags in an RDSRefreshThread,
 * which is queued with asyncExec or run with syncExec. The runnable polls getIsBusy up to
 * THREADED_RETRY_MAX times, 20 ms apart, and refreshes only once the viewer reports it is not
 * busy. If the viewer is still busy after the last check, that refresh is dropped.
 */
package com.adobe.rds.core.eclipse.components;

import java.io.File;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

public class RDSTreeViewer extends TreeViewer {
	/**
	 * At 20 ms per poll this allows about 200 ms of waiting before a busy viewer's refresh is
	 * given up.
	 */
	public final static int THREADED_RETRY_MAX = 10;
	protected Composite parent;

	public RDSTreeViewer(final Composite parent) {
		super(parent);
		this.parent = parent;
		this.setupFont();
	}

	public RDSTreeViewer(final Composite parent, final int style) {
		super(parent, style);
		this.parent = parent;
		this.setupFont();
	}

	protected void setupFont() {
		// Windows only
		if ("\\".equals(File.separator)) {
			final Font font = new Font(this.parent.getDisplay(),
					"Arial Unicode MS", 8, SWT.NORMAL);
			this.getTree().setFont(font);
			this.getTree().addDisposeListener(e -> font.dispose());
		}
	}

	public boolean getIsBusy() {
		boolean busy = false;
		// isBusy is looked up and called by reflection. If the lookup or the call throws, the
		// viewer counts as not busy and the refresh goes ahead.
		try {
			busy = (Boolean) RDSTreeViewer.class.getMethod("isBusy").invoke(
					this);
		} catch (final Exception e) {
		}
		return busy;
	}

	public void threadedRefresh(Object element) {
		this.threadedRefresh(element, false, false, true);
	}

	public void threadedRefresh(Object element, boolean updateLabels) {
		this.threadedRefresh(element, updateLabels, false, true);
	}

	public void threadedRefresh(Object element, boolean updateLabels,
			boolean doReExpand) {
		this.threadedRefresh(element, updateLabels, doReExpand,
				true);
	}

	public void threadedRefresh(Object element, boolean updateLabels,
			boolean doReExpand, boolean async) {
		final RDSRefreshThread thread = new RDSRefreshThread(
				this, element, updateLabels, doReExpand);

		// Both branches run the refresh on the display thread, but syncExec blocks the caller
		// until the refresh has finished.
		if (async) {
			this.getTree().getShell().getDisplay().asyncExec(
					thread);
		} else {
			this.getTree().getShell().getDisplay().syncExec(
					thread);
		}
	}

	protected class RDSRefreshThread implements Runnable {
		private final RDSTreeViewer viewer;
		private final Object element;
		private boolean updateLabels;
		private boolean doReExpand;
		private int retryCounter;

		public RDSRefreshThread(final RDSTreeViewer viewer,
				final Object element, final boolean updateLabels,
				final boolean doReExpand) {
			this.viewer = viewer;
			this.element = element;
			this.updateLabels = updateLabels;
			this.doReExpand = doReExpand;
			this.retryCounter = 0;
		}

		@SuppressWarnings("boxing")
		protected void doWork() {

			// updateLabels is passed straight through to refresh(element, boolean).
			this.viewer.refresh(this.element, this.updateLabels);

			try {
				// Collapsing and then expanding again makes the viewer rebuild the children of an
				// expanded node.
				if (this.doReExpand
						&& this.viewer.getExpandedState(this.element)) {
					this.viewer.setExpandedState(this.element, false);
					this.viewer.setExpandedState(this.element, true);
				}
			} catch (final ClassCastException e) {
				// the refresh alone is done
			}
		}

		public void run() {
			boolean isBusy = this.viewer.getIsBusy();

			// The runnable runs on the display thread, so these sleeps hold that thread. For
			// example, a viewer that is busy at every check sleeps ten times, about 200 ms in all,
			// and then skips the refresh.
			while (isBusy && (this.retryCounter < THREADED_RETRY_MAX)) {
				try {
					Thread.sleep(20);
					this.retryCounter++;
					isBusy = this.viewer.getIsBusy();
				} catch (final InterruptedException e) {
					// An interrupt stops the polling at once. The refresh then runs only if the
					// last check found the viewer idle.
					this.retryCounter = THREADED_RETRY_MAX;
				}
			}

			if (!isBusy) {
				this.doWork();
			}
		}
	}
}
