// Stand-in for InMobi's native ad (an ad service, not rebuilt here): one plain test ad per
// placement, its fields made from the placement id, whose load answers later on the main looper
// with no network.
package com.inmobi.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.sdk.InMobiSdk;

import org.json.JSONObject;

import java.util.Collections;

public class InMobiNative {
	public interface NativeAdListener {
		void onAdLoadSucceeded(InMobiNative ad);

		void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

		void onAdFullScreenDismissed(InMobiNative ad);

		void onAdFullScreenWillDisplay(InMobiNative ad);

		void onAdFullScreenDisplayed(InMobiNative ad);

		void onUserWillLeaveApplication(InMobiNative ad);

		void onAdImpressed(InMobiNative ad);

		void onAdClicked(InMobiNative ad);

		void onMediaPlaybackComplete(InMobiNative ad);

		void onAdStatusChanged(InMobiNative ad);
	}

	private final Context context;
	private final long placementId;
	private final NativeAdListener listener;
	private boolean ready = false;

	public InMobiNative(Context context, long placementId, NativeAdListener listener) {
		this.context = context;
		this.placementId = placementId;
		this.listener = listener;
	}

	public void setDownloaderEnabled(boolean enabled) {
	}

	/**
	 * In this stub the load only checks whether the SDK was set up for this app and makes no
	 * request, whereas the SDK's load fetches an ad over the network.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = InMobiSdk.isSDKInitialized(context);
			if (ready) {
				listener.onAdLoadSucceeded(this);
			} else {
				listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.SDK_NOT_INITIALIZED));
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * In this stub destroy only marks the ad as not ready.
	 */
	public void destroy() {
		ready = false;
	}

	/** A new plain view of the given width that stands for the ad's creative. */
	public View getPrimaryViewOfWidth(View convertView, ViewGroup parent, int width) {
		final View view = new View(context);
		view.setBackgroundColor(Color.rgb(33, 150, 243));
		view.setLayoutParams(new ViewGroup.LayoutParams(width, width / 2));
		return view;
	}

	public String getAdTitle() {
		return "Test ad " + placementId;
	}

	public String getAdDescription() {
		return "The test ad of placement " + placementId;
	}

	public String getAdIconUrl() {
		return "https://example.com/ads/" + placementId + "/icon.png";
	}

	public String getAdCtaText() {
		return "Open";
	}

	/**
	 * A fixed rating in this stub; the SDK gives the rating of the ad it served.
	 */
	public float getAdRating() {
		return 4.5f;
	}

	public String getAdLandingPageUrl() {
		return "https://example.com/ads/" + placementId;
	}

	public JSONObject getCustomAdContent() {
		return new JSONObject(Collections.singletonMap("placementId", placementId));
	}

	public void reportAdClickAndOpenLandingPage() {
		listener.onAdClicked(this);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAdLandingPageUrl())));
	}
}
