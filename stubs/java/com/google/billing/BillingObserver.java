/* Stand-in for the store's in-app billing (a billing service): what its observer hears, see BillingService. */
package com.google.billing;

public interface BillingObserver {
	void onBillingSupported(boolean supported);
	void onPurchaseStateChanged(BillingService.PurchaseState state, String itemId, long order, String developerPayload);
	void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingService.ResponseCode code);
	void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingService.ResponseCode code);
}
