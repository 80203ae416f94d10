/*
 * Pairs a category name with its description, both fixed by the constructor.
 */
package com.lorrerex.inventory.lists;

/**
 * One item category: its name and description.
 */
public class ListStockType {
    String stockTypeName;
    String stockTypeDescription;

    /**
     * Name comes first, description second; both are String, so a swap is not caught.
     */
    public ListStockType(String stockTypeName, String stockTypeDescription) {
        this.stockTypeName = stockTypeName;
        this.stockTypeDescription = stockTypeDescription;
    }

    public String getStockTypeName() {
        return stockTypeName;
    }

    public String getStockTypeDescription() {
        return stockTypeDescription;
    }
}
