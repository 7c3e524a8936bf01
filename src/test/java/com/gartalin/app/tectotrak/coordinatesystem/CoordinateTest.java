package com.gartalin.app.tectotrak.coordinatesystem;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

/**
 * Coordinate.print() in each system against independent reference values: GeographicLib's GeoConvert
 * (DMS, UTM, MGRS) and PROJ's cs2cs EPSG:4326 to EPSG:27700 (OS National Grid, the same Helmert
 * transformation as the app). The reference figures are in the comments; the app rounds UTM and MGRS
 * metres to whole metres (GeoConvert -m truncates) and floors OS grid metres.
 */
public class CoordinateTest {

    // The Settings sample point (SettingsActivity's coordinateExample).
    private static final LatLng LONDON = new LatLng(51.500730332341853, -0.12462716549634932);
    // Southern and western hemispheres.
    private static final LatLng RIO = new LatLng(-22.9068, -43.1729);

    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String print(int system, LatLng latLng) {
        CoordinateSystem.getInstance().setSystem(system);
        return new Coordinate(latLng).print();
    }

    @Test
    public void decimalDegrees() {
        assertEquals("51.50073033234185 -0.12462716549634932", print(1, LONDON));
        assertEquals("-22.9068 -43.1729", print(1, RIO));
    }

    @Test
    public void degreesMinutesSeconds() {
        // GeoConvert -d -p 4: 51d30'02.62920"N 000d07'28.65780"W and 22d54'24.48000"S 043d10'22.44000"W
        CoordinateSystem.getInstance().setPadding(false);
        assertEquals("51°30'2.6292\"N 0°7'28.6578\"W", print(2, LONDON));
        assertEquals("22°54'24.48\"S 43°10'22.44\"W", print(2, RIO));
        CoordinateSystem.getInstance().setPadding(true);
        assertEquals("051°30'002.629\" N 000°07'028.658\" W", print(2, LONDON));
        assertEquals("022°54'024.480\" S 043°10'022.440\" W", print(2, RIO));
    }

    @Test
    public void osNationalGrid() {
        // cs2cs EPSG:4326 EPSG:27700: 530267.931 179644.042
        assertEquals("TQ 30267 79644", print(3, LONDON));
        // Land's End, far west of the central meridian: 134369.608 25005.051
        assertEquals("SW 34369 25005", print(3, new LatLng(50.0657, -5.7132)));
        // Outer Hebrides, an easting under 10 km within its square: 103061.531 889910.688
        assertEquals("NG 03061 89910", print(3, new LatLng(57.8, -7.0)));
        // Paris: northing -106890, south of the grid
        assertEquals("Coordinate must be within British National Grid!", print(3, new LatLng(48.8566, 2.3522)));
        assertEquals("Coordinate must be within British National Grid!", print(3, RIO));
    }

    @Test
    public void utm() {
        // GeoConvert -u -p 3: 30n 699565.522 5709430.861; 23s 687394.593 7465634.128;
        // Svalbard's widened zone 33: 33n 622236.678 8719924.767
        LatLng svalbard = new LatLng(78.5, 20.5);
        CoordinateSystem.getInstance().setUTMNorthSouth(false);
        assertEquals("30U 699566 5709431", print(4, LONDON));
        assertEquals("23K 687395 7465634", print(4, RIO));
        assertEquals("33X 622237 8719925", print(4, svalbard));
        CoordinateSystem.getInstance().setUTMNorthSouth(true);
        assertEquals("30 N 699566 5709431", print(4, LONDON));
        assertEquals("23 S 687395 7465634", print(4, RIO));
        // north of 84N the grid is not defined (GeoConvert gives UPS there)
        assertEquals("Coordinates outside of UTM grid", print(4, new LatLng(85, 10)));
    }

    @Test
    public void mgrs() {
        // GeoConvert -m -p 0: 30UXC9956509430 (easting 99565.522, northing 09430.861)
        assertEquals("30U XC 99566 09431", print(5, LONDON));
        // 31UDQ5248211717 (452482.533 5411717.177): a zone whose column letters start at A
        assertEquals("31U DQ 52483 11717", print(5, new LatLng(48.8566, 2.3522)));
        // 23KPQ8739465634 (687394.593 7465634.128)
        assertEquals("23K PQ 87395 65634", print(5, RIO));
    }
}
