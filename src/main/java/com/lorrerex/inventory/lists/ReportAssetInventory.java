/*
 * Holds one report row as nine values that the constructor fixes and the getters, named after the
 * fields, return unchanged; nothing is converted or checked.
 */
package com.lorrerex.inventory.lists;

/**
 * One row of the serial inventory report: an asset (serial number), its item and the location it
 * is in. location_type is the index into R.array.location_type.
 */
public class ReportAssetInventory {
    String assetnum;
    String itemnum;
    String description;
    /**
     * Read through isSerial_numbered, whereas ReportMinMaxStock and ReportWhareHouseStock read the
     * same field through getSerial_numbered.
     */
    boolean serial_numbered;
    String category;
    String item_manager;
    String location_code;
    String location_description;
    /**
     * Passing it to ClassInformation.getLocationType gives its label; that method indexes the
     * array directly, so a value outside R.array.location_type throws there.
     */
    int location_type;

    /**
     * Seven of the parameters are String, taken by position, so a swapped pair compiles without
     * error; keep callers in this order.
     */
    public ReportAssetInventory(String assetnum, String itemnum, String description, boolean serial_numbered, String category, String item_manager, String location_code, String location_description, int location_type) {
        this.assetnum = assetnum;
        this.itemnum = itemnum;
        this.description = description;
        this.serial_numbered = serial_numbered;
        this.category = category;
        this.item_manager = item_manager;
        this.location_code = location_code;
        this.location_description = location_description;
        this.location_type = location_type;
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

    public boolean isSerial_numbered() {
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

    public int getLocation_type() {
        return location_type;
    }
}
