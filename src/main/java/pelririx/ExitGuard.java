package pelririx;

/**
 * Guarantees the client always closes.
 *
 * When shutdown begins a detached watchdog thread is armed: if the JVM hasn't exited
 * within {@link #EXIT_LIMIT_MS} milliseconds, this thread halts the JVM on its own.
 */
public final class ExitGuard {

    private ExitGuard() { }

    /** Maximum time allowed between shutdown starting and the process ending. */
    static final long EXIT_LIMIT_MS = 8000L;

    /** Latches once shutdown has been armed, so only the first trigger starts the clock. */
    private static volatile boolean armed;

    /** The status the watchdog halts with: 1 once startup has failed, as its System.exit gives. */
    private static volatile int haltStatus;

    /** Install the shutdown hook that arms the watchdog. */
    public static void install() {
        // Runs when shutdown begins, so the watchdog covers other hooks or cleanup that hang.
        Runtime.getRuntime().addShutdownHook(new Thread(ExitGuard::arm, "exit-guard"));
    }

    /**
     * Start the clock: a daemon thread halts the JVM after {@link #EXIT_LIMIT_MS}.
     * Idempotent; safe to call more than once.
     */
    public static void arm() {
        // Only the first call starts a watchdog; later calls return here.
        if (armed) return;
        armed = true;
        Thread dog = new Thread(() -> {
            try { Thread.sleep(EXIT_LIMIT_MS); } catch (InterruptedException ignored) { }
            // halt skips any shutdown hooks still running and ends the process at once.
            Runtime.getRuntime().halt(haltStatus);
        }, "exit-watchdog");
        dog.setDaemon(true);                  // must not itself keep the JVM alive
        dog.start();
    }

    /**
     * The client failed to start: append the stack trace to startup-error.log in
     * {@code dir}, print it to stderr, show a dialog, then arm the watchdog and exit.
     * Never returns.
     */
    public static void startupFailed(String title, Throwable error, java.io.File dir) {
        // Stays empty if the log can't be written, so the dialog then omits the path.
        String where = "";
        try {
            dir.mkdirs();
            java.io.File log = new java.io.File(dir, "startup-error.log");
            // Append mode keeps earlier failures in the same log.
            try (java.io.PrintWriter pw = new java.io.PrintWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(log, true), java.nio.charset.StandardCharsets.UTF_8))) {
                pw.println(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
                        + " " + title + " " + ClientVersion.VERSION
                        + " (Java " + System.getProperty("java.version") + ") could not start:");
                error.printStackTrace(pw);
                pw.println();
            }
            where = "\n\nDetails were saved in:\n" + log.getPath();
        } catch (Throwable ignored) { }       // the dialog below still runs
        error.printStackTrace();              // to stderr, for console launches
        try {
            javax.swing.JOptionPane.showMessageDialog(null,
                    title + " could not start:\n" + error + where,
                    title, javax.swing.JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) { }
        haltStatus = 1;                       // a forced exit still reports the failure
        arm();                                // force exit even if the exit below hangs
        System.exit(1);
    }
}
