package pelririx;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

/**
 * Maps extra buttons to the Plunge action: plain keys, keys tied to one specific
 * keyboard/remote while the raw keyboard listener runs, and game controller or pedal
 * buttons. The mappings are kept in the user preferences.<p>
 *
 * F10 always plunges; F9 always sends a dummy bib (a time with no bib).
 */
public class PlungeKeys implements KeyEventDispatcher {

    private static final String PREF_KEY = "plungeKeys";

    private static final String PREF_PADS = "plungePadButtons";

    private static final String PREF_DEVICES = "plungeDeviceKeys";

    /** Receives the actions fired by plunge buttons */
    public interface Listener {
        void plunge();

        void dummyBib();
    }

    private final Listener listener;

    /**
     * The node defaults to madtown/pelririx and can be changed with the madtown.prefsNode
     * system property.
     */
    private final Preferences prefs = Preferences.userRoot().node(
        System.getProperty("madtown.prefsNode", "madtown/pelririx"));

    private final List<KeyStroke> mapped = new ArrayList<>();
    /**
     * Maps a key code to the time of its last swallowed press. While an entry exists, the release
     * of that key is swallowed too.
     */
    private final Map<Integer, Long> held = new HashMap<>();
    private boolean suppressTyped;
    private Consumer<KeyStroke> capture;
    private Consumer<KeyStroke> detect;

    /**
     * Copy-on-write lists: iteration works on a snapshot, so an add or remove during a loop over
     * them doesn't throw.
     */
    private final List<PadButton> pads = new CopyOnWriteArrayList<>();
    private Consumer<PadButton> padCapture;
    private Consumer<PadButton> padDetect;

    private final List<DeviceKey> devices = new CopyOnWriteArrayList<>();
    private Consumer<DeviceKey> deviceCapture;
    private Consumer<DeviceKey> deviceDetect;

    /** The raw keyboard listener, if any */
    private volatile RawKeyboard raw;

    public PlungeKeys(Listener listener) {
        this.listener = listener;
        load();
    }

    /** Enables device-specific keys */
    public void setRawKeyboard(RawKeyboard raw) {
        this.raw = raw;
    }

    /** The raw keyboard listener, or {@code null} */
    public RawKeyboard rawKeyboard() {
        return raw;
    }

    /** Whether device-specific keys can be captured right now */
    public boolean devicesAvailable() {
        // The volatile field is read once, so the null check and running() use the same listener.
        RawKeyboard r = raw;
        return r != null && r.running();
    }

    public List<DeviceKey> getMappedDevices() {
        return new ArrayList<>(devices);
    }

    public boolean isDeviceMapped(DeviceKey key) {
        return devices.contains(key);
    }

    public void addDevice(DeviceKey key) {
        if (!devices.contains(key)) {
            devices.add(key);
            save();
        }
    }

    public void removeDevice(DeviceKey key) {
        if (devices.remove(key)) {
            save();
        }
    }

    /** When set, the next device-key press goes to this instead of plunging */
    public void setDeviceCapture(Consumer<DeviceKey> capture) {
        deviceCapture = capture;
    }

    /** Test mode: while the setup window is open, mapped device presses are reported and nothing is sent */
    public void setDeviceDetect(Consumer<DeviceKey> detect) {
        deviceDetect = detect;
    }

    /**
     * A device-specific key press from the raw keyboard listener. Modifier keys are
     * ignored.
     */
    public void devicePressed(DeviceKey key) {
        // Modifier keys alone are never captured or mapped, so pressing Shift during Add Button...
        // doesn't end the capture.
        if (isWindowsModifier(key.vk)) {
            return;
        }
        if (deviceCapture != null) {
            // One-shot: the capture is cleared before the consumer runs, so the consumer can
            // install a new one. The press is never also treated as a plunge.
            Consumer<DeviceKey> c = deviceCapture;
            deviceCapture = null;
            c.accept(key);
            return;
        }
        if (!devices.contains(key)) {
            return;
        }
        if (deviceDetect != null) {
            deviceDetect.accept(key);
        } else if (listener != null) {
            listener.plunge();
        }
    }

    /**
     * True when this AWT key code belongs to a mapped device key that the raw keyboard
     * listener saw within the last {@link #SWALLOW_MS}: the focus-side copy of a press
     * that was already handled.
     */
    private boolean isRemoteCopy(int keyCode) {
        RawKeyboard r = raw;
        if (r == null || keyCode == KeyEvent.VK_UNDEFINED) {
            return false;
        }
        for (DeviceKey d : devices) {
            // Matches on key code alone, ignoring modifiers, against every mapped device key.
            // r.recent decides whether that device key was seen within SWALLOW_MS.
            if (DeviceKey.javaKeyCode(d.vk) == keyCode
                    && r.recent(d, SWALLOW_MS)) {
                return true;
            }
        }
        return false;
    }

    public List<PadButton> getMappedPads() {
        return new ArrayList<>(pads);
    }

    public boolean isPadMapped(PadButton pad) {
        return pads.contains(pad);
    }

    public void addPad(PadButton pad) {
        if (!pads.contains(pad)) {
            pads.add(pad);
            save();
        }
    }

    public void removePad(PadButton pad) {
        if (pads.remove(pad)) {
            save();
        }
    }

    /** Names of the controllers that have any mapped button */
    public Set<String> mappedControllers() {
        Set<String> names = new HashSet<>();
        for (PadButton p : pads) {
            names.add(p.controller);
        }
        return names;
    }

    /** When set, the next pad press goes to this instead of plunging */
    public void setPadCapture(Consumer<PadButton> capture) {
        padCapture = capture;
    }

    /** Test mode: while the setup window is open, mapped pad presses are reported and nothing is sent */
    public void setPadDetect(Consumer<PadButton> detect) {
        padDetect = detect;
    }

    /** A game-controller/pedal button press */
    public void padPressed(PadButton pad) {
        if (padCapture != null) {
            // Same one-shot rule as device capture.
            Consumer<PadButton> c = padCapture;
            padCapture = null;
            c.accept(pad);
            return;
        }
        if (!pads.contains(pad)) {
            return;
        }
        if (padDetect != null) {      // the setup window is open: report, don't plunge
            padDetect.accept(pad);
        } else if (listener != null) {
            listener.plunge();
        }
    }

    public void install() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    public List<KeyStroke> getMapped() {
        return new ArrayList<>(mapped);
    }

    public boolean isMapped(KeyStroke ks) {
        return mapped.contains(ks);
    }

    public void add(KeyStroke ks) {
        if (!mapped.contains(ks)) {
            mapped.add(ks);
            save();
        }
    }

    public void remove(KeyStroke ks) {
        if (mapped.remove(ks)) {
            save();
        }
    }

    /**
     * When set, the next key press goes to this consumer instead of the typing field -
     * used by the setup window's "Add Button..." capture.
     */
    public void setCapture(Consumer<KeyStroke> capture) {
        this.capture = capture;
    }

    /**
     * Test mode: while the setup window is open, mapped-key presses are reported here
     * and nothing is sent or typed.
     */
    public void setDetect(Consumer<KeyStroke> detect) {
        this.detect = detect;
    }

    /**
     * Returns why this key can't be mapped (it is needed for typing bib numbers or
     * already has a fixed action); {@code null} if the key is safe to map
     */
    public static String reservedReason(KeyStroke ks) {
        // Only the key code is checked, so modifiers don't make a key mappable: Ctrl+1 is refused
        // just like 1.
        int code = ks.getKeyCode();
        if ((code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)
                || (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9)) {
            return "Number keys are needed for typing bib numbers.";
        }
        if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_BACK_SPACE
                || code == KeyEvent.VK_DELETE || code == KeyEvent.VK_TAB) {
            return KeyEvent.getKeyText(code) + " is needed for typing bib numbers.";
        }
        if (code == KeyEvent.VK_F10) {
            return "F10 already plunges.";
        }
        if (code == KeyEvent.VK_F9) {
            return "F9 is the Send Dummy Bib key.";
        }
        return null;
    }

    public static String describe(KeyStroke ks) {
        // Lock and mouse-button bits are masked out, so only Ctrl, Shift, Alt and Meta are shown.
        String mods = InputEvent.getModifiersExText(ks.getModifiers()
            & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK
            | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK));
        String key = KeyEvent.getKeyText(ks.getKeyCode());
        return mods.isEmpty() ? key : mods + "+" + key;
    }

    /**
     * Whether a Windows virtual-key code is a modifier: Shift, Ctrl, Alt, the Windows
     * keys, the Apps key, or the left/right Shift, Ctrl and Alt codes
     */
    static boolean isWindowsModifier(int code) {
        return code == 0x10 || code == 0x11
            || code == 0x12
            || code == 0x5B || code == 0x5C || code == 0x5D
            || (code >= 0xA0 && code <= 0xA5);
    }

    private static boolean isModifierKey(int code) {
        return code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL
            || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META
            || code == KeyEvent.VK_ALT_GRAPH
            || code == KeyEvent.VK_WINDOWS || code == KeyEvent.VK_CONTEXT_MENU
            || code == KeyEvent.VK_UNDEFINED;
    }

    /** How recently a device key must have been seen for its AWT copy to be swallowed */
    static final long SWALLOW_MS = 300;

    /**
     * A repeated press of a held key within this long of the last one is treated as
     * auto-repeat: it is swallowed but fires nothing.
     */
    private static final long REPEAT_MS = 1100;

    /**
     * Swallows presses of F10, F9 and the mapped plunge keys and fires their action;
     * auto-repeat from a held key fires one plunge, not a stream
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // KEY_TYPED carries no key code, so it can only be matched through the flag set by the
        // preceding press.
        if (e.getID() == KeyEvent.KEY_TYPED) {
            // swallow the character of a press that was consumed
            if (suppressTyped) {
                suppressTyped = false;
                return true;
            }
            return false;
        }
        int key = e.getKeyCode();
        if (isModifierKey(key)) {
            return false;
        }
        // the raw keyboard listener already handled this press from a mapped device
        if (deviceCapture == null && isRemoteCopy(key)) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                suppressTyped = e.getKeyChar() != KeyEvent.CHAR_UNDEFINED;
            }
            return true;
        }
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            // Removing the entry also resets repeat detection, so the next press after a release
            // fires again.
            return held.remove(key) != null;   // swallow the release of a swallowed press
        }
        if (e.getID() != KeyEvent.KEY_PRESSED) {
            return false;
        }
        // A new press clears any leftover flag, so the flag can't eat the character of an
        // unrelated key.
        suppressTyped = false;
        // Masked to the same four modifiers as describe, so mouse-button and other extended bits
        // never make a stroke differ from the stored one.
        KeyStroke ks = KeyStroke.getKeyStroke(key, e.getModifiersEx()
            & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK
            | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK));
        if (capture != null) {
            // Same one-shot rule as device capture. The character and the release of the captured
            // key are swallowed too.
            Consumer<KeyStroke> c = capture;
            capture = null;
            suppressTyped = e.getKeyChar() != KeyEvent.CHAR_UNDEFINED;
            held.put(key, e.getWhen());   // its matching KEY_RELEASED must be swallowed too
            c.accept(ks);
            return true;
        }
        // F9 and F10 match by key code with any modifiers held. Mapped keys need exactly the
        // stored modifier set.
        boolean dummy = key == KeyEvent.VK_F9;
        if (!dummy && key != KeyEvent.VK_F10 && !mapped.contains(ks)) {
            return false;
        }
        suppressTyped = e.getKeyChar() != KeyEvent.CHAR_UNDEFINED;
        long now = e.getWhen();
        // Every repeat refreshes the time. A key held with auto-repeat every 30 ms therefore fires
        // once and keeps being swallowed. It fires again only after a release or after a gap of at
        // least 1100 ms between presses.
        Long last = held.put(key, now);
        if (last != null && now - last < REPEAT_MS) {
            return true;   // held-key repeat: already fired; keep swallowing
        }
        // In test mode F9 and F10 are reported as well, so nothing at all is sent.
        if (detect != null) {         // the setup window is open: report, don't send
            detect.accept(ks);
        } else if (dummy) {
            listener.dummyBib();
        } else {
            listener.plunge();
        }
        return true;
    }

    private void load() {
        devices.clear();
        // Each list is stored as ';'-joined entries. Entries that don't parse, and duplicates, are
        // dropped.
        for (String part : prefs.get(PREF_DEVICES, "").split(";")) {
            DeviceKey d = DeviceKey.parse(part.trim());
            if (d != null && !devices.contains(d)) {
                devices.add(d);
            }
        }
        pads.clear();
        for (String part : prefs.get(PREF_PADS, "").split(";")) {
            PadButton p = PadButton.parse(part.trim());
            if (p != null && !pads.contains(p)) {
                pads.add(p);
            }
        }
        mapped.clear();
        for (String part : prefs.get(PREF_KEY, "").split(";")) {
            // Blank parts are skipped, including the single part produced by an empty preference.
            // KeyStroke.getKeyStroke returns null for text it can't parse.
            KeyStroke ks = part.trim().isEmpty() ? null : KeyStroke.getKeyStroke(part.trim());
            if (ks != null && !mapped.contains(ks)) {
                mapped.add(ks);
            }
        }
    }

    /**
     * All three lists are rewritten on every change, whichever one changed.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (KeyStroke ks : mapped) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Written in KeyStroke's text form, for example "shift pressed P", which
            // getKeyStroke(String) reads back in load.
            sb.append(ks.toString());
        }
        prefs.put(PREF_KEY, sb.toString());
        StringBuilder ps = new StringBuilder();
        for (PadButton p : pads) {
            if (ps.length() > 0) {
                ps.append(';');
            }
            ps.append(p.id());
        }
        prefs.put(PREF_PADS, ps.toString());
        StringBuilder ds = new StringBuilder();
        for (DeviceKey d : devices) {
            if (ds.length() > 0) {
                ds.append(';');
            }
            ds.append(d.id());
        }
        prefs.put(PREF_DEVICES, ds.toString());
        try {
            // A failed flush is only logged. The mappings stay in effect in memory for this
            // session.
            prefs.flush();
        } catch (Exception e) {
            System.err.println("Could not save plunge buttons: " + e.getMessage());
        }
    }
}
