/*
 * Static helpers used across the program: terminal output with ANSI cursor moves, time and size
 * formatting, file reading, writing, copying, zipping and deletion, search-path lookup, URL
 * encoding, HTTP requests, downloads and JSON conversion through Gson. The static path list is the
 * only shared state: addPath fills it, and findFile and getFileObj search it in insertion order,
 * so earlier entries win. HTTP calls flow from the many get, req and post overloads down to one
 * post, which hands the request to Req. gotoURL builds connections with getURLConnection, writes
 * any body and follows redirects, and getHeaders, getFilename and download build on gotoURL.
 * Downloads reserve free names with check_file and may write to a part file that is renamed at the
 * end.
 */
package utils;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import utils.libs.Globbing.Gitglob;

public class Utils {
  /**
   * Browser-style User-Agent that getURLConnection adds to every connection it opens, together
   * with a fixed English Accept-Language.
   */
  public static final String USER_AGENT =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.198 Safari/537.36";

  /**
   * Search directories shared by every caller and never cleared here. findFile and getFileObj try
   * them in insertion order and return the first hit, so add the preferred directory first.
   */
  public static List<String> path = new ArrayList<>();

  /**
   * Random UUID in its 36-character hyphenated text form.
   */
  public static String uuid() {
    return UUID.randomUUID().toString();
  }

  public static void addPath(String path) {
    Utils.path.add(path);
  }

  /**
   * Appends each element in array order; duplicates are kept and only cost repeated lookups.
   */
  public static void addPath(String[] path) {
    for (String s : path) {
      Utils.path.add(s);
    }
  }

  /**
   * Joins each search directory, a slash and the name, and returns the first absolute path that
   * exists. Returns null when no directory holds the name or path is empty.
   */
  public static String findFile(String file) {
    for (String p : path) {
      File f = new File(p + "/" + file);
      if (f.exists()) {
        return f.getAbsolutePath();
      }
    }
    return null;
  }

  public static String findFile(String file, String[] ext) {
    return findFile(new String[] {file}, ext);
  }

  /**
   * Tries every search directory in order, and every name within it. With a null or empty ext the
   * names are tried as given; otherwise each extension is appended, with a dot added when missing.
   * With path [a, b], file [x] and ext [js], a/x.js is tried before b/x.js, so directory order
   * outranks name order.
   */
  public static String findFile(String[] file, String[] ext) {
    for (String p : path) {
      for (String f : file) {
        if (ext == null || ext.length == 0) {
          File file0 = new File(p + "/" + f);
          if (file0.exists()) {
            return file0.getAbsolutePath();
          }
          continue;
        }
        for (String e : ext) {
          if (!e.startsWith(".")) e = "." + e;
          File file0 = new File(p + "/" + f + e);
          if (file0.exists()) {
            return file0.getAbsolutePath();
          }
        }
      }
    }
    return null;
  }

  /**
   * Prints each argument on its own stderr line, so a null argument prints as the word null.
   */
  static public void deb(Object... objs) {
    for (Object obj : objs) {
      System.err.println(obj);
    }
  }

  /**
   * The leading carriage return moves the cursor to column zero, so text overwrites the current
   * terminal line instead of extending it.
   */
  public static void printBegin(String text) {
    System.err.print("\r" + text);
  }

  public static void printUp(String text, int line) {
    printUp(text, line, true);
  }

  /**
   * Moves the cursor up line rows before printing. With clear, clearLn blanks those rows and
   * leaves the cursor on the first of them. Without clear, one ESC [F sequence (cursor to the
   * start of the previous line) is prepended per row. A line of zero or less prints text
   * unchanged.
   */
  public static void printUp(String text, int line, boolean clear) {
    int i = 0;
    if (clear) {
      text = clearLn(line, false) + text;
    } else if (line > 0) {
      for (i = 0; i < line; i++) {
        text = Character.toString((char) 27) + "[F" + text;
      }
    }
    System.err.print(text);
  }

  /**
   * Prints text, then moves the cursor back up once per newline in it, so the next printKeep or
   * printUp redraws the same block. For a, newline, b there is one newline, so one cursor-up is
   * appended and the cursor ends at the start of the a row.
   */
  public static void printKeep(String text) {
    int i = 0;
    // The limit -1 keeps trailing empty parts, so a text ending in a newline still counts that
    // newline.
    int line = text.split("\n", -1).length - 1;
    if (line > 0) {
      for (i = 0; i < line; i++) {
        text = text + Character.toString((char) 27) + "[F";
      }
    }
    System.err.print(text);
  }

  /**
   * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex digits.
   * Null comes back only if the runtime lacks SHA-256.
   */
  public static String sha256(String base) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(base.getBytes());
      StringBuilder hexString = new StringBuilder();

      for (byte aHash : hash) {
        // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 becomes ff rather
        // than ffffffff.
        String hex = Integer.toHexString(0xff & aHash);
        // Integer.toHexString drops the leading zero of bytes below 16, so one is added back to
        // keep two digits per byte. Without it, 0x0a would become a and the result would be
        // shorter.
        if (hex.length() == 1) hexString.append('0');
        hexString.append(hex);
      }

      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  /**
   * Pads numbers below ten to two digits: 7 becomes 07, and 42 stays 42.
   */
  public static String formatNum(int num) {
    if (num < 10) return "0" + num;
    return num + "";
  }

  public static String formatMl(int msec) {
    return formatMl(msec, false);
  }

  /**
   * Splits a millisecond count into hours, minutes and seconds by repeated division and
   * subtraction, padding each with formatNum. For 3723004: hour 1, leaving 123004; minute 2,
   * leaving 3004; sec 3 and _msec 4. That gives 01:02:03, or 01:02:03.04 with msecond.
   * Milliseconds are only padded to two digits, so 123 prints as 123. Hours are not capped at 24,
   * and a null msecond throws on unboxing.
   */
  public static String formatMl(int msec, Boolean msecond) {
    int hour = msec / 3600000;
    msec -= hour * 60 * 60 * 1000;
    int minute = msec / 60000;
    msec -= minute * 60 * 1000;
    int sec = msec / 1000;
    int _msec = msec - sec * 1000;
    StringBuilder strb = new StringBuilder();
    strb.append(formatNum(hour));
    strb.append(":");
    strb.append(formatNum(minute));
    strb.append(":");
    strb.append(formatNum(sec));
    if (msecond) strb.append("." + formatNum(_msec));
    return strb.toString();
  }

  /**
   * Repeats val count times; a count of zero or less gives an empty string. Unlike the other
   * helpers, this is an instance method.
   */
  public String clonestr(String val, int count) {
    StringBuilder strb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      strb.append(val);
    }
    return strb.toString();
  }

  /**
   * Sends ESC [H (cursor home) and ESC [2J (erase screen). stdType 2 clears both streams, 1 only
   * stderr, and anything else only stdout.
   */
  public static void clearScreen(int stdType) {
    if (stdType == 2) {
      System.err.print("\033[H\033[2J");
      System.out.print("\033[H\033[2J");
    } else if (stdType == 1) {
      System.err.print("\033[H\033[2J");
    } else {
      System.out.print("\033[H\033[2J");
    }
  }

  /**
   * Builds, without printing, the escape text that blanks line rows by overwriting each with 40
   * spaces. With ln, the blanks are written from the current row and the cursor then returns up to
   * where it started. Without ln, it first moves up line rows, blanks them and moves back up, so
   * printUp's text lands where the old block began.
   */
  public static String clearLn(int line, boolean ln) {
    int i = 0;
    StringBuilder spaces = new StringBuilder();
    StringBuilder up = new StringBuilder();

    for (i = 0; i < line; i++) {
      spaces.append("                                        \n");
      up.append("" + (char) 27 + "[F");
    }

    if (ln) {
      return spaces.toString() + up.toString();
    } else {
      return up.toString() + spaces.toString() + up.toString();
    }
  }

  /**
   * Wraps the binary and each argument in double quotes and joins them with spaces, so ls with -l
   * and a b gives "ls" "-l" "a b".
   */
  public static String createCMD(String bin, List<String> arr) {
    StringBuilder strb = new StringBuilder("\"" + bin + "\"");
    for (String s : arr) {
      strb.append(" \"" + s + "\"");
    }
    return strb.toString();
  }

  /**
   * Replaces the five HTML-special characters with entities. The ampersand goes first, because
   * replacing it later would turn the ampersands of the entities just added into &amp;.
   */
  public static String escapeHtml(String source) {
    String raw = source;
    raw = raw.replaceAll("&", "&amp;");
    raw = raw.replaceAll("<", "&lt;");
    raw = raw.replaceAll(">", "&gt;");
    raw = raw.replaceAll("\"", "&quot;");
    raw = raw.replace("'", "&#039;");
    return raw;
  }

  /**
   * Reports whether the port can be bound for both TCP and UDP at this moment. Both sockets are
   * closed in finally before the answer reaches the caller, so another process may take the port
   * afterwards.
   */
  public static boolean isPortAvailable(int port) {

    // Only ports 1 to 10000 are accepted; anything else throws IllegalArgumentException instead of
    // returning false.
    if (port < 1 || port > 10000) {
      throw new IllegalArgumentException("Invalid start port: " + port);
    }

    ServerSocket ss = null;
    DatagramSocket ds = null;
    try {
      ss = new ServerSocket(port);
      ss.setReuseAddress(true);
      ds = new DatagramSocket(port);
      ds.setReuseAddress(true);
      // Reached only when both binds succeed; a bind failure falls into the empty catch and ends
      // in the false below.
      return true;
    } catch (IOException e) {
    } finally {
      if (ds != null) {
        ds.close();
      }

      if (ss != null) {
        try {
          ss.close();
        } catch (IOException e) {
          /* should not be thrown */
        }
      }
    }

    return false;
  }

  /**
   * Rounds to precision decimals with String.format, which uses HALF_UP and the default locale, so
   * the separator can be a comma. toFixed(1.25, 1) gives 1.3.
   */
  public static String toFixed(double value, int precision) {
    return String.format("%." + precision + "f", value);
  }

  public static String formatFileSize2(long file_size) {
    return formatFileSize2(file_size, false);
  }

  /**
   * Picks the unit from the floor of log base 1024 of the size, scales by that power and prints at
   * most one decimal, with grouping. For 1536 the log ratio is 1.06, giving group 1, and 1536/1024
   * = 1.5, so the result is 1.5 K, or 1.5 KB with fullUnit. Sizes of zero or below give 0B.
   */
  public static String formatFileSize2(long file_size, boolean fullUnit) {
    if (file_size <= 0) {
      return "0B";
    }
    String[] items = null;
    if (fullUnit) {
      items = new String[] {"B", "KB", "MB", "GB", "TB"};
    } else {
      items = new String[] {"B", "K", "M", "G", "T"};
    }
    int digitGroups = (int) (Math.log10(file_size) / Math.log10(1024));
    DecimalFormat f = new DecimalFormat("#,##0.#");
    return f.format(file_size / Math.pow(1024, digitGroups)) + " " + items[digitGroups];
  }

  public static String formatFileSize(long fSize) {
    return formatFileSize(fSize, false);
  }

  /**
   * Same output as formatSize.
   */
  public static String formatFileSize(long fSize, boolean fullUnit) {
    return formatSize(fSize, fullUnit);
  }

  public static String formatSize(long fSize) {
    return formatSize(fSize, false);
  }

  /**
   * Chooses the unit by thresholds and varies the decimals per unit. GB starts at 1000 MiB with
   * two decimals, MB at 1000 KiB with one, and KB at 1024 bytes with none. The 1000 to 1023 byte
   * band prints as a two-decimal fraction of a KB. So 5000000 gives 4.8M, 1536 rounds to 2K, and
   * 1000 gives 0.98K. No space precedes the unit, unlike formatFileSize2, and zero or negative
   * sizes give 0B.
   */
  public static String formatSize(long fSize, boolean fullUnit) {
    // The thresholds are int products; 1024 * 1024 * 1000 is 1048576000 and still fits, so nothing
    // overflows before the comparison with the long.
    if (fSize >= 1024 * 1024 * 1000) {
      return toFixed(fSize / (1024.0f * 1024.0f * 1024.0f), 2) + (fullUnit ? "GB" : "G");
    } else if (fSize >= 1000 * 1024) {
      return toFixed(fSize / (1024.0f * 1024.0f), 1) + (fullUnit ? "MB" : "M");
    } else if (fSize >= 1024) {
      return toFixed(fSize / (1024.0f), 0) + (fullUnit ? "KB" : "K");
    } else if (fSize >= 1000) {
      return toFixed(fSize / (1024.0f), 2) + (fullUnit ? "KB" : "K");
    } else if (fSize > 0) {
      return toFixed(fSize, 0) + "B";
    }
    return "0B";
  }

  /**
   * Zips one file or directory into target with no name prefix.
   */
  public static boolean zip(String target, String src) throws Exception {
    return zip(target, new String[] {src}, "");
  }

  public static boolean zip(String target, String[] arrSrc) throws Exception {
    return zip(target, arrSrc, "");
  }

  public static boolean zip(String target, File[] files) throws Exception {
    return zip(target, files, "");
  }

  /**
   * Creates or truncates target and adds each existing source: a file as a single entry, a
   * directory recursively with a trailing-slash entry per folder. Missing sources are skipped and
   * a failure on one source is swallowed, so true only means the archive was closed. Failing to
   * open target throws instead. Backslashes in prefix become slashes, and prefix becomes the
   * leading folder of every entry name.
   */
  public static boolean zip(String target, String[] arrSrc, String prefix) throws Exception {
    FileOutputStream fos = new FileOutputStream(target);
    ZipOutputStream zos = new ZipOutputStream(fos);
    prefix = prefix.replace("\\", "/");

    try {
      for (int i = 0; i < arrSrc.length; i++) {
        try {
          File fileMain = new File(arrSrc[i]);
          if (!fileMain.exists()) continue;
          if (fileMain.isFile()) {
            zipFile(fileMain, prefix, zos);
          } else {
            zipFolder(fileMain, prefix, zos);
          }
        } catch (Exception e1) {
        }
      }
      // Closing the ZipOutputStream writes the archive's central directory and closes fos; without
      // this the archive is not readable.
      zos.close();
      return true;
    } catch (Exception e) {
      zos.close();
      System.err.println(e);
      return false;
    }
  }

  /**
   * Same as the String[] form, but takes File objects directly.
   */
  public static boolean zip(String target, File[] arrFileMain, String prefix) throws Exception {
    FileOutputStream fos = new FileOutputStream(target);
    ZipOutputStream zos = new ZipOutputStream(fos);
    prefix = prefix.replace("\\", "/");

    try {
      for (int i = 0; i < arrFileMain.length; i++) {
        try {
          File fileMain = arrFileMain[i];
          if (!fileMain.exists()) continue;
          if (fileMain.isFile()) {
            zipFile(fileMain, prefix, zos);
          } else {
            zipFolder(fileMain, prefix, zos);
          }
        } catch (Exception e1) {
        }
      }
      zos.close();
      return true;
    } catch (Exception e) {
      zos.close();
      System.err.println(e);
      return false;
    }
  }

  /**
   * Writes a directory entry named prefix/dirname/ (zip marks directories by the trailing slash),
   * then recurses with that name as the prefix. With prefix p, a folder docs holding a.txt gives
   * p/docs/ and p/docs/a.txt. A null listing, as for an unreadable folder, throws and ends this
   * folder early.
   */
  public static boolean zipFolder(File fd, String prefix, ZipOutputStream zos) throws Exception {
    String name = fd.getName();
    if (prefix != null && !prefix.isEmpty()) {
      name = prefix + "/" + fd.getName();
    }

    // A name that already ends in a slash is used as is, so no double slash is written.
    if (name.endsWith("/")) {
      ZipEntry ze = new ZipEntry(name);
      zos.putNextEntry(ze);
      zos.closeEntry();
    } else {
      ZipEntry ze = new ZipEntry(name + "/");
      zos.putNextEntry(ze);
      zos.closeEntry();
    }

    for (File _fd : fd.listFiles()) {
      if (_fd.isFile()) {
        zipFile(_fd, name, zos);
      } else {
        zipFolder(_fd, name, zos);
      }
    }
    return true;
  }

  /**
   * Stores one file under prefix/name, or just its name when prefix is null or empty, copying in
   * 1024-byte chunks. Returns false, after printing the error, for a missing file or any failure.
   * The input stream is closed in finally even when the copy fails.
   */
  public static boolean zipFile(File file, String prefix, ZipOutputStream zos) throws Exception {
    try {
      if (!file.exists()) {
        return false;
      }
      byte[] buffer = new byte[1024];

      String name = file.getName();
      if (prefix != null && !prefix.isEmpty()) {
        name = prefix + "/" + file.getName();
      }

      ZipEntry ze = new ZipEntry(name);

      zos.putNextEntry(ze);
      FileInputStream in = new FileInputStream(file);
      try {
        int len;
        while ((len = in.read(buffer)) > 0) {
          zos.write(buffer, 0, len);
        }
        // closeEntry ends this entry so that the next putNextEntry starts a fresh one.
        zos.closeEntry();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      System.err.println(e);
      return false;
    }
    return true;
  }

  /**
   * Integer.parseInt with a fallback: null, blank, decimal or out-of-range text all return or.
   */
  public static int parseInt(String v, int or) {
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return or;
    }
  }

  /**
   * Returns v only when it is an Integer. A Long, String, Double or null returns or, because the
   * cast or the unboxing throws.
   */
  public static int parseInt(Object v, int or) {
    try {
      return (Integer) v;
    } catch (Exception e) {
      return or;
    }
  }

  /**
   * Reads the stream to its end and decodes it with the platform default charset. The stream is
   * left open for the caller, and a read error returns null.
   */
  public static String fileGet(InputStream in) throws Exception {
    try {
      // read to the end: available() may be 0 or only part of what is left
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int len;
      while ((len = in.read(chunk)) != -1) buffer.write(chunk, 0, len);
      return new String(buffer.toByteArray());
    } catch (Exception e) {
      return null;
    }
  }

  public static String fileGet(String filePath) throws Exception {
    return fileGet(new File(filePath));
  }

  /**
   * Reads the file as UTF-8 line by line and adds a newline after every line. So CRLF endings
   * become LF and a final newline is always present: a, CRLF, b becomes a, LF, b, LF. On failure
   * the stack trace is printed and whatever was read so far is returned, which is an empty string
   * for a missing file.
   */
  public static String fileGet(File file) throws Exception {
    StringBuilder text = new StringBuilder();
    FileInputStream in = null;
    DataInputStream dis = null;
    BufferedReader br = null;
    try {
      in = new FileInputStream(file);
      dis = new DataInputStream(in);
      String content;
      br = new BufferedReader(new InputStreamReader(dis, Charset.forName("UTF-8")));
      while ((content = br.readLine()) != null) {
        text.append(content + "\n");
      }
      br.close();
      dis.close();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      if (br != null) try {
          br.close();
        } catch (Exception e1) {
        }
      if (dis != null) try {
          dis.close();
        } catch (Exception e1) {
        }
      if (in != null) try {
          in.close();
        } catch (Exception e1) {
        }
    }
    return text.toString();
  }

  /**
   * Writes the text as UTF-8 without flushing or closing os.
   */
  public static void filePut(OutputStream os, String content) throws IOException {
    os.write(content.getBytes(Charset.forName("UTF-8")));
  }

  public static boolean filePut(String filePath, String str, boolean isAppend) {
    return filePut(new File(filePath), str, isAppend);
  }

  public static boolean filePut(String filePath, String str) {
    return filePut(new File(filePath), str, false);
  }

  public static boolean filePut(File file, String str) {
    return filePut(file, str, false);
  }

  /**
   * Creates missing parent folders first, then writes or appends str as UTF-8. Returns false,
   * after printing the error, if the file cannot be opened or written. A mkdirs failure is ignored
   * here and surfaces when the open fails.
   */
  public static boolean filePut(File file, String str, boolean isAppend) {
    try {
      File dir = file.getParentFile();
      if (dir != null) {
        if (!dir.exists()) dir.mkdirs();
      }
    } catch (Exception e1) {
    }
    BufferedWriter writer = null;
    OutputStreamWriter writerStream = null;
    try {
      writerStream =
          new OutputStreamWriter(new FileOutputStream(file, isAppend), Charset.forName("UTF-8"));
      writer = new BufferedWriter(writerStream);
      writer.write(str);
      // Closing writer flushes the buffer and also closes the wrapped stream; the second close has
      // no further effect.
      writer.close();
      writerStream.close();
      return true;
    } catch (Exception e) {
      System.err.println(e);
      if (writer != null)
        try {
          writer.close();
        } catch (Exception e2) {
        }
      if (writerStream != null)
        try {
          writerStream.close();
        } catch (Exception e2) {
        }
      return false;
    }
  }

  public static String formatFileName(String filename) {
    return formatFileName(filename, false);
  }

  /**
   * The default mode deletes backslash, slash, colon, star, question mark, double quote, angle
   * brackets and bar, then collapses whitespace runs to one space and trims. So a:b? followed by a
   * newline and c becomes ab c. Full mode turns each run of characters outside printable ASCII,
   * and each run of separators, whitespace, percent or underscore, into one underscore: my
   * file%.txt becomes my_file_.txt.
   */
  public static String formatFileName(String filename, boolean full) {
    if (!full) {
      return filename
          .replaceAll("([\\\\/:*?\"<>|]+)", "")
          .replaceAll("[\\s\\r\\n]+", " ")
          .trim();
    } else {
      return filename
          .replaceAll("([^\\x20-~]+)|([\\\\/:?\"<>|\\s\\%\\_\\r\\n]+)", "_")
          .trim();
    }
  }

  /**
   * Collapses each run of whitespace, line breaks included, into one space; unlike formatFileName,
   * nothing is trimmed or removed.
   */
  public static String formatName(String filename) {
    return filename.replaceAll("[\\r\\n\\s]+", " ");
  }

  /**
   * Deletes one file or empty directory and returns File.delete's result.
   */
  public static boolean rmfile(String fName) {
    return new File(fName).delete();
  }

  /**
   * Creates the directory and any missing parents; also returns false when the directory already
   * exists.
   */
  public static boolean make_dir(String fName) {
    return new File(fName).mkdirs();
  }

  /**
   * True when any entry matches the regex as a whole, because String.matches anchors both ends:
   * pattern a matches the entry a but not abc.
   */
  public static Boolean is_exist(List<String> ls, String pattern) throws Exception {
    for (String l : ls) {
      if (l.matches(pattern)) return true;
    }
    return false;
  }

  public static void println(String str) {
    println(str, 0);
  }

  /**
   * Prints through a new autoflushing UTF-8 PrintStream on each call. State 2 writes stderr then
   * stdout, 1 only stderr, and anything else stdout. Encoding errors are swallowed, in which case
   * nothing is printed.
   */
  public static void println(String str, int state) {
    try {
      if (state == 2) {
        new PrintStream(System.err, true, "UTF-8").println(str);
        new PrintStream(System.out, true, "UTF-8").println(str);
      } else if (state == 1) {
        new PrintStream(System.err, true, "UTF-8").println(str);
      } else {
        new PrintStream(System.out, true, "UTF-8").println(str);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Replaces System.out and System.err with autoflushing UTF-8 wrappers around the current
   * streams; calling it again wraps the wrappers.
   */
  public static void setPrint() throws UnsupportedEncodingException {
    System.setOut(new PrintStream(System.out, true, "UTF-8"));
    System.setErr(new PrintStream(System.err, true, "UTF-8"));
  }

  public static void print(String str) throws Exception {
    print(str, 0);
  }

  /**
   * Same routing as println(String, int), but without a line break, and errors are thrown to the
   * caller.
   */
  public static void print(String str, int state) throws Exception {
    if (state == 2) {
      new PrintStream(System.err, true, "UTF-8").print(str);
      new PrintStream(System.out, true, "UTF-8").print(str);
    } else if (state == 1) {
      new PrintStream(System.err, true, "UTF-8").print(str);
    } else {
      new PrintStream(System.out, true, "UTF-8").print(str);
    }
  }

  /**
   * Prints the exception's toString to stdout in UTF-8; the stack trace is not printed.
   */
  public static void println(Exception str) throws Exception {
    new PrintStream(System.out, true, "UTF-8").println(str);
  }

  /**
   * Always throws a plain Exception carrying msg, for places where a statement must end in an
   * error.
   */
  public static void err(String msg) throws Exception {
    throw new Exception(msg);
  }

  /**
   * Deletes the path if it exists. The delete result is ignored, so a non-empty directory is left
   * in place without notice.
   */
  public static void delete_file(String path) throws Exception {
    File f = new File(path);
    if (f.exists()) f.delete();
  }

  public static String formatTime(String format, long time) {
    return formatTime(format, new Date(time));
  }

  public static String formatTime() {
    return formatTime("yyyy-MM-dd HH:mm:ss", new Date());
  }

  /**
   * Formats a duration in milliseconds through time2str in detailed form, not a date.
   */
  public static String formatTime(long time) {
    return time2str(time, true);
  }

  public static String time2str(long time) {
    return time2str(time, false);
  }

  /**
   * Turns milliseconds into a duration after truncating to whole seconds. The short form keeps
   * only the largest unit: 3725000 ms is 3725 s, under a day, so 1h. The detailed form adds every
   * smaller unit: h = 1, m = 62, s = 3725, and the remainders 62 - 60 = 2 and 3725 - 3720 = 5 are
   * padded by fix_number, giving 1h:02m:05s. A year is 365 days, and zero or negative input gives
   * 0s.
   */
  public static String time2str(long time, boolean detailed) {
    String _time = "";
    // Integer division drops the milliseconds, so any value below 1000 counts as zero and prints
    // 0s.
    time = time / 1000;
    if (!detailed) {
      if (time > 0) {
        // 0s
        if (time < 60) {
          _time = time + "s";
        }
        // 0m
        else if (time < (60 * 60)) {
          int m = (int) Math.floor(time / 60);
          _time = m + "m";
        }
        // 0h
        else if (time < (60 * 60 * 24)) {
          int h = (int) Math.floor(time / (60 * 60));
          _time = h + "h";
        }
        // 0d
        else if (time < (60 * 60 * 24 * 365)) {
          int d = (int) Math.floor(time / (60 * 60 * 24));
          _time = d + "d";
        }
        // 0y
        else {
          int y = (int) Math.floor(time / (60 * 60 * 24 * 365));
          _time = y + "y";
        }
      } else {
        _time = "0s";
      }
    } else {
      // 0:0
      if (time > 0) {
        // 0s
        if (time < 60) {
          _time = (int) Math.floor(time) + "s";
        }
        // 0m
        else if (time < (60 * 60)) {
          int m = (int) Math.floor(time / 60);
          int s = (int) Math.floor(time);
          _time = m + "m" + ":" + fix_number(s - m * 60) + "s";
        }
        // 0h:0m
        else if (time < (60 * 60 * 24)) {
          int h = (int) Math.floor(time / (60 * 60));
          // Each unit is a running total rather than a remainder; the next larger unit times its
          // size is subtracted only when printing.
          int m = (int) Math.floor(time / (60));
          int s = (int) Math.floor(time);
          _time =
              h
                  + "h"
                  + ":"
                  + fix_number(m - h * 60)
                  + "m"
                  + ":"
                  + fix_number(s - m * 60)
                  + "s";
        }
        // 0d:0h
        else if (time < (60 * 60 * 24 * 365)) {
          int d = (int) Math.floor(time / (60 * 60 * 24));
          int h = (int) Math.floor(time / (60 * 60));
          int m = (int) Math.floor(time / (60));
          int s = (int) Math.floor(time);
          _time =
              d
                  + "d"
                  + ":"
                  + fix_number(h - d * 24)
                  + "h"
                  + ":"
                  + fix_number(m - h * 60)
                  + "m"
                  + ":"
                  + fix_number(s - m * 60)
                  + "s";
        }
        // 0y:0d
        else {
          // For a year or more, d - y * 365 gives the leftover days, so 400 days prints as 1y:35d,
          // followed by the hour, minute and second remainders.
          int y = (int) Math.floor(time / (60 * 60 * 24 * 365));
          int d = (int) Math.floor(time / (60 * 60 * 24));
          int h = (int) Math.floor(time / (60 * 60));
          int m = (int) Math.floor(time / (60));
          int s = (int) Math.floor(time);
          _time =
              y
                  + "y"
                  + ":"
                  + fix_number(d - y * 365)
                  + "d"
                  + ":"
                  + fix_number(h - d * 24)
                  + "h"
                  + ":"
                  + fix_number(m - h * 60)
                  + "m"
                  + ":"
                  + fix_number(s - m * 60)
                  + "s";
        }
      } else {
        _time = "0s";
      }
    }
    return _time;
  }

  /**
   * Pads 0 to 9 with a leading zero for the detailed durations; values of 10 and above are printed
   * as they are.
   */
  public static String fix_number(int i) {
    StringBuilder _t = new StringBuilder();
    if (i >= 0 && i < 10) {
      _t.append("0");
    }
    _t.append(i + "");
    return _t.toString();
  }

  public static String formatTime(String format) {
    return formatTime(format, new Date());
  }

  /**
   * Builds a new SimpleDateFormat per call, using the default locale and time zone, so concurrent
   * callers share no formatter.
   */
  public static String formatTime(String format, Date date) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(date);
  }

  public static String get(String url, String data, int timeout) {
    return get(url, data, timeout, null);
  }

  /**
   * Sends a GET by appending data as a query string. Line breaks are removed and other whitespace
   * becomes %20, while all other characters pass through unchanged, so data is expected to be
   * encoded already. Empty data adds no question mark, and the body handed to post is null.
   */
  public static String get(String url, String data, int timeout, Map<String, String> header) {
    if (data == null) {
      data = "";
    } else {
      data = data.replaceAll("((\\r)?\\n)+", "");
      data = data.replaceAll("\\s", "%20");
    }
    return post(url + (data.isEmpty() ? "" : ("?" + data)), (String) null, timeout, header, null);
  }

  /**
   * Appends data to url as a query string, cleaned the same way as in get.
   */
  public static String req(String url, String data, String method, int timeout) {
    if (data == null) {
      data = "";
    } else {
      data = data.replaceAll("((\\r)?\\n)+", "");
      data = data.replaceAll("\\s", "%20");
    }
    return post(url + (!data.isEmpty() ? ("?" + data) : ""), method, timeout);
  }

  /**
   * Percent-encodes line breaks and whitespace only. CRLF becomes %0D%0A first so the lone-LF rule
   * cannot split it; then remaining LF becomes %0A and any other whitespace character becomes %20.
   */
  public static String fixUri(String in) {
    String raw = in;
    raw = raw.replaceAll("\\r\\n", "%0D%0A");
    raw = raw.replaceAll("\\n", "%0A");
    raw = raw.replaceAll("\\s", "%20");
    return raw;
  }

  /**
   * Posts the map as JSON with a 30-second timeout.
   */
  public static String post_json(String url, Map<String, Object> data) throws Exception {
    return post_json(url, data, 30);
  }

  public static String post_json(String url, Map<String, Object> data, int timeout)
      throws Exception {
    return post_json(url, json_encode(data), timeout);
  }

  /**
   * Adds JSON Content-Type and Accept headers and posts the string as the body. Like post, it
   * returns an empty string on any failure.
   */
  public static String post_json(String url, String data, int timeout) {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json; charset=utf-8");
    headers.put("Accept", "application/json");
    return post(url, data, timeout, headers, null);
  }

  /**
   * Serialises the map to JSON with Gson, not as form fields, before posting.
   */
  public static String post(
      String url, Map<String, String> data, int timeoutSecond, Map<String, String> header, String[] proxyInfo) throws Exception {
    return post(url, json_encode(data), timeoutSecond, header, proxyInfo);
  }

  public static void disableSslVerification() {
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, null, new java.security.SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
    }
  }

  /**
   * Every other get, req and post overload ends here. Req receives the url, body, timeout and
   * headers, plus an optional proxy from proxyInfo: the first element always, the second only when
   * present, otherwise null. Any exception, including a failed connection, becomes an empty
   * string, so callers cannot tell an error from an empty response.
   */
  public static String post(
      String url, String data, int timeout, Map<String, String> header, String[] proxyInfo) {
    Req req = new Req(url).setData(data).setTimeout(timeout).setHeaders(header);
    if (proxyInfo != null && proxyInfo.length > 0)
      req.setProxy(proxyInfo[0], proxyInfo.length > 1 ? proxyInfo[1] : null);
    try {
      return req.exec().text();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * No referer and no proxy.
   */
  private static HttpURLConnection getURLConnection(
      String url, String data, int timeout, Map<String, String> headers) throws IOException {
    return getURLConnection(url, data, timeout, headers, null, Proxy.NO_PROXY);
  }

  /**
   * Opens the connection but does not connect. A positive timeout is converted from seconds to
   * milliseconds for both connect and read; zero leaves the defaults. Referer is set only for an
   * http or https value, and the default Accept-Language and User-Agent are added before the
   * caller's headers. addRequestProperty appends rather than replaces, so a caller's User-Agent
   * becomes a second value. Non-null data, even empty, selects POST with output enabled, but the
   * caller writes the body, as gotoURL does.
   */
  static HttpURLConnection getURLConnection(
      String url, String data, int timeout, Map<String, String> headers, String referer, Proxy proxy)
      throws IOException {
    URL connUrl = new URL(url);
    HttpURLConnection conn;

    // indexOf == 0 is a starts-with test on the scheme text. The cast holds because an https URL
    // opens an HttpsURLConnection.
    if (url.indexOf("https") == 0) {
      conn = (HttpsURLConnection) connUrl.openConnection(proxy);
    } else {
      conn = (HttpURLConnection) connUrl.openConnection(proxy);
    }

    if (timeout > 0) {
      timeout = timeout * 1000;
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
    }
    if (referer != null && isURL(referer)) {
      conn.addRequestProperty("Referer", referer);
    }

    conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
    conn.addRequestProperty("User-Agent", USER_AGENT);
    if (headers != null) {
      for (Map.Entry<String, String> head : headers.entrySet()) {
        conn.addRequestProperty(head.getKey(), head.getValue());
      }
    }

    if (data != null) {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
    }

    return conn;
  }

  public static String exec(String command) {
    return exec(command, false, null, null, false);
  }

  public static String exec(String command, boolean showSTDOUT) {
    return exec(command, showSTDOUT, null, null, false);
  }

  public static String exec(
      String command, boolean showSTDOUT, StringBuffer result, StringBuffer stderrResult) {
    return exec(command, showSTDOUT, result, stderrResult, false);
  }

  /**
   * Runs command through Runtime.exec, which splits it on whitespace without shell quoting.
   * Returns the last stdout line, or null if the process could not be started or read. When result
   * is given, each stdout line is appended to it with a newline. With showSTDOUT, each line is
   * also echoed to stdout, or to stderr with stderrLog. stderr is read on a second thread so
   * neither pipe fills while the other is read, and the method waits for that thread but not for
   * the exit code.
   */
  public static String exec(
      String command,
      boolean showSTDOUT,
      StringBuffer result,
      final StringBuffer stderrResult,
      boolean stderrLog) {
    Runtime run = Runtime.getRuntime();
    BufferedReader bufferedReader = null;

    String line = null;
    String content = null;
    int execute = 0;
    try {
      Process p = run.exec(command);
      bufferedReader =
          new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));

      Thread t1 = null;
      if (showSTDOUT) {
        final BufferedReader bufferedErr =
            new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8));
        // Echoes every stderr line to System.err and also keeps it in stderrResult when one is
        // given; stderrResult is only filled when showSTDOUT is set.
        t1 =
            new Thread(
                new Runnable() {
                  @Override
                  public void run() {
                    try {
                      String line1 = null;
                      if (stderrResult == null) {
                        while ((line1 = bufferedErr.readLine()) != null) {
                          System.err.println(line1);
                        }
                      } else {
                        while ((line1 = bufferedErr.readLine()) != null) {
                          System.err.println(line1);
                          stderrResult.append(line1 + "\n");
                        }
                      }
                      try {
                        bufferedErr.close();
                      } catch (Exception e1) {
                      }
                    } catch (IOException e) {
                    }
                  }
                });
        t1.start();
      } else {
        // stderr is not shown, but still read: a child that fills its pipe would block
        final InputStream err = p.getErrorStream();
        t1 =
            new Thread() {
              @Override
              public void run() {
                try {
                  byte[] discard = new byte[8192];
                  while (err.read(discard) != -1) ;
                  err.close();
                } catch (IOException e) {
                }
              }
            };
        t1.start();
      }

      if (showSTDOUT) {
        if (result == null) {
          if (!stderrLog) {
            while ((line = bufferedReader.readLine()) != null) {
              System.out.println(line);
              content = line;
            }
          } else {
            while ((line = bufferedReader.readLine()) != null) {
              System.err.println(line);
              content = line;
            }
          }
        } else {
          if (!stderrLog) {
            while ((line = bufferedReader.readLine()) != null) {
              System.out.println(line);
              result.append(line + "\n");
              content = line;
            }
          } else {
            while ((line = bufferedReader.readLine()) != null) {
              System.err.println(line);
              result.append(line + "\n");
              content = line;
            }
          }
        }
      } else if (result == null) {
        while ((line = bufferedReader.readLine()) != null) {
          content = line;
        }
      } else {
        while ((line = bufferedReader.readLine()) != null) {
          result.append(line + "\n");
          content = line;
        }
      }

      // Joining ensures stderr has been fully read, and stderrResult fully filled, before the
      // method returns.
      if (t1 != null) {
        try {
          t1.join();
        } catch (InterruptedException e2) {
        }
      }
      // Marks success. The finally block returns content only when this line was reached, so an
      // IOException leads to the null at the end.
      execute++;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (bufferedReader != null)
        try {
          bufferedReader.close();
        } catch (Exception e) {
        }
      if (execute > 0) {
        return content;
      }
    }
    return null;
  }

  /**
   * Same two-digit padding as formatNum.
   */
  public static String cast(int num) throws UnsupportedEncodingException {
    return (num < 10 ? "0" + num : num + "");
  }

  /**
   * True only for one or more ASCII digits; a sign, decimal point, empty string or null gives
   * false.
   */
  public static boolean isNumber(String num) throws UnsupportedEncodingException {
    if (num == null) return false;
    return num.matches("^\\d+$");
  }

  public static BufferedReader fileGetHandle(String filePath) throws Exception {
    return fileGetHandle(new File(filePath));
  }

  /**
   * Opens the file as a UTF-8 line reader that the caller must close; returns null if the file
   * cannot be opened.
   */
  public static BufferedReader fileGetHandle(File file) throws Exception {
    FileInputStream in = null;
    DataInputStream dis = null;
    BufferedReader br = null;
    try {
      in = new FileInputStream(file);
      dis = new DataInputStream(in);
      br = new BufferedReader(new InputStreamReader(dis, Charset.forName("UTF-8")));
    } catch (Exception e) {
      return null;
    }
    return br;
  }

  /**
   * Returns the absolute path of the first entry that exists, checked in array order, or null.
   */
  public static String firstFileExists(String[] paths) {
    for (String p : paths) {
      File f = new File(p);
      if (f.exists()) {
        return f.getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * Form-encodes the text as UTF-8, so a space becomes + and a slash %2F; String.valueOf of the
   * charset gives its name for URLEncoder. The fallback retries with the literal charset name.
   * Null is returned if both attempts fail, null input included.
   */
  public static String urlencode(String url) {
    String result = null;
    try {
      result = URLEncoder.encode(url, String.valueOf(Charset.forName("UTF-8")));
    } catch (Exception e) {
      try {
        result = URLEncoder.encode(url, "utf-8");
      } catch (Exception e1) {
      }
    }
    return result;
  }

  /**
   * Encodes like urlencode but restores slashes, so a b/c becomes a+b/c.
   */
  public static String urlencodePath(String url) {
    return urlencode(url).replace("%2F", "/");
  }

  public static String uri_encode(Map<String, String> data) {
    return uri_encode(data, false);
  }

  /**
   * Joins entries as key=value with &, in the map's iteration order. Keys are always encoded, and
   * values too unless noEncode is true. A null value writes the key alone with no equals sign, so
   * {a: x y, b: null} gives a=x+y&b. Returns null if anything throws, such as a null noEncode.
   */
  public static String uri_encode(Map<String, String> data, Boolean noEncode) {
    try {
      StringBuilder requestData = new StringBuilder();
      Iterator it = data.entrySet().iterator();
      int i = 0;
      while (it.hasNext()) {
        Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();

        // The separator goes before every entry except the first, which is why i is also counted
        // for null-valued entries.
        if (i > 0) {
          requestData.append("&");
        }

        String key = pair.getKey();
        String val = pair.getValue();

        requestData.append(urlencode(key));

        if (val == null) {
          i++;
          continue;
        }
        requestData.append("=");
        if (!noEncode) val = urlencode(val);
        requestData.append(val);
        i++;
      }
      return requestData.toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static String urldecode(String url)
      throws UnsupportedEncodingException, URISyntaxException {
    return URLDecoder.decode(url, "UTF-8");
  }

  /**
   * Splits on & and decodes each part; a part without = maps its key to null, so a=1&b gives {a:
   * 1, b: null} in the original order. A later duplicate key replaces the earlier value. A
   * malformed escape anywhere, or a null url, returns an empty map instead.
   */
  public static Map<String, String> uri_decode(String url) {
    try {
      Map<String, String> map = new LinkedHashMap<String, String>();
      String[] data = url.split("&");
      int e = 0;
      for (String dat : data) {
        // Only the first = splits the pair, so a=b=c gives key a with value b=c.
        e = dat.indexOf("=");
        if (e == -1) {
          String key = urldecode(dat);
          map.put(key, null);
        } else {
          String key = urldecode(dat.substring(0, e));
          String val = urldecode(dat.substring(e + 1));

          map.put(key, val);
        }
      }
      return map;
    } catch (Exception e) {
      return new HashMap<String, String>();
    }
  }

  /**
   * Inclusive at both ends: rand(1, 3) calls nextInt(3), which gives 0 to 2, then adds 1. A max
   * below min throws, because nextInt needs a positive bound.
   */
  public static int rand(int min, int max) {
    Random r = new Random();

    return r.nextInt((max - min) + 1) + min;
  }

  /**
   * Sleeps a random number of milliseconds between min and max inclusive, drawn the same way as in
   * rand.
   */
  public static void sleep(int min, int max) throws InterruptedException {
    Random r = new Random();
    int value = r.nextInt((max - min) + 1) + min;
    Thread.sleep(value);
  }

  /**
   * Starts the command and returns at once, without waiting for it or reading its output.
   */
  public static void query(String query) throws Exception {
    Runtime rt = Runtime.getRuntime();
    rt.exec(query);
  }

  /**
   * Serialises with a fresh Gson per call, so Gson's default rules apply; for example, map entries
   * with null values are left out.
   */
  public static String json_encode(Object obj) throws Exception {
    Gson gson = new Gson();
    return gson.toJson(obj);
  }

  /**
   * Gives the same result as the Object overload; Java selects this one at compile time for
   * List<String> arguments.
   */
  public static String json_encode(List<String> obj) throws Exception {
    Gson gson = new Gson();
    return gson.toJson(obj);
  }

  /**
   * Parses without a target type, so Gson returns maps, lists, strings, booleans and numbers, and
   * every JSON number comes back as a Double.
   */
  public static Object json_parse(String data) throws Exception {
    Gson gson = new Gson();

    return gson.fromJson(data, Object.class);
  }

  public static Object json_parse(String data, Class dest) throws Exception {
    Gson gson = new Gson();
    return gson.fromJson(data, dest);
  }

  /**
   * Parses a JSON object into a HashMap; nested objects still come back in Gson's own map type,
   * and numbers as Doubles.
   */
  public static Map<String, Object> json_decode(String data) throws Exception {
    Gson gson = new Gson();

    return gson.fromJson(data, HashMap.class);
  }

  /**
   * Builds JSON by hand. Maps become objects with each key placed between quotes as it is, and
   * lists become arrays. Numbers and booleans print through toString, strings are quoted and
   * escaped by Gson, and null becomes null. Any other object prints its toString without quotes. A
   * map a to the list 1 and x gives {"a":[1,"x"]}.
   */
  public static String toJson(Object obj) {
    if (obj instanceof Map) {
      StringJoiner sj = new StringJoiner(",");
      for (Map.Entry<String, Object> e : ((Map<String, Object>) obj).entrySet()) {
        sj.add("\"" + e.getKey() + "\":" + toJson(e.getValue()));
      }
      return "{" + sj.toString() + "}";
    }

    if (obj instanceof List) {
      StringJoiner sj = new StringJoiner(",");
      for (Object e : (List<?>) obj) {
        sj.add(toJson(e));
      }
      return "[" + sj.toString() + "]";
    }

    if (obj instanceof Number || obj instanceof Boolean) {
      return obj.toString();
    }

    if (obj instanceof String) {
      return new Gson().toJson(obj);
    }

    return String.valueOf(obj);
  }

  /**
   * Removes leading characters equal to needle. Each character is compared as a one-character
   * string, so a longer needle never matches. ltrim(xxab, x) gives ab, and a string made only of
   * needle gives an empty string.
   */
  public static String ltrim(String value, String needle) {
    int i = 0;
    while (i < value.length() && Character.toString(value.charAt(i)).equals(needle)) {
      i++;
    }
    return value.substring(i);
  }

  /**
   * Copies entries whose value is a String or null. Any other value fails the cast and its entry
   * is left out, so a map holding the text 1 under a and the number 2 under b keeps only a.
   */
  public static Map<String, String> obj_to_str(Map<String, Object> data) throws Exception {
    Map<String, String> d = new HashMap<>();
    for (Map.Entry<String, Object> entry : data.entrySet()) {
      try {
        Object o = entry.getValue();
        if (o == null) {
          d.put(entry.getKey(), null);
        } else {
          d.put(entry.getKey(), (String) o);
        }
      } catch (Exception e) {
      }
    }
    return d;
  }

  /**
   * Backslash-escapes the backslash, the control characters and both quote kinds. The backslash
   * goes first, because replacing it later would double the backslashes the other replacements
   * insert.
   */
  public static String escape(String data) {
    return data.replace("\\", "\\\\")
        .replace("\b", "\\b")
        .replace("\t", "\\t")
        .replace("\n", "\\n")
        .replace("\f", "\\f")
        .replace("\r", "\\r")
        .replace("'", "\\'")
        .replace("\"", "\\\"");
  }

  public static String addslashes(String data) {
    return escape(data);
  }

  /**
   * Opens the URL and lets URLConnection guess the type from the first bytes; BufferedInputStream
   * supplies the mark and reset that the guess needs. Returns null when the type is not recognised
   * or on any I/O error.
   */
  public static String getMime(String urlString) {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new URL(urlString).openStream());
      final String mimeType = URLConnection.guessContentTypeFromStream(in);
      in.close();
      return mimeType;
    } catch (IOException e) {
      if (in != null)
        try {
          in.close();
        } catch (IOException e1) {
        }
      return null;
    }
  }

  // image, video and audio types: subtype if present, otherwise a default extension
  public static String mimeToExt(String mime) {
    // Matches by prefix: image/png gives png and image/svg+xml gives svg+xml. A bare image, where
    // the substring runs past the end and throws, or image/ with an empty rest gives the default
    // jpg. Anything after the subtype, such as a charset parameter, stays in the result, and types
    // outside the three give null.
    if (mime == null) return null;
    mime = mime.trim();
    List<String[]> type = new ArrayList<>();
    type.add(new String[] {"image", "jpg"});
    type.add(new String[] {"video", "mp4"});
    type.add(new String[] {"audio", "mp3"});

    for (String[] arr : type) {
      if (mime.indexOf(arr[0]) == 0) {
        try {
          mime = mime.substring(arr[0].length() + 1);
          if (!mime.isEmpty()) {
            return mime;
          }
        } catch (Exception e) {

        }
        return arr[1];
      }
    }

    return null;
  }

  /**
   * Requests the URL's headers with a 30-second timeout and names the file from them. getHeaders
   * returns null on failure, which leaves only the URL path to go by.
   */
  public static String getFilename(String url) {
    return getFilename(getHeaders(url, 30), url);
  }

  /**
   * Headers looks up names regardless of case, so the mixed-case key still finds Content-Length. A
   * missing or unparsable value gives 0.
   */
  public static long getSize(Headers headers) {
    try {
      String size = headers.getFirst("content-Length");
      if (size != null) {
        return Long.parseLong(size);
      }
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * True when Content-Disposition names a file with an extension, or when Content-Type is an
   * image, video or audio type that mimeToExt maps. The name itself is not returned.
   */
  public static boolean isDirectURL(Headers responseHeaders) {
    String name = null;
    String filename = null;
    String ext = null;
    String cd = null;
    String type = null;
    // 1. content-disposition
    cd = responseHeaders.getFirst("content-disposition");
    if (cd != null) {
      int p = cd.indexOf("filename=");
      if (p >= 0) {
        // Takes everything after filename= and strips one quote at each end: attachment;
        // filename="a.pdf" gives a.pdf.
        filename = cd.substring(p + 9).replaceAll("^[\"\']|[\"\']$", "");
        int ex = filename.lastIndexOf(".");
        if (ex >= 0) {
          ext = filename.substring(ex + 1);
          name = filename.substring(0, ex);
        }
      }
    }
    // 2. content type
    if (ext == null) {
      type = responseHeaders.getFirst("Content-Type");
      if (type != null) {
        ext = mimeToExt(type);
      }
    }

    return (ext != null);
  }

  public static String parseFilename(String url) {
    try {
      return Paths.get((new URI(url)).getPath()).getFileName().toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static String getFilename(Headers responseHeaders) {
    return getFilename(responseHeaders, null);
  }

  public static String getFilename(Map<String, String> responseHeaders) {
    return getFilename(responseHeaders, null);
  }

  /**
   * Flattens each multi-valued header to its first value, or to an empty string for an empty list,
   * then defers to the map form.
   */
  public static String getFilename(Headers responseHeaders, String url) {
    if (responseHeaders == null) return getFilename((Map<String, String>) null, url);
    Map<String, String> headers = new HashMap<>();
    String value = null;
    List<String> list = null;
    for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
      list = entry.getValue();
      value = list.size() == 0 ? "" : list.get(0);
      headers.put(entry.getKey(), value);
    }
    return getFilename(headers, url);
  }

  /**
   * Builds the name and extension from three sources in turn, each filling only what is still
   * missing. First comes the Content-Disposition filename, then mimeToExt of Content-Type for the
   * extension, then the last URL path segment. With only Content-Type image/png and a URL ending
   * in /img/photo.jpeg, ext becomes png and name photo, giving photo.png. Header names are
   * lowercased first so any case matches. Returns null when nothing was found; a name alone has no
   * dot, and an extension alone comes back as .ext.
   */
  public static String getFilename(Map<String, String> responseHeaders, String url) {
    String name = null;
    String filename = null;
    String ext = null;
    String cd = null;
    String type = null;
    if (responseHeaders == null) {
    } else {
      Map<String, String> headers = new HashMap<>();
      for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
        headers.put(entry.getKey().toLowerCase(), entry.getValue());
      }
      // 1. content-disposition
      cd = headers.get("content-disposition");
      if (cd != null) {
        int p = cd.indexOf("filename=");
        if (p >= 0) {
          filename = cd.substring(p + 9).replaceAll("^[\"\']|[\"\']$", "");
          // The last dot splits the name, so archive.tar.gz gives name archive.tar and ext gz.
          int ex = filename.lastIndexOf(".");
          if (ex >= 0) {
            ext = filename.substring(ex + 1);
            name = filename.substring(0, ex);
          }
        }
      }
      // 2. content type
      if (ext == null) {
        type = headers.get("content-type");
        if (type != null) {
          ext = mimeToExt(type);
        }
      }
    }

    // 3. try to get filename from pathName
    if (url != null && (name == null || ext == null)) {
      try {
        filename = Paths.get((new URI(url)).getPath()).getFileName().toString();
        int p = filename.lastIndexOf(".");
        if (p >= 0) {

          if (ext == null) {
            ext = filename.substring(p + 1);
          }
          if (name == null) {
            name = filename.substring(0, p);
          }
        } else {
          // A path segment without a dot is used whole as the name.
          if (name == null) {
            name = filename;
          }
        }

      } catch (Exception e) {
      }
    }
    // last, not data
    if (name == null && ext == null) {

      return null;
    }

    return (name != null ? name : "") + (ext != null ? "." + ext : "");
  }

  /**
   * Opens url and follows up to four redirects (301, 302, 303 or 307), so at most five requests
   * are sent. After the fourth redirect, the last redirect response is returned as is. Non-null
   * data is written as the UTF-8 body of every request, including those after a redirect. The
   * returned connection has already received its response code.
   */
  public static HttpURLConnection gotoURL(
      String url, String data, int timeout, Map<String, String> headers) throws IOException {
    HttpURLConnection conn = null;
    String URLString = url;
    int count = 0;
    while (true) {
      conn = getURLConnection(URLString, data, timeout, headers);
      if (data != null) {
        // Getting the output stream sends the request headers, and closing it through
        // try-with-resources completes the body before getResponseCode reads the answer.
        try (DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream()); ) {
          outputStream.write(data.getBytes(Charset.forName("UTF-8")));
        }
      }

      if (!isRedirectConnection(conn.getResponseCode())) {
        break;
      }

      if (count >= 4) break;

      count++;

      // The Location value is used exactly as received, and the next getURLConnection parses it as
      // a URL on its own.
      URLString = conn.getHeaderField("Location");
    }
    return conn;
  }

  /**
   * Follows redirects with gotoURL and copies the final response's headers into a Headers object;
   * any failure returns null.
   */
  public static Headers getHeaders(String url, int timeout) {
    try {
      HttpURLConnection conn = gotoURL(url, null, timeout, null);
      Map<String, List<String>> headers_info = conn.getHeaderFields();
      Headers headers = new Headers();
      for (Map.Entry<String, List<String>> head : headers_info.entrySet()) {
        // HttpURLConnection lists the status line under a null key, which is skipped here.
        if (head.getKey() == null) continue;
        headers.put(head.getKey(), head.getValue());
      }
      return headers;
    } catch (Exception e) {
      return null;
    }
  }

  public static Headers getHeaders(HttpURLConnection conn) {
    try {
      Map<String, List<String>> headers_info = conn.getHeaderFields();
      Headers headers = new Headers();
      for (Map.Entry<String, List<String>> head : headers_info.entrySet()) {
        if (head.getKey() == null) continue;
        headers.put(head.getKey(), head.getValue());
      }
      return headers;
    } catch (Exception e) {
      return null;
    }
  }

  public static Headers getHeaders(String url) {
    return getHeaders(url, 30);
  }

  /**
   * Exact, case-sensitive membership test; a null item throws.
   */
  public static boolean in_array(String item, List<String> array) {
	    for (String i : array) {
	      if (item.equals(i)) return true;
	    }
	    return false;
	  }
	  
  public static boolean in_array(String item, String[] array) {
    for (String i : array) {
      if (item.equals(i)) return true;
    }
    return false;
  }

  /**
   * True when content contains any of the strings as a substring; an empty string among them
   * always matches.
   */
  public static boolean str_match(String content, String[] includes) {
    for (String i : includes) {
      if (content.contains(i)) {
        return true;
      }
    }
    return false;
  }

	public static boolean str_match(String content, List<String> includes) {
		int size = includes.size();
		for (int i = 0; i < size; i++) {
			if (content.contains(includes.get(i))) {
				return true;
			}
		}
		return false;
	}
  
  /**
   * Deletes depth first, children before their folder, because a directory must be empty before
   * delete succeeds. Failed deletes are ignored, and a folder whose listing is null throws.
   */
  public static void rmdir(File file) throws Exception {
    if (!file.exists()) return;
    if (file.isFile()) {
      file.delete();
    } else {
      File[] arr = file.listFiles();
      for (File f : arr) {
        rmdir(f);
      }
      file.delete();
    }
  }

  public static void rmdir(String file) throws Exception {
    rmdir(new File(file));
  }

  /**
   * Shallow copy into a new HashMap; the original's ordering is not kept.
   */
  public static Map<String, String> clone(Map<String, String> src) throws Exception {
    Map<String, String> dest = new HashMap<>();
    dest.putAll(src);
    return dest;
  }

  /**
   * Treats dest as a folder, replacing a plain file at that path with a folder, and copies each
   * source into it under its own name. Directories are copied recursively with no excludes, and
   * files replace any existing copy.
   */
  public static void copy(String[] srcs, String dest) throws Exception {
    File file = new File(dest);
    if (!file.exists()) {
      file.mkdirs();
    } else {
      if (file.isFile()) {
        file.delete();
        file.mkdirs();
      }
    }
    for (String s : srcs) {
      File src = new File(s);
      File _dest = new File(file.getAbsolutePath() + File.separator + src.getName());

      if (src.isDirectory()) {
        copyFolder(src, _dest);
      } else {
        ensureParentFolder(file);
        copyFile(src, _dest);
      }
    }
  }

  public static void copy(String src, String dest) throws Exception {
    copyFileOrFolder(new File(src), new File(dest));
  }

  public static void copy(String src, String dest, String[] excludes) throws Exception {
    copyFileOrFolder(new File(src), new File(dest), excludes);
  }

  public static void copyFileOrFolder(File src, File dest) throws Exception {
    copyFileOrFolder(src, dest, null);
  }

  /**
   * For a directory, copies its contents into dest rather than the directory itself, skipping
   * paths that match an exclude. A single file is copied to dest as the exact target path, with
   * the parent created first.
   */
  public static void copyFileOrFolder(File src, File dest, String[] excludes) throws Exception {
    if (src.isDirectory()) {
      copyFolder(src, dest, excludes, "/");
    } else {
      ensureParentFolder(dest);
      copyFile(src, dest);
    }
  }

  private static void copyFolder(File src, File dest) throws Exception {
    copyFolder(src, dest, null, "/");
  }

  /**
   * base is the path relative to the original source root, starting and ending with a slash. So
   * src/a/b.txt is tested as /a/ for the folder and then as /a/b.txt for the file. An excluded
   * folder is skipped with everything under it. Files overwrite existing ones, and a null listing
   * returns quietly.
   */
  private static void copyFolder(File src, File dest, String[] excludes, String base)
      throws Exception {
    if (!dest.exists()) dest.mkdirs();
    File _file;
    File[] files = src.listFiles();
    if (files == null) return;
    for (File f : files) {
      _file = new File(dest.getAbsolutePath() + File.separator + f.getName());

      if (f.isDirectory()) {
        if (!is_exclude(base + f.getName() + "/", excludes)) copyFolder(f, _file, excludes, base + f.getName() + "/");
      } else {
        if (!is_exclude(base + f.getName(), excludes)) copyFile(f, _file);
      }
    }
  }

  private static void copyFile(File src, File dest) throws IOException {
    try {
      Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * True when Gitglob.match accepts the name for any pattern; with no patterns, nothing is
   * excluded.
   */
  private static Boolean is_exclude(String name, String[] excludes) {
    Boolean valid = false;
    if (excludes == null) return valid;
    for (String _item : excludes) {
      if (Gitglob.match(name, _item)) {
        return true;
      }
    }
    return valid;
  }

  private static void ensureParentFolder(File dest) {
    if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
      dest.getParentFile().mkdirs();
    }
  }

  public static boolean isURL(String url) {
    if (url == null) return false;
    return url.matches("^https?\\:\\/\\/.*$");
  }

  /**
   * Compiles the pattern on every call and requires the whole subject to match. The returned
   * Matcher is ready for group() calls, and null means no match.
   */
  public static Matcher matches(String pattern, String subject) {
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(subject);
    return m.matches() ? m : null;
  }

  public static String parseURL(String href, String url) throws MalformedURLException {
    try {
      URL hostURL = new URL(url);
      URL nextURL = new URL(hostURL, href);
      return nextURL.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Opens the URL and returns a buffered stream that the caller must close; failures are rethrown.
   */
  public static InputStream getInputStream(String urlString) throws Exception {
    try {
      return new BufferedInputStream(new URL(urlString).openStream());
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Opens the file, or returns null when it cannot be opened.
   */
  public static InputStream getInputStream(File fileUri) throws Exception {
    try {
      return new FileInputStream(fileUri);
    } catch (Exception e) {

    }
    return null;
  }

  public static File download(String url, String path) throws Exception {
    return download(url, path, false, null, false);
  }

  public static File download(String url, String path, Map<String, String> headers)
      throws Exception {
    return download(url, path, false, headers, false);
  }

  public static File download(String url, String path, boolean isDir, Map<String, String> headers)
      throws Exception {
    return download(url, path, isDir, headers, false);
  }

  /**
   * Downloads url to disk. With isDir, path is a folder; the name comes first from the URL path
   * and then, once the response arrives, from its headers. Otherwise path is the exact file.
   * Without resume, bytes go straight into the destination, and with isDir a free name is reserved
   * by check_file. With resume, bytes go to a fresh .part file renamed to a free name at the end.
   * An empty body or a read error deletes what was written and throws, as does a failed rename.
   */
  public static File download(
      String url, String path, boolean isDir, Map<String, String> headers, boolean resume)
      throws Exception {
    File destFile = null;
    File dir = null;
    if (isDir) {
      dir = new File(path);
      path += "/" + Utils.parseFilename(url);
      // Without resume, a free name is reserved now so an existing file is never overwritten; with
      // resume, the plain path is kept and check_file runs after the download.
      destFile = new File(!resume ? Utils.check_file(path) : path);
    } else {
      destFile = new File(path);
      dir = destFile.getParentFile();
    }
    try {
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
    } catch (Exception e1) {
    }

    // pFile is where the bytes land: the destination itself without resume, or a unique name.part
    // beside it with resume.
    File pFile =
        !resume ? destFile : new File(Utils.check_file(destFile.getAbsolutePath() + ".part"));

    try {
      pFile.createNewFile();
    } catch (Exception e1) {
    }

    InputStream in = null;
    FileOutputStream out = null;
    boolean isError = false;
    boolean moveable = resume;
    HttpURLConnection conn = null;
    try {
      if (headers == null) headers = new HashMap<String, String>();
      // A timeout of 0 sets no explicit timeouts, since getURLConnection only applies positive
      // values.
      conn = gotoURL(url, null, 0, headers);
      if (isDir) {
    	  // Renames the target from the response headers, and every break keeps the URL-derived
    	  // name. The data still lands in pFile; moveable makes the rename at the end move it to
    	  // the header-derived name.
    	  _finalize: {
	        Headers responseHeaders = Utils.getHeaders(conn);
	        if (responseHeaders == null) break _finalize;
	        String filename = Utils.getFilename(responseHeaders, url);
	        if (filename == null || filename.isEmpty()) break _finalize;
	        // only the name part: the server's name may hold folders such as "../"
	        String newPath = dir.getAbsolutePath() + "/" + new File(filename).getName();
	        // When the header name equals the URL-derived path, nothing needs moving and the
	        // URL-derived target stays.
	        if(new File(newPath).getAbsolutePath().equals((new File(path)).getAbsolutePath())) break _finalize;
	        newPath = !resume ? Utils.check_file(newPath) : newPath;
	        destFile = new File(newPath);
	        if (!resume) {
	          try {
	            // Creating the empty file reserves the name; it is deleted just before the rename.
	            destFile.createNewFile();
	          } catch (Exception e1) {
	          }
	        }
	        moveable = true;
    	  }
      }
      in = new BufferedInputStream(conn.getInputStream());
      out = new FileOutputStream(pFile);
      byte data[] = new byte[1024];
      int count;
      while ((count = in.read(data, 0, 1024)) != -1) {
        out.write(data, 0, count);
      }
    } catch (IOException e) {
      isError = true;
    } finally { // close all
      if (out != null)
        try {
          out.close();
        } catch (Exception e1) {
        }
      if (in != null)
        try {
          in.close();
        } catch (Exception e1) {
        }
      if (conn != null)
        try {
          conn.disconnect();
        } catch (Exception e1) {

        }
    }

    // check the downloaded file exists and is not empty
    if (!pFile.exists()) {
      throw new Exception("Download Failed: File Not Exists");
    }
    // A zero-length file counts as a failure just like a read error, so an empty but successful
    // response also throws.
    if (pFile.length() == 0 || isError) {
      try {
        pFile.delete();
      } catch (Exception e) {
      }
      throw new Exception("Download Failed: Empty File");
    }
    // The rename runs for resume downloads and when the headers supplied a new name. With resume,
    // the final name goes through check_file again, so an existing file at the destination is kept
    // and the result gets a numbered name.
    if (moveable) {
      // rename part to complete
      if (resume) destFile = new File(Utils.check_file(destFile.getAbsolutePath()));
      else {
        // Without resume, the reserved empty file is removed so renameTo can take its place.
        if (destFile.exists()) {
          try {
            destFile.delete();
          } catch (Exception r) {
          }
        }
      }
      if (!pFile.renameTo(destFile)) {
        try {
          pFile.delete();
        } catch (Exception r) {
        }
        throw new Exception("Download Failed: Rename File Failed");
      }
    }
    return destFile;
  }

  /**
   * Saves the body of an already opened connection. When path is free, the bytes go there
   * directly. Otherwise they go to a unique .part file, and only after a complete download is the
   * existing file deleted and the part renamed to path, so a failure leaves the old file in place.
   * The rename result is not checked, and the returned File is path either way.
   */
  public static File download(HttpURLConnection conn, String path) throws Exception {
    File destFile = new File(path);
    if (destFile.getParentFile() != null) {
      try {
        if (!destFile.getParentFile().exists()) destFile.getParentFile().mkdirs();
      } catch (Exception e1) {
      }
    }

    boolean completed = false;
    if (destFile.exists() == false) {
      completed = true;
    } else {
      destFile = new File(Utils.check_file(path + ".part"));
    }
    try {
      destFile.createNewFile();
    } catch (Exception e1) {
    }

    InputStream in = null;
    FileOutputStream out = null;
    boolean isError = false;

    try {
      in = new BufferedInputStream(conn.getInputStream());
      out = new FileOutputStream(destFile);
      byte data[] = new byte[1024];
      int count;
      while ((count = in.read(data, 0, 1024)) != -1) {
        out.write(data, 0, count);
      }
    } catch (IOException e) {
      isError = true;
    } finally {
      // close all
      if (out != null)
        try {
          out.close();
        } catch (Exception e1) {
        }
      if (in != null)
        try {
          in.close();
        } catch (Exception e1) {
        }
      if (conn != null)
        try {
          conn.disconnect();
        } catch (Exception e1) {

        }
    }
    // check the downloaded file exists and is not empty
    if (!destFile.exists()) {
      throw new Exception("Download Failed");
    }
    if (destFile.length() == 0 || isError) {
      try {
        destFile.delete();
      } catch (Exception e) {
      }
      throw new Exception("Download Failed");
    }
    if (completed == false) {
      File partFile = destFile;
      destFile = new File(path);
      try {
        destFile.delete();
      } catch (Exception rme) {
      }
      partFile.renameTo(destFile);
    }
    return destFile;
  }

  public static String check_file(String file) {
    return check_file(file, null, " (", ")");
  }

  public static String check_file(String file, String path) {
    return check_file(file, path, " (", ")");
  }

  public static String check_file(String file, String prefix, String suffix) {
    return check_file(file, null, prefix, suffix);
  }

  /**
   * Returns file unchanged when path/file does not exist. Otherwise it inserts prefix, a counter
   * and suffix before the extension, raising the counter until the name is absent from the
   * folder's listing. The extension starts at the first dot, so with report.tar.gz and report
   * (1).tar.gz both present, the result is report (2).tar.gz. Slashes are normalised by
   * formatRootedPath, and the returned name never includes path.
   */
  public static String check_file(String file, String path, String prefix, String suffix) {
	// CHECK NULL
    if(file == null) return null;
    // path
    file = formatRootedPath(file);
    // new file
    File f = new File(formatRootedPath((path == null || path.isEmpty() ? "" : path + "/") + file));

    String ext = "";
    String filter = null;
    if (f.exists() == false) {
      return file;
    } else {
      // names already present in the directory
      String[] existingNames = f.getParentFile().list();
      // extract file to name and ext
      int ex = file.lastIndexOf("/");
      // Only the last segment gets the counter; the folder part is kept as filter and put back in
      // front of the result.
      if (ex >= 0) {
        filter = file.substring(0, ex);
        file = file.substring(ex + 1);
      }
      ex = file.indexOf(".");
      if (ex >= 0) {
        ext = file.substring(ex);
        file = file.substring(0, ex);
      }

      int counter = 0;
      while (true) {
        counter++;
        String new_name = file + prefix + counter + suffix + ext;
        boolean exist = false;
        for (String n : existingNames) {
          if (n.equals(new_name)) {
            exist = true;
            break;
          }
        }
        // not exist
        if (exist == false) {
          break;
        }
      }

      return (filter != null ? filter + "/" : "") + file + prefix + counter + suffix + ext;
    }
  }

  /**
   * Tries the text first as a number of milliseconds since the epoch; it is parsed as a double and
   * truncated, so 1.5E12 works. Then it tries each pattern in order and returns the first
   * successful parse, or null. The zone names are quoted literals, so they must appear in the text
   * but do not shift the time; weekday and month names follow the default locale.
   */
  public static Date parse_time(String time) throws ParseException {
    // try timestamp
    try {
      return new Date((long) Double.parseDouble(time));
    } catch (Exception e) {
    }

    List<SimpleDateFormat> formatArr = new ArrayList<>();
    formatArr.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss 'ICT' yyyy")); // Thu Feb 09 15:55:09 ICT 2017
    formatArr.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy")); // Thu Feb 09 15:55:09 UTC 2017
    formatArr.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss 'CDT' yyyy")); // Thu Feb 09 15:55:09 CDT 2017
    formatArr.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss 'PDT' yyyy")); // Thu Feb 09 15:55:09 PDT 2017
    formatArr.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")); // 2018-12-30T00:04:18.163Z
    for (SimpleDateFormat _formater : formatArr) {
      try {
        return _formater.parse(time);
      } catch (ParseException e) {
      }
    }
    return null;
  }

  public static File getFileObj(String filePath) throws Exception {
    return getFileObj(filePath, null);
  }

  /**
   * Looks for filePath as given, then under each search directory in order, then under srcPath.
   * The first existing match wins, and no match throws.
   */
  public static File getFileObj(String filePath, String srcPath) throws Exception {
    File file = new File(filePath);
    File file2 = null;
    if (file.exists()) return file;

    for (String p : Utils.path) {
      file2 = new File(p + "/" + filePath);
      if (file2.exists()) return file2;
    }

    if (srcPath != null && !srcPath.isEmpty()) {
      file2 = new File(srcPath + "/" + filePath);
      if (file2.exists()) return file2;
    }

    throw new Exception("File Not Exists: " + filePath);
  }

  public static String getFile(String filePath) throws Exception {
    return getFile(filePath, null);
  }

  public static String getFile(String filePath, String srcPath) throws Exception {
    return getFileObj(filePath, srcPath).getAbsolutePath();
  }

  /**
   * Returns the first non-loopback IPv4 address in the order the system lists interfaces and their
   * addresses, or null when there is none.
   */
  public static String getLocalIp() throws Exception {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
          en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
            enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Prints without exponent or grouping and with at most eight decimals. 1.0E10 gives 10000000000,
   * and 0.123456789 gives 0.12345679 under DecimalFormat's half-even rounding.
   */
  public static String double2Str(double value) {
    DecimalFormat df = new DecimalFormat("#");
    df.setMaximumFractionDigits(8);

    return df.format(value);
  }

  /**
   * Reads a trailing K, M, B or T, in either case, as thousand, million, billion or trillion. l
   * counts the letters already passed, so the matching letter scales by 1000 raised to its
   * position: 1.5k gives 1500 and 2M gives 2000000. Other input goes to Double.parseDouble, and an
   * empty string throws.
   */
  public static double str2number(String value) throws ParseException {
    String[] letters = {"K", "M", "B", "T"};
    value = value.trim().toUpperCase();
    int l = 0;
    for (String k : letters) {
      if (value.substring(value.length() - 1).equals(k)) {
        return Double.parseDouble(value.substring(0, value.length() - 1)) * Math.pow(1000, ++l);
      }
      l++;
    }
    return Double.parseDouble(value);
  }

  /**
   * Strips slashes and backslashes at both ends and turns each inner run of them into one slash:
   * \a//b\ becomes a/b.
   */
  public static String formatPath(String path) {
    return path.replaceAll("^[\\\\/]+|[\\\\/]+$", "").replaceAll("[\\\\/]+", "/");
  }

  /**
   * As formatPath, but joins the segments with separator.
   */
  public static String formatPath(String path, String separator) {
    return path.replaceAll("^[\\\\/]+|[\\\\/]+$", "").replaceAll("[\\\\/]+", separator);
  }

  /** formatPath, with a leading '/' kept so that an absolute path stays absolute. */
  private static String formatRootedPath(String path) {
    return (path.matches("[\\\\/].*") ? "/" : "") + formatPath(path);
  }

  public static boolean readAssetFiles(String path, Map<String, String> data) throws Exception {
    return readAssetFiles(path, data, null);
  }

  /**
   * Walks basePath/filePath recursively and stores each file's text under its relative path, with
   * leading separators stripped from the key. Every entry first goes to a recursive call, which
   * collects a folder's contents and does nothing for a file. The entry is then read as a file;
   * for a folder that read fails and is ignored. A missing start folder leaves data unchanged and
   * still returns true.
   */
  private static boolean readAssetFiles(String basePath, Map<String, String> data, String filePath)
      throws Exception {
    if (basePath == null || basePath.isEmpty()) basePath = ".";
    else basePath = Utils.formatPath(basePath);
    if (filePath == null || filePath.isEmpty()) filePath = "";
    else filePath = Utils.formatPath(filePath);
    try {
      File assetFile = new File(basePath + "/" + filePath);
      if (assetFile.exists() && !assetFile.isFile()) {
        File[] files = assetFile.listFiles();
        if (files.length > 0) {
          for (File file : files) {
            String path = filePath + "/" + file.getName();
            if (!readAssetFiles(basePath, data, path)) return false;
            else {
              try {
                String key = path.replaceAll("^[\\\\/]+|[\\\\/]+$]", "");
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
                data.put(key, new String(buffer));
              } catch (Exception e1) {
              }
            }
          }
        }
      }

    } catch (IOException e) {
      System.err.println(e);
      return false;
    }
    return true;
  }

	public static List<String> scandir(String path)throws Exception{
		return scandir(path, false);
	}
	
	public static List<String> scandir(String path, boolean fullPath)throws Exception{
		return scandir(new File(path), fullPath);
	}
	
	public static List<String> scandir(File file)throws Exception{
		return scandir(file, false);
	}
	
	/**
	 * Lists only the direct children, as names or absolute paths; a missing path or a plain file
	 * gives an empty list.
	 */
	public static List<String> scandir(File file, boolean fullPath)throws Exception{
		List<String> paths = new ArrayList<>();
		if(!file.exists()) return paths;
		if(file.isFile()) return paths;
		if(fullPath) {
			for(File f:file.listFiles()) {
				paths.add(f.getAbsolutePath());
			}
		}else {
			for(File f:file.listFiles()) {
				paths.add(f.getName());
			}
		}
		return paths;
	}
  /**
   * GET with the 30-second default, sent through post with a null body.
   */
  public static String get(String url) {
    return post(url, (String) null);
  }

  public static String get(String url, int timeout) {
    return post(url, null, timeout);
  }

  /**
   * Encodes the map with uri_encode and sends it as the query string.
   */
  public static String get(String url, Map<String, String> data) {
    return get(url, Utils.uri_encode(data));
  }

  public static String get(String url, Map<String, String> data, int timeout) {
    return get(url, Utils.uri_encode(data), timeout);
  }

  public static String get(String url, String data) {
    return get(url, data, 30);
  }

  public static String req(String url, String data, String method) {
    return req(url, data, method, 30);
  }

  public static String req(
      String url, Map<String, String> params, Map<String, String> data) throws Exception {
    return req(url, Utils.uri_encode(params), Utils.uri_encode(data));
  }

  public static String req(
      String url, Map<String, String> params, Map<String, String> data, int timeout) {
    return req(url, Utils.uri_encode(params), Utils.uri_encode(data), timeout);
  }

  public static String req(String url, int timeout) {
    return post(url, null, timeout);
  }

  /**
   * Passes an empty, not null, body to post.
   */
  public static String req(String url) {
    return post(url, "");
  }

  public static String req(String url, String data) {
    return req(url, data, null);
  }

  public static String post(String url, Map<String, String> data) {
    return post(url, Utils.uri_encode(data));
  }

  /**
   * Applies the 30-second default timeout.
   */
  public static String post(String url, String data) {
    return post(url, data, 30);
  }

  public static String post(String url, String data, int timeout) {
    return post(url, data, timeout, null, null);
  }

  public static void disableSSLVerification() {

    SSLContext sc = null;
    try {
      sc = SSLContext.getInstance("SSL");
      sc.init(null, null, new java.security.SecureRandom());
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  /**
   * Counts 302, 301, 303 and 307 as redirects. 308 is not among them, so gotoURL returns such a
   * response without following it.
   */
  private static boolean isRedirectConnection(int responseCode) {
    return (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
        || responseCode == 307);
  }
}
