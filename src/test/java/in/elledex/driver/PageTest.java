/*
 * Tests MainActivity's WebView set-up and its WebViewClient, calling the client's callbacks
 * directly as the WebView would. The fields hold the activity after setup, its WebView and client,
 * and the error panel, which is child 1 of the root; each test gets a fresh activity. Failures are
 * checked through the panel's visibility and texts. Recovery goes through the panel's retry
 * button, which reloads APP_URL.
 */
package in.elledex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The portal in MainActivity's WebView, its load failures, its links and Back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  private final WebView web = Host.web(activity);
  private final WebViewClient client = shadowOf(web).getWebViewClient();
  private final ViewGroup panel = (ViewGroup) Host.root(activity).getChildAt(1);

  @Test
  public void opensThePortalAndRestoresWhenRecreated() {
    // Until onPageFinished, the spinner shows and the WebView stays invisible.
    View spinner = Host.root(activity).getChildAt(2);
    assertEquals(BuildConfig.APP_URL, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" ElledexApp/in.elledex.driver"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertEquals(0xff1d2d65, ((ColorDrawable) Host.root(activity).getBackground()).getColor());
    assertEquals(View.VISIBLE, spinner.getVisibility());
    assertEquals(View.INVISIBLE, web.getVisibility());

    client.onPageStarted(web, BuildConfig.APP_URL, null);
    client.onPageFinished(web, BuildConfig.APP_URL);
    assertEquals(View.GONE, spinner.getVisibility());
    assertEquals(View.VISIBLE, web.getVisibility());

    // Two history entries, then a recreation: the saved state brings the list back and loads its
    // last entry again.
    shadowOf(web).pushEntryToHistory(BuildConfig.APP_URL);
    shadowOf(web).pushEntryToHistory(BuildConfig.APP_URL + "trips");
    controller.recreate();
    WebView restored = Host.web(controller.get());
    assertEquals(BuildConfig.APP_URL + "trips", shadowOf(restored).getLastLoadedUrl());
    assertEquals(2, restored.copyBackForwardList().getSize());
  }

  @Test
  public void loadFailuresShowThePanelUntilTryAgain() {
    // A failure in a subresource, not in the main frame, leaves the panel hidden.
    client.onReceivedError(web, request("https://driver-portal.example/logo.png", false), error());
    assertEquals(View.GONE, panel.getVisibility());

    client.onReceivedError(web, request(BuildConfig.APP_URL, true), error());
    assertFailed("net::ERR_NAME_NOT_RESOLVED");
    // onPageFinished after a failure keeps the panel up; only the retry button clears it.
    client.onPageFinished(web, BuildConfig.APP_URL);
    assertFailed("net::ERR_NAME_NOT_RESOLVED");
    tryAgain();

    // An HTTP error in the main frame shows its status code.
    client.onReceivedHttpError(web, request(BuildConfig.APP_URL, true),
        new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
    assertFailed("Server error 502");
    tryAgain();

    boolean[] cancelled = {false};
    // The SSL error is cancelled, not passed, and a fixed message is shown; the null error
    // argument shows that the message does not depend on it.
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled[0] = true;
      }
    }, null);
    assertTrue(cancelled[0]);
    assertFailed("The server's security certificate is not valid.");
    tryAgain();

    // The timeout counts from onPageStarted: after 24 s nothing shows, and at 25 s the panel
    // appears.
    client.onPageStarted(web, BuildConfig.APP_URL, null);
    ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
    assertEquals(View.GONE, panel.getVisibility());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFailed("The server took too long to answer.");
  }

  @Test
  public void linksStayOnThePortalOrGoToOtherAppsAndBackLeavesAFailedPage() {
    // Portal URLs return false so the WebView loads them itself; other hosts go to another app
    // through ACTION_VIEW.
    assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.APP_URL + "trips", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/?q=depot", true)));
    Intent other = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, other.getAction());
    assertEquals("maps.example", other.getData().getHost());

    // The custom open scheme: this app's package opens MainActivity, one other known package opens
    // its login page, and any other package is consumed with nothing started.
    assertTrue(client.shouldOverrideUrlLoading(web, request("fleetexapp://open/in.elledex.driver", true)));
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(client.shouldOverrideUrlLoading(web, request("fleetexapp://open/in.elledex.branch", true)));
    assertEquals(Uri.parse("https://driver-portal.example/login.php"),
        shadowOf(activity).getNextStartedActivity().getData());
    assertTrue(client.shouldOverrideUrlLoading(web, request("fleetexapp://open/com.example.other", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With history, Back goes back; after a main-frame failure, Back finishes the activity instead
    // of returning to the failed page.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    client.onReceivedError(web, request(BuildConfig.APP_URL, true), error());
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  /**
   * The panel's child 0 is the title, child 2 the retry button and child 3 the detail with the app
   * version appended.
   */
  private void assertFailed(String detail) {
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertEquals("Can't reach Elledex", ((TextView) panel.getChildAt(0)).getText().toString());
    assertEquals(detail + "\nApp version 1.8", ((TextView) panel.getChildAt(3)).getText().toString());
  }

  private void tryAgain() {
    // Loading a blank page first makes the URL check below prove that the click reloaded APP_URL.
    web.loadUrl("about:blank");
    panel.getChildAt(2).performClick();
    assertEquals(View.GONE, panel.getVisibility());
    assertEquals(BuildConfig.APP_URL, shadowOf(web).getLastLoadedUrl());
  }

  /**
   * A host-lookup failure with a fixed description, which the panel is expected to show word for
   * word.
   */
  private static WebResourceError error() {
    return new WebResourceError() {
      @Override
      public int getErrorCode() {
        return WebViewClient.ERROR_HOST_LOOKUP;
      }

      @Override
      public CharSequence getDescription() {
        return "net::ERR_NAME_NOT_RESOLVED";
      }
    };
  }

  /**
   * A GET request with a gesture and no redirect; only the URL and the main-frame flag vary.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override
      public boolean isForMainFrame() {
        return mainFrame;
      }

      @Override
      public boolean isRedirect() {
        return false;
      }

      @Override
      public boolean hasGesture() {
        return true;
      }

      @Override
      public String getMethod() {
        return "GET";
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    };
  }
}
