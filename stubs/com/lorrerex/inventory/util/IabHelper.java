// Stand-in for the in-app billing helper (a billing service, not rebuilt here): it never reaches a
// store. Setup succeeds, prices come from the small list below and every purchase fails, so the
// user stays unpaid. Each listener is called at once on the caller's thread.
package com.lorrerex.inventory.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Only tests set this: true makes purchases succeed. */
    public static boolean paid = false;

    /** SKU to price of everything the stand-in sells. */
    private static final Map<String, String> PRICES = new HashMap<>();
    static {
        PRICES.put("subs_monthly", "$4.99");
        PRICES.put("subs_quarterly", "$12.99");
        PRICES.put("subs_halfly", "$23.99");
        PRICES.put("subs_yearly", "$44.99");
        PRICES.put("android.test.purchased", "$0.99");
    }

    /** What this device owns, by SKU. Only a purchase made while paid is true lands here. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** No store key is checked, so the context and key are not kept. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** The owned purchases, and with querySkuDetails the listings of moreSkus that are sold. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        inventory.purchases.putAll(owned);
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (PRICES.containsKey(sku)) {
                    inventory.skuDetails.put(sku, new SkuDetails(PRICES.get(sku)));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Finishes at once: no store screen is opened, so no activity result follows. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!paid) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not available in this build"), null);
            return;
        }
        Purchase purchase = new Purchase(sku, "STANDIN." + UUID.randomUUID());
        owned.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** No purchase flow ever waits for an activity result, so none is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    /** Nothing is bound to a service, so there is nothing to release. */
    public void dispose() {
    }
}
