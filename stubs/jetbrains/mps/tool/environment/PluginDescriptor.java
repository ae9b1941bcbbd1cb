// Stand-in for JetBrains MPS: a plugin added to an EnvironmentConfig.
package jetbrains.mps.tool.environment;

public class PluginDescriptor {

    private final String path;
    private final String id;

    public PluginDescriptor(String path, String id) {
        this.path = path;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
