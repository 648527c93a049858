/*
 * Builds the settings screen from an XML preference resource and fills the region list from the
 * server's regions. Each other row is given an intent, or removed when it is unavailable.
 * onPreferenceChange always returns false, so the stored region is never changed directly; a
 * different region is confirmed in a dialog, and then restartApp clears local data, loads config
 * and a session for the new region and returns to the main screen. Lifecycle hooks report the
 * screen to Stats and refresh the subscription summary.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.Region;
import com.solvarex.appyglam.stats.Stats;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    addPreferencesFromResource(R.xml.settings);

    /* Center title */
    TextView title = (TextView) findViewById(android.R.id.title);
    title.setGravity(Gravity.CENTER);
    
    /* Region */
    ListPreference region = (ListPreference) findPreference("region");
    
    // Entries and values come from two separate loadRegions calls and pair up by index.
    region.setEntries(getRegionEntries());
    region.setEntryValues(getRegionEntryValues());
    // The current region is preselected; its id must match one of the decimal strings built in
    // getRegionEntryValues.
    region.setValue(API.getRegionId());
    region.setOnPreferenceChangeListener(this);
    
    /* Subscription */
    // Skip if billing unsupported
    if (BaseActivity.isBillingEnabled(this)) {
      Intent subscriptionIntent = new Intent(this, SubscriptionActivity.class);
      findPreference("subscription").setIntent(subscriptionIntent);
    }
    else {
      // Without billing the row is removed, which is why onResume touches it only when it is
      // there (billing may answer later).
      getPreferenceScreen().removePreference(findPreference("subscription"));
    }
    
    /* Notifications */
    Intent notifsIntent = new Intent(this, NotificationsActivity.class);
    findPreference("notifs").setIntent(notifsIntent);

    /* Sharing */
    Intent shareIntent = new Intent(this, ShareActivity.class);
    findPreference("share").setIntent(shareIntent);

    /* Rate app */
    if (API.getUrl("market").startsWith("market://")) {
      Intent marketIntent = new Intent(Intent.ACTION_VIEW);
      marketIntent.setData(Uri.parse(API.getUrl("market")));
      findPreference("rate").setIntent(marketIntent);
    }
    else {
      getPreferenceScreen().removePreference(findPreference("rate"));
    }
    
    /* Feedback */
    Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
    feedbackIntent.setData(Uri.parse(API.getUrl("feedback")));
    findPreference("feedback").setIntent(feedbackIntent);
    
    /* FAQ */
    Intent faqIntent = new Intent(this, WebViewActivity.class);
    faqIntent.setData(Uri.parse(API.getUrl("faq")));
    faqIntent.putExtra(WebViewActivity.EXTRA_NAME, "faq");
    faqIntent.putExtra(WebViewActivity.EXTRA_TITLE, getResources().getString(R.string.dialog_faq_title));
    findPreference("faq").setIntent(faqIntent);
    
    /* About */
    Intent aboutIntent = new Intent(this, AboutActivity.class);
    findPreference("about").setIntent(aboutIntent);
    
  }
  
  protected void onResume() {
    // The summary shows the subscription status when an end time is recorded (nonzero), and the
    // default text otherwise.
    if (findPreference("subscription") != null) {
      long endTime = BaseActivity.getSubscriptionEndTime(this);
      String summary;
      if (endTime != 0) {
        summary = BaseActivity.getSubscriptionStatus(this);
      }
      else {
        summary = getResources().getString(R.string.settings_subscription_summary);
      }
      findPreference("subscription").setSummary(summary);
    }
    Stats.onOpenSettings("settings");
    super.onResume();
  }
  
  protected void onStart() {
    Stats.onStartActivity(this);
    super.onStart();
  }

  protected void onStop() {
    Stats.onStopActivity(this);
    super.onStop();
  }
  
  /* Static stuff */
  private static ArrayList<Region> loadRegions(Context context) {
    ArrayList<Region> regions;
    // On any failure, the error is logged and shown as a toast, and an empty list is returned, so
    // the region list shows no choices.
    try {
      regions = API.getRegions(context);
    }
    catch (Exception e) {
      Log.e(e);
      Activity.makeToast(context, Log.getThrowableString(e));
      regions = new ArrayList<Region>();
    }
    return regions;
  }
  
  private SharedPreferences getSharedPreferences() {
    return getPreferenceManager().getSharedPreferences();
  }
  
  private String[] getRegionEntries() {
    ArrayList<Region> regions = loadRegions(this);
    String[] entries = new String[regions.size()];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = regions.get(i).name;
    }
    return entries;
  }
  
  private String[] getRegionEntryValues() {
    ArrayList<Region> regions = loadRegions(this);
    String[] entryValues = new String[regions.size()];
    for (int i = 0; i < entryValues.length; i++) {
      // Ids become decimal strings here; onPreferenceChange parses the chosen one back with
      // Integer.parseInt.
      entryValues[i] = "" + regions.get(i).id;
    }
    return entryValues;
  }
  
  private void restartApp(final int regionId) {
    final ProgressDialog progress = new ProgressDialog(this);
    progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog cannot be cancelled; it is shown in onPreExecute and dismissed in onPostExecute.
    progress.setCancelable(false);
    progress.setMessage(getResources().getString(R.string.restart_app));
    
    new AsyncTask<Void>(this) {
      protected void onPreExecute() {
        progress.show();
      }
      protected void doInBackground() throws Exception {
        // Clear everything
        BaseActivity.clearFavorites(SettingsActivity.this);
        BaseActivity.clearSavedNews(SettingsActivity.this);
        BaseActivity.clearNewsFlags(SettingsActivity.this);
        BaseActivity.clearFilter(SettingsActivity.this);
        // Init
        API.getConfig(SettingsActivity.this, regionId);
        // Start session
        API.getSession(SettingsActivity.this, "settings");
        // Back to main
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing main screen, so the user lands on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SettingsActivity.this.startActivity(intent);
        // Done
        publishProgress(null);
      }
      protected void onProgressUpdate(Void value) {
        SplashActivity.startPrefetching(SettingsActivity.this);
      }
      protected void onPostExecute() {
        progress.dismiss();
      }
    }.execute();
  }
  
  /* Preferences.OnPreferenceChangeListener */
  public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    String prvRegionId = ((ListPreference) preference).getValue();
    // Picking the region already set does nothing. Otherwise only the OK button restarts the app,
    // with the string value parsed to an int.
    if (!prvRegionId.equals(newValue)) {
      AlertDialog dialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getResources().getString(R.string.dialog_warning_title))
        .setMessage(getResources().getString(R.string.ask_change_region))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            int regionId = Integer.parseInt((String) newValue);
            restartApp(regionId);
          }
        })
      .create();
      dialog.show();
    }
    // Returning false leaves the preference value as it was; a new region takes effect only
    // through restartApp.
    return false;
  }
  
}
