// Stand-in for InMobi's banner (an ad service, not rebuilt here): a plain coloured view whose load
// answers later on the main looper, with no network and no refresh timers.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends FrameLayout {
	public enum AnimationType { ANIMATION_ALPHA }

	public interface BannerAdListener {
		void onAdLoadSucceeded(InMobiBanner banner);

		void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

		void onAdDisplayed(InMobiBanner banner);

		void onAdDismissed(InMobiBanner banner);

		void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

		void onUserLeftApplication(InMobiBanner banner);

		void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
	}

	private BannerAdListener listener;

	public InMobiBanner(Context context, long placementId) {
		super(context);
		setBackgroundColor(Color.rgb(255, 193, 7));
	}

	/**
	 * Empty in this stub; in the InMobi SDK this switches the banner's automatic refresh on or
	 * off.
	 */
	public void setEnableAutoRefresh(boolean enabled) {
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setAnimationType(AnimationType animationType) {
	}

	public void setListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * In this stub the load only checks whether InMobiSdk.init was given this app, whereas the SDK
	 * requests an ad over the network.
	 */
	public void load(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (InMobiSdk.isSDKInitialized(context)) {
				listener.onAdLoadSucceeded(this);
			} else {
				listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.SDK_NOT_INITIALIZED));
			}
		});
	}
}
