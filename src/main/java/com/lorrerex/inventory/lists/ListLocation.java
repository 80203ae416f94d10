/*
 * Holds one location as four values that the constructor fixes and the getters return.
 */
package com.lorrerex.inventory.lists;

/**
 * One location row. The type is the index into R.array.location_type
 * (0 warehouse, 1 provider, 2 client).
 */
public class ListLocation {
    String locationCode;
    String locationDescription;
    String locationManager;
    /**
     * Not checked against the array here; ClassInformation.getLocationType indexes
     * R.array.location_type with it directly, so a value outside the array fails there.
     */
    int locationType;

    public ListLocation(String locationCode, String locationDescription, String locationManager, int locationType) {
        this.locationCode = locationCode;
        this.locationDescription = locationDescription;
        this.locationManager = locationManager;
        this.locationType = locationType;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public String getLocationManager() {
        return locationManager;
    }

    public int getLocationType() {
        return locationType;
    }
}
