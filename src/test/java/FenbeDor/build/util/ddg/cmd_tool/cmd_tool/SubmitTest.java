package FenbeDor.build.util.ddg.cmd_tool.cmd_tool;

import static FenbeDor.build.util.ddg.cmd_tool.cmd_tool.DdgPipeRunnerTest.run;
import static FenbeDor.build.util.ddg.cmd_tool.cmd_tool.DdgPipeRunnerTest.tool;
import static FenbeDor.build.util.ddg.cmd_tool.cmd_tool.DdgPipeRunnerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The tool's submissions of the sample project's ddg to the ddg-server stand-in on port 8080.
public class SubmitTest {

    static final String SAMPLE = "stubs/sample-project";
    static final String URL = "http://localhost:8080/ddg";
    static final String SAMPLE_DDG = "digraph \"sample-project\" {\n"
            + "\t\"sample.lang\";\n"
            + "\t\"sample.lang\" -> \"jetbrains.mps.lang.structure\";\n"
            + "\t\"sample.app\";\n"
            + "\t\"sample.app\" -> \"sample.lang\";\n"
            + "\t\"sample.app\" -> \"jetbrains.mps.baseLanguage\";\n"
            + "}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process server;
    private File store;

    @Before
    public void startServer() throws Exception {
        store = tmp.newFolder("store");
        server = DdgPipeRunnerTest.java("ddg.server.DdgServer", "8080", store.getPath()).start();
        // The test blocks until the server prints its first line, which it does only after it has
        // started. This makes sure the port is bound before the tool submits anything.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.contains("listening"));
    }

    @After
    public void stopServer() throws Exception {
        // The test waits for the child to end so that port 8080 is free for the next test's
        // server. errors() calls this method itself before @After calls it again; the second
        // destroy has no effect on a process that has already ended.
        server.destroy();
        server.waitFor();
    }

    // what the server stored, or null
    private String stored(String path) throws Exception {
        File file = new File(store, path);
        // Null for a missing file makes assertEquals show what was expected instead of failing on
        // a read.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    @Test
    public void localSubmit() throws Exception {
        String out = tool("---l", "---f", SAMPLE);
        // The store is fresh, so the server has no version yet for this name and stores the graph
        // as version 1. The name is the project folder's name.
        assertTrue(out, out.contains("stored sample-project/sample-project as version 1") && out.endsWith("exit 0"));
        assertEquals(SAMPLE_DDG, stored("sample-project/v1/sample-project.dot"));
    }

    @Test
    public void remoteSubmit() throws Exception {
        assertTrue(tool("---r", URL, "---f", SAMPLE).endsWith("exit 0"));
        assertEquals(SAMPLE_DDG, stored("sample-project/v1/sample-project.dot"));
        // ---r is placed last with no URL after it, so the runner must report the missing URL.
        assertTrue(tool("---f", SAMPLE, "---r").contains("MISSING SERVER-URL"));
    }

    @Test
    public void remoteTest() throws Exception {
        // run is used instead of tool so the -D option reaches the JVM before the class name.
        // DDGPipe.remoteDefault reads that property to get the server address.
        String out = run("-Dddg.remoteDefault=" + URL, DdgPipeRunner.class.getName(), "---rt", "---f", SAMPLE);
        assertTrue(out, out.endsWith("exit 0"));
        assertEquals(SAMPLE_DDG, stored("sample-project/v1/sample-project.dot"));
    }

    @Test
    public void newVersion() throws Exception {
        File second = tmp.newFolder("second");
        write(new File(second, ".mps/modules.xml"), "<project/>");
        // The first call creates all/v1.
        tool("---l", "---vp", "all", "---f", SAMPLE);
        // The server gives version 2 to any POST with new=true while v1 exists. A second POST with
        // new=true would make v3. The test expects both projects in v2, so only the first
        // submission may ask for a new version.
        String out = tool("---l", "---latest", "---vp", "all", "---f", SAMPLE, "---f", second.getPath());
        assertTrue(out, out.endsWith("exit 0"));
        assertEquals(SAMPLE_DDG, stored("all/v2/sample-project.dot"));
        // The second folder's modules.xml lists no modulePath, so its graph is just the empty
        // digraph.
        assertEquals("digraph \"second\" {\n}\n", stored("all/v2/second.dot"));
        assertFalse(new File(store, "all/v3").exists());
    }

    @Test
    public void virtualProject() throws Exception {
        assertTrue(tool("---l", "---vp", "virtual", "---f", SAMPLE).endsWith("exit 0"));
        assertEquals(SAMPLE_DDG, stored("virtual/v1/sample-project.dot"));
        // With ---vp, the project's own name is used only inside the DOT text, never as the store
        // folder.
        assertFalse(new File(store, "sample-project").exists());
        assertTrue(tool("---l", "---f", SAMPLE, "---vp").contains("MISSING VIRTUAL-PROJECT"));
    }

    @Test
    public void useCases() throws Exception {
        String out = tool("---l", "---uc", "modules", "---uc", "nope", "---f", SAMPLE);
        // "nope" is reported, but "modules" is known, so the run goes on and exits 0.
        assertTrue(out, out.contains("Failed to set all ddg use-cases") && out.contains("nope") && out.endsWith("exit 0"));
        // Only module dependencies remain: the sample.lang -> jetbrains.mps.lang.structure and
        // sample.app -> jetbrains.mps.baseLanguage edges of SAMPLE_DDG came from the languages
        // use-case.
        assertEquals("digraph \"sample-project\" {\n\t\"sample.lang\";\n\t\"sample.app\";\n"
                + "\t\"sample.app\" -> \"sample.lang\";\n}\n", stored("sample-project/v1/sample-project.dot"));

        // setUseCases adds all known use-cases only when no use-case was given at all. Here "nope"
        // was given, so useCases stays empty and canContinueAfterUseCasesError is false.
        out = tool("---l", "---uc", "nope", "---f", SAMPLE);
        assertTrue(out, out.contains("CANNOT CONTINUE") && out.endsWith("exit 255"));
    }

    @Test
    public void errors() throws Exception {
        // no MPS project
        assertTrue(tool("---l", "---f", tmp.getRoot().getPath()).contains("not an MPS project"));
        // no default remote server set
        String out = tool("---rt", "---f", SAMPLE);
        assertTrue(out, out.contains("-Dddg.remoteDefault") && out.endsWith("exit 1"));
        // no server listening
        stopServer();
        // With the server stopped, the connection fails and DDGPipe.submit wraps the IOException
        // into "Failed to submit ...".
        out = tool("---l", "---f", SAMPLE);
        assertTrue(out, out.contains("Failed to submit") && out.endsWith("exit 1"));
    }
}
