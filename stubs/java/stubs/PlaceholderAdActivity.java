/*
 * Part of the ad network stand-ins (ad services are not rebuilt): the screen a placeholder
 * interstitial is shown in, as the networks show theirs in an activity of their own, so the app's
 * screen is paused and resumed around it. A tap closes it.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PlaceholderAdActivity extends Activity {

	private static Runnable s_onClose;

	static void show(Context context, CharSequence text, int color, Runnable onClose) {
		s_onClose = onClose;
		Intent intent = new Intent(context, PlaceholderAdActivity.class).putExtra("text", text).putExtra("color", color);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFFFFFFFF);
		view.setBackgroundColor(getIntent().getIntExtra("color", 0xFF000000));
		view.setText(getIntent().getCharSequenceExtra("text"));
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		setContentView(view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing() && s_onClose != null) {
			Runnable onClose = s_onClose;
			s_onClose = null;
			onClose.run();
		}
	}
}
