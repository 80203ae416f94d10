/*
 * Shows one inventory category (name, description, image) loaded from a remote database over JDBC,
 * and lets the user create or edit it. On start, a non-empty "stockTypeName" argument triggers a
 * background load (checkItem, then writeItem, then checkImage and writeImage when no local image
 * file exists). An empty argument opens a blank form for a new record. The save button validates
 * the name and runs insertItem or updateItem on a worker thread; each writes the row, uploads any
 * picked image and copies the row into log_category. The camera and gallery callbacks pass the
 * chosen image to the save methods through imageFileTmp and imageFileTmpComppressed.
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
import com.lorrerex.inventory.lists.ListStockType;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Must be created with an arguments Bundle that holds the string "stockTypeName". preDefine reads
 * it and onActivityCreated calls equals on the result without a null check, so a missing Bundle or
 * key fails at startup.
 */
public class FragmentItemCategory  extends Fragment {
    private Activity activity;
    private ClassInformation info;
    /**
     * Name part of the database key. Every query builds category_id as firm_id + "_" + name, so
     * firm "12" and name "Drinks" give "12_Drinks". An empty value means a new record. Only
     * insertItem reassigns it, after a successful insert.
     */
    private String stockTypeName;
    private ImageView imViewStockType;
    /**
     * Created once in preDefine and then shown and hidden through info around each background load
     * or save.
     */
    private ProgressDialog progress;
    /**
     * Scratch buffer for statement text. Each method resets it to "" or to a fresh literal before
     * appending, so no text carries over between statements.
     */
    private String sql;
    /**
     * Filled by checkItem with every matching row. writeItem only reads element 0.
     */
    List<ListStockType> data = new ArrayList<> ();
    private View view;
    /**
     * Edit button. Its click handler re-enables the input fields.
     */
    private FloatingActionButton fabMiddle;
    /**
     * Save button. It starts disabled after a load or save, and the text watchers or a returned
     * image enable it again.
     */
    private FloatingActionButton fabBottom;
    private FloatingActionMenu fabMenuEdit;
    private EditText eTxtStockTypeName;
    private EditText eTxtStockTypeDescription;

    /**
     * Chooses the save path: true runs insertItem, false runs updateItem. insertItem sets it back
     * to false once the row is written, so the next save updates that row.
     */
    boolean newStockType = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_item_category, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine must run first because it sets activity, which setFloatActionMenu uses to find
        // the menu views.
        preDefine();
        setFloatActionMenu();
        // Without an internet connection nothing is loaded, and the fields and buttons keep the
        // state they have in the layout.
        if (!stockTypeName.equals ("")) {
            if (info.checkForInternet(activity)) {
                getItem ();
            }
        } else {
            newStockType = true;
            // In new-record mode both buttons start disabled. Save becomes available only when a
            // text watcher fires on the user's first keystroke.
            fabMiddle.setEnabled (false);
            fabBottom.setEnabled (false);
            setEnabledForEditing ();
        }
    }
    /**
     * Goes through runOnUiThread because insertItem and updateItem call it from a worker thread.
     * When writeItem calls it on the UI thread, the runnable runs at once.
     */
    private void setDisabledAfterUpdate() {
        activity.runOnUiThread (new Runnable () {
            @Override
            public void run() {
                fabMenuEdit.close (true);
                fabMiddle.setEnabled (true);
                // Save stays off until a field changes or a new image returns, so the same data is
                // not saved again by a double tap.
                fabBottom.setEnabled (false);
                eTxtStockTypeName.setEnabled (false);
                eTxtStockTypeDescription.setEnabled (false);
            }
        });
    }
    /**
     * For an existing record the name stays locked because it forms category_id. updateItem writes
     * only the description and, in its WHERE clause, keys on stockTypeName rather than on the
     * field.
     */
    private void setEnabledForEditing() {
        activity.runOnUiThread (new Runnable () {
            @Override
            public void run() {
                fabMenuEdit.close (true);
                if (newStockType) {
                    eTxtStockTypeName.setEnabled (true);
                    eTxtStockTypeDescription.setEnabled (true);
                }
                else {
                    eTxtStockTypeName.setEnabled (false);
                    eTxtStockTypeDescription.setEnabled (true);
                }
            }
        });
    }
    /**
     * Runs the query off the UI thread. Both branches call writeItem, so a failed load still hides
     * the progress dialog and resets the buttons; the fields just stay empty because data was not
     * filled.
     */
    private void getItem() {
        new Thread (new Runnable() {
            public void run() {
                info.showProgress (progress, activity);
                if (checkItem ()) {
                    writeItem ();
                }
                else {
                    writeItem ();
                }
            }
        }).start ();
    }
    /**
     * Runs on the getItem worker thread. It returns false only when an exception is caught. A null
     * connection shows a toast and still returns true, leaving data empty.
     */
    private boolean checkItem() {
        boolean success = true;
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // Loads the driver class named in a string resource. Creating an instance registers it
            // with DriverManager before getConnection is called.
            Class.forName (activity.getString (R.string.jdbc_driver)).newInstance ();
            cn = DriverManager.getConnection (ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) {
                info.showToast (activity, "Bağlantı hatası...",false);
            }
            else {
                sql="";
                // ifnull turns a null description into an empty string, so the EditText never
                // receives null.
                sql+= "select category_name, ifnull(category_description,'') as category_description ";
                sql+= "from category where category_id=?";
                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id+"_"+stockTypeName);
                rs = st.executeQuery();
                while (rs.next ()) {
                    data.add(new ListStockType (rs.getString ("category_name"), rs.getString ("category_description")));
                }
                rs.close();
                st.close();
            }
        } catch (SQLException e) {
            Log.e("JBDC Err",String.valueOf(e.getMessage()));
            success=false;
        }  catch (Exception e) {
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            success=false;
        } finally {
            // These closes may repeat the ones at the end of the try block. JDBC defines close on
            // an already closed statement or result set as having no effect, so the repeat is
            // harmless.
            if (st!=null) {
                try {
                    st.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (rs!=null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (cn!=null) {
                try {
                    cn.close();
                } catch (SQLException se) {
                    Log.e("Connection Err",String.valueOf(se.getMessage()));
                }
            }
            // returning here also swallows anything thrown above
            return success;
        }
    }
    /**
     * Runs on the UI thread. It fills the fields from the first loaded row, resets the buttons,
     * then shows the category image. It tries the local file first, downloads the image when the
     * file is missing, and uses the default drawable when storage permission is off.
     */
    private void writeItem() {
        activity.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                try {
                    if (data.size()>0){
                        eTxtStockTypeName.setText (data.get(0).getStockTypeName());
                        eTxtStockTypeDescription.setText(data.get(0).getStockTypeDescription());
                    }
                    // Must come after setText. Filling the fields fires the text watchers, which
                    // enable Save, and this call, which runs immediately on the UI thread,
                    // disables it again.
                    setDisabledAfterUpdate();
                    if (ActivityMain.permissionStorage) {
                        // The file is looked up by the text now in the name field. After a failed
                        // load that text can be empty.
                        File itemFile = ClassImage.createItemFile (eTxtStockTypeName.getText().toString(),"CATEGORY");
                        if (itemFile.exists ()) {
                            imViewStockType.setImageBitmap (ClassImage.rotateBitmapOrientation (itemFile.getAbsolutePath()));
                            info.hideProgress (progress);
                        }
                        else {
                            // checkImage does network I/O, so it runs on its own thread.
                            // writeImage then returns to the UI thread to display the result and
                            // hide the progress dialog.
                            new Thread (new Runnable () {
                                public void run () {
                                    checkImage ();
                                    writeImage ();
                                }
                            }).start ();
                        }
                    }
                    else {
                        imViewStockType.setImageResource(R.drawable.category);
                        info.hideProgress (progress);
                    }
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        });
    }
    /**
     * Runs on a worker thread started by the save button. It updates the description and audit
     * columns, uploads the compressed image if one is pending, copies that image to the local
     * category file, then logs a snapshot. A failed local copy sets success to false but still
     * lets the log insert run. Any SQL or other exception skips the remaining steps and shows an
     * error snackbar.
     */
    private boolean updateItem() {
        boolean success = true;
        Connection cn = null;
        PreparedStatement st = null;
        int rsUsed=0;
        ResultSet rs = null;
        PreparedStatement pst = null;
        try {
            Class.forName (activity.getString (R.string.jdbc_driver)).newInstance ();
            cn = DriverManager.getConnection (ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) {
                info.showToast (activity, "Bağlantı hatası...",false);
            }
            else {
                sql="";
                sql+= "UPDATE category \n";
                sql+= "SET \n";
                sql+= "    category_description = ?, \n";
                sql+= "    update_date = now(), \n";
                sql+= "    update_user_id = '" + ActivityMain.user_code+"', \n";
                sql+= "    cmd_source = 'android' \n";
                sql+= "WHERE category_id = ? \n";
                st = cn.prepareStatement(sql);
                st.setString(1, eTxtStockTypeDescription.getText().toString());
                // Uses stockTypeName rather than the field text. In edit mode the name field is
                // disabled, so both hold the same name.
                st.setString(2, ActivityMain.firm_id+"_"+stockTypeName);
                st.executeUpdate();
                st.close();
                // Non-null only after a camera or gallery result came back OK. It is cleared at
                // the end of this block, so the next save does not upload the same image again.
                if (imageFileTmpComppressed!=null) {
                    sql="";
                    sql="update category set category_image=? \n";
                    sql+="WHERE category_id = ? \n";
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    pst = cn.prepareStatement (sql);
                    // The length is passed as int, so the upload length is the compressed file
                    // size as an int.
                    pst.setBinaryStream (1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString (2, ActivityMain.firm_id + "_" + eTxtStockTypeName.getText().toString());
                    pst.executeUpdate ();
                    fis.close ();
                    pst.close();
                    // Writes to the same local file that writeItem and writeImage read. The next
                    // load then shows the new image without downloading it.
                    File itemFile = ClassImage.createItemFile (stockTypeName,"CATEGORY");
                    InputStream inStream = null;
                    OutputStream outStream = null;
                    try {
                        inStream = new FileInputStream (imageFileTmpComppressed);
                        outStream = new FileOutputStream (itemFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at end of stream, which ends the loop. With a non-empty
                        // buffer it never returns 0.
                        while ((length = inStream.read (buffer)) > 0) {
                            outStream.write (buffer, 0, length);
                        }
                        inStream.close ();
                        outStream.close ();
                    } catch (IOException e) {
                        itemFile.delete ();
                        Log.e("File Err",String.valueOf(e.getMessage()));
                        info.showSnack (activity,view,"Error:\n"+e.getMessage(), R.color.colorError,R.color.colorWhite);
                        success=false;
                    } finally {
                        if (inStream != null) inStream.close ();
                        if (outStream != null) outStream.close ();
                    }
                    // Both temporary files are deleted and the fields nulled, so a later save has
                    // nothing pending to upload.
                    imageFileTmp.delete ();
                    imageFileTmpComppressed.delete ();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;
                }
                // "select *" plus one literal column copies the whole current row. This works only
                // while log_category has category's columns in the same order, followed by one
                // column for the action text.
                sql="insert into log_category  select *,'update' from category ";
                sql+="WHERE category_id = ? \n";
                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id + "_" + eTxtStockTypeName.getText().toString());
                st.executeUpdate();
                st.close();
                setDisabledAfterUpdate ();
                if (success) info.showSnack (activity,view,getString (R.string.successCategoryUpdated), R.color.colorSuccess,R.color.colorWhite);
            }
        } catch (SQLException se) {
            Log.e("JBDC Err",String.valueOf(se.getMessage()));
            info.showSnack (activity,view,"Error:\n"+se.getMessage(), R.color.colorError,R.color.colorWhite);
            success=false;
        }  catch (Exception e) {
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack (activity,view,"Error:\n"+e.getMessage(), R.color.colorError,R.color.colorWhite);
            success=false;
        } finally {
            if (st!=null) {
                try {
                    st.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (rsUsed!=0) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (cn!=null) {
                try {
                    cn.close();
                } catch (SQLException se) {
                    Log.e("Connection Err",String.valueOf(se.getMessage()));
                }
            }
            return success;
        }
    }

    /**
     * Runs on a worker thread started by the save button. It inserts the row, then follows the
     * same image upload, local copy and log steps as updateItem. Finally it switches the fragment
     * into edit mode for the new key.
     */
    private boolean insertItem() {
        boolean success = true;
        Connection cn = null;
        PreparedStatement st = null;
        int rsUsed=0;
        ResultSet rs = null;
        PreparedStatement pst = null;
        try {
            Class.forName (activity.getString (R.string.jdbc_driver)).newInstance ();
            cn = DriverManager.getConnection (ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) {
                info.showToast (activity, "Bağlantı hatası...",false);
            }
            else {
                sql="";
                sql+= "INSERT INTO category ( \n";
                sql+= "     firm_id \n";
                sql+= "    ,category_id \n";
                sql+= "    ,category_name \n";
                sql+= "    ,category_description \n";
                sql+= "    ,category_image \n";
                sql+= "    ,create_date \n";
                sql+= "    ,create_user_id \n";
                sql+= "    ,update_date \n";
                sql+= "    ,update_user_id \n";
                sql+= "    ,cmd_source \n";
                sql+= ") VALUES ( \n";
                // firm_id and user_code are written into the statement text. Only category_id,
                // category_name and the optional description are bound.
                sql+= "     '" + ActivityMain.firm_id+"' \n";
                sql+= "    ,? \n";
                sql+= "    ,? \n";
                // The placeholder is added only for a non-empty description, so the statement has
                // 2 or 3 parameters. This test and the one before setString(3) must stay the same.
                // With description "Hot drinks" there are 3 placeholders; with "" the statement
                // has 2 and stores null.
                if (!eTxtStockTypeDescription.getText ().toString ().equals ("")) {
                    sql+= "    ,? \n";
                }
                else {
                    sql+= "    ,null \n";
                }
                // category_image starts as null and is filled by the separate update below when an
                // image is pending.
                sql+= "    ,null \n";
                sql+= "    ,now() \n";
                sql+= "    ,'" + ActivityMain.user_code+"' \n";
                sql+= "    ,now() \n";
                sql+= "    ,'" + ActivityMain.user_code+"' \n";
                sql+= "    ,'android' \n";
                sql+= ") \n";
                st = cn.prepareStatement(sql);
                // A new record has no stockTypeName yet, so the key is built from the name field.
                st.setString(1, ActivityMain.firm_id+"_"+eTxtStockTypeName.getText().toString());
                st.setString(2, eTxtStockTypeName.getText().toString());
                if (!eTxtStockTypeDescription.getText ().toString ().equals ("")) {
                    st.setString(3, eTxtStockTypeDescription.getText().toString());
                }
                st.executeUpdate();
                st.close();
                if (imageFileTmpComppressed!=null) {
                    sql="";
                    sql="update category set category_image=? \n";
                    sql+="WHERE category_id = ? \n";
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    pst = cn.prepareStatement (sql);
                    pst.setBinaryStream (1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString (2, ActivityMain.firm_id + "_" + eTxtStockTypeName.getText().toString());
                    pst.executeUpdate ();
                    fis.close ();
                    pst.close();
                    File itemFile = ClassImage.createItemFile (eTxtStockTypeName.getText().toString(),"CATEGORY");
                    InputStream inStream = null;
                    OutputStream outStream = null;
                    try {
                        inStream = new FileInputStream (imageFileTmpComppressed);
                        outStream = new FileOutputStream (itemFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inStream.read (buffer)) > 0) {
                            outStream.write (buffer, 0, length);
                        }
                        inStream.close ();
                        outStream.close ();
                    } catch (IOException e) {
                        itemFile.delete ();
                        Log.e("File Err",String.valueOf(e.getMessage()));
                        info.showSnack (activity,view,"Error:\n"+e.getMessage(), R.color.colorError,R.color.colorWhite);
                        success=false;
                    } finally {
                        if (inStream != null) inStream.close ();
                        if (outStream != null) outStream.close ();
                    }
                    imageFileTmp.delete ();
                    imageFileTmpComppressed.delete ();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;
                }
                sql="insert into log_category  select *,'insert' from category ";
                sql+="WHERE category_id = ? \n";
                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id + "_" + eTxtStockTypeName.getText().toString());
                st.executeUpdate();
                st.close();
                // From here on saves go through updateItem with this name as the key. This also
                // happens when only the local image copy failed, because that sets success to
                // false without throwing.
                newStockType = false;
                stockTypeName = eTxtStockTypeName.getText().toString();
                setDisabledAfterUpdate ();
                if (success) info.showSnack (activity,view,getString (R.string.successCategoryInserted), R.color.colorSuccess,R.color.colorWhite);
            }
        } catch (SQLException se) {
            Log.e("JBDC Err",String.valueOf(se.getMessage()));
            info.showSnack (activity,view,"Error:\n"+se.getMessage(), R.color.colorError,R.color.colorWhite);
            success=false;
        }  catch (Exception e) {
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            info.showSnack (activity,view,"Error:\n"+e.getMessage(), R.color.colorError,R.color.colorWhite);
            success=false;
        } finally {
            if (st!=null) {
                try {
                    st.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (rsUsed!=0) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    Log.e("Class.forName Err",String.valueOf(se.getMessage()));
                }
            }
            if (cn!=null) {
                try {
                    cn.close();
                } catch (SQLException se) {
                    Log.e("Connection Err",String.valueOf(se.getMessage()));
                }
            }
            return success;
        }
    }
    /**
     * Runs on the UI thread before any worker starts. Only the name is checked: it needs at least
     * 5 characters, so "Tea" (3) is rejected. The menu closes so the field error and focus are
     * visible.
     */
    private boolean controlFields() {
        boolean success = true;
        if (eTxtStockTypeName.getText().toString ().length()<5) {
            eTxtStockTypeName.setError (getString (R.string.validCategory));
            eTxtStockTypeName.requestFocus ();
            success=false;
            fabMenuEdit.close (true);
        }
        return success;
    }

    /**
     * Runs on a worker thread from writeItem. It downloads the category_image blob and writes it
     * to <name>.jpeg in the firm's CATEGORY folder. If no row matches, no file is written and the
     * result is still true. A null image column throws inside the try and yields false.
     */
    private boolean checkImage() {
        boolean success = true;
        Connection cn = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        try {
            Class.forName (activity.getString (R.string.jdbc_driver)).newInstance ();
            cn = DriverManager.getConnection (ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) {
                ClassInformation info = new ClassInformation ();
                info.showToast (activity, "Bağlantı hatası...", false);
            }
            else {
                String sql = "";
                sql += "select category_image from category where category_id=?";
                pst = cn.prepareStatement (sql);
                pst.setString (1, ActivityMain.firm_id + "_" + eTxtStockTypeName.getText().toString());
                rs = pst.executeQuery ();
                if (rs.next ()) {
                    Blob b = rs.getBlob (1);
                    // Blob positions start at 1, so this reads the whole blob.
                    byte barr[] = b.getBytes (1, (int) b.length ());
                    File categoryDir = new File (Environment.getExternalStorageDirectory () + "/" + ActivityMain.defaultDirectory + "/" +ActivityMain.firm_id+"/CATEGORY");
                    File imageFile = new File (categoryDir, eTxtStockTypeName.getText().toString() + ".jpeg");
                    // The separator is appended so that a path resolving to a sibling such as
                    // ".../CATEGORYX" does not pass the prefix test. A name with path segments
                    // like "../a" is rejected before any file is opened.
                    if (!imageFile.getCanonicalPath ().startsWith (categoryDir.getCanonicalPath () + File.separator)) {
                        throw new IOException ("Image path is outside the category folder");
                    }
                    FileOutputStream fout = new FileOutputStream (imageFile);
                    try {
                        fout.write (barr);
                    } finally {
                        fout.close ();
                    }
                }
            }
        } catch (SQLException e) {
            Log.e ("JBDC Err", e.getMessage ());
            success = false;
        } catch (Exception e) {
            Log.e ("Class.forName Err", e.getMessage ());
            success = false;
        } finally {
            if (pst != null) {
                try {
                    pst.close ();
                } catch (SQLException se) {
                    Log.e ("Class.forName Err", se.getMessage ());
                }
            }
            if (rs != null) {
                try {
                    rs.close ();
                } catch (SQLException se) {
                    Log.e ("Class.forName Err", se.getMessage ());
                }
            }
            if (cn != null) {
                try {
                    cn.close ();
                } catch (SQLException se) {
                    Log.e ("Connection Err", se.getMessage ());
                }
            }
            return success;
        }
    }
    /**
     * Second half of the image download path. It runs on the UI thread after checkImage. If the
     * download produced no file, it shows the default category drawable. The progress dialog is
     * hidden in both branches.
     */
    private void writeImage() {
        activity.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                try {
                    File itemFile = ClassImage.createItemFile (eTxtStockTypeName.getText().toString(),"CATEGORY");
                    if (itemFile.exists ()) {
                        imViewStockType.setImageBitmap (ClassImage.rotateBitmapOrientation (itemFile.getAbsolutePath()));
                        info.hideProgress (progress);
                    }
                    else {
                        imViewStockType.setImageResource (R.drawable.category);
                        info.hideProgress (progress);
                    }
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        });
    }
    CardView cardViewItemImage;
    /**
     * Needs getView to be non-null, which onActivityCreated guarantees. It sets activity, view,
     * info and progress, which every other method relies on.
     */
    private void preDefine() {
        activity = getActivity ();
        view = getView ();
        info = new ClassInformation ();
        // The dialog is created here and dismissed at once so the object exists. Later
        // showProgress and hideProgress calls reuse it.
        progress = info.startProgress (activity, progress);
        progress.dismiss ();
        // The title view belongs to the hosting activity's layout, not to this fragment's view.
        TextView txtTitle = (TextView) activity.findViewById (R.id.txtTitle);
        txtTitle.setText (getString (R.string.FragmentCategory));
        cardViewItemImage = (CardView) view.findViewById (R.id.cardViewItemImage);
        cardViewItemImage.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                checkForPermission ();
            }
        });
        stockTypeName = getArguments().getString("stockTypeName");
        imViewStockType = (ImageView) view.findViewById(R.id.imViewStockType);
        eTxtStockTypeName = (EditText) view.findViewById(R.id.eTxtStockTypeName);
        eTxtStockTypeDescription = (EditText) view.findViewById(R.id.eTxtStockTypeDescription);
        // Any change enables Save, including programmatic setText calls from writeItem. That is
        // why writeItem disables it again afterwards.
        eTxtStockTypeName.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled (true);
            }
        });
        eTxtStockTypeDescription.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled (true);
            }
        });
        ScrollView scrollView = (ScrollView) view.findViewById (R.id.scrollView);
        // View.OnScrollChangeListener exists only from API 23. On older devices the menu is not
        // hidden on scroll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            scrollView.setOnScrollChangeListener (new View.OnScrollChangeListener () {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (ActivityMain.rightItemDefinition) {
                        // The 20 px margin ignores small jitters. The two flags alternate so each
                        // hide or show call runs once per change of direction. For example,
                        // scrolling from 100 to 130 hides the menu; further scrolling down does
                        // nothing until a move up of more than 20 px shows it again.
                        if (scrollY > (oldScrollY + 20) && allowGone) {
                            allowGone = false;
                            allowVisible = true;
                            ClassImage.hideFabMenu (fabMenuEdit);
                        }
                        if (scrollY < (oldScrollY - 20) && allowVisible) {
                            allowVisible = false;
                            allowGone = true;
                            ClassImage.showFabMenu (fabMenuEdit);
                        }
                    }
                }
            });
        }

    }
    /**
     * The Handler is bound to the looper of the thread that constructs the fragment. Runnables
     * posted through it in setFloatActionMenu run on that thread.
     */
    private Handler mUiHandler = new Handler ();
    private List<FloatingActionMenu> menus = new ArrayList<> ();
    private boolean allowGone = true;
    private boolean allowVisible = true;
    /**
     * Full-size image from the camera, or the copy of a gallery pick. The save methods delete it
     * after a successful upload.
     */
    File imageFileTmp;
    /**
     * Target of the compressed image. While it is non-null, insertItem and updateItem upload it
     * and copy it to the local category file.
     */
    File imageFileTmpComppressed;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    /**
     * Passed as the first argument to ClassImage.setImageFileTmpComppressed for both camera and
     * gallery results.
     */
    int maxEdge = 256;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        if (resultCode != activity.RESULT_OK) {
            imageFileTmpComppressed = null;
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == activity.RESULT_OK) {
            imViewStockType.setImageBitmap (ClassImage.rotateBitmapOrientation (imageFileTmp.getAbsolutePath ()));
            ClassImage.setImageFileTmpComppressed (maxEdge, imageFileTmp, imageFileTmpComppressed);
            fabBottom.setEnabled (true);
        }
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == activity.RESULT_OK) {
            Uri selectedImageUri = data.getData ();
            new File (selectedImageUri.getPath ());
            // A gallery pick is copied to imageTmp.jpeg in the firm's CATEGORY folder. From here
            // on imageFileTmp points at that copy instead of the temporary file made in pickPhoto.
            String imageFileName = "imageTmp.jpeg";
            File storageDir = new File (Environment.getExternalStorageDirectory () + "/"
                    + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/CATEGORY");
            File to = new File (storageDir, imageFileName);
            InputStream inStream = null;
            OutputStream outStream = null;
            try {
                // The gallery can return content URIs that are not file paths, so the bytes are
                // read through the content resolver.
                inStream = activity.getContentResolver ().openInputStream (selectedImageUri);
                outStream = new FileOutputStream (to);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read (buffer)) > 0) {
                    outStream.write (buffer, 0, length);
                }
                inStream.close ();
                outStream.close ();
            } catch (Exception e) {
                try {
                    if (inStream != null) inStream.close ();
                    if (outStream != null) outStream.close ();
                } catch (IOException ce) {
                }
                // On a failed copy there is nothing to upload. Returning skips the preview and
                // leaves Save as it was.
                imageFileTmpComppressed = null;
                return;
            }
            imageFileTmp = to;
            imViewStockType.setImageBitmap (ClassImage.rotateBitmapOrientation (imageFileTmp.getAbsolutePath ()));
            ClassImage.setImageFileTmpComppressed (maxEdge, imageFileTmp, imageFileTmpComppressed);
            fabBottom.setEnabled (true);
        }
    }
    private static final int requestWriteExternal = 101;
    /**
     * Asks for WRITE_EXTERNAL_STORAGE at runtime when it is missing. onRequestPermissionsResult
     * opens the image menu once it is granted.
     */
    private void checkForPermission() {
        if (ContextCompat.checkSelfPermission (activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestWriteExternal);
        }
        else {
            showImageSelectMenu ();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked. An empty grantResults array, which Android delivers for an
        // interrupted request, falls into the else branch and is treated as granted.
        if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // Stored on ActivityMain so other screens see the same flag. writeItem reads it to
            // decide between local image files and the default drawable.
            ActivityMain.permissionStorage=false;
            info.showSnack (activity, view, getString (R.string.permissionStorage), R.color.colorWarning, R.color.colorWhite);
        }
        else {
            ActivityMain.permissionStorage=true;
            showImageSelectMenu();
        }
    }
    private void showImageSelectMenu() {
        // Choices are matched by their localized label text, so each comparison must use the same
        // string resource as the array.
        final CharSequence[] items = {getString (R.string.newPhoto), getString (R.string.chooseFromGallery), getString (R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString (R.string.addPhoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals (getString (R.string.newPhoto))) {
                    takePhoto();
                } else if (items[item].equals (getString (R.string.chooseFromGallery))) {
                    pickPhoto();
                } else if (items[item].equals (getString (R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    private void takePhoto() {
        // Continues only when ClassImage.checkFolder("CATEGORY") returns true and a camera app
        // resolves the intent. Otherwise the tap does nothing.
        if (ClassImage.checkFolder ("CATEGORY")) {
            Intent takePictureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity (activity.getPackageManager ()) != null) {
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                // Both temporary files are recreated for each attempt. If creation throws,
                // imageFileTmp stays null and the camera is not started.
                try {
                    imageFileTmp = ClassImage.createTmpImageFile ();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile ();
                } catch (IOException ex) {
                }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile (imageFileTmp);
                    takePictureIntent.putExtra (MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult (takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }
    private void pickPhoto() {
        if (ClassImage.checkFolder ("CATEGORY")) {
            // The picker result is read from the returned URI in onActivityResult. The
            // EXTRA_OUTPUT set below is not used on that path.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType ("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile ();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile ();
                } catch (IOException ex) {
                }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile (imageFileTmp);
                    intent.putExtra (MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_PICK);
                }
            }
        }
    }

    /**
     * The menu and its buttons live in the activity layout, so they are looked up there. The menu
     * button is revealed after a delay: the first menu in the list after 400 ms, each later one
     * 150 ms after the previous. With the single menu added here, it appears after 400 ms.
     */
    private void setFloatActionMenu(){
        fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        fabMiddle = (FloatingActionButton) activity.findViewById(R.id.fab2);
        fabBottom = (FloatingActionButton) activity.findViewById(R.id.fab3);
        fabMenuEdit.setClosedOnTouchOutside(true);
        menus.add(fabMenuEdit);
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
        // Tapping the menu button opens or closes the menu with animation.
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
                // Validation runs on the UI thread. The database work then runs on a new thread,
                // and the progress dialog is hidden only after insertItem or updateItem returns.
                if (controlFields()) {
                    if (info.checkForInternet(activity)) {
                        new Thread(new Runnable() {
                            public void run() {
                                info.showProgress(progress, activity);
                                if (newStockType) {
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

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.activeFragment="FragmentItemCategory";
        if (ActivityMain.rightItemDefinition) {
                ClassImage.showFabMenu(fabMenuEdit);
        }
        else {
            ClassImage.hideFabMenu (fabMenuEdit);
        }
        android.support.design.widget.FloatingActionButton fabExport =
                (android.support.design.widget.FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        ClassInformation.showInterstitialAd ();
    }


}
