/*
 * Shows one inventory report, chosen by the "reportName" argument, as a scrollable table with
 * fixed headers, and exports it to a spreadsheet file. On creation a worker thread runs checkItem,
 * which opens a JDBC connection, runs the SQL for that report and fills one of eight list fields.
 * writeItem then moves to the UI thread, gives the matching inner adapter to a new TableFixHeaders
 * and hides the progress dialog. The adapters read those same lists and share oldRow, newRow and
 * allowAnimation to hide or show the export button while scrolling. Export goes through a storage
 * permission check, then ClassExportReport, then a snackbar whose action opens the written .xls
 * file.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassExportReport;
import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.lists.ReportAssetInventory;
import com.lorrerex.inventory.lists.ReportMinMaxStock;
import com.lorrerex.inventory.lists.ReportMovement;
import com.lorrerex.inventory.lists.ReportUserAccess;
import com.lorrerex.inventory.lists.ReportWhareHouseStock;
import com.lorrerex.inventory.tableFixHeaders.SampleTableAdapter;
import com.lorrerex.inventory.tableFixHeaders.TableFixHeaders;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FragmentReport extends Fragment
{
    /**
     * The fragment's own root view, taken in onActivityCreated. writeItem finds the table
     * container and the no-data text inside it, and the snackbars anchor to it.
     */
    private View view;
    /**
     * The host activity, stored once in onActivityCreated. checkItem uses it on the worker thread
     * for string resources and the driver name. It also holds the title, the export button and the
     * edit menu, which sit outside this fragment's layout.
     */
    private Activity activity;
    private ClassInformation info;
    /**
     * The progress dialog is created and dismissed in onActivityCreated. The worker thread in
     * getItem shows it again, and writeItem hides it once the table is attached, or when the
     * fragment is no longer added.
     */
    private ProgressDialog progress;
    /**
     * exportReport, checkItem and writeItem each compare this name with the same eight string
     * resources, in the same order, to pick their branch. A name that matches none of them runs no
     * query, sets no adapter and exports nothing. A new report kind needs a branch in all three.
     */
    private String reportName;
    /**
     * The export button from the activity layout. The adapters hide and show it while scrolling,
     * and onResume and a long press on the table show it again.
     */
    private FloatingActionButton fabExport;

    /**
     * There is one result list per report kind. checkItem clears and refills only the list that
     * matches reportName, so in any one fragment the other seven stay empty as created here. That
     * is what lets writeItem test all eight together for the no-data message. The adapters read
     * these lists by row index on the UI thread.
     */
    List<tableItem> itemReportData = new ArrayList<tableItem>();
    List<ReportWhareHouseStock> whStockReportData = new ArrayList<ReportWhareHouseStock>();
    List<ReportAssetInventory> assetInventoryReportData = new ArrayList<ReportAssetInventory>();
    List<ReportMovement> assetMovementReportData = new ArrayList<ReportMovement>();
    /**
     * Serial and consumable transactions share the ReportMovement row type. For consumables,
     * checkItem puts "-" in the asset number slot.
     */
    List<ReportMovement> consumableMovementReportData = new ArrayList<ReportMovement>();
    List<ReportUserAccess> userAccessReportData = new ArrayList<ReportUserAccess>();
    /**
     * Minimum and maximum stock share ReportMinMaxStock. Its single limit value holds min_stock in
     * this list and max_stock in the next.
     */
    List<ReportMinMaxStock> minStockReportData = new ArrayList<ReportMinMaxStock>();
    List<ReportMinMaxStock> maxStockReportData = new ArrayList<ReportMinMaxStock>();

    /**
     * Holds the row index of the last getCellString call from any adapter, and newRow is compared
     * with it to tell the scroll direction. Header cells pass -1 and update it too.
     */
    private int oldRow = 0;
    private int newRow = 0;
    /**
     * Stays false while the table first lays out, so the first burst of cell requests cannot hide
     * the export button. writeItem sets it to true 1000 ms after attaching the table.
     */
    private boolean allowAnimation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without attaching it to the container. The table itself is built
        // and added later by writeItem, once the data has loaded.
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The title text, the export button and the edit menu are looked up through the activity,
        // not through this fragment's view, because they belong to the activity layout.
        activity = getActivity();
        view = getView();
        info = new ClassInformation();

        //region PROGRESS
        this.progress = info.startProgress(activity, this.progress);
        // The dialog is created and dismissed at once so that the same instance is in the field
        // when the worker thread started by getItem shows it again.
        this.progress.dismiss();
        //endregion

        reportName = this.getArguments().getString("reportName");

        final TextView txtTitle = (TextView)activity.findViewById(R.id.txtTitle);

        // The title shows the report name read from the arguments just above. Every later branch
        // compares this same string with the report names in the string resources.
        txtTitle.setText(reportName);

        // Loading starts only when info reports a connection. Otherwise no worker thread runs, no
        // table is attached and the progress dialog stays dismissed. The export button still
        // responds, working on the empty lists.
        if (info.checkForInternet(activity))
        {
            getItem();
        }

        //region Fab Export Report Data
        fabExport = (FloatingActionButton)activity.findViewById(R.id.fabExport);
        // Each tap checks storage permissions first. If one is missing, a request is made and the
        // export continues in onRequestPermissionsResult instead of here.
        fabExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Check Permission
                if(checkForPermission())
                {
                    exportReport();
                }
            }
        });
        //endregion
    }

    /**
     * Passes the list that belongs to the current report, together with the report name, to
     * ClassExportReport. On a true result, a success snackbar shows the folder
     * defaultDirectory/firm_id/EXPORT, and its action later looks there for the report name plus
     * .xls. On a false result nothing is shown here.
     */
    private void exportReport()
    {
        if(reportName.equals(getString(R.string.repProduct)))
        {
            // Product report: exports itemReportData, one row per item of the firm.
            if(ClassExportReport.exportReport(activity ,fabExport , reportName, itemReportData))
            {
                // The message puts the folder on a second line. showSnack raises the text limit to
                // ten lines so the path is not cut short.
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT",
                        R.color.colorSuccess ,
                        R.color.colorWhite,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repWharehouseStock)))
        {
            // Warehouse stock: one row per item and type-0 location, with the counted or summed
            // quantity.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,whStockReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT" ,
                        R.color.colorSuccess ,
                        R.color.colorWhite ,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repMinStock)))
        {
            // Minimum stock: only the items whose stock is below a positive minimum, as filtered
            // by the query.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,minStockReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT" ,
                        R.color.colorSuccess ,
                        R.color.colorWhite ,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repMaxStock)))
        {
            // Maximum stock: only the items whose stock is above a positive maximum.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,maxStockReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT" ,
                        R.color.colorSuccess ,
                        R.color.colorWhite ,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repSerial)))
        {
            // Serial inventory: one row per asset, with its current location.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,assetInventoryReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT" ,
                        R.color.colorSuccess ,
                        R.color.colorWhite ,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repSerialTransaction)))
        {
            // Serial movements: one row per asset transaction.
            if(ClassExportReport.exportReport(activity ,fabExport , reportName ,assetMovementReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT",
                        R.color.colorSuccess,
                        R.color.colorWhite,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repConsumableTransaction)))
        {
            // Consumable movements: one row per consumable transaction, each with its own
            // quantity.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,consumableMovementReportData))
            {
                showSnack(activity , view ,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT",
                        R.color.colorSuccess ,
                        R.color.colorWhite ,
                        reportName);
            }
        }
        else if(reportName.equals(getString(R.string.repUserRights)))
        {
            // User rights: one row per user of the firm, with five right flags.
            if(ClassExportReport.exportReport(activity , fabExport , reportName ,userAccessReportData))
            {
                showSnack(activity , view,
                        getString(R.string.successReportExpot) + "\n" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT",
                        R.color.colorSuccess,
                        R.color.colorWhite,
                        reportName);
            }
        }
    }

    /**
     * Builds and shows a long snackbar with the given background and text colours, plus an action
     * that opens the exported .xls file in another app. All of it runs inside runOnUiThread, so it
     * can be called from any thread. Colours and the action text colour are resolved through
     * _activity's resources.
     */
    private void showSnack(final Activity _activity, final View _view , final String _message , final int _bgColor , final int _textColor , final String _reportName)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Snackbar sb;

                sb = Snackbar.make(_view, _message , Snackbar.LENGTH_LONG);
                // The action text uses the accent colour, while the bar and the message take the
                // colours passed in.
                sb.setActionTextColor(_activity.getResources().getColor(R.color.colorAccent));

                View sbView = sb.getView();
                sbView.setBackgroundColor(_activity.getResources().getColor(_bgColor));

                // The message TextView is reached through the design library's snackbar_text id,
                // so its colour and line limit can be changed.
                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(_activity.getResources().getColor(_textColor));

                // Ten lines leave room for the success message plus the export path on its own
                // line.
                textView.setMaxLines(10);
                sb.show();

                // The action is set after show(). When tapped, it rebuilds the file path from
                // ActivityMain's static values and the reportName field instead of receiving it
                // from exportReport.
                sb.setAction(getString(R.string.openExport), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The path is external storage root, defaultDirectory, firm_id, EXPORT,
                        // then the report name with .xls. For example, directory D, firm 7 and
                        // report Stock give <root>/D/7/EXPORT/Stock.xls.
                        File file = new File(Environment.getExternalStorageDirectory() + "/"+ ActivityMain.defaultDirectory +"/" + ActivityMain.firm_id + "/EXPORT/" + reportName + ".xls");

                        if (file.exists()) {
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            // The extension is everything after the last dot of the file name, so
                            // Stock.xls gives xls. MimeTypeMap turns that into a MIME type, and it
                            // returns null for an extension it does not know.
                            String extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
                            String mimeType = myMime.getMimeTypeFromExtension(extension);
                            try{
                                Intent newIntent = new Intent();
                                newIntent.setAction(Intent.ACTION_VIEW);

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    // setFlags replaces any earlier flags. The read grant lets the
                                    // viewing app open the content URI without storage permission
                                    // of its own.
                                    newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // From Android N on, files are shared with other apps through the FileProvider
                                    Uri finalFile = FileProvider.getUriForFile(getContext(),
                                            "com.lorrerex.inventory.fileProvider", file);
                                    newIntent.setDataAndType(finalFile,mimeType);
                                }
                                else
                                {
                                    newIntent.setDataAndType(Uri.fromFile(file),mimeType);
                                }
                                // With no app installed for the MIME type, startActivity throws
                                // ActivityNotFoundException, which the catch below turns into an
                                // error snackbar.
                                startActivity(newIntent);

                            } catch (ActivityNotFoundException ex)
                            {
                                info.showSnack(activity , view, getString(R.string.noActivityFound) , R.color.colorError , R.color.colorWhite);
                            }
                        }
                        else
                        {
                            // If the file is missing, for example because the export folder was
                            // cleared since the export, an error snackbar is shown instead of
                            // starting an intent.
                            info.showSnack(activity , view, getString(R.string.fileNotFound) , R.color.colorError , R.color.colorWhite);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the load off the UI thread because the JDBC calls block on the network. The order
     * matters: the dialog is shown first, then checkItem fills the list, and only after that does
     * writeItem post the table building to the UI thread. The adapter therefore never reads a list
     * that is still being filled. writeItem runs whether or not checkItem succeeded.
     */
    private void getItem()
    {
        new Thread(new Runnable() {
            public void run() {

                info.showProgress(progress , activity);

                checkItem();

                writeItem();
            }
        }).start();
    }

    /**
     * Loads the JDBC driver named in the string resources, connects with the three connection
     * values held by ActivityMain, and runs the one query that matches reportName. Each result row
     * becomes an object in that report's list. Every query filters by firm_id through a bound
     * placeholder. Returns false after any exception, which is logged and shown in a snackbar.
     * Returns true otherwise, including when the connection is null and only a toast is shown.
     */
    private boolean checkItem()
    {
        // Starts as true; only the two catch blocks set it to false.
        boolean isValid = true;
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // Each branch appends its query to this string. The newlines only break the text into
        // lines and do not change the SQL.
        String sql = "";

        try
        {
            // Class.forName loads the driver class, which registers itself with DriverManager as
            // JDBC drivers do, so getConnection below can find it. A wrong class name throws
            // ClassNotFoundException, which the generic catch handles.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            // The three values fill the URL, user and password arguments of
            // DriverManager.getConnection, in that order.
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            // A null connection only triggers a toast. No branch runs, the lists keep whatever
            // they held, and the method still returns true.
            if(cn == null)
            {
                info.showToast(activity, "Bağlantı hatası...", false);
            }
            else
            {
                // Product report: every item of the firm with category, manager, price, currency
                // and stock limits, sorted by item number.
                if(reportName.equals(activity.getString(R.string.repProduct)))
                {
                    //region SQL
                    sql += "SELECT \n";
                    sql += "     itemnum \n";
                    sql += "    ,description \n";
                    sql += "    ,serial_numbered \n";
                    sql += "    ,category \n";
                    sql += "    ,item_manager \n";
                    sql += "    ,unit_price \n";
                    sql += "    ,currency_code \n";
                    sql += "    ,min_stock \n";
                    sql += "    ,max_stock \n";
                    sql += "FROM item i where i.firm_id=?\n";
                    sql += "order by i.itemnum asc ";
                    //endregion

                    st = cn.prepareStatement(sql);
                    // firm_id is bound as a string into the single placeholder of the firm filter.
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    // Clearing before the loop means a repeated run replaces the rows instead of
                    // appending to them.
                    itemReportData.clear();

                    while (rs.next())
                    {
                        // JDBC getters turn SQL NULL into false for getBoolean, 0 for getInt and
                        // getFloat, and null for getString. A missing limit therefore shows as 0
                        // and a missing text as null.
                        itemReportData.add(new tableItem(
                            rs.getString("itemnum"),
                            rs.getString("description"),
                            rs.getBoolean("serial_numbered"),
                            rs.getString("category"),
                            rs.getString("item_manager"),
                            rs.getFloat("unit_price"),
                            rs.getString("currency_code"),
                            rs.getInt("min_stock"),
                            rs.getInt("max_stock")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repWharehouseStock)))
                {
                    //region SQL
                    sql += "select * from ( \n";
                    // Warehouse stock is two grouped queries joined by UNION ALL and sorted by
                    // item. The first counts serial assets per item and location, the second sums
                    // consumable quantities per item and location, and both keep only locations
                    // with location_type 0. For example, three assets of item A in L1 give one row
                    // with qty 3, and consumables of item B with 5 and 2 in L1 give qty 7.
                    sql += "select \n";
                    sql += " i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,l.location_code \n";
                    sql += "    ,l.location_description \n";
                    sql += "    ,i.min_stock \n";
                    sql += "    ,i.max_stock \n";
                    // count adds one for each asset row in the group, so qty for serial items is
                    // the number of assets at that location.
                    sql += "    ,count(a.assetnum) as qty \n";
                    sql += "from \n";
                    sql += "     item i \n";
                    sql += "    ,location l \n";
                    sql += "    ,asset a \n";
                    sql += "where \n";
                    sql += "        i.firm_id=? \n";
                    sql += "    and a.firm_id = i.firm_id \n";
                    sql += "    and a.itemnum = i.itemnum \n";
                    sql += "    and l.firm_id = i.firm_id \n";
                    sql += "    and l.location_code = a.location \n";
                    // Both halves share this filter, so locations of any other type are left out
                    // of the stock figures.
                    sql += "    and l.location_type = 0 \n";
                    sql += "group by \n";
                    sql += "     i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,l.location_code \n";
                    sql += "    ,l.location_description \n";
                    sql += "    ,i.min_stock \n";
                    sql += "    ,i.max_stock \n";
                    // UNION ALL keeps every row from both halves. An item that has both assets and
                    // consumables at one location shows up twice, once per half.
                    sql += "union all \n";
                    sql += "select \n";
                    sql += "     i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,l.location_code \n";
                    sql += "    ,l.location_description \n";
                    sql += "    ,i.min_stock \n";
                    sql += "    ,i.max_stock \n";
                    // The consumable half sums the quantity column instead of counting rows, so
                    // one consumable row can stand for many units.
                    sql += "    ,sum(c.quantity) as qty \n";
                    sql += "from \n";
                    sql += "     item i \n";
                    sql += "    ,location l \n";
                    sql += "    ,consumable c \n";
                    sql += "where \n";
                    sql += "        i.firm_id=? \n";
                    sql += "    and c.firm_id = i.firm_id \n";
                    sql += "    and c.itemnum = i.itemnum \n";
                    sql += "    and l.firm_id = i.firm_id \n";
                    sql += "    and l.location_code = c.location \n";
                    sql += "    and l.location_type = 0 \n";
                    sql += "group by \n";
                    sql += "     i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,l.location_code \n";
                    sql += "    ,l.location_description \n";
                    sql += "    ,i.min_stock \n";
                    sql += "    ,i.max_stock \n";
                    // The outer select exists only to sort the combined rows by itemnum. The order
                    // of locations within one item is not fixed.
                    sql += ") t order by t.itemnum \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    // Each half has its own placeholder, and both are bound to the same firm_id.
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    st.setString(2, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    whStockReportData.clear();

                    while (rs.next()) {
                        // Each row carries its location code, location description and the counted
                        // or summed qty next to the item's stock limits.
                        whStockReportData.add(new ReportWhareHouseStock(
                                rs.getString("itemnum"),
                                rs.getString("description"),
                                rs.getBoolean("serial_numbered"),
                                rs.getString("category"),
                                rs.getString("item_manager"),
                                rs.getString("location_code"),
                                rs.getString("location_description"),
                                rs.getInt("qty"),
                                rs.getInt("min_stock"),
                                rs.getInt("max_stock")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repMinStock)))
                {
                    //region SQL
                    sql +="select  \n";
                    // Minimum stock: serial items (serial_numbered = 1) count their assets in
                    // type-0 locations, and other items (serial_numbered = 0) sum their consumable
                    // quantities there. Only items with a positive min_stock take part. The outer
                    // WHERE keeps rows whose stock is below the minimum. Example: min_stock 5 with
                    // 3 assets gives stock 3, so the row is kept.
                    sql +="t.*  \n";
                    sql +="from  \n";
                    sql +="(  \n";
                    sql +="select  \n";
                    sql +="     i.itemnum  \n";
                    sql +="    ,i.description \n";
                    sql +="    ,i.serial_numbered \n";
                    sql +="    ,i.category \n";
                    sql +="    ,i.item_manager \n";
                    // The ifnull here only affects the selected value, since the WHERE below
                    // already requires min_stock to be non-null and above zero.
                    sql +="    ,ifnull(i.min_stock,0) as min_stock \n";
                    // A correlated subquery counts, per item, the assets whose location is one of
                    // the firm's type-0 location codes. count over no rows gives 0.
                    sql +="    ,ifnull((select count(assetnum) from asset where firm_id=i.firm_id and itemnum=i.itemnum   \n";
                    sql +="         and location in (select location_code from location where location_type=0 and firm_id=i.firm_id)),0) as stock  \n";
                    sql +="from  \n";
                    sql +="     item i  \n";
                    sql +="where  \n";
                    sql +="        i.firm_id=?  \n";
                    sql +="    and i.serial_numbered = 1 \n";
                    sql +="    and (i.min_stock is not null and i.min_stock>0) \n";
                    // Plain UNION drops duplicate rows. The two halves cannot return the same
                    // item, since they require different serial_numbered values.
                    sql +="union  \n";
                    sql +="select  \n";
                    sql +="     i.itemnum  \n";
                    sql +="    ,i.description \n";
                    sql +="    ,i.serial_numbered \n";
                    sql +="    ,i.category \n";
                    sql +="    ,i.item_manager \n";
                    sql +="    ,ifnull(i.min_stock,0) as min_stock \n";
                    // sum over no rows gives NULL, and ifnull turns it into 0. An item with a
                    // minimum and no consumables at all is therefore listed with stock 0.
                    sql +="    ,ifnull((select sum(quantity) from consumable where firm_id=i.firm_id and itemnum=i.itemnum   \n";
                    sql +="         and location in (select location_code from location where location_type=0 and firm_id=i.firm_id)),0) as stock  \n";
                    sql +="from  \n";
                    sql +="     item i  \n";
                    sql +="where  \n";
                    sql +="    i.firm_id=?  \n";
                    sql +="    and i.serial_numbered = 0  \n";
                    sql +="    and (i.min_stock is not null and i.min_stock>0) \n";
                    sql +=") t  \n";
                    // The test is strict, so an item exactly at its minimum, such as stock 5 with
                    // min_stock 5, is not listed.
                    sql +="where t.stock < t.min_stock \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    // Two placeholders, one for each half of the union, both bound to firm_id.
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    st.setString(2, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    minStockReportData.clear();

                    while (rs.next())
                    {
                        // min_stock goes into the shared limit slot of ReportMinMaxStock, next to
                        // the computed stock.
                        minStockReportData.add(new ReportMinMaxStock(
                            rs.getString("itemnum"),
                            rs.getString("description"),
                            rs.getBoolean("serial_numbered"),
                            rs.getString("category"),
                            rs.getString("item_manager"),
                            rs.getInt("min_stock"),
                            rs.getInt("stock")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repMaxStock)))
                {
                    //region SQL
                    sql +="select  \n";
                    // Maximum stock works like the minimum report but uses max_stock and keeps
                    // rows whose stock exceeds it. Example: max_stock 10 with a consumable sum of
                    // 12 is listed, while a sum of exactly 10 is not. Items with no stock get 0
                    // through ifnull and never pass the greater-than test.
                    sql +="t.*  \n";
                    sql +="from  \n";
                    sql +="(  \n";
                    sql +="select  \n";
                    sql +="     i.itemnum  \n";
                    sql +="    ,i.description \n";
                    sql +="    ,i.serial_numbered \n";
                    sql +="    ,i.category \n";
                    sql +="    ,i.item_manager \n";
                    sql +="    ,ifnull(i.max_stock,0) as max_stock \n";
                    // The serial half counts the item's assets over the same type-0 locations as
                    // the stock report.
                    sql +="    ,ifnull((select count(assetnum) from asset where firm_id=i.firm_id and itemnum=i.itemnum   \n";
                    sql +="         and location in (select location_code from location where location_type=0 and firm_id=i.firm_id)),0) as stock  \n";
                    sql +="from  \n";
                    sql +="     item i  \n";
                    sql +="where  \n";
                    sql +="        i.firm_id=?  \n";
                    sql +="    and i.serial_numbered = 1 \n";
                    sql +="    and (i.max_stock is not null and i.max_stock>0) \n";
                    sql +="union  \n";
                    sql +="select  \n";
                    sql +="     i.itemnum  \n";
                    sql +="    ,i.description \n";
                    sql +="    ,i.serial_numbered \n";
                    sql +="    ,i.category \n";
                    sql +="    ,i.item_manager \n";
                    sql +="    ,ifnull(i.max_stock,0) as max_stock \n";
                    // The consumable half sums quantities over those same locations. An empty sum
                    // becomes 0.
                    sql +="    ,ifnull((select sum(quantity) from consumable where firm_id=i.firm_id and itemnum=i.itemnum   \n";
                    sql +="         and location in (select location_code from location where location_type=0 and firm_id=i.firm_id)),0) as stock  \n";
                    sql +="from  \n";
                    sql +="     item i  \n";
                    sql +="where  \n";
                    sql +="    i.firm_id=?  \n";
                    sql +="    and i.serial_numbered = 0  \n";
                    sql +="    and (i.max_stock is not null and i.max_stock>0) \n";
                    sql +=") t  \n";
                    // Only rows strictly above the positive maximum reach the list.
                    sql +="where t.stock > t.max_stock \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    st.setString(2, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    maxStockReportData.clear();

                    while (rs.next())
                    {
                        // max_stock fills the limit slot here, so the adapter's single limit
                        // column shows the maximum for this list.
                        maxStockReportData.add(new ReportMinMaxStock(
                            rs.getString("itemnum"),
                            rs.getString("description"),
                            rs.getBoolean("serial_numbered"),
                            rs.getString("category"),
                            rs.getString("item_manager"),
                            rs.getInt("max_stock"),
                            rs.getInt("stock")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repSerial)))
                {
                    //region SQL

                    sql += "select \n";
                    // Serial inventory: one row per asset of the firm, joined to its item and
                    // current location by code within the same firm. Unlike the stock reports,
                    // every location type is included, and the adapter shows the type as text. No
                    // ORDER BY is given, so the row order is whatever the database returns.
                    sql += "     a.assetnum \n";
                    sql += "    ,i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,l.location_code \n";
                    sql += "    ,l.location_description \n";
                    sql += "    ,l.location_type \n";
                    sql += "from \n";
                    sql += "     asset a \n";
                    sql += "    ,item i \n";
                    sql += "    ,location l \n";
                    sql += "where \n";
                    sql += "        a.firm_id=? \n";
                    sql += "    and a.itemnum = i.itemnum \n";
                    sql += "    and a.firm_id = i.firm_id \n";
                    sql += "    and a.location = l.location_code \n";
                    sql += "    and a.firm_id = l.firm_id \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    // One placeholder, the asset's firm_id. The other tables are tied to it
                    // through the join conditions.
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    assetInventoryReportData.clear();

                    while (rs.next()) {
                        // location_type is kept as an int here and turned into text only when the
                        // adapter draws the cell.
                        assetInventoryReportData.add(new ReportAssetInventory(
                                rs.getString("assetnum"),
                                rs.getString("itemnum"),
                                rs.getString("description"),
                                rs.getBoolean("serial_numbered"),
                                rs.getString("category"),
                                rs.getString("item_manager"),
                                rs.getString("location_code"),
                                rs.getString("location_description"),
                                rs.getInt("location_type")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repSerialTransaction)))
                {
                    //region SQL

                    sql += "select \n";
                    // Serial movements: each asset_trans row is joined to its asset, its item and
                    // two aliases of the location table for the from and to codes. The price and
                    // currency come from the asset, not the item. A transaction whose from or to
                    // code has no matching location row drops out of the inner join.
                    sql += "     a.assetnum \n";
                    sql += "    ,i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,a.unit_price \n";
                    sql += "    ,a.currency_code \n";
                    sql += "    ,fl.location_code as from_location_code \n";
                    sql += "    ,fl.location_description as from_location_description \n";
                    sql += "    ,fl.location_type as from_location_type \n";
                    sql += "    ,tl.location_code as to_location_code \n";
                    sql += "    ,tl.location_description as to_location_description \n";
                    sql += "    ,tl.location_type as to_location_type \n";
                    // A constant 1 fills the quantity column for every asset transaction, which
                    // consumable movements fill from their own rows.
                    sql += "    ,1 as quantity \n";
                    sql += "    ,ast.transdate \n";
                    sql += "    ,ast.trans_user_id \n";
                    sql += "from \n";
                    sql += "     asset_trans ast \n";
                    sql += "    ,asset a \n";
                    sql += "    ,item i \n";
                    sql += "    ,location fl \n";
                    sql += "    ,location tl \n";
                    sql += "where \n";
                    sql += "        ast.firm_id=? \n";
                    sql += "    and a.firm_id = ast.firm_id \n";
                    sql += "    and i.firm_id = ast.firm_id \n";
                    sql += "    and fl.firm_id = ast.firm_id \n";
                    sql += "    and tl.firm_id = ast.firm_id \n";
                    sql += "    and ast.asset_id = a.asset_id \n";
                    sql += "    and i.itemnum = a.itemnum \n";
                    sql += "    and fl.location_code = ast.from_location \n";
                    sql += "    and tl.location_code = ast.to_location \n";
                    // Sorting by asset number keeps all moves of one asset together. Their order
                    // within one asset is not fixed by this query.
                    sql += "order by a.assetnum asc \n";

                    //endregion

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    assetMovementReportData.clear();

                    while (rs.next()) {
                        // transdate is read with getDate as a java.sql.Date, whose toString gives
                        // the yyyy-mm-dd form that the adapter prints.
                        assetMovementReportData.add(new ReportMovement(
                                rs.getString("assetnum"),
                                rs.getString("itemnum"),
                                rs.getString("description"),
                                rs.getBoolean("serial_numbered"),
                                rs.getString("category"),
                                rs.getString("item_manager"),
                                rs.getFloat("unit_price"),
                                rs.getString("currency_code"),
                                rs.getString("from_location_code"),
                                rs.getString("from_location_description"),
                                rs.getInt("from_location_type"),
                                rs.getString("to_location_code"),
                                rs.getString("to_location_description"),
                                rs.getInt("to_location_type"),
                                rs.getInt("quantity"),
                                rs.getDate("transdate"),
                                rs.getString("trans_user_id")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repConsumableTransaction)))
                {
                    //region SQL
                    sql += "select \n";
                    // Consumable movements: each consumable_trans row is joined to its consumable
                    // record, its item and the from and to locations. The quantity comes from the
                    // transaction, and the price and currency from the item. Rows are sorted by
                    // item number.
                    sql += "     i.itemnum \n";
                    sql += "    ,i.description \n";
                    sql += "    ,i.serial_numbered \n";
                    sql += "    ,i.category \n";
                    sql += "    ,i.item_manager \n";
                    sql += "    ,i.unit_price \n";
                    sql += "    ,i.currency_code \n";
                    sql += "    ,fl.location_code as from_location_code \n";
                    sql += "    ,fl.location_description as from_location_description \n";
                    sql += "    ,fl.location_type as from_location_type \n";
                    sql += "    ,tl.location_code as to_location_code \n";
                    sql += "    ,tl.location_description as to_location_description \n";
                    sql += "    ,tl.location_type as to_location_type \n";
                    // Unlike serial movements, the quantity here is the amount moved in that
                    // transaction.
                    sql += "    ,cst.quantity as quantity \n";
                    sql += "    ,cst.transdate \n";
                    sql += "    ,cst.trans_user_id \n";
                    sql += "from \n";
                    sql += "     consumable_trans cst \n";
                    sql += "    ,consumable c \n";
                    sql += "    ,item i \n";
                    sql += "    ,location fl \n";
                    sql += "    ,location tl \n";
                    sql += "where \n";
                    sql += "        cst.firm_id=? \n";
                    sql += "    and c.firm_id = cst.firm_id \n";
                    sql += "    and i.firm_id = cst.firm_id \n";
                    sql += "    and fl.firm_id = cst.firm_id \n";
                    sql += "    and tl.firm_id = cst.firm_id \n";
                    // consumable_id links the transaction to one consumable row, and through its
                    // itemnum to the item.
                    sql += "    and cst.consumable_id = c.consumable_id \n";
                    sql += "    and i.itemnum = c.itemnum \n";
                    sql += "    and fl.location_code = cst.from_location \n";
                    sql += "    and tl.location_code = cst.to_location \n";
                    sql += "order by i.itemnum asc \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    consumableMovementReportData.clear();

                    while (rs.next()) {
                        // Consumable rows have no asset number, so "-" fills that constructor
                        // slot. The consumable adapter never displays it.
                        consumableMovementReportData.add(new ReportMovement(
                                "-",
                                rs.getString("itemnum"),
                                rs.getString("description"),
                                rs.getBoolean("serial_numbered"),
                                rs.getString("category"),
                                rs.getString("item_manager"),
                                rs.getFloat("unit_price"),
                                rs.getString("currency_code"),
                                rs.getString("from_location_code"),
                                rs.getString("from_location_description"),
                                rs.getInt("from_location_type"),
                                rs.getString("to_location_code"),
                                rs.getString("to_location_description"),
                                rs.getInt("to_location_type"),
                                rs.getInt("quantity"),
                                rs.getDate("transdate"),
                                rs.getString("trans_user_id")));
                    }
                }
                else if(reportName.equals(activity.getString(R.string.repUserRights)))
                {
                    //region SQL
                    sql += "select \n";
                    // User rights: every user of the firm with code, name, mail, phone and five
                    // right flags, read as booleans.
                    sql += "     u.user_code \n";
                    sql += "    ,u.user_name \n";
                    sql += "    ,u.user_mail \n";
                    sql += "    ,u.user_phone \n";

                    sql += "    ,u.right_firm_edit \n";
                    sql += "    ,u.right_user_definition \n";
                    sql += "    ,u.right_item_definition \n";
                    sql += "    ,u.right_location_definition \n";
                    sql += "    ,u.right_transaction \n";

                    sql += "from \n";
                    sql += "     user u \n";
                    sql += "where \n";
                    sql += "     u.firm_id=? \n";
                    //endregion

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    userAccessReportData.clear();

                    while (rs.next()) {
                        // The five right flags are passed in the same order as the columns above.
                        userAccessReportData.add(new ReportUserAccess(
                                rs.getString("user_code"),
                                rs.getString("user_name"),
                                rs.getString("user_mail"),
                                rs.getString("user_phone"),
                                rs.getBoolean("right_firm_edit"),
                                rs.getBoolean("right_user_definition"),
                                rs.getBoolean("right_item_definition"),
                                rs.getBoolean("right_location_definition"),
                                rs.getBoolean("right_transaction")));
                    }
                }

                // After the matching branch, the result set and statement are closed here. The
                // finally block closes them again along with the connection, and any error from
                // those closes is only logged.
                assert rs != null;
                rs.close();

                assert st != null;
                st.close();
            }
        }
        catch (SQLException se)
        {
            // Database errors, such as a failed login, bad SQL or a lost connection, are logged
            // and shown in a red snackbar with the driver's message.
            Log.e("JBDC Err" , String.valueOf(se.getMessage()));

            info.showSnack(activity , view, "Error:\n" + se.getMessage() , R.color.colorError , R.color.colorWhite);

            isValid = false;
        }
        catch (Exception e)
        {
            // Any other exception, such as a missing driver class from Class.forName, takes this
            // path and also makes the method return false.
            Log.e("Class.forName Err" , String.valueOf(e.getMessage()));

            info.showSnack(activity , view, "Error:\n" + e.getMessage() , R.color.colorError , R.color.colorWhite);

            isValid = false;
        }
        finally
        {
            // Each close has its own try, so one failing close does not stop the next one.
            if (st !=null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err" , String.valueOf(e.getMessage()));
                }
            }
            if (rs !=null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err" , String.valueOf(e.getMessage()));
                }
            }
            // The connection is closed last, after the objects created from it.
            if (cn !=null) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err" , String.valueOf(e.getMessage()));
                }
            }
        }

        return isValid;
    }

    /**
     * Builds the table on the UI thread after checkItem has finished. It picks the adapter for
     * reportName, adds a new TableFixHeaders to the lLTable container, shows the no-data text when
     * no list has rows, hides the dialog, and enables the scroll-driven button animation one
     * second later.
     */
    private void writeItem()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                // The user may have left the screen while the query ran; a fragment no longer
                // added has no report to show, only its progress dialog to hide.
                if (!isAdded()) {
                    info.hideProgress(progress);
                    return;
                }

                // A new table is created on each call and appended to the container.
                TableFixHeaders tableFixHeaders = new TableFixHeaders(activity);

                if(reportName.equals(getString(R.string.repProduct)))
                {
                    tableFixHeaders.setAdapter(new AdapterItemReport(activity));
                }
                else if(reportName.equals(getString(R.string.repWharehouseStock)))
                {
                    tableFixHeaders.setAdapter(new AdapterWhareHouseStockReport(activity));
                }
                else if(reportName.equals(getString(R.string.repMinStock)))
                {
                    tableFixHeaders.setAdapter(new AdapterMinStockReport(activity));
                }
                else if(reportName.equals(getString(R.string.repMaxStock)))
                {
                    tableFixHeaders.setAdapter(new AdapterMaxStockReport(activity));
                }
                else if(reportName.equals(getString(R.string.repSerial)))
                {
                    tableFixHeaders.setAdapter(new AdapterSerialInventoryReport(activity));
                }
                else if(reportName.equals(getString(R.string.repSerialTransaction)))
                {
                    tableFixHeaders.setAdapter(new AdapterSerialMovementReport(activity));
                }
                else if(reportName.equals(getString(R.string.repConsumableTransaction)))
                {
                    tableFixHeaders.setAdapter(new AdapterConsumableMovementReport(activity));
                }
                else if(reportName.equals(getString(R.string.repUserRights)))
                {
                    tableFixHeaders.setAdapter(new AdapterUserAccessReport(activity));
                }

                // The table goes into the LinearLayout of the fragment's own view, after its
                // adapter has been chosen.
                LinearLayout lLTable = (LinearLayout) view.findViewById(R.id.lLTable);
                lLTable.addView(tableFixHeaders);

                TextView txtNoData =(TextView)view.findViewById(R.id.txtNoData);

                // Only one list is ever filled per fragment, so this all-empty test means the
                // current report returned no rows, or the query failed before filling its list.
                // The text is only made visible here, never hidden.
                if( itemReportData.size()<=0 &&
                    whStockReportData.size()<=0 &&
                    assetInventoryReportData.size()<=0 &&
                    assetMovementReportData.size()<=0 &&
                    consumableMovementReportData.size()<=0 &&
                    userAccessReportData.size()<=0 &&
                    minStockReportData.size()<=0 &&
                    maxStockReportData.size()<=0)
                {
                    txtNoData.setVisibility(View.VISIBLE);
                }

                // The dialog is hidden only after the table is attached, so it stays up through
                // the whole load.
                info.hideProgress(progress);

                // A long press on the container brings back the export button after scrolling has
                // hidden it. Returning false leaves the event unconsumed.
                lLTable.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        ClassImage.showFAB(fabExport);

                        return false;
                    }
                });

                // new Handler() binds to the looper of the current thread, here the main one since
                // this runs inside runOnUiThread. The delayed task turns on the scroll animation
                // once the first layout passes are over.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        allowAnimation = true;
                    }
                }, 1000);
            }
        });
    }

    /**
     * On every resume this fragment records its name as the active fragment in ActivityMain, hides
     * the activity's edit menu, shows the export button and calls info.showInterstitialAd.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ActivityMain.activeFragment = "FragmentReport";

        // The edit menu belongs to the activity layout and is hidden while this report is on
        // screen.
        FloatingActionMenu fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);

        ClassImage.hideFabMenu(fabMenuEdit);

        ClassImage.showFAB(fabExport);

        // This runs on every resume, not only the first one.
        info.showInterstitialAd();
    }

    //region REPORT ADAPTERS
    public class AdapterItemReport extends SampleTableAdapter
    {
        /**
         * Adapter for the product report, reading itemReportData directly. Row -1 is the header
         * row and column -1 is the fixed first column, neither of which getRowCount or
         * getColumnCount counts. Every cell uses the width and height in pixels from the table
         * dimensions.
         */
        private final int width;
        private final int height;

        public AdapterItemReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount() {

            // One body row per list entry. The header row is not counted.
            return itemReportData.size();
        }

        @Override
        public int getColumnCount()
        {
            // Eight body columns, 0 to 7, plus the fixed column -1 holding the item number, for
            // nine fields per row.
            return 8;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            // This runs for every cell. A row index above the previous one is taken as scrolling
            // down and hides the export button; a lower one is taken as scrolling up and shows it.
            // Example: after cells of row 12, a request for row 13 hides the button, and a later
            // request for row 4 shows it. Until allowAnimation is set the comparison is skipped.
            if(allowAnimation)
            {
                if (newRow > oldRow)
                {
                    ClassImage.hideFAB(fabExport);
                }
                else if (newRow < oldRow)
                {
                    ClassImage.showFAB(fabExport);
                }
            }

            // oldRow is updated for every cell, including header cells with row -1. A header
            // request after body rows therefore counts as an upward move.
            oldRow = row;
            //endregion

            String returnText = "";

            // A negative row means the header row, where column -1 is the corner cell above the
            // item numbers.
            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colUnitPrice);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colCurrency);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colMinStock);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colMaxStock);
                        break;
                    default:
                        // Any column outside -1 to 7 shows a dash.
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        // Body cells read the list by row index, so the row count above must stay
                        // equal to the list size, or get would throw IndexOutOfBoundsException.
                        returnText = itemReportData.get(row).getItemnum();
                        break;
                    case 0:
                        returnText = itemReportData.get(row).getDescription();
                        break;
                    case 1:
                        // Booleans and numbers become text by joining them to an empty string,
                        // which gives true or false, and for the float price forms such as 12.5.
                        returnText = "" + itemReportData.get(row).isSerial_numbered();
                        break;
                    case 2:
                        returnText = itemReportData.get(row).getCategory();
                        break;
                    case 3:
                        returnText = itemReportData.get(row).getItemManager();
                        break;
                    case 4:
                        returnText = "" + itemReportData.get(row).getUnitPrice();
                        break;
                    case 5:
                        returnText = itemReportData.get(row).getCurrencyCode();
                        break;
                    case 6:
                        returnText = "" + itemReportData.get(row).getMinStock();
                        break;
                    case 7:
                        returnText = "" + itemReportData.get(row).getMaxStock();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;

            // Maps the two view types to the header and body cell layouts. getItemViewType returns
            // only 0 or 1, so the exception branch is never reached.
            switch (getItemViewType(row, column)) {

                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            // Only the row decides the type. The whole header row, corner included, uses the
            // header layout, and column -1 of body rows uses the body layout.
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching the 0 and 1 that getItemViewType returns.
            return 2;
        }
    }

    /**
     * Adapter for warehouse stock rows from whStockReportData. It shows the item number in column
     * -1 and nine body columns with the item details, location, quantity and both stock limits.
     */
    public class AdapterWhareHouseStockReport extends SampleTableAdapter {

        private final int width;
        private final int height;

        public AdapterWhareHouseStockReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount()
        {
            return whStockReportData.size();
        }

        @Override
        public int getColumnCount()
        {
            // Nine body columns, 0 to 8, after the fixed item-number column.
            return 9;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {

            //region detect scroll up or down
            newRow = row;

            // Same scroll-direction check as the other adapters, using the fragment's shared
            // oldRow and newRow fields.
            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            // In the header, columns 4 and 5 name the location and column 6 the quantity.
            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colLocationCode);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colLocationDescription);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colQuantity);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colMinStock);
                        break;
                    case 8:
                        returnText = "" + getString(R.string.colMaxStock);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        returnText = whStockReportData.get(row).getItemnum();
                        break;
                    case 0:
                        returnText = whStockReportData.get(row).getDescription();
                        break;
                    case 1:
                        // The serial flag is joined to an empty string exactly as the row returns
                        // it.
                        returnText = "" + whStockReportData.get(row).getSerial_numbered();
                        break;
                    case 2:
                        returnText = whStockReportData.get(row).getCategory();
                        break;
                    case 3:
                        returnText = whStockReportData.get(row).getItem_manager();
                        break;
                    case 4:
                        returnText = "" + whStockReportData.get(row).getLocation_code();
                        break;
                    case 5:
                        returnText = whStockReportData.get(row).getLocation_description();
                        break;
                    case 6:
                        // qty is the asset count or the consumable sum from the stock query for
                        // that item and location.
                        returnText = "" + whStockReportData.get(row).getQty();
                        break;
                    case 7:
                        returnText = "" + whStockReportData.get(row).getMin_stock();
                        break;
                    case 8:
                        returnText = "" + whStockReportData.get(row).getMax_stock();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column) {
            final int layoutResource;

            switch (getItemViewType(row, column)) {

                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }

    /**
     * Adapter for the serial inventory. The asset number takes the fixed column -1, which moves
     * the item number to column 0, followed by item details and the asset's current location.
     */
    public class AdapterSerialInventoryReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterSerialInventoryReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount() {

            return assetInventoryReportData.size();
        }

        @Override
        public int getColumnCount() {
            // Eight body columns plus the asset-number column.
            return 8;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            // Scroll check shared with the other adapters. A lower row than the last call shows
            // the export button again.
            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colAssetnum);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colLocationCode);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colLocationDescription);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colLocationType);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        // Column -1 is the asset number, the field that marks each row as a single
                        // asset.
                        returnText = assetInventoryReportData.get(row).getAssetnum();
                        break;
                    case 0:
                        returnText = assetInventoryReportData.get(row).getItemnum();
                        break;
                    case 1:
                        returnText = assetInventoryReportData.get(row).getDescription();
                        break;
                    case 2:
                        returnText = "" + assetInventoryReportData.get(row).isSerial_numbered();
                        break;
                    case 3:
                        returnText = assetInventoryReportData.get(row).getCategory();
                        break;
                    case 4:
                        returnText = assetInventoryReportData.get(row).getItem_manager();
                        break;
                    case 5:
                        returnText = assetInventoryReportData.get(row).getLocation_code();
                        break;
                    case 6:
                        returnText = assetInventoryReportData.get(row).getLocation_description();
                        break;
                    case 7:
                        // location_type is stored as an int, and info.getLocationType turns it
                        // into display text, given the activity.
                        returnText = info.getLocationType(assetInventoryReportData.get(row).getLocation_type(), activity);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column) {
            final int layoutResource;

            switch (getItemViewType(row, column)) {

                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Adapter for serial movements from assetMovementReportData. It shows the asset number in
     * column -1, then item details, price, the from and to locations with their types as text, the
     * quantity, the date and the user.
     */
    public class AdapterSerialMovementReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterSerialMovementReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount()
        {
            return assetMovementReportData.size();
        }

        @Override
        public int getColumnCount() {
            // Sixteen body columns, 0 to 15, after the asset number in column -1, which covers all
            // seventeen values each ReportMovement row is built from.
            return 16;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            if(allowAnimation)
            {
                // Hides the export button when the requested row is past the previous one, once
                // the one-second delay after attaching has passed.
                if (newRow > oldRow)
                {
                    ClassImage.hideFAB(fabExport);
                }
                else if (newRow < oldRow)
                {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colAssetnum);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colUnitPrice);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colCurrency);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colFromLocCode);
                        break;
                    case 8:
                        returnText = "" + getString(R.string.colFromLocDescription);
                        break;
                    case 9:
                        returnText = "" + getString(R.string.colFromLocType);
                        break;
                    case 10:
                        returnText = "" + getString(R.string.colToLocCode);
                        break;
                    case 11:
                        returnText = "" + getString(R.string.colToLocDescription);
                        break;
                    case 12:
                        returnText = "" + getString(R.string.colToLocType);
                        break;
                    case 13:
                        returnText = "" + getString(R.string.colQuantity);
                        break;
                    case 14:
                        returnText = "" + getString(R.string.colTransactionDate);
                        break;
                    case 15:
                        returnText = "" + getString(R.string.colTransactionUserCode);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        returnText = assetMovementReportData.get(row).getAssetnum();
                        break;
                    case 0:
                        returnText = assetMovementReportData.get(row).getItemnum();
                        break;
                    case 1:
                        returnText = assetMovementReportData.get(row).getDescription();
                        break;
                    case 2:
                        returnText = "" + assetMovementReportData.get(row).isSerial_numbered();
                        break;
                    case 3:
                        returnText = assetMovementReportData.get(row).getCategory();
                        break;
                    case 4:
                        returnText = assetMovementReportData.get(row).getItem_manager();
                        break;
                    case 5:
                        returnText = "" + assetMovementReportData.get(row).getUnitPrice();
                        break;
                    case 6:
                        returnText = assetMovementReportData.get(row).getCurrencyCode();
                        break;
                    case 7:
                        returnText = assetMovementReportData.get(row).getFromLocationCode();
                        break;
                    case 8:
                        returnText = assetMovementReportData.get(row).getFromLocationDescription();
                        break;
                    case 9:
                        // The from and to location types both go through info.getLocationType to
                        // become text.
                        returnText = info.getLocationType(assetMovementReportData.get(row).getFromLocationType(), activity);
                        break;
                    case 10:
                        returnText = assetMovementReportData.get(row).getToLocationCode();
                        break;
                    case 11:
                        returnText = assetMovementReportData.get(row).getToLocationDescription();
                        break;
                    case 12:
                        returnText = info.getLocationType(assetMovementReportData.get(row).getToLocationType(), activity);
                        break;
                    case 13:
                        // Always 1 for serial movements, from the constant in the query.
                        returnText = "" + assetMovementReportData.get(row).getQuantity();
                        break;
                    case 14:
                        // The date prints in java.sql.Date's yyyy-mm-dd form.
                        returnText = "" + assetMovementReportData.get(row).getTransdate();
                        break;
                    case 15:
                        returnText = assetMovementReportData.get(row).getTransUserId();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;

            switch (getItemViewType(row, column))
            {
                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }

    /**
     * Adapter for consumable movements. It uses the same ReportMovement rows as the serial
     * movement adapter but skips the placeholder asset number. The item number moves into column
     * -1 and every later field sits one index lower, giving 15 body columns.
     */
    public class AdapterConsumableMovementReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterConsumableMovementReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount()
        {
            return consumableMovementReportData.size();
        }

        @Override
        public int getColumnCount() {
            // Fifteen body columns, 0 to 14. Each index is one lower than in the serial movement
            // adapter for the same field.
            return 15;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colUnitPrice);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colCurrency);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colFromLocCode);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colFromLocDescription);
                        break;
                    case 8:
                        returnText = "" + getString(R.string.colFromLocType);
                        break;
                    case 9:
                        returnText = "" + getString(R.string.colToLocCode);
                        break;
                    case 10:
                        returnText = "" + getString(R.string.colToLocDescription);
                        break;
                    case 11:
                        returnText = "" + getString(R.string.colToLocType);
                        break;
                    case 12:
                        returnText = "" + getString(R.string.colQuantity);
                        break;
                    case 13:
                        returnText = "" + getString(R.string.colTransactionDate);
                        break;
                    case 14:
                        returnText = "" + getString(R.string.colTransactionUserCode);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        // The fixed column holds the item number, because consumable rows carry
                        // only "-" as their asset number.
                        returnText = consumableMovementReportData.get(row).getItemnum();
                        break;
                    case 0:
                        returnText = consumableMovementReportData.get(row).getDescription();
                        break;
                    case 1:
                        returnText = "" + consumableMovementReportData.get(row).isSerial_numbered();
                        break;
                    case 2:
                        returnText = consumableMovementReportData.get(row).getCategory();
                        break;
                    case 3:
                        returnText = consumableMovementReportData.get(row).getItem_manager();
                        break;
                    case 4:
                        returnText = "" + consumableMovementReportData.get(row).getUnitPrice();
                        break;
                    case 5:
                        returnText = consumableMovementReportData.get(row).getCurrencyCode();
                        break;
                    case 6:
                        returnText = consumableMovementReportData.get(row).getFromLocationCode();
                        break;
                    case 7:
                        returnText = consumableMovementReportData.get(row).getFromLocationDescription();
                        break;
                    case 8:
                        returnText = info.getLocationType(consumableMovementReportData.get(row).getFromLocationType(), activity);
                        break;
                    case 9:
                        returnText = consumableMovementReportData.get(row).getToLocationCode();
                        break;
                    case 10:
                        returnText = consumableMovementReportData.get(row).getToLocationDescription();
                        break;
                    case 11:
                        returnText = info.getLocationType(consumableMovementReportData.get(row).getToLocationType(), activity);
                        break;
                    case 12:
                        // The quantity here is the amount from the transaction row, not a
                        // constant.
                        returnText = "" + consumableMovementReportData.get(row).getQuantity();
                        break;
                    case 13:
                        returnText = "" + consumableMovementReportData.get(row).getTransdate();
                        break;
                    case 14:
                        returnText = consumableMovementReportData.get(row).getTransUserId();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;

            switch (getItemViewType(row, column))
            {
                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Adapter for user rights: the user code in the fixed column, then name, mail and phone, then
     * the five right flags printed as true or false.
     */
    public class AdapterUserAccessReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterUserAccessReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount()
        {
            return userAccessReportData.size();
        }

        @Override
        public int getColumnCount() {

            // Eight body columns: three contact fields and five rights.
            return 8;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colUserCode);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colUserName);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colUserMail);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colUserPhone);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colFirmEdit);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colDefUser);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colDefProduct);
                        break;
                    case 6:
                        returnText = "" + getString(R.string.colDefLocation);
                        break;
                    case 7:
                        returnText = "" + getString(R.string.colDefTransaction);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        returnText = userAccessReportData.get(row).getUserCode();
                        break;
                    case 0:
                        returnText = userAccessReportData.get(row).getUserName();
                        break;
                    case 1:
                        returnText = userAccessReportData.get(row).getUserMail();
                        break;
                    case 2:
                        returnText = userAccessReportData.get(row).getUserPhone();
                        break;
                    case 3:
                        // Each right is a boolean joined to an empty string, so it shows as true
                        // or false.
                        returnText = "" + userAccessReportData.get(row).isRightFirmEdit();
                        break;
                    case 4:
                        returnText = "" + userAccessReportData.get(row).isRightUserDefinition();
                        break;
                    case 5:
                        returnText = "" + userAccessReportData.get(row).isRightItemDefinition();
                        break;
                    case 6:
                        returnText = "" + userAccessReportData.get(row).isRightLocationDefinition();
                        break;
                    case 7:
                        // Column 7 shows the right_transaction flag read into the row.
                        returnText = "" + userAccessReportData.get(row).isRightTransactionDefinition();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;
            switch (getItemViewType(row, column))
            {
                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Adapter for items below their minimum, from minStockReportData. It has six body columns that
     * end with the limit and the current stock.
     */
    public class AdapterMinStockReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterMinStockReport(final Context context)
        {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount()
        {
            return minStockReportData.size();
        }

        @Override
        public int getColumnCount() {

            // Six body columns after the item number in column -1.
            return 6;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            // Same shared scroll check. It only acts once writeItem's delayed task has set
            // allowAnimation.
            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 4:
                        returnText = "" + getString(R.string.colMinStock);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colQuantity);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        returnText = minStockReportData.get(row).getItemnum();
                        break;
                    case 0:
                        returnText = minStockReportData.get(row).getDescription();
                        break;
                    case 1:
                        returnText = "" + minStockReportData.get(row).getSerial_numbered();
                        break;
                    case 2:
                        returnText = minStockReportData.get(row).getCategory();
                        break;
                    case 3:
                        returnText = minStockReportData.get(row).getItem_manager();
                        break;
                    case 4:
                        // getMinMax_stock holds min_stock here, because checkItem filled this list
                        // from the minimum query.
                        returnText = "" + minStockReportData.get(row).getMinMax_stock();
                        break;
                    case 5:
                        // For each row, the stock is below the limit shown in column 4, since the
                        // query keeps only such rows.
                        returnText = "" + minStockReportData.get(row).getStock();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;
            switch (getItemViewType(row, column))
            {
                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }

    /**
     * Adapter for items above their maximum. It matches the minimum adapter except for the header
     * of column 4 and the list it reads.
     */
    public class AdapterMaxStockReport extends SampleTableAdapter
    {
        private final int width;
        private final int height;

        public AdapterMaxStockReport(final Context context) {
            super(context);

            final Resources res = context.getResources();
            width = res.getDimensionPixelSize(R.dimen.table_width);
            height = res.getDimensionPixelSize(R.dimen.table_height);
        }

        @Override
        public int getRowCount() {

            return maxStockReportData.size();
        }

        @Override
        public int getColumnCount() {

            // Six body columns, the same as the minimum report.
            return 6;
        }

        @Override
        public int getWidth(int column) {
            return width;
        }

        @Override
        public int getHeight(int row) {
            return height;
        }

        @Override
        public String getCellString(int row, int column)
        {
            //region detect scroll up or down
            newRow = row;

            if(allowAnimation)
            {
                if (newRow > oldRow) {
                    ClassImage.hideFAB(fabExport);
                } else if (newRow < oldRow) {
                    ClassImage.showFAB(fabExport);
                }
            }

            oldRow = row;
            //endregion

            String returnText = "";

            if (row < 0)
            {
                switch (column)
                {
                    case -1:
                        returnText = "" + getString(R.string.colItemSku);
                        break;
                    case 0:
                        returnText = "" + getString(R.string.colItemDescription);
                        break;
                    case 1:
                        returnText = "" + getString(R.string.colSerial);
                        break;
                    case 2:
                        returnText = "" + getString(R.string.colCategory);
                        break;
                    case 3:
                        returnText = "" + getString(R.string.colItemManager);
                        break;
                    case 4:
                        // The header names the maximum, and the body cell beneath it holds
                        // max_stock.
                        returnText = "" + getString(R.string.colMaxStock);
                        break;
                    case 5:
                        returnText = "" + getString(R.string.colQuantity);
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }
            else
            {
                switch (column)
                {
                    case -1:
                        returnText = maxStockReportData.get(row).getItemnum();
                        break;
                    case 0:
                        returnText = maxStockReportData.get(row).getDescription();
                        break;
                    case 1:
                        returnText = "" + maxStockReportData.get(row).getSerial_numbered();
                        break;
                    case 2:
                        returnText = maxStockReportData.get(row).getCategory();
                        break;
                    case 3:
                        returnText = maxStockReportData.get(row).getItem_manager();
                        break;
                    case 4:
                        // The limit value holds max_stock here, because checkItem filled this list
                        // from the maximum query.
                        returnText = "" + maxStockReportData.get(row).getMinMax_stock();
                        break;
                    case 5:
                        // For each row, the stock is above the limit in column 4, as the query
                        // requires.
                        returnText = "" + maxStockReportData.get(row).getStock();
                        break;
                    default:
                        returnText = "-";
                        break;
                }
            }

            return returnText;
        }

        @Override
        public int getLayoutResource(final int row, final int column)
        {
            final int layoutResource;

            switch (getItemViewType(row, column)) {

                case 0:
                    layoutResource = R.layout.item_table1_header;
                    break;
                case 1:
                    layoutResource = R.layout.item_table1;
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return layoutResource;
        }

        @Override
        public int getItemViewType(final int row, final int column)
        {
            return row < 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
    //endregion

    //region Permission
    private boolean checkForPermission(){
        // Returns true only when both write and read external storage are already granted.
        // Otherwise it requests the first missing one, write with code 102 or else read with code
        // 101, and returns false so the tap does not export. Fragment.requestPermissions sends the
        // answer to this fragment's onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            // onRequestPermissionsResult does not check the request code, so the answers to both
            // requests are handled the same way.
            int PERMISSION_CODE_EXTERNAL = 102;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_EXTERNAL);
        } else {
            permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                int PERMISSION_CODE_EXTERNAL = 101;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE_EXTERNAL);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Each request asks for a single permission, so grantResults[0] is its result. An empty
        // array, as from a cancelled request, counts as not granted.
        // After write is granted, exportReport runs without checking read again.
        if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            // The warning snackbar anchors to the export button instead of the fragment view.
            info.showSnack(activity, fabExport, getString(R.string.permissionStorage), R.color.colorWarning, R.color.colorWhite);
        } else {
            exportReport();
        }
    }
    //endregion
}
