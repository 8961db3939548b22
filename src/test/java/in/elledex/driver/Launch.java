/*
 * Resolves the launcher intent through the package manager, builds that activity with it up to
 * resumed, and prints the first URL its WebView loaded, found through Host.web.
 */
package in.elledex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does what Android's launcher does under Robolectric, the app's host. It finds the
 * manifest's MAIN/LAUNCHER activity, creates it, takes it to resumed, and prints the URL that it
 * opened. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The activity class is loaded by name from the intent's component, so this follows whichever
    // activity the manifest marks as launcher.
    Activity opened = Robolectric.buildActivity(
        Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
        .setup().get();
    System.out.println("Opened " + shadowOf(Host.web(opened)).getLastLoadedUrl());
  }
}
