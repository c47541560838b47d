// Stands in for the app's server (the graph endpoint's release protocol: mobile_release_updates,
// mobile_release_device), which cannot be had. It runs on localhost and answers from a folder of
// APK files: each file named PACKAGE-VERSIONCODE.apk is a release of that package, described by
// its name, size, SHA-256 and signer and served at /apk/FILE (a Range request gets the rest).
// A file PACKAGE-VERSIONCODE-MODULE.apk beside it is that release's module (split) MODULE, described
// the same way (with its own FILE.ext_signs); a build that names modules gets only those unless the
// query says filter_by_split_name(false), and an "equals" filter_type asks for that version alone.
// A file FILE.ext_signs beside it, if given,
// holds the release's external signatures (one a line); a file zero_rated lists the packages
// (one a line) whose updates are zero rated (free data); a file zero_token.json holds the
// carrier's zero-rating token (rewrite rules, ttl; hashed by SHA-256 unless it names a hash).
// A file managed_apps lists the apps of the device's contract (one a line). A file app_names holds
// PACKAGE=NAME lines (a release's application_name, else its package), and PACKAGE.png its icon.
// A file client_actions holds PACKAGE=ACTION lines (a release's client_action: 1 explicit, 2 auto,
// 3 no approval; unlisted, the protocol's default).
// mobile_gatekeepers answers the requested gatekeepers from a file gatekeepers (NAME=1|0|true|false
// lines) and every experiment of a file experiments (NAME=GROUP[/PARAM=VALUE,PARAM=VALUE] lines).
// logging_client_events takes an analytics batch (JSON with a "data" array of events); an
// eligibility_token query gets a token bound to the request's url, package and signature.
// A file user_tokens holds UID=TOKEN lines (the token each user's family app holds): a POST to
// appmanager_sso_session with a user's token answers its uid and a new access_token of the app
// manager's own; me?fields=is_trusted_dogfooder, with either token, answers whether the file
// trusted_dogfooders lists the uid (one a line). Any other token is refused (code 190, HTTP 400).
// A release query answers the newest "limit" releases (one by default) of each package; the
// initial_distribution_install flow, of each app of managed_apps.
// A direct install query (fields direct_install.package_name(P).version(V)) gets the newest release
// of P at or above V. A release asked for its permissions lists those its APK's manifest requests.
// Point the app at it with the system property graph.endpoint=http://127.0.0.1:PORT (see
// GraphEndpointProvider).
package com.facebook.localgraph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalGraphServer {
  private static final Pattern APK_NAME = Pattern.compile("(.+)-(\\d+)\\.apk");
  private static final Pattern DIRECT_PACKAGE = Pattern.compile("package_name\\(([^)]*)\\)");
  private static final Pattern DIRECT_VERSION = Pattern.compile("version\\((\\d+)\\)");
  private static final Pattern QUERY_PARAM = Pattern.compile("(\\w+)\\(([^)]*)\\)");

  private final File apkDir;
  private final HttpServer server;

  public LocalGraphServer(File apkDir, int port) throws IOException {
    this.apkDir = apkDir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public LocalGraphServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** The value for the graph.endpoint property, e.g. http://127.0.0.1:PORT. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      Map<String, String> params = params(exchange, body);
      if (path.startsWith("/apk/")) {
        File apk = new File(apkDir, new File(path.substring(5)).getName());
        if (!apk.isFile()) {
          send(exchange, 404, error("No such file: " + apk.getName()).toString().getBytes(), "application/json");
          return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // A resumed download asks for the rest of the file ("Range: bytes=N-").
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from > 0 && from < bytes.length) {
          exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
          send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length), "application/vnd.android.package-archive");
        } else {
          send(exchange, 200, bytes, "application/vnd.android.package-archive");
        }
      } else if (path.endsWith("/mobile_gatekeepers")) {
        send(exchange, 200, gatekeepers(new JSONArray(params.getOrDefault("query", "[]"))).toString().getBytes(), "application/json");
      } else if (path.endsWith("/logging_client_events")) {
        JSONArray events = new JSONObject(body).getJSONArray("data");
        System.out.println("analytics batch: " + events.length() + " events");
        send(exchange, 200, new JSONObject().put("success", true).put("count", events.length()).toString().getBytes(), "application/json");
      } else if (path.endsWith("/mobile_release_updates")) {
        send(exchange, 200, releases(params).toString().getBytes(), "application/json");
      } else if (path.endsWith("/mobile_release_device") && params.containsKey("managed_apps_hash")) {
        send(exchange, 200, contract().toString().getBytes(), "application/json");
      } else if (path.endsWith("/mobile_release_device")) {
        send(exchange, 200, new JSONObject().put("success", !params.isEmpty()).toString().getBytes(), "application/json");
      } else if (path.endsWith("/appmanager_sso_session") || path.endsWith("/me")) {
        String uid = user(accessToken(exchange, params));
        if (uid == null) {
          send(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 190)
              .put("type", "OAuthException").put("message", "Invalid OAuth access token.")).toString().getBytes(), "application/json");
        } else if (path.endsWith("/me")) {
          send(exchange, 200, new JSONObject().put("id", uid)
              .put("is_trusted_dogfooder", listed("trusted_dogfooders", uid)).toString().getBytes(), "application/json");
        } else {
          send(exchange, 200, new JSONObject().put("uid", uid)
              .put("access_token", sessionToken(lines("user_tokens").get(uid))).toString().getBytes(), "application/json");
        }
      } else {
        send(exchange, 404, error("Unknown method: " + path).toString().getBytes(), "application/json");
      }
    } catch (Exception e) {
      send(exchange, 500, error(String.valueOf(e)).toString().getBytes(), "application/json");
    }
  }

  /**
   * The newest releases (as many as "limit", one by default) above the version in the "builds"
   * filter of each requested package; in the initial distribution flow, of each app of the contract.
   */
  private JSONObject releases(Map<String, String> params) throws Exception {
    if (params.containsKey("zero_rating_packages")) {
      return zeroRated(new JSONObject(params.get("zero_rating_packages")));
    }
    if ("zero_token".equals(params.get("fields"))) {
      return zeroToken();
    }
    String fields = String.valueOf(params.get("fields"));
    if (fields.startsWith("direct_install")) {
      return directInstall(fields);
    }
    if (fields.startsWith("eligibility_token")) {
      return eligibilityToken(fields);
    }
    JSONObject builds = new JSONObject(params.containsKey("builds") ? params.get("builds") : "{}");
    String flow = params.get("flow");
    if ("initial_distribution_install".equals(flow)) {
      // The apps of the device's contract, whichever version.
      JSONArray managedApps = managedApps();
      for (int i = 0; i < managedApps.length(); i++) {
        builds.put(managedApps.getString(i), new JSONObject());
      }
    }
    // The newest "limit" releases of each package (one by default), newest first.
    Map<String, TreeMap<Integer, File>> matched = new TreeMap<>();
    File[] files = apkDir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      Matcher name = APK_NAME.matcher(files[i].getName());
      if (!name.matches() || !builds.has(name.group(1))) {
        continue;
      }
      int versionCode = Integer.parseInt(name.group(2));
      JSONObject build = builds.getJSONObject(name.group(1));
      if ("equals".equals(build.optString("filter_type")) ? versionCode == build.optInt("version")
          : versionCode > build.optInt("version")) {
        matched.computeIfAbsent(name.group(1), p -> new TreeMap<>(Collections.reverseOrder())).put(versionCode, files[i]);
      }
    }
    int limit = Integer.parseInt(params.getOrDefault("limit", "1"));
    JSONArray releases = new JSONArray();
    for (String packageName : matched.keySet()) {
      JSONObject build = builds.getJSONObject(packageName);
      int taken = 0;
      for (Map.Entry<Integer, File> release : matched.get(packageName).entrySet()) {
        if (taken++ == limit) {
          break;
        }
        releases.put(release(release.getValue(), packageName, release.getKey(), fields)
            .put("modules", modules(release.getValue(), fields.contains("filter_by_split_name(false)") ? null : build.optJSONObject("modules"))));
      }
    }
    String key = "3rd_party_update".equals(flow) ? "3rd_party_updates"
        : "initial_distribution_install".equals(flow) ? "initial_distribution_install" : "updates";
    return new JSONObject().put(key, releases).put("synced", true);
  }

  /** The direct install flow: the newest release of package_name(P) at or above version(V). */
  private JSONObject directInstall(String fields) throws Exception {
    Matcher packageName = DIRECT_PACKAGE.matcher(fields);
    Matcher version = DIRECT_VERSION.matcher(fields);
    JSONObject reply = new JSONObject().put("synced", true);
    if (!packageName.find() || !version.find()) {
      return reply;
    }
    File best = null;
    int bestVersion = Integer.parseInt(version.group(1)) - 1;
    File[] files = apkDir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      Matcher name = APK_NAME.matcher(files[i].getName());
      if (name.matches() && name.group(1).equals(packageName.group(1))
          && Integer.parseInt(name.group(2)) > bestVersion) {
        best = files[i];
        bestVersion = Integer.parseInt(name.group(2));
      }
    }
    return best == null ? reply : reply.put("direct_install", release(best, packageName.group(1), bestVersion, fields));
  }

  /**
   * A token for eligibility_token.client_time(T).package_name(P).package_signature(S).url(U):
   * eligible for a day from T (the device's clock, in ms) when U is this server's endpoint and P and
   * S are given.
   */
  private JSONObject eligibilityToken(String fields) throws Exception {
    Map<String, String> args = new HashMap<>();
    for (Matcher arg = QUERY_PARAM.matcher(fields); arg.find(); ) {
      args.put(arg.group(1), arg.group(2));
    }
    boolean eligible = String.valueOf(args.get("url")).startsWith(getUrl())
        && !args.getOrDefault("package_name", "").isEmpty() && !args.getOrDefault("package_signature", "").isEmpty();
    JSONObject token = new JSONObject().put("is_eligible", eligible);
    if (eligible) {
      token.put("token", sha256Hex((args.get("url") + "|" + args.get("package_name") + "|" + args.get("package_signature")
          + "|" + args.get("client_time")).getBytes(StandardCharsets.UTF_8)))
          .put("expiration", Long.parseLong(args.getOrDefault("client_time", "" + System.currentTimeMillis())) / 1000 + 24 * 3600);
    }
    return new JSONObject().put("eligibility_token", token);
  }

  /** The requested gatekeepers that the file gatekeepers sets, and the experiments' groups and parameters. */
  private JSONObject gatekeepers(JSONArray requested) throws Exception {
    JSONObject gatekeepers = new JSONObject();
    for (Map.Entry<String, String> line : lines("gatekeepers").entrySet()) {
      if (!line.getValue().matches("1|0|true|false")) {
        throw new IllegalArgumentException("Bad gatekeeper value: " + line);
      }
      for (int i = 0; i < requested.length(); i++) {
        if (requested.getString(i).equals(line.getKey())) {
          gatekeepers.put(line.getKey(), line.getValue().matches("1|true") ? 1 : 0);
        }
      }
    }
    JSONObject experiments = new JSONObject();
    for (Map.Entry<String, String> line : lines("experiments").entrySet()) {
      String[] groupAndParams = line.getValue().split("/", 2);
      JSONObject params = new JSONObject();
      for (String param : groupAndParams.length > 1 ? groupAndParams[1].split(",") : new String[0]) {
        params.put(param.split("=", 2)[0].trim(), param.contains("=") ? param.split("=", 2)[1].trim() : "");
      }
      experiments.put(line.getKey(), new JSONObject().put("group", groupAndParams[0].trim()).put("params", params));
    }
    return new JSONObject().put("gatekeepers", gatekeepers).put("experiments", experiments);
  }

  /** A request's access token: its Authorization header ("OAuth TOKEN"), else its access_token parameter. */
  private static String accessToken(HttpExchange exchange, Map<String, String> params) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("OAuth ") ? header.substring(6) : params.get("access_token");
  }

  /**
   * The user of a token: the one whose token it is in user_tokens (UID=TOKEN lines), or whose token
   * an appmanager_sso_session traded for it; null for any other.
   */
  private String user(String token) throws Exception {
    for (Map.Entry<String, String> user : lines("user_tokens").entrySet()) {
      if (user.getValue().equals(token) || sessionToken(user.getValue()).equals(token)) {
        return user.getKey();
      }
    }
    return null;
  }

  /** The app manager's own token that appmanager_sso_session gives for a user's token. */
  private static String sessionToken(String userToken) throws Exception {
    return sha256Hex(("appmanager_sso_session|" + userToken).getBytes(StandardCharsets.UTF_8));
  }

  /** Whether a file of the folder lists the value (one a line). */
  private boolean listed(String file, String value) throws IOException {
    File list = new File(apkDir, file);
    for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : Collections.<String>emptyList()) {
      if (line.trim().equals(value)) {
        return true;
      }
    }
    return false;
  }

  /** The NAME=VALUE lines of a file of the folder; none when it is absent. */
  private Map<String, String> lines(String file) throws IOException {
    Map<String, String> values = new java.util.LinkedHashMap<>();
    File list = new File(apkDir, file);
    for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : Collections.<String>emptyList()) {
      if (line.contains("=")) {
        values.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
      }
    }
    return values;
  }

  /** The token in zero_token.json; none there gives an error reply. */
  private JSONObject zeroToken() throws Exception {
    File file = new File(apkDir, "zero_token.json");
    if (!file.isFile()) {
      return error("No zero-rating token");
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    JSONObject token = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    if (!token.has("token_hash")) {
      token.put("token_hash", sha256Hex(bytes));
    }
    return new JSONObject().put("zero_token", token);
  }

  /** The device's contract: the packages the file managed_apps lists, and their hash. */
  private JSONObject contract() throws Exception {
    File list = new File(apkDir, "managed_apps");
    byte[] bytes = list.isFile() ? Files.readAllBytes(list.toPath()) : new byte[0];
    return new JSONObject()
        .put("contract", new JSONObject().put("name", "local").put("managed_apps_hash", sha256Hex(bytes)))
        .put("managed_apps", managedApps());
  }

  /** The packages the file managed_apps lists, one a line. */
  private JSONArray managedApps() throws IOException {
    File list = new File(apkDir, "managed_apps");
    JSONArray packages = new JSONArray();
    for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : Collections.<String>emptyList()) {
      if (!line.trim().isEmpty()) {
        packages.put(line.trim());
      }
    }
    return packages;
  }

  /** The requested packages that the zero_rated file lists. */
  private JSONObject zeroRated(JSONObject requested) throws Exception {
    File list = new File(apkDir, "zero_rated");
    JSONArray packages = new JSONArray();
    for (String line : list.isFile() ? Files.readAllLines(list.toPath()) : Collections.<String>emptyList()) {
      if (requested.has(line.trim())) {
        packages.put(line.trim());
      }
    }
    return new JSONObject().put("zero_rated_packages", packages);
  }

  /** The module files of a release's APK (FILE-MODULE.apk), those named in wanted when it is given. */
  private JSONArray modules(File apk, JSONObject wanted) throws Exception {
    String prefix = apk.getName().substring(0, apk.getName().length() - ".apk".length()) + "-";
    JSONArray modules = new JSONArray();
    File[] files = apkDir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String file = files[i].getName();
      String module = file.startsWith(prefix) && file.endsWith(".apk") ? file.substring(prefix.length(), file.length() - 4) : "";
      if (!module.isEmpty() && (wanted == null || wanted.has(module))) {
        modules.put(new JSONObject()
            .put("split_name", module)
            .put("download_uri", getUrl() + "/apk/" + file)
            .put("file_secure_checksum", sha256Hex(Files.readAllBytes(files[i].toPath())))
            .put("ext_signs", extSigns(files[i])));
      }
    }
    return modules;
  }

  /** The external signatures in FILE.ext_signs, one a line; none when it is absent. */
  private static JSONArray extSigns(File apk) throws IOException {
    JSONArray extSigns = new JSONArray();
    File extSignsFile = new File(apk.getPath() + ".ext_signs");
    if (extSignsFile.isFile()) {
      for (String line : Files.readAllLines(extSignsFile.toPath())) {
        if (!line.trim().isEmpty()) {
          extSigns.put(line.trim());
        }
      }
    }
    return extSigns;
  }

  private JSONObject release(File apk, String packageName, int versionCode, String fields) throws Exception {
    byte[] bytes = Files.readAllBytes(apk.toPath());
    JSONArray extSigns = extSigns(apk);
    JSONObject artifact = new JSONObject().put("signature", signer(apk)).put("target_sdk", 30).put("min_sdk", 21);
    if (fields.contains("application_name")) {
      artifact.put("application_name", lines("app_names").getOrDefault(packageName, packageName));
    }
    if (fields.contains("permissions")) {
      artifact.put("permissions", permissions(apk));
    }
    if (fields.contains("application_icon") && new File(apkDir, packageName + ".png").isFile()) {
      artifact.put("application_icon", getUrl() + "/apk/" + packageName + ".png");
    }
    return new JSONObject()
        .put("release_package", packageName)
        .put("release_number", versionCode)
        .put("version_name", Integer.toString(versionCode))
        .put("download_uri", getUrl() + "/apk/" + apk.getName())
        .put("file_secure_checksum", sha256Hex(bytes))
        .put("file_size", bytes.length)
        .put("file_name", apk.getName())
        .put("file_mime", "application/vnd.android.package-archive")
        .put("ext_signs", extSigns)
        .putOpt("client_action", lines("client_actions").get(packageName))
        .put("artifact", artifact);
  }

  /**
   * The permissions the APK's compiled manifest requests: the names of its uses-permission and
   * uses-permission-sdk-23 elements (binary XML: a string pool, then element chunks); none for a
   * file that is no APK.
   */
  private static JSONArray permissions(File apk) {
    JSONArray permissions = new JSONArray();
    ByteBuffer xml;
    try (ZipFile zip = new ZipFile(apk)) {
      xml = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes())
          .order(ByteOrder.LITTLE_ENDIAN);
    } catch (Exception e) {
      return permissions;
    }
    String[] strings = new String[0];
    for (int chunk = xml.getShort(2); chunk < xml.limit(); chunk += xml.getInt(chunk + 4)) {
      if (xml.getShort(chunk) == 0x0001) {
        strings = new String[xml.getInt(chunk + 8)];
        boolean utf8 = (xml.getInt(chunk + 16) & 0x100) != 0;
        for (int i = 0; i < strings.length; i++) {
          int at = chunk + xml.getInt(chunk + 20) + xml.getInt(chunk + xml.getShort(chunk + 2) + 4 * i);
          if (utf8) {
            at += (xml.get(at) & 0x80) != 0 ? 2 : 1;
            int length = (xml.get(at) & 0x80) != 0 ? (xml.get(at++) & 0x7f) << 8 | xml.get(at) & 0xff : xml.get(at);
            strings[i] = new String(xml.array(), at + 1, length, StandardCharsets.UTF_8);
          } else {
            strings[i] = new String(xml.array(), at + 2, 2 * (xml.getShort(at) & 0x7fff), StandardCharsets.UTF_16LE);
          }
        }
      } else if (xml.getShort(chunk) == 0x0102 && strings[xml.getInt(chunk + 20)].matches("uses-permission(-sdk-23)?")) {
        for (int i = 0, at = chunk + 16 + xml.getShort(chunk + 24); i < xml.getShort(chunk + 28); i++, at += xml.getShort(chunk + 26)) {
          if (strings[xml.getInt(at + 4)].equals("name")) {
            permissions.put(strings[xml.getInt(at + 8) >= 0 ? xml.getInt(at + 8) : xml.getInt(at + 16)]);
          }
        }
      }
    }
    return permissions;
  }

  /**
   * The signer a release names: the URL-safe Base64 SHA-1 (no padding) of the certificate that
   * signs the APK (JAR signing), or "" for an unsigned one.
   */
  private static String signer(File apk) {
    try (JarFile jar = new JarFile(apk, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      try (InputStream in = jar.getInputStream(manifest)) {
        in.readAllBytes();
      }
      Certificate[] certificates = manifest.getCertificates();
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-1").digest(certificates[0].getEncoded()));
    } catch (Exception e) {
      return "";
    }
  }

  private static String sha256Hex(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /** Query parameters, and for a form POST also the body's. */
  private static Map<String, String> params(HttpExchange exchange, String body) throws IOException {
    Map<String, String> params = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String all = (query == null ? "" : query)
        + (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? "&" + body : "");
    for (String pair : all.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return params;
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", new JSONObject().put("code", 100).put("message", message));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** java ... LocalGraphServer APK_DIR PORT */
  public static void main(String[] args) throws IOException {
    LocalGraphServer server = new LocalGraphServer(new File(args[0]), Integer.parseInt(args[1])).start();
    System.out.println("graph.endpoint=" + server.getUrl());
  }
}
