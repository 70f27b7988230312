/*
 * OnlineServer: a small stand-in for the game's online ranking and match server. It is not the
 * real server and is not a rebuild of it. It answers the packets MainScreen sends, with the
 * layouts MainScreen's readers expect, and works everything out from what the players
 * uploaded. Data is kept in memory only and is lost when the server stops.
 *
 * Framing (both ways, as MainScreen.writeHeader and PacketReader frame it): bytes 0-1 hold the
 * total length big-endian, header included; byte 3 holds the packet id; the payload starts at
 * byte 6. Values are unsigned 16-bit big-endian, names 8 zero-padded bytes.
 *
 *   client id 0 (login, 81 bytes)     -> id 0 (accepted)
 *   client id 3 (record upload)       -> id 3, ranking page slot 0
 *   client id 4 (next page, slot + 1) -> id 3, page for that slot; slot 5 gets the final page
 *   client id 5 (record upload)       -> id 5, up to 4 opponents and the player's own entry
 *   client id 6 (match result)        -> id 6, status 1 (0 if the player ID is unknown)
 *
 * Ranking pages: page 0 is the total (uploaded total of the ten bests plus match points), pages
 * 1 to 10 are the ten bests, page 11 is match points. A rank is 1 + the number of players with
 * a higher value. The per-entry number the client prints next to a name is the player's rank
 * level, worked out from the total as the client's computeRank does.
 *
 * Run: java OnlineServer [port]   (default 15114, listening on 127.0.0.1 only).
 * In a test: OnlineServer s = new OnlineServer(0); ... s.getPort() ... s.close();
 */
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnlineServer implements Closeable {

    public static final int DEFAULT_PORT = 15114;

    /** One player's upload (MainScreen.sendRecord) plus what the server keeps for matches. */
    static final class Record {
        int number;                 // non-zero entry number, sent as the opponent id
        String id;
        byte[] name;                // 8 bytes, zero padded
        int[] bests = new int[10];
        int total;                  // total of the ten bests, as uploaded in two halves
        int maskLow, maskHigh, item;
        int points, wins;           // changed by match results (id 6)
    }

    private final ServerSocket server;
    private final Thread acceptThread;
    private final Map<String, Record> records = new LinkedHashMap<String, Record>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

    public OnlineServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "OnlineServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            open.clear();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "OnlineServer-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or a failed accept: the loop test decides
            }
        }
    }

    /** One connection: read whole packets and answer each one. */
    private void serve(Socket s) {
        Record player = null; // the uploader on this connection, for the next-page requests
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                if (len < 4 || len > 1024) {
                    return;
                }
                byte[] p = new byte[len];
                p[0] = (byte) (len >> 8);
                p[1] = (byte) len;
                in.readFully(p, 2, len - 2);
                byte[] answer = null;
                synchronized (records) {
                    switch (p[3]) {
                        case 0:
                            answer = new Packet(0).bytes();
                            break;
                        case 3:
                            player = store(p);
                            answer = player == null ? null : rankingPage(player, 0);
                            break;
                        case 4:
                            if (player != null && len >= 7) {
                                int slot = p[6] & 0xFF;
                                answer = slot < 5 ? rankingPage(player, slot) : finalPage(player);
                            }
                            break;
                        case 5:
                            player = store(p);
                            answer = player == null ? null : opponents(player);
                            break;
                        case 6:
                            answer = new Packet(6).u8(matchResult(p)).bytes();
                            break;
                        default:
                            break; // unknown ids are ignored, as the client does
                    }
                }
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- client packets ----

    /** Record upload, id 3 or 5, 53 bytes (MainScreen.sendRecord). */
    private Record store(byte[] p) {
        if (p.length < 53) {
            return null;
        }
        String id = text(p, 14, 10);
        Record r = records.get(id);
        if (r == null) {
            r = new Record();
            r.id = id;
            r.number = records.size() + 1;
            records.put(id, r);
        }
        r.name = new byte[8];
        System.arraycopy(p, 6, r.name, 0, 8);
        for (int i = 0; i < 10; i++) {
            r.bests[i] = u16(p, 24 + 2 * i);
        }
        r.total = u16(p, 44) * 10000 + u16(p, 46);
        r.maskLow = u16(p, 48);
        r.maskHigh = u16(p, 50);
        r.item = p[52] & 0xFF;
        return r;
    }

    /**
     * Match result, id 6, 23 + 2n bytes (MainScreen.sendMatchResult): ID, n, the n opponents'
     * scores, the own score, the two achievement masks. The own points change the way the client
     * changes them (handleState case 18): first place +N, last place -N, with N = n + 1 entries.
     */
    private int matchResult(byte[] p) {
        if (p.length < 17 || p.length < 23 + 2 * (p[16] & 0xFF)) {
            return 0;
        }
        String id = text(p, 6, 10);
        Record r = records.get(id);
        if (r == null && id.length() > 8) {
            r = records.get(id.substring(0, 8)); // the upload sends only 8 ID characters
        }
        if (r == null) {
            return 0;
        }
        int n = p[16] & 0xFF;
        int own = (short) u16(p, 17 + 2 * n); // match scores may be negative
        int place = 1;
        for (int i = 0; i < n; i++) {
            if ((short) u16(p, 17 + 2 * i) > own) {
                place++;
            }
        }
        int last = n + 1;
        int delta = 0;
        if (place == 1) {
            delta = last;
        } else if (place == last) {
            delta = -last;
        } else if (last == 4) {
            delta = place % 2 == 0 ? 2 : -2;
        } else if (last == 5 && place % 2 == 0) {
            delta = place == 2 ? 2 : -2;
        }
        r.points = Math.max(0, Math.min(65535, r.points + delta));
        if (place == 1 && n > 0) {
            r.wins++;
        }
        r.maskLow = u16(p, 19 + 2 * n);
        r.maskHigh = u16(p, 21 + 2 * n);
        return 1;
    }

    // ---- server packets ----

    /** Ranking page for slot 0..4, 87 bytes (MainScreen.readRankingPage, slot < 5). */
    private byte[] rankingPage(Record me, int slot) {
        Packet out = new Packet(3).u8(slot);
        for (int i = 0; i < 2; i++) {
            int page = 1 + 2 * slot + i; // event page 1..10, the client's rankPages[page]
            List<Record> top = top(page);
            for (int j = 0; j < 3; j++) {
                if (j < top.size()) {
                    out.name(top.get(j).name).u16(value(top.get(j), page)).u16(level(top.get(j)));
                } else {
                    out.zeros(12); // an empty name: the client skips the row
                }
            }
            int rank = rank(me, page);
            out.u16(rank / 10000).u16(rank % 10000);
        }
        return out.bytes();
    }

    /** Final page, slot 5, 108 bytes (MainScreen.readRankingPage, slot >= 5). */
    private byte[] finalPage(Record me) {
        Packet out = new Packet(3).u8(5);
        List<Record> top = top(11);
        for (int j = 0; j < 3; j++) {
            if (j < top.size()) {
                out.name(top.get(j).name).u16(top.get(j).points).u16(level(top.get(j))).u16(0);
            } else {
                out.zeros(14);
            }
        }
        int rank = rank(me, 11);
        out.u16(rank / 10000).u16(rank % 10000).u16(me.points).u16(0);
        out.u16(me.maskLow).u16(me.maskHigh).u8(1); // status 1: the client shows "records sent"
        top = top(0);
        for (int j = 0; j < 3; j++) {
            if (j < top.size()) {
                int total = value(top.get(j), 0);
                out.name(top.get(j).name).u16(total % 10000).u16(total / 10000).u16(level(top.get(j)));
            } else {
                out.zeros(14);
            }
        }
        rank = rank(me, 0);
        return out.u16(rank / 10000).u16(rank % 10000).bytes();
    }

    /** Opponents, 16 + 19t bytes (MainScreen.readOpponents): the closest totals first. */
    private byte[] opponents(final Record me) {
        List<Record> others = new ArrayList<Record>();
        for (Record r : records.values()) {
            if (r != me) {
                others.add(r);
            }
        }
        Collections.sort(others, (a, b) -> Integer.compare(
                Math.abs(value(a, 0) - value(me, 0)), Math.abs(value(b, 0) - value(me, 0))));
        int t = Math.min(4, others.size());
        Packet out = new Packet(5).u8(t);
        for (int i = 0; i < t; i++) {
            Record r = others.get(i);
            out.u16(r.number).u16(level(r)).u16(r.wins).u16(r.points).u16(0).u8(r.item).name(r.name);
        }
        // the own entry, then status 1 when opponents were found (the client shows a notice)
        return out.u16(level(me)).u16(me.wins).u16(me.points).u16(0).u8(t > 0 ? 1 : 0).bytes();
    }

    // ---- ranking ----

    /** Page 0: total with points; 1..10: that event's best; 11: match points. */
    private static int value(Record r, int page) {
        return page == 0 ? r.total + r.points : page <= 10 ? r.bests[page - 1] : r.points;
    }

    private List<Record> top(final int page) {
        List<Record> all = new ArrayList<Record>(records.values());
        Collections.sort(all, (a, b) -> Integer.compare(value(b, page), value(a, page)));
        return all.subList(0, Math.min(3, all.size()));
    }

    private int rank(Record me, int page) {
        int rank = 1;
        for (Record r : records.values()) {
            if (value(r, page) > value(me, page)) {
                rank++;
            }
        }
        return rank;
    }

    /** Rank level 0..10 from the total, as MainScreen.computeRank works it out. */
    private static int level(Record r) {
        int total = value(r, 0);
        if (total >= 10000) {
            return 10;
        }
        return total >= 2000 ? Math.min(10, 4 + (total - 2000) / 250) : total / 500;
    }

    // ---- bytes ----

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF);
    }

    private static String text(byte[] p, int at, int max) {
        int n = 0;
        while (n < max && p[at + n] != 0) {
            n++;
        }
        return new String(p, at, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** An outgoing packet: the client's header (length, 109, id, 11, 0), then the payload. */
    static final class Packet {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Packet(int id) {
            buf.write(0);
            buf.write(0);
            buf.write(109);
            buf.write(id);
            buf.write(11);
            buf.write(0);
        }

        Packet u8(int v) {
            buf.write(v);
            return this;
        }

        Packet u16(int v) {
            v = Math.max(0, Math.min(65535, v));
            buf.write(v >> 8);
            buf.write(v);
            return this;
        }

        Packet name(byte[] name) {
            buf.write(name, 0, 8);
            return this;
        }

        Packet zeros(int n) {
            for (int i = 0; i < n; i++) {
                buf.write(0);
            }
            return this;
        }

        byte[] bytes() {
            byte[] b = buf.toByteArray();
            b[0] = (byte) (b.length >> 8);
            b[1] = (byte) b.length;
            return b;
        }
    }

    public static void main(String[] args) throws Exception {
        OnlineServer s = new OnlineServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("OnlineServer listening on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }
}
