// Stand-in for JetBrains MPS: with no IDE there is no lock to take, so an action just runs.
package org.jetbrains.mps.openapi.module;

public class ModelAccess {

    public void runReadAction(Runnable action) {
        action.run();
    }
}
