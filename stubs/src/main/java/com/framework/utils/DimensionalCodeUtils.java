/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DimensionalCodeUtils {
  /** Writes a QR code of the text as dir/name.png and returns its URL under url. */
  public static String getDimensionalCode(String text, String dir, String url, String name) {
    try {
      BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
      Path file = Paths.get(dir, name + ".png");
      Files.createDirectories(file.getParent());
      MatrixToImageWriter.writeToPath(matrix, "PNG", file);
      return url + name + ".png";
    } catch (WriterException | IOException e) {
      throw new IllegalStateException("QR code not written", e);
    }
  }
}
