// Stand-in for JetBrains MPS: a module's declared dependency.
package org.jetbrains.mps.openapi.module;

public class SDependency {

    private final SModuleReference target;

    public SDependency(SModuleReference target) {
        this.target = target;
    }

    public SModuleReference getTargetModule() {
        return target;
    }
}
