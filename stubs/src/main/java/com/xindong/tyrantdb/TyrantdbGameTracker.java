// Working replacement for the TapDB tracker (an analytics server that can't be had here): it keeps
// the tracking state and reports each tracked event as one android.util.Log line under TAG.
package com.xindong.tyrantdb;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TyrantdbGameTracker {
    public static final String TAG = "TyrantdbGameTracker";
    public static final int PERMISSION_REQUEST_CODE = 7301;

    public enum TGTUserType { TGTTypeAnonymous }

    public enum TGTUserSex { TGTSexUnknown }

    private static String app;
    private static String userId;
    /** The details of each order requested and not yet paid or failed, by order id. */
    private static final Map<String, String> pendingOrders = new HashMap<>();

    private TyrantdbGameTracker() {}

    private static void report(String event) {
        // Nothing is tracked before init.
        if (app != null) {
            Log.i(TAG, event + " (" + app + ", user " + userId + ")");
        }
    }

    private static String charge(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        return "order " + orderId + ": " + product + " for " + amount + " " + currencyType + ", "
                + virtualCurrencyAmount + " virtual currency, paid by " + payment;
    }

    /** Takes the order out of the pending ones and describes it, or says that it is unknown. */
    private static String settle(String orderId) {
        final String order = pendingOrders.remove(orderId);
        return order != null ? order : "unknown order " + orderId;
    }

    public static void init(Activity activity, String appId, String channel, String gameVersion, boolean requestPermission) {
        // Tracking starts anew: no user and no pending order yet.
        app = "app " + appId + ", channel " + channel + ", version " + gameVersion;
        userId = null;
        pendingOrders.clear();
        report("init");
        if (requestPermission) {
            activity.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final List<String> granted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        report("permissions granted: " + granted);
    }

    public static void setUser(String userId, TGTUserType userType, TGTUserSex userSex, int age, String name) {
        TyrantdbGameTracker.userId = userId;
        report("user " + userType + ", " + userSex + ", age " + age + ", name " + name);
    }

    public static void onChargeRequest(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        final String order = charge(orderId, product, amount, currencyType, virtualCurrencyAmount, payment);
        if (app != null) {
            pendingOrders.put(orderId, order);
        }
        report("charge request, " + order);
    }

    public static void onChargeSuccess(String orderId) {
        report("charge success, " + settle(orderId));
    }

    public static void onChargeFail(String orderId, String reason) {
        report("charge fail, " + settle(orderId) + ", reason " + reason);
    }

    public static void onChargeOnlySuccess(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
        report("charge only success, " + charge(orderId, product, amount, currencyType, virtualCurrencyAmount, payment));
    }

    public static void onResume(Activity activity) {
        report("session resumed");
    }

    public static void onStop(Activity activity) {
        report("session stopped");
    }
}
