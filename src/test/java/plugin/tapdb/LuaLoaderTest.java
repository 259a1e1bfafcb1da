/*
 * Tests the plugin.tapdb Lua library by running Lua chunks in a game that CoronaSimulator starts
 * before each test and exits after it. The tests then read what the tracker logged under
 * TyrantdbGameTracker.TAG through Robolectric's ShadowLog. Each logged line ends with a context in
 * brackets: app, channel, version and user. reports() strips that context so a test can compare a
 * whole run of reports, while lastReport() keeps it so a test can check the context itself. The
 * global events collects the events sent to the init listener.
 */
package plugin.tapdb;

import static com.ansca.corona.CoronaSimulator.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaSimulator;
import com.naef.jnlua.LuaState;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// Each test runs Lua in a game started by the Corona host stand-in and reads what the tracker
// reported.
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * requestPermission = true is what makes init ask for READ_PHONE_STATE; gameVersion fills the
     * context's version.
     */
    private static final String INIT = "tapdb = require 'plugin.tapdb'\n"
            + "events = {}\n"
            + "tapdb.init(function(event) events[#events + 1] = event end, {appId = 'app', channel = 'store', gameVersion = '1.0', requestPermission = true})\n";

    private ActivityController<CoronaActivity> game;

    @Before
    public void start() {
        game = CoronaSimulator.start(null);
    }

    @After
    public void exit() {
        CoronaSimulator.exit(game);
    }

    /** What the tracker reported, each line up to the tracking context that it ends with. */
    private static List<String> reports() {
        final List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TyrantdbGameTracker.TAG)) {
            // The greedy pattern drops everything from " (app " to the final bracket, so "init
            // (app app, channel store, version 1.0, user null)" becomes "init".
            reports.add(item.msg.replaceFirst(" \\(app .*\\)$", ""));
        }
        return reports;
    }

    private static String lastReport() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TyrantdbGameTracker.TAG);
        // Needs at least one report; with none, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void requireGivesTheLibrary() {
        assertEquals("init onChargeFail onChargeOnlySuccess onChargeRequest onChargeSuccess setUser",
                lua("local names = {}\n"
                        + "for name in pairs(require 'plugin.tapdb') do names[#names + 1] = name end\n"
                        + "table.sort(names)\n"
                        + "return table.concat(names, ' ')"));
    }

    @Test
    public void initStartsTrackingAndSendsAnInitEvent() {
        lua(INIT);
        // init sends a single event at once, with name plugin.tapdb and phase init, and the user
        // stays null until setUser is called.
        assertEquals("1 plugin.tapdb init", lua("return #events .. ' ' .. events[1].name .. ' ' .. events[1].phase"));
        assertEquals("init (app app, channel store, version 1.0, user null)", lastReport());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void initChecksItsOptions() {
        // Without appId or channel, or with a requestPermission that is not a boolean, it raises a
        // Lua error and tracks nothing; the rest is optional.
        assertEquals("false false false", lua("tapdb = require 'plugin.tapdb'\n"
                + "return table.concat({tostring(pcall(tapdb.init, nil, {channel = 'store'})),"
                + " tostring(pcall(tapdb.init, nil, {appId = 'app'})),"
                + " tostring(pcall(tapdb.init, nil, {appId = 'app', channel = 'store', requestPermission = 'yes'}))}, ' ')"));
        // The failed inits tracked nothing at all.
        assertEquals("[]", reports().toString());
        lua("tapdb.init(nil, {appId = 'app', channel = 'store'})");
        // With gameVersion left out the version is null, and with requestPermission left out no
        // permission is requested.
        assertEquals("init (app app, channel store, version null, user null)", lastReport());
        assertNull(shadowOf(game.get()).getLastRequestedPermission());
    }

    @Test
    public void permissionResultsReachTheTracker() {
        lua(INIT);
        // Passing the tracker's own request code to the activity reaches the tracker through the
        // permission handlers that the activity holds.
        game.get().onRequestPermissionsResult(TyrantdbGameTracker.PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Report 0 is init; only the granted permission is listed, and the denied CAMERA is left
        // out.
        assertEquals("permissions granted: [android.permission.READ_PHONE_STATE]", reports().get(1));
    }

    @Test
    public void setUserSetsTheUserOfTheNextEvents() {
        lua(INIT + "tapdb.setUser({userId = 42})");
        // A numeric userId is accepted and reported as 42; the account type, sex, age and name
        // keep their defaults.
        assertEquals("user TGTTypeAnonymous, TGTSexUnknown, age 0, name null (app app, channel store, version 1.0, user 42)", lastReport());
        lua("tapdb.setUser({userId = '007'})");
        // A string userId keeps its leading zeros.
        assertEquals("user TGTTypeAnonymous, TGTSexUnknown, age 0, name null (app app, channel store, version 1.0, user 007)", lastReport());
        lua("tapdb.setUser({userId = 'player'}) tapdb.onChargeSuccess({orderId = 'o0'})");
        // The current user goes into the context of later reports, here a success for an order
        // that was never requested.
        assertEquals("charge success, unknown order o0 (app app, channel store, version 1.0, user player)", lastReport());
        // setUser needs a userId.
        assertEquals("false", lua("return tostring(pcall(tapdb.setUser, {}))"));
    }

    @Test
    public void chargesAreTrackedFromRequestToResult() {
        // Order o1 succeeds; order o2 fails and is then reported as a success; the last charge has
        // no order at all.
        lua(INIT
                + "tapdb.onChargeRequest({orderId = 'o1', product = 'coins', amount = 9.99, currencyType = 'JPY', virtualCurrencyAmount = '100', payment = 'card'})\n"
                + "tapdb.onChargeSuccess({orderId = 'o1'})\n"
                + "tapdb.onChargeRequest({orderId = 'o2', amount = 5, virtualCurrencyAmount = 1})\n"
                + "tapdb.onChargeFail({orderId = 'o2', reason = 'cancelled'})\n"
                + "tapdb.onChargeSuccess({orderId = 'o2'})\n"
                + "tapdb.onChargeOnlySuccess({amount = 3, virtualCurrencyAmount = 2})");
        // 9.99 is reported as 9, a whole number. The success and the fail repeat the details of
        // their request, so the plug-in remembers requests by orderId. After the fail, o2 is
        // forgotten, so its success is an unknown order. Fields that were not given appear as
        // null.
        assertEquals("[init,"
                + " charge request, order o1: coins for 9 JPY, 100 virtual currency, paid by card,"
                + " charge success, order o1: coins for 9 JPY, 100 virtual currency, paid by card,"
                + " charge request, order o2: null for 5 null, 1 virtual currency, paid by null,"
                + " charge fail, order o2: null for 5 null, 1 virtual currency, paid by null, reason cancelled,"
                + " charge success, unknown order o2,"
                + " charge only success, order null: null for 3 null, 2 virtual currency, paid by null]", reports().toString());
    }

    @Test
    public void chargesWithoutOrderIdOrAmountRaiseLuaErrors() {
        // orderId is required by request, success and fail; amount is required by request and by
        // only-success.
        assertEquals("false false false false false", lua(INIT + "return table.concat({"
                + "tostring(pcall(tapdb.onChargeRequest, {amount = 1, virtualCurrencyAmount = 1})),"
                + "tostring(pcall(tapdb.onChargeRequest, {orderId = 'o3', virtualCurrencyAmount = 1})),"
                + "tostring(pcall(tapdb.onChargeSuccess, {})),"
                + "tostring(pcall(tapdb.onChargeFail, {reason = 'cancelled'})),"
                + "tostring(pcall(tapdb.onChargeOnlySuccess, {virtualCurrencyAmount = 1}))}, ' ')"));
        // None of the rejected charges was reported.
        assertEquals("[init]", reports().toString());
    }

    @Test
    public void suspendResumeAndExitReachTheTracker() {
        final LuaState L = CoronaSimulator.luaState();
        lua(INIT);
        // The activity only reports a resume after a pause, so starting the game gives no "session
        // resumed", while this pause and resume give one stop and one resume.
        game.pause().resume();
        assertTrue(CoronaSimulator.referenced(L, 1));
        CoronaSimulator.exit(game);
        // Exiting adds a second "session stopped".
        assertEquals("[init, session stopped, session resumed, session stopped]", reports().toString());
        // The init listener's registry key 1 is freed when the game exits.
        assertFalse(CoronaSimulator.referenced(L, 1));
    }
}
