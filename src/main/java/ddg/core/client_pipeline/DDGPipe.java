package ddg.core.client_pipeline;

import ddg.util.ioUtil.PrintDdg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.mps.project.MPSProject;

import org.jetbrains.mps.openapi.language.SLanguage;
import org.jetbrains.mps.openapi.module.SDependency;
import org.jetbrains.mps.openapi.module.SModule;
import org.jetbrains.mps.openapi.module.SRepository;

/**
 * DDGPipe builds the dependency graph (ddg) of a repository's modules as Graphviz DOT text
 * and submits it to a ddg-server.
 */
public class DDGPipe {

    // Members
    private static final List<String> knownUseCases = Arrays.asList("modules", "languages");
    private final SRepository repository;
    private final String serverUrl;
    /**
     * The flag is never reset, so every later submit of this pipe also sends new=true.
     */
    private boolean newVersion = false;
    private final List<String> useCases = new ArrayList<String>();
    /**
     * Kept as typed, not lowercased, so the message from checkUseCases() shows the user's
     * spelling.
     */
    private final List<String> unknownUseCases = new ArrayList<String>();

    private DDGPipe(SRepository repository, String serverUrl) {
        this.repository = repository;
        this.serverUrl = serverUrl;
    }

    // the ddg-server at localhost
    public static DDGPipe localHost(SRepository repository) {
        return new DDGPipe(repository, "http://localhost:8080/ddg");
    }

    // the ddg-server at the given url
    public static DDGPipe remote(SRepository repository, String url) {
        return new DDGPipe(repository, url);
    }

    // the default remote (test) server, set by -Dddg.remoteDefault=URL
    public static DDGPipe remoteDefault(SRepository repository) {
        String url = System.getProperty("ddg.remoteDefault");
        if(null == url)
            throw new RuntimeException("No default remote server: set -Dddg.remoteDefault=URL");
        return new DDGPipe(repository, url);
    }

    // the submission of this pipe starts a new version on the server
    public DDGPipe newVersion() {
        newVersion = true;
        return this;
    }

    // take every ---uc NAME of the arguments (none given: all known use-cases)
    public DDGPipe setUseCases(String[] args) {
        boolean nextIsUseCase = false;
        for(String arg : args) {
            // Flag and name both match case-insensitively, e.g. "---UC Modules" adds "modules". A
            // trailing "---uc" with no name after it is ignored.
            if(!nextIsUseCase) nextIsUseCase = arg.equalsIgnoreCase("---uc");
            else {
                nextIsUseCase = false;
                if(knownUseCases.contains(arg.toLowerCase())) useCases.add(arg.toLowerCase());
                else unknownUseCases.add(arg);
            }
        }
        // Falls back to all known use-cases only when no ---uc was given at all; if every one
        // given was unknown, useCases stays empty.
        if(useCases.isEmpty() && unknownUseCases.isEmpty()) useCases.addAll(knownUseCases);
        return this;
    }

    // returns null if all given use-cases are known, else a message
    public String checkUseCases() {
        if(unknownUseCases.isEmpty()) return null;
        return "unknown ddg use-cases: " + unknownUseCases + ", known use-cases: " + knownUseCases;
    }

    /**
     * False only when every ---uc named was unknown.
     */
    public boolean canContinueAfterUseCasesError() {
        return !useCases.isEmpty();
    }

    // build the ddg of the repository and submit it under the virtual project (if not null) or the project's name
    public void submit(MPSProject project, String virtualProject) {
        String dot = "digraph \"" + project.getName() + "\" {\n";
        // Every module becomes a node even with no edges or no use-case, in the order getModules()
        // gives.
        for(SModule module : repository.getModules()) {
            String from = "\t\"" + module.getModuleName() + "\"";
            dot += from + ";\n";
            if(useCases.contains("modules"))
                for(SDependency dependency : module.getDeclaredDependencies())
                    dot += from + " -> \"" + dependency.getTargetModule().getModuleName() + "\";\n";
            if(useCases.contains("languages"))
                for(SLanguage language : module.getUsedLanguages())
                    dot += from + " -> \"" + language.getQualifiedName() + "\";\n";
        }
        dot += "}\n";
        String name = (null == virtualProject) ? project.getName() : virtualProject;
        try {
            // The parameters follow a '?', so serverUrl must carry no query of its own.
            HttpURLConnection con = (HttpURLConnection)new URL(serverUrl
                    + "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                    + "&project=" + URLEncoder.encode(project.getName(), StandardCharsets.UTF_8)
                    + "&new=" + newVersion).openConnection();
            con.setRequestMethod("POST");
            // Needed before getOutputStream(), which otherwise throws; the body is sent before the
            // response is read.
            con.setDoOutput(true);
            try(OutputStream out = con.getOutputStream()) {
                out.write(dot.getBytes(StandardCharsets.UTF_8));
            }
            // throws on an error status
            PrintDdg.info("ddg-server: " + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            // Covers a refused connection as well as an error status, both reported as one
            // unchecked failure.
            throw new RuntimeException("Failed to submit the ddg of " + project.getName() + " to " + serverUrl, e);
        }
    }
}
