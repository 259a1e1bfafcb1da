// Stand-in for Corona's runtime (Corona is an engine, not rebuilt here): the Lua state that a game
// runs in, with what Corona gives its scripts that the plug-ins rest on: require of a native
// plug-in, and timer.performWithDelay.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();

    CoronaRuntime() {
        // As Corona does, require "plugin.x" makes a new plugin.x.LuaLoader and calls it with the
        // module name.
        final JavaFunction searcher = L -> {
            final String name = L.checkString(1);
            try {
                L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                L.pushString("\n\tno class '" + name + ".LuaLoader'");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return 1;
        };
        // timer.performWithDelay(ms, listener) calls the listener with a timer event on the main
        // looper.
        final JavaFunction performWithDelay = L -> {
            final long delay = (long) L.checkNumber(1);
            final int listener = CoronaLua.newRef(L, 2);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                CoronaLua.newEvent(luaState, "timer");
                CoronaLua.dispatchEvent(luaState, listener, 0);
                CoronaLua.deleteRef(luaState, listener);
            }, delay);
            return 0;
        };
        luaState.load("local searcher, performWithDelay = ...\n"
                + "table.insert(package.searchers, 2, searcher)\n"
                + "timer = { performWithDelay = performWithDelay }", "corona");
        luaState.pushJavaFunction(searcher);
        luaState.pushJavaFunction(performWithDelay);
        luaState.call(2, 0);
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
