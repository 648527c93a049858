/*
 * Runs the home screen, where a HomeTask fills the home view and a ScanTask fills the scan view,
 * with the scan task given the home task at construction, so home is built first. Both this
 * activity and the home task observe tag changes; adding a real tag with no news sets m_refresh,
 * which makes the next onResume force a home refresh. Lifecycle callbacks refresh, touch, stop and
 * cancel the two tasks, and onDestroy undoes the observer registrations and flipping started in
 * onCreate.
 */
package com.solvarex.appyglam;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Advert;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.appyglam.tasks.HomeTask;
import com.solvarex.appyglam.tasks.ScanTask;

public class HomeActivity extends BaseActivity 
                          implements BaseActivity.TagsObserver {

  private HomeTask m_home;
  private ScanTask m_scan;
  /**
   * Set by onTagAdded and consumed once in onResume.
   */
  private boolean m_refresh = false;

  @Override
  protected void onCreate(Bundle saved, Object[] args) {
    setContentView(R.layout.home);
    ((TextView)findViewById(R.id.title)).setText(getResources().getText(R.string.tab_home));

    findViewById(R.id.search).setOnClickListener(this);
    findViewById(R.id.refresh).setOnClickListener(this);
    findViewById(R.id.settings).setOnClickListener(this);

    m_home = new HomeTask(this, findViewById(R.id.home));
    m_home.execute();

    m_scan = new ScanTask(this, findViewById(R.id.scan), m_home);
    m_scan.execute();

    registerTagsObserver(this);
    registerTagsObserver(m_home);

    // Flipping runs until onDestroy calls stopFlipping.
    m_scan.startFlipping();

    setupAdvert(R.id.home, API.getAdverts(this, Advert.BANNER));
  }

  @Override
  protected void onResume() {
    final String url = API.getUrl("video");
    // A video URL equal to just the scheme counts as no video, which picks the no-video welcome
    // tutorial instead of the video ones.
    final boolean hasVideo = !url.equals("http://");
    showTutorials(new int[]{ hasVideo ? R.string.tutorial_home_video : 0,
                             !hasVideo ? R.string.tutorial_home_no_video : 0,
                             hasVideo ? R.string.tutorial_home_welcome : 0 },
                             true);
    
    // Forces a home refresh once after a tag without news was added, then clears the flag so later
    // resumes do not repeat it.
    if (m_refresh) {
      m_home.refresh(true);
      m_refresh = false;
    }
    Stats.onOpenHome();
    super.onResume();
  }

  @Override
  protected void onRestart() {
    // On return from the background both tasks refresh with false, and the scan task is touched
    // first.
    m_home.refresh(false);
    m_scan.touch();
    m_scan.refresh(false);
    super.onRestart();
  }

  @Override
  protected void onDestroy() {
    // Mirrors onCreate: both observers are removed and flipping stops before the scan task is
    // cancelled.
    unregisterTagsObserver(this);
    unregisterTagsObserver(m_home);
    m_home.cancel();
    m_scan.stopFlipping();
    m_scan.cancel();
    super.onDestroy();
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onClick(View view, int id) {
    switch (id) {
      case R.id.refresh:
        // The refresh button refreshes both tasks with true.
        m_scan.refresh(true);
        m_home.refresh(true);
        break;
      case R.id.search:
        startActivity(SearchActivity.class);
        break;
      case R.id.settings:
        startActivity(SettingsActivity.class);
        break;
      case R.id.help:
        showTutorials(new int[]{ R.string.tutorial_home_welcome,
                                 R.string.tutorial_home_search,
                                 R.string.tutorial_home_delete,
                                 R.string.tutorial_home_scan2,
                                 R.string.tutorial_home_scan},
                                 false);
        break;
    }
  }

  public void onTagAdded(Tag tag) {
    // Fake tags are never passed to the API; a real tag that arrives without news marks the home
    // view for a refresh.
    if (!tag.isFake()) {
      if (tag.news == null)
        m_refresh = true;
      API.addTag(this, tag, getFavorites());
    }
  }

  public void onTagUpdated(Tag tag) {

  }

  public void onTagRemoved(Tag tag) {
    // Only real tags are removed through the API, matching onTagAdded.
    if (!tag.isFake())
      API.removeTag(this, tag, getFavorites());
  }

  @Override
  protected void showTutorialImpl(int id, Runnable finish) {
    switch (id) {
      case R.string.tutorial_home_video: {
        final String url = API.getUrl("video");
        // The video tutorial carries an intent that views the configured video URL.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        showTutorial(id, intent, finish);
        break;
      }
      case R.string.tutorial_home_no_video:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_home_welcome:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_home_search:
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.5f, 0.3f), new PointF(30, 25), 30, Gravity.RIGHT, null, finish);
        break;
      case R.string.tutorial_home_delete:
        showTutorial(id, null, finish);
        break;
      case R.string.tutorial_home_scan:
        showTutorial(id, Gravity.BOTTOM,
                     new PointF(0.7f, 0.6f), new PointF(43, 157), 50, Gravity.RIGHT, null, finish);
        break;
      case R.string.tutorial_home_scan2:
        showTutorial(id, Gravity.CENTER_VERTICAL,
                     new PointF(0.1f, 0.3f), new PointF(0.5f, 80), 50, Gravity.LEFT, null, finish);
        break;
    }
  }
}
