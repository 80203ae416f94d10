/*
 * Shows a firm's items with their stock in a scrolling list, with a live search filter,
 * pull-to-refresh and a floating menu that opens FragmentItemSku. When the activity is created,
 * getItems starts a background thread that loads rows over JDBC in checkItems and then posts
 * writeItems to the UI thread, which binds the list to a new adapter. The field data is shared by
 * the loader, the list and the search watcher. The watcher builds a filtered copy and never
 * changes data itself. Scroll state in oldDy, allowGone and allowVisible decides when the menu
 * hides or shows.
 */
package com.lorrerex.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrerex.inventory.adapters.AdapterItemSku;
import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.lists.ListItemSku;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The title, search icon, search field, menu and export button are found through
 * activity.findViewById, so they belong to the hosting activity and outlive this fragment's own
 * layout.
 */
public class FragmentListItemSku extends Fragment {

    private Activity activity;
    private View view;

    private RecyclerView recyclerView;
    private TextView txtTitle;
    private ImageView imViewSearch;
    private EditText eTxtSearch;
    private AdapterItemSku adapterItemSku;
    private SwipeRefreshLayout swipeRefresh;

    private ProgressDialog progress;
    private ClassInformation info;

    private FloatingActionMenu fabMenuEdit;

    /**
     * Holds the dy of the previous scroll callback. A new dy must differ from it by more than 20
     * to toggle the menu.
     */
    private int oldDy=0;
    /**
     * allowGone and allowVisible flip against each other, so each hide or show runs once until the
     * scroll direction reverses.
     */
    private boolean allowGone=true;
    private boolean allowVisible=true;

    /**
     * Replaced as a whole by checkItems on the worker thread, and read on the UI thread by
     * writeItems and the search watcher.
     */
    List<ListItemSku> data = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_list_item_sku, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        view = getView();

        info = new ClassInformation();

        // The dialog is created and dismissed at once so that a dialog object already exists when
        // the worker thread passes it to showProgress and hideProgress.
        progress= info.startProgress(activity, progress);
        progress.dismiss();

        activity.setTitle(getString(R.string.FragmentListItemSku));

        setFloatActionMenu();

        // With no connection nothing loads here, and the list stays empty until a pull-to-refresh
        // succeeds.
        if (ClassInformation.checkForInternet(activity)){
            getItems();
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ClassInformation.checkForInternet(activity)){
                    getItems();
                } else {
                    // Without internet the spinner is stopped at once. After a load, writeItems
                    // stops it instead.
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        txtTitle = (TextView) activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentListItemSku));

        imViewSearch = (ImageView) activity.findViewById(R.id.imViewSearch);
        imViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClassImage.hideReveal(txtTitle);
                ClassImage.showReveal(eTxtSearch);
                eTxtSearch.setSelected(true);
                eTxtSearch.requestFocus();

                // SHOW_IMPLICIT asks for the soft keyboard right after focus moves to the search
                // field.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(eTxtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        eTxtSearch = (EditText) activity.findViewById(R.id.eTxtSearch);
        // The text is cleared before the watcher is attached, so this reset doesn't run the
        // filter.
        eTxtSearch.setText("");
        // mutate() gives this field its own background drawable, so the white tint doesn't spread
        // to other views sharing the same drawable.
        eTxtSearch.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        eTxtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change rebuilds the list from data. For example, typing "ab" keeps an
                // item with sku "XAB1" and also one described as "Cable", because "CABLE" contains
                // "AB".
                List<ListItemSku> filteredData = new ArrayList<>();
                for (ListItemSku itemSku:data){
                    // Item fields and the typed text are both upper-cased, so letters match in
                    // either case. Empty text matches every item, since contains("") is true.
                    if (itemSku.getItemSku().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase()) || itemSku.getItemDescription().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase())){
                        filteredData.add(itemSku);
                    }
                }

                adapterItemSku = new AdapterItemSku(activity, filteredData);
                recyclerView.setAdapter(adapterItemSku);
                adapterItemSku.notifyDataSetChanged();


                // The no-data label tracks the filtered count, not the full list.
                TextView txtNoData = (TextView) view.findViewById(R.id.txtNoData);
                if (filteredData.size()>0){
                    txtNoData.setVisibility(View.GONE);
                }else{
                    txtNoData.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * JDBC calls block on the network, so they run off the main thread. writeItems follows
     * whatever checkItems returns, so a failed load re-binds the previous list.
     */
    private void getItems(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress, activity);

                checkItems();
                writeItems();

                info.hideProgress(progress);
            }
        }).start();
    }

    /**
     * Loads all items of ActivityMain.firm_id into data and returns false on any driver or SQL
     * failure. data is replaced only after all rows are read, so a failed load keeps the previous
     * list.
     */
    private boolean checkItems(){
        boolean isValid = true;

        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            // Gerekli sınıfı yükle
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();

            // Veritabanından bağlantı al
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            // A null connection only shows a toast. isValid stays true and data is left unchanged.
            if (cn==null){
                info.showToast(activity, "Bağlantı hatası...", false);
            }else{
                String sql="";
                sql+="select \n";
                sql+="     i.itemnum \n";
                sql+="    ,i.description \n";
                sql+="    ,i.serial_numbered \n";
                sql+="    ,i.unit_price \n";
                sql+="    ,i.currency_code \n";
                // For serial-numbered items, stock counts the asset rows. Otherwise it sums the
                // consumable quantities. Both cover only locations whose location_type is 0. For
                // example, three assets at such locations give a stock of 3, and none gives 0. Any
                // other serial_numbered value makes the case yield NULL, which getInt reads as 0.
                sql+=",case \n";
                sql+="        when i.serial_numbered=1 then \n";
                sql+="        ( \n";
                sql+="                select \n";
                sql+="                ifnull(count(a.assetnum),0) as qty \n";
                sql+="                from \n";
                sql+="                asset a \n";
                sql+="                where \n";
                sql+="                a.firm_id = i.firm_id \n";
                sql+="                and a.itemnum = i.itemnum \n";
                sql+="                and a.location in (select location_code from location where location_type=0) \n";
                sql+="        ) \n";
                sql+="    when i.serial_numbered=0 then \n";
                sql+="            ( \n";
                sql+="                    select \n";
                sql+="                    ifnull(sum(c.quantity),0) as qty \n";
                sql+="                    from \n";
                sql+="                    consumable c \n";
                sql+="                    where \n";
                sql+="                    c.firm_id = i.firm_id \n";
                sql+="                    and c.itemnum = i.itemnum \n";
                sql+="                    and c.location in (select location_code from location where location_type=0) \n";
                sql+="            ) \n";
                sql+="    end as stock \n";
                sql+="from \n";
                sql+="    item i \n";
                sql+="where \n";
                // firm_id is bound as a parameter rather than joined into the text.
                sql+="     firm_id = ? \n";

                st = cn.prepareStatement(sql);
                // firm_id is bound as text through String.valueOf.
                st.setString(1, String.valueOf(ActivityMain.firm_id));
                rs = st.executeQuery();
                // The rows are read into a new list that takes data's place when complete, so the
                // list the shown adapter and the search filter read is never changed here.
                List<ListItemSku> rows = new ArrayList<>();

                while (rs.next()){
                    // getBoolean maps a serial_numbered value of 1 to true and 0 to false.
                    rows.add(new ListItemSku(0, rs.getString("itemnum"), rs.getString("description"),
                            rs.getBoolean("serial_numbered"), rs.getInt("stock"),
                            rs.getFloat("unit_price"), rs.getString("currency_code")));
                }
                data = rows;
                // These are closed again in finally. By JDBC, closing an already closed statement
                // or result set does nothing.
                rs.close();
                st.close();
            }
        } catch (SQLException e) {
            isValid=false;
            Log.e("JBDC Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        } catch (Exception e) {
            isValid=false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
        } finally {
            // Each close has its own try, so a failure in one doesn't skip the others and the
            // connection is still closed.
            try {
                if (st!=null){st.close();}
            } catch (SQLException e) {
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            }
            try {
                if (rs!=null){rs.close();}
            } catch (SQLException e) {
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            }
            try {
                if (cn!=null){cn.close();}
            } catch (SQLException e) {
                Log.e("Connection Err", String.valueOf(e.getMessage()));
            }
        }

        return isValid;
    }

    private void writeItems(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // recyclerView is first assigned here, so it stays null until a load reaches
                // writeItems.
                recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

                // The adapter wraps the current data list, and a new adapter is made on each load
                // because checkItems swaps in a new list rather than filling the old one.
                adapterItemSku = new AdapterItemSku(activity, data);
                recyclerView.setAdapter(adapterItemSku);

                LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                TextView txtNoData = (TextView) view.findViewById(R.id.txtNoData);
                if (data.size()>0){
                    txtNoData.setVisibility(View.GONE);
                    // The search icon is revealed only once at least one item has loaded.
                    ClassImage.showReveal(imViewSearch);
                }else{
                    txtNoData.setVisibility(View.VISIBLE);
                }

                // This stops the refresh spinner after both pull-to-refresh and the first load.
                if (swipeRefresh != null){
                    swipeRefresh.setRefreshing(false);
                }

                // The listener of an earlier load is dropped, so one listener keeps oldDy.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // The menu reacts to scrolling only when rightUserDefinition is set. Say
                        // the previous dy was 5 and the new dy is 30: 30 is more than 25, so if
                        // allowGone is true the menu hides and stays hidden until an upward jump.
                        // Since oldDy is updated on every callback, the test compares consecutive
                        // deltas, which means a sudden speed change, not the total distance.
                        if (ActivityMain.rightUserDefinition){
                            if (dy > 0) {
                                if (dy>(oldDy+20) && allowGone) {
                                    allowGone = false;
                                    allowVisible = true;
                                    ClassImage.hideFabMenu(fabMenuEdit);
                                }
                            } else {
                                if (dy<(oldDy-20) && allowVisible) {
                                    allowVisible = false;
                                    allowGone = true;
                                    ClassImage.showFabMenu(fabMenuEdit);
                                }
                            }
                            oldDy=dy;
                        }
                    }
                });
            }
        });
    }

    private void setFloatActionMenu(){
        fabMenuEdit = (FloatingActionMenu) activity.findViewById(R.id.fabMenuEdit);
        fabMenuEdit.setClosedOnTouchOutside(true);
        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu button replaces this fragment in frameContainer with FragmentItemSku,
                // with an empty itemSku argument. No addToBackStack call is made, so the
                // transaction isn't recorded for back navigation.
                Bundle bundle = new Bundle();
                bundle.putString("itemSku", "");

                FragmentItemSku fragment = new FragmentItemSku();
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit);
                fragmentTransaction.replace(R.id.frameContainer, fragment, "FragmentItemSku");
                fragmentTransaction.commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records this fragment's name in a static field on ActivityMain.
        ActivityMain.activeFragment="FragmentListItemSku";

        // Menu visibility is set again on every resume from the user's right, while the export
        // button is always hidden on this screen.
        if (ActivityMain.rightUserDefinition){
            ClassImage.showFabMenu(fabMenuEdit);
        }else{
            ClassImage.hideFabMenu(fabMenuEdit);
        }

        FloatingActionButton fabExport = (FloatingActionButton) activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);

        ClassInformation.showInterstitialAd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The header views are shared with the activity, so they are reset here: the search icon
        // is hidden, the title replaces the search field, and the keyboard is closed.
        imViewSearch.setVisibility(View.GONE);
        ClassImage.hideReveal(eTxtSearch);
        ClassImage.showReveal(txtTitle);

        info.closeKeyBoard(activity, view);
    }
}
