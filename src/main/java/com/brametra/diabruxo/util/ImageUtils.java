/*
 * Scales an image to fit a target size while keeping its aspect ratio, and centres it on a
 * transparent ARGB canvas.
 */
package com.brametra.diabruxo.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Class to assist with BufferedImage handling.
 */
public final class ImageUtils {

  public static BufferedImage fit(BufferedImage img, int width, int height) {
    // An input that already has the exact size is returned as it is, not copied.
    if (img.getWidth() == width && img.getHeight() == height)
      return img;
    // The smaller ratio keeps the whole image visible. For example, 200x100 into 100x100 gives
    // scale 0.5, so it is drawn at 100x50 and offset 25 down.
    double scale = Math.min((double) width / img.getWidth(), (double) height / img.getHeight());
    AffineTransform transform = new AffineTransform();
    transform.translate(width / 2d - img.getWidth() * scale / 2d, height / 2d - img.getHeight() * scale / 2d);
    transform.scale(scale, scale);

    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = (Graphics2D) result.getGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.drawImage(img, transform, null);
    g2d.dispose();

    return result;
  }

}
