/*
 * Lets the operator pick a timing host found on the network and hands its IP to the connect
 * callback. Each search runs on its own daemon thread. It first broadcasts and waits ASK_MS for
 * answers, and only if none came and it wasn't cancelled does it scan the network behind a
 * determinate progress bar. Every search owns a fresh AtomicBoolean stored in cancel, and starting
 * another search, closing the dialog or connecting sets the current one. Each UI update the worker
 * posts back checks its own flag first, so only the latest live search changes the list or status.
 */
package pelririx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Finds MadTown Timing computers on the network and connects the remote to the
 * one the operator picks — no IP address to type. When nobody answers the
 * broadcast, it scans the network instead, and says what it's doing while it
 * does.
 */
@SuppressWarnings("serial")
public class SearchHostsDialog extends JDialog {

    /** How long to wait for answers to the broadcast, in ms. */
    static final int ASK_MS = 2000;

    /**
     * The port searched for on each host; connect receives the chosen host's IP after the dialog
     * has been disposed.
     */
    private final int port;
    private final Consumer<String> connect;

    private final DefaultListModel<HostFinder.Host> model = new DefaultListModel<>();
    private final JList<HostFinder.Host> list = new JList<>(model);
    private final JLabel status = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar();
    private final JButton connectButton = new JButton("Connect");
    private final JButton againButton = new JButton("Search Again");

    // Replaced by every search, so the older worker finishes knowing it lost.
    private volatile AtomicBoolean cancel = new AtomicBoolean();

    public SearchHostsDialog(Frame owner, int port, Consumer<String> connect) {
        super(owner, "Search for MadTown Timing", true);
        this.port = port;
        this.connect = connect;
        setName("searchHostsDialog");

        JLabel intro = new JLabel("<html><body style='width:420px'>Looking for computers running "
                + "MadTown Timing on this network. Pick one and click <b>Connect</b>.</body></html>");
        intro.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        list.setName("hostList");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(new Font("Dialog", Font.BOLD, 14));
        list.setVisibleRowCount(6);
        // The Connect button follows the selection, so it stays disabled until a row is chosen.
        list.addListSelectionListener(e -> connectButton.setEnabled(list.getSelectedValue() != null));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a selected row connects the same way the Connect button does.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    useSelected();
                }
            }
        });

        status.setName("searchStatus");
        status.setFont(new Font("Dialog", Font.BOLD, 13));
        progress.setIndeterminate(true);

        JPanel listPanel = new JPanel(new BorderLayout(0, 6));
        listPanel.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel below = new JPanel(new BorderLayout(0, 4));
        below.add(status, BorderLayout.NORTH);
        below.add(progress, BorderLayout.SOUTH);
        listPanel.add(below, BorderLayout.SOUTH);

        connectButton.setName("searchConnect");
        connectButton.setEnabled(false);
        connectButton.addActionListener(e -> useSelected());
        againButton.setName("searchAgain");
        againButton.addActionListener(e -> start());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(connectButton);
        buttons.add(againButton);
        buttons.add(closeButton);

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        root.add(intro, BorderLayout.NORTH);
        root.add(listPanel, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Disposal fires this, so closing the dialog also sets the running search's flag
                // and its late results are dropped.
                cancel.set(true);
            }
        });
        setSize(560, 360);
        setLocationRelativeTo(owner);

        // The first search starts as soon as the dialog is built, not when it is shown.
        start();
    }

    private void useSelected() {
        HostFinder.Host host = list.getSelectedValue();
        if (host == null) {
            return;
        }
        // The flag is set before disposing so the worker's pending updates skip this dialog, and
        // the callback runs last, once the dialog is gone.
        cancel.set(true);
        dispose();
        connect.accept(host.ip);
    }

    private static final Color OK = new Color(0x2E7D32);
    private static final Color BAD = new Color(0xC62828);

    private void say(String text, Color color) {
        status.setForeground(color);
        status.setText(text);
    }

    private void start() {
        // Setting the old flag before swapping in a new one makes a still-running earlier worker
        // discard its results. mine is the only flag this worker keeps, so later swaps of cancel
        // never revive it.
        cancel.set(true);
        final AtomicBoolean mine = new AtomicBoolean();
        cancel = mine;
        model.clear();
        againButton.setEnabled(false);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        say("Asking MadTown Timing computers to answer...", new Color(0x1F5FBF));

        // Network waits run on this thread, never on the event thread; every Swing change goes
        // through invokeLater.
        Thread worker = new Thread(() -> {
            // Cheap first: works when the two computers share a broadcast domain.
            List<HostFinder.Host> found = HostFinder.ask(HostFinder.broadcastTargets(), port,
                    ASK_MS, mine);

            // Broadcast may be blocked, so scan the network for the port
            // instead of trusting the server to announce.
            if (found.isEmpty() && !mine.get()) {
                List<String> targets = HostFinder.scanTargets();
                SwingUtilities.invokeLater(() -> {
                    if (mine.get()) return;
                    progress.setIndeterminate(false);
                    // Math.max keeps the maximum at least 1, so an empty target list gives a
                    // 0-of-1 bar rather than a zero range.
                    progress.setMaximum(Math.max(1, targets.size()));
                    progress.setValue(0);
                    say("No answer. Scanning " + targets.size() + " addresses on this network...",
                            new Color(0x1F5FBF));
                });
                // Progress counts from the scan are posted to the event thread one by one to move
                // the bar.
                found = HostFinder.scan(targets, port, 400, mine,
                        n -> SwingUtilities.invokeLater(() -> progress.setValue(n)));
            }

            // found is reassigned above, so the lambda needs this effectively final copy.
            final List<HostFinder.Host> result = found;
            SwingUtilities.invokeLater(() -> {
                // A superseded or closed search stops here without touching the list or status.
                if (mine.get()) return;
                progress.setVisible(false);
                againButton.setEnabled(true);
                for (HostFinder.Host h : result) {
                    model.addElement(h);
                }
                if (result.isEmpty()) {
                    say("<html>No MadTown Timing found. Check the main app is open and both computers "
                            + "are on the same network, or type its IP address.</html>", BAD);
                } else {
                    // Selecting the first host enables Connect. The suffix follows only the first
                    // host's announced flag: two hosts with the first unannounced give "Found 2
                    // computers (by scanning the network)."
                    list.setSelectedIndex(0);
                    say("Found " + result.size() + (result.size() == 1 ? " computer" : " computers")
                            + (result.get(0).announced ? "." : " (by scanning the network)."), OK);
                }
            });
        }, "host-search");
        worker.setDaemon(true);
        worker.start();
    }
}
