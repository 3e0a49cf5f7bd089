/*
 * STAND-IN for the main timing app (MadTown Timing), which these machines lack. It is not the
 * real program: a small host that speaks the client's side of the protocol on one port, TCP and
 * UDP, and keeps real books of what the client sends. Start it with plain java:
 *
 *   java stubs/StandInHost.java [--port 19999] [--legs Swim|Bike|Run] [--legacy]
 *                               [--race "Race name"] [--name "computer name"] [--roster stubs/roster.csv]
 *
 * TCP, one line each way:
 *   !HBC!              -> !HBS#<clock>#<times waiting>#<finishers>#<remaining 1>#<remaining 2>#plunge#legs=...
 *   PLUNGE:<bib>[@<n>] -> a time now (at timing point n)
 *   TIME, BIB:<bib>    -> a time that waits for a bib, then the oldest waiting time to that bib
 *   a rostered bib that gets a time -> PASS:!=!X,-1,-1!=!<name>!=!<bib>!=!<start>!=!<elapsed>!=!<elapsed>!=!$<amount>
 *   what it can't do   -> ERROR:<why>
 * UDP: MADTOWN? -> MADTOWN!|1|<port>|<computer name>|<race name>|<version>
 * The roster lines are bib,name,group,amount; the first group is remaining 1, the second remaining 2.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInHost {

    static final String NO_BIB = "*******";

    int port = 19999;
    String[] legs;
    boolean legacy;
    String race = "Stand-in race";
    String name;
    /** bib -> {name, group, amount} */
    final Map<String, String[]> roster = new LinkedHashMap<>();
    final List<String> groups = new ArrayList<>();
    final long start = System.currentTimeMillis();

    /** Times (ms since the start) recorded by TIME that wait for a bib. */
    final Deque<Long> waiting = new ArrayDeque<>();
    int finishers;
    final Set<String> timed = new HashSet<>();

    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost();
        String rosterFile = "stubs/roster.csv";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": host.port = Integer.parseInt(args[++i]); break;
                case "--legs": host.legs = args[++i].split("\\|"); break;
                case "--legacy": host.legacy = true; break;
                case "--race": host.race = args[++i]; break;
                case "--name": host.name = args[++i]; break;
                case "--roster": rosterFile = args[++i]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (host.name == null) {
            host.name = InetAddress.getLocalHost().getHostName();
        }
        for (String line : Files.readAllLines(Paths.get(rosterFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f.length == 4 && !line.startsWith("#")) {
                host.roster.put(f[0].trim(), new String[]{f[1].trim(), f[2].trim(), f[3].trim()});
                if (!host.groups.contains(f[2].trim())) {
                    host.groups.add(f[2].trim());
                }
            }
        }
        host.serve();
    }

    void serve() throws Exception {
        DatagramSocket udp = new DatagramSocket(port);
        Thread answer = new Thread(() -> answerSearches(udp), "udp");
        answer.setDaemon(true);
        answer.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Stand-in host on port " + port + (legacy ? " (legacy)" : "")
                    + ", legs " + (legs == null ? "none" : String.join("|", legs))
                    + ", " + roster.size() + " runners");
            while (true) {
                Socket s = server.accept();
                System.out.println("Client " + s.getRemoteSocketAddress());
                new Thread(() -> talk(s), "client").start();
            }
        }
    }

    void answerSearches(DatagramSocket udp) {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket rx = new DatagramPacket(buf, buf.length);
                udp.receive(rx);
                String msg = new String(rx.getData(), 0, rx.getLength(), StandardCharsets.UTF_8).trim();
                System.out.println("UDP " + rx.getAddress().getHostAddress() + ": " + msg);
                if ("MADTOWN?".equals(msg)) {
                    byte[] out = ("MADTOWN!|1|" + port + "|" + name + "|" + race + "|stand-in")
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(out, out.length, rx.getAddress(), rx.getPort()));
                }
            } catch (Exception e) {
                System.out.println("UDP: " + e);
            }
        }
    }

    void talk(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.equals("!HBC!")) {
                    System.out.println("< " + line);
                }
                for (String reply : handle(line)) {
                    if (!reply.startsWith("!HBS#")) {
                        System.out.println("> " + reply);
                    }
                    out.println(reply);
                }
            }
        } catch (Exception e) {
            System.out.println("Client gone: " + e);
        }
        System.out.println("Client closed");
    }

    synchronized List<String> handle(String line) {
        List<String> replies = new ArrayList<>();
        long now = System.currentTimeMillis() - start;
        if (line.equals("!HBC!")) {
            replies.add(heartbeat(now));
        } else if (line.startsWith("PLUNGE:") && !legacy) {
            String bib = line.substring(7);
            int at = bib.lastIndexOf('@');
            if (at >= 0) {
                String point = bib.substring(at + 1);
                bib = bib.substring(0, at);
                int n;
                try {
                    n = Integer.parseInt(point);
                } catch (NumberFormatException e) {
                    n = 0;
                }
                if (legs == null || n < 1 || n > legs.length) {
                    replies.add("ERROR:This race has no timing point " + point + ".");
                    return replies;
                }
            }
            record(bib, now, replies);
        } else if (line.equals("TIME")) {
            waiting.add(now);
            finishers++;
        } else if (line.startsWith("BIB:")) {
            String bib = line.substring(4);
            if (waiting.isEmpty()) {
                replies.add("ERROR:No time is waiting for bib " + bib + ".");
            } else if (!bib.equals(NO_BIB) && !roster.containsKey(bib)) {
                // The time keeps waiting for a bib that is on the roster.
                replies.add("ERROR:Bib " + bib + " is not on the roster.");
            } else {
                // The time was counted when TIME came in; give it to the bib.
                finishers--;
                record(bib, waiting.poll(), replies);
            }
        } else if (!line.isEmpty()) {
            replies.add("ERROR:Unknown command " + line);
        }
        return replies;
    }

    /** A time for a bib: counted, and passed back when the bib is on the roster. */
    void record(String bib, long time, List<String> replies) {
        if (bib.equals(NO_BIB)) {
            finishers++;
            return;
        }
        String[] runner = roster.get(bib);
        if (runner == null) {
            replies.add("ERROR:Bib " + bib + " is not on the roster.");
            return;
        }
        finishers++;
        timed.add(bib);
        replies.add("PASS:!=!X,-1,-1!=!" + runner[0] + "!=!" + bib + "!=!" + clock(0) + "!=!"
                + clock(time) + "!=!" + clock(time) + "!=!$" + runner[2]);
    }

    String heartbeat(long now) {
        StringBuilder hb = new StringBuilder("!HBS#" + clock(now) + "#" + waiting.size() + "#" + finishers);
        for (int g = 0; g < 2; g++) {
            int left = 0;
            for (Map.Entry<String, String[]> e : roster.entrySet()) {
                if (g < groups.size() && e.getValue()[1].equals(groups.get(g)) && !timed.contains(e.getKey())) {
                    left++;
                }
            }
            hb.append('#').append(left);
        }
        if (!legacy) {
            hb.append("#plunge");
            if (legs != null) {
                hb.append("#legs=").append(String.join("|", legs));
            }
        }
        return hb.toString();
    }

    static String clock(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
