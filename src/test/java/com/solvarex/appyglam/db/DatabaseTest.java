/*
 * Checks the files Database writes: favourites downloaded once and then read offline, saved news,
 * packed news flags, the provider filter, and files set aside on a region change. Each test starts
 * from freshStart and an open session, and uses API calls against the stub servers to get the data
 * it saves.
 */
package com.solvarex.appyglam.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseIntArray;
import com.solvarex.appyglam.TestSupport;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Provider;
import com.solvarex.appyglam.cms.Tag;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  private Context ctx;

  @Before
  public void setUp() throws Exception {
    ctx = RuntimeEnvironment.getApplication();
    TestSupport.freshStart();
    API.getSession(ctx);
  }

  @Test
  public void favouritesAreDownloadedOnceThenReadFromTheFile() throws Exception {
    ArrayList<Tag> first = Database.loadFavorites(ctx);
    assertEquals(3, first.size());
    assertEquals(1012, first.get(0).topIdx);
    // With the servers stopped, the second load can only come from the file the first load wrote.
    StubServers.stop();
    try {
      ArrayList<Tag> again = Database.loadFavorites(ctx);
      assertEquals("Football", again.get(0).name);
      assertEquals(1012, again.get(0).topIdx);
    } finally {
      StubServers.start();
    }
  }

  @Test
  public void savedNewsFlagsAndFilterRoundTrip() throws Exception {
    Tag football = Tag.makeTag(ctx, 10, "Football", null);
    ArrayList<News> flow = API.getFlow(ctx, new ArrayList<>(Arrays.asList(football)), null, 0, 2);
    Database.saveNews(ctx, flow);
    ArrayList<News> saved = Database.loadNews(ctx);
    assertEquals(Arrays.asList(1012, 1009), Arrays.asList(saved.get(0).id, saved.get(1).id));
    assertEquals(flow.get(0).pubDate, saved.get(0).pubDate);
    assertEquals(flow.get(0).medias.get(0).url, saved.get(0).medias.get(0).url);
    assertEquals("Football", saved.get(0).tags.get(0).name);

    SparseIntArray flags = new SparseIntArray();
    for (int id = 1; id <= 5; id++)
      flags.put(id, Database.NEWS_READ_FLAG | (3 << Database.NEWS_RATE_SHIFT));
    // A limit of 3 on five entries keeps the highest ids 3, 4 and 5, and SparseIntArray sorts its
    // keys, so the first key is 3.
    Database.saveNewsFlags(ctx, flags, 3);
    SparseIntArray loaded = Database.loadNewsFlags(ctx);
    assertEquals("only the highest ids are kept", 3, loaded.size());
    assertEquals(3, loaded.keyAt(0));
    assertEquals(13, loaded.get(5));

    ArrayList<Provider> providers = API.getProviders(ctx);
    Database.saveFilter(ctx, providers);
    ArrayList<Provider> filter = Database.loadFilter(ctx);
    assertEquals("Tech Times", filter.get(3).name);
    assertTrue(filter.get(3).filter);
  }

  @Test
  public void aRegionChangeSetsTheFilesAsideUntilTheRegionComesBack() throws Exception {
    Database.saveFilter(ctx, API.getProviders(ctx));
    Database.saveFilter(ctx, null);
    // Region 2 has no default filter, so the filter saved in region 1 is set aside and nothing
    // loads.
    API.getConfig(ctx, 2);
    API.getSession(ctx);
    assertEquals("2", API.getRegionId());
    assertEquals("no default filter in region 2", 0, Database.loadFilter(ctx).size());
    Database.saveFilter(ctx, null);
    // Back in region 1, the four providers saved there come back.
    API.getConfig(ctx, 1);
    API.getSession(ctx);
    assertEquals(4, Database.loadFilter(ctx).size());
  }
}
