package com.gartalin.app.tectotrak.models;

/**
 * A track point of a search area: one row of TTTracks. The id is the row id, under which the
 * track's colour is kept in TrackColorDatabase.
 */
public class TrackingClass {
    private int id;
    public int areaId;
    public double longitude;
    public double latitude;
    public int visitNumber;

    public TrackingClass() {
    }

    /**
     * Note the order: longitude comes before latitude. The coordinates arrive as the strings the
     * cursor gives and are parsed here.
     */
    public TrackingClass(int id, int areaId, String longitude, String latitude, int visitNumber) {
        this.id = id;
        this.areaId = areaId;
        this.longitude = Double.parseDouble(longitude);
        this.latitude = Double.parseDouble(latitude);
        this.visitNumber = visitNumber;
    }

    public int getId() {
        return id;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getVisitNumber() {
        return visitNumber;
    }
}
