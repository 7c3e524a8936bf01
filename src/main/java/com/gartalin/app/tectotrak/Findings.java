/*
 * Shows every saved finding in a list, lets the user sort or group it, and lets them open, rename,
 * re-describe or delete a finding or attach a cropped photo to it. The findings are loaded from
 * the database once in onCreate into one shared list, which the adapter, the click handlers and
 * the sort and group menus all use, so a row position indexes that same list. Attaching an image
 * is a chain of steps: the edit dialog's button offers Archive or Camera, a permission request
 * follows, and the permission result builds the image chooser. The chosen image then goes to the
 * crop screen, and the cropped file is previewed and held in newImagePath until Save writes it. A
 * successful delete restarts the screen so the list is read again.
 */
package com.gartalin.app.tectotrak;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.isseiaoki.simplecropview.CropImageView;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.squareup.picasso.Picasso;
import com.gartalin.app.tectotrak.coordinatesystem.Coordinate;
import com.gartalin.app.tectotrak.global.PADatabaseAdapter;
import com.gartalin.app.tectotrak.global.Utilities;
import com.gartalin.app.tectotrak.image_cropping.CropImageActivity;
import com.gartalin.app.tectotrak.map.ShowAllFindings;
import com.gartalin.app.tectotrak.models.AreaClass;
import com.gartalin.app.tectotrak.models.FindingClass;
import com.gartalin.app.tectotrak.util.FindingClassListGroupBy;
import com.gartalin.app.tectotrak.util.FindingClassListSortBy;
import com.gartalin.app.tectotrak.util.FindingsClassListArrangementSpecifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.Tracking;

import timber.log.Timber;

/**
 * Acts as the chooser's listener, so the library calls back into onImageChosen, onImagesChosen and
 * onError once a pick finishes.
 */
public class Findings extends AppCompatActivity implements ImageChooserListener {

    FloatingActionButton floatingActionButton;
    /**
     * Points at the image view of the edit dialog opened most recently. The crop result draws its
     * preview here, so showRenameDialog must have run before a crop result arrives.
     */
    ImageView dialogImageView;
    AppCompatImageView ivSort, ivGroupBy;
    /**
     * The one list that every row position refers to. The adapter is built over this same list,
     * and sorting or grouping rearranges it where it is.
     */
    private List<FindingClass> findingsArray = new ArrayList<>();
    private PADatabaseAdapter mDbHelper;
    Activity ac;
    ListView listView;
    /**
     * Path of a cropped image that has not been saved yet. It is set by the crop result, read by
     * Save, and cleared each time an edit dialog opens.
     */
    String newImagePath = "";
    /**
     * Carries the Archive or Camera choice across the permission request, because the permission
     * callback does not say which option started it.
     */
    private boolean shouldSelectCamera = true;
    /**
     * Both image options use this one request code; only shouldSelectCamera tells them apart in
     * the callback.
     */
    private final int REQUEST_CAMERA = 131;
    /**
     * Records the last sort or group applied, starting at NONE. It is sent with a row position to
     * the full image screen.
     */
    private FindingsClassListArrangementSpecifier findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.NONE;
    /**
     * Built only after permission is granted, or again in onActivityResult when the screen was
     * made anew and this is still null.
     */
    public ImageChooserManager imageChooserManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each database use below opens the adapter, does one query and closes it again, so no
        // connection stays open between calls.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finding);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs after setContentView because it looks up the top bar view in the inflated layout.
        updateTopBarColor();
        ac = this;
        mDbHelper = new PADatabaseAdapter(this);
        mDbHelper.open();
        findingsArray = mDbHelper.getAllFindings();
        mDbHelper.close();
        Timber.d("onCreate: findings: %s", findingsArray.size());
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new CustomArrayAdapterForFindings(ac));
        // Saves the number of rows now in the list under LimitCounter in the saveLimit
        // preferences. For example, five saved findings store 5.
        SharedPreferences limitCounter = this.getSharedPreferences("saveLimit", MODE_PRIVATE);
        SharedPreferences.Editor editorLimitCounter = limitCounter.edit();
        editorLimitCounter.putInt("LimitCounter", listView.getCount());
        editorLimitCounter.apply();
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long arg3) {
                Intent editFinding = new Intent(Findings.this, GetFinding.class);
                // The row position indexes findingsArray directly, so after a sort or group the id
                // still matches the row that was tapped.
                editFinding.putExtra("findingId", findingsArray.get(position).id);
                startActivity(editFinding);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int position, long arg3) {
                // A long press opens the edit dialog for that finding instead of the detail
                // screen.
                showRenameDialog(findingsArray.get(position));

                return true;
            }
        });
        findViewById(R.id.btnShowAllFindings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no findings at all, the no-finds toast is shown. With findings but none
                // holding an image path, "No Images To Display" is shown, so the map screen only
                // opens when at least one image path exists.
                if (findingsArray.size() > 0) {
                    // Count the findings that have an image
                    int findingsWithImage = 0;
                    for (FindingClass fc : findingsArray) {
                        // An empty string marks a finding without an image; this check expects
                        // findingImage to be non-null.
                        if (!fc.findingImage.equals("")) {
                            findingsWithImage++;
                        }
                    }
                    if (findingsWithImage > 0) {
                        Intent showAllFindings = new Intent(Findings.this, ShowAllFindings.class);
                        startActivity(showAllFindings);
                    } else {
                        Toast.makeText(Findings.this, "No Images To Display", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Findings.this, R.string.findings_no_finds_toast_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        ivSort = (AppCompatImageView) findViewById(R.id.iv_sort);
        ivSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopupMenu(v);
            }
        });

        ivGroupBy = (AppCompatImageView) findViewById(R.id.iv_group_by);
        ivGroupBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroupByMenu(v);

            }
        });

    }

    /**
     * Each menu choice hands the shared list to the matching grouping call. It then sets a fresh
     * adapter over that same list so the rows redraw in the new order, and records the choice for
     * the full image screen.
     */
    public void openGroupByMenu(View v) {
        PopupMenu popup = new PopupMenu(Findings.this, v);
        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.group_by, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                if (item.getItemId() == R.id.coordinate) {
                    FindingClassListGroupBy.coordinates(findingsArray);
                    listView.setAdapter(new CustomArrayAdapterForFindings(ac));
                    findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.GROUP_BY_COORDINATES;
                } else if (item.getItemId() == R.id.with_photos) {
                    FindingClassListGroupBy.withPhotos(findingsArray);
                    listView.setAdapter(new CustomArrayAdapterForFindings(ac));
                    findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.GROUP_BY_WITH_PHOTOS;
                } else if (item.getItemId() == R.id.search_area) {
                    FindingClassListGroupBy.searchAreaName(findingsArray);
                    listView.setAdapter(new CustomArrayAdapterForFindings(ac));
                    findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.GROUP_BY_SEARCH_AREA_NAME;
                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Works like openGroupByMenu but offers two sort orders, by name and by date, and records the
     * matching specifier.
     */
    public void openPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(Findings.this, v);
        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.sort, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.first) {
                    FindingClassListSortBy.findingsNames(findingsArray);
                    listView.setAdapter(new CustomArrayAdapterForFindings(ac));
                    findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.SORT_BY_FINDINGS_NAME;

                } else if (item.getItemId() == R.id.second) {
                    FindingClassListSortBy.date(findingsArray);
                    listView.setAdapter(new CustomArrayAdapterForFindings(ac));
                    findingsClassListArrangementSpecifier = FindingsClassListArrangementSpecifier.SORT_BY_DATE;

                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Builds the edit dialog for one finding. The name field holds text in the form
     * "name|description", which is split into the two input fields and joined again on Save.
     */
    private void showRenameDialog(final FindingClass findingClass) {
        // Forget an image picked for a previously edited finding
        newImagePath = "";
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.edit_findings_details_layout, null);

        dialogImageView = (ImageView) view.findViewById(R.id.findingImage);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floatingActionButton);

        final EditText inputName = (EditText) view.findViewById(R.id.findingName);
        final EditText inputDescription = (EditText) view.findViewById(R.id.findingDescription);
        String name = findingClass.getName();
        // Java's split drops trailing empty pieces. So "Rock|Near river" gives two parts, while
        // "Rock" or "Rock|" gives one part and the description field stays blank.
        String[] partsTemp = name.split("\\|");
        String partName = partsTemp[0];
        inputName.setText(partName);
        if (partsTemp.length >= 2) {
            String partDes = findingClass.getName().split("\\|")[1];

            inputDescription.setText(partDes);
        }

        // A finding with an image shows it and turns the button into a change icon; one without an
        // image shows a camera icon as its placeholder.
        if (!TextUtils.isEmpty(findingClass.findingImage)) {
            Bitmap image = BitmapFactory.decodeFile(findingClass.findingImage);
            dialogImageView.setImageBitmap(image);
            floatingActionButton.setImageResource(R.drawable.ic_change);
            floatingActionButton.setRippleColor(Color.parseColor("#000000"));

        } else {
            dialogImageView.setImageDrawable(getResources().getDrawable(R.drawable.launcher));
            dialogImageView.setImageResource(R.drawable.ic_camera_alt_black_24dp);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(view);

        // The button starts the image chain. Its result returns through onActivityResult into
        // newImagePath and dialogImageView, not into findingClass directly.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTakePictureOfRecord(findingClass);
            }
        });

        alertDialogBuilder.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // An empty name keeps the finding unchanged and shows a toast instead. The
                        // description may be empty, which stores "name|".
                        if (!TextUtils.isEmpty(inputName.getText().toString())) {
                            String name = inputName.getText().toString() + "|" + inputDescription.getText().toString();
                            findingClass.setName(name);
                            // A new image is only taken when the pending path is not blank and
                            // contains "jpg". Otherwise the finding keeps its old image.
                            if (!newImagePath.trim().isEmpty() && newImagePath.contains("jpg"))
                                findingClass.setFindingImage(newImagePath);

                            mDbHelper.open();
                            // The finding object is also the one held in findingsArray, so after
                            // the database update a data change notice is enough to redraw the
                            // row.
                            mDbHelper.updateFindingInfo(findingClass);
                            mDbHelper.close();
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                        } else {
                            Toast text = Toast.makeText(Findings.this, "Please enter a name", Toast.LENGTH_LONG);
                            text.show();
                        }
                    }

                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Both options request the storage and camera permissions with the same code. They differ only
     * in the flag, which onRequestPermissionsResult reads to pick the chooser type; Cancel just
     * closes the list.
     */
    public void doTakePictureOfRecord(final FindingClass findingClass) {
        final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        String[] options = {"Archive", "Camera", "Cancel"};
        builder.setTitle("Add/Replace Image");
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                    /*
            Select from Images
             */
                        shouldSelectCamera = false;
                        String[] PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions(Findings.this, PERMISSION,
                                REQUEST_CAMERA);
                        break;

                    case 1:
                    /*
            Take photo with camera
             */
                        shouldSelectCamera = true;

                        String[] PERMISSION1 = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions(Findings.this, PERMISSION1,
                                REQUEST_CAMERA);
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
                // The choice list closes after any option, so the permission prompt appears on its
                // own.
                dialog.dismiss();
            }
        });
        Dialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Reads the stored click count, defaulting to 7, and takes it modulo 7 to pick one of seven
     * bar colors. The default 7 gives 0 and so the first color; a count of 9 gives 2 and the
     * third.
     */
    private void updateTopBarColor() {
        View topBar = findViewById(R.id.upper_bar);

        SharedPreferences colorClickCount = this.getSharedPreferences("prefs", MODE_PRIVATE);
        int count = colorClickCount.getInt("clicknumber", 7);
        count = count % 7;
        if (count == 0) {
            topBar.setBackgroundColor(Color.parseColor("#12910a"));
        } else if (count == 1) {
            topBar.setBackgroundColor(Color.parseColor("#069ae8"));
        } else if (count == 2) {
            topBar.setBackgroundColor(Color.parseColor("#2000d3"));
        } else if (count == 3) {
            topBar.setBackgroundColor(Color.parseColor("#5b00a4"));
        } else if (count == 4) {
            topBar.setBackgroundColor(Color.parseColor("#e10909"));
        } else if (count == 5) {
            topBar.setBackgroundColor(Color.parseColor("#ff8800"));
        } else if (count == 6) {
            topBar.setBackgroundColor(Color.parseColor("#fecb13"));
        }
    }

    /**
     * A plain message box whose single OK button cancels it; delete failures use it.
     */
    public void displayAlert(String msg, String title) {
        new AlertDialogWrapper.Builder(Findings.this)
                .setMessage(msg).setTitle(title).setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        Findings.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    // The chooser gives a file path, which is wrapped as a file Uri because the
                    // crop screen reads its input from the intent data.
                    Uri imageUri = Uri.fromFile(new File(image.getFilePathOriginal()));
                    Intent intent = new Intent(Findings.this, CropImageActivity.class);
                    intent.setData(imageUri);
                    intent.setAction(CropImageActivity.ACTION_CROP_AND_RETURN_FILE_URI);

                    intent.putExtra(CropImageActivity.EXTRA_DATA_CROP_MODE,
                            CropImageView.CropMode.RATIO_4_3);
                    intent.putExtra(CropImageActivity.EXTRA_DATA_SAVE_DIRECTORY_NAME,
                            "Finds");
                    startActivityForResult(intent, CropImageActivity.CROP_REQUESTED_RESULT_CODE);
                } else {
                    Toast.makeText(Findings.this, "An error has occurred while parsing image", Toast.LENGTH_SHORT).show();

                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (shouldSelectCamera) {
                imageChooserManager = new ImageChooserManager(this, 294, false);
            } else {
                imageChooserManager = new ImageChooserManager(this, 291, false);
            }
            imageChooserManager.setImageChooserListener(this);
            // choose() launches the picker or camera. Any exception it throws ends the chain with
            // a toast, and newImagePath stays as it was.
            try {
                imageChooserManager.choose();
            } catch (Exception e) {
                Toast.makeText(Findings.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onError(final String s) {
        // The chooser may report from its own thread, so the reason is shown on the UI thread.
        Findings.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Findings.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onImagesChosen(ChosenImages chosenImages) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and crops return without RESULT_OK and are ignored, so the dialog keeps
        // its current preview and pending path.
        if (resultCode == RESULT_OK) {
            if (requestCode == 291 || requestCode == 294) {
                // A screen made anew while the chooser was open has no manager: one of the same
                // type is built, so the chosen image still arrives.
                if (imageChooserManager == null) {
                    imageChooserManager = new ImageChooserManager(this, requestCode, false);
                    imageChooserManager.setImageChooserListener(this);
                }
                // submit hands the result back to the chooser, which then calls onImageChosen or
                // onError.
                imageChooserManager.submit(requestCode, data);
            }

            // The crop request started in onImageChosen. The cropped file's path is kept
            // and previewed but is only saved to the database when Save is pressed.
            if (requestCode == CropImageActivity.CROP_REQUESTED_RESULT_CODE) {
                try {
                    String picturePath;
                    File fileToSend;
                    // A missing result Uri throws here and is caught below, which shows the
                    // parsing error toast instead of a preview.
                    picturePath = data.getData().getPath();
                    fileToSend = new File(picturePath);

                    final File finalFileToSend = fileToSend;
                    Findings.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newImagePath = finalFileToSend.getAbsolutePath();
                            if (newImagePath != null) {
                                Bitmap image = BitmapFactory.decodeFile(newImagePath);
                                dialogImageView.setImageBitmap(image);
                            } else {
                                dialogImageView.setImageDrawable(getResources().getDrawable(R.drawable.launcher));
                            }
                            // FIT_XY stretches the preview to fill the dialog's image view.
                            dialogImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            Timber.d("Update image into Find %s", "");
                        }
                    });

                } catch (Exception e) {
                    try {
                        Findings.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Findings.this, "An error has occurred while parsing image", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();

                        Toast toast = Toast.makeText(Findings.this, "An error has occurred, while saving the image", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }

        }
    }

    /**
     * Row adapter over findingsArray. Because the list is passed to the superclass, the row count
     * always follows the list's current size.
     */
    public class CustomArrayAdapterForFindings extends ArrayAdapter<FindingClass> {
        private final Activity context;
        /**
         * Holds the finding bound by the latest getView call.
         */
        private FindingClass find;

        public CustomArrayAdapterForFindings(Activity context) {
            super(context, R.layout.finding_layout, findingsArray);
            this.context = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A new row is inflated on every call, and the recycled view argument is not used; the
            // ViewHolder is filled and stored as the row's tag.
            View rowView = context.getLayoutInflater().inflate(R.layout.finding_layout, parent, false);

            ViewHolder holder = new ViewHolder();

            find = findingsArray.get(position);

            holder.title = (TextView) rowView.findViewById(R.id.area);
            holder.creationDate = (TextView) rowView.findViewById(R.id.creationDate);
            holder.coordinates = (TextView) rowView.findViewById(R.id.coordinates);

            holder.map = (TextView) rowView.findViewById(R.id.title);
            holder.findImage = (ImageView) rowView.findViewById(R.id.ivFinding);

            // Each row looks up its area in the database so it can show the area's name in the In
            // Map line.
            mDbHelper.open();
            AreaClass area = mDbHelper.getArea(find.areaId);
            mDbHelper.close();


	/*
	 * Setting Values
	 */
            holder.title.setText(find.name.split("\\|")[0]);
            holder.creationDate.setText(find.creationDate);

            int latLen = find.getLatitude().length();
            int longLen = find.getLongitude().length();
            if (latLen > 8) {
                latLen = 8;
            }
            if (longLen > 8) {
                longLen = 8;
            }
            // The coordinate text comes from Coordinate built on the finding's position, not from
            // the latitude and longitude strings measured above.
            Coordinate coord = new Coordinate(find.getPosition());
            holder.coordinates.setText(coord.print());
            holder.map.setText("In Map: " + area.name);
            Timber.d("Find image for item index %s is %s", position, find.findingImage);

            if (!TextUtils.isEmpty(find.findingImage) && find.findingImage.endsWith(".jpg")) {

                try {
                    Picasso.get().load("file://" + find.findingImage).fit().centerCrop().into(holder.findImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.findImage.setImageDrawable(getResources().getDrawable(R.drawable.launcher));
                holder.findImage.setScaleType(ImageView.ScaleType.CENTER);
            }
            holder.findImage.setClickable(true);
            holder.findImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the row position together with the arrangement in force, so the image
                    // screen receives both and can tell which finding was tapped.
                    Intent i = new Intent(Findings.this, FullImageActivity.class);
                    i.putExtra("position", position);
                    i.putExtra("com.gartalin.app.tectotrak.FullImageActivity.FINDINGS_SORT", findingsClassListArrangementSpecifier);
                    startActivity(i);
                }
            });
            holder.detleteMarker = (Button) rowView.findViewById(R.id.delete);
            holder.detleteMarker.setClickable(true);
            holder.detleteMarker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A short vibration of 30 confirms the press before the confirmation dialog
                    // opens.
                    Utilities.vibrate(30, Findings.this);
                    displayAlertForDelete("Are you sure you want to delete this record?", "Alert!", position);


                }
            });
            rowView.setTag(holder);

            return rowView;
        }

        /**
         * On Delete, removes the finding with the id at that position. If the delete succeeds, the
         * screen finishes and starts again, so onCreate reloads the list from the database. If it
         * fails, an error alert is shown and the list stays unchanged.
         */
        public void displayAlertForDelete(String msg, String title, final int position) {
            new AlertDialogWrapper.Builder(context)
                    .setMessage(msg)
                    .setTitle(title)
                    .setCancelable(true)
                    .setPositiveButton("Delete",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mDbHelper.open();
                                    boolean result = mDbHelper.deleteFinding(findingsArray.get(position).id);
                                    mDbHelper.close();
                                    dialog.dismiss();
                                    if (result) {
                                        context.finish();
                                        Intent i = new Intent(Findings.this, Findings.class);
                                        startActivity(i);
                                    } else {
                                        displayAlert("An Error has occurred", "Error!");
                                    }
                                }
                            }
                    ).setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            ).show();
        }

        class ViewHolder {
            protected TextView title, creationDate, coordinates, map;
            protected ImageView findImage;
            protected Button detleteMarker;
        }

    }

    /**
     * Usage tracking starts here and stops in onPause, so each visible period of the screen is
     * counted once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tracking.startUsage(this);
    }

    @Override
    protected void onPause() {
        // Tracking stops before the superclass pause runs, reversing the order used in onResume.
        Tracking.stopUsage(this);
        super.onPause();
    }

}
