/*
 * Shows the inventory dashboard: cards display counts and totals read from static fields of
 * ActivityMain, and tapping a card opens a list, report or subscription screen in frameContainer.
 * After the first layout pass it hides the host activity's floating action menu, export button and
 * search icon. In onActivityCreated it binds the views through preDefine. If ActivityMain's static
 * askedForPermissions flag is still false, it then starts a chain of runtime permission requests,
 * storage first and then camera, and writes the results back to ActivityMain's permission flags.
 * Each resume resets the toolbar title, records this fragment as active and asks for an
 * interstitial ad.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;

public class FragmentMain extends Fragment {
    /**
     * Host activity, assigned in preDefine; the delayed hide task, the permission checks and
     * onResume all look up views or permissions through it.
     */
    private Activity activity;
    /**
     * Created by ClassInformation.startProgress and dismissed straight away in preDefine.
     */
    private ProgressDialog progress; // Progress dialog

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Get the reference to the view */
        View tmpView = inflater.inflate(R.layout.fragment_main, container, false);
        /* See if layout is already inflated */
        tmpView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener on its first call means the hiding below runs once per
                // inflated view, not on every later relayout.
                v.removeOnLayoutChangeListener(this);

                // A Handler built without a Looper argument posts to the current thread's looper,
                // here the UI thread that delivers layout callbacks, and the runnable is deferred
                // by 50 ms past this layout pass.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Hide fab menu
                        FloatingActionMenu fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
                        ClassImage.hideFabMenu(fabMenuEdit);
                        // Hide fab export
                        FloatingActionButton fabExport = (FloatingActionButton) activity.findViewById(R.id.fabExport);
                        ClassImage.hideFAB(fabExport);
                        // Hide search icon
                        ImageView imViewSearch = (ImageView) activity.findViewById(R.id.imViewSearch);
                        ClassImage.hideReveal(imViewSearch);
                    }
                }, 50);
            }
        });
        // The returned view is what getView() hands back to preDefine later.
        return tmpView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine must run before the permission request, because askForAllNeededPermissions
        // passes the activity field assigned there to checkSelfPermission.
        preDefine();
        // askedForPermissions is a static flag on ActivityMain, so the prompt chain starts only on
        // a creation where the flag is still false, not on every return to the dashboard.
        if (ActivityMain.askedForPermissions == false) {
            askForAllNeededPermissions();
        }
    }

    // Predefine variables
    private void preDefine() {
        activity = getActivity();
        View view = getView();
        // Progress Dialog
        ClassInformation info = new ClassInformation();
        progress = info.startProgress(activity, progress);
        progress.dismiss(); // Already closed

        TextView txtLocation = (TextView) view.findViewById(R.id.txtLocation);
        TextView txtItem = (TextView) view.findViewById(R.id.txtItem);
        TextView txtCategory = (TextView) view.findViewById(R.id.txtCategory);
        TextView txtUser = (TextView) view.findViewById(R.id.txtUser);
        TextView txtStock = (TextView) view.findViewById(R.id.txtStock);
        TextView txtMinStock = (TextView) view.findViewById(R.id.txtMinStock);
        TextView txtMaxStock = (TextView) view.findViewById(R.id.txtMaxStock);

        // Each label is the localized caption, a space, then the number from ActivityMain; a
        // countLocation of 4 gives the caption followed by " 4". The values are read once here, so
        // they reflect ActivityMain's fields at the moment the view is set up.
        txtLocation.setText(getString(R.string.countLocation) + " " + String.valueOf(ActivityMain.countLocation));
        txtItem.setText(getString(R.string.countItem) + " " + String.valueOf(ActivityMain.countItem));
        txtCategory.setText(getString(R.string.countCategory) + " " + String.valueOf(ActivityMain.countCategory));
        txtUser.setText(getString(R.string.countUser) + " " + String.valueOf(ActivityMain.countUser));
        txtStock.setText(getString(R.string.countTotalStock) + " " + String.valueOf(ActivityMain.sumStock));
        txtMinStock.setText(getString(R.string.countMinStock) + " " + String.valueOf(ActivityMain.countItemsBelowMinStock));
        txtMaxStock.setText(getString(R.string.countMaxStock) + " " + String.valueOf(ActivityMain.countItemsAboveMaxStock));

        // Location
        CardView cardLocation = (CardView) view.findViewById(R.id.cardLocation);
        cardLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every card listener follows the same pattern: a new fragment instance replaces
                // whatever is in frameContainer, under the given tag and with the enter and exit
                // animations. The transaction is committed without addToBackStack.
                String fragmentName = "FragmentListLocation";
                Fragment fragmentTarget = new FragmentListLocation();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Item listing
        CardView cardItem = (CardView) view.findViewById(R.id.cardItem);
        cardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "FragmentListItemSku";
                Fragment fragmentTarget = new FragmentListItemSku();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Categories
        CardView cardCategory = (CardView) view.findViewById(R.id.cardCategory);
        cardCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "FragmentListItemItemCategory";
                Fragment fragmentTarget = new FragmentListItemItemCategory();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Profile
        CardView cardUser = (CardView) view.findViewById(R.id.cardUser);
        cardUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "FragmentListItemManager";
                Fragment fragmentTarget = new FragmentListItemManager();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Wharehouse Stock Report
        CardView cardStock = (CardView) view.findViewById(R.id.cardStock);
        cardStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "WharehouseStockReport";
                // The three report cards all open FragmentReport and differ only in the tag and in
                // the localized report title passed under the argument key reportName.
                Fragment fragmentTarget = new FragmentReport();
                Bundle bundle = new Bundle();
                bundle.putString("reportName", getString(R.string.repWharehouseStock));
                fragmentTarget.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Min Stock Report
        CardView cardMinStock = (CardView) view.findViewById(R.id.cardMinStock);
        cardMinStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "MinStockReport";
                Fragment fragmentTarget = new FragmentReport();
                Bundle bundle = new Bundle();
                bundle.putString("reportName", getString(R.string.repMinStock));
                fragmentTarget.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // Max Stock Report
        CardView cardMaxStock = (CardView) view.findViewById(R.id.cardMaxStock);
        cardMaxStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fragmentName = "MaxStockReport";
                Fragment fragmentTarget = new FragmentReport();
                Bundle bundle = new Bundle();
                bundle.putString("reportName", getString(R.string.repMaxStock));
                fragmentTarget.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                ft.commit();
            }
        });

        // See if app is debuggable
        // The ad card will still served when in debug mode
        boolean isDebuggable = ( 0 != ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Subscription
        if (!ActivityMain.hasSubscription || isDebuggable == true) {
            CardView cardSubscription = (CardView) view.findViewById(R.id.cardSubscription);
            cardSubscription.setVisibility(View.VISIBLE);
            cardSubscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fragmentName = "FragmentSubscription";
                    Fragment fragmentTarget = new FragmentSubscription();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    ft.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                    ft.commit();
                }
            });
        }
    }

    /* Ask for all permissions that has not been asked */
    private void askForAllNeededPermissions() {
        // Set before any request, so a later onActivityCreated skips the whole chain even if the
        // user dismisses the prompts.
        ActivityMain.askedForPermissions = true;
        // Runtime permissions exist only from API 23 (M). Below that, manifest permissions are
        // granted at install, so both flags are set true directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Storage is requested first and the camera request is made from
                // onRequestPermissionsResult for code 101, so only one system prompt is open at a
                // time.
                ActivityMain.permissionStorage = false;
                // Do a request for the permission
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else { // Storage permission granted
                ActivityMain.permissionStorage = true;

                // Camera permission
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Reached only when storage is already granted, so camera is the sole request
                    // here and its answer arrives with code 102.
                    ActivityMain.permissionCamera = false;
                    // Do a request for the permission
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 102);
                } else { // Camera permission granted
                    ActivityMain.permissionCamera = true;
                }
            }
        } else { // All permissions granted
            ActivityMain.permissionStorage = true;
            ActivityMain.permissionCamera = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 101 (storage) and 102 (camera) match those used in
        // askForAllNeededPermissions. Only grantResults[0] is read, because each request asks for
        // a single permission.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Whatever the storage answer, camera is requested next if it is not yet
                    // granted, which continues the chain started in askForAllNeededPermissions.
                    ActivityMain.permissionStorage = true;

                    // Camera permission
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Do a request for the permission
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 102);
                    }
                } else { // Storage permission denied
                    ActivityMain.permissionStorage = false;
                    // Camera permission
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Do a request for the permission
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 102);
                    }
                }
            }
            break;
            case 102: {
                // An empty grantResults, as on a cancelled prompt, falls to the else branch and
                // records the camera as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityMain.permissionCamera = true;
                } else { // Camera permission denied
                    ActivityMain.permissionCamera = false;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Change Text Title in the Toolbar
        TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        // The title is restored on every resume because screens such as FragmentSettings write
        // their own title into the same toolbar view.
        txtTitle.setText(getString(R.string.app_name));
        // View Open
        ActivityMain.activeFragment = "FragmentMain";
        // Ad
        ClassInformation.showInterstitialAd();
    }
}
