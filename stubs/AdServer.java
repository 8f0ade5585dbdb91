// AdServer: a plain stand-in for the Calvidor ad network, for the example app, the tests and a
// person trying the SDK by hand. It is NOT the real ad service: it answers every request from a
// small ads file, on 127.0.0.1 only, and keeps everything in memory.
//
// Run (JDK 17, no build):  java stubs/AdServer.java <port> <adsFile>     (port 0 = any free port)
// It prints one line "AdServer listening on http://127.0.0.1:<port>" and stops on stdin EOF or kill.
//
// HTTP:
//   POST /ad, /fs   body from AdPacketCodec.encodeRequest; reply = ad for parseAdInfo / parseFSAd
//   POST /text      body from AdProtocol.buildRequest;     reply = ad for AdProtocol.parseResponse
//                   (a PID that is not 32 chars gets error byte -29, an undecodable body -27,
//                   an endpoint with no entries -23)
//   GET  /page/<name>      small HTML page showing the text of the ad that links to it, plus its pageLinks
//   GET  /img/<name>.png   generated solid-colour PNG, 64x64 or the size in the name (banner-320x50.png)
//   GET  /files/<name>.apk, /media/<name>.mp3   a few bytes of that type
//   POST /upload    raw or multipart/form-data; reply = URL of GET /uploads/<n>.jpg
//   GET  /records   every record line, in order (each is also printed to stdout)
//   GET  a text ad's clickUrl path   that ad's target, recorded as a ping
//   anything else   200 "ok", recorded as a ping
// Records:  ad /ad pid=<pid> locationStyle=<n> screenStyle=<n> counts=<id:n,..> combo=<id:n,..> comboNumber=<n> served=<id|error:<b>>
//           text pid=<pid> type=<adRequestType> number=<adNumber> served=<id|error:<b>>
//           upload <bytes> <field>=<value> ...     ping <path?query>     get <path>
//
// Ads file: blocks of key=value lines separated by blank lines; '#' starts a comment line;
// "{base}" becomes this server's base URL. Lists are separated by spaces. Each endpoint serves its
// blocks round-robin in file order. Keys (absent text keys are sent empty, which decodes to null):
//   all:   endpoint=ad|fs|text, id=<int>, clickUrl, text (ad name / fs text / text-ad text),
//          pageLinks (links shown on /page/<name> pages this ad points to, e.g. adwo:// commands)
//          or instead only error=<byte> (e.g. -29 or 0xe3): reply that single byte.
//   ad:    actionType, downloadUrl (page the banner loads), imageUrl (the charge URL a click requests once), impressions, clicks,
//          autoInstall=true|false, trackers (package names), iconUrl (browser recurl), mimeType
//   fs:    adType, imgUrl, fsUrl, impressions, clicks, html
//   text:  kind, subtitle, imageUrl, caption, target (the body answered at this ad's clickUrl
//          path, which a click of every kind but 1 acts on: the number kind 8 dials, say)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AdServer {
    static final byte PID_INEXIST = -29, BAD_REQUEST = -27, NO_AD = -23;
    static final byte T_AID = -95, T_ICON = -94, T_IMAGE = -93, T_IMPR = -92, T_CLICK = -91,
            T_HA_VER = -90, T_TRACKER = -89, T_MIME = -88, T_HTML = -86, F_AUTO_INSTALL = 75;
    static final Set<String> COMMON = Set.of("endpoint", "id", "text", "clickUrl", "pageLinks");
    static final Map<String, Set<String>> KEYS = Map.of(
            "ad", Set.of("actionType", "downloadUrl", "imageUrl", "impressions", "clicks",
                    "autoInstall", "trackers", "iconUrl", "mimeType"),
            "fs", Set.of("adType", "imgUrl", "fsUrl", "impressions", "clicks", "html"),
            "text", Set.of("kind", "subtitle", "imageUrl", "caption", "target"));

    record Ad(Map<String, String> f, String label, byte[] reply) {}

    static String base;
    static final List<Ad> all = new ArrayList<>();
    static final Map<String, List<Ad>> byEndpoint = new HashMap<>();
    static final Map<String, Integer> turn = new HashMap<>();
    static final List<String> records = new ArrayList<>();
    static final List<byte[]> uploads = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/AdServer.java <port> <adsFile>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        loadAds(Path.of(args[1]));
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AdServer listening on " + base);
        System.out.flush();
        new Thread(() -> {
            try {
                while (System.in.read() != -1) { }
            } catch (IOException ignored) { }
            server.stop(0);
            System.exit(0);
        }).start();
    }

    // ---- ads file ----

    static void loadAds(Path file) throws IOException {
        Map<String, String> block = null;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String t = line.strip();
            if (t.startsWith("#")) continue;
            if (t.isEmpty()) {
                if (block != null) addAd(block, file + ":" + n);
                block = null;
                continue;
            }
            int eq = t.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException(file + ":" + n + ": expected key=value");
            if (block == null) block = new LinkedHashMap<>();
            block.put(t.substring(0, eq).strip(), t.substring(eq + 1).strip().replace("{base}", base));
        }
        if (block != null) addAd(block, file + ":" + n);
    }

    static void addAd(Map<String, String> f, String where) {
        String ep = f.get("endpoint");
        if (!KEYS.containsKey(ep)) throw new IllegalArgumentException(where + ": endpoint must be ad, fs or text");
        Ad ad;
        try {
            if (f.containsKey("error")) {
                byte b = (byte) num(f, "error");
                ad = new Ad(f, "error:" + b, new byte[] {b});
            } else {
                for (String k : f.keySet())
                    if (!COMMON.contains(k) && !KEYS.get(ep).contains(k))
                        throw new IllegalArgumentException("unknown key " + k + " for endpoint " + ep);
                byte[] reply = ep.equals("ad") ? encodeAd(f) : ep.equals("fs") ? encodeFs(f) : encodeText(f);
                ad = new Ad(f, String.valueOf(id(f)), reply);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(where + ": " + e.getMessage(), e);
        }
        all.add(ad);
        byEndpoint.computeIfAbsent(ep, k -> new ArrayList<>()).add(ad);
    }

    static int num(Map<String, String> f, String key, int min, int max) {
        String v = f.getOrDefault(key, "0");
        int n = Integer.decode(v);
        check(n >= min && n <= max, key + " must be " + min + ".." + max + ": " + v);
        return n;
    }

    static int num(Map<String, String> f, String key) { return num(f, key, -128, 255); }  // a byte
    static int id(Map<String, String> f) { return num(f, "id", Integer.MIN_VALUE, Integer.MAX_VALUE); }

    static List<String> list(Map<String, String> f, String key) {
        String v = f.getOrDefault(key, "");
        return v.isEmpty() ? List.of() : List.of(v.split("\\s+"));
    }

    // ---- reply encoders (the inverse of the library's decoders) ----

    static final class Out extends ByteArrayOutputStream {
        void b(int v) { write(v); }
        void s(int v) { write(v >> 8); write(v); }
        void i(int v) { s(v >>> 16); s(v & 0xffff); }
        void raw(byte[] d) { write(d, 0, d.length); }
        void str1(String x) { byte[] d = utf8(x); check(d.length <= 255, "longer than 255 bytes: " + x); b(d.length); raw(d); }
        void str2(String x) { byte[] d = utf8(x); check(d.length <= 32767, "too long: " + x); s(d.length); raw(d); }
        void strs(List<String> l) { s(l.size()); for (String x : l) str2(x); }
        // T_IMPR: the first URL's length and bytes; if that length is over 1, a count of the rest follows
        void impressions(List<String> l) {
            if (l.isEmpty()) { s(0); return; }
            str2(l.get(0));
            if (utf8(l.get(0)).length > 1) strs(l.subList(1, l.size()));
            else check(l.size() == 1, "first impression must be longer than 1 byte");
        }
    }

    // The fields a banner ad and a full-screen ad share, up to the click list; the keys of its
    // type byte and its two URLs differ.
    static Out head(Map<String, String> f, String typeKey, String iconKey, String imageKey) {
        Out o = new Out();
        o.i(id(f));
        o.b(0); o.b(0); o.b(0);
        o.str2(f.getOrDefault("clickUrl", ""));
        o.b(num(f, typeKey));
        o.b(T_AID); o.str1(f.getOrDefault("text", ""));
        o.b(T_ICON); o.str2(f.getOrDefault(iconKey, ""));
        o.b(T_IMAGE); o.str2(f.getOrDefault(imageKey, ""));
        o.b(T_IMPR); o.impressions(list(f, "impressions"));
        o.b(T_CLICK); o.strs(list(f, "clicks"));
        return o;
    }

    static byte[] encodeAd(Map<String, String> f) {
        Out o = head(f, "actionType", "downloadUrl", "imageUrl");
        o.b(F_AUTO_INSTALL);
        String auto = f.getOrDefault("autoInstall", "");
        if (auto.equals("true")) { o.s(2); o.b(0); o.b(1); }
        else if (auto.equals("false")) { o.s(3); o.b(0); o.b(0); o.b(0); }
        else { check(auto.isEmpty(), "autoInstall must be true or false"); o.s(0); }
        o.b(T_HA_VER); o.strs(list(f, "trackers"));
        o.b(T_TRACKER); o.str2(f.getOrDefault("iconUrl", ""));
        o.b(T_MIME); o.str2(f.getOrDefault("mimeType", ""));
        return o.toByteArray();
    }

    static byte[] encodeFs(Map<String, String> f) {
        Out o = head(f, "adType", "imgUrl", "fsUrl");
        byte[] html = utf8(f.getOrDefault("html", ""));
        o.b(T_HTML); o.i(html.length); o.raw(html);
        return o.toByteArray();
    }

    static byte[] encodeText(Map<String, String> f) {
        Out o = new Out();
        o.i(id(f));
        o.b(0); o.b(0); o.b(0);
        o.str2(f.getOrDefault("text", ""));
        o.b(num(f, "kind"));
        o.b(-95); o.str1(f.getOrDefault("subtitle", ""));
        o.b(-94); o.str2(f.getOrDefault("imageUrl", ""));
        o.b(-93); o.str2(f.getOrDefault("clickUrl", ""));
        o.b(-92); o.str2(f.getOrDefault("caption", ""));
        return o.toByteArray();
    }

    // ---- request decoders ----

    static final class In {
        final byte[] d; int p;
        In(byte[] d, int p) { this.d = d; this.p = p; }
        int u8() { check(p < d.length, "short request"); return d[p++] & 0xff; }
        int u16() { return u8() << 8 | u8(); }
        int i32() { return u16() << 16 | u16(); }
        void skip(int n) { check(n >= 0 && n <= d.length - p, "short request"); p += n; }
        void tag(int t) { check((byte) u8() == (byte) t, "tag " + t + " expected"); }
        void tlv(int t) { tag(t); skip(u8()); }
        String idCounts() {
            StringJoiner j = new StringJoiner(",");
            for (int n = u16(); n > 0; n--) j.add(i32() + ":" + (short) u16());
            return j.toString();
        }
    }

    interface Tail { Map<String, String> parse(In in); }

    // The PID has no length on the wire: try 32 first, then every other length, until the rest
    // of the body decodes exactly to its end.
    static Map<String, String> decode(byte[] body, int pidAt, Tail tail) {
        check(body.length >= 2 && ((body[0] & 0xff) << 8 | (body[1] & 0xff)) == body.length - 2, "bad length header");
        List<Integer> lengths = new ArrayList<>(List.of(32));
        for (int len = 0; pidAt + len <= body.length; len++) if (len != 32) lengths.add(len);
        for (int len : lengths) {
            if (pidAt + len > body.length) continue;
            try {
                In in = new In(body, pidAt + len);
                Map<String, String> r = tail.parse(in);
                if (in.p != body.length) continue;
                r.put("pid", new String(body, pidAt, len, StandardCharsets.ISO_8859_1));
                return r;
            } catch (IllegalArgumentException e) { /* try the next length */ }
        }
        throw new IllegalArgumentException("undecodable");
    }

    static Map<String, String> adTail(In in) {  // AdPacketCodec.encodeRequest after upidHash
        Map<String, String> r = new LinkedHashMap<>();
        in.tlv(73); in.tlv(77); in.tlv(66);       // imsi, mac, android id
        in.skip(4);                               // appVerCode, sdkver, lang
        in.tlv(80); in.tlv(69); in.tlv(76);       // app key, user agent, location
        in.tag(67); r.put("counts", in.idCounts());
        in.tag(83); r.put("combo", in.idCounts());
        r.put("comboNumber", String.valueOf((short) in.u16()));
        in.skip(2);                               // request suffix
        return r;
    }

    static Map<String, String> textTail(In in) {  // AdProtocol.buildRequest after equipmentIdContent
        Map<String, String> r = new LinkedHashMap<>();
        r.put("type", String.valueOf((byte) in.u8()));
        r.put("number", String.valueOf((short) in.u16()));
        in.tlv(0x49); in.skip(4); in.tlv(0x4d); in.tlv(0x42);
        in.skip(4);                               // constantadSize, sequenceId, connectionType
        in.tlv(0x4e); in.tlv(0x50); in.tlv(0x4c);
        in.skip(4 * in.u16());                    // suggested ad sizes
        in.skip(2);                               // gps accuracy
        return r;
    }

    static byte[] serveAd(String endpoint, String head, byte[] body, Tail tail) {
        Map<String, String> r;
        try {
            r = decode(body, 9, tail);  // both codecs: 2 length bytes, then 7 bytes before the PID
        } catch (IllegalArgumentException e) {
            record(head + " malformed bytes=" + body.length + " served=error:" + BAD_REQUEST);
            return new byte[] {BAD_REQUEST};
        }
        String pid = r.remove("pid");
        if (!endpoint.equals("text")) {  // AdPacketCodec: locationStyle is the first byte, screenStyle the sixth
            r.put("locationStyle", String.valueOf(body[2]));
            r.put("screenStyle", String.valueOf(body[7]));
        }
        StringBuilder line = new StringBuilder(head).append(" pid=").append(pid);
        for (String k : List.of("locationStyle", "screenStyle", "counts", "combo", "comboNumber", "type", "number"))
            if (r.containsKey(k)) line.append(' ').append(k).append('=').append(r.get(k));
        Ad ad = pid.length() != 32 ? new Ad(null, "error:" + PID_INEXIST, new byte[] {PID_INEXIST}) : pick(endpoint);
        if (ad == null) ad = new Ad(null, "error:" + NO_AD, new byte[] {NO_AD});
        record(line + " served=" + ad.label());
        return ad.reply();
    }

    static Ad pick(String endpoint) {
        synchronized (turn) {
            List<Ad> l = byEndpoint.getOrDefault(endpoint, List.of());
            if (l.isEmpty()) return null;
            int i = turn.merge(endpoint, 1, Integer::sum) - 1;
            return l.get(i % l.size());
        }
    }

    // ---- HTTP ----

    static void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getRawPath();
            String query = x.getRequestURI().getRawQuery();
            byte[] body = x.getRequestBody().readAllBytes();
            boolean post = method.equals("POST"), get = method.equals("GET");
            Matcher m;
            if (post && (path.equals("/ad") || path.equals("/fs"))) {
                send(x, 200, "application/octet-stream", serveAd(path.substring(1), "ad " + path, body, AdServer::adTail));
            } else if (post && path.equals("/text")) {
                send(x, 200, "application/octet-stream", serveAd("text", "text", body, AdServer::textTail));
            } else if (post && path.equals("/upload")) {
                send(x, 200, "text/plain; charset=utf-8", utf8(upload(x, query, body)));
            } else if (get && path.equals("/records")) {
                synchronized (records) {
                    send(x, 200, "text/plain; charset=utf-8", utf8(records.isEmpty() ? "" : String.join("\n", records) + "\n"));
                }
            } else if (get && path.startsWith("/page/")) {
                record("get " + path);
                send(x, 200, "text/html; charset=utf-8", utf8(page(path.substring(6))));
            } else if (get && (m = Pattern.compile("/img/([^/]+)\\.png").matcher(path)).matches()) {
                record("get " + path);
                send(x, 200, "image/png", png(m.group(1)));
            } else if (get && path.matches("/files/[^/]+\\.apk")) {
                record("get " + path);
                send(x, 200, "application/vnd.android.package-archive", utf8("PK\u0003\u0004 stand-in apk " + path));
            } else if (get && path.matches("/media/[^/]+\\.mp3")) {
                record("get " + path);
                send(x, 200, "audio/mpeg", utf8("ID3 stand-in audio " + path));
            } else if (get && (m = Pattern.compile("/uploads/(\\d{1,9})\\.jpg").matcher(path)).matches()) {
                int n = Integer.parseInt(m.group(1));
                byte[] data;
                synchronized (uploads) { data = n >= 1 && n <= uploads.size() ? uploads.get(n - 1) : null; }
                record("get " + path);
                if (data == null) send(x, 404, "text/plain", utf8("no such upload"));
                else send(x, 200, "image/jpeg", data);
            } else {
                record("ping " + path + (query == null ? "" : "?" + query));
                send(x, 200, "text/plain; charset=utf-8", utf8(target(path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", utf8("stand-in error: " + e));
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    static String upload(HttpExchange x, String query, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (query != null)
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                fields.put(p[0], p.length > 1 ? p[1] : "");
            }
        byte[] file = body;
        String type = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && bm.find()) {
            file = new byte[0];
            String all = new String(body, StandardCharsets.ISO_8859_1);  // one char per byte
            for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
                if (part.startsWith("\r\n")) part = part.substring(2);
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;  // preamble or the closing "--"
                String head = part.substring(0, h), data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                String name = param(head, "name"), filename = param(head, "filename");
                if (filename != null) file = bytes;
                else if (name != null) fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        int n;
        synchronized (uploads) { uploads.add(file); n = uploads.size(); }
        StringBuilder line = new StringBuilder("upload ").append(file.length);
        fields.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        record(line.toString());
        return base + "/uploads/" + n + ".jpg";
    }

    static String param(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // The page shows the text of the first ad that has a field pointing at it, plus its pageLinks.
    static String page(String name) {
        String url = base + "/page/" + name, text = name;
        List<String> links = List.of();
        for (Ad ad : all)
            if (ad.f().containsValue(url)) {
                text = ad.f().getOrDefault("text", ad.label());
                links = list(ad.f(), "pageLinks");
                break;
            }
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(name) + "</title></head>\n"
                + "<body><p id=\"ad-text\">" + esc(text) + "</p>\n");
        for (String l : links) s.append("<a href=\"").append(esc(l)).append("\">").append(esc(l)).append("</a><br>\n");
        return s.append("</body></html>\n").toString();
    }

    // A text ad's clickUrl path answers with its target; any other path with "ok".
    static String target(String path) {
        for (Ad ad : all)
            if (ad.f().containsKey("target") && ad.f().getOrDefault("clickUrl", "").split("\\?")[0].equals(base + path))
                return ad.f().get("target");
        return "ok";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] png(String name) throws IOException {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})$").matcher(name);
        int w = 64, h = 64;
        if (m.find()) { w = Math.max(1, Math.min(2000, Integer.parseInt(m.group(1)))); h = Math.max(1, Math.min(2000, Integer.parseInt(m.group(2)))); }
        int rgb = name.hashCode() | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];  // filter byte 0, then RGB pixels
            for (int i = 0; i < w; i++) { row[1 + 3 * i] = (byte) (rgb >> 16); row[2 + 3 * i] = (byte) (rgb >> 8); row[3 + 3 * i] = (byte) rgb; }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[] {8, 2, 0, 0, 0});  // 8-bit RGB
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    // ---- small helpers ----

    static void record(String line) {
        synchronized (records) {
            records.add(line);
            System.out.println(line);
            System.out.flush();
        }
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static void check(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
}
