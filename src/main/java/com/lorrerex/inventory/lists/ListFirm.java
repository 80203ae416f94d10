/*
 * Holds one firm's profile as nine text values that the constructor fixes and the getters return
 * unchanged; nothing here parses, trims or checks them.
 */
package com.lorrerex.inventory.lists;

/**
 * The firm profile as read from the firm table. Longitude and lattitude are kept as the text the
 * database holds.
 */
public class ListFirm {
    String firmName;
    String firmMail;
    String firmPhone;
    String firmCountry;
    String firmProvince;
    String firmCounty;
    String firmLongitude;
    String firmLattitude;
    String firmAddress;

    /**
     * Arguments are taken by position and every one is a String, so passing two in the wrong order
     * compiles and silently swaps those fields; keep callers in this order.
     */
    public ListFirm(String firmName, String firmMail, String firmPhone, String firmCountry, String firmProvince, String firmCounty, String firmLongitude, String firmLattitude, String firmAddress) {
        this.firmName = firmName;
        this.firmMail = firmMail;
        this.firmPhone = firmPhone;
        this.firmCountry = firmCountry;
        this.firmProvince = firmProvince;
        this.firmCounty = firmCounty;
        this.firmLongitude = firmLongitude;
        this.firmLattitude = firmLattitude;
        this.firmAddress = firmAddress;
    }

    public String getFirmName() {
        return firmName;
    }

    public String getFirmMail() {
        return firmMail;
    }

    public String getFirmPhone() {
        return firmPhone;
    }

    public String getFirmCountry() {
        return firmCountry;
    }

    public String getFirmProvince() {
        return firmProvince;
    }

    public String getFirmCounty() {
        return firmCounty;
    }

    /**
     * Returned as stored text with no conversion to a number, so a caller needing a coordinate has
     * to parse it.
     */
    public String getFirmLongitude() {
        return firmLongitude;
    }

    public String getFirmLattitude() {
        return firmLattitude;
    }

    public String getFirmAddress() {
        return firmAddress;
    }
}
