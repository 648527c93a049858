/*
 * Drives a two-step Twitter share screen: sign in for a token, then post the message with it. The
 * token lives in m_token and, when "stay signed in" is checked, in the "twitter" preferences,
 * where onCreate finds it and checks it before enabling Send. Each request runs through Call,
 * which turns any failure into a toast and a null answer for onAnswer, and showSession switches
 * the form between signed out and signed in.
 */
package com.solvarex.share;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvarex.appyglam.R;
import com.solvarex.appyglam.cms.API;

import java.net.URLEncoder;
import java.util.Properties;

/**
 * Posts the shared text (EXTRA_SUBJECT) to Twitter: signs in with the user's name and password
 * and the app's consumer key and secret (the session is kept when "stay signed in" is checked),
 * then sends the message.
 */
public class TwitterActivity extends Activity implements View.OnClickListener
{
	static final String API_URL = "http://api.twitter.example";

	private TextView m_username;
	private TextView m_password;
	private CheckBox m_session;
	private TextView m_message;
	private View m_connect;
	private View m_send;
	/**
	 * Null while signed out; otherwise the token from sign-in or the preferences, used by verify
	 * and send.
	 */
	private String m_token;

	@Override
	protected void onCreate(Bundle state, Object[] args)
	{
		setContentView(R.layout.twitter);
		m_username = (TextView) findViewById(R.id.username);
		m_password = (TextView) findViewById(R.id.password);
		m_session = (CheckBox) findViewById(R.id.session);
		m_message = (TextView) findViewById(R.id.message);
		m_connect = findViewById(R.id.connect);
		m_send = findViewById(R.id.send);
		m_connect.setOnClickListener(this);
		m_send.setOnClickListener(this);
		m_message.setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

		m_token = getSession().getString("token", null);
		if (m_token == null)
			showSession(null);
		else
			checkSession();
	}

	private SharedPreferences getSession()
	{
		return getSharedPreferences("twitter");
	}

	/** A null name shows the sign-in form; a name shows who is signed in and allows sending. */
	private void showSession(String name)
	{
		if (name != null) m_username.setText(name);
		m_username.setEnabled(name == null);
		m_password.setEnabled(name == null);
		m_session.setEnabled(name == null);
		m_connect.setEnabled(name == null);
		m_send.setEnabled(name != null);
	}

	/** Checks a kept session; an expired one is forgotten and the form comes back. */
	private void checkSession()
	{
		// Copied to a final local for the background call, so a later change to m_token cannot
		// alter this request.
		final String token = m_token;
		// Send stays off until the check answers and showSession sets it.
		m_send.setEnabled(false);
		new Call(R.string.twitter_session_error) {
			@Override
			protected Properties call() throws Exception
			{
				return Form.get(API_URL + "/account/verify_credentials?oauth_consumer_key="
						+ URLEncoder.encode(API.getUrl("twitter_key"), "UTF-8") + "&oauth_token=" + URLEncoder.encode(token, "UTF-8"));
			}

			@Override
			protected void onAnswer(Properties answer)
			{
				if (answer == null) {
					m_token = null;
					// Clearing the whole preferences file removes the stored token, so the next
					// start shows the form.
					getSession().edit().clear().commit();
				}
				showSession(answer != null ? answer.getProperty("screen_name") : null);
			}
		}.execute();
	}

	public void onClick(View v)
	{
		if (v == m_connect) {
			// Read on the UI thread before the task, since call runs in the background.
			final String username = m_username.getText().toString();
			final String password = m_password.getText().toString();
			makeToast(getText(R.string.twitter_connecting));
			new Call(R.string.twitter_connect_error) {
				@Override
				protected Properties call() throws Exception
				{
					return Form.post(API_URL + "/oauth/access_token", "x_auth_username", username, "x_auth_password", password,
							"oauth_consumer_key", API.getUrl("twitter_key"), "oauth_consumer_secret", API.getUrl("twitter_secret"));
				}

				@Override
				protected void onAnswer(Properties answer)
				{
					if (answer != null) {
						m_token = answer.getProperty("oauth_token");
						// Without the box checked the token is not stored and lasts only while
						// this activity lives.
						if (m_session.isChecked()) getSession().edit().putString("token", m_token).commit();
					}
					showSession(answer != null ? answer.getProperty("screen_name") : null);
				}
			}.execute();
		}
		else if (v == m_send) {
			final String message = m_message.getText().toString();
			final String token = m_token;
			// Disabled so a second tap cannot send again while the request runs; a failure reaches
			// showSession through checkSession, which can turn it back on.
			m_send.setEnabled(false);
			makeToast(getText(R.string.twitter_sending));
			new Call(R.string.twitter_send_error) {
				@Override
				protected Properties call() throws Exception
				{
					return Form.post(API_URL + "/statuses/update", "oauth_consumer_key", API.getUrl("twitter_key"),
							"oauth_token", token, "status", message);
				}

				@Override
				protected void onAnswer(Properties answer)
				{
					// On failure the session is checked again: a valid one re-enables Send, and
					// any failure clears the token and shows the form.
					if (answer != null) {
						makeToast(getText(R.string.twitter_sent));
						finish();
					}
					else
						checkSession();
				}
			}.execute();
		}
	}

	/** A call to Twitter in the background; a failure shows its message and answers null. */
	private abstract class Call extends AsyncTask<Properties>
	{
		private final int m_error;

		Call(int error)
		{
			super(TwitterActivity.this);
			m_error = error;
		}

		protected abstract Properties call() throws Exception;

		protected abstract void onAnswer(Properties answer);

		@Override
		protected void doInBackground() throws Exception
		{
			Properties answer = null;
			try {
				answer = call();
			}
			catch (Exception e) {
				android.ext.util.Log.w(e);
			}
			// An empty Properties marks a failure for onProgressUpdate, which turns it back into
			// null.
			publishProgress(answer != null ? answer : new Properties());
		}

		@Override
		protected void onProgressUpdate(Properties answer)
		{
			// A call that succeeded but parsed no pairs is treated as a failure too.
			if (answer.isEmpty()) {
				makeToast(getText(m_error));
				answer = null;
			}
			onAnswer(answer);
		}
	}
}
