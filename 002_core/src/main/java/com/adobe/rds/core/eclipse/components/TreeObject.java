package com.adobe.rds.core.eclipse.components;

import java.util.Vector;

/**
 * A node of the RDS trees: a name shown by toString, the name inserted into editors, an image key
 * and the reply fields the node was built from.
 */
public class TreeObject {
	private String name;
	private String insertName;
	private String imageKey = "IMG_OBJ_FILE"; //$NON-NLS-1$
	private TreeParent parent;
	private Vector data;

	public TreeObject(String name) {
		this.name = name;
	}

	public TreeObject(String name, Vector data) {
		this(name);
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The insert name defaults to the name until one is set.
	 */
	public String getInsertName() {
		return insertName != null ? insertName : getName();
	}

	public void setInsertName(String insertName) {
		this.insertName = insertName;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public TreeParent getParent() {
		return parent;
	}

	public void setParent(TreeParent parent) {
		this.parent = parent;
	}

	public void setData(Vector data) {
		this.data = data;
	}

	public String toString() {
		return getName();
	}
}
