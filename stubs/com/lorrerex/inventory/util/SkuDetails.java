// Stand-in for the in-app billing helper (a billing service, not rebuilt here): the listing of one
// product: its price as shown to the user.
package com.lorrerex.inventory.util;

public class SkuDetails {
    private String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
