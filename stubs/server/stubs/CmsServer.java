/*
 * Replacement for the app's CMS, which can't be had here: the global config service, the user,
 * news and image services it names, its web pages (FAQ, terms, feedback) and the media host the
 * articles point at. It speaks the app's protocol (GET requests, XML answers) from the data set in
 * stubs/data/cms/ and keeps the changes users make (registrations, favourites, provider filters,
 * moods, views) in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CmsServer {

  static final String[] HOSTS = {
      "www.service.example", "user.service.example", "news.service.example",
      "images.service.example", "media.service.example" };

  static final class Article {
    int id, providerId, views;
    String title, description, pubDate, link;
    Set<Integer> tags = new LinkedHashSet<>();
    int[] moods = new int[16];
    List<Element> medias = new ArrayList<>();
    List<Element> adverts = new ArrayList<>();

    int moodTotal() {
      return Arrays.stream(moods).sum();
    }

    boolean hasMedia() {
      return !medias.isEmpty();
    }
  }

  static final class Region {
    int id;
    Element element;
    Map<String, String> settings = new LinkedHashMap<>();
    Map<Integer, Element> tags = new LinkedHashMap<>();
    List<Article> articles = new ArrayList<>();
    List<Integer> favorites, featured;
  }

  public static final class User {
    public String id, udid, handset;
    public int regionId;
    public List<Integer> favorites = new ArrayList<>();
    public List<Integer> filter = new ArrayList<>();
  }

  private static Element s_root;
  private static final Map<Integer, Region> REGIONS = new LinkedHashMap<>();
  private static final Map<Integer, Element> PROVIDERS = new LinkedHashMap<>();
  /** Users by id, with what they sent and set. */
  public static final Map<String, User> USERS = new HashMap<>();
  private static int s_nextUserId = 1001;

  private CmsServer() {
  }

  static void register() throws IOException {
    load();
    for (String host : HOSTS)
      StubServers.register(host, CmsServer::handle);
  }

  /** (Re)loads the data set, forgetting every change and user. */
  public static synchronized void load() throws IOException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(StubServers.resource("/cms/data.xml")));
      s_root = doc.getDocumentElement();
    } catch (Exception e) {
      throw new IOException("bad stub data", e);
    }
    REGIONS.clear();
    PROVIDERS.clear();
    USERS.clear();
    s_nextUserId = 1001;
    for (Element p : children(s_root, "Provider"))
      PROVIDERS.put(Integer.valueOf(p.getAttribute("ProviderId")), p);
    for (Element r : children(s_root, "Region")) {
      Region region = new Region();
      region.id = Integer.parseInt(r.getAttribute("RegionId"));
      region.element = r;
      for (Element s : children(r, "Setting"))
        region.settings.put(s.getAttribute("name"), s.getAttribute("value"));
      for (Element t : children(r, "Tag"))
        region.tags.put(Integer.valueOf(t.getAttribute("TagId")), t);
      for (Element a : children(r, "Article")) {
        Article article = new Article();
        article.id = Integer.parseInt(a.getAttribute("ArticleId"));
        article.providerId = Integer.parseInt(a.getAttribute("ProviderId"));
        article.views = Integer.parseInt(a.getAttribute("Views"));
        article.title = a.getAttribute("Title");
        article.description = a.getAttribute("Description");
        article.pubDate = a.getAttribute("PubDate");
        article.link = a.getAttribute("Link");
        article.tags.addAll(ids(a.getAttribute("Tags")));
        List<Integer> moods = ids(a.getAttribute("Moods"));
        for (int i = 0; i < moods.size(); i++)
          article.moods[i] = moods.get(i);
        article.medias.addAll(children(a, "Media"));
        article.adverts.addAll(children(a, "Advert"));
        region.articles.add(article);
      }
      region.favorites = ids(r.getAttribute("Favorites"));
      region.featured = ids(r.getAttribute("Featured"));
      REGIONS.put(region.id, region);
    }
  }

  private static synchronized void handle(HttpExchange ex) throws IOException {
    Map<String, String> q = StubServers.query(ex);
    String path = ex.getRequestURI().getPath();
    if (path.startsWith("/img/")) {
      image(ex, path.substring(5));
      return;
    }
    if (path.matches("/pages/(faq|terms|feedback)\\.html")) {
      StubServers.send(ex, 200, "text/html; charset=utf-8", StubServers.resource("/cms" + path));
      return;
    }
    switch (path) {
      case "/i.img": resized(ex, q); return;
      case "/icon.img": icon(ex, q); return;
      case "/Config/GetConfig": getConfig(ex, q); return;
    }
    Region region = REGIONS.get(intParam(q, "RegionId", -1));
    if (region == null || !"10".equals(q.get("Version"))) {
      StubServers.send(ex, 400, "text/plain", "unknown region or version");
      return;
    }
    switch (path) {
      case "/Config/GetSession": xml(ex, getSession(region, q)); break;
      case "/Flow/GetHome": xml(ex, getHome(region, q)); break;
      case "/Flow/GetArticles": xml(ex, getArticles(region, q)); break;
      case "/Flow/GetTags": xml(ex, getRelatedTags(region, q)); break;
      case "/Search/GetTopTags": xml(ex, getTopTags(region, q)); break;
      case "/Search/GetTags": xml(ex, searchTags(region, q)); break;
      case "/Share/GetTemplate": xml(ex, getTemplate(region, q)); break;
      case "/Flow/GetProviders": xml(ex, getProviders(region)); break;
      case "/Flow/UpdateProviders": user(q).filter = ids(q.get("Filter")); empty(ex); break;
      case "/Stat/SetStat": setStat(region, q); empty(ex); break;
      case "/Flow/SetArticleRate": rate(region, q); empty(ex); break;
      case "/Flow/SaveTag":
      case "/Flow/RemoveTag": user(q).favorites = ids(q.get("Tags")); empty(ex); break;
      default: StubServers.send(ex, 404, "text/plain", "no such call " + path);
    }
  }

  // ---------------------------------------------------------------- config and session

  private static void getConfig(HttpExchange ex, Map<String, String> q) throws IOException {
    Region region = REGIONS.get(intParam(q, "RegionId", -1));
    for (Region r : REGIONS.values()) {
      if (region == null && r.element.getAttribute("Country").equalsIgnoreCase(q.getOrDefault("Country", "")))
        region = r;
    }
    for (Region r : REGIONS.values()) {
      if (region == null && r.element.getAttribute("Language").equalsIgnoreCase(q.getOrDefault("Language", "")))
        region = r;
    }
    if (region == null)
      region = REGIONS.values().iterator().next();
    // a user who changes region takes the favourites and filter along
    User user = USERS.get(q.get("OldUserId"));
    if (user != null)
      user.regionId = region.id;
    StringBuilder out = new StringBuilder("<Config>");
    for (Element s : children(child(s_root, "Config"), "Setting"))
      out.append(copy(s));
    out.append(setting("RegionId", "" + region.id)).append("</Config>");
    xml(ex, out.toString());
  }

  private static String getSession(Region region, Map<String, String> q) {
    String userId = q.get("UserId");
    if (userId == null) {
      User user = new User();
      user.id = "" + s_nextUserId++;
      user.udid = q.get("UDID");
      user.handset = q.get("HandsetName");
      user.regionId = region.id;
      user.favorites.addAll(region.favorites);
      USERS.put(user.id, user);
      userId = user.id;
    }
    StringBuilder out = new StringBuilder("<Config>");
    out.append(setting("UserId", userId));
    for (Element s : children(child(s_root, "Session"), "Setting"))
      out.append(copy(s));
    region.settings.forEach((k, v) -> out.append(setting(k, v)));
    for (Region r : REGIONS.values())
      out.append("<Region").append(attr("RegionId", r.id)).append(attr("Label", r.element.getAttribute("Label"))).append("/>");
    for (String name : new String[] { "Link", "AffiliationLink", "Advert" }) {
      for (Element e : children(region.element, name))
        out.append(copy(e));
    }
    return out.append("</Config>").toString();
  }

  private static User user(Map<String, String> q) {
    User user = USERS.get(q.get("UserId"));
    return user != null ? user : new User();
  }

  // ---------------------------------------------------------------- articles

  /** The articles of one tag: latest, most rated and most viewed hold all, gallery and video those with images or videos. */
  private static Predicate<Article> inTag(Region region, int tagId) {
    Element tag = region.tags.get(tagId);
    String kind = tag == null ? "" : tag.getAttribute("Kind");
    switch (kind) {
      case "latest": case "mooded": case "viewed": return a -> true;
      case "gallery": return Article::hasMedia;
      case "video": return a -> a.medias.stream().anyMatch(m -> m.hasAttribute("Link"));
      default: return a -> a.tags.contains(tagId);
    }
  }

  private static List<Article> articles(Region region, List<Integer> tags, List<Integer> filter) {
    Predicate<Article> in = a -> false;
    for (int tagId : tags)
      in = in.or(inTag(region, tagId));
    Predicate<Article> selected = in;
    return region.articles.stream().filter(a -> selected.test(a) && !filter.contains(a.providerId))
        .sorted(order(region, tags)).collect(Collectors.toList());
  }

  private static Comparator<Article> order(Region region, List<Integer> tags) {
    Comparator<Article> byId = Comparator.comparingInt((Article a) -> a.id).reversed();
    if (tags.size() == 1 && region.tags.containsKey(tags.get(0))) {
      String kind = region.tags.get(tags.get(0)).getAttribute("Kind");
      if (kind.equals("mooded"))
        return Comparator.comparingInt(Article::moodTotal).reversed().thenComparing(byId);
      if (kind.equals("viewed"))
        return Comparator.comparingInt((Article a) -> a.views).reversed().thenComparing(byId);
    }
    return byId;
  }

  private static String getArticles(Region region, Map<String, String> q) {
    int articleId = intParam(q, "ArticleId", -1);
    List<Article> all;
    if (articleId != -1) {
      all = region.articles.stream().filter(a -> a.id == articleId).collect(Collectors.toList());
    } else {
      all = articles(region, ids(q.get("Tags")), ids(q.get("Filter")));
    }
    int from = 0;
    int bottom = intParam(q, "BottomArticleId", 0);
    for (int i = 0; bottom != 0 && i < all.size(); i++) {
      if (all.get(i).id == bottom)
        from = i + 1;
    }
    int size = intParam(q, "PageSize", all.size());
    StringBuilder out = new StringBuilder("<Articles").append(attr("Nb", all.size())).append(">");
    for (Article a : all.subList(from, Math.min(all.size(), from + size)))
      article(out, region, a, true);
    return out.append("</Articles>").toString();
  }

  private static void article(StringBuilder out, Region region, Article a, boolean withTags) {
    out.append("<Article").append(attr("ArticleId", a.id)).append(attr("Index", a.id))
        .append(attr("ProviderId", a.providerId))
        .append(attr("ProviderName", PROVIDERS.get(a.providerId).getAttribute("Name")))
        .append(attr("Title", a.title)).append(attr("Description", a.description)).append(attr("PubDate", a.pubDate));
    if (!a.link.isEmpty())
      out.append(attr("Link", a.link)).append(attr("ShareLink", a.link));
    out.append(attr("MoodTotal", a.moodTotal()))
        .append(attr("Moods", Arrays.stream(a.moods).mapToObj(String::valueOf).collect(Collectors.joining(","))))
        .append(attr("Views", a.views)).append(">");
    for (Element m : a.medias)
      out.append(copy(m));
    if (withTags) {
      for (int tagId : a.tags) {
        if (!isSpecial(region, tagId))
          out.append(tag(region, tagId, 0, 0, 0, 0, -1)).append("/>");
      }
      for (Element ad : a.adverts)
        out.append(copy(ad));
    }
    out.append("</Article>");
  }

  // ---------------------------------------------------------------- tags

  private static boolean isSpecial(Region region, int tagId) {
    return region.settings.containsValue("" + tagId);
  }

  private static String tag(Region region, int tagId, int nb, int newCount, int weight, int top, int last) {
    Element t = region.tags.get(tagId);
    StringBuilder out = new StringBuilder("<Tag").append(attr("TagId", tagId)).append(attr("Text", t.getAttribute("Text")));
    if (last >= 0) {
      out.append(attr("Nb", nb)).append(attr("New", newCount)).append(attr("Weight", weight))
          .append(attr("TopIndex", top)).append(attr("LastIndex", last));
    }
    if (t.hasAttribute("AffiliateLinkIds"))
      out.append(attr("AffiliateLinkIds", t.getAttribute("AffiliateLinkIds")));
    return out.toString();
  }

  /** A tag with its counts and the newest article that has an image as its preview. */
  private static void countedTag(StringBuilder out, Region region, int tagId, int lastIdx, int weight, List<Integer> filter) {
    List<Article> articles = articles(region, List.of(tagId), filter);
    int newCount = (int) articles.stream().filter(a -> a.id > lastIdx).count();
    int top = articles.stream().mapToInt(a -> a.id).max().orElse(0);
    out.append(tag(region, tagId, articles.size(), newCount, weight < 0 ? articles.size() : weight, top, lastIdx)).append(">");
    articles.stream().filter(Article::hasMedia).max(Comparator.comparingInt(a -> a.id))
        .ifPresent(a -> article(out, region, a, false));
    out.append("</Tag>");
  }

  private static String tags(Region region, List<Integer> tagIds, Map<Integer, Integer> weights, List<Integer> filter) {
    StringBuilder out = new StringBuilder("<Tags").append(attr("Nb", tagIds.size())).append(">");
    for (int tagId : tagIds)
      countedTag(out, region, tagId, 0, weights == null ? -1 : weights.get(tagId), filter);
    return out.append("</Tags>").toString();
  }

  private static String getHome(Region region, Map<String, String> q) {
    List<Integer> filter = ids(q.get("Filter"));
    StringBuilder out = new StringBuilder("<Tags>");
    if (q.get("Tags") == null) {
      for (int tagId : region.favorites)
        countedTag(out, region, tagId, 0, -1, filter);
    } else {
      for (String item : q.get("Tags").split(",")) {
        String[] parts = item.split("_");
        int tagId = Integer.parseInt(parts[0]);
        if (region.tags.containsKey(tagId))
          countedTag(out, region, tagId, parts.length > 1 ? Integer.parseInt(parts[1]) : 0, -1, filter);
      }
    }
    return out.append("</Tags>").toString();
  }

  private static List<Integer> page(List<Integer> all, Map<String, String> q) {
    int size = intParam(q, "PageSize", all.size());
    int from = Math.min(all.size(), intParam(q, "PageIndex", 0) * size);
    return all.subList(from, Math.min(all.size(), from + size));
  }

  /** Tags that share articles with the given ones, weighted by how many they share. */
  private static String getRelatedTags(Region region, Map<String, String> q) {
    List<Integer> given = ids(q.get("Tags"));
    List<Integer> filter = ids(q.get("Filter"));
    Map<Integer, Integer> weights = new HashMap<>();
    for (Article a : articles(region, given, filter)) {
      for (int tagId : a.tags) {
        if (!given.contains(tagId) && !isSpecial(region, tagId))
          weights.merge(tagId, 1, Integer::sum);
      }
    }
    List<Integer> related = new ArrayList<>(weights.keySet());
    related.sort(Comparator.comparing((Integer t) -> -weights.get(t)).thenComparing(t -> region.tags.get(t).getAttribute("Text")));
    return tags(region, page(related, q), weights, filter);
  }

  private static String getTopTags(Region region, Map<String, String> q) {
    List<Integer> regular = region.tags.keySet().stream().filter(t -> !isSpecial(region, t)).collect(Collectors.toList());
    List<Integer> result;
    switch (intParam(q, "TopType", 0)) {
      case 1: result = region.featured; break;
      case 2:
        result = new ArrayList<>(regular);
        result.sort(Comparator.comparingInt(t -> -articles(region, List.of(t), List.of()).stream().mapToInt(a -> a.views).sum()));
        break;
      case 3:
        result = new ArrayList<>(regular);
        result.sort(Comparator.comparing((Integer t) -> region.tags.get(t).getAttribute("Created")).reversed());
        break;
      default: result = Collections.emptyList();
    }
    return tags(region, result, null, List.of());
  }

  static String fold(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
  }

  /** Tags whose folded name, or a word of it, starts with the text. */
  private static String searchTags(Region region, Map<String, String> q) {
    String text = fold(q.getOrDefault("TextSearch", ""));
    List<Integer> found = new ArrayList<>();
    for (Map.Entry<Integer, Element> e : region.tags.entrySet()) {
      String name = fold(e.getValue().getAttribute("Text"));
      if (!text.isEmpty() && !isSpecial(region, e.getKey())
          && (name.startsWith(text) || Arrays.stream(name.split(" ")).anyMatch(w -> w.startsWith(text))))
        found.add(e.getKey());
    }
    return tags(region, page(found, q), null, List.of());
  }

  // ---------------------------------------------------------------- share, providers, user calls

  private static String getTemplate(Region region, Map<String, String> q) {
    int type = intParam(q, "ShareType", 0);
    int articleId = intParam(q, "ArticleId", -1);
    Map<String, String> fields = new LinkedHashMap<>();
    for (Element t : children(s_root, "Template")) {
      if (t.getAttribute("ShareType").equals("" + type)) {
        for (String name : new String[] { "Title", "Description", "Link" })
          fields.put(name, t.getAttribute(name));
      }
    }
    for (Article a : region.articles) {
      if (a.id == articleId) {
        fields.put("Title", a.title);
        fields.put("Description", a.description.replaceAll("<[^>]*>", ""));
        fields.put("Link", a.link);
        fields.put("Provider", PROVIDERS.get(a.providerId).getAttribute("Name"));
        fields.put("Media", a.hasMedia() ? a.medias.get(0).getAttribute("Url") : "");
      }
    }
    StringBuilder out = new StringBuilder("<Template>");
    fields.forEach((k, v) -> out.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
    return out.append("</Template>").toString();
  }

  private static String getProviders(Region region) {
    List<Integer> filter = ids(region.settings.get("DefaultFilter"));
    StringBuilder out = new StringBuilder("<Providers>");
    for (Element p : PROVIDERS.values()) {
      out.append("<Provider").append(attr("ProviderId", p.getAttribute("ProviderId")))
          .append(attr("Name", p.getAttribute("Name"))).append(attr("Description", p.getAttribute("Description")))
          .append(attr("Filter", "" + filter.contains(Integer.valueOf(p.getAttribute("ProviderId"))))).append("/>");
    }
    return out.append("</Providers>").toString();
  }

  private static Article article(Region region, String id) {
    for (Article a : region.articles) {
      if (("" + a.id).equals(id))
        return a;
    }
    return new Article();
  }

  private static void setStat(Region region, Map<String, String> q) {
    if ("1".equals(q.get("StatType")))
      article(region, q.get("Info1")).views++;
  }

  private static void rate(Region region, Map<String, String> q) {
    int mood = Integer.parseInt(q.get("Mood"));
    int[] moods = article(region, q.get("ArticleId")).moods;
    int i = Math.abs(mood) - 1;
    moods[i] = Math.max(0, moods[i] + Integer.signum(mood));
  }

  // ---------------------------------------------------------------- images

  private static void image(HttpExchange ex, String name) throws IOException {
    StubServers.send(ex, 200, "image/png", StubServers.resource("/cms/img/" + name));
  }

  /** An article image, scaled to fit (a), forced (f) or cropped (c) to w x h, as JPEG (j) or PNG (p). */
  private static void resized(HttpExchange ex, Map<String, String> q) throws IOException {
    String url = q.getOrDefault("u", "");
    BufferedImage src = ImageIO.read(new ByteArrayInputStream(StubServers.resource("/cms/img/" + url.substring(url.lastIndexOf('/') + 1))));
    int w = intParam(q, "w", src.getWidth()), h = intParam(q, "h", src.getHeight());
    double sx = (double) w / src.getWidth(), sy = (double) h / src.getHeight();
    int dx = 0, dy = 0, dw = w, dh = h;
    String a = q.getOrDefault("a", "a");
    if (!a.equals("f")) {
      double s = a.equals("c") ? Math.max(sx, sy) : Math.min(sx, sy);
      dw = (int) Math.round(src.getWidth() * s);
      dh = (int) Math.round(src.getHeight() * s);
      if (a.equals("a")) {
        w = dw;
        h = dh;
      }
      dx = (w - dw) / 2;
      dy = (h - dh) / 2;
    }
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(src, dx, dy, dw, dh, null);
    g.dispose();
    boolean png = "p".equals(q.get("f"));
    StubServers.send(ex, 200, png ? "image/png" : "image/jpeg", encode(out, png ? "png" : "jpg"));
  }

  /** A provider's icon: a square of its colour. */
  private static void icon(HttpExchange ex, Map<String, String> q) throws IOException {
    Element p = PROVIDERS.get(intParam(q, "id", -1));
    if (!"provider".equals(q.get("t")) || p == null) {
      StubServers.send(ex, 404, "text/plain", "no such icon");
      return;
    }
    BufferedImage out = new BufferedImage(intParam(q, "w", 16), intParam(q, "h", 16), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setColor(new Color(Integer.parseInt(p.getAttribute("Color"), 16)));
    g.fillRect(0, 0, out.getWidth(), out.getHeight());
    g.dispose();
    StubServers.send(ex, 200, "image/png", encode(out, "png"));
  }

  private static byte[] encode(BufferedImage image, String format) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, format, bytes);
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- helpers

  private static void xml(HttpExchange ex, String body) throws IOException {
    StubServers.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body);
  }

  private static void empty(HttpExchange ex) throws IOException {
    StubServers.send(ex, 200, null, new byte[0]);
  }

  private static int intParam(Map<String, String> q, String name, int defValue) {
    String v = q.get(name);
    return v == null || v.isEmpty() ? defValue : Integer.parseInt(v);
  }

  static List<Integer> ids(String list) {
    List<Integer> ids = new ArrayList<>();
    if (list != null) {
      for (String s : list.split(",")) {
        if (!s.trim().isEmpty())
          ids.add(Integer.valueOf(s.trim()));
      }
    }
    return ids;
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> list = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n instanceof Element && n.getNodeName().equals(name))
        list.add((Element) n);
    }
    return list;
  }

  private static Element child(Element parent, String name) {
    return children(parent, name).get(0);
  }

  private static String setting(String name, String value) {
    return "<Setting" + attr("name", name) + attr("value", value) + "/>";
  }

  /** An element of the data set as it is, with its attributes (no children). */
  private static String copy(Element e) {
    StringBuilder out = new StringBuilder("<").append(e.getTagName());
    for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node a = e.getAttributes().item(i);
      out.append(attr(a.getNodeName(), a.getNodeValue()));
    }
    return out.append("/>").toString();
  }

  private static String attr(String name, Object value) {
    return " " + name + "=\"" + escape(String.valueOf(value)) + "\"";
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
