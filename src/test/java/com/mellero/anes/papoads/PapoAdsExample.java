/*
 * Runs the extension end to end under Robolectric. A local HTTP server serves an ad config file,
 * and a built activity is handed to the runtime wrapper. Each extension function is then called in
 * turn while results, status events and the screen's content views are printed. PapoAdsTest reuses
 * load, call, serve, url, waitFor, top and tapTop. load must run before call, top or tapTop,
 * because they use the controller and context it sets.
 */
package com.mellero.anes.papoads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The start: plays the AIR runtime and the game; see README.md. */
@RunWith(RobolectricTestRunner.class)
public class PapoAdsExample
{
	/**
	 * Written by the server's handler on each request, so it holds the URI of the latest config
	 * fetch; it is static because serve is static.
	 */
	static String lastRequest;
	ActivityController<Activity> controller;
	FREContext context;

	@Test
	public void run() throws Exception
	{
		// The config system property picks the file, and sample-config.json, relative to the
		// working directory, is the default.
		HttpServer server = serve(new File(System.getProperty("config", "sample-config.json")));
		load();
		FREContext.statusListener = (code, level) -> System.out.println("  event " + code + " " + level);
		// PapoAdsTest expects a true first argument to reach the config request as test=true.
		call("init", FREObject.newObject(true), FREObject.newObject(url(server)));
		// Stops once the top view is no FrameLayout: the splash TextView, or null when the content
		// is empty. Otherwise it gives up after waitFor's limit.
		waitFor(() -> !(top() instanceof FrameLayout));
		tapTop();
		// Advances the main looper's clock; PapoAdsTest shows interstitial and video become ready
		// only after such a wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Each ad is checked, shown and then closed by tapping the view that covers the screen.
		for (String kind : new String[]{"Interstitial", "Video"})
		{
			call("is" + kind + "Ready");
			call("show" + kind);
			tapTop();
		}
		// Position 1 and height 90, which PapoAdsTest expects to give a full-width bottom banner
		// 90 pixels high.
		call("showBanner", FREObject.newObject(1), FREObject.newObject(90));
		call("setBannerPosition", FREObject.newObject(0));
		call("hideBanner", FREObject.newObject(false));
		call("hideBanner", FREObject.newObject(true));
		call("removeBanner");
		call("removeAds");
		call("makeToast", FREObject.newObject("Hello"));
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		call("powerLock", FREObject.newObject(true));
		// Pause and resume show whether the wake lock follows the activity.
		controller.pause();
		System.out.println("paused; wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		System.out.println("resumed; wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
		call("powerLock", FREObject.newObject(false));
		System.out.println("  wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
		server.stop(0);
	}

	// the game, at version 1.0.0, gives its activity to the runtime's wrapper, which loads the extension
	void load()
	{
		controller = Robolectric.buildActivity(Activity.class).setup();
		Activity game = controller.get();
		// PapoAdsTest expects this version, after the package name, in the id sent with the config
		// request.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.0.0";
		// FREContext.getActivity reads the activity from this wrapper, so it is set before the
		// context is created.
		AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(game);
		PapoAdsExtension extension = new PapoAdsExtension();
		extension.initialize();
		context = extension.createContext("");
	}

	FREObject call(String name, FREObject... args)
	{
		// An unregistered name gives a null function and a NullPointerException here.
		FREObject result = context.getFunctions().get(name).call(context, args);
		System.out.println(name + " -> " + result);
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View view = content.getChildAt(i);
			// Every child's params are read as FrameLayout.LayoutParams; a TextView is printed as
			// an ad with its text, and anything else as the loading bar.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			System.out.println("  screen: " + (view instanceof TextView ? "ad " + ((TextView) view).getText() : "loading bar") + " "
					+ params.width + "x" + params.height + " gravity " + params.gravity + " visibility " + view.getVisibility());
		}
		return result;
	}

	// serves the file, read anew for each request; a missing file is a server error
	static HttpServer serve(File file) throws Exception
	{
		// Port 0 lets the system choose a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange.getRequestURI().toString();
			System.out.println("  config server got " + lastRequest);
			// The file is read anew for each request, so deleting it during a test turns later
			// replies into an empty 500.
			byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.exists() ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server)
	{
		// The URL ends in "?", and PapoAdsTest expects the extension's query to follow it starting
		// with "&id=".
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/?";
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls up to 1000 times, sleeping 10 ms and draining the main looper each round, which is
		// about ten seconds. It then returns the condition's last value rather than failing, so
		// callers assert on it.
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.call();
	}

	View top()
	{
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// With no children the index is -1 and getChildAt returns null, which the tests read as
		// nothing on screen.
		return content.getChildAt(content.getChildCount() - 1);
	}

	void tapTop()
	{
		// Only TextViews, the ad views, are tapped; a click closes the shown ad.
		if (top() instanceof TextView)
		{
			System.out.println("tap " + ((TextView) top()).getText());
			top().performClick();
		}
	}
}
