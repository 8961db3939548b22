// Stand-in for the options of Google's code scanner (com.google.android.gms:play-services-code-scanner).
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

  final int[] formats;

  private GmsBarcodeScannerOptions(int[] formats) {
    this.formats = formats;
  }

  public static class Builder {

    private int[] formats = new int[0];

    public Builder setBarcodeFormats(int format, int... moreFormats) {
      formats = new int[moreFormats.length + 1];
      formats[0] = format;
      System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
      return this;
    }

    /** A still picture has nothing to zoom. */
    public Builder enableAutoZoom() {
      // The auto-zoom setting is ignored, while Google's scanner zooms in on a distant code.
      return this;
    }

    public GmsBarcodeScannerOptions build() {
      return new GmsBarcodeScannerOptions(formats);
    }
  }
}
