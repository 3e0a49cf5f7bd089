/*
 * Modal Swing window that lists the plunge mappings kept by PlungeKeys and lets the user add or
 * remove them. The constructor installs detect callbacks on PlungeKeys, so pressing a mapped
 * button only updates the status line, and a window listener clears every callback once the window
 * is closed. Add Button... installs three one-shot capture callbacks: a device-specific key press
 * is mapped at once, while a plain key press or a pad press waits KEY_WINS_MS on a Swing Timer in
 * case a device-specific twin of the same press arrives. pendingKey and pendingPad record which
 * press is waiting, and each timer acts only if its own press is still pending. After every
 * change, refresh rebuilds the list from PlungeKeys.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

/**
 * Modal setup window for plunge buttons. While it is open, pressing a mapped button
 * shows <b>what was detected</b> instead of plunging.
 */
public class PlungeButtonsDialog extends JDialog {

    private static final Color OK = new Color(0x2E, 0x7D, 0x32);
    private static final Color BAD = new Color(0xC6, 0x28, 0x28);

    /**
     * Shared mapping store; this dialog only installs callbacks on it and calls its add and remove
     * methods.
     */
    private final PlungeKeys keys;
    /**
     * May be null (the two-argument constructor passes null); every use below checks for that
     * first.
     */
    private final PadWatcher pads;
    /**
     * Holds KeyStroke, DeviceKey and PadButton elements side by side, hence the Object type.
     */
    private final DefaultListModel<Object> listModel = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(listModel);
    private final JLabel status = new JLabel(" ");
    private final JLabel padStatus = new JLabel(" ");
    private final JButton addButton = new JButton("Add Button...");

    /**
     * True from the Add click until a press is mapped or the capture is cancelled; the pad timer
     * checks it before mapping.
     */
    private boolean capturing;

    /**
     * How long a captured key or pad press waits for a device-specific press of the same
     * button before it is mapped as it is.
     */
    static final int KEY_WINS_MS = 250;

    /** The key press waiting for its device, if any */
    private KeyStroke pendingKey;

    /** The pad press waiting out a possible keyboard twin, if any */
    private PadButton pendingPad;

    public PlungeButtonsDialog(Frame owner, PlungeKeys keys) {
        // Without a watcher, no rescan is requested and the controller status line stays blank.
        this(owner, keys, null);
    }

    public PlungeButtonsDialog(Frame owner, PlungeKeys keys, PadWatcher pads) {
        super(owner, "Plunge Button Setup", true);
        this.keys = keys;
        this.pads = pads;
        // Read once, so the info text does not follow later changes; key capture checks
        // devicesAvailable again on each press.
        boolean devices = keys.devicesAvailable();

        JLabel info = new JLabel("<html><body style='width:380px'>"
                + "Click <b>Add Button...</b>, then press the button you want to use to plunge: a button on a "
                + "handheld remote (it shows up as a keyboard), a game controller, or a USB foot pedal.<br><br>"
                + (devices
                ? "A remote's button is tied to <b>that remote</b>: the same key on any other keyboard does "
                + "<b>not</b> plunge, and it works even when the client isn't the active window. Buttons "
                + "marked <i>(any keyboard)</i> were set up before this; remove them and add the button again."
                + "<br><br>"
                : "Keyboard remotes need the client to be the active window, and the same key on any keyboard "
                + "also plunges.<br><br>")
                + "<b>F10</b> always plunges and <b>F9</b> always sends a dummy bib (a time with no bib).<br>"
                + "Game controllers and foot pedals work even when the client isn't the active window.<br><br>"
                + "<i>Test:</i> while this window is open, pressing a plunge button only shows it below and "
                + "nothing is sent.</body></html>");
        info.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list and buttons take no focus, so an unmapped key such as Space pressed while
        // testing cannot click a button or move the selection.
        list.setFocusable(false);
        list.setVisibleRowCount(6);
        // A new label is built for each cell from describe, so a plain key shows with its "(any
        // keyboard)" suffix.
        list.setCellRenderer((l, value, index, selected, focus) -> {
            JLabel cell = new JLabel(describe(value));
            cell.setFont(new Font("Dialog", Font.BOLD, 16));
            cell.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            cell.setOpaque(true);
            cell.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
            cell.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
            return cell;
        });
        JPanel listPanel = new JPanel(new BorderLayout(0, 4));
        listPanel.add(new JLabel("Mapped plunge buttons:"), BorderLayout.NORTH);
        listPanel.add(new JScrollPane(list), BorderLayout.CENTER);
        padStatus.setFont(new Font("Dialog", Font.PLAIN, 12));
        listPanel.add(padStatus, BorderLayout.SOUTH);

        status.setFont(new Font("Dialog", Font.BOLD, 14));
        status.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        JButton remove = new JButton("Remove");
        JButton close = new JButton("Close");
        for (JButton b : new JButton[] { addButton, remove, close }) {
            b.setFocusable(false);
        }
        addButton.addActionListener(e -> toggleCapture());
        remove.addActionListener(e -> {
            // The type of the selected element picks the matching PlungeKeys removal; with no
            // selection, sel is null and falls through to the message.
            Object sel = list.getSelectedValue();
            if (sel instanceof KeyStroke) {
                this.keys.remove((KeyStroke) sel);
            } else if (sel instanceof DeviceKey) {
                this.keys.removeDevice((DeviceKey) sel);
            } else if (sel instanceof PadButton) {
                this.keys.removePad((PadButton) sel);
            } else {
                say("Select a button in the list first.", BAD);
                return;
            }
            refresh();
            say("Removed " + describe(sel) + ".", OK);
        });
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(addButton);
        buttons.add(remove);
        buttons.add(close);

        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(info, BorderLayout.NORTH);
        content.add(listPanel, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        // These callbacks make PlungeKeys report mapped presses here instead of plunging or
        // sending a dummy bib, until windowClosed clears them.
        this.keys.setDetect(ks -> say("Plunge button detected: " + PlungeKeys.describe(ks)
                + " (test only, nothing sent)", OK));
        this.keys.setPadDetect(p -> say("Plunge button detected: " + p.describe()
                + " (test only, nothing sent)", OK));
        this.keys.setDeviceDetect(d -> say("Plunge button detected: " + d.describe()
                + " (test only, nothing sent)", OK));
        // look for controllers plugged in since the last scan
        if (this.pads != null) {
            this.pads.requestRescan();
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed runs after dispose (the Close button or the window's close box);
                // clearing all six callbacks returns PlungeKeys to normal plunging.
                keys.setCapture(null);
                keys.setDetect(null);
                keys.setPadCapture(null);
                keys.setPadDetect(null);
                keys.setDeviceCapture(null);
                keys.setDeviceDetect(null);
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        refresh();
        showPadStatus();
        // show the controller status again once the rescan has had time to finish, unless the
        // window is closed by then: its pack would make the disposed window displayable again
        Timer settle = new Timer(1500, e -> {
            if (isDisplayable()) {
                showPadStatus();
            }
        });
        settle.setRepeats(false);
        settle.start();
        pack();
        setLocationRelativeTo(owner);
    }

    static String describe(Object item) {
        // Plain key strokes are marked as firing from any keyboard; any other type falls back to
        // String.valueOf, which gives "null" for null.
        if (item instanceof KeyStroke) {
            return PlungeKeys.describe((KeyStroke) item) + " (any keyboard)";
        }
        return item instanceof DeviceKey
            ? ((DeviceKey) item).describe()
            : item instanceof PadButton ? ((PadButton) item).describe() : String.valueOf(item);
    }

    /**
     * Shows the controller status line: the watcher's problem, or the controller names found.
     */
    private void showPadStatus() {
        if (pads == null) {
            // A single space keeps the label's height when there is no watcher.
            padStatus.setText(" ");
        } else if (pads.problem() != null) {
            padStatus.setForeground(BAD);
            padStatus.setText("<html><body style='width:380px'>" + pads.problem() + "</body></html>");
        } else {
            List<String> names = pads.controllerNames();
            padStatus.setForeground(Color.DARK_GRAY);
            padStatus.setText("<html><body style='width:380px'>Game controllers / pedals found: "
                    + (names.isEmpty() ? "none (plug one in; it's found when this window opens)"
                    : String.join(", ", names).replace("<", "&lt;"))
                    + "</body></html>");
        }
        // Repacks because the new text can change how many lines the status wraps to.
        pack();
    }

    private void toggleCapture() {
        if (capturing) {
            // Clearing both pending presses first means a timer that is already running finds its
            // press no longer pending and does nothing.
            pendingPad = null;
            pendingKey = null;
            stopCapture();
            say("Cancelled.", Color.DARK_GRAY);
            return;
        }
        capturing = true;
        addButton.setText("Cancel");
        say("Press the button on the remote, controller or pedal now...", new Color(0x1F5FBF));
        // Device presses map at once because they already carry the keyboard identity the other
        // two captures wait for; PlungeKeys clears this callback before calling it and drops
        // modifier keys before it.
        keys.setDeviceCapture(dk -> {
            pendingKey = null;
            pendingPad = null;
            stopCapture();
            // A code of 0 means the key has no AWT equivalent, so the reserved check is skipped; a
            // remote key whose code is F10 is refused with "F10 already plunges."
            int code = DeviceKey.javaKeyCode(dk.vk);
            String why = code == 0 ? null : PlungeKeys.reservedReason(
                    KeyStroke.getKeyStroke(code, 0));
            if (why != null) {
                say(why + " Try another button.", BAD);
            } else if (keys.isDeviceMapped(dk)) {
                say(dk.describe() + " is already mapped.", Color.DARK_GRAY);
            } else {
                keys.addDevice(dk);
                refresh();
                list.setSelectedValue(dk, true);
                say("Mapped " + dk.describe() + " to Plunge.", OK);
            }
        });
        // PlungeKeys clears this callback after one press, but the device and pad captures stay
        // installed during the wait, so a device report for the same press can still win.
        keys.setCapture(ks -> {
            // a key press supersedes a pending pad press
            pendingPad = null;
            if (keys.devicesAvailable()) {
                // wait briefly for the keyboard monitor to say which keyboard this was,
                // so a remote's button is remembered as that remote's button
                pendingKey = ks;
                // Example: a key press at 0 ms followed by the device report at 40 ms maps the
                // device key, because the device callback nulls pendingKey; with no report by 250
                // ms, the key is mapped for any keyboard.
                Timer w = new Timer(KEY_WINS_MS, ev -> {
                    if (pendingKey == ks) {
                        pendingKey = null;
                        mapAnyKeyboard(ks);
                    }
                });
                w.setRepeats(false);
                w.start();
            } else {
                // keyboard monitor inactive: legacy mode
                mapAnyKeyboard(ks);
            }
        });
        keys.setPadCapture(pb -> {
            // hold briefly: if the same press also arrives as a keyboard key, that key
            // is mapped instead
            pendingPad = pb;
            Timer w = new Timer(KEY_WINS_MS, ev -> {
                // pendingPad differs when a key press, a device press or Cancel took over;
                // capturing is false when the capture already ended another way.
                if (pendingPad != pb || !capturing) {
                    return;
                }
                pendingPad = null;
                stopCapture();
                if (keys.isPadMapped(pb)) {
                    say(pb.describe() + " is already mapped.", Color.DARK_GRAY);
                } else {
                    keys.addPad(pb);
                    refresh();
                    list.setSelectedValue(pb, true);
                    say("Mapped " + pb.describe() + " to Plunge.", OK);
                }
            });
            w.setRepeats(false);
            w.start();
        });
    }

    /** Legacy keyboard mapping: the key fires no matter where it came from */
    private void mapAnyKeyboard(KeyStroke ks) {
        // Stops capture before checking, so the still-installed device and pad captures are
        // removed even when the key is refused.
        stopCapture();
        String why = PlungeKeys.reservedReason(ks);
        if (why != null) {
            say(why + " Try another button.", BAD);
        } else if (keys.isMapped(ks)) {
            say(PlungeKeys.describe(ks) + " is already mapped.", Color.DARK_GRAY);
        } else {
            keys.add(ks);
            refresh();
            list.setSelectedValue(ks, true);
            say("Mapped " + PlungeKeys.describe(ks) + " (any keyboard) to Plunge.", OK);
        }
    }

    /**
     * Leaves pendingKey and pendingPad alone; callers that need a waiting timer to give up clear
     * them before calling.
     */
    private void stopCapture() {
        capturing = false;
        keys.setCapture(null);
        keys.setPadCapture(null);
        keys.setDeviceCapture(null);
        addButton.setText("Add Button...");
    }

    private void refresh() {
        // Rebuilds in the order plain keys, device keys, pads; the selection is lost, so callers
        // reselect the item they just added.
        listModel.clear();
        for (KeyStroke ks : keys.getMapped()) {
            listModel.addElement(ks);
        }
        for (DeviceKey dk : keys.getMappedDevices()) {
            listModel.addElement(dk);
        }
        for (PadButton pb : keys.getMappedPads()) {
            listModel.addElement(pb);
        }
    }

    private void say(String text, Color color) {
        // The single status label shows only the latest message, whether it comes from capture,
        // removal or a test press.
        status.setForeground(color);
        status.setText(text);
    }
}
