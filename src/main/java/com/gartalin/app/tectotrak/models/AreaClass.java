package com.gartalin.app.tectotrak.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A search area: one row of TTArea. Its position is the first corner placed, kept as strings like
 * the table columns.
 */
public class AreaClass {
    public int id;
    public String name;
    public String longitude;
    public String latitude;
    public String zoomLevel;
    public String creationDate;

    /**
     * A new area, dated now in the same "yyyy-MM-dd HH:mm" pattern as FindingClass().
     */
    public AreaClass() {
        this.creationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /**
     * Note the order: longitude comes before latitude.
     */
    public AreaClass(int id, String name, String longitude, String latitude, String zoomLevel,
                     String creationDate) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.zoomLevel = zoomLevel;
        this.creationDate = creationDate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
