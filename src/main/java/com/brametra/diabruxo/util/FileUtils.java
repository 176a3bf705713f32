/*
 * Helpers for files: reading an INI file into one Properties per section, making a hidden file
 * visible in the way the operating system reported by Platform expects, opening a file with the
 * system handler, and reading or swapping a name's extension. The INI parser and the name helpers
 * work only on text and names, while unhide and open act on the file system.
 */
package com.brametra.diabruxo.util;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to assist with File handling
 */
public final class FileUtils {

  private static final Pattern INI_HEADER_PATTERN = Pattern.compile("\\s*\\[(.+)]\\s*");
  private static final Pattern INI_PROPERTY_PATTERN = Pattern.compile("(.+)=(.+)");

  /**
   * Lines before any header go to the "Default" section. A header that appears again gets a fresh
   * Properties, which drops the keys read so far for it. Lines that match neither pattern are
   * skipped.
   */
  public static Map<String, Properties> parseINI(File file) throws IOException {
    Map<String, Properties> result = new HashMap<>();
    String section = "Default";
    result.put(section, new Properties());
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = br.readLine()) != null) {
        Matcher matcher;
        matcher = INI_HEADER_PATTERN.matcher(line);
        if (matcher.matches()) {
          section = matcher.group(1);
          result.put(section, new Properties());
        }
        // The greedy first group splits at the last '=', so "a=b=c" yields key "a=b" and value
        // "c". Spaces around either side are kept.
        matcher = INI_PROPERTY_PATTERN.matcher(line);
        if (matcher.matches()) {
          String key = matcher.group(1);
          String value = matcher.group(2);
          result.get(section).put(key, value);
        }
      }
    }
    return result;
  }

  /**
   * A file that is not hidden is returned unchanged. On Windows the DOS hidden attribute is
   * cleared and the same File is returned.
   */
  public static File unhide(File file) throws IOException {
    if (!file.exists())
      throw new FileNotFoundException("The given file doesn't exist!");
    if (file.isHidden()) {
      Platform platform = Platform.getPlatform();
      switch (platform.getOs()) {
        case WINDOWS:
          Files.setAttribute(file.toPath(), "dos:hidden", false);
          break;
        case MAC_OSX:
        case LINUX:
          // The leading run of dots is stripped, e.g. ".config" becomes "config", so callers must
          // use the returned File. A failed rename throws.
          File renamedFile = new File(file.getParent(), file.getName().replaceFirst("\\.+", ""));
          if (!file.renameTo(renamedFile))
            throw new IOException("Cannot rename " + file + " to " + renamedFile);
          return renamedFile;
        default:
          throw new UnsupportedOperationException("Cannot make the the file hidden.");
      }
    }
    return file;
  }

  /**
   * On Linux, java.awt.Desktop drives GTK, which JavaFX's own GTK loop already holds, so the file
   * is handed to xdg-open there. A missing xdg-open throws the IOException.
   */
  public static void open(File file) throws IOException {
    if (Platform.getPlatform().getOs() == Platform.OS.LINUX)
      new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
    else
      Desktop.getDesktop().open(file);
  }

  /**
   * Only the text after the last dot is replaced, so "a.tar.gz" with "zip" becomes "a.tar.zip". A
   * name without a dot gets the extension appended.
   */
  public static File withExtension(File file, String extension) {
    String fileName = file.getName();
    if (fileName.contains("."))
      fileName = fileName.substring(0, fileName.lastIndexOf('.')) + "." + extension;
    else
      fileName += "." + extension;
    return new File(file.getParentFile(), fileName);
  }

  /**
   * "a.tar.gz" gives "gz". A name without a dot gives an empty string.
   */
  public static String getExtension(File file) {
    String fileName = file.getName();
    if (fileName.contains("."))
      return fileName.substring(fileName.lastIndexOf(".") + 1);
    return "";
  }

}
