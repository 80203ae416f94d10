/*
 * Robolectric tests of sign-in and the main screen: a refused password, dashboard counters after
 * seeding one firm's rows, and moves between cards, drawer rows, settings and back. Each
 * navigation step is awaited through waitUntil, mostly by the static ActivityMain.activeFragment
 * name, before the next step starts.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String firm = newFirm();
        // The firm's admin signs in with a wrong password; the login screen must show wrongLogin,
        // stay open and start nothing.
        final ActivityLogin login = signIn(firm, "admin", "wrong-password");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return showsText(login, login.getString(R.string.wrongLogin));
            }
        });
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInShowsTheDashboardCounters() throws Exception {
        String firm = newFirm();
        // Seeds one category, one warehouse, one serial-numbered item with minimum 2 and maximum
        // 10, and one asset of that item at the warehouse.
        exec("insert into category (firm_id, category_id, category_name) values (?, ?, 'TOOLS')", firm, firm + "_TOOLS");
        exec("insert into location (firm_id, location_id, location_code, location_type) values (?, ?, 'WH001', 0)", firm, firm + "_WH001");
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered, min_stock, max_stock) values (?, ?, 'DRILL1', 'Drill', 1, 2, 10)",
                firm, firm + "_DRILL1");
        exec("insert into asset (firm_id, asset_id, assetnum, itemnum, location) values (?, ?, 'SN1', 'DRILL1', 'WH001')", firm, firm + "_SN1");

        ActivityMain main = openMain(firm);
        assertEquals(firm, ActivityMain.firm_id);
        assertTrue(ActivityMain.rightItemDefinition);
        TextView txtStock = (TextView) main.findViewById(R.id.txtStock);
        // With one asset the total stock counter reads 1; the item holds 1 against a minimum of 2,
        // and the min-stock and user counters are also expected to read 1.
        assertEquals(main.getString(R.string.countTotalStock) + " 1", txtStock.getText().toString());
        assertEquals(main.getString(R.string.countMinStock) + " 1", ((TextView) main.findViewById(R.id.txtMinStock)).getText().toString());
        assertEquals(main.getString(R.string.countUser) + " 1", ((TextView) main.findViewById(R.id.txtUser)).getText().toString());
    }

    @Test
    public void cardsDrawerRowsAndBackOpenTheirScreens() throws Exception {
        final ActivityMain main = openMain(newFirm());
        main.findViewById(R.id.cardLocation).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "FragmentListLocation".equals(ActivityMain.activeFragment);
            }
        });
        main.onBackPressed();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "FragmentMain".equals(ActivityMain.activeFragment);
            }
        });
        clickDrawerRow(main, main.getString(R.string.defCategory));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "FragmentListItemItemCategory".equals(ActivityMain.activeFragment);
            }
        });
        // Settings is awaited by its fragment tag, not by activeFragment.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("FragmentSettings") != null;
            }
        });
        main.onBackPressed();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "FragmentMain".equals(ActivityMain.activeFragment);
            }
        });
        // Back on FragmentMain has no screen left to return to, so it finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
