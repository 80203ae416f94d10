/*
 * Robolectric tests that drive ActivityMain through its settings screen, subscription purchases
 * and drawer rows, then check preferences, started intents, the subscription table and two static
 * flags. The private helpers open a screen by clicking, then idle the main looper so the fragment
 * work posted by the click has run before the test reads views. Purchases follow the static
 * IabHelper.paid switch and report through the static ActivityMain.hasSubscription, both of which
 * outlive a single test. Database rows are written and read through TestSupport, under a firm id
 * taken from newFirm in each test.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrerex.inventory.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsSubscriptionTest {

    /**
     * Both fields are static, so without this reset a purchase in one test would make the next
     * test start as paid or subscribed.
     */
    @After
    public void resetStatics() {
        IabHelper.paid = false;
        ActivityMain.hasSubscription = false;
    }

    @Test
    public void languageChoiceIsSavedAndAppliedAfterRestart() throws Exception {
        ActivityMain main = openMain(newFirm());
        TextView txtLanguage = openSettings(main);
        assertEquals("Language: English", txtLanguage.getText().toString());
        AlertDialog dialog = openLanguageDialog(main);
        // Picks the second entry of the language list; the checks below expect it saved as tr and
        // the activity restarted into ActivityLogin.
        shadowOf(dialog).clickOnItem(1);
        clickOk(dialog);

        assertEquals("tr", main.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("languageCode", "none"));
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, so screens built in the old language are not left under
        // the new login screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Starts ActivityLogin from the captured intent, so its sign-in button shows whether the
        // saved language is applied when the activity is created.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, restart).setup().get();
        assertEquals("Giriş Yap", ((TextView) login.findViewById(R.id.btnSignIn)).getText().toString());
        // Reopens main with ActivityMain.firm_id, the static left by the first sign-in, and
        // expects settings and the title in the chosen language.
        ActivityMain again = openMain(ActivityMain.firm_id);
        assertEquals("Dil: Türkçe", openSettings(again).getText().toString());
        assertEquals("Ayarlar", ((TextView) again.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void unlistedDeviceLanguageFallsBackToEnglishAndOkWithoutChangeKeepsIt() throws Exception {
        ActivityMain main = openMain(newFirm());
        openSettings(main);
        AlertDialog dialog = openLanguageDialog(main);
        // Under the de qualifier the device language is not among the listed entries, so the
        // dialog is expected to preselect entry 0, English.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        clickOk(dialog);
        dialog = openLanguageDialog(main);
        shadowOf(dialog).clickOnItem(0);
        clickOk(dialog);

        // Pressing OK with no change, and then choosing the entry already selected, must both
        // leave languageCode unset and neither finish nor restart the activity.
        assertFalse(main.getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("languageCode"));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unpaidPurchaseShowsPricesAndRecordsNothing() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        // Application flags are read before the subscription screen opens and compared after it,
        // so opening that screen must not alter them.
        int flags = main.getApplicationInfo().flags;
        openSubscription(main);
        assertEquals(flags, main.getApplicationInfo().flags);
        // In a non-debuggable run btnConsume is expected to stay hidden; the debuggable test below
        // expects it shown.
        assertEquals(View.GONE, main.findViewById(R.id.btnConsume).getVisibility());

        main.findViewById(R.id.txtDetailsYearly).performClick();
        waitForText(main, "Yearly subscription: $44.99");
        main.findViewById(R.id.txtBuyYearly).performClick();
        // IabHelper.paid is false here, so the price still loads but the purchase fails,
        // hasSubscription stays false and no row is written for the admin mail.
        waitForText(main, "Purchase failed\nBilling is not available in this build");
        assertFalse(ActivityMain.hasSubscription);
        assertEquals("0", value("select count(*) from subscription where developer_payload=?", "admin@" + firm + ".example"));
    }

    @Test
    public void paidPurchaseIsRecordedAndKeptAtSignIn() throws Exception {
        String firm = newFirm();
        String mail = "admin@" + firm + ".example";
        ActivityMain main = openMain(firm);
        // Fixes the secure ANDROID_ID so the stored device_id can be checked; the query below
        // expects it in upper case as ABC123.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        IabHelper.paid = true;
        openSubscription(main);
        main.findViewById(R.id.txtDetailsQuarterly).performClick();
        waitForText(main, main.getString(R.string.subsQuarterly) + ": $12.99");
        // The purchase is started from the snackbar action shown with the quarterly price, not
        // from a buy button.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitForText(main, main.getString(R.string.purchaseCompleted));

        assertTrue(ActivityMain.hasSubscription);
        // A quarterly purchase is expected to span 91 days from purchase_time to expire_time.
        assertEquals("91", value("select timestampdiff(day, purchase_time, expire_time) from subscription"
                + " where developer_payload=? and product_sku='subs_quarterly' and device_id='ABC123'", mail));
        // The snackbar action shown with purchaseCompleted restarts into ActivityLogin and
        // finishes main.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Cleared by hand, so the true value read after reopening can only come from sign-in
        // finding the stored row; the subscription card is then hidden.
        ActivityMain.hasSubscription = false;
        ActivityMain again = openMain(firm);
        assertTrue(ActivityMain.hasSubscription);
        assertEquals(View.GONE, again.findViewById(R.id.cardSubscription).getVisibility());
    }

    @Test
    public void expiredOrOtherUsersSubscriptionDoesNotCount() throws Exception {
        String firm = newFirm();
        // Two rows for this firm: one for the admin mail that expired a day ago, one still running
        // for another user; neither may count at the admin's sign-in.
        exec("insert into subscription (developer_payload, order_id, product_sku, device_id, purchase_time, expire_time, cmd_source)"
                + " values (?, 'O1', 'subs_monthly', 'D', now(), date_add(now(), interval -1 day), 'android')", "admin@" + firm + ".example");
        exec("insert into subscription (developer_payload, order_id, product_sku, device_id, purchase_time, expire_time, cmd_source)"
                + " values (?, 'O2', 'subs_monthly', 'D', now(), date_add(now(), interval 30 day), 'android')", "other@" + firm + ".example");
        // Set to true first, so the false value read after sign-in proves it was recomputed and
        // not left over.
        ActivityMain.hasSubscription = true;
        ActivityMain main = openMain(firm);
        assertFalse(ActivityMain.hasSubscription);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardSubscription).getVisibility());
    }

    @Test
    public void debuggableBuildBuysTestProductAndConsumesIt() throws Exception {
        String firm = newFirm();
        ActivityMain main = openMain(firm);
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        ApplicationInfo app = main.getApplicationInfo();
        int flags = app.flags;
        // Marks the app debuggable on the live ApplicationInfo; the finally block puts the saved
        // flags back even when an assertion throws.
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            IabHelper.paid = true;
            openSubscription(main);
            assertEquals(flags | ApplicationInfo.FLAG_DEBUGGABLE, app.flags);
            main.findViewById(R.id.txtBuyHalfly).performClick();
            waitForText(main, main.getString(R.string.purchaseCompleted));
            // With the debuggable flag, the half-year buy button is expected to record
            // android.test.purchased with a one-day span.
            assertEquals("1", value("select timestampdiff(day, purchase_time, expire_time) from subscription"
                    + " where developer_payload=? and product_sku='android.test.purchased'", "admin@" + firm + ".example"));

            View btnConsume = main.findViewById(R.id.btnConsume);
            assertEquals(View.VISIBLE, btnConsume.getVisibility());
            // Consuming the test product clears hasSubscription; a second consume must report the
            // item as already consumed.
            btnConsume.performClick();
            waitForText(main, "Consume has been completed!");
            assertFalse(ActivityMain.hasSubscription);
            btnConsume.performClick();
            waitForText(main, "Item has already been consumed!");
        } finally {
            app.flags = flags;
        }
    }

    @Test
    public void aboutAndTutorialRowsOpenTheirText() throws Exception {
        ActivityMain main = openMain(newFirm());
        clickDrawerRow(main, main.getString(R.string.about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds ActivityAbout from the started intent; its text must be aboutText filled with the
        // app name and version.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        assertEquals(main.getString(R.string.aboutText, "Inventory", "1.0"),
                ((TextView) about.findViewById(R.id.txtAbout)).getText().toString());

        clickDrawerRow(main, main.getString(R.string.tutorial));
        intent = shadowOf(main).getNextStartedActivity();
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class, intent).setup().get();
        assertTrue(showsText(tutorial, main.getString(R.string.tutorialText)));
    }

    @Test
    public void shareOtherAppsAndContactRowsStartTheirIntents() throws Exception {
        ActivityMain main = openMain(newFirm());
        clickDrawerRow(main, main.getString(R.string.share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share is wrapped in a chooser, and the SEND intent inside it carries the shared link as
        // its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.example.com/inventory", send.getStringExtra(Intent.EXTRA_TEXT));

        clickDrawerRow(main, main.getString(R.string.otherApps));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/apps", view.getDataString());

        clickDrawerRow(main, main.getString(R.string.contact2));
        // The contact row's chooser wraps a SENDTO intent; the scheme-specific part of its data is
        // the support mail and its subject is set.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Inventory - Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Opens settings from the options menu and returns the language label; idling lets the
     * fragment transaction commit before the view is looked up.
     */
    private static TextView openSettings(ActivityMain main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) main.findViewById(R.id.txtLanguage);
    }

    /**
     * Clicking cardLanguage shows the dialog, and ShadowAlertDialog hands back the dialog shown
     * most recently.
     */
    private static AlertDialog openLanguageDialog(ActivityMain main) {
        main.findViewById(R.id.cardLanguage).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after OK so the work posted by the click handler, such as saving and restarting, has
     * run before the assertions.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails at once if no fragment tagged FragmentSubscription was added after the click.
     */
    private static void openSubscription(ActivityMain main) {
        main.findViewById(R.id.cardSubscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FragmentSubscription"));
    }

    /**
     * Waits through waitUntil until main shows the given text, for results that are not yet there
     * straight after the click.
     */
    private static void waitForText(final ActivityMain main, final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return showsText(main, text);
            }
        });
    }

    /**
     * Scrolls to the last adapter position and idles so the RecyclerView binds the lower rows;
     * findText then finds the label, and the view holding it is clicked.
     */
    private static void clickDrawerRow(ActivityMain main, String label) {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recyclerMenu);
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((View) findText(menu, label).getParent()).performClick();
    }
}
