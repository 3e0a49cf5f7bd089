package pelririx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Discovers timing hosts on the local network. Two transports:
 * <ul>
 *   <li>UDP broadcast: send a one-line question to every broadcast address and
 *       collect answer datagrams.</li>
 *   <li>Subnet scan: open the {@code !HBC!}/{@code !HBS#} handshake on the
 *       race port across every address of every local IPv4 subnet. Subnets wider
 *       than /22 are clamped to a /22 around the local address.</li>
 * </ul>
 * Both transports block and should run off the EDT.
 */
final class HostFinder {

    /** Question broadcast by the client. */
    static final String ASK = "MADTOWN?";
    /** Answer datagram prefix: a host advertising itself. */
    static final String ANSWER = "MADTOWN!";

    /** Largest subnet the scan will cover: /22 = 1022 addresses. */
    static final int MIN_PREFIX = 22;

    /**
     * Holds static helpers only and is never instantiated.
     */
    private HostFinder() { }

    /** One discovered host. */
    static final class Host {
        final String ip;
        final int port;
        final String pcName;     // computer name (may be blank)
        final String raceName;
        final String version;
        final String clock;      // set by the subnet-scan transport instead of the answer fields
        final boolean announced; // true = UDP broadcast answer

        Host(String ip, int port, String pcName, String raceName, String version,
             String clock, boolean announced) {
            this.ip = ip;
            this.port = port;
            this.pcName = pcName == null ? "" : pcName;
            this.raceName = raceName == null ? "" : raceName;
            this.version = version == null ? "" : version;
            this.clock = clock == null ? "" : clock;
            this.announced = announced;
        }

        /** One-line label: the address followed by whichever details are known. */
        String describe() {
            StringBuilder sb = new StringBuilder(ip);
            String[] parts = {
                pcName,
                raceName.isEmpty() ? "" : "\"" + raceName + "\"",
                version.isEmpty() ? "" : "app " + version,
                clock.isEmpty() ? "" : "clock " + clock
            };
            // Empty fields are skipped, so no separator is left dangling.
            for (String p : parts) if (!p.isEmpty()) sb.append("  ·  ").append(p);
            return sb.toString();
        }

        @Override public String toString() { return describe(); }
    }

    /**
     * Parse an answer datagram into a host, or null if it isn't one.
     * Fields after {@code MADTOWN!|}: the port is the third '|'-separated field,
     * then computer name, race name and version (any may be missing or empty).
     */
    static Host parseAnswer(String msg, String fromIp, int defaultPort) {
        // The prefix is checked before trimming, so leading whitespace makes the datagram count as
        // not an answer.
        if (msg == null || !msg.startsWith(ANSWER + "|")) return null;
        // A limit of -1 keeps empty fields. "MADTOWN!|x|5000|PC1|Race" gives port 5000, computer
        // PC1, race Race and an empty version; field 1 is not read.
        String[] parts = msg.trim().split("\\|", -1);
        int port = defaultPort;
        try { port = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : defaultPort; }
        catch (NumberFormatException e) { /* keep default */ }
        return new Host(fromIp, port,
                parts.length > 3 ? parts[3] : "",     // computer name
                parts.length > 4 ? parts[4] : "",     // race name
                parts.length > 5 ? parts[5] : "",     // version
                "", true);
    }

    /** Broadcast destinations worth asking: limited broadcast plus each local
     *  interface's broadcast address. */
    static List<InetAddress> broadcastTargets() {
        // Ordered set: limited broadcast first, and an interface broadcast equal to an earlier one
        // is added once.
        Set<InetAddress> out = new LinkedHashSet<>();
        try { out.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) { }
        for (InterfaceAddress ia : ipv4Interfaces()) {
            if (ia.getBroadcast() != null) out.add(ia.getBroadcast());
        }
        return new ArrayList<>(out);
    }

    /**
     * The usable IPv4 interfaces: up, non-loopback, not link-local, and not
     * virtual adapters (by flag or by name). If filtering would leave nothing,
     * the unfiltered set is returned.
     */
    static List<InterfaceAddress> ipv4Interfaces() {
        List<InterfaceAddress> kept = new ArrayList<>();
        List<InterfaceAddress> all = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                boolean virtual = nif.isVirtual()
                        || isVirtualName(nif.getDisplayName()) || isVirtualName(nif.getName());
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address) || ia.getAddress().isLinkLocalAddress()) continue;
                    all.add(ia);
                    if (!virtual) kept.add(ia);
                }
            }
        } catch (Exception ignored) { }
        // Falls back to every address so a machine with only virtual adapters still searches.
        return kept.isEmpty() ? all : kept;
    }

    /** Name substrings that mark virtual adapters. Exclusion only takes effect
     *  when real adapters remain to scan instead. */
    static boolean isVirtualName(String name) {
        String n = name == null ? "" : name.toLowerCase();
        for (String m : new String[]{"virtual", "hyper-v", "vethernet", "vmware", "virtualbox",
                "wsl", "docker", "bluetooth", "loopback"}) {
            if (n.contains(m)) return true;
        }
        return false;
    }

    /**
     * Ask for hosts by UDP broadcast: send {@link #ASK} to each target on {@code port}
     * up to three times, gathering answers for {@code timeoutMs}. Blocks;
     * returns early when {@code cancel} is set. Answers are deduplicated by IP
     * and by computer name.
     */
    static List<Host> ask(List<InetAddress> targets, int port, int timeoutMs, AtomicBoolean cancel) {
        Map<String, Host> found = new LinkedHashMap<>();
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            byte[] ask = ASK.getBytes(StandardCharsets.UTF_8);
            long start = System.currentTimeMillis();
            long deadline = start + timeoutMs;
            int sends = 0;
            // Answers longer than 512 bytes are cut off at 512.
            byte[] buf = new byte[512];
            while (System.currentTimeMillis() < deadline && (cancel == null || !cancel.get())) {
                // Send up to 3 times, evenly spaced across the window.
                long now = System.currentTimeMillis();
                // Sends happen at start, T/3 and 2T/3. With timeoutMs 3000 that is 0, 1000 and
                // 2000 ms. The long cast keeps sends*timeoutMs from overflowing.
                if (sends < 3 && now >= start + (long) sends * timeoutMs / 3) {
                    for (InetAddress t : targets) {
                        try { sock.send(new DatagramPacket(ask, ask.length, t, port)); }
                        catch (Exception ignored) { }     // one bad interface shouldn't stop the rest
                    }
                    sends++;
                }
                // The short wait lets the loop keep checking the deadline, cancel and the next
                // send time.
                sock.setSoTimeout(100);
                try {
                    DatagramPacket rx = new DatagramPacket(buf, buf.length);
                    sock.receive(rx);
                    String ip = rx.getAddress().getHostAddress();
                    Host h = parseAnswer(new String(rx.getData(), rx.getOffset(), rx.getLength(),
                            StandardCharsets.UTF_8), ip, port);
                    // The first answer per IP wins. A later IP with the same computer name
                    // (case-insensitive) is dropped, so one host with several addresses appears
                    // once; blank names are never compared.
                    if (h != null && !found.containsKey(ip)
                            && (h.pcName.isEmpty() || !hasPc(found, h.pcName))) found.put(ip, h);
                } catch (SocketTimeoutException ignored) {
                    // no answer within the per-packet window; loop re-sends and re-waits
                }
            }
        } catch (Exception ignored) { }
        return new ArrayList<>(found.values());
    }

    private static boolean hasPc(Map<String, Host> found, String pc) {
        for (Host h : found.values()) if (h.pcName.equalsIgnoreCase(pc)) return true;
        return false;
    }

    /**
     * Every host address worth trying on the local subnets, deduplicated,
     * in interface order.
     */
    static List<String> scanTargets() {
        Set<String> out = new LinkedHashSet<>();
        for (InterfaceAddress ia : ipv4Interfaces()) {
            out.addAll(subnet(ia.getAddress().getAddress(), ia.getNetworkPrefixLength()));
        }
        return new ArrayList<>(out);
    }

    /**
     * All usable host addresses in {@code addr}'s subnet (network and broadcast
     * excluded), as dotted strings; at most a /22 around {@code addr} even when
     * the real prefix is wider.
     */
    static List<String> subnet(byte[] addr, int prefix) {
        List<String> out = new ArrayList<>();
        if (addr.length != 4) return out;
        // A prefix outside 1..32 is treated as /24.
        int p = prefix > 0 && prefix <= 32 ? prefix : 24;
        // Clamp: never more than a /22 of addresses, however the OS reports the range.
        if (p < MIN_PREFIX) p = MIN_PREFIX;
        // /31 and /32 would yield no usable addresses; as /30 they yield two.
        if (p > 30) p = 30;     // /31, /32: treat as /30
        int a = ((addr[0] & 0xFF) << 24) | ((addr[1] & 0xFF) << 16)
              | ((addr[2] & 0xFF) << 8)  | (addr[3] & 0xFF);
        int mask = p == 0 ? 0 : 0xFFFFFFFF << (32 - p);
        int net = a & mask;
        int size = 1 << (32 - p);                 // total addresses; skip net + broadcast
        for (int i = 1; i < size - 1; i++) {
            int v = net + i;
            // >>> and & 0xFF give unsigned octets even when the top octet is 128 or more and int v
            // is negative.
            out.add(((v >>> 24) & 0xFF) + "." + ((v >>> 16) & 0xFF) + "."
                  + ((v >>> 8) & 0xFF) + "." + (v & 0xFF));
        }
        return out;
    }

    /**
     * Probe each address concurrently with the handshake and return
     * the ones that answer. Blocks until done (call off the event-dispatch
     * thread). {@code timeoutMs} is the per-connect timeout.
     */
    static List<Host> scan(List<String> targets, int port, int timeoutMs,
                           AtomicBoolean cancel, Consumer<Integer> progress) {
        // Daemon threads, so a probe that is still blocked can't keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(64, r -> {
            Thread t = new Thread(r, "host-scan");
            t.setDaemon(true);
            return t;
        });
        List<Future<Host>> futures = new ArrayList<>();
        AtomicInteger done = new AtomicInteger();
        for (String ip : targets) {
            futures.add(pool.submit(() -> {
                try {
                    // Cancel is checked only before a probe starts; probes already connecting run
                    // to their timeouts.
                    if (cancel != null && cancel.get()) return null;
                    return probe(ip, port, timeoutMs);
                } finally {
                    // Counts every target, including cancelled and failed ones, so progress
                    // reaches targets.size(). It is called on pool threads, not the EDT.
                    int n = done.incrementAndGet();
                    if (progress != null) progress.accept(n);
                }
            }));
        }
        List<Host> found = new ArrayList<>();
        // Waits on each future in turn, so results come back in target order.
        for (Future<Host> f : futures) {
            try {
                Host h = f.get();
                if (h != null) found.add(h);
            } catch (Exception e) { /* one bad probe shouldn't abort the scan */ }
        }
        pool.shutdownNow();
        return found;
    }

    /**
     * Handshake one address: send {@code !HBC!} repeatedly for up to 1.5 s until a
     * {@code !HBS#<clock>} reply arrives; the field after '#' becomes the host's clock.
     * Returns null when nothing answers.
     */
    static Host probe(String ip, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            // Each read waits 300 ms before resending, giving about five attempts inside the 1.5 s
            // window.
            s.setSoTimeout(300);
            // Autoflush sends each println immediately.
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            long deadline = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < deadline) {
                out.println("!HBC!");
                try {
                    String line = in.readLine();
                    if (line == null) return null;                 // connection closed
                    if (line.startsWith("!HBS#")) {
                        // "!HBS#abc#x" gives clock "abc"; anything after a second '#' is dropped.
                        String[] p = line.split("#");
                        String clock = p.length > 1 ? p[1] : "";
                        // Reverse-resolve the address for a computer name, if DNS knows one.
                        String pcName = "";
                        try {
                            String canon = InetAddress.getByName(ip).getCanonicalHostName();
                            // getCanonicalHostName returns the address itself when no name is
                            // found, and that case leaves the name blank.
                            pcName = canon.equals(ip) ? "" : canon;
                        } catch (Exception ignored) { }
                        return new Host(ip, port, pcName, "", "", clock, false);
                    }
                } catch (SocketTimeoutException keepTrying) {
                    // Not answered yet; send again until the deadline.
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
