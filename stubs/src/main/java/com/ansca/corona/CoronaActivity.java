// Stand-in for Corona's activity (Corona is an engine, not rebuilt here): it runs the game's
// main.lua, named by the intent extra MAIN, in a CoronaRuntime through Corona's lifecycle, and
// shows an overlay view over its content for native views.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the script synchronously in onCreate, between the listeners' onLoaded and onStarted, so an
 * unreadable file or a Lua error throws out of creation. onResumed fires only after an onPause.
 * onDestroy sends onExiting, then drops the activity and every listener, so listeners must be
 * added again for a new activity.
 */
public class CoronaActivity extends Activity {
    /** The intent extra that holds the path of the game's main.lua. */
    public static final String MAIN = "corona.main";

    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    private final List<OnRequestPermissionsResultHandler> permissionHandlers = new ArrayList<>();
    private FrameLayout overlayView;
    CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayView = new FrameLayout(this);
        addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CoronaEnvironment.activity = this;
        runtime = new CoronaRuntime();
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        CoronaEnvironment.listeners.forEach(listener -> listener.onLoaded(runtime));
        final String main = getIntent().getStringExtra(MAIN);
        if (main != null) {
            final LuaState L = runtime.getLuaState();
            try {
                L.load(Files.readString(Paths.get(main)), main);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            L.call(0, 0);
        }
        CoronaEnvironment.listeners.forEach(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        CoronaEnvironment.listeners.forEach(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            CoronaEnvironment.listeners.forEach(listener -> listener.onResumed(runtime));
        }
    }

    @Override
    protected void onDestroy() {
        CoronaEnvironment.listeners.forEach(listener -> listener.onExiting(runtime));
        CoronaEnvironment.activity = null;
        CoronaEnvironment.listeners.clear();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (OnRequestPermissionsResultHandler handler : permissionHandlers) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    public void registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionHandlers.add(handler);
    }

    public FrameLayout getOverlayView() {
        return overlayView;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }
}
