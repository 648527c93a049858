/*
 * Stand-in for the store's in-app billing service, which can't be had here. It answers unpaid:
 * billing is supported, nothing is purchased and every purchase request is declined. Only a
 * test's own call to setPurchased records a purchase (kept in the app's preferences, as the
 * store keeps purchases across restarts). Observers hear it on the main thread.
 */
package com.google.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingService extends ContextWrapper {

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ERROR
	}

	public static class RequestPurchase {
		private final String m_productId;

		RequestPurchase(String productId) {
			m_productId = productId;
		}

		public String getProductId() {
			return m_productId;
		}
	}

	public static class RestoreTransactions {
	}

	private static final String PREFS = "billing_stand_in";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final ArrayList<BillingObserver> m_observers = new ArrayList<BillingObserver>();
	private boolean m_restored;

	public BillingService(Context context) {
		super(context);
	}

	/** For tests only: records a purchase of the product with its developer payload. */
	public static void setPurchased(Context context, String productId, String developerPayload) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(productId, developerPayload).commit();
	}

	private SharedPreferences purchases() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void registerObserver(BillingObserver observer) {
		m_observers.add(observer);
	}

	public void unregisterObserver(BillingObserver observer) {
		m_observers.remove(observer);
	}

	public void unbind() {
		m_observers.clear();
	}

	public boolean checkBillingSupported() {
		MAIN.post(new Runnable() {
			@Override public void run() {
				for (BillingObserver o : new ArrayList<BillingObserver>(m_observers)) o.onBillingSupported(true);
			}
		});
		return true;
	}

	/** Reports the recorded purchases once. */
	public boolean restoreTransactionsIfNeeded() {
		if (m_restored) return true;
		m_restored = true;
		MAIN.post(new Runnable() {
			@Override public void run() {
				for (BillingObserver o : new ArrayList<BillingObserver>(m_observers)) {
					for (String productId : purchases().getAll().keySet())
						o.onPurchaseStateChanged(PurchaseState.PURCHASED, productId, 0, getDeveloperPayload(productId));
					o.onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_OK);
				}
			}
		});
		return true;
	}

	/** The request reaches the store, and the user declines it. */
	public boolean requestPurchase(final String productId, String developerPayload, Activity activity) {
		MAIN.post(new Runnable() {
			@Override public void run() {
				for (BillingObserver o : new ArrayList<BillingObserver>(m_observers))
					o.onRequestPurchaseResponse(new RequestPurchase(productId), ResponseCode.RESULT_USER_CANCELED);
			}
		});
		return true;
	}

	/** PURCHASED for a recorded purchase, else null: nothing was ever bought. */
	public PurchaseState getPurchaseState(String productId) {
		return purchases().contains(productId) ? PurchaseState.PURCHASED : null;
	}

	public String getDeveloperPayload(String productId) {
		return purchases().getString(productId, null);
	}
}
