package in.elledex.driver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings trip alerts to a driver as system notifications.  It polls the driver-alerts feed, and
 * only alerts created after we first saw a driver's account are notified, so installing the app
 * never replays old trips.
 */
final class AlertPoller {

  static final String CHANNEL = "alerts";
  /**
   * Every alert notification is posted under TAG with the alert id, and both retraction loops
   * match on TAG, so the app's other notifications are never cancelled here.
   */
  static final String TAG = "fxalert";
  static final String ACTION_POLL = "in.elledex.driver.POLL_ALERTS";

  private static final String PREFS = "elledex";
  private static final long EVERY_MS = 15 * 60_000L;
  /**
   * Accepts only an in-app fragment: "#" then up to 40 letters, digits, "_", "/" or "-". For
   * example "#trips/42" passes and a full URL does not; a rejected link becomes "".
   */
  static final Pattern LINK = Pattern.compile("^#[A-Za-z0-9_/-]{0,40}$");

  /**
   * poll can run from the alarm receiver and from the on-duty ticker at the same time. The lock
   * stops both from reading the same alerts_last and posting the same alert twice.
   */
  private static final Object LOCK = new Object();

  /** The driver app only. */
  static boolean enabled() {
    return BuildConfig.APPLICATION_ID.equals("in.elledex.driver");
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean signedOut(Context context) {
    return prefs(context).getBoolean("alerts_signed_out", false);
  }

  /**
   * schedule and cancel must build an equal PendingIntent (request code 7, same component and
   * action), or cancel would miss the alarm. Scheduling again replaces the alarm rather than
   * adding a second one.
   */
  private static PendingIntent alarmIntent(Context context) {
    return PendingIntent.getBroadcast(context, 7,
        new Intent(context, AlertReceiver.class).setAction(ACTION_POLL),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Inexact, repeating, aligned to the elapsed clock.  The alarm does not wake the device; a
   * poll that falls due while asleep runs on the next wake-up.
   */
  static void schedule(Context context) {
    if (!enabled() || signedOut(context)) {
      return;
    }
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) {
      return;
    }
    alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + EVERY_MS, EVERY_MS, alarmIntent(context));
  }

  static void cancel(Context context) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms != null) {
      alarms.cancel(alarmIntent(context));
    }
  }

  /** Sign-in re-enables alerts (they stop on sign-out precisely so they cannot poll while signed-out). */
  static void signedIn(Context context) {
    if (!enabled()) {
      return;
    }
    prefs(context).edit().putBoolean("alerts_signed_out", false).apply();
    schedule(context);
  }

  /** On 401 stop polling until the driver signs in again. */
  private static void signOut(Context context) {
    // Removing alerts_driver makes the first feed after the next sign-in count as a new account,
    // so old unread alerts are not replayed.
    prefs(context).edit()
        .putBoolean("alerts_signed_out", true)
        .remove("alerts_driver")
        .remove("alerts_last")
        .apply();
    cancel(context);
    // Alerts for the signed-out account must not linger either.
    clearNotifications(context);
  }

  private static void clearNotifications(Context context) {
    NotificationManager notifications =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notifications == null) {
      return;
    }
    for (StatusBarNotification shown : notifications.getActiveNotifications()) {
      if (TAG.equals(shown.getTag())) {
        notifications.cancel(TAG, shown.getId());
      }
    }
  }

  private static String base() {
    Uri uri = Uri.parse(BuildConfig.APP_URL);
    return uri.getScheme() + "://" + uri.getHost();
  }

  private static HttpURLConnection open(String method, String route) throws Exception {
    String root = base();
    HttpURLConnection connection =
        (HttpURLConnection) new URL(root + "/api.php?r=" + route).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("X-Elledex-App", BuildConfig.FLAVOR);
    connection.setRequestProperty("Accept", "application/json");

    // Authenticate with the web view's own session cookie, HttpOnly included.
    String cookies = CookieManager.getInstance().getCookie(root);
    if (cookies != null) {
      connection.setRequestProperty("Cookie", cookies);
    }
    return connection;
  }

  /** Blocks on the network; call it off the main thread. */
  static void poll(Context context) {
    if (!enabled() || signedOut(context)) {
      return;
    }
    synchronized (LOCK) {
      HttpURLConnection connection = null;
      try {
        connection = open("GET", "driver-alerts");
        int code = connection.getResponseCode();
        if (code == 401) {
          signOut(context);
          return;
        }
        // Any status other than 200 or 401 leaves stored state alone and waits for the next tick.
        if (code != 200) {
          return;
        }
        StringBuilder body = new StringBuilder();
        // Decoded as a stream, so a character split across two reads stays whole.
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
          char[] buffer = new char[4096];
          int read;
          // Reading stops once about 200,000 chars are collected; the last chunk can overshoot by
          // up to 4096 chars.
          while ((read = in.read(buffer)) > 0 && body.length() < 200_000) {
            body.append(buffer, 0, read);
          }
        }
        show(context, new JSONObject(body.toString()));
      } catch (Exception expected) {
        // No signal, DNS, a proxy: the next tick tries again.
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
  }

  private static void show(Context context, JSONObject feed) throws Exception {
    long driver = feed.optLong("driver", 0);
    JSONArray alerts = feed.optJSONArray("alerts");
    // A missing or non-positive driver, or no alerts array, changes neither the prefs nor the
    // shown notifications.
    if (driver <= 0 || alerts == null) {
      return;
    }

    SharedPreferences prefs = prefs(context);
    long knownDriver = prefs.getLong("alerts_driver", 0);
    long lastSeen = prefs.getLong("alerts_last", 0);
    // knownDriver is 0 before any feed, so the very first poll after install also counts as a
    // first feed.
    boolean firstFeed = knownDriver != driver;        // first poll for this account

    NotificationManager notifications =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (firstFeed) {
      clearNotifications(context);   // alerts left over from another account
    }

    Set<Integer> unread = new HashSet<>();
    long highest = lastSeen;
    // The array is walked from last to first, so notifications are posted in that order.
    for (int i = alerts.length() - 1; i >= 0; i--) {
      JSONObject alert = alerts.getJSONObject(i);
      if (!alert.isNull("seen_at")) {
        continue;
      }
      int id = alert.getInt("id");
      unread.add(id);
      // Example: lastSeen 40 and unread ids 38, 41, 45. Ids 41 and 45 notify and highest becomes
      // 45; 38 stays in unread, so its notification is kept. On a first feed nothing notifies and
      // highest still jumps to 45. While notifications are disabled highest does not advance, so
      // alerts still unread will notify once they are enabled.
      if (id > lastSeen && !firstFeed && notifications.areNotificationsEnabled()) {
        notifyAlert(context, notifications, alert, driver);
        highest = Math.max(highest, id);
      } else if (firstFeed) {
        highest = Math.max(highest, id);
      }
    }
    prefs.edit().putLong("alerts_driver", driver).putLong("alerts_last", highest).apply();

    // Retract notifications for alerts that are no longer unread.
    for (StatusBarNotification shown : notifications.getActiveNotifications()) {
      // Alerts that have dropped out of the feed count as read and are retracted too.
      if (TAG.equals(shown.getTag()) && !unread.contains(shown.getId())) {
        notifications.cancel(TAG, shown.getId());
      }
    }
  }

  private static void notifyAlert(Context context, NotificationManager notifications,
      JSONObject alert, long driver) {
    // Creating a channel that already exists only updates its name, so this can run before every
    // alert.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Trips and approvals", NotificationManager.IMPORTANCE_HIGH));
    }
    int id = alert.optInt("id");
    String raw = alert.optString("link", "");
    String link = LINK.matcher(raw).matches() ? raw : "";

    // The alert id as request code gives each alert its own PendingIntent. Extras alone do not
    // make PendingIntents differ, so with FLAG_UPDATE_CURRENT every notification would otherwise
    // carry the last alert's extras.
    PendingIntent contentIntent = PendingIntent.getActivity(context, id,
        new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("link", link).putExtra("alert_id", id).putExtra("driver", driver),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String body = alert.optString("body", "");
    Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL)
        : new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
    n.setContentTitle(alert.optString("title", "Elledex"))
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentIntent(contentIntent).setAutoCancel(true);
    // Tagged with the alert id, so a later poll can retract it once read.
    notifications.notify(TAG, id, n.build());
  }

  /** Tap-to-read from the shade: tell the server the alert was seen. */
  static void markSeen(int alertId) {
    // Blocks on the network like poll; a failed POST is dropped and not retried.
    HttpURLConnection connection = null;
    try {
      connection = open("POST", "driver-alerts-seen");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(new JSONObject().put("ids", new JSONArray().put(alertId)).toString()
            .getBytes(StandardCharsets.UTF_8));
      }
      connection.getResponseCode();
    } catch (Exception ignored) {
      // best effort
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns 0 before the first feed and after a 401 sign-out.
   */
  static long currentDriver(Context context) {
    return prefs(context).getLong("alerts_driver", 0);
  }

  private AlertPoller() {
  }
}
