/*
 * Builds a chooser dialog of share targets for one news item or, when no item is given, for the
 * app itself, then sends the chosen target a text share filled from a server template. The targets
 * are the in-app Facebook and Twitter activities plus the system handlers of plain-text sends.
 * Mail handlers among them are found by comparing class names with the handlers of a mailto view.
 * Clicking an entry fetches the template in the background, fills the extras of the single send
 * intent on the UI thread, logs the share and starts the chosen activity by explicit component.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.widget.ArrayAdapter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.cms.News;
import com.solvarex.appyglam.stats.Stats;
import com.solvarex.share.FacebookActivity;
import com.solvarex.share.TwitterActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

public class ShareActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		// A News object in the first argument selects news sharing; without arguments share gets
		// null and the app itself is shared.
		if (args.length > 0) {
			share((News)args[0]);
		} else {
			share(null);
		}
	}
	
	private void share(final News news)
	{
		PackageManager packageManager = getPackageManager();
		
		Intent mail = new Intent(Intent.ACTION_VIEW);
		mail.setData(Uri.parse("mailto:"));
		
		// Class names of every activity that handles a mailto view; a send handler whose class
		// name is in this list gets an email share type.
		ArrayList<String> mailers = new ArrayList<String>();
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(mail, 0)) {
			mailers.add(resolveInfo.activityInfo.name);
		}
		
		final ActivityAdapter adapter = new ActivityAdapter(this);
		
		int facebookType = (news != null ? API.SHARE_NEWS_BY_FACEBOOK : API.SHARE_APP_BY_FACEBOOK);
		adapter.add(ActivityItem.makeItem(this, packageManager, FacebookActivity.class, facebookType));
		
		int twitterType = (news != null ? API.SHARE_NEWS_BY_TWITTER : API.SHARE_APP_BY_TWITTER);
		adapter.add(ActivityItem.makeItem(this, packageManager, TwitterActivity.class, twitterType));
		
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(sendIntent, 0)) {
			if (news != null) {
				boolean isMailer = mailers.contains(resolveInfo.activityInfo.name);
				ActivityItem item = new ActivityItem(this, packageManager, resolveInfo, (isMailer ? API.SHARE_NEWS_BY_EMAIL : API.SHARE_NEWS_BY_DEFAULT));
				// getPosition relies on ActivityItem.equals, which compares labels only, so a
				// handler whose label is already listed is dropped; two send targets with the same
				// label keep only the first one found.
				if (adapter.getPosition(item) == -1) {
					adapter.add(item);
				}
			} else {
				// When sharing the app, only mail handlers are offered beside Facebook and
				// Twitter, so no app item gets a default share type.
				boolean isMailer = mailers.contains(resolveInfo.activityInfo.name);
				if (isMailer == true) {
					adapter.add(new ActivityItem(this, packageManager, resolveInfo, API.SHARE_APP_BY_EMAIL));
				}
			}
		}
		// Sorting by label, ignoring case, places the Facebook and Twitter entries among the
		// system handlers rather than first.
		adapter.sort(ActivityItem.LabelComparator);
		
		final AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.dialog_share_title))
			.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					final ActivityItem item = adapter.getItem(which);
					
					new AsyncTask<Properties>(ShareActivity.this)
					{
						@Override
						protected void doInBackground()
							throws Exception
						{
							// The template request runs off the UI thread; publishProgress passes
							// the result to onProgressUpdate, which fills the intent and starts
							// the activity.
							Properties template = API.getTemplate(ShareActivity.this, item.shareType, news);
							publishProgress(template);
						}
						
						@Override
						protected void onProgressUpdate(Properties template)
						{
							// Each share type copies only the template properties its target
							// reads: Twitter gets just the title, while Facebook also gets the
							// link, the provider as caption, the description and the media under
							// its own extra keys.
							switch (item.shareType) {
							case API.SHARE_APP_BY_EMAIL:
							case API.SHARE_NEWS_BY_EMAIL:
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
								sendIntent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Description"));
								break;
							case API.SHARE_NEWS_BY_TWITTER:
							case API.SHARE_APP_BY_TWITTER:
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
								break;
							case API.SHARE_NEWS_BY_FACEBOOK:
							case API.SHARE_APP_BY_FACEBOOK:
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
								sendIntent.putExtra("share.intent.extra.LINK", template.getProperty("Link"));
								sendIntent.putExtra("share.intent.extra.CAPTION", template.getProperty("Provider"));
								sendIntent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Description"));
								sendIntent.putExtra("share.intent.extra.MEDIA", template.getProperty("Media"));
								break;
							case API.SHARE_NEWS_BY_DEFAULT:
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, template.getProperty("Title"));
								sendIntent.putExtra(Intent.EXTRA_TEXT, template.getProperty("Description"));
								break;
							}
							if (news != null) {
								Stats.onShareNews(news, item.label.toString());
							} else {
								Stats.onShareApplication(item.label.toString());
							}
							
							// The explicit component sends the intent straight to the chosen
							// handler instead of opening the system chooser.
							sendIntent.setClassName(item.packageName, item.className);
							ShareActivity.this.startActivity(sendIntent);
						}
					}.execute();
				}
			}).create();
		// Closing the dialog, by a choice or by cancelling, also ends this activity.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
		dlg.show();
	}
	
	private static class ActivityAdapter extends ArrayAdapter<ActivityItem>
	{
		public ActivityAdapter(Context context)
		{
			// Rows use the activity_item layout; populateView copies an item's icon and label into
			// its views.
			super(context, R.layout.activity_item);
		}
		
		@Override
		protected void populateView(int type, View view, ActivityItem item)
		{
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			icon.setImageDrawable(item.icon);
			
			TextView label = (TextView)view.findViewById(R.id.label);
			label.setText(item.label);
		}
	}
	
	/**
	 * One list entry: the target activity's label, icon, package and class, plus the share type
	 * that selects the template and the extras.
	 */
	private static class ActivityItem
	{
		public CharSequence label;
		public Drawable icon;
		public String packageName;
		public String className;
		public int shareType;
		
		/**
		 * Wraps one of this app's own activities in a hand-built ResolveInfo so it loads its label
		 * and icon like a system handler; returns null when the package manager can't find the
		 * component.
		 */
		public static ActivityItem makeItem(Context context, PackageManager packageManager, Class activityClass, int shareType)
		{
			ActivityItem item = null;
			try {
				ComponentName component = new ComponentName(context, activityClass);
				
				ResolveInfo resolveInfo = new ResolveInfo();
				resolveInfo.activityInfo = packageManager.getActivityInfo(component, 0);
				
				item = new ActivityItem(context, packageManager, resolveInfo, shareType);
			} catch (PackageManager.NameNotFoundException ex) {
				//Noop.
			}
			return item;
		}
		
		public ActivityItem(Context context, PackageManager packageManager, ResolveInfo resolveInfo, int shareType)
		{
			label = resolveInfo.loadLabel(packageManager);
			icon = resolveInfo.loadIcon(packageManager);
			packageName = resolveInfo.activityInfo.applicationInfo.packageName;
			className = resolveInfo.activityInfo.name;
			this.shareType = shareType;
		}
		
		@Override
		public boolean equals(Object object)
		{
			// Equality by label alone is what the duplicate check in share uses through
			// getPosition.
			return object instanceof ActivityItem && label.equals(((ActivityItem)object).label);
		}
		
		public static Comparator LabelComparator = new Comparator<ActivityItem>()
		{
			@Override
			public int compare(ActivityItem item1, ActivityItem item2)
			{
				return item1.label.toString().compareToIgnoreCase(item2.label.toString());
			}
		};
	}
}
