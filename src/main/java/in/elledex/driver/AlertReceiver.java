package in.elledex.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the poll when the alarm fires, and re-arms the alarm after a reboot.
 */
public class AlertReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Under any other application id, both the alarm and the boot broadcast are ignored.
    if (!AlertPoller.enabled()) {
      return;
    }
    // Alarms do not survive a reboot; re-arming must not wait for the user to open the app.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      AlertPoller.schedule(context);
      return;
    }
    // The poll does network I/O, so it runs on its own thread while the broadcast stays alive.
    Context app = context.getApplicationContext();
    final PendingResult result = goAsync();
    new Thread(() -> {
      try {
        AlertPoller.poll(app);
      } finally {
        // finish() sits in finally so the broadcast is released even if the poll throws.
        result.finish();
      }
    }).start();
  }
}
