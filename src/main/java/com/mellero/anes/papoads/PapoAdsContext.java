/*
 * Connects an AIR native extension to an ad layer: calls from ActionScript enter through execute
 * and are routed to an AdsSetting held by this context. init counts launches in shared preferences
 * and reads any config cached in a private file. It forces portrait while a dimmed loading overlay
 * is shown, then fetches the remote config on a background thread. A cached config starts the ads
 * at once; otherwise the fetched config, or one parsed from empty text, does. When the splash
 * ends, the overlay goes, the orientation is restored, ActionScript is told, and ad caching is
 * scheduled two seconds later.
 */
package com.mellero.anes.papoads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class PapoAdsContext extends FREContext implements StateChangeCallback
{
	private static final String TAG = "PapoAds";
	/**
	 * Set by init; almost every other method uses it, so init must run first.
	 */
	public static Activity activity;
	/**
	 * True once the cached config file was read; from then on the remote result only refreshes the
	 * cache instead of replacing the running setting.
	 */
	private boolean useLocal;
        
	private String serverUrl = "http://config.example/ads/?";

	/**
	 * Launch counter kept across runs in shared preferences; each init call adds one.
	 */
	public static int playedCount = 0;
    private final String SDK_VERSION = "&sdk=1.0.0";

	/**
	 * Set when the display was wider than tall at init; it says the orientation must be restored
	 * when the splash ends.
	 */
	private boolean isOrientationChanged;
	private int srcOrientation;

	private static final String CONFIG_FILE = "adsConfig.txt";
	private FrameLayout loadingContainer;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> funcs = new HashMap<String, FREFunction>();

		// Each name here has a matching case label in execute, where its arguments are unpacked.
		String[] functions = {
				"init",
				"isInterstitialReady",
				"showInterstitial",
				"isVideoReady",
				"showVideo",
				"showBanner",
				"removeBanner",
				"hideBanner",
				"removeAds",
				"setBannerPosition",
				"makeToast",
                "powerLock",
		};

		for (String name : functions)
		{
			funcs.put(name, new CFunc(name));
		}

		return funcs;
	}

    @Override
    public void dispose() {
    }

	@SuppressLint("SourceLockedOrientationActivity")
	private void init(boolean test, String url) {
		// A null or empty url keeps the default server address.
		if (!TextUtils.isEmpty(url))
		{
			serverUrl = url;
		}

		activity = AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();

		// Read, increment and commit before anything else, so the first launch stores 1.
		SharedPreferences sp = activity.getSharedPreferences("papo_ads_playcount", Context.MODE_PRIVATE);
		playedCount = sp.getInt("count", 0);
		playedCount++;
		sp.edit().putInt("count", playedCount).commit();

		useLocal = false;
		try{
			// Throws when no config was cached yet, which leaves useLocal false so the remote
			// fetch decides the setting.
			FileInputStream fileInputStream = activity.openFileInput(CONFIG_FILE);
			int length = fileInputStream.available();
			byte[] bytes = new byte[length];

			fileInputStream.read(bytes);
			fileInputStream.close();

			String s = new String(bytes, Charset.forName("utf-8"));

			// Reached only after the whole file was read without error.
			useLocal = true;
			adsSetting = AdsSetting.parse(s);
		}catch (Exception e){
			e.printStackTrace();
		}

		// Kept so onSplashComplete can restore the orientation the app requested.
		srcOrientation = activity.getRequestedOrientation();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Log.d(TAG, "init size w=" + dm.widthPixels + ",h=" + dm.heightPixels);
        // Show the splash in portrait; rotated back in onSplashComplete
        if(dm.widthPixels > dm.heightPixels) {
			isOrientationChanged = true;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// The orientation check above must come first, because the test query reports whether
		// portrait was forced.
		loadRemoteConfig(test);
		showLoadingBar();

		// With a cached config the ads start now, and the fetch running in the background only
		// rewrites the file.
		if (useLocal){
			initAds();
		}
	}

	private void initAds(){
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// An invalid setting skips ad setup and ends the splash at once, so the overlay
				// does not stay on screen.
				if (adsSetting.valid)
				{
					adsSetting.init();
				}
				else
				{
					onSplashComplete();
				}

			}
		});
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public void onSplashComplete(){
		removeLoading();
		if (isOrientationChanged) {
			Log.d(TAG, "orientation rotate back " + srcOrientation);
			activity.setRequestedOrientation(srcOrientation);
		}
		// ActionScript receives the status level "Splash|Complete".
		callAs("Splash", "Complete");

		cacheAds();
	}

	public void cacheAds() {
		// The Handler binds to the calling thread's looper, so the caller needs one, such as the
		// UI thread; caching then runs on the UI thread 2000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						adsSetting.cacheAds();
					}
				});
			}
		}, 2000);
	}

	private void loadRemoteConfig(boolean test){
		// Example: test true on a landscape display gives "&test=true&orientation=landscape".
		String tempExtra = "";
		if(test)
			tempExtra = "&test=true&orientation=" + (isOrientationChanged ? "landscape" : "portrait");

		final String finalTempExtra = tempExtra;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				BufferedReader bufferedReader = null;
				try
				{
					// The random r value makes each request URL differ.
					String route = finalTempExtra + "&r=" + Math.random();
					// Example: package com.game at version 2.1 gives serverUrl +
					// "&id=com.game.2.1&sdk=1.0.0" + route.
					URL url = new URL(serverUrl + getPackageNameAndVersion(activity) + SDK_VERSION + route);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// A connect or read past 8 seconds throws and takes the failure path.
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					Log.d(TAG, "remote config url " + url.toString());

					InputStream inputStream = conn.getInputStream();
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder builder = new StringBuilder();
					String line;
					// readLine drops line breaks, so the lines are joined with no separator.
					while ((line = bufferedReader.readLine()) != null)
					{
						builder.append(line);
					}

					// Runs on the background thread; the handler writes the file here and initAds
					// moves ad setup onto the UI thread.
					onLoadRemoteConfigSucceed(builder.toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					onLoadRemoteConfigFailed();
				}
				finally
				{
					if (bufferedReader != null)
					{
						try
						{
							bufferedReader.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (conn != null)
					{
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private void onLoadRemoteConfigFailed(){
		// A cached config is already running, so a failed fetch changes nothing.
		if (useLocal){
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			public void run() {
				// Unlike initAds, the setting is initialised here without checking its valid flag.
				adsSetting = AdsSetting.parse("");
				adsSetting.init();
			}
		});
	}

	private void onLoadRemoteConfigSucceed(String s){
		Log.d(TAG, "Load Config success " + s);
		AdsSetting as = AdsSetting.parse(s);
		// Only a valid response overwrites the cache, so a bad reply never replaces a good file
		// for the next launch.
		if (as.valid)
		{
			try{
				FileOutputStream fileOutputStream = activity.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
				fileOutputStream.write(s.getBytes(Charset.forName("utf-8")));
				fileOutputStream.close();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		// Without a cache this config replaces the setting even when invalid; initAds then just
		// ends the splash.
		if (!useLocal){
			adsSetting = as;
			initAds();
		}
	}

	 public static String getPackageNameAndVersion(Context context){
         try {
             PackageInfo packageInfo = context.getPackageManager()
                     .getPackageInfo(context.getPackageName(), 0);
             // The version name is joined to the package name with a dot.
             return "&id=" + packageInfo.packageName
            		 + "." + packageInfo.versionName;
         } catch (Exception e) {
             e.printStackTrace();
             return null;
         }

     }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	public FREObject execute(String function_name, FREObject[] argv)
	{
		Log.d(TAG, "execute " + function_name);

		// init expects a boolean test flag then a url string; showBanner expects an int type and a
		// numeric height.
		switch (function_name)
		{
			case "init":
			{
				init(FREConversionUtil.toBoolean(argv[0]), FREConversionUtil.toString(argv[1]));
				break;
			}

			case "isInterstitialReady":
			{
				return FREConversionUtil.fromBoolean(isInterstitialReady());
			}

			case "showInterstitial":
			{
				showInterstitial();
				break;
			}
			case "isVideoReady":
			{
				return FREConversionUtil.fromBoolean(isVideoReady());
			}

			case "showVideo":
			{
				showVideo();
				break;
			}
			case "showBanner":
			{
				showBanner(FREConversionUtil.toInt(argv[0]), FREConversionUtil.toNumber(argv[1]).floatValue());
				break;
			}
			case "removeBanner":
			{
				removeBanner();
				break;
			}
			case "hideBanner":
			{

				hideBanner(FREConversionUtil.toBoolean(argv[0]));
				break;
			}
			case "removeAds":
			{
				removeAds();
				break;
			}

			case "setBannerPosition":
			{
				setBannerPosition(FREConversionUtil.toInt(argv[0]));
				break;
			}

			case "makeToast":
			{
				// Uses the wrapper's current activity, so a toast also works before init has run.
				Toast.makeText(AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity(), FREConversionUtil.toString(argv[0]), Toast.LENGTH_SHORT).show();
				break;
			}
			case "powerLock":
			{
				powerLock(FREConversionUtil.toBoolean(argv[0]));
			}
			default:
				break;
		}
		return null;
	}

	/**
	 * An empty setting until a config arrives; every accessor below checks valid first, so earlier
	 * calls do nothing or report false.
	 */
	private AdsSetting adsSetting = new AdsSetting();

	private boolean isInterstitialReady(){
		return adsSetting.valid && adsSetting.isInterstitialReady();
	}

	private void showInterstitial()
	{
		if (adsSetting.valid)
		{
			adsSetting.showInterstitial();
		}
	}

	private boolean isVideoReady(){
		return adsSetting.valid && adsSetting.isVideoReady();
	}

	private void showVideo()
	{
		if (adsSetting.valid)
		{
			adsSetting.showVideo();
		}
	}

	private void showBanner(final int type, final float height)
	{
		Log.d(TAG, "try to show banner " + type + type);
		if (adsSetting.valid)
		{
			adsSetting.showBanner(type, height);
		} else {
			Log.d(TAG, "adsSetting is invalid");
		}
	}

	private void removeBanner()
	{
		if (adsSetting.valid)
		{
			adsSetting.removeBanner();
		}
	}

	private void hideBanner(boolean isVisible)
	{
		if (adsSetting.valid) {
			adsSetting.hideBanner(isVisible);
		}
	}

	/**
	 * Removes only the banner, through the same call as removeBanner.
	 */
	private void removeAds(){
		if (adsSetting.valid){
			adsSetting.removeBanner();
		}
	}

	public void setBannerPosition(int position){
		if (adsSetting.valid){
			adsSetting.setBannerPosition(position);
		}
	}

	public void removeLoading(){
		Log.d(TAG, "Splash complete and remove loading");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated calls harmless, since the first one clears the
				// field.
				if (loadingContainer != null) {
					((ViewGroup) loadingContainer.getParent()).removeView(loadingContainer);
					loadingContainer = null;
				}
			}
		});
	}

	/**
	 * Called from init: a full-screen black layer at alpha 127 of 255 with a centred spinner
	 * covers the app until removeLoading runs.
	 */
	private void showLoadingBar(){
		loadingContainer = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadingContainer.setBackgroundColor(Color.BLACK);
		loadingContainer.getBackground().setAlpha(127);
		activity.addContentView(loadingContainer, params);

		ProgressBar progressBar = new ProgressBar(activity);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		loadingContainer.addView(progressBar, params2);
	}

	public void powerLock(boolean lock){
        Log.d("GDT", "powerlock" + lock);
		if (lock) {
            // Any earlier lock is released first so locking twice, as on resume, does not leave a
            // lock held.
            if (wakeLock != null) wakeLock.release();
            powerManager = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);

            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness; ON_AFTER_RELEASE
            // resets the user activity timer when the lock is released.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "myapp:power");
            if (wakeLock != null) wakeLock.acquire();
			// Registering for activity state lets pause drop the lock and resume take it again.
			AndroidActivityWrapper.GetAndroidActivityWrapper().addActivityStateChangeListner(this);
		} else {
			// The listener is removed only when a lock was held.
			if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
                AndroidActivityWrapper.GetAndroidActivityWrapper().removeActivityStateChangeListner(this);
            }
		}
	}

	public void callAs(String action) {
		// The event code is always "call_as"; the action string is sent as the level.
		dispatchStatusEventAsync("call_as", action);
	}

	public void callAs(String action, String param) {
		Log.d(TAG, "call as " + action + ", " + param);
		// Example: ("Splash", "Complete") becomes "Splash|Complete".
		callAs(String.format("%s|%s", action, param));
	}

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState) {
	    switch (activityState) {
            case PAUSED:
                // The listener stays registered after this release, so RESUMED calls
                // powerLock(true) to create a fresh lock.
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
                break;
            case RESUMED:
                powerLock(true);
                break;
            default:
                break;
        }
    }
}
