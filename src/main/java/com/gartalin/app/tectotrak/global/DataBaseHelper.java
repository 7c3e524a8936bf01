package com.gartalin.app.tectotrak.global;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a prebuilt SQLite file from assets into the app's databases folder on first use and opens
 * that file directly.
 */
public class DataBaseHelper extends SQLiteOpenHelper
{

    // The Android's default system path of your application database.
    private static String DB_PATH;

    private static String DB_NAME = "application-database.sqlite";

    private SQLiteDatabase mDataBase;

    private final Context mContext;

    private static String TAG = "DataBaseHelper";

    private static final int DATABASE_VERSION = 6;

    public DataBaseHelper(Context context)
    {

        super(context, DB_NAME, null, DATABASE_VERSION);

        // Static, so every new instance rewrites it; it is built from the package name.
        DB_PATH =  context.getDatabasePath(DB_NAME).getParent() + "/";

        this.mContext = context;
    }

    /**
     * Skips the copy whenever the file already exists, so a newer asset never replaces an
     * installed database.
     */
    public void createDataBase() throws IOException{

        boolean dbExist = checkDataBase();

        if(dbExist){
            //do nothing - database already exist
        }else{
            // Opening and closing first makes SQLiteOpenHelper create the databases directory and
            // file, so the FileOutputStream below has a parent folder; the copy then overwrites
            // that file.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
                Log.e(TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                // Callers see a copy failure as an Error, not as the declared IOException.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    //Check that the database exists here: /data/data/your package/databases/Da Name
    private boolean checkDataBase(){
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }



    //Copy the database from assets
    private void copyDataBase() throws IOException
    {
        String outFileName = DB_PATH + DB_NAME;

        try (InputStream mInput = mContext.getAssets().open(DB_NAME);
             OutputStream mOutput = new FileOutputStream(outFileName)) {
            byte[] mBuffer = new byte[1024];
            int mLength;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            while ((mLength = mInput.read(mBuffer))>0)
            {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
        }
    }

    // now open the database
    public boolean openDataBase() throws SQLException
    {
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        return mDataBase != null;
    }


    @Override
    public synchronized void close()
    {
        if(mDataBase != null)
        {
            mDataBase.close();
        }
        super.close();
    }

    // Applies the schema changes needed when upgrading from an older database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Only a database at exactly version 3 gets the two new columns; an exception here is
        // shown as a toast and thrown on, so the upgrade is rolled back and the version kept.
        if (oldVersion == 3 ) {
            try {
                db.execSQL("ALTER TABLE TTAreaMarks ADD COLUMN visitNo int");
                db.execSQL("ALTER TABLE TTFindings ADD COLUMN fImage TEXT");
                addTrialVersionTable(db);
            }catch (Exception e){
                Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_LONG).show();
                throw e;
            }
        }

        // Versions 4 and 5 lack only trial_info; version 3 got it above. Versions below 3 get no
        // changes.
        if(oldVersion > 3 && oldVersion <= 5) {
            addTrialVersionTable(db);
        }
        // onCreate is empty, so this adds nothing to the schema.
        onCreate(db);
    }

    private void addTrialVersionTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE trial_info (");
        sb.append("start_date INTEGER, ");
        sb.append("end_date INTEGER, ");
        sb.append("duration INTEGER)");
        db.execSQL(sb.toString());
    }

    /**
     * No schema is built here; tables come from the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

}
