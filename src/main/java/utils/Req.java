package utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request, made as Utils.getURLConnection makes it: a GET while no data is set, otherwise a
 * POST carrying the data as its body. The timeout is in seconds, 0 or less leaving the connection's own.
 */
public class Req {

  private final String url;
  private String data = null;
  private int timeout = 0;
  private Map<String, String> headers = null;
  private Proxy proxy = Proxy.NO_PROXY;
  private HttpURLConnection conn = null;

  public Req(String url) {
    this.url = url;
  }

  public Req setData(String data) {
    this.data = data;
    return this;
  }

  public Req setTimeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public Req setHeaders(Map<String, String> headers) {
    this.headers = headers;
    return this;
  }

  /** An HTTP proxy; with no port the HTTP default, 80. */
  public Req setProxy(String host, String port) {
    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port == null ? 80 : Integer.parseInt(port)));
    return this;
  }

  public Req exec() throws IOException {
    conn = Utils.getURLConnection(url, data, timeout, headers, null, proxy);
    if (data != null) {
      try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
        out.write(data.getBytes(StandardCharsets.UTF_8));
      }
    }
    conn.getResponseCode();
    return this;
  }

  /** The response body; throws for an error status, as its stream does. */
  public String text() throws IOException {
    try {
      return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      conn.disconnect();
    }
  }
}
