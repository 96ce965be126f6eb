// Stand-in for the AIR runtime's FREObject: holds a boolean, int or String; a read of the wrong type throws.
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	private FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public boolean getAsBool()
	{
		return (Boolean) value;
	}

	public int getAsInt()
	{
		return ((Number) value).intValue();
	}

	public double getAsDouble()
	{
		return ((Number) value).doubleValue();
	}

	public String getAsString()
	{
		return (String) value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
