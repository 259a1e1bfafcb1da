// Stand-in for InMobi's ad request status (an ad service, not rebuilt here): why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	public enum StatusCode { SDK_NOT_INITIALIZED }

	private final StatusCode statusCode;

	InMobiAdRequestStatus(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return "InMobiSdk.init was not called before the ad was loaded";
	}

	@Override
	public String toString() {
		return "InMobiAdRequestStatus " + statusCode + ": " + getMessage();
	}
}
