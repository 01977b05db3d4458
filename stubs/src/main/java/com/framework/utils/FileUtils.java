/* Stand-in for the in-house service framework (com.framework), which no registry serves. */
package com.framework.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.UUID;

public class FileUtils {
  /** Whether the file name ends with one of the given endings, in any case. */
  public static boolean checkFileType(String fileName, String[] endings) {
    if (fileName == null) {
      return false;
    }
    String name = fileName.toLowerCase(Locale.ROOT);
    for (String ending : endings) {
      if (name.endsWith(ending)) {
        return true;
      }
    }
    return false;
  }

  /** Stores the contents under a new name in dir/subDir; returns its path under dir. */
  public static String writeFileToDir(byte[] contents, String fileName, String dir, String subDir)
      throws IOException {
    int dot = fileName.lastIndexOf('.');
    String name = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : fileName.substring(dot));
    Path folder = Paths.get(dir, subDir);
    Files.createDirectories(folder);
    Files.write(folder.resolve(name), contents);
    return subDir.isEmpty() ? name : subDir + "/" + name;
  }
}
