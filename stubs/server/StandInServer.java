/*
 * StandInServer: one local HTTPS server standing in for the back ends the Ayna Remote app calls:
 *  - signal.php at https://app-host.example/aynaremote/ (host) and https://signal.example/aynaremote/
 *    (viewer): one signalling service, rooms kept in memory;
 *  - license.php (refuses every activation and every check), config.php and ice.php (from
 *    settings.json, re-read at each request) at https://app-host.example/aynaremote/;
 *  - https://updates.example/<name>: the files in updates/. releases.json is signed with a throwaway
 *    RSA-3072 key that was not kept, so the app rejects it ("Güncelleme imzası geçersiz"); its
 *    sha256/size describe the 54-byte text "Ayna Remote stand-in: no test package is served here.\n".
 * Run from the project root: java stubs/server/StandInServer.java. Listens on 127.0.0.1:443, prints
 * "ready", exits non-zero if it can't bind. Folder: -Dstandin.dir, else the source file's folder,
 * else ./stubs/server. If keys/server.p12 or keys/trust.p12 (PKCS12, password "standin") is missing,
 * both are made with keytool, plus keys/server.crt (PEM). Clients: -Djdk.net.hosts.file=stubs/server/hosts
 *   -Djavax.net.ssl.trustStore=stubs/server/keys/trust.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class StandInServer {
  static final String PASS = "standin", JSON = "application/json; charset=utf-8";
  static final long ONLINE_MS = 15_000, REQUEST_MS = 180_000;
  static final List<String> POSTS = List.of("register", "pending", "offline", "decline", "create", "refresh", "request"),
      GETS = List.of("presence", "offer", "request_status"), BOTH = List.of("answer", "decision");
  static final Map<String, Room> rooms = new HashMap<>();
  static final SecureRandom random = new SecureRandom();
  static Path dir;

  /** One room's state; all access is under the rooms lock. */
  static final class Room {
    String owner, nonce = "", offerSdp, offerNonce, pendingId;
    boolean replaceSessions;
    long lastSeen, offerUntil, pendingSince;
    Map<String, Object> answer;   // the viewer's answer for the current offer, null if none
    Boolean allowed;              // the host's decision on that answer, null if none yet
    final Map<String, String> requestState = new HashMap<>(); // request_id -> pending/denied/accepted
  }

  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String reason) { super(reason); this.status = status; }
  }

  public static void main(String[] args) throws Exception {
    dir = baseDir();
    ensureKeys();
    KeyStore keys = KeyStore.getInstance(dir.resolve("keys/server.p12").toFile(), PASS.toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server;
    try {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
    } catch (IOException e) {
      System.err.println("StandInServer: cannot listen on 127.0.0.1:443: " + e);
      System.exit(1);
      return;
    }
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", StandInServer::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("ready");
  }

  static Path baseDir() {
    String given = System.getProperty("standin.dir");
    if (given != null) return Path.of(given).toAbsolutePath();
    try { // under the single-file launcher the code source is the .java file itself
      Path source = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (source.toString().endsWith(".java")) return source.toAbsolutePath().getParent();
    } catch (Exception ignored) { }
    return Path.of("stubs", "server").toAbsolutePath();
  }

  static void ensureKeys() throws Exception {
    Path keys = dir.resolve("keys"), server = keys.resolve("server.p12"), trust = keys.resolve("trust.p12"), cert = keys.resolve("server.crt");
    if (Files.exists(server) && Files.exists(trust)) return;
    Files.createDirectories(keys);
    for (Path old : List.of(server, trust, cert)) Files.deleteIfExists(old);
    keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=app-host.example", "-ext", "san=dns:app-host.example,dns:signal.example,dns:updates.example,ip:127.0.0.1",
        "-keystore", server, "-storetype", "PKCS12", "-storepass", PASS);
    keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", server, "-storepass", PASS, "-file", cert);
    keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert, "-keystore", trust,
        "-storetype", "PKCS12", "-storepass", PASS);
  }

  static void keytool(Object... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    for (Object arg : args) command.add(arg.toString());
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
  }

  // ---- HTTP ----

  @SuppressWarnings("unchecked")
  static void handle(HttpExchange ex) throws IOException {
    int status = 200;
    Object body;
    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    try {
      byte[] in = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
      if (host.equals("updates.example")) { // plain files; anything else is 404
        Path file = dir.resolve("updates").resolve(path.substring(1));
        if (!path.matches("/[A-Za-z0-9][A-Za-z0-9._-]*") || !Files.isRegularFile(file) || !method.matches("GET|HEAD")) throw new Fail(404, "not_found");
        send(ex, 200, path.endsWith(".json") ? JSON : "application/octet-stream", Files.readAllBytes(file));
        System.err.println(method + " " + host + path + " -> 200");
        return;
      }
      boolean post = method.equals("POST");
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      Object json = post && in.length > 0 ? new Json(new String(in, StandardCharsets.UTF_8)).parse() : new HashMap<>();
      if (!(json instanceof Map)) throw new Fail(400, "bad_json");
      body = switch (path) {
        case "/aynaremote/signal.php" -> signal(q, post, (Map<String, Object>) json);
        case "/aynaremote/license.php" -> license(q, post);
        case "/aynaremote/config.php" -> config();
        case "/aynaremote/ice.php" -> ice(q);
        default -> throw new Fail(404, "not_found");
      };
    } catch (Fail f) {
      status = f.status;
      body = Map.of("error", f.getMessage());
    } catch (Exception e) {
      status = 500;
      body = Map.of("error", "server_error: " + e.getMessage());
    }
    send(ex, status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
    System.err.println(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + status);
  }

  static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    boolean empty = data.length == 0 || ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(status, empty ? -1 : data.length);
    if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    ex.close();
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String part : raw.split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  // ---- services ----

  @SuppressWarnings("unchecked")
  static Map<String, Object> settings() throws IOException {
    try { return (Map<String, Object>) new Json(Files.readString(dir.resolve("settings.json"))).parse(); }
    catch (Fail | ClassCastException e) { throw new IOException("settings.json is not a JSON object"); }
  }

  static Object config() throws IOException {
    Map<String, Object> s = settings(), out = new LinkedHashMap<>();
    for (String k : List.of("min_version", "demo_limit_ms", "support_url", "update_android")) out.put(k, s.get(k));
    return out;
  }

  static Object ice(Map<String, String> q) throws IOException {
    if (!String.valueOf(q.get("room")).matches("[0-9]{12}")) throw new Fail(400, "invalid_room");
    return Map.of("ice_servers", settings().getOrDefault("ice_servers", List.of()));
  }

  /** The licence stand-in grants nothing: every activation and every check is refused. */
  static Object license(Map<String, String> q, boolean post) {
    if (!post) throw new Fail(405, "method_not_allowed");
    switch (q.getOrDefault("action", "")) {
      case "activate": throw new Fail(403, "Lisans anahtarı geçersiz");
      case "check": throw new Fail(403, "Lisans doğrulanamadı");
      default: throw new Fail(400, "unknown_action");
    }
  }

  /**
   * Rooms are made on first use. Host calls (register, pending, offline, decline, create, answer GET,
   * refresh, decision POST) mark the room seen; online means seen in the last 15 s. A pending request
   * lapses to "denied" after 180 s. refresh sets the offer's life to now + 120 s (settings key
   * offer_life_ms, optional, changes 120 s for tests). Replies with no data are {"ok": true}.
   */
  static Object signal(Map<String, String> q, boolean post, Map<String, Object> b) throws IOException {
    Map<String, Object> settings = settings();
    if (compareVersions(q.getOrDefault("version", "0"), String.valueOf(settings.get("min_version"))) < 0) throw new Fail(426, "update_required");
    long offerMs = settings.get("offer_life_ms") instanceof Long l ? l : 120_000; // optional key, for tests
    String roomId = q.get("room"), action = q.getOrDefault("action", "");
    if (roomId == null || !roomId.matches("[0-9]{12}")) throw new Fail(400, roomId == null ? "missing_room" : "invalid_room");
    if (!POSTS.contains(action) && !GETS.contains(action) && !BOTH.contains(action)) throw new Fail(400, "unknown_action");
    if ((post ? GETS : POSTS).contains(action)) throw new Fail(405, "method_not_allowed");
    long now = System.currentTimeMillis();
    synchronized (rooms) {
      Room r = rooms.computeIfAbsent(roomId, k -> new Room());
      if (r.pendingId != null && now - r.pendingSince > REQUEST_MS) { // an unanswered request lapses
        r.requestState.put(r.pendingId, "denied");
        r.pendingId = null;
      }
      String owner = b.get("owner") == null ? null : String.valueOf(b.get("owner"));
      boolean hostCall = post ? !action.equals("request") && !action.equals("answer") : action.equals("answer");
      if (post && hostCall && owner == null) throw new Fail(400, "missing_owner");
      if (owner != null && !owner.equals(r.owner)) {
        if (action.equals("register") && r.owner != null) throw new Fail(409, "device_already_open");
        if (!action.equals("register") && !(action.equals("create") && r.owner == null)) throw new Fail(403, "owner_mismatch");
      }
      boolean wasOnline = r.lastSeen > 0 && now - r.lastSeen < ONLINE_MS;
      if (hostCall) r.lastSeen = now; // every host call counts as being seen
      return switch (action + (post ? " POST" : " GET")) {
        case "register POST" -> {
          if (r.owner == null) { r.owner = owner; r.nonce = token(); }
          r.replaceSessions = Boolean.TRUE.equals(b.get("replace_sessions"));
          yield obj("ok", true);
        }
        case "pending POST" -> obj("requested", r.pendingId != null);
        case "offline POST" -> {
          r.lastSeen = 0;
          yield obj("ok", true);
        }
        case "decline POST" -> {
          boolean declined = r.pendingId != null;
          if (declined) r.requestState.put(r.pendingId, "denied");
          r.pendingId = null;
          yield obj("declined", declined);
        }
        case "create POST" -> {
          if (!(b.get("sdp") instanceof String sdp) || sdp.isEmpty()) throw new Fail(400, "missing_sdp");
          if (r.owner == null) r.owner = owner;
          r.offerSdp = sdp;
          r.nonce = token();
          r.offerNonce = b.get("nonce") instanceof String n && !n.isEmpty() ? n : r.nonce;
          r.answer = null;
          r.allowed = null;
          r.offerUntil = now + offerMs;
          if (r.pendingId != null) r.requestState.put(r.pendingId, "accepted");
          r.pendingId = null;
          yield obj("ok", true);
        }
        case "answer GET" -> r.answer != null ? r.answer : obj();
        case "refresh POST" -> {
          if (r.offerSdp == null) throw new Fail(404, "no_offer");
          r.offerUntil = now + offerMs;
          yield obj("ok", true);
        }
        case "decision POST" -> {
          if (!(b.get("allow") instanceof Boolean allow)) throw new Fail(400, "missing_allow");
          r.allowed = allow;
          if (!allow) { r.offerSdp = null; r.offerNonce = null; r.answer = null; } // releases the room
          yield obj("ok", true);
        }
        case "presence GET" -> obj("online", wasOnline, "replace_sessions", r.replaceSessions, "nonce", r.nonce);
        case "offer GET" -> {
          if (r.offerSdp == null) yield r.pendingId != null ? obj("waiting", true) : obj();
          if (now > r.offerUntil) throw new Fail(410, "room_expired");
          if (r.answer != null) throw new Fail(409, "busy");
          yield obj("sdp", r.offerSdp, "nonce", r.offerNonce);
        }
        case "request POST" -> {
          if (!(b.get("request_id") instanceof String id) || !id.matches("[A-Za-z0-9_-]{1,64}")) throw new Fail(400, "missing_request_id");
          if (r.pendingId != null || r.requestState.containsKey(id)) throw new Fail(409, "busy");
          r.requestState.put(id, "pending");
          r.pendingSince = now;
          r.pendingId = id;
          yield obj("state", "pending");
        }
        case "request_status GET" -> {
          String state = r.requestState.get(q.get("request_id"));
          if (state == null) throw new Fail(404, "unknown_request");
          yield obj("state", state);
        }
        case "answer POST" -> {
          if (!(b.get("sdp") instanceof String sdp) || sdp.isEmpty()) throw new Fail(400, "missing_sdp");
          if (r.offerSdp == null) throw new Fail(404, "no_offer");
          if (now > r.offerUntil) throw new Fail(410, "room_expired");
          if (r.answer != null) throw new Fail(409, "busy");
          r.answer = obj("sdp", sdp);
          for (String k : List.of("device_pub", "device_sig")) if (b.get(k) instanceof String v) r.answer.put(k, v);
          yield obj("ok", true);
        }
        case "decision GET" -> r.allowed != null ? obj("allowed", r.allowed) : obj();
        default -> throw new Fail(400, "unknown_action");
      };
    }
  }

  /** A JSON object from alternating keys and values, in order. */
  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static String token() {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** Compares dotted versions number by number ("0.10.0" > "0.9.1"); missing or non-numeric parts count as 0. */
  static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0, c; i < Math.max(x.length, y.length); i++) if ((c = Long.compare(number(x, i), number(y, i))) != 0) return c;
    return 0;
  }

  static long number(String[] parts, int i) {
    String digits = i < parts.length ? parts[i].replaceFirst("^(\\d{0,18}).*$", "$1") : "";
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }

  /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
  static final class Json {
    final String s;
    int i;
    Json(String s) { this.s = s; }
    Fail bad() { return new Fail(400, "bad_json"); }
    Object parse() { Object v = value(); if (more()) throw bad(); return v; }
    boolean more() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i < s.length(); }
    boolean eat(char c) { if (more() && s.charAt(i) == c) { i++; return true; } return false; }
    void need(char c) { if (!eat(c)) throw bad(); }

    Object value() {
      if (eat('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!eat('}')) { do { String k = string(); need(':'); m.put(k, value()); } while (eat(',')); need('}'); }
        return m;
      }
      if (eat('[')) {
        List<Object> l = new ArrayList<>();
        if (!eat(']')) { do l.add(value()); while (eat(',')); need(']'); }
        return l;
      }
      if (!more()) throw bad();
      if (s.charAt(i) == '"') return string();
      for (String word : List.of("true", "false", "null"))
        if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(start, i);
      try { return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n); }
      catch (NumberFormatException e) { throw bad(); }
    }

    String string() {
      need('"');
      StringBuilder b = new StringBuilder();
      try { // running off the end, a bad hex escape or an unknown escape (charAt(-1)) all throw here
        for (char c; (c = s.charAt(i++)) != '"'; ) {
          if (c != '\\') b.append(c);
          else if ((c = s.charAt(i++)) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
          else b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c)));
        }
      } catch (RuntimeException e) { throw bad(); }
      return b.toString();
    }

    static String write(Object v) {
      if (v instanceof Map<?, ?> m) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ":" + write(x)));
        return j.toString();
      }
      if (v instanceof List<?> l) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        l.forEach(x -> j.add(write(x)));
        return j.toString();
      }
      if (!(v instanceof String str)) return String.valueOf(v); // numbers, booleans, null
      StringBuilder b = new StringBuilder("\"");
      for (char c : str.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
