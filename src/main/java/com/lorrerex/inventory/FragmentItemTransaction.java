/*
 * Runs one stock movement screen: the "transactionType" argument chooses intake, a move between
 * stocks or take-out, and the user picks an item, a source and a destination, through
 * ActivityResultList or a barcode scan, before the move is written over JDBC. Picks and scans
 * return through onActivityResult, which fills the cards and starts getStock refreshes. Serial and
 * SKU lookups, stock counts and the transfer run on new threads and post UI changes with
 * runOnUiThread. The asset fields carry one lookup row from checkSerial or checkItem to
 * writeSerial or writeItem. The serial-numbered checkbox decides everywhere whether asset or
 * consumable tables are used.
 */
package com.lorrerex.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FragmentItemTransaction extends Fragment {

    /**
     * Root view of the fragment, taken from getView() in preDefine; later used to find views and
     * as the anchor for snack messages.
     */
    private View view;
    /**
     * Host activity, captured once in preDefine; the background threads use it for runOnUiThread,
     * resources and the permission check.
     */
    private Activity activity;
    /**
     * Scratch text for the statement being built; transfer, checkSerial and checkItem each reset
     * it to "" before appending, so no text carries over from a previous statement.
     */
    private String sql;

    /**
     * Read once in preDefine from the arguments; every switch in this class matches exactly
     * "toStockIn", "amongStocks" or "toStockOut", and any other value matches no case, so prompts,
     * list types and stock refreshes are left unset.
     */
    private String transactionType;

    private ClassInformation info;
    /**
     * One dialog reused by every lookup and transfer; it is created and dismissed in preDefine,
     * then shown and hidden through info.
     */
    private ProgressDialog progress;

    /**
     * Prompt shown while no item is chosen; it is hidden and rLItem revealed once an item is
     * picked, scanned or found by serial.
     */
    private RelativeLayout rLItemSelect;
    private RelativeLayout rLItem;
    private RelativeLayout rLFromLoc;
    private RelativeLayout rLToLoc;

    /**
     * Prompts for the two locations; controlFields treats a location as missing while its prompt
     * is visible and its detail view hidden.
     */
    private TextView txtFromLocSelect;
    private TextView txtToLocSelect;
    private LinearLayout lLSerial;
    /**
     * Serial input for serial-numbered items; its text, prefixed with the firm id, is the asset_id
     * used in every asset query.
     */
    private EditText eTxtSerial;

    private LinearLayout lLConsumable;
    /**
     * Quantity input for items without serials; controlFields requires a whole number of at least
     * 1 before transfer parses it again.
     */
    private EditText eTxtQuantity;

    private ImageView imViewItem;
    private TextView txtItemSku;
    private TextView txtDescription;
    /**
     * Its checked state is the item's serial flag, set from picks and lookups, and it selects the
     * asset or consumable path in controlFields, transfer and getStockSql.
     */
    private CheckBox cBoxItemSerialNumbered;
    private TextView txtUnitPrice;
    private TextView txtCurrencyCode;

    private ImageView imViewFromLoc;
    private TextView txtFromLocCode;
    private TextView txtFromLocDescription;
    private TextView txtFromLocManager;
    private TextView txtFromLocType;

    private ImageView imViewToLoc;
    private TextView txtToLocCode;
    private TextView txtToLocDescription;
    private TextView txtToLocManager;
    private TextView txtToLocType;

    /**
     * Each stock label has its own spinner; getStock shows the spinner while counting and
     * writeStock or stockNotFound swaps it back for the label.
     */
    private ProgressBar progressItemStock;
    private ProgressBar progressFromLocStock;
    private ProgressBar progressToLocStock;
    private TextView txtItemStock;
    private TextView txtFromLocStock;
    private TextView txtToLocStock;

    private Button btnTransfer;

    /**
     * Request codes for startActivityForResult; onActivityResult tests each in a separate if, so
     * they must stay distinct. Item and location picks return Activity.RESULT_OK, the two scans
     * CommonStatusCodes.SUCCESS.
     */
    private int REQUEST_ITEM = 1;
    private int REQUEST_FROMLOC = 2;
    private int REQUEST_TOLOC = 3;
    private int REQUEST_BARCODE = 4;
    private int REQUEST_BARCODE_FOR_ITEMSKU = 5;
    /**
     * Find-asset icon; it shows refresh while the serial is unchecked or edited and tick after a
     * successful lookup.
     */
    private ImageView imViewFindAsset;

    // Asset Data
    private String assetSerialNumber;
    /**
     * These fields hand one lookup row from a background check to its UI writer; writeSerial or
     * writeItem is posted only after checkSerial or checkItem has returned, so the writer sees the
     * finished values.
     */
    private String assetItemnum;
    private String assetDescription;
    private String assetFromLoc;
    private String assetLocationDesc;
    private String assetLocationManager;
    /**
     * Index into the location_type string array in writeSerial; checkItem sets it to 99, a value
     * writeItem does not read.
     */
    private int assetLocType;
    private boolean assetSerialNumbered;
    private float assetUnitPrice;
    private String assetCurrencyCode;

    // Camera Permission Request Code
    private final int REQUEST_CAMERA_PERMISSION = 11;
    // The scan (REQUEST_BARCODE or REQUEST_BARCODE_FOR_ITEMSKU) that a grant continues with
    private int requestScan;

    /**
     * Settings reach this fragment only through its arguments bundle, read in preDefine.
     */
    public FragmentItemTransaction() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View tmpView = inflater.inflate(R.layout.fragment_item_transaction, container, false);

        // The listener removes itself on its first call, so the delayed hide below runs only once,
        // after the first layout pass.
        tmpView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                v.removeOnLayoutChangeListener(this);

                // A Handler created here binds to the calling thread's looper, the main thread in
                // onCreateView, so the delayed Runnable touches views on the UI thread; it relies
                // on preDefine having assigned lLConsumable by then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The quantity section starts hidden; onActivityResult and writeItem later
                        // reveal either it or the serial section once an item is known.
                        ClassImage.hideReveal(lLConsumable);
                    }
                }, 200);

            }
        });

        return tmpView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // All view binding waits until here because preDefine needs getActivity() and getView(),
        // both set by this point.
        preDefine();

    }

    /**
     * Binds the views, sets their first visibility, reads the transaction type and installs every
     * click handler. Detail cards, stock labels and spinners start hidden, so the select prompts
     * show until a pick arrives.
     */
    private void preDefine() {

        activity = getActivity();
        view = getView();

        info = new ClassInformation();
        // startProgress builds the dialog that showProgress and hideProgress later toggle; it is
        // dismissed at once so nothing shows before the first lookup.
        progress = info.startProgress(activity, progress);
        progress.dismiss();

        CardView cardItem = (CardView) view.findViewById(R.id.cardItem);
        CardView cardFromLoc = (CardView) view.findViewById(R.id.cardFromLoc);
        CardView cardToLoc = (CardView) view.findViewById(R.id.cardToLoc);

        rLItemSelect = (RelativeLayout) view.findViewById(R.id.rLItemSelect);

        ImageView imViewBarcodeItemSku = (ImageView) view.findViewById(R.id.imViewBarcodeItemSku);
        // The SKU scan needs a connection, because its result goes straight to a database lookup
        // in getItem.
        imViewBarcodeItemSku.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClassInformation.checkForInternet(activity)) {

                    // requestScan is set before the permission check so that, if the system dialog
                    // is needed, onRequestPermissionsResult resumes this same scan after a grant.
                    requestScan = REQUEST_BARCODE_FOR_ITEMSKU;
                    if (checkForPermission()) {

                        Intent intent = new Intent(activity, ActivityBarcode.class);
                        startActivityForResult(intent, REQUEST_BARCODE_FOR_ITEMSKU);

                    }
                }
            }
        });

        TextView txtFromLocHeader = (TextView) view.findViewById(R.id.txtFromLocHeader);
        TextView txtToLocHeader = (TextView) view.findViewById(R.id.txtToLocHeader);

        txtFromLocSelect = (TextView) view.findViewById(R.id.txtFromLocSelect);
        txtToLocSelect = (TextView) view.findViewById(R.id.txtToLocSelect);

        lLSerial = (LinearLayout) view.findViewById(R.id.lLSerial);
        eTxtSerial = (EditText) view.findViewById(R.id.eTxtSerial);
        // Any edit switches the find icon back to refresh, marking the typed serial as not yet
        // looked up.
        eTxtSerial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                imViewFindAsset.setImageResource(R.drawable.refresh);

            }
        });

        lLConsumable = (LinearLayout) view.findViewById(R.id.lLConsumable);
        eTxtQuantity = (EditText) view.findViewById(R.id.eTxtQuantity);

        rLItem = (RelativeLayout) view.findViewById(R.id.rLItem);
        // Item, source and destination detail views start hidden; each is revealed only after a
        // pick or lookup fills it.
        ClassImage.hideReveal(rLItem);

        imViewItem = (ImageView) view.findViewById(R.id.imViewItem);
        txtItemSku = (TextView) view.findViewById(R.id.txtItemSku);
        txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        cBoxItemSerialNumbered = (CheckBox) view.findViewById(R.id.cBoxItemSerialNumbered);

        txtUnitPrice = (TextView) view.findViewById(R.id.txtUnitPrice);
        txtCurrencyCode = (TextView) view.findViewById(R.id.txtCurrencyCode);

        rLFromLoc = (RelativeLayout) view.findViewById(R.id.rLFromLoc);
        ClassImage.hideReveal(rLFromLoc);

        imViewFromLoc = (ImageView) view.findViewById(R.id.imViewFromLoc);
        txtFromLocCode = (TextView) view.findViewById(R.id.txtFromLocCode);
        txtFromLocDescription = (TextView) view.findViewById(R.id.txtFromLocDescription);
        txtFromLocManager = (TextView) view.findViewById(R.id.txtFromLocManager);
        txtFromLocType = (TextView) view.findViewById(R.id.txtFromLocType);

        rLToLoc = (RelativeLayout) view.findViewById(R.id.rLToLoc);
        ClassImage.hideReveal(rLToLoc);

        imViewToLoc = (ImageView) view.findViewById(R.id.imViewToLoc);
        txtToLocCode = (TextView) view.findViewById(R.id.txtToLocCode);
        txtToLocDescription = (TextView) view.findViewById(R.id.txtToLocDescription);
        txtToLocManager = (TextView) view.findViewById(R.id.txtToLocManager);
        txtToLocType = (TextView) view.findViewById(R.id.txtToLocType);

        btnTransfer = (Button) view.findViewById(R.id.btnTransfer);

        imViewFindAsset = (ImageView) view.findViewById(R.id.imViewFindAsset);
        // An empty serial is rejected here with a field error and no network check; a non-empty
        // one starts getSerial only when ClassInformation reports a connection.
        imViewFindAsset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (eTxtSerial.getText().toString().length() > 0) {
                    if (ClassInformation.checkForInternet(activity)) {

                        getSerial();

                    }
                } else {
                    eTxtSerial.setError(getString(R.string.validSerialNumber));
                    eTxtSerial.requestFocus();
                }

            }
        });

        progressItemStock = (ProgressBar) view.findViewById(R.id.progressItemStock);
        progressFromLocStock = (ProgressBar) view.findViewById(R.id.progressFromlocStock);
        progressToLocStock = (ProgressBar) view.findViewById(R.id.progressToLocStock);

        txtItemStock = (TextView) view.findViewById(R.id.txtItemStock);
        txtFromLocStock = (TextView) view.findViewById(R.id.txtFromLocStock);
        txtToLocStock = (TextView) view.findViewById(R.id.txtToLocStock);

        // Spinners and stock labels start hidden; getStock reveals the spinner and its callbacks
        // reveal the label.
        ClassImage.hideReveal(progressItemStock);
        ClassImage.hideReveal(progressFromLocStock);
        ClassImage.hideReveal(progressToLocStock);

        ClassImage.hideReveal(txtItemStock);
        ClassImage.hideReveal(txtFromLocStock);
        ClassImage.hideReveal(txtToLocStock);

        // getArguments() must carry a "transactionType" string; a missing key gives null, and a
        // switch on a null String throws NullPointerException.
        transactionType = getArguments().getString("transactionType");

        // The title view is looked up in the host activity's layout, not in the fragment's own
        // view.
        TextView txtTitle = (TextView) activity.findViewById(R.id.txtTitle);

        switch (transactionType) {

            case "toStockIn":

                txtFromLocSelect.setText(getString(R.string.selectProvider));
                txtToLocSelect.setText(getString(R.string.selectWh));

                // Intake has no find-asset button; its serial is typed or scanned, and the scan
                // handler for toStockIn only fills the field.
                imViewFindAsset.setVisibility(View.GONE);

                txtTitle.setText(getString(R.string.opTakeIn));

                break;

            case "amongStocks":

                txtFromLocSelect.setText(getString(R.string.selectWh));
                txtToLocSelect.setText(getString(R.string.selectWh));

                txtTitle.setText(getString(R.string.opTransfer));

                break;

            case "toStockOut":

                txtFromLocSelect.setText(getString(R.string.selectWh));
                txtToLocSelect.setText(getString(R.string.selectClient));

                txtTitle.setText(getString(R.string.opTakeOut));

                break;
        }

        // Opens the item list; the chosen item comes back under REQUEST_ITEM in onActivityResult.
        cardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClassInformation.checkForInternet(activity)) {

                    Intent intent = new Intent(activity, ActivityResultList.class);
                    intent.putExtra("itemType", "itemSku");
                    startActivityForResult(intent, REQUEST_ITEM);

                }
            }
        });

        // The list type follows the prompts above: the source lists providers for intake and
        // "wharehouse" entries for both other types.
        cardFromLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClassInformation.checkForInternet(activity)) {

                    Intent intent = new Intent(activity, ActivityResultList.class);
                    switch (transactionType) {

                        case "toStockIn":

                            intent.putExtra("itemType", "provider");

                            break;

                        case "amongStocks":

                            intent.putExtra("itemType", "wharehouse");

                            break;

                        case "toStockOut":

                            intent.putExtra("itemType", "wharehouse");

                            break;
                    }

                    startActivityForResult(intent, REQUEST_FROMLOC);

                }
            }
        });

        // The destination lists "wharehouse" entries except in toStockOut, where it lists clients.
        cardToLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClassInformation.checkForInternet(activity)) {

                    Intent intent = new Intent(activity, ActivityResultList.class);
                    switch (transactionType) {

                        case "toStockIn":

                            intent.putExtra("itemType", "wharehouse");

                            break;

                        case "amongStocks":

                            intent.putExtra("itemType", "wharehouse");

                            break;

                        case "toStockOut":

                            intent.putExtra("itemType", "client");

                            break;
                    }

                    startActivityForResult(intent, REQUEST_TOLOC);

                }
            }
        });

        // Validation runs first on the UI thread; only a valid form reaches transfer, which runs
        // on a new thread because it does network database work.
        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (controlFields()) {
                    if (ClassInformation.checkForInternet(activity)) {

                        Thread thr = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                info.showProgress(progress, activity);
                                // Stock labels are refreshed only after transfer returns true; a
                                // rejected or failed move leaves them as they were.
                                if (transfer()) {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Update Stocks

                                            switch (transactionType) {

                                                // Refreshes the labels whose counts the move
                                                // changed: intake changes the type 0 total and the
                                                // destination, a move between stocks changes source
                                                // and destination but not the total, and take-out
                                                // changes the total and the source.
                                                case "toStockIn":

                                                    getStock(progressItemStock, txtItemStock, getStockSql("all"));
                                                    getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));

                                                    break;

                                                case "amongStocks":

                                                    getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));
                                                    getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));

                                                    break;

                                                case "toStockOut":

                                                    getStock(progressItemStock, txtItemStock, getStockSql("all"));
                                                    getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));

                                                    break;
                                            }

                                        }
                                    });

                                }

                                // Runs on both outcomes of transfer, so the dialog shown above is
                                // closed either way.
                                info.hideProgress(progress);

                            }
                        });

                        thr.start();

                    }
                }

            }
        });

        // Unlike the SKU scan icon, this one does not test for a connection before scanning; for
        // moves its result goes to getSerial, which opens a database connection.
        ImageView imViewBarcode = (ImageView) view.findViewById(R.id.imViewBarcode);
        imViewBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestScan = REQUEST_BARCODE;
                if (checkForPermission()) {

                    Intent intent = new Intent(activity, ActivityBarcode.class);
                    startActivityForResult(intent, REQUEST_BARCODE);

                }

            }
        });

    }

    /**
     * Checks the form in a fixed order and stops at the first failure, so one warning shows at a
     * time: item, source, destination, source differing from destination, then serial or quantity.
     * A choice counts as missing when its detail view is hidden while its prompt is visible.
     * Returns true only when every check passes.
     */
    private boolean controlFields() {

        boolean returnValue = true;

        if (rLItem.getVisibility() != View.VISIBLE &&
                rLItemSelect.getVisibility() == View.VISIBLE) {

            TextView txtItemSelect = (TextView) view.findViewById(R.id.txtItemSelect);
            // The prompt text turns to the warning colour to point at the missing choice, together
            // with the snack message.
            txtItemSelect.setTextColor(getResources().getColor(R.color.colorWarning));

            info.showSnack(activity, view, getString(R.string.validProductSelection), R.color.colorWarning, R.color.colorWhite);

            returnValue = false;

        } else if (rLFromLoc.getVisibility() != View.VISIBLE &&
                txtFromLocSelect.getVisibility() == View.VISIBLE) {

            txtFromLocSelect.setTextColor(getResources().getColor(R.color.colorWarning));

            info.showSnack(activity, view, getString(R.string.validFromLoc), R.color.colorWarning, R.color.colorWhite);

            returnValue = false;

        } else if (rLToLoc.getVisibility() != View.VISIBLE &&
                txtToLocSelect.getVisibility() == View.VISIBLE) {

            txtToLocSelect.setTextColor(getResources().getColor(R.color.colorWarning));

            info.showSnack(activity, view, getString(R.string.validToLoc), R.color.colorWarning, R.color.colorWhite);

            returnValue = false;

        } else if (txtFromLocCode.getText().toString().equals(txtToLocCode.getText().toString())) {

            // The two codes are compared as displayed text; choosing the same location on both
            // sides is refused before any database work.
            info.showSnack(activity, view, getString(R.string.validFromAndToLoc), R.color.colorWarning, R.color.colorWhite);

            returnValue = false;

        } else {

            // Serial-numbered items need only a non-empty serial; other items need a whole
            // quantity of at least 1.
            if (cBoxItemSerialNumbered.isChecked()) {

                if (eTxtSerial.getText().toString().equals("")) {

                    eTxtSerial.setError(getString(R.string.validSerialNumber));
                    eTxtSerial.requestFocus();

                    returnValue = false;

                }

            } else {

                try {

                    // Example: "3" passes; "0" or "-2" fail with validQuantity; "" or "2.5" throw
                    // NumberFormatException and get the integer message from the catch below.
                    int tmp = Integer.parseInt(eTxtQuantity.getText().toString());

                    if (tmp < 1) {

                        eTxtQuantity.setError(getString(R.string.validQuantity));
                        eTxtQuantity.requestFocus();

                        returnValue = false;

                    }

                } catch (Exception e) {

                    eTxtQuantity.setError(getString(R.string.validQuantityInteger));
                    eTxtQuantity.requestFocus();

                    returnValue = false;

                }

            }
        }

        return returnValue;

    }

    /**
     * Performs one move as a single database transaction: checks stock, updates asset or
     * consumable rows, writes one history row, then commits. A failed check returns false early,
     * and finally rolls back and closes, so no partial move is kept. Its inputs are the texts
     * shown in the cards and fields. Stored ids join the firm id, an underscore and the serial or
     * SKU, so firm 7 and serial A100 give "7_A100".
     */
    private boolean transfer() {

        boolean complete = true;

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {

            // Loading the driver class named in resources registers it with DriverManager; the
            // connection settings come from static fields on ActivityMain.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            // With no connection a toast is shown and none of the statements below run.
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {

                // The checks and writes of one move are one transaction: committed at the end,
                // rolled back in finally when any of them fails.
                cn.setAutoCommit(false);

                // A new serial must not already sit in any type 0 location of this firm; a count
                // above 0 rejects the intake before anything is written.
                if (transactionType.equals("toStockIn") && cBoxItemSerialNumbered.isChecked()) {

                    sql = "";
                    sql += "select \n";
                    sql += "    count(a.asset_id) as qty \n";
                    sql += "from \n";
                    sql += "    asset a \n";
                    sql += "where \n";
                    sql += "        a.asset_id = ? \n";
                    sql += "    and a.location in ( \n";
                    sql += "        select location_code from location where firm_id=? and location_type=0 \n";
                    sql += "    ) \n";

                    st = cn.prepareStatement(sql);
                    st.setString(1, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                    st.setString(2, String.valueOf(ActivityMain.firm_id));
                    rs = st.executeQuery();

                    // A count query without grouping returns one row, so this branch is taken
                    // whenever the query succeeds.
                    if (rs.next()) {

                        int tmp = rs.getInt("qty");

                        if (tmp > 0) {

                            info.showSnack(activity, view, getString(R.string.serialAlreadyUsed), R.color.colorWarning, R.color.colorWhite);

                            // Returning here still passes through finally, which rolls back and
                            // closes the connection.
                            return false;

                        }

                    }

                    rs.close();
                    st.close();

                }

                // Moves out of a location need the goods there first: a serial must sit in the
                // source location, and a consumable's summed quantity at the source must cover the
                // requested amount.
                if (transactionType.equals("amongStocks") ||
                        transactionType.equals("toStockOut")) {

                    if (cBoxItemSerialNumbered.isChecked()) {

                        sql = "";
                        sql += "select \n";
                        sql += "    count(a.asset_id) as qty \n";
                        sql += "from \n";
                        sql += "    asset a \n";
                        sql += "where \n";
                        sql += "    a.firm_id = ? \n";
                        sql += "    and a.asset_id = ? \n";
                        sql += "    and a.location in ( \n";
                        sql += "        select location_code from location where firm_id=? and location_type=0 and location_code=? \n";
                        sql += "    ) \n";

                        st = cn.prepareStatement(sql);
                        st.setString(1, String.valueOf(ActivityMain.firm_id));
                        st.setString(2, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                        st.setString(3, String.valueOf(ActivityMain.firm_id));
                        st.setString(4, txtFromLocCode.getText().toString());
                        rs = st.executeQuery();

                        if (rs.next()) {

                            int tmp = rs.getInt("qty");

                            // A count of 0 means the serial is not in the chosen source location,
                            // even if it exists elsewhere.
                            if (tmp < 1) {

                                info.showSnack(activity, view, getString(R.string.serialNotFound), R.color.colorWarning, R.color.colorWhite);

                                return false;

                            }

                        }

                        rs.close();
                        st.close();

                    } else {

                        // The for update clause locks the matched consumable rows until commit or
                        // rollback, so a concurrent move cannot spend the same stock between this
                        // check and the subtraction below; ifnull turns an absent row into 0, so
                        // any quantity is refused at a source without the item.
                        sql = "";
                        sql += "select \n";
                        sql += "    ifnull(sum(c.quantity),0) as qty \n";
                        sql += "from \n";
                        sql += "    consumable c \n";
                        sql += "where \n";
                        sql += "    c.consumable_id = ? \n";
                        sql += "    and c.location in ( \n";
                        sql += "        select location_code from location where firm_id=? and location_type=0 and location_code=? \n";
                        sql += "    ) for update \n";

                        st = cn.prepareStatement(sql);
                        st.setString(1, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                        st.setString(2, String.valueOf(ActivityMain.firm_id));
                        st.setString(3, txtFromLocCode.getText().toString());
                        rs = st.executeQuery();

                        if (rs.next()) {

                            int tmpStockAmount = rs.getInt("qty");
                            int tmpMoveAmount = Integer.parseInt(eTxtQuantity.getText().toString());

                            // Example: stock 5 and quantity 7 are refused; quantity 5 passes and
                            // leaves the source at 0.
                            if (tmpMoveAmount > tmpStockAmount) {

                                info.showSnack(activity, view, getString(R.string.quantityNotFound), R.color.colorWarning, R.color.colorWhite);

                                return false;

                            }

                        }

                        rs.close();
                        st.close();

                    }

                }

                // Update asset or consumable table

                if (transactionType.equals("toStockIn")) {

                    // Intake of a serial inserts a new asset row at the destination; unit price
                    // and currency are copied from the item card's text.
                    if (cBoxItemSerialNumbered.isChecked()) {

                        sql = "";
                        sql += "INSERT INTO asset ( \n";
                        sql += "     firm_id \n";
                        sql += "    ,asset_id \n";
                        sql += "    ,assetnum \n";
                        sql += "    ,itemnum \n";
                        sql += "    ,location \n";
                        sql += "    ,unit_price \n";
                        sql += "    ,currency_code \n";
                        sql += "    ,create_date \n";
                        sql += "    ,create_user_id \n";
                        sql += "    ,update_date \n";
                        sql += "    ,update_user_id \n";
                        sql += "    ,cmd_source \n";
                        sql += ") VALUES ( \n";
                        sql += "     ? \n";
                        sql += "    ,? \n";
                        sql += "    ,? \n";
                        sql += "    ,? \n";
                        sql += "    ,? \n";
                        sql += "    ,? \n";
                        sql += "    ,? \n";
                        sql += "    ,now() \n";
                        sql += "    ,? \n";
                        sql += "    ,now() \n";
                        sql += "    ,? \n";
                        sql += "    ,'android' \n";
                        sql += ") \n";

                        st = cn.prepareStatement(sql);
                        st.setString(1, String.valueOf(ActivityMain.firm_id));
                        st.setString(2, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                        st.setString(3, eTxtSerial.getText().toString());
                        st.setString(4, txtItemSku.getText().toString());
                        st.setString(5, txtToLocCode.getText().toString());
                        st.setString(6, txtUnitPrice.getText().toString());
                        st.setString(7, txtCurrencyCode.getText().toString());
                        st.setString(8, String.valueOf(ActivityMain.user_code));
                        st.setString(9, String.valueOf(ActivityMain.user_code));
                        st.executeUpdate();
                        st.close();

                    } else {

                        // -1 means the destination has no row for this item; a row found with
                        // quantity 0 is still updated rather than inserting a second one.
                        int tmpQty = -1;

                        sql = "";
                        sql += "select quantity from consumable where location=? and consumable_id=?";

                        st = cn.prepareStatement(sql);
                        st.setString(1, txtToLocCode.getText().toString());
                        st.setString(2, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                        rs = st.executeQuery();

                        if (rs.next()) {
                            tmpQty = rs.getInt("quantity");
                        }

                        rs.close();
                        st.close();

                        // Adds the amount to the existing destination row and overwrites its price
                        // and currency with the item card's values.
                        if (tmpQty >= 0) {

                            sql = "";
                            sql += "UPDATE consumable SET \n";
                            sql += "     location = ? \n";
                            sql += "    ,quantity = quantity + ? \n";
                            sql += "    ,unit_price = ? \n";
                            sql += "    ,currency_code = ? \n";
                            sql += "    ,update_date = now() \n";
                            sql += "    ,update_user_id = ? \n";
                            sql += "    ,cmd_source = 'android' \n";
                            sql += "WHERE \n";
                            sql += "    consumable_id = ? ";
                            sql += "    and location = ? \n";

                            st = cn.prepareStatement(sql);
                            st.setString(1, txtToLocCode.getText().toString());
                            st.setInt(2, Integer.parseInt(eTxtQuantity.getText().toString()));
                            st.setString(3, txtUnitPrice.getText().toString());
                            st.setString(4, txtCurrencyCode.getText().toString());
                            st.setString(5, String.valueOf(ActivityMain.user_code));
                            st.setString(6, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                            st.setString(7, txtToLocCode.getText().toString());
                            st.executeUpdate();
                            st.close();

                        } else {

                            // The first intake of this item at this destination creates its
                            // consumable row with the entered quantity.
                            sql = "";
                            sql += "INSERT INTO consumable ( \n";
                            sql += "     firm_id \n";
                            sql += "    ,consumable_id \n";
                            sql += "    ,itemnum \n";
                            sql += "    ,location \n";
                            sql += "    ,unit_price \n";
                            sql += "    ,currency_code \n";
                            sql += "    ,quantity \n";
                            sql += "    ,create_date \n";
                            sql += "    ,create_user_id \n";
                            sql += "    ,update_date \n";
                            sql += "    ,update_user_id \n";
                            sql += "    ,cmd_source \n";
                            sql += ") VALUES ( \n";
                            sql += "     ? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,now() \n";
                            sql += "    ,? \n";
                            sql += "    ,now() \n";
                            sql += "    ,? \n";
                            sql += "    ,'android' \n";
                            sql += ") \n";

                            st = cn.prepareStatement(sql);
                            st.setString(1, String.valueOf(ActivityMain.firm_id));
                            st.setString(2, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                            st.setString(3, txtItemSku.getText().toString());
                            st.setString(4, txtToLocCode.getText().toString());
                            st.setString(5, txtUnitPrice.getText().toString());
                            st.setString(6, txtCurrencyCode.getText().toString());
                            st.setInt(7, Integer.parseInt(eTxtQuantity.getText().toString()));
                            st.setString(8, String.valueOf(ActivityMain.user_code));
                            st.setString(9, String.valueOf(ActivityMain.user_code));
                            st.executeUpdate();
                            st.close();
                        }
                    }

                } else if (transactionType.equals("amongStocks") ||
                        transactionType.equals("toStockOut")) {

                    // A serial move only changes the asset's location to the destination; the
                    // check above has already found it in the source.
                    if (cBoxItemSerialNumbered.isChecked()) {

                        sql = "";
                        sql += "UPDATE asset SET \n";
                        sql += "     location = ? \n";
                        sql += "    ,update_date = now() \n";
                        sql += "    ,update_user_id = ? \n";
                        sql += "    ,cmd_source = 'android' \n";
                        sql += "WHERE asset_id = ? \n";

                        st = cn.prepareStatement(sql);
                        st.setString(1, txtToLocCode.getText().toString());
                        st.setString(2, String.valueOf(ActivityMain.user_code));
                        st.setString(3, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                        st.executeUpdate();
                        st.close();

                    } else {

                        // Credits the destination first, by updating its row or inserting one, and
                        // then the statement after this block debits the source by the same
                        // amount. Example: source 10 and destination 3 with quantity 4 end as 6
                        // and 7.
                        int tmpQty = -1;

                        sql = "";
                        sql += "select quantity from consumable where location=? and consumable_id=?";

                        st = cn.prepareStatement(sql);
                        st.setString(1, txtToLocCode.getText().toString());
                        st.setString(2, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                        rs = st.executeQuery();

                        if (rs.next()) {
                            tmpQty = rs.getInt("quantity");
                        }

                        rs.close();
                        st.close();

                        // Unlike intake, an existing destination row keeps its own price and
                        // currency; only the quantity and update fields change.
                        if (tmpQty >= 0) {

                            sql = "";
                            sql += "UPDATE consumable SET \n";
                            sql += "     quantity = quantity + ? \n";
                            sql += "    ,update_date = now() \n";
                            sql += "    ,update_user_id = ? \n";
                            sql += "    ,cmd_source = 'android' \n";
                            sql += "WHERE \n";
                            sql += "    consumable_id = ? ";
                            sql += "    and location = ? \n";

                            st = cn.prepareStatement(sql);
                            st.setInt(1, Integer.parseInt(eTxtQuantity.getText().toString()));
                            st.setString(2, String.valueOf(ActivityMain.user_code));
                            st.setString(3, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                            st.setString(4, txtToLocCode.getText().toString());
                            st.executeUpdate();
                            st.close();

                        } else {

                            sql = "";
                            sql += "INSERT INTO consumable ( \n";
                            sql += "     firm_id \n";
                            sql += "    ,consumable_id \n";
                            sql += "    ,itemnum \n";
                            sql += "    ,location \n";
                            sql += "    ,unit_price \n";
                            sql += "    ,currency_code \n";
                            sql += "    ,quantity \n";
                            sql += "    ,create_date \n";
                            sql += "    ,create_user_id \n";
                            sql += "    ,update_date \n";
                            sql += "    ,update_user_id \n";
                            sql += "    ,cmd_source \n";
                            sql += ") VALUES ( \n";
                            sql += "     ? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,? \n";
                            sql += "    ,now() \n";
                            sql += "    ,? \n";
                            sql += "    ,now() \n";
                            sql += "    ,? \n";
                            sql += "    ,'android' \n";
                            sql += ") \n";

                            st = cn.prepareStatement(sql);
                            st.setString(1, String.valueOf(ActivityMain.firm_id));
                            st.setString(2, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                            st.setString(3, txtItemSku.getText().toString());
                            st.setString(4, txtToLocCode.getText().toString());
                            st.setString(5, txtUnitPrice.getText().toString());
                            st.setString(6, txtCurrencyCode.getText().toString());
                            st.setInt(7, Integer.parseInt(eTxtQuantity.getText().toString()));
                            st.setString(8, String.valueOf(ActivityMain.user_code));
                            st.setString(9, String.valueOf(ActivityMain.user_code));
                            st.executeUpdate();
                            st.close();
                        }

                        // Take Out From Stock
                        sql = "";
                        // Debits the source row; the locked check earlier in this transaction has
                        // already confirmed the source total covers the amount.
                        sql += "UPDATE consumable SET \n";
                        sql += "     quantity = quantity - ? \n";
                        sql += "    ,update_date = now() \n";
                        sql += "    ,update_user_id = ? \n";
                        sql += "    ,cmd_source = 'android' \n";
                        sql += "WHERE \n";
                        sql += "    consumable_id = ? ";
                        sql += "    and location = ? \n";

                        st = cn.prepareStatement(sql);
                        st.setInt(1, Integer.parseInt(eTxtQuantity.getText().toString()));
                        st.setString(2, String.valueOf(ActivityMain.user_code));
                        st.setString(3, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                        st.setString(4, txtFromLocCode.getText().toString());
                        st.executeUpdate();
                        st.close();

                    }

                }

                // Write Transaction
                if (cBoxItemSerialNumbered.isChecked()) {

                    // Each move writes one history row: asset_trans for serials, consumable_trans
                    // with the quantity for other items; for intake the from_location is the
                    // provider code.
                    sql = "";
                    sql += "INSERT INTO asset_trans ( \n";
                    sql += "     firm_id \n";
                    sql += "    ,asset_id \n";
                    sql += "    ,from_location \n";
                    sql += "    ,to_location \n";
                    sql += "    ,transdate \n";
                    sql += "    ,trans_user_id \n";
                    sql += "    ,cmd_source \n";
                    sql += ") VALUES ( \n";
                    sql += "    ? \n";
                    sql += "    ,? \n";
                    sql += "    ,? \n";
                    sql += "    ,? \n";
                    sql += "    ,now() \n";
                    sql += "    ,? \n";
                    sql += "    ,'android' \n";
                    sql += ") \n";

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    st.setString(2, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                    st.setString(3, txtFromLocCode.getText().toString());
                    st.setString(4, txtToLocCode.getText().toString());
                    st.setString(5, String.valueOf(ActivityMain.user_code));
                    st.executeUpdate();
                    st.close();

                } else {

                    sql = "";
                    sql += "INSERT INTO consumable_trans ( \n";
                    sql += "     firm_id \n";
                    sql += "    ,consumable_id \n";
                    sql += "    ,from_location \n";
                    sql += "    ,to_location \n";
                    sql += "    ,quantity \n";
                    sql += "    ,transdate \n";
                    sql += "    ,trans_user_id \n";
                    sql += "    ,cmd_source \n";
                    sql += ") VALUES ( \n";
                    sql += "    ? \n";
                    sql += "    ,? \n";
                    sql += "    ,? \n";
                    sql += "    ,? \n";
                    sql += "    ,? \n";
                    sql += "    ,now() \n";
                    sql += "    ,? \n";
                    sql += "    ,'android' \n";
                    sql += ") \n";

                    st = cn.prepareStatement(sql);
                    st.setString(1, String.valueOf(ActivityMain.firm_id));
                    st.setString(2, ActivityMain.firm_id + "_" + txtItemSku.getText().toString());
                    st.setString(3, txtFromLocCode.getText().toString());
                    st.setString(4, txtToLocCode.getText().toString());
                    st.setInt(5, Integer.parseInt(eTxtQuantity.getText().toString()));
                    st.setString(6, String.valueOf(ActivityMain.user_code));
                    st.executeUpdate();
                    st.close();

                }

                // Nothing above is visible to other connections until this commit; the rollback in
                // finally then has nothing left to undo.
                cn.commit();

                // The success message is shown only once commit has returned without error.
                info.showSnack(activity, view, getString(R.string.successTransaction), R.color.colorSuccess, R.color.colorWhite);

            }

        } catch (SQLException se) {

            // Any SQL failure, including one midway through the writes, leaves complete false, and
            // finally rolls back the statements already run.
            Log.e("JBDC Err", String.valueOf(se.getMessage()));

            info.showSnack(activity, view, "Error during Update:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);
            complete = false;

        } catch (Exception e) {

            // Catches the remaining failures, such as a driver class that cannot load or a
            // quantity text that does not parse.
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));

            info.showSnack(activity, view, "Error during Update:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            complete = false;

        } finally {
            // This runs on every exit, including the early false returns above. st and rs may
            // already be closed on the normal path, and closing them again is harmless in JDBC.
            // A move not committed is rolled back before the connection closes.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (cn != null) {
                try {
                    cn.rollback();
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }

        }

        // True only when no exception was caught and no check returned false early.
        return complete;

    }

    /**
     * Handles each result by its request code in separate if blocks. Picks fill the matching card
     * from intent extras and then refresh only the stock labels whose inputs are known; scans
     * either fill the serial field or start a lookup.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ITEM) {
            if (resultCode == Activity.RESULT_OK) {

                // The item list returns these extras; a missing string extra gives null, which
                // setText shows as empty.
                txtItemSku.setText(data.getStringExtra("itemSku"));
                txtDescription.setText(data.getStringExtra("itemDescription"));
                cBoxItemSerialNumbered.setChecked(data.getBooleanExtra("itemSerialNumbered", false));
                txtUnitPrice.setText(data.getStringExtra("unitPrice"));
                txtCurrencyCode.setText(data.getStringExtra("currencyCode"));

                // The item image is loaded only when the list reports one and the file from
                // ClassImage.createItemFile exists; otherwise the default drawable is used, and an
                // IOException leaves the previous image in place.
                if (data.getBooleanExtra("itemImage", false)) {

                    try {

                        File itemFile = ClassImage.createItemFile(txtItemSku.getText().toString(), "ITEM");

                        if (itemFile.exists()) {
                            imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        } else {
                            imViewItem.setImageResource(R.drawable.item);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    imViewItem.setImageResource(R.drawable.item);
                }

                // The prompt is hidden before the details are revealed, which is the state
                // controlFields and the stock refreshes read as "item chosen".
                ClassImage.hideReveal(rLItemSelect);
                ClassImage.showReveal(rLItem);

                // Exactly one of the serial and quantity sections ends up visible, chosen by the
                // item's serial flag; the other is hidden at once without animation.
                if (cBoxItemSerialNumbered.isChecked()) {

                    if (lLConsumable.getVisibility() == View.VISIBLE) {
                        lLConsumable.setVisibility(View.GONE);
                    }

                    ClassImage.showReveal(lLSerial);

                } else {

                    if (lLSerial.getVisibility() == View.VISIBLE) {
                        lLSerial.setVisibility(View.GONE);
                    }

                    ClassImage.showReveal(lLConsumable);

                }

                // The total is always fetched now that an item is known; a location's stock is
                // fetched only if that location was already chosen, meaning its details are
                // visible and its prompt hidden.
                switch (transactionType) {

                    case "toStockIn":

                        getStock(progressItemStock, txtItemStock, getStockSql("all"));

                        if (rLToLoc.getVisibility() == View.VISIBLE &&
                                txtToLocSelect.getVisibility() != View.VISIBLE) {

                            getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));

                        }

                        break;

                    case "amongStocks":

                        getStock(progressItemStock, txtItemStock, getStockSql("all"));

                        if (rLFromLoc.getVisibility() == View.VISIBLE &&
                                txtFromLocSelect.getVisibility() != View.VISIBLE) {

                            getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));

                        }

                        if (rLToLoc.getVisibility() == View.VISIBLE &&
                                txtToLocSelect.getVisibility() != View.VISIBLE) {

                            getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));

                        }

                        break;

                    case "toStockOut":

                        getStock(progressItemStock, txtItemStock, getStockSql("all"));

                        if (rLFromLoc.getVisibility() == View.VISIBLE &&
                                txtFromLocSelect.getVisibility() != View.VISIBLE) {

                            getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));

                        }

                        break;
                }

            }
        }

        // Source pick: fills the source card and, if an item is already shown, refreshes that
        // location's stock.
        if (requestCode == REQUEST_FROMLOC) {
            if (resultCode == Activity.RESULT_OK) {

                txtFromLocCode.setText(data.getStringExtra("locationCode"));
                txtFromLocDescription.setText(data.getStringExtra("locationDescription"));
                txtFromLocManager.setText(data.getStringExtra("locationManager"));
                txtFromLocType.setText(data.getStringExtra("locationType"));

                // Location images follow the same rule as item images, using the "hasImage" extra
                // and the LOCATION file kind.
                if (data.getBooleanExtra("hasImage", false)) {

                    try {

                        File itemFile = ClassImage.createItemFile(txtFromLocCode.getText().toString(), "LOCATION");

                        if (itemFile.exists()) {
                            imViewFromLoc.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        } else {
                            imViewFromLoc.setImageResource(R.drawable.location);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    imViewFromLoc.setImageResource(R.drawable.location);
                }

                ClassImage.hideReveal(txtFromLocSelect);
                ClassImage.showReveal(rLFromLoc);

                // A location's stock needs an item, so the refresh is skipped while the SKU label
                // is empty or still reads "SKU: ITEMNUM".
                if (!txtItemSku.getText().toString().equals("") &&
                        !txtItemSku.getText().toString().equals("SKU: ITEMNUM")) {

                    getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));

                }

            }
        }

        // Destination pick, handled the same way as the source pick but for the destination card
        // and label.
        if (requestCode == REQUEST_TOLOC) {
            if (resultCode == Activity.RESULT_OK) {

                txtToLocCode.setText(data.getStringExtra("locationCode"));
                txtToLocDescription.setText(data.getStringExtra("locationDescription"));
                txtToLocManager.setText(data.getStringExtra("locationManager"));
                txtToLocType.setText(data.getStringExtra("locationType"));

                if (data.getBooleanExtra("hasImage", false)) {

                    try {

                        File itemFile = ClassImage.createItemFile(txtToLocCode.getText().toString(), "LOCATION");

                        if (itemFile.exists()) {
                            imViewToLoc.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        } else {
                            imViewToLoc.setImageResource(R.drawable.location);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    imViewToLoc.setImageResource(R.drawable.location);
                }

                ClassImage.hideReveal(txtToLocSelect);
                ClassImage.showReveal(rLToLoc);

                if (!txtItemSku.getText().toString().equals("") &&
                        !txtItemSku.getText().toString().equals("SKU: ITEMNUM")) {

                    getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));

                }

            }
        }

        // Barcode results use CommonStatusCodes.SUCCESS rather than RESULT_OK, and the scan
        // arrives as a Barcode parcelable under "barcode".
        if (requestCode == REQUEST_BARCODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {

                    Barcode barcode = data.getParcelableExtra("barcode");
                    assetSerialNumber = barcode.displayValue;
                    eTxtSerial.setText(assetSerialNumber);

                    // Intake keeps the scanned serial as input only; moves look it up at once to
                    // fill the item and source cards.
                    switch (transactionType) {

                        case "toStockIn":

                            eTxtSerial.setText(assetSerialNumber);

                            break;

                        case "amongStocks":

                            getSerial();

                            break;

                        case "toStockOut":

                            getSerial();

                            break;
                    }

                } else {
                    // A success result without data clears the serial field.
                    eTxtSerial.setText("");
                }
            }
        }

        // A scanned SKU is stored in assetItemnum, which checkItem reads as its lookup key, and
        // then looked up through getItem.
        if (requestCode == REQUEST_BARCODE_FOR_ITEMSKU) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {

                    Barcode barcode = data.getParcelableExtra("barcode");
                    assetItemnum = barcode.displayValue;

                    getItem();

                } else {
                    eTxtSerial.setText("");
                }
            }
        }

    }

    /**
     * Looks up the serial now in the field on a new thread; checkSerial fills the asset fields,
     * and writeSerial or serialNotFound then updates the screen on the UI thread and hides the
     * progress dialog.
     */
    private void getSerial() {

        imViewFindAsset.setImageResource(R.drawable.refresh);

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {

                info.showProgress(progress, activity);

                // A database or connection failure also returns false, so it ends in
                // serialNotFound after checkSerial's own error snack.
                if (checkSerial()) {

                    writeSerial();

                }
                else {

                    serialNotFound();

                }

                ClassInformation.closeKeyBoard(activity, view);

            }
        });

        thr.start();

    }

    /**
     * Reads the asset together with its item and current location in one join; returns true when
     * at least one row matched. Each row overwrites the asset fields, so with several rows the
     * last one wins. A connection or SQL failure shows a snack and returns false.
     */
    private boolean checkSerial() {

        boolean success = false;

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {

            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {

                sql = "";
                sql += "select \n";
                sql += "     i.itemnum \n";
                sql += "    ,i.description \n";
                sql += "    ,i.unit_price \n";
                sql += "    ,i.currency_code \n";
                sql += "    ,l.location_code \n";
                sql += "    ,l.location_description \n";
                sql += "    ,l.location_manager \n";
                sql += "    ,l.location_type \n";
                sql += "from \n";
                sql += "     asset a \n";
                sql += "    ,item i \n";
                sql += "    ,location l \n";
                sql += "where \n";
                sql += "        a.asset_id = ? \n";
                sql += "    and i.firm_id = a.firm_id \n";
                sql += "    and i.itemnum = a.itemnum \n";
                sql += "    and l.firm_id = a.firm_id \n";
                sql += "    and l.location_code = a.location \n";

                st = cn.prepareStatement(sql);
                // The key is the firm id, an underscore and the typed serial, the same form
                // transfer uses when it writes asset_id.
                st.setString(1, ActivityMain.firm_id + "_" + eTxtSerial.getText().toString());
                rs = st.executeQuery();

                while (rs.next()) {

                    // The serial looked up, typed or scanned, is the one writeSerial puts back.
                    assetSerialNumber = eTxtSerial.getText().toString();
                    assetItemnum = rs.getString("itemnum");
                    assetDescription = rs.getString("description");
                    assetFromLoc = rs.getString("location_code");
                    assetLocationDesc = rs.getString("location_description");
                    assetLocationManager = rs.getString("location_manager");
                    assetLocType = rs.getInt("location_type");
                    // A serial found in the asset table belongs to a serial-numbered item, so the
                    // flag is set without reading it from the item row.
                    assetSerialNumbered = true;
                    assetUnitPrice = rs.getFloat("unit_price");
                    assetCurrencyCode = rs.getString("currency_code");

                    success = true;

                }

                rs.close();
                st.close();

            }

        } catch (SQLException se) {

            Log.e("JBDC Err", String.valueOf(se.getMessage()));

            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);

            success = false;

        } catch (Exception e) {

            Log.e("Class.forName Err", String.valueOf(e.getMessage()));

            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);

            success = false;

        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }
        }

        return success;

    }

    /**
     * Copies the looked-up asset into the item and source cards on the UI thread, then fetches the
     * source and total stock. The serial is set again before the icon turns to tick, because
     * setText fires the watcher that resets it to refresh.
     */
    private void writeSerial() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                txtItemSku.setText(assetItemnum);
                txtDescription.setText(assetDescription);
                cBoxItemSerialNumbered.setChecked(assetSerialNumbered);

                txtUnitPrice.setText(String.valueOf(assetUnitPrice));
                txtCurrencyCode.setText(assetCurrencyCode);

                try {

                    // The item image is looked up from the SKU alone, without an image flag; the
                    // default drawable is used when no file exists.
                    File itemFile = ClassImage.createItemFile(txtItemSku.getText().toString(), "ITEM");

                    if (itemFile.exists()) {
                        imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                    } else {
                        imViewItem.setImageResource(R.drawable.item);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                ClassImage.hideReveal(rLItemSelect);
                ClassImage.showReveal(rLItem);

                eTxtSerial.setText(assetSerialNumber);

                // The source card is filled only when the lookup left a non-empty location code.
                if (!assetFromLoc.equals("")) {

                    txtFromLocCode.setText(assetFromLoc);
                    txtFromLocDescription.setText(assetLocationDesc);
                    txtFromLocManager.setText(assetLocationManager);

                    // The stored location_type indexes the location_type string array, so its
                    // values must lie within that array's bounds.
                    String[] locationTypes = getResources().getStringArray(R.array.location_type);
                    txtFromLocType.setText(locationTypes[assetLocType]);

                    try {

                        File itemFile = ClassImage.createItemFile(txtFromLocCode.getText().toString(), "LOCATION");

                        if (itemFile.exists()) {
                            imViewFromLoc.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        } else {
                            imViewFromLoc.setImageResource(R.drawable.location);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ClassImage.hideReveal(txtFromLocSelect);
                    ClassImage.showReveal(rLFromLoc);

                    // The source stock is fetched after the source code is set, because
                    // getStockSql reads the code from the card's text.
                    getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));

                }

                // The total stock is fetched whether or not a source location was filled in.
                getStock(progressItemStock, txtItemStock, getStockSql("all"));

                info.hideProgress(progress);

                // Set last, after setText above has already fired the watcher, so the tick remains
                // until the user edits the serial.
                imViewFindAsset.setImageResource(R.drawable.tick);
                eTxtSerial.setError(null);

            }
        });

    }

    /**
     * Marks the serial field with an error and keeps the refresh icon so the lookup can be
     * retried.
     */
    private void serialNotFound() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                eTxtSerial.setError(getString(R.string.serialNotFound2));

                info.hideProgress(progress);

                imViewFindAsset.setImageResource(R.drawable.refresh);
            }
        });

    }

    /**
     * Same flow as getSerial but for a scanned SKU: checkItem on a new thread, then writeItem or
     * itemNotFound on the UI thread.
     */
    private void getItem() {

        imViewFindAsset.setImageResource(R.drawable.refresh);

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {

                info.showProgress(progress, activity);

                if (checkItem()) {

                    writeItem();

                }
                else {

                    itemNotFound();

                }

                ClassInformation.closeKeyBoard(activity, view);

            }
        });

        thr.start();

    }

    /**
     * Finds the item whose item_id is the firm id, an underscore and the scanned code, and fills
     * the asset fields from it; location fields are cleared and the type set to 99 because an item
     * alone has no location. Returns true only when a row matched, and shows an error snack on
     * failure.
     */
    private boolean checkItem() {

        boolean success = false;

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {

            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {

                sql = "";
                sql += "select \n";
                sql += "     i.itemnum \n";
                sql += "    ,i.description \n";
                sql += "    ,i.serial_numbered \n";
                sql += "    ,i.unit_price \n";
                sql += "    ,i.currency_code \n";
                sql += "from \n";
                sql += "     item i \n";
                sql += "where \n";
                sql += "    item_id = ? \n";

                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id + "_" + assetItemnum);
                rs = st.executeQuery();

                while (rs.next()) {

                    assetDescription = rs.getString("description");
                    assetFromLoc = "";
                    assetLocationDesc = "";
                    assetLocationManager = "";
                    assetLocType = 99;
                    // Unlike checkSerial, the serial flag comes from the item row, since a scanned
                    // SKU may belong to either kind of item.
                    assetSerialNumbered = rs.getBoolean("serial_numbered");
                    assetUnitPrice = rs.getFloat("unit_price");
                    assetCurrencyCode = rs.getString("currency_code");

                    success = true;

                }

                rs.close();
                st.close();

            }

        } catch (SQLException se) {

            Log.e("JBDC Err", String.valueOf(se.getMessage()));

            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);

            success = false;

        } catch (Exception e) {

            Log.e("Class.forName Err", String.valueOf(e.getMessage()));

            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);

            success = false;

        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }
        }

        return success;

    }

    /**
     * Fills the item card from the looked-up item, shows the serial or quantity section to match
     * its flag, and refreshes the source, destination and total stock labels; the location cards
     * and the serial field are left as they are.
     */
    private void writeItem() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                txtItemSku.setText(assetItemnum);
                txtDescription.setText(assetDescription);
                cBoxItemSerialNumbered.setChecked(assetSerialNumbered);

                txtUnitPrice.setText(String.valueOf(assetUnitPrice));
                txtCurrencyCode.setText(assetCurrencyCode);

                try {

                    File itemFile = ClassImage.createItemFile(txtItemSku.getText().toString(), "ITEM");

                    if (itemFile.exists()) {
                        imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                    } else {
                        imViewItem.setImageResource(R.drawable.item);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                ClassImage.hideReveal(rLItemSelect);
                ClassImage.showReveal(rLItem);

                // The progress dialog is hidden before the stock refreshes, which show their own
                // spinners.
                info.hideProgress(progress);

                if (assetSerialNumbered) {

                    if (lLConsumable.getVisibility() == View.VISIBLE) {
                        lLConsumable.setVisibility(View.GONE);
                    }

                    ClassImage.showReveal(lLSerial);

                } else {

                    if (lLSerial.getVisibility() == View.VISIBLE) {
                        lLSerial.setVisibility(View.GONE);
                    }

                    ClassImage.showReveal(lLConsumable);

                }

                // All three labels are refreshed, each using whatever location code its card holds
                // at this moment.
                getStock(progressFromLocStock, txtFromLocStock, getStockSql("fromloc"));
                getStock(progressToLocStock, txtToLocStock, getStockSql("toloc"));
                getStock(progressItemStock, txtItemStock, getStockSql("all"));

            }
        });

    }

    /**
     * Reports an unknown SKU; the warning snack is anchored on the transfer button.
     */
    private void itemNotFound() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                info.hideProgress(progress);

                info.showSnack(activity, btnTransfer, getString(R.string.itemSkuNotFound), R.color.colorWarning, R.color.colorWhite);

            }
        });

    }

    // Returns the stock query at index 0, followed by its parameter values
    private String[] getStockSql(String stockLocation) {

        // Builds the query in two parts: the table and an optional location match from the serial
        // flag and stockLocation, then a location-type filter from transactionType. Example:
        // serial item, "fromloc", amongStocks gives "select count(assetnum) as qty from asset a
        // where firm_id=? and itemnum=? and location=?" followed by the type 0 filter, returned
        // with firm id, SKU and source code.
        String tmpSql = "";
        // Stays null for "all", which selects the three-entry return below.
        String tmpLocation = null;

        // Serial items are counted as asset rows; other items sum the quantity column of
        // consumable rows.
        if (cBoxItemSerialNumbered.isChecked()) {

            tmpSql += "select count(assetnum) as qty from asset a where firm_id=? and itemnum=? ";

            switch (stockLocation) {

                case "fromloc":
                    tmpSql += "and location=? \n";
                    tmpLocation = txtFromLocCode.getText().toString();
                    break;

                case "toloc":
                    tmpSql += "and location=? \n";
                    tmpLocation = txtToLocCode.getText().toString();
                    break;

                case "all":
                    break;
            }

        } else {

            tmpSql += "select sum(quantity) as qty from consumable a where firm_id=? and itemnum=? ";

            switch (stockLocation) {

                case "fromloc":
                    tmpSql += "and location=? \n";
                    tmpLocation = txtFromLocCode.getText().toString();
                    break;

                case "toloc":
                    tmpSql += "and location=? \n";
                    tmpLocation = txtToLocCode.getText().toString();
                    break;

                case "all":
                    break;
            }

        }

        // The subquery limits the count to locations of one type within the same firm, so the
        // "all" total covers only that type's locations.
        tmpSql += "and location in (select location_code from location where firm_id=a.firm_id and ";

        // Type filters by case: intake matches its source against type 1, take-out matches its
        // destination against type 2, and every other combination uses type 0.
        switch (transactionType) {

            case "toStockIn":

                switch (stockLocation) {

                    case "fromloc":
                        tmpSql += "location_type=1) ";
                        break;

                    case "all":
                        tmpSql += "location_type=0) ";
                        break;

                    case "toloc":
                        tmpSql += "location_type=0) ";
                        break;
                }

                break;

            case "amongStocks":

                switch (stockLocation) {

                    case "fromloc":
                        tmpSql += "location_type=0) ";
                        break;

                    case "all":
                        tmpSql += "location_type=0) ";
                        break;

                    case "toloc":
                        tmpSql += "location_type=0) ";
                        break;
                }

                break;

            case "toStockOut":

                switch (stockLocation) {

                    case "fromloc":
                        tmpSql += "location_type=0) ";
                        break;

                    case "all":
                        tmpSql += "location_type=0) ";
                        break;

                    case "toloc":
                        tmpSql += "location_type=2) ";
                        break;
                }

                break;

        }

        // The parameter count must match the placeholders: two for "all", three when a location
        // match was added.
        if (tmpLocation == null) {
            return new String[]{tmpSql, String.valueOf(ActivityMain.firm_id), txtItemSku.getText().toString()};
        }

        return new String[]{tmpSql, String.valueOf(ActivityMain.firm_id), txtItemSku.getText().toString(), tmpLocation};

    }

    /**
     * Hides the label, shows the spinner and counts on a new thread; each call opens its own
     * connection, so several labels can load at once and finish in any order.
     */
    private void getStock(final ProgressBar progressBar, final TextView textView, final String[] query) {

        textView.setVisibility(View.GONE);
        ClassImage.showReveal(progressBar);

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {

                // -1 means the count could not be read; any other value, including 0, is shown as
                // the stock.
                int tmpStock = checkStock(query);

                if (tmpStock >= 0) {
                    writeStock(textView, progressBar, tmpStock);
                } else {
                    stockNotFound(textView, progressBar);
                }

            }
        });

        thr.start();

    }

    /**
     * Binds every entry after the query as a string parameter in order, then returns the qty of
     * the last row, or -1 when the connection or statement fails. An aggregate query without
     * grouping returns one row, and getInt reads the NULL of a sum over no rows as 0, so a
     * consumable with no rows shows 0.
     */
    private int checkStock(String[] query) {

        int returnStock = -1;

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {

            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {

                // Index 0 is the query text, and parameter i takes array entry i, so entries 1 to
                // n fill placeholders 1 to n.
                st = cn.prepareStatement(query[0]);

                // Remaining entries are the statement parameters
                for (int i = 1; i < query.length; i++) {
                    st.setString(i, query[i]);
                }

                rs = st.executeQuery();

                while (rs.next()) {

                    returnStock = rs.getInt("qty");

                }

                rs.close();
                st.close();

            }

        } catch (SQLException se) {

            Log.e("JBDC Err", String.valueOf(se.getMessage()));

            info.showSnack(activity, view, "Error:\n" + se.getMessage(), R.color.colorError, R.color.colorWhite);

            returnStock = -1;

        } catch (Exception e) {

            Log.e("Class.forName Err", String.valueOf(e.getMessage()));

            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);

            returnStock = -1;

        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }
        }

        return returnStock;

    }

    /**
     * Shows the itemStock text, a space and the count, e.g. "... 5"; the spinner is hidden without
     * animation and the label revealed.
     */
    private void writeStock(final TextView textView, final ProgressBar progressBar, final int stock) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                textView.setText(getString(R.string.itemStock) + " " + String.valueOf(stock));

                progressBar.setVisibility(View.GONE);
                ClassImage.showReveal(textView);

            }
        });

    }

    /**
     * Replaces the count with the stockNotFound text when checkStock returned -1.
     */
    private void stockNotFound(final TextView textView, final ProgressBar progressBar) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                textView.setText(getString(R.string.stockNotFound));

                ClassImage.hideReveal(progressBar);
                ClassImage.showReveal(textView);

            }
        });

    }

    /**
     * Returns true only when the camera is already granted; otherwise it starts the system request
     * and returns false, the caller does nothing, and onRequestPermissionsResult continues with
     * the scan saved in requestScan.
     */
    private boolean checkForPermission() {

        boolean permission = false;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

        } else {

            permission = true;

        }

        return permission;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // REQUEST_CAMERA_PERMISSION is a final int set from a constant, which is what lets it
        // serve as a case label here.
        switch(requestCode) {

            case REQUEST_CAMERA_PERMISSION:

                // An empty grantResults, which the system returns when the request is interrupted,
                // is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant continues with the scan of the icon that asked for the permission.
                    Intent intent = new Intent(activity, ActivityBarcode.class);
                    startActivityForResult(intent, requestScan);

                } else {

                    // A denial only shows a warning; the scan is not started and the icon can be
                    // tapped again to ask anew.
                    info.showSnack(activity, view, getString(R.string.permissionCamera), R.color.colorWarning, R.color.colorWhite);

                }

                break;
        }

    }

    /**
     * Runs on every return to this fragment: records it as ActivityMain's active fragment, hides
     * the host activity's edit menu and export button, and shows an interstitial ad.
     */
    @Override
    public void onResume() {

        super.onResume();

        ActivityMain.activeFragment = "FragmentItemTransaction";

        FloatingActionMenu fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        ClassImage.hideFabMenu(fabMenuEdit);

        FloatingActionButton fabExport = (FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);

        ClassInformation.showInterstitialAd();

    }

}
