// Stand-in for JNLua's LuaState (JNLua is native and not served): the members that the plug-ins and
// the Corona host stand-in call, with JNLua's stack behaviour, written over LuaJ so that Java
// functions are called from real Lua.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    /** The pseudo-index of the registry, the table that holds references. */
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    /** The stack of the Java function that runs now; outside one, the base stack. */
    private List<LuaValue> stack = new ArrayList<>();

    /** The list position of a stack index: 1 is the bottom, -1 the top. */
    private int position(int index) {
        return index > 0 ? index - 1 : stack.size() + index;
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        final int i = position(index);
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    private LuaValue function(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Each call gets a stack of its own that holds just its arguments.
                final List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    final int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack = caller;
                }
            }
        };
    }

    /** Compiles a chunk and pushes it as a function; a syntax error raises a Lua error. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Calls the function below nargs arguments and pushes nresults results (all for -1). */
    public void call(int nargs, int nresults) {
        final List<LuaValue> called = stack.subList(stack.size() - nargs - 1, stack.size());
        final LuaValue function = called.get(0);
        final LuaValue[] args = called.subList(1, called.size()).toArray(new LuaValue[0]);
        called.clear();
        final Varargs results = function.invoke(args);
        final int n = nresults < 0 ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            stack.add(results.arg(i));
        }
    }

    /** Makes the library table, puts it in package.loaded[name] and pushes it. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        final LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(moduleName);
        if (!module.istable()) {
            module = new LuaTable();
            loaded.set(moduleName, module);
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), function(function));
        }
        stack.add(module);
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(function(function));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void newTable() {
        stack.add(new LuaTable());
    }

    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    /** Moves the top value to index, shifting up the values above it. */
    public void insert(int index) {
        final int i = position(index);
        stack.add(i, popValue());
    }

    /** Pushes t[key], as Lua's indexing does: a value that is not a table raises a Lua error. */
    public void getField(int index, String key) {
        stack.add(get(index).get(key));
    }

    /** t[key] = the top value, which is popped. */
    public void setField(int index, String key) {
        final LuaValue table = get(index);
        table.set(key, popValue());
    }

    public void rawGet(int index, int key) {
        stack.add(get(index).rawget(key));
    }

    /** Pops the top value into the table at index under a new key, which it returns (-1 for nil). */
    public int ref(int index) {
        final LuaValue table = get(index);
        final LuaValue value = popValue();
        if (value.isnil()) {
            return -1;
        }
        int ref = 1;
        while (!table.rawget(ref).isnil()) {
            ref++;
        }
        table.rawset(ref, value);
        return ref;
    }

    /** Frees a key that ref gave; a negative one, such as -1 for nil, is ignored. */
    public void unref(int index, int ref) {
        if (ref >= 0) {
            get(index).rawset(ref, LuaValue.NIL);
        }
    }

    public boolean isNoneOrNil(int index) {
        return get(index).isnil();
    }

    /** The type of the value at index, or null for none; a numeric string is a STRING. */
    public LuaType type(int index) {
        final LuaValue value = get(index);
        return value == LuaValue.NONE ? null : LuaType.values()[value.type()];
    }

    /** True for a number and for a string that converts to one. */
    public boolean isNumber(int index) {
        return get(index).isnumber();
    }

    public boolean isFunction(int index) {
        return get(index).isfunction();
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    /** The string or number at index as a string, else null. */
    public String toString(int index) {
        final LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    // The check* members raise a Lua error, which pcall catches, on a missing or wrong value.

    /** Takes a string or a number. */
    public String checkString(int index) {
        return get(index).checkjstring();
    }

    /** Takes a number or a numeric string. */
    public double checkNumber(int index) {
        return get(index).checkdouble();
    }

    /** Takes a number or a numeric string, truncated. */
    public int checkInteger(int index) {
        return get(index).checkint();
    }

    /** Takes only a boolean. */
    public boolean checkBoolean(int index) {
        return get(index).checkboolean();
    }
}
