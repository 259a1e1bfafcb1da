// Stand-in for Corona's runtime task: work that CoronaRuntimeTaskDispatcher runs with the runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
