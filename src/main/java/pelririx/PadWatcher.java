/*
 * Turns controller state into press events. start scans once on the calling thread, then runs
 * pollOnce every POLL_MS on a daemon thread. pollOnce compares each controller's buttons with the
 * last poll and posts a PadButton to onPress through invokeLater for each button that went down.
 * The same thread rescans on request, or every RESCAN_MS while a controller is silent or a mapped
 * name is not found. controllers and rescan are volatile because other threads read or set them;
 * found, before and lastScan are touched only by start before the thread begins and by the poll
 * thread afterwards.
 */
package pelririx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import net.java.games.input.Controller;

/**
 * Polls the game controllers and foot pedals on a daemon thread and reports each button
 * press, once per press, on the Swing event thread.
 */
public class PadWatcher {

    /** How often the controllers are polled. */
    static final long POLL_MS = 10;

    /** How often a missing or silent mapped controller is looked for again. */
    static final long RESCAN_MS = 3000;

    private final JInputPads pads;
    private final Consumer<PadButton> onPress;
    /**
     * Called on the poll thread on every poll, so it has to work off the Swing thread. Its names
     * are compared with found, which holds names cleaned the way PadButton cleans them.
     */
    private final Supplier<Set<String>> mappedControllers;

    /** The controllers found by the last scan; replaced whole by each scan. */
    private volatile List<Controller> controllers = Collections.emptyList();
    /** Their names as PadButton stores them, so they compare with the mapped names. */
    private Set<String> found = Collections.emptySet();
    private volatile boolean rescan;
    private long lastScan;
    /** The button states of the last poll; a controller not in here yet fires nothing. */
    private final Map<Controller, boolean[]> before = new HashMap<>();

    public PadWatcher(JInputPads pads, Consumer<PadButton> onPress,
                      Supplier<Set<String>> mappedControllers) {
        this.pads = pads;
        this.onPress = onPress;
        this.mappedControllers = mappedControllers;
    }

    /** Scans, then polls on a daemon thread. */
    public void start() {
        scan();
        Thread t = new Thread(() -> {
            while (true) {
                pollOnce();
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and the thread.
                    return;
                }
            }
        }, "pad-watcher");
        t.setDaemon(true);
        t.start();
    }

    /** Scan again before the next poll (the setup window opened). */
    public void requestRescan() {
        rescan = true;
    }

    /** Why controllers can't be read, or null. */
    public String problem() {
        return pads.problem();
    }

    /** The names of the controllers found by the last scan. */
    public List<String> controllerNames() {
        List<String> names = new ArrayList<>();
        for (Controller c : controllers) {
            names.add(c.getName());
        }
        return names;
    }

    private void scan() {
        rescan = false;
        lastScan = System.currentTimeMillis();
        // Clearing the old states means the first poll after a scan only records a baseline, so a
        // button held during the scan is not reported.
        before.clear();
        List<Controller> now = pads.scan();
        found = new HashSet<>();
        for (Controller c : now) {
            // Button 0 is a throwaway; building a PadButton applies the same name cleanup that the
            // mapped names went through.
            found.add(new PadButton(c.getName(), 0).controller);
        }
        controllers = now;
    }

    /** One poll of every controller; a button going down is a press. */
    private void pollOnce() {
        boolean silent = false;
        for (Controller c : controllers) {
            boolean[] down = JInputPads.buttons(c);
            if (down == null) {
                silent = true;
                continue;
            }
            boolean[] last = before.put(c, down);
            // last is null on a controller's first poll, so nothing fires. Example: last {false,
            // true} and down {true, true, true} fire buttons 1 and 3, index 2 being new.
            for (int i = 0; last != null && i < down.length; i++) {
                if (down[i] && (i >= last.length || !last[i])) {
                    PadButton pressed = new PadButton(c.getName(), i + 1);
                    SwingUtilities.invokeLater(() -> onPress.accept(pressed));
                }
            }
        }
        // An unplugged pedal is looked for every few seconds until it is back.
        boolean missing = silent || !found.containsAll(mappedControllers.get());
        // A requested rescan runs at once. A missing controller waits until RESCAN_MS has passed
        // since the last scan, so polling every 10 ms doesn't turn into scanning every 10 ms.
        if (rescan || (missing && System.currentTimeMillis() - lastScan >= RESCAN_MS)) {
            scan();
        }
    }
}
