// Stand-in for the driver portal's API, the server behind BuildConfig.APP_URL, written from its
// callers in AlertPoller and LocationService. It serves HTTPS on port 443 of this machine for the
// portal's host, with the certificate that its start script makes, and answers:
//   GET  api.php?r=driver-alerts       -> {"driver": id, "alerts": [{id, title, body, link, seen_at}]}
//   POST api.php?r=driver-alerts-seen  {"ids": [...]}    -> marks those alerts of the driver seen
//   POST api.php?r=driver-location     {"points": [...]} -> stores the points for the driver
//   a request whose cookies name no known session -> 401.
// Its store is the JSON data file named on the command line, read on each request and written back
// after each change:
//   {"sessions": {"sid=abc": 7}, "alerts": [{"id": 1, "driver": 7, "title": ..., "body": ...,
//    "link": "#trips/1", "seen_at": null}], "points": {"7": [...]}}
// Run it through start beside this file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

  public static void main(String[] args) throws Exception {
    Path data = Path.of(args[0]);
    char[] password = "portal".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[1])) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api.php", exchange -> answer(exchange, data));
    server.start();
    System.out.println("The portal's API stand-in serves " + data + " on port 443");
  }

  private static synchronized void answer(HttpExchange exchange, Path data) throws IOException {
    try {
      JSONObject store = new JSONObject(Files.readString(data));
      long driver = driver(exchange.getRequestHeaders().getFirst("Cookie"), store);
      if (driver == 0) {
        reply(exchange, 401, new JSONObject().put("error", "Sign in first"));
        return;
      }
      String query = String.valueOf(exchange.getRequestURI().getQuery());
      String route = exchange.getRequestMethod() + " " + query.replaceFirst("^r=", "");
      JSONArray alerts = store.optJSONArray("alerts");
      alerts = alerts == null ? new JSONArray() : alerts;
      if (route.equals("GET driver-alerts")) {
        JSONArray mine = new JSONArray();
        for (int i = 0; i < alerts.length(); i++) {
          JSONObject alert = alerts.getJSONObject(i);
          if (alert.optLong("driver") == driver) {
            mine.put(new JSONObject(alert, new String[] {"id", "title", "body", "link"})
                .put("seen_at", alert.opt("seen_at")));
          }
        }
        reply(exchange, 200, new JSONObject().put("driver", driver).put("alerts", mine));
        return;
      }
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8));
      if (route.equals("POST driver-alerts-seen")) {
        JSONArray ids = body.getJSONArray("ids");
        for (int i = 0; i < alerts.length(); i++) {
          JSONObject alert = alerts.getJSONObject(i);
          for (int j = 0; j < ids.length(); j++) {
            if (alert.optLong("driver") == driver && alert.optLong("id") == ids.getLong(j)
                && alert.isNull("seen_at")) {
              alert.put("seen_at", Instant.now().toString());
            }
          }
        }
      } else if (route.equals("POST driver-location")) {
        JSONObject points = store.optJSONObject("points");
        if (points == null) {
          store.put("points", points = new JSONObject());
        }
        JSONArray got = body.getJSONArray("points");
        for (int i = 0; i < got.length(); i++) {
          points.append(String.valueOf(driver), got.getJSONObject(i));
        }
      } else {
        reply(exchange, 404, new JSONObject().put("error", "No such route"));
        return;
      }
      Path next = data.resolveSibling(data.getFileName() + ".new");
      Files.writeString(next, store.toString(2));
      Files.move(next, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      reply(exchange, 200, new JSONObject().put("ok", true));
    } catch (JSONException bad) {
      reply(exchange, 400, new JSONObject().put("error", bad.getMessage()));
    }
  }

  /** The driver whose session one of the request's cookies ("name=value") is, or 0. */
  private static long driver(String cookies, JSONObject store) {
    JSONObject sessions = store.optJSONObject("sessions");
    if (cookies == null || sessions == null) {
      return 0;
    }
    for (String cookie : cookies.split(";")) {
      long driver = sessions.optLong(cookie.trim(), 0);
      if (driver > 0) {
        return driver;
      }
    }
    return 0;
  }

  private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
