/*
 * Checks the extension through the same driver as PapoAdsExample. Before each test, a config
 * naming splash, banner, interstitial and video units is written to target/test-config.json and
 * served locally. The activity and context are then built, and status events are recorded as
 * "code=level" strings. Tests call functions by name and assert on views, readiness, events, the
 * wake lock, orientation and saved data. Tests that delete the config make the server reply 500,
 * which drives the failed-fetch paths.
 */
package com.mellero.anes.papoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PapoAdsTest
{
	private final PapoAdsExample game = new PapoAdsExample();
	private final List<String> events = new ArrayList<>();
	private final File config = new File("target/test-config.json");
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		Files.write(config.toPath(), "{\"splash\":\"s\",\"banner\":\"b\",\"interstitial\":\"i\",\"video\":\"v\"}".getBytes());
		server = PapoAdsExample.serve(config);
		game.load();
		// statusListener is a static field, so each setUp replaces the previous test's listener.
		FREContext.statusListener = (code, level) -> events.add(code + "=" + level);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private void init(boolean test)
	{
		game.call("init", FREObject.newObject(test), FREObject.newObject(PapoAdsExample.url(server)));
	}

	private void tapSplash() throws Exception
	{
		// Fails the test if no ad view reaches the top within waitFor's limit.
		assertTrue(PapoAdsExample.waitFor(() -> game.top() instanceof TextView));
		game.tapTop();
	}

	private void waitTwoSeconds()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private boolean ready(String kind)
	{
		return game.call("is" + kind + "Ready").getAsBool();
	}

	private boolean wakeLockHeld()
	{
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void loadingGivesTwelveFunctionsAndMakeToastShowsText()
	{
		// Twelve is the number of functions the context registers, so adding or removing one
		// changes this count.
		assertEquals(12, game.context.getFunctions().size());
		game.call("makeToast", FREObject.newObject("hello"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void powerLockFollowsTheActivityUntilReleased()
	{
		game.call("powerLock", FREObject.newObject(true));
		assertTrue(wakeLockHeld());
		var first = ShadowPowerManager.getLatestWakeLock();
		game.call("powerLock", FREObject.newObject(true));
		// A second powerLock(true) releases the first lock, so no more than one lock is held.
		assertFalse(first.isHeld());
		game.controller.pause();
		assertFalse(wakeLockHeld());
		game.controller.resume();
		assertTrue(wakeLockHeld());
		game.call("powerLock", FREObject.newObject(false));
		assertFalse(wakeLockHeld());
		// After powerLock(false), resuming no longer takes the lock again.
		game.controller.pause().resume();
		assertFalse(wakeLockHeld());
	}

	@Test
	public void initFetchesAndSavesTheConfigShowsTheSplashThenCachesAds() throws Exception
	{
		init(true);
		tapSplash();
		assertTrue(PapoAdsExample.lastRequest.contains("&id=org.robolectric.default.1.0.0&sdk=1.0.0&test=true&orientation=portrait&r="));
		// The splash tap gives exactly one event, so caching the ads raises none.
		assertEquals("[call_as=Splash|Complete]", events.toString());
		assertNull(game.top());
		// Readiness needs main-looper time, so the ads are not ready at once but are after two
		// seconds.
		assertFalse(ready("Interstitial"));
		waitTwoSeconds();
		assertTrue(ready("Interstitial") && ready("Video"));
		config.delete();
		// With the file gone the server replies 500, yet splash "s" still shows, so the config
		// saved by the first init is used.
		init(false);
		assertEquals("s", ((TextView) game.top()).getText());
		// The play count kept in shared preferences reaches 2 after two inits.
		assertEquals(2, game.controller.get().getSharedPreferences("papo_ads_playcount", 0).getInt("count", 0));
	}

	@Test
	@Config(qualifiers = "land")
	public void aLandscapeScreenTurnsPortraitForTheSplash() throws Exception
	{
		init(false);
		// Landscape is turned to portrait while the splash shows, then set back to unspecified
		// once it closes.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.controller.get().getRequestedOrientation());
		tapSplash();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.controller.get().getRequestedOrientation());
	}

	@Test
	public void aFailedFetchWithNoCacheCompletesWithNoAds() throws Exception
	{
		config.delete();
		init(false);
		assertFalse(ready("Interstitial"));
		// Completion still arrives, with no splash shown.
		assertTrue(PapoAdsExample.waitFor(() -> !events.isEmpty()));
		assertNull(game.top());
		waitTwoSeconds();
		assertFalse(ready("Interstitial") || ready("Video"));
		// A failed fetch saves no adsConfig.txt.
		assertFalse(new File(game.controller.get().getFilesDir(), "adsConfig.txt").exists());
	}

	@Test
	public void interstitialAndVideoCompleteAndLoadAgain() throws Exception
	{
		init(false);
		tapSplash();
		waitTwoSeconds();
		for (String kind : new String[]{"Interstitial", "Video"})
		{
			game.call("show" + kind);
			// Showing an ad makes it not ready; closing it sends the completion event and loads
			// the ad again.
			assertFalse(ready(kind));
			game.tapTop();
			assertEquals("call_as=" + kind + "|Complete", events.get(events.size() - 1));
			assertTrue(ready(kind));
		}
	}

	@Test
	public void bannerShowsMovesHidesAndGoes() throws Exception
	{
		init(false);
		tapSplash();
		game.call("showBanner", FREObject.newObject(1), FREObject.newObject(90));
		View banner = game.top();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
		// A width of -1 is MATCH_PARENT, and position 1 gives BOTTOM.
		assertEquals("-1x90@" + Gravity.BOTTOM, params.width + "x" + params.height + "@" + params.gravity);
		game.call("setBannerPosition", FREObject.newObject(0));
		// The same params object is checked, since setBannerPosition changes it in place.
		assertEquals(Gravity.TOP, params.gravity);
		game.call("hideBanner", FREObject.newObject(false));
		assertEquals(View.GONE, banner.getVisibility());
		game.call("hideBanner", FREObject.newObject(true));
		assertEquals(View.VISIBLE, banner.getVisibility());
		game.call("removeAds");
		// removeAds also takes the banner off the screen.
		assertNull(banner.getParent());
	}
}
