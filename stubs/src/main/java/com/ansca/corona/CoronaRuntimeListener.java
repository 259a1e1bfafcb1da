// Stand-in for the Corona runtime's listener interface (Corona is an engine, not rebuilt here):
// CoronaActivity calls these at the steps of its lifecycle.
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
