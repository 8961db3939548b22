/*
 * Keeps a foreground service running while the "duty" flag in shared preferences is set, and posts
 * location fixes in batches to the driver-location endpoint. start and stop write that flag before
 * starting or stopping the service, so onStartCommand can check it. GPS and network fixes arrive
 * on the main looper and go through record into the shared waiting list. Each fix queues send on a
 * single-thread executor, which posts up to 200 points and removes them only after a 200 response.
 * A main-thread ticker also hands AlertPoller.poll to a second executor every minute while the
 * service lives.
 */
package in.elledex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs only while the driver is on duty.
 *
 * Points are buffered and flushed to the driver-location endpoint, authenticated with the web
 * view's own session cookie (copied out of the CookieManager), so no token is stored or minted by
 * the native side.
 */
public class LocationService extends Service {

  private static final String PREFS = "elledex";
  private static final String CHANNEL = "duty";
  private static final long EVERY_MS = 30_000;
  private static final float EVERY_METRES = 25;
  private static final int MAX_WAITING = 500; // bound memory if the network stays away for hours
  private static final long ALERTS_EVERY_MS = 60_000;

  /**
   * One thread, so send calls never overlap and at most one batch is in flight at a time.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  private final List<JSONObject> waiting = new ArrayList<>();
  private final ExecutorService alerter = Executors.newSingleThreadExecutor();
  private final Handler ticker = new Handler(Looper.getMainLooper());
  /**
   * It reposts itself, so once started it polls about every 60 s until onDestroy removes it. The
   * poll itself runs on alerter because it blocks on the network and this runnable runs on the
   * main looper.
   */
  private final Runnable checkAlerts = new Runnable() {
    @Override
    public void run() {
      alerter.execute(() -> AlertPoller.poll(LocationService.this));
      ticker.postDelayed(this, ALERTS_EVERY_MS);
    }
  };
  /**
   * Guards against repeated onStartCommand calls each starting another self-reposting chain of
   * checkAlerts.
   */
  private boolean ticking;
  private LocationManager manager;
  /**
   * Wall-clock time of the last GPS fix; it stays 0 until the first one, so network fixes pass
   * until then.
   */
  private long lastFix;

  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      record(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  };

  static boolean isOnDuty(Context context) {
    return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("duty", false);
  }

  private static void setDuty(Context context, boolean on) {
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("duty", on).apply();
  }

  static void start(Context context) {
    setDuty(context, true);
    Intent intent = new Intent(context, LocationService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  static void stop(Context context) {
    setDuty(context, false);
    context.stopService(new Intent(context, LocationService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start that arrives after the flag was cleared ends the service instead of tracking.
    if (!isOnDuty(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    Notification notification = notification("Your location is being shared with Elledex");
    // Goes foreground before any other work; after startForegroundService on O and later, the
    // system expects this call soon after start. From Q the location type is declared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(1,
          notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(1, notification);
    }

    // Listeners are registered once per service instance, even when onStartCommand runs again.
    if (manager == null) {
      manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      try {
        listen(LocationManager.GPS_PROVIDER);
        listen(LocationManager.NETWORK_PROVIDER);
      } catch (SecurityException denied) {
        // Thrown when location permission is missing. stop clears the duty flag as well, so a
        // later start ends at once.
        stop(this);
      }
    }
    if (!ticking) {
      ticking = true;
      ticker.postDelayed(checkAlerts, 5000);
    }
    return START_STICKY;
  }

  private void listen(String provider) {
    // Providers the device lacks are skipped rather than requested.
    if (manager.getAllProviders().contains(provider)) {
      manager.requestLocationUpdates(provider, EVERY_MS, EVERY_METRES, listener,
          Looper.getMainLooper());
    }
  }

  private Notification notification(String text) {
    NotificationManager notifications =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL, "On duty", NotificationManager.IMPORTANCE_LOW));
    }
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    return builder.setContentTitle("Elledex: On duty")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentIntent(open)
        .setOngoing(true)
        .build();
  }

  private void record(Location location) {
    // GPS fixes always count; network fixes only fill gaps older than a minute.
    boolean fine = LocationManager.GPS_PROVIDER.equals(location.getProvider());
    // Example: a GPS fix at 0 s sets lastFix, a network fix at 40 s is dropped and one at 70 s is
    // kept. Network fixes never update lastFix, so after a minute without GPS every network fix is
    // kept.
    if (!fine && System.currentTimeMillis() - lastFix < 60_000) {
      return;
    }
    if (fine) {
      lastFix = System.currentTimeMillis();
    }
    try {
      JSONObject point = new JSONObject();
      point.put("lat", location.getLatitude()).put("lng", location.getLongitude())
          .put("accuracy", location.getAccuracy()).put("speed", location.getSpeed())
          .put("time", location.getTime());
      synchronized (waiting) {
        waiting.add(point);
        // Drops the oldest points first; the 501st point pushes out the first.
        while (waiting.size() > MAX_WAITING) {
          waiting.remove(0);
        }
      }
      // Each fix queues a send. A send that finds the list already emptied by an earlier one
      // returns at once.
      sender.execute(this::send);
    } catch (JSONException cannot) {
      // a non-finite fix; drop it, the next one is seconds away
    }
  }

  private void send() {
    List<JSONObject> batch;
    synchronized (waiting) {
      if (waiting.isEmpty()) {
        return;
      }
      // Copies up to 200 points so the POST runs without holding the lock while record keeps
      // adding. With 350 waiting, 200 go now and the other 150 wait for the send queued by a later
      // fix.
      batch = new ArrayList<>(waiting.subList(0, Math.min(200, waiting.size())));
    }
    HttpURLConnection connection = null;
    try {
      String base = Uri.parse(BuildConfig.APP_URL).getScheme()
          + "://" + Uri.parse(BuildConfig.APP_URL).getHost();
      byte[] body = new JSONObject().put("points", new JSONArray(batch)).toString()
          .getBytes(StandardCharsets.UTF_8);
      connection = (HttpURLConnection) new URL(base + "/api.php?r=driver-location").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      String cookies = CookieManager.getInstance().getCookie(base);
      if (cookies != null) {
        connection.setRequestProperty("Cookie", cookies);
      }
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int response = connection.getResponseCode();
      // Any other status, or an exception, leaves the batch in waiting for the next send.
      if (response == 200) {
        synchronized (waiting) { // drop exactly what was accepted, keep anything queued since
          // By identity, so points that the cap pushed out meanwhile take no newer ones with them.
          waiting.removeAll(batch);
        }
      } else if (response == 401) {
        // signed out: tell the driver
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(1, notification("Open the app and sign in to keep sharing your location"));
      }
    } catch (Exception retry) {
      // network away or server busy: the points are still in the buffer
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  public void onDestroy() {
    // The ticker is removed before alerter shuts down, so no pending tick can submit to a shut
    // executor. Both run on the main thread.
    ticker.removeCallbacks(checkAlerts);
    alerter.shutdown();
    if (manager != null) {
      // Updates stop before sender shuts down, so record cannot queue work on a shut executor.
      // Sends already queued still run.
      manager.removeUpdates(listener);
    }
    sender.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
