package pelririx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A single background thread, started on the first successful connect, reconnects, sends
 * heartbeats and queued bibs, and reads server lines.
 */
public class RemotePelriRix implements Runnable {
    volatile boolean isConnected;
    private Socket clientSocket;
    private BufferedReader inFromServer;
    private PrintWriter outToServer;
    private PelriRixView _view;

    /** Bibs waiting to be sent while we're not connected; the connection
     *  thread sends them once it has reconnected. */
    private final Vector<String> pendingBibs;
    /** Serialises sending with flushing the queue on (re)connect. */
    private final Object sendLock = new Object();

    private int _port;
    private String _server;
    private boolean first = true;
    private volatile boolean forceTime = false;
    /**
     * Field [2] of the last heartbeat. While it is 0, each legacy bib is preceded by TIME.
     */
    private volatile int needBibs = 0;      // just count of how many requested

    /** Set from the server's heartbeat: must we send PLUNGE:&lt;bib&gt; (server
     *  records times) rather than the old bib-then-TIME? */
    volatile boolean serverPlunge = false;
    /** Race-defined leg names from the server heartbeat, or null when the race
     *  has none. */
    volatile String[] serverLegs = null;
    /** Which race leg this remote times: 1..#legs, or 0 until told. Sent as
     *  PLUNGE:&lt;bib&gt;@&lt;leg&gt; so the server files the time against the
     *  right leg. */
    volatile int timingPoint = 0;
    /** True once this connection's first heartbeat answer came: until then the form of a
     *  plunge (PLUNGE or TIME/BIB, with or without a leg) is not known, so bibs are held. */
    private volatile boolean heardHost;

    private volatile boolean isShuttingDown;

    public RemotePelriRix(PelriRixView v) {
        _view = v;
        pendingBibs = new Vector<>();

        // On exit, close the connection to the server.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Keeps the reconnect loops from opening a new socket while the process exits.
            isShuttingDown = true;
            Disconnect();
        }));
    }

    public boolean GetConnectionStatus() {
        return isConnected;
    }

    public void AddBib(String bib) {
        // Shared with run(), so a direct send never interleaves its lines with the heartbeat,
        // queue drain or TIME.
        synchronized (sendLock) {
            if (isConnected && heardHost && outToServer != null) {
                sendBib(bib);
            } else {
                // Not connected, or not yet heard how this host takes a plunge: hold it.
                // The connection thread reconnects on its own with no input needed, then
                // sends whatever built up.
                pendingBibs.add(bib);
            }
        }
    }

    /** Caller holds sendLock. */
    private void sendBib(String bib) {
        // A "PLUNGE:<bib>" tells the main app to record the time. It is used
        // whenever the server declares plunge capability; with a specific race
        // leg set, the leg is appended. Otherwise the old bib-then-TIME path
        // is used.
        String[] legs = serverLegs;
        // The leg is appended only when timingPoint lies in 1..legs.length. With three legs,
        // timingPoint 2 sends "PLUNGE:42@2", while 0 or 4 falls back to a plain "PLUNGE:42".
        if (serverPlunge && timingPoint > 0 && legs != null && timingPoint <= legs.length) {
            // Tag the plunge with which leg this remote times.
            outToServer.println("PLUNGE:" + bib + "@" + timingPoint);
        } else if (serverPlunge) {
            outToServer.println("PLUNGE:" + bib);
        } else {
            // When no bibs are outstanding, TIME goes out first so the bib attaches to a fresh
            // timestamp.
            if (needBibs == 0) {
                outToServer.println("TIME"); // timestamp first
            }
            outToServer.println("BIB:" + bib);
        }
        outToServer.flush();
        // PrintWriter hides a failed write: a bib that did not go out is held, ahead of any
        // later one, for the next connection.
        if (outToServer.checkError()) {
            pendingBibs.add(0, bib);
        }
    }

    public void ForceTime() {
        forceTime = true;
    }

    public void Reconnect() {
        Connect(_port, _server);
    }

    // Synchronized, so the user's Connect and the connection thread's reconnect never both open
    // a socket and leave one of them unclosed.
    public synchronized void Connect(int port, String server) {
        _port = port;
        _server = server;

        // Drop capability/legs until THIS connection reports them — otherwise
        // a reconnect would keep trusting the previous answer.
        serverPlunge = false;
        serverLegs = null;
        heardHost = false;

        // Closes the old socket first, so the connection thread never reads from two.
        if (isConnected) {
            Disconnect();
        }

        try {
            this.clientSocket = new Socket(server, port);
            // readLine then gives up after 500 ms with a timeout that run() swallows. This keeps
            // heartbeats and queued bibs moving when the server is quiet.
            clientSocket.setSoTimeout(500);
            this.outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
            this.inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            isConnected = true;
            // Only the first successful connect starts the thread. Later connects just swap the
            // socket fields it reads.
            if (first) {
                first = false;
                new Thread(this, "results-client").start();
            }
        } catch (Exception e) {
            // A failed attempt leaves isConnected false, and the connection thread keeps retrying
            // every 500 ms.
            isConnected = false;
        }
    }

    public void Disconnect() {
        if (isConnected) {
            try {
                clientSocket.close();
                outToServer.close();
                inFromServer.close();
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            isConnected = false;
        }
    }

    @Override
    public void run() {
        // Heartbeats go out at most every 100 ms. Because readLine can block up to 500 ms, a quiet
        // server sees them less often.
        long nextHeartbeat = System.currentTimeMillis() + 100L;
        while (true) {
            // Anything else that goes wrong is swallowed here, so the loop never ends.
            try {
                while (!isConnected && !isShuttingDown) {
                    Reconnect();
                    if (!isConnected) {
                        Thread.sleep(500);
                    }
                }

                synchronized (sendLock) {
                    if (System.currentTimeMillis() > nextHeartbeat) {
                        outToServer.println("!HBC!");
                        nextHeartbeat = System.currentTimeMillis() + 100L;
                    }

                    while (heardHost && pendingBibs.size() > 0 && !outToServer.checkError()) {
                        sendBib(pendingBibs.remove(0));
                    }

                    if (forceTime) {        // user pressed the force time button
                        forceTime = false;
                        outToServer.println("TIME");
                    }

                    outToServer.flush();
                }

                String data;
                try {
                    data = inFromServer.readLine();
                } catch (SocketTimeoutException quiet) {
                    data = "";
                } catch (IOException reset) {
                    // A reset connection is lost just as a closed one is.
                    data = null;
                }
                // A null line means the server closed the stream, unlike a read timeout.
                if (data == null) {
                    Disconnect();
                    SwingUtilities.invokeLater(() -> _view.SetConnected(false));
                    // The server closed the connection. Poll until it is back,
                    // so the connection status label self-heals with no input.
                    while (!isConnected && !isShuttingDown) {
                        Reconnect();
                        if (!isConnected) {
                            Thread.sleep(500);
                        }
                    }
                    SwingUtilities.invokeLater(() -> _view.SetConnected(true));
                } else {
                    if (!data.isEmpty()) {
                        handle(data);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parse the legs field ("Bag Drop|Spring|Shaker") from the heartbeat into
     * ordered, trimmed leg names, or {} when the field is empty.
     */
    static String[] parseLegs(String raw) {
        // An empty field gives an empty array, which Arrays.equals tells apart from the null used
        // when there is no legs field. "A | B" gives ["A", "B"].
        if (raw.isEmpty()) return new String[0];
        String[] parts = raw.split("\\|");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    /** Package-visible seam so tests can drive the heartbeat/result parsing. */
    void handleForTest(String data) {
        handle(data);
    }

    private void handle(String data) {
        if (data.contains("!HBS")) {
            // heartbeat fields, split on '#': [1] race time, [2] bibs needed, [3] total finishers,
            // [4] and [5] remaining counts, [6] plunge-capability flag, [7] "legs=" leg names
            String[] fields = data.split("#");
            if (fields.length > 2) {
                // A non-numeric field throws out of handle, and the rest of that heartbeat is not
                // applied.
                needBibs = Integer.parseInt(fields[2].trim());
            }
            // Recomputed on every heartbeat, so losing field [6] turns plunge off again.
            serverPlunge = fields.length > 6 && "plunge".equals(fields[6].trim());
            heardHost = true;
            final String[] legs = fields.length > 7 && fields[7].trim().startsWith("legs=")
                    ? parseLegs(fields[7].trim().substring(5)) : null;   // absent field = no race legs
            // The view is updated only when the leg list changes, not on every heartbeat.
            if (!Arrays.equals(legs, serverLegs)) {
                serverLegs = legs;
                if (_view != null) {
                    SwingUtilities.invokeLater(() -> _view.SetTimingPoints(legs));
                }
            }
            // With no view, as in tests, only the parsed state above is kept.
            if (_view == null) {
                return;
            }
            if (fields.length > 1) {
                SwingUtilities.invokeLater(() -> _view.SetRaceTime(fields[1]));
            }
            if (fields.length > 3) {
                SwingUtilities.invokeLater(() -> _view.SetTotalFinishers(fields[3]));
            }
            String boysRemaining = fields.length > 4 ? fields[4].trim() : "-";
            String girlsRemaining = fields.length > 5 ? fields[5].trim() : "-";
            SwingUtilities.invokeLater(() -> _view.SetRemaining(boysRemaining, girlsRemaining));
        } else if (data.startsWith("PASS:")) {
            // text in pass format is: Pass marker # Pass key # Runner name # Bib # Bib start time # Bib $offset # Bib pass time # Bib pass $
            // PASS:!=!X,-1,-1!=!JANE DOE!=!002!=!11:14:32!=!3:02!=!3:02!=!$700
            String[] fields = data.split("!=!");
            // Needs all 8 fields: [2] name, [3] bib, [7] the pass amount.
            if (fields.length >= 8) {
                String summary = fields[2] + " : " + fields[3] + " " + fields[7];
                SwingUtilities.invokeLater(() -> {
                    _view.rvw.SetRunnerInfo(fields[2], fields[3], fields[7]);
                    _view.AddResult(summary);
                });
            }
        } else if (data.startsWith("ERROR:")) {
            // The main app couldn't do what we asked; show it.
            String text = data.substring("ERROR:".length());
            SwingUtilities.invokeLater(() -> _view.ShowError("Main app: " + text));
        }
    }

}
