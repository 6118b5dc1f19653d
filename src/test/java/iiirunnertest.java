import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs iiirunner as a user does: appserver in its own JVM on a free port, iiirunner as a child process.
public class iiirunnertest
{
    private static final String JAVA_STR = System.getProperty("java.home") + "/bin/java";

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    private int m_nPort;

    @Before
    public void pickPort() throws Exception
    {
        // Port 0 makes the OS pick a free port. The socket closes at the end of the try, so
        // appserver can then bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            m_nPort = socket.getLocalPort();
        }
    }

    // starts appserver naming sApplet on m_nPort, then iiirunner on sClassPath with ip, port and saArgs; returns what iiirunner printed
    private String run(String sApplet, String sClassPath, String... saArgs) throws Exception
    {
        Process server = new ProcessBuilder(JAVA_STR, "-cp", "target/test-classes", "appserver",
            "" + m_nPort, sApplet, "target", "iiirunner-applet.jar").redirectErrorStream(true).start();
        try {
            // Blocks until appserver prints its startup line, which it does only after
            // server.start(). Without this, iiirunner could connect before anything listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            return runner(sClassPath, saArgs);
        } finally {
            server.destroy();
        }
    }

    // runs iiirunner on sClassPath with ip, port and saArgs; returns what it printed
    private String runner(String sClassPath, String... saArgs) throws Exception
    {
        File out = m_Folder.newFile("out.txt");
        // The -Djava.io.tmpdir setting sends any temporary files the child creates into the rule's
        // folder, which is deleted after each test.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA_STR, "-Djava.io.tmpdir=" + m_Folder.getRoot(),
            "-cp", sClassPath, "iiirunner", "ip=127.0.0.1", "port=" + m_nPort));
        command.addAll(Arrays.asList(saArgs));
        Process runner = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // This waits at most sixty seconds. destroyForcibly ends a child that timed out and makes
        // no difference to one that already exited. It runs before the assert so that no child
        // process outlives a failed test.
        boolean bEnded = runner.waitFor(60, TimeUnit.SECONDS);
        runner.destroyForcibly();
        assertTrue("iiirunner did not end", bEnded);
        return new String(Files.readAllBytes(out.toPath()));
    }

    @Test
    public void remoteStartRunsAppletFromServedJar() throws Exception
    {
        String sOut = run("stubapplet", "target/classes", "hello");
        assertTrue(sOut, sOut.contains("***** Loading stubapplet"));
        assertTrue(sOut, sOut.contains("stubapplet ip=127.0.0.1 port=" + m_nPort + " hello"));
    }

    @Test
    public void localStartRunsAppletFromClassPath() throws Exception
    {
        String sOut = run("stubapplet", "target/classes" + File.pathSeparator + "target/test-classes", "local=true");
        assertTrue(sOut, sOut.contains("stubapplet ip=127.0.0.1 port=" + m_nPort + " local=true"));
        // Local mode is expected to leave exactly one file starting with iiijar in the temp
        // folder, with a generated name rather than plain iiijar.jar, holding the stubapplet class
        // from test-classes.
        File[] jars = m_Folder.getRoot().listFiles((dir, sName) -> sName.startsWith("iiijar"));
        assertEquals(1, jars.length);
        assertNotEquals("iiijar.jar", jars[0].getName());
        try (JarFile jar = new JarFile(jars[0])) {
            assertNotNull(jar.getEntry("stubapplet.class"));
        }
    }

    @Test
    public void classWithoutMainIsReportedNotStarted() throws Exception
    {
        // java.lang.Object has no main method, so iiirunner should report NoSuchMethodException
        // instead of starting it.
        String sOut = run("java.lang.Object", "target/classes");
        assertTrue(sOut, sOut.contains("java.lang.NoSuchMethodException"));
    }

    @Test
    public void unreachableServerIsReportedAndEnds() throws Exception
    {
        // No appserver is started here, so nothing listens on m_nPort and the connection is
        // refused.
        String sOut = runner("target/classes");
        assertTrue(sOut, sOut.contains("Connection refused 127.0.0.1"));
        assertFalse(sOut, sOut.contains("NullPointerException"));
    }

    @Test
    public void urlSplitsIntoHostPortAndRequest()
    {
        assertEquals("ping", iiirunner.parseHost("http://ping:2000/INITAPP"));
        assertEquals(2000, iiirunner.parsePort("http://ping:2000/INITAPP"));
        assertEquals("/INITAPP", iiirunner.parseRequest("http://ping:2000/INITAPP"));
        // With no port in the URL, parsePort returns 80 and the request is the text after the
        // host.
        assertEquals("host", iiirunner.parseHost("http://host/x"));
        assertEquals(80, iiirunner.parsePort("http://host/x"));
        assertEquals("/x", iiirunner.parseRequest("http://host/x"));
    }
}
