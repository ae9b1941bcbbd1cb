// Stand-in for JetBrains MPS: a reference to a module by its name.
package org.jetbrains.mps.openapi.module;

public class SModuleReference {

    private final String moduleName;

    public SModuleReference(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }
}
