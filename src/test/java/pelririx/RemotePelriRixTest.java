/*
 * Tests RemotePelriRix on its own, with null passed to its constructor, against FakeHost or a bare
 * ServerSocket on loopback. They cover which command form a bib is sent in, depending on what the
 * last heartbeat advertised, how the heartbeat's optional plunge and legs fields are read, and
 * what happens after a reset or a refused connection.
 */
package pelririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The client's side of the protocol, against loopback peers that the tests open. */
public class RemotePelriRixTest {

    @Test
    public void plungeGoesInTheFormTheHostAsksFor() throws Exception {
        try (FakeHost host = new FakeHost()) {
            host.heartbeat = "!HBS#0:00:01#0#0#3#3#plunge#legs=Swim|Bike|Run";
            RemotePelriRix client = new RemotePelriRix(null);
            // Held until connected, then sent once the host has said how it takes plunges.
            client.AddBib("41");
            // A bib added before Connect is held and goes out once a heartbeat advertising plunge
            // has arrived.
            client.Connect(host.port(), "127.0.0.1");
            assertTrue(client.isConnected);
            assertEquals("PLUNGE:41", host.next());
            // With three legs, timing points run 1 to 3, so point 2 is appended as "@2".
            client.timingPoint = 2;
            client.AddBib("42");
            assertEquals("PLUNGE:42@2", host.next());
            // A point the race doesn't have is left out.
            client.timingPoint = 4;
            client.AddBib("43");
            assertEquals("PLUNGE:43", host.next());
            // ForceTime sends a bare TIME.
            client.ForceTime();
            assertEquals("TIME", host.next());
        }
    }

    @Test
    public void legacyHostGetsTimeThenBib() throws Exception {
        try (FakeHost host = new FakeHost()) {
            // No plunge marker, so each bib is sent the older way: TIME, then BIB.
            host.heartbeat = "!HBS#0:00:01#0#0#3#3";
            RemotePelriRix client = new RemotePelriRix(null);
            client.Connect(host.port(), "127.0.0.1");
            client.AddBib("42");
            assertEquals("TIME", host.next());
            assertEquals("BIB:42", host.next());
            // A time already waits for a bib: the bib alone goes.
            host.heartbeat = "!HBS#0:00:02#1#0#3#3";
            Thread.sleep(1200);
            client.AddBib("43");
            assertEquals("BIB:43", host.next());
        }
    }

    @Test
    public void heartbeatDecidesCapabilityAndLegs() {
        RemotePelriRix client = new RemotePelriRix(null);
        // Leg names are trimmed after splitting on '|'.
        client.handleForTest("!HBS#0:01:00#0#5#2#1#plunge#legs= Swim | Bike |Run");
        assertTrue(client.serverPlunge);
        assertArrayEquals(new String[]{"Swim", "Bike", "Run"}, client.serverLegs);
        // An empty legs value gives an empty array, not null.
        client.handleForTest("!HBS#0:01:01#0#5#2#1#plunge#legs=");
        assertArrayEquals(new String[0], client.serverLegs);
        // A heartbeat without the fields turns both off again.
        client.handleForTest("!HBS#0:01:02#0#5#2#1");
        assertFalse(client.serverPlunge);
        assertNull(client.serverLegs);
    }

    @Test
    public void resetConnectionIsReconnected() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            RemotePelriRix client = new RemotePelriRix(null);
            client.Connect(server.getLocalPort(), "127.0.0.1");
            Socket first = server.accept();
            // Closing with SO_LINGER set to 0 sends a reset. The test passes only if the client
            // connects again within the 3 s accept timeout; otherwise accept throws
            // SocketTimeoutException.
            first.setSoLinger(true, 0);
            first.close();                      // a reset, not a close
            server.setSoTimeout(3000);
            server.accept().close();
        }
    }

    @Test
    public void refusedConnectionLeavesItDisconnected() throws Exception {
        int port;
        try (FakeHost host = new FakeHost()) {
            // The host is closed at once, so the port refuses and Connect leaves the client
            // disconnected.
            port = host.port();
        }
        RemotePelriRix client = new RemotePelriRix(null);
        client.Connect(port, "127.0.0.1");
        assertFalse(client.GetConnectionStatus());
    }
}
