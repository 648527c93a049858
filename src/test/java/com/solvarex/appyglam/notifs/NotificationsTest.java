/*
 * Robolectric tests of the news notifications: the settings screen, the polling service with its
 * alarms, and boot or package-replaced events that re-arm those alarms. Each test starts from a
 * fresh application state with an API session open, then drives the real receivers, service and
 * activities through shadows of the alarm and notification managers. The run helper plays the
 * system's part for a started service, and alarm finds a scheduled alarm by the action of its
 * saved intent. The poll test depends on order: scheduling starts the service, the service arms
 * the poll alarm, and firing that alarm posts the notification.
 */
package com.solvarex.appyglam.notifs;

import static com.solvarex.appyglam.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.ext.preference.MultiListPreference;
import com.solvarex.appyglam.NewsActivity;
import com.solvarex.appyglam.NotificationsActivity;
import com.solvarex.appyglam.R;
import com.solvarex.appyglam.SplashActivity;
import com.solvarex.appyglam.TestSupport;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.cms.Tag;
import com.solvarex.appyglam.db.Database;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private Application app;
  private AlarmManager alarms;
  private NotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    // Both managers are taken from the same application, so the shadows used in the tests see what
    // the app code scheduled or posted.
    app = RuntimeEnvironment.getApplication();
    alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    TestSupport.freshStart();
    API.getSession(app);
  }

  /** The system's part: runs the service for the intent it was started with, until it stops itself. */
  private void run(Intent intent) throws Exception {
    // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a first start would.
    NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
    // The service works off the main thread, so the test waits until it calls stopSelf before
    // checking alarms or notifications.
    waitFor(() -> shadowOf(service).isStoppedBySelf());
  }

  private ScheduledAlarm alarm(String action) {
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
        return alarm;
    }
    return null;
  }

  private static Intent saved(PendingIntent pi) {
    return shadowOf(pi).getSavedIntent();
  }

  @Test
  public void settingsScreen() throws Exception {
    // Favourites must be loaded before the screen is built, because the custom news list takes its
    // entries from them.
    Database.loadFavorites(app);
    NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    CheckBoxPreference breaking = (CheckBoxPreference) screen.findPreference("breaking_news");
    assertTrue(breaking.isChecked());
    assertEquals("Be alerted of " + app.getString(R.string.tag_breaking_news), breaking.getSummary().toString());
    MultiListPreference custom = (MultiListPreference) screen.findPreference("custom_news");
    assertTrue(custom.isEnabled());
    // One entry per favourite, in the stored order.
    assertEquals(List.of("Football", "Elections", "Space"), List.of(custom.getEntries()).stream().map(Object::toString).toList());
    ListPreference delay = (ListPreference) screen.findPreference("notifs_delay");
    assertEquals("30 minutes", delay.getSummary());

    // Choosing a single value makes the summary count one favourite.
    custom.setValues(new String[] { "10" });
    assertEquals("1 favourite followed", custom.getSummary());
    // getNextStartedService consumes the started intent, so this checks the restart caused by this
    // change alone.
    assertEquals("a change restarts the service", NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    breaking.setChecked(false);
    ((CheckBoxPreference) screen.findPreference("corporate_news")).setChecked(false);
    assertTrue(delay.isEnabled());
    // Breaking, corporate and custom news are now all off, so the delay and sound settings have
    // nothing to act on.
    custom.setValues(new String[0]);
    assertFalse("nothing to notify: no delay or sound", delay.isEnabled());
    assertFalse(screen.findPreference("notifs_sound").isEnabled());
    assertNull("no corporate news: no weekly wake-up", alarm("notif.intent.action.SEND_NOTIFICATION"));
  }

  @Test
  public void noFavouritesNoCustomNews() throws Exception {
    // An empty favourites list leaves the custom news setting disabled, with its default summary.
    Database.saveFavorites(app, new ArrayList<Tag>());
    NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    assertFalse(screen.findPreference("custom_news").isEnabled());
    assertEquals(app.getString(R.string.notifs_custom_news_summary), screen.findPreference("custom_news").getSummary());
  }

  @Test
  public void pollPostsANotificationThatOpensTheNews() throws Exception {
    app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("notifs_delay", "60").commit();
    // the user has read breaking news (tag 2) up to article 1003; 1012 came out since
    app.getSharedPreferences(app.getPackageName() + "_notifs", 0).edit().putInt("2.lastIdx", 1003).commit();
    SplashActivity.scheduleNotification(app);
    TestSupport.freshProcess(); // the service runs in a new process
    // The service started by scheduleNotification arms the repeating poll alarm.
    run(shadowOf(app).getNextStartedService());
    ScheduledAlarm poll = alarm(NotificationService.ACTION_POLL);
    assertEquals(60 * 60 * 1000, poll.interval);

    TestSupport.freshProcess();
    // Firing the alarm sends its pending intent, which starts the service again in the new
    // process.
    shadowOf(alarms).fireAlarm(poll);
    run(shadowOf(app).getNextStartedService());
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    // Article 1012 is newer than the stored 1003 for tag 2, so exactly one notification is posted.
    assertEquals("Breaking news: Coach leaves the club.", posted.get(0).tickerText.toString());

    // Tapping the notification goes through the service first, which then opens the news screen.
    posted.get(0).contentIntent.send();
    run(shadowOf(app).getNextStartedService());
    Intent news = shadowOf(app).getNextStartedActivity();
    assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
    // Without the class loader, the News objects in the extras could not be read back.
    news.setExtrasClassLoader(News.class.getClassLoader());
    assertEquals(1012, ((ArrayList<News>) news.getSerializableExtra("arg1")).get(0).id);

    // The count staying at 1 shows the poll does not notify again for article 1012.
    shadowOf(alarms).fireAlarm(alarm(NotificationService.ACTION_POLL));
    run(shadowOf(app).getNextStartedService());
    assertEquals("no second notification of the same news", 1, shadowOf(notifications).getAllNotifications().size());
  }

  @Test
  public void bootRearmsTheAlarmsAndTheWeeklyWakeUpOpensTheSplash() throws Exception {
    SplashActivity.scheduleNotification(app);
    ScheduledAlarm wakeUp = alarm("notif.intent.action.SEND_NOTIFICATION");
    // The weekly wake-up is set more than 6 × 24 × 3600 × 1000 = 518,400,000 ms ahead.
    assertTrue(wakeUp.triggerAtTime > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
    for (Intent event : new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED),
        new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())) }) {
      // Every alarm is cancelled first, so any alarm found afterwards was re-armed by the event.
      for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
        alarms.cancel(alarm.operation); // lost at reboot
      shadowOf(app).clearStartedServices();
      if (event.getData() == null)
        app.sendBroadcast(event);
      else // Robolectric leaves out the <data> of manifest filters: delivered as the system would
        new Notifications().onReceive(app, event);
      // Runs the broadcast and any work it posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
      // The re-armed wake-up keeps its original trigger time rather than being pushed a week
      // further.
      assertEquals(wakeUp.triggerAtTime, alarm("notif.intent.action.SEND_NOTIFICATION").triggerAtTime);
    }

    // When the wake-up fires, it posts a notification whose tap opens the splash screen.
    shadowOf(alarms).fireAlarm(alarm("notif.intent.action.SEND_NOTIFICATION"));
    shadowOf(Looper.getMainLooper()).idle();
    Notification wake = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.notif_wake_up), wake.tickerText.toString());
    assertEquals(SplashActivity.class.getName(), saved(wake.contentIntent).getComponent().getClassName());
  }
}
