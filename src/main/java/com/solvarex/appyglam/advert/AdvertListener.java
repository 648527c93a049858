/*
 * Receives the outcome of each ad request an AdvertView reports.
 */
package com.solvarex.appyglam.advert;

public interface AdvertListener
{
	public void onSuccess(AdvertView advert);
	public void onFailure(AdvertView advert);
}
