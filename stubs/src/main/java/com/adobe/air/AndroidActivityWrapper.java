// Stand-in for the AIR runtime's AndroidActivityWrapper: holds the host's activity and tells listeners
// when it pauses and resumes.
package com.adobe.air;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared instance that stores the activity given to setActivity and, through that
 * activity's lifecycle callbacks, tells each registered listener of every pause and resume.
 */
public class AndroidActivityWrapper
{
	public enum ActivityState
	{
		PAUSED, RESUMED
	}

	private static final AndroidActivityWrapper instance = new AndroidActivityWrapper();
	private final List<StateChangeCallback> listeners = new ArrayList<StateChangeCallback>();
	private Activity activity;

	public static AndroidActivityWrapper GetAndroidActivityWrapper()
	{
		return instance;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
		activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityResumed(Activity a)
			{
				tell(ActivityState.RESUMED);
			}

			public void onActivityPaused(Activity a)
			{
				tell(ActivityState.PAUSED);
			}

			public void onActivityCreated(Activity a, Bundle state) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	private void tell(ActivityState state)
	{
		for (StateChangeCallback listener : new ArrayList<StateChangeCallback>(listeners))
		{
			listener.onActivityStateChanged(state);
		}
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void addActivityStateChangeListner(StateChangeCallback listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeActivityStateChangeListner(StateChangeCallback listener)
	{
		listeners.remove(listener);
	}
}
