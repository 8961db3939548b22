/*
 * Helpers that reach into MainActivity's view tree and its JavaScript bridge, and that run the
 * portal process and its JSON data file. page() invokes a bridge method by reflection; answer()
 * adds a wait for the script the activity evaluates in reply, and arguments() parses that script's
 * call arguments. portal() must run before store() because it sets the portal.data property that
 * both store methods read.
 */
package in.elledex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** The host's and the page's side of MainActivity: its views, and window.ElledexApp. */
final class Host {

  /** MainActivity's root: the WebView, the error panel, the spinner. */
  static ViewGroup root(Activity activity) {
    // The content view's first child is taken as the root layout; the WebView, the error panel and
    // the spinner are its children 0, 1 and 2.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView web(Activity activity) {
    return (WebView) root(activity).getChildAt(0);
  }

  /** Calls a method of window.ElledexApp as the page's script would. */
  static Object page(Activity activity, String method, String... args) throws Exception {
    Object bridge = shadowOf(web(activity)).getJavascriptInterface("ElledexApp");
    // Matched by name only, so the first declared method with that name wins; every argument is
    // passed as a string, as the page's script would pass it.
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** Calls a method of window.ElledexApp and waits for the script that MainActivity runs in answer. */
  static String answer(Activity activity, String method, String... args) throws Exception {
    String before = shadowOf(web(activity)).getLastEvaluatedJavascript();
    page(activity, method, args);
    // Compared by reference, so any newly evaluated script counts, even one with the same text as
    // the last.
    await(() -> shadowOf(web(activity)).getLastEvaluatedJavascript() != before);
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  /** The arguments of the page handler that a script calls. */
  static JSONArray arguments(String script) throws Exception {
    // Takes the text after the '(' that precedes the first comma, up to the final ')':
    // f&&f("r1",null,"e") gives ["r1",null,"e"].
    return new JSONArray("[" + script.substring(script.lastIndexOf('(', script.indexOf(',')) + 1,
        script.length() - 1) + "]");
  }

  /**
   * The portal's API stand-in, started once for all tests by the README's command, with a data file
   * that holds driver 7's session "sid=7"; the WebView's cookie for APP_URL is set to it.
   */
  static void portal() throws Exception {
    // The property doubles as a once-per-JVM flag, so the process starts only for the first test
    // that calls this.
    if (System.getProperty("portal.data") == null) {
      Path file = Files.createTempFile("portal", ".json");
      Files.writeString(file, "{}");
      Process portal = new ProcessBuilder("bash", "stubs/portal/start", file.toString())
          .redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
      BufferedReader said = new BufferedReader(new InputStreamReader(portal.getInputStream()));
      // Reads the merged output until a line contains "serves"; a null line means the process
      // ended before it started serving.
      for (String line = ""; !line.contains("serves"); line = said.readLine()) {
        if (line == null) {
          throw new IllegalStateException("The portal's stand-in did not start");
        }
      }
      System.setProperty("portal.data", file.toString());
    }
    // Every call resets the store to a single session for driver 7, which drops alerts and points
    // left by earlier tests.
    store(new JSONObject().put("sessions", new JSONObject().put("sid=7", 7)));
    CookieManager.getInstance().setCookie(BuildConfig.APP_URL, "sid=7; Path=/");
  }

  /** The stand-in's store, as it reads it on each request. */
  static JSONObject store() throws Exception {
    return new JSONObject(Files.readString(Path.of(System.getProperty("portal.data"))));
  }

  static void store(JSONObject store) throws Exception {
    Path data = Path.of(System.getProperty("portal.data"));
    // The store is written to a sibling file and moved atomically, so the portal never reads a
    // half-written store.
    Path next = data.resolveSibling(data.getFileName() + ".test");
    Files.writeString(next, store.toString());
    Files.move(next, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** Waits until the condition holds, letting the main looper run meanwhile. */
  static void await(Callable<Boolean> condition) throws Exception {
    // Gives up after 20 seconds and checks every 20 ms; idling the main looper between checks lets
    // posted callbacks run while background threads work.
    for (long end = System.currentTimeMillis() + 20_000; !condition.call(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Waited in vain");
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private Host() {
  }
}
