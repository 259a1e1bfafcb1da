// Stand-in for Corona's Lua helpers (Corona is an engine, not rebuilt here): events, listener
// references and their dispatch, over the JNLua stand-in.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
    private CoronaLua() {}

    /** Pushes a new event table whose name field is name. */
    public static void newEvent(LuaState L, String name) {
        L.newTable();
        L.pushString(name);
        L.setField(-2, "name");
    }

    /** True for a function, or a table with a function field of that name. */
    public static boolean isListener(LuaState L, int index, String name) {
        if (L.isFunction(index)) {
            return true;
        }
        if (!L.isTable(index)) {
            return false;
        }
        L.getField(index, name);
        final boolean listener = L.isFunction(-1);
        L.pop(1);
        return listener;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    /** Releases a reference; -1, no reference, does nothing. */
    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /**
     * Pops the event table from the top and calls the listener behind ref with it: a function as
     * listener(event), a table as listener[event.name](listener, event). With no listener it only
     * pops the event.
     */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        if (L.isFunction(-1)) {
            L.insert(-2);
            L.call(1, nresults);
        } else if (L.isTable(-1)) {
            L.getField(-2, "name");
            final String name = L.toString(-1);
            L.pop(1);
            L.getField(-1, name);
            // method, event, listener, then method, listener, event
            L.insert(-3);
            L.insert(-2);
            L.call(2, nresults);
        } else {
            L.pop(2);
        }
    }
}
