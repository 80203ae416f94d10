/*
 * Lets the user pick the app language from a dialog and applies it by saving a code in the private
 * "Settings" preferences, updating the resource locale and relaunching the login activity. Two
 * parallel string arrays, languageList for display names and languageCode for codes, are matched
 * by index. That match shows the current choice and turns the picked name back into a code.
 * preDefine fills the label and wires the card, and showLanguageList builds the dialog, whose OK
 * handler does the saving and restart.
 */
package com.lorrerex.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;

import java.util.Locale;

public class FragmentSettings extends Fragment {
    private Activity activity;
    /**
     * languageCode holds the stored code, or "none" until showLanguageList replaces it with the
     * device language. oldLanguage is the display name of the current language, and language is
     * the name picked in the open dialog, which stays null until the user taps an entry.
     */
    private String languageCode, oldLanguage, language;
    /**
     * Created by ClassInformation.startProgress and dismissed straight away in preDefine.
     */
    private ProgressDialog progress; // Progress dialog

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Get the reference to the view */
        View tmpView = inflater.inflate(R.layout.fragment_settings, container, false);

        return tmpView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preDefine();
    }

    // Predefine variables
    private void preDefine() {
        activity = getActivity();
        View view = getView();
        // Progress Dialog
        ClassInformation info = new ClassInformation();
        progress = info.startProgress(activity, progress);
        progress.dismiss(); // Already closed

        // Change Text Title in the Toolbar
        TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        // Set once at view setup, whereas FragmentMain sets its title on every resume.
        txtTitle.setText(getString(R.string.action_settings));

        // Load preferences for language
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // "none" means no language has been saved yet, in which case the label shows English.
        languageCode = sharedPreferences.getString("languageCode", "none");
        TextView txtLanguage = (TextView) view.findViewById(R.id.txtLanguage);

        if (!languageCode.equals("none")) {
            // Lookup by shared index: if the stored code sits at index i of languageCode, the
            // label shows entry i of languageList.
            String[] arrLanguages = getResources().getStringArray(R.array.languageList);
            String[] arrLanguageCodes = getResources().getStringArray(R.array.languageCode);
            for (int i = 0; i < arrLanguageCodes.length; i++) {
                if (languageCode.equals(arrLanguageCodes[i])) {
                    oldLanguage = arrLanguages[i];
                    break;
                }
            }
            txtLanguage.setText(getString(R.string.languageSelection) + " " + oldLanguage);
        } else { // Default
            txtLanguage.setText(getString(R.string.languageSelection) + " " + "English");
        }

        CardView cardLanguage = (CardView) view.findViewById(R.id.cardLanguage);
        cardLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageList();
            }
        });
    }

    /* Show language list */
    private void showLanguageList() {
        // Falls back to the device locale's language code, such as "en" for an en_US locale. The
        // field is overwritten, so later calls reuse this code instead of checking the device
        // again.
        if (languageCode.equals("none")) { // Get default device language
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            languageCode = conf.locale.getLanguage();
        }

        // Get language list and language codes
        String[] arrLanguages = getResources().getStringArray(R.array.languageList);
        String[] arrLanguageCodes = getResources().getStringArray(R.array.languageCode);

        for (int i = 0; i < arrLanguageCodes.length; i++) {
            if (languageCode.equals(arrLanguageCodes[i])) {
                oldLanguage = arrLanguages[i];
                break;
            }
        }

        boolean languageCodeExists = false;
        for (int i = 0; i < arrLanguageCodes.length; i++) {
            if (languageCode.equals(arrLanguageCodes[i])) {
                languageCodeExists = true;
                break;
            }
        }

        // A code absent from languageCode, such as a device language the arrays do not list, is
        // replaced by "en" and "English" so the dialog has an entry to preselect.
        if (!languageCodeExists) { // If for some mystical reason the language code does not exist in the list above, then it is a bug
            // so select English by default
            languageCode = "en";
            oldLanguage = "English";
        }

        // Show language list AlertDialog
        final String[] items = getResources().getStringArray(R.array.languageList);
        // Index of the current language in the list, used as the checked entry; it stays 0 if no
        // name matches.
        int selectedId = 0;
        for (int i = 0; i < items.length; i++) {
            if (oldLanguage.equals(items[i])) {
                selectedId = i;
                break;
            }
        }
        // Cleared so the OK handler can tell whether an entry was tapped in this dialog rather
        // than in an earlier one.
        language = null; // Reset to null so it does not compare to previous versions
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectLanguage))
                .setSingleChoiceItems(items, selectedId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        language = items[which];
                    }
                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK without tapping an entry, or after tapping the current language
                // again, changes nothing and just closes the dialog.
                if (language != null && !language.equals(oldLanguage)) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Find index of the selected language
                    int selectedLanguageIndex = 0;
                    // The chosen display name is mapped back to its index in languageList, and the
                    // same index picks the code from languageCode, so both arrays must list
                    // languages in the same order.
                    for (int i = 0; i < items.length; i++) {
                        if (language.equals(items[i])) {
                            selectedLanguageIndex = i;
                            break;
                        }
                    }
                    // Save language code to preferences
                    String[] languageCodes = getResources().getStringArray(R.array.languageCode);
                    editor.putString("languageCode", languageCodes[selectedLanguageIndex]);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();

                    // Update device configuration to set new language code
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    conf.locale = new Locale(languageCodes[selectedLanguageIndex]);
                    // Changes the locale of this Resources object so strings loaded afterwards use
                    // the new language; null is passed for the display metrics.
                    res.updateConfiguration(conf, null);

                    // Relaunch the login activity to see new language
                    Intent intent = new Intent(activity, ActivityLogin.class);
                    // These flags clear the existing task so the login activity starts as its only
                    // activity, loading its strings under the new locale.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent); // Load login activity with new language
                    // Closes the current host activity after the relaunch is requested.
                    activity.finish(); // Destroy current activity
                }
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // View Open
        ActivityMain.activeFragment = "FragmentSettings";
        // Hide fab menu
        FloatingActionMenu fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        // Both the edit menu and the export button of the host activity are hidden every time this
        // screen resumes.
        ClassImage.hideFabMenu(fabMenuEdit);
        // Hide fab export
        FloatingActionButton fabExport = (FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        // Ad
        ClassInformation.showInterstitialAd();
    }
}
