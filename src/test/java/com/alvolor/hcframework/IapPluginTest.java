/*
 * Robolectric tests for IapPlugin's Google Play Billing glue, run against a mocked BillingClient
 * whose asynchronous answers are posted to the main looper and run when idle() is called.
 * initBilling installs that mock through a static stub of BillingClient.newBuilder, seeds owned
 * purchases from the owned map and lets consumeCode steer the consume result. Each test then calls
 * the plugin's static API or feeds onPurchasesUpdated directly, and checks the JSON messages read
 * back through sent() and the store calls recorded on the mock. The tests treat coins as
 * consumable, no_ads as a permanent product, and vip and vip_gold as subscriptions.
 */
package com.alvolor.hcframework;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.alvolor.hcframework.iap.IapPlugin;
import com.android.billingclient.api.*;

import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowNetwork;

import java.util.*;

public class IapPluginTest extends PluginTestBase {

    /**
     * Replaced by a fresh mock on each initBilling call; a test that skips initBilling never sets
     * it.
     */
    private BillingClient client;
    /**
     * Purchases that the mocked queryPurchasesAsync reports for each product type, keyed by
     * "inapp" or "subs"; a missing type yields an empty list.
     */
    private final Map<String, List<Purchase>> owned = new HashMap<>();
    /**
     * Response code that the mocked consumeAsync reports; a test sets it to ERROR to make
     * consumption fail.
     */
    private int consumeCode = OK;

    /**
     * The debug message carries the code, so a failure report can be matched by its text: ERROR
     * (6) gives "debug 6".
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("debug " + code).build();
    }

    /**
     * Defers a listener call to the main looper, so it runs only when a test calls idle(), as the
     * real store's callbacks arrive asynchronously.
     */
    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Builds a Purchase in the purchased state. Its token is "t-" plus the sku, and acknowledged
     * decides whether the plugin still has to acknowledge it.
     */
    private static Purchase purchase(String sku, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t-" + sku + "\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    private static JSONObject json(String method) throws Exception {
        return new JSONObject(sent(method));
    }

    /** initBilling with a mocked store, which answers on the main looper as the real one does. */
    private void initBilling() {
        client = mock(BillingClient.class);
        when(client.isReady()).thenReturn(true);
        // Setup succeeds asynchronously, which lets the plugin go on to query product details and
        // owned purchases.
        doAnswer(i -> {
            later(() -> i.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(result(OK)));
            return null;
        }).when(client).startConnection(any());
        doAnswer(i -> {
            SkuDetailsParams p = i.getArgument(0);
            List<SkuDetails> list = new ArrayList<>();
            for (String sku : p.getSkusList()) {
                // Every requested sku gets the same price: 1990000 micros, i.e. 1.99 EUR, shown as
                // "1,99 €".
                list.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + p.getSkuType() + "\",\"price\":\"1,99 €\","
                        + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}"));
            }
            later(() -> i.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(result(OK), list));
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
        doAnswer(i -> {
            List<Purchase> list = owned.getOrDefault(i.<String>getArgument(0), new ArrayList<>());
            later(() -> i.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(OK), list));
            return null;
        }).when(client).queryPurchasesAsync(anyString(), any());
        doAnswer(i -> {
            later(() -> i.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(consumeCode), "t"));
            return null;
        }).when(client).consumeAsync(any(), any());
        doAnswer(i -> {
            later(() -> i.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(result(OK)));
            return null;
        }).when(client).acknowledgePurchase(any(), any());

        // RETURNS_SELF lets the plugin chain builder setters on the mock before build() hands back
        // the mocked client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // The static stub is closed right after initBilling, so only the client built during that
        // call is the mock.
        try (MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            IapPlugin.initBilling("coins", "no_ads", "vip,vip_gold");
        }
        idle();
    }

    @Test
    public void withoutStoreBillingIsUnavailableAndBuyFails() throws Exception {
        // Without the static stub the plugin builds a real client, which never reports ready here.
        // So no OnInitSuccess is sent, and the lookups fall back to -1, "none" and "USD".
        IapPlugin.initBilling("coins", "no_ads", "vip");
        idle();
        assertFalse(IapPlugin.isReady());
        assertNull(sent("OnInitSuccess"));
        IapPlugin.buyProduct("coins");
        assertEquals("Billing client not ready", json("OnTransactionFailed").getString("Error"));
        assertEquals(-1, IapPlugin.getLocalizedPrice("coins"), 0);
        assertEquals("none", IapPlugin.getLocalizedPriceText("coins"));
        assertEquals("USD", IapPlugin.getPriceCurrencyCode("coins"));
    }

    @Test
    public void initQueriesPricesAndSettlesOwnedPurchases() throws Exception {
        // coins is unacknowledged and consumable, no_ads is unacknowledged and permanent, and vip
        // is already acknowledged. Setup therefore consumes one purchase, acknowledges one and
        // leaves vip alone, as the single-call verifies check.
        owned.put("inapp", List.of(purchase("coins", false), purchase("no_ads", false)));
        owned.put("subs", List.of(purchase("vip", true)));
        initBilling();
        assertNotNull(sent("OnInitSuccess"));
        verify(client).consumeAsync(any(), any());
        verify(client).acknowledgePurchase(any(), any());
        assertFalse(IapPlugin.isProductOwned("coins"));
        assertTrue(IapPlugin.isProductOwned("no_ads") && IapPlugin.isProductOwned("vip"));
        // 1990000 micros divided by one million gives 1.99.
        assertEquals(1.99, IapPlugin.getLocalizedPrice("coins"), 1e-9);
        assertEquals("1,99 €", IapPlugin.getLocalizedPriceText("vip"));
        assertEquals("EUR", IapPlugin.getPriceCurrencyCode("no_ads"));
        // An unknown product falls back to USD and "none".
        assertEquals("USD", IapPlugin.getPriceCurrencyCode("other"));
        assertEquals("none", IapPlugin.getLocalizedPriceText("other"));
    }

    @Test
    public void boughtPurchasesAreConsumedAcknowledgedOrRestored() throws Exception {
        initBilling();
        IapPlugin.buyProduct("coins");
        idle();
        // The billing flow is launched on the activity that the base class exposes as unity.
        verify(client).launchBillingFlow(eq(unity.get()), any());
        // Feeds the purchase update directly, as the store would after the flow; the consumed
        // coins purchase completes but is not owned afterwards.
        IapPlugin.getInstance().onPurchasesUpdated(result(OK), List.of(purchase("coins", false)));
        idle();
        JSONObject complete = json("OnTransactionComplete");
        assertEquals("coins", complete.getString("SkuID"));
        assertEquals(1.99, complete.getDouble("PriceLocalized"), 1e-9);
        assertEquals("OK", complete.getString("ErrorCodeString"));
        assertFalse(IapPlugin.isProductOwned("coins"));

        IapPlugin.getInstance().onPurchasesUpdated(result(OK), List.of(purchase("no_ads", false)));
        idle();
        assertEquals("no_ads", json("OnTransactionComplete").getString("SkuID"));
        assertTrue(IapPlugin.isProductOwned("no_ads"));

        // An already acknowledged purchase is reported as restored and triggers neither consume
        // nor acknowledge, so both counts stay at one.
        IapPlugin.getInstance().onPurchasesUpdated(result(OK), List.of(purchase("vip", true)));
        idle();
        assertEquals("vip", json("OnTransactionRestored").getString("SkuID"));
        verify(client, times(1)).consumeAsync(any(), any());
        verify(client, times(1)).acknowledgePurchase(any(), any());
    }

    @Test
    public void cancelOwnedAndFailureReports() throws Exception {
        initBilling();
        IapPlugin.buyProduct("no_ads");
        idle();
        // A cancel comes with no purchase list, so the SkuID comes from the product named in the
        // pending buyProduct call.
        IapPlugin.getInstance().onPurchasesUpdated(result(USER_CANCELED), null);
        JSONObject cancelled = json("OnTransactionCancelled");
        assertEquals("no_ads", cancelled.getString("SkuID"));
        assertEquals("USER_CANCELED", cancelled.getString("ErrorCodeString"));

        IapPlugin.getInstance().onPurchasesUpdated(result(ITEM_ALREADY_OWNED), List.of(purchase("no_ads", true)));
        JSONObject restored = json("OnTransactionRestored");
        assertEquals("ITEM_ALREADY_OWNED", restored.getString("ErrorCodeString"));
        assertFalse(restored.has("Error"));

        // A plain error has no purchase, so the report carries only the debug text and no SkuID.
        IapPlugin.getInstance().onPurchasesUpdated(result(ERROR), null);
        assertEquals("debug 6", json("OnTransactionFailed").getString("Error"));
        assertFalse(json("OnTransactionFailed").has("SkuID"));

        // With consumption failing, the coins purchase is reported as failed under its SkuID, and
        // no completion is sent.
        consumeCode = ERROR;
        IapPlugin.getInstance().onPurchasesUpdated(result(OK), List.of(purchase("coins", false)));
        idle();
        assertEquals("coins", json("OnTransactionFailed").getString("SkuID"));
        assertNull(sent("OnTransactionComplete"));
    }

    @Test
    public void restoreDetailConsumeSubscriptionsUpgradeAndDestroy() throws Exception {
        owned.put("inapp", List.of(purchase("no_ads", true)));
        owned.put("subs", List.of(purchase("vip", true)));
        initBilling();
        // restore answers from the products owned at setup: true for no_ads, false for coins,
        // which was never bought.
        assertTrue(IapPlugin.restore("no_ads"));
        assertEquals("no_ads", json("OnTransactionRestored").getString("SkuID"));
        assertFalse(IapPlugin.restore("coins"));

        IapPlugin.queryProductDetail("coins");
        idle();
        assertTrue(sent("OnQueryProductDetail").contains("\"productId\":\"coins\""));

        // Consuming owned items removes no_ads from the owned set without sending a completion
        // message.
        IapPlugin.consumeOwnerItems();
        idle();
        assertFalse(IapPlugin.isProductOwned("no_ads"));
        assertNull(sent("OnTransactionComplete"));

        IapPlugin.updateSubscriptions();
        idle();
        assertEquals("vip", json("OnUpdateSubscriptionInfo").getString("SkuID"));
        assertNotNull(sent("OnUpdateSubscriptionInfoEnd"));

        // The upgrade starts a billing flow from the owned vip; the reverse fails because vip_gold
        // is not owned.
        IapPlugin.upgradeSubscription("vip", "vip_gold");
        idle();
        verify(client).launchBillingFlow(eq(unity.get()), any());
        IapPlugin.upgradeSubscription("vip_gold", "vip");
        idle();
        assertTrue(json("OnTransactionFailed").getString("Error").startsWith("You don't own"));

        IapPlugin.onActivityDestroy();
        verify(client).endConnection();
        assertFalse(IapPlugin.isReady());
    }

    @Test
    public void lostConnectionReconnectsWhenTheNetworkComesUp() {
        initBilling();
        ArgumentCaptor<BillingClientStateListener> listener = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client).startConnection(listener.capture());
        // Marking the client not ready before the disconnect makes the restart from the network
        // callback show up as a second startConnection.
        when(client.isReady()).thenReturn(false);
        listener.getValue().onBillingServiceDisconnected();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates the network coming back by firing every callback the plugin registered with
        // ConnectivityManager.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        verify(client, times(2)).startConnection(any());
    }
}
