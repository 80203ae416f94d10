package com.lorrerex.inventory.lists;

/**
 * One row of the min stock or max stock report. minMax_stock holds min_stock in the first report
 * and max_stock in the second; stock is the item's total stock.
 */
public class ReportMinMaxStock {
    String itemnum;
    String description;
    boolean serial_numbered;
    String category;
    String item_manager;
    int minMax_stock;
    int stock;

    public ReportMinMaxStock(String itemnum, String description, boolean serial_numbered, String category, String item_manager, int minMax_stock, int stock) {
        this.itemnum = itemnum;
        this.description = description;
        this.serial_numbered = serial_numbered;
        this.category = category;
        this.item_manager = item_manager;
        this.minMax_stock = minMax_stock;
        this.stock = stock;
    }

    public String getItemnum() {
        return itemnum;
    }

    public String getDescription() {
        return description;
    }

    public boolean getSerial_numbered() {
        return serial_numbered;
    }

    public String getCategory() {
        return category;
    }

    public String getItem_manager() {
        return item_manager;
    }

    public int getMinMax_stock() {
        return minMax_stock;
    }

    public int getStock() {
        return stock;
    }
}
