/*
 * Static helpers for an Android app: a ray-casting point-in-polygon test, a photo capture, pick
 * and crop flow built around one shared temp file, copying pictures into external-storage folders
 * and announcing them to the media scanner, and a map zoom level for a lat/lng box. The photo flow
 * needs a call order: createTemporalImageFile (called by showCameraDialog) sets the static
 * mFileTemp before takePicture, cropGalleryImage or startCropImage use it. Many file methods catch
 * failures and only log or ignore them, returning null, an empty string or nothing.
 */
package com.gartalin.app.tectotrak.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.soundcloud.android.crop.Crop;
import com.gartalin.app.tectotrak.GalleryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import math.geom2d.Point2D;

import timber.log.Timber;

public class Utilities {

	/**
	 * Holds the dialog from showCameraDialog so its item listener can dismiss it; a later call
	 * replaces it.
	 */
	static Dialog cameraDialog;

	// Ray casting point-in-polygon test
	public static boolean pnpoly(int nvert, Point2D[] vert, Point2D point) {
		int i, j;
		boolean c = false;

		for (i = 0, j = nvert - 1; i < nvert; j = i++) {
			// The edge must straddle the point's y, which also makes the denominator vert[j].y() -
			// vert[i].y() nonzero; the right side is the edge's x at that y.
			if (((vert[i].y() > point.y()) != (vert[j].y() > point.y()))
					&& (point.x() < (vert[j].x() - vert[i].x())
							* (point.y() - vert[i].y()) / (vert[j].y() - vert[i].y()) + vert[i].x())) {
				c = !c;
			}
		}

		return c;
	}

	/**
	 * Copies the database file under the data directory to backupDBPath under the external storage
	 * root, only when that root is writable and the source exists; every exception is swallowed,
	 * so the caller gets no result.
	 */
	public static void exportDatabase(Context context) {

		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
				String currentDBPath = "//data//" + context.getPackageName() + "//databases//"
						+ "application-database.sqlite.";
				String backupDBPath = "{database name}";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					// Both channels close on exit; transferFrom asks for the whole file from
					// position 0.
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
						 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Points mFileTemp at TEMP_PHOTO_FILE_NAME in the TEMP folder on external storage when
	 * mounted, otherwise under the app's files directory, and creates folders and an empty file.
	 * createNewFile leaves an existing file alone, so repeated calls reuse the same path.
	 */
	public static void createTemporalImageFile(Context context) {

		String state = Environment.getExternalStorageState();
		File mFile = new File(Environment.getExternalStorageDirectory().getPath() +
				"/Tect O Trak/Gallery/TEMP");

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (!mFile.isDirectory() || !mFile.exists()) {
				mFile.mkdirs();
			}
			mFileTemp = new File(mFile, TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(context.getFilesDir() + "/Tect O Trak/Gallery/TEMP",
					TEMP_PHOTO_FILE_NAME);
			mFileTemp.getParentFile().mkdirs();
		}
		try {
			if (mFileTemp != null)
				mFileTemp.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same folder and file name as createTemporalImageFile, so in the same storage state this
	 * returns the path mFileTemp already holds.
	 */
	public  static File createTempCropImageFile(Context context) {

		File temp;
		String state = Environment.getExternalStorageState();
		File mFile = new File(Environment.getExternalStorageDirectory().getPath() +
				"/Tect O Trak/Gallery/TEMP");

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (!mFile.isDirectory() || !mFile.exists()) {
				mFile.mkdirs();
			}
			temp = new File(mFile, TEMP_PHOTO_FILE_NAME);
		} else {
			temp = new File(context.getFilesDir() + "/Tect O Trak/Gallery/TEMP",
					TEMP_PHOTO_FILE_NAME);
			temp.getParentFile().mkdirs();
		}
		try {
			temp.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
    }

	/**
	 * Decodes the file and scales it to 90x90 without filtering or keeping aspect ratio; the JPEG
	 * bytes are written to a discarded stream. If the file can't be opened or decoded, the scaling
	 * throws and null is returned.
	 */
	public static Bitmap getBitmap(String filePath) {

		Bitmap bitmap = null;
		try (FileInputStream in = new FileInputStream(filePath)) {
			bitmap = BitmapFactory.decodeStream(in);
			bitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
		} catch (Exception e)
		{
			Timber.e(e, "Error getting bitmap from path %s", filePath);
		}
		return bitmap;
	}

	/**
	 * As above, but scales to w by h.
	 */
	public static Bitmap getBitmap(String filePath, int w, int h) {
		Bitmap bitmap = null;
		try (FileInputStream in = new FileInputStream(filePath)) {
			bitmap = BitmapFactory.decodeStream(in);
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
		} catch (Exception e)
		{
			Timber.e(e, "Error getting bitmap from path %s", filePath);
		}
		return bitmap;
	}

	/**
	 * The temp file is prepared first so the camera choice has an output target. With no item
	 * preselected (-1), choosing item 0 opens GalleryActivity and item 1 the camera, and either
	 * closes the dialog.
	 */
	public static void showCameraDialog(final Activity activity, int findID) {
		createTemporalImageFile(activity);
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(activity);
		String[] values = { "Archive", "Camera" };
		builder.setTitle("Select");
		builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case(0):
						activity.startActivity(new Intent(activity, GalleryActivity.class));
						break;
					case(1):
						takePicture(activity);
						break;
				}
				cameraDialog.dismiss();
			}
		});
		cameraDialog = builder.create();
		cameraDialog.show();
	}

	/**
	 * Asks a camera app to write the full image to mFileTemp; the caller's onActivityResult must
	 * handle request code 2. The Activity cast is inside the try, so a non-Activity context, like
	 * a missing camera app, ends in the exception dialog.
	 */
	public static void takePicture(final Context context) {

		if(mFileTemp == null)
			return;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
			intent.putExtra("return-data", true);
			((Activity)context).startActivityForResult(intent, 2);
		}catch (Exception ex){
			Timber.e(ex, "ActivityNotFoundException when taking picture: ");
			new AlertDialog.Builder(context)
					.setTitle("Exception")
					.setMessage(ex.toString())
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}
	}
	
	public static void openGallery(Activity activity) {

		activity.startActivity(new Intent(activity.getApplicationContext(),
				GalleryActivity.class));
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; //Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

	/**
	 * Starts a 4:3 crop whose result reaches the activity's onActivityResult.
	 */
	public static void startCropImage(Activity activity) {
		Crop.of(Uri.fromFile(createTempCropImageFile(activity)), Uri.fromFile
				(mFileTemp)).withAspect(4, 3).start(activity);
	}
	/**
	 * Copies the picked content URI into mFileTemp, then crops it; any failure, including a null
	 * mFileTemp, skips the crop and is only logged.
	 */
	public static void cropGalleryImage(Activity activity, Intent data) {
		try {
			try (InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
				 FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
				copyStream(inputStream, fileOutputStream);
			}
			startCropImage(activity);
		} catch (Exception e) {
			Log.e("Error", "Error while creating temp file", e);
		}
	}
	/**
	 * Copies pathIn into Gallery when findType is DT_CAMERA, else Finds, naming it
	 * TECT_<millis>.jpg or with coordinates, e.g. millis 1000, "51.5", "-0.1" gives
	 * TECT_1000_51.5_-0.1_.jpg. The path is set before copying, so it is returned even when the
	 * source is missing or the copy fails; only unwritable storage or an earlier exception returns
	 * "".
	 */
	public static String savePicture(Context context, String pathIn, int findType, String latitude, String longitude) {
		Timber.d("Saving image at '%s' with type %s", pathIn, findType);
		String result = "";
		try {
            File mFile;
			if (Environment.getExternalStorageDirectory().canWrite()) {
                if(findType == DT_CAMERA)
				    mFile = new File(Environment.getExternalStorageDirectory().getPath() +"/Tect O Trak/Gallery/");
				else
					mFile = new File(Environment.getExternalStorageDirectory().getPath() +"/Tect O Trak/Finds/");
				if (!mFile.exists())
					mFile.mkdirs();
				File from = new File(pathIn);
				File to;
				if(latitude == null || longitude == null)
					to = new File(mFile, "TECT_" + System.currentTimeMillis() + ".jpg");
				else
					to = new File(mFile, "TECT_" + System.currentTimeMillis() + "_" + latitude + "_" + longitude + "_.jpg");
				result = to.getAbsolutePath();
				Timber.d("Saving with name '%s'", result);
				if (from.exists()) {
					try (InputStream in = new FileInputStream(from);
						 OutputStream out = new FileOutputStream(to)) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
					// Scans the folder; if the file URI fails, it retries with a FileProvider URI
					// whose authority is the package name plus ".provider", which must match a
					// declared provider. galleryAddPic then scans the file itself.
					try{
						context.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mFile)));
					}catch(Exception ex){
						context.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", mFile)));
					}
					galleryAddPic(context, result);
				}
			}
		} catch (Exception e) {
			Timber.e(e, "Error saving picture: ");
		}

		return result;
	}

	/**
	 * Same copy as savePicture without coordinates, registering the copy through
	 * MediaScannerConnection; the result path is logged at error level every time.
	 */
	public static String savePictureToGallery(Context context, String pathIn, int findType) {
		String result = "";
		try {
            File mFile;
			if (Environment.getExternalStorageDirectory().canWrite()) {
                if(findType == DT_CAMERA)
				    mFile = new File(Environment.getExternalStorageDirectory().getPath() +"/Tect O Trak/Gallery/");
				else
					mFile = new File(Environment.getExternalStorageDirectory().getPath() +"/Tect O Trak/Finds/");
				if (!mFile.exists())
					mFile.mkdirs();
				File from = new File(pathIn);
				File to = new File(mFile, "TECT_" + System.currentTimeMillis() + ".jpg");
				result = to.getAbsolutePath();
				if (from.exists()) {
					try (InputStream in = new FileInputStream(from);
						 OutputStream out = new FileOutputStream(to)) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
					MediaScannerConnection.scanFile(context, new String[]{result}, null, null);
				}
			}
		} catch (Exception e) {
			Log.e("Error", "Error while copying file", e);
		}
		Log.e("Path ", result);
		return result;
	}

	/**
	 * Broadcasts a scan for one file, falling back to a FileProvider URI if the file URI can't be
	 * built.
	 */
	public static void galleryAddPic(Context context, String path) {
		Timber.d("Adding picture '%s' to the gallery.", path);
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = null;
		try
		{
			contentUri = Uri.fromFile(f);
		}
		catch (Exception ex)
		{
			contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);
		}

		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}
	
	public static void vibrate(int milliseconds, Context context) {
		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}

	public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {

		return getBoundsZoomLevel(bounds.northeast, bounds.southwest, mapWidthPx, mapHeightPx);

	}

	/**
	 * Finds the largest zoom where the box fits the map, on a 256 px Mercator world that doubles
	 * per level. Longitude spans crossing the antimeridian get 360 added. Example: 90° wide, 512
	 * px map gives fraction 0.25 and zoom log2(512/256/0.25) = 3. The smaller of both zooms is
	 * capped at 21 and truncated; a zero-size box gives infinity and so 21.
	 */
	public static int getBoundsZoomLevel(LatLng ne, LatLng sw, int mapWidthPx, int mapHeightPx) {

		double WORLD_DIM_HEIGHT = 256;
		double WORLD_DIM_WIDTH = 256;
		int ZOOM_MAX = 21;

		double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

		double lngDiff = ne.longitude - sw.longitude;
		double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

		double latZoom = zoom(mapHeightPx, WORLD_DIM_HEIGHT, latFraction);
		double lngZoom = zoom(mapWidthPx, WORLD_DIM_WIDTH, lngFraction);

		return (int) Math.min(
				Math.min(latZoom, lngZoom), ZOOM_MAX
		);
	}

	/**
	 * Mercator y = ln((1+sin)/(1-sin))/2, clamped to ±π and halved, so the world spans π and poles
	 * stay finite.
	 */
	private static double latRad(double lat) {
		double sin = Math.sin(lat * Math.PI / 180);
		double radX2 =Math.log(
				(1 + sin) /
						(1 -
								sin)
		) / 2;
		return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * Base-2 log of how many times the map fits the box's share of the world.
	 */
	private static double zoom(double mapPx, double worldPx,
	                           double fraction) {
		double LN2 = .693147180559945309417;
		return Math.log(mapPx / worldPx / fraction) / LN2;
	}

	/**
	 * Shared output file for camera capture and crop.
	 */
	private static File mFileTemp;

	/**
	 * Public and not final, so reassigning it renames the file both temp-file creators use.
	 */
	public static String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	public static final int ACTION_PICK_IMAGE = 49;

	/**
	 * Only DT_CAMERA selects the Gallery folder in the save methods; any other value, FIND_CAMERA
	 * included, selects Finds.
	 */
	public static int DT_CAMERA = 1;
	public static int FIND_CAMERA = 2;
}
