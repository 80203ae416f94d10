/*
 * Shows four subscription plans, loads their prices from in-app billing, runs the purchase flow
 * for the chosen plan, and then writes the purchase to a remote database over JDBC.
 * onActivityCreated first calls preDefine, which picks the product ids and wires the click
 * handlers, and only then starts the IabHelper setup; on success, the query listener fills the
 * four price fields. onClick stores the chosen plan in activeProduct, which startBuyFlow and the
 * snackbar's buy action both read to pick the product and request code. A successful purchase sets
 * ActivityMain.hasSubscription and records the order on a new thread, then offers a restart to the
 * login screen.
 */
package com.lorrerex.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.util.IabHelper;
import com.lorrerex.inventory.util.IabResult;
import com.lorrerex.inventory.util.Inventory;
import com.lorrerex.inventory.util.Purchase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself so the eight details and buy views registered in preDefine
 * share the single switch in onClick.
 */
public class FragmentSubscription extends Fragment implements View.OnClickListener {
    // Define
    private Activity activity;
    /**
     * Root view fetched by preDefine with getView; preDefine runs from onActivityCreated, after
     * onCreateView has returned the layout, so it is set by then.
     */
    private View view;
    private ClassInformation info;
    /**
     * Created and dismissed once in preDefine, then shown and hidden again around the database
     * write after a purchase.
     */
    private ProgressDialog progress;
    /**
     * Billing helper built in onActivityCreated, given activity results in onActivityResult, and
     * disposed and set to null in onDestroy.
     */
    private IabHelper mHelper;
    /**
     * Becomes true only when the billing setup callback reports success.
     */
    boolean mHelperLoaded = false;
    /**
     * Product ids passed to the setup-time inventory query; the list is cleared before each refill
     * so a repeated setup does not add the ids twice.
     */
    List<String> itemSkuList = new ArrayList<>();
    /**
     * Product ids, all four set by preDefine: on a debuggable build each one is the same static
     * test id, otherwise each has its own id; the setup callback and every listener compare
     * against them.
     */
    private String skuSubsMonthly = "";
    private String skuSubsQuarterly = "";
    private String skuSubsHalfly = "";
    private String skuSubsYearly = "";
    /**
     * Localized prices copied from the inventory query; each stays empty until that query
     * succeeds.
     */
    private String priceSubsMonthly = "";
    private String priceSubsQuarterly = "";
    private String priceSubsHalfly = "";
    private String priceSubsYearly = "";
    /**
     * Plan chosen by the last click; startBuyFlow compares it with the four ids in order, so with
     * the equal debug ids the monthly branch is the one that matches.
     */
    private String activeProduct = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }

    /**
     * Order matters: preDefine must fill the activity, view, helper and product-id fields before
     * startSetup, whose callback reads them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preDefine(); // Değişkenlerin tanıtılması

        // Google Play
        String base64EncodedPublicKey = ActivityMain.param_0;
        // Needs the activity that preDefine has just fetched.
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // mHelper setup.
        // Initializix`e connection to Google Play to be able to purchase items
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override // onIabSetupFinished
            public void onIabSetupFinished(IabResult result) {
                // On failure the price fields stay empty, so details snackbars for the last three
                // plans show their label with no price.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    info.showSnack(activity, view, getString(R.string.errorConnectionGooglePayment) + "\n" + result, R.color.colorError, R.color.colorWhite);
                } else {
                    // Connection was OK.
                    mHelperLoaded = true;
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    itemSkuList.clear();
                    // On a debuggable build these four entries are the same test id.
                    itemSkuList.add(skuSubsMonthly);
                    itemSkuList.add(skuSubsQuarterly);
                    itemSkuList.add(skuSubsHalfly);
                    itemSkuList.add(skuSubsYearly);
                    // The true argument asks for product details as well, which
                    // mQueryFinishedListener needs to read prices.
                    mHelper.queryInventoryAsync(true, itemSkuList, mQueryFinishedListener);
                }
            }
        });
    }

    /**
     * Receives the setup-time query result and copies each plan's price into its field, or shows
     * the error message.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                // handle error
                info.showSnack(activity, view, getString(R.string.errorConnectionGooglePayment) + "\n" + result.getMessage(), R.color.colorError, R.color.colorWhite);
            } else {
                priceSubsMonthly = inventory.getSkuDetails(skuSubsMonthly).getPrice();
                priceSubsQuarterly = inventory.getSkuDetails(skuSubsQuarterly).getPrice();
                priceSubsHalfly = inventory.getSkuDetails(skuSubsHalfly).getPrice();
                priceSubsYearly = inventory.getSkuDetails(skuSubsYearly).getPrice();
            }
        }
    };

    /**
     * Gathers the activity, root view and helpers, sets the toolbar title, chooses the product
     * ids, and registers the click handlers; it depends on getView being non-null.
     */
    private void preDefine() {
        activity = getActivity();
        view = getView();
        info = new ClassInformation();
        // startProgress hands back the dialog kept for later use; dismissing it at once means
        // nothing shows until a purchase is being recorded.
        progress = info.startProgress(activity, progress);
        progress.dismiss();
        TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        // The title is the subscription-count string with every colon removed.
        txtTitle.setText(getString(R.string.countSubscription).replace(":", ""));
        // Google Play
        boolean isDebuggable = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)); // 0 : Release, FLAG_DEBUGGABLE(2) : Debug Mode
        // On a debuggable build, all four plans use the static test product, and a consume button
        // is shown so the test purchase can be reset and bought again.
        if (isDebuggable) {
            skuSubsMonthly = "android.test.purchased";
            skuSubsQuarterly = "android.test.purchased";
            skuSubsHalfly = "android.test.purchased";
            skuSubsYearly = "android.test.purchased";
            final Button btnConsume = (Button) view.findViewById(R.id.btnConsume);
            btnConsume.setOnClickListener(new View.OnClickListener() {
                @Override // onClick
                public void onClick(View view) {
                    // Queries without product details; mGotInventoryListener then consumes the
                    // monthly purchase if one is owned.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
            btnConsume.setVisibility(View.VISIBLE);
        } else {
            // These ids also select the expiry interval in recordPurchase, so they must match its
            // switch cases.
            skuSubsMonthly = "subs_monthly";
            skuSubsQuarterly = "subs_quarterly";
            skuSubsHalfly = "subs_halfly";
            skuSubsYearly = "subs_yearly";
        }
        // The fragment itself handles all eight views; onClick tells them apart by view id.
        view.findViewById(R.id.txtDetailsMonthly).setOnClickListener(this);
        view.findViewById(R.id.txtDetailsQuarterly).setOnClickListener(this);
        view.findViewById(R.id.txtDetailsHalfly).setOnClickListener(this);
        view.findViewById(R.id.txtDetailsYearly).setOnClickListener(this);
        view.findViewById(R.id.txtBuyMonthly).setOnClickListener(this);
        view.findViewById(R.id.txtBuyQuarterly).setOnClickListener(this);
        view.findViewById(R.id.txtBuyHalfly).setOnClickListener(this);
        view.findViewById(R.id.txtBuyYearly).setOnClickListener(this);
    }

    @Override // onClick
    public void onClick(View view) {
        // A details case remembers the plan and shows its price with a buy action; a buy case
        // remembers the plan and starts the purchase at once.
        switch (view.getId()) {
            case R.id.txtDetailsMonthly:
                // Only the monthly details case waits for a loaded price; while it is empty, the
                // click does nothing and activeProduct keeps its old value.
                if (!priceSubsMonthly.equals("")) {
                    activeProduct = skuSubsMonthly;
                    showSnackWithButton(activity, view, getString(R.string.subsMonthly) + ": " + priceSubsMonthly, R.color.colorAccent, R.color.colorWhite);
                }
                break;
            case R.id.txtBuyMonthly:
                activeProduct = skuSubsMonthly;
                startBuyFlow();
                break;
            case R.id.txtDetailsQuarterly:
                activeProduct = skuSubsQuarterly;
                showSnackWithButton(activity, view, getString(R.string.subsQuarterly) + ": " + priceSubsQuarterly, R.color.colorAccent, R.color.colorWhite);
                break;
            case R.id.txtBuyQuarterly:
                activeProduct = skuSubsQuarterly;
                startBuyFlow();
                break;
            case R.id.txtDetailsHalfly:
                activeProduct = skuSubsHalfly;
                showSnackWithButton(activity, view, getString(R.string.subsHalfly) + ": " + priceSubsHalfly, R.color.colorAccent, R.color.colorWhite);
                break;
            case R.id.txtBuyHalfly:
                activeProduct = skuSubsHalfly;
                startBuyFlow();
                break;
            case R.id.txtDetailsYearly:
                activeProduct = skuSubsYearly;
                showSnackWithButton(activity, view, getString(R.string.subsYearly) + ": " + priceSubsYearly, R.color.colorAccent, R.color.colorWhite);
                break;
            case R.id.txtBuyYearly:
                activeProduct = skuSubsYearly;
                startBuyFlow();
                break;
        }
    }

    /**
     * Maps activeProduct to its product and a request code from 10001 (monthly) to 10004 (yearly),
     * with the user mail as developer payload; if activeProduct matches none of the ids, for
     * example while it is still empty, nothing is launched.
     */
    private void startBuyFlow() {
        String payload = ActivityMain.user_mail; // Developer Payload
        if (activeProduct.equals(skuSubsMonthly)) {
            mHelper.launchPurchaseFlow(activity, skuSubsMonthly, 10001, mPurchaseFinishedListener, payload);
        } else if (activeProduct.equals(skuSubsQuarterly)) {
            mHelper.launchPurchaseFlow(activity, skuSubsQuarterly, 10002, mPurchaseFinishedListener, payload);
        } else if (activeProduct.equals(skuSubsHalfly)) {
            mHelper.launchPurchaseFlow(activity, skuSubsHalfly, 10003, mPurchaseFinishedListener, payload);
        } else if (activeProduct.equals(skuSubsYearly)) {
            mHelper.launchPurchaseFlow(activity, skuSubsYearly, 10004, mPurchaseFinishedListener, payload);
        }
    }

    /**
     * On failure, shows the result message; on success for any of the four ids, sets
     * hasSubscription and records the order in the background.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override // onIabPurchaseFinished
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (result.isFailure()) {
                info.showSnack(activity, view, getString(R.string.purchaseError) + "\n" + result.getMessage(), R.color.colorError, R.color.colorWhite);
            } else {
                // A success for any other id leaves hasSubscription unchanged, and it may already
                // be true from earlier.
                if (purchase.getSku().equals(skuSubsMonthly)) {
                    ActivityMain.hasSubscription = true;
                } else if (purchase.getSku().equals(skuSubsQuarterly)) {
                    ActivityMain.hasSubscription = true;
                } else if (purchase.getSku().equals(skuSubsHalfly)) {
                    ActivityMain.hasSubscription = true;
                } else if (purchase.getSku().equals(skuSubsYearly)) {
                    ActivityMain.hasSubscription = true;
                }
                // The JDBC call runs on a new thread because Android forbids network access on the
                // main thread; the snackbar helper posts its work back to the UI thread itself.
                if (ActivityMain.hasSubscription) {
                    // Record the purchase on a background thread
                    Thread thrdRestore = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            info.showProgress(progress, activity);
                            // Passes the order id and product id; recordPurchase adds the payload,
                            // device id, purchase time and expiry.
                            recordPurchase(purchase.getOrderId(), purchase.getSku());
                            showSnackForRestart(activity, view, getString(R.string.purchaseCompleted), R.color.colorSuccess, R.color.colorWhite);
                            info.hideProgress(progress);
                        }
                    });
                    thrdRestore.start();
                }
            }
        }
    };

    /**
     * The helper gets the first chance at each result; only results it does not handle reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inserts one subscription row and returns false if loading the driver or any SQL step threw;
     * a null connection shows a toast and still returns true.
     */
    private boolean recordPurchase(String _orderSku, String _productSku) {
        boolean isValid = true;
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean resultFlag = false;
        try {
            // Loads the JDBC driver class named in resources so that DriverManager can find it;
            // any failure here lands in the generic catch.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            // The URL, user and password come from three ActivityMain fields.
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                String sql = "";
                sql += "INSERT INTO subscription ( \n";
                sql += "     developer_payload \n";
                sql += "    ,order_id \n";
                sql += "    ,product_sku \n";
                sql += "    ,device_id \n";
                sql += "    ,purchase_time \n";
                sql += "    ,expire_time \n";
                sql += "    ,cmd_source \n";
                sql += ") VALUES ( \n";
                sql += "     ? \n";
                sql += "    ,? \n";
                sql += "    ,? \n";
                sql += "    ,? \n"; // deviceID Uppercase
                sql += "    ,now() \n";
                // Chooses the expiry from the product id; for example, subs_quarterly gives now()
                // plus 91 days. Every product id needs a case here, or the VALUES list would be
                // one value short of the seven columns and the statement would fail.
                switch (_productSku) {
                    case "android.test.purchased":
                        sql += "    ,date_add(now(),interval 1 day) \n"; // Test, 1 days subscription
                        break;
                    case "subs_monthly":
                        sql += "    ,date_add(now(),interval 30 day) \n"; // Monthly, 30 days subscription
                        break;
                    case "subs_quarterly":
                        sql += "    ,date_add(now(),interval 91 day) \n"; // Quarterly, 91 days subscription
                        break;
                    case "subs_halfly":
                        sql += "    ,date_add(now(),interval 182 day) \n"; // Halfly, 182 days subscription
                        break;
                    case "subs_yearly":
                        sql += "    ,date_add(now(),interval 365 day) \n"; // Yearly, 365 days subscription
                        break;
                    case "buy_unlimited":
                        sql += "    ,date_add(now(),interval 3650 day) \n"; // Unlimited, 3650 days subscription (10 years)
                        break;
                }
                sql += "    ,'android' \n";
                sql += ") \n";
                st = cn.prepareStatement(sql);
                // Parameters 1 to 4 fill the four placeholders in column order; the other values
                // are SQL expressions or a literal.
                st.setString(1, ActivityMain.user_mail);
                st.setString(2, _orderSku);
                st.setString(3, _productSku);
                // The device's ANDROID_ID is stored upper-cased.
                st.setString(4, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase());
                st.executeUpdate();
                // The statement is closed again in finally; by the JDBC contract, closing an
                // already closed statement has no effect.
                st.close();
            }
        } catch (SQLException se) {
            // Both catches log the message, show it in a snackbar, and make the method return
            // false.
            Log.e("JBDC Err", String.valueOf(se.getMessage()));
            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            isValid = false;
        } catch (Exception e) {
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            isValid = false;
        } finally {
            // finally closes whatever was opened, logging close errors without rethrowing them, so
            // they cannot replace the earlier outcome.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException se2) {
                    Log.e("Class.forName Err", String.valueOf(se2.getMessage()));
                }
            }
            if (resultFlag) {
                try {
                    rs.close();
                } catch (SQLException se2) {
                    Log.e("Class.forName Err", String.valueOf(se2.getMessage()));
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                } catch (SQLException se) {
                    Log.e("Connection Err", String.valueOf(se.getMessage()));
                }
            }
        }
        return isValid;
    }

    /**
     * Used by the debug consume button: consumes the owned monthly test purchase and clears
     * hasSubscription so the test product can be bought again.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                info.showSnack(activity, view, "Problem on Consume:\n" + result.getMessage(), R.color.colorError, R.color.colorWhite);
                return;
            }
            if (inventory.getPurchase(skuSubsMonthly) != null) {
                mHelper.consumeAsync(inventory.getPurchase(skuSubsMonthly), mConsumeFinishedListener);
                // hasSubscription is cleared as soon as the consume starts, before its result
                // arrives.
                ActivityMain.hasSubscription = false;
            } else {
                info.showSnack(activity, view, "Item has already been consumed!", R.color.colorWarning, R.color.colorWhite);
            }
        }
    };

    /**
     * Reports the consume outcome only; a failure does not set hasSubscription back.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                info.showSnack(activity, view, "Consume has been completed!", R.color.colorSuccess, R.color.colorWhite);
            } else {
                info.showSnack(activity, view, "Problem on Consume:\n" + result.getMessage(), R.color.colorError, R.color.colorWhite);
            }
        }
    };

    /**
     * Shows a long snackbar in the given colors with up to ten lines of text; its buy action calls
     * startBuyFlow with whatever activeProduct holds at the moment of the tap.
     */
    private void showSnackWithButton(final Activity _activity, final View _view, final String _message, final int _bgColor, final int _textColor) {
        // GUI level Thread tanımlanımı
        // Runnable ile UI Thread'de çalışan Thread işlemine üye etmiş oluyoruz
        // Bundan dolayı GUI işlemlerinde bir sakınca kalmıyor
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar sb = Snackbar.make(_view,_message,Snackbar.LENGTH_LONG);
                sb.setActionTextColor(_activity.getResources().getColor(R.color.colorWhite)); // Button Color
                View sbView = sb.getView();
                sbView.setBackgroundColor(_activity.getResources().getColor(_bgColor)); // BG Color
                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(_activity.getResources().getColor(_textColor)); // Text Color
                textView.setMaxLines(10);
                sb.show();
                // Buton işlemlerini de handle ediyoruz
                sb.setAction(getString(R.string.buy), new View.OnClickListener() {
                    @Override // onClick
                    public void onClick(final View view) {
                        startBuyFlow();
                    }
                });
            }
        });
    }

    /**
     * Styled like showSnackWithButton, but its action opens ActivityLogin as a fresh task and
     * finishes this activity.
     */
    private void showSnackForRestart(final Activity _activity, final View _view, final String _message, final int _bgColor, final int _textColor) {
        // GUI level Thread tanımlanımı
        // Runnable ile UI Thread'de çalışan Thread işlemine üye etmiş oluyoruz
        // Bundan dolayı GUI işlemlerinde bir sakınca kalmıyor
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Snackbar sb = Snackbar.make(_view,_message,Snackbar.LENGTH_LONG);
                sb.setActionTextColor(_activity.getResources().getColor(R.color.colorWhite)); // Button Color
                View sbView = sb.getView();
                sbView.setBackgroundColor(_activity.getResources().getColor(_bgColor)); // BG Color
                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(_activity.getResources().getColor(_textColor)); // Text Color
                textView.setMaxLines(10);
                sb.show();
                // Buton işlemlerini de handle ediyoruz
                sb.setAction(getString(R.string.restart), new View.OnClickListener() {
                    @Override // onClick
                    public void onClick(final View view) {
                        Intent i = new Intent(activity, ActivityLogin.class);
                        // set the new task and clear flags
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        activity.finish();
                    }
                });
            }
        });
    }

    /**
     * Each time the fragment resumes, it marks itself as the active fragment, hides both floating
     * buttons, and requests an interstitial ad.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set Global Value: 'activeFragment'
        ActivityMain.activeFragment = "FragmentSubscription";
        // FAB MENU Hide
        FloatingActionMenu fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        ClassImage.hideFabMenu(fabMenuEdit);
        // FAB Export Hide
        FloatingActionButton fabExport = (FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        // Interstitial Ad.
        ClassInformation.showInterstitialAd();
    }

    /**
     * Disposes of the billing connection; the null check covers a destroy that happens before
     * onActivityCreated built the helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }
}
