/*
 * Forwards each call, under its stored function name and with its arguments, to
 * PapoAdsContext.execute; a context of any other type makes the cast throw.
 */
package com.mellero.anes.papoads;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CFunc implements FREFunction
{
	private final String name;

	public CFunc(String name)
	{
		this.name = name;
	}

	@Override
	public FREObject call(FREContext ctx, FREObject[] args)
	{
		return ((PapoAdsContext) ctx).execute(name, args);
	}
}
