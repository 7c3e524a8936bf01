/*
 * Holds one WGS84 position taken from a LatLng and turns it into text as decimal degrees,
 * degrees-minutes-seconds, an Ordnance Survey grid reference, UTM or MGRS. The constructor reads
 * the chosen system from the shared CoordinateSystem singleton and runs only the matching setup
 * method. print() later reads the same setting and fills in any other format on first use, guarded
 * by per-format valid flags. For the OS grid, the point is first moved from WGS84 to the OSGB36
 * datum through Cartesian coordinates and then projected. MGRS builds on the zone, band, easting
 * and northing that setupUTM stores, and the padding and north/south options are read each time
 * DMS or UTM text is built.
 */
package com.gartalin.app.tectotrak.coordinatesystem;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Representation of a coordinate in several coordinate systems (decimal degrees, DMS, OS Grid, UTM, MGRS).
 * The representation for the currently chosen system is computed on creation,
 * the others are computed on demand when printed.
 */


public class Coordinate {

    // Direction signs
    public static final int NORTH = 1;
    public static final int SOUTH = -1;
    public static final int EAST = 1;
    public static final int WEST = -1;
    //static char array MGRS northings
    private final static char[] MGRSNorthings = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V'};
    // Coordinate system variables
    private double latitude, longitude, height;
    /**
     * British National Grid easting and northing in metres, written by setupOSGRID and read back
     * through the private getters when the grid reference string is built.
     */
    private double northing, easting;
    /**
     * The same point in degrees on the OSGB36 datum; it is only valid after setupOSGB36LatLong has
     * run.
     */
    private double latitudeOSGB36, longitudeOSGB36;
    /**
     * UTM easting and northing in metres, including the 500000 m false easting and, south of the
     * equator, the 10000000 m false northing.
     */
    private double northingUTM, eastingUTM;


    private double latitudeSeconds, longitudeSeconds;
    private int latitudeDegrees, longitudeDegrees;
    private int latitudeMinutes, longitudeMinutes;
    private char latitudeChar, longitudeChar;
    /**
     * Despite the name, this holds the UTM latitude band letter from UTMLatZone, such as 'U' for
     * 50°N, not the numeric zone.
     */
    private char UTMZone;
    /**
     * Numeric UTM longitude zone, normally 1 to 60, shared by setupUTM, setupMGRS and toUTMString.
     */
    private int lonZone;

    // Additional objects needed
    private Datum datum;
    private LatLng latLng;
    private CoordinateSystem coordinateSystem;

    // Booleans for checking which system is used, if its already setup or not
    private boolean DMSValid = false;
    /**
     * Each flag is set once its format has been computed, so print() does not repeat the work;
     * UTMValid stays false after a failed setupUTM, so that setup runs again on every print().
     */
    private boolean OSGridValid = false;
    private boolean UTMValid = false;
    private boolean MGRSValid = false;

    // Strings for String creation
    private String OSGridString;
    /**
     * For UTM this holds either an error message left by setupUTM or the text built by
     * toUTMString; the OS grid and MGRS strings are built once and cached.
     */
    private String UTMString;
    private String MGRSString;

    // Constructor with a LatLng; the height is set to 0 and the WGS84 datum is used
    public Coordinate(LatLng latLng) {
        // Height is fixed at 0 here, and it enters the Cartesian step of the OSGB36 conversion.
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.height = 0;
        this.datum = Datum.WGS84Datum.getInstance();
        this.latLng = latLng;
        this.coordinateSystem = CoordinateSystem.getInstance();
        // System 1, plain decimal degrees, needs no setup, so only systems 2 to 5 trigger work
        // here.
        if (coordinateSystem.getChoosenSystem() == 2) {
            setupDMS();
        }

        if (coordinateSystem.getChoosenSystem() == 3) {
            setupOSGRID();
        }
        if (coordinateSystem.getChoosenSystem() == 4) {
            setupUTM();
        }
        if (coordinateSystem.getChoosenSystem() == 5) {
            setupMGRS();
        }
    }

    //Initial setup of OSGB36LatLong
    private void setupOSGB36LatLong() {
        //Getting the WGS84 ellipsoid parameters and the coordinates in radians
        Ellipsoid.WGS84Ellipsoid ellipsoid = Ellipsoid.WGS84Ellipsoid.getInstance();
        // Semi-major axis and eccentricity squared of WGS84, used to turn geodetic coordinates
        // into Earth-centred Cartesian X, Y, Z.
        double WGSa = ellipsoid.getMajorAxis();
        double WGSe2 = ellipsoid.getEccentricitySquared();
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double h1 = height;

        // Calculating from latitude/longitude to Cartesian
        double v = WGSa / (Math.sqrt(1 - WGSe2 * sin2(lat1)));
        // v is the prime-vertical radius of curvature at this latitude; the height is added to it
        // before projecting onto the axes.
        double x1 = (v + h1) * Math.cos(lat1) * Math.cos(lon1);
        double y1 = (v + h1) * Math.cos(lat1) * Math.sin(lon1);
        double z1 = ((1 - WGSe2) * v + h1) * Math.sin(lat1);

        //Cartesian translations from WGS84 to OSGB36
        double tx = -446.448;
        // Seven-parameter Helmert transformation: translations in metres, rotations given in
        // degrees and converted to radians, and a scale of 20.4894 parts per million.
        double ty = 125.157;
        double tz = -542.060;
        double rx = Math.toRadians(-0.00004172222);
        double ry = Math.toRadians(-0.00006861111);
        double rz = Math.toRadians(-0.00023391666);
        double s = 20.4894 * 0.000001;

        //Formula creation for the cartesian translations
        double x2 = tx + (1 + s) * x1 + (-rz) * y1 + (ry) * z1;
        // Small-angle form of the Helmert rotation matrix; each axis is scaled by (1 + s), and the
        // rotations mix in the other two axes.
        double y2 = ty + (rz) * x1 + (1 + s) * y1 + (-rx) * z1;
        double z2 = tz + (-ry) * x1 + (rx) * y1 + (1 + s) * z1;

        //Casting the translated cartesian coordiantes to the given datum
        Ellipsoid.Airy1830Ellipsoid AiryEllipsoid = Ellipsoid.Airy1830Ellipsoid.getInstance();
        double AiryA = AiryEllipsoid.getMajorAxis();
        double AiryE2 = AiryEllipsoid.getEccentricitySquared();
        // Longitude comes straight from the ratio of the Y and X components; p is the distance
        // from the polar axis.
        double phi = Math.atan(y2 / x2);
        double p = Math.sqrt((x2 * x2) + (y2 * y2));
        // The starting latitude ignores height; the loop then refines it with the Airy 1830 radius
        // of curvature U.
        double lat2 = Math.atan(z2 / (p * (1 - AiryE2)));
        // A fixed count of nine refinement passes is run with no convergence test; the height on
        // the OSGB36 side is never computed.
        for (int i = 1; i < 10; i++) {
            double U = AiryA / Math.sqrt(1 - AiryE2 * sin2(lat2));
            lat2 = Math.atan((z2 + U * AiryE2 * Math.sin(lat2)) / p);
        }

        // Converting the values back to degrees in the OSGB36 datum
        this.latitudeOSGB36 = Math.toDegrees(lat2);
        // Only latitude and longitude are kept, so the grid projection works on the ellipsoid
        // surface.
        this.longitudeOSGB36 = Math.toDegrees(phi);
    }

    // Function for the OSGRID coordiante system setup
    private void setupOSGRID() {
        // The projection needs OSGB36 angles, so the datum shift must run first on every call.
        setupOSGB36LatLong();
        Ellipsoid.Airy1830Ellipsoid ellipsoid = Ellipsoid.Airy1830Ellipsoid.getInstance();
        // Grid constants: true origin at 49°N 2°W, central meridian scale F0, and a false origin
        // offset of -100000 m north and 400000 m east.
        double phiTo = Math.toRadians(49);
        double lambdaTo = Math.toRadians(-2);
        double a = ellipsoid.getMajorAxis();
        double b = ellipsoid.getMinorAxis();
        double e2 = ellipsoid.getEccentricitySquared();
        double latOSGB36 = Math.toRadians(this.latitudeOSGB36);
        double longOSGB36 = Math.toRadians(this.longitudeOSGB36);
        double F0 = 0.9996012717;
        double NO = -100000;
        double EO = 400000;
        // n and the scaled axes aF and bF feed the meridional arc series M; η2 is the ratio v/p
        // minus one.
        double n = (a - b) / (a + b);
        double aF = a * F0;
        double v = aF * Math.pow(1 - e2 * sin2(latOSGB36), -0.5);
        double p = aF * (1 - e2) * Math.pow((1 - e2 * sin2(latOSGB36)), -1.5);
        double η2 = v / p - 1;
        double bF = b * F0;
        // The terms Ma to Md are the series expansion of the meridional arc from the true origin
        // latitude to the point's latitude.
        double Ma = (1 + n + (5.0 / 4) * n * n + (5.0 / 4) * n * n * n) * (latOSGB36 - phiTo);
        double Mb = (3 * n + 3 * n * n + (21.0 / 8) * n * n * n) * Math.sin(latOSGB36 - phiTo) * Math.cos(latOSGB36 + phiTo);
        double Mc = ((15.0 / 8) * n * n + (15.0 / 8) * n * n * n) * Math.sin(2 * (latOSGB36 - phiTo)) * Math.cos(2 * (latOSGB36 + phiTo));
        double Mc2 = (35.0 / 24) * n * n * n * Math.sin(2 * (latOSGB36 - phiTo)) * Math.cos(2 * (latOSGB36 + phiTo));
        double Md = (35.0 / 24) * n * n * n * Math.sin(3 * (latOSGB36 - phiTo)) * Math.cos(3 * (latOSGB36 + phiTo));
        double M = bF * (Ma - Mb + Mc - Mc2 - Md);
        double I = M + NO;
        double II = (v / 2) * Math.sin(latOSGB36) * Math.cos(latOSGB36);
        double III = (v / 24) * Math.sin(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * (5 - tan2(latOSGB36) + 9 * η2);
        double IIIA = (v / 720) * Math.sin(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * (61 - 58 * tan2(latOSGB36) + Math.tan(latOSGB36) * Math.tan(latOSGB36) * Math.tan(latOSGB36) * Math.tan(latOSGB36));
        double IV = v * Math.cos(latOSGB36);
        double V = (v / 6) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * (v / p - tan2(latOSGB36));
        double VI = (v / 120) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * Math.cos(latOSGB36) * (5 - 18 * tan2(latOSGB36) + Math.tan(latOSGB36) * Math.tan(latOSGB36) * Math.tan(latOSGB36) * Math.tan(latOSGB36) + 14 * η2 - 58 * tan2(latOSGB36) * η2);
        double deltaLong = longOSGB36 - lambdaTo;
        // Northing uses the even powers of deltaLong, and easting uses the odd powers plus the
        // 400000 m false easting.
        double N = I + II * Math.pow(deltaLong, 2) + III * Math.pow(deltaLong, 4) + IIIA * Math.pow(deltaLong, 6);
        double E = EO + IV * (deltaLong) + V * Math.pow(deltaLong, 3) + VI * Math.pow(deltaLong, 5);
        setNorthing(N);
        setEasting(E);
        // The grid string is rebuilt each time this setup runs, from the northing and easting just
        // stored.
        setOSGRIDString();
    }

    // Function to set the OSGB36 Grid system for a String output
    private void setOSGRIDString() {
        // Both values are in metres from the grid's false origin.
        double easting = this.getEasting();
        double northing = this.getNorthing();
        double e100km;
        double n100km;
        // Points outside 0–800000 m east and 0–1400000 m north get a message instead of a
        // reference, and the flag is still set, so print() returns that message without
        // recomputing.
        if (easting < 0 || easting > 800000 || northing < 0 || northing > 1400000) {
            this.OSGridString = "Coordinate must be within British National Grid!";
            OSGridValid = true;
        } else {
            // get the 100km-grid indices
            e100km = Math.floor(easting / 100000);
            // Indices of the 100 km square; for example, easting 530000 and northing 180000 give
            // e100km 5 and n100km 1.
            n100km = Math.floor(northing / 100000);
            String twoLetters;
            // The first letter picks a 500 km square: S or T below 500 km north, N or O below 1000
            // km, and H above that, whatever the easting.
            if (n100km < 5) {
                if (e100km < 5) {
                    twoLetters = "S";
                } else {
                    twoLetters = "T";
                }
            } else if (n100km < 10) {
                if (e100km < 5) {
                    twoLetters = "N";
                } else {
                    twoLetters = "O";
                }
            } else {
                twoLetters = "H";
            }
            // translate those into numeric equivalents of the grid letters

            int l2 = (int) (('A' + (4 - n100km % 5) * 5 + e100km % 5));
            String l2S;
            // the letter I is skipped
            if (l2 >= 73) {
                l2++;
            }
            l2S = Character.toString((char) l2);
            // strip 100km-grid indices from easting & northing, and reduce precision
            int e = (int) Math.floor((easting - e100km * 100000) / 1);
            // The remainder within the 100 km square is kept to the whole metre, for example 30000
            // and 80000.
            int n = (int) Math.floor((northing - n100km * 100000) / 1);
            String es = "" + e;
            // Left-pads to five digits, so 3000 becomes "03000" and 7 becomes "00007".
            if (e < 10000) {
                es = "0" + es;
            }
            if (e < 1000) {
                es = "0" + es;
            }
            if (e < 100) {
                es = "0" + es;
            }
            if (e < 10) {
                es = "0" + es;
            }
            String ns = "" + n;
            if (n < 10000) {
                ns = "0" + ns;
            }
            if (n < 1000) {
                ns = "0" + ns;
            }
            if (n < 100) {
                ns = "0" + ns;
            }
            if (n < 10) {
                ns = "0" + ns;
            }
            // Result looks like "TQ 30000 80000": two letters, then five-digit easting and
            // northing separated by spaces.
            String gridrefNGR = twoLetters + "" + l2S + " " + es + " " + ns;
            OSGridString = gridrefNGR;
            OSGridValid = true;
        }
    }

    // Method for the UTM coordinate system setup
    private void setupUTM() {
        // Works on the WGS84 latitude and longitude directly, with no datum shift.
        double lt, ln;
        lt = this.latitude;
        ln = this.longitude;

        // UTM covers 80°S to 84°N; outside that the message is stored and UTMValid stays false.
        if (lt < -80 || lt > 84) {
            UTMString = "Coordinates outside of UTM grid";
            return;
        }

        // adjust longitude to range -180 to 180
        if (ln == 180) {
            // Longitude 180 is treated as -180, so it falls in zone 1 rather than a zone 61.
            ln = -180;
        }

        // WGS84 ellipsoid parameters
        Ellipsoid.WGS84Ellipsoid ellipsoid = Ellipsoid.WGS84Ellipsoid.getInstance();
        double a = ellipsoid.getMajorAxis();
        double e2 = ellipsoid.getEccentricitySquared();

        //Degree conversion to radians
        double ϕ = lt * 0.017453292519943295;
        double λ = ln * 0.017453292519943295;

        // Longitude zone, with the exception zone for southern Norway
        lonZone = (int) Math.floor((ln + 180) / 6) + 1;
        // Standard zone is floor((ln + 180) / 6) + 1, so ln -0.1 gives zone 30; the Norway rule
        // then moves 56–64°N, 3–12°E into zone 32.
        if (lt >= 56.0 && lt < 64.0 && ln >= 3.0 && ln < 12.0) {
            lonZone = 32;
        }
        // Special zones for Svalbard
        if (lt >= 72.0 && lt < 84.0) {
            // Between 72° and 84°N, zones 32, 34 and 36 are not used; these ranges widen zones 31,
            // 33, 35 and 37 instead.
            if (ln >= 0.0 && ln < 9.0) {
                lonZone = 31;
            } else if (ln >= 9.0 && ln < 21.0) {
                lonZone = 33;
            } else if (ln >= 21.0 && ln < 33.0) {
                lonZone = 35;
            } else if (ln >= 33.0 && ln < 42.0) {
                lonZone = 37;
            }
        }
        // Central meridian of the zone in degrees
        double λ0 = (lonZone - 1) * 6 - 180 + 3;
        // Central meridian in degrees; zone 30 gives (30 - 1) * 6 - 180 + 3 = -3.
        this.UTMZone = UTMLatZone(lt);

        double e4 = e2 * e2;
        double e6 = e4 * e2;
        // ee1 is the second eccentricity squared, e2 / (1 - e2).
        double ee1 = e2 / (1 - e2);

        // Auxiliary terms of the transverse Mercator projection
        double M = a / Math.sqrt(1 - e2 * Math.sin(ϕ) * Math.sin(ϕ));
        double T1 = Math.tan(ϕ) * Math.tan(ϕ);
        double C1 = Math.cos(ϕ) * (ee1) * Math.cos(ϕ);
        // A is the longitude offset from the central meridian, in radians, scaled by
        // cos(latitude); λ0 is converted from degrees here.
        double A = (λ - λ0 * 0.017453292519943295) * Math.cos(ϕ);
        // M1 is the meridional arc length from the equator to the latitude, as a series in e2, e4
        // and e6.
        double M1 = a * (
                (1 - e2 / 4 - (3 * e4) / 64 - (5 * e6) / 256) * ϕ
                        - ((3 * e2) / 8 + (3 * e4) / 32 + (45 * e6) / 1024) * Math.sin(2 * ϕ)
                        + ((15 * e4) / 256 + (45 * e6) / 1024) * Math.sin(4 * ϕ)
                        - ((35 * e6) / 3072) * Math.sin(6 * ϕ));

        // Calculating Easting and Northing from the auxiliary terms
        this.eastingUTM = 0.9996 * M * (
                A + (1 - T1 + C1) * Math.pow(A, 3) / 6
                        + (5 - 18 * T1 + T1 * T1 + 72 * C1 - 58 * ee1) * Math.pow(A, 5)/120
        ) + 500000;
        // Northing is the arc length plus the even-power correction terms, scaled by 0.9996.
        northingUTM = 0.9996 * (
                M1 + M * Math.tan(ϕ) * (
                        A * A / 2 + (5 - T1 + (9 * C1) + (4 * C1 * C1)) * Math.pow(A, 4) / 24
                                + (61 - 58 * T1 + T1 * T1 + (600 * C1) - 330 * ee1) * Math.pow(A, 6) / 720
                )
        );
        // A false northing of 10000000 m keeps southern hemisphere northings positive.
        if (lt < 0) {
            northingUTM += 1e7;
        }
        // These range checks run after the projection, so the easting, northing, zone and band
        // fields are already overwritten even when a message is returned.
        if (lonZone < 1 || lonZone > 60) {
            UTMString = "Not defined on the UTM Grid";
            return;
        }
        // UTMLatZone returns 'Z' outside its bands, and this check rejects it.
        if (UTMZone < 'C' || UTMZone > 'X') {
            UTMString = "Not defined on the UTM Grid";
            return;
        }
        if (eastingUTM < 0 || eastingUTM > 1000000) {
            UTMString = "Not defined on the UTM Grid";
            return;
        }
        if (northingUTM < 0 || northingUTM > 10000000) {
            UTMString = "Not defined on the UTM Grid";
            return;
        }
        // Only here does UTM count as valid; toUTMString and setupMGRS both rely on this flag.
        UTMValid = true;
    }

    // Method to setup the MGRS coordinate system
    private void setupMGRS() {
        // setupUTM is always run again here, even if UTM was already valid.
        setupUTM();
        // On failure, UTMString keeps the message from setupUTM, while MGRS gets its own message
        // and MGRSValid stays false.
        if (!UTMValid) {
            MGRSString = "Invalid coordinates!";
            return;
        }
        // Zones cycle through six 100 km letter sets; zone 31 gives set 1 and zone 30 gives set 6.
        int set100kID = (lonZone - 1) % 6 + 1;
        // The column index starts from the whole 100 km count of the easting, which ranges from 1
        // to 8 inside a zone.
        int columnIndex = (int) Math.floor(this.eastingUTM / 100000);
        // Sets 1 and 4 start their columns at 0, sets 2 and 5 at 8, and sets 3 and 6 at 16, so the
        // column letters repeat every three zones.
        int e = (set100kID - 1) % 3 * 8;
        columnIndex = columnIndex + e;
        // Row letters repeat every 2000 km of northing, in twenty 100 km rows.
        double rowIndex = this.northingUTM % 2000000;
        rowIndex = Math.floor(rowIndex / 100000);
        // the letters I and O are skipped
        if (columnIndex > 8) {
            columnIndex = columnIndex + 1;
        }
        if (columnIndex > 14) {
            columnIndex = columnIndex + 1;
        }
        // Adding 64 maps 1 to 'A'; in the example, 24 + 64 = 88, which is 'X'.
        columnIndex = columnIndex + 64;
        char column = (char) columnIndex;
        // Even-numbered sets shift the row letters by five, wrapping past 19 back to the start of
        // MGRSNorthings.
        if (set100kID % 2 == 0) {
            rowIndex = rowIndex + 5;
        }
        if (rowIndex > 19) {
            rowIndex = rowIndex - 20;
        }
        int r = (int) rowIndex;
        // For zone 31 with a northing of 5400000 m: 1400000 leads to row 14, and with no shift
        // that gives 'Q'.
        char row = MGRSNorthings[r];
        // The remainder within the 100 km square is rounded to the metre; a value that rounds up
        // to 100000 wraps to 0.
        int gridEasting = (int) Math.round(this.eastingUTM) % 100000;
        int gridNorting = (int) Math.round(this.northingUTM) % 100000;
        gridEasting = (int) Math.floor(gridEasting);
        gridNorting = (int) Math.floor(gridNorting);
        String gridEast = Integer.toString(gridEasting);
        // Left-pads to five digits, so 4200 becomes "04200".
        for (int i = 5 - gridEast.length(); i > 0; i--) {
            gridEast = "0" + gridEast;
        }
        String gridNort = Integer.toString(gridNorting);
        for (int i = 5 - gridNort.length(); i > 0; i--) {
            gridNort = "0" + gridNort;
        }
        // Format is a two-digit zone plus band letter, then the square letters, easting and
        // northing, for example "31U EQ 00000 00000" for an easting of 500000 and a northing of
        // 5400000 in band U.
        MGRSString = "" + ((lonZone < 10) ? "0" : "") + lonZone + Character.toString(UTMZone) + " " + Character.toString(column) + Character.toString(row) + " " + gridEast + " " + gridNort;
        // Only a successful build sets the flag, so later print() calls reuse MGRSString.
        MGRSValid = true;
    }

    // Auxilliary method for inline calculations
    private double sin2(double input) {
        return Math.sin(input) * Math.sin(input);
    }

    // Auxilliary method for inline calculations
    private double sin3(double input) {
        return sin2(input) * Math.sin(input);
    }

    // Auxilliary method for inline calculations
    private double cos2(double input) {
        return Math.cos(input) * Math.cos(input);
    }

    // Auxilliary method for inline calculations
    private double cos3(double input) {
        return cos2(input) * Math.cos(input);
    }

    // Auxilliary method for inline calculations
    private double tan2(double input) {
        return Math.tan(input) * Math.tan(input);
    }

    // Auxilliary method for inline calculations
    private double sec(double input) {
        return 1 / Math.cos(input);
    }

    // Getter and Setter section
    private void setEasting(double easting) {
        this.easting = easting;
    }

    private void setNorthing(double northing) {
        this.northing = northing;
    }

    private double getEasting() {
        return this.easting;
    }

    private double getNorthing() {
        return this.northing;
    }

    // All DMS related setter and getter methods
    private void setupDMS() {
        // Degrees, minutes and seconds are taken from the absolute value, with the hemisphere kept
        // in the separate char fields.
        this.latitudeDegrees = toDegree(this.latitude);
        this.latitudeMinutes = toMinutes(this.latitude);
        this.latitudeSeconds = toSeconds(this.latitude);
        this.latitudeChar = setLatitudeChar(this.latitude);
        this.longitudeDegrees = toDegree(this.longitude);
        this.longitudeMinutes = toMinutes(this.longitude);
        this.longitudeSeconds = toSeconds(this.longitude);
        this.longitudeChar = setLongitudeChar(this.longitude);
        DMSValid = true;
    }

    private char setLatitudeChar(double input) {
        // Zero counts as north; the longitude helper below likewise treats zero as east.
        if (input >= 0) {
            return 'N';
        } else {
            return 'S';
        }
    }

    private char setLongitudeChar(double input) {
        if (input >= 0) {
            return 'E';
        } else {
            return 'W';
        }
    }

    private int toDegree(double degree) {
        // Truncates toward zero; for -12.25, floor gives -13 and the nonzero remainder bumps it to
        // -12.
        int intDegree = (int) Math.floor(degree);
        if (degree < 0 && degree - intDegree != 0)
            intDegree += 1;
        return intDegree;
    }

    private int toMinutes(double degree) {
        // For negative input, floor leaves the complement; -12.25 gives 0.75, which is flipped to
        // 0.25, so the result is 15 minutes.
        double fraction = degree - ((int) Math.floor(degree));
        if (degree < 0 && fraction != 0)
            fraction = 1 - fraction;
        return (int) Math.floor((fraction) * 60);
    }

    private double toSeconds(double degree) {
        // Repeats the same fraction handling as toMinutes so that both see the same positive
        // remainder.
        double fraction = degree - ((int) Math.floor(degree));
        if (degree < 0 && fraction != 0)
            fraction = 1 - fraction;
        // Seconds are what is left after the whole minutes; -12.25 gives 15.0 minutes and 0
        // seconds.
        double minutesDecimal = (fraction) * 60;
        fraction = minutesDecimal - (int) Math.floor(minutesDecimal);
        double decimal = fraction * 60;
        // Rounds to four decimal places with half-even rounding before the value is stored.
        return (new BigDecimal(decimal).setScale(4, RoundingMode.HALF_EVEN).doubleValue());
    }


    //Others
    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Plain decimal degrees; print() uses this for system 1.
     */
    public String toString() {
        return latitude + " " + longitude;
    }

    public String toDDString() {
        return "Latitude: " + latitude + " Longitude: " + longitude;
    }

    public String toUTMString() {
        // Off the grid, setupUTM left its message in UTMString and UTMValid false.
        if (!UTMValid) {
            return UTMString;
        }
        // The hemisphere letter is used only when the north/south option is on; it is N at 0 and
        // above.
        String northOrSouth;
        if (this.latitude >= 0) {
            northOrSouth = "N";
        } else {
            northOrSouth = "S";
        }
        // UTMString is overwritten with fresh text on each call, so a change to the north/south
        // option shows up without a new Coordinate.
        UTMString = "" + lonZone;
        // With the option off, the band letter follows the zone with no space, as in "30U"; with
        // it on, the result is like "30 N".
        if (CoordinateSystem.getInstance().getUTMNorthSouth() != true) {
            UTMString += Character.toString(UTMZone);
        } else {
            UTMString += " " + northOrSouth;
        }
        // Easting and northing are rounded to whole metres.
        UTMString += " " + Math.round(eastingUTM);
        UTMString += " " + Math.round(northingUTM);
        UTMValid = true;
        return UTMString;
    }

    public String toDMSString() {

        // With padding on, degrees use three digits and minutes two, and seconds take seven
        // characters with three decimals, so 7.5 becomes "007.500".
        if (CoordinateSystem.getInstance().getPadding()) {
            // Locale.getDefault() sets the decimal separator, so the seconds may use a comma.
            return "" + String.format(Locale.getDefault(), "%03d", Math.abs(this.latitudeDegrees)) + "°" + String.format(Locale.getDefault(), "%02d", this.latitudeMinutes) + "'" + String.format(Locale.getDefault(), "%07.3f", this.latitudeSeconds) + "\" " + latitudeChar + " " + String.format(Locale.getDefault(), "%03d", Math.abs(longitudeDegrees)) + "°" + String.format(Locale.getDefault(), "%02d", this.longitudeMinutes) + "'" + String.format(Locale.getDefault(), "%07.3f", this.longitudeSeconds) + "\" " + longitudeChar;
        } else {
            // Without padding, the raw double of the seconds is printed as it is, and the
            // hemisphere letter follows the quote with no space.
            return "" + Math.abs(this.latitudeDegrees) + "°" + this.latitudeMinutes + "'" + this.latitudeSeconds + "\"" + latitudeChar + " " + Math.abs(this.longitudeDegrees) + "°" + this.longitudeMinutes + "'" + this.longitudeSeconds + "\"" + longitudeChar;
        }
    }

    /**
     * Holds a value only after setupOSGRID has run, either through the constructor for system 3 or
     * through print().
     */
    public String toOSGridString() {
        return OSGridString;
    }

    /**
     * Holds a value only after setupMGRS has run; on failure it holds the "Invalid coordinates!"
     * message.
     */
    public String toMGRSString() {
        return MGRSString;
    }

    // Return with the String representation switch case->
    public String print() {
        // The choice is read on every call, so one Coordinate prints in whatever system is current
        // at that time.
        switch (CoordinateSystem.getInstance().getChoosenSystem()) {
            case 1:
                return this.toString();
            case 2:
                // Each case builds its format lazily when its flag is unset, then returns the
                // cached or freshly built text.
                if (!DMSValid) {
                    setupDMS();
                }
                return toDMSString();
            case 3:
                if (!OSGridValid) {
                    setupOSGRID();
                }
                return toOSGridString();
            case 4:
                // When setupUTM fails, the flag stays false, so toUTMString returns the stored
                // message instead.
                if (!UTMValid) {
                    setupUTM();
                }
                return toUTMString();
            case 5:
                if (!MGRSValid) {
                    setupMGRS();
                }
                return toMGRSString();
            default:
                // Any system number outside 1 to 5 gives the text "Error".
                return "Error";
        }
    }

    // Latitude band letter of the UTM grid
    private char UTMLatZone(double lat) {
        // Bands are 8° wide from C at 80°S, except X, which spans 72° to 84°; setupUTM has already
        // rejected latitudes outside -80 to 84, so the 'Z' fallback is not reached from there.
        if (84 >= lat && lat >= 72) return 'X';
        else if (72 > lat && lat >= 64) return 'W';
        else if (64 > lat && lat >= 56) return 'V';
        else if (56 > lat && lat >= 48) return 'U';
        else if (48 > lat && lat >= 40) return 'T';
        else if (40 > lat && lat >= 32) return 'S';
        else if (32 > lat && lat >= 24) return 'R';
        else if (24 > lat && lat >= 16) return 'Q';
        else if (16 > lat && lat >= 8) return 'P';
        else if (8 > lat && lat >= 0) return 'N';
        else if (0 > lat && lat >= -8) return 'M';
        else if (-8 > lat && lat >= -16) return 'L';
        else if (-16 > lat && lat >= -24) return 'K';
        else if (-24 > lat && lat >= -32) return 'J';
        else if (-32 > lat && lat >= -40) return 'H';
        else if (-40 > lat && lat >= -48) return 'G';
        else if (-48 > lat && lat >= -56) return 'F';
        else if (-56 > lat && lat >= -64) return 'E';
        else if (-64 > lat && lat >= -72) return 'D';
        else if (-72 > lat && lat >= -80) return 'C';
        else return 'Z';
    }

}
