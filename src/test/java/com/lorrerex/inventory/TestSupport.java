package com.lorrerex.inventory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the tests: the MariaDB the app uses (res/values/config.xml), a fresh firm per test, waiting for the app's worker threads. */
public final class TestSupport {
    public static final String PASSWORD = "secret1";
    private static final AtomicInteger next = new AtomicInteger();

    private TestSupport() {
    }

    public static Connection db() throws SQLException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return DriverManager.getConnection(context.getString(R.string.db_url), context.getString(R.string.db_user),
                context.getString(R.string.db_password));
    }

    public static void exec(String sql, Object... values) throws SQLException {
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /** The first column of the first row, as text; null when there is no row. */
    public static String value(String sql, Object... values) throws SQLException {
        try (Connection cn = db(); PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A new firm with a user "admin" (password PASSWORD) holding every right; returns the firm id. */
    public static String newFirm() throws SQLException {
        String firm = "T" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + next.incrementAndGet();
        exec("insert into firm (firm_id, firm_name, firm_mail, firm_phone, firm_country) values (?, ?, ?, ?, ?)",
                firm, "Test Firm " + firm, "firm@" + firm + ".example", "5551234567", "Türkiye");
        exec("insert into user (firm_id, user_id, user_code, user_name, user_mail, user_phone, user_password, right_firm_edit,"
                + " right_user_definition, right_item_definition, right_location_definition, right_transaction)"
                + " values (?, ?, 'admin', 'Admin User', ?, '5551234567', ?, 1, 1, 1, 1, 1)",
                firm, firm + "_admin", "admin@" + firm + ".example", PASSWORD);
        return firm;
    }

    /** Signs in through ActivityLogin's form; returns the login activity (after its worker thread ended). */
    public static ActivityLogin signIn(String firm, String user, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.eTxtFirmId)).setText(firm);
        ((EditText) login.findViewById(R.id.eTxtUserCode)).setText(user);
        ((EditText) login.findViewById(R.id.eTxtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /** Signs the firm's admin in and opens the ActivityMain that the sign-in starts, with its dashboard showing. */
    public static ActivityMain openMain(String firm) {
        final ActivityLogin login = signIn(firm, "admin", PASSWORD);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Intent started = shadowOf(login).getNextStartedActivity();
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, started).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("FragmentMain") != null;
            }
        });
        return main;
    }

    /** Runs the main looper until the condition holds (the app's JDBC work runs on its own threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Clicks the drawer row showing this label, as a user does after opening the drawer. */
    public static void clickDrawerRow(ActivityMain main, String label) {
        android.support.v7.widget.RecyclerView menu = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.recyclerMenu);
        for (int position = 0; position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            menu.layout(0, 0, 600, 1200);
            TextView row = findText(menu, label);
            if (row != null) {
                ((View) row.getParent()).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer row " + label);
    }

    /** The row card (R.id.cardView) under root that shows this text. */
    public static View rowCard(View root, String text) {
        View view = findText(root, text);
        while (view.getId() != R.id.cardView) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The FAB menu's own button: the library's button beside the layout's fab2 and fab3. */
    public static View fabMenuButton(ActivityMain main) {
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.fabMenuEdit);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof com.github.clans.fab.FloatingActionButton && !(child instanceof com.lorrerex.inventory.fab.FloatingActionButton)) {
                return child;
            }
        }
        throw new AssertionError("no menu button");
    }

    /** Whether a TextView showing this text is in the activity's window. */
    public static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
