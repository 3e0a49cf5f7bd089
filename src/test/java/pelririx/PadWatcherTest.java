/*
 * Drives PadWatcher through JInput with a single pedal controller whose button state is the
 * content of a temp file, so writing "1" presses it and "0" releases it. The test checks that each
 * down edge reaches the callback exactly once and that holding the button adds nothing. It then
 * deletes the file, which removes the controller, and recreates it, expecting the watcher to find
 * it again on its own periodic rescan. The static waitFor poll is also used by PelriRixAppTest.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** PadWatcher on JInput, with the stand-in pedal from stubs/ as the only controller. */
public class PadWatcherTest {

    /**
     * Polls every 20 ms until done is true or ms has passed, then returns either way without
     * failing, so callers follow it with an assert. For example, ms = 2000 allows about 100 polls.
     */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void pressFiresOnceAndAnUnpluggedPedalIsFoundAgain() throws Exception {
        File pedal = File.createTempFile("pedal", ".txt");
        Files.writeString(pedal.toPath(), "0");
        System.setProperty("standin.pedal.file", pedal.getPath());
        // These properties must be set before JInputPads.create(), so that JInput loads only the
        // StandInPedal plugin and not its default one, leaving the file-driven pedal as the only
        // controller.
        System.setProperty("jinput.plugins", "StandInPedal");
        System.setProperty("jinput.useDefaultPlugin", "false");
        // The watcher calls presses::add while this thread reads the list, so a list that
        // tolerates concurrent reads is used.
        List<PadButton> presses = new CopyOnWriteArrayList<>();
        PadWatcher w = new PadWatcher(JInputPads.create(), presses::add, () -> Set.of("Stand-in foot pedal"));
        w.start();
        assertNull(w.problem());
        assertEquals(List.of("Stand-in foot pedal"), w.controllerNames());
        Thread.sleep(200);                       // a button already down at a scan is no press

        Files.writeString(pedal.toPath(), "1");
        waitFor(() -> !presses.isEmpty(), 2000);
        Thread.sleep(300);                       // held: nothing more
        // One press for the down edge, reported as button 1 on the controller under its own name.
        assertEquals(List.of(new PadButton("Stand-in foot pedal", 1)), presses);
        Files.writeString(pedal.toPath(), "0");
        // This gap lets the watcher see the release, so the next "1" is a fresh down edge and
        // counts as the second press.
        Thread.sleep(100);
        Files.writeString(pedal.toPath(), "1");
        waitFor(() -> presses.size() == 2, 2000);
        Files.writeString(pedal.toPath(), "0");

        // Unplugged, then plugged back in: found again with no rescan asked for.
        Files.delete(pedal.toPath());
        // Deleting the file unplugs the pedal. The wait allows one full RESCAN_MS period plus
        // slack for the watcher to drop it.
        waitFor(() -> w.controllerNames().isEmpty(), PadWatcher.RESCAN_MS + 2000);
        assertEquals(List.of(), w.controllerNames());
        Files.writeString(pedal.toPath(), "0");
        waitFor(() -> !w.controllerNames().isEmpty(), PadWatcher.RESCAN_MS + 2000);
        // Lets a scan see the pedal released first, since a button already down at a scan is not a
        // press.
        Thread.sleep(100);
        Files.writeString(pedal.toPath(), "1");
        // A third press proves that events flow again from the controller found on rescan.
        waitFor(() -> presses.size() == 3, 2000);
        assertEquals(3, presses.size());
    }
}
