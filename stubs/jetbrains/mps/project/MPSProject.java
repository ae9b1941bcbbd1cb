// Stand-in for JetBrains MPS: the project type that IdeaEnvironment opens.
package jetbrains.mps.project;

import java.io.File;

public class MPSProject extends Project {

    public MPSProject(File dir) throws Exception {
        super(dir);
    }
}
