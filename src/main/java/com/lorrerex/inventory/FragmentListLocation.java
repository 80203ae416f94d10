/*
 * Shows the firm's locations in a list that can be swiped, searched and refreshed. On activity
 * creation the fragment wires its views, and if ClassInformation.checkForInternet returns true,
 * getLocations runs checkLocations on a worker thread to query the location table over JDBC. It
 * then has writeLocations bind a new MyListAdapter on the UI thread. The locations list holds
 * every loaded row and filteredData holds the rows the adapter shows; the search box rebuilds
 * filteredData from locations, and a swipe delete removes the entry from both. Each row's image is
 * read from a file, or is first fetched from the database on a background thread and written to
 * storage.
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
import com.lorrerex.inventory.lists.ListLocation;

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

/**
 * Several of the views it drives (txtTitle, imViewSearch, eTxtSearch, fabMenuEdit, fabExport,
 * frameContainer) are looked up through the host activity, not the fragment's own view, so they
 * outlive this fragment; onDestroyView puts them back.
 */
public class FragmentListLocation extends Fragment
{

    /**
     * Cached in preDefine so the callbacks and worker threads created later can use the activity
     * and root view without asking the fragment again.
     */
    private Activity activity;
    private View view;
    private SwipeMenuListView listView;
    private ProgressDialog progress;
    /**
     * Every row from the last successful load; the search filters from this list, so a row removed
     * here cannot come back until the next load.
     */
    private List<ListLocation> locations=new ArrayList<>();
    /**
     * The very list the adapter is built on, so a change to it shows after notifyDataSetChanged;
     * each load fills it with separate copies of the rows in locations.
     */
    private List<ListLocation> filteredData = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionMenu fabMenuEdit;
    /**
     * allowGone and allowVisible start true; after the first hide or show exactly one of them is
     * true, so the scroll listener hides the menu once per run of downward scrolling and shows it
     * once per run of upward scrolling.
     */
    private boolean allowGone = true;
    private boolean allowVisible = true;
    private EditText eTxtSearch;
    private TextView txtTitle;
    private ImageView imViewSearch;
    /**
     * Replaced by a new instance each time the rows are bound: after a load and on every search
     * keystroke.
     */
    private MyListAdapter adapter;
    private ClassInformation info;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list_location, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // preDefine needs getView(), which only returns a view after onCreateView, so the wiring
        // happens here rather than in onCreate.
        preDefine();
        // Without a connection nothing is loaded and the list stays empty until a pull-to-refresh
        // succeeds.
        if (ClassInformation.checkForInternet(activity))
        {
            getLocations();
        }
    }

    private void preDefine()
    {
        activity=getActivity();
        view=getView();
        info=new ClassInformation();
        // The dialog object is obtained once and dismissed at once; getLocations later passes this
        // same object to showProgress and hideProgress.
        progress=info.startProgress(activity,progress);
        progress.dismiss();
        activity.setTitle(getString(R.string.FragmentListLocation));
        listView=view.findViewById(R.id.listView);
        listView.setDividerHeight(0);
        SwipeMenuCreator creator=new SwipeMenuCreator()
        {
            @Override
            public void create(SwipeMenu menu)
            {
                // The creator adds a single item, so 0 is the only menu index the click listener
                // below can receive.
                SwipeMenuItem item1=new SwipeMenuItem(activity.getApplicationContext());
                item1.setBackground(new ColorDrawable(Color.RED));
                item1.setWidth(300);
                item1.setTitle("DELETE");
                item1.setTitleSize(18);
                item1.setTitleColor(Color.WHITE);
                menu.addMenuItem(item1);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
        {
            @Override
            public void onSwipeStart(int position)
            {

            }

            @Override
            public void onSwipeEnd(int position)
            {

            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
            {
                // index is the item's place within the swipe menu, not the row position; only
                // index 0 exists.
                switch (index)
                {
                    case 0:
                        // The position is that of the row shown, so it is taken from filteredData;
                        // the same location leaves locations too, so a later search does not bring
                        // it back.
                        String locationCode=filteredData.remove(position).getLocationCode();
                        // Rows in the two lists are separate objects, so the match is made by
                        // location code. For example, with locations [A,B,C] and a search showing
                        // [B,C], deleting position 1 removes C from filteredData, and the loop
                        // finds C at index 2 of locations. The loop stops at the first match, so a
                        // second row with the same code stays.
                        for (int i=0;i<locations.size();i++)
                        {
                            if (locations.get(i).getLocationCode().equals(locationCode))
                            {
                                locations.remove(i);
                                break;
                            }
                        }
                        listView.smoothCloseMenu();
                        // This listener runs on the UI thread, where runOnUiThread runs the
                        // Runnable at once, so the adapter is notified right after the removal.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Starts at 0 and is updated on every scroll callback, so each comparison is against
            // the previous callback's first visible row.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // When rightLocationDefinition is false the menu is never shown by scrolling;
                // onResume also hides it in that case.
                if (ActivityMain.rightLocationDefinition)
                {
                    // For example, if the first visible row goes from 3 to 5, the menu is hidden;
                    // going from 5 to 7 does nothing more because allowGone is now false; going
                    // from 7 to 6 shows the menu again.
                    if(mLastFirstVisibleItem<firstVisibleItem && allowGone)
                    {
                        allowGone=false;
                        allowVisible=true;
                        ClassImage.hideFabMenu(fabMenuEdit);
                    }
                    if(mLastFirstVisibleItem>firstVisibleItem && allowVisible)
                    {
                        allowVisible=false;
                        allowGone=true;
                        ClassImage.showFabMenu(fabMenuEdit);
                    }
                    mLastFirstVisibleItem=firstVisibleItem;
                }
            }
        });
        swipeRefresh=view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // When there is no connection the spinner is stopped here; otherwise
                // writeLocations stops it after the load.
                if (ClassInformation.checkForInternet(activity))
                {
                    getLocations();
                }
                else
                {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        setFloatActionMenu();
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.FragmentListLocation));
        imViewSearch=activity.findViewById(R.id.imViewSearch);
        imViewSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the search icon swaps the title for the search field and asks for the
                // soft keyboard on it.
                ClassImage.hideReveal(txtTitle);
                ClassImage.showReveal(eTxtSearch);
                eTxtSearch.setSelected(true);
                eTxtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(eTxtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The click listener above reads the eTxtSearch field at click time, so it sees the view
        // assigned here even though it was set up first.
        eTxtSearch = activity.findViewById(R.id.eTxtSearch);
        // Clears text left from an earlier visit; the watcher is added only afterwards, so this
        // clear does not run the filter.
        eTxtSearch.setText("");
        // mutate() gives this field its own drawable state, so the white tint does not spread to
        // other views that share the same background.
        eTxtSearch.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        eTxtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // The match is a case-insensitive substring test on code or description; the row
                // text is trimmed but the query is not. An empty query is contained in every
                // string, so it shows all rows. For example, the query "a1" becomes "A1" and
                // matches a code "wa10". The query's ifnull makes the description at least an
                // empty string.
                filteredData.clear();
                for (ListLocation item : locations)
                {
                    if (item.getLocationCode().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase()) ||
                            item.getLocationDescription().toUpperCase().trim().contains(eTxtSearch.getText().toString().toUpperCase()))
                    {
                        filteredData.add(item);
                    }
                }
                // A new adapter over filteredData is bound on every keystroke, which also resets
                // the list's scroll position.
                adapter = new MyListAdapter();
                listView.setAdapter(adapter);;
                adapter.notifyDataSetChanged();
                final TextView txtNoData=view.findViewById(R.id.txtNoData);
                // The "no data" label follows the filtered result, not the full list.
                if (filteredData.size()>0)
                {
                    txtNoData.setVisibility(View.GONE);
                }
                else
                {
                    txtNoData.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });
    }

    private void setFloatActionMenu()
    {
        fabMenuEdit=activity.findViewById(R.id.fabMenuEdit);
        fabMenuEdit.setClosedOnTouchOutside(true);
        // The menu button opens FragmentLocation with an empty locationCode, while a card click
        // passes that row's code; both replace the content of frameContainer under the tag
        // "FragmentLocation".
        fabMenuEdit.setOnMenuButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle=new Bundle();
                bundle.putString("locationCode","");
                Fragment fragment=new FragmentLocation();
                fragment.setArguments(bundle);
                FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                transaction.replace(R.id.frameContainer,fragment,"FragmentLocation");
                transaction.commit();
            }
        });
    }

    private void getLocations()
    {
        // The order matters. checkLocations posts the list refill to the UI thread before
        // writeLocations posts the adapter rebuild, and the UI thread runs posted Runnables in
        // order, so the new adapter always sees the refilled lists. The result of checkLocations
        // is not checked, so writeLocations also runs after a failure and stops the refresh
        // spinner.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                info.showProgress(progress, activity);
                checkLocations();
                writeLocations();
                info.hideProgress(progress);
            }
        }).start();
    }

    /**
     * Connects using ActivityMain.param_1, param_2 and param_3 and reads every location of
     * ActivityMain.firm_id. It returns false if any exception was caught and logged, otherwise
     * true, including when the connection is null.
     */
    private boolean checkLocations()
    {
        boolean isValid = true;
        Connection cn=null;
        PreparedStatement st=null;
        ResultSet rs=null;
        String sql;
        try
        {
            // Loads the driver class named by the jdbc_driver string resource, so DriverManager
            // can find a driver for the connection below.
            Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
            cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
            if (cn == null)
            {
                info.showToast(activity,"Bağlantı hatası...",false);
            }
            else
            {
                sql = "";
                sql = sql + "select \n";
                sql = sql + "     location_code \n";
                // ifnull turns missing descriptions and managers into empty strings, which the
                // search's toUpperCase calls depend on.
                sql = sql + "    ,ifnull(location_description,'') as location_description \n";
                sql = sql + "    ,ifnull(location_manager,'') as location_manager \n";
                sql=sql+"    ,location_type \n";
                sql = sql + "from \n";
                sql = sql + "    location \n";
                sql = sql + "where \n";
                sql = sql + "    firm_id=? \n";
                st = cn.prepareStatement(sql);
                // firm_id is bound as its string form.
                st.setString(1, String.valueOf(ActivityMain.firm_id));
                rs = st.executeQuery();
                // The rows are read into lists of their own here, and the adapter's lists are
                // refilled on the UI thread, which alone reads them, only after the query
                // succeeds. If the connection or query fails, the rows from the last load stay.
                final List<ListLocation> loaded=new ArrayList<>();
                final List<ListLocation> loadedFiltered=new ArrayList<>();
                while (rs.next())
                {
                    // Two ListLocation objects are built from each row, so deletes and searches on
                    // one list never touch the objects held in the other.
                    loaded.add(new ListLocation(rs.getString("location_code"),rs.getString("location_description"),rs.getString("location_manager"),rs.getInt("location_type")));
                    loadedFiltered.add(new ListLocation(rs.getString("location_code"),rs.getString("location_description"),rs.getString("location_manager"),rs.getInt("location_type")));
                }
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        locations.clear();
                        locations.addAll(loaded);
                        filteredData.clear();
                        filteredData.addAll(loadedFiltered);
                    }
                });
                rs.close();
                st.close();
            }
        }
        catch (SQLException e)
        {
            isValid = false;
            Log.e("JBDC Err",String.valueOf(e.getMessage()));
        }
        catch (Exception e)
        {
            isValid = false;
            Log.e("Class.forName Err",String.valueOf(e.getMessage()));
        }
        finally
        {
            // Each close has its own try, so a failure closing one resource still lets the rest
            // close.
            if (st != null)
            {
                try
                {
                    st.close();
                }
                catch (SQLException e)
                {
                    Log.e("Class.forName Err",String.valueOf(e.getMessage()));
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    Log.e("Class.forName Err",String.valueOf(e.getMessage()));
                }
            }
            if (cn != null)
            {
                try
                {
                    cn.close();
                }
                catch (SQLException e)
                {
                    Log.e("Connection Err",String.valueOf(e.getMessage()));
                }
            }
        }
        return isValid;
    }

    private void writeLocations()
    {
        // Runs on the UI thread because it touches views; a new adapter picks up the refilled
        // filteredData.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter=new MyListAdapter();
                listView.setAdapter(adapter);
                final TextView txtNoData=view.findViewById(R.id.txtNoData);
                // The search icon is revealed only when at least one location was loaded; it is
                // not hidden again here when a later load is empty.
                if (locations.size()>0)
                {
                    txtNoData.setVisibility(View.GONE);
                    ClassImage.showReveal(imViewSearch);
                }
                else
                {
                    txtNoData.setVisibility(View.VISIBLE);
                }
                // Stops the pull-to-refresh spinner whether the load came from the refresh gesture
                // or from onActivityCreated.
                if (swipeRefresh!=null)
                {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }
    /**
     * Backed by filteredData, so the row count follows that list, and getView indexes the same
     * list.
     */
    private class MyListAdapter extends ArrayAdapter<ListLocation>
    {
        public MyListAdapter()
        {
            // getView inflates layout_list_location itself, so rows never use the layout_item
            // resource passed here.
            super(activity,R.layout.layout_item,filteredData);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView=convertView;
            // A recycled row is reused; all its fields, the image tag and the listeners are set
            // again below, so no state from its last location remains.
            if (itemView==null)
            {
                itemView=activity.getLayoutInflater().inflate(R.layout.layout_list_location,parent,false);
            }
            ListLocation currentLocation=filteredData.get(position);
            final TextView txtLocationCode=itemView.findViewById(R.id.txtLocationCode);
            txtLocationCode.setText(currentLocation.getLocationCode());
            final TextView txtLocationDescription=itemView.findViewById(R.id.txtLocationDescription);
            txtLocationDescription.setText(currentLocation.getLocationDescription());
            final TextView txtLocationManager=itemView.findViewById(R.id.txtLocationManager);
            txtLocationManager.setText(currentLocation.getLocationManager());
            String[] items=getResources().getStringArray(R.array.location_type);
            TextView  txtLocationType=itemView.findViewById(R.id.txtLocationType);
            // location_type is an index into the location_type string array; for example, type 2
            // shows the array's third entry.
            txtLocationType.setText(items[currentLocation.getLocationType()]);
            final ImageView imViewLocation=itemView.findViewById(R.id.imViewLocation);
            // The location the image view now shows; writeImage skips a view recycled since.
            imViewLocation.setTag(currentLocation.getLocationCode());
            final ImageView imViewMenuItem=itemView.findViewById(R.id.imViewMenuItem);
            // The overflow icon is hidden on every row. If it is made visible, its popup only
            // shows a toast of the code plus "Edit" or "Delete", for example "L1Edit".
            imViewMenuItem.setVisibility(View.GONE);
            imViewMenuItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(activity,v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_itemsku, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            int id = item.getItemId();
                            switch (id)
                            {
                                case R.id.menuEdit:
                                    info.showToast(activity,txtLocationCode.getText().toString()+"Edit",false);
                                    break;
                                case R.id.menuDelete:
                                    info.showToast(activity,txtLocationCode.getText().toString()+"Delete",false);
                                    break;
                            }
                            return false;
                        }
                    });
                }
            });
            final ProgressBar progress=itemView.findViewById(R.id.progress);
            // The spinner stays visible until an image or the default drawable is set.
            progress.setVisibility(View.VISIBLE);
            if (ActivityMain.permissionStorage)
            {
                try
                {
                    // If the image file already exists it is decoded at once on the UI thread;
                    // otherwise it is fetched in the background.
                    File itemFile = ClassImage.createItemFile(txtLocationCode.getText().toString(),"LOCATION");
                    if (itemFile.exists())
                    {
                        imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                        progress.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Every bind of a row without a file starts its own thread. checkImage
                        // writes the file, then writeImage sets the image from it, or the default
                        // drawable if it is still missing.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                checkImage(currentLocation.getLocationCode());
                                writeImage(currentLocation.getLocationCode(),imViewLocation,progress);
                            }
                        }).start();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Without storage permission no file is read or fetched, and every row gets the
                // default drawable.
                imViewLocation.setImageResource(R.drawable.location);
                progress.setVisibility(View.GONE);
            }
            CardView cardView=itemView.findViewById(R.id.cardView);
            cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentActivity activityFragment=(FragmentActivity)activity;
                    Bundle bundle=new Bundle();
                    // The code is read back from the row's text view, which holds this row's
                    // location code.
                    bundle.putString("locationCode",txtLocationCode.getText().toString());
                    Fragment fragment=new FragmentLocation();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction=activityFragment.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    transaction.replace(R.id.frameContainer,fragment,"FragmentLocation");
                    transaction.commit();
                }
            });
            return itemView;
        }
        /**
         * Looks up the image by location_id, built as firm_id, "_" and the code; for example, firm
         * 7 and code "A1" give "7_A1". When a non-null blob exists, its bytes are written to a
         * .jpeg named by the code under the LOCATION folder for the firm on external storage. It
         * returns false if an exception was caught.
         */
        private boolean checkImage(String _locationCode)
        {
            boolean isValid = true;
            Connection cn=null;
            ResultSet rs=null;
            PreparedStatement pst = null;
            FileOutputStream fout = null;
            String sql;
            try
            {
                Class.forName(activity.getString(R.string.jdbc_driver)).newInstance();
                cn = DriverManager.getConnection(ActivityMain.param_1,ActivityMain.param_2,ActivityMain.param_3);
                if (cn == null)
                {
                    ClassInformation info=new ClassInformation();
                    info.showToast(activity,"Bağlantı hatası...",false);
                }
                else
                {
                    sql = "";
                    sql=sql+"select location_image from location where location_image is not null and location_id=?";
                    pst=cn.prepareStatement(sql);
                    pst.setString(1, ActivityMain.firm_id+"_"+_locationCode);
                    rs=pst.executeQuery();
                    if (rs.next())
                    {
                        Blob b = rs.getBlob(1);
                        // Blob.getBytes counts positions from 1, so this reads the whole blob; its
                        // length is cast to int.
                        byte[] barr = b.getBytes(1, (int) b.length());
                        fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/"+ ActivityMain.defaultDirectory+"/" +ActivityMain.firm_id+"/LOCATION/"+_locationCode+".jpeg");
                        fout.write(barr);
                    }
                }
            }
            catch (SQLException e)
            {
                isValid = false;
                Log.e("JBDC Err",String.valueOf(e.getMessage()));
            }
            catch (Exception e)
            {
                isValid = false;
                Log.e("Class.forName Err",String.valueOf(e.getMessage()));
            }
            finally
            {
                // The stream is closed before the method returns, so the file is complete before
                // writeImage posts its read.
                if (fout != null)
                {
                    try
                    {
                        fout.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (pst != null)
                {
                    try
                    {
                        pst.close();
                    }
                    catch (SQLException e)
                    {
                        Log.e("Class.forName Err",String.valueOf(e.getMessage()));
                    }
                }
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (SQLException e)
                    {
                        Log.e("Class.forName Err",String.valueOf(e.getMessage()));
                    }
                }
                if (cn != null)
                {
                    try
                    {
                        cn.close();
                    }
                    catch (SQLException e)
                    {
                        Log.e("Connection Err",String.valueOf(e.getMessage()));
                    }
                }
            }
            return isValid;
        }
        /**
         * Called on the background thread after checkImage, and it switches to the UI thread to
         * set the image.
         */
        private void writeImage(final String _locationCode, final ImageView _imViewLocation, final ProgressBar _progress)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The tag holds the location the view currently shows. If the view has been
                    // recycled to another location during the fetch, the result is dropped; for
                    // example, a view fetched for "A1" but now tagged "B2" is left to B2's own
                    // bind.
                    if (!_locationCode.equals(_imViewLocation.getTag()))
                    {
                        return;
                    }
                    try
                    {
                        File itemFile = ClassImage.createItemFile(_locationCode,"LOCATION");
                        if (itemFile.exists())
                        {
                            _imViewLocation.setImageBitmap(ClassImage.rotateBitmapOrientation(itemFile.getAbsolutePath()));
                            _progress.setVisibility(View.GONE);
                        }
                        else
                        {
                            // No file after the fetch, because there is no stored image or the
                            // query failed, so the row shows the default drawable and the spinner
                            // is hidden.
                            _imViewLocation.setImageResource(R.drawable.location);
                            _progress.setVisibility(View.GONE);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records this fragment as active and sets the shared floating buttons for this screen:
        // the edit menu follows rightLocationDefinition, and the export button is hidden.
        ActivityMain.activeFragment = "FragmentListLocation";
        if (ActivityMain.rightLocationDefinition)
        {
            ClassImage.showFabMenu(fabMenuEdit);
        }
        else
        {
            ClassImage.hideFabMenu(fabMenuEdit);
        }
        FloatingActionButton fabExport=activity.findViewById(R.id.fabExport);
        ClassImage.hideFAB(fabExport);
        ClassInformation.showInterstitialAd();
    }

    @Override
    public void onDestroyView()
    {
        // These toolbar views belong to the activity and outlive this fragment, so the search icon
        // and search field are hidden, the title is restored and the keyboard is closed.
        super.onDestroyView();
        imViewSearch.setVisibility(View.GONE);
        ClassImage.hideReveal(eTxtSearch);
        ClassImage.showReveal(txtTitle);
        ClassInformation.closeKeyBoard(activity,view);
    }
}
