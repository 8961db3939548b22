/*
 * Exercises the trip-alert path under Robolectric: each test writes alerts into the portal's data
 * file through Host and drives AlertPoller, either directly or through MainActivity and the page
 * bridge. It then reads the outcome from the shadow AlarmManager and NotificationManager. Every
 * test starts from portal(), which resets the store to driver 7's session, so alerts() sets the
 * feed each test needs. Results depend on the order of polls: alerts already present in a driver's
 * first feed are not notified, later polls show only new unseen alerts of the current driver, and
 * an alert that gains seen_at is withdrawn.
 */
package in.elledex.driver;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Trip alerts from the portal, their alarm, and a tapped alert. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadowed system services; the tests read scheduled alarms and posted notifications from them
   * rather than asking the code under test.
   */
  private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager shade =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /**
   * Runs before every test so each one starts with a store holding only driver 7's session and a
   * matching WebView cookie; the portal process itself starts only once per JVM.
   */
  @Before
  public void portal() throws Exception {
    Host.portal();
  }

  @Test
  public void alertsOnSignsBackInPollsAtOnceAndAsksForNotificationsOnce() throws Exception {
    // Marking alerts as signed out before the activity exists means its setup schedules no alarm,
    // which the next assertion checks.
    app.getSharedPreferences("elledex", Context.MODE_PRIVATE).edit()
        .putBoolean("alerts_signed_out", true).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());

    // alertsOn clears the signed-out flag, sets a 15-minute repeating alarm and polls at once;
    // that poll learns driver 7 from the session cookie.
    Host.page(activity, "alertsOn");
    assertFalse(AlertPoller.signedOut(app));
    assertEquals(TimeUnit.MINUTES.toMillis(15), shadowOf(alarms).peekNextScheduledAlarm().interval);
    Host.await(() -> AlertPoller.currentDriver(app) == 7);
    assertArrayEquals(new String[] {POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    // A second activity turning alerts on must not ask for the permission again, yet its poll
    // shows alert 2, because alert 2 appeared after driver 7's earlier poll.
    alerts(alert(2, 7));
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.page(again, "alertsOn");
    assertNull(shadowOf(again).getLastRequestedPermission());
    Host.await(() -> shade.getActiveNotifications().length == 1);
  }

  @Test
  public void pollNotifiesNewAlertsRetractsReadOnesAndSignsOutWhenRefused() throws Exception {
    alerts(alert(1, 7));
    AlertPoller.poll(app); // an account's first feed notifies nothing
    assertEquals(0, shade.getActiveNotifications().length);

    // Alert 1's 3,800 bytes put alert 2's three-byte characters across the first 4,096-byte read.
    String hindi = "गेट 2 पर पिकअप। ".repeat(60);
    // Alert 1 was in the first feed and alert 3 belongs to driver 8, so only alert 2 is new for
    // driver 7.
    alerts(alert(1, 7).put("body", "x".repeat(3800)), alert(2, 7).put("body", hindi), alert(3, 8));
    AlertPoller.poll(app);
    StatusBarNotification[] shown = shade.getActiveNotifications();
    assertEquals(1, shown.length);
    // The tag and the alert id key the notification, so a later poll can cancel exactly this one.
    assertEquals(AlertPoller.TAG, shown[0].getTag());
    assertEquals(2, shown[0].getId());
    Notification alert = shown[0].getNotification();
    assertEquals("Trip 2", alert.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(hindi, alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The tap carries the link, the alert id and the driver, so MainActivity can open the page and
    // mark the alert seen for the right account.
    Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("#trips/2", tap.getStringExtra("link"));
    assertEquals(2, tap.getIntExtra("alert_id", 0));
    assertEquals(7, tap.getLongExtra("driver", 0));

    // Alert 2 now has seen_at set, so it is withdrawn, and alert 4 is new; one notification with
    // id 4 remains.
    alerts(alert(1, 7), alert(2, 7).put("seen_at", "2026-12-16 08:00:00"), alert(4, 7));
    AlertPoller.poll(app);
    shown = shade.getActiveNotifications();
    assertEquals(1, shown.length);
    assertEquals(4, shown[0].getId());

    // The alarm is set first so that the sign-out below can be seen to cancel it.
    AlertPoller.schedule(app);
    // Emptying the sessions makes the portal refuse the cookie; that refusal sets the signed-out
    // flag, cancels the alarm, clears the shade and resets the current driver to 0.
    Host.store(Host.store().put("sessions", new JSONObject()));
    AlertPoller.poll(app);
    assertTrue(AlertPoller.signedOut(app));
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    assertEquals(0, shade.getActiveNotifications().length);
    assertEquals(0, AlertPoller.currentDriver(app));
  }

  @Test
  public void theAlarmPollsAndABootSetsItAgain() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup(); // a resume sets the alarm
    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // Firing the alarm's PendingIntent and idling the main looper runs the same poll the alarm
    // would, which learns driver 7.
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
    alarm.operation.send();
    ShadowLooper.idleMainLooper();
    Host.await(() -> AlertPoller.currentDriver(app) == 7);

    // Cancelling first proves that the boot broadcast alone sets the alarm again, with the same
    // interval.
    AlertPoller.cancel(app);
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowLooper.idleMainLooper();
    assertEquals(alarm.interval, shadowOf(alarms).peekNextScheduledAlarm().interval);
  }

  @Test
  public void aTappedAlertIsMarkedSeenAndOpensItsLink() throws Exception {
    // The first poll records alert 1 as the baseline, and the second shows alert 5, whose
    // notification is then tapped.
    alerts(alert(1, 7));
    AlertPoller.poll(app);
    alerts(alert(1, 7), alert(5, 7));
    AlertPoller.poll(app);
    shade.getActiveNotifications()[0].getNotification().contentIntent.send();
    Intent tapped = shadowOf(app).getNextStartedActivity();

    // Cold start: the link is appended to APP_URL for the first load, and alert 5, at index 1 of
    // the store, gets seen_at in the background.
    MainActivity cold = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
    assertEquals(BuildConfig.APP_URL + "#trips/5", shadowOf(Host.web(cold)).getLastLoadedUrl());
    Host.await(() -> !Host.store().getJSONArray("alerts").getJSONObject(1).isNull("seen_at"));

    // A running activity whose page has loaded changes location.hash by script instead of
    // reloading; the slash in the link is escaped as in JSON.
    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    running.newIntent(tapped);
    assertEquals("location.hash=\"#trips\\/5\"",
        shadowOf(Host.web(running.get())).getLastEvaluatedJavascript());
    ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS); // the page fails to load in time
    // Once the load has timed out, the page counts as failed, so the same tap reloads the full URL
    // instead.
    running.newIntent(tapped);
    assertEquals(BuildConfig.APP_URL + "#trips/5", shadowOf(Host.web(running.get())).getLastLoadedUrl());

    // A tap for another driver, or with a link off the portal, is ignored: no script runs and only
    // the start-up load of APP_URL remains.
    ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
    other.newIntent(new Intent(tapped).putExtra("driver", 8L));
    other.newIntent(new Intent(tapped).putExtra("link", "https://elsewhere.example/"));
    assertNull(shadowOf(Host.web(other.get())).getLastEvaluatedJavascript());
    assertEquals(BuildConfig.APP_URL, shadowOf(Host.web(other.get())).getLastLoadedUrl());
  }

  /**
   * One unseen alert for the given driver, as the store holds it; tests change single fields with
   * put.
   */
  private static JSONObject alert(int id, long driver) throws Exception {
    return new JSONObject().put("id", id).put("driver", driver).put("title", "Trip " + id)
        .put("body", "Pick up at gate " + id).put("link", "#trips/" + id).put("seen_at", JSONObject.NULL);
  }

  /**
   * Replaces the whole alerts array and keeps the sessions; the portal reads the file afresh on
   * each request.
   */
  private static void alerts(JSONObject... alerts) throws Exception {
    Host.store(Host.store().put("alerts", new JSONArray(alerts)));
  }
}
