/*
 * Shows one user's profile and lets the user edit it or create a new one, reading and writing a
 * remote database directly over JDBC. onActivityCreated binds the views through preDefine and
 * reads the itemManagerId argument. An empty id puts the screen in new-user mode. Otherwise
 * getItem loads the row on a worker thread (checkItem), and writeItem fills the form on the UI
 * thread and loads the photo from local storage, or from the database through checkImage and
 * writeImage. The floating menu's middle button unlocks the fields and its bottom button validates
 * them (controlFields) and runs insertItem or updateItem on a worker thread. The methods share the
 * newUser flag, the temp photo files and static values on ActivityMain, and they key each user row
 * as firm_id + "_" + user code.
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
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionButton;
import com.lorrerex.inventory.fab.FloatingActionMenu;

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

/**
 * Must be created with an arguments Bundle holding "itemManagerId", because preDefine reads it
 * unconditionally and onActivityCreated calls equals on it.
 */
public class FragmentUserProfile extends Fragment {

    /**
     * Set in preDefine and used by every worker thread to post work back with runOnUiThread.
     */
    private Activity activity;
    private View view;
    private ClassInformation info;
    /**
     * Created and dismissed at once in preDefine so a dialog object exists; it is then shown and
     * hidden around each database round trip.
     */
    private ProgressDialog progress;

    /**
     * checkItem appends every row returned for the user id, and writeItem only ever reads index 0.
     */
    List<tableItemManager> data = new ArrayList<tableItemManager>();
    /**
     * Query text buffer shared by checkItem, updateItem and insertItem, each of which resets it
     * before building its statement; checkImage uses its own local instead.
     */
    private String sql;

    CardView cardViewItemImage;

    private ImageView imViewUser;

    private EditText eTxtUserName;
    private EditText eTxtUserCode;
    private EditText eTxtUserMail;
    private EditText eTxtUserPhone;
    private EditText eTxtUserPass;
    private EditText eTxtUserPassAgain;

    private CheckBox cBoxEditFirm;
    private CheckBox cBoxUserDef;
    private CheckBox cBoxItemDef;
    private CheckBox cBoxLocationDef;
    private CheckBox cBoxItemTransferDef;

    /**
     * The user code without the firm prefix; an empty string means a new user is being created.
     */
    private String itemManagerId;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;

    /**
     * Full-size photo written by the camera or copied from the gallery, plus its compressed copy,
     * which is the file that gets uploaded; both stay null until takePhoto or pickPhoto runs and
     * are deleted and nulled after a save that uploads them.
     */
    File imageFileTmp;
    File imageFileTmpComppressed;

    /**
     * Size limit handed to ClassImage.setImageFileTmpComppressed when the compressed copy is made.
     */
    int maxEdge = 256;

    /**
     * Selects insertItem over updateItem on save and unlocks the code, name and mail fields in
     * setEnabledForEditing; insertItem turns it off after a successful insert.
     */
    boolean newUser = false;

    private FloatingActionMenu fabMenuEdit;
    private FloatingActionButton fabMiddle;
    private FloatingActionButton fabBottom;
    /**
     * Menus revealed one after another by setFloatActionMenu, with their show calls posted through
     * mUiHandler.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the child views are looked up later in
        // preDefine, once getView returns this layout.
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine has to run first because it sets activity and itemManagerId.
        // setFloatActionMenu has to run before the branch below because the branch uses fabMiddle
        // and fabBottom.
        preDefine();
        setFloatActionMenu();
        if (!itemManagerId.equals(""))
        {
            // Without a connection nothing is loaded, and the form keeps its layout state.
            if (ClassInformation.checkForInternet(activity)) {
                getItem();
            }
        } else {
            // New user: edit and save both start disabled. Any text or checkbox change made after
            // this enables save through the listeners registered in preDefine.
            newUser = true;
            fabMiddle.setEnabled(false);
            fabBottom.setEnabled(false);
            setEnabledForEditing();
        }
    }

    /**
     * Puts the form into read-only mode: edit is available again and save stays off until the next
     * change. It is posted with runOnUiThread because updateItem and insertItem call it from a
     * worker thread.
     */
    private void setDisabledAfterUpdate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                fabMiddle.setEnabled(true);
                fabBottom.setEnabled(false);
                eTxtUserName.setEnabled(false);
                eTxtUserCode.setEnabled(false);
                eTxtUserMail.setEnabled(false);
                eTxtUserPhone.setEnabled(false);
                eTxtUserPass.setEnabled(false);
                eTxtUserPassAgain.setEnabled(false);
                cBoxEditFirm.setEnabled(false);
                cBoxUserDef.setEnabled(false);
                cBoxItemDef.setEnabled(false);
                cBoxLocationDef.setEnabled(false);
                cBoxItemTransferDef.setEnabled(false);
            }
        });
    }

    /**
     * Code, name and mail are editable only for a new user; updateItem never writes them back, and
     * the code forms the row key. The right checkboxes are unlocked only when the signed-in user
     * has ActivityMain.rightUserDefinition, and otherwise keep their previous enabled state.
     */
    private void setEnabledForEditing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                if (newUser) {
                    eTxtUserCode.setEnabled(true);
                    eTxtUserName.setEnabled(true);
                    eTxtUserMail.setEnabled(true);
                } else {
                    eTxtUserName.setEnabled(false);
                    eTxtUserCode.setEnabled(false);
                    eTxtUserMail.setEnabled(false);
                }
                eTxtUserPhone.setEnabled(true);
                eTxtUserPass.setEnabled(true);
                eTxtUserPassAgain.setEnabled(true);
                if(ActivityMain.rightUserDefinition) {
                    cBoxEditFirm.setEnabled(true);
                    cBoxUserDef.setEnabled(true);
                    cBoxItemDef.setEnabled(true);
                    cBoxLocationDef.setEnabled(true);
                    cBoxItemTransferDef.setEnabled(true);
                }
            }
        });
    }

    /**
     * The JDBC calls have to run off the main thread, where Android rejects network access.
     * writeItem runs even when checkItem fails, in which case data is empty and the fields stay
     * blank.
     */
    private void getItem(){
        Thread thread =  new Thread(new Runnable()
        {
            public void run()
            {
                info.showProgress(progress, activity);
                checkItem();
                writeItem();
            }
        });
        thread.start();
    }

    /**
     * Loads the driver named in the jdbc_driver string resource, connects with the three
     * ActivityMain parameters and reads the user's row into data. It returns false on any
     * exception. Example key: firm_id 12 and itemManagerId "ab1" bind "12_ab1".
     */
    private boolean checkItem() {
        boolean blnReturn = true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                sql = "";
                sql += "SELECT \n";
                sql += "        user_name, \n";
                sql += "        user_mail, \n";
                sql += "        user_phone, \n";
                sql += "        user_password, \n";
                sql += "        right_firm_edit, \n";
                sql += "        right_user_definition, \n";
                sql += "        right_item_definition, \n";
                sql += "        right_location_definition, \n";
                sql += "        right_transaction \n";
                sql += "FROM user where user_id=? \n";
                PreparedStatement pstUser = cn.prepareStatement(sql);
                st = pstUser;
                pstUser.setString(1, ActivityMain.firm_id + "_" + itemManagerId);
                rs = pstUser.executeQuery();
                // The trailing numbers give the constructor position of each column, and writeItem
                // reads the matching fields back from tableItemManager.
                while (rs.next()) {
                    data.add(new tableItemManager(rs.getString("user_name"), //0
                                                    rs.getString("user_mail"), //1
                                                    rs.getString("user_phone"), //2
                                                    rs.getString("user_password"), //3
                                                    rs.getBoolean("right_firm_edit"), //4
                                                    rs.getBoolean("right_user_definition"),  //5
                                                    rs.getBoolean("right_item_definition"),  //6
                                                    rs.getBoolean("right_location_definition"),  //7
                                                    rs.getBoolean("right_transaction"))); //8
                }
                // Closing here and again in finally is harmless, because under JDBC closing an
                // already closed statement or result set has no effect.
                rs.close();
                st.close();
            }
        } catch(SQLException se) {
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            blnReturn = false;
        } catch(Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            blnReturn = false;
        } finally {
            // Each close has its own try so that a failure closing one resource still lets the
            // others close.
            if (st != null) {
                try {st.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (rs != null) {
                try {rs.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (cn != null) {
                try { cn.close();} catch(SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}
            }
        }
        return blnReturn;
    }

    private void writeItem() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only filled when checkItem found a row.
                if (data.size() > 0) {
                    eTxtUserName.setText(data.get(0).userName);
                    // The code field is taken from itemManagerId because the query does not select
                    // a code column.
                    eTxtUserCode.setText(itemManagerId);
                    eTxtUserMail.setText(data.get(0).userMail);
                    eTxtUserPhone.setText(data.get(0).userPhone);
                    eTxtUserPass.setText(data.get(0).userPass);
                    // The stored password is copied into the confirmation field too, so
                    // controlFields' equality check passes when neither field is touched.
                    eTxtUserPassAgain.setText(data.get(0).userPass);
                    cBoxEditFirm.setChecked(data.get(0).editFirm);
                    cBoxUserDef.setChecked(data.get(0).defUser);
                    cBoxItemDef.setChecked(data.get(0).defItem);
                    cBoxLocationDef.setChecked(data.get(0).defLocation);
                    cBoxItemTransferDef.setChecked(data.get(0).defTransaction);
                }
                // The setText and setChecked calls above fire the change listeners, which enable
                // save. Calling this afterwards, directly on the UI thread, disables save again so
                // a freshly loaded profile does not look modified.
                setDisabledAfterUpdate();
                // Without storage permission the default picture is shown. With it, the local file
                // named after the code is used when it exists; otherwise checkImage downloads it
                // and writeImage shows it and hides the progress dialog.
                if (ActivityMain.permissionStorage) {
                    try {
                        File itemFile =  ClassImage.createItemFile(eTxtUserCode.getText().toString(), "USER");
                        if (itemFile.exists()) {
                            imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            info.hideProgress(progress);
                        } else {
                            // no local copy yet, fetch the image from the database
                            Thread thread =  new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    checkImage();
                                    writeImage();
                                }
                            });
                            thread.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    imViewUser.setImageResource(R.drawable.profile);
                    info.hideProgress(progress);
                }
            }
        });
    }

    /**
     * Runs on a worker thread from the save button. Phone, password, updater and key are bound as
     * parameters 1 to 4, and each right is written as a literal 1 or 0 from its checkbox. Example:
     * if only cBoxUserDef is ticked, right_user_definition = 1 and the other four become 0.
     */
    private boolean updateItem() {
        boolean blnReturn = true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        boolean rsOpened = false;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                sql = "";
                sql += "UPDATE user \n";
                sql += "SET  \n";
                sql += "    user_phone = ?, \n";
                sql += "    user_password = ?, \n";
                if (cBoxEditFirm.isChecked()) {
                    sql += "    right_firm_edit = "  + String.valueOf(1) + ", \n";
                } else {
                    sql += "    right_firm_edit = "  + String.valueOf(0) + ", \n";
                }
                if (cBoxUserDef.isChecked()) {
                    sql += "    right_user_definition = "  + String.valueOf(1) + ", \n";
                } else {
                    sql += "    right_user_definition = "  + String.valueOf(0) + ", \n";
                }

                if (cBoxItemDef.isChecked()) {
                    sql += "    right_item_definition = "  + String.valueOf(1) + ", \n";
                } else {
                    sql += "    right_item_definition = "  + String.valueOf(0) + ", \n";
                }
                if (cBoxLocationDef.isChecked()) {
                    sql += "    right_location_definition = "  + String.valueOf(1) + ", \n";
                } else {
                    sql += "    right_location_definition = "  + String.valueOf(0) + ", \n";
                }

                if (cBoxItemTransferDef.isChecked()) {
                    sql += "    right_transaction = "  + String.valueOf(1) + ", \n";
                } else {
                    sql += "    right_transaction = "  + String.valueOf(0) + ", \n";
                }

                sql += "    update_date = now(), \n";
                sql += "    update_user_id = ?, \n";
                sql += "    cmd_source = 'android' \n";
                sql += "WHERE user_id = ? \n";

                PreparedStatement pstUser = cn.prepareStatement(sql);
                st = pstUser;
                pstUser.setString(1, eTxtUserPhone.getText().toString());
                pstUser.setString(2, eTxtUserPass.getText().toString());
                pstUser.setString(3, String.valueOf(ActivityMain.user_code));
                // The row is matched by firm_id plus itemManagerId, because the code field cannot
                // be edited for an existing user.
                pstUser.setString(4, ActivityMain.firm_id + "_" + itemManagerId);
                pstUser.executeUpdate();
                st.close();

                // The photo is uploaded only when a compressed temp file exists and is non-empty;
                // its length is cast to int for setBinaryStream.
                if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
                    sql = "";
                    sql =  "update user set user_image=? \n";
                    sql += "WHERE user_id = ? \n";
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int)imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
                    pst.executeUpdate();
                    fis.close();
                    pst.close();

                    // Copies the upload into the local user image file so the next writeItem can
                    // show it without reading the database. If the copy fails the partial file is
                    // deleted and the method returns false, but the database update has already
                    // been executed.
                    File itemFile =  ClassImage.createItemFile(itemManagerId, "USER");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at end of stream, which ends the loop; each pass
                            // writes only the bytes actually read.
                            while ((length = inStream.read(buffer)) > 0){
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
                        info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        blnReturn = false;
                    }
                    // Clearing both references means a later save without a new photo skips the
                    // upload.
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;

                }

                // INSERT ... SELECT with no column list copies the current row and appends the
                // action tag, so log_user must have user's columns in order followed by one more.
                sql = "insert into log_user  select *,'update' from user ";
                sql += "WHERE user_id = ? \n";
                pstUser = cn.prepareStatement(sql);
                st = pstUser;
                pstUser.setString(1, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
                pstUser.executeUpdate();
                st.close();

                setDisabledAfterUpdate();
                // The success message appears only when the local image copy did not fail.
                if (blnReturn) info.showSnack(activity, view, getString(R.string.successUserUpdated), R.color.colorSuccess, R.color.colorWhite);

            }
        } catch(SQLException se) {
            // Any database or file failure shows its message in an error snack and makes the
            // method return false.
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            blnReturn = false;
        } catch(Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            blnReturn = false;
        } finally {
            if (st != null) {
                try {st.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (rsOpened) {
                try {rs.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (cn != null) {
                try { cn.close();} catch(SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}
            }
        }
        return blnReturn;
    }

    /**
     * Runs on a worker thread when newUser is set. The nine parameters are firm_id, user_id, code,
     * name, mail, phone, password, creator and updater, and the rights are literal 1 or 0 as in
     * updateItem. Example: firm 12 and code "ab1" give user_id "12_ab1".
     */
    private boolean insertItem() {
        boolean blnReturn = true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        boolean rsOpened = false;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                sql = "";
                sql += "INSERT INTO user ( \n";
                sql += "     firm_id \n";
                sql += "    ,user_id \n";
                sql += "    ,user_code \n";
                sql += "    ,user_name \n";
                sql += "    ,user_mail \n";
                sql += "    ,user_phone \n";
                sql += "    ,user_password \n";
                sql += "    ,right_firm_edit \n";
                sql += "    ,right_user_definition \n";
                sql += "    ,right_item_definition \n";
                sql += "    ,right_location_definition \n";
                sql += "    ,right_transaction \n";
                sql += "    ,user_image \n";
                sql += "    ,create_date \n";
                sql += "    ,create_user_id \n";
                sql += "    ,update_date \n";
                sql += "    ,update_user_id \n";
                sql += "    ,cmd_source \n";
                sql += ") VALUES ( \n";
                sql += "     ? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                if (cBoxEditFirm.isChecked()) {
                    sql += "    ,1 \n";
                } else {
                    sql += "    ,0 \n";
                }
                if (cBoxUserDef.isChecked()) {
                    sql += "    ,1 \n";
                } else {
                    sql += "    ,0 \n";
                }

                if (cBoxItemDef.isChecked()) {
                    sql += "    ,1 \n";
                } else {
                    sql += "    ,0 \n";
                }
                if (cBoxLocationDef.isChecked()) {
                    sql += "    ,1 \n";
                } else {
                    sql += "    ,0 \n";
                }

                if (cBoxItemTransferDef.isChecked()) {
                    sql += "    ,1 \n";
                } else {
                    sql += "    ,0 \n";
                }

                // user_image starts as NULL and is filled by the separate update below only when a
                // photo was chosen.
                sql += "    ,null \n";
                sql += "    ,now() \n";
                sql += "    ,? \n";
                sql += "    ,now() \n";
                sql += "    ,? \n";
                sql += "    ,'android' \n";
                sql += "); \n";

                PreparedStatement pstUser = cn.prepareStatement(sql);
                st = pstUser;
                pstUser.setString(1, String.valueOf(ActivityMain.firm_id));
                pstUser.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
                pstUser.setString(3, eTxtUserCode.getText().toString());
                pstUser.setString(4, eTxtUserName.getText().toString());
                pstUser.setString(5, eTxtUserMail.getText().toString());
                pstUser.setString(6, eTxtUserPhone.getText().toString());
                pstUser.setString(7, eTxtUserPass.getText().toString());
                pstUser.setString(8, String.valueOf(ActivityMain.user_code));
                pstUser.setString(9, String.valueOf(ActivityMain.user_code));
                pstUser.executeUpdate();
                st.close();

                if (imageFileTmpComppressed != null && imageFileTmpComppressed.length() > 0) {
                    sql = "";
                    sql =  "update user set user_image=? \n";
                    sql += "WHERE user_id = ? \n";
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int)imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
                    pst.executeUpdate();
                    fis.close();
                    pst.close();

                    // Named from the code field, since itemManagerId is empty while creating a
                    // user.
                    File itemFile =  ClassImage.createItemFile(eTxtUserCode.getText().toString(), "USER");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = inStream.read(buffer)) > 0){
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
                        info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        blnReturn = false;
                    }
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;

                }

                // Same audit copy as in updateItem, tagged 'insert'.
                sql = "insert into log_user  select *,'insert' from user ";
                sql += "WHERE user_id = ? \n";
                pstUser = cn.prepareStatement(sql);
                st = pstUser;
                pstUser.setString(1, ActivityMain.firm_id + "_" + eTxtUserCode.getText().toString());
                pstUser.executeUpdate();
                st.close();

                // Later saves from this screen go through updateItem, and setEnabledForEditing now
                // keeps code, name and mail locked.
                newUser = false;
                setDisabledAfterUpdate();
                if (blnReturn) info.showSnack(activity, view, getString(R.string.successUserInserted), R.color.colorSuccess, R.color.colorWhite);
            }
        } catch(SQLException se) {
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            blnReturn = false;
        } catch(Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            blnReturn = false;
        } finally {
            if (st != null) {
                try {st.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (rsOpened) {
                try {rs.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (cn != null) {
                try { cn.close();} catch(SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}
            }
        }
        return blnReturn;
    }

    /**
     * Runs on the UI thread before any save. Checks stop at the first failure, which gets an error
     * message and focus and closes the menu. Only a true result lets the save thread start.
     */
    private boolean controlFields() {
        boolean blnReturn = false;

        if (eTxtUserName.getText().toString().length() < 6) {
            eTxtUserName.setError(getString(R.string.validUserName));
            eTxtUserName.requestFocus();
            fabMenuEdit.close(true);
        }
        else if (eTxtUserCode.getText().toString().length() < 3) {
            eTxtUserCode.setError(getString(R.string.validUserCode));
            eTxtUserCode.requestFocus();
            fabMenuEdit.close(true);
        }
        else if (!info.isEmailValid(eTxtUserMail.getText().toString())) {
            eTxtUserMail.setError(getString(R.string.validEmail));
            eTxtUserMail.requestFocus();
            fabMenuEdit.close(true);
        }
        else if (eTxtUserPhone.getText().toString().length() > 0
                && eTxtUserPhone.getText().toString().replace("(", "").replace(")", "").replace(" ", "").replace("-", "").length() != 10) {
            eTxtUserPhone.setError(getString(R.string.validPhoneNumber));
            eTxtUserPhone.requestFocus();
            fabMenuEdit.close(true);
        }
        else if (eTxtUserPass.getText().toString().length() < 6) {
            eTxtUserPass.setError(getString(R.string.validPass));
            eTxtUserPass.requestFocus();
            fabMenuEdit.close(true);
        }
        else if (!eTxtUserPass.getText().toString().equals(eTxtUserPassAgain.getText().toString())) {
            eTxtUserPassAgain.setError(getString(R.string.validPassCouple));
            eTxtUserPassAgain.requestFocus();
            fabMenuEdit.close(true);
        } else {
            blnReturn = true;
        }

        return blnReturn;
    }

    /**
     * Reads the user's non-null image blob and writes its bytes to the USER folder as <code>.jpeg.
     * writeImage looks for the file through ClassImage.createItemFile with the same code, so the
     * two paths have to match. Returns false on any exception.
     */
    private boolean checkImage() {
        boolean blnReturn = true;
        Connection cn = null;
        ResultSet rs = null;
        PreparedStatement pst = null;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                ClassInformation info = new ClassInformation();
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                String sql = "";
                sql += "select user_image from user where user_image is not null and user_id=?";
                pst = cn.prepareStatement(sql);
                pst.setString(1, ActivityMain.firm_id + "_" + itemManagerId);
                rs = pst.executeQuery();
                // Only the first row is used; with no row no file is written, and writeImage falls
                // back to the default picture.
                if (rs.next()) {
                    Blob blob = rs.getBlob(1);
                    // Blob positions start at 1, so this reads the whole blob into memory in one
                    // array.
                    byte[] barr = blob.getBytes(1, (int) blob.length());
                    FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/USER/" + eTxtUserCode.getText().toString() + ".jpeg");
                    try {
                        fout.write(barr);
                    } finally {
                        fout.close();
                    }
                }
            }
        } catch(SQLException se) {
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            blnReturn = false;
        } catch(Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            blnReturn = false;
        } finally {
            if (pst != null) {
                try {pst.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (rs != null) {
                try {rs.close();} catch(SQLException se) {Log.e("Class.forName Err", String.valueOf(se.getMessage()));}
            }
            if (cn != null) {
                try { cn.close();} catch(SQLException se) {Log.e("Connection Err", String.valueOf(se.getMessage()));}
            }
        }
        return blnReturn;
    }

    /**
     * Posted to the UI thread after checkImage. It shows the downloaded file if one now exists,
     * otherwise the default profile picture, and it hides the progress dialog on both paths.
     */
    private void writeImage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    File itemFile =  ClassImage.createItemFile(eTxtUserCode.getText().toString(), "USER");
                    if (itemFile.exists()) {
                        imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        info.hideProgress(progress);
                    } else {
                        imViewUser.setImageResource(R.drawable.profile);
                        info.hideProgress(progress);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs the fragment's view to exist, so it runs from onActivityCreated. The title view
     * belongs to the activity's layout, not to this fragment's.
     */
    private void preDefine() {
        activity = getActivity();
        view = getView();
        info = new ClassInformation();
        progress = info.startProgress(activity, progress); progress.dismiss();

        TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentUser));

        cardViewItemImage = (CardView) view.findViewById(R.id.cardViewItemImage);
        cardViewItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPermission();
            }
        });

        itemManagerId = getArguments().getString("itemManagerId");

        imViewUser = (ImageView) view.findViewById(R.id.imViewUser);

        eTxtUserName = (EditText) view.findViewById(R.id.eTxtUserName);
        eTxtUserCode = (EditText) view.findViewById(R.id.eTxtUserCode);
        eTxtUserMail = (EditText) view.findViewById(R.id.eTxtUserMail);
        eTxtUserPhone = (EditText) view.findViewById(R.id.eTxtUserPhone);
        eTxtUserPass = (EditText) view.findViewById(R.id.eTxtUserPass);
        eTxtUserPassAgain = (EditText) view.findViewById(R.id.eTxtUserPassAgain);

        cBoxEditFirm = (CheckBox) view.findViewById(R.id.cBoxEditFirm);
        cBoxUserDef = (CheckBox) view.findViewById(R.id.cBoxUserDef);
        cBoxItemDef = (CheckBox) view.findViewById(R.id.cBoxItemDef);
        cBoxLocationDef = (CheckBox) view.findViewById(R.id.cBoxLocationDef);
        cBoxItemTransferDef = (CheckBox) view.findViewById(R.id.cBoxItemTransferDef);

        // Each of the six text listeners only enables save. They also fire for the programmatic
        // setText calls in writeItem.
        eTxtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtUserCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtUserMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtUserPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtUserPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        eTxtUserPassAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                fabBottom.setEnabled(true);
            }
        });

        // A second watcher on the phone field formats the number as it is typed; its own edits
        // also reach the save-enabling watcher above.
        eTxtUserPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Checkbox changes enable save as well. setChecked triggers these only when the checked
        // state actually changes.
        cBoxUserDef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });

        cBoxItemDef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });

        cBoxLocationDef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });

        cBoxItemTransferDef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });

        cBoxEditFirm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.main_scrollview);
        // View.setOnScrollChangeListener exists only from API 23, so on older devices the menu
        // does not auto-hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // hide the menu while scrolling down, show it again when scrolling up
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // A move of more than 20 scroll units is needed. The allowGone and
                    // allowVisible flags make hide and show each fire once per change of
                    // direction. Example: scrolling from 100 to 130 hides the menu; further
                    // downward scrolls do nothing until an upward move of more than 20 shows it
                    // again.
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
            });
        }
    }

    /**
     * Capture: the camera has written into imageFileTmp (set as EXTRA_OUTPUT in takePhoto). The
     * photo is shown, compressed into imageFileTmpComppressed and save is enabled. Pick: the
     * chosen content is first copied to a local file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
            ClassImage.setImageFileTmpComppressed(maxEdge, imageFileTmp, imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            // The picked image is read through the content resolver, so content URIs work as well
            // as file paths.
            Uri selectedImageUri = data.getData();
            File sourceFile = new File(selectedImageUri.getPath());
            String imageFileName = "imageTmp.jpeg";
            // Every pick overwrites the same imageTmp.jpeg in the firm's USER folder.
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/USER");
            File to = new File(storageDir,imageFileName);
            try {
                InputStream inStream = activity.getContentResolver().openInputStream(selectedImageUri);
                OutputStream outStream = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0){
                        outStream.write(buffer, 0, length);
                    }
                } finally {
                    inStream.close();
                    outStream.close();
                }
            }
            catch (IOException e) {return;}
            catch (Exception e) {return;}
            // imageFileTmp now points to the copy, while the compression target is still the file
            // created in pickPhoto.
            imageFileTmp = to;
            imViewUser.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
            ClassImage.setImageFileTmpComppressed(maxEdge, imageFileTmp, imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
    }

    /**
     * Asks for write access to external storage only when it is missing; once granted, the photo
     * menu opens directly.
     */
    private void checkForPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int requestWriteExternal = 101;
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestWriteExternal);
        } else {
            showImageSelectMenu();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked. An empty result array, as when the request is
        // interrupted, counts as denial. The outcome is stored on ActivityMain.permissionStorage,
        // which writeItem reads.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ActivityMain.permissionStorage = false;
            info.showSnack(activity, view, getString(R.string.permissionStorage), R.color.colorWarning, R.color.colorWhite);
        } else {
            ActivityMain.permissionStorage = true;
            showImageSelectMenu();
        }
    }

    /**
     * The chosen entry is matched by comparing its label string, not its index.
     */
    private void showImageSelectMenu() {
        final CharSequence[] items = {getString(R.string.newPhoto), getString(R.string.chooseFromGallery),
                getString(R.string.cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.addPhoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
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
     * Runs only when ClassImage.checkFolder("USER") passes and a camera app can handle the intent.
     * If creating the temp files throws, imageFileTmp stays null and no camera is launched.
     */
    private void takePhoto() {
        if (ClassImage.checkFolder("USER")) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) { }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    /**
     * Same preparation as takePhoto, but it opens a content picker filtered to images, and
     * onActivityResult copies the result.
     */
    private void pickPhoto() {
        if (ClassImage.checkFolder("USER")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException ex) { }
                if (imageFileTmp != null) {
                    Uri photoURI = Uri.fromFile(imageFileTmp);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_PICK);
                }
            }
        }
    }

    /**
     * The menu and buttons live in the activity layout: fab2 unlocks editing and fab3 saves. Each
     * menu's reveal is posted 150 ms after the one before, starting at 400 ms; with the single
     * menu added here it appears after 400 ms.
     */
    private void setFloatActionMenu() {
        fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        fabMiddle = (FloatingActionButton) activity.findViewById(R.id.fab2);
        fabBottom = (FloatingActionButton) activity.findViewById(R.id.fab3);

        fabMenuEdit.setClosedOnTouchOutside(true);

        fabMenuEdit.setVisibility(View.VISIBLE);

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

        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the menu button opens or closes it with animation.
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
                // Validation runs on the UI thread. Without an internet connection nothing further
                // happens here. The worker thread hides the progress dialog after either save path
                // returns, whatever its result.
                if (controlFields()) {
                    if (ClassInformation.checkForInternet(activity)) {
                        Thread thread =  new Thread(new Runnable()
                        {
                            public void run()
                            {
                                info.showProgress(progress, activity);
                                if (newUser) {
                                    insertItem();
                                } else {
                                    updateItem();
                                }
                                info.hideProgress(progress);
                            }
                        });
                        thread.start();
                    }
                }
            }
        });
    }

    /**
     * Both start true, so the first large scroll in either direction takes effect.
     */
    private boolean allowGone = true;
    private boolean allowVisible = true;


    /**
     * Records this screen as the active fragment on ActivityMain, shows the edit menu again, hides
     * the activity's export button and calls ClassInformation.showInterstitialAd on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.activeFragment = "FragmentUserProfile";
        ClassImage.showFabMenu(fabMenuEdit);
        android.support.design.widget.FloatingActionButton fabExport = (android.support.design.widget.FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        ClassInformation.showInterstitialAd();
    }
}
