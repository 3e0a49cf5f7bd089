/*
 * Prepares and reads game controllers through JInput. create copies this system's native libraries
 * from the class path into a folder under dataDir and sets JInput's library-path property to that
 * folder; any failure becomes a message rather than an exception. After that, scan builds a fresh
 * controller environment to list what is attached, and buttons polls one controller into an array
 * of pressed flags. dataDir also serves as the per-user folder for the client's other files.
 */
package pelririx;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * Game controllers and foot pedals through JInput: where the native library goes, a fresh
 * scan of the controllers, and the state of their buttons.
 */
public final class JInputPads {

    /** Why controllers can't be read, or null. */
    private final String problem;

    private JInputPads(String problem) {
        this.problem = problem;
    }

    /** The per-user folder where the client keeps its files. */
    public static File dataDir() {
        String appData = System.getenv("APPDATA");
        // The APPDATA folder is used only on Windows with that variable set; every other case
        // falls back to a hidden folder in the home directory.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("windows");
        return windows && appData != null
                ? new File(appData, "MadTown Timing Remote")
                : new File(System.getProperty("user.home"), ".madtown-remote");
    }

    /**
     * Unpacks JInput's native library for this system from the natives jar on the class path
     * and points JInput at it. Never throws: a failure is kept as the problem.
     */
    public static JInputPads create() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Windows needs three 64-bit libraries and macOS one; every other system is treated as
        // 64-bit Linux.
        String[] libs = os.contains("windows")
                ? new String[]{"jinput-raw_64.dll", "jinput-dx8_64.dll", "jinput-wintab.dll"}
                : os.contains("mac") ? new String[]{"libjinput-osx.jnilib"}
                : new String[]{"libjinput-linux64.so"};
        try {
            // The versioned folder name keeps these copies apart from libraries of any other
            // JInput version.
            File dir = new File(dataDir(), "jinput-2.0.10");
            dir.mkdirs();
            for (String lib : libs) {
                try (InputStream in = JInputPads.class.getResourceAsStream("/" + lib)) {
                    if (in == null) {
                        // The first library missing from the class path ends create; libraries
                        // copied before it stay on disk, but the path property is never set.
                        return new JInputPads("Game controllers can't be read: " + lib
                                + " is missing from the JInput natives jar.");
                    }
                    // REPLACE_EXISTING overwrites copies from an earlier run, so each start writes
                    // the libraries afresh.
                    Files.copy(in, new File(dir, lib).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            System.setProperty("net.java.games.input.librarypath", dir.getAbsolutePath());
            return new JInputPads(null);
        } catch (Throwable t) {
            return new JInputPads("Game controllers can't be read: " + t);
        }
    }

    /** Why controllers can't be read, or null. */
    String problem() {
        return problem;
    }

    /**
     * The controllers attached now, keyboards and mice left out. JInput's default environment
     * never sees a controller plugged in later, so each scan builds a new one; it still loads
     * the plug-ins named by the {@code jinput.plugins} property.
     */
    List<Controller> scan() {
        List<Controller> out = new ArrayList<>();
        try {
            // setAccessible lets the constructor be called whatever its declared access. Any
            // failure here or in a plug-in is logged, and the controllers gathered so far are
            // returned, so the result is never null.
            Constructor<?> make = Class.forName("net.java.games.input.DefaultControllerEnvironment")
                    .getDeclaredConstructor();
            make.setAccessible(true);
            for (Controller c : ((ControllerEnvironment) make.newInstance()).getControllers()) {
                if (c.getType() != Controller.Type.KEYBOARD && c.getType() != Controller.Type.MOUSE) {
                    out.add(c);
                }
            }
        } catch (Throwable t) {
            System.err.println("Could not scan game controllers: " + t);
        }
        return out;
    }

    /** Which of the controller's buttons are down, in order; null when it stops answering. */
    static boolean[] buttons(Controller c) {
        if (!c.poll()) {
            return null;
        }
        List<Boolean> down = new ArrayList<>();
        for (Component part : c.getComponents()) {
            if (part.getIdentifier() instanceof Component.Identifier.Button) {
                // A button counts as down when its poll value is above 0.5. Its index in the array
                // plus one is the button number PadWatcher reports.
                down.add(part.getPollData() > 0.5f);
            }
        }
        boolean[] out = new boolean[down.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = down.get(i);
        }
        return out;
    }
}
