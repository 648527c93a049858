/*
 * Plain stand-in for the Twitter and Facebook services the share screens post to (sign-in
 * services are not rebuilt): sign-in is accepted for non-empty credentials, a session token is
 * handed out, and each post is recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SocialServer {

  /** The posts each network received, as the fields they were sent with. */
  public static final List<Map<String, String>> TWEETS = new ArrayList<>();
  public static final List<Map<String, String>> FACEBOOK_POSTS = new ArrayList<>();

  /** Session tokens and whom they belong to. */
  private static final Map<String, String> SESSIONS = new HashMap<>();

  private SocialServer() {
  }

  static void register() {
    StubServers.register("api.twitter.example", SocialServer::twitter);
    StubServers.register("graph.facebook.example", SocialServer::facebook);
  }

  private static Map<String, String> form(HttpExchange ex) throws IOException {
    String body = new String(StubServers.body(ex), StandardCharsets.UTF_8);
    return StubServers.parse(body);
  }

  private static String signIn(String user) {
    String token = "t" + (SESSIONS.size() + 1) + "-" + Integer.toHexString(user.hashCode());
    SESSIONS.put(token, user);
    return token;
  }

  private static synchronized void twitter(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = path.equals("/account/verify_credentials") ? StubServers.query(ex) : form(ex);
    boolean app = !q.getOrDefault("oauth_consumer_key", "").isEmpty();
    String user = SESSIONS.get(q.get("oauth_token"));
    switch (path) {
      case "/oauth/access_token":
        String name = q.getOrDefault("x_auth_username", "");
        // Any non-empty user name, password and consumer secret sign in here, whereas Twitter
        // checks the credentials and the request's OAuth signature, which this stub never reads.
        if (app && !name.isEmpty() && !q.getOrDefault("x_auth_password", "").isEmpty()
            && !q.getOrDefault("oauth_consumer_secret", "").isEmpty()) {
          StubServers.send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + signIn(name) + "&screen_name=" + name);
          return;
        }
        break;
      case "/account/verify_credentials":
        if (app && user != null) {
          StubServers.send(ex, 200, "application/x-www-form-urlencoded", "screen_name=" + user);
          return;
        }
        break;
      case "/statuses/update":
        if (app && user != null && !q.getOrDefault("status", "").isEmpty()) {
          q.put("user", user);
          TWEETS.add(q);
          StubServers.send(ex, 200, "application/x-www-form-urlencoded", "id=" + TWEETS.size());
          return;
        }
        break;
    }
    StubServers.send(ex, 401, "text/plain", "not signed in");
  }

  private static synchronized void facebook(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> q = form(ex);
    // A non-empty client_id alone yields an app token in this stub, whereas Facebook also requires
    // a valid client secret.
    if (path.equals("/oauth/access_token") && !q.getOrDefault("client_id", "").isEmpty()) {
      StubServers.send(ex, 200, "application/x-www-form-urlencoded", "access_token=" + signIn("app" + q.get("client_id")));
    } else if (path.equals("/me/feed") && SESSIONS.containsKey(q.get("access_token"))) {
      FACEBOOK_POSTS.add(q);
      StubServers.send(ex, 200, "application/x-www-form-urlencoded", "id=" + FACEBOOK_POSTS.size());
    } else {
      StubServers.send(ex, 401, "text/plain", "not signed in");
    }
  }
}
