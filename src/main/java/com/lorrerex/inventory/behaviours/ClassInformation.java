package com.lorrerex.inventory.behaviours;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrerex.inventory.R;

/**
 * Messages, the progress dialog, the keyboard and small checks shared by every screen. Many
 * callers run on worker threads, so everything that touches the UI is posted to the UI thread.
 * Posts run in the order they were made, so a showProgress followed by a hideProgress from the
 * same thread always ends with the dialog closed.
 */
public class ClassInformation {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ClassInformation() {
    }

    /**
     * True when the active network is connected. Nothing is shown when it is not; the callers
     * simply skip their load.
     */
    public static boolean checkForInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Creates the screen's progress dialog (a spinner the user cannot cancel) and shows it. The
     * given dialog is reused when there is one. Called on the UI thread: the callers keep the
     * returned dialog for later showProgress and hideProgress calls and dismiss it at once.
     */
    public ProgressDialog startProgress(Context context, ProgressDialog progress) {
        if (progress == null) {
            progress = new ProgressDialog(context);
        }
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        return progress;
    }

    public void showProgress(final ProgressDialog progress, Context context) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progress.show();
            }
        });
    }

    public void hideProgress(final ProgressDialog progress) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
            }
        });
    }

    /**
     * A toast of the message: long when longDuration is true, short otherwise.
     */
    public void showToast(final Context context, final String message, final boolean longDuration) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A long snackbar on the anchor view, its background and text in the given colour resources.
     * Up to ten lines of the message are shown, because error messages put the exception text on
     * its own line.
     */
    public void showSnack(final Activity activity, final View anchor, final String message, final int colorRes, final int textColorRes) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar sb = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
                View sbView = sb.getView();
                sbView.setBackgroundColor(activity.getResources().getColor(colorRes));
                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(activity.getResources().getColor(textColorRes));
                textView.setMaxLines(10);
                sb.show();
            }
        });
    }

    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Hides the soft keyboard of the window the view is in.
     */
    public static void closeKeyBoard(final Activity activity, final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * The label of a location.location_type value: 0 warehouse, 1 provider, 2 client, as listed
     * in R.array.location_type.
     */
    public static String getLocationType(int locationType, Context context) {
        String[] locationTypes = context.getResources().getStringArray(R.array.location_type);
        return locationTypes[locationType];
    }

    public static void showInterstitialAd() {
        // Ads are not part of this build, so no ad is shown.
    }
}
