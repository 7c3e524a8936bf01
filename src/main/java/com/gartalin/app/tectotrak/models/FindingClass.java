/*
 * Holds one find: a numeric id and area id, a name, latitude and longitude kept as strings, a
 * creation timestamp string, an image file path and an area name. Instances come from the
 * no-argument constructor with placeholder values, from a database Cursor row, or from explicit
 * values. createContentValues writes back under the same column keys the Cursor constructor reads,
 * so the two must change together. getPosition turns the coordinate strings into a LatLng for map
 * clustering. The static comparators order lists by name, date, area name, coordinate string or
 * whether the image file exists.
 */
package com.gartalin.app.tectotrak.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class FindingClass implements ClusterItem {
    public int id;
    public int areaId;
    public String name;
    public String longitude;
    public String latitude;
    public String creationDate;
    public String findingImage;
    @Override
    public String toString(){
        return "Id: " + id + " AreaId: " + areaId + " Name:" + name + " Image:" + findingImage + " Area:" + areaName;
    }
    /**
     * Neither read from the Cursor nor written by createContentValues, so it has to be set
     * separately; it is null after the seven-argument constructor and empty after the no-argument
     * one.
     */
    public String areaName;
    /**
     * The placeholder coordinates "0" keep getPosition parseable, giving position 0,0.
     */
    public FindingClass(){
        Date date = new Date();
        // "HH" is the hour of day from 00 to 23, so midnight prints as 00. dateSort relies on this
        // fixed-width pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        this.name = "NO_NAME";
        this.longitude = "0";
        this.creationDate = dateFormat.format(date);
        this.latitude = "0";
        this.id = 0;
        this.areaId = 0;
        this.findingImage = "";
        this.areaName = "";
    }
    public FindingClass(Cursor c){
        // Reads the current row by column name; _id maps to id and fImage maps to findingImage,
        // matching the keys used in createContentValues.
        this(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("areaId")),
                c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("longitude")),
                c.getString(c.getColumnIndex("latitude")), c.getString(c.getColumnIndex("creationDate")),
                c.getString(c.getColumnIndex("fImage")));
    }
    public FindingClass(int id, int areaId, String name, String longitude,
                        String latitude, String creationDate, String findingImage){
        this.id = id;
        this.areaId = areaId;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.creationDate = creationDate;
        this.findingImage = findingImage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getFindingImage() {
        return findingImage;
    }
    public void setFindingImage(String findingImage){
        this.findingImage = findingImage;
    }

    public ContentValues createContentValues()
    {
        ContentValues values = new ContentValues();
        // The id is written too, so the row key is taken from this object.
        values.put("_id", id);
        values.put("name", name);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("areaId", areaId);
        values.put("creationDate", creationDate);
        values.put("fImage", findingImage);
        return values;
    }

    ///__ For clustering support __///
    @Override
    public LatLng getPosition() {
        // Latitude comes first in LatLng: latitude "48.2" and longitude "16.37" give LatLng(48.2,
        // 16.37). A null or non-numeric string makes Double.parseDouble throw.
        return new LatLng(Double.parseDouble(getLatitude()),Double.parseDouble(getLongitude()));
    }

    // alphabetical sorter
    public static Comparator<FindingClass> nameSort = new Comparator<FindingClass>() {

        public int compare(FindingClass s1, FindingClass s2) {
            // Upper-casing makes the order ignore case. "apple" and "Banana" become "APPLE" and
            // "BANANA", so apple comes first, whereas a raw compareTo would put "Banana" first
            // because 'B' sorts before 'a'.
            String name1 = (s1.getName().toUpperCase());
            String name2 = (s2.getName().toUpperCase());

            //ascending order
            return name1.compareTo(name2);
        }
    };

    /// date sorter
    public static Comparator<FindingClass> dateSort = new Comparator<FindingClass>() {

        public int compare(FindingClass s1, FindingClass s2) {
            // date string = yyyy-MM-dd kk:mm
            String date1 = (s1.getCreationDate());
            String date2 = (s2.getCreationDate());
            //ascending order
            return date1.compareTo(date2);
        }
    };

    /// sorts based on area names
    public static Comparator<FindingClass> searchAreaNameGrouping = new Comparator<FindingClass>() {

        public int compare(FindingClass s1, FindingClass s2) {
            String SearchAreaName1 = (s1.areaName);
            String SearchAreaName2 = (s2.areaName);
            // Finds without an area name sort after those with one; two without compare equal.
            if(s1.areaName != null && s2.areaName != null) {
                return SearchAreaName1.compareTo(SearchAreaName2);
            }else{
                // Boolean.compare puts false before true: if only s2 lacks an area, compare(false,
                // true) is -1 and s1 sorts first.
                return Boolean.compare(s1.areaName == null, s2.areaName == null);
            }
        }
    };

    public static Comparator<FindingClass> coordinatesGrouping = new Comparator<FindingClass>() {

        public int compare(FindingClass s1, FindingClass s2) {
            if(s1.getLatitude() != null && s1.getLongitude() != null && s2.getLatitude() != null && s2.getLongitude() != null) {
                // Latitude and longitude are joined without a separator and compared as text, so
                // identical coordinate strings end up next to each other; "48.2" and "16.37"
                // become "48.216.37".
                String location1 = (s1.getLatitude() + s1.getLongitude());
                String location2 = (s2.getLatitude() + s2.getLongitude());
                return location1.compareTo(location2);
            }else{
                return -1;
            }
        }
    };
    public static Comparator<FindingClass> withPhotosGrouping = new Comparator<FindingClass>() {

        public int compare(FindingClass s1, FindingClass s2) {
            // The stored image path is checked on disk rather than tested for emptiness; an empty
            // path names no existing file.
            File image1 = new File(s1.findingImage);
            File image2 = new File(s2.findingImage);

            // Finds whose image file exists sort before those without; when both or neither exist
            // they compare equal. Each comparison checks the file system.
            if (doBothImagesExist(image1, image2)) {
                return 0;
            } else {
                if (image1.exists() && !image2.exists()) {
                    return -1;
                } else if (!image1.exists() && image2.exists()) {
                    return 1;
                } else { //case is for when there's no image for both
                    return 0;
                }
            }
        }
    // Returns true only when both files exist, letting compare return equality before the
    // one-sided checks.
    private boolean doBothImagesExist(File image1, File image2){
            if(image1.exists()){
                if(image2.exists()){
                    return true;
                }
            }
            return false;
        }
    };
}
