/*
 * Exposes a Lua library for Corona on Android that forwards game analytics calls to a tracker SDK.
 * When Lua requires the plugin, invoke registers six named functions under the requested library
 * name. Each function reads its arguments from a Lua table on the calling thread, then hands the
 * copied values to a Runnable on the main Android thread that calls the tracker. The runtime
 * lifecycle callbacks stop and resume the tracker session. Init stores an optional Lua listener in
 * fListener, which later receives a "plugin.tapdb" event through dispatchEvent on the runtime's
 * own thread, and onExiting releases that reference.
 */
package plugin.tapdb;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

// This corresponds to the name of the Lua library,
// e.g. [Lua] require "plugin.library"

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Name given to every event table built in dispatchEvent, and the name isListener checks for
     * in init.
     */
    private static final String EVENT_NAME = "plugin.tapdb";
    /**
     * Lua registry reference to the listener passed to init, where -1 means none is held. Init
     * sets it, Init's Runnable reads it when that Runnable runs, and onExiting resets it to -1.
     */
    private int fListener;

    /**
     * Registering here is what makes the runtime call onSuspended, onResumed and onExiting on this
     * instance.
     */
    public LuaLoader() {
        fListener = -1;

        CoronaEnvironment.addRuntimeListener(this);
    }

    @SuppressWarnings({"unused"})
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new Init(),
            new SetUser(),
            new OnChargeRequest(),
            new OnChargeSuccess(),
            new OnChargeFail(),
            new OnChargeOnlySuccess()
        };

        // Stack slot 1 holds the library name passed by require, so the table is registered under
        // whatever name Lua asked for.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // register leaves the new library table on the stack, and returning 1 hands it back as the
        // result of require.
        return 1;
    }

    @Override
    public void onLoaded( CoronaRuntime runtime )
    {

    }

    @Override
    public void onStarted( CoronaRuntime runtime )
    {

    }

    @Override
    public void onSuspended( CoronaRuntime runtime )
    {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity == null) {
            return;
        }
        // Each suspension ends the session that onResumed starts again, and the suspension
        // before exit ends the last one.
        TyrantdbGameTracker.onStop(coronaActivity);
    }

    @Override
    public void onResumed( CoronaRuntime runtime )
    {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity == null) {
            return;
        }
        // Pairs with onStop in onSuspended. It is skipped when there is no activity.
        TyrantdbGameTracker.onResume(coronaActivity);
    }

    @Override
    public void onExiting( CoronaRuntime runtime )
    {
        // Releases the listener reference while the Lua state still exists, and resetting to -1
        // marks that no listener is held.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = -1;
    }

    /**
     * Builds a Lua event named EVENT_NAME from the map and sends it to the given listener
     * reference. It can be called from any thread, because the work is queued to the runtime task
     * dispatcher and the Lua state is touched only inside executeUsing. Nothing is sent when there
     * is no activity.
     */
    public void dispatchEvent(final Map<String,Object> event, final int listener) {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity == null) {
            return;
        }
        coronaActivity.getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, EVENT_NAME);
                // Only String and JavaFunction values are copied, and values of any other type are
                // skipped without error. Each push is followed by setField(-2, key), which pops
                // the value into the event table just below it, so the table is back on top for
                // the next entry.
                for (Map.Entry<String, Object> entry : event.entrySet()) {
                    if (entry.getValue() instanceof String){
                        L.pushString((String)entry.getValue());
                        L.setField(-2, entry.getKey());
                    }else if (entry.getValue() instanceof JavaFunction){
                        L.pushJavaFunction((JavaFunction)entry.getValue());
                        L.setField(-2, entry.getKey());
                    }
                }
                // A failure inside the Lua listener is caught and logged here, so it does not
                // escape the runtime task.
                try {
                    CoronaLua.dispatchEvent(L, listener, 0);
                }
                catch (Exception ex) {
                    Log.d(EVENT_NAME, "Event dispatcher error");
                    ex.printStackTrace();
                }
            }
        });
    }

    private class Init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }
        @Override
        public int invoke(LuaState L) {
            // Argument 1 may be a listener, and argument 2 is the options table read below.
            boolean setEventListener = CoronaLua.isListener( L, 1, EVENT_NAME );

            if( setEventListener )
            {
                // The listener of an earlier init is released before it is replaced.
                CoronaLua.deleteRef(L, fListener);
                fListener = CoronaLua.newRef(L, 1 );
            }

            // appId and channel are required, so checkString raises a Lua error if either is
            // missing. Every field is popped after reading, so index -1 always refers to the field
            // just fetched.
            L.getField(2, "appId");
            final String appId = L.checkString(-1);
            L.pop(1);

            L.getField(2, "channel");
            final String channel = L.checkString(-1);
            L.pop(1);

            L.getField(2, "gameVersion");
            final String gameVersion = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(2, "requestPermission");
            // An absent or nil value yields false, and only true turns it on.
            final boolean requestPermission = !L.isNoneOrNil(-1) && L.checkBoolean(-1);
            L.pop(1);

            // The options are read before this check, so bad arguments still raise an error even
            // when no activity exists.
            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    // Every permission result the activity delivers to this handler is forwarded
                    // to the tracker unchanged.
                    coronaActivity.registerRequestPermissionsResultHandler(new CoronaActivity.OnRequestPermissionsResultHandler(){
                        @Override
                        public void onHandleRequestPermissionsResult (CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                            TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    });
                    TyrantdbGameTracker.init(coronaActivity, appId, channel, gameVersion, requestPermission);
                    // The "init" phase event is queued only after tracker init returns, and
                    // fListener is read at this point, not when init was called.
                    Map<String, Object> event = new HashMap<>();
                    event.put("phase", "init");
                    dispatchEvent(event, fListener);
                }
            });

            return 0;
        }
    }

    private class SetUser implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setUser";
        }
        @Override
        public int invoke(LuaState L) {
            // Argument 1 is a table whose userId may be a number or a string.
            L.getField(1, "userId");
            final String userId;
            // A number is written without a trailing ".0", so 42 becomes "42". A string, digits
            // only or not, is passed on as it is.
            if (L.type(-1) == LuaType.NUMBER) {
                // For example, 1500 arrives as the double 1500.0. stripTrailingZeros gives 1.5E+3,
                // and toPlainString turns that back into "1500" rather than exponent form.
                userId = BigDecimal.valueOf(L.checkNumber(-1)).stripTrailingZeros().toPlainString();
            } else {
                userId = L.checkString(-1);
            }
            L.pop(1);

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    // Only the id comes from Lua. The user type is fixed to anonymous, the sex to
                    // unknown, and the remaining two arguments to 0 and null.
                    TyrantdbGameTracker.setUser(userId, TyrantdbGameTracker.TGTUserType.TGTTypeAnonymous, TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, null);
                }
            });
            return 0;
        }
    }

    private class OnChargeRequest implements NamedJavaFunction {
        @Override
        public String getName() {
            return "onChargeRequest";
        }
        @Override
        public int invoke(LuaState L) {
            // orderId, amount and virtualCurrencyAmount are required and raise a Lua error when
            // absent. product, currencyType and payment may be nil and are then passed as null.
            L.getField(1, "orderId");
            final String orderId = L.checkString(-1);
            L.pop(1);

            L.getField(1, "product");
            final String product = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(1, "amount");
            // The cast truncates toward zero, so an amount of 9.99 is sent as 9 and -2.5 as -2.
            final long amount = (long)L.checkNumber(-1);
            L.pop(1);

            L.getField(1, "currencyType");
            final String currencyType = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(1, "virtualCurrencyAmount");
            final long virtualCurrencyAmount = (long) L.checkNumber(-1);
            L.pop(1);

            L.getField(1, "payment");
            final String payment = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            // The Runnable uses only the final copies made above and never the Lua state, which is
            // read only on the calling thread.
            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    TyrantdbGameTracker.onChargeRequest(orderId, product, amount, currencyType, virtualCurrencyAmount, payment);
                }
            });
            return 0;
        }
    }

    private class OnChargeSuccess implements NamedJavaFunction {
        @Override
        public String getName() {
            return "onChargeSuccess";
        }
        @Override
        public int invoke(LuaState L) {
            // orderId is the only argument, and a missing value raises a Lua error before anything
            // is queued.
            L.getField(1, "orderId");
            final String orderId = L.checkString(-1);
            L.pop(1);

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    TyrantdbGameTracker.onChargeSuccess(orderId);
                }
            });
            return 0;
        }
    }

    private class OnChargeFail implements NamedJavaFunction {
        @Override
        public String getName() {
            return "onChargeFail";
        }
        @Override
        public int invoke(LuaState L) {
            L.getField(1, "orderId");
            final String orderId = L.checkString(-1);
            L.pop(1);

            L.getField(1, "reason");
            // reason may be nil and is then passed to the tracker as null.
            final String reason = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    TyrantdbGameTracker.onChargeFail(orderId, reason);
                }
            });
            return 0;
        }
    }

    private class OnChargeOnlySuccess implements NamedJavaFunction {
        @Override
        public String getName() {
            return "onChargeOnlySuccess";
        }
        @Override
        public int invoke(LuaState L) {
            L.getField(1, "orderId");
            // Unlike onChargeRequest, orderId is optional here and becomes null when nil, while
            // amount and virtualCurrencyAmount are still required.
            final String orderId = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(1, "product");
            final String product = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(1, "amount");
            // Truncated the same way as in onChargeRequest, so 3.7 becomes 3.
            final long amount = (long)L.checkNumber(-1);
            L.pop(1);

            L.getField(1, "currencyType");
            final String currencyType = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            L.getField(1, "virtualCurrencyAmount");
            final long virtualCurrencyAmount = (long) L.checkNumber(-1);
            L.pop(1);

            L.getField(1, "payment");
            final String payment = L.isNoneOrNil(-1) ? null : L.checkString(-1);
            L.pop(1);

            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity == null) {
                return 0;
            }

            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run this code with the main Android thread.
                    CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                    if (coronaActivity == null) {
                        return;
                    }
                    TyrantdbGameTracker.onChargeOnlySuccess(orderId, product, amount, currencyType, virtualCurrencyAmount, payment);
                }
            });
            return 0;
        }
    }
}
