/*
 * Names one piece of workspace data an object needs: a name, an optional sub-name, and its kind.
 */
package com.teltavo.timeseries;

public class DataElementInfo
{
	private final String name;
	private final String subName;
	private final DataElementType type;

	public DataElementInfo(String name, DataElementType type, String subName)
	{
		this.name = name;
		this.type = type;
		this.subName = subName;
	}

	public DataElementInfo(String name, DataElementType type)
	{
		this(name, type, null);
	}

	public String getName()
	{
		return this.name;
	}

	public String getSubName()
	{
		return this.subName;
	}

	public DataElementType getType()
	{
		return this.type;
	}

	@Override
	public String toString()
	{
		// The sub-name is not part of this text form.
		return "DataElementInfo(" + name + "," + type + ")";
	}
}
