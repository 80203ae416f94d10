/*
 * Holds one item's definition: the constructor sets every field once and the getters only read
 * them back. There are no setters, but the fields have package access, so other code in this
 * package can still change them directly.
 */
package com.lorrerex.inventory;

public class tableItem {
    // Define
    String itemnum;
    String description;
    boolean serial_numbered;
    String category;
    String itemManager;
    /**
     * A bare amount held as a float; currencyCode is the only field that says which currency it is
     * in.
     */
    float unitPrice;
    String currencyCode;
    int minStock;
    int maxStock;

    /**
     * Stores each argument as given without any checks, so null strings, negative limits or a
     * minStock above maxStock are kept unchanged.
     */
    public tableItem(String _itemnum, String _description, boolean _serial_numbered, String _category, String _itemManager, float _unitPrice, String _currencyCode, int _minStock, int _maxStock) {
        this.itemnum = _itemnum;
        this.description = _description;
        this.serial_numbered = _serial_numbered;
        this.category = _category;
        this.itemManager = _itemManager;
        this.unitPrice = _unitPrice;
        this.currencyCode = _currencyCode;
        this.minStock = _minStock;
        this.maxStock = _maxStock;
    }

    public String getItemnum() {
        return itemnum;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSerial_numbered() {
        return serial_numbered;
    }

    public String getCategory() {
        return category;
    }

    public String getItemManager() {
        return itemManager;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getMinStock() {
        return minStock;
    }

    public int getMaxStock() {
        return maxStock;
    }
}
