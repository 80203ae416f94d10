/*
 * Exercises the item list and item form of ActivityMain under Robolectric, with rows seeded by
 * exec for a firm from newFirm. The list test checks stock per warehouse, case-insensitive search
 * and refresh. The form tests fill fields and pickers, run as separately built ActivityResultList
 * activities, plus a currency dialog and a gallery pick, then save and read item and log_item
 * back. Picker and gallery results reach ActivityMain through receiveResult, so each request must
 * be taken from its shadow first. ActivityMain.permissionStorage is a static flag several tests
 * set to true.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    @Test
    public void listShowsStockAtWarehousesFindsTextInAnyCaseAndRefreshes() throws Exception {
        String firm = newFirm();
        String wh = "W" + firm, cl = "C" + firm;
        // Location ids follow the firm id, an underscore and the code, like the other seeded ids.
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, ?, 0)", firm, firm + "_" + wh, wh);
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, ?, 2)", firm, firm + "_" + cl, cl);
        item(firm, "DRILL1", "Cordless drill", 1);
        item(firm, "SCREW1", "Wood screws", 0);
        // Two serial units sit at the warehouse and one at the client location, so DRILL1's
        // expected stock is 2.
        String[][] assets = {{"SN1", wh}, {"SN2", wh}, {"SN3", cl}};
        for (String[] a : assets) {
            exec("insert into asset (firm_id, asset_id, assetnum, itemnum, location) values (?, ?, ?, 'DRILL1', ?)", firm, firm + "_" + a[0], a[0], a[1]);
        }
        // 40 screws at the warehouse and 7 at the client location give SCREW1 an expected stock of
        // 40.
        exec("insert into consumable (firm_id, consumable_id, itemnum, location, quantity) values (?, ?, 'SCREW1', ?, 40)", firm, firm + "_SCREW1", wh);
        exec("insert into consumable (firm_id, consumable_id, itemnum, location, quantity) values (?, ?, 'SCREW1', ?, 7)", firm, firm + "_SCREW1", cl);

        exec("update item set item_image=? where item_id=?", "picture".getBytes(), firm + "_DRILL1");

        final ActivityMain main = openMain(firm);
        // Set after openMain so the list treats storage as granted and writes the fetched photo to
        // a file.
        ActivityMain.permissionStorage = true;
        clickDrawerRow(main, main.getString(R.string.defProduct));
        waitForRows(main, 2);
        // Units and quantities at the client location are not stock.
        String stock = main.getString(R.string.itemStock) + " ";
        assertTrue(showsText(main, "Cordless drill"));
        assertTrue(showsText(main, stock + "2"));
        assertTrue(showsText(main, stock + "40"));
        // The serial checkbox mirrors serial_numbered: 1 for DRILL1, 0 for SCREW1.
        assertTrue(((CheckBox) rowCard(main.getWindow().getDecorView(), "DRILL1").findViewById(R.id.cBoxItemSerialNumbered)).isChecked());
        assertFalse(((CheckBox) rowCard(main.getWindow().getDecorView(), "SCREW1").findViewById(R.id.cBoxItemSerialNumbered)).isChecked());
        // The stored photo is fetched into the ITEM folder and shown in its row.
        final File cached = new File(Environment.getExternalStorageDirectory(), "Inventory/" + firm + "/ITEM/DRILL1.jpeg");
        waitUntil(() -> cached.exists() && ((ImageView) rowCard(main.getWindow().getDecorView(), "DRILL1").findViewById(R.id.imViewItem)).getDrawable() instanceof BitmapDrawable);

        main.findViewById(R.id.imViewSearch).performClick();
        ((EditText) main.findViewById(R.id.eTxtSearch)).setText("screw");
        waitForRows(main, 1);
        assertTrue(showsText(main, "SCREW1"));
        assertFalse(showsText(main, "DRILL1"));

        // Inserted after the list loaded, so it only appears once the refresh re-reads the rows.
        item(firm, "PLIERS", "Pliers", 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitForRows(main, 3);
    }

    @Test
    public void newItemFilledThroughThePickersWithAPhotoIsInsertedAndLogged() throws Exception {
        final String firm = newFirm();
        exec("insert into user (firm_id, user_id, user_code, user_name) values (?, ?, 'bob', 'Bob Stone')", firm, firm + "_bob");
        exec("insert into category (firm_id, category_id, category_name, category_description) values (?, ?, 'TOOLS', 'Hand tools')", firm, firm + "_TOOLS");
        exec("insert into category (firm_id, category_id, category_name, category_description) values (?, ?, 'PAINT', 'Paints')", firm, firm + "_PAINT");
        ActivityMain main = openMain(firm);
        ActivityMain.permissionStorage = true;
        openNew(main);
        // Save stays disabled until the action menu is opened, which is the first step of save().
        assertFalse(main.findViewById(R.id.fab3).isEnabled());
        text(main, R.id.eTxtItemSku, "HAMMER1");
        text(main, R.id.eTxtItemDescription, "Claw hammer");
        main.findViewById(R.id.cBoxSerial).performClick();

        // The category picker filters by description in lower case; a row without a photo shows the category placeholder.
        ActivityResultList picker = pick(main, R.id.eTxtStockType, "hand", "TOOLS", "PAINT");
        final View progress = rowCard(picker.getWindow().getDecorView(), "TOOLS").findViewById(R.id.progress);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        ImageView image = (ImageView) rowCard(picker.getWindow().getDecorView(), "TOOLS").findViewById(R.id.imViewItemManager);
        assertEquals(R.drawable.category, shadowOf(image.getDrawable()).getCreatedFromResId());
        choose(main, picker, "TOOLS");
        // Filtering on "admin" must hide Bob Stone and leave Admin User to be chosen.
        choose(main, pick(main, R.id.eTxtItemManager, "admin", "Admin User", "Bob Stone"), "Admin User");

        main.findViewById(R.id.eTxtCurrencyCode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second currency entry is the one expected to read EUR.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(main, "EUR"));
        text(main, R.id.eTxtUnitPrice, "12.5");
        text(main, R.id.eTxtMinStock, "2");
        text(main, R.id.eTxtMaxStock, "10");

        ShadowActivity.IntentForResult asked = askGallery(main);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpeg");
        FileOutputStream out = new FileOutputStream(picture);
        // Any bytes will do for the picked file; the test checks only that they are stored and
        // copied.
        out.write("gallery picture".getBytes());
        out.close();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        save(main);
        waitUntil(() -> "insert".equals(value("select log_action from log_item where item_id=?", firm + "_HAMMER1")));
        // Unit price 12.5 is stored as 12.50, the serial checkbox gives 1, and the last field is 1
        // when item_image is non-empty.
        assertEquals("HAMMER1|Claw hammer|1|TOOLS|Admin User|12.50|EUR|2|10|admin|1", value("select concat_ws('|', itemnum, description,"
                + " serial_numbered, category, item_manager, unit_price, currency_code, min_stock, max_stock, create_user_id,"
                + " length(item_image) > 0) from item where item_id=?", firm + "_HAMMER1"));
        // The photo is kept on the device under the new item's SKU.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Inventory/" + firm + "/ITEM/HAMMER1.jpeg").length() > 0);
        // After an insert the SKU field is locked, so the key cannot change on a later edit.
        assertFalse(main.findViewById(R.id.eTxtItemSku).isEnabled());
    }

    @Test
    public void openedItemIsEditedUpdatedAndLogged() throws Exception {
        final String firm = newFirm();
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered, unit_price, currency_code, min_stock, max_stock)"
                + " values (?, ?, 'SAW001', 'Hand saw', 0, 8.5, 'TRY', 1, 5)", firm, firm + "_SAW001");
        final ActivityMain main = openMain(firm);
        openItem(main, "SAW001");
        EditText sku = (EditText) main.findViewById(R.id.eTxtItemSku);
        assertTrue(showsText(main, "8.5"));
        EditText description = (EditText) main.findViewById(R.id.eTxtItemDescription);
        // An opened item starts read-only; editing needs the menu and then the edit button.
        assertFalse(description.isEnabled());
        assertFalse(main.findViewById(R.id.fab3).isEnabled());

        fabMenuButton(main).performClick();
        assertTrue(main.findViewById(R.id.fab2).isEnabled());
        main.findViewById(R.id.fab2).performClick();
        // Even in edit mode the SKU stays locked.
        assertFalse(sku.isEnabled());
        description.setText("Hand saw, fine teeth");
        text(main, R.id.eTxtMaxStock, "6");
        save(main);
        waitUntil(() -> "update".equals(value("select log_action from log_item where item_id=?", firm + "_SAW001")));
        assertEquals("Hand saw, fine teeth|8.50|TRY|1|6|admin", value("select concat_ws('|', description, unit_price, currency_code,"
                + " min_stock, max_stock, update_user_id) from item where item_id=?", firm + "_SAW001"));
    }

    @Test
    public void aCancelledGalleryPickKeepsTheStoredPhotoOnSave() throws Exception {
        final String firm = newFirm();
        item(firm, "SAW001", "Hand saw", 0);
        exec("update item set item_image=? where item_id=?", "picture".getBytes(), firm + "_SAW001");
        final ActivityMain main = openMain(firm);
        openItem(main, "SAW001");
        fabMenuButton(main).performClick();
        main.findViewById(R.id.fab2).performClick();
        ShadowActivity.IntentForResult asked = askGallery(main);
        // A cancelled pick returns no data; the stored photo must survive the save.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        text(main, R.id.eTxtItemDescription, "Hand saw, fine teeth");
        save(main);
        waitUntil(() -> "update".equals(value("select log_action from log_item where item_id=?", firm + "_SAW001")));
        assertEquals("picture", value("select item_image from item where item_id=?", firm + "_SAW001"));
    }

    @Test
    public void thePickersFilterTypedOfflineShowsNoRow() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        openNew(main);
        // With no active network the picker is expected to show its no-data label once a filter is
        // typed.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.eTxtStockType).performClick();
        // peek leaves the request queued; the picker is built from the intent ActivityMain asked
        // to start.
        ActivityResultList picker = Robolectric.buildActivity(ActivityResultList.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) picker.findViewById(R.id.eTxtFilter)).setText("tools");
        assertEquals(View.VISIBLE, picker.findViewById(R.id.txtNoData).getVisibility());
    }

    @Test
    public void shortSkuAndMinNotBelowMaxAreRefused() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        openNew(main);
        // A five-character SKU is refused; six characters pass the SKU check below.
        EditText sku = text(main, R.id.eTxtItemSku, "HAM01");
        text(main, R.id.eTxtItemDescription, "Claw hammer");
        save(main);
        assertEquals(main.getString(R.string.validItemSku), String.valueOf(sku.getError()));

        sku.setText("HAM001");
        text(main, R.id.eTxtMinStock, "10");
        // A minimum equal to the maximum is refused, so the minimum must be strictly lower.
        EditText max = text(main, R.id.eTxtMaxStock, "10");
        save(main);
        assertEquals(main.getString(R.string.validMinMaxStock), String.valueOf(max.getError()));
        shadowOf(Looper.getMainLooper()).idle();
        // Both refused saves wrote nothing.
        assertEquals("0", value("select count(*) from item where firm_id=?", firm));
    }

    @Test
    public void withoutTheUserDefinitionRightTheEditMenuStaysHidden() throws Exception {
        String firm = newFirm();
        // Only the admin user loses the right, which is enough to hide the edit menu on both list
        // and item.
        exec("update user set right_user_definition=0 where user_id=?", firm + "_admin");
        item(firm, "SAW001", "Hand saw", 0);
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardItem).performClick();
        waitForRows(main, 1);
        com.lorrerex.inventory.fab.FloatingActionMenu menu = (com.lorrerex.inventory.fab.FloatingActionMenu) main.findViewById(R.id.fabMenuEdit);
        assertTrue(menu.isMenuHidden());
        rowCard(main.getWindow().getDecorView(), "SAW001").performClick();
        waitUntil(() -> main.findViewById(R.id.eTxtItemSku) != null
                && "SAW001".equals(((EditText) main.findViewById(R.id.eTxtItemSku)).getText().toString()));
        // Lets delayed work run, so a menu that showed late would still be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isMenuHidden());
    }

    private static void item(String firm, String sku, String description, int serial) throws Exception {
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered) values (?, ?, ?, ?, ?)",
                firm, firm + "_" + sku, sku, description, serial);
    }

    /**
     * The adapter count and the laid-out child count must both match, so rows are on screen and
     * not merely loaded.
     */
    private static void waitForRows(final ActivityMain main, final int rows) {
        waitUntil(() -> {
            RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
    }

    /** Opens the item list from the dashboard and the item from its row. */
    private static void openItem(final ActivityMain main, final String sku) {
        main.findViewById(R.id.cardItem).performClick();
        // Waits for exactly one row, so the helper suits firms with a single item.
        waitForRows(main, 1);
        rowCard(main.getWindow().getDecorView(), sku).performClick();
        waitUntil(() -> main.findViewById(R.id.eTxtItemSku) != null
                && sku.equals(((EditText) main.findViewById(R.id.eTxtItemSku)).getText().toString()));
    }

    /** Taps the photo card and chooses the gallery (storage granted, a gallery installed); returns the gallery's request. */
    private static ShadowActivity.IntentForResult askGallery(ActivityMain main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        main.findViewById(R.id.cardViewItemImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The list's menu button opens an empty FragmentItemSku. */
    private static void openNew(final ActivityMain main) {
        main.findViewById(R.id.cardItem).performClick();
        // Idling lets the list fragment attach before its menu button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        fabMenuButton(main).performClick();
        waitUntil(() -> main.findViewById(R.id.eTxtItemSku) != null);
    }

    private static EditText text(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        // Typing into a locked field fails here instead of silently changing text.
        assertTrue(field.isEnabled());
        field.setText(text);
        return field;
    }

    /** Taps a picker field and filters the picker it opens until only the wanted row shows. */
    private static ActivityResultList pick(ActivityMain main, int field, String filter, final String shown, final String hidden) {
        main.findViewById(field).performClick();
        final ActivityResultList picker = Robolectric.buildActivity(ActivityResultList.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // The row that should be filtered out is first seen shown, so its later absence proves the
        // filter removed it.
        waitUntil(() -> showsText(picker, hidden));
        ((EditText) picker.findViewById(R.id.eTxtFilter)).setText(filter);
        waitUntil(() -> showsText(picker, shown) && !showsText(picker, hidden));
        return picker;
    }

    /** Taps the picker's row and hands its result back to the screen that asked for it. */
    private static void choose(ActivityMain main, ActivityResultList picker, String rowText) {
        rowCard(picker.getWindow().getDecorView(), rowText).performClick();
        // Tapping a row sets the result and finishes the picker.
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The picker was built on its own, so its result code and intent are passed back by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(showsText(main, rowText));
    }

    private static void save(ActivityMain main) {
        // Opening the menu is what enables the save button.
        fabMenuButton(main).performClick();
        View fab3 = main.findViewById(R.id.fab3);
        assertTrue(fab3.isEnabled());
        fab3.performClick();
    }
}
