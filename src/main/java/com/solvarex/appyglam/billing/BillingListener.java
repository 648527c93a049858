package com.solvarex.appyglam.billing;

/** Billing listener */
public interface BillingListener
{
	/** Called on purchase success */
	public void		onPurchaseSuccess (String item);

	/** Called on purchase failure */
	public void		onPurchaseFailure (String item, String reason);
}
