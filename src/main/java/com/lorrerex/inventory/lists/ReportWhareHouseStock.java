/*
 * Stores ten values given to the constructor and returns them through getters; it compares
 * nothing, so whether qty is below min_stock or above max_stock is left to the caller.
 */
package com.lorrerex.inventory.lists;

/**
 * One row of the warehouse stock report: an item's quantity in one warehouse, with the item's
 * min and max stock.
 */
public class ReportWhareHouseStock {
    String itemnum;
    String description;
    boolean serial_numbered;
    String category;
    String item_manager;
    String location_code;
    String location_description;
    /**
     * Only the quantity in location_code. The same item in another warehouse is a separate row,
     * unlike ReportMinMaxStock's stock, which is the item's total.
     */
    int qty;
    int min_stock;
    int max_stock;

    /**
     * qty, min_stock and max_stock are three ints in a row, taken by position, so putting them in
     * another order compiles and mixes up the thresholds.
     */
    public ReportWhareHouseStock(String itemnum, String description, boolean serial_numbered, String category, String item_manager, String location_code, String location_description, int qty, int min_stock, int max_stock) {
        this.itemnum = itemnum;
        this.description = description;
        this.serial_numbered = serial_numbered;
        this.category = category;
        this.item_manager = item_manager;
        this.location_code = location_code;
        this.location_description = location_description;
        this.qty = qty;
        this.min_stock = min_stock;
        this.max_stock = max_stock;
    }

    public String getItemnum() {
        return itemnum;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read through getSerial_numbered, as in ReportMinMaxStock; ReportAssetInventory and
     * ReportMovement read the same field through isSerial_numbered.
     */
    public boolean getSerial_numbered() {
        return serial_numbered;
    }

    public String getCategory() {
        return category;
    }

    public String getItem_manager() {
        return item_manager;
    }

    public String getLocation_code() {
        return location_code;
    }

    public String getLocation_description() {
        return location_description;
    }

    public int getQty() {
        return qty;
    }

    public int getMin_stock() {
        return min_stock;
    }

    public int getMax_stock() {
        return max_stock;
    }
}
