// Stand-in for Google's code scanner (com.google.android.gms:play-services-code-scanner), which hands
// off to Google Play services and the phone's camera. Here the camera sees the image file that the
// system property codescanner.camera names, and ZXing decodes it for the formats that the options
// ask for. No picture set, or one that can't be opened: the scanner can't start (the task fails).
// A picture with no such code: the driver backs out (the task is cancelled).
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class GmsBarcodeScanning {

  public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
    // The context is ignored and no scanner screen opens: each startScan reads the picture again,
    // while Google's scanner shows its own camera view.
    return () -> Tasks.call(() -> scan(options));
  }

  private static Barcode scan(GmsBarcodeScannerOptions options) throws Exception {
    String picture = System.getProperty("codescanner.camera");
    Bitmap seen = picture == null ? null : BitmapFactory.decodeFile(picture);
    if (seen == null) {
      throw new FileNotFoundException("No camera picture: " + picture);
    }
    int[] pixels = new int[seen.getWidth() * seen.getHeight()];
    seen.getPixels(pixels, 0, seen.getWidth(), 0, 0, seen.getWidth(), seen.getHeight());
    List<BarcodeFormat> formats = new ArrayList<>();
    // Only the QR format reaches ZXing, and any other ML Kit format asked for is dropped.
    for (int format : options.formats) {
      if (format == Barcode.FORMAT_QR_CODE) {
        formats.add(BarcodeFormat.QR_CODE);
      }
    }
    try {
      return new Barcode(new MultiFormatReader().decode(
          new BinaryBitmap(new HybridBinarizer(
              new RGBLuminanceSource(seen.getWidth(), seen.getHeight(), pixels))),
          Map.of(DecodeHintType.POSSIBLE_FORMATS, formats, DecodeHintType.TRY_HARDER, true))
          .getText());
    } catch (ReaderException none) {
      throw new CancellationException("No code in sight");
    }
  }

  private GmsBarcodeScanning() {
  }
}
