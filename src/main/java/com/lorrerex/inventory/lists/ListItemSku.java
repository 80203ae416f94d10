/*
 * Carries one item row whose values the constructor fixes and the getters return as given, with no
 * check on stock, price or currency.
 */
package com.lorrerex.inventory.lists;

/**
 * One item (SKU) row of the item lists and pickers, with its current stock and price.
 */
public class ListItemSku {
    int icon;
    String itemSku;
    String itemDescription;
    boolean itemSerialNumbered;
    int itemStock;
    float unitPrice;
    String currencyCode;

    /**
     * Arguments are positional: itemSku and itemDescription are both String, and icon and
     * itemStock both int, so a swapped pair compiles and goes unnoticed.
     */
    public ListItemSku(int icon, String itemSku, String itemDescription, boolean itemSerialNumbered, int itemStock, float unitPrice, String currencyCode) {
        this.icon = icon;
        this.itemSku = itemSku;
        this.itemDescription = itemDescription;
        this.itemSerialNumbered = itemSerialNumbered;
        this.itemStock = itemStock;
        this.unitPrice = unitPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemSku() {
        return itemSku;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    /**
     * A get-style getter for a boolean; it returns the flag exactly as the constructor received
     * it.
     */
    public boolean getItemSerialNumbered() {
        return itemSerialNumbered;
    }

    public int getItemStock() {
        return itemStock;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
