/*
 * Robolectric tests that drive the category screens of ActivityMain end to end. Each test builds a
 * new firm, may seed rows with SQL, opens the activity and works the list fragment and the detail
 * fragment through clicks, a swipe, search text and photo intents. It then checks the views and
 * the category and log_category tables. Because loading and saving run asynchronously, the tests
 * poll with waitUntil and the private helpers below rather than asserting right after a click. The
 * @Before method resets static permission flags that ActivityMain would otherwise carry from one
 * test into the next.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void listShowsSearchesAndOpensCategories() throws Exception {
        String firm = newFirm();
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        final ListView list = waitForList(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoData).getVisibility());
        // The edit menu shows for this firm's default user; fabMenuNeedsTheItemRight shows that
        // clearing the user's item right hides it.
        assertFalse(((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.fabMenuEdit)).isMenuHidden());

        // These rows are added after the list has loaded, so they appear only once the refresh
        // below reloads it. Category ids follow firm plus "_" plus name, the same shape the app
        // itself produces for PAINTS later on.
        exec("insert into category (firm_id, category_id, category_name, category_description) values (?, ?, 'HAMMERS', 'Heavy tools')", firm, firm + "_HAMMERS");
        exec("insert into category (firm_id, category_id, category_name) values (?, ?, 'CABLES')", firm, firm + "_CABLES");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return showsText(main, "HAMMERS") && showsText(main, "CABLES");
            }
        });
        assertTrue(showsText(main, "Heavy tools"));
        assertEquals(View.GONE, main.findViewById(R.id.txtNoData).getVisibility());

        main.findViewById(R.id.imViewSearch).performClick();
        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "heavy" matches HAMMERS only through its description "Heavy tools", so the filter also
        // searches descriptions and ignores case, while "Cab" below matches CABLES by the start of
        // its name.
        search.setText("heavy");
        idle();
        assertTrue(showsText(main, "HAMMERS"));
        assertFalse(showsText(main, "CABLES"));
        search.setText("Cab");
        idle();
        assertFalse(showsText(main, "HAMMERS"));
        assertTrue(showsText(main, "CABLES"));
        search.setText("nothing like it");
        idle();
        // When the filter leaves no rows, the no-data text becomes visible again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoData).getVisibility());

        // Clearing the filter brings HAMMERS back so that rowCard can find its row.
        search.setText("");
        idle();
        rowCard(list, "HAMMERS").performClick();
        final EditText name = waitForCategory(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().equals("HAMMERS");
            }
        });
        EditText description = (EditText) main.findViewById(R.id.eTxtStockTypeDescription);
        assertEquals("Heavy tools", description.getText().toString());
        // An existing category opens read-only; fab2 unlocks the description but the name stays
        // disabled.
        assertFalse(name.isEnabled());
        assertFalse(description.isEnabled());
        main.findViewById(R.id.fab2).performClick();
        idle();
        assertFalse(name.isEnabled());
        assertTrue(description.isEnabled());
    }

    @Test
    public void swipedRowIsDeletedWhileSearching() throws Exception {
        String firm = newFirm();
        // These rows are inserted before the activity opens, so the first load already shows them.
        exec("insert into category (firm_id, category_id, category_name) values (?, ?, 'HAMMERS')", firm, firm + "_HAMMERS");
        exec("insert into category (firm_id, category_id, category_name) values (?, ?, 'CABLES')", firm, firm + "_CABLES");
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        final ListView list = waitForList(main);
        main.findViewById(R.id.imViewSearch).performClick();
        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        // Filtering to "ham" leaves exactly one row, so getChildAt(0) below is the HAMMERS row.
        search.setText("ham");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1 && showsText(main, "HAMMERS");
            }
        });

        // swipe the row to the left and tap the DELETE button the swipe shows
        View row = list.getChildAt(0);
        // Touches at the row's vertical middle, so every event falls on the same row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A leftward drag from x=300 to x=150 over 60 ms in four events, which opens the popup
        // with the DELETE button.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 150, y, 0));
        idle();
        PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        findText(menu.getContentView(), "DELETE").performClick();
        idle();
        assertFalse(menu.isShowing());
        // After the delete, the filtered list loses HAMMERS. Clearing the filter shows CABLES but
        // still not HAMMERS, so the row was removed from the underlying data and not only hidden
        // by the search.
        assertFalse(showsText(main, "HAMMERS"));
        search.setText("");
        idle();
        assertTrue(showsText(main, "CABLES"));
        assertFalse(showsText(main, "HAMMERS"));
    }

    @Test
    public void newCategoryIsInsertedThenEditedWithLogRows() throws Exception {
        final String firm = newFirm();
        ActivityMain main = openMain(firm);
        // Opens the category list through the navigation drawer rather than the dashboard card
        // used by the other tests.
        openByDrawer(main);
        waitForList(main);
        fabMenuButton(main).performClick();
        EditText name = waitForCategory(main);
        final EditText description = (EditText) main.findViewById(R.id.eTxtStockTypeDescription);
        // A new category opens with both fields editable, unlike an existing one.
        assertTrue(name.isEnabled());
        assertTrue(description.isEnabled());
        name.setText("PAINTS");
        description.setText("Wall paints");
        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The save runs asynchronously, so the test polls for the single insert row in
                // log_category before reading the saved values.
                return value("select count(*) from log_category where category_id=?", firm + "_PAINTS").equals("1");
            }
        });
        assertEquals("Wall paints", value("select category_description from category where category_id=?", firm + "_PAINTS"));
        assertEquals("admin", value("select create_user_id from category where category_id=?", firm + "_PAINTS"));
        assertEquals("insert", value("select log_action from log_category where category_id=?", firm + "_PAINTS"));
        // After a successful save, the form locks its fields again.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !description.isEnabled();
            }
        });

        // edited again on the same screen, the saved category is updated
        main.findViewById(R.id.fab2).performClick();
        idle();
        assertFalse(name.isEnabled());
        description.setText("Wall and floor paints");
        main.findViewById(R.id.fab3).performClick();
        // The second save adds a second log row; the check below finds it as the 'update' row
        // holding the new description.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value("select count(*) from log_category where category_id=?", firm + "_PAINTS").equals("2");
            }
        });
        assertEquals("Wall and floor paints", value("select category_description from category where category_id=?", firm + "_PAINTS"));
        assertEquals("Wall and floor paints", value("select category_description from log_category where log_action='update' and category_id=?", firm + "_PAINTS"));
        // Still one category for the firm, so saving again on the same screen updated the row
        // instead of inserting a second one.
        assertEquals("1", value("select count(*) from category where firm_id=?", firm));
    }

    @Test
    public void cameraPhotoIsShrunkSavedAndListed() throws Exception {
        final String firm = newFirm();
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        waitForList(main);
        fabMenuButton(main).performClick();
        EditText name = waitForCategory(main);

        main.findViewById(R.id.cardViewItemImage).performClick();
        // Tapping the image card first asks for storage permission. The test grants it in the
        // shadow and forwards the result, which sets the static permissionStorage flag.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ActivityMain.permissionStorage);
        // Registers an app for the capture intent so the camera choice in the dialog can resolve
        // to an activity.
        offerApp(main, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // the media provider, which the platform asks for a Uri of the camera's output file
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        choose(main, R.string.newPhoto);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file through EXTRA_OUTPUT. The test writes an 800x600
        // JPEG there and returns RESULT_OK with no data, since the picture is in that file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream shot = new FileOutputStream(output.getPath());
        shot.write(jpeg(800, 600));
        shot.close();
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        name.setText("DRILL");
        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value("select count(*) from log_category where category_id=?", firm + "_DRILL").equals("1");
            }
        });
        BufferedImage saved = savedImage(firm + "_DRILL");
        // The picture is scaled so its longer side is 256: 800 becomes 256, a factor of 0.32, and
        // 600 times 0.32 gives 192.
        assertEquals(256, saved.getWidth());
        assertEquals(192, saved.getHeight());

        // Back returns to the list, whose first row must show the shrunk 256-pixel-wide picture.
        main.onBackPressed();
        waitForRowPhoto(main, 256);
    }

    @Test
    public void galleryPhotoReplacesTheDownloadedOne() throws Exception {
        final String firm = newFirm();
        exec("insert into category (firm_id, category_id, category_name, category_description, category_image) values (?, ?, 'GLOVES', 'Work gloves', ?)",
                firm, firm + "_GLOVES", jpeg(100, 50));
        // Granting the permission before the activity opens means tapping the image card goes
        // straight to the photo dialog, without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        // The seeded 100x50 image is shown in the list row at its own width of 100.
        waitForRowPhoto(main, 100);
        rowCard(waitForList(main), "GLOVES").performClick();
        final EditText name = waitForCategory(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().equals("GLOVES");
            }
        });

        main.findViewById(R.id.cardViewItemImage).performClick();
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addDataType("image/*");
        offerApp(main, gallery);
        choose(main, R.string.chooseFromGallery);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver returns a 300x600 JPEG for this content Uri, and the result intent
        // carries that Uri as its data.
        shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg(300, 600)));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "update".equals(value("select log_action from log_category where category_id=?", firm + "_GLOVES"));
            }
        });
        BufferedImage saved = savedImage(firm + "_GLOVES");
        // Here the height is the longer side: 600 becomes 256, so 300 becomes 300 * 256 / 600 =
        // 128.
        assertEquals(128, saved.getWidth());
        assertEquals(256, saved.getHeight());
        // Replacing the photo leaves the seeded description untouched.
        assertEquals("Work gloves", value("select category_description from category where category_id=?", firm + "_GLOVES"));
        main.onBackPressed();
        waitForRowPhoto(main, 128);
    }

    @Test
    public void cancelledPickKeepsTheSavedPhoto() throws Exception {
        final String firm = newFirm();
        byte[] photo = jpeg(100, 50);
        exec("insert into category (firm_id, category_id, category_name, category_image) values (?, ?, 'GLOVES', ?)",
                firm, firm + "_GLOVES", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        rowCard(waitForList(main), "GLOVES").performClick();
        final EditText name = waitForCategory(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().toString().equals("GLOVES");
            }
        });

        main.findViewById(R.id.cardViewItemImage).performClick();
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addDataType("image/*");
        offerApp(main, gallery);
        choose(main, R.string.chooseFromGallery);
        // The gallery returns RESULT_CANCELED with no data; the stored picture must survive the
        // following save.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.fab2).performClick();
        ((EditText) main.findViewById(R.id.eTxtStockTypeDescription)).setText("Work gloves");
        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "update".equals(value("select log_action from log_category where category_id=?", firm + "_GLOVES"));
            }
        });
        assertEquals("Work gloves", value("select category_description from category where category_id=?", firm + "_GLOVES"));
        // Equal byte lengths show the blob was not rewritten with a new or empty picture.
        assertEquals(String.valueOf(photo.length), value("select length(category_image) from category where category_id=?", firm + "_GLOVES"));
    }

    @Test
    public void shortNameIsRefused() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        waitForList(main);
        fabMenuButton(main).performClick();
        EditText name = waitForCategory(main);
        // A four-letter name is refused, while the five-letter DRILL in another test is saved. The
        // error is set on the name field and no row is written.
        name.setText("ABCD");
        main.findViewById(R.id.fab3).performClick();
        idle();
        assertEquals(main.getString(R.string.validCategory), name.getError().toString());
        assertEquals("0", value("select count(*) from category where firm_id=?", firm));
    }

    @Test
    public void fabMenuNeedsTheItemRight() throws Exception {
        String firm = newFirm();
        // Clears the item-definition right for the users of this firm before the activity opens,
        // so the change is in effect from the first screen.
        exec("update user set right_item_definition=0 where firm_id=?", firm);
        exec("insert into category (firm_id, category_id, category_name) values (?, ?, 'BOLTS')", firm, firm + "_BOLTS");
        final ActivityMain main = openMain(firm);
        main.findViewById(R.id.cardCategory).performClick();
        ListView list = waitForList(main);
        com.github.clans.fab.FloatingActionMenu menu = (com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.fabMenuEdit);
        assertTrue(menu.isMenuHidden());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return showsText(main, "BOLTS");
            }
        });
        rowCard(list, "BOLTS").performClick();
        waitForCategory(main);
        // Advancing the main looper by a second lets posted and delayed tasks run, so a menu shown
        // late would be caught by the final check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(menu.isMenuHidden());
    }

    @Before
    public void freshProcess() {
        // Both flags are static on ActivityMain; resetting them makes each test start as a new
        // process would, not asked and not granted.
        ActivityMain.askedForPermissions = false;
        ActivityMain.permissionStorage = false;
    }

    private static void idle() {
        // Runs the main looper's due tasks so that click and text-change handlers finish before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the list fragment, found by its tag, has a view and its ListView has an adapter.
     * Before that the list has not been populated, and rowCard or getChildAt would see no rows.
     */
    private static ListView waitForList(final ActivityMain main) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment list = main.getSupportFragmentManager().findFragmentByTag("FragmentListItemItemCategory");
                return list != null && list.getView() != null
                        && ((ListView) list.getView().findViewById(R.id.listView)).getAdapter() != null;
            }
        });
        return (ListView) main.getSupportFragmentManager().findFragmentByTag("FragmentListItemItemCategory").getView().findViewById(R.id.listView);
    }

    /**
     * Polls until the detail fragment, found by its tag, has a view, then returns its name field.
     * The field may still be empty while data loads, which is why callers wait again for its text.
     */
    private static EditText waitForCategory(final ActivityMain main) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment category = main.getSupportFragmentManager().findFragmentByTag("FragmentItemCategory");
                return category != null && category.getView() != null;
            }
        });
        return (EditText) main.getSupportFragmentManager().findFragmentByTag("FragmentItemCategory").getView().findViewById(R.id.eTxtStockTypeName);
    }

    /**
     * Clicks the parent of the drawer entry's text, the row view that holds the menu's click
     * handling.
     */
    private static void openByDrawer(ActivityMain main) {
        ((View) findText(main.findViewById(R.id.recyclerMenu), main.getString(R.string.defCategory)).getParent()).performClick();
    }

    /** Installs an app (camera or gallery) that answers the filter. */
    private static void offerApp(Activity activity, IntentFilter filter) {
        ComponentName app = new ComponentName("com.example.pictures", "com.example.pictures.Picker");
        // Implicit intents started as activities match only filters carrying CATEGORY_DEFAULT, so
        // without it the package manager would not resolve the intent to this app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers the component first so the filter has an activity to attach to; calling it
        // twice in one test does no harm because the add is skipped when the activity is present.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Picks an item of the photo dialog, which offers newPhoto, chooseFromGallery and cancel. */
    private static void choose(Activity activity, int item) {
        // Idles first so the dialog opened by the preceding click is showing. The loop checks all
        // three entries in order and clicks the matching one; an item not among them clicks
        // nothing.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] offered = {R.string.newPhoto, R.string.chooseFromGallery, R.string.cancel};
        assertEquals(offered.length, dialog.getListView().getAdapter().getCount());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(activity.getString(offered[i]), dialog.getListView().getAdapter().getItem(i).toString());
            if (offered[i] == item) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /** The device's media provider: its scan of the camera's file gives a Uri for that file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call with a file Uri for the path passed as arg, under Intent.EXTRA_STREAM;
         * the method name and extras are ignored.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the remaining overrides are stubs that
         * return null or 0.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits until the first row of the list shows a picture of that width. */
    private static void waitForRowPhoto(ActivityMain main, final int width) {
        final ListView list = waitForList(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only the first row is checked. With no rows, shown is null, and the instanceof
                // test turns that into false so polling continues.
                Drawable shown = list.getChildCount() == 0 ? null
                        : ((ImageView) list.getChildAt(0).findViewById(R.id.imViewItemManager)).getDrawable();
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == width;
            }
        });
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black; only its width and height matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    /**
     * Reads the stored blob of one category and decodes it. The assertion fails the test if no row
     * has that id.
     */
    private static BufferedImage savedImage(String categoryId) throws Exception {
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement("select category_image from category where category_id=?")) {
            st.setString(1, categoryId);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                return ImageIO.read(new ByteArrayInputStream(rs.getBytes(1)));
            }
        }
    }
}
