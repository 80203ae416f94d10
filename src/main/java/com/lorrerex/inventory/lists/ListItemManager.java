package com.lorrerex.inventory.lists;

/**
 * One user row of the user lists and pickers: an icon resource, the user code and name, and the
 * firm the user belongs to.
 */
public class ListItemManager {
    int managerIcon;
    String managerId;
    String managerName;
    String firmId;
    String firmName;

    public ListItemManager(int managerIcon, String managerId, String managerName, String firmId, String firmName) {
        this.managerIcon = managerIcon;
        this.managerId = managerId;
        this.managerName = managerName;
        this.firmId = firmId;
        this.firmName = firmName;
    }

    public int getManagerIcon() {
        return managerIcon;
    }

    public String getManagerId() {
        return managerId;
    }

    public String getManagerName() {
        return managerName;
    }

    public String getFirmId() {
        return firmId;
    }

    public String getFirmName() {
        return firmName;
    }
}
