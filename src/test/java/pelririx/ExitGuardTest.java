/*
 * Checks a startup failure, a normal exit and a stuck shutdown by launching the client in separate
 * JVMs through child, each with a fresh temporary home. With hang, Child installs ExitGuard, adds
 * a shutdown hook that sleeps a minute and calls System.exit. With any other argument, it starts
 * PelriRixApp and clicks the Exit menu item on the Swing thread.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Starting and ending the client, each in a process of its own. */
public class ExitGuardTest {

    /** The child process: the client left by File → Exit, or a shutdown that hangs. */
    public static class Child {
        public static void main(String[] args) throws Exception {
            if (args[0].equals("hang")) {
                ExitGuard.install();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        Thread.sleep(60_000);
                    } catch (InterruptedException ignored) { }
                }));
                System.exit(3);
            }
            PelriRixApp.main(new String[0]);
            // The pause gives the application time to build its main frame before the menu item is
            // looked up.
            Thread.sleep(1500);
            SwingUtilities.invokeLater(() -> PelriRixAppTest.find(
                    PelriRixApp.getApplication().getMainFrame(), "exitMenuItem", AbstractButton.class).doClick());
        }
    }

    static Process child(File home, String... args) throws Exception {
        // The child reuses this JVM's java binary and class path. user.home points at the temp
        // folder, and the parent's prefs node property is passed on. args come after these, so JVM
        // options in args must precede the class name.
        List<String> cmd = new java.util.ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Dmadtown.prefsNode=" + System.getProperty("madtown.prefsNode")));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    @Test
    public void startThatCannotBuildItsWindowLogsAndExitsWithOne() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Headless mode makes building the window fail, which must end in exit code 1 and a
        // startup log in the home folder.
        Process p = child(home, "-Djava.awt.headless=true", "pelririx.PelriRixApp");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        String log = Files.readString(new File(home, ".madtown-remote/startup-error.log").toPath());
        assertTrue(log, log.contains("MadTown Timing Remote Client " + ClientVersion.VERSION));
        assertTrue(log, log.contains("HeadlessException"));
    }

    @Test
    public void fileExitEndsTheProcess() throws Exception {
        Process p = child(Files.createTempDirectory("home").toFile(), "pelririx.ExitGuardTest$Child", "menu");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void hangingShutdownIsHaltedWithinTheLimit() throws Exception {
        long start = System.currentTimeMillis();
        Process p = child(Files.createTempDirectory("home").toFile(), "pelririx.ExitGuardTest$Child", "hang");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        long took = System.currentTimeMillis() - start;
        // The process must last at least EXIT_LIMIT_MS, yet end within 10 s after that, long
        // before the 60 s hook would finish.
        assertTrue("took " + took, took >= ExitGuard.EXIT_LIMIT_MS && took < ExitGuard.EXIT_LIMIT_MS + 10_000);
    }
}
