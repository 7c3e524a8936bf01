/*
 * Models a reference ellipsoid by its semi-major axis, semi-minor axis, flattening and squared
 * first eccentricity. All four are fixed when it is built and read through getters. The
 * constructors derive whichever values are not given from the others. Two nested subclasses supply
 * fixed axis pairs as lazily created shared instances.
 */
package com.gartalin.app.tectotrak.coordinatesystem;

public class Ellipsoid {
    double majorAxis, minorAxis, flattening, eccentricitySquared;

    /**
     * NaN marks an argument as not given, and at least one of minorAxis and eccentricitySquared
     * must be a number. If both are numbers, both are kept as passed, with no check that they
     * agree.
     */
    public Ellipsoid(double majorAxis, double minorAxis, double eccentricitySquared) throws IllegalArgumentException {
        if (Double.isNaN(minorAxis) && Double.isNaN(eccentricitySquared))
            throw new IllegalArgumentException("Either one of minorAxis or eccentritySquared must be defined!");
        this.majorAxis = majorAxis;
        double _majorAxisSquared = majorAxis * majorAxis;

        // Derives b = a·sqrt(1 − e²), so with e² = 0 the minor axis equals the major axis.
        if (Double.isNaN(minorAxis))
            this.minorAxis = Math.sqrt((1.0 - eccentricitySquared) * _majorAxisSquared);
        else
            this.minorAxis = minorAxis;

        double _minorAxisSquared = this.minorAxis * this.minorAxis;
        this.flattening = (this.majorAxis - this.minorAxis)/this.majorAxis;

        // e² = (a² − b²)/a², so a = 6378137 and b = 6356752.314245 give about 0.00669438.
        if (Double.isNaN(eccentricitySquared))
            this.eccentricitySquared = (_majorAxisSquared - _minorAxisSquared) / _majorAxisSquared;
        else
            this.eccentricitySquared = eccentricitySquared;
    }

    public Ellipsoid(double majorAxis, double minorAxis) {
        this.majorAxis = majorAxis;
        this.minorAxis = minorAxis;

        double _majorAxisSquared = majorAxis * majorAxis;
        double _minorAxisSquared = minorAxis * minorAxis;

        this.flattening = (majorAxis - minorAxis)/majorAxis;
        this.eccentricitySquared = (_majorAxisSquared - _minorAxisSquared)/_majorAxisSquared;
    }

    public double getEccentricitySquared() {
        return eccentricitySquared;
    }

    public double getFlattening() {
        return flattening;
    }

    public double getMajorAxis() {
        return majorAxis;
    }

    public double getMinorAxis() {
        return minorAxis;
    }

    public static class WGS84Ellipsoid extends Ellipsoid {
        private static WGS84Ellipsoid ref;
        public WGS84Ellipsoid() {
            // With these axes the flattening comes out near 1/298.257.
            super(6378137,6356752.314245);
        }

        public static WGS84Ellipsoid getInstance () {
            if (ref == null)
                ref = new WGS84Ellipsoid();
            return ref;
        }

        public WGS84Ellipsoid getWGS84Ellipsoid() {
            return this;
        }
    }

    public static class Airy1830Ellipsoid extends Ellipsoid {
        private static Airy1830Ellipsoid ref;
        /**
         * Because this constructor is private, getInstance is the only way to get an instance,
         * unlike the public WGS84 constructor.
         */
        private Airy1830Ellipsoid() {
            super(6377563.396,6356256.909);
        }

        public static Airy1830Ellipsoid getInstance () {
            if (ref == null)
                ref = new Airy1830Ellipsoid();
            return ref;
        }
    }
}
