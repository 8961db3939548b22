// Stand-in for ML Kit's recognized Text: blocks of lines, each line with its text and its box in
// the photo's pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {

  private final List<TextBlock> blocks = new ArrayList<>();

  public List<TextBlock> getTextBlocks() {
    return blocks;
  }

  public static class TextBlock {

    private final List<Line> lines = new ArrayList<>();

    public List<Line> getLines() {
      return lines;
    }
  }

  public static class Line {

    private final String text;
    private final Rect box;

    Line(String text, Rect box) {
      this.text = text;
      this.box = box;
    }

    public String getText() {
      return text;
    }

    public Rect getBoundingBox() {
      return box;
    }
  }
}
