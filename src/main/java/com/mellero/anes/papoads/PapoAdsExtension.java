/*
 * Runtime entry point: each createContext builds a new PapoAdsContext and stores it in the static
 * field AdsSetting reports through, replacing any earlier one.
 */
package com.mellero.anes.papoads;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class PapoAdsExtension implements FREExtension
{
	public static PapoAdsContext context;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext(String type)
	{
		context = new PapoAdsContext();
		return context;
	}

	@Override
	public void dispose()
	{
	}
}
