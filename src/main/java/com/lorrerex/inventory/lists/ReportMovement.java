/*
 * Holds one stock move as seventeen values that the constructor stores and the getters return as
 * they are, with no checks or conversions. The same class serves serial and consumable moves, and
 * the row's values are what tell them apart.
 */
package com.lorrerex.inventory.lists;

import java.sql.Date;

/**
 * One stock move of the serial or consumable move reports: the item, its price, the from and to
 * locations (types index R.array.location_type), the quantity, the date and the user who made it.
 * Consumable moves carry "-" as assetnum.
 */
public class ReportMovement {
    String assetnum;
    String itemnum;
    String description;
    boolean serial_numbered;
    String category;
    String item_manager;
    float unitPrice;
    String currencyCode;
    String fromLocationCode;
    String fromLocationDescription;
    /**
     * Both location types index R.array.location_type; ClassInformation.getLocationType turns each
     * into its label and throws on a value outside the array.
     */
    int fromLocationType;
    String toLocationCode;
    String toLocationDescription;
    int toLocationType;
    int quantity;
    /**
     * getTransdate returns this same reference, and java.sql.Date is mutable, so a caller that
     * changes it also changes the row.
     */
    Date transdate;
    String transUserId;

    /**
     * Seventeen positional arguments, many of them the same type. The location values come as
     * code, description and type, first for the from side and then for the to side. Swapping the
     * from and to groups compiles without error and reverses the move.
     */
    public ReportMovement(String assetnum, String itemnum, String description, boolean serial_numbered, String category, String item_manager, float unitPrice, String currencyCode, String fromLocationCode, String fromLocationDescription, int fromLocationType, String toLocationCode, String toLocationDescription, int toLocationType, int quantity, Date transdate, String transUserId) {
        this.assetnum = assetnum;
        this.itemnum = itemnum;
        this.description = description;
        this.serial_numbered = serial_numbered;
        this.category = category;
        this.item_manager = item_manager;
        this.unitPrice = unitPrice;
        this.currencyCode = currencyCode;
        this.fromLocationCode = fromLocationCode;
        this.fromLocationDescription = fromLocationDescription;
        this.fromLocationType = fromLocationType;
        this.toLocationCode = toLocationCode;
        this.toLocationDescription = toLocationDescription;
        this.toLocationType = toLocationType;
        this.quantity = quantity;
        this.transdate = transdate;
        this.transUserId = transUserId;
    }

    public String getAssetnum() {
        return assetnum;
    }

    public String getItemnum() {
        return itemnum;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Read through isSerial_numbered here, as in ReportAssetInventory.
     */
    public boolean isSerial_numbered() {
        return serial_numbered;
    }

    public String getCategory() {
        return category;
    }

    public String getItem_manager() {
        return item_manager;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getFromLocationCode() {
        return fromLocationCode;
    }

    public String getFromLocationDescription() {
        return fromLocationDescription;
    }

    public int getFromLocationType() {
        return fromLocationType;
    }

    public String getToLocationCode() {
        return toLocationCode;
    }

    public String getToLocationDescription() {
        return toLocationDescription;
    }

    public int getToLocationType() {
        return toLocationType;
    }

    public int getQuantity() {
        return quantity;
    }

    public Date getTransdate() {
        return transdate;
    }

    public String getTransUserId() {
        return transUserId;
    }
}
