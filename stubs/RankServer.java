// A plain stand-in for the real ranking server, which can't be had here. Start it with
// `java stubs/RankServer.java PORT` (Java 11+ single-file launch); it listens on 127.0.0.1 only.
// Frame: "RANK|game|name|s0..s6&" in header rank-frame, or as the body with an int length first;
// s0-s3 are mode 0's best four, s4-s6 modes 1-3 (GameEngine.highScores flattened). Reply: 200,
// int length + "r0|r1|r2|r3", the player's rank per mode (1 = best, 0 = no score in that mode).
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RankServer implements HttpHandler {

    // Slots per mode, in the order GameEngine flattens highScores.
    private static final int[] MODE_SLOTS = {4, 1, 1, 1};

    // "game|mode" -> (player name -> best score).
    private final Hashtable<String, Hashtable<String, Integer>> boards = new Hashtable<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RankServer());
        server.start();
        System.out.println("RankServer listening on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String frame = this.readFrame(exchange);
            String reply = this.submit(frame);
            // One line per submission, so a watcher can see what arrived and what was answered.
            System.out.println("RankServer got " + frame + " -> " + reply);
            if (reply == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] text = reply.getBytes();
            exchange.sendResponseHeaders(200, 4 + text.length);
            DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
            out.writeInt(text.length);
            out.write(text, 0, text.length);
            out.flush();
        } finally {
            exchange.close();
        }
    }

    // The header carries the bare text; the body carries the length-prefixed bytes of getBytes().
    private String readFrame(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("rank-frame");
        if (header != null) {
            return header;
        }
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int length = in.readInt();
            if (length < 0 || length > 4096) {
                return null;
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    // Returns the reply text, or null for a malformed frame (answered 400).
    private String submit(String frame) {
        if (frame == null || !frame.startsWith("RANK|") || !frame.endsWith("&")) {
            return null;
        }
        String[] fields = frame.substring(5, frame.length() - 1).split("\\|", -1);
        if (fields.length != 9 || fields[1].length() == 0) {
            return null;
        }
        int[] scores = new int[7];
        try {
            for (int i = 0; i < scores.length; ++i) {
                scores[i] = Integer.parseInt(fields[2 + i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        StringBuffer reply = new StringBuffer();
        for (int mode = 0, slot = 0; mode < MODE_SLOTS.length; slot += MODE_SLOTS[mode++]) {
            int best = 0;
            for (int i = 0; i < MODE_SLOTS[mode]; ++i) {
                best = Math.max(best, scores[slot + i]);
            }
            reply.append(mode > 0 ? "|" : "");
            reply.append(best > 0 ? this.rank(fields[0] + "|" + mode, fields[1], best) : 0);
        }
        return reply.toString();
    }

    // Keeps the player's best and counts the entries held strictly above it, plus one.
    private int rank(String key, String name, int score) {
        Hashtable<String, Integer> board = this.boards.computeIfAbsent(key, k -> new Hashtable<>());
        Integer held = board.get(name);
        score = held == null ? score : Math.max(score, held.intValue());
        board.put(name, Integer.valueOf(score));
        int rank = 1;
        for (Integer other : board.values()) {
            rank += other.intValue() > score ? 1 : 0;
        }
        return rank;
    }
}
