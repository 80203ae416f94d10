/*
 * Each test seeds items, locations, assets and consumables for a fresh firm through the location,
 * item, asset and consumable helpers. It opens one report from a dashboard card or the drawer and
 * reads the visible grid back as " | "-joined rows. waitForGrid is the point where a test waits
 * until the grid titled with the report is filled. rows rebuilds rows from cell positions rather
 * than child order. The export tests read the written .xls with jxl and compare it to rows. The
 * lifecycle test checks that destroying the activity while a report loads raises nothing.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;

/** The report screen: grids filled from MariaDB, the min/max selection, the export to .xls. A wide screen shows every column. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h800dp")
public class ReportTest {

    @Test
    public void warehouseStockCardShowsAssetsAndConsumablesOfWarehouses() throws Exception {
        String f = newFirm();
        // Only warehouse stock (type 0) is expected. Drill counts 2 assets at W, with SN3 at the
        // client left out; Screw counts 7, with the 40 at the client left out.
        location(f, "W", "Main WH", 0);
        location(f, "C", "Client", 2);
        item(f, "D", "Drill", 1, 2, 10);
        item(f, "S", "Screw", 0, 1, 50);
        asset(f, "SN1", "D", "W");
        asset(f, "SN2", "D", "W");
        asset(f, "SN3", "D", "C");
        consumable(f, "S", "W", 7);
        consumable(f, "S", "C", 40);
        // Another firm's stock under the same item numbers and location code is not this firm's
        String g = newFirm();
        exec("insert into location (firm_id, location_id, location_code, location_description, location_type) values (?, ?, ?, 'Main WH', 0)", g, g + "_" + f + "W", f + "W");
        exec("insert into asset (firm_id, asset_id, assetnum, itemnum, location) values (?, ?, 'SN9', ?, ?)", g, g + "_SN9", f + "D", f + "W");
        exec("insert into consumable (firm_id, consumable_id, itemnum, location, quantity) values (?, ?, ?, ?, 100)", g, g + "_" + f + "S", f + "S", f + "W");

        ActivityMain main = openMain(f);
        main.findViewById(R.id.cardStock).performClick();
        waitForGrid(main, R.string.repWharehouseStock);

        assertEquals(Arrays.asList(
                "Item Code | Item Description | Serial Numbered | Category | Item Manager | Location Code | Location Description | Quantity | Min. Stock | Max. Stock",
                f + "D | Drill | true | TOOLS | admin | " + f + "W | Main WH | 2 | 2 | 10",
                f + "S | Screw | false | TOOLS | admin | " + f + "W | Main WH | 7 | 1 | 50"), rows(main));
        // With rows present, the no-data text must be gone.
        assertEquals(View.GONE, main.findViewById(R.id.txtNoData).getVisibility());
    }

    @Test
    public void closingTheAppWhileTheReportLoadsDropsItsLateResult() throws Exception {
        // Signs in and builds main from the intent the login started, through a controller, so the
        // test can later drive main's lifecycle.
        final ActivityLogin login = signIn(newFirm(), "admin", PASSWORD);
        waitUntil(login::isFinishing);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, shadowOf(login).getNextStartedActivity()).setup();
        final ActivityMain main = controller.get();
        waitUntil(fragment(main, "FragmentMain"));
        main.findViewById(R.id.cardStock).performClick();
        // Committing the pending transaction starts the report fragment, and with it its query,
        // before the activity is torn down.
        main.getSupportFragmentManager().executePendingTransactions();

        // The activity goes before the report's query ends; the report, now detached, draws nothing
        controller.pause().stop().destroy();
        // About two seconds of wall-clock time pass through waitUntil, so any late result from the
        // query arrives after the destroy. The test passes as long as nothing throws.
        final long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void serialMovementsShowBothLocationsWithTheirTypeLabels() throws Exception {
        String f = newFirm();
        // Types 1 and 2 are expected to show as the Provider and Client labels in the from and to
        // columns.
        location(f, "P", "Supplier", 1);
        location(f, "C", "Customer", 2);
        item(f, "D", "Drill", 1, 0, 0);
        asset(f, "SN1", "D", "C");
        // The transaction's timestamp is expected to show by its date part only; a serial item's
        // movement shows a quantity of 1.
        exec("insert into asset_trans (firm_id, asset_id, from_location, to_location, transdate, trans_user_id) values (?, ?, ?, ?, '2024-03-04 10:00:00', 'admin')",
                f, f + "_SN1", f + "P", f + "C");

        ActivityMain main = openMain(f);
        openFromDrawer(main, R.string.repSerialTransaction);

        assertEquals(Arrays.asList(
                "Serial No | Item Code | Item Description | Serial Numbered | Category | Item Manager | Unit Price | Currency | From Location Code"
                        + " | From Location Description | From Location Type | To Location Code | To Location Description | To Location Type"
                        + " | Quantity | Transaction Date | Transaction User",
                "SN1 | " + f + "D | Drill | true | TOOLS | admin | 12.5 | EUR | " + f + "P | Supplier | Provider | " + f + "C | Customer | Client"
                        + " | 1 | 2024-03-04 | admin"), rows(main));
    }

    @Test
    public void minAndMaxCardsListOnlyItemsOutsideTheirLimitsInWarehouses() throws Exception {
        String f = newFirm();
        location(f, "W", "Main WH", 0);
        // V is a second warehouse, so HIGH's quantity is summed over both warehouses.
        location(f, "V", "Second WH", 0);
        location(f, "C", "Client", 2);
        item(f, "LOW", "Low", 1, 2, 10);       // 1 asset in a warehouse, 1 at a client: 1 < 2
        asset(f, "SN1", "LOW", "W");
        asset(f, "SN2", "LOW", "C");
        item(f, "EQ", "Equal", 0, 5, 5);       // 5 = both limits: in neither list
        consumable(f, "EQ", "W", 5);
        item(f, "HIGH", "High", 0, 1, 4);      // 3 + 3 in two warehouses: 6 > 4
        consumable(f, "HIGH", "W", 3);
        consumable(f, "HIGH", "V", 3);
        item(f, "OUT", "Out", 0, 1, 2);        // only at a client: 0 < 1, not above 2
        consumable(f, "OUT", "C", 9);
        // With null limits, NONE falls in neither list.
        item(f, "NONE", "No limits", 0, null, null);

        ActivityMain main = openMain(f);
        main.findViewById(R.id.cardMinStock).performClick();
        waitForGrid(main, R.string.repMinStock);
        List<String> min = rows(main);
        // Only the body rows after the header are sorted, since the report's row order is not part
        // of what is checked.
        Collections.sort(min.subList(1, min.size()));
        assertEquals(Arrays.asList(
                "Item Code | Item Description | Serial Numbered | Category | Item Manager | Min. Stock | Quantity",
                f + "LOW | Low | true | TOOLS | admin | 2 | 1",
                f + "OUT | Out | false | TOOLS | admin | 1 | 0"), min);

        // Back goes to the dashboard, whose card opens the max report
        main.onBackPressed();
        waitUntil(fragment(main, "FragmentMain"));
        main.findViewById(R.id.cardMaxStock).performClick();
        waitForGrid(main, R.string.repMaxStock);
        assertEquals(Arrays.asList(
                "Item Code | Item Description | Serial Numbered | Category | Item Manager | Max. Stock | Quantity",
                f + "HIGH | High | false | TOOLS | admin | 4 | 6"), rows(main));
    }

    @Test
    public void emptyReportShowsNoDataUnderTheHeaderRow() throws Exception {
        ActivityMain main = openMain(newFirm());
        openFromDrawer(main, R.string.repSerial);

        // An empty report still draws its header row, with the no-data text visible under it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoData).getVisibility());
        assertEquals(Collections.singletonList("Serial No | Item Code | Item Description | Serial Numbered | Category | Item Manager"
                + " | Location Code | Location Description | Location Type"), rows(main));
    }

    @Test
    public void exportWritesTheGridToXlsAndItsSnackbarOpensTheFile() throws Exception {
        String f = newFirm();
        item(f, "D", "Drill", 1, 2, 10);
        item(f, "S", "Screw", 0, 1, 50);
        ActivityMain main = openMain(f);
        openFromDrawer(main, R.string.repProduct);
        // Granting both storage permissions up front lets the export write at once, with no
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        main.findViewById(R.id.fabExport).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The file goes to Inventory/<firm>/EXPORT, named after the report's title.
        File file = new File(Environment.getExternalStorageDirectory(), "Inventory/" + f + "/EXPORT/Item List.xls");
        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet(0);
        List<String> sheetRows = new ArrayList<>();
        // Cells are read row by row and joined with " | ", the same format as rows, so the sheet
        // and the grid compare directly.
        for (int row = 0; row < sheet.getRows(); row++) {
            StringBuilder text = new StringBuilder();
            for (int column = 0; column < sheet.getColumns(); column++) {
                text.append(column > 0 ? " | " : "").append(sheet.getCell(column, row).getContents());
            }
            sheetRows.add(text.toString());
        }
        workbook.close();
        assertEquals("Item List", sheet.getName());
        assertEquals(rows(main), sheetRows);
        // Row 0 is the header and row 1 Drill, so row 2 is Screw, including the price and currency
        // set by the item helper.
        assertEquals(f + "S | Screw | false | TOOLS | admin | 12.5 | EUR | 1 | 50", sheetRows.get(2));
        assertTrue(showsText(main, "Report exported to:\nInventory/" + f + "/EXPORT"));

        // The snackbar's action opens the file. The intent must use the app's FileProvider
        // authority and carry the read grant.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.lorrerex.inventory.fileProvider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Inventory/" + f + "/EXPORT/Item List.xls"));
        // Masking checks that the read-grant bit is set without requiring the other flags to be
        // absent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void deniedStoragePermissionShowsItsWarningAndWritesNothing() throws Exception {
        String f = newFirm();
        item(f, "D", "Drill", 1, 2, 10);
        ActivityMain main = openMain(f);
        openFromDrawer(main, R.string.repProduct);
        // Write permission is denied, so pressing export must request it instead of writing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        main.findViewById(R.id.fabExport).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // Robolectric shows no real prompt, so the denial is fed back through
        // onRequestPermissionsResult with the request's own code.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(showsText(main, main.getString(R.string.permissionStorage)));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Inventory/" + f + "/EXPORT/Item List.xls").exists());
    }

    /**
     * This small-screen qualifier overrides the class's wide one, so the grid can no longer show
     * every row and column.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void gridScrollsBothWaysUnderItsFixedHeaderRowAndColumn() throws Exception {
        String f = newFirm();
        // Twenty items, codes I10 to I29. I29 is expected in the bottom row once the grid is
        // scrolled to its far corner.
        for (int i = 10; i < 30; i++) {
            item(f, "I" + i, "Item " + i, 0, 0, 0);
        }
        ActivityMain main = openMain(f);
        openFromDrawer(main, R.string.repProduct);
        ViewGroup grid = grid(main);
        // Before scrolling, the last column header and the last item are out of sight, so findText
        // finds neither.
        assertNull(findText(grid, "Max. Stock"));
        assertNull(findText(grid, f + "I29"));

        // The drag starts at (300, 300) and moves 200 px up and left in each of ten steps, 2000 px
        // in all, ending at (-1700, -1700). That is far enough to reach both far edges.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int step = 1; step <= 10; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, 300 - step * 200, 300 - step * 200, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 300 - 2000, 300 - 2000, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The far corner of the body is in sight; the header row and first column stay in place
        assertEquals(0, findText(grid, "Max. Stock").getTop());
        // The header row keeps top 0 and the first column keeps left 0. I29's bottom and Max.
        // Stock's right meet the grid's edges, so the body is scrolled to its far corner.
        assertEquals(0, findText(grid, "Item Code").getLeft());
        assertEquals(0, findText(grid, "Item Code").getTop());
        assertEquals(0, findText(grid, f + "I29").getLeft());
        assertEquals(grid.getHeight(), findText(grid, f + "I29").getBottom());
        assertEquals(grid.getWidth(), findText(grid, "Max. Stock").getRight());
    }

    private static void location(String f, String code, String description, int type) throws Exception {
        // Both the code and the id carry the firm prefix: for a firm F1 and code W, the code is
        // F1W and the id F1_F1W. Tests expect f + code in the grid.
        exec("insert into location (firm_id, location_id, location_code, location_description, location_type) values (?, ?, ?, ?, ?)",
                f, f + "_" + f + code, f + code, description, type);
    }

    /**
     * min and max are Integer so null can be stored for items without limits. Category, manager,
     * price and currency are fixed and appear in every expected row.
     */
    private static void item(String f, String code, String description, int serial, Integer min, Integer max) throws Exception {
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered, category, item_manager, unit_price, currency_code,"
                + " min_stock, max_stock) values (?, ?, ?, ?, ?, 'TOOLS', 'admin', 12.5, 'EUR', ?, ?)",
                f, f + "_" + f + code, f + code, description, serial, min, max);
    }

    private static void asset(String f, String assetnum, String item, String location) throws Exception {
        // The serial number is stored without the firm prefix, so it appears as given, such as
        // SN1, in the grid. The id is f + "_" + assetnum.
        exec("insert into asset (firm_id, asset_id, assetnum, itemnum, location, unit_price, currency_code) values (?, ?, ?, ?, ?, 12.5, 'EUR')",
                f, f + "_" + assetnum, assetnum, f + item, f + location);
    }

    private static void consumable(String f, String item, String location, int quantity) throws Exception {
        // Item and location are given without the prefix and stored with it, as in the other
        // helpers.
        exec("insert into consumable (firm_id, consumable_id, itemnum, location, quantity) values (?, ?, ?, ?, ?)",
                f, f + "_" + f + item, f + item, f + location, quantity);
    }

    /** Scrolls the drawer down until the report's row is in sight, and clicks it. */
    private static void openFromDrawer(ActivityMain main, int reportName) {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recyclerMenu);
        TextView row = null;
        // Steps three positions at a time, scrolling each into view and searching the drawer
        // again. The loop stops as soon as the report's row is found or the adapter ends.
        for (int position = 0; row == null && position < menu.getAdapter().getItemCount(); position += 3) {
            menu.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            row = findText(menu, main.getString(reportName));
        }
        ((View) row.getParent()).performClick();
        // The grid must be filled and titled with this report before the caller reads it.
        waitForGrid(main, reportName);
    }

    private static void waitForGrid(final ActivityMain main, final int reportName) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                LinearLayout table = (LinearLayout) main.findViewById(R.id.lLTable);
                // The title check keeps a table left from an earlier report from ending the wait
                // early.
                return table != null && table.getChildCount() > 0
                        && main.getString(reportName).equals(((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
            }
        });
        // A further 100 ms of looper time lets work posted after the first rows run before cells
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Callable<Boolean> fragment(final ActivityMain main, final String tag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        };
    }

    private static ViewGroup grid(ActivityMain main) {
        // The grid holding the cells is the table's first child.
        return (ViewGroup) ((LinearLayout) main.findViewById(R.id.lLTable)).getChildAt(0);
    }

    /** The grid's cells in sight, row by row from the top, each row's texts from the left joined by " | ". */
    private static List<String> rows(ActivityMain main) {
        ViewGroup grid = grid(main);
        // The outer map is keyed by a cell's top and the inner map by its left. Both are sorted,
        // so rows come out top to bottom and cells left to right, whatever the child order. Cells
        // sharing a top form one row, and every child is read as a TextView.
        TreeMap<Integer, TreeMap<Integer, String>> cells = new TreeMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (!cells.containsKey(cell.getTop())) {
                cells.put(cell.getTop(), new TreeMap<Integer, String>());
            }
            cells.get(cell.getTop()).put(cell.getLeft(), ((TextView) cell).getText().toString());
        }
        List<String> rows = new ArrayList<>();
        for (TreeMap<Integer, String> row : cells.values()) {
            rows.add(String.join(" | ", row.values()));
        }
        return rows;
    }
}
