// Stand-in for the in-app billing helper (a billing service, not rebuilt here): the answer to an
// inventory query, the listings asked for and the purchases owned, both by SKU.
package com.lorrerex.inventory.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    /** Null for a SKU that was not asked for or is not sold. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Null for a SKU that is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
