/*
 * Builds and runs the main window of a bib-entry remote: the operator types bibs into a queue, and
 * a plunge from the on-screen button, F10, a mapped key or a controller button gives the next
 * queued bib a race time through the RemotePelriRix back-end. The constructor first builds every
 * widget in initComponents, then wires the framework's task events to the status bar, creates the
 * back-end with this view, installs the plunge keys and starts the raw keyboard and controller
 * sources on daemon threads. Public setters update the results list, status messages, connection
 * state, race time, counts and the timing-point choice. The timing point is saved in user
 * preferences and restored when a course's points arrive, with the settingPoints flag keeping that
 * restore from writing back.
 */
package pelririx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;
import javax.swing.Timer;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

import pelririx.theme.MadTownLaf;

/**
 * Extends the framework's FrameView, so the content panel, menu bar and status bar are handed to
 * the framework at the end of initComponents instead of being added to a JFrame here; getFrame,
 * getResourceMap and getApplication come from that base class.
 */
public class PelriRixView extends FrameView {

    /**
     * Back-end assigned in the constructor and given this view; the connect, plunge and dummy-bib
     * handlers send through it, and both the timing-point box and SetTimingPoints write its
     * timingPoint field.
     */
    RemotePelriRix clientThread;
    /** Which timing point this remote's bibs are credited to. */
    javax.swing.JComboBox<String> timingPointBox;
    /**
     * True only while SetTimingPoints rebuilds and reselects the box; the box's action listener
     * checks it, so the programmatic selection neither overwrites clientThread.timingPoint nor
     * saves the restored index back to preferences.
     */
    private boolean settingPoints;
    /**
     * The same port goes to the Connect call and to the host search dialog, so searching and
     * connecting target one server port.
     */
    int resultsServerPort = 19999;
    /**
     * Backs the results list once the constructor swaps it in for the placeholder model built in
     * initComponents; AddResult appends to it.
     */
    DefaultListModel eventResultsListModel;
    /**
     * Built once in the constructor and only made visible by the results-view button, so the same
     * window instance is reused between openings.
     */
    ResultsViewWindow rvw;

    /**
     * Order matters here: initComponents must create every widget before the status-bar setup, the
     * list-model swap and the listeners below touch them, and the back-end is created before the
     * plunge keys are installed, because both plunge callbacks call into clientThread.
     */
    public PelriRixView(SingleFrameApplication app) {
        super(app);

        initComponents();
        getFrame().setIconImages(MadTownLaf.appIcons());

        // Initialize some components
        eventResultsListModel = new DefaultListModel();
        rvw = new ResultsViewWindow();
        this.resultsList.setModel(eventResultsListModel);

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Swing's Timer takes milliseconds, so the resource value is the message lifetime in ms;
        // the timer fires once (setRepeats false) and blanks the text, and every ShowStatus,
        // ShowError or task message restarts it, so the newest message gets the full timeout.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // One icon is read per array slot, keys StatusBar.busyIcons[0] through
        // StatusBar.busyIcons[14] for the 15-slot array, so the array length fixes how many
        // animation frames the resources must supply.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps the frame modulo the array length so it wraps: with 15 icons, index 14
                // becomes (14 + 1) % 15 = 0 and the animation loops.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        // The idle icon is shown at rest and restored on a task's done event; the progress bar
        // stays hidden until a task reports started or progress.
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // The TaskMonitor relays property changes of the framework's background tasks for this
        // application context; the listener maps the started, done, message and progress events
        // onto the status bar and ignores any other names.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The animation is restarted from frame 0 only when it is not already running,
                    // so a second task starting mid-animation does not reset it; the bar shows
                    // indeterminate until a progress value arrives.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    // Done stops the animation and leaves the bar hidden at 0, so the next task
                    // begins from an empty bar.
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    // A null message is shown as an empty string; the label keeps whatever colour
                    // the last ShowStatus or ShowError set, since only those two change it.
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The new value arrives boxed as an Integer; switching to determinate mode
                    // here replaces the indeterminate look set on start.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // A press of Enter in the bib field adds the bib to the queue.
        nextBibNumberTextField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // doClick runs the add-to-queue handler just as a press would, even though that
                // button is not focusable, so Enter and the button share one path, duplicate
                // handling included.
                sendBibNumberButton.doClick();
            }
        });

        // RemotePelriRix is our back-end!
        clientThread = new RemotePelriRix(this);

        // Bibs are added to a queue during the race and plunged from there.
        sendBibNumberButton.setText("Add to Queue");
        // These texts override the ones initComponents loaded from resources, which holds only
        // because initComponents ran first.
        sendDummyBib.setText("Dummy Bib (F9)");

        eventResultsListModel.clear();

        // The plunge keys: PLUNGE (F10), the "dummy bib" fallback (F9), and any
        // mapped keyboard/controller button. The listener is installed first;
        // then the raw keyboard source and controller polling are started.
        plungeKeys = new PlungeKeys(new PlungeKeys.Listener() {
            // Both callbacks call the same methods as the on-screen PLUNGE and dummy buttons, so
            // every input source shares the queue and status handling; the dummy path passes a
            // null event, which that handler does not read.
            public void plunge() {
                Plunge();
            }

            public void dummyBib() {
                sendDummyBibActionPerformed(null);
            }
        });
        // install runs before the keyboard and controller threads start, so PlungeKeys is in place
        // before devicePressed or padPressed can be called.
        plungeKeys.install();

        // The raw keyboard source is started on a DAEMON thread so it never
        // blocks startup or exit.
        // setRawKeyboard is called from this background thread once RawKeyboard.start returns.
        Thread kb = new Thread(() -> plungeKeys.setRawKeyboard(RawKeyboard.start(plungeKeys::devicePressed)),
                "plunge-raw-start");
        kb.setDaemon(true);
        kb.start();

        // Controllers are started on a DAEMON thread as well, so a slow scan
        // never blocks startup or keeps the app from closing. The watcher is
        // assigned only once start() returns.
        Thread ct = new Thread(() -> {
            // The watcher is given the controller source, the press callback and a supplier of the
            // mapped controllers, and is started before being published to padWatcher.
            PadWatcher w = new PadWatcher(
                    JInputPads.create(), plungeKeys::padPressed, plungeKeys::mappedControllers);
            w.start();
            padWatcher = w;
        }, "plunge-controllers-start");
        ct.setDaemon(true);
        ct.start();
    }

    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = PelriRixApp.getApplication().getMainFrame();
            aboutBox = new PelriRixAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        PelriRixApp.getApplication().show(aboutBox);
    }

    /**
     * Creates every widget first, then configures them from the resource map by key, lays out the
     * entry column, the bib queue and the results list side by side inside a bevelled panel,
     * builds the menus and status bar, and hands content, menu bar and status bar to FrameView at
     * the end.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        eventCowIpTextField = new javax.swing.JTextField();
        connectionStatusTextField = new javax.swing.JTextField();
        connectButton = new javax.swing.JButton();
        searchButton = new javax.swing.JButton("Search...");
        searchButton.setName("searchButton");
        searchButton.setToolTipText("Find computers running MadTown Timing on this network");
        // The search dialog can fill in the address field and trigger a connect itself.
        searchButton.addActionListener(e -> showSearch());
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        resultsList = new javax.swing.JList();
        nextBibNumberTextField = new javax.swing.JTextField();
        reultsLabel = new javax.swing.JLabel();
        sendBibNumberButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        showResultsView = new javax.swing.JButton();
        sendDummyBib = new javax.swing.JButton();
        raceTimeLabel = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        // F10 is the plunge button; don't let the menu bar's own F10 ("activate
        // menu") take it away from our key bindings.
        menuBar.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(javax.swing.KeyStroke.getKeyStroke("F10"), "none");
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        jLabel4 = new javax.swing.JLabel();
        totalFinisherLabel = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        boysRemainingLabel = new javax.swing.JLabel();
        girlsRemainingTitle = new javax.swing.JLabel();
        girlsRemainingLabel = new javax.swing.JLabel();

        mainPanel.setName("mainPanel"); // NOI18N

        // Passing the view class scopes the lookup to this view's resources; keys such as
        // jLabel1.font or raceTimeLabel.text pair a component name with the property being set.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(pelririx.PelriRixApp.class).getContext().getResourceMap(PelriRixView.class);
        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        eventCowIpTextField.setText(resourceMap.getString("eventCowIpTextField.text")); // NOI18N
        eventCowIpTextField.setName("eventCowIpTextField"); // NOI18N

        // Read-only for the user: only the connect handler and SetConnected write its text and
        // colours.
        connectionStatusTextField.setEditable(false);
        connectionStatusTextField.setText(resourceMap.getString("connectionStatusTextField.text")); // NOI18N
        connectionStatusTextField.setName("connectionStatusTextField"); // NOI18N

        connectButton.setText(resourceMap.getString("connectButton.text")); // NOI18N
        connectButton.setName("connectButton"); // NOI18N
        connectButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel1.setName("jPanel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Placeholder model with five fixed strings; the constructor replaces it with
        // eventResultsListModel right after initComponents returns, so results are never stored
        // here.
        resultsList.setModel(new javax.swing.AbstractListModel() {

            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            public int getSize() {
                return strings.length;
            }

            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        resultsList.setName("resultsList"); // NOI18N
        jScrollPane1.setViewportView(resultsList);

        nextBibNumberTextField.setFont(resourceMap.getFont("nextBibNumberTextField.font")); // NOI18N
        nextBibNumberTextField.setText(resourceMap.getString("nextBibNumberTextField.text")); // NOI18N
        nextBibNumberTextField.setName("nextBibNumberTextField"); // NOI18N

        reultsLabel.setFont(resourceMap.getFont("reultsLabel.font")); // NOI18N
        reultsLabel.setText(resourceMap.getString("reultsLabel.text")); // NOI18N
        reultsLabel.setName("reultsLabel"); // NOI18N

        sendBibNumberButton.setText(resourceMap.getString("sendBibNumberButton.text")); // NOI18N
        sendBibNumberButton.setName("sendBibNumberButton"); // NOI18N
        sendBibNumberButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendBibNumberButtonActionPerformed(evt);
            }
        });

        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        showResultsView.setText(resourceMap.getString("showResultsView.text")); // NOI18N
        showResultsView.setName("showResultsView"); // NOI18N
        showResultsView.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showResultsViewActionPerformed(evt);
            }
        });

        sendDummyBib.setText(resourceMap.getString("sendDummyBib.text")); // NOI18N
        sendDummyBib.setName("sendDummyBib"); // NOI18N
        sendDummyBib.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendDummyBibActionPerformed(evt);
            }
        });

        // The PLUNGE button is the primary input: a large target that gives the
        // next queued bib (or the typed bib, if the queue is empty) a race time
        // RIGHT NOW. Keyboard (F10), controller buttons and mouse all funnel
        // into Plunge().
        plungeButton = new javax.swing.JButton("PLUNGE (F10)");
        // Bold 17-point type plus a look-and-feel style client property give the button a blue
        // fill, white text, hover and pressed shades and rounded corners.
        plungeButton.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 17));
        plungeButton.putClientProperty("FlatLaf.style",
                "background: #1f5fbf; foreground: #ffffff;"
                + " borderColor: #1f5fbf; hoverBackground: #2a6bd0;"
                + " pressedBackground: #153f80; arc: 10");
        plungeButton.setToolTipText("Give the race time now to the NEXT bib in the queue "
                + "(same as F10 or a mapped remote button)");
        // Mouse clicks go to the same Plunge method as F10 and controller buttons.
        plungeButton.addActionListener(e -> Plunge());

        // The queue panel gets a callback that returns focus to the bib field, in keeping with the
        // rule that focus rests there between actions.
        queuePanel = new BibQueuePanel(() -> nextBibNumberTextField.requestFocusInWindow());
        queuePanel.setPreferredSize(new java.awt.Dimension(230, 270));

        // Take the action buttons out of the focus traversal so keyboard focus
        // stays on the bib field.
        final javax.swing.JButton[] actionButtons = {
            sendBibNumberButton, sendDummyBib, showResultsView, plungeButton
        };
        for (javax.swing.JButton b : actionButtons) {
            b.setFocusable(false);
        }
        // The results list does not take focus either.
        resultsList.setFocusable(false);

        // Bib entry and the race controls in one column; the bib queue and the
        // results list sit beside it.
        javax.swing.JPanel entryPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
        // The shared constraints are changed between adds and each add copies the current values:
        // the first four components span both columns, stretch horizontally and, with gridy left
        // relative, stack in rows 0 to 3, which is why the explicit rows start at 4.
        java.awt.GridBagConstraints eg = new java.awt.GridBagConstraints();
        eg.gridx = 0;
        eg.gridwidth = 2;
        eg.fill = java.awt.GridBagConstraints.HORIZONTAL;
        eg.weightx = 1;
        eg.insets = new java.awt.Insets(0, 0, 6, 0);
        entryPanel.add(jLabel3, eg);
        entryPanel.add(nextBibNumberTextField, eg);
        entryPanel.add(new javax.swing.JLabel(
                "<html>Type a bib and press <b>Enter</b> to queue it.</html>"), eg);
        // Starts with only the "Any" entry and disabled; SetTimingPoints fills it and enables it
        // once a course has at least one leg.
        timingPointBox = new javax.swing.JComboBox<>(new String[]{"Any crossing (in order)"});
        timingPointBox.setName("timingPointBox");
        timingPointBox.setFocusable(false);
        timingPointBox.setEnabled(false);
        timingPointBox.setToolTipText("Tie this remote to one timing point (triathlon,"
                + " duathlon, laps). The main app's race needs legs (Tools → Race Format).");
        timingPointBox.addActionListener(e -> {
            // getSelectedIndex returns -1 when nothing is selected and Math.max turns that into 0,
            // the "Any crossing" entry; the index goes to the back-end and is saved under
            // "timingPoint" so SetTimingPoints can restore it later.
            if (!settingPoints) {
                clientThread.timingPoint = Math.max(0, timingPointBox.getSelectedIndex());
                pointPrefs().putInt("timingPoint", clientThread.timingPoint);
            }
        });
        javax.swing.JPanel pointRow = new javax.swing.JPanel(new java.awt.BorderLayout(6, 0));
        pointRow.add(new javax.swing.JLabel("Timing point"), java.awt.BorderLayout.WEST);
        pointRow.add(timingPointBox, java.awt.BorderLayout.CENTER);
        entryPanel.add(pointRow, eg);
        // Row 4 splits into two single columns: add-to-queue at x 0 with a 6-pixel gap on its
        // right, the dummy button at x 1 with none.
        eg.gridwidth = 1;
        eg.insets = new java.awt.Insets(0, 0, 6, 6);
        eg.gridy = 4;
        entryPanel.add(sendBibNumberButton, eg);
        eg.gridx = 1;
        eg.insets = new java.awt.Insets(0, 0, 6, 0);
        entryPanel.add(sendDummyBib, eg);
        eg.gridx = 0;
        eg.gridy = 5;
        eg.gridwidth = 2;
        // ipady adds 14 pixels to the plunge button's height to make it the largest target; it is
        // reset to 0 before the next add so only that button grows.
        eg.ipady = 14;
        entryPanel.add(plungeButton, eg);
        eg.gridy = 6;
        eg.ipady = 0;
        entryPanel.add(showResultsView, eg);
        eg.gridy = 7;
        // The empty panel in row 7 takes all the spare height (weighty 1), which pushes the
        // controls to the top of the column.
        eg.weighty = 1;
        entryPanel.add(new javax.swing.JPanel(), eg);
        // A preferred size keeps the bib entry / plunge column from collapsing
        // when the window is narrow.
        entryPanel.setPreferredSize(new java.awt.Dimension(260, 270));

        javax.swing.JPanel resultsPanel = new javax.swing.JPanel(new java.awt.BorderLayout(0, 4));
        resultsPanel.add(reultsLabel, java.awt.BorderLayout.NORTH);
        resultsPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);
        resultsPanel.setPreferredSize(new java.awt.Dimension(260, 270));

        jPanel1.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints pg = new java.awt.GridBagConstraints();
        pg.gridy = 0;
        pg.fill = java.awt.GridBagConstraints.BOTH;
        pg.weighty = 1;
        pg.insets = new java.awt.Insets(8, 8, 8, 4);
        // Weight 0 keeps the entry column at its preferred width, so only the other two columns
        // grow: 100 spare pixels, for example, give 40 to the queue and 60 to the results.
        pg.weightx = 0;
        jPanel1.add(entryPanel, pg);
        pg.insets = new java.awt.Insets(8, 4, 8, 4);
        pg.weightx = .4;
        jPanel1.add(queuePanel, pg);
        pg.insets = new java.awt.Insets(8, 4, 8, 8);
        pg.weightx = .6;
        jPanel1.add(resultsPanel, pg);
        // The queue and the results share the extra width 40:60.

        raceTimeLabel.setBackground(resourceMap.getColor("raceTimeLabel.background")); // NOI18N
        raceTimeLabel.setFont(resourceMap.getFont("raceTimeLabel.font")); // NOI18N
        raceTimeLabel.setForeground(resourceMap.getColor("raceTimeLabel.foreground")); // NOI18N
        raceTimeLabel.setText(resourceMap.getString("raceTimeLabel.text")); // NOI18N
        raceTimeLabel.setName("raceTimeLabel"); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Horizontal plan: the two label and field rows, a right-aligned row with the race time
        // and the Search and Connect buttons fixed at 107 pixels wide, and jPanel1 stretched to
        // the full width; the text fields start at 352 pixels and may grow without limit.
        mainPanelLayout.setHorizontalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(mainPanelLayout.createSequentialGroup()
                                        .addComponent(raceTimeLabel)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(searchButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(connectButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))
                                .addGroup(mainPanelLayout.createSequentialGroup()
                                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(connectionStatusTextField, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
                                                .addComponent(eventCowIpTextField, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE))))
                        .addContainerGap()));
        // Vertical plan: the same rows top to bottom, label rows aligned on the baseline, the
        // buttons fixed at 31 pixels high, and jPanel1 taking all the remaining height.
        mainPanelLayout.setVerticalGroup(
                mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(mainPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                                .addComponent(eventCowIpTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                                .addComponent(connectionStatusTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(connectButton, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                .addComponent(searchButton, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                .addComponent(raceTimeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()));

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // This map holds the @Action methods of this view together with the framework's "quit"
        // action, looked up by name when the menu items are bound.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(pelririx.PelriRixApp.class).getContext().getActionMap(PelriRixView.class, this);
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        // The plunge gamepad/keyboard bindings are configured here.
        javax.swing.JMenu remoteMenu = new javax.swing.JMenu("Remote");
        remoteMenu.setMnemonic('R');
        remoteMenu.setName("remoteMenu"); // NOI18N
        javax.swing.JMenuItem plungeSetup = new javax.swing.JMenuItem("Plunge Button Setup...");
        plungeSetup.setName("plungeSetupItem"); // NOI18N
        // Opens the button-mapping dialog through showPlungeSetup, which returns focus to the bib
        // field afterwards.
        plungeSetup.addActionListener(e -> showPlungeSetup());
        remoteMenu.add(plungeSetup);
        menuBar.add(remoteMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        totalFinisherLabel.setBackground(resourceMap.getColor("totalFinisherLabel.background")); // NOI18N
        totalFinisherLabel.setFont(resourceMap.getFont("totalFinisherLabel.font")); // NOI18N
        totalFinisherLabel.setForeground(resourceMap.getColor("totalFinisherLabel.foreground")); // NOI18N
        totalFinisherLabel.setText(resourceMap.getString("totalFinisherLabel.text")); // NOI18N
        totalFinisherLabel.setName("totalFinisherLabel"); // NOI18N

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        // The remaining-count labels copy font and colour from totalFinisherLabel, so this loop
        // must stay after that label is configured; they show dashes until SetRemaining supplies
        // counts.
        for (javax.swing.JLabel l : new javax.swing.JLabel[]{boysRemainingLabel, girlsRemainingLabel}) {
            l.setFont(totalFinisherLabel.getFont());
            l.setForeground(totalFinisherLabel.getForeground());
            l.setText("-----");
        }
        boysRemainingLabel.setName("boysRemainingLabel"); // NOI18N
        girlsRemainingLabel.setName("girlsRemainingLabel"); // NOI18N
        girlsRemainingTitle.setText(resourceMap.getString("girlsRemainingTitle.text")); // NOI18N
        girlsRemainingTitle.setName("girlsRemainingTitle"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // One row: the message, the finisher count at 85 pixels, the boys' and girls' counts at 60
        // pixels each, then a stretchable column holding the separator and the animation icon, and
        // the progress bar at the right.
        statusPanelLayout.setHorizontalGroup(
                statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(statusPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(statusMessageLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(totalFinisherLabel, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel6)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(boysRemainingLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(girlsRemainingTitle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(girlsRemainingLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(statusAnimationLabel, GroupLayout.Alignment.TRAILING)
                                .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 1, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));
        // Three sequential groups overlap vertically: the separator on top with a stretchable gap
        // above the message and icon row, the count labels from the top, and the progress bar from
        // the top.
        statusPanelLayout.setVerticalGroup(
                statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                        .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(statusMessageLabel)
                                .addComponent(statusAnimationLabel))
                        .addGap(3, 3, 3))
                .addGroup(statusPanelLayout.createSequentialGroup()
                        .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel4)
                                .addComponent(totalFinisherLabel)
                                .addComponent(jLabel6)
                                .addComponent(boysRemainingLabel)
                                .addComponent(girlsRemainingTitle)
                                .addComponent(girlsRemainingLabel))
                        .addContainerGap())
                .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));

        // These FrameView setters place the finished panels into the framework-managed frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    /**
     * Find MadTown Timing hosts on the local network. The chosen host is
     * connected straight away.
     */
    private void showSearch() {
        // The dialog gets the results port and a callback; a chosen host is written into the
        // address field and connect runs with a null event, which the handler ignores, so
        // searching and the Connect button share one path.
        javax.swing.JFrame mainFrame = PelriRixApp.getApplication().getMainFrame();
        new SearchHostsDialog(mainFrame, resultsServerPort, found -> {
            eventCowIpTextField.setText(found);
            connectButtonActionPerformed(null);
        }).setVisible(true);
        nextBibNumberTextField.requestFocusInWindow();
    }

    /**
     * Connect gets the port and the typed address, and isConnected is read straight after, so the
     * status shown is the state once Connect returns; on success the Connect button is disabled.
     */
    private void connectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_connectButtonActionPerformed
        connectionStatusTextField.setText("Connecting...");
        clientThread.Connect(resultsServerPort, eventCowIpTextField.getText());
        if (clientThread.isConnected) {
            this.connectButton.setEnabled(false);
            connectionStatusTextField.setText("Connected to MadTown.");
            showConnectionOk(true);
        } else {
            connectionStatusTextField.setText("Not connected");
            showConnectionOk(false);
        }
        nextBibNumberTextField.requestFocus();
    }//GEN-LAST:event_connectButtonActionPerformed

    private void sendBibNumberButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendBibNumberButtonActionPerformed
        // Trimming means " 42 " is queued as "42"; a blank entry does nothing but return focus. On
        // a false result from addBib the text stays and is selected, so typing the corrected bib
        // replaces it.
        final String bib = nextBibNumberTextField.getText().trim();
        if (!bib.isEmpty()) {
            if (queuePanel.addBib(bib)) {
                nextBibNumberTextField.setText("");
            } else {
                // Already queued: leave the text for correction instead of
                // silently dropping the entry.
                java.awt.Toolkit.getDefaultToolkit().beep();
                ShowError("Bib " + bib + " is already in the queue.");
                nextBibNumberTextField.selectAll();
            }
        }
        nextBibNumberTextField.requestFocusInWindow();
    }//GEN-LAST:event_sendBibNumberButtonActionPerformed

    /**
     * Built lazily by showAboutBox and then kept for reuse.
     */
    private JDialog aboutBox;
    /** The PLUNGE button, the primary input of the remote. */
    private javax.swing.JButton plungeButton;
    /** The pending-bib queue and the keys that plunge it. */
    private BibQueuePanel queuePanel;
    private PlungeKeys plungeKeys;
    /**
     * Written by the controller start-up thread and read on the event thread by showPlungeSetup,
     * hence volatile; it is still null if the setup dialog is opened before that thread publishes
     * the watcher.
     */
    private volatile PadWatcher padWatcher;

    /**
     * PLUNGE: give the next queued bib a race time for right now. If the queue
     * is empty the typed bib is plunged (and the field cleared); with no typed
     * bib either, the time goes to the dummy bib.
     */
    public void Plunge() {
        // Trace: with queue ["12", "40"] bib 12 is plunged and 40 stays queued; with an empty
        // queue and " 7 " typed, 7 is plunged and the field is cleared; with both empty the dummy
        // string is sent and an error shown.
        String bib = queuePanel.popNext();
        if (bib == null) {
            String pending = nextBibNumberTextField.getText().trim();
            if (!pending.isEmpty()) {
                bib = pending;
                nextBibNumberTextField.setText("");
            }
        }
        if (bib == null) {
            // The same fixed dummy string as the Dummy Bib button, so both paths produce identical
            // entries to correct in the main app.
            clientThread.AddBib("*******");
            ShowError("Queue empty: time recorded with no bib (dummy). Fix the bib in the main app.");
        } else {
            clientThread.AddBib(bib);
            ShowStatus("Plunged bib " + bib + ".");
        }
        // The bib is handed to the back-end whether connected or not; this only adds a warning,
        // and because it writes the same label it replaces the plunge or dummy message just shown.
        if (!clientThread.isConnected) {
            ShowError("Not connected: the plunge will be sent when the"
                    + " connection comes back (with that later time).");
        }
        nextBibNumberTextField.requestFocusInWindow();
    }

    private void showPlungeSetup() {
        javax.swing.JFrame mainFrame = PelriRixApp.getApplication().getMainFrame();
        // padWatcher is read once here, so controllers that finish starting after the dialog opens
        // are not in the watcher it received.
        new PlungeButtonsDialog(mainFrame, plungeKeys, padWatcher).setVisible(true);
        nextBibNumberTextField.requestFocusInWindow();
    }

    // Call to update the Events Results list.
    public void AddResult(String resultString) {
        // Appends, then selects and scrolls to the new last row so the latest result stays in
        // view; after the first result, last is 0.
        eventResultsListModel.addElement(resultString);
        int last = eventResultsListModel.getSize() - 1;
        resultsList.setSelectedIndex(last);
        resultsList.ensureIndexIsVisible(last);
    }

    // Call to push a message into the status area. Messages automatically
    // clear from the status bar after a set time (messageTimer).
    public void ShowStatus(String theStatus) {
        // Green text; ShowStatus and ShowError share the label and messageTimer, so whichever is
        // called later wins and restarts the timeout.
        statusMessageLabel.setForeground(new java.awt.Color(0x2E7D32));
        statusMessageLabel.setText(theStatus);
        messageTimer.restart();
    }

    // Call for errors. Like a message, but shown in red; it clears after the
    // same timeout.
    public void ShowError(String theError) {
        // Red text on the same label and timer as ShowStatus.
        statusMessageLabel.setForeground(new java.awt.Color(0xC62828));
        statusMessageLabel.setText(theError);
        messageTimer.restart();
    }

    private void showConnectionOk(boolean ok) {
        // True paints the read-only status field pale green with dark green text, false pale red
        // with red text; callers set the wording separately.
        connectionStatusTextField.setBackground(
                ok ? new java.awt.Color(0xE3F5EA) : new java.awt.Color(0xFDECEC));
        connectionStatusTextField.setForeground(
                ok ? new java.awt.Color(0x1E8E4E) : new java.awt.Color(0xC62828));
    }

    // Shows the connection state to the user.
    public void SetConnected(boolean isConnected) {
        // Only the status text and colours change here; the Connect button's enabled state is left
        // as it is.
        if (isConnected) {
            connectionStatusTextField.setText("Connected to MadTown.");
            showConnectionOk(true);
        } else {
            connectionStatusTextField.setText("Connection lost. Reconnecting...");
            showConnectionOk(false);
        }
    }

    // Show the results view window
    private void showResultsViewActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showResultsViewActionPerformed
        // Shows the window created once in the constructor, then hands focus back to the bib
        // field.
        rvw.setVisible(true);
        nextBibNumberTextField.requestFocus();
    }//GEN-LAST:event_showResultsViewActionPerformed

    // Button to send a "dummy bib"
    private void sendDummyBibActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_sendDummyBibActionPerformed
        // Sends the dummy string straight to the back-end without touching the queue or the status
        // line, unlike Plunge's empty-queue fallback.
        clientThread.AddBib("*******");
        nextBibNumberTextField.requestFocus();
    }//GEN-LAST:event_sendDummyBibActionPerformed

    /** Update the race-time readout. */
    public void SetRaceTime(String time) {
        // The text is shown exactly as passed in; no formatting happens here.
        raceTimeLabel.setText(time);
    }

    /** Update the boys' and girls' remaining counts. */
    public void SetRemaining(String boys, String girls) {
        // Both counts arrive as ready-made strings and replace the dash placeholders set in
        // initComponents.
        boysRemainingLabel.setText(boys);
        girlsRemainingLabel.setText(girls);
    }

    /** The last chosen timing point is remembered per user. */
    static java.util.prefs.Preferences pointPrefs() {
        // Preferences are per user. The node path can be changed with the madtown.prefsNode system
        // property and defaults to "madtown/pelririx".
        return java.util.prefs.Preferences.userRoot()
                .node(System.getProperty("madtown.prefsNode", "madtown/pelririx"));
    }

    /** Called by the client with the course's timing points. */
    public void SetTimingPoints(String[] names) {
        // Selecting the previously-saved point below must not write it back.
        settingPoints = true;
        try {
            // Item 0 is always "Any" and leg i goes in at index i + 1 with its 1-based number, so
            // a box index equals the timing-point number given to the back-end: names {"Swim",
            // "Bike", "Run"} give "Any crossing (in order)", "1. End of Swim", "2. End of Bike",
            // "3. End of Run (finish)".
            timingPointBox.removeAllItems();
            timingPointBox.addItem("Any crossing (in order)");
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    timingPointBox.addItem(
                            (i + 1) + ". End of " + names[i]
                            + (i == names.length - 1 ? " (finish)" : ""));
                }
            }
            // Restore the last pick; a saved point the course no longer has
            // falls back to "Any".
            int saved = pointPrefs().getInt("timingPoint", 0);
            // A saved point is kept when it is at most the number of legs: with three legs, saved
            // 2 selects "2. End of Bike" and saved 5 falls back to 0; null names always give 0.
            int index = (names != null && saved <= names.length) ? saved : 0;
            timingPointBox.setSelectedIndex(index);
            // Set here directly because the action listener skips its update while settingPoints
            // is true; for the same reason the restored index is not saved again.
            clientThread.timingPoint = index;
            // Enabled only with at least one leg; a null or empty list leaves just "Any" in a
            // disabled box.
            timingPointBox.setEnabled(names != null && names.length > 0);
        } finally {
            // The finally block clears the flag even if the rebuild throws, so later picks by the
            // user are still passed on and saved.
            settingPoints = false;
        }
    }

    /** Update the finisher count (the count as a string, e.g. "24"). */
    public void SetTotalFinishers(String count) {
        // Shown exactly as given, replacing the resource text set in initComponents.
        totalFinisherLabel.setText(count);
    }

    /**
     * Every widget below is created in initComponents, which the constructor calls before using
     * any of them.
     */
    private javax.swing.JTextField connectionStatusTextField;
    private javax.swing.JButton connectButton;
    private javax.swing.JButton searchButton;
    private javax.swing.JTextField eventCowIpTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel raceTimeLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JTextField nextBibNumberTextField;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JList resultsList;
    private javax.swing.JLabel reultsLabel;
    private javax.swing.JButton sendBibNumberButton;
    private javax.swing.JButton sendDummyBib;
    private javax.swing.JButton showResultsView;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JLabel totalFinisherLabel;
    private javax.swing.JLabel boysRemainingLabel;
    private javax.swing.JLabel girlsRemainingLabel;
    private javax.swing.JLabel girlsRemainingTitle;
    /**
     * The timers and idle icon are final and assigned exactly once in the constructor, after
     * initComponents has built the labels they drive.
     */
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen slots fix the number of busy-animation frames loaded from resources.
     */
    private final Icon[] busyIcons = new Icon[15];
    /**
     * Current animation frame; reset to 0 when a task starts while the animation is stopped.
     */
    private int busyIconIndex = 0;
}
