/*
 * Wraps one SQLite database for areas with their boundary marks and tracks, findings tied to
 * areas, and a single trial record, turning cursor rows into model objects and model objects into
 * ContentValues. Callers construct the adapter, call createDatabase and then open, which sets mDb;
 * every query and write method reads that field, so none of them can run before open. Area and
 * finding ids are assigned here as the current maximum _id plus one rather than left to SQLite.
 * Removing an area also removes its marks and tracks inside one enclosing transaction, and adding
 * an area with marks deletes the area again if any mark insert fails.
 */
package com.gartalin.app.tectotrak.global;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.models.AreaMarkClass;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.models.TrackingClass;
import com.gartalin.app.tectotrak.trial.TrialInfo;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class PADatabaseAdapter {

    protected static final String TAG = "DataAdapter";
    private static final String TRIAL_INFO_TABLE = "trial_info";
    private static final String TRIAL_INFO_ROWID_COLUMN = "rowid";
    private static final String TRIAL_INFO_START_DATE_COLUMN = "start_date";
    private static final String TRIAL_INFO_END_DATE_COLUMN = "end_date";
    private static final String TRIAL_INFO_DURATION_COLUMN = "duration";
    private int kFirstIDValue = 1;
    /**
     * Helper that builds and opens the underlying database file; close delegates to it.
     */
    private DataBaseHelper mDbHelper;
    /**
     * Handle used by every data method below; it stays null until open has run.
     */
    private SQLiteDatabase mDb;

    public PADatabaseAdapter(Context context) {
        mDbHelper = new DataBaseHelper(context);
    }

    /**
     * An IOException from the helper is rethrown as an Error, which catch blocks for Exception do
     * not intercept, so a failed setup propagates to the caller.
     */
    public PADatabaseAdapter createDatabase() throws SQLException {
        try {
            mDbHelper.createDataBase();
        } catch (IOException mIOException) {
            Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
            throw new Error("UnableToCreateDatabase");
        }
        return this;
    }

    /**
     * The helper is opened and closed once before mDb is taken from getReadableDatabase; any
     * SQLException is logged and then rethrown unchanged.
     */
    public PADatabaseAdapter open() throws SQLException {
        try {
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>" + mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    /**
     * Closes through the helper, so mDb must not be used after this call until open runs again.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Computes the id for a new area from the highest stored _id, so ids follow one another; a row
     * deleted at the top lets its id be handed out again.
     */
    private int getNextAreaId() {
        Cursor cursor = mDb.rawQuery("SELECT MAX(_id) FROM TTArea", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        // For example, a largest stored _id of 7 yields 8.
        int id = cursor.getInt(0) + 1;
        cursor.close();
        return id;
    }

    /**
     * Reads every TTArea row in cursor order and builds one AreaClass per row; an empty table
     * gives an empty list.
     */
    public ArrayList<AreaClass> getAllAreas() {
        ArrayList<AreaClass> getArea = new ArrayList<AreaClass>();
        String sql = "SELECT * FROM TTArea";
        Cursor c1 = mDb.rawQuery(sql, null);
        AreaClass areaClass;
        while (c1.moveToNext()) {
            areaClass = new AreaClass(c1.getInt(c1.getColumnIndex("_id")),
                    c1.getString(c1.getColumnIndex("name")),
                    c1.getString(c1.getColumnIndex("longitude")),
                    c1.getString(c1.getColumnIndex("latitude")),
                    c1.getString(c1.getColumnIndex("zoomLevel")),
                    c1.getString(c1.getColumnIndex("creationDate")));
            getArea.add(areaClass);
        }
        c1.close();
        return getArea;
    }

    /**
     * Returns false and rolls back when any step throws, since setTransactionSuccessful is then
     * skipped; findings of the area are not touched here.
     */
    public boolean deleteArea(AreaClass mArea) {
        mDb.beginTransaction();
        try {

            mDb.execSQL("DELETE FROM TTArea WHERE _id = ?",
                    new String[] { String.valueOf(mArea.getId()) });
            // The two helpers open nested transactions; an exception they rethrow lands in the
            // catch below, and the outer transaction is rolled back as a whole.
            deleteAreaMarks(mArea.id);
            deleteAreaTracks(mArea.id);
            mDb.setTransactionSuccessful();

        } catch (Exception err) {
            Log.e("DB Error ", err.toString());
            return false;
        } finally {
            mDb.endTransaction();
        }
        return true;
    }


    /**
     * Returns a default AreaClass rather than null when no row has the id; if several rows
     * matched, the last one read would win.
     */
    public AreaClass getArea(int id) {
        String sql = "SELECT * FROM TTArea WHERE _id = ?";
        Cursor cursor = mDb.rawQuery(sql, new String[]{"" + id});
        AreaClass areaClass = new AreaClass();
        while (cursor.moveToNext()) {
            areaClass = new AreaClass(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("longitude")),
                    cursor.getString(cursor.getColumnIndex("latitude")),
                    cursor.getString(cursor.getColumnIndex("zoomLevel")),
                    cursor.getString(cursor.getColumnIndex("creationDate")));
        }
        cursor.close();
        return areaClass;
    }

    /**
     * Reports false when no row has the area's id, because update returns the count of rows
     * changed.
     */
    public boolean updateArea(AreaClass mArea) {
        ContentValues contentValues = createContentValues(mArea);
        String where = "_id = ?";
        String[] whereArgs = {String.valueOf(mArea.getId())};
        int numOfRows = mDb.update("TTArea", contentValues, where, whereArgs);
        if (numOfRows < 1) {
            return false;
        }
        return true;
    }


    /**
     * Writes _id too, so an update rewrites the key with the same value it is matched on.
     */
    private ContentValues createContentValues(AreaClass mArea) {
        ContentValues values = new ContentValues();
        values.put("_id", mArea.id);
        values.put("name", mArea.name);
        values.put("longitude", mArea.longitude);
        values.put("latitude", mArea.latitude);
        values.put("zoomLevel", mArea.zoomLevel);
        values.put("creationDate", mArea.creationDate);
        return values;
    }


    /**
     * Returns true only when the area row and every mark were stored; a null mark list stores the
     * area alone, and an empty list passes through addAreaMarks unchanged.
     */
    public boolean addArea(AreaClass mArea, ArrayList<AreaMarkClass> mAreaMarks) {
        ContentValues initialValues;

        // The id is written back into the caller's object, so after the call mArea carries its
        // stored key.
        mArea.id = getNextAreaId();

        initialValues = new ContentValues();

        initialValues.put("_id", mArea.id);
        initialValues.put("name", mArea.name);
        initialValues.put("longitude", mArea.longitude);
        initialValues.put("latitude", mArea.latitude);
        initialValues.put("zoomLevel", mArea.zoomLevel);
        initialValues.put("creationDate", mArea.creationDate);
        try {
            mDb.insertOrThrow("TTArea", null, initialValues);

            // Each mark is stamped with the new area id before insertion, so marks are linked to
            // the row just created.
            if (mAreaMarks != null) {
                for(int j = 0; j < mAreaMarks.size(); j++) {
                    AreaMarkClass mark = mAreaMarks.get(j);
                    mark.setAreaId(mArea.id);
                    mAreaMarks.set(j, mark);
                }

                // Rolling back through deleteArea also removes any marks already inserted for this
                // area, because deleteArea clears TTAreaMarks by area id.
                if (!addAreaMarks(mAreaMarks)) {
                    deleteArea(mArea);
                    return false;
                }
            }

            return true;

        } catch (android.database.SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts marks one at a time with no transaction and stops at the first failure, leaving
     * earlier rows in place for the caller to clean up.
     */
    public boolean addAreaMarks(ArrayList<AreaMarkClass> markList) {
        AreaMarkClass mark;
        for (int i = 0; i < markList.size(); i++) {
            mark = markList.get(i);
            ContentValues initialValues = new ContentValues();
            initialValues.put("areaId", mark.getAreaId());
            initialValues.put("longitude", mark.getLongitude());
            initialValues.put("latitude", mark.getLatitude());
            try {
                mDb.insertOrThrow("TTAreaMarks", null, initialValues);
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the list of area markers of the given area.
     *
     * @param areaId id of the area whose markers are loaded
     * @return the list of markers.
     */
    public ArrayList<AreaMarkClass> getAllAreaMarks(Integer areaId) {
        ArrayList<AreaMarkClass> getAreaMarkList = new ArrayList<AreaMarkClass>();
        String sql = "SELECT * FROM TTAreaMarks WHERE areaId = ? ";
        Cursor c1 = mDb.rawQuery(sql, new String[]{areaId.toString()});
        while (c1.moveToNext()) {
            AreaMarkClass areaMarkClass = new AreaMarkClass(c1.getInt(c1.getColumnIndex("_id")),
                    c1.getInt(c1.getColumnIndex("areaId")),
                    c1.getString(c1.getColumnIndex("longitude")),
                    c1.getString(c1.getColumnIndex("latitude")));
            getAreaMarkList.add(areaMarkClass);
        }
        c1.close();

        return getAreaMarkList;
    }

    /**
     * This method deletes the marks of one area from the table.
     *
     * @param areaId id of the area whose marks are deleted
     * @return true; an error is logged and thrown on to the caller.
     */
    public boolean deleteAreaMarks(Integer areaId) {
        // Runs inside the caller's transaction when called from deleteArea; a call with no
        // matching rows still succeeds and returns true.
        mDb.beginTransaction();
        try {

            mDb.execSQL("DELETE FROM TTAreaMarks WHERE areaId = ?",
                    new String[]{String.valueOf(areaId)});
            mDb.setTransactionSuccessful();

        } catch (Exception err) {
            Log.e("DB Error ", err.toString());
            // Rethrowing after endTransaction runs in finally marks the transaction as failed,
            // which makes an enclosing transaction roll back too.
            throw err;
        } finally {
            mDb.endTransaction();
        }

        return true;
    }

    /**
     * This method deletes the tracks of one area from the table.
     *
     * @param areaId id of the area whose tracks are deleted
     * @return true; an error is logged and thrown on to the caller.
     */
    public boolean deleteAreaTracks(Integer areaId) {
        // Same pattern as deleteAreaMarks, applied to TTTracks rows keyed by areaId.
        mDb.beginTransaction();
        try {

            mDb.execSQL("DELETE FROM TTTracks WHERE areaId = ?",
                    new String[]{String.valueOf(areaId)});
            mDb.setTransactionSuccessful();

        } catch (Exception err) {
            Log.e("DB Error ", err.toString());
            throw err;
        } finally {
            mDb.endTransaction();
        }

        return true;

    }

    /**
     * The id comes from getNextFindingId and is stored on mFinding before its content values are
     * built, so the insert carries that id.
     */
    public boolean addFinding(FindingClass mFinding) {
        ContentValues initialValues;

        mFinding.id = getNextFindingId();

        initialValues = mFinding.createContentValues();
        try {
            mDb.insertOrThrow("TTFindings", null, initialValues);

            return true;

        } catch (android.database.SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns true whenever no SQLException is thrown, including when no row matches both the area
     * id and the finding id.
     */
    public boolean updateFinding(FindingClass mFinding) {
        Timber.d("Updating Findig object with id %s (Area=%s)", mFinding.getId(), mFinding.getAreaId());
        try {
            ContentValues contentValues = mFinding.createContentValues();
            String strFilter = "areaId = ? AND _id = ?";
            // Matching on areaId as well as _id means a finding whose areaId differs from the
            // stored one is not updated.
            mDb.update("TTFindings", contentValues, strFilter, new String[]{String.valueOf(mFinding.areaId), String.valueOf(mFinding.id)});
            return true;
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Unlike updateFinding, matches on _id alone, so the stored areaId can be changed through the
     * new content values.
     */
    public boolean updateFindingInfo(FindingClass mFinding) {
        try {
            ContentValues contentValues = mFinding.createContentValues();
            String strFilter = "_id = ? ";
            mDb.update("TTFindings", contentValues, strFilter, new String[]{String.valueOf(mFinding.id)});
            return true;
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * FindingClass reads its own columns from the cursor positioned on each row.
     */
    public ArrayList<FindingClass> getAllFindingsOfAnArea(int areaId) {
        ArrayList<FindingClass> findingList = new ArrayList<FindingClass>();
        String sql = "SELECT * FROM TTFindings WHERE areaId = ? ";
        Cursor c1 = mDb.rawQuery(sql, new String[]{"" + areaId});
        while (c1.moveToNext()) {
            FindingClass finding = new FindingClass(c1);
            findingList.add(finding);
        }
        c1.close();

        return findingList;
    }

    /**
     * Returns the list of all findings, each with the name of its area.
     *
     * @return the list of findings.
     */
    public ArrayList<FindingClass> getAllFindings() {
        // Issues one extra getArea query per finding row to fill areaName, so cost grows with the
        // number of findings.
        ArrayList<FindingClass> getFindingList = new ArrayList<FindingClass>();
        Cursor c1;
        String sql = "SELECT * FROM TTFindings";
        c1 = mDb.rawQuery(sql, null);
        while (c1.moveToNext()) {
            FindingClass findingClass = new FindingClass(c1);
            AreaClass areaObj = getArea(findingClass.areaId);
            if (areaObj != null) {
                findingClass.areaName = areaObj.name;
            }
            getFindingList.add(findingClass);
        }
        c1.close();
        return getFindingList;
    }


    /**
     * Any error is logged and the transaction rolled back, yet the method still returns true.
     */
    public boolean deleteFindingOfAnArea(int areaId) {
        mDb.beginTransaction();
        try {

            mDb.execSQL("DELETE  FROM TTFindings WHERE areaId = ?",
                    new String[]{"" + areaId});
            mDb.setTransactionSuccessful();

        } catch (Exception err) {
            Log.e("DB Error ", err.toString());
        } finally {
            mDb.endTransaction();
        }

        return true;

    }


    /**
     * As with deleteFindingOfAnArea, the result is true even when the delete failed or matched
     * nothing.
     */
    public boolean deleteFinding(Integer findingId) {
        mDb.beginTransaction();
        try {

            mDb.execSQL("DELETE FROM TTFindings WHERE _id = ?",
                    new String[]{String.valueOf(findingId)});
            mDb.setTransactionSuccessful();

        } catch (Exception err) {
            Log.e("DB Error ", err.toString());
        } finally {
            mDb.endTransaction();
        }

        return true;

    }


    /**
     * Returns a default FindingClass when no row has the id, so callers cannot test for null to
     * detect a missing finding.
     */
    public FindingClass getFindingsWithFindingId(int findingId) {
        String sql = "SELECT * FROM TTFindings WHERE _id = ? ";
        Cursor c1 = mDb.rawQuery(sql, new String[]{"" + findingId});
        FindingClass finding = new FindingClass();
        while (c1.moveToNext()) {
            finding = new FindingClass(c1);
        }
        c1.close();
        return finding;
    }

    /**
     * Same maximum-plus-one scheme as getNextAreaId, applied to TTFindings; for example, a largest
     * _id of 12 gives 13.
     */
    private int getNextFindingId() {
        Cursor cursor = mDb.rawQuery("SELECT MAX(_id) FROM TTFindings", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        int id = cursor.getInt(0) + 1;
        cursor.close();
        return id;
    }

    /**
     * This method inserts tracking data in the table.
     *
     * @param mTracking the tracking point to insert
     * @return the row id of the inserted track, or -1 on failure.
     */
    public long addTracking(TrackingClass mTracking) {
        // No _id is supplied, so SQLite assigns the row key that insertOrThrow returns.
        ContentValues initialValues = new ContentValues();
        initialValues.put("longitude", mTracking.longitude);
        initialValues.put("latitude", mTracking.latitude);
        initialValues.put("areaId", mTracking.areaId);
        initialValues.put("visitNo", mTracking.visitNumber);
        try {
            return mDb.insertOrThrow("TTTracks", null, initialValues);

        } catch (android.database.SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns all tracking data of one area.
     *
     * @param areaId id of the area whose tracking data is loaded.
     * @return the list of tracking data of the given area id.
     */
    public ArrayList<TrackingClass> getAllTrackingOfAnArea(Integer areaId) {
        // Each row becomes a TrackingClass built from _id, areaId, coordinates and visitNo; an
        // area with no tracks gives an empty list.
        ArrayList<TrackingClass> getTrackerList = new ArrayList<TrackingClass>();
        String sql = "SELECT * FROM TTTracks WHERE areaId = ?";
        Cursor c1 = mDb.rawQuery(sql, new String[]{areaId.toString()});
        while (c1.moveToNext()) {
            TrackingClass trackerClass = new TrackingClass(c1.getInt(c1.getColumnIndex("_id")),
                    c1.getInt(c1.getColumnIndex("areaId")),
                    c1.getString(c1.getColumnIndex("longitude")),
                    c1.getString(c1.getColumnIndex("latitude")),
                    c1.getInt(c1.getColumnIndex("visitNo")));
            getTrackerList.add(trackerClass);
        }
        c1.close();
        return getTrackerList;
    }

    /**
     * Fills and returns the object from TrialInfo.getInstance(), so every caller shares the values
     * loaded here.
     */
    public TrialInfo getTrialInfo() {
        // The limit argument "1" fetches at most one row, and with no ordering given, which row
        // comes back is left to SQLite when several exist.
        Cursor cursor = mDb.query(TRIAL_INFO_TABLE, null, null, null, null, null, null, "1");
        cursor.moveToFirst();
        long startDate = 0, endDate = 0;
        int dura = 0;
        // With an empty table, start date, end date and duration all stay 0 and are still written
        // into the instance.
        if(cursor.getCount() > 0) {
            startDate = cursor.getLong(cursor.getColumnIndex(TRIAL_INFO_START_DATE_COLUMN));
            endDate = cursor.getLong(cursor.getColumnIndex(TRIAL_INFO_END_DATE_COLUMN));
            dura = cursor.getInt(cursor.getColumnIndex(TRIAL_INFO_DURATION_COLUMN));
        }
        TrialInfo info = TrialInfo.getInstance();
        info.setStartDate(startDate);
        info.setEndDate(endDate);
        info.setDuration(dura);
        cursor.close();
        return info;
    }

    /**
     * Adds a new row on every call rather than replacing one; the result of insert, -1 on failure,
     * is not checked.
     */
    public void insertTrialInfo(TrialInfo trialInfo) {
        ContentValues values = new ContentValues(3);
        values.put(TRIAL_INFO_START_DATE_COLUMN, trialInfo.getStartDate());
        values.put(TRIAL_INFO_END_DATE_COLUMN, trialInfo.getEndDate());
        values.put(TRIAL_INFO_DURATION_COLUMN, trialInfo.getDuration());
        mDb.insert(TRIAL_INFO_TABLE, null, values);
    }
}
