/*
 * Starts the whole client through PelriRixApp.main against a loopback FakeHost and drives its
 * Swing window as a user would. It finds components by name or text and does every read and click
 * on the event thread. One view, frame, host and pedal file are set up once and shared.
 * NAME_ASCENDING runs the tests a_ to i_ in order, and each relies on what the earlier ones left:
 * b_ connects, the later tests plunge over that connection, and i_ closes and reopens the host.
 * Plunges are checked by reading the lines the host receives, through host.next().
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client as PelriRixApp starts it, on a display, talking to a loopback host that the test
 * opens, with the stand-in pedal from stubs/ as its only game controller.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PelriRixAppTest {

    /**
     * Set once in start and never reset, so every test sees the state the previous tests left.
     */
    static PelriRixView view;
    static JFrame frame;
    static FakeHost host;
    static File pedal;

    @BeforeClass
    public static void start() throws Exception {
        // Clears the preferences node named by the madtown.prefsNode property, so plunge mappings
        // saved by an earlier run cannot change what these tests see.
        Preferences.userRoot().node(System.getProperty("madtown.prefsNode")).clear();
        pedal = File.createTempFile("pedal", ".txt");
        Files.writeString(pedal.toPath(), "0");
        // Set before main, so the app's pad watcher finds the pedal driven by this temp file.
        System.setProperty("standin.pedal.file", pedal.getPath());
        System.setProperty("jinput.plugins", "StandInPedal");
        host = new FakeHost();
        PelriRixApp.main(new String[0]);
        // An empty invokeAndWait returns only after the event thread has run everything main
        // queued, so the main view exists before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        view = (PelriRixView) PelriRixApp.getApplication().getMainView();
        frame = view.getFrame();
        // Points later connects at the loopback host. Test b_ changes this port for a moment and
        // sets it back.
        view.resultsServerPort = host.port();
    }

    @AfterClass
    public static void stop() throws Exception {
        host.close();
    }

    /**
     * Runs task on the event thread and waits for it. An exception thrown there is stored and
     * rethrown here, so the test fails on its own thread with the original exception rather than a
     * wrapped one.
     */
    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> failed = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(task.call());
            } catch (Exception e) {
                failed.set(e);
            }
        });
        if (failed.get() != null) {
            throw failed.get();
        }
        return out.get();
    }

    /**
     * For tasks with no result. invokeAndWait wraps anything thrown here in an
     * InvocationTargetException.
     */
    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** The first component of this type in the window (menus included) that passes the test. */
    static <T> T first(Container in, Class<T> type, java.util.function.Predicate<T> test) {
        // Breadth-first search over the children of in; in itself is never tested. For a JFrame
        // the menu bar is queued too, and a null menu bar is passed over, because instanceof is
        // false for null. A JMenu's items are added through getMenuComponents, because they sit in
        // its popup and are not among its own children. The result is null when nothing matches.
        List<Component> todo = new ArrayList<>(List.of(in.getComponents()));
        if (in instanceof JFrame) {
            todo.add(((JFrame) in).getJMenuBar());
        }
        while (!todo.isEmpty()) {
            Component c = todo.remove(0);
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof JMenu) {
                todo.addAll(List.of(((JMenu) c).getMenuComponents()));
            }
            if (c instanceof Container) {
                todo.addAll(List.of(((Container) c).getComponents()));
            }
        }
        return null;
    }

    /** The component with this name, or this text. */
    static <T extends Component> T find(Container in, String nameOrText, Class<T> type) {
        // A match on the component name or on button or label text. With several matches, the
        // first in breadth-first order wins.
        return first(in, type, c -> nameOrText.equals(c.getName())
                || (c instanceof AbstractButton && nameOrText.equals(((AbstractButton) c).getText()))
                || (c instanceof JLabel && nameOrText.equals(((JLabel) c).getText())));
    }

    static JLabel labelContaining(Container in, String text) {
        // Substring match. A label whose text is null is skipped.
        return first(in, JLabel.class, l -> l.getText() != null && l.getText().contains(text));
    }

    static String text(String name) throws Exception {
        return edt(() -> {
            Component c = find(frame, name, JComponent.class);
            // Any component other than a label or a text component throws ClassCastException. A
            // name that matches nothing takes the text-component branch with null and throws
            // NullPointerException, which textIs turns into false.
            return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText();
        });
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 6000 ms, enough for host round trips and reconnects.
        PadWatcherTest.waitFor(done, 6000);
    }

    static boolean textIs(String name, String expected) {
        // Swallows every failure, including a component that does not exist yet, so it can be
        // polled inside waitFor.
        try {
            return expected.equals(text(name));
        } catch (Exception e) {
            return false;
        }
    }

    static void click(String nameOrText) throws Exception {
        // doClick runs the button's listeners at once on the event thread, and invokeAndWait waits
        // for it, so synchronous effects of the click are in place when this returns.
        edt(() -> find(frame, nameOrText, AbstractButton.class).doClick());
    }

    /** Types into the bib field and presses Enter. */
    static void typeBib(String bib) throws Exception {
        // postActionEvent fires the field's action listeners as Enter would, so the text is
        // handled as a submitted bib.
        edt(() -> {
            JTextField field = find(frame, "nextBibNumberTextField", JTextField.class);
            field.setText(bib);
            field.postActionEvent();
        });
    }

    static PlungeKeys plungeKeys() throws Exception {
        // Reads the view's private plungeKeys field by reflection, so renaming that field breaks
        // these tests.
        java.lang.reflect.Field f = PelriRixView.class.getDeclaredField("plungeKeys");
        f.setAccessible(true);
        return (PlungeKeys) f.get(view);
    }

    static void press(int keyCode) throws Exception {
        PlungeKeys keys = plungeKeys();
        JTextField field = find(frame, "nextBibNumberTextField", JTextField.class);
        long now = System.currentTimeMillis();
        // Sends the press and the release straight to PlungeKeys.dispatchKeyEvent with the bib
        // field as source, so the real focus system is bypassed and the window needs no keyboard
        // focus. Both events carry the same timestamp.
        edt(() -> {
            keys.dispatchKeyEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            keys.dispatchKeyEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Clicks the menu item, then waits for the (modal) window that it opens. */
    static AtomicReference<Window> openFromMenu(String item, java.util.function.Predicate<Window> which)
            throws InterruptedException {
        // invokeLater rather than invokeAndWait, because showing a modal window blocks the click
        // until the window closes and would hang this thread. The loop keeps the last showing
        // window that passes which.
        SwingUtilities.invokeLater(() -> find(frame, item, AbstractButton.class).doClick());
        AtomicReference<Window> opened = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (which.test(w) && w.isShowing()) {
                    opened.set(w);
                }
            }
            return opened.get() != null;
        });
        return opened;
    }

    @Test
    public void a_startShowsTheMainWindow() throws Exception {
        assertEquals("MadTown Timing Remote Client", frame.getTitle());
        assertFalse(frame.getIconImages().isEmpty());
        // The frame is at least as wide as its preferred size, so its layout is not squeezed.
        assertTrue(frame.getWidth() >= frame.getPreferredSize().width);
        for (String label : new String[]{"jLabel1", "jLabel2", "jLabel3", "jLabel4", "jLabel6", "reultsLabel",
                "girlsRemainingTitle"}) {
            assertFalse(label, text(label).isBlank());
        }
        assertEquals("", text("eventCowIpTextField"));
        // The race clock reads zero until a heartbeat brings a time.
        assertEquals("0:00:00", text("raceTimeLabel"));
        for (String button : new String[]{"Search...", "Connect", "Add to Queue", "Dummy Bib (F9)",
                "PLUNGE (F10)", "Show Results View", "Clear Queue", "File", "Remote", "Help", "Exit"}) {
            assertTrue(button, edt(() -> find(frame, button, AbstractButton.class) != null));
        }
    }

    @Test
    public void b_connect() throws Exception {
        // Opens and closes a host only to learn a port with nothing listening, so the first
        // Connect is refused.
        int free;
        try (FakeHost gone = new FakeHost()) {
            free = gone.port();
        }
        edt(() -> view.resultsServerPort = free);
        edt(() -> find(frame, "eventCowIpTextField", JTextField.class).setText("127.0.0.1"));
        click("connectButton");
        // A refused connect leaves the status at "Not connected".
        assertEquals("Not connected", text("connectionStatusTextField"));
        edt(() -> view.resultsServerPort = host.port());
        click("connectButton");
        assertEquals("Connected to MadTown.", text("connectionStatusTextField"));
        // Once connected, the Connect button is disabled.
        assertFalse(edt(() -> find(frame, "connectButton", AbstractButton.class).isEnabled()));
    }

    @Test
    public void c_aboutBoxShowsTheVersionAndCloses() throws Exception {
        // The about box is found by its component name, not its title.
        AtomicReference<Window> box = openFromMenu("aboutMenuItem", w -> "aboutBox".equals(w.getName()));
        assertEquals("Version " + ClientVersion.VERSION,
                edt(() -> find((Container) box.get(), "versionLabel", JLabel.class).getText()));
        edt(() -> find((Container) box.get(), "Close", AbstractButton.class).doClick());
        waitFor(() -> !box.get().isShowing());
        assertFalse(box.get().isShowing());
    }

    @Test
    public void d_queue() throws Exception {
        BibQueuePanel panel = edt(() -> first(frame, BibQueuePanel.class, c -> true));
        BibQueueModel model = panel.getModel();
        typeBib("101");
        typeBib("102");
        typeBib("103");
        // A bib of only spaces is not queued, so the queue holds three rows and the panel reads "3
        // waiting".
        typeBib("   ");
        assertEquals(3, (int) edt(model::size));
        assertTrue(edt(() -> find(panel, "3 waiting", JLabel.class) != null));
        // A duplicate is refused and left in the field for the user to change.
        typeBib("102");
        assertEquals("Bib 102 is already in the queue.", text("statusMessageLabel"));
        assertEquals("102", text("nextBibNumberTextField"));
        // Cleared so that the rejected 102 is not later taken as a typed bib.
        edt(() -> find(frame, "nextBibNumberTextField", JTextField.class).setText(""));

        JList<?> list = edt(() -> first(panel, JList.class, c -> true));
        // Drag 103 to the top, then X on the second row.
        Rectangle top = edt(() -> list.getCellBounds(0, 0));
        // Presses on the third row (103), drags with button 1 held to the first row and releases
        // there. 103 moves to index 0 and the others shift down: [103, 101, 102].
        Rectangle third = edt(() -> list.getCellBounds(2, 2));
        mouse(list, MouseEvent.MOUSE_PRESSED, 20, third.y + 5);
        mouse(list, MouseEvent.MOUSE_DRAGGED, 20, top.y + 5);
        mouse(list, MouseEvent.MOUSE_RELEASED, 20, top.y + 5);
        assertEquals(List.of("103", "101", "102"), edt(() -> rows(model)));
        Rectangle second = edt(() -> list.getCellBounds(1, 1));
        // A press 10 px inside the right edge of the second row hits its X and removes 101: [103,
        // 101, 102] becomes [103, 102].
        mouse(list, MouseEvent.MOUSE_PRESSED, second.x + second.width - 10, second.y + 5);
        mouse(list, MouseEvent.MOUSE_RELEASED, second.x + second.width - 10, second.y + 5);
        assertEquals(List.of("103", "102"), edt(() -> rows(model)));
        click("Clear Queue");
        assertTrue(edt(model::isEmpty));
    }

    static List<String> rows(BibQueueModel m) {
        // Copies the model's rows into a plain list. Callers run it on the event thread.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < m.getSize(); i++) {
            out.add(m.getElementAt(i));
        }
        return out;
    }

    static void mouse(Component c, int id, int x, int y) throws Exception {
        // Only drag events carry BUTTON1_DOWN_MASK, because the button is held during a drag;
        // press and release name the button in the last argument instead. The click count is 1.
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    public void e_plungeTakesQueueThenTypedBibThenDummy() throws Exception {
        // Queues 201. Setting the text without Enter leaves 202 only typed, not queued.
        typeBib("201");
        edt(() -> find(frame, "nextBibNumberTextField", JTextField.class).setText("202"));
        // The queue comes first: F10 sends the queue head 201 and leaves the typed 202 in the
        // field.
        press(KeyEvent.VK_F10);
        assertEquals("PLUNGE:201", host.next());
        assertEquals("202", text("nextBibNumberTextField"));
        // With the queue empty, the typed bib 202 goes out and the field is cleared.
        click("PLUNGE (F10)");
        assertEquals("PLUNGE:202", host.next());
        assertEquals("", text("nextBibNumberTextField"));
        // With neither a queue nor a typed bib, a dummy bib of seven asterisks is sent, and the
        // status turns red (0xC62828).
        press(KeyEvent.VK_F10);
        assertEquals("PLUNGE:*******", host.next());
        assertEquals(new Color(0xC62828), edt(() -> find(frame, "statusMessageLabel", JLabel.class).getForeground()));
        // F9 and the dummy-bib button both send the same dummy bib directly.
        press(KeyEvent.VK_F9);
        assertEquals("PLUNGE:*******", host.next());
        click("sendDummyBib");
        assertEquals("PLUNGE:*******", host.next());
    }

    @Test
    public void f_raceStatusAndTimingPoint() throws Exception {
        // Heartbeat fields: clock, times waiting, finishers, the two remaining counts, then the
        // plunge and legs markers.
        host.heartbeat = "!HBS#0:05:00#0#7#4#2#plunge#legs=Swim|Bike|Run";
        // Three legs give four timing points: Any at index 0, then the end of each leg, so index 3
        // is the end of Run.
        waitFor(() -> textIs("raceTimeLabel", "0:05:00") && view.timingPointBox.getItemCount() == 4);
        assertEquals("7", text("totalFinisherLabel"));
        assertEquals("4", text("boysRemainingLabel"));
        assertEquals("2", text("girlsRemainingLabel"));
        assertEquals("3. End of Run (finish)", edt(() -> view.timingPointBox.getItemAt(3)));
        edt(() -> view.timingPointBox.setSelectedIndex(2));
        // With timing point 2 selected, the plunge is sent as "PLUNGE:301@2".
        typeBib("301");
        press(KeyEvent.VK_F10);
        assertEquals("PLUNGE:301@2", host.next());
        // The pick is remembered for the next run's points; one the course lacks falls back to Any.
        edt(() -> view.SetTimingPoints(new String[]{"Swim", "Bike", "Run"}));
        assertEquals(2, (int) edt(view.timingPointBox::getSelectedIndex));
        // A course with only Run has points 0 and 1, so the remembered index 2 cannot apply and
        // the selection falls back to 0 (Any).
        edt(() -> view.SetTimingPoints(new String[]{"Run"}));
        assertEquals(0, (int) edt(view.timingPointBox::getSelectedIndex));
        // With no legs the box is disabled.
        edt(() -> view.SetTimingPoints(null));
        assertFalse(edt(view.timingPointBox::isEnabled));
        // Restores a heartbeat without legs, so later plunges go out as plain "PLUNGE:<bib>" with
        // no @ point.
        host.heartbeat = "!HBS#0:05:00#0#7#4#2#plunge";
    }

    @Test
    public void g_resultsAndErrorsFromTheHost() throws Exception {
        // PASS fields after the marker: name, bib, start, elapsed, elapsed, amount. The results
        // list shows them as "name : bib amount", e.g. "JANE DOE : 002 $700".
        host.send("PASS:!=!X,-1,-1!=!JANE DOE!=!002!=!11:14:32!=!3:02!=!3:02!=!$700");
        waitFor(() -> view.eventResultsListModel.contains("JANE DOE : 002 $700"));
        assertTrue(view.eventResultsListModel.contains("JANE DOE : 002 $700"));
        click("showResultsView");
        assertTrue(view.rvw.isShowing());
        assertTrue(edt(() -> find(view.rvw, "JANE DOE", JLabel.class) != null && find(view.rvw, "$700", JLabel.class) != null));
        // An ERROR line from the host is shown in the status label prefixed with "Main app: ", in
        // the same red.
        host.send("ERROR:Bib 9 is not on the roster.");
        waitFor(() -> textIs("statusMessageLabel", "Main app: Bib 9 is not on the roster."));
        assertEquals("Main app: Bib 9 is not on the roster.", text("statusMessageLabel"));
        assertEquals(new Color(0xC62828), edt(() -> find(frame, "statusMessageLabel", JLabel.class).getForeground()));
    }

    @Test
    public void h_pedalSetupThenPlunge() throws Exception {
        // Found by its dialog title, because the window is modal and opened from the menu.
        AtomicReference<Window> setup = openFromMenu("plungeSetupItem",
                w -> w instanceof java.awt.Dialog && "Plunge Button Setup".equals(((java.awt.Dialog) w).getTitle()));
        Container dialog = (Container) setup.get();
        // The dialog lists the controllers the pad watcher has found, which can take a moment to
        // appear.
        waitFor(() -> labelContaining(dialog, "Game controllers / pedals found: Stand-in foot pedal") != null);
        assertTrue(labelContaining(dialog, "Game controllers / pedals found: Stand-in foot pedal") != null);
        // A reserved key is refused.
        edt(() -> find(dialog, "Add Button...", AbstractButton.class).doClick());
        press(KeyEvent.VK_F10);
        assertTrue(edt(() -> labelContaining(dialog, "F10 already plunges. Try another button.") != null));
        edt(() -> find(dialog, "Add Button...", AbstractButton.class).doClick());
        // Armed again, a pedal press is captured and mapped to Plunge.
        pedal("1");
        waitFor(() -> labelContaining(dialog, "Mapped Button 1 on Stand-in foot pedal to Plunge.") != null);
        assertTrue(labelContaining(dialog, "Mapped Button 1 on Stand-in foot pedal to Plunge.") != null);
        pedal("0");
        // Released and pressed again, the pedal is now mapped, so while the dialog is open it is
        // only reported as detected and nothing is sent.
        pedal("1");
        waitFor(() -> labelContaining(dialog, "Plunge button detected: Button 1 on Stand-in foot pedal") != null);
        assertTrue(labelContaining(dialog, "Plunge button detected: Button 1 on Stand-in foot pedal (test only, nothing sent)") != null);
        pedal("0");
        edt(() -> find(dialog, "Close", AbstractButton.class).doClick());
        // Nothing reached the host during setup.
        assertNull(host.lines.poll());
        typeBib("501");
        typeBib("502");
        // After the dialog closes, the mapped pedal plunges the queue head 501.
        pedal("1");
        assertEquals("PLUNGE:501", host.next());
        Thread.sleep(300);                        // held: one plunge
        pedal("0");
        // Holding and releasing the pedal sends nothing more.
        assertNull(host.lines.poll());
        // The mapping was saved, so a fresh PlungeKeys reads it back from preferences.
        assertEquals(List.of(new PadButton("Stand-in foot pedal", 1)), new PlungeKeys(null).getMappedPads());
        // Removes 502, which is still queued.
        click("Clear Queue");
    }

    static void pedal(String state) throws Exception {
        // The 150 ms pause gives the watcher time to see each state before the next write, so a
        // quick 0 then 1 is not missed.
        Files.writeString(pedal.toPath(), state);
        Thread.sleep(150);
    }

    @Test
    public void i_reconnectSendsHeldPlunges() throws Exception {
        int port = host.port();
        // Closing the host drops the connection, and the client reports that it is reconnecting.
        host.close();
        waitFor(() -> textIs("connectionStatusTextField", "Connection lost. Reconnecting..."));
        assertEquals("Connection lost. Reconnecting...", text("connectionStatusTextField"));
        typeBib("601");
        press(KeyEvent.VK_F10);
        // The plunge is held while disconnected, and the status says it will be sent later.
        assertTrue(text("statusMessageLabel").startsWith("Not connected: the plunge will be sent"));
        // Reopens on the same port. The client reconnects on its own and sends the held plunge
        // once.
        host = new FakeHost(port);
        waitFor(() -> textIs("connectionStatusTextField", "Connected to MadTown."));
        assertEquals("Connected to MadTown.", text("connectionStatusTextField"));
        assertEquals("PLUNGE:601", host.next());
    }
}
