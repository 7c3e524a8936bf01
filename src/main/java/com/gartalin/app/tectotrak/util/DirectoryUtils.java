/*
 * Builds file paths under the external storage root in a folder named by R.string.global_name,
 * with subfolders such as Temp, Finds and Gallery or any folder a caller names. Directory getters
 * call mkdirs and return the folder whether or not creation worked. File creators make timestamp-
 * or ID-named files and write JPEG-compressed bitmaps or raw bytes into them. Most errors are
 * swallowed, so a returned File may be empty or absent and callers should check it. Temp is
 * emptied by createAppDirectories and getTempDirectory, which also removes files that the
 * Temp-based creators made earlier.
 */
package com.gartalin.app.tectotrak.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.gartalin.app.tectotrak.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Results of mkdirs, createNewFile and delete are ignored throughout, and this suppression covers
 * that.
 */
@SuppressWarnings({"SameReturnValue", "ResultOfMethodCallIgnored"}) // methods init directories, getters and file create() methods
public class DirectoryUtils {
    public static final String VIDEO_EXTENSION = ".mp4";
    public static final String IMAGE_EXTENSION = ".jpg";

    public static final String AUDIO_EXTENSION = ".opus";
    public static final String AUDIO_EXTENSION_WAV = ".wav";

    public static File getMainPath(Context mContext){
        // The Context is unused; the result is always the shared external storage root.
        return Environment.getExternalStorageDirectory();
    }

    // An existing Temp folder is emptied before this returns rather than recreated. Deleting
    // its children removes plain files and empty folders only. Finds is always ensured.
    public static void createAppDirectories(Context mContext){
        try {
            final File mainPath     = getMainPath(mContext);
            final File baseMain     = new File(mainPath + "/" + mContext.getString(R.string.global_name) + "/");
            File temp     = new File(baseMain, "Temp");
            if(temp.exists()){
                final File tempFile = new File(baseMain, "Temp");
                // Calling run() instead of start() executes the body on the calling thread, which
                // is why the emptying finishes before the method returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(tempFile.isDirectory())
                            {
                                String[] children = tempFile.list();
                                // If list() returns null, the loop throws and the catch leaves
                                // Temp as it is.
                                for (String aChildren : children) {
                                    new File(tempFile, aChildren).delete();
                                }
                            }
                        } catch(Exception ignore) {}
                    }
                }).run();
            } else {
                temp.mkdirs();
            }
            // Finds is made in both branches; mkdirs does nothing if it already exists.
            new File(baseMain, "Finds").mkdirs();
        }catch (Exception ignore){}
    }

    public static File getMainDirectory(Context mContext) {
        File mainPath     = getMainPath(mContext);
        File base = new File(mainPath+"/"+mContext.getString(R.string.global_name)+"/");
        // Creates the app root if it is absent; the File is returned even if creation failed.
        base.mkdirs();
        return base;
    }

    public static File getGallery(Context mContext){
        File mainPath     = getMainPath(mContext);
        File base = new File(mainPath+"/"+mContext.getString(R.string.global_name)+"/Gallery/");
        base.mkdirs();
        return base;
    }

    // The emptying runs before this returns, so files put into Temp afterwards are kept.
    public static File getTempDirectory(Context mContext){
        File mainPath     = getMainPath(mContext);
        File base = new File(mainPath+"/"+mContext.getString(R.string.global_name)+"/");
        base.mkdirs();
        final File mainFile = new File(base, "Temp");
        mainFile.mkdirs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mainFile.isDirectory())
                {
                    String[] children = mainFile.list();
                    // Guards against list() returning null on an I/O error.
                    if(children != null)
                    for(String aChildren : children) {
                        new File(mainFile, aChildren).delete();
                    }
                }
            }
        }).run();
        return mainFile;
    }

    public static File getDirectory(Context mContext, String name){
        File mainPath     = getMainPath(mContext);
        // The name is used verbatim, so a value containing slashes gives nested folders.
        File subDir = new File(mainPath+"/"+mContext.getString(R.string.global_name)+"/"+name+"/");
        subDir.mkdirs();
        return subDir;
    }

    // Always writes Temp/Default.jpg at full JPEG quality, replacing its previous contents. bm
    // must be non-null, and write errors propagate as IOException.
    public static File createFileFromBitmap(Context mContext, Bitmap bm) throws IOException {
        File mainPath     = getMainPath(mContext);
        File outDir = new File(mainPath+"/"
                + mContext.getString(R.string.global_name)+"/Temp/");
        outDir.mkdirs();
        File f = new File(outDir, "Default.jpg");
        try {
            if(!f.exists()) f.createNewFile();
        } catch(Exception ignore) {}
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
        byte[] bitmapData = bos.toByteArray();

        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bitmapData);
        }
        return f;
    }
    public static File createImageFile(Context mContext, Bitmap bm, String targetDir)
    {
        File storageDir = getTectOTrakExtStorageSubDirectory(mContext, targetDir);
        // Names are eight date digits, an underscore and six time digits, so two calls within the
        // same second share a name and the later write replaces the earlier one.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File f = new File(storageDir,   timeStamp);
        // Without a bitmap the file gets no extension and is left empty.
        if(bm != null)
            f = new File(storageDir, timeStamp + IMAGE_EXTENSION);
        try {
            if(!f.exists()) f.createNewFile();
            if(bm != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
                byte[] bitmapData = bos.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bitmapData);
                }
            }
        }catch(Exception ignore){ f.delete(); }
        return f;
    }
    // Takes the same steps as createImageFile, but the folder is always Gallery.
    public static File createGalleryImageFile(Context mContext, Bitmap bm) {
        File mainPath     = getMainPath(mContext);
        File storageDir   = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        storageDir = new File(mainPath+"/"
                + mContext.getString(R.string.global_name)+"/Gallery/");
        storageDir.mkdirs();
        File f = new File(storageDir,   timeStamp);
        if(bm != null)
            f = new File(storageDir, timeStamp + IMAGE_EXTENSION);

        try {
            if(!f.exists()) f.createNewFile();
            if(bm != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
                byte[] bitmapData = bos.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bitmapData);
                }
            }
        }catch(Exception ignore){ f.delete(); }
        return f;
    }
    // Writes the given bytes unchanged into Temp, under imageID plus .jpg, without compressing
    // them. With null bytes the file is created empty, or an existing file is left untouched.
    public static File createTempImageFile(Context mContext, String imageID, byte[] bm)
    {
        File mainPath     = getMainPath(mContext);
        File storageDir   = new File(mainPath+"/"
                + mContext.getString(R.string.global_name)+"/Temp/");
        storageDir.mkdirs();
        File f = new File(storageDir,   imageID + IMAGE_EXTENSION);
        try {
            if(!f.exists()) f.createNewFile();
            if(bm != null) {
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(bm);
                }
            }
        }catch(Exception ignore){ f.delete(); }
        return f;
    }

    // Looks only in Finds and appends no extension, so imageID must be the full file name. Returns
    // the absolute path if the file exists, otherwise null.
    public static String ifImageExists(Context mContext, String imageID)
    {
        File mainPath     = getMainPath(mContext);
        File outDir = new File(mainPath+"/"
                + mContext.getString(R.string.global_name)+"/Finds/");
        File imageF = new File(outDir, imageID);
        try {
            if (imageF.exists()) {
                return imageF.getAbsolutePath();
            }
        }catch (Exception ignore){}
        return null;
    }
    // Puts timestamp plus extension, such as AUDIO_EXTENSION, in Temp. Errors from createNewFile
    // are swallowed and the File is returned regardless.
    public static File createTemporaryFile(String extension, Context mContext) throws Exception {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mainPath     = getMainPath(mContext);
        File outDir = new File(mainPath+"/"
                + mContext.getString(R.string.global_name)+"/Temp/");
        outDir.mkdirs();
        File audiofile = new File(outDir, timeStamp + extension);
        try {
            if(!audiofile.exists()) audiofile.createNewFile();
        } catch(Exception ignore) {}
        return audiofile;
    }
    public static void copy(File sourceFile, File destinationFile, boolean delete) throws IOException
    {
        try( InputStream input = new FileInputStream( sourceFile );
             OutputStream output = new FileOutputStream( destinationFile ) ) {
            // Copies in 1024-byte chunks until read returns -1; the destination is truncated
            // before the first write.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        }
        // The source is deleted only after both streams close without an exception; a failed copy
        // throws before reaching this point.
        if(delete)
            sourceFile.delete();
    }
    // Recursively removes the bichooser folder at the storage root, outside the app folder. It
    // runs on a new thread via start(), so this returns before the deletion ends, and errors are
    // ignored.
    public static void deleteBichooser(final Context mContext){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File path = getMainPath(mContext);
                    File outDir = new File(path + "/bichooser/");
                    FileUtils.deleteDirectory(outDir);
                }catch(Exception ignore){}
            }
        }).start();
    }

    /**
     * Returns the named subdirectory of the app's main directory, creating it if needed.
     */
    public static File getTectOTrakExtStorageSubDirectory(Context mContext, String SUB_DIR){
        File mainPath     = getMainPath(mContext);
        // SUB_DIR is inserted verbatim, following the same path rule as getDirectory.
        File subDir = new File(mainPath+"/"+mContext.getString(R.string.global_name)+"/"+SUB_DIR +"/");
        subDir.mkdirs();
        return subDir;
    }
}
