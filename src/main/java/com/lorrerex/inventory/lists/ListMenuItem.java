package com.lorrerex.inventory.lists;

/**
 * One row of the navigation drawer. A negative event count shows no badge. The item type is
 * AdapterNavigationMenu.TYPE_HEADER for a header row and AdapterNavigationMenu.TYPE_CHILD for any other row.
 */
public class ListMenuItem {
    int itemEventCount;
    int itemIcon;
    String itemName;
    int itemType;

    public ListMenuItem(int itemEventCount, int itemIcon, String itemName, int itemType) {
        this.itemEventCount = itemEventCount;
        this.itemIcon = itemIcon;
        this.itemName = itemName;
        this.itemType = itemType;
    }

    public int getItemEventCount() {
        return itemEventCount;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemType() {
        return itemType;
    }
}
