// Stand-in for JetBrains MPS: the modules of an opened project.
package org.jetbrains.mps.openapi.module;

import java.util.ArrayList;
import java.util.List;

public class SRepository {

    private final List<SModule> modules = new ArrayList<SModule>();
    private final ModelAccess modelAccess = new ModelAccess();

    public ModelAccess getModelAccess() {
        return modelAccess;
    }

    public List<SModule> getModules() {
        return modules;
    }
}
