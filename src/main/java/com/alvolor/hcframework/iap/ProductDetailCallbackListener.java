/*
 * Callback that hands one SkuDetails object to whoever implements onCallback.
 */
package com.alvolor.hcframework.iap;

import com.android.billingclient.api.SkuDetails;

public interface ProductDetailCallbackListener {

  public void onCallback(SkuDetails skuDetails);
}
