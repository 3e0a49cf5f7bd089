/*
 * Stands in for the timing host on a loopback server socket, serving one connection at a time on a
 * daemon thread. Each heartbeat request line is answered with the current heartbeat, which a test
 * may change. Every other line goes into lines, where next waits for it. send writes to the latest
 * connection, and close shuts both the server and that connection.
 */
package pelririx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A loopback peer for the tests: answers heartbeats and records every other line. */
class FakeHost implements AutoCloseable {

    final ServerSocket server;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    volatile String heartbeat = "!HBS#0:00:01#0#0#3#3#plunge";
    private volatile Socket client;
    private volatile PrintWriter out;

    FakeHost() throws IOException {
        this(0);
    }

    /** A host on this port of the loopback address; 0 takes a free one. */
    FakeHost(int port) throws IOException {
        // The backlog is 5, and the socket binds to the loopback address alone.
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "fake-host");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Each accepted connection replaces out and client, so send goes to the newest
                // one; out flushes on every println.
                out = new PrintWriter(s.getOutputStream(), true);
                client = s;
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.equals("!HBC!")) {
                        out.println(heartbeat);
                    } else {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the client or the test closed the connection
            }
        }
    }

    /** The next line the client sent, other than heartbeats, or null after 5 s. */
    String next() throws InterruptedException {
        return lines.poll(5, TimeUnit.SECONDS);
    }

    void send(String line) throws InterruptedException {
        // Waits up to 100 × 50 ms, five seconds in all, for a client to connect.
        for (int i = 0; i < 100 && out == null; i++) {
            Thread.sleep(50);
        }
        out.println(line);
    }

    @Override
    public void close() throws IOException {
        // Closing the server makes accept throw, which ends the serve loop; closing the client
        // ends its readLine.
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
