/*
 * Exercises the firm profile screen of ActivityMain under Robolectric, against firms that newFirm
 * and exec put into the database. Each test opens the profile from the drawer and may enter edit
 * mode with the second action button. It then drives fields, pick-list dialogs, the address check
 * or map taps, saves with the third button and reads the firm and log_firm rows back. Geocoder is
 * replaced by a shadow whose answer list, call counter and main-thread flag are static, shared by
 * every Geocoder the screen makes and reset before each test. open must run before any helper that
 * reads profile or main.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.fab.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Registering the shadow here replaces Geocoder for every test in the class, so no lookup leaves
 * the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmProfileTest.ShadowAnswers.class)
public class FirmProfileTest {

    /** The host's geocoder: every Geocoder the screen makes gives these answers. */
    @Implements(Geocoder.class)
    public static class ShadowAnswers {
        /**
         * Static so the test can set it before the screen makes its Geocoder; an empty list means
         * no address is found.
         */
        static List<Address> answers = new ArrayList<>();
        /**
         * Counts reverse lookups only; forward lookups by name are not counted.
         */
        static int pointsAsked;
        /**
         * Overwritten on each reverse lookup, so it reflects only the latest one.
         */
        static boolean pointAskedOnMainThread;

        /**
         * Coordinates and maxResults are ignored: every reverse lookup returns the same list,
         * whatever point was tapped.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            pointAskedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            pointsAsked++;
            return answers;
        }

        /**
         * Forward lookup used by the address check and by the pick lists; it returns the same
         * shared list as the reverse lookup.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return answers;
        }
    }

    private ActivityMain main;
    private Fragment profile;

    /**
     * Static shadow state would otherwise carry one test's answers and counts into the next.
     */
    @Before
    public void clearAnswers() {
        ShadowAnswers.answers = new ArrayList<>();
        ShadowAnswers.pointsAsked = 0;
        ShadowAnswers.pointAskedOnMainThread = false;
    }

    @Test
    public void showsTheFirm() throws Exception {
        // a fresh install: the dashboard asks for storage, which is granted
        ActivityMain.askedForPermissions = false;
        // Granting storage before opening lets the dashboard's permission request succeed without
        // a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String firm = newFirm();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 60×40 JPEG; the wait below checks for width 60 to tell the stored photo apart from
        // whatever placeholder the view held before.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        exec("update firm set firm_province='Ankara', firm_county='Çankaya', firm_address='Kızılay Cd. No:5',"
                + " firm_longitude='32.8541111', firm_lattitude='39.9207777', firm_image=? where firm_id=?", photo.toByteArray(), firm);
        open(firm);
        // The image is loaded asynchronously, so the field asserts only run once the photo has
        // replaced the placeholder.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Drawable shown = ((ImageView) profile.getView().findViewById(R.id.imViewFirm)).getDrawable();
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 60;
            }
        });
        assertEquals("Test Firm " + firm, field(R.id.eTxtFirmName));
        // The id is shown in upper case: the expected value is built with Locale.US, so a
        // lower-case id is compared with its ASCII upper-case form.
        assertEquals(firm.toUpperCase(Locale.US), field(R.id.eTxtFirmId));
        assertEquals("firm@" + firm + ".example", field(R.id.eTxtFirmMail));
        assertEquals("Türkiye", field(R.id.eTxtFirmCountry));
        assertEquals("Ankara", field(R.id.eTxtFirmProvince));
        assertEquals("Çankaya", field(R.id.eTxtFirmCounty));
        assertEquals("Kızılay Cd. No:5", field(R.id.eTxtFirmAddress));
        // The caption rounds the stored text to five decimals, latitude first: 39.9207777 becomes
        // 39.92078 and 32.8541111 becomes 32.85411.
        assertTrue(showsText(main, "Map\nTest Firm " + firm + "\n39.92078, 32.85411"));
    }

    @Test
    public void editAndSaveWritesFirmAndLog() throws Exception {
        String firm = newFirm();
        open(firm);
        // The admin user made by newFirm is expected to hold the edit right, so the edit menu
        // starts visible.
        FloatingActionMenu menu = (FloatingActionMenu) main.findViewById(R.id.fabMenuEdit);
        assertFalse(menu.isMenuHidden());
        main.findViewById(R.id.fab2).performClick();
        type(R.id.eTxtFirmName, "Renamed Firm Ltd");
        type(R.id.eTxtFirmMail, "office@renamed.example");
        type(R.id.eTxtFirmPhone, "(555) 765-4321");
        save(firm, "Renamed Firm Ltd");
        assertEquals("office@renamed.example", value("select firm_mail from firm where firm_id=?", firm));
        assertEquals("Renamed Firm Ltd|update|admin", value(
                "select concat(firm_name, '|', log_action, '|', update_user_id) from log_firm where firm_id=?", firm));
    }

    @Test
    public void withoutTheRightTheEditMenuStaysHidden() throws Exception {
        String firm = newFirm();
        // Revoking the right on every user of the firm, admin included, before opening.
        exec("update user set right_firm_edit=0 where firm_id=?", firm);
        open(firm);
        assertTrue(((FloatingActionMenu) main.findViewById(R.id.fabMenuEdit)).isMenuHidden());
    }

    @Test
    public void pickersListCountriesThenProvincesThenCounties() throws Exception {
        String firm = newFirm();
        exec("update firm set firm_country=null where firm_id=?", firm);
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        // With no country the province field opens no dialog, so pick returns null and a toast
        // asks for the country.
        assertNull(pick(R.id.eTxtFirmProvince));
        assertEquals(main.getString(R.string.selectCountryFirst), ShadowToast.getTextOfLatestToast());

        AlertDialog countries = pick(R.id.eTxtFirmCountry);
        assertEquals(Arrays.asList("Türkiye", "Azerbaijan", "Germany", "United Kingdom", "United States"), items(countries));
        // Answers are set before choosing because choosing a country triggers a forward lookup
        // that moves the map to the returned point.
        ShadowAnswers.answers = Arrays.asList(address(38.9637451, 35.2433205, "Türkiye", null, null));
        choose(countries, "Türkiye");
        // 38.9637451 and 35.2433205 round to 38.96375 and 35.24332 in the caption.
        waitForMap("Map\n38.96375, 35.24332");

        AlertDialog provinces = pick(R.id.eTxtFirmProvince);
        assertEquals(Arrays.asList("Ankara", "Bursa", "İstanbul", "İzmir"), items(provinces));
        ShadowAnswers.answers = Arrays.asList(address(39.9333635, 32.8597419, "Türkiye", "Ankara", null));
        choose(provinces, "Ankara");
        waitForMap("Map\n39.93336, 32.85974");

        // The county list depends on the chosen province; choosing one moves nothing, so no new
        // answers are needed.
        choose(pick(R.id.eTxtFirmCounty), "Keçiören");
        assertEquals(Arrays.asList("Türkiye", "Ankara", "Keçiören"),
                Arrays.asList(field(R.id.eTxtFirmCountry), field(R.id.eTxtFirmProvince), field(R.id.eTxtFirmCounty)));
    }

    @Test
    public void selectOnAnEmptyPickListKeepsTheField() throws Exception {
        // no province of this country is in the pick lists
        String firm = newFirm();
        exec("update firm set firm_country='United States' where firm_id=?", firm);
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        AlertDialog provinces = pick(R.id.eTxtFirmProvince);
        assertEquals(0, items(provinces).size());
        // Pressing OK with no row selected must leave the field as it was.
        provinces.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", field(R.id.eTxtFirmProvince));
    }

    @Test
    public void checkedAddressGetsCoordinatesAndIsSaved() throws Exception {
        String firm = newFirm();
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        type(R.id.eTxtFirmAddress, "Av. Santa Fe 1860 Buenos Aires");
        // south and west of zero; the latitude's text is shorter than 10 characters and is kept whole, the longitude's is cut to 10
        ShadowAnswers.answers = Arrays.asList(address(-34.59501, -58.39512345, "Argentina", "Buenos Aires", "Recoleta"));
        // The check uses the forward lookup, and the toast text shows whether an address came
        // back.
        checkAddress(R.string.addressFound);
        assertTrue(showsText(main, "Map\nTest Firm " + firm + "\n-34.59501, -58.39512"));
        // The county field is filled from the answer's sub-admin area.
        assertEquals("Recoleta", field(R.id.eTxtFirmCounty));
        save(firm, "Test Firm " + firm);
        assertEquals("-34.59501|-58.395123|Av. Santa Fe 1860 Buenos Aires|Recoleta", value("select concat(firm_lattitude, '|',"
                + " firm_longitude, '|', firm_address, '|', firm_county) from firm where firm_id=?", firm));
        assertEquals("-34.59501|-58.395123", value("select concat(firm_lattitude, '|', firm_longitude) from log_firm"
                + " where firm_id=? and log_action='update'", firm));
    }

    @Test
    public void mapTapFillsTheAddress() throws Exception {
        String firm = newFirm();
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        // The tapped point's Address parts feed the composed two-line address checked below.
        Address tapped = address(38.8629, 35.4861, "Türkiye", "Kayseri", "Kocasinan");
        tapped.setPostalCode("38010");
        tapped.setSubLocality("Sahabiye");
        tapped.setThoroughfare("Sivas Cd.");
        tapped.setSubThoroughfare("12");
        ShadowAnswers.answers = Arrays.asList(tapped);
        tapMap();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return field(R.id.eTxtFirmAddress).length() > 0;
            }
        });
        // Built as admin area and sub-admin area, then on a new line postal code, sub-locality,
        // thoroughfare and "No:" plus the sub-thoroughfare: Kayseri Kocasinan / 38010 Sahabiye
        // Sivas Cd. No:12.
        assertEquals("Kayseri Kocasinan\n38010 Sahabiye Sivas Cd. No:12", field(R.id.eTxtFirmAddress));
        // The reverse lookup must run off the main looper.
        assertFalse(ShadowAnswers.pointAskedOnMainThread);
        save(firm, "Test Firm " + firm);
        // The stored coordinates come from the tapped screen point, not from the Address, so they
        // are read back and the caption is compared with them at five decimals.
        double latitude = Double.parseDouble(value("select firm_lattitude from firm where firm_id=? and firm_address like 'Kayseri%'", firm));
        double longitude = Double.parseDouble(value("select firm_longitude from firm where firm_id=?", firm));
        assertTrue(showsText(main, String.format(Locale.US, "Map\nTest Firm %s\n%.5f, %.5f", firm, latitude, longitude)));
    }

    @Test
    public void mapTapWithNoAddressLeavesTheFieldsAndHidesTheProgress() throws Exception {
        String firm = newFirm();
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        // With the answer list empty, the tap's reverse lookup finds nothing.
        tapMap();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the lookup has run and the progress dialog has been dismissed.
                return ShadowAnswers.pointsAsked > 0 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Country keeps the value newFirm gave it; the other fields stay empty.
        assertEquals(Arrays.asList("Türkiye", "", "", ""), Arrays.asList(field(R.id.eTxtFirmCountry),
                field(R.id.eTxtFirmProvince), field(R.id.eTxtFirmCounty), field(R.id.eTxtFirmAddress)));
        // The latest dialog is still the progress dialog, so no other dialog was opened after the
        // failed lookup.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unresolvedAddressIsRefused() throws Exception {
        String firm = newFirm();
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        type(R.id.eTxtFirmAddress, "Nowhere Street 99");
        // Empty answers make the check report no address found.
        checkAddress(R.string.addressNotFound);
        main.findViewById(R.id.fab3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.validMapAddress), ShadowToast.getTextOfLatestToast());
        // The refused save leaves firm_address null.
        assertNull(value("select firm_address from firm where firm_id=?", firm));
    }

    @Test
    public void invalidFieldsAreRefused() throws Exception {
        String firm = newFirm();
        open(firm);
        main.findViewById(R.id.fab2).performClick();
        assertRefused(R.id.eTxtFirmName, "Short", R.string.validFirmName);
        assertRefused(R.id.eTxtFirmMail, "not-a-mail", R.string.validEmail);
        assertRefused(R.id.eTxtFirmPhone, "555 123 456", R.string.validPhoneNumber);
        // Each refused field was restored by assertRefused, and nothing was written, so the stored
        // name is unchanged.
        assertEquals("Test Firm " + firm, value("select firm_name from firm where firm_id=?", firm));
    }

    @Test
    public void pickedPhotoIsSavedIntoFirmImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String firm = newFirm();
        open(firm);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "gallery";
        info.activityInfo.name = "Gallery";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(gallery, info);
        profile.getView().findViewById(R.id.cardFirmImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        File picture = new File(main.getCacheDir(), "picked.jpeg");
        FileOutputStream out = new FileOutputStream(picture);
        // The picked file must exist before the result is delivered, because the screen reads it
        // from the returned URI.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        save(firm, "Test Firm " + firm);
        assertTrue(Integer.parseInt(value("select length(firm_image) from firm where firm_id=?", firm)) > 0);
        // Saving also keeps a copy of the image on the device in the file ClassImage names for
        // this firm under FIRM.
        assertTrue(ClassImage.createItemFile(firm, "FIRM").exists());
    }

    /**
     * Sends a down and an up 1 ms apart at a point 7 px right of and 9 px below the map's centre,
     * so it acts as a tap rather than a drag.
     */
    private void tapMap() {
        View map = profile.getChildFragmentManager().findFragmentById(R.id.map).getView();
        float x = map.getWidth() / 2f + 7, y = map.getHeight() / 2f + 9;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Types a bad value, presses save and checks the field's error text. It then clears the error
     * and restores the earlier text, so the next call starts from a valid form.
     */
    private void assertRefused(int id, String text, int message) {
        String before = field(id);
        type(id, text);
        main.findViewById(R.id.fab3).performClick();
        EditText edit = (EditText) profile.getView().findViewById(id);
        assertEquals(main.getString(message), String.valueOf(edit.getError()));
        edit.setError(null);
        type(id, before);
    }

    /**
     * Waits for the toast text because the lookup answers asynchronously.
     */
    private void checkAddress(int message) {
        final String text = main.getString(message);
        profile.getView().findViewById(R.id.imViewCheckAddress).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The save counts as finished only when a log row carries the new name and the name field is
     * locked again, which means edit mode has ended.
     */
    private void save(final String firm, final String name) {
        assertTrue(main.findViewById(R.id.fab3).isEnabled());
        main.findViewById(R.id.fab3).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value("select log_action from log_firm where firm_id=? and firm_name=?", firm, name) != null
                        && !profile.getView().findViewById(R.id.eTxtFirmName).isEnabled();
            }
        });
    }

    /**
     * Focusing a picker field opens its dialog; if the latest dialog is still the one from before,
     * no dialog opened and null is returned.
     */
    private AlertDialog pick(int id) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        profile.getView().findViewById(id).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /**
     * If the item is missing, indexOf gives -1 and the click hits no row.
     */
    private static void choose(AlertDialog dialog, String item) {
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(item));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForMap(final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return showsText(main, text);
            }
        });
    }

    /**
     * Province maps to the admin area and county to the sub-admin area, matching how the screen
     * reads answers.
     */
    private static Address address(double latitude, double longitude, String country, String province, String county) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryName(country);
        address.setAdminArea(province);
        address.setSubAdminArea(county);
        return address;
    }

    private void type(int id, String text) {
        ((EditText) profile.getView().findViewById(id)).setText(text);
    }

    /**
     * Opens the dashboard through TestSupport, then clicks the parent of the drawer text that
     * names the firm profile, since the row rather than its text handles the click.
     */
    private void open(String firm) {
        main = openMain(firm);
        TextView row = findText(main.findViewById(R.id.recyclerMenu), main.getString(R.string.navFirmProfile));
        ((View) row.getParent()).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Re-read on every poll because the fragment is added asynchronously; the name
                // being filled shows the firm row has loaded.
                profile = main.getSupportFragmentManager().findFragmentByTag("FragmentFirmProfile");
                return profile != null && profile.getView() != null && field(R.id.eTxtFirmName).length() > 0;
            }
        });
        // Lets delayed main-looper work that follows loading run out before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String field(int id) {
        return ((EditText) profile.getView().findViewById(id)).getText().toString();
    }
}
