// Stand-in for the in-app billing helper (a billing service, not rebuilt here): one bought product
// and the order id it was bought under.
package com.lorrerex.inventory.util;

public class Purchase {
    private String sku;
    private String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }
}
