/*
 * Shows the current firm's item categories in a swipeable, searchable list, loaded from a remote
 * database over JDBC. onActivityCreated wires the views and, when online, calls getStockTypes,
 * which runs checkStockTypes on a worker thread and then hands the rows to writeStockTypes on the
 * UI thread. stockTypes holds the full set and filteredData holds the rows currently shown; the
 * search box rebuilds filteredData from stockTypes. Each row lazily fetches its category image
 * blob into a local file and shows it, with the ImageView tag used to skip rows that have been
 * recycled for another category.
 */
package com.lorrerex.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.fab.FloatingActionMenu;
import com.lorrerex.inventory.lists.ListStockType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment shown in the activity's frameContainer; it also drives activity-level views (title,
 * search field, search icon, floating menus) that other fragments share.
 */
public class FragmentListItemItemCategory extends Fragment {

    private Activity activity;
    private View view;
    /**
     * Full list of categories from the last successful load; the search filter always reads from
     * here.
     */
    private List<ListStockType> stockTypes = new ArrayList<>();
    private TextView txtTitle;
    private MyListAdapter adapter;
    private ClassInformation info;
    private ImageView imViewSearch;
    private EditText eTxtSearch;
    private ProgressDialog progress;
    private SwipeMenuListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionMenu fabMenuEdit;
    /**
     * Rows currently displayed; the adapter is built on this exact list, so any swap of the
     * reference needs a new adapter.
     */
    private List<ListStockType> filteredData = new ArrayList<>();
    /**
     * Written by the worker thread in checkStockTypes and copied into stockTypes on the UI thread
     * by writeStockTypes.
     */
    private List<ListStockType> loadedStockTypes = new ArrayList<>();
    /**
     * One-shot flags for the scroll listener, so the floating menu is hidden once per downward
     * scroll and shown once per upward scroll rather than on every scroll event.
     */
    private boolean allowGone = true, allowVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; view lookups wait until onActivityCreated, when getView() and
        // the activity's own views are available.
        return inflater.inflate(R.layout.fragment_list_item_category, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine must run before any load, because getStockTypes and writeStockTypes use
        // listView, swipeRefresh, progress and info, which it assigns.
        preDefine();
        // Without a connection nothing is loaded, and the list stays empty until the user pulls to
        // refresh.
        if(ClassInformation.checkForInternet(activity)) {
            getStockTypes();
        }
    }

    private void preDefine() {
        activity = getActivity();
        view = getView();
        info = new ClassInformation();
        // Creates the progress dialog up front and dismisses it at once, so it exists but stays
        // hidden until getStockTypes shows it.
        progress = info.startProgress(activity, progress);
        progress.dismiss();
        activity.setTitle(getString(R.string.FragmentListCategory));
        listView = view.findViewById(R.id.listView);
        listView.setDividerHeight(0);
        // Each row gets one red 300 px DELETE action, which arrives as index 0 in the menu click
        // listener.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item1 = new SwipeMenuItem(activity.getApplicationContext());
                item1.setBackground(new ColorDrawable(Color.RED));
                item1.setWidth(300);
                item1.setTitle("DELETE");
                item1.setTitleSize(18);
                item1.setTitleColor(Color.WHITE);
                menu.addMenuItem(item1);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {}
            @Override
            public void onSwipeEnd(int position) {}
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // position indexes the visible rows, so the row is removed from
                        // filteredData first, and the returned object is then removed from
                        // stockTypes so a later search does not bring it back. Only these
                        // in-memory lists change here.
                        stockTypes.remove(filteredData.remove(position));
                        listView.smoothCloseMenu();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                }
                return false;
            }
        });
        // Hides the floating edit menu while the user scrolls down and shows it again on scroll
        // up, judged by the first visible row index.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When rightItemDefinition is false the menu is never toggled here and
                // mLastFirstVisibleItem is not updated, matching onResume, which keeps the menu
                // hidden in that case.
                if(ActivityMain.rightItemDefinition) {
                    // Example: the first visible row goes 0 to 1, so the menu hides and allowGone
                    // turns false; going on to 2 does nothing more; going back to 1 shows it and
                    // re-arms allowGone.
                    if (mLastFirstVisibleItem < firstVisibleItem && allowGone) {
                        allowGone = false;
                        allowVisible = true;
                        ClassImage.hideFabMenu(fabMenuEdit); //For scroll down
                    }
                    if (mLastFirstVisibleItem > firstVisibleItem && allowVisible) {
                        allowVisible = false;
                        allowGone = true;
                        ClassImage.showFabMenu(fabMenuEdit);//For scroll up
                    }
                    mLastFirstVisibleItem = firstVisibleItem;
                }
            }
        });
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh reloads through getStockTypes, whose writeStockTypes step stops the
        // spinner; when offline the spinner is stopped here straight away, since no load will run.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(ClassInformation.checkForInternet(activity)) {
                    getStockTypes();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        //region [Float Button Edit]
        setFloatActionMenu();
        //endregion
        //region Filter Edit Text
        txtTitle = activity.findViewById(R.id.txtTitle);
        // The title and search views belong to the activity, so this fragment resets them to its
        // own title each time its view is built.
        txtTitle.setText(getString(R.string.FragmentListCategory));
        imViewSearch = activity.findViewById(R.id.imViewSearch);
        // Tapping the search icon swaps the title for the search field and opens the soft keyboard
        // on it.
        imViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClassImage.hideReveal(txtTitle);
                ClassImage.showReveal(eTxtSearch);
                eTxtSearch.setSelected(true);
                eTxtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(eTxtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        eTxtSearch = activity.findViewById(R.id.eTxtSearch);
        eTxtSearch.setText("");
        eTxtSearch.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        // Filters on every keystroke by rebuilding filteredData from stockTypes.
        eTxtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                filteredData.clear();
                for(ListStockType item : stockTypes){
                    // Case-insensitive substring match on name or description. For example, query
                    // "ab" matches the name "Cable", since "CABLE" contains "AB".
                    if(item.getStockTypeName().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase()) ||
                            item.getStockTypeDescription().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase())) {
                        filteredData.add(item);
                    }
                }
                // A fresh adapter is set on each change, although filteredData was cleared and
                // refilled in place.
                adapter = new MyListAdapter();
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The empty-state label is shown whenever no row matches the query.
                TextView txtNoData = view.findViewById(R.id.txtNoData);
                if(filteredData.size() > 0) {
                    txtNoData.setVisibility(View.GONE);
                } else {
                    txtNoData.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        //endregion
    }

    /**
     * The floating menu's main button opens FragmentItemCategory in place of this fragment.
     */
    private void setFloatActionMenu() {
        fabMenuEdit = activity.findViewById(R.id.fabMenuEdit);
        fabMenuEdit.setClosedOnTouchOutside(true);
        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes an empty stockTypeName, unlike a card tap, which passes the tapped row's
                // name.
                bundle.putString("stockTypeName", "");
                FragmentItemCategory fragment = new FragmentItemCategory();
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                fragmentTransaction.replace(R.id.frameContainer, fragment, "FragmentItemCategory");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Network and JDBC work must stay off the UI thread, so the whole load runs on a new thread
     * and writeStockTypes posts its results back to the UI thread.
     */
    private void getStockTypes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // showProgress and hideProgress bracket both steps, so the dialog stays up for the
                // query and for the posting of the results.
                info.showProgress(progress, activity);
                checkStockTypes();
                writeStockTypes();
                info.hideProgress(progress);
            }
        }).start();
    }

    /**
     * Reads every category of ActivityMain.firm_id into loadedStockTypes and returns false if the
     * driver load, the connection or the query threw.
     */
    private boolean checkStockTypes() {
        Boolean result = true;
        Connection cn = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            // The driver class name comes from a string resource and is loaded reflectively before
            // DriverManager is asked for a connection.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            // Connection URL, user and password come from the static ActivityMain.param_1..3, so
            // they must be set before this fragment loads.
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null) {
                info.showToast(activity, "Bağlantı hatası...", false);
            } else {
                String sql = "";
                // ifnull turns a missing description into an empty string, so
                // getStockTypeDescription in the filter gets a non-null value from these rows.
                sql += "select category_name, ifnull(category_description,'') as category_description from category where ";
                sql += "firm_id='" + ActivityMain.firm_id + "' \n";
                st = cn.createStatement();
                rs = st.executeQuery(sql);
                // Rows are collected into a new list and published only after the loop, so a
                // failure part way through leaves the previous loadedStockTypes in place.
                List<ListStockType> loaded = new ArrayList<>();
                while(rs.next()) {
                    loaded.add(new ListStockType(
                            rs.getString("category_name"),
                            rs.getString("category_description")));
                }
                // Swapping the reference, rather than filling the list the UI is reading, keeps
                // the UI thread's lists untouched while this thread runs.
                loadedStockTypes = loaded;
                rs.close();
                st.close();
            }
        } catch (SQLException e) {
            // SQL failures are logged and shown to the user as a snackbar, and the method then
            // returns false.
            Log.e("JBDC Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            // action was unsuccessful
            result = false;
        } catch (java.lang.Exception e) {
            // Any other exception, such as a missing driver class, is reported in the same way.
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            info.showSnack(activity, view, "Error:\n" + e.getMessage(), R.color.colorError, R.color.colorWhite);
            result = false;
        } finally {
            // Closes whatever was opened, even after an exception; each close failure is only
            // logged, so the remaining resources still get closed.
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
        return result;
    }

    /**
     * Publishes the loaded rows on the UI thread and resets the list display to show all of them.
     */
    private void writeStockTypes() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stockTypes now shares the list object with loadedStockTypes; the next load
                // replaces loadedStockTypes with a new list instead of changing this one.
                stockTypes = loadedStockTypes;
                // filteredData gets its own copy, because the swipe delete and the search filter
                // change it in place and must not change stockTypes by doing so.
                filteredData = new ArrayList<>(stockTypes);
                // A new adapter is required here because filteredData was just replaced, and
                // ArrayAdapter keeps the list it was built with.
                adapter = new MyListAdapter();
                listView.setAdapter(adapter);
                TextView txtNoData = view.findViewById(R.id.txtNoData);
                if(stockTypes.size() > 0) {
                    txtNoData.setVisibility(View.GONE);
                    // The search icon is revealed only when there is at least one category;
                    // onDestroyView hides it again.
                    ClassImage.showReveal(imViewSearch);
                } else {
                    txtNoData.setVisibility(View.VISIBLE);
                }
                // Stops the pull-to-refresh spinner whether the load was started by a pull or by
                // onActivityCreated.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment in ActivityMain.activeFragment as the one on screen.
        ActivityMain.activeFragment = "FragmentListItemItemCategory";
        if(ActivityMain.rightItemDefinition) {
            ClassImage.showFabMenu(fabMenuEdit);
        } else {
            ClassImage.hideFabMenu(fabMenuEdit);
        }
        // The export button is never used on this screen, so it is hidden.
        FloatingActionButton fabExport = activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        ClassInformation.showInterstitialAd();
    };

    @Override
    public void onDestroyView() {
        // Puts the shared activity views back: hides the search icon and field, shows the title
        // and closes the keyboard, so the next fragment does not inherit the search state.
        super.onDestroyView();
        imViewSearch.setVisibility(View.GONE);
        ClassImage.hideReveal(eTxtSearch);
        ClassImage.showReveal(txtTitle);
        ClassInformation.closeKeyBoard(activity, view);
    }

    /**
     * Adapter over filteredData that binds name, description and a lazily loaded image for each
     * row, and opens the category editor on a card tap.
     */
    private class MyListAdapter extends ArrayAdapter<ListStockType> {

        public MyListAdapter() {
            // Hands filteredData itself to ArrayAdapter, so counts and notifyDataSetChanged follow
            // changes made in place to that same list.
            super(activity, R.layout.layout_list_item_category, filteredData);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row view when the list offers one and inflates a new one
            // otherwise; every field is reset below, because a recycled view still holds the
            // previous row's values.
            View itemView = convertView;
            if(convertView == null) {
                itemView = activity.getLayoutInflater().inflate(R.layout.layout_list_item_category, parent, false);
            }

            // Rows are read from filteredData, the same list that backs getCount, so position
            // stays in range.
            final ListStockType currentStockType = filteredData.get(position);

            final TextView txtItemStockType = itemView.findViewById(R.id.txtItemStockType);
            txtItemStockType.setText(currentStockType.getStockTypeName());

            TextView txtItemStockTypeDescription = itemView.findViewById(R.id.txtItemStockTypeDescription);
            txtItemStockTypeDescription.setText(currentStockType.getStockTypeDescription());

            final ImageView imViewItemManager = itemView.findViewById(R.id.imViewItemManager);
            // The tag records which category this ImageView currently shows; writeImage compares
            // it to drop late image loads for a row that was recycled.
            imViewItemManager.setTag(currentStockType.getStockTypeName());

            final ImageView imViewMenuItem = itemView.findViewById(R.id.imViewMenuItem);
            // The overflow icon is hidden, so its popup menu can only be opened if something makes
            // it visible again.
            imViewMenuItem.setVisibility(View.GONE);
            imViewMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_itemsku, popup.getMenu());
                    popup.show();
                    // Both menu entries only show a toast with the row's name followed by the
                    // action.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch (id) {
                                case R.id.menuEdit:
                                    info.showToast(activity, txtItemStockType.getText().toString() + "Edit", false);
                                    break;
                                case R.id.menuDelete:
                                    info.showToast(activity, txtItemStockType.getText().toString() + "Delete", false);
                                    break;
                            }
                            return false;
                        }
                    });
                }
            });

            final ProgressBar progress = itemView.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            // Without storage permission no file is read or written, and the default category
            // drawable is shown.
            if (ActivityMain.permissionStorage) {

                try {
                    // A cached image file for this category is looked up first, so the database is
                    // queried only on a cache miss.
                    File itemFile = ClassImage.createItemFile(txtItemStockType.getText().toString(), "CATEGORY");
                    if (itemFile.exists()) {
                        imViewItemManager.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        progress.setVisibility(View.GONE);
                    } else {
                        // On a cache miss, checkImage downloads the blob into a file off the UI
                        // thread, then writeImage shows it on the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                checkImage(currentStockType.getStockTypeName());
                                writeImage(currentStockType.getStockTypeName(), imViewItemManager, progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The spinner is hidden on every path that finishes synchronously; the background
                // path hides it in writeImage.
                imViewItemManager.setImageResource(R.drawable.category);
                progress.setVisibility(View.GONE);
            }

            CardView cardView = itemView.findViewById(R.id.cardView);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the host activity is a FragmentActivity so its support fragment
                    // manager can be used.
                    FragmentActivity activityFragment = (FragmentActivity) activity;
                    Bundle bundle = new Bundle();
                    // The name is read back from the row's TextView, which getView set from this
                    // row's category.
                    bundle.putString("stockTypeName", txtItemStockType.getText().toString());
                    FragmentItemCategory fragment = new FragmentItemCategory();
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = activityFragment.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    fragmentTransaction.replace(R.id.frameContainer, fragment, "FragmentItemCategory");
                    fragmentTransaction.commit();
                }
            });

            return itemView;
        }

        /**
         * Fetches one category's image blob and writes it as <name>.jpeg under the firm's CATEGORY
         * folder; returns false if an exception was thrown.
         */
        private boolean checkImage(String _categoryName) {
            Boolean rt = true;
            Connection cn = null;
            ResultSet rs = null;
            PreparedStatement pst = null;
            try {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
                if (cn == null) {
                    ClassInformation info = new ClassInformation();
                    info.showToast(activity, "Bağlantı hatası...", false);
                } else {
                    String sql = "";
                    // Unlike the category list query, this one binds firm_id and category_id as
                    // parameters.
                    sql += "select category_image from category where firm_id=? and category_id=?";
                    pst = cn.prepareStatement(sql);
                    pst.setString(1, String.valueOf(ActivityMain.firm_id));
                    // Category ids combine firm and name; for example, firm 7 and category "Tools"
                    // give "7_Tools".
                    pst.setString(2, ActivityMain.firm_id + "_" + _categoryName);
                    rs = pst.executeQuery();
                    if (rs.next()) {
                        Blob b = rs.getBlob(1);
                        // Blob positions start at 1 in JDBC, so this reads the whole blob; the
                        // length is narrowed to int for getBytes.
                        final byte[] barr = b.getBytes(1, (int) b.length());
                        // Target folder is <external
                        // storage>/<defaultDirectory>/<firm_id>/CATEGORY.
                        File categoryDir = new File(Environment.getExternalStorageDirectory() + "/" + ActivityMain.defaultDirectory + "/" + ActivityMain.firm_id + "/CATEGORY");
                        File imageFile = new File(categoryDir, _categoryName + ".jpeg");
                        // Rejects a name whose resolved path leaves the CATEGORY folder; for
                        // example, "../x" resolves to the parent folder, so the IOException is
                        // thrown, caught below, and the method returns false without writing.
                        if (!imageFile.getCanonicalPath().startsWith(categoryDir.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid category image path: " + _categoryName);
                        }
                        // The inner finally closes the stream even when the write fails.
                        FileOutputStream fout = new FileOutputStream(imageFile);
                        try {
                            fout.write(barr);
                        } finally {
                            fout.close();
                        }
                    }
                }
            } catch (SQLException e) {
                // Failures are only logged here, and writeImage then falls back to the default
                // drawable because no file exists.
                Log.e("JBDC Err", String.valueOf(e.getMessage()));
                // action was unsuccessful
                rt = false;
            } catch (java.lang.Exception e) {
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                rt = false;
            } finally {
                // Releases the statement, result set and connection on every path, each close
                // guarded separately.
                if (pst != null) {
                    try {
                        pst.close();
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
            return rt;
        }

        /**
         * Shows the image for _categoryName on the UI thread once checkImage has finished, or the
         * default drawable if no file was written.
         */
        private void writeImage(final String _categoryName, final ImageView _imViewCategory, final ProgressBar _progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the row may show another category by now
                    if (!_categoryName.equals(_imViewCategory.getTag())) {
                        return;
                    }
                    try {
                        // The same file lookup as in getView, so a file that checkImage wrote is
                        // picked up here.
                        File itemFile = ClassImage.createItemFile(_categoryName, "CATEGORY");
                        if (itemFile.exists()) {
                            _imViewCategory.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            _progress.setVisibility(View.GONE);
                        }else{
                            // No image file means checkImage found no row or failed, so the
                            // default drawable is shown and the spinner still stops.
                            _imViewCategory.setImageResource(R.drawable.category);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
