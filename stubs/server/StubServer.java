// StubServer: a replacement of the app's REST server, for development and tests only (not the real
// server). It answers the app's wire contract (see README.md beside this file) from the data folder,
// reading the files on every request. JDK only; run as a single source file:
//   java stubs/server/StubServer.java <keystore.p12> <storepass> <dataDir> [port] [address]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves each request on a thread of a cached pool: handle turns any exception from route into a
 * 500 reply and logs one line per request, while route looks up preview codes first and then
 * checks the api_key query value and every path segment against SAFE before resolving them under
 * the data folder. GET routes reply with stored JSON files, images and fonts, a zip of the app
 * folder, or the change feed. The change feed is built from file modification times and from the
 * deletion times that scan keeps in known and deleted. POST routes write submissions, coupon stock
 * and device tokens under the app's server folder. The synchronized methods share the class lock,
 * so scans, updates, posts, reservations and device changes do not interleave.
 */
public class StubServer {
    record Reply(int status, String type, byte[] body) {}

    static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(UTF_8));
    static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-]+");
    static final Pattern VERSION = Pattern.compile("versionCode (\\d+)");
    /** Types whose items are not content (never search hits). */
    static final Set<String> NO_SEARCH = Set.of("layout", "theme", "toggle_actions", "footer", "globalmenu", "image", "map");
    static Path data;
    /** Per app: the item files seen by the last scan, and when a deletion was last noticed. */
    static final Map<String, Set<String>> known = new HashMap<>();
    static final Map<String, Long> deleted = new HashMap<>();

    public static void main(String[] a) throws Exception {
        data = Path.of(a[2]).toAbsolutePath();
        int port = a.length > 3 ? Integer.parseInt(a[3]) : 8080;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a[0]))) {
            ks.load(in, a[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try (DirectoryStream<Path> apps = Files.newDirectoryStream(data, Files::isDirectory)) {
            for (Path app : apps) scan(app.getFileName().toString());
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(a.length > 4 ? a[4] : "127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server: https://" + (a.length > 4 ? a[4] : "127.0.0.1") + ":" + port + "/api/ data " + data);
        // Ends itself once its key store is gone (its STUB_HOME removed, e.g. by mvn clean), so that
        // a new start with a new certificate can take the address.
        Path keyStore = Path.of(a[0]);
        while (Files.exists(keyStore)) Thread.sleep(500);
        System.out.println("stub server: " + keyStore + " is gone, ending");
        System.exit(0);
    }

    static void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            r = route(x);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r.body);
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + " "
                + x.getRequestURI() + " -> " + r.status + " (" + r.body.length + " bytes)");
    }

    static Reply route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        if (!path.startsWith("/api/")) return NOT_FOUND;
        List<String> s = List.of(path.substring(5).split("/"));
        int n = s.size();
        String a0 = s.get(0);
        if (a0.equals("preview") && n == 2) {
            Object key = ((Map<?, ?>) parse(Files.readString(data.resolve("previews.json")))).get(s.get(1));
            return key == null ? NOT_FOUND : json(obj("api_key", key));
        }
        String key = query(x.getRequestURI().getRawQuery()).get("api_key");
        if (key == null || !SAFE.matcher(key).matches() || !s.stream().allMatch(p -> SAFE.matcher(p).matches()))
            return NOT_FOUND;
        Path app = data.resolve(key);
        if (!Files.isDirectory(app)) return NOT_FOUND;
        Matcher ua = VERSION.matcher(String.valueOf(x.getRequestHeaders().getFirst("User-Agent")));
        Path min = app.resolve("server/min_version");
        if (ua.find() && Files.exists(min) && Long.parseLong(Files.readString(min).trim()) > Long.parseLong(ua.group(1)))
            return new Reply(409, "text/plain", "client too old".getBytes(UTF_8));
        if (x.getRequestMethod().equals("POST")) {
            if (a0.equals("pushdevices") && n == 2) return devices(app, s.get(1), form(body));
            if (n == 4 && s.get(3).equals("reserve")) return reserve(app, s.get(2));
            if (n == 2) return post(app, a0, s.get(1), x.getRequestHeaders().getFirst("Content-Type"), body);
            return NOT_FOUND;
        }
        switch (a0) {
            case "manifest":
                return n == 1 ? item(app.resolve("manifest.json")) : NOT_FOUND;
            case "ads":
                return n == 1 ? item(app.resolve("ads.json")) : NOT_FOUND;
            case "update":
                if (n == 2) return update(key, Long.parseLong(s.get(1)));
                if (n == 4 || n == 5) return moduleUpdates(app, Long.parseLong(s.get(1)), s.get(2), s.get(3), n == 5 ? s.get(4) : null);
                return NOT_FOUND;
            case "fullcontent":
                if (n == 1) return fullContent(app);
                return n == 2 && s.get(1).equals("zip") ? zip(app, x.getRequestHeaders().getFirst("resume")) : NOT_FOUND;
            case "image":
            case "map":
            case "fonts":
                Path f = app.resolve(a0 + "/" + s.get(n - 1) + (a0.equals("fonts") ? ".ttf" : ".png"));
                return n == 2 && Files.isRegularFile(f)
                        ? new Reply(200, a0.equals("fonts") ? "font/ttf" : "image/png", Files.readAllBytes(f)) : NOT_FOUND;
            case "conditions":
                return n == 4 || n == 5 ? condition(app, s) : NOT_FOUND;
            case "pushnotification":
                return n == 2 ? item(app.resolve("server/push/" + s.get(1) + ".json")) : NOT_FOUND;
            case "server":
                return NOT_FOUND;
            default:
                return n == 2 || n == 3 ? item(app.resolve(String.join("/", s) + ".json")) : NOT_FOUND;
        }
    }

    // ---- items and the change feed ----

    /** A stored JSON file, re-written as compact one-line JSON; 404 when missing. */
    static Reply item(Path p) throws IOException {
        return Files.isRegularFile(p) ? json(parse(Files.readString(p))) : NOT_FOUND;
    }

    /** Item files of an app (relative path -> modification time): JSON items, images, maps. */
    static TreeMap<String, Long> items(Path app) throws IOException {
        TreeMap<String, Long> r = new TreeMap<>();
        try (Stream<Path> w = Files.walk(app)) {
            for (Path p : (Iterable<Path>) w.filter(Files::isRegularFile)::iterator) {
                String rel = app.relativize(p).toString().replace('\\', '/');
                if (rel.startsWith("server/") || rel.startsWith("fonts/") || rel.equals("ads.json")) continue;
                if (rel.endsWith(".json") || rel.matches("(image|map)/[^/]+\\.png"))
                    r.put(rel, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return r;
    }

    /** {"module_type":T,<idKey>:ID[,"entry":E]} for an item file, null if it is no item. */
    static Map<String, Object> describe(String rel, String idKey) {
        String[] p = rel.substring(0, rel.lastIndexOf('.')).split("/");
        if (p.length == 1) return p[0].equals("manifest") ? obj("module_type", "manifest", idKey, "manifest") : null;
        if (p.length > 3) return null;
        Map<String, Object> d = obj("module_type", p[0], idKey, p[1]);
        if (p.length == 3) d.put("entry", p[2]);
        return d;
    }

    /** Remembers the app's item files; records the time when some have disappeared since last scan. */
    static synchronized void scan(String key) throws IOException {
        Set<String> now = items(data.resolve(key)).keySet();
        Set<String> before = known.put(key, now);
        if (before != null && !now.containsAll(before)) deleted.put(key, System.currentTimeMillis());
    }

    static synchronized Reply update(String key, long since) throws IOException {
        Path app = data.resolve(key);
        scan(key);
        List<Object> updates = new ArrayList<>(), actions = new ArrayList<>();
        long now = System.currentTimeMillis();
        items(app).forEach((rel, t) -> {
            Map<String, Object> d = describe(rel, "id");
            if (t > since && d != null) updates.add(d);
        });
        if (deleted.getOrDefault(key, 0L) > since) actions.add(obj("method", "cleardata"));
        Path maintenance = app.resolve("server/maintenance.txt");
        if (Files.exists(maintenance))
            actions.add(obj("method", "showerror", "message", Files.readString(maintenance).trim()));
        return json(obj("time", now, "updates", updates, "actions", actions));
    }

    /** Entries of module type/id (or only that entry) changed since the given time. */
    static Reply moduleUpdates(Path app, long since, String type, String id, String entry) throws IOException {
        List<Object> updates = new ArrayList<>();
        String prefix = type + "/" + id + "/";
        items(app).forEach((rel, t) -> {
            if (rel.startsWith(prefix) && rel.endsWith(".json") && t > since
                    && (entry == null || rel.equals(prefix + entry + ".json")))
                updates.add(describe(rel, "id"));
        });
        return json(obj("updates", updates));
    }

    static Reply fullContent(Path app) throws IOException {
        List<Object> content = new ArrayList<>();
        for (String rel : items(app).keySet()) {
            Map<String, Object> d = describe(rel, "content");
            if (d != null && !rel.equals("manifest.json")) content.add(d);
        }
        return json(obj("content", content));
    }

    /** The app folder as the app's files dir (X.json as X.dat), without manifest and server/. */
    static Reply zip(Path app, String resume) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> w = Files.walk(app)) {
            for (Path p : (Iterable<Path>) w.filter(Files::isRegularFile).sorted()::iterator) {
                String rel = app.relativize(p).toString().replace('\\', '/');
                if (rel.startsWith("server/") || rel.equals("manifest.json")) continue;
                byte[] b = Files.readAllBytes(p);
                if (rel.endsWith(".json")) {
                    rel = rel.substring(0, rel.length() - 5) + ".dat";
                    b = write(parse(new String(b, UTF_8))).getBytes(UTF_8);
                }
                ZipEntry e = new ZipEntry(rel);
                e.setTime(Files.getLastModifiedTime(p).toMillis());
                z.putNextEntry(e);
                z.write(b);
                z.closeEntry();
            }
        }
        byte[] all = bytes.toByteArray();
        int from = resume == null ? 0 : (int) Math.min(all.length, Long.parseLong(resume.trim()));
        return new Reply(200, "application/zip", Arrays.copyOfRange(all, from, all.length));
    }

    static Reply condition(Path app, List<String> s) throws IOException {
        Path p = app.resolve(String.join("/", s.subList(1, s.size() - 1)) + ".json");
        String field = s.get(s.size() - 1);
        if (!Files.isRegularFile(p)) return NOT_FOUND;
        Map<?, ?> m = (Map<?, ?>) parse(Files.readString(p));
        return m.containsKey(field) ? json(obj(field, m.get(field))) : NOT_FOUND;
    }

    // ---- posts ----

    /** Form post: stores the submission (and uploaded files), answers search hits or a reply. */
    static synchronized Reply post(Path app, String type, String id, String contentType, byte[] body) throws IOException {
        Path dir = app.resolve("server/submissions/" + type + "/" + id);
        Files.createDirectories(dir);
        int n;
        try (Stream<Path> l = Files.list(dir)) {
            n = (int) l.filter(p -> p.toString().endsWith(".json")).count() + 1;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
            multipart(contentType, body, fields, dir, n);
        else
            form(body).forEach((k, v) -> fields.put(k.substring(k.lastIndexOf('#') + 1), v)); // sendform keys: #type#id#field
        Files.writeString(dir.resolve(n + ".json"), write(fields));
        if (type.equals("search")) return search(app, fields);
        Path template = app.resolve("server/responses/" + type + "/" + id + ".json");
        if (Files.exists(template)) {
            String t = Files.readString(template).replace("{{count}}", String.valueOf(n));
            for (Map.Entry<String, Object> e : fields.entrySet())
                t = t.replace("{{" + e.getKey() + "}}", clean(String.valueOf(e.getValue())));
            return json(parse(t.replaceAll("\\{\\{[^}]*}}", "")));
        }
        Map<String, Object> r = obj("title", "Danke", "count", n);
        fields.forEach(r::putIfAbsent);
        return json(r);
    }

    static void multipart(String contentType, byte[] body, Map<String, Object> fields, Path dir, int n) throws IOException {
        String boundary = contentType.replaceAll("(?i).*boundary=([^;]+).*", "$1").trim();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (part.substring(0, h).toLowerCase().contains("filename=")) {
                String file = n + "-" + name.group(1).replaceAll("[^A-Za-z0-9_-]", "_") + ".png";
                Files.write(dir.resolve(file), value.getBytes(ISO_8859_1));
                fields.put(name.group(1), file);
            } else {
                fields.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    /** Content items whose title contains any submitted value; each hit opens its item. */
    static Reply search(Path app, Map<String, Object> fields) throws IOException {
        List<String> words = fields.values().stream().map(v -> String.valueOf(v).trim().toLowerCase())
                .filter(v -> !v.isEmpty()).collect(Collectors.toList());
        List<Object> results = new ArrayList<>();
        for (String rel : items(app).keySet()) {
            String[] p = rel.substring(0, rel.lastIndexOf('.')).split("/");
            if (!rel.endsWith(".json") || p.length < 2 || p.length > 3 || NO_SEARCH.contains(p[0])) continue;
            Object title = ((Map<?, ?>) parse(Files.readString(app.resolve(rel)))).get("title");
            if (!(title instanceof String) || words.stream().noneMatch(((String) title).toLowerCase()::contains)) continue;
            // layout: "detail" for entries, else the layout named like the id, else like the type, else "detail"
            String layout = p.length == 3 ? "detail" : Files.exists(app.resolve("layout/" + p[1] + ".json")) ? p[1]
                    : Files.exists(app.resolve("layout/" + p[0] + ".json")) ? p[0] : "detail";
            Map<String, Object> action = obj("method", "open", "module_type", p[0], "ref_layout", layout, "ref_content", p[1]);
            if (p.length == 3) action.put("entry", p[2]);
            results.add(obj("title", title, "action", action));
        }
        return json(obj("title", "Suche", "message", results.size() + " Treffer", "results", results));
    }

    static synchronized Reply reserve(Path app, String couponId) throws IOException {
        Path p = app.resolve("server/coupons.json");
        Map<String, Object> stock = Files.exists(p) ? asMap(parse(Files.readString(p))) : new LinkedHashMap<>();
        Object left = stock.get(couponId);
        boolean ok = left instanceof Number && ((Number) left).longValue() > 0;
        if (ok) {
            stock.put(couponId, ((Number) left).longValue() - 1);
            Files.writeString(p, write(stock));
        }
        return json(obj("state", ok ? "reserved" : "sold_out", "coupon_id", couponId));
    }

    static synchronized Reply devices(Path app, String op, Map<String, String> f) throws IOException {
        Path p = app.resolve("server/devices.json");
        Map<String, Object> m = Files.exists(p) ? asMap(parse(Files.readString(p))) : obj();
        List<Object> list = new ArrayList<>((List<?>) m.getOrDefault("devices", List.of()));
        String token = f.get("device_token");
        if (op.equals("register")) {
            if (token != null && !list.contains(token)) list.add(token);
        } else if (op.equals("unregister")) {
            list.remove(token);
        } else {
            return NOT_FOUND;
        }
        m.put("devices", list);
        Files.createDirectories(p.getParent());
        Files.writeString(p, write(m));
        return json(obj("status", op.equals("register") ? "registered" : "not registered"));
    }

    // ---- helpers: url-encoded forms, query, tiny JSON ----

    static Map<String, String> form(byte[] body) {
        return query(new String(body, UTF_8));
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    /** URL-decodes until the text no longer changes (the app may encode values twice). */
    static String decode(String s) {
        try {
            String d = URLDecoder.decode(s, UTF_8);
            return d.equals(s) ? s : decode(d);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", write(o).getBytes(UTF_8));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Compact JSON without escapes (the client does no escape processing): " becomes ', \ becomes /. */
    static String write(Object o) {
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> l) return l.stream().map(StubServer::write).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof String s) return "\"" + clean(s) + "\"";
        return String.valueOf(o);
    }

    static String clean(String s) {
        return s.replace('"', '\'').replace('\\', '/').replaceAll("[\r\n]+", " ");
    }

    static Object parse(String s) {
        // Text after the first complete value is ignored, whereas a standard JSON parser rejects
        // it.
        return new Parser(s).value();
    }

    /** Minimal JSON reader: objects keep their order, numbers become BigDecimal (printed as written). */
    static class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') l.add(value());
                    else {
                        String k = (String) value();
                        space();
                        // The colon is skipped without being checked, unlike standard JSON
                        // parsing, which rejects an object member that lacks it.
                        i++; // ':'
                        m.put(k, value());
                    }
                    space();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) b.append(c == '\\' ? s.charAt(i++) : c);
                return b.toString();
            }
            int j = i;
            while (i < s.length() && ",:}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(j, i);
            // Every other bare token goes to BigDecimal, which also takes forms JSON forbids, such
            // as a leading plus sign or leading zeros; an empty token, as between two commas,
            // throws NumberFormatException.
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : new BigDecimal(t);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
