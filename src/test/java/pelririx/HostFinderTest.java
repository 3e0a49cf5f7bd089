/*
 * Tests the host search in four parts: parsing an answer line, listing a subnet's addresses,
 * collecting UDP answers, and probing TCP ports for the heartbeat handshake. Every peer is opened
 * by the test on loopback: either a DatagramSocket that answers HostFinder.ASK, or a FakeHost with
 * a set heartbeat.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Host search, on loopback peers that the tests open; never on this machine's network. */
public class HostFinderTest {

    @Test
    public void parseAnswerReadsTheFieldsAndRefusesOthers() {
        // The answer is '|'-separated after the fixed prefix. Port, PC name, race name and version
        // are fields three to six; the sender's address and a default port are passed in.
        HostFinder.Host h = HostFinder.parseAnswer("MADTOWN!|1|5000|PC1|Spring 5K|4.1", "10.0.0.9", 19999);
        assertEquals(5000, h.port);
        assertEquals("PC1", h.pcName);
        assertEquals("Spring 5K", h.raceName);
        assertEquals("4.1", h.version);
        assertEquals("10.0.0.9  ·  PC1  ·  \"Spring 5K\"  ·  app 4.1", h.describe());
        // A port that isn't a number keeps the default; missing fields are blank.
        h = HostFinder.parseAnswer("MADTOWN!|x|port", "10.0.0.9", 19999);
        assertEquals(19999, h.port);
        assertEquals("", h.pcName);
        assertNull(HostFinder.parseAnswer("MADTOWN?", "10.0.0.9", 19999));
        // A single leading space before the prefix is enough to refuse the line.
        assertNull(HostFinder.parseAnswer(" MADTOWN!|x|5000", "10.0.0.9", 19999));
    }

    @Test
    public void subnetListsUsableAddressesAndClampsWidePrefixes() {
        List<String> c = HostFinder.subnet(new byte[]{(byte) 192, (byte) 168, 1, 77}, 24);
        assertEquals(254, c.size());
        assertEquals("192.168.1.1", c.get(0));
        assertEquals("192.168.1.254", c.get(253));
        // A /16 is scanned as the /22 around the address.
        List<String> wide = HostFinder.subnet(new byte[]{(byte) 172, 16, 5, 9}, 16);
        assertEquals(1022, wide.size());
        assertEquals("172.16.4.1", wide.get(0));
        // A /32 is scanned as a /30.
        assertEquals(List.of("10.1.1.1", "10.1.1.2"), HostFinder.subnet(new byte[]{10, 1, 1, 2}, 32));
        // A 16-byte address yields no candidates.
        assertTrue(HostFinder.subnet(new byte[16], 64).isEmpty());
    }

    @Test
    public void askCollectsAnswersFromLoopback() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[64];
                try {
                    while (true) {
                        DatagramPacket rx = new DatagramPacket(buf, buf.length);
                        peer.receive(rx);
                        if (new String(rx.getData(), 0, rx.getLength(), StandardCharsets.UTF_8).equals(HostFinder.ASK)) {
                            byte[] out = "MADTOWN!|1|19999|timing-pc|Spring 5K|4.1".getBytes(StandardCharsets.UTF_8);
                            peer.send(new DatagramPacket(out, out.length, rx.getSocketAddress()));
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            t.setDaemon(true);
            t.start();
            // The peer answers every ask it receives with port 19999 and PC name timing-pc; ask
            // waits 900 ms for answers.
            List<HostFinder.Host> found = HostFinder.ask(
                    Collections.singletonList(InetAddress.getLoopbackAddress()), peer.getLocalPort(), 900, null);
            // Three asks, one host.
            assertEquals(1, found.size());
            assertEquals("127.0.0.1", found.get(0).ip);
            assertEquals("timing-pc", found.get(0).pcName);
            assertTrue(found.get(0).announced);
        }
    }

    @Test
    public void scanFindsTheHostThatAnswersTheHandshake() throws Exception {
        try (FakeHost host = new FakeHost()) {
            host.heartbeat = "!HBS#0:12:34#0#0#1#1";
            int closed;
            try (FakeHost gone = new FakeHost()) {
                // This port belonged to a host that is already closed, so probing it finds nothing
                // to connect to.
                closed = gone.port();
            }
            assertNull(HostFinder.probe("127.0.0.1", closed, 300));
            AtomicInteger progress = new AtomicInteger();
            List<HostFinder.Host> found = HostFinder.scan(List.of("127.0.0.1", "127.0.0.2"),
                    host.port(), 300, null, n -> progress.accumulateAndGet(n, Math::max));
            assertEquals(1, found.size());
            assertEquals("0:12:34", found.get(0).clock);
            // The callback keeps the highest count reported, whatever order the calls arrive in,
            // and that count must reach both addresses tried.
            assertEquals(2, progress.get());
        }
    }
}
