/*
 * Shows a list of item SKU records as RecyclerView cards and loads each card's picture, first from
 * an image file for that SKU and otherwise from the database. onBindViewHolder writes the SKU
 * text, and that text change starts the image loading, through the watcher registered in the
 * holder's constructor. When no file exists, a background thread runs checkImage to copy the
 * item_image blob into a file, then writeImage moves to the UI thread to show the file or a
 * default drawable. Tapping a card opens FragmentItemSku for that SKU, and the popup menu offers
 * the same edit action plus a delete confirmation. The context passed in must be a
 * FragmentActivity, since the click handlers and writeImage cast it.
 */
package com.lorrerex.inventory.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrerex.inventory.ActivityMain;
import com.lorrerex.inventory.FragmentItemSku;
import com.lorrerex.inventory.R;
import com.lorrerex.inventory.behaviours.ClassImage;
import com.lorrerex.inventory.behaviours.ClassInformation;
import com.lorrerex.inventory.lists.ListItemSku;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class AdapterItemSku extends RecyclerView.Adapter<AdapterItemSku.MyViewHolder>{
    /**
     * Starts as an empty list so getItemCount returns 0 before assignment; the constructor keeps a
     * reference to the caller's list rather than a copy.
     */
    List<ListItemSku> data = Collections.emptyList();
    private LayoutInflater inflator;
    private Context context;
    /**
     * progress, info and sql belong to the adapter, not to a holder, so every row's handlers and
     * background fetches write the same fields.
     */
    private ProgressDialog progress;
    private ClassInformation info;
    private String sql;

    /**
     * Preconditions: c must be a FragmentActivity because the click handlers cast it, and dataList
     * must not be null because getItemCount calls size on it.
     */
    public AdapterItemSku(Context c, List<ListItemSku> dataList){
        inflator = LayoutInflater.from(c);
        this.data = dataList;
        this.context = c;
    }

    @Override
    public AdapterItemSku.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; parent is passed so the
        // layout params are built for it.
        View view= inflator.inflate(R.layout.layout_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterItemSku.MyViewHolder holder, int position) {
        ListItemSku current = data.get(position);
        // Setting this text fires the watcher from the holder constructor, so each bind, including
        // a rebind with a new SKU, starts the image lookup for that SKU.
        holder.txtItemSku.setText(current.getItemSku());
        holder.txtDescription.setText(current.getItemDescription());
        holder.cBoxItemSerialNumbered.setChecked(current.getItemSerialNumbered());
        // Label resource, a space, then the stock: a stock of 12 gives the itemStock text followed
        // by " 12".
        holder.txtStock.setText(context.getString(R.string.itemStock) + " "+ String.valueOf(current.getItemStock()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds its views once and installs every listener in the constructor; the listeners read
     * txtItemSku when the event happens, so they act on whatever SKU the holder is bound to at
     * that moment.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imViewItem;
        TextView txtItemSku;
        TextView txtDescription;
        TextView txtStock;
        ImageView imViewMenuItem;
        CardView cardView;
        ProgressBar progressItem;
        CheckBox cBoxItemSerialNumbered;

        public MyViewHolder(View itemView) {
            super(itemView);

            imViewItem = (ImageView) itemView.findViewById(R.id.imViewItem);
            txtItemSku = (TextView) itemView.findViewById(R.id.txtItemSku);
            txtItemSku.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Without storage permission no file is read or written: the default drawable
                    // is shown and the spinner hidden.
                    if (ActivityMain.permissionStorage == true){
                        try {
                            // The file returned for this SKU and "ITEM" is checked first; when it
                            // exists the image is shown from disk and the database is not queried.
                            File file = ClassImage.createItemFile(txtItemSku.getText().toString(), "ITEM");
                            if (file.exists()){
                                imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(file.getAbsolutePath()));
                                // progressItem is assigned near the end of this constructor, which
                                // works because the watcher only fires on a later bind.
                                progressItem.setVisibility(View.GONE);
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // No cached image: fetch it from the database in the background, for the
                        // SKU the row shows now, even if the holder is rebound meanwhile.
                        final String itemSku = txtItemSku.getText().toString();
                        Thread imgThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkImage(itemSku);
                                // writeImage follows regardless of checkImage's result; if no file
                                // was written it shows the default drawable.
                                writeImage();
                            }
                        });
                        imgThread.start();
                    } else {
                        progressItem.setVisibility(View.GONE);
                        imViewItem.setImageResource(R.drawable.item);
                    }
                }
            });
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            txtStock = (TextView) itemView.findViewById(R.id.txtStock);
            imViewMenuItem = (ImageView) itemView.findViewById(R.id.imViewMenuItem);
            // Hidden here, so the popup menu below can only be opened if the button is made
            // visible again.
            imViewMenuItem.setVisibility(View.GONE);
            imViewMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_itemsku, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                // Same navigation as the card click: replaces the frameContainer
                                // content with FragmentItemSku, passing the row's current SKU
                                // under the key "itemSku".
                                case R.id.menuEdit:
                                    FragmentActivity activity = (FragmentActivity)(context);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("itemSku",txtItemSku.getText().toString());
                                    FragmentItemSku itemsku = new FragmentItemSku();
                                    itemsku.setArguments(bundle);
                                    android.support.v4.app.FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                                            .beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit);
                                    fragmentTransaction.replace(R.id.frameContainer, itemsku, "FragmentItemSku");
                                    fragmentTransaction.commit();
                                    break;
                                case R.id.menuDelete:
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                // Only the positive button acts, creating a
                                                // ClassInformation and a progress dialog stored in
                                                // the shared progress field; the negative button
                                                // matches no case and does nothing.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    info = new ClassInformation();
                                                    progress = info.startProgress(context, progress);
                                                    info.showProgress(progress, context);
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("This action can not be undone!\nDo you really want to delete item?").setPositiveButton("Yes", dialogClickListener)
                                            .setNegativeButton("No", dialogClickListener).show();
                                    break;
                            }
                            return false;
                        }
                    });
                }
            });
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-FragmentActivity context throws ClassCastException here on click; the
                    // transaction is committed without being added to the back stack.
                    FragmentActivity activity = (FragmentActivity)(context);
                    Bundle bundle = new Bundle();
                    bundle.putString("itemSku",txtItemSku.getText().toString());
                    FragmentItemSku itemsku = new FragmentItemSku();
                    itemsku.setArguments(bundle);
                    android.support.v4.app.FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit);
                    fragmentTransaction.replace(R.id.frameContainer, itemsku, "FragmentItemSku");
                    fragmentTransaction.commit();
                }
            });
            progressItem = (ProgressBar) itemView.findViewById(R.id.progressItem);
            cBoxItemSerialNumbered = (CheckBox) itemView.findViewById(R.id.cBoxItemSerialNumbered);
        }
        /**
         * Returns false only when an exception is caught; a null connection or no matching row
         * still returns true with no file written.
         */
        private boolean checkImage(String itemSku){
            boolean isValid = true;
            Connection cn = null;
            ResultSet rs = null;
            Blob blob;
            PreparedStatement pst = null;
            try {
                // Loads and instantiates the JDBC driver class named by the jdbc_driver string
                // resource so DriverManager can find it.
                Class.forName(context.getString(R.string.jdbc_driver)).newInstance();
                // URL, user and password come from static fields of ActivityMain; this runs on the
                // background thread because Android forbids network access on the UI thread.
                cn = DriverManager.getConnection(ActivityMain.param_1, ActivityMain.param_2, ActivityMain.param_3);

                // With no connection, a message is shown through ClassInformation and the query is
                // skipped.
                if (cn == null) {
                    ClassInformation info = new ClassInformation();
                    info.showToast(context, "Bağlantı hatası...", false);
                } else {
                    sql = "";
                    sql = sql + "select item_image from item i where item_image is not null and i.item_id=?";
                    pst = cn.prepareStatement(sql);
                    // The item_id key is firm_id, an underscore, then the SKU: firm 7 and SKU
                    // "A100" query item_id "7_A100".
                    pst.setString(1, ActivityMain.firm_id+"_"+itemSku);
                    rs = pst.executeQuery();

                    // Only the first row is used; when no row matches, whether the item is missing
                    // or its image is null, nothing is written.
                    if (rs.next()) {
                        blob = rs.getBlob(1);
                        // JDBC blob positions start at 1, and the length is cast to int, so the
                        // whole blob is read into one array.
                        byte[] buff = blob.getBytes(1, (int) blob.length());
                        // The path is external storage, defaultDirectory, firm_id, ITEM, then
                        // SKU.jpeg, e.g. .../7/ITEM/A100.jpeg; FileOutputStream needs that folder
                        // to exist, and the finally block closes the stream even if write fails.
                        FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory()+"/"+ActivityMain.defaultDirectory+"/"+ActivityMain.firm_id+"/ITEM/"+itemSku+".jpeg");
                        try {
                            fout.write(buff);
                        } finally {
                            fout.close();
                        }
                    }
                }
            } catch (SQLException e) {
                // SQL errors, and in the next catch every other failure such as driver loading or
                // file writing, set isValid to false and are logged.
                isValid = false;
                Log.e("JBDC Err", String.valueOf(e.getMessage()));
            } catch (Exception e) {
                isValid = false;
                Log.e("Class.forName Err", String.valueOf(e.getMessage()));
            } finally {
                // Each resource is closed in its own try so that one failing close does not skip
                // the others.
                if (pst != null)try {pst.close();} catch (SQLException e) {Log.e("Class.forName Err", String.valueOf(e.getMessage()));}
                if (rs != null) try {rs.close();} catch (SQLException e) {Log.e("Class.forName Err", String.valueOf(e.getMessage()));}
                if (cn != null) try {cn.close();} catch (SQLException e) {Log.e("Connection Err", String.valueOf(e.getMessage()));}
            }

            return (isValid);
        }
        private void writeImage() {
            // Called from the background thread, and views may only change on the UI thread, so
            // the work is posted there; the cast requires an Activity context.
            Activity a = (Activity) context;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The SKU the row shows now is looked up: the one checkImage just saved,
                        // or, for a holder rebound meanwhile, its new SKU, whose own fetch follows.
                        File file = ClassImage.createItemFile(txtItemSku.getText().toString(), "ITEM");
                        if (file.exists()){
                            imViewItem.setImageBitmap(ClassImage.rotateBitmapOrientation(file.getAbsolutePath()));
                            progressItem.setVisibility(View.GONE);
                        } else {
                            // No file after the fetch: the bundled item drawable is shown instead
                            // of leaving the row blank.
                            imViewItem.setImageResource(R.drawable.item);
                            progressItem.setVisibility(View.GONE);
                        }
                    } catch (IOException e) {
                        // On IOException neither branch above has run, so the spinner stays
                        // visible.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
