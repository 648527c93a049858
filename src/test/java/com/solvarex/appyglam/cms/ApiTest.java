/*
 * Exercises the CMS client API against the stub servers: session registration and reload, home and
 * flow pages, tags, share templates, providers and filters, moods, favourites, images, and error
 * cases. setUp resets the stub data and the process state through TestSupport.freshStart and opens
 * a session, so each test starts with one registered user. Tests call TestSupport.freshProcess to
 * act as a restart, after which API must work from what it saved. Changes sent to the server are
 * checked by polling the CmsServer user record with waitFor until it matches.
 */
package com.solvarex.appyglam.cms;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpError;
import android.graphics.Bitmap;
import org.robolectric.RuntimeEnvironment;
import com.solvarex.appyglam.Config;
import com.solvarex.appyglam.TestSupport;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.CmsServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  private Context ctx;

  @Before
  public void setUp() throws Exception {
    ctx = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    // Opening a session here makes getUserId and the tag ids available to every test.
    API.getSession(ctx);
  }

  /**
   * A tag with only its id set, enough for the calls that send tag ids.
   */
  private static Tag tag(int id) {
    Tag tag = new Tag();
    tag.id = id;
    return tag;
  }

  private static ArrayList<Tag> tags(int... ids) {
    ArrayList<Tag> list = new ArrayList<>();
    for (int id : ids)
      list.add(tag(id));
    return list;
  }

  private static List<Integer> ids(List<News> flow) {
    return flow.stream().map(n -> n.id).collect(Collectors.toList());
  }

  private static List<String> names(List<Tag> tags) {
    return tags.stream().map(t -> t.name).collect(Collectors.toList());
  }

  @Test
  public void sessionRegistersTheUserAndIsReloadedInANewProcess() throws Exception {
    String userId = API.getUserId();
    // The first session registers exactly one user on the server.
    assertEquals(1, CmsServer.USERS.size());
    assertEquals(userId, CmsServer.USERS.keySet().iterator().next());
    assertEquals("1", API.getRegionId());
    assertEquals(1, API.getTagId(Tag.LATEST_NEWS));
    assertEquals(8, API.getTagId(Tag.VIDEOS));
    assertEquals(2, API.getRegions(ctx).size());
    assertEquals("mailto:contact@service.example", API.getUrl("contact"));

    // After freshProcess the in-memory state is gone; the new session sends the saved user id, so
    // the server still counts one user.
    TestSupport.freshProcess();
    API.getSession(ctx);
    assertEquals("the saved user id is sent, not a new registration", 1, CmsServer.USERS.size());
    assertEquals(userId, API.getUserId());
    // A tag other than latest news shows the whole tag table was loaded again.
    assertEquals(5, API.getTagId(Tag.MOST_RATED));
  }

  @Test
  public void aSessionWithFewerLinksAndAdvertsLeavesNoneOfTheOldOnesToReload() throws Exception {
    Tag rugby = Tag.makeTag(ctx, 110, "Rugby", null);
    assertEquals(2, API.getLinks(ctx, rugby).size());
    // Switching to region 2 and opening a session there brings fewer links and no Bottom adverts;
    // after the restart the old region's two links must not come back from saved data.
    API.getConfig(ctx, 2);
    API.getSession(ctx);
    TestSupport.freshProcess();
    assertEquals(1, API.getLinks(ctx, rugby).size());
    assertTrue(API.getAdverts(ctx, "Bottom").isEmpty());
  }

  @Test
  public void aSessionAnsweredByAMaintenancePageKeepsTheLinks() throws Exception {
    // The user host answers with an HTML page, which API rejects with ParseException; the links
    // saved by the earlier session must survive that failure.
    StubServers.register("user.service.example", ex -> StubServers.send(ex, 200, "text/html", "<html>Back soon</html>"));
    try {
      API.getSession(ctx);
      fail();
    } catch (ParseException expected) {
    } finally {
      StubServers.stop();
      StubServers.start();
    }
    assertEquals(2, API.getLinks(ctx, Tag.makeTag(ctx, 10, "Football", null)).size());
  }

  @Test
  public void homeTagsCountWhatIsNewSinceTheLastIndex() throws Exception {
    ArrayList<Tag> home = API.getHome(ctx, null, null);
    assertEquals(Arrays.asList("Football", "Elections", "Space"), names(home));
    Tag football = home.get(0);
    // On a first load no lastIdx is given, so all 3 of Football's news count as new and topIdx is
    // its newest id, 1012.
    assertEquals(3, football.count);
    assertEquals(3, football.newCount);
    assertEquals(1012, football.topIdx);
    assertEquals(1012, football.news.id);

    // With lastIdx 1001 only the two newer of Football's three news count, so newCount is 2;
    // Space's lastIdx equals its topIdx, which gives 0.
    football.lastIdx = 1001;
    Tag space = home.get(2);
    space.lastIdx = space.topIdx;
    ArrayList<Tag> again = API.getHome(ctx, new ArrayList<>(Arrays.asList(football, space)), null);
    assertEquals(2, again.get(0).newCount);
    // The lastIdx passed in is kept on the returned tag.
    assertEquals(1001, again.get(0).lastIdx);
    assertEquals(0, again.get(1).newCount);
  }

  @Test
  public void flowPagesFollowOnAndLeaveOutFilteredProviders() throws Exception {
    ArrayList<Provider> filter = API.getDefaultFilter(ctx);
    ArrayList<Tag> latest = tags(Tag.LATEST_NEWS);
    // A page starts after the id passed in: offset 0 gives the newest five, 1008 gives the next
    // five, and 1002 leaves only 1001.
    ArrayList<News> first = API.getFlow(ctx, latest, filter, 0, 5);
    // The gaps at 1010 and 1006 are news whose providers the default filter leaves out.
    assertEquals(Arrays.asList(1013, 1012, 1011, 1009, 1008), ids(first));
    // getFlow also stores the total in the tag passed in: 11 news under latest.
    assertEquals(11, latest.get(0).count);
    ArrayList<News> next = API.getFlow(ctx, latest, filter, 1008, 5);
    assertEquals(Arrays.asList(1007, 1005, 1004, 1003, 1002), ids(next));
    assertEquals(Arrays.asList(1001), ids(API.getFlow(ctx, latest, filter, 1002, 5)));

    News news = first.get(1);
    assertEquals("Coach leaves the club.", news.title);
    assertEquals("City Wire", news.provName);
    assertEquals("Football", news.tags.get(0).name);
    assertEquals("http://media.service.example/img/stadium.png", news.medias.get(0).url);
    assertEquals("the same media fetched again", news.medias.get(0), API.getFlow(ctx, latest, filter, 0, 5).get(1).medias.get(0));

    // With no filter, the first most-rated news is 1005.
    assertEquals("most rated first", 1005, API.getFlow(ctx, tags(Tag.MOST_RATED), null, 0, 1).get(0).id);
  }

  @Test
  public void relatedTopAndSearchedTags() throws Exception {
    ArrayList<Tag> cloud = API.getTags(ctx, null, null, 0, 40);
    assertEquals("Smartphones", cloud.get(0).name);
    assertEquals(20, cloud.get(0).weight);
    // Passing tag 10 asks only for the tags related to it.
    assertEquals(Arrays.asList("Olympic Games"), names(API.getTags(ctx, tags(10), null, 0, 40)));

    assertEquals(Arrays.asList("Football", "Space", "Climate"), names(API.getTopTags(ctx, API.FEATURED_TAGS)));
    assertEquals("Football", API.getTopTags(ctx, API.MOST_POPULAR_TAGS).get(0).name);
    assertEquals("Olympic Games", API.getTopTags(ctx, API.LAST_ADDED_TAGS).get(0).name);

    // Search ignores case and accents: élec finds Elections and gam matches inside Olympic Games.
    assertEquals(Arrays.asList("Elections"), names(API.getTags(ctx, "élec", 0, 30)));
    assertEquals(Arrays.asList("Olympic Games"), names(API.getTags(ctx, "gam", 0, 30)));
    assertTrue(API.getTags(ctx, "zz", 0, 30).isEmpty());
  }

  @Test
  public void shareTemplatesForANewsAndForTheApp() throws Exception {
    News news = API.getFlow(ctx, tags(10), null, 0, 1).get(0);
    java.util.Properties t = API.getTemplate(ctx, API.SHARE_NEWS_BY_FACEBOOK, news);
    // News 1012's title ends with a period, which the template's Title leaves out.
    assertEquals("Coach leaves the club", t.getProperty("Title"));
    assertEquals("City Wire", t.getProperty("Provider"));
    assertEquals("http://media.service.example/img/stadium.png", t.getProperty("Media"));
    assertEquals("AppyGlam for Android", API.getTemplate(ctx, API.SHARE_APP_BY_EMAIL, null).getProperty("Title"));
  }

  @Test
  public void providersCarryTheDefaultFilterAndTheUsersChoiceReachesTheServer() throws Exception {
    ArrayList<Provider> providers = API.getProviders(ctx);
    // Tech Times, the fourth provider, is in the default filter and the first one is not.
    assertEquals(4, providers.size());
    assertEquals("Tech Times", providers.get(3).name);
    assertTrue(providers.get(3).filter);
    assertFalse(providers.get(0).filter);

    // The server's list becomes [1, 4]: the first provider, now filtered, joins the one filtered
    // by default.
    providers.get(0).filter = true;
    API.updateFilter(ctx, providers);
    CmsServer.User user = CmsServer.USERS.get(API.getUserId());
    waitFor(() -> user.filter.equals(Arrays.asList(1, 4)));
  }

  @Test
  public void moodsAreAddedAndWithdrawn() throws Exception {
    News news = API.getFlow(ctx, tags(11), null, 0, 1).get(0);
    // News under tag 11 starts with 3 ratings; rating it 4 counts at index 3, moving it from 1 to
    // 2, and unrating takes it back to 1.
    assertEquals(3, news.ratings);
    API.rateNews(ctx, news, 4);
    waitFor(() -> flowRates(11)[3] == 2);
    API.unrateNews(ctx, news, 4);
    waitFor(() -> flowRates(11)[3] == 1);
    assertArrayEquals(new int[] { 0, 0, 2, 1, 0 }, Arrays.copyOf(flowRates(11), 5));
  }

  /**
   * Wraps checked exceptions so the helper can be called inside a BooleanSupplier.
   */
  private int[] flowRates(int tagId) {
    try {
      return API.getFlow(ctx, tags(tagId), null, 0, 1).get(0).rates;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void favouritesAreMirroredOnTheServer() throws Exception {
    CmsServer.User user = CmsServer.USERS.get(API.getUserId());
    // The list passed with the tag added or removed is what the server's favourites end up as.
    API.addTag(ctx, tag(13), tags(10, 13));
    waitFor(() -> user.favorites.equals(Arrays.asList(10, 13)));
    API.removeTag(ctx, tag(10), tags(13));
    waitFor(() -> user.favorites.equals(Arrays.asList(13)));
  }

  @Test
  public void imagesAndProviderIconsAreFetchedAndDecoded() throws Exception {
    // With FLAG_CROP the bitmap fills 100×80 exactly; without it the image fits inside that box
    // keeping its proportions, so its height comes out 63.
    String url = API.getImageUrl(ctx, "http://media.service.example/img/court.png", 100, 80, API.FLAG_CROP);
    Bitmap cropped = BitmapFactory.decodeUrl(url);
    assertEquals(100, cropped.getWidth());
    assertEquals(80, cropped.getHeight());
    Bitmap fitted = BitmapFactory.decodeUrl(API.getImageUrl(ctx, "http://media.service.example/img/court.png", 100, 80, 0));
    assertEquals(100, fitted.getWidth());
    assertEquals(63, fitted.getHeight());
    Bitmap icon = API.getProviderIcon(ctx, 2, 40);
    assertNotNull(icon);
    // The icon size is given in dp: 40 times the display density, in pixels.
    assertEquals((int) (40 * ctx.getResources().getDisplayMetrics().density), icon.getWidth());
  }

  @Test
  public void aServerErrorFailsTheCall() throws Exception {
    TestSupport.freshProcess();
    // A path the stub answers with an error status; the URL is put back in finally so later tests
    // see the production URL.
    Config.get(ctx).SERVICE_URL = "http://www.service.example/none";
    try {
      API.getSession(ctx);
      fail();
    } catch (HttpError expected) {
    } finally {
      Config.get(ctx).SERVICE_URL = Config.PROD_SERVICE_URL;
    }
  }

  @Test(expected = ParseException.class)
  public void aMalformedAnswerIsAParseError() throws Exception {
    // TagId must be a number, so "x" makes the parser throw ParseException.
    Parser.parseTags(new ByteArrayInputStream("<Tags><Tag TagId=\"x\" Text=\"a\"/></Tags>".getBytes(StandardCharsets.UTF_8)), null);
  }
}
