// Stand-in for JetBrains MPS: records the plugins and macros given to the environment.
package jetbrains.mps.tool.environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentConfig {

    private final List<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
    private final Map<String, File> macros = new LinkedHashMap<String, File>();

    public static EnvironmentConfig emptyConfig() {
        return new EnvironmentConfig();
    }

    // no IDE to bring its plugins and libraries: these only return the config
    public EnvironmentConfig withDefaultPlugins() { return this; }
    public EnvironmentConfig withBuildPlugin() { return this; }
    public EnvironmentConfig withBootstrapLibraries() { return this; }
    public EnvironmentConfig withWorkbenchPath() { return this; }
    public EnvironmentConfig withGit4IdeaPlugin() { return this; }
    public EnvironmentConfig withJavaPlugin() { return this; }
    public EnvironmentConfig withMigrationPlugin() { return this; }

    public EnvironmentConfig addPlugin(String path, String id) {
        plugins.add(new PluginDescriptor(path, id));
        return this;
    }

    public EnvironmentConfig addMacro(String name, File value) {
        macros.put(name, value);
        return this;
    }

    public List<PluginDescriptor> getPlugins() {
        return plugins;
    }
}
