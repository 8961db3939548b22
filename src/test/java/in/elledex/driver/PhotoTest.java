/*
 * Tests the page's photo features: the file chooser opened through
 * WebChromeClient.onShowFileChooser, and the readText and scanCode bridge calls. Those calls
 * answer with a script whose arguments Host.arguments parses. Each chooser callback adds its
 * result to answers, one entry per finished chooser. Images are drawn with AWT and encoded as PNG,
 * passed either as a data URL to readText or as a file that the codescanner.camera property names
 * for scanCode.
 */
package in.elledex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

/** A photo for a file input, text read from a photo, a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * Results given to the chooser callback, in order; null when nothing was chosen.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  @Test
  public void fileInputGetsTheGalleryPickOrTheCameraPhoto() throws Exception {
    // The capture intent writes to this content URI from the app's own provider.
    Uri camera = Uri.parse("content://in.elledex.driver.photos/photo.jpg");
    IntentForResult chooser = chooseFile();
    Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    assertEquals("image/*", gallery.getType());
    Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertEquals(camera, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    Uri picked = Uri.parse("content://media/external/images/media/12");
    // A gallery pick answers with the URI in the result intent's data.
    answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, answers.get(0));

    chooser = chooseFile();
    ContentResolver resolver = activity.getContentResolver();
    // Stands for the camera writing three bytes; a RESULT_OK with no data then answers with the
    // camera URI.
    try (OutputStream out = resolver.openOutputStream(camera)) {
      out.write(new byte[] {1, 2, 3});
    }
    answer(chooser, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {camera}, answers.get(1));
    // The provider reports the display name in column 0 and the size in column 1.
    try (Cursor c = resolver.query(camera, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("photo.jpg", c.getString(0));
      assertEquals(3, c.getLong(1));
    }
    try (InputStream in = resolver.openInputStream(camera)) {
      assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
    }

    // OK without data, a chooser replaced by a newer one, and a cancel each answer null, which
    // makes five answers in all.
    answer(chooseFile(), Activity.RESULT_OK, null);
    chooseFile();
    answer(chooseFile(), Activity.RESULT_CANCELED, null);
    assertEquals(5, answers.size());
    for (Uri[] none : answers.subList(2, 5)) {
      assertNull(none);
    }
  }

  @Test
  public void readTextGivesEachLineWithItsBoxOrSaysThePhotoCannotBeRead() throws Exception {
    // readText takes a data URL and a request id; its answer's arguments are the id, the lines and
    // an error.
    JSONArray got = Host.arguments(Host.answer(activity, "readText",
        "data:image/png;base64," + Base64.getEncoder().encodeToString(png(text())), "r1"));
    assertEquals("r1", got.getString(0));
    JSONArray lines = got.getJSONArray(1);
    assertEquals(2, lines.length());
    assertEquals("TRIP 42", lines.getJSONObject(0).getString("text"));
    assertEquals("DEPOT NORTH", lines.getJSONObject(1).getString("text"));
    JSONObject first = lines.getJSONObject(0);
    // Positions are fractions of the photo's size within 0.1; y values of 0.25 and 0.75 put the
    // lines in the top and bottom halves.
    assertEquals(0.36, first.getDouble("x"), 0.1);
    assertEquals(0.25, first.getDouble("y"), 0.1);
    assertEquals(0.2, first.getDouble("h"), 0.1);
    assertEquals(0.75, lines.getJSONObject(1).getDouble("y"), 0.1);
    assertTrue(got.isNull(2));

    ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android's decoder, which gives null
    got = Host.arguments(Host.answer(activity, "readText",
        "data:image/png;base64," + Base64.getEncoder().encodeToString("not a photo".getBytes()), "r2"));
    assertEquals("r2", got.getString(0));
    assertTrue(got.isNull(1));
    assertEquals("This photo could not be read", got.getString(2));
  }

  @Test
  public void scanCodeReadsTheQrCodeOrTellsWhyNot() throws Exception {
    // A 200 px QR code is copied pixel by pixel into an RGB image, black where the matrix is set.
    BitMatrix code = new QRCodeWriter().encode("VEHICLE-KA01-4321", BarcodeFormat.QR_CODE, 200, 200);
    BufferedImage qr = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 200; x++) {
      for (int y = 0; y < 200; y++) {
        qr.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
      }
    }
    // The scanner takes its frame from the file this property names.
    System.setProperty("codescanner.camera", picture(qr).getPath());
    assertEquals("[\"s1\",\"VEHICLE-KA01-4321\",null]", Host.arguments(Host.answer(activity, "scanCode", "s1")).toString());

    // A photo with no code answers cancelled; with no property the scanner cannot start and tells
    // the page to type the code.
    System.setProperty("codescanner.camera", picture(text()).getPath());
    assertEquals("[\"s2\",null,\"cancelled\"]", Host.arguments(Host.answer(activity, "scanCode", "s2")).toString());

    System.clearProperty("codescanner.camera");
    assertEquals("[\"s3\",null,\"The scanner could not start. Type the code instead.\"]",
        Host.arguments(Host.answer(activity, "scanCode", "s3")).toString());
  }

  private IntentForResult chooseFile() {
    WebChromeClient chrome = shadowOf(Host.web(activity)).getWebChromeClient();
    // Opens the chooser as the page's file input would; true means the app took the callback.
    assertTrue(chrome.onShowFileChooser(Host.web(activity), answers::add, null));
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    return chooser;
  }

  private void answer(IntentForResult chooser, int result, Intent data) {
    shadowOf(activity).receiveResult(chooser.intent, result, data);
  }

  /** Two lines of text, black on white, one in each half of the photo. */
  private static BufferedImage text() {
    BufferedImage photo = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = photo.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 500, 200);
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
    // Baselines at 66 and 166 put each 44 pt line in its own 100 px half of the photo.
    g.drawString("TRIP 42", 100, 66);
    g.drawString("DEPOT NORTH", 100, 166);
    g.dispose();
    return photo;
  }

  private static byte[] png(BufferedImage image) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static File picture(BufferedImage image) throws Exception {
    File file = File.createTempFile("camera", ".png");
    // Each temporary picture is deleted when the JVM exits.
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    return file;
  }
}
