/*
 * Shared part of the ad network stand-ins in stubs/java (ad services are not rebuilt): a plain
 * placeholder ad, a solid block with the network's name. Asked for a non-empty unit id it answers
 * with the placeholder on the main thread; asked for none it reports a failure.
 */
package stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlaceholderAdView extends FrameLayout {

	/** What the networks' views report, as their listener: an ad or a failure. */
	public interface AdListener {
		void onSuccess();
		void onFailure(Throwable error);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String m_network;
	private final int m_color;
	private final TextView m_text;
	private AdListener m_listener;

	public PlaceholderAdView(Context context, String network, int color) {
		super(context);
		m_network = network;
		m_color = color;
		m_text = new TextView(context);
		m_text.setGravity(Gravity.CENTER);
		m_text.setTextColor(0xFFFFFFFF);
		m_text.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		addView(m_text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setVisibility(GONE);
	}

	public void setListener(AdListener listener) {
		m_listener = listener;
	}

	/** A full-screen placeholder is the same block, shown where the app puts the view. */
	public void refreshAd(String unitId, boolean fullScreen) {
		load(unitId, m_listener);
	}

	public void setTextColor(int color) {
		m_text.setTextColor(color);
	}

	/** Loads a placeholder ad for the unit. */
	public void load(final String unitId, final AdListener callback) {
		MAIN.post(new Runnable() {
			@Override public void run() {
				if (unitId == null || unitId.length() == 0) {
					if (callback != null) callback.onFailure(new IllegalArgumentException(m_network + ": no ad unit id"));
					return;
				}
				m_text.setText(m_network + " ad " + unitId);
				m_text.setBackgroundColor(m_color);
				setVisibility(VISIBLE);
				if (callback != null) callback.onSuccess();
			}
		});
	}

	/** Shows the loaded placeholder full screen, for interstitials, until it is tapped. */
	public void showFullScreen(Runnable onClose) {
		PlaceholderAdActivity.show(getContext(), m_text.getText(), m_color, onClose);
	}
}
