/*
 * Parses "---" directives from the command line and builds an MPS IdeaEnvironment whose config
 * holds fixed plugins, plugins found under given directories and macros. It then opens each
 * project path given after "---f" and submits it to a DDGPipe inside a model read action.
 * setOrThrow must run first, because the fields it sets drive configPipe and the submitted
 * Runnable. One environment serves every project. The first project that fails disposes it and
 * exits the JVM with status 1; otherwise run ends with exit status 0.
 */
package FenbeDor.build.util.ddg.cmd_tool.cmd_tool;

import ddg.core.client_pipeline.DDGPipe;
import ddg.util.ioUtil.PrintDdg;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.project.MPSProject;
import jetbrains.mps.project.Project;
import jetbrains.mps.tool.environment.EnvironmentConfig;
import jetbrains.mps.tool.environment.IdeaEnvironment;
import jetbrains.mps.tool.environment.PluginDescriptor;

public class DdgPipeRunner {

    // Main Method
    public static void main(String[] args) {
        try {
            // run ends in System.exit on its normal paths, so this catch only sees errors such as
            // argument problems or an environment that fails to start.
            new DdgPipeRunner().run(args);
        }
        catch (Throwable t) {
            t.printStackTrace();
            new Throwable(DdgPipeRunner.class.getSimpleName() + "::main(): see previous exception!").printStackTrace();
        }
    }

    // Members
    private boolean localHost = true;
    /**
     * Null together with localHost false means the pipe uses DDGPipe.remoteDefault rather than a
     * given URL.
     */
    private String serverUrl = null;
    /**
     * Set by setOrThrow and cleared by configPipe after first use, so only the first project's
     * pipe is switched to newVersion.
     */
    private boolean newVersion = false;
    /**
     * Value after "---vp", handed unchanged to every submit; null when no "---vp" was given.
     */
    private String virtualProject = null;

    // Pipeline Runner
    public void run(String[] args) {
        // find out about host
        setOrThrow(args);
        // create Environment according to arguments
        EnvironmentConfig config = EnvironmentConfig.emptyConfig().withDefaultPlugins().withBuildPlugin()
                .withBootstrapLibraries().withWorkbenchPath()
                .withGit4IdeaPlugin()
                .withJavaPlugin();
                // The migration plugin is added as a separate call on the already built config.
                config.withMigrationPlugin();
        {
            // plugins that fix some issues:
            config.addPlugin("context-tool", "jetbrains.mps.editor.contextActions");
            config.addPlugin("diagramEditor", "jetbrains.mps.editor.diagram");
            config.addPlugin("http-support", "jetbrains.mps.ide.httpsupport");
            config.addPlugin("jetpad", "jetbrains.jetpad");
            config.addPlugin("mps-console", "jetbrains.mps.console");
            config.addPlugin("mps-debugger-api", "jetbrains.mps.debugger.api");
            config.addPlugin("mps-devkit", "jetbrains.mps.ide.devkit");
            config.addPlugin("mps-execution-api", "jetbrains.mps.execution.api");
            config.addPlugin("mps-trove", "jetbrains.mps.trove");
            config.addPlugin("mps-vcs", "jetbrains.mps.vcs");
            config.addPlugin("svn4idea", "Subversion");
        }
        // setup plugins, macros or related
        setup( config, args);
        // debug print id:path
        printPlugins(config);
        // use this environment for all projects!
        IdeaEnvironment env = new IdeaEnvironment(config);
        env.init();
        // Guards against disposing the environment a second time at the end of run.
        boolean alreadyDisposed = false;
        // open and enhance all projects
        for (String path : projectPaths(args)) {
            // With no "---f" argument the loop body never runs, and the environment is only
            // created and disposed.
            PrintDdg.info("project-path: " + path + ", absoulute path: " +
                    Paths.get(path).toAbsolutePath().toString());
            // opening project or throw ...
            Project project = env.openProject(new File(path));
            Throwable thrown = null;
            try {
                PrintDdg.info("DDG for Project: " + project.getName()   + " : " + project.getClass().getCanonicalName());
                // DEBUG purpose:
                PrintDdg.info("PID: " + ManagementFactory.getRuntimeMXBean().getName());

                DDGPipe pipe = configPipe(project, args);
                // submit reads the project's models, so it runs inside the repository's read
                // action; the cast throws ClassCastException, caught below, if the opened project
                // is not an MPSProject.
                project.getRepository().getModelAccess().runReadAction( new Runnable() {
                    @Override
                    public void run() {
                        pipe.submit((MPSProject)project, virtualProject);
                    }
                });
            }
            catch (Throwable e) {
                thrown = e;
            }
            // Any failure stops the whole run: later project paths are skipped and the process
            // exits with status 1.
            if(thrown != null) {
                thrown.printStackTrace();
                new Throwable( "see previous throwable").printStackTrace();
                env.dispose();
                alreadyDisposed = true;
                System.exit(1);
            }
        }
        if(!alreadyDisposed) env.dispose();
        else {
            PrintDdg.warning("Environment already disposed!");
            PrintDdg.flushErr();
            PrintDdg.flushOut();
        }

        System.exit(0);
    }

    /**
     * The pipe is chosen by the fields from setOrThrow: localHost, then remoteDefault when no URL
     * was given ("---rt"), otherwise remote with the URL. After that, newVersion and the use cases
     * from the full argument array are applied.
     */
    private DDGPipe configPipe(Project project, String[] args) {
        DDGPipe pipe = null;
        if(localHost)
            pipe = DDGPipe.localHost(project.getRepository());
        else {
            if(null == serverUrl)
                pipe = DDGPipe.remoteDefault(project.getRepository());
            else
                pipe = DDGPipe.remote(project.getRepository(), serverUrl);
        }
        if(newVersion) {
            // Clearing the flag here limits newVersion to the pipe of the first project.
            newVersion = false;
            pipe = pipe.newVersion();
        }
        pipe = pipe.setUseCases(args);
        // A null result means every use case was accepted; otherwise it holds the message printed
        // below.
        String useCasesCheck = pipe.checkUseCases();
        if(null != useCasesCheck) {
            PrintDdg.error("Failed to set all ddg use-cases; \n" +
                            "\t Message: \n" +
                            "\t" + useCasesCheck);
            if(!pipe.canContinueAfterUseCasesError()) {
                PrintDdg.error("CANNOT CONTINUE -> EXIT!!!");
                // Exits the JVM before anything is submitted, skipping this project and every
                // later one.
                System.exit(-1);
            }
            else {
                PrintDdg.warning("Can continue after ddg use-cases error," +
                        " but with provided restrictions (see previous message!)");
            }
        }
        return pipe;
    }

    // set some members or throw exception if argument-problem occured
    private void setOrThrow(String[] args) {
        if(isLocalHost(args)) localHost = true;
        else if(isRemoteTest(args)) {
            localHost = false;
            serverUrl = null;
        }
        else if(isRemote(args)) {
            localHost = false;
            // The URL is whatever argument follows the first "---r" or "---remote", even another
            // directive; it is null only when that directive is the last argument.
            serverUrl = serverUrl(args);
            if(null == serverUrl) {
                throw new RuntimeException(
                        "MISSING SERVER-URL!!!\n" + doc());
            }
        }
        else {
            throw new RuntimeException(
                    "MISSING SERVER DIRECTIVE!!!\n" + doc());
        }
        // "---new" or "---latest" anywhere in the arguments sets the flag.
        if(isNewVersion(args)) newVersion = true;
        else newVersion = false;
        if(hasVirtualProject(args)) {
            virtualProject = virtualProject(args);
            if(null == virtualProject) {
                throw new RuntimeException(
                        "MISSING VIRTUAL-PROJECT!!!\n" + doc());
            }
        } else {
            virtualProject = null;
        }
    }

    // extract the server from arguments
    private String serverUrl(String[] args) {
        boolean returnNext = false;
        for(String arg : args) {
            if(returnNext) return arg;
            returnNext = ( arg.equalsIgnoreCase("---r") || arg.equalsIgnoreCase("---remote") );
        }
        return null;
    }

    /**
     * Returns the argument after the first "---vp", or null when "---vp" is the last argument.
     */
    private String virtualProject(String[] args) {
        boolean returnNext = false;
        for(String arg : args) {
            if(returnNext) return arg;
            returnNext = ( arg.equalsIgnoreCase("---vp") );
        }
        return null;
    }

    // parse and add plugins from arguments to config
    private void setup(EnvironmentConfig config, String[] args) {

        // plugin-paths:
        {
            // Each "---all-plugins-under" or "---a-p-u" consumes the next argument as a directory;
            // a flag at the very end is ignored without error.
            boolean nextIsPluginsPath = false;             // context flag
            for (String arg : args) {
                if (!nextIsPluginsPath) nextIsPluginsPath =
                        ( arg.equalsIgnoreCase("---all-plugins-under")
                                || arg.equalsIgnoreCase("---a-p-u") ) ;
                else {
                    nextIsPluginsPath = false;
                    PrintDdg.info("Adding all plugins under: " + arg);
                    PluginImporter.addAllPluginsUnder(arg, config);
                }
            }
        }

        // macros:
        {
            // Macros come as triples "---macro name value", e.g. ["---macro", "m", "/x"] adds
            // macro m pointing at /x; mn holds the name until the value arrives.
            boolean macroFound = false;
            String mn = null, mv = null;
            for (String arg : args) {
                // The argument right after "---macro" becomes the name even if it starts with
                // "---".
                if (!macroFound) macroFound = arg.equalsIgnoreCase("---macro");
                else { // macro-found
                    if(null == mn) mn = arg;
                    else { // now we will have a complete name and value of a macro
                        mv = arg;
                        // The value must be an existing path, so a bad macro fails before the
                        // environment is initialised.
                        if(!Files.exists(Paths.get(mv)))
                            throw new RuntimeException("Macro-File/-Value does not exist: " + mv);
                        config.addMacro(mn, new File(mv));
                        PrintDdg.info( "Added macro: " + mn + " : " + mv) ;
                        mn = null; mv = null;
                        macroFound = false;
                    }
                }
            }
            // A "---macro" left incomplete at the end of the arguments is an error, unlike a
            // dangling plugin-path flag.
            if(macroFound) {
                if(null != mn)
                    throw new RuntimeException("Missing Macro-File/-Value for macro: " + mn);
                else throw new RuntimeException("Missing macro-name and -value after last ---macro");
            }
        }
    }

    // extract a list of all project-paths and return it (returns empty list if no path given)
    private List<String> projectPaths(String[] args) {
        // Each "---f" takes the next argument; repeated paths are kept, so that project is opened
        // and submitted again.
        List<String> list = new ArrayList<String>();
        boolean addNext = false;
        for(String arg : args) {
            if(!addNext) addNext = arg.equalsIgnoreCase( "---f");
            else {
                list.add( arg);
                addNext = false;
            }
        }
        return list;
    }

    // find out if a localhost directive was given
    private boolean isLocalHost(String[] args) {
        // Matching is by whole argument, ignoring case, so "---l" does not match "---localhost=x".
        return ( argsContainsIgnoreCase( "---l", args ) || argsContainsIgnoreCase( "---localhost", args ) );
    }
    // find out if a remotetest directive was given
    private boolean isRemoteTest(String[] args) {
        return ( argsContainsIgnoreCase( "---rt", args ) || argsContainsIgnoreCase( "---remoteTest", args ) );
    }
    // find out if a remote directive was given
    private boolean isRemote(String[] args) {
        return ( argsContainsIgnoreCase( "---r", args ) || argsContainsIgnoreCase( "---remote", args ) );
    }
    // find out if a new/latest version directive was given
    private boolean isNewVersion(String[] args) {
        return  argsContainsIgnoreCase( "---new", args) || argsContainsIgnoreCase( "---latest", args);
    }

    // find out if a virtual project directive was given
    private boolean hasVirtualProject(String[] args) {
        return argsContainsIgnoreCase("---vp", args);
    }
    // check if args contains str (ignore the case)
    private boolean argsContainsIgnoreCase(String str, String[] args) {
        // Linear scan that returns at the first case-insensitive match; an empty array gives
        // false.
        for(String arg : args)
            if(arg.equalsIgnoreCase( str))
                return true;
        return false;
    }
    // returns a documentation of all expected arguments
    public static String doc() {
        // This text is appended to the exceptions thrown by setOrThrow.
        String str = "---l|---localhost ---new|---latest <project-path-list>: localhost\n";
        str += "---r|---remote <server-url> ---new|---latest <project-path-list>: remote with url\n";
        str += "---rt|---remoteTest ---new|---latest <project-path-list> : remote test";
        return str;
    }
    // print all plugins to std-out
    private void printPlugins(EnvironmentConfig ec) {
        // Each plugin is listed by id and path, so the printout shows both the fixed plugins and
        // those imported from directories.
        String msg = "\n" + ec.getClass().getSimpleName() + "::getPlugins():\n";
        for (PluginDescriptor pd : ec.getPlugins())
            msg += "\t\t- " + pd.getId() + " (" + pd.getPath() + ")\n";
        msg += "\n";
        PrintDdg.info(msg);
    }
}
