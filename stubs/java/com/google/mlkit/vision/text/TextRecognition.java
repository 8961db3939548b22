// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition), whose recognizer runs
// in native libraries built for Android devices only. This one hands the photo to Tesseract
// (Debian's tesseract-ocr) and reads its TSV output: a row of level 4 is a line with its box in
// pixels, the rows of level 5 after it are that line's words. Tesseract missing or failing fails
// the task.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {

  public static TextRecognizer getClient(TextRecognizerOptions options) {
    return new TextRecognizer() {
      @Override
      public Task<Text> process(InputImage image) {
        return Tasks.call(() -> read(image));
      }

      // Closing does nothing here, while ML Kit's recognizer releases its resources.
      @Override
      public void close() {
      }
    };
  }

  private static Text read(InputImage image) throws Exception {
    // ML Kit turns the photo by its rotation before reading it, while this stub fails the task for
    // any rotation but 0.
    if (image.getRotationDegrees() != 0) {
      throw new IllegalArgumentException("Only upright photos are read");
    }
    File png = File.createTempFile("photo", ".png");
    try {
      try (OutputStream out = new FileOutputStream(png)) {
        image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      ProcessBuilder tesseract = new ProcessBuilder("tesseract", png.getPath(), "-", "tsv");
      tesseract.environment().put("OMP_THREAD_LIMIT", "1");
      Process run = tesseract.redirectError(ProcessBuilder.Redirect.DISCARD).start();
      Text text = new Text();
      try (BufferedReader rows = new BufferedReader(
          new InputStreamReader(run.getInputStream(), StandardCharsets.UTF_8))) {
        parse(rows, text);
      }
      if (run.waitFor() != 0) {
        throw new IOException("tesseract failed");
      }
      return text;
    } finally {
      png.delete();
    }
  }

  private static void parse(BufferedReader rows, Text text) throws IOException {
    Text.TextBlock block = null;
    String blockNumber = null;
    StringBuilder words = null;
    Rect box = null;
    rows.readLine(); // the header
    for (String row; (row = rows.readLine()) != null; ) {
      String[] c = row.split("\t", -1);
      if (c.length < 12) {
        continue;
      }
      if (c[0].equals("4")) {
        addLine(block, words, box);
        if (!c[2].equals(blockNumber)) {
          blockNumber = c[2];
          block = new Text.TextBlock();
          text.getTextBlocks().add(block);
        }
        int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
        box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
        words = new StringBuilder();
      }
      if (c[0].equals("5") && words != null && !c[11].isBlank()) {
        words.append(words.length() > 0 ? " " : "").append(c[11].trim());
      }
    }
    addLine(block, words, box);
    text.getTextBlocks().removeIf(b -> b.getLines().isEmpty());
  }

  private static void addLine(Text.TextBlock block, StringBuilder words, Rect box) {
    if (block != null && words.length() > 0) {
      block.getLines().add(new Text.Line(words.toString(), box));
    }
  }

  private TextRecognition() {
  }
}
