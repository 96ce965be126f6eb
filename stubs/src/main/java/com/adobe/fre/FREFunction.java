// Stand-in for the AIR runtime's FREFunction: a function that the game calls by name.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext ctx, FREObject[] args);
}
