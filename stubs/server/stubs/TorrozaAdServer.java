/*
 * A plain stand-in for the Torroza ad server, so that the SDK's code runs end to end: it answers
 * the rules download of ads.example and, on adserver.example, the ad requests (an HTML banner, an
 * RTB answer, a VAST video) built from the request's parameters, the media, tracking and click
 * URLs, and the reports, which it keeps and lists again per DCN (GET /adReport?dcn=...).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TorrozaAdServer {

  private static final String ADS = "http://adserver.example";
  private static final List<String[]> REPORTS = new ArrayList<>();

  private TorrozaAdServer() {
  }

  static void register() {
    StubServers.register("ads.example", TorrozaAdServer::rules);
    StubServers.register("adserver.example", TorrozaAdServer::ads);
  }

  /** POST /adRules (form body): a rule with a banner position and an interstitial one for the DCN. */
  private static void rules(HttpExchange ex) throws IOException {
    if (!ex.getRequestURI().getPath().equals("/adRules")) {
      StubServers.send(ex, 404, "text/plain", "");
      return;
    }
    String dcn = "";
    for (String pair : new String(StubServers.body(ex), StandardCharsets.UTF_8).split("&")) {
      if (pair.startsWith("dcn="))
        dcn = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
    }
    if (dcn.isEmpty() || dcn.equals("null")) {
      StubServers.send(ex, 200, "application/json", "{\"error\":\"unknown dcn\"}");
      return;
    }
    ex.getResponseHeaders().add("Set-Cookie", "dcn=" + dcn.hashCode() + "; Path=/");
    StubServers.send(ex, 200, "application/json", "{\"dcn\":\"" + dcn + "\",\"ttl\":3600000,\"positions\":["
        + "{\"name\":\"header\",\"adTags\":[" + tag("101", "house-banner", "TORROZA", "/ad/banner") + "]},"
        + "{\"name\":\"interstitial\",\"adTags\":[" + tag("201", "house-video", "VAST", "/ad/vast") + ","
        + tag("202", "rtb-full", "RTB", "/ad/rtb") + "]}]}");
  }

  private static String tag(String id, String name, String network, String path) {
    return "{\"tagId\":\"" + id + "\",\"name\":\"" + name + "\",\"networkId\":\"" + network
        + "\",\"useSDK\":false,\"adRequestUrl\":\"" + ADS + path + "\"}";
  }

  private static void ads(HttpExchange ex) throws IOException {
    Map<String, String> q = StubServers.query(ex);
    String pos = q.getOrDefault("pos", "");
    String dcn = q.getOrDefault("dcn", "");
    String link = "http://example.org/landing?pos=" + pos;
    String banner = "<a href=\"" + link + "\"><img src=\"" + ADS + "/media/banner.png\" width=\"320\" height=\"50\""
        + " alt=\"Ad for " + dcn + " at " + pos + "\"/></a>";
    switch (ex.getRequestURI().getPath()) {
      case "/ad/banner":
        StubServers.send(ex, 200, "text/html", banner);
        break;
      case "/ad/rtb":
        StubServers.send(ex, 200, "application/json", "{\"ad\":\"" + banner.replace("\"", "\\\"")
            + "\",\"ad_pru\":\"0.50\",\"ad_buyer\":\"stand-in\"}");
        break;
      case "/ad/vast":
        StubServers.send(ex, 200, "text/xml", vast(pos, link));
        break;
      case "/media/banner.png":
        StubServers.send(ex, 200, "image/png", StubServers.resource("/torroza/banner.png"));
        break;
      case "/media/ad.mp4":
        StubServers.send(ex, 200, "video/mp4", StubServers.resource("/torroza/ad.mp4"));
        break;
      case "/track":
      case "/click":
        StubServers.send(ex, 204, null, "");
        break;
      case "/adReport":
        report(ex, q);
        break;
      default:
        StubServers.send(ex, 204, null, "");  // no ad for this tag
    }
  }

  private static String vast(String pos, String link) {
    StringBuilder events = new StringBuilder();
    for (String e : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close"})
      events.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(track(pos, e)).append("]]></Tracking>");
    return "<VAST version=\"2.0\"><Ad id=\"" + pos + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + pos
        + "</AdTitle><Impression><![CDATA[" + track(pos, "impression") + "]]></Impression>"
        + "<Creatives><Creative><Linear><Duration>00:00:02</Duration><TrackingEvents>" + events + "</TrackingEvents>"
        + "<VideoClicks><ClickThrough><![CDATA[" + link + "]]></ClickThrough><ClickTracking><![CDATA["
        + track(pos, "click") + "]]></ClickTracking></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\""
        + " type=\"video/mp4\" bitrate=\"100\" width=\"160\" height=\"90\"><![CDATA[" + ADS + "/media/ad.mp4]]>"
        + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
  }

  private static String track(String pos, String event) {
    return ADS + "/track?pos=" + pos + "&e=" + event;
  }

  /** POST keeps a report (JSON with its "dcn"); GET lists the kept ones of ?dcn= as a JSON array. */
  private static void report(HttpExchange ex, Map<String, String> q) throws IOException {
    StringBuilder list = new StringBuilder("[");
    synchronized (REPORTS) {
      if (ex.getRequestMethod().equals("POST")) {
        String body = new String(StubServers.body(ex), StandardCharsets.UTF_8);
        REPORTS.add(new String[] {body.replaceFirst("(?s).*\"dcn\":\"([^\"]*)\".*", "$1"), body});
      }
      for (String[] r : REPORTS) {
        if (r[0].equals(q.get("dcn")))
          list.append(list.length() > 1 ? "," : "").append(r[1]);
      }
    }
    StubServers.send(ex, 200, "application/json", list.append("]").toString());
  }
}
