/*
 * Robolectric tests that drive the user screens of the running app against the real database and
 * check both the views and the rows written to the user and log_user tables. Each test starts from
 * a new firm holding an admin and a second user "mehmet", then calls openMain, so every helper
 * below that reads main only works after that call. Loading and saving run on the app's worker
 * threads, so the helpers wait with waitUntil instead of asserting at once. Users are addressed in
 * SQL as firm + "_" + code, matching how setUp and newFirm build user_id.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Users: the list, a user's screen (new, open, rights, photo) and the signed-in user's own profile. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * The test's own firm id; the prefix of every user_id these tests query.
     */
    private String firm;
    /**
     * Set by each test through openMain; field, box, text, image and the open helpers all read it.
     */
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // A fresh firm per test keeps counts such as "2 users" free of rows left by other tests.
        firm = newFirm();
        // Only right_transaction is given for mehmet; the row test later expects his other right
        // boxes unchecked.
        exec("insert into user (firm_id, user_id, user_code, user_name, user_mail, user_password, right_transaction)"
                + " values (?, ?, 'mehmet', 'Mehmet Kaya', 'mk@x.example', 'pass99', 1)", firm, firm + "_mehmet");
        // a fresh start of the app: the dashboard asks for storage again, and it is granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // Static flag on ActivityMain; cleared so this run behaves as a fresh start.
        ActivityMain.askedForPermissions = false;
    }

    @Test
    public void listShowsUsersSearchesInEitherCaseAndRefreshes() throws Exception {
        main = openMain(firm);
        ListView list = openList();
        // Two rows: the firm's admin and mehmet.
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, "mehmet");
        assertNotNull(findText(row, "Mehmet Kaya"));
        assertNotNull(findText(row, firm));
        assertNotNull(findText(row, "Test Firm " + firm));

        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        // "kAY" matches "Mehmet Kaya" regardless of case; the count is checked right away, so the
        // filter must apply without idling the looper.
        search.setText("kAY");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("mehmet", code(list, 0));
        // "ADM" matches admin by code; only the first row is checked.
        search.setText("ADM");
        assertEquals("admin", code(list, 0));

        // Inserted behind the app's back, so only a refresh can bring the count to 3.
        exec("insert into user (firm_id, user_id, user_code, user_name) values (?, ?, 'zeynep', 'Zeynep Ak')", firm, firm + "_zeynep");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh);
        pull(swipe);
        // The app clears the spinner when its reload is done, which is the signal that the list
        // holds fresh data.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void rowSwipedLeftWhileSearchingIsDeletedFromTheList() throws Exception {
        main = openMain(firm);
        ListView list = openList();
        EditText search = (EditText) main.findViewById(R.id.eTxtSearch);
        search.setText("kay");
        // Idled so the filtered list lays out the child that getChildAt(0) reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mehmet", code(list, 0));
        View shown = list.getChildAt(0);
        // The gesture starts 10 px inside the row's right edge at its vertical middle, then moves
        // 120 px left in two 60 px steps with y fixed, so it is horizontal and past the touch
        // slop; SwipeMenuListView opens the menu on the up because its x is left of the down.
        float y = shown.getTop() + shown.getHeight() / 2f;
        float right = shown.getRight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right - 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, right - 120, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, right - 120, y, 0));
        // The swipe menu is shown in a PopupWindow, so it is found through the shadow of the
        // application rather than the view tree.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(menu.getContentView(), "DELETE").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the search still "kay", removing mehmet empties the filtered list.
        assertEquals(0, list.getAdapter().getCount());
        // the screen's full list lost the same row (nothing is deleted in the database)
        search.setText("");
        // After clearing the search only admin is left, so the removal reached the full list, not
        // just the filtered one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("admin", code(list, 0));
    }

    @Test
    public void newUserIsSavedAndSignsIn() throws Exception {
        main = openMain(firm);
        openNewUser();
        // Passwords match and the phone is given with punctuation, so the form passes validation.
        fill("Ayse Yilmaz", "ayse", "ayse@x.example", "(532) 123-4567", "abc123", "abc123");
        // Item definition and item transfer are checked; the expected row shows these land in
        // right_item_definition and right_transaction.
        box(R.id.cBoxItemDef).setChecked(true);
        box(R.id.cBoxItemTransferDef).setChecked(true);
        save("insert", "ayse");
        // After saving the form turns read-only; waiting for that keeps the next edit from racing
        // the save.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !field(R.id.eTxtUserName).isEnabled();
            }
        });
        // Expected fields: name, mail, then firm edit 0, user definition 0, item 1, location 0,
        // transaction 1, and the creator recorded as the signed-in code "admin".
        assertEquals("Ayse Yilmaz|ayse@x.example|0|0|1|0|1|admin", value("select concat_ws('|', user_name, user_mail,"
                + " right_firm_edit, right_user_definition, right_item_definition, right_location_definition, right_transaction,"
                + " create_user_id) from user where user_id=?", firm + "_ayse"));
        // edited again on the same screen: the update reaches the row just inserted
        main.findViewById(R.id.fab2).performClick();
        field(R.id.eTxtUserPhone).setText("5321112233");
        // Waits for an "update" log row for ayse, proving the second save went to the row just
        // inserted.
        save("update", "ayse");
        assertEquals("5321112233", value("select user_phone from user where user_id=?", firm + "_ayse"));

        // Signing in with the form's password proves it was stored as entered.
        final ActivityLogin login = signIn(firm, "ayse", "abc123");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // After sign-in, ActivityMain's static fields hold the new user's code and the rights
        // saved above.
        assertEquals("ayse", ActivityMain.user_code);
        assertTrue(ActivityMain.rightItemDefinition);
        assertFalse(ActivityMain.rightUserDefinition);
    }

    @Test
    public void mismatchedPasswordsAndBadMailAreRefused() throws Exception {
        main = openMain(firm);
        openNewUser();
        fill("Ayse Yilmaz", "ayse", "ayse@x.example", "", "abc123", "abc124");
        // fab3 is save; validation sets the error on the repeat field before anything reaches the
        // database.
        main.findViewById(R.id.fab3).performClick();
        assertEquals(main.getString(R.string.validPassCouple), String.valueOf(field(R.id.eTxtUserPassAgain).getError()));

        // "ayse@x" has no dot after the @ and is refused by the mail check.
        fill("Ayse Yilmaz", "ayse", "ayse@x", "", "abc123", "abc123");
        main.findViewById(R.id.fab3).performClick();
        assertEquals(main.getString(R.string.validEmail), String.valueOf(field(R.id.eTxtUserMail).getError()));
        // Neither refused save wrote a row.
        assertEquals("0", value("select count(*) from user where user_id=?", firm + "_ayse"));
    }

    @Test
    public void rowOpensUserWithRightsAndPhotoThatAreSaved() throws Exception {
        main = openMain(firm);
        // The card comes from a view the adapter builds for mehmet's row; its click opens his user
        // screen.
        row(openList(), "mehmet").findViewById(R.id.cardView).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the name and a drawable on the photo view before checking either.
                return "Mehmet Kaya".equals(text(R.id.eTxtUserName)) && image().getDrawable() != null;
            }
        });
        // a user without a photo shows the profile placeholder
        assertEquals(R.drawable.profile, shadowOf(image().getDrawable()).getCreatedFromResId());
        // right_transaction shows as the item transfer box.
        assertTrue(box(R.id.cBoxItemTransferDef).isChecked());
        assertFalse(box(R.id.cBoxUserDef).isChecked() || box(R.id.cBoxEditFirm).isChecked());
        // An opened user is read-only until fab2 is pressed.
        assertFalse(field(R.id.eTxtUserPhone).isEnabled());

        main.findViewById(R.id.fab2).performClick();
        assertTrue(field(R.id.eTxtUserPhone).isEnabled());
        // In edit mode for an existing user the name stays locked while the phone opens.
        assertFalse(field(R.id.eTxtUserName).isEnabled());
        field(R.id.eTxtUserPhone).setText("5329876543");
        box(R.id.cBoxLocationDef).setChecked(true);
        choosePhoto();
        save("update", "mehmet");
        // Expected: the new phone, location right 1, transaction right kept at 1, and "admin" as
        // the updater.
        assertEquals("5329876543|1|1|admin", value("select concat_ws('|', user_phone, right_location_definition,"
                + " right_transaction, update_user_id) from user where user_id=?", firm + "_mehmet"));
        // A non-null length means a photo blob was stored in user_image.
        assertNotNull(value("select length(user_image) from user where user_id=?", firm + "_mehmet"));
        // Saving also caches the photo under external storage as
        // Inventory/<firm>/USER/<code>.jpeg; deleting it forces the list to read user_image again.
        File cached = new File(Environment.getExternalStorageDirectory(), "Inventory/" + firm + "/USER/mehmet.jpeg");
        assertTrue(cached.delete());
        // back on the list, the row reads the photo from user_image again
        main.onBackPressed();
        // Back returns to the list; it is ready once both rows are loaded.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.listView);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        final ImageView rowImage = (ImageView) row((ListView) main.findViewById(R.id.listView), "mehmet").findViewById(R.id.imViewItemManager);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rowImage.getDrawable() instanceof BitmapDrawable;
            }
        });
        // Loading the row's photo from the database rewrote the cache file.
        assertTrue(cached.exists());
    }

    @Test
    public void ownProfileIsShownAndSaved() throws Exception {
        main = openMain(firm);
        openProfile();
        // The admin holds the user definition right, so the profile's right boxes open for
        // editing.
        main.findViewById(R.id.fab2).performClick();
        assertTrue(box(R.id.cBoxEditFirm).isEnabled());
        field(R.id.eTxtUserPass).setText("newpass1");
        field(R.id.eTxtUserPassAgain).setText("newpass1");
        box(R.id.cBoxEditFirm).setChecked(false);
        // The saved row should show the new password, firm edit cleared to 0 and user definition
        // kept at 1.
        save("update", "admin");
        assertEquals("newpass1|0|1", value("select concat_ws('|', user_password, right_firm_edit, right_user_definition)"
                + " from user where user_id=?", firm + "_admin"));
    }

    @Test
    public void ownProfileRightsAreLockedWithoutUserDefinitionRight() throws Exception {
        // Done before openMain so the sign-in reads the reduced rights.
        exec("update user set right_user_definition=0 where user_id=?", firm + "_admin");
        main = openMain(firm);
        openProfile();
        main.findViewById(R.id.fab2).performClick();
        assertTrue(field(R.id.eTxtUserPhone).isEnabled());
        // Without the user definition right, the own-profile rights are locked while other fields
        // open.
        assertFalse(box(R.id.cBoxEditFirm).isEnabled() || box(R.id.cBoxUserDef).isEnabled());
        field(R.id.eTxtUserPhone).setText("5320000000");
        save("update", "admin");
        // Rights stay as stored: firm edit 1, user definition 0, with only the phone changed.
        assertEquals("5320000000|1|0", value("select concat_ws('|', user_phone, right_firm_edit, right_user_definition)"
                + " from user where user_id=?", firm + "_admin"));
    }

    private ListView openList() {
        // The dashboard's user card opens the list, which fills on a worker thread; a non-empty
        // adapter marks it loaded.
        main.findViewById(R.id.cardUser).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.listView);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return (ListView) main.findViewById(R.id.listView);
    }

    private void openNewUser() {
        openList();
        // The FAB menu's own button opens an empty user form; an enabled code field marks it
        // ready, unlike an opened user.
        fabMenuButton(main).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.eTxtUserCode) != null && field(R.id.eTxtUserCode).isEnabled();
            }
        });
    }

    private void openProfile() {
        // Climbs from the drawer label to the first ancestor with a click listener, the view a tap
        // would hit.
        View label = findText(main.findViewById(R.id.recyclerMenu), main.getString(R.string.navUserProfile));
        while (!label.hasOnClickListeners()) {
            label = (View) label.getParent();
        }
        label.performClick();
        // Ready once the admin's code is shown and the form is still read-only.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.eTxtUserCode) != null && "admin".equals(text(R.id.eTxtUserCode))
                        && !field(R.id.eTxtUserPhone).isEnabled();
            }
        });
        assertEquals("Admin User", text(R.id.eTxtUserName));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image().getDrawable() != null;
            }
        });
        // The admin has no photo, so the placeholder resource is shown.
        assertEquals(R.drawable.profile, shadowOf(image().getDrawable()).getCreatedFromResId());
    }

    private void fill(String name, String code, String mail, String phone, String pass, String passAgain) {
        field(R.id.eTxtUserName).setText(name);
        field(R.id.eTxtUserCode).setText(code);
        field(R.id.eTxtUserMail).setText(mail);
        field(R.id.eTxtUserPhone).setText(phone);
        field(R.id.eTxtUserPass).setText(pass);
        field(R.id.eTxtUserPassAgain).setText(passAgain);
    }

    /** Clicks save (enabled by the edits) and waits for the log_user row of the action. */
    private void save(final String action, final String code) {
        // Save is enabled only by edits; asserting first catches an edit the form did not
        // register.
        assertTrue(main.findViewById(R.id.fab3).isEnabled());
        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // value returns the count as text; it must be exactly "1", so a second save with
                // the same action on the same user would never end the wait.
                return value("select count(*) from log_user where user_id=? and log_action=?", firm + "_" + code, action).equals("1");
            }
        });
    }

    /** A picture chosen in the gallery app, handed back as a file Uri. */
    private void choosePhoto() throws Exception {
        // The image card opens a dialog whose item at position 1 starts the gallery pick.
        main.findViewById(R.id.cardViewItemImage).performClick();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "a.gallery";
        gallery.activityInfo.name = "a.gallery.Gallery";
        // Registers an activity for the image pick intent so the app's request resolves.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // A real 640x480 JPEG on disk, returned as a file Uri as the gallery would.
        File picture = File.createTempFile("picture", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The placeholder is replaced by the decoded picture.
        assertTrue(image().getDrawable() instanceof BitmapDrawable);
    }

    /** What the layout does when a finger pulls the list down and lets go (its spinner animation never ends here). */
    private void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private in SwipeRefreshLayout, so it is reached by reflection;
        // setRefreshing(true) alone does not call it, so both steps are needed to mimic a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private String code(ListView list, int position) {
        // getView with a null convertView builds a new row view, leaving the list's shown children
        // untouched.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtItemManagerId)).getText().toString();
    }

    private View row(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(code(list, i))) {
                // Returns a new view for that row, not the one on screen; its listeners are still
                // the adapter's.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + code);
    }

    private EditText field(int id) {
        return (EditText) main.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private CheckBox box(int id) {
        return (CheckBox) main.findViewById(id);
    }

    private ImageView image() {
        // The photo view on the user form and the profile.
        return (ImageView) main.findViewById(R.id.imViewUser);
    }
}
