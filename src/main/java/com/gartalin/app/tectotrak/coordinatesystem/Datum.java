package com.gartalin.app.tectotrak.coordinatesystem;

/**
 * Geodetic datum of a coordinate. Coordinates taken from GPS or the map are on WGS84.
 */
public class Datum {

    public static class WGS84Datum extends Datum {
        private static WGS84Datum ref;

        public static WGS84Datum getInstance() {
            if (ref == null)
                ref = new WGS84Datum();
            return ref;
        }
    }
}
