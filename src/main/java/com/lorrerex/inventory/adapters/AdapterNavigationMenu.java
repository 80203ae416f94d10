/*
 * Supplies the rows of a navigation drawer through an expandable recycler adapter, in which header
 * rows and child rows get separate layouts and view holders. Both holders read the inherited
 * visibleItems list by adapter position. A click on a child row matches the row's displayed text
 * against string resources to choose a destination. Fragment destinations replace the contents of
 * frameContainer, and share, other apps, contact, about and tutorial start intents instead. After
 * any child click the drawer is closed if it is open.
 */
package com.lorrerex.inventory.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrerex.inventory.ActivityAbout;
import com.lorrerex.inventory.ActivityMain;
import com.lorrerex.inventory.ActivityTutorial;
import com.lorrerex.inventory.FragmentFirmProfile;
import com.lorrerex.inventory.FragmentItemTransaction;
import com.lorrerex.inventory.FragmentListItemItemCategory;
import com.lorrerex.inventory.FragmentListItemManager;
import com.lorrerex.inventory.FragmentListItemSku;
import com.lorrerex.inventory.FragmentListLocation;
import com.lorrerex.inventory.FragmentReport;
import com.lorrerex.inventory.FragmentUserProfile;
import com.lorrerex.inventory.R;
import com.lorrerex.inventory.lists.ListMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The type argument makes each visibleItems entry a NavigationMenuItem, so the holders can read
 * its itemName, itemIcon and itemCount fields directly.
 */
public class AdapterNavigationMenu extends AdapterExpandableRecycler<AdapterNavigationMenu.NavigationMenuItem> {

    public static final int TYPE_CHILD = 1001;

    /**
     * Must be a FragmentActivity, because the click handler casts it to get the support fragment
     * manager and would throw ClassCastException otherwise.
     */
    private Context context;
    /**
     * Closed after every child click, whichever branch matched.
     */
    private DrawerLayout drawer;

    /**
     * Copies each menu entry in order into a NavigationMenuItem, passing getItemType() as the item
     * type.
     */
    public AdapterNavigationMenu(Context context, List<ListMenuItem> menuItems, DrawerLayout drawer) {
        super(context);
        this.context = context;
        this.drawer = drawer;
        List<NavigationMenuItem> items = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            // getItemEventCount becomes itemCount, which later decides whether a child row shows a
            // count and how it is padded.
            items.add(
                    new NavigationMenuItem(menuItems.get(i).getItemEventCount(), menuItems.get(i).getItemIcon(),
                            menuItems.get(i).getItemName(), menuItems.get(i).getItemType()));
        }
        // Hands the wrapped list to the base class, which the holders then read back through
        // visibleItems.
        setItems(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        switch (viewType) {
            // View type TYPE_HEADER gets the header layout. Every other type, TYPE_CHILD included, falls
            // through to the child layout.
            case TYPE_HEADER:
                holder = new HeaderViewHolder(inflate(R.layout.menu_item_header, parent));
                break;
            default:
                holder = new ChildViewHolder(inflate(R.layout.menu_item_child, parent));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast in each branch relies on onCreateViewHolder having built the matching holder
        // class for the same view type.
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                ((HeaderViewHolder) holder).bind(position);
                break;
            default:
                ((ChildViewHolder) holder).bind(position);
                break;
        }
    }

    public class ChildViewHolder extends ViewHolder {
        TextView name;
        ImageView icon;
        TextView count;
        LinearLayout layoutMenuItem;

        public ChildViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.txtMenuItem);
            icon = (ImageView) view.findViewById(R.id.imViewMenuItem);
            count = (TextView) view.findViewById(R.id.txtMenuItemCount);
            layoutMenuItem = (LinearLayout) view.findViewById(R.id.layoutMenuItem);
        }

        /**
         * Fills the row from visibleItems at this position and sets a new click listener, so a
         * recycled holder replaces the listener from its earlier row.
         */
        public void bind(int position) {
            name.setText(visibleItems.get(position).itemName);
            icon.setImageResource(visibleItems.get(position).itemIcon);

            // A negative count shows blank text, 0 to 9 gets a leading zero (7 becomes "07") and
            // 10 or more is shown as is (12 stays "12").
            if (visibleItems.get(position).itemCount >= 0) {
                if (visibleItems.get(position).itemCount >= 10) {
                    count.setText(String.valueOf(visibleItems.get(position).itemCount));
                } else {
                    count.setText("0" + String.valueOf(visibleItems.get(position).itemCount));
                }

            } else {
                count.setText("");
            }

            // The handler reads the TextView's current text when the click happens, not the bound
            // position, so it acts on whatever name was last bound to this holder.
            layoutMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These stay empty and null unless a fragment branch matches, and a null
                    // fragmentTarget later skips the transaction.
                    String fragmentName = "";
                    Fragment fragmentTarget = null;
                    Bundle bundle = new Bundle();

                    // Destinations are chosen by exact equality between the displayed name and
                    // localized string resources. A menu entry whose text matches none of them
                    // does nothing on click except close the drawer.
                    if (name.getText().toString().equals(context.getString(R.string.navUserProfile))) {
                        fragmentName = "FragmentUserProfile";
                        fragmentTarget = new FragmentUserProfile();
                        // The profile fragment receives the static user_code from ActivityMain
                        // under the key itemManagerId.
                        bundle.putString("itemManagerId", ActivityMain.user_code);

                    } else if (name.getText().toString().equals(context.getString(R.string.navFirmProfile))) {
                        fragmentName = "FragmentFirmProfile";
                        fragmentTarget = new FragmentFirmProfile();

                    } else if (name.getText().toString().equals(context.getString(R.string.defProduct))) {
                        fragmentName = "FragmentListItemSku";
                        fragmentTarget = new FragmentListItemSku();

                    } else if (name.getText().toString().equals(context.getString(R.string.defUser))) {
                        fragmentName = "FragmentListItemManager";
                        fragmentTarget = new FragmentListItemManager();

                    } else if (name.getText().toString().equals(context.getString(R.string.defCategory))) {
                        fragmentName = "FragmentListItemItemCategory";
                        fragmentTarget = new FragmentListItemItemCategory();

                    } else if (name.getText().toString().equals(context.getString(R.string.defWharehouse))) {
                        fragmentName = "FragmentListLocation";
                        fragmentTarget = new FragmentListLocation();

                    } else if (name.getText().toString().equals(context.getString(R.string.opTakeIn))) {
                        // All three stock operations open FragmentItemTransaction, and only the
                        // transactionType value (toStockIn, amongStocks or toStockOut) tells them
                        // apart.
                        fragmentName = "FragmentItemTransaction";
                        bundle.putString("transactionType", "toStockIn");
                        fragmentTarget = new FragmentItemTransaction();

                    } else if (name.getText().toString().equals(context.getString(R.string.opTransfer))) {
                        fragmentName = "FragmentItemTransaction";
                        bundle.putString("transactionType", "amongStocks");
                        fragmentTarget = new FragmentItemTransaction();

                    } else if (name.getText().toString().equals(context.getString(R.string.opTakeOut))) {
                        fragmentName = "FragmentItemTransaction";
                        bundle.putString("transactionType", "toStockOut");
                        fragmentTarget = new FragmentItemTransaction();

                    } else if (name.getText().toString().equals(context.getString(R.string.repProduct))) {
                        // Every report branch opens FragmentReport and passes the localized report
                        // title as reportName, so the fragment receives display text rather than a
                        // fixed key.
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repProduct));

                    } else if (name.getText().toString().equals(context.getString(R.string.repWharehouseStock))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repWharehouseStock));

                    } else if (name.getText().toString().equals(context.getString(R.string.repMinStock))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repMinStock));

                    } else if (name.getText().toString().equals(context.getString(R.string.repMaxStock))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repMaxStock));

                    } else if (name.getText().toString().equals(context.getString(R.string.repSerial))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repSerial));

                    } else if (name.getText().toString().equals(context.getString(R.string.repSerialTransaction))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repSerialTransaction));

                    } else if (name.getText().toString().equals(context.getString(R.string.repConsumableTransaction))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repConsumableTransaction));

                    } else if (name.getText().toString().equals(context.getString(R.string.repUserRights))) {
                        fragmentName = "FragmentReport";
                        fragmentTarget = new FragmentReport();
                        bundle.putString("reportName", context.getString(R.string.repUserRights));

                    } else if (name.getText().toString().equals(context.getString(R.string.share))) {
                        // Sends the app URL as plain text through a chooser. fragmentTarget stays
                        // null, so no fragment is replaced.
                        String uri = context.getString(R.string.appURL);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, uri);
                        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.shareVia)));

                    } else if (name.getText().toString().equals(context.getString(R.string.otherApps))) {
                        String url = context.getString(R.string.otherAppsURL);
                        // Opens the other-apps URL with ACTION_VIEW, leaving the choice of handler
                        // to the system.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);

                    } else if (name.getText().toString().equals(context.getString(R.string.contact2))) {
                        // ACTION_SENDTO with a mailto URI limits handlers to email apps; the
                        // subject comes from a resource and the body is empty.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", context.getString(R.string.companyMailAddress), null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mailSubject));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.sendEmail)));

                    } else if (name.getText().toString().equals(context.getString(R.string.about))) {
                        // About and tutorial open as separate activities rather than fragments in
                        // the container.
                        Intent intent = new Intent(context, ActivityAbout.class);
                        context.startActivity(intent);

                    } else if (name.getText().toString().equals(context.getString(R.string.tutorial))) {
                        Intent intent = new Intent(context, ActivityTutorial.class);
                        context.startActivity(intent);
                    }

                    // A transaction is begun on every click, but it is committed only inside the
                    // fragmentTarget check below, so it is dropped for the intent branches.
                    FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    if (fragmentTarget != null) {
                        // Arguments are attached only when one of the three keys was set, so firm
                        // profile and the list fragments receive none. Each branch sets at most
                        // one key, so the same bundle is attached at most once in practice.
                        if (bundle.getString("transactionType") != null)
                            fragmentTarget.setArguments(bundle);
                        if (bundle.getString("reportName") != null)
                            fragmentTarget.setArguments(bundle);
                        if (bundle.getString("itemManagerId") != null)
                            fragmentTarget.setArguments(bundle);

                        // The fragment is tagged with fragmentName. Without addToBackStack,
                        // pressing Back does not undo this replacement.
                        transaction.replace(R.id.frameContainer, fragmentTarget, fragmentName);
                        transaction.commit();
                    }
                    // Only the start-edge drawer is checked and closed.
                    if (drawer.isDrawerOpen(Gravity.START)) {
                        drawer.closeDrawer(Gravity.START);
                    }
                }
            });
        }
    }

    /**
     * Passes the arrow ImageView up to the base header holder, whose bind runs before the name is
     * set.
     */
    public class HeaderViewHolder extends AdapterExpandableRecycler.HeaderViewHolder {
        TextView name;
        ImageView icon;

        public HeaderViewHolder(View view) {
            super(view, (ImageView) view.findViewById(R.id.item_arrow));
            name = (TextView) view.findViewById(R.id.item_header_name);
            icon = (ImageView) view.findViewById(R.id.item_header_image);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            name.setText(visibleItems.get(position).itemName);
            // Resource id 0 clears the header icon, so headers show no image whatever itemIcon
            // they carry.
            icon.setImageResource(0);
        }
    }

    /**
     * Keeps its own copies of the constructor values, and these are the fields the view holders
     * read.
     */
    public static class NavigationMenuItem extends ListItem {
        int itemCount;
        int itemIcon;
        String itemName;
        int itemType;

        public NavigationMenuItem(int itemCount, int itemIcon, String itemName, int itemType) {
            super(itemCount, itemIcon, itemName, itemType);
            this.itemCount = itemCount;
            this.itemIcon = itemIcon;
            this.itemName = itemName;
            this.itemType = itemType;
        }
    }
}
