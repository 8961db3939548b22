/*
 * Tests the duty flow: the page's startDuty, stopDuty and isOnDuty calls through the bridge, the
 * permission and location-provider checks MainActivity makes, and LocationService, which posts its
 * foreground notification, filters fixes and uploads them. Robolectric does not start services by
 * itself, so startService() builds the one the app asked for. The elapsed field is a fake
 * elapsed-realtime clock that fix() advances by 30 s per call, so the spacing between fixes is
 * known. Outcomes are read from the script the activity runs in the page and from the portal's
 * store.
 */
package in.elledex.driver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/** Start and stop duty from the page, and share the driver's location on duty. */
@RunWith(RobolectricTestRunner.class)
public class DutyTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final LocationManager location =
      (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  /**
   * Nanoseconds of fake elapsed realtime, shared by all fixes in one test.
   */
  private long elapsed;

  @Test
  public void startDutyAsksForLocationAndGoesOnDutyOnlyWithAProviderOn() throws Exception {
    // Location and notification permissions are asked for together in a single request.
    Host.page(activity, "startDuty");
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS},
        asked.requestedPermissions);
    // All three denied: the page hears through onDutyChange that duty did not start.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {
        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertPageHeard("false,'Location permission is needed to start duty'");
    assertFalse(LocationService.isOnDuty(app));

    // Permission granted but both providers off: the page is told, and the location settings
    // screen is opened; a denied POST_NOTIFICATIONS alone does not block duty.
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {
        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertPageHeard("false,'Turn on Location on your phone, then tap Start duty again'");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(LocationService.isOnDuty(app));

    // The network provider alone is enough, and startDuty now goes through without asking because
    // the permissions are held.
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    Host.page(activity, "startDuty");
    assertPageHeard("true,'You are on duty'");
    assertTrue((Boolean) Host.page(activity, "isOnDuty"));
    // The foreground notification exists only once the service really runs.
    LocationService service = startService();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("Elledex: On duty", shown.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void stopDutyStopsTheServiceAndAStickyRestartEndsAtOnce() throws Exception {
    onDuty();
    LocationService service = startService();
    Host.page(activity, "stopDuty");
    assertPageHeard("false,'You are off duty'");
    assertEquals(LocationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertFalse((Boolean) Host.page(activity, "isOnDuty"));

    // A service the system restarts with a null intent after stopDuty answers START_NOT_STICKY and
    // stops itself, leaving the earlier instance untouched.
    ServiceController<LocationService> restarted = Robolectric.buildService(LocationService.class).create();
    assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 2));
    assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
    assertFalse(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void fixesOnDutyReachThePortalAndASignedOutDriverIsAsked() throws Exception {
    // The portal is needed because both fixes and alert polls go to it.
    Host.portal();
    onDuty();
    startService();
    // On duty, alerts are polled too: the first poll 5 s in learns the driver.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    Host.await(() -> AlertPoller.currentDriver(app) == 7);

    fix(LocationManager.NETWORK_PROVIDER, 1); // before any GPS fix: taken
    fix(LocationManager.GPS_PROVIDER, 2);
    fix(LocationManager.NETWORK_PROVIDER, 3); // within a minute of GPS: dropped
    Host.await(() -> points().length() == 2);
    // Fixes come 30 s apart, so fix 3 falls within a minute of the GPS fix 2 and only fixes 1 and
    // 2 are stored.
    assertEquals(1.0, points().getJSONObject(0).getDouble("lat"), 0);
    assertEquals(2.0, points().getJSONObject(1).getDouble("lat"), 0);

    // Signed out: what is refused stays buffered, 500 at most, and goes once signed in again.
    Host.store(Host.store().put("sessions", new JSONObject()));
    // 501 refused fixes, latitudes 10 to 510; the 500 limit drops 10 and keeps 11 to 510.
    for (int i = 10; i <= 510; i++) {
      fix(LocationManager.GPS_PROVIDER, i);
    }
    // The request to sign in is read from notification id 1 in the shadow shade.
    NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Host.await(() -> "Open the app and sign in to keep sharing your location".equals(
        shadowOf(shade).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
    for (Notification last = null; last != shadowOf(shade).getNotification(1); Thread.sleep(1000)) {
      last = shadowOf(shade).getNotification(1); // each refusal posts it anew: wait for the last
    }
    // On the next fix, 511 pushes out 11, and the 200 oldest, 12 to 211, are sent; with the 2
    // earlier points, index 2 holds latitude 12.
    Host.store(Host.store().put("sessions", new JSONObject().put("sid=7", 7)));
    fix(LocationManager.GPS_PROVIDER, 511); // each fix sends the 200 oldest
    Host.await(() -> points().length() == 202);
    assertEquals(12.0, points().getJSONObject(2).getDouble("lat"), 0);
    // The next two fixes send 212 to 411, then the remaining 102 points, 412 to 513, giving 2 +
    // 200 + 200 + 102 = 504.
    fix(LocationManager.GPS_PROVIDER, 512);
    fix(LocationManager.GPS_PROVIDER, 513);
    Host.await(() -> points().length() == 504);
    assertEquals(513.0, points().getJSONObject(503).getDouble("lat"), 0);
  }

  /**
   * Grants everything, turns GPS on and starts duty directly rather than through the page, which
   * leaves one started-service intent queued.
   */
  private void onDuty() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    LocationService.start(activity);
  }

  /** Starts the service that the app asked for, as Android would. */
  private LocationService startService() {
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    // startCommand(0, 1) delivers the app's intent as a fresh start with no flags and start id 1.
    return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
  }

  /**
   * Sends one fix through the shadow LocationManager and runs the main looper so that the
   * service's listener handles it; only the latitude varies, so it identifies each point.
   */
  private void fix(String provider, double latitude) {
    Location fix = new Location(provider);
    fix.setLatitude(latitude);
    fix.setLongitude(77.5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(elapsed += 30_000_000_000L); // the phone gives one fix per 30 s
    shadowOf(location).simulateLocation(fix);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Driver 7's uploaded points, or an empty array before the first upload creates the points
   * object.
   */
  private static JSONArray points() throws Exception {
    JSONObject points = Host.store().optJSONObject("points");
    return points == null ? new JSONArray() : points.getJSONArray("7");
  }

  /**
   * Duty changes reach the page only as this script, so the last evaluated script is compared
   * whole.
   */
  private void assertPageHeard(String arguments) {
    assertEquals("window.onDutyChange&&window.onDutyChange(" + arguments + ")",
        shadowOf(Host.web(activity)).getLastEvaluatedJavascript());
  }
}
