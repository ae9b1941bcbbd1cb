// Stand-in for JetBrains MPS: no IDE is started; projects are read from their folders.
package jetbrains.mps.tool.environment;

import java.io.File;

import jetbrains.mps.project.MPSProject;

public class IdeaEnvironment {

    public IdeaEnvironment(EnvironmentConfig config) {
    }

    public void init() {
    }

    public void dispose() {
    }

    public MPSProject openProject(File dir) {
        try {
            return new MPSProject(dir);
        }
        catch (Exception e) {
            throw new RuntimeException("cannot open MPS project: " + dir, e);
        }
    }
}
