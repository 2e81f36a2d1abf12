package com.adobe.rds.core.eclipse.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node that holds children, in the order they were added.
 */
public class TreeParent extends TreeObject {
	private List<TreeObject> children = new ArrayList<TreeObject>();

	public TreeParent(String name) {
		super(name);
		setImageKey("IMG_OBJ_FOLDER"); //$NON-NLS-1$
	}

	public void addChild(TreeObject child) {
		children.add(child);
		child.setParent(this);
	}

	public void clearChildren() {
		children.clear();
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[children.size()]);
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}
}
