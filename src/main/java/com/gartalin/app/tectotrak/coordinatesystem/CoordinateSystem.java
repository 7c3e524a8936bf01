package com.gartalin.app.tectotrak.coordinatesystem;

/**
 * Class to save the current selected coordinate system in a singleton and coordinate specific settings
 * Contains methods to choose your prefered coordinate system and prefered settings like padding and Easting/Northing choice
 */

public class CoordinateSystem {
    /**
     * All settings are static, so every instance and any direct field access share one state.
     * getInstance only supplies an object to call the accessors on.
     */
    public static CoordinateSystem ref;
    public static int choosenSystem = 1;
    public static boolean padding = false;
    public static boolean UTMNorthSouth = true;
    /**
     * Codes read by Coordinate; 1, plain decimal degrees, is the default.
     */
    private static final int WGS84LatLng = 1;
    private static final int WGS84DMS = 2;
    private static final int OSGRID = 3;
    private static final int UTM = 4;
    private static final int MSGR = 5;

    public int getChoosenSystem() {
        return choosenSystem;
    }

    public boolean getPadding() {
        return padding;
    }

    public boolean getUTMNorthSouth() {
        return UTMNorthSouth;
    }

    public void setPadding(boolean padding) {
        CoordinateSystem.padding = padding;
    }

    public void setUTMNorthSouth(boolean bool) {
        CoordinateSystem.UTMNorthSouth = bool;
    }

    /**
     * Any int is accepted. Coordinate.print() returns "Error" for values outside 1 to 5.
     */
    public void setSystem(int system) {
        CoordinateSystem.choosenSystem = system;
    }

    public static CoordinateSystem getInstance() {
        if (ref == null)
            ref = new CoordinateSystem();
        return ref;
    }
}
