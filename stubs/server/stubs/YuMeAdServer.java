/*
 * A plain stand-in for the video ad server (the YuMeServerUrl of GetSession): playlists for a
 * domain it knows (fill) or does not know (no fill), the ad's media file (HEAD, GET, Range), its
 * trackers (hits counted for the tests) and an overlay image. The media is made-up bytes, as the
 * test player does not decode.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class YuMeAdServer {

  public static final String HOST = "video.adserver.example";
  /** The domain id that gets an ad; any other gets none. */
  public static final String DOMAIN = "appyglam";

  private static final byte[] MEDIA = new byte[6000];
  private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

  /** While set, a media GET stops half-way until it opens (a stalled network). */
  public static volatile CountDownLatch mediaGate;
  /** When set, the media HEAD has no Content-Length (headWithoutLength) or the GET is chunked (chunkedMedia). */
  public static volatile boolean headWithoutLength, chunkedMedia;
  /** The Range header of the last media GET, or null. */
  public static volatile String lastRange;

  static {
    for (int i = 0; i < MEDIA.length; i++)
      MEDIA[i] = (byte) (i * 31 + 7);
  }

  private YuMeAdServer() {
  }

  static void register() {
    StubServers.register(HOST, YuMeAdServer::handle);
  }

  public static byte[] media() {
    return MEDIA.clone();
  }

  /** Requests seen, by key: "pf_playlist:domain", "playlist:domain", "HEAD media", "GET media", "track:ev", "catalog:id". */
  public static int hits(String key) {
    AtomicInteger n = HITS.get(key);
    return n == null ? 0 : n.get();
  }

  public static void reset() {
    HITS.clear();
    lastRange = null;
    mediaGate = null;
    headWithoutLength = chunkedMedia = false;
  }

  private static void count(String key) {
    HITS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
  }

  private static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = StubServers.query(ex);
    String base = "http://" + ex.getRequestHeaders().getFirst("Host");
    if (path.equals("/pf_playlist") || path.equals("/playlist")) {
      String domain = q.getOrDefault("domain", "");
      count(path.substring(1) + ":" + domain);
      StubServers.send(ex, 200, "text/xml", playlist(base, domain, q.get("block")));
    } else if (path.equals("/media/ad1.mp4")) {
      count(ex.getRequestMethod() + " media");
      sendMedia(ex);
    } else if (path.equals("/track")) {
      count("track:" + q.get("ev"));
      if (q.containsKey("ad_catalog"))
        count("catalog:" + q.get("ad_catalog"));
      StubServers.send(ex, 200, "image/gif", new byte[0]);
    } else if (path.equals("/img/logo.png")) {
      BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      StubServers.send(ex, 200, "image/png", out.toByteArray());
    } else {
      StubServers.send(ex, 404, "text/plain", "not found");
    }
  }

  private static String playlist(String base, String domain, String block) {
    String unfilled = "<tracker type=\"unfilled\" url=\"" + base + "/track?ev=unfilled&amp;domain=" + domain + "\"/>";
    if (!DOMAIN.equals(domain) || !"preroll".equals(block))
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist refresh_interval=\"60\">" + unfilled + "</playlist>\n";
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<playlist refresh_interval=\"300\" ad_catalog=\"cat-1\">" + unfilled + "\n"
        + " <item id=\"ad1\" prefetched=\"false\" source_url=\"" + base + "/media/ad1.mp4\" content_url=\"" + base + "/click/ad1\">\n"
        + "  <media_asset id=\"m1\" mime_type=\"video/mp4\" title=\"Pre-roll\" url=\"" + base + "/media/ad1.mp4\"/>\n"
        + "  <tracker type=\"filled\" url=\"" + base + "/track?ev=filled&amp;ad=ad1\"/>\n"
        + "  <tracker type=\"start\" url=\"" + base + "/track?ev=start&amp;ad=ad1\"/>\n"
        + "  <tracker type=\"complete\" url=\"" + base + "/track?ev=complete&amp;ad=ad1\"/>\n"
        + "  <image_overlay position=\"top_right\" url=\"" + base + "/img/logo.png\"/>\n"
        + " </item>\n</playlist>\n";
  }

  private static void sendMedia(HttpExchange ex) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "video/mp4");
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (ex.getRequestMethod().equals("HEAD")) {
      if (!headWithoutLength)
        ex.getResponseHeaders().set("Content-Length", String.valueOf(MEDIA.length));
      ex.sendResponseHeaders(200, -1);
      return;
    }
    int from = 0;
    String range = lastRange = ex.getRequestHeaders().getFirst("Range");
    Matcher m = range == null ? null : RANGE.matcher(range);
    if (m != null && m.matches()) {
      from = Integer.parseInt(m.group(1));
      if (from >= MEDIA.length) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + MEDIA.length);
        StubServers.send(ex, 416, null, new byte[0]);
        return;
      }
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (MEDIA.length - 1) + "/" + MEDIA.length);
    }
    ex.sendResponseHeaders(from > 0 ? 206 : 200, chunkedMedia ? 0 : MEDIA.length - from);
    try (OutputStream out = ex.getResponseBody()) {
      int half = from + (MEDIA.length - from) / 2;
      out.write(MEDIA, from, half - from);
      out.flush();
      CountDownLatch gate = mediaGate;
      if (gate != null) {
        try {
          gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      out.write(MEDIA, half, MEDIA.length - half);
    }
  }
}
