/*
 * Shows the premium subscription status and sells a 90-day premium product through the billing
 * client, extending the current end time. The status text and subscribe button are refreshed after
 * each purchase result. Each result is logged to stats with whether the purchase renewed an active
 * subscription.
 */
package com.solvarex.appyglam;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvarex.appyglam.billing.BillingListener;
import com.solvarex.appyglam.cms.API;
import com.solvarex.appyglam.stats.Stats;

public class SubscriptionActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		setContentView(R.layout.subscription);
		
		((TextView)findViewById(android.R.id.title)).setGravity(Gravity.CENTER);
		
		// Without billing support an error is shown, but the status and FAQ are still filled in.
		if (isBillingEnabled(this) == false) {
			showErrorMessage(getResources().getString(R.string.subscription_not_supported), true);
		}
		
		updateStatus();
		
		TextView faq = (TextView)findViewById(R.id.faq);
		// Each "%s" in the FAQ text becomes the app name.
		faq.setText(replaceAll(faq.getText(), "%s", getAppName()));
	}
	
	@Override
	protected void onResume()
	{
		Stats.onOpenSubscription();
		
		super.onResume();
	}
	
	private static CharSequence replaceAll(CharSequence src, String target, CharSequence replacement)
	{
		// Repeats the replacement until a pass leaves the text unchanged, so all occurrences are
		// replaced.
		while (true) {
			CharSequence dst = TextUtils.replace(src, new String[] { target }, new CharSequence[] { replacement });
			if (TextUtils.equals(src, dst) == true) {
				return dst;
			}
			src = dst;
		}
	}
	
	private void updateStatus()
	{
		((TextView)findViewById(R.id.status)).setText(getSubscriptionStatus(this));
		
		long time = getSubscriptionEndTime(this);
		
		Button subscribe = (Button)findViewById(R.id.subscribe);
		// A nonzero end time means a subscription exists or has existed, so the button offers
		// resubscribing.
		subscribe.setText(getResources().getString(time != 0 ? R.string.resubscribe : R.string.subscribe));
		//No resubscribing once the end time is 2030-01-01 UTC.
		subscribe.setEnabled(time != 1893456000000L);
		subscribe.setOnClickListener(this);
	}
	
	private void startInAppBilling()
	{
		long time = getSubscriptionEndTime(this);
		// With no subscription the 90 days count from now; otherwise they extend the current end
		// time, so an end 10 days away becomes 100 days away.
		if (time == 0) {
			time = API.getCurrentTimeMillis();
		}
		time += 90L * 24 * 60 * 60 * 1000; //90 days
		
		//Whether this purchase renews an active subscription.
		final boolean renew = isPremium();
		
		// The new end time is passed to the purchase as a decimal string of milliseconds.
		getBillingClient(this).purchase("premium90", time + "", this, new BillingListener()
		{
			@Override
			public void onPurchaseSuccess(String productId)
			{
				showInformationMessage(getResources().getString(R.string.subscription_success), getSubscriptionStatus(SubscriptionActivity.this), null);
				Stats.onSubscribe(productId, renew, "OK");
				updateStatus();
			}
			
			@Override
			public void onPurchaseFailure(String productId, String errorMessage)
			{
				Stats.onSubscribe(productId, renew, errorMessage);
				updateStatus();
			}
		});
	}
	
	@Override
	public void onClick(View v, int id)
	{
		switch (id) {
		case R.id.subscribe:
			startInAppBilling();
			break;
		}
	}
}
