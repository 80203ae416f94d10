/*
 * Runs the app end to end under Robolectric as a runnable example rather than a check. It resolves
 * the launcher class from the package manager and fills the sign-in fields. It treats the login
 * activity finishing as acceptance, then builds ActivityMain from the intent that login started.
 * Once the dashboard views exist, it prints the counters and draws the decor view into a bitmap.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command, not one of the tests: launches the manifest's launcher activity in Robolectric,
 * signs in with -Dfirm, -Duser and -Dpassword, prints what the dashboard shows and writes a PNG of the screen
 * to -Dpng (default target/dashboard.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no launcher entry in the manifest this intent is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, so the
        // run fails before anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        final Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        ((EditText) login.findViewById(R.id.eTxtFirmId)).setText(System.getProperty("firm", ""));
        ((EditText) login.findViewById(R.id.eTxtUserCode)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.eTxtPassword)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btnSignIn).performClick();
        try {
            // A timeout is reported as AssertionError, which the catch below turns into a readable
            // message before rethrowing.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return login.isFinishing();
                }
            });
        } catch (AssertionError e) {
            System.out.println("Sign-in refused: " + context.getString(R.string.wrongLogin));
            throw e;
        }
        // The intent the login screen started carries whatever extras it set, so the dashboard is
        // built with the same launch data it would get on a device.
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The location counter appearing is taken as the sign that the dashboard layout
                // has been inflated.
                return main.findViewById(R.id.txtLocation) != null;
            }
        });
        System.out.println("Dashboard of firm " + ActivityMain.firm_id + ", user " + ActivityMain.user_code + ":");
        int[] counters = {R.id.txtLocation, R.id.txtItem, R.id.txtCategory, R.id.txtUser, R.id.txtStock, R.id.txtMinStock, R.id.txtMaxStock};
        for (int id : counters) {
            System.out.println("  " + ((TextView) main.findViewById(id)).getText());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode on the class is
        // what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
