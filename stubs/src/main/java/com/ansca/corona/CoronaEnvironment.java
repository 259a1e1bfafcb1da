// Stand-in for Corona's environment (Corona is an engine, not rebuilt here): the running
// CoronaActivity and the runtime listeners, which CoronaActivity sets and notifies.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    private CoronaEnvironment() {}

    /** The activity from its creation until its runtime has exited, else null. */
    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
