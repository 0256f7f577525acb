/*
 * Connects the Google Play Billing library to a Unity-side receiver. Static entry points start
 * billing, launch purchase, subscription and upgrade flows, and answer price and ownership lookups
 * from caches. Outcomes go back as JSON strings through Utilities.UnitySendMessage to the
 * HCFrameworkReceiver object. One lazily created instance holds the billing client, the product id
 * lists parsed at init, and the owned-purchase and price caches that the asynchronous library
 * callbacks fill. Calls depend on initBilling having run, and isReady stays false until the
 * connection is up. A purchase goes from launchBillingFlow to onPurchasesUpdated, then is consumed
 * or acknowledged, and completion is reported only after that step answers.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.utils.StringCallbackListener;
import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the client's purchase listener and passed as the listener for the bulk SKU detail
 * queries, so both kinds of library callback land on the single instance.
 */
public class IapPlugin implements SkuDetailsResponseListener, PurchasesUpdatedListener {
    private static final String TAG = "HCFramework";
    /**
     * Every UnitySendMessage call below targets this object, each with its own method name such as
     * OnTransactionComplete.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    private static IapPlugin instance;
    private static boolean isInit = false;

    private BillingClient billingClient;
    private Activity unityActivity;

    /**
     * Caps the timer-driven reconnect attempts after a service disconnect. Each scheduled retry
     * decrements it and nothing restores it, so after ten the network callback is the only retry
     * path.
     */
    private int autoReconnectCount = 10;

    private List<String> consumableProductList = new ArrayList<>();
    private List<String> nonConsumableProductList = new ArrayList<>();
    /**
     * Union of the consumable and non-consumable ids, rebuilt by queryProductDetails. isInApp and
     * queryOneProductDetail rely on it, so it stays empty until that query has run on a connected
     * client.
     */
    private List<String> inAppList = new ArrayList<>();
    private List<String> subscriptionList = new ArrayList<>();
    /**
     * Id of the product whose flow was launched last. getResponseFromPurchase uses it as SkuID
     * when a message has no Purchase, then clears it.
     */
    private String lastBuyProductId = "";

    /**
     * Owned products keyed by product id, with a purchase of several SKUs stored under each of
     * them. Filled by queryPurchases, checkSubscription, updateSubscriptions and acknowledgement,
     * and emptied entry by entry when a consumption succeeds.
     */
    private Map<String, Purchase> ownedItems = new HashMap<>();
    /**
     * Prices in micro-units from getPriceAmountMicros, for example 990000 for a price of 0.99.
     */
    private Map<String, Long> localizedPrices = new HashMap<>();
    private Map<String, String> localizedPricesText = new HashMap<>();
    /**
     * Maps response codes to constant names. initialize fills it, and it supplies the
     * ErrorCodeString field.
     */
    private Map<Integer, String> billingResponseCodeStringMap = new HashMap<>();
    private Map<String, String> currencyCodeMap = new HashMap<>();

    /**
     * True only while consumeOwnerItem is calling consumeAsync. consumeAsync copies it, so its
     * later callback knows not to report.
     */
    private boolean isDebugConsume;

    // Singleton

    public static IapPlugin getInstance() {
        // Lazy creation with no locking. onActivityDestroy sets instance back to null, so the next
        // call builds a fresh instance whose billingClient is null.
        if (instance == null) {
            instance = new IapPlugin();
        }

        return instance;
    }

    public static void initBilling(String consumableProducts, String nonConsumableProducts, String subscriptionProducts)
    {
        if (!isInit)
        {
            // initialize runs only on the first call, and later calls are ignored even with
            // different lists. The flag is set afterwards whether or not a client was built.
            getInstance().initialize(consumableProducts, nonConsumableProducts, subscriptionProducts);
            isInit = true;
        }
    }

    public static boolean isReady()
    {
        // All three are required: init has run, a client exists, and the library reports a live
        // connection.
        return isInit && getInstance().billingClient != null && getInstance().billingClient.isReady();
    }

    public static void buyProduct(String productId) {
        if (!isReady())
        {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + productId);
            // Failures sent before any flow starts carry no Purchase or BillingResult. The JSON
            // then holds the Error text, plus SkuID if lastBuyProductId is still set from an
            // earlier launch.
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        // The detail lookup is asynchronous. lastBuyProductId is set only once a detail returns,
        // and the purchase result arrives later through onPurchasesUpdated.
        getInstance().queryOneProductDetail(productId, detail -> {
            if (detail == null)
            {
                Log.e(TAG, "Buy product failed! Can not query the product detail! productId=" + productId);
                getInstance().onTransactionFailed(null, null, "Can not query product detail");
                return;
            }

            Log.d(TAG, "buyProduct: productId=" + productId);
            getInstance().lastBuyProductId = productId;

            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(detail).build();
            getInstance().billingClient.launchBillingFlow(getInstance().unityActivity, params);
        });
    }

    /**
     * Answers from the ownership cache alone, with no billing query. If the product is cached it
     * sends OnTransactionRestored with that purchase and returns true; otherwise it sends nothing
     * and returns false.
     */
    public static boolean restore(String productId)
    {
        Log.d(TAG, "restore: productId=" + productId);

        if (isProductOwned(productId)) {
            Log.d(TAG, "Product already owned: " + productId);
            Purchase purchase = getInstance().ownedItems.get(productId);
            getInstance().onTransactionRestored(purchase, null);
            return true;
        }

        return false;
    }

    /**
     * Same flow as buyProduct. The SKU type for the detail query comes from which list holds the
     * id, not from which entry point was called.
     */
    public static void subscribe(String productId) {
        if (!isReady())
        {
            Log.e(TAG, "Subscribe product failed! Billing client not ready! productId=" + productId);
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        getInstance().queryOneProductDetail(productId, detail -> {
            if (detail == null)
            {
                Log.e(TAG, "Subscribe product failed! Can not query the product! productId=" + productId);
                getInstance().onTransactionFailed(null, null, "Can not query product detail");
                return;
            }

            Log.d(TAG, "subscribe: productId=" + productId);
            getInstance().lastBuyProductId = productId;

            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(detail).build();
            getInstance().billingClient.launchBillingFlow(getInstance().unityActivity, params);
        });
    }

    /**
     * Fetches the new subscription's detail first, then re-checks ownership of the old one. The
     * flow is launched only when both succeed, with the old purchase token passed so the new SKU
     * replaces it.
     */
    public static void upgradeSubscription(String oldProductId, String newProductId) {
        String productIds = " oldProductId=" + oldProductId + ",newProductId=" + newProductId;
        if (!isReady())
        {
            Log.e(TAG, "Upgrade subscription product failed! Billing client not ready!" + productIds);
            getInstance().onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        getInstance().queryOneProductDetail(newProductId, detail -> {
            if (detail == null)
            {
                Log.e(TAG, "Upgrade subscription product failed! Can not query the new product detail!" + productIds);
                getInstance().onTransactionFailed(null, null, "Can not query the new product detail");
                return;
            }

            getInstance().checkSubscription(oldProductId, oldPurchaseToken -> {
                // checkSubscription gives an empty token and leaves no cache entry when the old
                // subscription is not currently PURCHASED; either condition stops the upgrade.
                if (oldPurchaseToken.length() == 0 || !getInstance().ownedItems.containsKey(oldProductId))
                {
                    Log.e(TAG, "Upgrade subscription product failed! You don't own the product! productId=" + oldProductId);
                    getInstance().onTransactionFailed(null, null, "You don't own the product! productId=" + oldProductId);
                    return;
                }

                Log.d(TAG, "upgrade subscription:" + productIds);
                getInstance().lastBuyProductId = newProductId;

                BillingFlowParams.SubscriptionUpdateParams subParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldSkuPurchaseToken(oldPurchaseToken)
                        .build();
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(detail)
                        .setSubscriptionUpdateParams(subParams)
                        .build();
                getInstance().billingClient.launchBillingFlow(getInstance().unityActivity, params);
            });
        });
    }

    /**
     * Re-checks one subscription against the library. The cache entry is dropped first, so it
     * stays absent unless a PURCHASED subscription with that SKU turns up. In that case the entry
     * is re-cached and the purchase token passed on; otherwise the listener gets an empty string.
     */
    private void checkSubscription(String productId, StringCallbackListener listener)
    {
        ownedItems.remove(productId);

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    if (sku.equals(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        ownedItems.remove(productId);
                        ownedItems.put(productId, purchase);
                        listener.onCallback(purchase.getPurchaseToken());
                        // Leaving the lambda on the first match means the listener is called
                        // exactly once, never again with the empty string.
                        return;
                    }
                }
            }

            listener.onCallback("");
        });
    }

    /**
     * Refreshes every configured subscription. Their cache entries are cleared, then each
     * PURCHASED one found is re-cached and sent as OnUpdateSubscriptionInfo. Once the query
     * answers, OnUpdateSubscriptionInfoEnd follows even if it failed or found nothing.
     */
    public static void updateSubscriptions() {
        if (!isReady())
        {
            return;
        }

        // Discards any pending last launched id, so a later message without a purchase will not
        // carry it.
        getInstance().lastBuyProductId = "";
        for (String sku : getInstance().subscriptionList) {
            getInstance().ownedItems.remove(sku);
        }

        getInstance().billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    for (String sku : purchase.getSkus()) {
                        if (getInstance().subscriptionList.contains(sku)
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            getInstance().ownedItems.put(sku, purchase);
                            getInstance().onUpdateSubscriptionInfo(purchase);
                        }
                    }
                }
            }
            getInstance().onUpdateSubscriptionInfoEnd();
        });
    }

    public static boolean isProductOwned(String productId)
    {
        return isReady() && getInstance().ownedItems.containsKey(productId);
    }

    public static double getLocalizedPrice(String productId)
    {
        // Converts micros to units by casting to double before dividing: 1990000 micros gives
        // 1.99. Returns -1 when billing is not ready or the product's details have not arrived.
        if (isReady() && getInstance().localizedPrices.containsKey(productId))
        {
            return (double)getInstance().localizedPrices.get(productId) / 1000000;
        }

        return -1;
    }

    public static String getLocalizedPriceText(String productId)
    {
        if (isReady() && getInstance().localizedPricesText.containsKey(productId))
        {
            return getInstance().localizedPricesText.get(productId);
        }

        // "none" stands for a price text that is unknown or not loaded yet.
        return "none";
    }

    public static String getPriceCurrencyCode(String productId)
    {
        if (isReady() && getInstance().currencyCodeMap.containsKey(productId))
        {
            return getInstance().currencyCodeMap.get(productId);
        }

        // Falls back to USD when billing is not ready or no currency is cached, so a caller cannot
        // tell a missing code from a real USD one.
        return "USD";
    }

    public static void queryProductDetail(String productId)
    {
        // Sends the detail's toString form as OnQueryProductDetail. When billing is not ready or
        // the lookup finds nothing, no message is sent at all.
        if (isReady())
        {
            getInstance().queryOneProductDetail(productId, detail -> {
                if (detail != null)
                {
                    getInstance().onQueryProductDetail(detail.toString());
                }
            });
        }
    }

    public static void onActivityDestroy()
    {
        if (instance == null)
        {
            return;
        }

        // The connection is ended only when live. A client that exists but is not ready is not
        // ended before the singleton is dropped.
        if (isReady())
        {
            instance.billingClient.endConnection();
            instance.billingClient = null;
        }
        instance = null;
    }

    public static void consumeOwnerItem(String productId)
    {
        // Consumes only products that are cached as owned and belong to the in-app lists.
        // Subscriptions and unknown ids are ignored.
        if (!isProductOwned(productId) || !getInstance().isInApp(productId))
        {
            return;
        }

        Purchase purchase = getInstance().ownedItems.get(productId);
        if (purchase != null) {
            // 由于消耗物品不依赖transaction的流程，因此不需要发送结果信息
            getInstance().isDebugConsume = true;
            getInstance().consumeAsync(purchase);
            // Resetting right after the call is enough, because consumeAsync copies the flag
            // before its asynchronous callback runs.
            getInstance().isDebugConsume = false;
        }
    }

    public static void consumeOwnerItems()
    {
        if (!isReady())
        {
            return;
        }

        // Each owned in-app product is consumed. Entries leave ownedItems only inside the consume
        // callbacks, not in this loop.
        for (String productId : getInstance().ownedItems.keySet()) {
            consumeOwnerItem(productId);
        }
    }

    // ---------------- Init ----------------

    private void initialize(String consumables, String nonConsumables, String subscriptions)
    {
        // Each product id list arrives as one string and is split by Utilities.stringToList.
        consumableProductList = Utilities.getInstance().stringToList(consumables);
        nonConsumableProductList = Utilities.getInstance().stringToList(nonConsumables);
        subscriptionList = Utilities.getInstance().stringToList(subscriptions);

        // Names the known response codes for the ErrorCodeString field. Codes absent here are
        // reported as Unknown.
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "SERVICE_TIMEOUT");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "FEATURE_NOT_SUPPORTED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "SERVICE_DISCONNECTED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.OK, "OK");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.USER_CANCELED, "USER_CANCELED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "BILLING_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "ITEM_UNAVAILABLE");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "DEVELOPER_ERROR");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ERROR, "ERROR");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "ITEM_ALREADY_OWNED");
        billingResponseCodeStringMap.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "ITEM_NOT_OWNED");

        Log.i(TAG, "Initialize consumable: " +  consumableProductList.size());
        Log.i(TAG, "Initialize non consumable: " + nonConsumableProductList.size());
        Log.i(TAG, "Initialize subscription: " + subscriptionList.size());

        unityActivity = Utilities.getInstance().getUnityActivity();

        // Without an activity no client is built, so isReady stays false for this instance's
        // lifetime.
        if (unityActivity != null) {
            // Registering this as listener sends flow results to onPurchasesUpdated.
            // enablePendingPurchases lets PENDING purchases arrive, and this class only logs them.
            billingClient = BillingClient.newBuilder(unityActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            // During initialize isInit is still false, so isReady fails and startConnection
            // returns false here. The first queries therefore run from onBillingSetupFinished
            // instead.
            if (startConnection())
            {
                queryProductDetails();
                queryPurchases();
            }
        }
    }

    // ---------------- Connection ----------------

    private boolean startConnection()
    {
        // Returns true only when already connected. Otherwise it starts an asynchronous connect
        // and returns false, and onBillingSetupFinished redoes the queries.
        if (isReady())
        {
            return true;
        }

        Log.i(TAG, "IAP start connection...");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "IAP setup finished.");

                // A failed setup only logs. It sends no OnInitSuccess and schedules no retry here,
                // because retries are set up only on disconnect.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Log.w(TAG,"Problem connection in-app billing: " + billingResult.getDebugMessage());
                    return;
                }

                // Stops if the client field was cleared before setup finished.
                if (billingClient == null) {
                    return;
                }

                // Prices and purchases are reloaded and OnInitSuccess is sent on every successful
                // setup, reconnects included.
                queryProductDetails();
                queryPurchases();

                onInitSuccess();
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "IAP service disconnected.");
                // Creates a new one-shot timer on each disconnect. The retry fires after 20
                // seconds, connects only if still not ready, then cancels its own timer.
                final Timer autoReconnectTimer = new Timer();
                // At zero the timer is created but never scheduled, leaving the network callback
                // as the only retry.
                if (autoReconnectCount > 0) {
                    autoReconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!isReady())
                                startConnection();
                            autoReconnectTimer.cancel();
                        }
                    }, 20000); // 20 secs
                    autoReconnectCount--;
                }

                // A network callback is registered on every disconnect. When it fires it cancels
                // the pending timed retry and reconnects at once if still needed.
                NetworkChangeHandler.getInstance().registerNetworkCallback(() -> {
                    autoReconnectTimer.cancel();
                    onNetworkConnected();
                });
            }
        });

        return false;
    }

    private void onNetworkConnected()
    {
        Log.i(TAG, "IAP: on network connected");

        if (!isReady())
        {
            startConnection();
        }
    }

    // ---------------- Query productDetail ----------------

    private void queryProductDetails()
    {
        // Deferred so it runs only when already connected. Otherwise onBillingSetupFinished calls
        // queryProductDetails again once setup finishes.
        Runnable runnable = () -> {
            if (billingClient == null) {
                return;
            }

            // inAppList and the two price maps are rebuilt from scratch. currencyCodeMap is not
            // cleared and keeps entries from earlier queries.
            inAppList.clear();
            localizedPrices.clear();
            localizedPricesText.clear();

            if (consumableProductList.size() > 0)
            {
                inAppList.addAll(consumableProductList);
            }

            if (nonConsumableProductList.size() > 0)
            {
                inAppList.addAll(nonConsumableProductList);
            }

            if (inAppList.size() > 0)
            {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(inAppList).setType(BillingClient.SkuType.INAPP);
                // Both queries pass this as listener, so onSkuDetailsResponse merges their answers
                // into the same maps.
                billingClient.querySkuDetailsAsync(builder.build(), this);
            }

            if (subscriptionList.size() > 0)
            {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(subscriptionList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(builder.build(), this);
            }
        };

        if (startConnection())
        {
            runnable.run();
        }
    }

    /**
     * Fetches one product's details. The listener gets the first detail, or null when the query
     * fails or returns nothing.
     */
    private void queryOneProductDetail(String productId, ProductDetailCallbackListener listener)
    {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> products = new ArrayList<>();
        products.add(productId);

        // inAppList is filled only by queryProductDetails, so an in-app id is recognised here only
        // after that query has run.
        if (isInApp(productId))
        {
            builder.setSkusList(products).setType(BillingClient.SkuType.INAPP);
        }
        else if (isSubscription(productId))
        {
            builder.setSkusList(products).setType(BillingClient.SkuType.SUBS);
        }

        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null || skuDetailsList.size() <= 0) {
                listener.onCallback(null);
                return;
            }

            listener.onCallback(skuDetailsList.get(0));
        });
    }

    /**
     * Shared callback for the bulk INAPP and SUBS queries. For each returned detail it caches the
     * price micros, display price and currency code under its SKU.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Log.i(TAG, "Query product details finished.");

        // Ignores answers that arrive after the client field was cleared.
        if (billingClient == null) {
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetail : skuDetailsList) {
                String productId = skuDetail.getSku();
                localizedPrices.put(productId, skuDetail.getPriceAmountMicros());
                localizedPricesText.put(productId, skuDetail.getPrice());
                currencyCodeMap.put(productId, skuDetail.getPriceCurrencyCode());
            }
        } else {
            Log.w(TAG, "Failed to query product details: " + billingResult.getDebugMessage());
        }
    }

    // ---------------- Query purchase ----------------

    private void queryPurchases() {
        if (billingClient == null) {
            return;
        }

        // When not connected it only starts a connection and returns. onBillingSetupFinished then
        // calls queryPurchases again.
        if (!billingClient.isReady())
        {
            startConnection();
            return;
        }

        // Cleared once before both queries, which refill it separately. Between the clear and the
        // answers, nothing counts as owned.
        ownedItems.clear();

        // Query in-app and subscription purchases
        PurchasesResponseListener listener = (billingResult, purchases) -> {
            if (purchases.size() == 0) {
                return;
            }

            for (Purchase purchase : purchases) {
                int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    List<String> productList = purchase.getSkus();
                    for (String productId : productList)
                    {
                        ownedItems.put(productId, purchase);
                    }

                    // Owned consumables found here are consumed at once, and with isDebugConsume
                    // false, success is reported as OnTransactionComplete. Unacknowledged
                    // non-consumables are acknowledged, which also reports completion.
                    if (hasConsumableProduct(productList))
                    {
                        consumeAsync(purchase);
                    }
                    else if (!purchase.isAcknowledged())
                    {
                        // Acknowledge purchases that are still unacknowledged
                        acknowledgePurchase(purchase);
                    }
                } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                    Log.w(TAG, "queryPurchases: Pending IDs=" + Utilities.getInstance().listToString(purchase.getSkus()));
                }
            }
        };

        // One listener handles both types, and neither answer clears entries added by the other.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
    }

    // ---------------- Handle result ----------------

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Result of a launched flow. Cancel, already-owned and error outcomes are reported once,
        // with only the first purchase or none. OK hands every purchase in the list to
        // handleUpdatedPurchase.
        int responseCode = billingResult.getResponseCode();

        Purchase first = null;
        if (list != null && list.size() > 0)
        {
            first = list.get(0);
        }

        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            onTransactionCancelled(first, billingResult);
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase purchase : list) {
                    handleUpdatedPurchase(purchase, billingResult);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Reported as a restore rather than a failure, and getResponseFromPurchase also leaves
            // out the Error field for this code.
            onTransactionRestored(first, billingResult);
        } else {
            // Handle any other error codes.
            Log.w(TAG,"Error purchasing [" + responseCode + "]:" + billingResult.getDebugMessage());
            onTransactionFailed(first, billingResult, null);
        }
    }

    /**
     * Picks the follow-up for a PURCHASED purchase. Consumables are consumed and unacknowledged
     * purchases acknowledged, each reporting completion or failure from its own callback. An
     * already acknowledged non-consumable is reported as restored at once. PENDING purchases are
     * only logged and send no message.
     */
    private void handleUpdatedPurchase(Purchase purchase, BillingResult billingResult) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            List<String> productList = purchase.getSkus();
            if (hasConsumableProduct(productList))
            {
                consumeAsync(purchase);
            }
            else if (!purchase.isAcknowledged())
            {
                acknowledgePurchase(purchase);
            }
            else
            {
                onTransactionRestored(purchase, billingResult);
            }
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            Log.w(TAG,"onPurchasesUpdated: purchase=" + purchase);
        }
    }

    /**
     * Consumes a purchase by its token. On success every SKU of the purchase leaves ownedItems and
     * OnTransactionComplete is sent; on failure OnTransactionFailed is sent. Neither message is
     * sent when the call came from consumeOwnerItem.
     */
    private void consumeAsync(final Purchase purchase) {
        if (billingClient == null) {
            return;
        }

        List<String> productList = purchase.getSkus();
        String token = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        final String productIds = Utilities.getInstance().listToString(productList);
        // The callback runs later, so remember whether this consumption was a debug one
        final boolean debugConsume = isDebugConsume;
        Log.d(TAG,"Consume async start: productId=" + productIds);

        billingClient.consumeAsync(consumeParams, (billingResult, consumedToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG,"Consumption successful. productId=" + productIds);
                for (String productId : productList) {
                    ownedItems.remove(productId);
                }

                if (!debugConsume)
                    onTransactionComplete(purchase, billingResult);
            } else {
                Log.w(TAG,"Error while consuming: productId=" + productIds + ",result=" + billingResult.getDebugMessage());
                if (!debugConsume)
                    onTransactionFailed(purchase, billingResult, null);
            }
            Log.d(TAG,"End consumption flow.");
        });
    }

    /**
     * Acknowledges a purchase by its token. On success the purchase is stored under each of its
     * SKUs and reported complete; any other code reports failure.
     */
    private void acknowledgePurchase(final Purchase purchase)
    {
        if (billingClient == null) {
            return;
        }

        List<String> productList = purchase.getSkus();
        String token = purchase.getPurchaseToken();

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        final String productIds = Utilities.getInstance().listToString(productList);

        Log.d(TAG,"Acknowledge purchase start: productId=" + productIds);

        billingClient.acknowledgePurchase(params, billingResult -> {
            Log.d(TAG,"Acknowledge finished. result=" + billingResult.getDebugMessage());

            // Skips caching and reporting if the client field was cleared before the answer came
            // back.
            if (billingClient == null) {
                return;
            }

            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG,"Acknowledge successful. productId=" + productIds);

                for (String productId : productList) {
                    ownedItems.remove(productId);
                    ownedItems.put(productId, purchase);
                }

                onTransactionComplete(purchase, billingResult);
            } else {
                Log.w(TAG,"Error while acknowledge: responseCode=" + responseCode + ",productId=" + productIds + ",result=" + billingResult.getDebugMessage());
                onTransactionFailed(purchase, billingResult, null);
            }
            Log.d(TAG,"End acknowledge flow.");
        });
    }

    /**
     * True if any SKU of the purchase is configured as consumable, so the whole purchase is then
     * consumed. Example: consumables [gems] and purchase SKUs [gems, vip] give true.
     */
    private boolean hasConsumableProduct(List<String> productList)
    {
        for (String productId : consumableProductList) {
            if (productList.contains(productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the rebuilt in-app list, so it returns false before product details were first
     * queried.
     */
    private boolean isInApp(String productId)
    {
        return inAppList.contains(productId);
    }

    private boolean isSubscription(String productId)
    {
        return subscriptionList.contains(productId);
    }

    // ---------------- Send message ----------------

    private void onInitSuccess()
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnInitSuccess", "");

        Log.d(TAG, "IAP Init Success");
    }

    private void onQueryProductDetail(String detailJson)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryProductDetail", detailJson);

        Log.d(TAG, "IAP QUERY PRODUCT DETAIL: " + detailJson);
    }

    /**
     * Sent for each owned subscription during updateSubscriptions, carrying purchase fields only,
     * with no result or error fields.
     */
    private void onUpdateSubscriptionInfo(Purchase purchase)
    {
        String response = getResponseFromPurchase(purchase, null, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfo", response);

        Log.d(TAG, "IAP UPDATE INFO: " + response);
    }

    private void onUpdateSubscriptionInfoEnd()
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfoEnd", "");

        Log.d(TAG, "IAP UPDATE INFO DONE");
    }

    private void onTransactionRestored(Purchase purchase, BillingResult billingResult)
    {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", response);

        Log.d(TAG, "IAP RESTORE: " + response);
    }

    private void onTransactionCancelled(Purchase purchase, BillingResult billingResult)
    {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", response);

        Log.d(TAG, "IAP CANCELLED: " + response);
    }

    private void onTransactionFailed(Purchase purchase, BillingResult billingResult, String error)
    {
        String response = getResponseFromPurchase(purchase, billingResult, error);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", response);

        Log.d(TAG, "IAP FAILED: " + response);
    }

    private void onTransactionComplete(Purchase purchase, BillingResult billingResult)
    {
        String response = getResponseFromPurchase(purchase, billingResult, null);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", response);

        Log.d(TAG, "IAP COMPLETE: " + response);
    }

    /**
     * Builds the JSON payload for every transaction message. It holds purchase fields when a
     * purchase is given, otherwise the last launched product id, followed by result fields and
     * then the explicit error text.
     */
    private String getResponseFromPurchase(Purchase purchase, BillingResult billingResult, String error) {
        JSONObject response = new JSONObject();

        try {
            if (purchase != null) {
                List<String> productList = purchase.getSkus();

                response.put("OrderID", purchase.getOrderId());
                response.put("PackageName", purchase.getPackageName());
                response.put("SkuID", Utilities.getInstance().listToString(productList));
                response.put("PurchaseTime", purchase.getPurchaseTime());
                response.put("PurchaseState", purchase.getPurchaseState());
                response.put("DeveloperPayload", purchase.getDeveloperPayload());
                response.put("Signature", purchase.getSignature());
                response.put("PurchaseToken", purchase.getPurchaseToken());
                response.put("Receipt", purchase.getOriginalJson());

                for (String productId : productList) {
                    // Price fields come from the first SKU with a cached price, and
                    // has(PriceLocalized) keeps later SKUs from overwriting them. They are read
                    // through the static getters, so they give -1 and USD when billing is not
                    // ready.
                    if (getInstance().localizedPrices.containsKey(productId) && !response.has("PriceLocalized")) {
                        response.put("PriceLocalized", getLocalizedPrice(productId));
                        response.put("PriceCurrencyCode", getPriceCurrencyCode(productId));
                    }
                }
            } else if (!lastBuyProductId.isEmpty()) {
                response.put("SkuID", lastBuyProductId);
                // Cleared after use, so only the first purchase-less message after a launch
                // carries the id.
                lastBuyProductId = "";
            }

            if (billingResult != null) {
                int responseCode = billingResult.getResponseCode();
                // OK and ITEM_ALREADY_OWNED add no Error text. Any other code adds the library's
                // debug message.
                if (responseCode != BillingClient.BillingResponseCode.OK
                        && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    response.put("Error", billingResult.getDebugMessage());
                }

                if (billingResponseCodeStringMap.containsKey(responseCode)) {
                    response.put("ErrorCodeString", billingResponseCodeStringMap.get(responseCode));
                } else {
                    response.put("ErrorCodeString", "Unknown");
                }
            }

            // An explicit error string replaces any Error taken from the result, since put
            // overwrites the key.
            if (error != null) {
                response.put("Error", error);
            }

        } catch (JSONException e) {
            // On a JSONException, the fields put so far are still returned.
            e.printStackTrace();
        }

        return response.toString();
    }
}
