/*
 * Exposes InMobi banner and native ads to Lua as a Corona plugin library. Each Lua function reads
 * and checks its arguments on the Lua thread, updates flags there, and posts view and SDK work to
 * the UI thread with runOnUiThread. One banner lives in bannerAd with loaded and shown flags,
 * while native ads are kept per placement id in nativeAds, each placement loading, showing, hiding
 * and reloading its own ad. Native ad results go back to Lua through dispatchEvent, which queues a
 * runtime task that builds an event table and calls a stored listener reference. Runtime start and
 * exit callbacks reset the flags and the map, and exit also releases listener references.
 */
package plugin.inmobi;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.inmobi.sdk.InMobiSdk;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.inmobi"
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Used as the event name for CoronaLua.newEvent and isListener checks, and as the log tag for
	 * every message here.
	 */
	private static final String EVENT_NAME = "plugin.inmobi";
	/**
	 * Set by init, with 640 and 1136 when those arguments are nil; NativeAdPlacement.show divides
	 * by both, so init has to run before showNativeAd.
	 */
	private int logicalDisplayWidth ;
	private int logicalDisplayHeight;
	/**
	 * バナー広告
	 */
	private InMobiBanner bannerAd;
	/**
	 * Written by BannerListener callbacks and reset to false whenever initBanner builds a new
	 * banner.
	 */
	private boolean isBannerLoaded = false;
	/**
	 * Follows showBanner and hideBanner calls on the Lua thread and is changed before the UI task
	 * runs, so it can be true while the view is not yet attached.
	 */
	private boolean isBannerShown  = false;
	/**
	 * Banner size in dp, replaced by the width and height options of initBanner and turned into
	 * pixels by initBanner.
	 */
	private int bannerWidth        = 320;
	private int bannerHeight       = 50;
    /**
     * Parsed from the placementId option string by initBanner; a non-numeric string throws
     * NumberFormatException.
     */
    private long bannerPlacementId;

	// Written on the UI thread and read on the Lua thread, so it is a concurrent map.
	private Map<String, NativeAdPlacement> nativeAds = new ConcurrentHashMap<>();
	/**
	 * Lua registry reference for the banner listener, where -1 means none is held; replaced by
	 * initBanner and released in onExiting.
	 */
	private int bannerListener = -1;

	/**
	 * Lua インターフェースと Corona Runtime イベントのフックを行う
	 */
	public LuaLoader() {
		// Registering here lets onStarted and onExiting reset this instance's state for each
		// runtime.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(final LuaState state) {

		// Each function is registered under its getName() value, so Init becomes the Lua field
		// "init" of the library table.
		final NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				// 初期化
				new Init(),

				// バナー広告
				new IsBannerLoaded(),
				new InitBannerWrapper(),
				new ShowBannerWrapper(),
				new HideBannerWrapper(),

				// ネイティブ広告
				new InitNativeAd(),
				new ShowNativeAd(),
				new IsNativeAdLoaded(),
				new HideNativeAd(),
		};

		// Slot 1 holds the module name given to require; register fills a table under that name
		// and leaves it on the stack, which is the one value returned.
		final String libName = state.toString(1);
		state.register(libName, luaFunctions);

		// プラグインライブラリをパッケージングしたものを返す
		return 1;
	}

	@Override
	public void onLoaded(final CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onStarted(final CoronaRuntime coronaRuntime) {
		// The bannerAd object itself is kept; only the flags and the placement map start fresh.
		isBannerShown = false;
		isBannerLoaded = false;
		nativeAds.clear();
	}

	@Override
	public void onResumed(final CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onSuspended(final CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onExiting(final CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), bannerListener);

		// Each placement owns its own listener reference, so each one is released along with the
		// banner listener.
		for(Map.Entry<String, NativeAdPlacement> ad: nativeAds.entrySet()) {
			CoronaLua.deleteRef(runtime.getLuaState(), ad.getValue().getListener());
		}

		// Reset to -1 so that a later initBanner does not delete a reference that was already
		// freed.
		bannerListener = -1;
		isBannerShown = false;
		isBannerLoaded = false;
		nativeAds.clear();
	}

	public void dispatchEvent(final Map<String, Object> event, final int listener) {
		// Callers may run on the UI thread; send queues the work so the Lua state is only touched
		// by the runtime task.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();

				// Event Name
				CoronaLua.newEvent(L, EVENT_NAME);

				// Properties
				for (Map.Entry<String, Object> entry : event.entrySet()) {
					// Only String and JavaFunction values are copied; nulls and any other type are
					// skipped, which is why show converts the rating to a String.
					if (entry.getValue() instanceof String) {
						L.pushString((String) entry.getValue());
						L.setField(-2, entry.getKey());
					} else if (entry.getValue() instanceof JavaFunction) {
						L.pushJavaFunction((JavaFunction) entry.getValue());
						L.setField(-2, entry.getKey());
					}
				}

				try {
					// Calls the listener with the event table; an exception from the Lua handler
					// is logged and kept inside this task.
					CoronaLua.dispatchEvent(L, listener, 0);
				} catch (Exception ex) {
					Log.d(EVENT_NAME, "Event dispatcher error");
					ex.printStackTrace();
				}
			}

		});
	}

	/**
	 * Replaces bannerAd with a fresh banner but does not detach the old one from the overlay, so
	 * callers remove it first; it is run from UI-thread tasks.
	 */
	private void initBanner(final Activity activity) {
		Log.d(EVENT_NAME, "Init banner");

		isBannerLoaded = false;
        bannerAd = new InMobiBanner(activity, bannerPlacementId);
        bannerAd.setEnableAutoRefresh(true);
        bannerAd.setRefreshInterval(10);

        bannerAd.setListener(new BannerListener());

		// アニメーションの設定
        bannerAd.setAnimationType(InMobiBanner.AnimationType.ANIMATION_ALPHA);

		// LayoutParams
		final float density = activity.getResources().getDisplayMetrics().density;
		// For example, 320 by 50 dp at density 1.5 gives 480 by 75 pixels, and at density 2.0
		// gives 640 by 100.
		final int width = Math.round(bannerWidth * density);
		final int height = Math.round(bannerHeight * density);
		// Pins the banner to the bottom centre of the overlay FrameLayout it is added to.
		final FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        bannerAd.setLayoutParams(bannerParams);

        // The load completes asynchronously, and its outcome reaches BannerListener, which sets
        // isBannerLoaded.
        bannerAd.load(activity);
	}


	/**
	 * Being an inner class, its callbacks write the outer instance's isBannerLoaded; the other
	 * callbacks only log.
	 */
	class BannerListener implements InMobiBanner.BannerAdListener {
        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            isBannerLoaded = true;
            Log.d(EVENT_NAME, "Banner ad is loaded");
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            isBannerLoaded = false;
			Log.d(EVENT_NAME, inMobiAdRequestStatus.toString());
			Log.d(EVENT_NAME, inMobiAdRequestStatus.getStatusCode().toString());
			Log.d(EVENT_NAME, inMobiAdRequestStatus.getMessage());
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            Log.d(EVENT_NAME, "Banner ad is displayed");
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            Log.d(EVENT_NAME, "Banner ad is dismissed");
        }

        @Override
        public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            Log.d(EVENT_NAME, "Banner ad is interacted");
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            Log.d(EVENT_NAME, "onUserLeftAppliaction");
        }

		@Override
		public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
			Log.d(EVENT_NAME, "onUserLeftAppliaction");
		}
    }

	// ==============================================
	//   Lua Interface
	// ==============================================

	// [Lua] inmobi.init(accountId, logicalDisplayWidth, logicalDisplayHeight)
	private class Init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(final LuaState L) {
			// Arguments are read here on the Lua thread, while the SDK setup happens later in the
			// UI-thread task.
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			if (coronaActivity == null) {
				return 0;
			}
			final String accountId = L.checkString(1);
			// Arguments 2 and 3 may be omitted or nil; any other non-integer value raises a Lua
			// error in checkInteger.
			logicalDisplayWidth = L.isNoneOrNil(2) ? 640 : L.checkInteger(2);
			logicalDisplayHeight = L.isNoneOrNil(3) ? 1136 : L.checkInteger(3);

			coronaActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}
					Log.d(EVENT_NAME, "initialize InMobi SDK");
					// Tasks posted with runOnUiThread from the Lua thread run in order, so an
					// initBanner or initNativeAd called after init has its UI work run after this
					// setup.
					InMobiSdk.init(activity, accountId);
					InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
				}
			});

			return 0;
		}
	}

	// ---------------------
	// バナー
	// --------------------

	// [Lua] inmobi.isBannerLoaded()
	private class IsBannerLoaded implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isBannerLoaded";
		}

		@Override
		public int invoke(final LuaState L) {
			// Without an activity the answer is false rather than nothing.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				L.pushBoolean(false);
				return 1;
			}

			// While no load has succeeded, every poll starts another load; the value pushed is the
			// flag before that load ends, so a false may turn true on a later poll.
			if (!isBannerLoaded && bannerAd != null) {
				bannerAd.load(activity);
			}

			L.pushBoolean(isBannerLoaded);
			return 1;
		}
	}

	// [Lua] inmobi.initBanner(listener, options)
	private class InitBannerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "initBanner";
		}

		@Override
		public int invoke(LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// The listener argument is optional; if slot 1 is not a listener, the reference
			// already held stays in place.
			if (CoronaLua.isListener( L, 1, EVENT_NAME ) ) {
				// The listener of an earlier initBanner is released before it is replaced.
				CoronaLua.deleteRef( L, bannerListener );
				bannerListener = CoronaLua.newRef( L, 1 );
			}

			// options
			L.getField(2, "placementId");
			final String placementId = L.checkString(-1);
			L.pop(1);

			L.getField(2, "width");
			bannerWidth = L.checkInteger(-1);
			L.pop(1);

			L.getField(2, "height");
			bannerHeight = L.checkInteger(-1);
			L.pop(1);

            // Parsed only after width and height are stored, so a bad placement id throws after
            // the size fields have already changed.
            bannerPlacementId = Long.parseLong(placementId);

            activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}
					// A banner that is shown is taken out of the overlay, and the new one takes its
					// place.
					final boolean shown = bannerAd != null && bannerAd.getParent() != null;
					activity.getOverlayView().removeView(bannerAd);
					// initBanner replaces bannerAd, so the addView below attaches the new banner,
					// not the one just removed.
					initBanner(activity);
					if (shown) {
						activity.getOverlayView().addView(bannerAd);
					}
				}
			});
			return 0;
		}
	}

	// [Lua] inmobi.showBanner()
	private class ShowBannerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showBanner";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// Because the flag is set before the UI task is queued, a repeated call in the same
			// frame stops here instead of adding the same view twice.
			if (isBannerShown) {
				Log.d(EVENT_NAME, "Banner is already shown");
				return 0;
			}

			isBannerShown = true;
			Log.d(EVENT_NAME, "Banner will show up");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}
					// Relies on initBanner having created bannerAd; showBanner before initBanner
					// has no banner to attach.
					activity.getOverlayView().addView(bannerAd);
				}
			});

			return 0;
		}
	}

	// [Lua] inmobi.hideBanner()
	private class HideBannerWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "hideBanner";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			if (!isBannerShown) {
				Log.d(EVENT_NAME, "Banner is already hidden");
				return 0;
			}
			// Cleared before the removal runs, so a showBanner issued next is accepted and its add
			// is queued after this removal.
			isBannerShown = false;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}
					// After removal a new banner starts loading, so isBannerLoaded reads false
					// until its load callback fires.
					activity.getOverlayView().removeView(bannerAd);

					// Recreate the banner for the next show
					initBanner(activity);
				}
			});

			return 0;
		}
	}

	// ---------------------
	// ネイティブ広告
	// --------------------

	private class NativeAdPlacement {
		/**
		 * Set by ShowNativeAd on the Lua thread and again by show on the UI thread; only reload
		 * clears it.
		 */
		private boolean isShown   = false;
		private long placementId;
		private InMobiNative nativeAd;
		/**
		 * Kept so that reload can build a new InMobiNative with the same context.
		 */
		private Activity activity;
		/**
		 * Registry reference passed from initNativeAd, or -1 when no listener was given.
		 */
		private int listener;
		/**
		 * Created anew by each show and set to null by hide.
		 */
		private FrameLayout nativeAdContainer;

		/**
		 * The placement id string is parsed here, so a non-numeric id throws before any ad exists;
		 * loading starts at once.
		 */
		public NativeAdPlacement(final String placementId, final Activity activity, final int listener) {
			this.placementId = Long.parseLong(placementId);
			this.activity = activity;
			this.listener = listener;

			Log.d(EVENT_NAME, "Init Native Ad");
			nativeAd = new InMobiNative(activity, this.placementId, new NativeAdListener());
			nativeAd.setDownloaderEnabled(true);
			nativeAd.load();
		}

		/**
		 * Nativeを表示する
		 */
		public void show(final CoronaActivity activity, final int left, final int top, final int width) {
			// 画面サイズを取得
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			// The real screen size in pixels, used to scale the logical Lua coordinates.
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			final int widthPixels = displayMetrics.widthPixels;
			final int heightPixels = displayMetrics.heightPixels;

			// LayoutParams
			final int marginTop  = top * heightPixels / logicalDisplayHeight;
			final int marginLeft = left * widthPixels / logicalDisplayWidth;
			final int w          = width * widthPixels / logicalDisplayWidth;
			nativeAdContainer    = new FrameLayout(activity);
			// Height is WRAP_CONTENT, so the ad's primary view decides how tall the container
			// becomes.
			final FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
			adLayoutParams.topMargin = marginTop;
			adLayoutParams.leftMargin = marginLeft;

			isShown = true;

			final FrameLayout overlayView = activity.getOverlayView();

			nativeAdContainer.setLayoutParams(adLayoutParams);

			// The SDK builds the ad view for width w with the container as its parent; it goes
			// into the container, which then goes into the overlay.
			View primaryView = nativeAd.getPrimaryViewOfWidth(nativeAdContainer, overlayView, w);
			nativeAdContainer.addView(primaryView);
			overlayView.addView(nativeAdContainer);

			final String title       = nativeAd.getAdTitle();
			final String description = nativeAd.getAdDescription();
			final String iconUrl     = nativeAd.getAdIconUrl();
			final String ctaText     = nativeAd.getAdCtaText();
			// Converted to a String because dispatchEvent drops values of any other type.
			final String rating      = String.valueOf(nativeAd.getAdRating());
			final String landingPage = nativeAd.getAdLandingPageUrl();
			final String customJson  = nativeAd.getCustomAdContent().toString();

			Log.d(EVENT_NAME, "native ad is shown");
			final Map<String, Object> event = new HashMap<>();
			event.put("phase", "native_ad_shown");
			event.put("placementId", String.valueOf(placementId));
			event.put("title", title);
			event.put("description", description);
			event.put("iconUrl", iconUrl);
			event.put("ctaText", ctaText);
			event.put("rating", rating);
			event.put("landingPageUrl", landingPage);
			event.put("customJson", customJson);
			// Exposed to Lua as event.click; it reads the nativeAd field when called, so after a
			// reload it acts on the replacement ad.
			event.put("click", new JavaFunction() {
				@Override
				public int invoke(LuaState luaState) {
					nativeAd.reportAdClickAndOpenLandingPage();
					return 0;
				}
			});
			LuaLoader.this.dispatchEvent(event, listener);
		}

		/**
		 * Nativeを閉じたときに実行される
		 */
		public void hide(final CoronaActivity activity) {
			// Hides by detaching the container, then reloads, then sends a hidden event that
			// carries only the phase and placement id.
			final FrameLayout overlayView = activity.getOverlayView();
			overlayView.removeView(nativeAdContainer);
			nativeAdContainer = null;

			// 再読み込み
			reload();

			final Map<String, Object> event = new HashMap<>();
			event.put("phase", "native_ad_hidden");
			event.put("placementId", String.valueOf(placementId));
			LuaLoader.this.dispatchEvent(event, listener);
		};

		/**
		 * Destroys the current ad and starts a new load for the same placement and activity;
		 * clearing isShown lets showNativeAd accept this placement again once the new ad is ready.
		 */
		public void reload() {
			isShown = false;
			nativeAd.destroy();
			nativeAd = new InMobiNative(activity, placementId, new NativeAdListener());
			nativeAd.load();
		}

		public boolean isShown() {
			return isShown;
		}

		public boolean isLoaded() {
			// Reflects the current ad instance, which reload replaces.
			return nativeAd.isReady();
		}

		public int getListener() {
			return listener;
		}
	}

	/**
	 * Every callback only logs; readiness is polled through isReady instead of being tracked here.
	 */
	private class NativeAdListener implements InMobiNative.NativeAdListener {
		@Override
		public void onAdLoadSucceeded(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "Native ad is loaded");
		}

		@Override
		public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
			Log.d(EVENT_NAME, inMobiAdRequestStatus.getMessage());
		}

		@Override
		public void onAdFullScreenDismissed(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdFullScreenDismissed");
		}

		@Override
		public void onAdFullScreenWillDisplay(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdFullScreenWillDisplay");
		}

		@Override
		public void onAdFullScreenDisplayed(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdFullScreenDisplayed");
		}

		@Override
		public void onUserWillLeaveApplication(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onUserWillLeaveApplication");
		}

		@Override
		public void onAdImpressed(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdImpressed");
		}

		@Override
		public void onAdClicked(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdClicked");
		}

		@Override
		public void onMediaPlaybackComplete(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onMediaPlaybackComplete");
		}

		@Override
		public void onAdStatusChanged(InMobiNative inMobiNative) {
			Log.d(EVENT_NAME, "onAdStatusChanged");
		}
	}

	//[Lua] inmobi.initNativeAd(listener, options)
	private class InitNativeAd implements NamedJavaFunction {
		@Override
		public String getName() {
			return "initNativeAd";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// Options are the table at slot 2, and placementId is required; a listener reference
			// is made fresh on every call.
			L.getField(2, "placementId");
			final String placementId = L.checkString(-1);
			L.pop(1);

			int listener = -1;
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				Log.d(EVENT_NAME, "Native Ad listener is set");
				listener = CoronaLua.newRef(L, 1);
			}

            // Copied into a final local so the UI-thread task can capture it.
            final int nativeListener = listener;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}

					NativeAdPlacement nativeAd = new NativeAdPlacement(placementId, activity, nativeListener);
					// Keyed by the id string exactly as given; a second initNativeAd with the same
					// string replaces the map entry.
					nativeAds.put(placementId, nativeAd);
				}
			});

			return 0;
		}
	}

	//[Lua] inmobi.showNativeAd
	private class ShowNativeAd implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showNativeAd";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// Takes one table at slot 1 holding placementId, width, top and left, all required.
			L.getField(1, "placementId");
			final String placementId = L.checkString(-1);
			L.pop(1);

			// The lookup uses the raw string, so "123" and "0123" are different keys even though
			// both parse to 123.
			final NativeAdPlacement ad = nativeAds.get(placementId);
			if (ad == null) {
				Log.d(EVENT_NAME, String.format("placementId: %s が存在しません", placementId));
				return 0;
			}

			if (ad.isShown()) {
				Log.d(EVENT_NAME, "Native Ad が表示済みです");
				return 0;
			}

			// Returns without marking the placement shown, so a later call can try again once the
			// ad is ready.
			if (!ad.isLoaded()) {
				Log.d(EVENT_NAME, "Native Ad がロードできていません");
				return 0;
			}

			L.getField(1, "width");
			final int logicalW = L.checkInteger(-1);
			L.pop(1);

			L.getField(1, "top");
			final int logicalTop = L.checkInteger(-1);
			L.pop(1);

			L.getField(1, "left");
			final int logicalLeft = L.checkInteger(-1);
			L.pop(1);

			// As in showBanner, the placement is marked shown before the UI-thread task is queued,
			// so a second call made before the ad is attached is rejected.
			ad.isShown = true;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}

					ad.show(activity, logicalLeft, logicalTop, logicalW);
				}
			});

			return 0;
		}
	}

	//[Lua] inmobi.isNativeAdLoaded()
	private class IsNativeAdLoaded implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isNativeAdLoaded";
		}
		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// Unlike showNativeAd, this takes a plain placement id string, not a table.
			final String placementId = L.checkString(1);

			final NativeAdPlacement ad = nativeAds.get(placementId);
			if (ad == null) {
				Log.d(EVENT_NAME, String.format("placementId: %s が存在しません", placementId));
				L.pushBoolean(false);
				return 1;
			}
			L.pushBoolean(ad.isLoaded());
			return 1;
		}
	}

	//[Lua] inmobi.hideNativeAd
	private class HideNativeAd implements NamedJavaFunction {
		@Override
		public String getName() {
			return "hideNativeAd";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			// Takes a plain placement id string, like isNativeAdLoaded.
			final String placementId = L.checkString(1);

			final NativeAdPlacement ad = nativeAds.get(placementId);
			if (ad == null) {
				Log.d(EVENT_NAME, String.format("placementId: %s が存在しません", placementId));
				return 0;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					if (activity == null) {
						return;
					}

					// Checked on the UI thread, after any show task queued earlier has run, so
					// show then hide in one frame still hides; if nothing is shown, the loaded ad
					// is replaced and no event is sent.
					if (!ad.isShown()) {
						Log.d(EVENT_NAME, "Native Ad は表示されていません");
						ad.reload();
						return;
					}

					ad.hide(activity);
				}
			});

			return 0;
		}
	}
}
