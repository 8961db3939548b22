/*
 * Hosts the web app at the build-configured site in a full-screen WebView and connects it to
 * native features: photo picking and camera capture for file inputs, on-device text recognition,
 * QR scanning, duty tracking behind the location permission, and links from tapped alerts. A
 * FrameLayout stacks the WebView, an error panel and a spinner, and load() and showError() switch
 * which of them is visible. Both share the failed flag and a main-thread timeout with the
 * WebViewClient callbacks. Pages call the Bridge, which hands work to the UI thread, and results
 * go back to the page by evaluating window callbacks keyed by the caller's callback id.
 */
package in.elledex.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request code checked in onRequestPermissionsResult; results for ASK_NOTIFY requests are
     * ignored there, because that method returns for any code but this one.
     */
    private static final int ASK_LOCATION = 42;
    private static final int ASK_NOTIFY = 43;
    /**
     * Request code for the photo chooser, matched in onActivityResult together with a pending
     * photoResult.
     */
    private static final int PICK_PHOTO = 41;
    /**
     * Time allowed from a load or page start until onPageFinished; if the timeout runnable fires
     * first, showError replaces the page with the error panel.
     */
    private static final long LOAD_TIMEOUT_MS = 25000;
    private static final int NAVY = Color.parseColor("#1d2d65");
    /**
     * Base URL: load() appends a pending alert link to it as plain text, and its host decides
     * which links stay inside the WebView.
     */
    private static final String SITE = BuildConfig.APP_URL;

    private WebView web;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted by load() and onPageStarted, each of which removes it first so at most one is
     * pending; removed again by onPageFinished, showError and onDestroy.
     */
    private final Runnable timeout = () -> showError("The server took too long to answer.");
    private LinearLayout errorPanel;
    private TextView errorDetail;
    private ProgressBar spinner;
    /**
     * Set by showError and cleared by load(); while it is set, onPageFinished leaves the error
     * panel up, Back leaves the activity instead of navigating, and a tapped alert triggers a full
     * reload.
     */
    private boolean failed;
    /**
     * Content Uri given to the camera for the current chooser; onActivityResult hands it back when
     * the result has no data Uri but PhotoProvider reports a non-empty file.
     */
    private Uri cameraPhoto;
    /**
     * The page's file-chooser callback; each one is answered once, with null before it is
     * replaced, and is cleared after its answer.
     */
    private ValueCallback<Uri[]> photoResult;
    /**
     * Created on the first text read and closed in onDestroy.
     */
    private TextRecognizer reader;
    /**
     * Alert link waiting to be loaded; load() consumes it and resets it to empty, so it applies to
     * one load only.
     */
    private String pendingLink = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        FrameLayout root = new FrameLayout(this);
        // Keeps content out from under the system bars, with the navy root background showing in
        // those insets.
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(NAVY);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        // Hidden until onPageFinished runs for a load that has not failed, so the spinner shows
        // instead of a half-loaded page.
        web.setVisibility(View.INVISIBLE);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        errorPanel = buildErrorPanel();
        // Added after the WebView, so in the FrameLayout it draws on top of it.
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Appends a marker to the default agent string so the server can tell that requests come
        // from this app.
        s.setUserAgentString(s.getUserAgentString() + " ElledexApp/in.elledex.driver");
        s.setAllowFileAccess(false);

        CookieManager.getInstance().setAcceptCookie(true);

        // Host of the site; if SITE has no host this is null, no link counts as internal, and
        // every followed link is sent to an outside app.
        String host = Uri.parse(SITE).getHost();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Links with this custom scheme are never loaded in the WebView; their last path
                // segment is taken as a package name for openElledexApp.
                if ("fleetexapp".equals(u.getScheme())) {
                    openElledexApp(u.getLastPathSegment(), host);
                    return true;
                }
                // Returning false lets the WebView load same-host links itself; any other link
                // goes to an outside app and is silently dropped if no app can handle it.
                if (host != null && host.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) { }
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // A redirect or new navigation restarts the 25-second window instead of adding a
                // second timer.
                timer.removeCallbacks(timeout);
                timer.postDelayed(timeout, LOAD_TIMEOUT_MS);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                timer.removeCallbacks(timeout);
                // The WebView can still report a finish after an error; returning here keeps the
                // error panel showing.
                if (failed) return;
                spinner.setVisibility(View.GONE);
                errorPanel.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures count, so a broken image or script leaves the page
                // shown.
                if (req.isForMainFrame()) showError(String.valueOf(err.getDescription()));
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                // An HTTP error on the main document, for example status 500, shows "Server error
                // 500" in the error panel.
                if (req.isForMainFrame()) showError("Server error " + res.getStatusCode());
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError err) {
                // The load is cancelled rather than allowed to proceed, and the certificate
                // problem is reported in the error panel.
                handler.cancel();
                showError("The server's security certificate is not valid.");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                // A chooser opened while an older one is still pending first answers the old
                // callback with null, so it is not left waiting.
                if (photoResult != null) photoResult.onReceiveValue(null);
                photoResult = filePathCallback;
                // Returning true tells WebView that the callback is now held here; openPhotoPicker
                // returns false only after answering the callback itself.
                return openPhotoPicker();
            }
        });

        // The Bridge's @JavascriptInterface methods become callable from page scripts under the
        // name given here.
        web.addJavascriptInterface(new Bridge(), "ElledexApp");

        // Read before the first load, so a tap that launched the app opens straight at the alert's
        // link.
        pendingLink = linkFrom(getIntent());
        // After recreation the history saved in onSaveInstanceState is restored instead of calling
        // load(), so a pendingLink read above waits for a later load().
        if (saved == null) load();
        else web.restoreState(saved);
    }

    // Starts polling for alerts once the driver is signed in; a no-op when
    // AlertPoller is not enabled.
    private void startAlerts() {
        if (!AlertPoller.enabled()) return;
        AlertPoller.signedIn(this);
        // The first poll runs on its own thread so it cannot block the UI thread.
        new Thread(() -> AlertPoller.poll(getApplicationContext())).start();
        // Asks for notification permission only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences("elledex", MODE_PRIVATE)
                        .getBoolean("asked_notify", false)) {
            // The flag is written before the request, so the prompt is not shown again even if the
            // driver dismisses or denies it.
            getSharedPreferences("elledex", MODE_PRIVATE)
                    .edit().putBoolean("asked_notify", true).apply();
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, ASK_NOTIFY);
        }
    }

    // Reads the tapped alert out of an intent and returns its link, but only if
    // the alert belongs to the current driver and the link is valid.  Most of
    // the time nothing was tapped.
    private String linkFrom(Intent intent) {
        if (intent == null || !AlertPoller.enabled()) return "";
        int id = intent.getIntExtra("alert_id", 0);
        // Zero or a negative id means the intent did not come from an alert tap; a driver id that
        // differs from the signed-in driver drops the tap entirely.
        if (id <= 0) return "";
        if (intent.getLongExtra("driver", 0) != AlertPoller.currentDriver(this)) return "";
        // Marked read at once, off the main thread.
        new Thread(() -> AlertPoller.markSeen(id)).start();
        String link = intent.getStringExtra("link");
        // The link must fully match AlertPoller.LINK, because it is later appended to SITE or
        // written into the page's location hash.
        if (link == null || !AlertPoller.LINK.matcher(link).matches()) return "";
        return link;
    }

    // The system hands the running activity the intent a tap was made on — put
    // it back, or getIntent() keeps returning the one from when the app started.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String link = linkFrom(intent);
        if (link.isEmpty()) return;
        // With the error panel up there is no page to navigate, so the link is stored and the site
        // reloads with it.
        if (failed) { pendingLink = link; load(); return; }
        // Navigates within the page without a reload.
        web.evaluateJavascript("location.hash=" + JSONObject.quote(link), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlertPoller.schedule(this);
    }

    private void readPhotoText(String dataUrl, String callbackId) {
        try {
            // Accepts a full data URL or bare Base64: everything up to and including the first
            // comma is dropped, so "data:image/jpeg;base64,<payload>" leaves "<payload>".
            int comma = dataUrl.indexOf(',');
            if (comma >= 0) dataUrl = dataUrl.substring(comma + 1);
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into an error result for the page.
            byte[] encoded = Base64.decode(dataUrl, Base64.DEFAULT);
            Bitmap photo = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            // decodeByteArray returns null when the bytes are not an image it can decode.
            if (photo == null) {
                textResult(callbackId, null, "This photo could not be read");
                return;
            }
            if (reader == null) {
                reader = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            }
            // Rotation 0 reads the bitmap as it stands; recognition is asynchronous, and the page
            // hears back through textResult with the same callback id.
            reader.process(InputImage.fromBitmap(photo, 0))
                    .addOnSuccessListener(t -> textResult(callbackId, lines(t, photo), null))
                    .addOnFailureListener(e -> textResult(callbackId, null, "The reader could not read this photo"));
        } catch (Exception e) {
            textResult(callbackId, null, "The reader could not read this photo");
        }
    }

    // Opens Google's code scanner for QR codes and hands the value back to the
    // page; the failure path lets the driver type the code instead.
    private void scanQr(String callbackId) {
        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .enableAutoZoom()
                    .build();
            GmsBarcodeScanning.getClient(this, options).startScan()
                    .addOnSuccessListener(b -> scanResult(callbackId, b.getRawValue(), null))
                    .addOnCanceledListener(() -> scanResult(callbackId, null, "cancelled"))
                    .addOnFailureListener(e -> scanResult(callbackId, null,
                            "The scanner could not start. Type the code instead."));
        } catch (Exception e) {
            // Exceptions while building or starting the scanner get the same message as an
            // asynchronous failure.
            scanResult(callbackId, null, "The scanner could not start. Type the code instead.");
        }
    }

    private void scanResult(String callbackId, String value, String error) {
        // Builds three JavaScript arguments, quoted callback id, quoted value or null, and quoted
        // error or null; a scan of ABC gives ("id","ABC",null).
        String args = JSONObject.quote(callbackId) + "," +
                (value == null ? "null" : JSONObject.quote(value)) + "," +
                (error == null ? "null" : JSONObject.quote(error));
        // evaluateJavascript has to run on the UI thread, so results are posted there; the &&
        // guard skips the call when the page defines no handler.
        runOnUiThread(() -> web.evaluateJavascript("window.onCodeScanned&&window.onCodeScanned(" + args + ")", null));
    }

    /**
     * Each recognized line becomes {text, h, x, y}, where h is the box height and x, y its centre
     * as fractions of the photo; a 40-pixel-tall line centred at (500, 300) in a 1000×1500 photo
     * gives h 0.0267, x 0.5, y 0.2.
     */
    private static JSONArray lines(Text text, Bitmap photo) {
        JSONArray out = new JSONArray();
        try {
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    Rect box = line.getBoundingBox();
                    JSONObject o = new JSONObject();
                    o.put("text", line.getText());
                    // Lines without a bounding box carry only their text.
                    if (box != null) {
                        o.put("h", (double) box.height() / photo.getHeight());
                        o.put("x", (double) box.centerX() / photo.getWidth());
                        o.put("y", (double) box.centerY() / photo.getHeight());
                    }
                    out.put(o);
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    private void textResult(String callbackId, JSONArray lines, String error) {
        String args = JSONObject.quote(callbackId) + "," +
                (lines == null ? "null" : lines.toString()) + "," +
                (error == null ? "null" : JSONObject.quote(error));
        runOnUiThread(() -> web.evaluateJavascript("window.onTextRead&&window.onTextRead(" + args + ")", null));
    }

    private void tellPage(boolean on, String message) {
        // Calls the page's onDutyChange if it defines one, for example onDutyChange(true,'You are
        // on duty'); the message is placed between single quotes unchanged.
        web.evaluateJavascript("window.onDutyChange&&window.onDutyChange(" + on + ",'" + message + "')", null);
    }

    private void askLocation() {
        // Android 13+: asks for notification permission together with location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
            }, ASK_LOCATION);
            return;
        }
        // Only fine location is checked; when it is already granted no dialog appears and duty
        // begins at once.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, ASK_LOCATION);
            return;
        }
        beginDuty();
    }

    private void beginDuty() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as location being on.
        boolean on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!on) {
            tellPage(false, "Turn on Location on your phone, then tap Start duty again");
            // Opens the system location settings; the driver has to tap Start duty again, because
            // nothing here resumes on their return.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }
        LocationService.start(this);
        tellPage(true, "You are on duty");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != ASK_LOCATION) return;
        // The grant is checked again instead of being read from res, so a grant of coarse location
        // without fine location counts as a refusal.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            beginDuty();
        } else {
            tellPage(false, "Location permission is needed to start duty");
        }
    }

    private boolean openPhotoPicker() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.setType("image/*");
        // The chooser offers gallery apps for any image type; the camera is added as an extra
        // entry only when PhotoProvider supplies a fresh Uri.
        Intent chooser = Intent.createChooser(gallery, "Add photo");

        // When the old photo cannot be deleted, newPhoto returns null and only the gallery is
        // offered.
        cameraPhoto = PhotoProvider.newPhoto(this);
        if (cameraPhoto != null) {
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto);
            // The Uri is also placed in ClipData so the grant flags below apply to it; an extra
            // such as EXTRA_OUTPUT carries no grant on its own.
            cam.setClipData(ClipData.newRawUri("photo", cameraPhoto));
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cam });
        }
        try {
            startActivityForResult(chooser, PICK_PHOTO);
            return true;
        } catch (ActivityNotFoundException e) {
            // No app can handle the chooser, so the page's callback is answered with null here,
            // and returning false reports that no picker opened.
            photoResult.onReceiveValue(null);
            photoResult = null;
            return false;
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other requests, or for a chooser whose callback was already answered, are
        // ignored.
        if (req != PICK_PHOTO || photoResult == null) return;
        Uri[] picked = null;
        if (res == RESULT_OK) {
            // A gallery pick returns its Uri in data; a camera capture writes to cameraPhoto and
            // may return no data, so the provider's file is checked for content instead.
            if (data != null && data.getData() != null) {
                picked = new Uri[] { data.getData() };
            } else if (PhotoProvider.hasPhoto(this)) {
                picked = new Uri[] { cameraPhoto };
            }
        }
        // null covers a cancel and a camera that wrote nothing; clearing the field afterwards
        // keeps the callback from being answered twice.
        photoResult.onReceiveValue(picked);
        photoResult = null;
    }

    private LinearLayout buildErrorPanel() {
        int pad = dp(28);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(View.GONE);

        TextView title = text("Can't reach Elledex", 22, NAVY);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title);

        TextView body = text("Check your internet and try again. If it keeps happening, contact the office.",
                16, Color.DKGRAY);
        body.setPadding(0, dp(10), 0, dp(20));
        panel.addView(body);

        Button retry = new Button(this);
        retry.setText("Try again");
        // Retrying goes through load(), which clears failed and starts a fresh timeout.
        retry.setOnClickListener(v -> load());
        panel.addView(retry);

        // Left empty here and filled by showError with the failure detail.
        errorDetail = text("", 12, Color.GRAY);
        errorDetail.setPadding(0, dp(20), 0, 0);
        panel.addView(errorDetail);
        return panel;
    }

    private TextView text(String s, int sp, int colour) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(colour);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private int dp(int dp) {
        // Converts density-independent units to pixels, rounded: dp(28) at density 3.0 gives 84
        // pixels.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void load() {
        failed = false;
        errorPanel.setVisibility(View.GONE);
        web.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
        timer.removeCallbacks(timeout);
        // Removing before posting keeps a single pending timeout when the driver retries
        // repeatedly.
        timer.postDelayed(timeout, LOAD_TIMEOUT_MS);
        String start = pendingLink;
        pendingLink = "";
        // The pending link is appended to SITE exactly as it is; when it is empty, SITE itself
        // loads.
        web.loadUrl(SITE + start);
    }

    private void showError(String detail) {
        // The flag is set before stopLoading, so an onPageFinished that arrives afterwards leaves
        // the error panel up.
        failed = true;
        timer.removeCallbacks(timeout);
        web.stopLoading();
        web.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.GONE);
        errorDetail.setText(detail + "\nApp version 1.8");
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Saves the WebView's back-forward list so onCreate can restore it after recreation.
        web.saveState(b);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout so it cannot run showError after the activity is destroyed.
        timer.removeCallbacks(timeout);
        if (reader != null) reader.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history; after a failure, or with no history left, it
        // falls through to the default action.
        if (web.canGoBack() && !failed) web.goBack();
        else super.onBackPressed();
    }

    private void openElledexApp(String pkg, String host) {
        // Only these two package names are accepted; any other value taken from a link is ignored.
        if (!"in.elledex.branch".equals(pkg) && !"in.elledex.driver".equals(pkg)) return;
        // An installed app is launched directly; otherwise the login page on the site's host opens
        // through ACTION_VIEW.
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        try {
            if (i != null) startActivity(i);
            else startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://" + host + "/login.php")));
        } catch (ActivityNotFoundException ignored) { }
    }

    /**
     * Exposed to pages as window.ElledexApp. Its methods are called on a WebView thread, so
     * anything touching views or the page is passed to the UI thread.
     */
    private final class Bridge {
        /**
         * Lets the page check that text reading is available before calling readText.
         */
        @JavascriptInterface public boolean canReadText() { return true; }
        /**
         * Runs on the bridge thread and returns the duty state directly to the calling script.
         */
        @JavascriptInterface public boolean isOnDuty() { return LocationService.isOnDuty(MainActivity.this); }
        @JavascriptInterface public void alertsOn() { runOnUiThread(MainActivity.this::startAlerts); }
        @JavascriptInterface public void startDuty() { runOnUiThread(MainActivity.this::askLocation); }
        @JavascriptInterface
        public void readText(String imageData, String callbackId) {
            // The result comes back later through window.onTextRead, carrying this same callback
            // id.
            runOnUiThread(() -> readPhotoText(imageData, callbackId));
        }
        @JavascriptInterface
        public void scanCode(String callbackId) {
            runOnUiThread(() -> scanQr(callbackId));
        }
        @JavascriptInterface
        public void stopDuty() {
            // Stopping and notifying the page both happen on the UI thread, because tellPage calls
            // evaluateJavascript.
            runOnUiThread(() -> {
                LocationService.stop(MainActivity.this);
                tellPage(false, "You are off duty");
            });
        }
    }
}
