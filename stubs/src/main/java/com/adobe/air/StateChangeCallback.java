// Stand-in for the AIR runtime's listener of the activity's changes.
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback
{
	void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState);

	void onConfigurationChanged(Configuration newConfig);
}
