/*
 * Writes one report list to an Excel .xls file on external storage using the jxl library, and
 * shows a snackbar when the export fails. The single static method builds the target path from
 * static settings on ActivityMain, creates a workbook with one sheet, then picks a layout by
 * comparing the report name with localized report title strings. Each layout writes a fixed header
 * row in row 0 and one text row per list element below it, after casting the untyped list to the
 * element type that layout expects. The workbook is written and closed at the end of the try
 * block. Any exception on the way closes and deletes a partly written file, shows the error and
 * makes the method return false.
 */
package com.lorrerex.inventory.behaviours;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.lorrerex.inventory.ActivityMain;
import com.lorrerex.inventory.R;
import com.lorrerex.inventory.lists.ReportAssetInventory;
import com.lorrerex.inventory.lists.ReportMinMaxStock;
import com.lorrerex.inventory.lists.ReportMovement;
import com.lorrerex.inventory.lists.ReportUserAccess;
import com.lorrerex.inventory.lists.ReportWhareHouseStock;
import com.lorrerex.inventory.tableItem;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Holds only the static export routine and keeps nothing between calls, so each export reads the
 * current values of ActivityMain.defaultDirectory and ActivityMain.firm_id at call time.
 */
public class ClassExportReport {
    /**
     * Returns true once the workbook has been written and closed, and false after any exception.
     * _reportName has three roles: the file name, the sheet name and the key that selects the
     * layout, so it must equal one of the localized report title strings exactly for any cells to
     * be written. _list must hold elements of the type that the chosen layout casts to. _view is
     * used only as the anchor for the error snackbar.
     */
    public static boolean exportReport(final Activity _activity, View _view, String _reportName, List<?> _list) {
        // The report title is used as is, so a title containing characters the file system rejects
        // makes createWorkbook throw and the catch path runs. Exports with the same title for the
        // same firm target the same file name.
        String exportFileName = _reportName + ".xls";
        File sdCard = Environment.getExternalStorageDirectory();
        // Each firm gets its own folder: for a firm_id of 7 the file goes to <external
        // storage>/<defaultDirectory>/7/EXPORT/<report name>.xls.
        File baseDirectory = new File(sdCard.getAbsolutePath() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/EXPORT");
        // mkdirs creates the whole chain of missing folders, including the firm folder. If the
        // folders cannot be made, the failure shows up when createWorkbook opens the file and is
        // reported by the catch block.
        if (!baseDirectory.isDirectory()) {
            baseDirectory.mkdirs();
        }
        // The File object only names the path; the file itself is opened by createWorkbook below.
        File exportFile = new File(baseDirectory, exportFileName);

        // The settings object is passed to createWorkbook with only its locale changed; every
        // other setting keeps its jxl default.
        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("en", "EN"));

        // Declared outside the try so the catch block can tell whether a workbook was opened and
        // must be closed; it stays null if createWorkbook throws.
        WritableWorkbook writableWorkbook = null;
        try {

            // Opens the output file for the whole workbook; from here on an exception leaves a
            // file behind, which the catch block removes.
            writableWorkbook = Workbook.createWorkbook(exportFile, workbookSettings);
            // One sheet at index 0, named after the report; every layout below writes into this
            // sheet only.
            WritableSheet writableSheet = writableWorkbook.createSheet(_reportName, 0);

                // The layout is chosen by string equality with localized resources, so the caller
                // must pass the same getString result the app uses for that title. If no branch
                // matches, the sheet stays empty, yet the workbook is still written and the method
                // returns true.
                if (_reportName.equals(_activity.getString(R.string.repProduct))){
                    // Generic types are erased at run time, so this cast checks nothing about the
                    // elements. An element of another class fails with a ClassCastException only
                    // when get(row) is used below, and that exception lands in the catch block.
                    List<tableItem> tableItemDatas=(List<tableItem>)_list;
                    // Row 0 is the header. jxl's Label takes column, row and text, so these nine
                    // calls fill columns 0 to 8 of the first row and fix the order the data
                    // columns must follow.
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colUnitPrice)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colCurrency)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colMinStock)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colMaxStock)));
                    // Each list element becomes sheet row index+1 because row 0 holds the header:
                    // for a list of three items, data goes into rows 1, 2 and 3. An empty list
                    // leaves only the header row.
                    for (int row = 0; row < _list.size(); row++) {
                        // The inner loop walks the columns and the switch maps each column index
                        // to one getter. A column's position in the header and its case number
                        // must stay equal when a field is added or moved.
                        for (int col = 0; col < 9; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, tableItemDatas.get(row).getItemnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, tableItemDatas.get(row).getDescription()));
                                    break;
                                case 2:
                                    // String.valueOf turns the boolean into the text "true" or
                                    // "false"; the sheet shows that text, not a localized yes or
                                    // no.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(tableItemDatas.get(row).isSerial_numbered())));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, tableItemDatas.get(row).getCategory()));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, tableItemDatas.get(row).getItemManager()));
                                    break;
                                case 5:
                                    // Numeric values pass through String.valueOf into Label text
                                    // cells, so the spreadsheet stores them as text, not as
                                    // numbers, and will not sum them without conversion.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(tableItemDatas.get(row).getUnitPrice())));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, tableItemDatas.get(row).getCurrencyCode()));
                                    break;
                                case 7:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(tableItemDatas.get(row).getMinStock())));
                                    break;
                                case 8:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(tableItemDatas.get(row).getMaxStock())));
                                    break;
                            }
                        }
                    }
                }else if (_reportName.equals(_activity.getString(R.string.repWharehouseStock))) {
                    // Warehouse stock layout with ten columns: the item fields first, then
                    // location code and description, then quantity and the two stock limits. The
                    // loop bound of 10 matches the ten header cells.
                    List<ReportWhareHouseStock> reportWhareHouseStockDatas=(List<ReportWhareHouseStock>)_list;
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colLocationCode)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colLocationDescription)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colQuantity)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colMinStock)));
                    writableSheet.addCell(new Label(9,0,_activity.getString(R.string.colMaxStock)));
                    for (int row = 0; row < _list.size(); row++) {
                        for (int col = 0; col < 10; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getItemnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getDescription()));
                                    break;
                                case 2:
                                    // This report reads getSerial_numbered where tableItem uses
                                    // isSerial_numbered; whatever that getter returns is written
                                    // through String.valueOf.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(reportWhareHouseStockDatas.get(row).getSerial_numbered())));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getCategory()));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getItem_manager()));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getLocation_code()));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, reportWhareHouseStockDatas.get(row).getLocation_description()));
                                    break;
                                case 7:
                                    // Quantity held at the row's location, written as text like
                                    // the other numbers.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(reportWhareHouseStockDatas.get(row).getQty())));
                                    break;
                                case 8:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(reportWhareHouseStockDatas.get(row).getMin_stock())));
                                    break;
                                case 9:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(reportWhareHouseStockDatas.get(row).getMax_stock())));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repMinStock))) {
                    // Minimum stock layout, sharing ReportMinMaxStock with the maximum stock
                    // branch below. The two differ only in the header text of column 5, because
                    // both read getMinMax_stock for that column.
                    List<ReportMinMaxStock> minStockReportDatas=(List<ReportMinMaxStock>)_list;
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colMinStock)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colQuantity)));
                    // col runs up to 9, but only cases 0 to 6 exist, so columns 7 to 9 match no
                    // case and receive no cell; the data ends at column 6 like the header.
                    for (int row = 0; row < _list.size(); row++) {
                        for (int col = 0; col < 10; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, minStockReportDatas.get(row).getItemnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, minStockReportDatas.get(row).getDescription()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(minStockReportDatas.get(row).getSerial_numbered())));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, minStockReportDatas.get(row).getCategory()));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, minStockReportDatas.get(row).getItem_manager()));
                                    break;
                                case 5:
                                    // The same getter feeds both the min stock and max stock
                                    // reports. The header written at column 5 is what labels the
                                    // value as a minimum here.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(minStockReportDatas.get(row).getMinMax_stock())));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(minStockReportDatas.get(row).getStock())));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repMaxStock))) {
                    // Same shape as the minimum stock branch, with colMaxStock as the column 5
                    // header over the same getMinMax_stock value.
                    List<ReportMinMaxStock> maxStockReportDatas=(List<ReportMinMaxStock>)_list;
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colMaxStock)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colQuantity)));
                    for (int row = 0; row < _list.size(); row++) {
                        // As in the minimum branch, columns 7 to 9 hit no case and stay empty.
                        for (int col = 0; col < 10; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, maxStockReportDatas.get(row).getItemnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, maxStockReportDatas.get(row).getDescription()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(maxStockReportDatas.get(row).getSerial_numbered())));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, maxStockReportDatas.get(row).getCategory()));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, maxStockReportDatas.get(row).getItem_manager()));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(maxStockReportDatas.get(row).getMinMax_stock())));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(maxStockReportDatas.get(row).getStock())));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repSerial))) {
                    // Serial asset inventory layout: one row per asset, with the asset number
                    // ahead of the item fields and the storage location after them.
                    List<ReportAssetInventory> assetInventoryReportDatas=(List<ReportAssetInventory>)_list;
                    // Because the asset number leads, every item column sits one place to the
                    // right of its product report position; the SKU header is at column 1 here.
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colAssetnum)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colLocationCode)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colLocationDescription)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colLocationType)));
                    // Nine header cells and nine cases, so every column from 0 to 8 is filled in
                    // each data row.
                    for (int row = 0; row < _list.size(); row++) {
                        for (int col = 0; col < 9; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getAssetnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getItemnum()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getDescription()));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(assetInventoryReportDatas.get(row).isSerial_numbered())));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getCategory()));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getItem_manager()));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getLocation_code()));
                                    break;
                                case 7:
                                    writableSheet.addCell(new Label(col, row + 1, assetInventoryReportDatas.get(row).getLocation_description()));
                                    break;
                                case 8:
                                    // The stored location type is passed with the activity to
                                    // ClassInformation.getLocationType, and the string it returns
                                    // goes into the cell in place of the raw stored value.
                                    writableSheet.addCell(new Label(col, row + 1, ClassInformation.getLocationType(assetInventoryReportDatas.get(row).getLocation_type(), _activity)));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repSerialTransaction))) {
                    // Serial asset movement layout with 17 columns: the asset, the item, price and
                    // currency, the from and to locations, and the quantity, date and user of each
                    // transaction.
                    List<ReportMovement> assetMovementRaportDatas=(List<ReportMovement>)_list;
                    writableSheet.addCell(new Label(0,0,_activity.getString(R.string.colAssetnum)));
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colUnitPrice)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colCurrency)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colFromLocCode)));
                    writableSheet.addCell(new Label(9,0,_activity.getString(R.string.colFromLocDescription)));
                    writableSheet.addCell(new Label(10,0,_activity.getString(R.string.colFromLocType)));
                    writableSheet.addCell(new Label(11,0,_activity.getString(R.string.colToLocCode)));
                    writableSheet.addCell(new Label(12,0,_activity.getString(R.string.colToLocDescription)));
                    writableSheet.addCell(new Label(13,0,_activity.getString(R.string.colToLocType)));
                    writableSheet.addCell(new Label(14,0,_activity.getString(R.string.colQuantity)));
                    writableSheet.addCell(new Label(15,0,_activity.getString(R.string.colTransactionDate)));
                    writableSheet.addCell(new Label(16,0,_activity.getString(R.string.colTransactionUserCode)));
                    // Column indexes 0 to 16 map directly to cases 0 to 16, matching the 17 header
                    // cells.
                    for (int row = 0; row < _list.size(); row++) {
                        for (int col = 0; col < 17; col++) {
                            switch (col) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getAssetnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getItemnum()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getDescription()));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(assetMovementRaportDatas.get(row).isSerial_numbered())));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getCategory()));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getItem_manager()));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(assetMovementRaportDatas.get(row).getUnitPrice())));
                                    break;
                                case 7:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getCurrencyCode()));
                                    break;
                                case 8:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getFromLocationCode()));
                                    break;
                                case 9:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getFromLocationDescription()));
                                    break;
                                case 10:
                                    // The from and to location types both go through
                                    // ClassInformation.getLocationType, so columns 10 and 13 hold
                                    // the same kind of text.
                                    writableSheet.addCell(new Label(col, row + 1, ClassInformation.getLocationType(assetMovementRaportDatas.get(row).getFromLocationType(), _activity)));
                                    break;
                                case 11:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getToLocationCode()));
                                    break;
                                case 12:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getToLocationDescription()));
                                    break;
                                case 13:
                                    writableSheet.addCell(new Label(col, row + 1, ClassInformation.getLocationType(assetMovementRaportDatas.get(row).getToLocationType(), _activity)));
                                    break;
                                case 14:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(assetMovementRaportDatas.get(row).getQuantity())));
                                    break;
                                case 15:
                                    // The transaction date appears in whatever form String.valueOf
                                    // gives for getTransdate's return type; no date formatting is
                                    // applied here.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(assetMovementRaportDatas.get(row).getTransdate())));
                                    break;
                                case 16:
                                    writableSheet.addCell(new Label(col, row + 1, assetMovementRaportDatas.get(row).getTransUserId()));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repConsumableTransaction))) {
                    // Consumable movement layout: the same fields as the serial movement report
                    // without the asset number. The header starts at column 1, so column 0 stays
                    // empty in every row and the other columns keep the positions they have in the
                    // serial movement sheet.
                    List<ReportMovement> consumableMovementReportDatas=(List<ReportMovement>)_list;
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colItemSku)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colItemDescription)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colSerial)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colCategory)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colItemManager)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colUnitPrice)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colCurrency)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colFromLocCode)));
                    writableSheet.addCell(new Label(9,0,_activity.getString(R.string.colFromLocDescription)));
                    writableSheet.addCell(new Label(10,0,_activity.getString(R.string.colFromLocType)));
                    writableSheet.addCell(new Label(11,0,_activity.getString(R.string.colToLocCode)));
                    writableSheet.addCell(new Label(12,0,_activity.getString(R.string.colToLocDescription)));
                    writableSheet.addCell(new Label(13,0,_activity.getString(R.string.colToLocType)));
                    writableSheet.addCell(new Label(14,0,_activity.getString(R.string.colQuantity)));
                    writableSheet.addCell(new Label(15,0,_activity.getString(R.string.colTransactionDate)));
                    writableSheet.addCell(new Label(16,0,_activity.getString(R.string.colTransactionUserCode)));

                    for (int row = 0; row < _list.size(); row++) {
                        // Data cells start at column 1 to line up with the header row
                        for (int col = 1; col < 17; col++) {
                            // Shifting by one lets the cases read as a zero-based field list. For
                            // example, col 1 gives case 0 and writes the item number under the
                            // colItemSku header at column 1, and col 16 gives case 15 and writes
                            // the user code under colTransactionUserCode.
                            switch (col - 1) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getItemnum()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getDescription()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(consumableMovementReportDatas.get(row).isSerial_numbered())));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getCategory()));
                                    break;
                                case 4:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getItem_manager()));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(consumableMovementReportDatas.get(row).getUnitPrice())));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getCurrencyCode()));
                                    break;
                                case 7:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getFromLocationCode()));
                                    break;
                                case 8:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getFromLocationDescription()));
                                    break;
                                case 9:
                                    writableSheet.addCell(new Label(col, row + 1, ClassInformation.getLocationType(consumableMovementReportDatas.get(row).getFromLocationType(), _activity)));
                                    break;
                                case 10:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getToLocationCode()));
                                    break;
                                case 11:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getToLocationDescription()));
                                    break;
                                case 12:
                                    writableSheet.addCell(new Label(col, row + 1, ClassInformation.getLocationType(consumableMovementReportDatas.get(row).getToLocationType(), _activity)));
                                    break;
                                case 13:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(consumableMovementReportDatas.get(row).getQuantity())));
                                    break;
                                case 14:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(consumableMovementReportDatas.get(row).getTransdate())));
                                    break;
                                case 15:
                                    writableSheet.addCell(new Label(col, row + 1, consumableMovementReportDatas.get(row).getTransUserId()));
                                    break;
                            }
                        }
                    }
                } else if (_reportName.equals(_activity.getString(R.string.repUserRights))) {
                    // User rights layout: each user's contact fields followed by five permission
                    // flags, again starting at column 1 with column 0 left empty.
                    List<ReportUserAccess> userAccessReportDatas=(List<ReportUserAccess>) _list;
                    writableSheet.addCell(new Label(1,0,_activity.getString(R.string.colUserCode)));
                    writableSheet.addCell(new Label(2,0,_activity.getString(R.string.colUserName)));
                    writableSheet.addCell(new Label(3,0,_activity.getString(R.string.colUserMail)));
                    writableSheet.addCell(new Label(4,0,_activity.getString(R.string.colUserPhone)));
                    writableSheet.addCell(new Label(5,0,_activity.getString(R.string.colFirmEdit)));
                    writableSheet.addCell(new Label(6,0,_activity.getString(R.string.colDefUser)));
                    writableSheet.addCell(new Label(7,0,_activity.getString(R.string.colDefProduct)));
                    writableSheet.addCell(new Label(8,0,_activity.getString(R.string.colDefLocation)));
                    writableSheet.addCell(new Label(9,0,_activity.getString(R.string.colDefTransaction)));

                    for (int row = 0; row < _list.size(); row++) {
                        // Data cells start at column 1 to line up with the header row
                        for (int col = 1; col < 10; col++) {
                            // col runs from 1 to 9, so cases 0 to 8 cover the nine header cells at
                            // columns 1 to 9; for example, col 9 gives case 8 and the transaction
                            // definition flag.
                            switch (col - 1) {
                                case 0:
                                    writableSheet.addCell(new Label(col, row + 1, userAccessReportDatas.get(row).getUserCode()));
                                    break;
                                case 1:
                                    writableSheet.addCell(new Label(col, row + 1, userAccessReportDatas.get(row).getUserName()));
                                    break;
                                case 2:
                                    writableSheet.addCell(new Label(col, row + 1, userAccessReportDatas.get(row).getUserMail()));
                                    break;
                                case 3:
                                    writableSheet.addCell(new Label(col, row + 1, userAccessReportDatas.get(row).getUserPhone()));
                                    break;
                                case 4:
                                    // Each right is a boolean written as the text "true" or
                                    // "false", so the five permission columns hold only those two
                                    // values.
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(userAccessReportDatas.get(row).isRightFirmEdit())));
                                    break;
                                case 5:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(userAccessReportDatas.get(row).isRightUserDefinition())));
                                    break;
                                case 6:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(userAccessReportDatas.get(row).isRightItemDefinition())));
                                    break;
                                case 7:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(userAccessReportDatas.get(row).isRightLocationDefinition())));
                                    break;
                                case 8:
                                    writableSheet.addCell(new Label(col, row + 1, String.valueOf(userAccessReportDatas.get(row).isRightTransactionDefinition())));
                                    break;
                            }
                        }
                    }
                }

            // The addCell calls above only build the workbook; write() puts the sheet content into
            // the file. An exception before this point therefore never reaches it.
            writableWorkbook.write();
            // close() must follow write() to finish the file and release it. If either call
            // throws, the catch block closes the workbook again and deletes the file, so a failed
            // export leaves no file behind.
            writableWorkbook.close();

        } catch(Exception ex) {
            // This catches everything raised in the try: file and jxl write errors as well as
            // casts or getters that fail for the wrong list type. A workbook already created is
            // closed, which releases its file, and the partial file is removed.
            if (writableWorkbook != null) {
                // The second close has its own try so that a failure there cannot replace the
                // original exception or skip the delete below.
                try {
                    writableWorkbook.close();
                } catch (Exception closeEx) {
                    // The error shown below is the one that stopped the export.
                }
                // Runs only when a workbook was created. If createWorkbook itself threw,
                // writableWorkbook is null and nothing is deleted here.
                exportFile.delete();
            }
            // Errors are reported inside this method, so callers only need the boolean result. The
            // message is the localized error title, a line break and the exception message.
            ClassInformation information=new ClassInformation();
            // For an exception whose getMessage() is null, string concatenation puts the text
            // "null" after the line break. The two color resources passed here go to showSnack as
            // well.
            information.showSnack(_activity,_view, _activity.getString(R.string.error) + "\n" + ex.getMessage(), R.color.colorError,R.color.colorWhite);
            // false tells the caller the export failed and that the user has already been shown
            // why.
            return false;
        }
        // Also reached when no layout matched the report name; the file then holds a workbook with
        // one empty sheet.
        return true;
    }
}
