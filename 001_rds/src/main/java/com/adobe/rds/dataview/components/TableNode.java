package com.adobe.rds.dataview.components;

import com.adobe.rds.core.eclipse.components.TreeParent;

public class TableNode extends TreeParent 
{
	private String qualifiedName = null;
	private String tableName = null;
	private String owner = null;

	public TableNode(String owner, String tableName)
	{
		super(tableName);
		
		this.owner = owner;
		this.tableName = tableName;

		// An owner that is null, empty or the two characters "" gives no prefix.
		if (owner != null && !owner.equals("") && !owner.equals("\"\"")) //$NON-NLS-1$ //$NON-NLS-2$
			qualifiedName = getBracketedName(owner) + '.';
		else
			qualifiedName = ""; //$NON-NLS-1$

		// display name
		displayName = qualifiedName + tableName;
		
		// insert name
		qualifiedName += getBracketedName(tableName);
		setInsertName(qualifiedName);
		
        setImageKey("IMG_DEF_VIEW"); //$NON-NLS-1$
	}

	private String displayName = null;
	/**
	 * This returns the display name, not the bracketed insert name.
	 */
	public String getName()
	{
		return displayName;
	}
	
	/**
	 * A name made only of ASCII letters, digits, '_' and '$' is returned unchanged. So is a name
	 * already in brackets. Anything else is wrapped in brackets.
	 */
	protected String getBracketedName(String strTable)
	{
		String retValue = strTable;
		boolean bBracket = false;
		
		// nothing to bracket for null or empty names
		if ((strTable == null) || strTable.equals("")) //$NON-NLS-1$
			return retValue;

		// check if already bracketed
		if (strTable.startsWith("[") && strTable.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
			return retValue;
		
		// check for characters other than letters, digits, '_' and '$'
		for (int i=0; i < strTable.length(); i++)
		{
			char c = strTable.charAt(i);
			if (((c >= 'a') && (c <= 'z')) ||
				((c >= 'A') && (c <= 'Z')) ||
				((c >= '0') && (c <= '9')) ||
				(c == '_') || (c == '$'))
				continue;
			
			bBracket = true;
			break;
		}

		// bracket as needed
		if (bBracket)
			retValue = '[' + strTable + ']';
			
		return retValue;
	}

	public String getTableName()
	{
		return tableName;
	}
	
	public String getOwnerName()
	{
		return owner;
	}
}
