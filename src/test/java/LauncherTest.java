/*
 * Checks a Launcher class on target/classes by running it in a separate JVM and comparing its exit
 * code and merged output with expected text. Each test writes, into its own temporary folder, a
 * class-path file whose lines name folders or jars holding the compiled AppStandIn class, then has
 * Launcher start AppStandIn, which prints its arguments and java.class.path. compileStandIn must
 * run before the tests, because classes and jar copy the bytes it stores in standIn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
    /**
     * Each expected class-path entry is followed by this separator, so two entries on Unix read
     * "a:b:".
     */
    private static final String SEP = File.pathSeparator;
    /**
     * Set once by compileStandIn and shared by every test.
     */
    private static byte[] standIn;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The launched class is the stand-in from stubs/, kept off the child JVM's own class path.
    @BeforeClass
    public static void compileStandIn() throws Exception {
        File out = new File("target/stubs");
        out.mkdirs();
        // The compiler returns 0 on success; the class goes to target/stubs so it never lands on
        // the child's own class path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.getPath(), "stubs/AppStandIn.java"));
        standIn = Files.readAllBytes(new File(out, "AppStandIn.class").toPath());
    }

    /**
     * classes("OWB_HOME", "lib") gives tmp/OWB_HOME/lib holding AppStandIn.class.
     */
    private File classes(String... path) throws IOException {
        File dir = tmp.newFolder(path);
        Files.write(new File(dir, "AppStandIn.class").toPath(), standIn);
        return dir;
    }

    /**
     * The single entry sits at the jar root, matching AppStandIn having no package.
     */
    private File jar(File file) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        out.putNextEntry(new JarEntry("AppStandIn.class"));
        out.write(standIn);
        out.close();
        return file;
    }

    /**
     * Writes one line per argument, in order, and returns the path that Launcher takes as its
     * first argument.
     */
    private String cpFile(String... lines) throws IOException {
        File file = tmp.newFile();
        PrintWriter out = new PrintWriter(file);
        for (String line : lines) {
            out.println(line);
        }
        out.close();
        return file.getPath();
    }

    // Runs a child JVM on target/classes; gives its exit code, a newline, then its output.
    private String run(String... args) throws Exception {
        // Uses the same Java install as the test run, with only target/classes on the class path,
        // so AppStandIn is reachable only through the class-path file.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes"));
        cmd.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        // Merging stderr into the log lets usage, error and debug messages show up in the returned
        // text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        int code = p.waitFor();
        return code + "\n" + new String(Files.readAllBytes(log.toPath()));
    }

    /**
     * Matches AppStandIn's two printed lines; args come in List form, such as "[one, two three]".
     */
    private static String launched(String args, String classPath) {
        return "args: " + args + "\njava.class.path: " + classPath + "\n";
    }

    @Test
    public void launchesWithArgumentsAndClassPathInFileOrder() throws Exception {
        File dir = classes("classes");
        File jar = jar(new File(tmp.getRoot(), "app.jar"));
        // Only dir and jar should come out, so the comment and blank lines are dropped and the
        // spaces around dir are trimmed.
        String cp = cpFile("# a comment", "", "  " + dir + "  ", jar.getPath());
        // DEBUG would report a comment or blank line taken as a missing entry.
        assertEquals("0\n" + launched("[one, two three]", dir + SEP + jar + SEP),
                run("-DDEBUG=true", "Launcher", cp, "AppStandIn", "one", "two three"));
    }

    @Test
    public void expandsEachHomePrefixFromItsProperty() throws Exception {
        // Each name is passed as a -D property pointing at the parent of its lib folder, so
        // "$OWB_HOME/lib" should become tmp/OWB_HOME/lib.
        String[] homes = {"OWB_HOME", "ORA_HOME", "JDK_HOME", "OEM_HOME", "IAS_HOME"};
        List<String> args = new ArrayList<String>();
        String[] lines = new String[homes.length];
        String expected = "";
        for (int i = 0; i < homes.length; i++) {
            File dir = classes(homes[i], "lib");
            args.add("-D" + homes[i] + "=" + dir.getParent());
            lines[i] = "$" + homes[i] + "/lib";
            expected += dir + SEP;
        }
        args.addAll(Arrays.asList("Launcher", cpFile(lines), "AppStandIn"));
        assertEquals("0\n" + launched("[]", expected), run(args.toArray(new String[0])));
    }

    @Test
    public void addsTheJarsOfAFolderInsteadOfTheFolder() throws Exception {
        // lib holds only app.jar, and the expected class path lists the jar, not lib.
        File lib = tmp.newFolder("lib");
        File jar = jar(new File(lib, "app.jar"));
        assertEquals("0\n" + launched("[]", jar + SEP),
                run("Launcher", cpFile(lib.getPath()), "AppStandIn"));
    }

    @Test
    public void skipsMissingEntriesAndReportsThemOnlyInDebug() throws Exception {
        File dir = classes("classes");
        File missingJar = new File(tmp.getRoot(), "missing.jar");
        File missingDir = new File(tmp.getRoot(), "missing");
        String cp = cpFile(missingJar.getPath(), missingDir.getPath(), dir.getPath());
        String launched = launched("[]", dir + SEP);
        assertEquals("0\n" + launched, run("Launcher", cp, "AppStandIn"));
        String debug = run("-DDEBUG=true", "Launcher", cp, "AppStandIn");
        // Debug messages must come before AppStandIn's output, because the text ends with it.
        assertTrue(debug, debug.startsWith("0\n") && debug.endsWith(launched));
        assertTrue(debug, debug.contains("Cannot find and load the jar file '" + missingJar + "'"));
        assertTrue(debug, debug.contains("Cannot find the directory '" + missingDir + "'"));
    }

    @Test
    public void exitsWithStatusOneOnMistakes() throws Exception {
        assertEquals("1\nUsage: java Launcher <classpath-file> <main-class> [args]\n",
                run("Launcher", "only-one"));
        File none = new File(tmp.getRoot(), "none");
        assertEquals("1\nCannot find classpath file " + none + "\n",
                run("Launcher", none.getPath(), "AppStandIn"));
        // An unknown main class gives status 1 and a message naming the dynamic classloader.
        String unknown = run("Launcher", cpFile(classes("classes").getPath()), "NoSuchClass");
        assertTrue(unknown, unknown.startsWith("1\n") && unknown.contains("dynamic classloader failed"));
    }
}
