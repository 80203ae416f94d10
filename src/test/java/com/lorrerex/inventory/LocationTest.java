/*
 * Robolectric tests that drive the location screens of ActivityMain end to end: listing with
 * photos, case-insensitive search, swipe-delete on a filtered list, creating with a picked
 * manager, input validation, editing with a new photo, and the hidden edit menu without the
 * location right. Each test seeds rows with exec under a fresh firm from newFirm and opens the
 * main activity. It then either checks views directly or polls the database through value until
 * the background save lands. The helpers openList, openNew, chooseType and save wrap the clicks
 * that reach the list, the empty form, the type dialog and the save button. They idle the main
 * looper or call waitUntil so the next step sees settled views.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * ActivityMain.permissionStorage is static, so a true left by one test would carry into every
     * later test in the same process; clearing it after each test keeps the tests independent of
     * their run order.
     */
    @After
    public void forgetStorageGrant() {
        ActivityMain.permissionStorage = false;
    }

    @Test
    public void listShowsLocationsWithPhotosAndSearchesInEitherCase() throws Exception {
        String firm = newFirm();
        // The location_id is the firm id, an underscore and the code, the same shape the later
        // queries look up. Type 0 is expected to show the warehouse label and type 2 the client
        // label; the image bytes only need to be non-empty.
        exec("insert into location (firm_id, location_id, location_code, location_description, location_manager, location_type, location_image)"
                + " values (?, ?, 'WH001', 'Main store', 'Admin User', 0, ?)", firm, firm + "_WH001", "picture".getBytes());
        exec("insert into location (firm_id, location_id, location_code, location_description, location_type) values (?, ?, 'CL001', 'Corner shop', 2)",
                firm, firm + "_CL001");
        ActivityMain main = openMain(firm);
        // The grant is set before the list opens, so the rows can write their photos to external
        // storage, which the cached-file wait below relies on.
        ActivityMain.permissionStorage = true;
        openList(main);
        assertTrue(showsText(main, "Admin User"));
        assertTrue(showsText(main, main.getString(R.string.locTypeWarehouse)));
        assertTrue(showsText(main, main.getString(R.string.locTypeClient)));
        // The stored photo is fetched into the LOCATION folder and shown in its row.
        final File cached = new File(Environment.getExternalStorageDirectory(), "Inventory/" + firm + "/LOCATION/WH001.jpeg");
        // The file and then the row's bitmap are awaited with waitUntil rather than asserted at
        // once, since both only appear after the list is drawn.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cached.exists();
            }
        });
        final ImageView image = (ImageView) rowCard(main.getWindow().getDecorView(), "WH001").findViewById(R.id.imViewLocation);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });

        // The search matches both fields in any letter case: "corner" finds CL001 by its
        // description "Corner shop", and "Wh0" finds WH001 by its code.
        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        search.setText("corner");
        // Idling the main looper lets the text-change filter run and the list redraw before the
        // asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(main, "CL001"));
        assertFalse(showsText(main, "WH001"));
        search.setText("Wh0");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(main, "WH001"));
        assertFalse(showsText(main, "CL001"));
    }

    @Test
    public void deleteSwipedOnAFilteredRowRemovesThatRow() throws Exception {
        String firm = newFirm();
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, 'WH001', 0)", firm, firm + "_WH001");
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, 'CL001', 2)", firm, firm + "_CL001");
        ActivityMain main = openMain(firm);
        openList(main);
        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        // Filtering to CL001 puts it at child 0, where WH001 sits in the unfiltered list. A delete
        // that used the unfiltered position would remove the wrong row, and the later check with
        // the search cleared would catch it.
        search.setText("cl0");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.listView);
        View row = list.getChildAt(0);
        // The touch starts at the row's vertical middle, 20 px in from its right edge. The moves
        // below drag it 50 px and then 150 px to the left, a leftward swipe that opens the row's
        // menu.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 20;
        long time = SystemClock.uptimeMillis();
        // All four events share the same down time and are spaced 10 ms apart, so the list sees
        // one continuous gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x - 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x - 150, y, 0));
        // The swipe menu is shown as a PopupWindow, so it is fetched from the application shadow
        // rather than found in the activity's views.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(menu.getContentView(), "DELETE").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsText(main, "CL001"));
        // With the search cleared, WH001 must still be there and CL001 gone. This proves the
        // delete removed the right row and did not just hide it under the filter.
        search.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(main, "WH001"));
        assertFalse(showsText(main, "CL001"));
    }

    @Test
    public void newLocationWithPickedManagerAndTypeIsInsertedAndLogged() throws Exception {
        final String firm = newFirm();
        ActivityMain main = openMain(firm);
        openNew(main);
        ((EditText) main.findViewById(R.id.eTxtLocationCode)).setText("PRV01");
        ((EditText) main.findViewById(R.id.eTxtLocationDescription)).setText("Parts supplier");

        // Tapping the manager field starts a picker for a result, tagged with itemType
        // "itemManager".
        main.findViewById(R.id.eTxtLocationManager).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("itemManager", pick.intent.getStringExtra("itemType"));
        // The picker is built from the very intent main started, so it sees the same extras and
        // lists managers.
        final ActivityResultList list = Robolectric.buildActivity(ActivityResultList.class, pick.intent).setup().get();
        waitUntil(shows(list, "Admin User"));
        ((EditText) list.findViewById(R.id.eTxtFilter)).setText("admin");
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the row must both set the result and finish the picker.
        rowCard(list.getWindow().getDecorView(), "Admin User").performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not route the result back by itself, so the picker's result code and
        // intent are handed to main by hand.
        shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Admin User", ((EditText) main.findViewById(R.id.eTxtLocationManager)).getText().toString());

        // Index 1 of the type dialog is stored as location_type 1, as the query below checks.
        chooseType(main, 1);
        save(main);
        // The save finishes off the main thread, so the test polls log_location for an insert
        // entry under firm + "_PRV01", the id built from the typed code.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "insert".equals(value("select log_action from log_location where location_id=?", firm + "_PRV01"));
            }
        });
        // concat_ws joins the stored columns with '|'. Expected are the description, the picked
        // manager, type 1 and the creating user "admin".
        assertEquals("Parts supplier|Admin User|1|admin", value("select concat_ws('|', location_description, location_manager, location_type,"
                + " create_user_id) from location where location_id=?", firm + "_PRV01"));
        // Exactly one log row must carry the manager, so the log is written once, with the picked
        // value.
        assertEquals("1", value("select count(*) from log_location where location_id=? and location_manager='Admin User'", firm + "_PRV01"));
    }

    @Test
    public void shortCodeAndUnknownTypeAreRefused() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        openNew(main);
        EditText code = (EditText) main.findViewById(R.id.eTxtLocationCode);
        EditText type = (EditText) main.findViewById(R.id.eTxtLocationType);
        // A four-character code is refused with validLocationCode even with a valid type chosen,
        // while the five-character "WH001" below passes that check.
        code.setText("WH01");
        chooseType(main, 0);
        save(main);
        assertEquals(main.getString(R.string.validLocationCode), code.getError().toString());

        code.setText("WH001");
        // "Shop" is typed rather than picked from the dialog, so it matches none of its labels and
        // is refused with validLocationType.
        type.setText("Shop");
        save(main);
        assertEquals(main.getString(R.string.validLocationType), type.getError().toString());
        // 500 ms of looper time gives any save work a chance to run before the count confirms that
        // nothing was inserted for the firm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0", value("select count(*) from location where firm_id=?", firm));
    }

    @Test
    public void typeDialogKeepsTheShownTypeWhenSelectIsPressedWithoutATap() throws Exception {
        ActivityMain main = openMain(newFirm());
        openNew(main);
        // Choosing index 2 fills the field with the client label, as the next assert checks.
        chooseType(main, 2);
        EditText type = (EditText) main.findViewById(R.id.eTxtLocationType);
        assertEquals(main.getString(R.string.locTypeClient), type.getText().toString());
        type.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the dialog must pre-check the type already in the field, here position 2.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Select is pressed without tapping any item, so the checked position alone must keep the
        // client type.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.locTypeClient), type.getText().toString());
    }

    @Test
    public void openedLocationEditedWithAPhotoIsUpdatedAndLogged() throws Exception {
        final String firm = newFirm();
        exec("insert into location (firm_id, location_id, location_code, location_description, location_type) values (?, ?, 'CL001', 'Corner shop', 2)",
                firm, firm + "_CL001");
        final ActivityMain main = openMain(firm);
        openList(main);
        // Tapping a row opens the form. Its fields are filled later, so the wait lasts until the
        // code field holds CL001.
        rowCard(main.getWindow().getDecorView(), "CL001").performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View code = main.findViewById(R.id.eTxtLocationCode);
                return code != null && ((EditText) code).getText().toString().equals("CL001");
            }
        });
        EditText code = (EditText) main.findViewById(R.id.eTxtLocationCode);
        EditText description = (EditText) main.findViewById(R.id.eTxtLocationDescription);
        // An opened location starts read-only; the description is disabled until editing begins.
        assertFalse(description.isEnabled());
        assertEquals(main.getString(R.string.locTypeClient), ((EditText) main.findViewById(R.id.eTxtLocationType)).getText().toString());
        // The fab menu is opened and fab2 pressed to start editing. The code field stays disabled
        // after that, while the description gets new text.
        fabMenuButton(main).performClick();
        main.findViewById(R.id.fab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(code.isEnabled());
        description.setText("Corner shop, north");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.pictures";
        gallery.activityInfo.name = "Picker";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        // The image card opens a chooser dialog; its second item leads to the picker started for a
        // result.
        main.findViewById(R.id.cardViewItemImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The content URI is backed by the registered bytes, so the form can read the chosen photo
        // through its content resolver.
        shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("picture".getBytes()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        save(main);
        // Saving an opened location is logged as "update", which the test polls for under the
        // existing id.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "update".equals(value("select log_action from log_location where location_id=?", firm + "_CL001"));
            }
        });
        // length(location_image) > 0 yields 1 once a photo is stored. The expected row shows the
        // new description, the unchanged type 2 and a stored image.
        assertEquals("Corner shop, north|2|1", value("select concat_ws('|', location_description, location_type,"
                + " length(location_image) > 0) from location where location_id=?", firm + "_CL001"));
        // The chosen photo is also written into the firm's LOCATION folder under the location
        // code.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Inventory/" + firm + "/LOCATION/CL001.jpeg").exists());
    }

    @Test
    public void withoutTheLocationRightTheEditMenuStaysHidden() throws Exception {
        String firm = newFirm();
        // Clearing right_location_definition for the firm's admin user is the only change from the
        // other tests' setup.
        exec("update user set right_location_definition=0 where user_id=?", firm + "_admin");
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, 'WH001', 0)", firm, firm + "_WH001");
        ActivityMain main = openMain(firm);
        // The list is opened through the drawer's warehouse row; its parent is the clickable row
        // view.
        openList(main, (View) findText(main.findViewById(R.id.recyclerMenu), main.getString(R.string.defWharehouse)).getParent());
        com.lorrerex.inventory.fab.FloatingActionMenu menu = (com.lorrerex.inventory.fab.FloatingActionMenu) main.findViewById(R.id.fabMenuEdit);
        assertTrue(menu.isMenuHidden());
        rowCard(main.getWindow().getDecorView(), "WH001").performClick();
        // A second of looper time after opening the row gives the form time to show the menu, so a
        // late reveal would still be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isMenuHidden());
    }

    /**
     * Wraps showsText in a Callable so waitUntil can poll it.
     */
    private static Callable<Boolean> shows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return showsText(activity, text);
            }
        };
    }

    /** Opens the list from the dashboard card (or the given drawer row) and waits for its rows. */
    private static void openList(final ActivityMain main, View... drawerRow) {
        (drawerRow.length > 0 ? drawerRow[0] : main.findViewById(R.id.cardLocation)).performClick();
        // The wait needs at least one row, so this helper suits only lists with at least one
        // seeded location. openNew opens the list without such a wait.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.listView);
                return list != null && ((ViewGroup) list).getChildCount() > 0;
            }
        });
    }

    /** The list's menu button opens an empty FragmentLocation. */
    private static void openNew(final ActivityMain main) {
        // The dashboard card opens the list; idling lets its fragment attach before the fab menu
        // button is looked up.
        main.findViewById(R.id.cardLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fabMenuButton(main).performClick();
        // The form counts as open once its code field exists; the rest of the form's views are
        // then in place.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.eTxtLocationCode) != null;
            }
        });
    }

    /**
     * Opens the type dialog, checks the item at index and confirms with the positive button.
     * Idling afterwards writes the chosen label into the field before callers read it.
     */
    private static void chooseType(ActivityMain main, int index) {
        main.findViewById(R.id.eTxtLocationType).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(ActivityMain main) {
        // fab3 is the save button. The test asserts it is enabled first, so a disabled button
        // fails the test at this point instead of the save being silently skipped.
        View fab3 = main.findViewById(R.id.fab3);
        assertTrue(fab3.isEnabled());
        fab3.performClick();
    }
}
