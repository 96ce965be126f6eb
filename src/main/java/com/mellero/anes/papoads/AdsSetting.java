/*
 * Keeps the ad unit ids read from a JSON config and builds ads from them on
 * PapoAdsContext.activity. init shows a splash ad or completes at once, cacheAds preloads the
 * interstitial and video, and show loads each ad again after it closes. Completion goes out
 * through PapoAdsExtension.context, so that context and the activity must both be set before any
 * call here.
 */
package com.mellero.anes.papoads;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.ads.Ad;

import org.json.JSONObject;

public class AdsSetting
{
	private static final String TAG = "PapoAds";
	public boolean valid;
	private JSONObject unitIds = new JSONObject();
	private Ad interstitial;
	private Ad video;
	private View bannerView;

	/**
	 * Bad JSON is only logged. The result has valid false and an empty unit map, so every later
	 * lookup finds no unit and makes no ad.
	 */
	public static AdsSetting parse(String s)
	{
		AdsSetting setting = new AdsSetting();
		try
		{
			setting.unitIds = new JSONObject(s);
			setting.valid = true;
		}
		catch (Exception e)
		{
			Log.d(TAG, "invalid config " + s);
		}
		return setting;
	}

	/**
	 * With no splash unit, completion is reported at once; otherwise it is reported only after the
	 * splash ad closes.
	 */
	public void init()
	{
		if (!unitIds.has("splash"))
		{
			PapoAdsExtension.context.onSplashComplete();
			return;
		}
		new Ad(PapoAdsContext.activity, unitIds.optString("splash")).show(new Runnable()
		{
			@Override
			public void run()
			{
				PapoAdsExtension.context.onSplashComplete();
			}
		});
	}

	public void cacheAds()
	{
		interstitial = load("interstitial");
		video = load("video");
	}

	/**
	 * Gives null when the config names no such unit, and the ready checks and show treat null as
	 * not ready.
	 */
	private Ad load(String name)
	{
		if (!unitIds.has(name))
		{
			return null;
		}
		Ad ad = new Ad(PapoAdsContext.activity, unitIds.optString(name));
		ad.load();
		return ad;
	}

	public boolean isInterstitialReady()
	{
		return interstitial != null && interstitial.isLoaded();
	}

	public void showInterstitial()
	{
		show(interstitial, "Interstitial");
	}

	public boolean isVideoReady()
	{
		return video != null && video.isLoaded();
	}

	public void showVideo()
	{
		show(video, "Video");
	}

	/**
	 * A missing or unloaded ad is ignored, so no completion event is sent for it.
	 */
	private void show(final Ad ad, final String action)
	{
		if (ad == null || !ad.isLoaded())
		{
			return;
		}
		ad.show(new Runnable()
		{
			@Override
			public void run()
			{
				PapoAdsExtension.context.callAs(action, "Complete");
				ad.load();
			}
		});
	}

	/**
	 * Height is cut to whole pixels, so 90.7 gives 90. The banner is created and added only once;
	 * later calls just resize and move it.
	 */
	public void showBanner(int type, float height)
	{
		if (bannerView == null)
		{
			Ad banner = load("banner");
			if (banner == null)
			{
				return;
			}
			bannerView = banner.getView();
			PapoAdsContext.activity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height));
		}
		bannerView.getLayoutParams().height = (int) height;
		setBannerPosition(type);
	}

	public void setBannerPosition(int position)
	{
		if (bannerView != null)
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
			// Only 0 means top; any other value, such as 1 or -1, means bottom.
			params.gravity = position == 0 ? Gravity.TOP : Gravity.BOTTOM;
			bannerView.setLayoutParams(params);
		}
	}

	public void hideBanner(boolean isVisible)
	{
		if (bannerView != null)
		{
			// true shows the banner and false hides it; GONE also gives up the banner's space in
			// the layout.
			bannerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void removeBanner()
	{
		if (bannerView != null)
		{
			((ViewGroup) bannerView.getParent()).removeView(bannerView);
			bannerView = null;
		}
	}
}
