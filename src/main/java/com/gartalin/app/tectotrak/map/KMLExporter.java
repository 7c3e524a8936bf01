/*
 * Writes one area's tracking points and findings from the database into a KML file on external
 * storage, along with the icon images the file points to. initialize must run first, because it
 * sets parentPath, fills the icons folder from drawable resources and creates findingsTable.
 * exportAreaMarkers then copies the finding photos and groups the findings by position. It then
 * drives one static XmlSerializer through the style, placemark and path helpers, all of which
 * write into that shared serializer and so only work while an export is open. The serializer and
 * the table are static, so two exports must not run at the same time.
 */
package com.gartalin.app.tectotrak.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.gartalin.app.tectotrak.R;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.models.TrackingClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class KMLExporter {
    /**
     * Shared by every write helper and set afresh by each exportAreaMarkers call before any helper
     * uses it.
     */
    private static XmlSerializer xmlSerializer;
    /**
     * A folder path ending in a slash, so file names are appended to it directly; it stays null
     * until initialize runs.
     */
    private static String parentPath;
    /**
     * Line colors as eight hex digits, which KML reads as alpha, blue, green, red. Entry i becomes
     * style pathStyle i, so ten visits get distinct colors before the colors wrap.
     */
    private static String[] pathsColors = new String[] {
            "ff2727e9", "ff0092fb", "ff00e4ed","ff00ae00","ffb1c723","ffcb712f",
            "ffedaa2c", "ffe68d9c", "ffd63c9c","ffc23ce7"
    };
    /**
     * Findings keyed by LatLng.toString() of their position, so findings at exactly the same
     * coordinates share one list. The table is rebuilt on each export and emptied as tracking
     * points claim entries.
     */
    private static HashMap<String, ArrayList<FindingClass>> findingsTable;

    /**
     * Prepares the output folders and writes the resized icon files; dbAdapter is not read here.
     * An IOException while writing icons is printed and stops the remaining icons, but
     * findingsTable is still created afterwards.
     */
    public static void initialize(Context c, PADatabaseAdapter dbAdapter) {
        //make folder for kml
        parentPath = Environment.getExternalStorageDirectory().getPath() + "/Tect O Trak/KML/";
        File file = new File(parentPath);
        boolean exists = file.exists();
        if (!exists)
            file.mkdirs();
        else {
            file.delete();
            file.mkdir();
        }

        //make folder for images
        String imagesPath = parentPath + "icons/";
        file = new File(imagesPath);
        exists = file.exists();
        if (!exists)
            file.mkdirs();
        else {
            file.delete();
            file.mkdir();
        }

        //copy kml dependencies to kml images
        try {
            Bitmap bmp;

            // The arrays below are read by the same index: drawable entry i is saved under name
            // entry i. Any edit must keep their order and lengths in step with the loop bounds of
            // 10 and 11.
            int[] markerDrawableIndexes = new int[]{
                    R.drawable.track_marker_ge,
                    R.drawable.track_marker_orange_2_ge,
                    R.drawable.track_marker_yellow_3_ge,
                    R.drawable.track_marker_green_4_ge,
                    R.drawable.track_marker_torquoise_5_ge,
                    R.drawable.track_marker_blue_6_ge,
                    R.drawable.track_marker_light_blue_7_ge,
                    R.drawable.track_marker_lilac_8_ge,
                    R.drawable.track_marker_purple_9_ge,
                    R.drawable.track_marker_pink_10_ge
            };
            int[] drawableIndexes = new int[]{
                    R.drawable.find_1,
                    R.drawable.find_2,
                    R.drawable.find_3,
                    R.drawable.find_4,
                    R.drawable.find_5,
                    R.drawable.find_6,
                    R.drawable.find_7,
                    R.drawable.find_8,
                    R.drawable.find_9,
                    R.drawable.find_10,
                    R.drawable.star_find
            };

            String[] markerIconsNames = new String[]{
                    "track_marker.png",
                    "track_marker_orange_2.png",
                    "track_marker_yellow_3.png",
                    "track_marker_green_4.png",
                    "track_marker_torquoise_5.png",
                    "track_marker_blue_6.png",
                    "track_marker_light_blue_7.png",
                    "track_marker_lilac_8.png",
                    "track_marker_purple_9.png",
                    "track_marker_pink_10.png"
            };
            // star_find.jpg is the name that writeStyles puts in every icon style, so the two must
            // match.
            String[] findingIconsNames = new String[]{
                    "find_1.png",
                    "find_2.png",
                    "find_3.png",
                    "find_4.png",
                    "find_5.png",
                    "find_6.png",
                    "find_7.png",
                    "find_8.png",
                    "find_9.png",
                    "find_10.png",
                    "star_find.jpg"
            };

            for (int i = 0; i < 10; i++) {
                bmp = BitmapFactory.decodeResource(c.getResources(), markerDrawableIndexes[i]);
                File f = new File(imagesPath, markerIconsNames[i]);

                FileOutputStream fOut = new FileOutputStream(f);
                // Scales to a fixed width of 100 and keeps the aspect ratio; a 50x80 source gives
                // a ratio of 2.0 and a result of 100x160.
                int markerSize = 100;
                double resizeRatio = markerSize / (double) bmp.getWidth();
                int newHeight = (int) (bmp.getHeight() * resizeRatio);
                Bitmap b = Bitmap.createScaledBitmap(bmp, markerSize, newHeight, true);
                // The quality argument has no effect for PNG, which is lossless.
                b.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                fOut.flush();
                fOut.close();
            }

            for (int i = 0; i < 11; i++) {
                bmp = BitmapFactory.decodeResource(c.getResources(), drawableIndexes[i]);
                File f = new File(imagesPath, findingIconsNames[i]);

                FileOutputStream fOut = new FileOutputStream(f);
                // Same scaling at 512 wide: a 1024x768 source gives a ratio of 0.5 and a result of
                // 512x384.
                int thumbSize = 512;
                double resizeRatio = thumbSize / (double) bmp.getWidth();
                int newHeight = (int) (bmp.getHeight() * resizeRatio);
                Bitmap b = Bitmap.createScaledBitmap(bmp, thumbSize, newHeight, true);
                b.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                fOut.flush();
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Created after the icon step, so an icon failure above still leaves the table available
        // to exportAreaMarkers.
        findingsTable = new HashMap<>();
    }

    /**
     * Copies each finding photo into icons/ under its bare file name, which is the name
     * createPlaceMark's img src uses. Findings without a path are skipped, and two photos with the
     * same name from different folders end up as one file.
     */
    private static void putFindingsImages(ArrayList<FindingClass> findings) {
        String imagesPath = parentPath + "icons/";

        for(FindingClass finding: findings) {
            String fromPath = finding.findingImage;

            if(fromPath != null && ! fromPath.equals("")) {
                copyFile(fromPath, new File(fromPath).getName(), imagesPath);
            }
        }
    }
    /**
     * Streams inputPath to outputPath + inputFile in 1 KB chunks; outputPath must end in a
     * separator because the two are joined as strings. Errors are only logged, and the finally
     * block closes both streams whether or not the copy finished.
     */
    private static void copyFile(String inputPath, String inputFile, String outputPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath + inputFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }  catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }  catch (Exception e) {
            Log.e("tag", e.getMessage());
        }  finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Writes parentPath+fileName. Styles come before placemarks so the placemarks' style
     * references point to ids already in the document. Returns false when the file cannot be
     * created or written.
     */
    public static boolean exportAreaMarkers(PADatabaseAdapter dbAdapter, int areaId, String fileName) {

        //retrieve data from database
        ArrayList<TrackingClass> trackingList = dbAdapter.getAllTrackingOfAnArea(areaId);
        ArrayList<FindingClass> findingList = dbAdapter.getAllFindingsOfAnArea(areaId);

        // Photos are copied first, so this runs even when the KML file later cannot be opened.
        putFindingsImages(findingList);

        //clear findings table
        findingsTable.clear();
        // Groups findings by exact position; for example, two findings at 45.1,7.2 land in one
        // list under one key. Coordinates are stored as strings, and this loop sits before the try
        // blocks, so a non-numeric value throws NumberFormatException out of this method.
        for (FindingClass fc : findingList) {
            LatLng latLng = new LatLng(Double.parseDouble(fc.getLatitude()),Double.parseDouble(fc.getLongitude()));
            ArrayList<FindingClass> currentFindingList;
            currentFindingList = findingsTable.get(latLng.toString());
            if(currentFindingList == null) {
                currentFindingList = new ArrayList<>();
            }
            currentFindingList.add(fc);
            findingsTable.put(latLng.toString(), currentFindingList);
        }


        FileOutputStream FOS = null;
        try {
            //open the file output stream
            FOS = new FileOutputStream (parentPath + fileName);
        }
        catch (FileNotFoundException e) {
            Log.e("export", e.toString());
            e.printStackTrace();
            return false;
        }
        try {
            // A new serializer for each export; the helpers below use this static field rather
            // than a parameter.
            xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try
        {
            xmlSerializer.setOutput(FOS,"UTF-8");
            xmlSerializer.startDocument(null, null);
            // Indentation only changes the whitespace between elements, which makes the file
            // readable.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag(null, "kml");
            xmlSerializer.attribute(null,"xmlns", "http://earth.google.com/kml/2.2");
            xmlSerializer.startTag(null, "Document");

            //document name
            xmlSerializer.startTag(null, "name");
            xmlSerializer.text("Area:"+areaId);
            xmlSerializer.endTag(null, "name");

            //document description
            xmlSerializer.startTag(null, "description");
            // cdsect writes the text as a CDATA block, so it is not escaped.
            xmlSerializer.cdsect("Area:"+areaId);
            xmlSerializer.endTag(null, "description");

            //styles and placemarks
            writePathStylesHeader();
            writeStyles(trackingList);
            // A finding whose position equals a tracking point's position is placed at that
            // point's coordinates and removed from the table, so the later loop does not write it
            // again.
            for(int i = 0; i < trackingList.size(); i++) {
                TrackingClass tracker = trackingList.get(i);

                ArrayList<FindingClass> findingListThere = checkItemHasFinding(tracker, findingsTable);

                if (findingListThere != null) {
                    for(FindingClass fc: findingListThere) {
                        createPlaceMark(fc, tracker);
                    }
                }
            }

            // Whatever remains matched no tracking point and is written at its own coordinates.
            for(String fKey: findingsTable.keySet()) {
                ArrayList<FindingClass> fcs = findingsTable.get(fKey);
                for(FindingClass fc: fcs) {
                    createPlaceMark(fc, null);
                }
            }

            // Path lines come after all point placemarks, one line per visit number.
            writePolylines(trackingList);
            xmlSerializer.endTag(null, "Document");
            xmlSerializer.endTag(null, "kml");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            // The finally block closes FOS again quietly, which also covers the exception path.
            FOS.close();
            return true;
        }
        catch (Exception e)
        {
            // Any serializer or I/O failure returns false, and the partly written file stays on
            // disk.
            e.printStackTrace();
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(FOS);
        }
    }


    /**
     * Looks up the tracker's position with the same LatLng.toString() key used to build the table,
     * so a match needs identical coordinates. Removing the entry is what stops a finding from
     * being written twice; a second call for the same position returns null.
     */
    private static ArrayList<FindingClass> checkItemHasFinding(TrackingClass tcl, HashMap<String,ArrayList<FindingClass>> ft) {
        LatLng latLng = new LatLng(tcl.getLatitude(),tcl.getLongitude());
        ArrayList<FindingClass> fc = ft.get(latLng.toString());
        if(fc != null) {
            ft.remove(latLng.toString());
        }
        return fc;
    }


    /**
     * Writes one point Placemark, placed at the tracker's coordinates when a tracker is given and
     * otherwise at the finding's own. When a finding is given, the description holds an img tag
     * naming the copied photo and the style is style10; otherwise the style is style0.
     */
    private static void createPlaceMark(FindingClass finding, TrackingClass tracker) throws IOException {
        //opening tags
        xmlSerializer.startTag(null, "Placemark");

        //desc tags
        xmlSerializer.startTag(null, "description");
        xmlSerializer.cdsect("");
        if(finding!= null) {
        String path = finding.findingImage;
        // Only the file name is kept, because putFindingsImages copied the photo into icons/ under
        // that name.
        String imageName = new File(path).getName();

            xmlSerializer.startTag(null, "img");
            xmlSerializer.attribute(null, "src", "icons\\" + imageName);
            xmlSerializer.attribute(null, "width", "200");
            // The finding's name becomes the text inside the img element.
            xmlSerializer.text(finding.getName());
            xmlSerializer.endTag(null, "img");

        }
        xmlSerializer.endTag(null, "description");

        //style url style tags
        xmlSerializer.startTag(null, "styleUrl");
        if(finding!= null) {
            xmlSerializer.text("#style" + 10);
        }
        else {
            xmlSerializer.text("#style" + 0);
        }
        xmlSerializer.endTag(null, "styleUrl");

        //point tags
        xmlSerializer.startTag(null, "Point");

        //coordinates are tracker location
        xmlSerializer.startTag(null, "coordinates");
        if(tracker !=null ) {
            // KML expects longitude first, then latitude, then altitude, and the altitude here is
            // always zero.
            xmlSerializer.text(Double.toString(tracker.getLongitude()) + "," + Double.toString(tracker.getLatitude())+",0.000000");
        }
        else{
            xmlSerializer.text(finding.longitude + "," + finding.latitude + ",0.000000");
        }
        xmlSerializer.endTag(null, "coordinates");
        xmlSerializer.endTag(null, "Point");
        xmlSerializer.endTag(null, "Placemark");
    }

    /**
     * Writes one Placemark holding a LineString through geoPoints in list order, styled as
     * pathStyle plus pathColorCode. The code must be 0 to 9 to reach a style written by
     * writePathStylesHeader.
     */
    private static void createPathTag(ArrayList<LatLng> geoPoints, int pathColorCode) throws IOException {
        //opening tags
        xmlSerializer.startTag(null, "Placemark");

        //empty name tags
        xmlSerializer.startTag(null, "name");
        xmlSerializer.endTag(null, "name");

        //empty description tags
        xmlSerializer.startTag(null, "description");
        xmlSerializer.endTag(null, "description");

        //style url style tags
        xmlSerializer.startTag(null, "styleUrl");
        xmlSerializer.text("#pathStyle"+pathColorCode);
        xmlSerializer.endTag(null, "styleUrl");

        //linestring head tags
        xmlSerializer.startTag(null, "LineString");
        // tessellate 1 together with clampToGround makes the line follow the terrain.
        xmlSerializer.startTag(null, "tessellate");
        xmlSerializer.text("1");
        xmlSerializer.endTag(null, "tessellate");
        xmlSerializer.startTag(null, "altitudeMode");
        xmlSerializer.text("clampToGround");
        xmlSerializer.endTag(null, "altitudeMode");

        //coordinates string (newline separated) of all path points
        xmlSerializer.startTag(null, "coordinates");

        String coordinates = "";
        for(LatLng latLng: geoPoints) {
            // Each point becomes one longitude,latitude,altitude line, so two points give two
            // lines, each ending in a newline.
            coordinates += Double.toString(latLng.longitude)+","+Double.toString(latLng.latitude)+",0.000000\n";
        }
        xmlSerializer.text(coordinates);

        xmlSerializer.endTag(null, "coordinates");
        //line string ending tags
        xmlSerializer.endTag(null, "LineString");
        xmlSerializer.endTag(null, "Placemark");
    }

    /**
     * Writes ten icon styles, style10 to style19, all pointing at star_find.jpg; trackList is not
     * read.
     */
    private static void writeStyles(ArrayList<TrackingClass> trackList) throws IOException {
        writeStyleElement("star_find.jpg", 10);
        writeStyleElement("star_find.jpg", 11);
        writeStyleElement("star_find.jpg", 12);
        writeStyleElement("star_find.jpg", 13);
        writeStyleElement("star_find.jpg", 14);
        writeStyleElement("star_find.jpg", 15);
        writeStyleElement("star_find.jpg", 16);
        writeStyleElement("star_find.jpg", 17);
        writeStyleElement("star_find.jpg", 18);
        writeStyleElement("star_find.jpg", 19);
    }

    /**
     * The icon path is relative to the KML file, so the file must stay next to its icons folder; a
     * scale of 0.7 shrinks the icon.
     */
    private static void writeStyleElement(String imageFile, int index) throws IOException {
        xmlSerializer.startTag(null, "Style");
        xmlSerializer.attribute(null, "id", "style" + index);

        xmlSerializer.startTag(null, "IconStyle");
        xmlSerializer.startTag(null, "scale");
        xmlSerializer.text("0.7");
        xmlSerializer.endTag(null, "scale");
        xmlSerializer.startTag(null, "Icon");
        xmlSerializer.startTag(null, "href");

        xmlSerializer.text("icons\\"+imageFile);

        xmlSerializer.endTag(null, "href");


        xmlSerializer.endTag(null, "Icon");
        xmlSerializer.endTag(null, "IconStyle");
        xmlSerializer.endTag(null, "Style");
    }

    /**
     * Writes one line style per color, with ids from pathStyle0 up to pathStyle(pathsColors.length
     * - 1).
     */
    private static void writePathStylesHeader() throws IOException {
        for (int i = 0; i < pathsColors.length; i++) {
            writePathLineStyle(i, pathsColors[i]);
        }
    }

    private static void writePathLineStyle(int index, String color) throws IOException {
        xmlSerializer.startTag(null, "Style");
        xmlSerializer.attribute(null, "id", "pathStyle" + index);

        xmlSerializer.startTag(null, "LineStyle");
        xmlSerializer.startTag(null, "color");
        xmlSerializer.text(color);
        xmlSerializer.endTag(null, "color");

        xmlSerializer.startTag(null, "width");
        xmlSerializer.text("0.2");
        xmlSerializer.endTag(null, "width");

        xmlSerializer.endTag(null, "LineStyle");

        xmlSerializer.endTag(null, "Style");
    }

    /**
     * Groups tracking points by visit number, keeping each visit's points in trackSet order, and
     * writes one path per visit. HashMap keeps no set order, so the visits may appear in any order
     * in the file.
     */
    private static void writePolylines(ArrayList<TrackingClass> trackSet) throws IOException {
        HashMap< Integer, ArrayList<LatLng> > pathsList = new HashMap<>();
        for(TrackingClass tc: trackSet) {
            Integer VN = tc.getVisitNumber();
            if(pathsList.get(VN) == null) {
                pathsList.put(VN, new ArrayList<LatLng>());
            }
            LatLng ll = new LatLng(tc.getLatitude(), tc.getLongitude());
            pathsList.get(VN).add(ll);

        }
        for(Integer visitNumber:pathsList.keySet()) {

            // Visits 1 to 10 get colors 0 to 9 and then wrap: visit 12 gives (12-1)%10 = 1, the
            // same color as visit 2.
            int pathColorIndex = (visitNumber-1)%10;
            createPathTag(pathsList.get(visitNumber), pathColorIndex);
        }
    }
}
