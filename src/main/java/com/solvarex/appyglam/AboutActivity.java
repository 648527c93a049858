/*
 * Builds the about screen from the splash layout, with a version line made from the app version,
 * package and region ids, a final/test tag and the current year. Clicks on contact and terms open
 * their URLs. A minute after creation, a runnable fades the splash views out and adds StarField, a
 * view that keeps redrawing itself. On each frame it draws credit lines moving along a perspective
 * path, one new line every 1.5 seconds.
 */
package com.solvarex.appyglam;

import android.content.Context;
import android.content.Intent;
import android.ext.widget.CustomView;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.stats.Stats;

import java.util.Calendar;

public class AboutActivity extends BaseActivity
{

	private static final String[] CREDITS = {	"Coded by", "Alice Dupont", "",
												"Server Platform", "Bruno Keller", "Claire Morel", "",
												"Tag Engine", "David Lenoir", "Emma Faure", "",
												"Project Manager", "Felix Garnier", "",
												"Product Manager", "Hugo Perrin", "",
												"Cheeseburgers", "Ines Vidal", "" };

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		setContentView(R.layout.splash);
		setupSplash();

		findViewById(R.id.contact).setOnClickListener(this);
		findViewById(R.id.cgu).setOnClickListener(this);

		String appVersion = getAppVersion();
		String packageId = API.getPackageId();
		String regionId = API.getRegionId();
		// The tag is "final" only when the configured service URL equals the production URL, and
		// "test" otherwise.
		String leaf = Config.get(this).SERVICE_URL.equals(Config.PROD_SERVICE_URL) ? "final" : "test";
		String year = ""+Calendar.getInstance().get(Calendar.YEAR);

		TextView version = (TextView)findViewById(R.id.version);
		version.setText(getResources().getString(R.string.about_version, appVersion, packageId, regionId, leaf, year));

		// Posting on the decor view runs EASTER on the UI thread after EASTER_DELAY, which is
		// 60,000 ms.
		getWindow().getDecorView().postDelayed(EASTER, EASTER_DELAY);
	}

	@Override
	protected void onResume()
	{
		Stats.onOpenAbout();
		super.onResume();
	}

	@Override
	public void onClick(View view, int id)
	{
		switch (id)
		{
			case R.id.contact:
			{
				platformRequest(API.getUrl("contact"));
			}
			break;

			case R.id.cgu:
			{
				// The terms page opens in WebViewActivity with its name and a localized title as
				// extras.
				final Intent intent = new Intent(this, WebViewActivity.class);
				intent.setData(Uri.parse(API.getUrl("cgu")));
				intent.putExtra(WebViewActivity.EXTRA_NAME, "cgu");
				intent.putExtra(WebViewActivity.EXTRA_TITLE, getResources().getString(R.string.dialog_cgu_title));
				startActivity(intent);
			}
			break;
		}
	}

	// Hidden credits: fades out the splash content and shows the star field
	private Runnable EASTER = new Runnable() {

		@Override
		public void run()
		{
			Animation anim = AnimationUtils.loadAnimation(AboutActivity.this, R.anim.fade_out);
			// Fill-after keeps the three views at the faded end state; one Animation instance is
			// shared by all three.
			anim.setFillAfter(true);

			findViewById(R.id.icon).startAnimation(anim);
			findViewById(R.id.baseline).startAnimation(anim);
			findViewById(R.id.about).startAnimation(anim);

			((RelativeLayout)findViewById(R.id.splash)).addView(new StarField(AboutActivity.this));
		}

	};
	private static final int EASTER_DELAY = 1000 * 60;

	/**
	 * Truncates toward zero to one decimal, for example 12.37 becomes 123 and then about 12.3.
	 */
	private static float round(float value)
	{
		return (int)(value * 10) * 0.1f;
	}

	private static class StarField extends CustomView
	{

		private Paint m_paint;
		/**
		 * Holds -1 until the first draw, then that frame's timestamp, from which elapsed time is
		 * measured.
		 */
		private long m_time;

		public StarField(Context context)
		{
			super(context);
			m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			m_time = -1;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			final long now = System.currentTimeMillis();
			if (m_time == -1) m_time = now;
			final long elapsed = now - m_time;

			final int DELAY = 1500;
			final int COUNT = 3;
			final int DURATION = COUNT * DELAY;

			// A new line starts every 1500 ms and lives 4500 ms, with value running from 0 to 1.
			// At elapsed 4000, i is 2, 1 and 0 with values about 0.22, 0.56 and 0.89; negative i
			// is skipped early on.
			for (int j = 0; j < COUNT; ++j)
			{
				int i = (int)(elapsed / DELAY) - j;
				if (i >= 0)
				{
					float value = (float)(elapsed - (DELAY * i)) / DURATION;
					drawText(canvas, i, value);
				}
			}

			// Requesting another draw keeps the animation running every frame.
			postInvalidate();
		}

		// Projects the credit line onto the screen, moving it along z as value grows
		private void drawText(Canvas canvas, int i, float value)
		{
			final int w = getWidth();
			final int h = getHeight();

			final float nearZ = 1.0f;
			final float farZ = -1.5f * nearZ;

			// farZ is negative, so k is negative; since z + farZ runs from -2.0 to -0.2, k divided
			// by it is positive and grows as value rises.
			float k = Math.min(w, h) * farZ / 2;
			float offsetX = 0.5f;
			float offsetY = 0.45f;
			float radius = 0.3f;
			float speed = 0.4f;

			// Each line sits 0.4 turn (144°) further round a circle of radius 0.3.
			double angle = speed * i * (2 * Math.PI);
			float x = radius * (float)Math.sin(angle);
			float y = radius * (float)Math.cos(angle);
			float z = -0.5f * nearZ + 1.8f * nearZ * value;
			int X = (int)(offsetX * w + k * x / (z + farZ));
			// Y subtracts so that positive y moves up from 45% of the height.
			int Y = (int)(offsetY * h - k * y / (z + farZ));

			float size = 35;
			// Size is 35 times -0.5 divided by (z + farZ): about 8.7 at value 0 and 87.5 at value
			// 1.
			m_paint.setTextSize(round(size * (nearZ + farZ) / (z + farZ)));
			m_paint.setColor(Color.WHITE);
			m_paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			// The modulo wraps the ever-growing i so the credits repeat; empty entries give blank
			// gaps.
			drawText(canvas, CREDITS[i % CREDITS.length], X, Y, m_paint);
		}

		private void drawText(Canvas canvas, String text, float x, float y, Paint paint)
		{
			x -= paint.measureText(text, 0, text.length()) / 2.0f;
			// Ascent is negative, so this moves the baseline down by a third of it, roughly
			// centring the text vertically.
			y -= paint.ascent() / 3.0f;
			canvas.drawText(text, 0, text.length(), x, y, paint);
		}

	}

}
