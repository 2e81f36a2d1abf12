/*
 * A TreeExpansionEvent that also carries a flag, fixed when the event is built and read through
 * doAsyncRefresh, saying whether the refresh for this expansion should run asynchronously.
 */
package com.adobe.rds.core.eclipse.components;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeExpansionEvent;

public class RDSTreeExpansionEvent extends TreeExpansionEvent {
	private static final long serialVersionUID = -4786556351739213529L;
	private boolean asyncRefresh;

	public RDSTreeExpansionEvent(AbstractTreeViewer source,
			Object element, boolean doAsyncRefresh) {
		super(source, element);
		this.asyncRefresh = doAsyncRefresh;
	}

	public boolean doAsyncRefresh() {
		return this.asyncRefresh;
	}

}
