/*
 * Exercises the Utils helpers against real resources: a local JDK HttpServer for the HTTP calls,
 * the proxy, getFilename and download, a TemporaryFolder for copy, check_file and rmdir, and a
 * shell child process for exec. Each server binds to port 0 so the system picks a free port. Each
 * server is also stopped in a finally block, so a failing assert does not leave it listening.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

  /**
   * TemporaryFolder gives every test a fresh directory and deletes it afterwards, so fixed file
   * names cannot clash between tests.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void getAndPostReachTheServer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler echoes the method, query, body and Content-Type joined by spaces; a missing
    // query or header prints as "null", so each assert shows exactly what was sent.
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body + " "
          + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
      // With no query and no body the reply is "GET null  null", with two spaces around the empty
      // body.
      assertEquals("GET null  null", Utils.get(url, 5));
      // The second argument "a=1" arrives as the query string, not as a body.
      assertEquals("GET a=1  null", Utils.get(url, "a=1"));
      assertEquals("POST null a=1&b=2 application/x-www-form-urlencoded", Utils.post(url, "a=1&b=2"));
      HashMap<String, Object> data = new HashMap<>();
      data.put("k", "v");
      assertEquals("POST null {\"k\":\"v\"} application/json; charset=utf-8", Utils.post_json(url, data));
      // Replacing "/echo" with ":x" gives a malformed port, and get answers with an empty string
      // instead of throwing.
      assertEquals("", Utils.get(url.replace("/echo", ":x"), 5));
      // Through a proxy (the same server), the request goes to it whatever the host.
      String proxied = Utils.post("http://backend.invalid/echo", "p", 5, null,
          new String[] {"127.0.0.1", String.valueOf(server.getAddress().getPort())});
      // The host name backend.invalid is a reserved name that never resolves, so this reply can
      // only have come through the proxy pair of host and port.
      assertEquals("POST null p application/x-www-form-urlencoded", proxied);
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0);
    }
    // With the server gone no headers come back, and the name is taken from the URL.
    assertEquals("a.txt", Utils.getFilename("http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt"));
  }

  @Test
  public void downloadKeepsTheServersNameInsideTheFolder() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The offered name climbs out of the folder with "../"; the asserts below check that
      // download keeps only the last part of the name.
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../list.abackup\"");
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("[]".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    server.start();
    try {
      File dir = temp.newFolder("downloads");
      File file = Utils.download("http://127.0.0.1:" + server.getAddress().getPort() + "/get", dir.getPath(), true, null);
      assertEquals(new File(dir, "list.abackup"), file);
      assertEquals("[]", Files.readString(file.toPath()));
      // Nothing may be written in the folder above dir.
      assertFalse(new File(temp.getRoot(), "list.abackup").exists());
    } finally {
      server.stop(0);
    }
  }

  /**
   * If exec drained only stdout, a child writing 1,000,000 bytes to stderr would fill that pipe
   * and block before echoing, so the timeout turns a hang into a failure.
   */
  @Test(timeout = 20000)
  public void execReadsAChildThatWritesMuchToStderr() throws Exception {
    File script = temp.newFile("noisy.sh");
    Files.writeString(script.toPath(), "head -c 1000000 /dev/zero >&2\necho done\n");
    // The trailing newline from echo is not part of the result.
    assertEquals("done", Utils.exec("sh " + script.getPath()));
  }

  @Test
  public void timestampsAndJsonKeepTheirValues() throws Exception {
    // A string of digits is read as milliseconds since the epoch, so getTime gives the same number
    // back.
    assertEquals(1797347038161L, Utils.parse_time("1797347038161").getTime());
    // Nulls are kept, both as list elements and as map values.
    assertEquals("[\"a\",null,{\"k\":null}]",
        Utils.toJson(Arrays.asList("a", null, Collections.singletonMap("k", null))));
  }

  @Test
  public void copyLeavesOutExcludedFilesAndFolders() throws Exception {
    File src = temp.newFolder("src");
    // Each file holds its own relative path as content, so the copy's content can be checked.
    for (String name : new String[] {"keep.txt", "skip.log", "build/out.txt", "docs/a.txt"}) {
      File file = new File(src, name);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), name);
    }
    File dest = new File(temp.getRoot(), "dest");
    // "*.log" excludes by pattern; "build/", with its trailing slash, excludes the whole build
    // folder.
    Utils.copy(src.getPath(), dest.getPath(), new String[] {"*.log", "build/"});

    assertTrue(new File(dest, "keep.txt").exists());
    assertEquals("docs/a.txt", Files.readString(new File(dest, "docs/a.txt").toPath()));
    assertFalse(new File(dest, "skip.log").exists());
    // The excluded folder is not even created empty.
    assertFalse(new File(dest, "build").exists());
    // A source that can't be read is an error, not a silent gap.
    assertThrows(IOException.class, () -> Utils.copy(new File(src, "missing.txt").getPath(), dest.getPath() + "/m.txt"));
  }

  @Test
  public void checkFileKeepsAnAbsolutePath() throws Exception {
    File taken = temp.newFile("list.abackup");
    String free = new File(temp.getRoot(), "other.abackup").getPath();
    assertEquals(free, Utils.check_file(free));
    // The taken name gets " (1)" before the extension, and the folder part of the path stays
    // absolute.
    assertEquals(temp.getRoot().getPath() + "/list (1).abackup", Utils.check_file(taken.getPath()));
  }

  @Test
  public void rmdirLeavesNothing() throws Exception {
    File dir = temp.newFolder("a");
    // The nested folders with a file in them make rmdir recurse rather than remove one empty
    // folder.
    new File(dir, "b/c").mkdirs();
    Files.writeString(new File(dir, "b/c/file.txt").toPath(), "x");
    Utils.rmdir(dir);
    assertFalse(dir.exists());
  }
}
