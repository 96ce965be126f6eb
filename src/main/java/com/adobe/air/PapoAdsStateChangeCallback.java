package com.adobe.air;

import android.content.res.Configuration;

public interface PapoAdsStateChangeCallback
{
	void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState);

	void onConfigurationChanged(Configuration newConfig);
}
