// Stand-in for JNLua's JavaFunction (JNLua is native and not served): a Java function that Lua can
// call, run by the LuaState stand-in beside it.
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Sees its arguments at stack indices 1..n and returns how many values from the top of the
     * stack it returns.
     */
    int invoke(LuaState luaState);
}
