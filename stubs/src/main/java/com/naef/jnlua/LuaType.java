// Stand-in for JNLua's LuaType (JNLua is native and not served): the types of Lua values, in the
// order of Lua's own type numbers.
package com.naef.jnlua;

public enum LuaType { NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD }
