package com.valbevan.okamigame.tc;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int _corona_splash_screen=0x7f070000;
		public static int corona_statusbar_icon_default=0x7f070018;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher=0x7f0b0000;
	}
	public static final class string {
		private string() {}
		public static int admob_app_id=0x7f0d0000;
		public static int app_name=0x7f0d0002;
		public static int applovin_sdk_key=0x7f0d0003;
		public static int default_web_client_id=0x7f0d0017;
		public static int firebase_database_url=0x7f0d001c;
		public static int gcm_defaultSenderId=0x7f0d001d;
		public static int google_api_key=0x7f0d001e;
		public static int google_app_id=0x7f0d001f;
		public static int google_crash_reporting_api_key=0x7f0d0020;
		public static int google_storage_bucket=0x7f0d0021;
		public static int project_id=0x7f0d0030;
	}
	public static final class xml {
		private xml() {}
		public static int network_security_config=0x7f100003;
	}
}
