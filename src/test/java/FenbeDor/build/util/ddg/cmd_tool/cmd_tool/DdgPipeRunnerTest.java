/*
 * Runs the command-line tool in a separate JVM on the compiled classes and checks its combined
 * output and exit code, for arguments that need no ddg-server: the usage text when no server
 * option is given, plugin discovery under a folder, and macro checks. The static helpers java,
 * run, tool and write are shared with SubmitTest. Because run waits for the child to end and
 * appends "exit <code>", each test can check both the messages and the status in one string.
 */
package FenbeDor.build.util.ddg.cmd_tool.cmd_tool;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The tool's arguments that need no ddg-server: usage, plugins, macros.
public class DdgPipeRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // start java on the built classes
    static ProcessBuilder java(String... args) {
        // The child uses the same java binary as the test JVM. The relative class path
        // target/classes only resolves when the tests run from the project root.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one stream carry the infos as well as the warnings and
        // errors. It also means only one pipe has to be drained, so the child cannot stall on a
        // full, unread stderr.
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    // run java to its end: its output, then "exit <code>"
    static String run(String... args) throws Exception {
        Process p = java(args).start();
        // The output is read to its end before waitFor, so the child never blocks writing to a
        // full pipe. readAllBytes returns only once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // For example, a clean run ends with "...exit 0", which is why tests check endsWith("exit
        // 0").
        return out + "exit " + p.waitFor();
    }

    // run the tool as its users do
    static String tool(String... args) throws Exception {
        // The runner's class name goes first so java starts its main with the remaining arguments.
        List<String> all = new ArrayList<String>(Arrays.asList(DdgPipeRunner.class.getName()));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void usageWithoutServerDirective() throws Exception {
        // Only a project folder is given and no server option, so the runner is expected to print
        // the missing-directive line directly followed by its usage text.
        String out = tool("---f", "stubs/sample-project");
        assertTrue(out, out.contains("MISSING SERVER DIRECTIVE!!!\n" + DdgPipeRunner.doc()));
    }

    @Test
    public void allPluginsUnder() throws Exception {
        // There are four plugin.xml files: two with an id in nested folders, one with a name but
        // no id, and one directly in the searched folder itself.
        File dir = tmp.getRoot();
        write(new File(dir, "one/META-INF/plugin.xml"), "<idea-plugin><id>p.one</id></idea-plugin>");
        write(new File(dir, "a/two/META-INF/plugin.xml"), "<idea-plugin><id>p.two</id></idea-plugin>");
        write(new File(dir, "three/META-INF/plugin.xml"), "<idea-plugin><name>three</name></idea-plugin>");
        write(new File(dir, "META-INF/plugin.xml"), "<idea-plugin><id>p.dir</id></idea-plugin>");
        // The short spelling ---a-p-u is used here and ---all-plugins-under below, so both option
        // names are exercised.
        String out = tool("---l", "---a-p-u", dir.getPath());
        // Found plugins are listed as id plus the folder holding META-INF, relative to the
        // searched folder, e.g. a/two.
        assertTrue(out, out.contains("- p.one (one)\n") && out.contains("- p.two (a/two)\n"));
        assertTrue(out, out.contains("SKIPPED: " + new File(dir, "three/META-INF").getAbsolutePath()));
        assertTrue(out, out.contains("SKIPPED: p.dir (no parent)"));
        assertTrue(out, out.endsWith("exit 0"));

        out = tool("---l", "---all-plugins-under", new File(dir, "none").getPath());
        assertTrue(out, out.contains("plugin-path does not exist"));
    }

    @Test
    public void macros() throws Exception {
        String path = tmp.getRoot().getPath();
        String out = tool("---l", "---macro", "M", path);
        assertTrue(out, out.contains("Added macro: M : " + path) && out.endsWith("exit 0"));
        out = tool("---l", "---macro", "M", path + "/none");
        assertTrue(out, out.contains("Macro-File/-Value does not exist: " + path + "/none"));
        out = tool("---l", "---macro", "M");
        assertTrue(out, out.contains("Missing Macro-File/-Value for macro: M"));
    }
}
