// The start of the Corona host stand-in: runs a Lua file as the game's main.lua under Robolectric,
// then pauses, resumes and destroys the activity, with Lua's print and android.util.Log lines on
// standard output:
//   mvn -q test -Dtest=CoronaSimulator -Dcorona.main=examples/main.lua
// The plug-ins' tests start the host and run their Lua through it too.
package com.ansca.corona;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoronaSimulator {
    /** Creates and resumes the activity, which runs main, a path or null for none, as main.lua. */
    public static ActivityController<CoronaActivity> start(String main) {
        return Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra(CoronaActivity.MAIN, main)).setup();
    }

    /** Pauses, stops and destroys the game's activity, unless that was done already. */
    public static void exit(ActivityController<CoronaActivity> game) {
        if (!game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    /** Runs the main looper until no task is left, delayed ones included. */
    public static void runLooper() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.getNextScheduledTaskTime().isZero()) {
            looper.runToEndOfTasks();
        }
    }

    /** The running game's Lua state. */
    public static LuaState luaState() {
        return CoronaEnvironment.getCoronaActivity().runtime.getLuaState();
    }

    /** Whether the registry holds a value under ref, as it does for a listener that is not released. */
    public static boolean referenced(LuaState L, int ref) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        final boolean referenced = !L.isNoneOrNil(-1);
        L.pop(1);
        return referenced;
    }

    /** Runs a chunk in the running game, then the main looper, and returns the chunk's result as a string. */
    public static String lua(String chunk) {
        final LuaState L = luaState();
        L.load(chunk, "test");
        L.call(0, 1);
        final String result = L.toString(-1);
        L.pop(1);
        runLooper();
        return result;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        final ActivityController<CoronaActivity> game = start(System.getProperty("corona.main"));
        runLooper();
        game.pause().resume();
        exit(game);
        runLooper();
    }
}
