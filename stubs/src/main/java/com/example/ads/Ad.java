// Stand-in for the ad network's SDK: an ad is a solid view showing its unit id; shown, it covers the screen
// and closes on a tap.
package com.example.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Ad
{
	private final Activity activity;
	private final String unitId;
	private TextView view;
	private boolean loaded;

	public Ad(Activity activity, String unitId)
	{
		this.activity = activity;
		this.unitId = unitId;
	}

	public void load()
	{
		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public View getView()
	{
		if (view == null)
		{
			view = new TextView(activity);
			view.setText(unitId);
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			// a dark colour for each unit id, under white text
			view.setBackgroundColor(Color.HSVToColor(new float[]{(unitId.hashCode() & 0xff) * 360f / 256, 0.8f, 0.45f}));
		}
		return view;
	}

	public void show(final Runnable onClosed)
	{
		loaded = false;
		final View shown = getView();
		activity.addContentView(shown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shown.setOnClickListener(null);
				((ViewGroup) shown.getParent()).removeView(shown);
				onClosed.run();
			}
		});
	}
}
