package pelririx;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Listens to every keyboard in the system at once (Raw Input with
 * RIDEV_INPUTSINK, so keys arrive even without focus).
 *
 * Each device's id is resolved once and cached by its device handle.
 *
 * Observable state for the tests:
 *  - events()  — total key events seen from ANY device (the listener works)
 *  - saw(vk)   — whether a given virtual key arrived (the keyboard is being fed)
 *  - recent(k) — whether a SPECIFIC (device, key) pair fired recently (a held
 *                key counts), so "both keyboards heard" is actually assertable
 */
final class RawKeyboard {

    private final Consumer<DeviceKey> onPress;
    private volatile String problem;
    private volatile int threadId;

    private final Map<Long, String> names = new ConcurrentHashMap<>();
    /** Last time each (device, key) was pressed or released, in nanos. */
    private final Map<DeviceKey, Long> lastEvent = new ConcurrentHashMap<>();
    private final Map<DeviceKey, Boolean> held = new ConcurrentHashMap<>();
    private volatile int events;
    private volatile int lastVk;
    private final Set<Integer> seenVks = ConcurrentHashMap.newKeySet();

    private RawKeyboard(Consumer<DeviceKey> onPress) {
        this.onPress = onPress;
    }

    /**
     * Always returns an instance. Off Windows no thread starts and problem() explains why.
     * Otherwise this blocks up to 5 s until the loop has registered or failed.
     */
    static RawKeyboard start(Consumer<DeviceKey> onPress) {
        RawKeyboard rk = new RawKeyboard(onPress);
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            rk.problem = "Telling keyboards apart works on Windows only.";
            return rk;
        }
        // Writable jna.tmpdir, or JNA can't unpack jna.dll and silently never starts
        try {
            File jnaTmp = new File(JInputPads.dataDir(), "jna-5.14.0");
            jnaTmp.mkdirs();
            System.setProperty("jna.tmpdir", jnaTmp.getAbsolutePath());
            System.setProperty("jna.nosys", "true");
        } catch (Exception ignored) { }
        CountDownLatch started = new CountDownLatch(1);
        Thread t = new Thread(() -> rk.loop(started), "raw-keyboard");
        t.setDaemon(true);
        t.start();
        try {
            // The loop counts the latch down on success and again in its finally block, so a
            // failed start returns early. The timeout text is only set when the loop has not
            // already recorded its own problem.
            if (!started.await(5, TimeUnit.SECONDS) && rk.problem == null) {
                rk.problem = "Raw keyboard input didn't start in time.";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return rk;
    }

    /** Diagnostic for the pad panel when this can't tell keyboards apart, or null. */
    String problem() { return problem; }

    /** True once the message loop is registered and pumping. */
    boolean running() { return problem == null && threadId != 0; }

    int events() { return events; }

    boolean saw(int vkey) { return seenVks.contains(vkey); }

    int lastVk() { return lastVk; }

    /** True when this device's key is down now, or fired within the window. */
    boolean recent(DeviceKey key, long windowMs) {
        // A key still held counts as recent however long ago it went down, so a long press never
        // ages out of the window.
        if (Boolean.TRUE.equals(held.get(key))) return true;
        Long at = lastEvent.get(key);
        // The window is converted from ms to ns, e.g. 250 ms is 250,000,000 ns, and compared
        // against the monotonic nanoTime clock.
        return at != null && System.nanoTime() - at < windowMs * 1_000_000L;
    }

    void stop() {
        int tid = threadId;
        // Skips 0 (not running or already ended) and the -1 set by fake(), which has no thread to
        // post to.
        if (tid > 0) {
            try {
                WinInput.User32.INSTANCE.PostThreadMessage(tid, 18, null, null); // WM_QUIT
            } catch (Throwable ignored) { }
        }
    }

    private void loop(CountDownLatch started) {
        Pointer hwnd = null;
        try {
            WinInput.User32 u32 = WinInput.User32.INSTANCE;
            hwnd = u32.CreateWindowEx(0, new WString("STATIC"),
                    new WString("MadTown Remote raw input"), 0, 0, 0, 0, 0,
                    WinInput.HWND_MESSAGE, null, null, null);
            if (hwnd == null) { problem = "Raw keyboard input: no window."; return; }

            WinInput.RAWINPUTDEVICE[] devices =
                    (WinInput.RAWINPUTDEVICE[]) new WinInput.RAWINPUTDEVICE().toArray(1);
            devices[0].usUsagePage = 0x01; // generic desktop
            devices[0].usUsage = 0x06;     // keyboard
            // RIDEV_INPUTSINK needs a non-null hwndTarget, so the message-only window must exist
            // first.
            devices[0].dwFlags = 0x100;    // RIDEV_INPUTSINK
            devices[0].hwndTarget = hwnd;
            if (!u32.RegisterRawInputDevices(devices, 1, devices[0].size())) {
                problem = "Raw keyboard input could not be registered.";
                return;
            }

            // Set before countDown so running() is already true when start() returns.
            threadId = WinInput.Kernel32.INSTANCE.GetCurrentThreadId();
            started.countDown();

            WinInput.MSG msg = new WinInput.MSG();
            // GetMessage returns 0 on WM_QUIT and -1 on error, and either one ends the loop.
            while (u32.GetMessage(msg, null, 0, 0) > 0) {
                if (msg.message == 0x00FF) { // WM_INPUT
                    try {
                        WinInput.RawKey ev = WinInput.readRawKey(msg.lParam);
                        if (ev != null) {
                            events++;
                            lastVk = ev.vkey;
                            seenVks.add(ev.vkey);
                            // Events with no device handle are still counted above, but handle()
                            // drops them because they cannot be told apart.
                            handle(ev.device == null ? 0 : Pointer.nativeValue(ev.device),
                                    ev.device, ev.vkey, ev.up);
                        }
                    } catch (RuntimeException ignored) { }
                }
                u32.TranslateMessage(msg);
                u32.DispatchMessage(msg);
            }
        } catch (Throwable t) {
            problem = "Raw keyboard input could not be started: " + t;
        } finally {
            // Cleared on every exit path, so running() turns false and stop() posts nothing. A
            // second countDown on an open latch does nothing.
            threadId = 0;
            started.countDown();
            if (hwnd != null) {
                try { WinInput.User32.INSTANCE.DestroyWindow(hwnd); } catch (Throwable ignored) { }
            }
        }
    }

    private void handle(long handle, Pointer device, int vkey, boolean up) {
        if (handle == 0) return;
        String name = names.get(handle);
        if (name == null) {
            // Resolve once per device rather than on every keystroke.
            name = DeviceKey.deviceId(WinInput.deviceName(device));
            // Two threads racing here compute the same id for one handle, so either put wins
            // harmlessly.
            names.put(handle, name);
        }
        feed(name, vkey, up);
    }

    /** What a key event becomes for a device, exposed for the unit tests. */
    void feed(String deviceId, int vkey, boolean up) {
        if (deviceId == null || deviceId.isEmpty()) return;
        DeviceKey key = new DeviceKey(deviceId, vkey);
        lastEvent.put(key, System.nanoTime());
        // The release still refreshes lastEvent, so recent() stays true for the window after the
        // key goes up.
        if (up) { held.remove(key); return; }
        // Only the key DOWN is reported; OS autorepeat and the release aren't,
        // so one physical press never plunges twice.
        if (held.put(key, Boolean.TRUE) != null) return;
        // The callback always runs on the Swing event thread, never on the raw-input thread.
        if (onPress != null) SwingUtilities.invokeLater(() -> onPress.accept(key));
    }

    /** A RawKeyboard that never listens — for tests of the bookkeeping alone. */
    static RawKeyboard fake(Consumer<DeviceKey> onPress) {
        RawKeyboard rk = new RawKeyboard(onPress);
        // -1 makes running() true, with a null problem, while stop() stays a no-op.
        rk.threadId = -1;
        return rk;
    }
}
