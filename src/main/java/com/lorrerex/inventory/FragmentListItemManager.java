/*
 * Shows the users of the firm in ActivityMain.firm_id in a swipe list, with a search box in the
 * activity's toolbar, and loads each user's picture from a local file or from the database.
 * onActivityCreated calls preDefine to wire the list, swipe menu, refresh, search and floating
 * menu. When there is a connection it then calls getUsers, whose worker thread runs checkUsers and
 * then writeUsers. The two lists itemManagers (all loaded rows) and filteredData (rows on screen)
 * are shared by the query, the search watcher, swipe delete and MyListAdapter. They are changed
 * only on the UI thread. onDestroyView undoes the changes made to the toolbar views that the
 * activity owns.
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
import android.support.annotation.NonNull;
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
import com.lorrerex.inventory.lists.ListItemManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FragmentListItemManager extends Fragment {
    /**
     * Helper used for the progress dialog, toasts and closing the keyboard; created in preDefine,
     * so nothing may use it before onActivityCreated.
     */
    private ClassInformation info;

    /**
     * Created and dismissed once in preDefine; getUsers later shows and hides this same dialog
     * object around each load.
     */
    private ProgressDialog progress;
    private View view;
    private Activity activity;
    private SwipeRefreshLayout swipeRefresh;
    private SwipeMenuListView listView;
    /**
     * All rows from the last successful query; search filters from it and swipe delete removes
     * from it.
     */
    private List<ListItemManager> itemManagers = new ArrayList<>();
    private MyListAdapter adapter;
    private TextView txtTitle;
    private EditText eTxtSearch;
    private ImageView imViewSearch;
    /**
     * Rows on screen; MyListAdapter is built over this same list object, so changing it and
     * calling notifyDataSetChanged updates the list. It holds its own ListItemManager objects,
     * separate from those in itemManagers, so the two lists are matched by manager id, not by
     * identity.
     */
    private List<ListItemManager> filteredData = new ArrayList<>();
    /**
     * Kept so onDestroyView can detach it from the activity's EditText, which outlives this
     * fragment.
     */
    private TextWatcher searchWatcher;
    private FloatingActionMenu fabMenuEdit;
    /**
     * allowGone and allowVisible make the floating menu hide once per downward scroll and show
     * once per upward scroll; both start true and flip together after the first toggle.
     */
    private boolean allowGone = true;
    private boolean allowVisible = true;

    public FragmentListItemManager() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_item_manager, container, false);
        // Only inflates; views are looked up later through getView() in preDefine, which needs
        // this view to exist.
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // preDefine must run first: getUsers relies on activity, info, progress and listView being
        // set. Without internet the lists stay empty and nothing is loaded.
        preDefine();
        if (ClassInformation.checkForInternet(activity)) {
            getUsers();
        }
    }

    private void preDefine() {
        activity=getActivity();
        view=getView();
        info=new ClassInformation();
        progress=info.startProgress(activity,progress);
        // The dialog returned by startProgress is dismissed at once, so it exists for getUsers
        // without showing during setup.
        progress.dismiss();

        activity.setTitle(getString(R.string.FragmentListItemManager));

        listView = (SwipeMenuListView)view.findViewById(R.id.listView);
        listView.setDividerHeight(0);

        // Builds a one-item swipe menu, so the click listener only ever sees index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        activity.getApplicationContext());
                // set item background
                deleteItem.setBackground(new
                        ColorDrawable(Color.RED));
                // set item width
                deleteItem.setWidth(300);
                // set item title
                deleteItem.setTitle("DELETE");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);

        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
            }
            @Override
            public void onSwipeEnd(int position) {
            }
        });

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes filteredData, because the adapter shows that list. The row is
                // dropped from the shown list, then the first row with the same id is dropped from
                // itemManagers. The break is needed because removing from a list inside its
                // for-each loop and carrying on would throw ConcurrentModificationException. Only
                // the in-memory lists change here.
                switch (index) {
                    case 0:
                        // delete the row shown at this position, from the shown and the full list
                        ListItemManager shown = filteredData.remove(position);
                        for (ListItemManager manager:itemManagers) {
                            if (manager.getManagerId().equals(shown.getManagerId())) {
                                itemManagers.remove(manager);
                                break;
                            }
                        }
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

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, so the first callback with a first visible row above 0 counts as a
            // downward scroll.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The floating menu reacts to scrolling only for users with this right. Example:
                // the first visible row goes from 3 to 5, so the menu hides and allowGone turns
                // false. Moving on to 7 does nothing more. Going back to 6 shows the menu once.
                if (ActivityMain.rightUserDefinition) {
                    if (mLastFirstVisibleItem < firstVisibleItem && allowGone) {
                        allowGone = false;
                        allowVisible = true;
                        ClassImage.hideFabMenu(fabMenuEdit);
                    }

                    if (mLastFirstVisibleItem > firstVisibleItem && allowVisible) {
                        allowVisible = false;
                        allowGone = true;
                        ClassImage.showFabMenu(fabMenuEdit);
                    }
                    mLastFirstVisibleItem = firstVisibleItem;
                }
            }
        });

        setFloatActionMenu();

        swipeRefresh=(SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh runs the same load as the first start; writeUsers stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ClassInformation.checkForInternet(activity)) {
                    getUsers();
                }
            }
        });

        // The title, the search icon and the search box belong to the activity's toolbar, not to
        // this fragment's view, hence the cleanup in onDestroyView.
        txtTitle=(TextView)activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentListItemManager));
        imViewSearch=(ImageView)activity.findViewById(R.id.imViewSearch);
        imViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the title for the search box, focuses it and asks for the soft keyboard.
                ClassImage.hideReveal(txtTitle);
                ClassImage.showReveal(eTxtSearch);
                eTxtSearch.setSelected(true);
                eTxtSearch.requestFocus();
                InputMethodManager imm= (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(eTxtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Assigned after the icon's listener is set; that listener reads eTxtSearch only when
        // clicked, by which time it is set.
        eTxtSearch=(EditText)activity.findViewById(R.id.eTxtSearch);
        // Cleared before the watcher is attached, so leftover text from a previous fragment is
        // wiped without firing a filter pass.
        eTxtSearch.setText("");
        // mutate() gives this field its own drawable state, so the white tint does not spread to
        // other views sharing the same background.
        eTxtSearch.getBackground().mutate()
                .setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        eTxtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Rebuilds filteredData from itemManagers on each keystroke: a row matches when
                // its upper-cased id or name contains the upper-cased query. Stored values are
                // trimmed but the query is not. For example, " ab" does not match "AB1", while an
                // empty query matches every row.
                filteredData.clear();
                for (ListItemManager manager:itemManagers) {
                    if (manager.getManagerId().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase())
                            || manager.getManagerName().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase())) {
                        filteredData.add(manager);
                    }
                }

                // A new adapter is bound over the same filteredData each time, and the no-data
                // label follows the result count.
                adapter=new MyListAdapter();
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                TextView txtNoData=(TextView)view.findViewById(R.id.txtNoData);
                if (filteredData.size()>0) {
                    txtNoData.setVisibility(View.GONE);
                } else {
                    txtNoData.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * The main menu button opens FragmentUser with an empty itemManagerId; a card click passes
     * that row's code instead.
     */
    private void setFloatActionMenu() {
        fabMenuEdit=(FloatingActionMenu)activity.findViewById(R.id.fabMenuEdit);
        fabMenuEdit.setClosedOnTouchOutside(true);

        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                bundle.putString("itemManagerId","");
                FragmentUser fragment=new FragmentUser();
                fragment.setArguments(bundle);
                // The transaction replaces the container without addToBackStack, so Back does not
                // return to this list.
                final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                fragmentTransaction.replace(R.id.frameContainer, fragment, "FragmentUser");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * The database work runs off the UI thread. checkUsers posts the lists' refill, then writeUsers
     * posts the view update back to the UI thread. The boolean from checkUsers is not used.
     */
    private void getUsers() {
        // Both checkUsers and writeUsers post Runnables to the UI thread in this order. The UI
        // message queue runs them first-in first-out, so the lists are refilled before writeUsers
        // binds the new adapter. writeUsers runs even after a failed query, so the spinner still
        // stops and the no-data label reflects the old rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                info.showProgress(progress,activity);
                checkUsers();
                writeUsers();
                info.hideProgress(progress);
            }
        }).start();
    }

    /**
     * Loads every user of ActivityMain.firm_id into both itemManagers and filteredData, which are
     * refilled on the UI thread. Returns false on any exception and logs it. The lists are cleared
     * only after the query has returned, so a driver or connection failure leaves the previous
     * rows in place.
     */
    private boolean checkUsers() {
        Connection cn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        boolean isValid=true;

        try {
            // The JDBC driver class name comes from a string resource and is loaded by reflection.
            // The connection values are static fields of ActivityMain.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
            if (cn == null)
            {
                // Shows a toast; the lists are left unchanged in this branch.
                info.showToast(activity,"Ba\u011flant\u0131 hatas\u0131...",false);
            } else {
                // The firm name comes from a correlated subquery per row, and firm_id is bound as
                // a parameter rather than pasted into the SQL.
                String sql = "";
                sql = sql + "select \n";
                sql = sql + "     user_code \n";
                sql = sql + "    ,user_name \n";
                sql = sql + "    ,(select firm_name from firm where firm_id=u.firm_id) as firm_name \n";
                sql = sql + "from \n";
                sql = sql + "    user u \n";
                sql = sql + "where \n";
                sql = sql + "    firm_id=? \n";
                st = cn.prepareStatement(sql);
                st.setString(1, ActivityMain.firm_id);
                rs = st.executeQuery();
                // Two lists get separate objects for each row, so rows in the full and the shown
                // list never share instances.
                final List<ListItemManager> managers = new ArrayList<>();
                final List<ListItemManager> data = new ArrayList<>();
                while ( rs.next() )
                {
                    managers.add(new ListItemManager(0,
                            rs.getString("user_code"),
                            rs.getString("user_name"),
                            ActivityMain.firm_id,
                            rs.getString("firm_name")));
                    data.add(new ListItemManager(0,
                            rs.getString("user_code"),
                            rs.getString("user_name"),
                            ActivityMain.firm_id,
                            rs.getString("firm_name")));
                }
                // The lists the adapter and the search read are refilled on the UI thread only.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        itemManagers.clear();
                        itemManagers.addAll(managers);
                        filteredData.clear();
                        filteredData.addAll(data);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                // Closed here and again in finally; under JDBC, closing an already closed
                // statement or result set has no effect.
                rs.close();
                st.close();
            }
        }
        catch (SQLException e) {
            isValid=false;
            Log.e("JBDC Err", String.valueOf(e.getMessage()));
        }
        catch (Exception e) {
            isValid=false;
            Log.e("Class.forName Err", String.valueOf(e.getMessage()));
        }
        finally
        {
            // Statement before result set; under JDBC, closing a statement also closes its current
            // result set, so the second close does nothing.
            if (st!=null ) {
                try {
                    st.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (rs!=null ) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
            }
            if (cn!=null ) {
                try {
                    cn.close();
                } catch (SQLException e) {
                    Log.e("Connection Err", String.valueOf(e.getMessage()));
                }
            }
        }
        return isValid;
    }

    private void writeUsers() {
        // Runs on the UI thread after the refill posted by checkUsers. The search icon is revealed
        // only when rows were loaded.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter=new MyListAdapter();
                listView.setAdapter(adapter);

                TextView txtNoData=(TextView)view.findViewById(R.id.txtNoData);
                if (itemManagers.size()>0) {
                    txtNoData.setVisibility(View.GONE);
                    ClassImage.showReveal(imViewSearch);
                } else {
                    txtNoData.setVisibility(View.VISIBLE);
                }

                // Ends the pull-to-refresh animation whether or not the load found rows.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * ArrayAdapter keeps the list it is given rather than a copy, so its count and items always
     * follow filteredData.
     */
    private class MyListAdapter extends ArrayAdapter<ListItemManager> {
        public MyListAdapter() {
            super(activity, R.layout.layout_list_item_manager, filteredData);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled views keep the previous row's texts, image and listeners, so every field
            // and listener is set again for each position.
            View itemView = convertView;
            if (itemView == null) {
                itemView = activity.getLayoutInflater().inflate(R.layout.layout_list_item_manager, parent, false);
            }

            //Find the manager
            final ListItemManager currentManager = filteredData.get(position);

            //Managerid
            final TextView txtItemManagerId=(TextView)itemView.findViewById(R.id.txtItemManagerId);
            txtItemManagerId.setText(currentManager.getManagerId());

            //ManagerName
            final TextView txtItemManagerName=(TextView)itemView.findViewById(R.id.txtItemManagerName);
            txtItemManagerName.setText(currentManager.getManagerName());

            //FirmId
            final TextView txtFirmId=(TextView)itemView.findViewById(R.id.txtFirmId);
            txtFirmId.setText(currentManager.getFirmId());

            //FirmName
            final TextView txtFirmName=(TextView)itemView.findViewById(R.id.txtFirmName);
            txtFirmName.setText(currentManager.getFirmName());

            //ManagerIcon
            final ImageView imViewItemManager=(ImageView)itemView.findViewById(R.id.imViewItemManager);
            imViewItemManager.setImageResource(currentManager.getManagerIcon());

            //Menu
            ImageView imViewMenuItem=(ImageView)itemView.findViewById(R.id.imViewMenuItem);
            // The overflow icon is hidden; its popup, if shown, reads the row's code from the
            // TextView bound here.
            imViewMenuItem.setVisibility(View.GONE);
            imViewMenuItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    PopupMenu popup=new PopupMenu(activity, v);
                    MenuInflater inflater=popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_itemsku, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch(id) {
                                case R.id.menuEdit:
                                    info.showToast(activity, txtItemManagerId.getText().toString() + "Edit", false);
                                    break;
                                case R.id.menuDelete:
                                    info.showToast(activity, txtItemManagerId.getText().toString() + "Delete", false);
                                    break;

                            }
                            return false;
                        }
                    });
                }
            });

            //ProgressBar
            final ProgressBar progress=(ProgressBar)itemView.findViewById(R.id.progress);
            // The spinner stays until a picture or the default icon is set.
            progress.setVisibility(View.VISIBLE);

            //Managerimage
            if (ActivityMain.permissionStorage) {
                File itemFile= null;
                try {
                    itemFile = ClassImage.createItemFile(txtItemManagerId.getText().toString(),"USER");
                    if (itemFile.exists()) {
                        imViewItemManager.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        progress.setVisibility(View.GONE);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(txtItemManagerId.getText().toString());
                                writeImage(txtItemManagerId.getText().toString(), imViewItemManager,progress);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                imViewItemManager.setImageResource(R.drawable.profile);
                progress.setVisibility(View.GONE);
            }

            //CardView
            CardView cardView=(CardView)itemView.findViewById(R.id.cardView);
            // Opens FragmentUser for this row, passing the code shown in the card.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activityFragment=(FragmentActivity) activity;
                    Bundle bundle=new Bundle();
                    bundle.putString("itemManagerId",txtItemManagerId.getText().toString());
                    FragmentUser fragment=new FragmentUser();
                    fragment.setArguments(bundle);
                    final FragmentTransaction fragmentTransaction = activityFragment.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    fragmentTransaction.replace(R.id.frameContainer, fragment, "FragmentUser");
                    fragmentTransaction.commit();
                }
            });
            return itemView;
        }
        /**
         * Downloads one user's picture into a file on external storage and returns false on any
         * exception. The key is firm_id, an underscore and the user code; for example, firm 12 and
         * code A7 query user_id 12_A7. The path is external storage, then defaultDirectory, then
         * firm_id, then USER, then the code plus .jpeg. If no row matches, no file is written.
         */
        private boolean checkImage(String _userCode) {
                Connection cn = null;
                ResultSet rs = null;
                PreparedStatement pst=null;
                boolean isValid=true;
                try {
                    Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                    cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);
                    if (cn == null)
                    {
                        ClassInformation info=new ClassInformation();
                        info.showToast(activity,"Ba\u011flant\u0131 hatas\u0131...",false);
                    } else {
                        String sql ="";
                        sql += "select user_image from user where user_id=?";
                        pst = cn.prepareStatement(sql);
                        pst.setString(1, ActivityMain.firm_id + "_" + _userCode);
                        rs = pst.executeQuery();

                        if (rs.next())
                        {
                            Blob blob = rs.getBlob(1);
                            // Blob positions start at 1 under JDBC; the whole length is read in
                            // one call, cast to int.
                            byte[] bytes = blob.getBytes(1, (int) blob.length());
                            FileOutputStream fout = new FileOutputStream(String.valueOf(Environment.getExternalStorageDirectory()) + "/" +ActivityMain.defaultDirectory+"/"+ ActivityMain.firm_id +"/USER/"+ _userCode +".jpeg");
                            // The stream is closed in finally even when the write fails; the
                            // failure then reaches the general catch.
                            try {
                                fout.write(bytes);
                            } finally {
                                fout.close();
                            }
                        }
                    }
                }
                catch (SQLException e)
                {
                    isValid=false;
                    Log.e("JBDC Err", String.valueOf(e.getMessage()));
                }
                catch (Exception e) {
                    isValid=false;
                    Log.e("Class.forName Err", String.valueOf(e.getMessage()));
                }
                finally {
                    if (pst!=null) {
                        try {
                            pst.close();
                        } catch (SQLException ex) {
                            Log.e("Class.forName Err", String.valueOf(ex.getMessage()));
                        }
                    }
                    if (rs!=null ) {
                        try {
                            rs.close();
                        } catch (SQLException ex) {
                            Log.e("Class.forName Err", String.valueOf(ex.getMessage()));
                        }
                    }
                    if (cn!=null ) {
                        try {
                            cn.close();
                        } catch (SQLException ex) {
                            Log.e("Connection Err", String.valueOf(ex.getMessage()));
                        }
                    }
                }
                return  isValid;
        }
        /**
         * Posts to the UI thread because ImageView and ProgressBar may be touched only there. It
         * looks the file up again through ClassImage.createItemFile: if the file exists it shows
         * the rotated bitmap, otherwise the default profile icon. On IOException the spinner stays
         * visible.
         */
        private void writeImage(String _userCode,final ImageView _imViewItemManager, final ProgressBar _progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File itemFile = ClassImage.createItemFile(_userCode, "USER");
                        if (itemFile.exists()) {
                            _imViewItemManager.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            _progress.setVisibility(View.GONE);
                        } else {
                            _imViewItemManager.setImageResource(R.drawable.profile);
                            _progress.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment as active in a static field of ActivityMain, set on each resume.
        ActivityMain.activeFragment = "FragmentListItemManager";

        // The floating menu shows only for users with this right; the export button is always
        // hidden on this screen.
        if (ActivityMain.rightUserDefinition) {
            ClassImage.showFabMenu(fabMenuEdit);
        } else {
            ClassImage.hideFabMenu(fabMenuEdit);
        }
        FloatingActionButton fabExport=(FloatingActionButton)activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);

        //Reklam göster
        ClassInformation.showInterstitialAd();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These toolbar views outlive this fragment's view, so the search state is undone here:
        // drop this fragment's watcher, hide the icon and box, restore the title, close the keyboard.
        eTxtSearch.removeTextChangedListener(searchWatcher);
        imViewSearch.setVisibility(View.GONE);
        ClassImage.hideReveal(eTxtSearch);
        ClassImage.showReveal(txtTitle);
        info.closeKeyBoard(activity,view);
    }
}
