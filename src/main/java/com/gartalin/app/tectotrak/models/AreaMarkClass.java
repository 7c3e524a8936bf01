package com.gartalin.app.tectotrak.models;

/**
 * A corner of a search area: one row of TTAreaMarks.
 */
public class AreaMarkClass {
    private int id;
    private int areaId;
    private double longitude;
    private double latitude;

    public AreaMarkClass() {
    }

    /**
     * Note the order: longitude comes before latitude. The coordinates arrive as the strings the
     * cursor gives and are parsed here.
     */
    public AreaMarkClass(int id, int areaId, String longitude, String latitude) {
        this.id = id;
        this.areaId = areaId;
        this.longitude = Double.parseDouble(longitude);
        this.latitude = Double.parseDouble(latitude);
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
