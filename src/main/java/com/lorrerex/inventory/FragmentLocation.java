/*
 * Shows one location record from a remote database over JDBC and lets the user create or edit it,
 * attach a photo and save it. After the view is ready, preDefine binds the views and listeners,
 * setFloatActionMenu wires the edit and save buttons, and the "locationCode" argument picks the
 * mode: a non-empty code loads the row on a worker thread (checkItem, then writeItem on the UI
 * thread), and an empty code opens a blank, editable form. Saving validates with controlFields,
 * then runs insertItem or updateItem on a worker thread, chosen by the shared newLocation flag.
 * The photo path runs checkForPermission, showImageSelectMenu, takePhoto or pickPhoto, then
 * onActivityResult, which fills imageFileTmp and its compressed copy for the next save to upload
 * and cache.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionButton;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.lists.ListLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class FragmentLocation extends Fragment {
    private ImageView imViewLocation;
    private EditText eTxtLocationCode;
    private EditText eTxtLocationDescription;
    private EditText eTxtLocationManager;
    private EditText eTxtLocationType;

    /**
     * Labels from R.array.location_type; a label's index is the integer kept in the location_type
     * column, so writeItem maps column to label and controlFields maps label back to index.
     */
    String[] locationTypes;

    /**
     * Scratch text for the statement being built; each database method resets it before appending
     * its own SQL.
     */
    private String sql;

    /**
     * Rows added by checkItem; writeItem reads only the first one.
     */
    List<ListLocation> data = new ArrayList<>();

    /**
     * Created and dismissed once in preDefine, then shown and hidden through info around each
     * background load or save.
     */
    private ProgressDialog progress;
    private ClassInformation info;
    private View view;
    private Activity activity;

    /**
     * Used to post the delayed reveal of the floating menu in setFloatActionMenu.
     */
    private Handler mUiHandler = new Handler();
    private FloatingActionMenu fabMenuEdit;
    private FloatingActionButton fabMiddle;
    private FloatingActionButton fabBottom;
    /**
     * Index into locationTypes; controlFields sets it just before a save (-1 when the field text
     * matches no label), and insertItem and updateItem write it as a number into their SQL.
     */
    private int selectedLocationType;
    /**
     * Choice pending in the type dialog; null between dialogs, so the next dialog starts from the
     * field's text.
     */
    private String selectedLocationTypeStr;

    CardView cardViewItemImage;

    /**
     * Read from the fragment arguments; an empty string means a new record, anything else is
     * combined with the firm id to find the row.
     */
    private String locationCode;

    /**
     * Raw photo file from the camera or the gallery copy; deleted and set to null after a save
     * uploads the compressed copy.
     */
    File imageFileTmp;
    /**
     * Compressed copy made by ClassImage.setImageFileTmpComppressed; a save uploads it only when
     * it exists and has a non-zero length.
     */
    File imageFileTmpComppressed;

    /**
     * Passed as the first argument of ClassImage.setImageFileTmpComppressed each time a compressed
     * copy is made.
     */
    int maxEdge = 256;

    /**
     * True while the record has not yet been inserted; chooses insertItem over updateItem and
     * makes the code and type fields editable.
     */
    boolean newLocation = false;

    /**
     * The three request codes tell onActivityResult which started activity is returning.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    private static final int REQUEST_ITEM_MANAGER = 3;

    /**
     * Menus revealed one after another in setFloatActionMenu; only fabMenuEdit is added here.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    /**
     * Runs after the activity exists, so preDefine can reach views in both the activity and this
     * fragment's layout.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preDefine();
        setFloatActionMenu();
        // preDefine has set locationCode and setFloatActionMenu has set fabMiddle and fabBottom,
        // so both calls must come first. With no internet the existing record is not loaded and
        // the fields stay empty.
        if (!locationCode.equals("")) {
            if (ClassInformation.checkForInternet(activity)) {
                getItem();
            }
        } else {
            // A new record starts editable, so the edit button is off; save stays off until a
            // field's text changes and its watcher enables it.
            newLocation = true;
            fabMiddle.setEnabled(false);
            fabBottom.setEnabled(false);
            setEnabledForEditing();
        }
    }

    /**
     * Binds the fragment's views, reads the arguments and installs every field listener; must run
     * before anything that reads locationCode or the view fields.
     */
    private void preDefine() {
        activity = getActivity();
        view = getView();
        info = new ClassInformation();

        // startProgress returns the dialog kept in the field, and dismissing it at once leaves a
        // dialog that showProgress and hideProgress reuse without showing anything at start.
        progress = info.startProgress(activity, progress);
        progress.dismiss();

        // The title view belongs to the activity's layout, hence activity.findViewById instead of
        // view.findViewById.
        final TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentLocation));

        locationTypes = getResources().getStringArray(R.array.location_type);

        cardViewItemImage = (CardView) view.findViewById(R.id.cardViewItemImage);
        // Tapping the image card leads through the storage permission check to the photo source
        // menu.
        cardViewItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPermission();
            }
        });

        // The fragment must be created with arguments holding "locationCode", or getArguments()
        // returns null here.
        locationCode = getArguments().getString("locationCode");

        imViewLocation = (ImageView) view.findViewById(R.id.imViewLocation);
        eTxtLocationCode = (EditText) view.findViewById(R.id.eTxtLocationCode);
        eTxtLocationDescription = (EditText) view.findViewById(R.id.eTxtLocationDescription);
        eTxtLocationManager = (EditText) view.findViewById(R.id.eTxtLocationManager);
        eTxtLocationType = (EditText) view.findViewById(R.id.eTxtLocationType);


        // Every change, including setText from writeItem, enables save; after a load, writeItem
        // then calls setDisabledAfterUpdate, which posts a later UI task that turns save off
        // again.
        eTxtLocationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtLocationDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtLocationManager.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });
        // Both a tap and gaining focus open the manager list; the chosen name comes back in
        // onActivityResult under REQUEST_ITEM_MANAGER.
        eTxtLocationManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityResultList.class);
                intent.putExtra("itemType","itemManager");
                startActivityForResult(intent, REQUEST_ITEM_MANAGER);
            }
        });
        eTxtLocationManager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(activity, ActivityResultList.class);
                    intent.putExtra("itemType","itemManager");
                    startActivityForResult(intent, REQUEST_ITEM_MANAGER);
                }
            }
        });

        eTxtLocationType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });
        // The type field is filled only through the dialog in showLocationTypes, opened on tap or
        // on focus.
        eTxtLocationType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationTypes();
            }
        });
        eTxtLocationType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showLocationTypes();
                }
            }
        });

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // View.setOnScrollChangeListener exists from API 23, so on older devices the menu does not
        // react to scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Scrolling more than 20 pixels down hides the menu and more than 20 up shows
                    // it; the allowGone and allowVisible flags make each hide or show fire once
                    // per change of direction. Example: oldScrollY 250 to scrollY 300 hides it and
                    // clears allowGone, so further downward scrolls do nothing until an upward
                    // move of more than 20 pixels.
                    if (ActivityMain.rightLocationDefinition) {
                        if (scrollY > oldScrollY + 20 && allowGone) {
                            allowGone = false;
                            allowVisible = true;
                            ClassImage.hideFabMenu(fabMenuEdit);
                        }
                        if (scrollY < oldScrollY - 20 && allowVisible) {
                            allowVisible = false;
                            allowGone = true;
                            ClassImage.showFabMenu(fabMenuEdit);
                        }
                    }
                }
            });
        }
    }

    /**
     * Puts the form in read-only mode after a load or save: edit on, save off, every field
     * disabled. It goes through runOnUiThread because insertItem and updateItem call it from a
     * worker thread.
     */
    private void setDisabledAfterUpdate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                fabMiddle.setEnabled(true);
                fabBottom.setEnabled(false);

                eTxtLocationCode.setEnabled(false);
                eTxtLocationDescription.setEnabled(false);
                eTxtLocationManager.setEnabled(false);
                eTxtLocationType.setEnabled(false);
            }
        });
    }

    /**
     * Opens the form for editing. Code and type unlock only for a new record; for an existing one
     * the code stays fixed, since updateItem finds the row by a location_id built from the code
     * field. Description and manager always unlock.
     */
    private void setEnabledForEditing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                if (newLocation) {
                    eTxtLocationCode.setEnabled(true);
                    eTxtLocationType.setEnabled(true);
                } else {
                    eTxtLocationCode.setEnabled(false);
                    eTxtLocationType.setEnabled(false);
                }
                eTxtLocationDescription.setEnabled(true);
                eTxtLocationManager.setEnabled(true);
            }
        });
    }

    /**
     * JDBC work cannot run on the main thread, so the load happens on a new thread. writeItem runs
     * after checkItem whether or not the query succeeded; on failure data stays empty and the
     * fields are left as they were.
     */
    private void getItem () {
        new Thread(new Runnable() {
            public void run() {
                info.showProgress(progress, activity);

                checkItem();
                writeItem();
            }
        }).start();
    }

    /**
     * Loads the driver class named in the jdbc_driver string, connects with ActivityMain's three
     * parameters and reads the location row into data. Returns false after logging and showing a
     * snackbar on any exception; the finally block closes whatever was opened.
     */
    private boolean checkItem() {
        boolean isValid=true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if( cn == null ) {
                info.showToast(activity, "Bağlantı hatası...",false);
            }
            else {
                // The first append starts from an empty string so no text from an earlier
                // statement carries over.
                sql = "";
                sql += "select \n";
                sql += "     location_code \n";
                sql += "    ,location_description \n";
                sql += "    ,location_manager \n";
                sql += "    ,location_type \n";
                sql += "from \n";
                sql += "    location \n";
                sql += "where \n";
                sql += "location_id=? \n";

                    PreparedStatement pstSelect = cn.prepareStatement(sql);
                    // The key is the firm id, an underscore and the code; for example firm 12 and
                    // code "A0001" give "12_A0001". The same pattern is used by every statement in
                    // this class.
                    pstSelect.setString(1, ActivityMain.firm_id + "_" + locationCode);
                    st = pstSelect;
                    rs = pstSelect.executeQuery();

                    // Each matching row is appended, but writeItem only shows the first.
                    while (rs.next()) {
                        data.add(new ListLocation(rs.getString("location_code"),
                                                    rs.getString("location_description"),
                                                    rs.getString("location_manager"),
                                                    rs.getInt("location_type")));
                    }
                    rs.close();
                    st.close();
            }
        }

        catch( SQLException se ) {
            isValid = false;
            Log.e( "JBDC Err" , String.valueOf(se.getMessage()) );
            info.showSnack(activity, view, "Error:\n" + se.getMessage(),R.color.colorError,R.color.colorWhite);
        }

        catch( Exception e ) {
            isValid = false;
            Log.e( "Class.forName Err" , String.valueOf(e.getMessage()) );
            info.showSnack(activity, view, "Error:\n" + e.getMessage(),R.color.colorError,R.color.colorWhite);
        }

        finally {
            if( st != null ) {
                try {
                    st.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( rs != null ) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( cn != null ) {
                try {
                    cn.close();
                } catch(SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }

        }

        return isValid;
    }

    /**
     * Runs on the UI thread after checkItem. It fills the fields from the first row, turning the
     * stored type index into its label, then sets read-only mode and picks the image: a cached
     * file when storage permission is known, the default drawable otherwise.
     */
    private void writeItem() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.size()>0) {
                    eTxtLocationCode.setText(data.get(0).getLocationCode());
                    eTxtLocationDescription.setText(data.get(0).getLocationDescription());
                    eTxtLocationManager.setText(data.get(0).getLocationManager());
                    eTxtLocationType.setText(locationTypes[data.get(0).getLocationType()]);
                }

                setDisabledAfterUpdate();

                if (ActivityMain.permissionStorage) {
                    try {
                        // The file name comes from the code field, which was just filled from the
                        // row.
                        File itemFile = ClassImage.createItemFile(eTxtLocationCode.getText().toString(),"LOCATION");
                        if (itemFile.exists()) {
                            imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            info.hideProgress(progress);
                        }
                        else {
                            // No cached file yet, so the image is downloaded on a worker thread;
                            // writeImage then shows it and hides the progress dialog.
                            new Thread(new Runnable() {
                                public void run() {
                                    checkImage();
                                    writeImage();
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Without storage permission no cache file is read or written, so the stock
                    // picture is shown.
                    imViewLocation.setImageResource(R.drawable.location);
                    info.hideProgress(progress);
                }

            }
        });
    }

    /**
     * Runs on the save worker thread for an existing record. It updates description, manager and
     * type. If a compressed photo is waiting, it uploads it, copies it to the local cache file and
     * deletes both temp files. Last it writes a log row. Returns false when any step failed, and
     * then the success snackbar is not shown.
     */
    private boolean updateItem (){
        boolean isValid=true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if( cn == null ) {
                info.showToast(activity, "Bağlantı hatası...",false);
            }
            else {

                sql = "";
                sql += "update location set \n";
                sql += "     location_description = ? \n";
                sql += "    ,location_manager = ? \n";
                // selectedLocationType was set by controlFields just before this runs, so it is a
                // valid index, not -1.
                sql += "    ,location_type = " + String.valueOf(selectedLocationType) + " \n";
                sql += "    ,cmd_source = 'android' \n";
                sql += "where location_id = ? \n";

                PreparedStatement pstUpdate = cn.prepareStatement(sql);
                pstUpdate.setString(1, eTxtLocationDescription.getText().toString());
                pstUpdate.setString(2, eTxtLocationManager.getText().toString());
                // The row is found by the code in the field; for an existing record that field is
                // locked, so it still matches the loaded row.
                pstUpdate.setString(3, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());
                st = pstUpdate;
                pstUpdate.executeUpdate();
                st.close();


                // Only a photo chosen since the last save leaves a non-empty compressed file,
                // since a successful upload deletes it and sets it to null below.
                if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
                    sql = "";
                    sql = "update location set location_image=? \n";
                    sql += "WHERE location_id = ? \n";

                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);

                    PreparedStatement pst = cn.prepareStatement(sql);
                    // The stream length is cast to int for setBinaryStream, so the file must stay
                    // under Integer.MAX_VALUE bytes.
                    pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());

                    pst.executeUpdate();
                    pst.close();
                    fis.close();

                    // The uploaded bytes are also copied, 1024 bytes at a time, to the cache file
                    // that writeItem and writeImage look for, so the new photo shows without a
                    // download.
                    File itemFile = ClassImage.createItemFile(eTxtLocationCode.getText().toString(),"LOCATION");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);

                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, length);
                            }
                        } finally {
                            inStream.close();
                            outStream.close();
                        }
                    }
                    catch (IOException e) {
                        // A failed copy deletes the partial cache file, so its existence check
                        // does not find a broken image, and marks the save as failed.
                        itemFile.delete();
                        Log.e("File Err", String.valueOf(e.getMessage()));
                        info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        isValid = false;
                    }
                    // Removing and clearing both temp files makes the next save skip the photo
                    // upload unless a new photo is chosen.
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;
                }

                // Copies the saved row plus the literal 'update' into log_location, so that table
                // needs the location columns followed by one extra column.
                sql = "insert into log_location  select *,'update' from location ";
                sql += "WHERE location_id = ? \n";
                PreparedStatement pstLog = cn.prepareStatement(sql);
                pstLog.setString(1, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());
                st = pstLog;
                pstLog.executeUpdate();
                st.close();

                // Locks the form whether or not the image copy failed; only the snackbar depends
                // on isValid.
                setDisabledAfterUpdate();

                if (isValid) info.showSnack(activity, view, getString(R.string.successLocationUpdated),
                                                             R.color.colorSuccess,R.color.colorWhite);
            }
        }

        catch( SQLException se ) {
            isValid = false;
            Log.e( "JBDC Err" , String.valueOf(se.getMessage()) );
            info.showSnack(activity, view, "Error during Update:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }

        catch( Exception e ) {
            isValid = false;
            Log.e( "Class.forName Err" , String.valueOf(e.getMessage()) );
            info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }

        finally {
            if( st != null ) {
                try {
                    st.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( rs != null ) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( cn != null ) {
                try {
                    cn.close();
                } catch(SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }

        }

        return isValid;
    }

    /**
     * Runs on the save worker thread for a new record. It inserts the row with the firm id, key,
     * code, optional description and manager, type index, timestamps and user codes, then uploads
     * and caches the photo and writes an 'insert' log row just as updateItem does.
     */
    private boolean insertItem (){
        boolean isValid=true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if( cn == null ) {
                info.showToast(activity, "Bağlantı hatası...",false);
            }
            else {

                // Empty description or manager becomes an SQL null instead of an empty string, so
                // the number of placeholders ranges from five to seven.
                boolean hasDescription = !eTxtLocationDescription.getText().toString().equals("");
                boolean hasManager = !eTxtLocationManager.getText().toString().equals("");

                sql = "";
                sql += "INSERT INTO location ( \n";
                sql += "     firm_id \n";
                sql += "    ,location_id \n";
                sql += "    ,location_code \n";
                sql += "    ,location_description \n";
                sql += "    ,location_manager \n";
                sql += "    ,location_type \n";
                sql += "    ,location_image \n";
                sql += "    ,create_date \n";
                sql += "    ,create_user_id \n";
                sql += "    ,update_date \n";
                sql += "    ,update_user_id \n";
                sql += "    ,cmd_source \n";
                sql += ") VALUES ( \n";
                sql += "     ? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";

                if (hasDescription) {
                    sql += "    ,? \n";
                } else {
                    sql += "    ,null \n";
                }

                if (hasManager) {
                    sql += "    ,? \n";
                } else {
                    sql += "    ,null \n";
                }
                // The type is written as a number straight into the text; controlFields has just
                // made it a valid index.
                sql += "    ," + String.valueOf(selectedLocationType) + " \n";
                // location_image starts null; the photo, if any, is stored by the separate update
                // below once the row exists.
                sql += "    ,null \n";

                sql += "    ,now() \n";
                sql += "    ,? \n";
                sql += "    ,now() \n";
                sql += "    ,? \n";
                sql += "    ,'android' \n";
                sql += ") \n";

                // Bind values in the order of their placeholders; empty fields were written as null above
                PreparedStatement pstInsert = cn.prepareStatement(sql);
                // Trace with both optional fields empty: firm id 1, location_id 2, code 3, create
                // user 4, update user 5; with both filled the user codes move to 6 and 7.
                int index = 1;
                pstInsert.setString(index++, String.valueOf(ActivityMain.firm_id));
                pstInsert.setString(index++, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());
                pstInsert.setString(index++, eTxtLocationCode.getText().toString());
                if (hasDescription) {
                    pstInsert.setString(index++, eTxtLocationDescription.getText().toString());
                }
                if (hasManager) {
                    pstInsert.setString(index++, eTxtLocationManager.getText().toString());
                }
                pstInsert.setString(index++, String.valueOf(ActivityMain.user_code));
                // No increment on the last bind, since no placeholder follows.
                pstInsert.setString(index, String.valueOf(ActivityMain.user_code));
                st = pstInsert;
                pstInsert.executeUpdate();
                st.close();


                if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
                    sql = "";
                    sql = "update location set location_image=? \n";
                    sql += "WHERE location_id = ? \n";

                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);

                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());

                    pst.executeUpdate();
                    pst.close();
                    fis.close();

                    File itemFile = ClassImage.createItemFile(eTxtLocationCode.getText().toString(),"LOCATION");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);

                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) > 0) {
                                outStream.write(buffer, 0, length);
                            }
                        } finally {
                            inStream.close();
                            outStream.close();
                        }
                    }
                    catch (IOException e) {
                        itemFile.delete();
                        Log.e("File Err", String.valueOf(e.getMessage()));
                        info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        isValid = false;
                    }
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;
                }

                // Same log copy as in updateItem, tagged 'insert'.
                sql = "insert into log_location  select *,'insert' from location ";
                sql += "WHERE location_id = ? \n";
                PreparedStatement pstLog = cn.prepareStatement(sql);
                pstLog.setString(1, ActivityMain.firm_id + "_" + eTxtLocationCode.getText().toString());
                st = pstLog;
                pstLog.executeUpdate();
                st.close();

                // After a successful insert, later saves from this fragment go to updateItem.
                newLocation = false;

                setDisabledAfterUpdate();

                if (isValid) info.showSnack(activity, view, getString(R.string.successLocationInserted),
                                                             R.color.colorSuccess,R.color.colorWhite);
            }
        }

        catch( SQLException se ) {
            isValid = false;
            Log.e( "JBDC Err" , String.valueOf(se.getMessage()) );
            info.showSnack(activity, view, "Error during Update:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }

        catch( Exception e ) {
            isValid = false;
            Log.e( "Class.forName Err" , String.valueOf(e.getMessage()) );
            info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }

        finally {
            if( st != null ) {
                try {
                    st.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( rs != null ) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( cn != null ) {
                try {
                    cn.close();
                } catch(SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }

        }

        return isValid;
    }

    /**
     * Validates before a save and sets selectedLocationType for the SQL. A failing field gets an
     * error message and focus, and the menu closes. Returns true only when both checks pass.
     */
    private boolean controlFields() {
        // Codes shorter than five characters are rejected; "A001" fails, "A0001" passes.
        if (eTxtLocationCode.getText().toString().length()<5) {
            eTxtLocationCode.setError(getString(R.string.validLocationCode));
            eTxtLocationCode.requestFocus();
            fabMenuEdit.close(true);
            return false;
        };

        // Exact, case-sensitive match against the labels; with labels {"Store","Shelf"}, the text
        // "Shelf" gives 1 and "shelf" leaves -1.
        selectedLocationType = -1;
        for (int i=0;i<locationTypes.length;i++) {
            if (eTxtLocationType.getText().toString().equals(locationTypes[i])) {
                selectedLocationType = i;
                break;
            }
        }

        if (selectedLocationType==-1) {
            eTxtLocationType.setError(getString(R.string.validLocationType));
            eTxtLocationType.requestFocus();
            fabMenuEdit.close(true);
            return false;
        };

        return true;
    }

    /**
     * Runs on a worker thread when no cached image exists. It reads the location_image blob for
     * the current key and writes it to a file named after the code in the firm's LOCATION folder.
     * It writes nothing when the column is null, and returns false after logging an error without
     * showing it to the user.
     */
    private boolean checkImage () {
        boolean isValid=true;
        Connection cn = null;
        ResultSet rs = null;
        PreparedStatement pst=null;
        FileOutputStream fout=null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if( cn == null ) {
                // A local ClassInformation is made here; the field info is not used in this
                // method.
                ClassInformation info = new ClassInformation();
                info.showToast(activity, "Bağlantı hatası...",false);
            }
            else {
                String sql = "";
                sql += "select location_image from location where location_image is not null and location_id=?";

                pst = cn.prepareStatement(sql);
                pst.setString(1, ActivityMain.firm_id + "_" + locationCode);
                rs = pst.executeQuery();

                // Only the first row is used; when the query returns none, no file is written and
                // writeImage falls back to the default drawable.
                if (rs.next()) {
                    Blob b = rs.getBlob(1);
                    // Blob.getBytes counts positions from 1, so this reads the whole blob; the
                    // length is cast to int.
                    byte byteArray[] = b.getBytes(1, (int) b.length());
                    // Built from the external storage root, ActivityMain's directory and firm id,
                    // and the code from the field, which writeItem filled before this thread
                    // started.
                    fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/LOCATION/" + eTxtLocationCode.getText().toString() + ".jpeg");
                    fout.write(byteArray);

                }
            }
        }


        catch( SQLException e ) {
            isValid = false;
            Log.e( "JBDC Err" , String.valueOf(e.getMessage()) );

        }

        catch( Exception e ) {
            isValid = false;
            Log.e( "Class.forName Err" , String.valueOf(e.getMessage()) );
        }

        finally {
            if( fout != null ) {
                try {
                    fout.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

            if( pst != null ) {
                try {
                    pst.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( rs != null ) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }

            if( cn != null ) {
                try {
                    cn.close();
                } catch(SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }

        }

        return isValid;
    }

    /**
     * Runs on the UI thread after checkImage. It shows the cached file for the current code when
     * one exists, otherwise the default drawable, and hides the progress dialog in both cases.
     */
    private void writeImage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    File itemFile = ClassImage.createItemFile(eTxtLocationCode.getText().toString(), "LOCATION");
                    if (itemFile.exists()) {
                        imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        info.hideProgress(progress);
                    } else {
                        imViewLocation.setImageResource(R.drawable.location);
                        info.hideProgress(progress);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            };
        });

    }

    /**
     * Opens a single-choice dialog of the location type labels, with the label matching the
     * field's text pre-checked. When nothing matches, the previous selectedLocationType is used: 0
     * on first use, or -1 after a failed controlFields, which checks no item.
     */
    private void showLocationTypes () {

        for (int i=0;i<locationTypes.length;i++) {
            if (eTxtLocationType.getText().toString().equals(locationTypes[i])) {
                selectedLocationType = i;
                // Remembering the match means pressing Select without tapping keeps the shown
                // type.
                selectedLocationTypeStr = locationTypes[i];
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectLocationType))
                .setSingleChoiceItems(locationTypes, selectedLocationType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        selectedLocationTypeStr = locationTypes[which];

                    }
                })
                .setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Null means no match and no tap: the first type is used. The string
                        // is cleared so the next dialog starts from the field's text again.
                        if (selectedLocationTypeStr==null) {
                            selectedLocationTypeStr=locationTypes[0];
                            eTxtLocationType.setText(selectedLocationTypeStr);
                            selectedLocationTypeStr=null;
                        }
                        else {
                            eTxtLocationType.setText(selectedLocationTypeStr);
                            selectedLocationTypeStr = null;
                        }
                        // The type field may have taken focus and raised the keyboard, so it is
                        // closed once a choice is made.
                        ClassInformation.closeKeyBoard(activity,view);
                    }
                });
        builder.show();
    }

    /**
     * Handles the camera, gallery and manager-list results; any result other than RESULT_OK is
     * ignored for all three.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera wrote the full image into imageFileTmp through EXTRA_OUTPUT; the preview
            // shows that file, and the compressed copy is made for upload.
            imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
        else if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            // Gallery content arrives as a content Uri. Its bytes are copied into imageTmp.jpeg
            // under the LOCATION folder, because the Uri path cannot be read as a file. A failed
            // copy leaves the photo as it was.
            Uri selectedImageUri = data.getData();
            new File(selectedImageUri.getPath());

            String imageFileName = "imageTmp.jpeg";
            // pickPhoto only starts the picker after ClassImage.checkFolder("LOCATION") returns
            // true.
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/LOCATION");
            File to = new File(storageDir, imageFileName);

            try {
                InputStream inStream = activity.getContentResolver().openInputStream(selectedImageUri);
                OutputStream outStream = new FileOutputStream(to);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                inStream.close();
                outStream.close();
            }
            catch (IOException e) {
                return;
            }
            catch (Exception ex) {
                return;
            }

            // imageFileTmp now points at the copy; the compressed file was created in pickPhoto
            // before the picker opened, and the preview shows that compressed file.
            imageFileTmp = to;
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmpComppressed.getAbsolutePath()));

            // A new photo counts as a change, so save is enabled even when no text changed.
            fabBottom.setEnabled(true);
        }
        else if (requestCode == REQUEST_ITEM_MANAGER && resultCode == Activity.RESULT_OK) {
            // The manager list returns the chosen name in the "itemManagerName" extra.
            eTxtLocationManager.setText(data.getStringExtra("itemManagerName"));
        }
    }

    /**
     * Asks for storage write permission when it is missing, with the answer handled in
     * onRequestPermissionsResult; when it is already granted, the photo source menu opens at once.
     */
    private void checkForPermission (){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            final int requestWriteExternal = 101;
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestWriteExternal);
        }
        else {
            showImageSelectMenu();
        }
    }

    /**
     * Looks only at the first grant result and records the outcome in
     * ActivityMain.permissionStorage, which writeItem reads to decide whether cached images can be
     * used.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty, which counts as a denial.
        if (grantResults.length==0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            ActivityMain.permissionStorage=false;
            info.showSnack(activity,view, getString(R.string.permissionStorage),
                                                          R.color.colorWarning,R.color.colorWhite);
        }
        else {
            ActivityMain.permissionStorage=true;
            showImageSelectMenu();
        }
    }

    /**
     * Items are matched by their displayed text, so the three string resources must differ from
     * one another.
     */
    private void showImageSelectMenu () {
        final CharSequence[] items = {getString(R.string.newPhoto), getString(R.string.chooseFromGallery),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.addPhoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.newPhoto))) {
                    takePhoto();
                } else if (items[item].equals(getString(R.string.chooseFromGallery))) {
                    pickPhoto();
                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the camera only when the LOCATION folder check passes and some app handles
     * ACTION_IMAGE_CAPTURE. Both temp files are created first; if creating the raw file throws, it
     * stays null and the camera is not started.
     */
    private void takePhoto(){

        if (ClassImage.checkFolder("LOCATION")) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent

            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) {
                }

                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    // With EXTRA_OUTPUT the camera saves the full image into imageFileTmp, which
                    // onActivityResult then reads.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    /**
     * Opens a content picker for images under the same folder and handler checks as takePhoto,
     * creating both temp files first; onActivityResult reads the pick from the returned data Uri.
     */
    private void pickPhoto(){

        if (ClassImage.checkFolder("LOCATION")) {
            Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            pickPhoto.setType("image/*");

            if (pickPhoto.resolveActivity(activity.getPackageManager()) != null) {

                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) {
                }

                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(pickPhoto, REQUEST_IMAGE_PICK);
                }
            }
        }
    }

    /**
     * Finds the edit menu and its buttons in the activity layout and wires them: the middle button
     * unlocks editing, and the bottom one validates and saves.
     */
    private void setFloatActionMenu () {

        fabMenuEdit      = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        fabMiddle       = (FloatingActionButton) activity.findViewById(R.id.fab2);
        fabBottom       = (FloatingActionButton) activity.findViewById(R.id.fab3);

        fabMenuEdit.setClosedOnTouchOutside(true);
        menus.add(fabMenuEdit);

        // The first menu appears after 400 ms and each later one 150 ms after the one before; with
        // only fabMenuEdit in the list it shows at 400 ms.
        int delay = 400;
        for (final FloatingActionMenu menu : menus) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.showMenuButton(true);
                }
            }, delay);
            delay += 150;
        }

        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenuEdit.toggle(true);
            }
        });

        fabMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEnabledForEditing();
            }
        });

        fabBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No save starts unless validation passes and the device is online; the database
                // work then runs on a new thread between showProgress and hideProgress.
                if (controlFields()) {
                    if (ClassInformation.checkForInternet(activity)) {
                        new Thread(new Runnable() {
                            public void run() {
                                info.showProgress(progress, activity);

                                // newLocation is read when the thread runs; insertItem clears it,
                                // so the next save updates.
                                if (newLocation) {
                                    insertItem();
                                } else {
                                    updateItem();
                                }

                                info.hideProgress(progress);
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Each time the fragment resumes it records itself as the active fragment, shows the edit menu
     * only when ActivityMain.rightLocationDefinition allows it, hides the activity's export button
     * and shows an interstitial ad.
     */
    public void onResume() {
        super.onResume();
        ActivityMain.activeFragment="FragmentLocation";

        if (ActivityMain.rightLocationDefinition) {
            ClassImage.showFabMenu(fabMenuEdit);
        }
        else {
            ClassImage.hideFabMenu(fabMenuEdit);
        }

        android.support.design.widget.FloatingActionButton fabExport = (android.support.design.widget.FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);

        ClassInformation.showInterstitialAd();
    }

    /**
     * Flags for the scroll listener in preDefine; both start true, so the first scroll of more
     * than 20 pixels in either direction acts.
     */
    private boolean allowGone = true;
    private boolean allowVisible = true;
}
