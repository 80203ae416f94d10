/*
 * Lets the user pick one record of the kind named by the "itemType" intent extra (item managers,
 * categories, item SKUs, or locations of three types), loaded over JDBC from a remote database for
 * the current firm. onCreate sets the title, the image subfolder and the loader; each getX method
 * starts a thread that runs checkX, which queries and swaps in new lists, then writeX, which
 * builds a fresh adapter on the UI thread. Typed text refills the filtered list that the shown
 * adapter wraps. Each row shows an image from a local file, or downloads the image blob to that
 * file on a thread first. Tapping a card returns the row's values as extras with RESULT_OK and
 * finishes.
 */
package com.lorrerex.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.lists.ListItemManager;
import com.lorrerex.inventory.lists.ListItemSku;
import com.lorrerex.inventory.lists.ListLocation;
import com.lorrerex.inventory.lists.ListStockType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps four parallel sets of full list, filtered list and adapter, one per kind; only the set
 * chosen by itemType is loaded, and the rest stay empty with null adapters.
 */
public class ActivityResultList extends AppCompatActivity {
    /**
     * The activity itself, kept as a field so worker threads and inner adapters can use it as a
     * Context and call runOnUiThread on it.
     */
    private Activity activity;
    private ClassInformation info;
    /**
     * Query text built by the four list loaders; each starts by resetting it to "", so the last
     * loader to run leaves its query here. The adapters' image lookups use their own local sql
     * instead.
     */
    private String sql;
    /**
     * Created once in onCreate and handed to info.showProgress and info.hideProgress by every
     * load.
     */
    private ProgressDialog progress;
    /**
     * The pull-to-refresh container; it also serves as the anchor view for every error snackbar.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shown when the list on screen is empty after a load or a filter pass, hidden otherwise.
     */
    TextView txtNoData;

    /**
     * Full results of the last successful load, read by the filter. A load replaces each list
     * object rather than editing it.
     */
    private List<ListItemManager> itemManagers = new ArrayList<>();
    private List<ListStockType> itemCategories = new ArrayList<>();
    private List<ListItemSku> itemSkus = new ArrayList<>();
    private List<ListLocation> locations = new ArrayList<>();

    /**
     * Null until the first writeX call for that kind, which is why the filter tests each adapter
     * for null before notifying it.
     */
    ArrayAdapter<ListItemManager> adapterItemManager;
    ArrayAdapter<ListStockType> adapterItemCategory;
    ArrayAdapter<ListItemSku> adapterItemSku;
    ArrayAdapter<ListLocation> adapterLocation;

    /**
     * The lists the adapters display. The filter clears and refills the current one in place, so
     * the existing adapter sees the change after notifyDataSetChanged.
     */
    private List<ListItemManager> filteredItemManagers = new ArrayList<>();
    private List<ListStockType> filteredItemCategories = new ArrayList<>();
    private List<ListItemSku> filteredItemSkus = new ArrayList<>();
    private List<ListLocation> filteredLocations = new ArrayList<>();

    EditText etxtFilter;
    /**
     * Selects the kind for loading, filtering, queries and click results. The caller must supply
     * the extra: if it is missing, getStringExtra returns null and the switch in onCreate throws a
     * NullPointerException.
     */
    private String itemType = "";
    /**
     * Subfolder name for cached images: USER, CATEGORY, ITEM or LOCATION. Warehouse, provider and
     * client lists share LOCATION, and it is also the folder checkImage writes downloaded images
     * into.
     */
    private String folder = "";

    /**
     * A single flag for the whole screen. The location and SKU rows set it to true when they show
     * a stored image, nothing in this class sets it back to false, and the click handlers send its
     * current value.
     */
    private boolean hasImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_list);

        activity = ActivityResultList.this;
        info = new ClassInformation();
        // startProgress followed straight away by dismiss leaves a ready dialog object that the
        // loaders can show later, without showing it now.
        progress = info.startProgress(activity, progress);
        progress.dismiss();

        // Read before the switch below and before the filter and refresh listeners that depend on
        // it.
        itemType = getIntent().getStringExtra("itemType");

        txtNoData = (TextView)findViewById(R.id.txtNoData);

        // An itemType that matches no case sets no title or folder and starts no load. Offline,
        // the title and folder are set but nothing is loaded; a later pull-to-refresh retries the
        // load.
        switch (itemType){
            case "itemManager" :
                setTitle(getString(R.string.resultSelectItemManager));
                folder = "USER";
                // getUsers repeats this internet check itself, while getCategories, getItems and
                // getLocations rely on the caller's check.
                if(ClassInformation.checkForInternet(activity)) getUsers();
                break;
            case "itemCategory" :
                setTitle(getString(R.string.resultSelectCategory));
                folder = "CATEGORY";
                if(ClassInformation.checkForInternet(activity)) getCategories();
                break;
            case "itemSku" :
                setTitle(getString(R.string.resultSelectItem));
                folder = "ITEM";
                if(ClassInformation.checkForInternet(activity)) getItems();
                break;
            // All three location kinds call the same loader. checkLocations reads itemType to
            // choose the location_type filter, so the order here (set folder, then load) does not
            // matter for the query.
            case "wharehouse" :
                setTitle(getString(R.string.resultSelectWharehouse));
                folder = "LOCATION";
                if(ClassInformation.checkForInternet(activity)) getLocations();
                break;
            case "provider" :
                setTitle(getString(R.string.resultSelectProvider));
                folder = "LOCATION";
                if(ClassInformation.checkForInternet(activity)) getLocations();
                break;
            case "client" :
                setTitle(getString(R.string.resultSelectClient));
                folder = "LOCATION";
                if(ClassInformation.checkForInternet(activity)) getLocations();
                break;
        }

        etxtFilter = (EditText)findViewById(R.id.eTxtFilter);
        // Filters the current list on every keystroke. Before a load has created the adapter for
        // the current type (offline, or still loading) there is no list to redraw.
        etxtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The cases mirror onCreate. Since every case reads the same field, an unknown
                // itemType leaves the list and txtNoData untouched.
                switch (itemType){
                    case "itemManager" :
                        filteredItemManagers.clear();
                        // Example: a row with id " ab12 " becomes "AB12", and typing "b1" becomes
                        // "B1", so the row matches. The typed text itself is not trimmed, so "b1 "
                        // with a trailing space would not match.
                        for(ListItemManager item : itemManagers){
                            // Each item field is upper-cased and trimmed before the test, and
                            // the typed text is upper-cased too. An empty filter matches every
                            // row, because contains("") is always true.
                            if (item.getManagerId().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getManagerName().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredItemManagers.add(item);
                            }
                        }
                        // Valid because this adapter wraps the very list object just refilled;
                        // writeUsers builds each new adapter over the current filteredItemManagers
                        // field.
                        if (adapterItemManager != null) adapterItemManager.notifyDataSetChanged();
                        // Reflects the filtered count, so the "no data" text appears when typing
                        // removes every row as well as when the load returned none.
                        if (filteredItemManagers.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                    case "itemCategory"  :
                        filteredItemCategories.clear();
                        for(ListStockType item : itemCategories){
                            // Categories match on name or description. Description cannot be null
                            // here because checkCategories reads it through ifnull(...,'').
                            if (item.getStockTypeName().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getStockTypeDescription().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredItemCategories.add(item);
                            }
                        }
                        if (adapterItemCategory != null) adapterItemCategory.notifyDataSetChanged();
                        if (filteredItemCategories.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                    case "itemSku"   :
                        filteredItemSkus.clear();
                        for(ListItemSku item : itemSkus){
                            // SKUs match on the SKU code or the description text.
                            if (item.getItemSku().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getItemDescription().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredItemSkus.add(item);
                            }
                        }
                        if (adapterItemSku != null) adapterItemSku.notifyDataSetChanged();
                        if (filteredItemSkus.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                    case "wharehouse"   :
                        filteredLocations.clear();
                        for(ListLocation item : locations){
                            // Locations match on code or description. The provider and client
                            // cases below repeat this test exactly, because all three kinds fill
                            // the same locations list.
                            if (item.getLocationCode().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getLocationDescription().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredLocations.add(item);
                            }
                        }
                        if (adapterLocation != null) adapterLocation.notifyDataSetChanged();
                        if (filteredLocations.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                    case "provider"   :
                        filteredLocations.clear();
                        for(ListLocation item : locations){
                            if (item.getLocationCode().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getLocationDescription().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredLocations.add(item);
                            }
                        }
                        if (adapterLocation != null) adapterLocation.notifyDataSetChanged();
                        if (filteredLocations.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                    case "client"   :
                        filteredLocations.clear();
                        for(ListLocation item : locations){
                            if (item.getLocationCode().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase()) ||
                                    item.getLocationDescription().toUpperCase().trim().contains(etxtFilter.getText().toString().toUpperCase())) {
                                filteredLocations.add(item);
                            }
                        }
                        if (adapterLocation != null) adapterLocation.notifyDataSetChanged();
                        if (filteredLocations.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);
                        break;
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Pull-to-refresh reloads the current kind with the same loaders onCreate uses. Only the
        // writeX methods turn the refresh indicator off.
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                switch (itemType){
                    case "itemManager" :
                        if(ClassInformation.checkForInternet(activity)) getUsers();
                        break;
                    case "itemCategory" :
                        if(ClassInformation.checkForInternet(activity)) getCategories();
                        break;
                    case "itemSku" :
                        if(ClassInformation.checkForInternet(activity)) getItems();
                        break;
                    case "wharehouse" :
                        if(ClassInformation.checkForInternet(activity)) getLocations();
                        break;
                    case "provider" :
                        if(ClassInformation.checkForInternet(activity)) getLocations();
                        break;
                    case "client" :
                        if(ClassInformation.checkForInternet(activity)) getLocations();
                        break;
                }
            }
        });

    }

    /**
     * Method to get user information
     */
    private void getUsers(){
        // Loads users on a new thread so the JDBC work stays off the UI thread.
        if(ClassInformation.checkForInternet(activity)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    info.showProgress(progress, activity);
                    // checkUsers runs to the end before writeUsers, so the adapter is built over
                    // the lists just swapped in. writeUsers runs even when the query fails; it
                    // then redisplays whatever lists the fields already held, and still hides the
                    // progress and the refresh indicator.
                    checkUsers();
                    writeUsers();
                }
            }).start();
        }
    }

    /**
     * Method to get the users from online database which are the demanded users from the user
     * Users are the item managers
     * @return boolean value that represents the success of the connection
     */
    private boolean checkUsers(){
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        // Becomes false only in the catch blocks. A null connection shows a snackbar but leaves it
        // true.
        boolean isValid = true;

        try {
            // Loading the driver class named in the string resource lets the JDBC driver register
            // with DriverManager before getConnection looks it up. A missing class ends in the
            // generic catch below.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            // Opens a new connection for this one query with the three connection values held in
            // ActivityMain. It is closed in the finally block.
            cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            else {
                // Fetches each user's code and name plus the firm name through a correlated
                // subquery, limited to the firm in ActivityMain.firm_id, which is bound as the
                // only parameter.
                sql = "";
                sql += "select \n";
                sql += "user_code \n";
                sql += "        ,user_name \n";
                sql += "        ,(select firm_name from firm where firm_id=u.firm_id) as firm_name \n";
                sql += "from \n";
                sql += "    user u \n";
                sql += "where \n";
                sql += "        firm_id=? \n";

                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id);
                rs = st.executeQuery();

                // The rows are read into new lists that take the place of both lists once complete,
                // so the lists the shown adapter and the filter use are never changed on this
                // thread. After a reload the filtered list holds every row again, and any text
                // already in the filter box is not reapplied until it changes.
                List<ListItemManager> itemManagers = new ArrayList<>();
                List<ListItemManager> filteredItemManagers = new ArrayList<>();

                // Each row builds two separate objects, one for each list. Filtering therefore
                // only drops references from the filtered list, and the full list keeps every row.
                while (rs.next()){
                    itemManagers.add(new ListItemManager(
                            0,
                            rs.getString("user_code"),
                            rs.getString("user_name"),
                            ActivityMain.firm_id,
                            rs.getString("firm_name")
                    ));

                    filteredItemManagers.add(new ListItemManager(
                            0,
                            rs.getString("user_code"),
                            rs.getString("user_name"),
                            ActivityMain.firm_id,
                            rs.getString("firm_name")
                    ));
                }
                // The fields change only here, after the whole result has been read. An exception
                // partway through leaves the previous lists in place.
                this.itemManagers = itemManagers;
                this.filteredItemManagers = filteredItemManagers;
                // These closes are repeated in finally; under JDBC, closing an already closed
                // statement or result set has no effect.
                rs.close();
                st.close();
            }
        }catch (SQLException se){
            // Logs, marks the load as failed and shows the driver's message in a red snackbar. The
            // lists are not touched.
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        catch (Exception e){
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        finally {

            // Each close has its own try, so a failure closing one object still lets the others
            // close. The connection is closed last.
            if(st!=null) try { st.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
        }

        return isValid;
    }

    /**
     * Method to update the user interface to provide the user informations into the app.
     * Users are the item managers
     */
    private void writeUsers(){
        // Runs on the UI thread because it replaces the list view's adapter and changes view
        // visibility.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A new adapter on every load binds to the filtered list object that checkUsers
                // just installed; notifying the old adapter would keep showing the old list.
                adapterItemManager = new AdapterItemManager();
                ListView listView = (ListView)findViewById(R.id.listView);
                listView.setAdapter(adapterItemManager);

                // Tests the full list. Straight after a load both lists hold the same rows, so the
                // count is the same either way.
                if (itemManagers.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);

                info.hideProgress(progress);
                // Stops the pull-to-refresh spinner whether the load was started by onCreate or by
                // a swipe.
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Method to get item categories which are the item stock types.
     */
    private void getCategories(){
        // Same thread pattern as getUsers, but without its own internet check; onCreate and the
        // refresh listener check before calling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress, activity);
                checkCategories();
                writeCategories();
            }
        }).start();
    }

    /**
     * Method to get the categories from online database which are the demanded item categories from the user interface
     * Categories are the item stock types
     * @return boolean value that represents the success of the connection
     */
    private boolean checkCategories(){

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean isValid = true;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            else {
                // ifnull turns a missing category description into an empty string, so the filter
                // can upper-case it without a null check.
                sql = "";
                sql += "select \n";
                sql += "     category_name \n";
                sql += "    ,ifnull(category_description,'') as category_description \n";
                sql += "from \n";
                sql += "    category \n";
                sql += "where \n";
                sql += "    firm_id=? \n";

                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id);
                rs = st.executeQuery();

                List<ListStockType> itemCategories = new ArrayList<>();
                List<ListStockType> filteredItemCategories = new ArrayList<>();

                // As with users, each row is built twice so the filtered list and the full list
                // hold separate objects.
                while (rs.next()){
                    itemCategories.add(new ListStockType(
                            rs.getString("category_name"),
                            rs.getString("category_description")
                    ));

                    filteredItemCategories.add(new ListStockType(
                            rs.getString("category_name"),
                            rs.getString("category_description")
                    ));
                }
                // Both lists are replaced only after every row has been read.
                this.itemCategories = itemCategories;
                this.filteredItemCategories = filteredItemCategories;
                rs.close();
                st.close();
            }
        }catch (SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        catch (Exception e){
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        finally {
            if(st!=null) try { st.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
        }
        return isValid;
    }

    /**
     * Method to write the information on to the user interface about categories.
     * Categories are the item stock types
     */
    private void writeCategories(){
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                adapterItemCategory = new AdapterItemCategory();
                ListView listView = (ListView)findViewById(R.id.listView);
                listView.setAdapter(adapterItemCategory);

                if (itemCategories.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);

                info.hideProgress(progress);
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Method to get item skus.
     */
    private void getItems(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress, activity);
                checkItems();
                writeItems();
            }
        }).start();
    }

    /**
     * Method to get the items from online database which are the demanded items from the user interface
     * Items are the item skus
     * @return boolean value that represents the success of the connection
     */
    private boolean checkItems(){

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean isValid = true;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            else {
                // Returns code, description, serial flag, price and currency for each item of the
                // firm, plus a derived stock column. The outer firm_id is bound to
                // ActivityMain.firm_id.
                sql = "";
                sql += "select \n";
                sql += "     i.itemnum \n";
                sql += "    ,i.description \n";
                sql += "    ,i.serial_numbered \n";
                sql += "    ,i.unit_price \n";
                sql += "    ,i.currency_code \n";
                // For serial-numbered items, stock is the count of matching asset rows. For other
                // items it is the sum of consumable quantities. Both count only rows at locations
                // whose location_type is 0, the type the "wharehouse" list shows. Example:
                // consumable rows of 5 and 3 at type-0 locations and 4 at a type-1 location give
                // stock 8; with no rows, ifnull yields 0. A serial_numbered value other than 0 or
                // 1 matches neither branch, so stock is NULL.
                sql += ",case \n";
                sql += "        when i.serial_numbered=1 then \n";
                sql += "        ( \n";
                sql += "                select \n";
                sql += "                ifnull(count(a.assetnum),0) as qty \n";
                sql += "                from \n";
                sql += "                asset a \n";
                sql += "                where \n";
                sql += "                a.firm_id = i.firm_id \n";
                sql += "                and a.itemnum = i.itemnum \n";
                sql += "                and a.location in (select location_code from location where location_type=0) \n";
                sql += "        ) \n";
                sql += "    when i.serial_numbered=0 then \n";
                sql += "            ( \n";
                sql += "                    select \n";
                sql += "                    ifnull(sum(c.quantity),0) as qty \n";
                sql += "                    from \n";
                sql += "                    consumable c \n";
                sql += "                    where \n";
                sql += "                    c.firm_id = i.firm_id \n";
                sql += "                    and c.itemnum = i.itemnum \n";
                sql += "                    and c.location in (select location_code from location where location_type=0) \n";
                sql += "            ) \n";
                sql += "    end as stock \n";
                sql += "from \n";
                sql += "    item i \n";
                sql += "where \n";
                sql += "     firm_id = ? \n";

                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id);
                rs = st.executeQuery();

                List<ListItemSku> itemSkus = new ArrayList<>();
                List<ListItemSku> filteredItemSkus = new ArrayList<>();

                // JDBC returns false or 0 for SQL NULL here, so a NULL stock from the case
                // expression becomes 0 and a NULL price becomes 0.0.
                while (rs.next()){
                    itemSkus.add(new ListItemSku(
                            0,
                            rs.getString("itemnum"),
                            rs.getString("description"),
                            rs.getBoolean("serial_numbered"),
                            rs.getInt("stock"),
                            rs.getFloat("unit_price"),
                            rs.getString("currency_code")
                    ));

                    filteredItemSkus.add(new ListItemSku(
                            0,
                            rs.getString("itemnum"),
                            rs.getString("description"),
                            rs.getBoolean("serial_numbered"),
                            rs.getInt("stock"),
                            rs.getFloat("unit_price"),
                            rs.getString("currency_code")
                    ));
                }
                // As with the other loaders, the fields change only after the full read.
                this.itemSkus = itemSkus;
                this.filteredItemSkus = filteredItemSkus;
                rs.close();
                st.close();
            }
        }catch (SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        catch (Exception e){
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        finally {
            if(st!=null) try { st.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
        }
        return isValid;
    }

    /**
     * Method to write the information on to the user interface about items.
     */
    private void writeItems(){
        // Same UI-thread step as writeUsers, for the SKU list.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                adapterItemSku = new AdapterItemSku();
                ListView listView = (ListView)findViewById(R.id.listView);
                listView.setAdapter(adapterItemSku);

                // Checks the full SKU list to decide whether the "no data" text shows.
                if (itemSkus.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);

                info.hideProgress(progress);
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Method to get locations
     */
    private void getLocations(){
        // Same thread pattern as getCategories; the caller has already checked for internet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress, activity);
                checkLocations();
                writeLocations();
            }
        }).start();
    }

    /**
     * Loads locations for the current firm. Which location_type is kept depends on itemType, so
     * one method serves the warehouse, provider and client lists.
     */
    private boolean checkLocations(){
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean isValid = true;

        try {
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null) info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
            else {
                sql = "";
                sql += "select \n";
                sql += "     location_code \n";
                sql += "    ,location_description \n";
                sql += "    ,location_manager \n";
                sql += "    ,location_type \n";
                sql += "from \n";
                sql += "    location \n";
                sql += "where \n";
                sql += "    firm_id=? \n";

                // Maps wharehouse to type 0, provider to 1 and client to 2 by adding an extra
                // condition. Any other itemType adds no condition, so every location of the firm
                // is returned.
                switch (itemType){
                    case "wharehouse" :
                        sql += "and location_type = 0 \n";
                        break;
                    case "provider" :
                        sql += "and location_type = 1 \n";
                        break;
                    case "client" :
                        sql += "and location_type = 2 \n";
                        break;
                }

                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id);
                rs = st.executeQuery();

                List<ListLocation> locations = new ArrayList<>();
                List<ListLocation> filteredLocations = new ArrayList<>();

                // location_type is kept as an int; AdapterLocation later uses it as an index into
                // the location_type string array.
                while (rs.next()){
                    locations.add(new ListLocation(
                            rs.getString("location_code"),
                            rs.getString("location_description"),
                            rs.getString("location_manager"),
                            rs.getInt("location_type")
                    ));

                    filteredLocations.add(new ListLocation(
                            rs.getString("location_code"),
                            rs.getString("location_description"),
                            rs.getString("location_manager"),
                            rs.getInt("location_type")
                    ));
                }
                // The new lists take effect only once the read has completed without an exception.
                this.locations = locations;
                this.filteredLocations = filteredLocations;
                rs.close();
                st.close();
            }
        }catch (SQLException se){
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        catch (Exception e){
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            isValid = false;
            info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        }
        finally {

            if(st!=null) try { st.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
            if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
        }

        return isValid;
    }

    /**
     * Same UI-thread step as writeUsers, for the location list.
     */
    private void writeLocations(){
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                adapterLocation = new AdapterLocation();
                ListView listView = (ListView)findViewById(R.id.listView);
                listView.setAdapter(adapterLocation);

                if (locations.size() > 0) txtNoData.setVisibility(View.GONE); else txtNoData.setVisibility(View.VISIBLE);

                info.hideProgress(progress);
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Only calls super. Returning to this screen does not reload the list; that takes a
     * pull-to-refresh.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Class to create location view on the type of ListLocation
     */
    private class AdapterLocation extends ArrayAdapter<ListLocation> {
        public AdapterLocation(){
            // The adapter shares the filteredLocations list rather than a copy. Filtering changes
            // the rows by mutating that list; a reload puts a new list in its place, and
            // writeLocations builds a new adapter over it.
            super(activity, R.layout.layout_list_location, filteredLocations);
        }

        /**
         * convertView may be a recycled row still showing an earlier entry, so every text, image,
         * spinner and click listener below is set again for the current entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (itemView == null){
                itemView = getLayoutInflater().inflate(R.layout.layout_list_location, parent,false);
            }

            // Reads from filteredLocations, the list this adapter wraps, so positions follow the
            // current filter.
            ListLocation currentLocation = getItem(position);

            final TextView txtLocationCode = (TextView)itemView.findViewById(R.id.txtLocationCode);
            txtLocationCode.setText(currentLocation.getLocationCode());

            final TextView txtLocationDescription = (TextView)itemView.findViewById(R.id.txtLocationDescription);
            txtLocationDescription.setText(currentLocation.getLocationDescription());

            final TextView txtLocationManager = (TextView)itemView.findViewById(R.id.txtLocationManager);
            txtLocationManager.setText(currentLocation.getLocationManager());

            final TextView txtLocationType = (TextView)itemView.findViewById(R.id.txtLocationType);
            // The stored type picks its label by index, so the value must lie within the bounds of
            // the resource array; the loader's types 0 to 2 are used here.
            String[] locationTypes = getResources().getStringArray(R.array.location_type);
            txtLocationType.setText(locationTypes[currentLocation.getLocationType()]);

            // Hides the row's menu icon and shows the spinner until an image or a fallback
            // drawable replaces it.
            ImageView imViewMenu = (ImageView)itemView.findViewById(R.id.imViewMenuItem);
            imViewMenu.setVisibility(View.GONE);
            final ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            final ImageView imViewLocation = (ImageView)itemView.findViewById(R.id.imViewLocation);

            // The row's ImageView carries the code the row shows, so an image thread started for
            // an earlier entry of a recycled row leaves it alone.
            final String code = txtLocationCode.getText().toString();
            imViewLocation.setTag(code);
            // Without storage permission, no file or database lookup happens; the row shows the
            // location drawable straight away.
            if(ActivityMain.permissionStorage){
                File itemFile = null;
                try {
                    // ClassImage.createItemFile and checkImage's FileOutputStream path have to
                    // name the same file, or a downloaded image is never found by writeImage.
                    itemFile = ClassImage.createItemFile(txtLocationCode.getText().toString(),folder);
                    if(itemFile.exists()){
                        // A cached image is decoded and shown here on the UI thread, with no
                        // database access.
                        Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                        imViewLocation.setImageBitmap(bitmap);
                        progress.setVisibility(View.GONE);
                        hasImage = true;
                    }
                    else{
                        // Every getView call for a row whose file is missing starts its own
                        // download thread; checkImage writes the file, then writeImage displays it
                        // or the fallback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(code);
                                writeImage(code, imViewLocation,progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                imViewLocation.setImageResource(R.drawable.location);
                progress.setVisibility(View.GONE);
            }

            CardView cardView = (CardView)itemView.findViewById(R.id.cardView);

            // Closes the keyboard, then returns the row's values read from its text views.
            // locationType is therefore the label taken from the array, not the stored number.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassInformation.closeKeyBoard(activity, etxtFilter);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("locationCode",txtLocationCode.getText().toString());
                    returnIntent.putExtra("locationDescription",txtLocationDescription.getText().toString());
                    returnIntent.putExtra("locationManager",txtLocationManager.getText().toString());
                    returnIntent.putExtra("locationType",txtLocationType.getText().toString());
                    returnIntent.putExtra("hasImage",hasImage);
                    // RESULT_OK with these extras is this screen's only result; finish then hands
                    // it to the calling activity.
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

            return itemView;
        }

        /**
         * Downloads one image blob and writes it to the firm's folder on external storage. The
         * lookup key is firm_id, an underscore and the code: firm "7" with code "W01" looks up
         * "7_W01". No matching row with a non-null image writes nothing.
         */
        private boolean checkImage(String _locationCode){
            Connection cn = null;
            ResultSet rs = null;
            PreparedStatement pst = null;
            boolean isValid = true;

            try {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
                if (cn == null){
                    ClassInformation info = new ClassInformation();
                    // A null connection shows a toast only. No file is written, so writeImage then
                    // shows the fallback drawable.
                    info.showToast(activity, "Ba\u011flant\u0131 hatas\u0131...", false);
                }
                else {
                    String sql = "";

                    // Chooses the table by itemType. Only location kinds use this adapter, so the
                    // location query is the one that runs; an itemType matching no case leaves sql
                    // empty.
                    switch (itemType){
                        case "itemManager" :
                            sql += "select user_image from user where user_image is not null and user_id=?";
                            break;
                        case "itemCategory" :
                            sql += "select category_image from category where category_image is not null and category_id=?";
                            break;
                        case "itemSku" :
                            sql += "select item_image from item where item_image is not null and item_id=?";
                            break;
                        case "wharehouse" :
                            sql += "select location_image from location where location_image is not null and location_id=?";
                            break;
                        case "provider" :
                            sql += "select location_image from location where location_image is not null and location_id=?";
                            break;
                        case "client" :
                            sql += "select location_image from location where location_image is not null and location_id=?";
                            break;
                    }

                    pst = cn.prepareStatement(sql);
                    pst.setString(1, ActivityMain.firm_id + "_" + _locationCode);
                    rs  = pst.executeQuery();

                    if(rs.next()){
                        Blob b = rs.getBlob(1);
                        // Blob positions start at 1 in JDBC. The length is cast to int, so the
                        // whole image is read into memory at once.
                        byte byteArr[] = b.getBytes(1, (int) b.length());
                        // The folder path has to exist already, or the FileOutputStream throws and
                        // the generic catch logs it. The row then falls back to the drawable.
                        FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/" + folder + "/" + _locationCode + ".jpeg");
                        fout.write(byteArr);
                        fout.close();
                    }
                }
            }catch (SQLException se){
                // Errors in the image download are only logged and never shown to the user. The
                // caller continues with writeImage, which shows the fallback.
                Log.e("JBDC Err", String.valueOf(se.getMessage()));
                isValid = false;
            }
            catch (Exception e){
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                isValid = false;
            }
            finally {

                if(pst!=null) try { pst.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
            }
            return isValid;
        }

        /**
         * Runs on the UI thread once checkImage returns, whether or not the download succeeded.
         */
        private void writeImage(final String _locationCode, final ImageView _imViewLocation , final ProgressBar _progress){
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A row recycled for another entry meanwhile loads that entry's image itself.
                    if (!_locationCode.equals(_imViewLocation.getTag())) return;
                    File itemFile = null;
                    try {
                        itemFile = ClassImage.createItemFile(_locationCode,folder);

                        // Whether the file exists now decides between the downloaded image and the
                        // fallback drawable; this one test covers success, no image stored, and
                        // failure.
                        if(itemFile.exists()) {
                            Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                            _imViewLocation.setImageBitmap(bitmap);
                            _progress.setVisibility(View.GONE);
                            hasImage = true;
                        }
                        else{
                            // When no image could be downloaded, the row shows the same location
                            // drawable as when storage permission is missing.
                            _imViewLocation.setImageResource(R.drawable.location);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Class to create item sku view on the type of ListItemSku
     */
    private class AdapterItemSku extends ArrayAdapter<ListItemSku> {
        /**
         * Wraps filteredItemSkus itself, so the filter's in-place changes show after
         * notifyDataSetChanged.
         */
        public AdapterItemSku(){
            super(activity, R.layout.layout_item, filteredItemSkus);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (itemView == null){
                itemView = getLayoutInflater().inflate(R.layout.layout_item, parent,false);
            }

            ListItemSku currentItem = getItem(position);

            final TextView txtItemSku = (TextView)itemView.findViewById(R.id.txtItemSku);
            txtItemSku.setText(currentItem.getItemSku());

            final TextView txtDescription = (TextView)itemView.findViewById(R.id.txtDescription);
            txtDescription.setText(currentItem.getItemDescription());

            final CheckBox cBoxItemSerialNumbered = (CheckBox)itemView.findViewById(R.id.cBoxItemSerialNumbered);
            // Shows the stored serial-numbered flag; the click handler sends this checkbox state
            // back.
            cBoxItemSerialNumbered.setChecked(currentItem.getItemSerialNumbered());

            final TextView txtUnitPrice = (TextView)itemView.findViewById(R.id.txtUnitPrice);
            // The float price becomes text through String.valueOf: 12.5f shows as "12.5", and the
            // same text is what the click returns.
            txtUnitPrice.setText(String.valueOf(currentItem.getUnitPrice()));

            final TextView txtItemStock = (TextView)itemView.findViewById(R.id.txtStock);
            // The stock number comes from checkItems' derived column.
            txtItemStock.setText("Stock: " + String.valueOf(currentItem.getItemStock()));

            final TextView txtCurrencyCode = (TextView)itemView.findViewById(R.id.txtCurrencyCode);
            txtCurrencyCode.setText(currentItem.getCurrencyCode());

            ImageView imViewMenu = (ImageView)itemView.findViewById(R.id.imViewMenuItem);
            imViewMenu.setVisibility(View.GONE);
            final ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progressItem);
            progress.setVisibility(View.VISIBLE);

            final ImageView imViewItem = (ImageView)itemView.findViewById(R.id.imViewItem);

            // Tags the image view with the SKU so a late download for an earlier entry of this
            // recycled row does not overwrite it.
            final String code = txtItemSku.getText().toString();
            imViewItem.setTag(code);
            // Without storage permission the generic item drawable shows straight away; otherwise
            // the cached file is shown or downloaded as in the location rows.
            if(ActivityMain.permissionStorage){
                File itemFile = null;
                try {
                    itemFile = ClassImage.createItemFile(txtItemSku.getText().toString(),folder);
                    if(itemFile.exists()){
                        Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                        imViewItem.setImageBitmap(bitmap);
                        progress.setVisibility(View.GONE);
                        hasImage = true;
                    }
                    else{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(code);
                                writeImage(code, imViewItem,progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                imViewItem.setImageResource(R.drawable.item);
                progress.setVisibility(View.GONE);
            }

            CardView cardView = (CardView)itemView.findViewById(R.id.cardView);

            // Returns the SKU's fields as shown in the row; unitPrice is sent as the displayed
            // string, and the shared hasImage flag goes under the "itemImage" key.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassInformation.closeKeyBoard(activity, etxtFilter);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemSku",txtItemSku.getText().toString());
                    returnIntent.putExtra("itemDescription",txtDescription.getText().toString());
                    returnIntent.putExtra("itemSerialNumbered",cBoxItemSerialNumbered.isChecked());
                    returnIntent.putExtra("itemImage",hasImage);
                    returnIntent.putExtra("unitPrice",txtUnitPrice.getText().toString());
                    returnIntent.putExtra("currencyCode",txtCurrencyCode.getText().toString());
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

            return itemView;
        }

        /**
         * Downloads the SKU's image for firm_id_sku from the item table into the ITEM folder. The
         * two other cases here do not arise while itemType is itemSku.
         */
        private boolean checkImage(String _itemSku){
            Connection cn = null;
            ResultSet rs = null;
            PreparedStatement pst = null;
            boolean isValid = true;

            try {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
                // A null connection shows a toast and writes no file, so the row falls back to the
                // item drawable.
                if (cn == null){
                    ClassInformation info = new ClassInformation();
                    info.showToast(activity, "Ba\u011flant\u0131 hatas\u0131...", false);
                }
                else {
                    String sql = "";

                    switch (itemType){
                        case "itemManager" :
                            sql += "select user_image from user where user_image is not null and user_id=?";
                            break;
                        case "itemCategory" :
                            sql += "select category_image from category where category_image is not null and category_id=?";
                            break;
                        case "itemSku" :
                            sql += "select item_image from item where item_image is not null and item_id=?";
                            break;
                    }

                    pst = cn.prepareStatement(sql);
                    pst.setString(1, ActivityMain.firm_id + "_" + _itemSku);
                    rs  = pst.executeQuery();

                    if(rs.next()){
                        Blob b = rs.getBlob(1);
                        byte byteArr[] = b.getBytes(1, (int) b.length());
                        // Must resolve to the same file that ClassImage.createItemFile(sku,
                        // folder) checks in writeImage.
                        FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/" + folder + "/" + _itemSku + ".jpeg");
                        fout.write(byteArr);
                        fout.close();
                    }
                }
            }catch (SQLException se){
                // Failures are only logged; writeImage still runs and shows the item drawable.
                Log.e("JBDC Err", String.valueOf(se.getMessage()));
                isValid = false;
            }
            catch (Exception e){
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                isValid = false;
            }
            finally {

                if(pst!=null) try { pst.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
            }
            return isValid;
        }

        /**
         * UI-thread step after the download. The tag check drops the result if the row now shows a
         * different SKU.
         */
        private void writeImage(final String _itemSku, final ImageView _imViewItem , final ProgressBar _progress){
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!_itemSku.equals(_imViewItem.getTag())) return;
                    File itemFile = null;
                    try {
                        itemFile = ClassImage.createItemFile(_itemSku,folder);

                        // The existence test decides between the downloaded image and the item
                        // drawable.
                        if(itemFile.exists()) {
                            Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                            _imViewItem.setImageBitmap(bitmap);
                            _progress.setVisibility(View.GONE);
                            hasImage = true;
                        }
                        else{
                            _imViewItem.setImageResource(R.drawable.item);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Class to create item category view on the type of ListStockType
     */
    private class AdapterItemCategory extends ArrayAdapter<ListStockType> {
        /**
         * Wraps filteredItemCategories so the filter's changes reach the list view.
         */
        public AdapterItemCategory(){
            super(activity, R.layout.layout_list_item_category, filteredItemCategories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (itemView == null){
                itemView = getLayoutInflater().inflate(R.layout.layout_list_item_category, parent,false);
            }

            ListStockType currentStockType = getItem(position);

            final TextView txtItemStockType = (TextView)itemView.findViewById(R.id.txtItemStockType);
            txtItemStockType.setText(currentStockType.getStockTypeName());

            final TextView txtItemStockTypeDescription = (TextView)itemView.findViewById(R.id.txtItemStockTypeDescription);
            txtItemStockTypeDescription.setText(currentStockType.getStockTypeDescription());

            final ImageView imViewItemManager = (ImageView)itemView.findViewById(R.id.imViewItemManager);

            ImageView imViewMenu = (ImageView)itemView.findViewById(R.id.imViewMenuItem);
            imViewMenu.setVisibility(View.GONE);
            final ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            // Tags the image view with the category name so that a late image for an earlier entry
            // in this recycled row is ignored.
            final String code = txtItemStockType.getText().toString();
            imViewItemManager.setTag(code);
            if(ActivityMain.permissionStorage){
                File itemFile = null;
                try {
                    // The folder is written as the literal "CATEGORY" here, while writeImage uses
                    // the folder field. The two agree because onCreate sets folder to "CATEGORY"
                    // for this kind.
                    itemFile = ClassImage.createItemFile(txtItemStockType.getText().toString(),"CATEGORY");
                    if(itemFile.exists()){
                        Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                        imViewItemManager.setImageBitmap(bitmap);
                        // Unlike the location and SKU rows, category rows do not set hasImage, and
                        // the click returns only the category name.
                        progress.setVisibility(View.GONE);
                    }
                    else{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(code);
                                writeImage(code, imViewItemManager,progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                imViewItemManager.setImageResource(R.drawable.category);
                progress.setVisibility(View.GONE);
            }

            CardView cardView = (CardView)itemView.findViewById(R.id.cardView);

            // Only the category name goes back to the caller, under the key "itemCategory".
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassInformation.closeKeyBoard(activity, etxtFilter);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemCategory",txtItemStockType.getText().toString());
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

            return itemView;
        }

        /**
         * Downloads the category image stored under firm_id, an underscore and the category name.
         * Unlike the location and SKU versions, it reports a null connection and errors in
         * snackbars as well as in the log.
         */
        private boolean checkImage(String _categoryName){
            Connection cn = null;
            ResultSet rs = null;
            PreparedStatement pst = null;
            boolean isValid = true;

            try {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
                if (cn == null){
                    ClassInformation info = new ClassInformation();
                    info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
                }
                else {
                    String sql = "";

                    switch (itemType){
                        case "itemManager" :
                            sql += "select user_image from user where user_image is not null and user_id=?";
                            break;
                        case "itemCategory" :
                            sql += "select category_image from category where category_image is not null and category_id=?";
                            break;
                    }

                    pst = cn.prepareStatement(sql);
                    // The key joins the firm id and the category name, so the name as loaded must
                    // equal the stored id suffix for a match.
                    pst.setString(1, ActivityMain.firm_id + "_" + _categoryName);
                    rs  = pst.executeQuery();

                    if(rs.next()){
                        Blob b = rs.getBlob(1);
                        byte byteArr[] = b.getBytes(1, (int) b.length());
                        FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/" + folder + "/" + _categoryName + ".jpeg");
                        fout.write(byteArr);
                        fout.close();
                    }
                }
            }catch (SQLException se){
                Log.e("JBDC Err", String.valueOf(se.getMessage()));
                isValid = false;
                info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            }
            catch (Exception e){
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                isValid = false;
                info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            }
            finally {

                if(pst!=null) try { pst.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
            }
            return isValid;
        }

        /**
         * Runs on the UI thread after the download attempt and ignores rows that have been rebound
         * to another category.
         */
        private void writeImage(final String _categoryName, final ImageView _imViewCategory , final ProgressBar _progress){
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!_categoryName.equals(_imViewCategory.getTag())) return;
                    File itemFile = null;
                    try {
                        itemFile = ClassImage.createItemFile(_categoryName,folder);

                        if(itemFile.exists()) {
                            Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                            _imViewCategory.setImageBitmap(bitmap);
                            _progress.setVisibility(View.GONE);
                        }
                        else{
                            // No image stored, or a failed download, leaves no file, so the
                            // category drawable shows.
                            _imViewCategory.setImageResource(R.drawable.category);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Class to create item manager view on the type of ListItemManager
     */
    private class AdapterItemManager extends ArrayAdapter<ListItemManager> {
        /**
         * Wraps filteredItemManagers so filtering and reloads reach the list through this adapter.
         */
        public AdapterItemManager(){
            super(activity, R.layout.layout_list_item_manager, filteredItemManagers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (itemView == null){
                itemView = getLayoutInflater().inflate(R.layout.layout_list_item_manager, parent,false);
            }

            ListItemManager currentManager = getItem(position);

            final TextView txtItemManagerId = (TextView)itemView.findViewById(R.id.txtItemManagerId);
            txtItemManagerId.setText(currentManager.getManagerId());

            final TextView txtItemManagerName = (TextView)itemView.findViewById(R.id.txtItemManagerName);
            txtItemManagerName.setText(currentManager.getManagerName());

            final TextView txtFirmId = (TextView)itemView.findViewById(R.id.txtFirmId);
            txtFirmId.setText(currentManager.getFirmId());

            final TextView txtFirmName = (TextView)itemView.findViewById(R.id.txtFirmName);
            txtFirmName.setText(currentManager.getFirmName());

            final ImageView imViewItemManager = (ImageView)itemView.findViewById(R.id.imViewItemManager);
            // This icon shows only while a download is pending or after an IOException; every
            // other path below replaces it with a bitmap or the profile drawable.
            imViewItemManager.setImageResource(currentManager.getManagerIcon());

            ImageView imViewMenu = (ImageView)itemView.findViewById(R.id.imViewMenuItem);
            imViewMenu.setVisibility(View.GONE);
            final ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            // Tags the image view with the user code that writeImage compares before drawing.
            final String code = txtItemManagerId.getText().toString();
            imViewItemManager.setTag(code);
            if(ActivityMain.permissionStorage){
                File itemFile = null;
                try {
                    // Uses the literal "USER" folder, matching the folder onCreate sets for item
                    // managers and the fixed path in checkImage.
                    itemFile = ClassImage.createItemFile(txtItemManagerId.getText().toString(),"USER");
                    if(itemFile.exists()){
                        Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                        imViewItemManager.setImageBitmap(bitmap);
                        progress.setVisibility(View.GONE);
                    }
                    else{
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(code);
                                writeImage(code, imViewItemManager,progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                imViewItemManager.setImageResource(R.drawable.profile);
                progress.setVisibility(View.GONE);
            }

            CardView cardView = (CardView)itemView.findViewById(R.id.cardView);

            // Returns the manager's id and name to the caller under "itemManagerId" and
            // "itemManagerName".
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClassInformation.closeKeyBoard(activity, etxtFilter);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("itemManagerId",txtItemManagerId.getText().toString());
                    returnIntent.putExtra("itemManagerName",txtItemManagerName.getText().toString());
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

            return itemView;
        }

        /**
         * Always queries the user table, whatever itemType is, using firm_id, an underscore and
         * the user code. It writes the blob under a fixed USER folder instead of the folder field.
         */
        private boolean checkImage(String _userCode){
            Connection cn = null;
            ResultSet rs = null;
            PreparedStatement pst = null;
            boolean isValid = true;

            try {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
                if (cn == null){
                    ClassInformation info = new ClassInformation();
                    info.showSnack(activity, swipeRefresh, getString(R.string.connectionNull), R.color.colorError, R.color.colorWhite);
                }
                else {
                    String sql = "";

                    sql += "select user_image from user where user_image is not null and user_id=?";

                    pst = cn.prepareStatement(sql);
                    pst.setString(1, ActivityMain.firm_id + "_" + _userCode);
                    rs  = pst.executeQuery();

                    if(rs.next()){
                        Blob b = rs.getBlob(1);
                        byte byteArr[] = b.getBytes(1, (int) b.length());
                        // The same firm, USER and code path that createItemFile(userCode, "USER")
                        // has to resolve to for writeImage to find the file.
                        FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/USER/" + _userCode + ".jpeg");
                        fout.write(byteArr);
                        fout.close();
                    }
                }
            }catch (SQLException se){
                Log.e("JBDC Err", String.valueOf(se.getMessage()));
                isValid = false;
                info.showSnack(activity, swipeRefresh, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            }
            catch (Exception e){
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                isValid = false;
                info.showSnack(activity, swipeRefresh,  "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            }
            finally {
                if(pst!=null) try { pst.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(rs!=null) try { rs.close(); } catch (SQLException e) { Log.e("Class.forName Err", String.valueOf(e.getMessage())); }
                if(cn!=null) try { cn.close(); } catch (SQLException e) { Log.e("Connection Err", String.valueOf(e.getMessage())); }
            }
            return isValid;
        }

        /**
         * UI-thread step after the user image download; a row rebound to another user ignores the
         * result.
         */
        private void writeImage(final String _userCode, final ImageView _imViewItemManager , final ProgressBar _progress){
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!_userCode.equals(_imViewItemManager.getTag())) return;
                    File itemFile = null;
                    try {
                        itemFile = ClassImage.createItemFile(_userCode,"USER");

                        if(itemFile.exists()) {
                            Bitmap bitmap = ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath());
                            _imViewItemManager.setImageBitmap(bitmap);
                            _progress.setVisibility(View.GONE);
                        }
                        else{
                            // Without a downloaded file, the profile drawable replaces the icon
                            // set in getView.
                            _imViewItemManager.setImageResource(R.drawable.profile);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
