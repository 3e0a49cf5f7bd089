/*
 * Unit tests of PlungeKeys without a window. Key events go straight to dispatchKeyEvent, pad
 * presses to padPressed, and remote-keyboard input through RawKeyboard.fake, while a Listener
 * records each plunge or dummy. Every test starts from cleared preferences, so a fresh
 * PlungeKeys(null) afterwards reads back only what the instance under test saved. A capture
 * callback receives the next press of any button, a detect callback receives presses of mapped
 * buttons without firing them, and with neither set a mapped press fires the listener once.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The plunge buttons as the view joins them: keys, remote keys and pad buttons. */
public class PlungeKeysTest {

    private final List<String> fired = new ArrayList<>();
    private final List<Object> seen = new ArrayList<>();
    private PlungeKeys keys;
    private final JTextField field = new JTextField();

    @Before
    public void setUp() throws Exception {
        Preferences.userRoot().node(System.getProperty("madtown.prefsNode")).clear();
        keys = new PlungeKeys(new PlungeKeys.Listener() {
            public void plunge() { fired.add("plunge"); }
            public void dummyBib() { fired.add("dummy"); }
        });
    }

    private boolean key(int id, int code, char ch, long when, int mods) {
        // AWT requires KEY_TYPED events to carry VK_UNDEFINED (0) as the key code and throws
        // otherwise, so typed events pass only the character.
        return keys.dispatchKeyEvent(new KeyEvent(field, id, when, mods, id == KeyEvent.KEY_TYPED ? 0 : code, ch));
    }

    private static void settle() throws Exception {
        // Returns once the event thread has run everything already queued. The tests call it
        // before checking presses that arrive through RawKeyboard.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void padButtonCaptureDetectAndPlunge() {
        PadButton pedal = new PadButton("USB Pedal", 1);
        keys.setPadCapture(seen::add);
        // In capture mode even an unmapped pedal is reported, and nothing fires.
        keys.padPressed(pedal);
        assertEquals(List.of(pedal), seen);
        assertTrue(fired.isEmpty());
        keys.addPad(pedal);
        keys.setPadDetect(seen::add);
        // In detect mode the mapped pedal is reported but does not fire.
        keys.padPressed(pedal);
        assertEquals(2, seen.size());
        assertTrue(fired.isEmpty());
        keys.setPadDetect(null);
        // With detect off, mapped button 1 fires once, and button 2 on the same pedal is ignored.
        keys.padPressed(pedal);
        keys.padPressed(new PadButton("USB Pedal", 2));
        assertEquals(List.of("plunge"), fired);
        // Kept in the user preferences.
        assertEquals(List.of(pedal), new PlungeKeys(null).getMappedPads());
        assertEquals(java.util.Set.of("USB Pedal"), keys.mappedControllers());
    }

    @Test
    public void padButtonIdAndParse() {
        PadButton p = new PadButton(" Pedal;2|x ", 3);
        // The name is trimmed, ';' becomes ',' and '|' becomes '/', so the only '|' in the id is
        // the one before the button number and parse can split there.
        assertEquals("pad:Pedal,2/x|3", p.id());
        assertEquals(p, PadButton.parse(p.id()));
        assertEquals("Button 3 on Pedal,2/x", p.describe());
        // Parse returns null for another prefix, an empty name, a non-numeric button and null.
        assertNull(PadButton.parse("dev:Pedal|3"));
        assertNull(PadButton.parse("pad:|3"));
        assertNull(PadButton.parse("pad:Pedal|three"));
        assertNull(PadButton.parse(null));
    }

    @Test
    public void remoteKeyCaptureDetectAndPlunge() throws Exception {
        RawKeyboard raw = RawKeyboard.fake(keys::devicePressed);
        keys.setRawKeyboard(raw);
        assertTrue(keys.devicesAvailable());
        String remote = "HID#VID_1D57&PID_AD02";
        keys.setDeviceCapture(seen::add);
        // A modifier pressed and released alone is not captured, so seen holds only the key that
        // follows.
        raw.feed(remote, 0x10, false);          // Shift alone is no button
        raw.feed(remote, 0x10, true);
        raw.feed(remote, 0x42, false);
        raw.feed(remote, 0x42, true);
        settle();
        DeviceKey b = new DeviceKey(remote, 0x42);
        assertEquals(List.of(b), seen);
        keys.addDevice(b);
        keys.setDeviceDetect(seen::add);
        raw.feed(remote, 0x42, false);
        raw.feed(remote, 0x42, true);
        settle();
        assertEquals(2, seen.size());
        keys.setDeviceDetect(null);
        raw.feed(remote, 0x42, false);
        // Repeated down events of a held key, and the same key code from another device, fire
        // nothing: exactly one plunge.
        raw.feed(remote, 0x42, false);          // auto-repeat of the held key
        raw.feed(remote, 0x42, true);
        raw.feed("HID#VID_046D&PID_C31C", 0x42, false);   // the same key on another keyboard
        settle();
        assertEquals(List.of("plunge"), fired);
        assertEquals(List.of(b), new PlungeKeys(null).getMappedDevices());
    }

    @Test
    public void ordinaryCopyOfARemoteKeyIsSwallowed() throws Exception {
        RawKeyboard raw = RawKeyboard.fake(keys::devicePressed);
        keys.setRawKeyboard(raw);
        keys.addDevice(new DeviceKey("HID#VID_1D57&PID_AD02", 0x42));
        // While the mapped remote key is down, the ordinary key events the system also delivers
        // for it are swallowed: press, typed and release all return true. The next different key
        // is passed on (false).
        raw.feed("HID#VID_1D57&PID_AD02", 0x42, false);
        long now = System.currentTimeMillis();
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B, 'b', now, 0));
        assertTrue(key(KeyEvent.KEY_TYPED, 0, 'b', now, 0));
        assertTrue(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_B, 'b', now, 0));
        assertFalse(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_C, 'c', now, 0));
        settle();
        assertEquals(List.of("plunge"), fired);
    }

    @Test
    public void keysPlungeOncePerPress() {
        long t = 1000;
        // Default F10 plunges and F9 sends a dummy. The release of a plunge key is swallowed too,
        // so it never reaches the field.
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED, t, 0));
        assertTrue(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED, t + 50, 0));
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED, t + 100, 0));
        // An unmapped key goes to the field; a mapped one needs its exact modifiers.
        assertFalse(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'p', t + 200, 0));
        keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.SHIFT_DOWN_MASK));
        // A mapped stroke matches only with its exact modifiers: P without Shift goes to the
        // field.
        assertFalse(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'p', t + 300, 0));
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'P', t + 400, InputEvent.SHIFT_DOWN_MASK));
        // The typed character of a mapped press is swallowed as well, so no "P" appears in the bib
        // field.
        assertTrue(key(KeyEvent.KEY_TYPED, 0, 'P', t + 400, InputEvent.SHIFT_DOWN_MASK));
        // Held: the repeats are swallowed and fire nothing.
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'P', t + 430, InputEvent.SHIFT_DOWN_MASK));
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'P', t + 460, InputEvent.SHIFT_DOWN_MASK));
        assertEquals(List.of("plunge", "dummy", "plunge"), fired);
        // While the setup window is open a press is only reported.
        keys.setDetect(seen::add);
        // In detect mode F10 is reported and swallowed without firing: one seen, still three
        // fired.
        assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED, t + 5000, 0));
        assertEquals(1, seen.size());
        assertEquals(3, fired.size());
        // Only the added stroke is stored in preferences, not the F10 and F9 defaults.
        assertEquals(List.of(KeyStroke.getKeyStroke("shift pressed P")), new PlungeKeys(null).getMapped());
    }

    @Test
    public void reservedKeysAreRefused() {
        // Any number key is refused, whatever its modifiers, as are Enter and F10. Space is
        // allowed (null reason).
        assertEquals("Number keys are needed for typing bib numbers.",
                PlungeKeys.reservedReason(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK)));
        assertEquals("Enter is needed for typing bib numbers.",
                PlungeKeys.reservedReason(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
        assertEquals("F10 already plunges.", PlungeKeys.reservedReason(KeyStroke.getKeyStroke("F10")));
        assertNull(PlungeKeys.reservedReason(KeyStroke.getKeyStroke("SPACE")));
        assertEquals("Ctrl+Shift+P", PlungeKeys.describe(KeyStroke.getKeyStroke("ctrl shift P")));
    }
}
