/*
 * Tree folder node carrying a category code, one of the TABLE, VIEW, SYNONYM or SYSTEM bytes, set
 * by the constructor and read through getType.
 */
package com.adobe.rds.dataview.components;

import com.adobe.rds.core.eclipse.components.TreeParent;

public class TVSNode extends TreeParent
{
	public static byte TABLE = 0x00;
	public static byte VIEW = 0x01;
	public static byte SYNONYM = 0x02;
	public static byte SYSTEM = 0x03;
	
	private byte type = TABLE;
	
	public TVSNode(String name, byte type)
	{
		super(name);
		this.type = type;
	}
	
	public byte getType()
	{
		return type;
	}
}
