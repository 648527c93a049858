package com.solvarex.share;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.os.Bundle;

import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;

import java.util.Properties;

/**
 * Publishes the shared news or app on the user's Facebook wall: signs in with the app id from
 * the session, posts the link, title, caption, text and picture, then says so and closes.
 */
public class FacebookActivity extends Activity
{
	static final String GRAPH_URL = "http://graph.facebook.example";

	@Override
	protected void onCreate(Bundle state, Object[] args)
	{
		final Intent intent = getIntent();
		new AsyncTask<String>(this) {
			@Override
			protected void doInBackground() throws Exception
			{
				Properties session = Form.post(GRAPH_URL + "/oauth/access_token", "client_id", API.getUrl("facebook"));
				Form.post(GRAPH_URL + "/me/feed", "access_token", session.getProperty("access_token"),
						"link", intent.getStringExtra("share.intent.extra.LINK"),
						"name", intent.getStringExtra(Intent.EXTRA_SUBJECT),
						"caption", intent.getStringExtra("share.intent.extra.CAPTION"),
						"description", intent.getStringExtra(Intent.EXTRA_TEXT),
						"picture", intent.getStringExtra("share.intent.extra.MEDIA"));
				publishProgress(null);
			}

			@Override
			protected void onProgressUpdate(String result)
			{
				makeToast(getText(R.string.stream_published));
			}

			/** Published or not (a failure is shown by the task), the screen closes. */
			@Override
			protected void onPostExecute()
			{
				finish();
			}
		}.execute();
	}
}
