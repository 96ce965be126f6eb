/*
 * Converts between runtime objects and Java values without throwing. Any read or creation that
 * fails, including one on a null object or on a value of another type, returns a fixed fallback
 * instead.
 */
package com.mellero.anes.papoads;

import com.adobe.fre.FREObject;

public class FREConversionUtil
{
	public static boolean toBoolean(FREObject object)
	{
		try
		{
			return object.getAsBool();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String toString(FREObject object)
	{
		try
		{
			return object.getAsString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static int toInt(FREObject object)
	{
		try
		{
			return object.getAsInt();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * The fallback 0.0 looks the same as a real zero, just as false and 0 do in the readers above.
	 */
	public static Double toNumber(FREObject object)
	{
		try
		{
			return object.getAsDouble();
		}
		catch (Exception e)
		{
			return 0.0;
		}
	}

	public static FREObject fromBoolean(boolean value)
	{
		try
		{
			return FREObject.newObject(value);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
