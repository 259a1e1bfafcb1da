/*
 * Tests the plugin.inmobi Lua library by running Lua chunks with lua(...) in a game that
 * CoronaSimulator starts before each test and exits after it. Each test then checks the views
 * placed in the activity's overlay FrameLayout, the event tables a Lua listener collected, or the
 * intents started. Globals that one lua call sets, such as inmobi and events, are still there in
 * the next call of the same test, so chunks such as SHOW only work after BANNER or NATIVE_AD has
 * run. Ad loads answer on the main looper, so a load started in one lua call shows its result in
 * the next one.
 */
package plugin.inmobi;

import static com.ansca.corona.CoronaSimulator.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaSimulator;
import com.inmobi.ads.InMobiBanner;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;

// Each test runs Lua in a game started by the Corona host stand-in, on Robolectric's default
// 320 x 470 px screen.
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * Sets up a banner for placement 123 at 320 x 50 with no listener.
	 */
	private static final String BANNER = "inmobi = require 'plugin.inmobi'\n"
			+ "inmobi.initBanner(nil, {placementId = '123', width = 320, height = 50})\n";
	/**
	 * The listener appends every event it gets to the global events, so later lua calls can read
	 * them back; init runs before initNativeAd here.
	 */
	private static final String NATIVE_AD = "inmobi = require 'plugin.inmobi'\n"
			+ "events = {}\n"
			+ "inmobi.init('account')\n"
			+ "inmobi.initNativeAd(function(event) events[#events + 1] = event end, {placementId = '456'})\n";
	/**
	 * The position and width are logical units that the plug-in scales to pixels, as the
	 * assertions on the layout params show.
	 */
	private static final String SHOW = "inmobi.showNativeAd({placementId = '456', left = 320, top = 568, width = 320})\n";

	private ActivityController<CoronaActivity> game;

	@Before
	public void start() {
		game = CoronaSimulator.start(null);
	}

	@After
	public void exit() {
		CoronaSimulator.exit(game);
	}

	private FrameLayout overlay() {
		return game.get().getOverlayView();
	}

	@Test
	public void requireGivesTheLibrary() {
		// The expected names are sorted, like the output of table.sort, so the order in which
		// pairs walks the table does not matter.
		assertEquals("hideBanner hideNativeAd init initBanner initNativeAd isBannerLoaded isNativeAdLoaded showBanner showNativeAd",
				lua("local names = {}\n"
						+ "for name in pairs(require 'plugin.inmobi') do names[#names + 1] = name end\n"
						+ "table.sort(names)\n"
						+ "return table.concat(names, ' ')"));
	}

	@Test
	public void initSetsTheSdkUpAndTheLogicalSize() {
		// Before init the banner's load fails, and each isBannerLoaded loads it again.
		assertEquals("false", lua(BANNER + "inmobi.showBanner() return tostring(inmobi.isBannerLoaded())"));
		// init does not load the banner within the same call; the reload that this isBannerLoaded
		// starts finishes on the looper before the next lua call, which is why the next line sees
		// true.
		assertEquals("false", lua("inmobi.init('account') return tostring(inmobi.isBannerLoaded())"));
		assertEquals("true", lua("return tostring(inmobi.isBannerLoaded())"));

		// A logical size of 320 x 470 is the screen's own; showNativeAd's test has the default.
		lua(NATIVE_AD + "inmobi.init('account', 320, 470)");
		lua(SHOW);
		// Child 0 is the banner shown earlier, so the native ad's view is child 1; at a scale of 1
		// its margins equal the logical left 320 and top 568.
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay().getChildAt(1).getLayoutParams();
		assertEquals(568, params.topMargin);
		assertEquals(320, params.leftMargin);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void initBannerSizesTheBannerInDpAtTheBottomCentre() {
		// At xhdpi the density is 2, so 320 x 50 dp becomes 640 x 100 px; showBanner puts the view
		// up even though init was never called.
		lua(BANNER + "inmobi.showBanner()");
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay().getChildAt(0).getLayoutParams();
		assertEquals(640, params.width);
		assertEquals(100, params.height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
	}

	@Test
	public void badOptionsRaiseLuaErrors() {
		// A non-numeric placementId, a missing height, an empty showNativeAd table and init with
		// no account each raise an error, so each pcall returns false.
		assertEquals("false", lua("inmobi = require 'plugin.inmobi'\n"
				+ "return tostring(pcall(inmobi.initBanner, nil, {placementId = 'abc', width = 320, height = 50}))"));
		assertEquals("false", lua("return tostring(pcall(inmobi.initBanner, nil, {placementId = '123', width = 320}))"));
		assertEquals("false", lua("return tostring(pcall(inmobi.showNativeAd, {}))"));
		assertEquals("false", lua("return tostring(pcall(inmobi.init))"));
		// None of the failed calls left a view behind.
		assertEquals(0, overlay().getChildCount());
	}

	@Test
	public void showBannerShowsItOnceAndHideBannerMakesAFreshOne() {
		// Hiding before any show, then showing twice, still leaves exactly one banner on the
		// overlay.
		lua(BANNER + "inmobi.init('account') inmobi.hideBanner() inmobi.showBanner() inmobi.showBanner()");
		assertEquals(1, overlay().getChildCount());
		final View shown = overlay().getChildAt(0);
		assertTrue(shown instanceof InMobiBanner);

		// Hiding takes the view off and leaves a banner that is not loaded yet.
		assertEquals("false", lua("inmobi.hideBanner() return tostring(inmobi.isBannerLoaded())"));
		assertEquals(0, overlay().getChildCount());
		// A second hideBanner while nothing is shown does no harm; the view that the next
		// showBanner puts up is a new object.
		lua("inmobi.hideBanner() inmobi.showBanner()");
		assertEquals(1, overlay().getChildCount());
		assertNotSame(shown, overlay().getChildAt(0));
	}

	@Test
	public void initNativeAdLoadsTheAdOfThePlacement() {
		// Right after NATIVE_AD nothing is loaded; by the next call the load for 456 has finished,
		// while 789 was never set up and stays false.
		assertEquals("false false", lua(NATIVE_AD + "return tostring(inmobi.isNativeAdLoaded('456')) .. ' ' .. tostring(inmobi.isNativeAdLoaded('789'))"));
		assertEquals("true false", lua("return tostring(inmobi.isNativeAdLoaded('456')) .. ' ' .. tostring(inmobi.isNativeAdLoaded('789'))"));
	}

	@Test
	public void showNativeAdShowsALoadedAdOnceAndSendsItsFields() {
		// Not yet loaded, then an unknown placement: nothing happens.
		lua(NATIVE_AD + SHOW);
		lua("inmobi.showNativeAd({placementId = '789', left = 0, top = 0, width = 320})");
		assertEquals("0", lua("return tostring(#events)"));

		// The second SHOW finds the ad already shown and adds neither a view nor an event.
		lua(SHOW + SHOW);
		assertEquals(1, overlay().getChildCount());
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay().getChildAt(0).getLayoutParams();
		// Here x is halved and y is scaled by 235/568, which equals 470/1136, so width 320 gives
		// 160, left 320 gives 160 and top 568 gives 235.
		assertEquals(160, params.width);
		assertEquals(160, params.leftMargin);
		assertEquals(235, params.topMargin);
		// Every field comes from the test ad of placement 456; customJson is the ad's custom
		// content as a JSON string, and click is a function.
		assertEquals("1 plugin.inmobi native_ad_shown 456 Test ad 456 The test ad of placement 456 "
				+ "https://example.com/ads/456/icon.png Open 4.5 https://example.com/ads/456 {\"placementId\":456} function",
				lua("local e = events[1]\n"
						+ "return table.concat({#events, e.name, e.phase, e.placementId, e.title, e.description, e.iconUrl,"
						+ " e.ctaText, e.rating, e.landingPageUrl, e.customJson, type(e.click)}, ' ')"));
	}

	@Test
	public void clickOpensTheLandingPage() {
		lua(NATIVE_AD);
		lua(SHOW);
		// The event's click function opens the ad's landing page through an ACTION_VIEW intent,
		// which is read back from the Robolectric shadow of the activity.
		lua("events[1].click()");
		final Intent intent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/ads/456", intent.getDataString());
	}

	@Test
	public void hideNativeAdTakesItOffAndLoadsAFreshOne() {
		lua(NATIVE_AD);
		// Not shown: it only loads a fresh one.
		assertEquals("false", lua("inmobi.hideNativeAd('456') return tostring(inmobi.isNativeAdLoaded('456'))"));
		// By now the fresh ad that the hide above started loading is ready, so SHOW puts it up.
		lua(SHOW);
		// Hiding a shown ad removes its view, sends native_ad_hidden and starts another load,
		// which has finished by the next call.
		assertEquals("false", lua("inmobi.hideNativeAd('456') return tostring(inmobi.isNativeAdLoaded('456'))"));
		assertEquals(0, overlay().getChildCount());
		assertEquals("2 native_ad_hidden 456 true", lua("return table.concat({#events, events[2].phase, events[2].placementId,"
				+ " tostring(inmobi.isNativeAdLoaded('456'))}, ' ')"));
	}

	@Test
	public void startClearsTheStateThatMainLuaMade() throws Exception {
		// The game from start() is exited first, so only the game launched with main.lua runs;
		// exit() in @After ends that one.
		CoronaSimulator.exit(game);
		final Path main = Files.createTempFile("main", ".lua");
		Files.writeString(main, NATIVE_AD);
		game = CoronaSimulator.start(main.toString());
		// Straight after this start, placement 456, which main.lua set up, reads as not loaded.
		assertEquals("false", lua("return tostring(inmobi.isNativeAdLoaded('456'))"));
	}

	@Test
	public void exitReleasesTheListeners() {
		final LuaState L = CoronaSimulator.luaState();
		// The native-ad listener and the banner listener each hold a registry reference; starting
		// from an empty registry, they take keys 1 and 2.
		lua(NATIVE_AD + "inmobi.initBanner(function() end, {placementId = '123', width = 320, height = 50})");
		assertTrue(CoronaSimulator.referenced(L, 1) && CoronaSimulator.referenced(L, 2));
		CoronaSimulator.exit(game);
		assertFalse(CoronaSimulator.referenced(L, 1) || CoronaSimulator.referenced(L, 2));
	}
}
