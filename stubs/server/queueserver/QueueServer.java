/*
 * Stand-in for the queue server the app talks to, which is not part of this project. A small
 * working HTTP server on the JDK alone: it answers the calls the app makes (../shared/PROTOCOL.md)
 * from real state, kept in memory and read at start from data/kiosks.txt beside it. The files it
 * serves through the session list lie under data/files.
 *
 * Start: java stubs/server/queueserver/QueueServer.java <port> [data dir, default stubs/server/data]
 * Standard input: "call <sn>" calls the next waiting number of queue sn at its desk.
 */
package queueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class QueueServer {
    static final String LIST_PREFIX = "/etc/sysconfig/.firewall/";

    static class Queue {
        String sn, guest;
        int lastNumber, currentNumber;
        List<Ticket> waiting = new ArrayList<>();
    }

    static class Ticket {
        Queue queue;
        Kiosk kiosk;
        String session, code;
        int number;
        boolean reported, passed;
    }

    static class Kiosk {
        String id, name, posPrinter, enableMobileNum, overNumber, session;
        List<Queue> queues = new ArrayList<>();
    }

    private final Map<String, Queue> queues = new LinkedHashMap<>();
    private final Map<String, Kiosk> kiosks = new HashMap<>();
    private final Map<String, Kiosk> sessions = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<String> randomKeys = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Path files;
    private final HttpServer http;

    public QueueServer(int port, Path data) throws IOException {
        files = data.resolve("files");
        for (String line : Files.readAllLines(data.resolve("kiosks.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("queue")) {
                Queue q = new Queue();
                q.sn = f[1];
                q.guest = f[2];
                queues.put(q.sn, q);
            } else if (f[0].equals("kiosk")) {
                Kiosk k = new Kiosk();
                k.id = f[1];
                k.name = f[2];
                k.posPrinter = f[3];
                k.enableMobileNum = f[4];
                k.overNumber = f[5];
                if (!f[6].equals("-")) {
                    for (String sn : f[6].split(",")) k.queues.add(queues.get(sn));
                }
                kiosks.put(k.id, k);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/cgi-bin/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Calls the next waiting ticket of queue sn; returns its number, or 0 when none waits. */
    public synchronized int call(String sn) {
        Queue q = queues.get(sn);
        if (q == null || q.waiting.isEmpty()) return 0;
        Ticket t = q.waiting.remove(0);
        t.passed = true;
        q.currentNumber = t.number;
        return t.number;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String script = ex.getRequestURI().getPath().substring("/cgi-bin/".length());
        boolean download = script.equals("getnumber.cgi") && "2".equals(p.get("q"));
        byte[] body = null;
        if (download) {
            body = file(p.get("filename"));
        } else if (script.equals("getnumber.cgi") && "0".equals(p.get("q"))) {
            body = login(p.get("p"));
        } else if (script.equals("getnumber.cgi") && "1".equals(p.get("q"))) {
            body = getNumber(sessions.get(p.get("id")), p.get("sn"), p.get("rk"));
        } else if (script.equals("queuing_call.cgi") && "4".equals(p.get("q"))) {
            body = rejoin(p.get("id"), p.get("sn"), p.get("number"));
        } else if (script.equals("queuing_call.cgi")) {
            body = waitAmount(kiosks.get(p.get("p")));
        } else if (script.equals("ticket_online.cgi") && "2".equals(p.get("q"))) {
            body = randomKey();
        } else if (script.equals("ticket_register.cgi")) {
            Ticket t = ticket(p.get("key"));
            body = "2".equals(p.get("q")) ? search(t) : reportIn(t, p.get("appid"));
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", download ? "application/octet-stream" : "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static byte[] xml(String root, String content) {
        return ("<" + root + ">" + content + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static String el(String tag, Object text) {
        return "<" + tag + ">" + text + "</" + tag + ">";
    }

    private static String value(String tag, Object value) {
        return "<" + tag + " value=\"" + value + "\"/>";
    }

    /** A kiosk keeps its session id over logins, so that the app's cached files stay valid. */
    private byte[] login(String id) {
        Kiosk k = kiosks.get(id);
        if (k == null) return xml("queuing_call", el("login", 0));
        if (k.session == null) {
            k.session = String.format("%08x", random.nextInt());
            sessions.put(k.session, k);
        }
        StringBuilder sb = new StringBuilder(el("login", 1) + el("id", k.session) + el("name", k.name));
        for (Queue q : k.queues) sb.append(el("sn_info", el("sn", q.sn) + el("guest", q.guest)));
        sb.append(el("pos_printer", k.posPrinter)).append(el("enable_mobile_num", k.enableMobileNum))
                .append(el("over_number", k.overNumber));
        return xml("queuing_call", sb.toString());
    }

    /** The session list names every file under data/files with a version that changes with it. */
    private byte[] file(String name) throws IOException {
        if (name == null) return null;
        if (name.startsWith(LIST_PREFIX) && name.endsWith(".list")) {
            if (!sessions.containsKey(name.substring(LIST_PREFIX.length(), name.length() - ".list".length()))) return null;
            StringBuilder sb = new StringBuilder();
            try (Stream<Path> all = Files.walk(files)) {
                for (Path f : all.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    CRC32 crc = new CRC32();
                    crc.update(Files.readAllBytes(f));
                    sb.append('/').append(files.relativize(f).toString().replace('\\', '/'))
                            .append(' ').append(Long.toHexString(crc.getValue())).append('\n');
                }
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        Path f = files.resolve(name.replaceFirst("^/+", "")).normalize();
        return f.startsWith(files) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    private byte[] getNumber(Kiosk k, String sn, String rk) {
        Queue q = queues.get(sn);
        if (k == null || q == null || !k.queues.contains(q)) return null;
        Ticket t = new Ticket();
        t.queue = q;
        t.kiosk = k;
        t.session = k.session;
        t.number = ++q.lastNumber;
        t.code = rk != null && randomKeys.remove(rk) ? rk : newKey();
        tickets.add(t);
        q.waiting.add(t);
        return xml("_entry", el("id", k.session) + el("name", k.name) + el("guest", q.guest)
                + el("my_number", t.number) + el("current_number", q.currentNumber) + el("rk", t.code));
    }

    private String newKey() {
        while (true) {
            String key = String.format("%06d", random.nextInt(1000000));
            if (!randomKeys.contains(key) && tickets.stream().noneMatch(t -> t.code.equals(key))) return key;
        }
    }

    private byte[] randomKey() {
        String key = newKey();
        randomKeys.add(key);
        return xml("ticket_online", value("key", key));
    }

    private byte[] waitAmount(Kiosk k) {
        if (k == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Queue q : k.queues) sb.append(el("sn_info", el("wait_number", q.waiting.size())));
        String ip = http.getAddress().getAddress().getHostAddress();
        sb.append("<qrcode value=\"1\">1</qrcode>")
                .append("<qrcode_ip value=\"").append(ip).append("\">").append(ip).append("</qrcode_ip>")
                .append("<qrcode_port value=\"").append(getPort()).append("\">").append(getPort()).append("</qrcode_port>");
        return xml("queuing_call", sb.toString());
    }

    private Ticket ticket(String key) {
        for (Ticket t : tickets) if (t.code.equals(key)) return t;
        return null;
    }

    /** ret -1 no such ticket, 0 already reported, 1 issued by another kiosk, 2 number passed, 3 reported now. */
    private byte[] reportIn(Ticket t, String appId) {
        if (t == null) return xml("ticket_register", value("ret", -1));
        int ret;
        if (!t.kiosk.id.equals(appId)) {
            ret = 1;
        } else if (t.passed) {
            ret = 2;
        } else if (t.reported) {
            ret = 0;
        } else {
            t.reported = true;
            ret = 3;
        }
        return xml("ticket_register", value("ret", ret) + value("number", t.number));
    }

    /** ret -1 none, else 1 when the number was called and 0 while it still waits. */
    private byte[] search(Ticket t) {
        if (t == null) return xml("ticket_register", value("ret", -1));
        return xml("ticket_register", value("ret", t.passed ? 1 : 0) + value("id", t.session)
                + value("desknum", t.queue.sn) + value("sn", t.queue.sn) + value("number", t.number));
    }

    /** A called ticket goes back to the end of its queue; any other is refused. */
    private byte[] rejoin(String session, String sn, String number) {
        for (Ticket t : tickets) {
            if (t.session.equals(session) && t.queue.sn.equals(sn) && String.valueOf(t.number).equals(number) && t.passed) {
                t.passed = false;
                t.queue.waiting.add(t);
                return xml("queuing_call", value("status", 1));
            }
        }
        return xml("queuing_call", value("status", 0));
    }

    public static void main(String[] args) throws IOException {
        QueueServer server = new QueueServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Queue-server stand-in on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && f[0].equals("call")) {
                int number = server.call(f[1]);
                System.out.println(number > 0 ? "called " + number + " of queue " + f[1] : "no one waits in queue " + f[1]);
            }
        }
    }
}
