/*
 * Shows one inventory item in a form, loads it from a remote database over JDBC on background
 * threads, and saves edits back as an INSERT or UPDATE plus a copy of the row into log_item.
 * onActivityCreated binds the views and the floating action menu, then either loads the SKU passed
 * in the arguments (getItem runs checkItem and then writeItem, and a missing local image is
 * fetched by checkImage and then writeImage) or switches to new-item mode. The newItem flag
 * decides between insertItem and updateItem. The data list carries query rows to the UI, and
 * imageFileTmp and imageFileTmpComppressed carry a chosen photo from onActivityResult to the save
 * methods, which upload and then delete it. Work that touches views is posted back with
 * runOnUiThread, fabMiddle unlocks the fields, and fabBottom validates and saves.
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
 * Each database method opens its own connection from the driver class named in a string resource
 * and the three ActivityMain parameters, and closes it in its own finally block, so no connection
 * is held between calls.
 */
public class FragmentItemSku extends Fragment
{
    private Activity activity;
    private View view;
    private ClassInformation info;
    private ProgressDialog progress;
    /**
     * Rebuilt from an empty string by checkItem, updateItem and insertItem before each statement;
     * checkImage declares its own local sql instead.
     */
    private String sql;
    /**
     * Read from the fragment arguments in preDefine. An empty value means a new item is being
     * created, and a non-empty value is the SKU to load; the argument must be present, because
     * onActivityCreated calls equals on it.
     */
    private String itemSku;

    private EditText eTxtItemSku,eTxtItemDescription,eTxtStockType,eTxtUnitPrice,eTxtCurrencyCode;
    private EditText eTxtMinStock,eTxtMaxStock,eTxtItemManager;
    private ImageView imViewItem;
    private CheckBox cBoxSerial;

    /**
     * Filled with result rows by checkItem on a worker thread and read by writeItem on the UI
     * thread; writeItem shows only the first row.
     */
    List<tableItem> data = new ArrayList<tableItem>();

    /**
     * A new photo flows through these two files: takePhoto or pickPhoto creates them,
     * onActivityResult fills them, and insertItem or updateItem uploads the compressed one, then
     * deletes both and sets them back to null.
     */
    File imageFileTmp,imageFileTmpComppressed;
    /**
     * Passed as the first argument, together with both temp files, to
     * ClassImage.setImageFileTmpComppressed each time a photo arrives in onActivityResult.
     */
    int maxEdge = 256;

    /**
     * Request codes that onActivityResult uses to tell the four kinds of returned results apart.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    private static final int REQUEST_ITEM_MANAGER = 3;
    private static final int REQUEST_ITEM_CATEGORY = 4;

    /**
     * Set to true when the fragment opens with an empty SKU. It makes setEnabledForEditing unlock
     * the SKU and serial fields and makes fabBottom call insertItem; insertItem sets it back to
     * false after the insert, so later saves run updateItem.
     */
    boolean newItem = false;
    /**
     * Holds the currency picked in the dialog between an item click and the Select button; the
     * button handler sets it back to null once the value is applied.
     */
    private String selectedCurrencyCode;

    private FloatingActionMenu fabMenuEdit;
    private FloatingActionButton fabMiddle,fabBottom;
    /**
     * Menus shown with a staggered delay in setFloatActionMenu; only fabMenuEdit is ever added.
     */
    private List<FloatingActionMenu> menus = new ArrayList<>();
    private Handler mUiHandler = new Handler();
    /**
     * Scroll guards: allowGone lets one hide call through until the user scrolls up, and
     * allowVisible lets one show call through until the user scrolls down, so the menu is not
     * hidden or shown again on every scroll event.
     */
    private boolean allowGone = true,allowVisible = true;

    CardView cardViewItemImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_item, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine must run first because it sets activity, view, info and itemSku, which every
        // later step reads; setFloatActionMenu then finds fabMiddle and fabBottom, which the
        // new-item branch uses.
        preDefine();
        setFloatActionMenu();
        if (!itemSku.equals("")){
            // Without a network connection nothing is loaded and the fields stay as inflated from
            // the layout.
            if (ClassInformation.checkForInternet(activity))
            {
                getItem();
            }
        }
        else {
            // A new item starts in edit mode with both buttons disabled, because editing is
            // already on; any change picked up by the watchers from preDefine enables fabBottom
            // for saving.
            newItem = true;
            fabMiddle.setEnabled(false);
            fabBottom.setEnabled(false);
            setEnabledForEditing();
        }
    }
    /**
     * Puts the form into read-only mode: the fields are locked, fabMiddle (edit) is enabled and
     * fabBottom (save) is disabled until a watched field changes again. The work is posted with
     * runOnUiThread because insertItem and updateItem call this from worker threads; when called
     * from writeItem, which already runs on the UI thread, it runs at once.
     */
    private void setDisabledAfterUpdate(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                fabMiddle.setEnabled(true);
                fabBottom.setEnabled(false);
                eTxtItemSku.setEnabled(false);
                eTxtItemDescription.setEnabled(false);
                cBoxSerial.setEnabled(false);
                eTxtStockType.setEnabled(false);
                eTxtItemManager.setEnabled(false);
                eTxtUnitPrice.setEnabled(false);
                eTxtCurrencyCode.setEnabled(false);
                eTxtMinStock.setEnabled(false);
                eTxtMaxStock.setEnabled(false);
            }
        });
    }
    /**
     * The SKU and serial checkbox can only be edited for a new item: for an existing item the SKU
     * makes up the item_id that updateItem and the image and log statements use in their WHERE
     * clauses, so it stays locked.
     */
    private void setEnabledForEditing(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fabMenuEdit.close(true);
                if (newItem)
                {
                    eTxtItemSku.setEnabled(true);
                    cBoxSerial.setEnabled(true);
                }
                else
                {
                    eTxtItemSku.setEnabled(false);
                    cBoxSerial.setEnabled(false);
                }
                eTxtItemDescription.setEnabled(true);
                eTxtStockType.setEnabled(true);
                eTxtItemManager.setEnabled(true);
                eTxtUnitPrice.setEnabled(true);
                eTxtCurrencyCode.setEnabled(true);
                eTxtMinStock.setEnabled(true);
                eTxtMaxStock.setEnabled(true);
            }
        });
    }
    /**
     * The query runs on its own thread because Android does not allow network access on the main
     * thread. writeItem runs whatever checkItem returns, so after a failed query it still locks
     * the fields and tries the image with whatever data holds.
     */
    private void getItem(){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog shown here is hidden later by writeItem or writeImage,
                // depending on where the image comes from.
                info.showProgress(progress,activity);
                checkItem();
                writeItem();
            }
        });
        th.start();
    }
    /**
     * Loads the item row into data and returns false if loading the driver, connecting or querying
     * throws; in that case it also shows an error snack. A null connection only shows a toast and
     * still returns true with data unchanged.
     */
    private boolean checkItem(){
        boolean isValid = true;
        Connection cn=null;
        Statement st=null;
        ResultSet rs=null;
        try {
            // The driver class name comes from a resource string; newInstance also makes the
            // driver register itself with DriverManager.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn= DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn== null) {
                info.showToast(activity,"Bağlantı hatası...",false);
            }else{
                sql = "";
                sql += "SELECT \n";
                sql += "    itemnum \n";
                sql += "    ,description \n";
                sql += "    ,serial_numbered \n";
                sql += "    ,category \n";
                sql += "    ,item_manager \n";
                sql += "    ,unit_price \n";
                sql += "    ,currency_code \n";
                sql += "    ,min_stock \n";
                sql += "    ,max_stock \n";
                sql += "FROM item i where item_id=?";
                PreparedStatement ps = cn.prepareStatement(sql);
                st = ps;
                // The key is the firm id and the SKU joined by an underscore, for example firm 12
                // and SKU ABC123 give 12_ABC123; every statement in this class builds item_id the
                // same way.
                ps.setString(1, ActivityMain.firm_id + "_" + itemSku);
                rs=ps.executeQuery();
                // Each matching row is appended; writeItem shows only the first.
                while(rs.next())
                {
                    data.add(new tableItem(
                                     rs.getString("itemnum")
                                     ,rs.getString("description")
                                     ,rs.getBoolean("serial_numbered")
                                     ,rs.getString("category")
                                     ,rs.getString("item_manager")
                                     ,rs.getFloat("unit_price")
                                     ,rs.getString("currency_code")
                                     ,rs.getInt("min_stock")
                                     ,rs.getInt("max_stock")));
                }
                // Closed here on success and again in finally; closing an already closed JDBC
                // statement or result set has no effect, so the second close is harmless.
                rs.close();
                st.close();
            }
        }
        catch(SQLException se)
        {
            isValid = false;
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,view,"Error:\n"+se.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        catch(Exception e)
        {
            isValid = false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity,view,"Error:\n"+e.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        finally
        {
            // Each resource is closed in its own try block, so a failed close is only logged and
            // does not skip closing the others.
            if(st!=null)
                try {
                    st.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(rs!=null)
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(cn!=null)
                try {
                    cn.close();
                }
                catch (SQLException e)
                {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
        }
        return isValid;
    }
    /**
     * Runs on the UI thread. It copies the first row into the fields, locks the form, then picks
     * the image source: a cached local file if storage permission is granted and the file exists,
     * otherwise a database fetch on a new thread, and the placeholder drawable when permission is
     * missing.
     */
    private void writeItem(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data.size()>0)
                {
                    eTxtItemSku.setText(data.get(0).itemnum);
                    eTxtItemDescription.setText(data.get(0).description);
                    cBoxSerial.setChecked(data.get(0).serial_numbered);
                    eTxtStockType.setText(data.get(0).category);
                    eTxtItemManager.setText(data.get(0).itemManager);
                    // Numbers are shown through String.valueOf, so a unit price of 12.5f appears
                    // as 12.5 and a min stock of 5 as 5.
                    eTxtUnitPrice.setText(String.valueOf(data.get(0).unitPrice));
                    eTxtCurrencyCode.setText(data.get(0).currencyCode);
                    eTxtMinStock.setText(String.valueOf(data.get(0).getMinStock()));
                    eTxtMaxStock.setText(String.valueOf(data.get(0).getMaxStock()));
                }
                // This has to follow the setText calls: setText fires the TextWatchers added in
                // preDefine, which enable fabBottom, and this call turns it off again so an
                // unchanged item cannot be saved.
                setDisabledAfterUpdate();
                if (ActivityMain.permissionStorage)
                {
                    try
                    {
                        // The cache file name is built from the SKU now shown in the field, so the
                        // data must be written into the fields before this lookup.
                        File itemFile = ClassImage.createItemFile(eTxtItemSku.getText().toString(),"ITEM");
                        if (itemFile.exists())
                        {
                            imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            info.hideProgress(progress);
                        }
                        else
                        {
                            // The blob fetch needs the network, so it runs off the UI thread;
                            // checkImage writes the file first, and then writeImage shows it or
                            // the placeholder.
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    checkImage();
                                    writeImage();
                                }
                            });
                            th.start();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    imViewItem.setImageResource(R.drawable.item);
                    info.hideProgress(progress);
                }
            }
        });
    }

    /**
     * Saves an edited item. It builds one UPDATE in which text values become ? placeholders
     * collected in params, numbers and the serial flag are written inline, and empty fields become
     * SQL null. After that it uploads a pending photo, copies the row into log_item, and locks the
     * form. It runs on the worker thread started by fabBottom and returns false if any step
     * throws.
     */
    private boolean updateItem(){
        boolean isValid = true;
        Connection cn=null;
        Statement st=null;
        ResultSet rs=null;
        boolean rsFlag=false;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn= DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn== null) {
                info.showToast(activity,"Bağlantı hatası...",false);
            }else{
                // text values are bound as statement parameters in this order
                List<String> params = new ArrayList<>();
                sql = "";
                sql += "UPDATE item \n";
                sql += "SET \n";
                sql += "description = ?, \n";
                // Description is always bound, never set to null; controlFields has already
                // required at least six characters, so it is never empty here.
                params.add(eTxtItemDescription.getText().toString());
                // The serial flag is written as the literal 1 or 0, so it takes no slot in params.
                if (cBoxSerial.isChecked()) {
                    sql += "serial_numbered = " + String.valueOf(1) + ", \n";
                } else {
                    sql += "serial_numbered = " + String.valueOf(0) + ", \n";
                }
                // Each optional text field adds either a placeholder and its value to params or a
                // literal null, which keeps the placeholder count equal to params.size(). For
                // example, with category empty, manager empty and currency USD, params becomes
                // description, USD, key, bound as parameters 1, 2 and 3.
                if (!eTxtStockType.getText().toString().equals("")){
                    sql += "category = ?, \n";
                    params.add(eTxtStockType.getText().toString());
                }
                else{
                    sql += "category = null, \n";
                }
                if (!eTxtItemManager.getText().toString().equals("")){
                    sql += "item_manager = ?, \n";
                    params.add(eTxtItemManager.getText().toString());
                }
                else{
                    sql += "item_manager = null, \n";
                }
                // Numeric fields go into the statement text unquoted; controlFields has already
                // parsed them as a float or as integers before a save can start.
                if (!eTxtUnitPrice.getText().toString().equals("")) {
                    sql += "unit_price = " + eTxtUnitPrice.getText().toString() + ", \n";
                } else {
                    sql += "unit_price = null, \n";
                }
                if (!eTxtCurrencyCode.getText().toString().equals("")) {
                    sql += "currency_code = ?, \n";
                    params.add(eTxtCurrencyCode.getText().toString());
                } else {
                    sql += "currency_code = null, \n";
                }
                if (!eTxtMinStock.getText().toString().equals("")) {
                    sql += "min_stock = " + eTxtMinStock.getText().toString() + ", \n";
                } else {
                    sql += "min_stock = null, \n";
                }
                if (!eTxtMaxStock.getText().toString().equals("")){
                    sql += "max_stock = " + eTxtMaxStock.getText().toString() + ", \n";
                } else {
                    sql += "max_stock = null, \n";
                }
                // The timestamp comes from the database's now(), and the user code and source
                // label are fixed values written inline.
                sql += "update_date = now(), \n";
                sql += "update_user_id = '"+ ActivityMain.user_code +"' \n";
                sql += ",cmd_source = 'android' \n";
                sql += "WHERE item_id = ? \n";
                // The key is added last because its placeholder is the last one in the statement.
                params.add(ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                PreparedStatement ups = cn.prepareStatement(sql);
                st = ups;
                // JDBC parameter indexes start at 1, hence p + 1.
                for (int p = 0; p < params.size(); p++) {
                    ups.setString(p + 1, params.get(p));
                }
                ups.executeUpdate();
                st.close();

                // The image is set in its own statement after the row update. A save without a new
                // photo (the camera or gallery cancelled leaves an empty temp file) leaves
                // item_image unchanged.
                if (imageFileTmpComppressed!=null && imageFileTmpComppressed.length() > 0)
                {
                    sql = "";
                    sql = "update item set item_image=? \n";
                    sql += "WHERE item_id = ? \n";
                    // The stream length is passed as an int, taken from the file size.
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                    pst.executeUpdate();
                    pst.close();
                    fis.close();

                    // After the upload the compressed image is also copied to the local item file,
                    // which writeItem checks first, so the next time the item is opened the image
                    // does not have to be fetched from the database.
                    File itemFile = ClassImage.createItemFile(eTxtItemSku.getText().toString(),"ITEM");
                    try {
                        InputStream inStream = new FileInputStream(imageFileTmpComppressed);
                        OutputStream outStream = new FileOutputStream(itemFile);
                        try {
                            // Copies in 1 KB chunks; read returns -1 at the end of the stream,
                            // which ends the loop.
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
                    catch(IOException e){
                        // A partly written cache file is deleted so writeItem will not later show
                        // a truncated image.
                        itemFile.delete();
                        Log.e("File Err", String.valueOf(e.getMessage()));
                        info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
                        // The database row is already updated at this point; isValid only stops
                        // the success snack from showing.
                        isValid = false;
                    }
                    // The temp files are cleared even when the local copy fails: the database
                    // holds the image, so the next save does not upload it again.
                    imageFileTmp.delete();
                    imageFileTmpComppressed.delete();
                    imageFileTmp = null;
                    imageFileTmpComppressed = null;
                }

                // Copies the whole current row into log_item with an action label appended as one
                // extra column. It runs after the image update, so the logged row includes any new
                // item_image.
                sql = "insert into log_item  select *,'update' from item ";
                sql += "WHERE item_id = ? \n";
                PreparedStatement lps = cn.prepareStatement(sql);
                st = lps;
                lps.setString(1, ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                lps.executeUpdate();
                st.close();

                // The form is locked again even when isValid is false, because the database
                // changes above have already been made.
                setDisabledAfterUpdate();
                if (isValid) info.showSnack(activity,view,getString(R.string.successItemUpdated),R.color.colorSuccess,R.color.colorWhite);
            }
        }
        catch(SQLException se)
        {
            isValid = false;
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n"+se.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        catch(Exception e)
        {
            isValid = false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n"+e.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        finally
        {
            if(st!=null)
                try {
                    st.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(rsFlag)
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(cn!=null)
                try {
                    cn.close();
                }
                catch (SQLException e)
                {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
        }
        return isValid;
    }
    /**
     * Creates a new item. The INSERT lists its columns in a fixed order and fills them with a mix
     * of ? placeholders (key, SKU and optional text), inline numbers, the serial literal and
     * nulls. A pending photo is then attached with a separate UPDATE, the row is logged with the
     * label insert, and newItem is cleared. If anything throws, newItem stays true, so the next
     * save tries the insert again.
     */
    private boolean insertItem(){
        boolean isValid = true;
        Connection cn=null;
        Statement st=null;
        ResultSet rs=null;
        boolean rsFlag=false;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn= DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn== null) {
                info.showToast(activity,"Bağlantı hatası...",false);
            }else{
                // text values are bound as statement parameters in this order
                List<String> params = new ArrayList<>();
                sql = "";
                sql += "INSERT INTO item ( \n";
                sql += "     firm_id \n";
                sql += "    ,item_id \n";
                sql += "    ,itemnum \n";
                sql += "    ,description \n";
                sql += "    ,serial_numbered \n";
                sql += "    ,category \n";
                sql += "    ,item_manager \n";
                sql += "    ,unit_price \n";
                sql += "    ,currency_code \n";
                sql += "    ,min_stock \n";
                sql += "    ,max_stock \n";
                sql += "    ,item_image \n";
                sql += "    ,create_date \n";
                sql += "    ,create_user_id \n";
                sql += "    ,update_date \n";
                sql += "    ,update_user_id \n";
                sql += "    ,cmd_source \n";
                sql += ") VALUES ( \n";
                // firm_id is written as a quoted literal rather than a parameter, so the first
                // placeholder belongs to item_id.
                sql += "     '" + ActivityMain.firm_id + "' \n";
                sql += "    ,? \n";
                // The placeholder order here is item_id, itemnum and then the optional fields. For
                // example, firm 12, SKU ABC123, description Hammer drill and only manager Store A
                // give params 12_ABC123, ABC123, Hammer drill, Store A.
                params.add(ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                sql += "    ,? \n";
                params.add(eTxtItemSku.getText().toString());
                if (!eTxtItemDescription.getText().toString().equals("")) {
                    sql += "    ,? \n";
                    params.add(eTxtItemDescription.getText().toString());
                } else {
                    sql += "    ,null \n";
                }
                if (cBoxSerial.isChecked()) {
                    sql += "    ," + String.valueOf(1) + " \n";
                } else {
                    sql += "    ," + String.valueOf(0) + " \n";
                }
                if (!eTxtStockType.getText().toString().equals("")) {
                    sql += "    ,? \n";
                    params.add(eTxtStockType.getText().toString());
                } else {
                    sql += "    ,null \n";
                }
                if (!eTxtItemManager.getText().toString().equals("")) {
                    sql += "    ,? \n";
                    params.add(eTxtItemManager.getText().toString());
                } else {
                    sql += "    ,null \n";
                }
                if (!eTxtUnitPrice.getText().toString().equals("")) {
                    sql += "    ," + eTxtUnitPrice.getText().toString() + " \n";
                } else {
                    sql += "    ,null \n";
                }
                if (!eTxtCurrencyCode.getText().toString().equals("")) {
                    sql += "    ,? \n";
                    params.add(eTxtCurrencyCode.getText().toString());
                } else {
                    sql += "    ,null \n";
                }
                if (!eTxtMinStock.getText().toString().equals("")) {
                    sql += "    ," + eTxtMinStock.getText().toString() + " \n";
                } else {
                    sql += "    ,null \n";
                }
                if (!eTxtMaxStock.getText().toString().equals("")) {
                    sql += "    ," + eTxtMaxStock.getText().toString() + " \n";
                } else {
                    sql += "    ,null \n";
                }
                // item_image starts as null; the follow-up UPDATE below fills it when a compressed
                // photo is waiting.
                sql += "    ,null \n";
                // create_date and update_date both take now(), and the creating user is recorded
                // in both user columns.
                sql += "    ,now() \n";
                sql += "    ,'"+ ActivityMain.user_code +"' \n";
                sql += "    ,now() \n";
                sql += "    ,'"+ ActivityMain.user_code +"' \n";
                sql += "    ,'android' \n";
                sql += "); \n";
                PreparedStatement ips = cn.prepareStatement(sql);
                st = ips;
                for (int p = 0; p < params.size(); p++) {
                    ips.setString(p + 1, params.get(p));
                }
                ips.executeUpdate();
                st.close();

                // The image UPDATE targets the row by item_id, so it has to run after the INSERT
                // above has created that row.
                if (imageFileTmpComppressed!=null && imageFileTmpComppressed.length() > 0)
                {
                    sql = "";
                    sql = "update item set item_image=? \n";
                    sql += "WHERE item_id = ? \n";
                    FileInputStream fis = new FileInputStream(imageFileTmpComppressed);
                    PreparedStatement pst = cn.prepareStatement(sql);
                    pst.setBinaryStream(1, fis, (int) imageFileTmpComppressed.length());
                    pst.setString(2, ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                    pst.executeUpdate();
                    pst.close();
                    fis.close();

                    // Same local caching as in updateItem, so the new item's image can be shown
                    // later without a database fetch.
                    File itemFile = ClassImage.createItemFile(eTxtItemSku.getText().toString(),"ITEM");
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
                    catch(IOException e){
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

                // Logs the newly inserted row, including any image attached by the statement
                // above.
                sql = "insert into log_item  select *,'insert' from item ";
                sql += "WHERE item_id = ? \n";
                PreparedStatement lps = cn.prepareStatement(sql);
                st = lps;
                lps.setString(1, ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                lps.executeUpdate();
                st.close();

                // From here on, saves update this row, and setEnabledForEditing keeps the SKU and
                // serial fields locked.
                newItem = false;

                setDisabledAfterUpdate();
                if (isValid) info.showSnack(activity,view,getString(R.string.successItemInserted),R.color.colorSuccess,R.color.colorWhite);
            }
        }
        catch(SQLException se)
        {
            isValid = false;
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n"+se.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        catch(Exception e)
        {
            isValid = false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity,view,"Error during Update:\n"+e.getMessage(),R.color.colorError,R.color.colorWhite);
        }
        finally
        {
            if(st!=null)
                try {
                    st.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(rsFlag)
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(cn!=null)
                try {
                    cn.close();
                }
                catch (SQLException e)
                {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
        }
        return isValid;
    }

    /**
     * Fetches the item's image blob, if it has one, and writes it to external storage under the
     * default directory, the firm id and ITEM, named after the SKU with a .jpeg extension. If no
     * row has a non-null image, no file is written and writeImage shows the placeholder. Errors
     * are only logged here; there is no snack.
     */
    private boolean checkImage(){
        boolean isValid = true;
        Connection cn=null;
        ResultSet rs=null;
        PreparedStatement pst=null;
        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn= DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn== null) {
                ClassInformation info = new ClassInformation();
                info.showToast(activity,"Bağlantı hatası...",false);
            }else{
                String sql="";
                sql += "select item_image from item i where item_image is not null and i.item_id=?";
                pst = cn.prepareStatement(sql);
                pst.setString(1, ActivityMain.firm_id + "_" + eTxtItemSku.getText().toString());
                rs = pst.executeQuery();
                if (rs.next()) {
                    Blob b = rs.getBlob(1);
                    // Blob positions start at 1, and the whole length is read into a single array;
                    // the int cast limits this to blobs that fit in an int.
                    byte[] barr = b.getBytes(1, (int) b.length());
                    // writeImage looks the file up through ClassImage.createItemFile with the SKU
                    // and ITEM, so this path has to name that same file for the image to be found.
                    FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/ITEM/" + eTxtItemSku.getText().toString() + ".jpeg");
                    fout.write(barr);
                    fout.close();
                }
            }
        }
        catch(SQLException se)
        {
            isValid = false;
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
        }
        catch(Exception e)
        {
            isValid = false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
        }
        finally
        {
            if(pst!=null)
                try {
                    pst.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(rs!=null)
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            if(cn!=null)
                try {
                    cn.close();
                }
                catch (SQLException e)
                {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
        }
        return isValid;
    }
    /**
     * Shows the cached item image, or the placeholder when checkImage wrote nothing, and hides the
     * progress dialog that getItem opened, in both branches.
     */
    private void writeImage(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    File itemFile = ClassImage.createItemFile(eTxtItemSku.getText().toString(),"ITEM");
                    if (itemFile.exists())
                    {
                        imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        info.hideProgress(progress);
                    }
                    else
                    {
                        imViewItem.setImageResource(R.drawable.item);
                        info.hideProgress(progress);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, which gets an error
     * message, focus and a closed menu, and returns false. SKU and description need at least six
     * characters, so ABC12 fails. Price must parse as a float and the stock values as integers,
     * and a blank field is allowed and counts as 0. Min and max are compared only when both are
     * above 0: 5 and 3 fail, 10 and 10 fail, and 0 or blank skips the check.
     */
    private boolean controlFields() {
        boolean controlResult = false;
        // The parsed numbers are used only for these checks; the save methods write the raw text
        // from the fields.
        float unitPrice = 0;
        int minStock = 0,maxStock = 0;

        if (eTxtItemSku.getText().toString().length()<6){
            eTxtItemSku.setError(getString(R.string.validItemSku));
            eTxtItemSku.requestFocus();
            fabMenuEdit.close(true);
            return controlResult;
        }
        else if (eTxtItemDescription.getText().toString().length()<6){
            eTxtItemDescription.setError(getString(R.string.validItemDescription));
            eTxtItemDescription.requestFocus();
            fabMenuEdit.close(true);
            return controlResult;
        }
        else {
            try {
                if (!eTxtUnitPrice.getText().toString().equals(""))
                {
                    unitPrice = Float.parseFloat(eTxtUnitPrice.getText().toString());
                }
            }
            catch (Exception E){
                eTxtUnitPrice.setError(getString(R.string.validUnitPrice));
                eTxtUnitPrice.requestFocus();
                fabMenuEdit.close(true);
                return controlResult;
            }
        }
        // Reached only after the SKU, description and price checks pass, because every failing
        // branch above returns.
        try {
            if (!eTxtMinStock.getText().toString().equals(""))
            {
                minStock = Integer.parseInt(eTxtMinStock.getText().toString());
            }
        }
        catch (Exception ex){
            eTxtMinStock.setError(getString(R.string.validMinStock));
            eTxtMinStock.requestFocus();
            fabMenuEdit.close(true);
            return controlResult;
        }
        try {
            if (!eTxtMaxStock.getText().toString().equals(""))
            {
                maxStock = Integer.parseInt(eTxtMaxStock.getText().toString());
            }
        }
        catch (Exception ex){
            eTxtMaxStock.setError(getString(R.string.validMaxStock));
            eTxtMaxStock.requestFocus();
            fabMenuEdit.close(true);
            return controlResult;
        }
        if (minStock>0 && maxStock>0){
            if (minStock>=maxStock){
                eTxtMaxStock.setError(getString(R.string.validMinMaxStock));
                eTxtMaxStock.requestFocus();
                fabMenuEdit.close(true);
                return controlResult;
            }
        }
        controlResult = true;
        return controlResult;
    }

    /**
     * Binds the views and their listeners once the view exists. The progress dialog is created and
     * dismissed at once so that info can show and hide it later. Every editable field gets a
     * watcher that enables fabBottom on any change, including text set in code. The currency,
     * manager and category fields open their pickers from both a click and a focus gain: the first
     * tap on an unfocused EditText only gives it focus, so the focus listener covers that tap and
     * the click listener covers later ones.
     */
    private void preDefine(){
        activity = getActivity();
        view = getView();
        info  = new ClassInformation();
        progress =info.startProgress(activity,progress);
        progress.dismiss();
        // The title view belongs to the hosting activity's layout, so it is looked up through
        // activity rather than this fragment's view.
        TextView txtTitle = (TextView)activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentItemSku));

        cardViewItemImage = (CardView)view.findViewById(R.id.cardViewItemImage);
        // Tapping the image card first goes through the storage permission check, which leads to
        // the photo source menu.
        cardViewItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPermission();
            }
        });

        // getArguments must not be null here; the caller supplies itemSku, empty for a new item.
        itemSku = getArguments().getString("itemSku");

        imViewItem = (ImageView)view.findViewById(R.id.imViewItem);
        eTxtItemSku = (EditText)view.findViewById(R.id.eTxtItemSku);
        eTxtItemDescription = (EditText)view.findViewById(R.id.eTxtItemDescription);
        cBoxSerial = (CheckBox)view.findViewById(R.id.cBoxSerial);
        eTxtStockType = (EditText)view.findViewById(R.id.eTxtStockType);

        eTxtUnitPrice = (EditText)view.findViewById(R.id.eTxtUnitPrice);
        // Enables saving on any text change, including setText from writeItem; writeItem disables
        // saving again straight afterwards.
        eTxtUnitPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                fabBottom.setEnabled(true);
            }
        });
        eTxtCurrencyCode = (EditText)view.findViewById(R.id.eTxtCurrencyCode);
        eTxtCurrencyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                fabBottom.setEnabled(true);
            }
        });
        eTxtCurrencyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyCodes();
            }
        });
        eTxtCurrencyCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    showCurrencyCodes();
                }
            }
        });

        eTxtItemManager = (EditText)view.findViewById(R.id.eTxtItemManager);
        eTxtItemManager.addTextChangedListener(new TextWatcher() {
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
        eTxtItemManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityResultList returns the chosen manager name under itemManagerName, which
                // onActivityResult writes into the field.
                Intent intent = new Intent(activity, ActivityResultList.class);
                intent.putExtra("itemType", "itemManager");
                startActivityForResult(intent, REQUEST_ITEM_MANAGER);
            }
        });
        eTxtItemManager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    Intent intent = new Intent(activity, ActivityResultList.class);
                    intent.putExtra("itemType", "itemManager");
                    startActivityForResult(intent, REQUEST_ITEM_MANAGER);
                }
            }
        });

        eTxtItemDescription.addTextChangedListener(new TextWatcher() {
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
        cBoxSerial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fabBottom.setEnabled(true);
            }
        });
        eTxtStockType.addTextChangedListener(new TextWatcher() {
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
        // A second watcher on eTxtItemManager; it also only enables fabBottom.
        eTxtItemManager.addTextChangedListener(new TextWatcher() {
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
        eTxtStockType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category picker uses the same list activity with a different itemType and
                // its own request code; the result comes back under itemCategory.
                Intent intent = new Intent(activity, ActivityResultList.class);
                intent.putExtra("itemType", "itemCategory");
                startActivityForResult(intent, REQUEST_ITEM_CATEGORY);
            }
        });
        eTxtStockType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    Intent intent = new Intent(activity, ActivityResultList.class);
                    intent.putExtra("itemType", "itemCategory");
                    startActivityForResult(intent, REQUEST_ITEM_CATEGORY);
                }
            }
        });
        eTxtMinStock = (EditText)view.findViewById(R.id.eTxtMinStock);
        eTxtMinStock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                fabBottom.setEnabled(true);
            }
        });
        eTxtMaxStock = (EditText)view.findViewById(R.id.eTxtMaxStock);
        eTxtMaxStock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                fabBottom.setEnabled(true);
            }
        });

        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        // View.setOnScrollChangeListener exists only from API 23, so on older devices the menu
        // does not react to scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (ActivityMain.rightUserDefinition)
                    {
                        // The menu reacts only to moves of more than 20 pixels between events, and
                        // each direction fires once until it reverses. For example, going from 100
                        // to 130 hides the menu, a further 130 to 160 is ignored because allowGone
                        // is now false, and 160 to 120 shows it again.
                        if (scrollY > (oldScrollY + 20) && allowGone) {
                            allowGone = false;
                            allowVisible = true;
                            ClassImage.hideFabMenu(fabMenuEdit);
                        }
                        if (scrollY < (oldScrollY - 20) && allowVisible) {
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
     * Handles returns from the camera, the gallery and the two list pickers. The camera has
     * already written into imageFileTmp through EXTRA_OUTPUT, while a gallery pick is first copied
     * from its content URI into imageTmp.jpeg in the firm directory. Either way the preview is
     * shown, the compressed copy is made for upload, and saving is enabled. Picker results go into
     * their fields, whose watchers also enable saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == activity.RESULT_OK) {
            imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            File tFile = new File(selectedImageUri.getPath());
            String imageFileName = "imageTmp.jpeg";
            File storageDir = new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id);
            File to = new File(storageDir,imageFileName);
            try {
                // The content resolver stream is used instead of the URI path, because a gallery
                // URI does not have to point to a plain file.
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
            catch(IOException e){
                // On a failed copy the method returns without changing the preview or the temp
                // file fields.
                return;
            }
            catch(Exception ex){
                return;
            }
            // imageFileTmp is pointed at the copied file, so the file created in pickPhoto is no
            // longer used for the preview or the compression.
            imageFileTmp = to;
            imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(imageFileTmp.getAbsolutePath()));
            ClassImage.setImageFileTmpComppressed(maxEdge,imageFileTmp,imageFileTmpComppressed);
            fabBottom.setEnabled(true);
        }
        if (requestCode == REQUEST_ITEM_MANAGER && resultCode == activity.RESULT_OK) {
            eTxtItemManager.setText(data.getStringExtra("itemManagerName"));
        }
        if (requestCode == REQUEST_ITEM_CATEGORY && resultCode == activity.RESULT_OK) {
            eTxtStockType.setText(data.getStringExtra("itemCategory"));
        }
    }
    /**
     * Asks for write access to external storage the first time it is needed; once it is granted,
     * the photo source menu opens at once.
     */
    private void checkForPermission(){
        if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            int requestWriteExternal = 101;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestWriteExternal);
        }
        else
        {
                showImageSelectMenu();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial. The outcome is stored in ActivityMain.permissionStorage, which writeItem reads
        // to decide whether to look for local image files. Only grantResults[0] is read, whatever
        // the request code.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            ActivityMain.permissionStorage = false;
            info.showSnack(activity,view,getString(R.string.permissionStorage),R.color.colorWarning,R.color.colorWhite);
        }
        else
        {
            ActivityMain.permissionStorage = true;
            showImageSelectMenu();
        }
    }

    /**
     * The chosen entry is matched by its label string, not its index, so the labels must stay
     * distinct; Cancel only closes the dialog.
     */
    private void showImageSelectMenu(){
        final CharSequence[] items = {getString(R.string.newPhoto),
                getString(R.string.chooseFromGallery),
                getString(R.string.cancel)};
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
     * Runs only if ClassImage.checkFolder succeeds for ITEM and a camera activity exists. It
     * replaces both temp files with new ones; if creating them throws, imageFileTmp stays null and
     * the camera is not started. The camera writes the full image into imageFileTmp, which
     * onActivityResult then reads.
     */
    private void takePhoto() {
        if (ClassImage.checkFolder("ITEM"))
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                Uri photoURI;
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                }
                catch (IOException e)
                {
                }
                if (imageFileTmp != null) {
                    photoURI = Uri.fromFile(imageFileTmp);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }
    /**
     * Like takePhoto, but it opens any app that returns an image of any image type. The picked
     * image comes back as a URI and is copied in onActivityResult.
     */
    private void pickPhoto(){
        if (ClassImage.checkFolder("ITEM"))
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                Uri photoURI;
                imageFileTmp = null;
                imageFileTmpComppressed = null;
                try {
                    imageFileTmp = ClassImage.createTmpImageFile();
                    imageFileTmpComppressed = ClassImage.createTmpCompressedImageFile();
                } catch (IOException e) {
                }
                if (imageFileTmp != null) {
                    photoURI = Uri.fromFile(imageFileTmp);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_PICK);
                }
            }
        }
    }

    /**
     * The menu and buttons live in the activity layout, so they are looked up there. Menus are
     * shown one after another, starting 400 ms later and 150 ms apart; with a single menu this is
     * one show at 400 ms. fabMiddle unlocks the form and fabBottom saves it.
     */
    private void setFloatActionMenu() {
        fabMenuEdit = (FloatingActionMenu)activity.findViewById(R.id.fabMenuEdit);
        fabMiddle = (FloatingActionButton)activity.findViewById(R.id.fab2);
        fabBottom = (FloatingActionButton)activity.findViewById(R.id.fab3);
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
                // Validation runs on the UI thread because it reads fields and sets errors; only
                // the database work moves to the worker thread, which hides the progress dialog
                // once insertItem or updateItem returns.
                if (controlFields() && ClassInformation.checkForInternet(activity))
                {
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            info.showProgress(progress,activity);
                            if (newItem)
                            {
                                insertItem();
                            }
                            else
                            {
                                updateItem();
                            }
                            info.hideProgress(progress);
                        }
                    });
                    th.start();
                }
            }
        });
    }
    /**
     * Opens a single-choice list of currency codes from resources, preselecting the entry equal to
     * the field's text, or index 0 if none matches. The Select button applies the last clicked
     * entry; if nothing was clicked and the text matched nothing, it applies items[0], which is
     * the preselected row. For example, an empty field with no click gives the first code. The
     * choice is set back to null after it is applied.
     */
    private void showCurrencyCodes(){
        final String[] items = getResources().getStringArray(R.array.currencyCodes);
        int selectedId = 0;
        for (int i =0;i<items.length;i++)
        {
            if (eTxtCurrencyCode.getText().toString().equals(items[i]))
            {
                selectedId = i;
                selectedCurrencyCode = items[i];
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectCurrency))
                .setSingleChoiceItems(items, selectedId,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedCurrencyCode = items[which];
                    }
                })
                .setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedCurrencyCode==null)
                        {
                            selectedCurrencyCode = items[0];
                            eTxtCurrencyCode.setText(selectedCurrencyCode);
                            selectedCurrencyCode = null;
                        }
                        else
                        {
                            eTxtCurrencyCode.setText(selectedCurrencyCode);
                            selectedCurrencyCode = null;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Records this fragment as the active one in ActivityMain and shows the edit menu only for
     * users with rightUserDefinition. It also hides the activity's export button, which does not
     * apply to this screen, and calls ClassInformation.showInterstitialAd.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.activeFragment="FragmentItemSku";
        if (ActivityMain.rightUserDefinition) {
            ClassImage.showFabMenu(fabMenuEdit);
        }
        else
        {
            ClassImage.hideFabMenu(fabMenuEdit);
        }
        android.support.design.widget.FloatingActionButton fabExport = (android.support.design.widget.FloatingActionButton)activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        ClassInformation.showInterstitialAd();
    }
}
