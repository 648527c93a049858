/*
 * Wraps an in-app billing service. The constructor creates the service, registers this object as
 * its observer and checks for billing support, and the onBillingSupported callback is what turns
 * support on and restores earlier transactions. Until that callback reports support, purchase
 * reports BILLING_UNSUPPORTED and the query methods return false or null. purchase stores one
 * listener, and the observer callbacks answer it through notifySuccess or notifyError, which clear
 * it so each request hears at most one result. After close the service reference is null and
 * purchase throws.
 */
package com.solvarex.appyglam.billing;

import android.app.Activity;
import android.content.Context;
import android.ext.util.Log;
import android.os.Build;

import com.google.billing.BillingObserver;
import com.google.billing.BillingService;
import com.google.billing.BillingService.PurchaseState;
import com.google.billing.BillingService.RequestPurchase;
import com.google.billing.BillingService.ResponseCode;
import com.google.billing.BillingService.RestoreTransactions;

public class BillingClient implements BillingObserver
{
	/**
	 * Parsed once, when the class loads, from the platform's SDK version string; a level below 4
	 * leaves the client with no service at all.
	 */
	private static final int		API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	public static final String		PREMIUM = "premium";
	public static final String		PREMIUM_90 = "premium90";

	private BillingService			m_service;
	/**
	 * Becomes true only in onBillingSupported(true) and never goes back to false, not even on
	 * close.
	 */
	private boolean					m_supported = false;
	/**
	 * Listener for the pending purchase; each purchase call replaces it, and it is cleared once
	 * notified.
	 */
	private BillingListener			m_listener;

	/**
	 * Builds billing client
	 * @param	context - context under which to build client
	 */
	public BillingClient(Context context)
	{
		if (API_LEVEL < 4)
			Log.w("Billing requires Android 1.6+");
		else
		{
			m_service = new BillingService(context.getApplicationContext());
			m_service.registerObserver(this);

			// Posted to the UI thread when the context is an Activity, otherwise run at once on
			// the calling thread.
			runOnUiThread(context, new Runnable()
			{
				@Override
				public void run ()
				{
					if (!m_service.checkBillingSupported())
						Log.w("Cannot connect to Android Market");
				}
			});
		}
	}

	/**
	 * Closes this client
	 */
	public void close ()
	{
		if (m_service != null)
		{
			m_service.unregisterObserver(this);
			m_service.unbind();
			m_service = null;
		}
	}

	/**
	 * Verifies whenever billing is supported
	 * @return <code>true</code> if billing is supported
	 */
	public boolean isBillingSupported ()
	{ return m_supported; }

	/**
	 * Purchases product
	 * @param	item - product identifier
	 * @param	payload - developer payload
	 * @param	activity - activity for payment process
	 * @param	listener - payment callback
	 */
	public void purchase (String item, String payload, Activity activity, BillingListener listener)
	{
		if (m_service == null)
			throw new IllegalStateException("Billing client is closed");

		// Stored before the checks so that both immediate failures below reach this listener; an
		// earlier listener that was never answered is dropped.
		m_listener = listener;

		// check support
		if (!m_supported)
			notifyError(item, "BILLING_UNSUPPORTED");

		// request purchase
		else if (!m_service.requestPurchase(item, payload, activity))
			notifyError(item, "CONNECTION_FAILED");
	}

	/**
	 * Verifies whenever product is purchased
	 * @param	item - product identifier
	 * @return <code>true</code> if purchased
	 */
	public boolean isPurchased (String item)
	{
		boolean purchased = false;

		if (m_supported)
		{
			// Reached only once support was reported, so a closed client that never had support
			// returns false instead of throwing.
			if (m_service == null)
				throw new IllegalStateException("Billing client is closed");

			PurchaseState state = m_service.getPurchaseState(item);
			purchased = (state == PurchaseState.PURCHASED);
		}

		return purchased;
	}

	/**
	 * Returns product payload
	 * @param	item - product identifier
	 * @return product development payload, <code>null</code> if not
	 */
	public String getPayload (String item)
	{
		String payload = null;

		if (m_supported)
		{
			if (m_service == null)
				throw new IllegalStateException("Billing client is closed");

			payload = m_service.getDeveloperPayload(item);
		}

		return payload;
	}

	@Override public void onBillingSupported (boolean supported)
	{
		Log.d("Billing support: " + supported);
		if (supported)
		{
			m_supported = true;

			// assure that we have latest transactions
			if (!m_service.restoreTransactionsIfNeeded())
				Log.w("Cannot connect to Android Market");
		}
	}

	@Override public void onPurchaseStateChanged (PurchaseState state, String item, long order, String payload)
	{
		Log.d("Purchase changed: " + item + " is " + state);

		// Any state other than PURCHASED is reported as a failure named ITEM_ followed by the
		// state; with no pending listener the change is only logged.
		if (state == PurchaseState.PURCHASED)
			notifySuccess(item);
		else
			notifyError(item, "ITEM_" + state);
	}

	@Override public void onRequestPurchaseResponse (RequestPurchase request, ResponseCode code)
	{
		Log.d("Purchase response: " + code);
		// RESULT_ERROR shows a toast and then also reaches the failure notice below, because the
		// second test is not an else.
		if (code == ResponseCode.RESULT_ERROR)
			showErrorMessage(m_service, "Unknown billing error");
		if (code != ResponseCode.RESULT_OK)
			notifyError(request.getProductId(), code.toString().substring(7));
	}

	@Override public void onRestoreTransactionsResponse (RestoreTransactions request, ResponseCode code)
	{ Log.d("Restore response: " + code); }

	//
	// Helpers
	//

	private void runOnUiThread (Context context, Runnable task)
	{
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(task);
		else
			task.run();
	}

	private void showErrorMessage (Context context, CharSequence message)
	{
		android.ext.app.Activity.makeToast(context, message);
	}

	private void notifySuccess (String item)
	{
		if (m_listener != null)
		{
			m_listener.onPurchaseSuccess(item);
			m_listener = null;
		}
	}

	private void notifyError (String item, String error)
	{
		if (m_listener != null)
		{
			m_listener.onPurchaseFailure(item, error);
			m_listener = null;
		}
	}
}
